package com.solrivia.ui.fragment;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.ContactSummary;

import com.solrivia.app.AppUtils;
import com.solrivia.provider.social.SocialContract;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.CoverLoader;

import org.apache.android.xmpp.R;

/**
 * A person's profile page: cover, avatar, name, phone number, a message button and a friend
 * button. The jid comes from the "jid" argument; the friend button waits for the person's
 * reaction summary to load.
 */
public abstract class BaseProfileFragment extends AbstractBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	protected String jid;
	protected TextView nameView;
	protected TextView phoneView;
	protected View friendButton;
	protected View messageButton;
	protected ImageView profileLinkView;
	protected ImageView avatarView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.friend_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		jid = getArguments() == null ? null : getArguments().getString("jid");
		nameView = (TextView) view.findViewById(R.id.username);
		phoneView = (TextView) view.findViewById(R.id.phone_number_view);
		friendButton = view.findViewById(R.id.friend_button);
		messageButton = view.findViewById(R.id.fab);
		// the profile picture links to the avatar viewer; the header (avatarView, tinted in the
		// contact's theme) shows the cover and opens the cover viewer
		profileLinkView = (ImageView) view.findViewById(R.id.avatar);
		avatarView = (ImageView) view.findViewById(R.id.cover_image);
		if (AppUtils.isNotEmpty(jid)) {
			AvatarUtils.loadLargeAvatar(jid, profileLinkView);
			CoverLoader.showCover(jid, avatarView, false, null);
		}
		screenTag = "friend profile";
		refreshConnectionStatus();
	}

	/** Shows the contact's name; a null contact leaves the views as they are. */
	protected void setContact(ContactSummary contact) {
		if (contact != null && nameView != null) {
			nameView.setText(AppUtils.firstNonEmpty(contact.displayName, contact.profileName, contact.getJidUser()));
			title = nameView.getText().toString();
		}
	}

	/** Disables the friend button until the reaction summary is loaded. */
	protected void showLoadingState() {
		if (friendButton != null) {
			friendButton.setEnabled(false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), SocialContract.ReactionSummary.buildUriForJid(jid), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (friendButton != null) {
			friendButton.setEnabled(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
