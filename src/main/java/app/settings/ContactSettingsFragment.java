/*
 * Contact settings screen whose three rows share an invite text through the system chooser,
 * restart the address-book sync, or open the blocked-contacts list. A single onClick handler
 * dispatches on the tapped view's id.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import analytics.Analytics;
import app.chat.model.UserRec;
import com.solrivia.service.contacts.ContactSyncService;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.friends.BlockedContactsFragment;

import org.apache.android.xmpp.R;

public final class ContactSettingsFragment extends AbstractBaseFragment implements View.OnClickListener {

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater,
            final ViewGroup viewGroup, final Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.settings_contact, viewGroup, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Views:
        setTitle(R.string.title_settings_contact);
        screenTag = "contacts settings";
        view.findViewById(R.id.invite_friends).setOnClickListener(this);
        view.findViewById(R.id.blocked_contacts).setOnClickListener(this);
        // All three rows share this fragment as their click listener, so onClick needs a case for
        // each of these ids.
        view.findViewById(R.id.resync_address_book).setOnClickListener(this);
    }

    @Override
    public final void onClick(final View v) {
        switch(v.getId()) {
        case R.id.invite_friends: {
            // With no attached activity the invite is skipped, including its analytics event.
            final Activity activity = (ChatActivity) getActivity();
            if(activity != null) {
                Analytics.logEvent2("friend invite started", new String[0]);
                final Resources res = activity.getResources();
                // The invite_friend_text resource is a format string filled in order with the
                // download link and the current user's name.
                String message = String.format(res.getString(R.string.invite_friend_text),
                        res.getString(R.string.app_download_link), UserRec.getInstance().name);
                // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that
                // accepts shared text; the subject and body go in the standard extras.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.invite_friends_subject));
                share.putExtra(Intent.EXTRA_TEXT, message);
                activity.startActivity(Intent.createChooser(share, res
                        .getString(R.string.invite_friends_using)));
            }
        }
            break;
        case R.id.resync_address_book:
            ContactSyncService.startSync(true);
            break;
        case R.id.blocked_contacts:
            pushFragment(new BlockedContactsFragment());
            break;
        // Any other id does nothing.
        default:
        }
    }
}
