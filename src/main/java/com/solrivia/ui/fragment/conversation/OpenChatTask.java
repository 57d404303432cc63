/*
 * Resolves the contact record for a chat off the main thread and hands it to a
 * ConversationFragment. doInBackground takes the jid and fragment from params[0] and params[1]. It
 * looks the jid up in the channel table or the roster, and falls back to a stored or fetched
 * vcard. It also logs an analytics event, requests a profile for user jids, sets isOjMode and
 * sends a push token for channels. onPostExecute then gives the contact to the fragment and, on
 * its first run with an attached activity, starts refreshing and fills the header.
 */
package com.solrivia.ui.fragment.conversation;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import app.chat.model.ContactRec;
import app.chat.model.UserVcard;
import app.database.ChannelTable;
import app.database.RosterTable;
import app.database.VcardTable;
import app.profile.Jid;

import analytics.Analytics;

import push.PushTokenSender;

import com.solrivia.comm.xmpp.managers.MessageSender;
import com.solrivia.comm.xmpp.managers.RosterManager;
import com.solrivia.comm.xmpp.managers.VCardManager;
import com.solrivia.ui.activity.ChatActivity;

import java.util.List;

final class OpenChatTask extends AsyncTask {

	private ConversationFragment fragment;

	private ContactRec contact;

	@Nullable
	@Override
	protected final Object doInBackground(final Object[] params) {
		final Jid jid = (Jid) params[0];

		new StringBuilder("jid=").append(jid.toString());

		fragment = (ConversationFragment) params[1];

		if (jid.isChannel()) {
			contact = ChannelTable.getInstance().getChannel(jid.toString());
		}
		else {
			// Roster rows matching this jid; the first one is used, and an empty list leaves
			// contact null.
			final List<ContactRec> l = RosterTable.getAllFriendsAndGroups(false, jid.toString());
			contact = l.isEmpty() ? null : l.get(0);
		}

		final boolean isNew = contact == null;

		if (contact == null) {
			new StringBuilder("jid=").append(jid.toString()).append(" contactRecForChat was null, creating new");

			final UserVcard vc = VcardTable.getVcard(jid.toString());
			// A stored vcard is converted locally; VCardManager.fetchVCard is called only when
			// none is stored.
			contact = vc == null ? VCardManager.fetchVCard(jid) : VcardTable.toGroupInfo(vc, jid);
		}
		else {
			new StringBuilder("jid=").append(jid.toString()).append(" contactRecForChat=").append(contact.toString());
		}

		// "new" is computed before the fallback, so it is "true" when neither the channel nor the
		// roster lookup found the contact.
		Analytics.logEvent2("open chat", "chat type", MessageSender.getChatType(jid.toString()), "new", isNew ? "true" : "false");

		if (jid.isUser()) {
			RosterManager.sendProfileRequest(jid.toString());
		}
		// True only for user jids whose roster type is not SOLRIVIA; channels set it to false.
		fragment.isOjMode = jid.isUser() && RosterTable.getUserType(jid) != RosterTable.UserType.SOLRIVIA;

		if (jid.isChannel()) {
			PushTokenSender.send(jid.toString());
		}

		return true;
	}

	@Override
	protected final void onPostExecute(final Object t) {
		fragment.contact = contact;
		// Off the first run, or when the fragment is detached, only the contact is stored.
		if (fragment.firstRun) {
			final ChatActivity activity = (ChatActivity) fragment.getActivity();
			if (activity != null) {
				fragment.startRefreshThread();
				activity.toolbarHelper.setTitle("");
				fragment.updateContactHeader(fragment.contact);
			}
		}
	}
}
