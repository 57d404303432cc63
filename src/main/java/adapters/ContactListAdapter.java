/*
 * Shows friends and groups from the roster, using the visibleItems and context inherited from
 * FilterableAdapter. refreshAll reads the roster and hands the list to submitChanges on the main
 * thread. Each row carries its ContactRec as its tag, and both click handlers read it to act on
 * the row's current contact.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.ContactRec;
import app.database.RosterTable;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.ResultCallback;

import org.apache.android.xmpp.R;

import java.util.List;

/**
 * The friends and groups list: a tap opens the profile, a long press hands the contact's jid and
 * name to the callback.
 */
public final class ContactListAdapter extends FilterableAdapter implements View.OnClickListener, View.OnLongClickListener {

    private final ChatActivity activity;
    private final ResultCallback callback;

    public ContactListAdapter( final ChatActivity activity, final ResultCallback callback ) {
        super( activity );
        this.activity = activity;
        this.callback = callback;
    }

    /** Reloads every friend and group from the roster. */
    public void refreshAll() {
        // The roster is read inside the runnable given to execute2; only the submitChanges call is
        // posted to the main thread.
        AppUtils.execute2( new Runnable() {
            @Override
            public void run() {
                final List<ContactRec> contacts = RosterTable.getFriendsAndGroups();
                AppUtils.postToMainThread( new Runnable() {
                    @Override
                    public void run() {
                        // The three nulls are the insert, update and delete sets, so the whole
                        // list is passed as the new data.
                        submitChanges( contacts, null, null, null );
                    }
                } );
            }
        } );
    }

    @Override
    public View getView( final int position, View view, final ViewGroup parent ) {
        final ContactRec contact = (ContactRec) visibleItems.get( position );
        if ( view == null ) {
            view = LayoutInflater.from( context ).inflate( R.layout.group_member_row, parent, false );
        }
        ( (TextView) view.findViewById( R.id.GMName ) ).setText( contact.getDisplayName() );
        AvatarUtils.loadAvatar( contact.jid, (ImageView) view.findViewById( R.id.contact_icon ) );
        // The status icon marks favourites, and INVISIBLE keeps its space in the other rows.
        view.findViewById( R.id.statusIcon ).setVisibility( contact.favourite ? View.VISIBLE : View.INVISIBLE );
        // The tag and listeners are set on every bind because a recycled row may now show a
        // different contact.
        view.setTag( contact );
        view.setOnClickListener( this );
        view.setOnLongClickListener( this );
        return view;
    }

    @Override
    public void onClick( final View v ) {
        final ContactRec contact = (ContactRec) v.getTag();
        ChatNavigator.openProfile( activity, contact.jid, ChatNavigator.OpenSource.FRIEND_LIST );
    }

    @Override
    public boolean onLongClick( final View v ) {
        final ContactRec contact = (ContactRec) v.getTag();
        callback.onResult( contact.jid, contact.getDisplayName() );
        // Returning true consumes the long press, so it is not also handled as a click.
        return true;
    }
}
