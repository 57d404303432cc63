/*
 * Shows contacts as selectable rows and reports the selection count to a BlockedContactsFragment.
 * updateFriends merges contacts into allItems and shows all of them sorted. getView binds each
 * contact and shows the status icon when isSelected is set. onClick toggles a contact's isSelected
 * on the main thread, adjusts checkedCount and passes the count to the fragment, and
 * getCheckedFriends collects the selected contacts from allItems.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.model.ContactRec;
import app.profile.Jid;
import app.profile.UserProfileHelper;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.fragment.friends.BlockedContactsFragment;
import com.solrivia.ui.util.AvatarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.android.xmpp.R;

public final class GroupMemberAdapter extends FilterableAdapter implements View.OnClickListener {

    /**
     * Receives the selected count after every toggle.
     */
    final BlockedContactsFragment listener;
    /**
     * Counts toggles made through onClick only; it is never recounted from the records' isSelected
     * flags.
     */
    int checkedCount = 0;

    private final static class MemberViewHolder {

        RelativeLayout layout;
        ImageView avatar;
        TextView nameView;
        ImageView statusIcon;
    }

    public GroupMemberAdapter( final Context context, final BlockedContactsFragment fragment ) {
        super( context );
        listener = fragment;
    }

    /**
     * Adds or replaces each friend by equality but never removes anything, then shows all items
     * sorted, which drops any active filter. For example, allItems [A, B] with friends [B2, C]
     * becomes [A, B2, C] before sorting.
     */
    public void updateFriends( final List<ContactRec> friends ) {
        for ( ContactRec friend : friends ) {
            if ( allItems.contains( friend ) ) {
                allItems.set( allItems.indexOf( friend ), friend );
            }
            else {
                allItems.add( friend );
            }
        }
        visibleItems.clear();
        visibleItems.addAll( allItems );
        Collections.sort( visibleItems, comparator );
        notifyDataSetChanged();
    }


    @Override
    public View getView( int position, View view, ViewGroup parent ) {

        final ContactRec friend = (ContactRec)visibleItems.get( position );
        if ( view == null ) {
            final MemberViewHolder holder = new MemberViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            view = inflater.inflate( R.layout.group_member_row, parent, false );
            // one touchable container
            holder.layout = (RelativeLayout)view.findViewById( R.id.memberLayout );
            holder.avatar = (ImageView)view.findViewById( R.id.contact_icon );
            holder.nameView = (TextView)view.findViewById( R.id.GMName );
            holder.statusIcon = (ImageView)view.findViewById( R.id.statusIcon );

            view.setTag( holder );
        }

        final MemberViewHolder holder = (MemberViewHolder)view.getTag();

        holder.layout.setTag( friend );

        holder.nameView.setText( friend.getDisplayName() );
        AvatarUtils.getInstance().loadAvatar( friend.jid, holder.avatar );

        // Both branches set visibility because the row may be recycled; INVISIBLE keeps the icon's
        // layout space.
        if ( friend.isSelected ) {
            holder.statusIcon.setVisibility( View.VISIBLE );
        }
        else {
            holder.statusIcon.setVisibility( View.INVISIBLE );
        }

        holder.layout.setOnClickListener( this );

        // Requests the contact's vCard on every bind, leaving it to the helper to decide whether a
        // fetch is needed.
        UserProfileHelper.fetchVcardIfNeeded( new Jid( friend.jid ) );

        return view;
    }

    @Override
    public void onClick( View v ) {

        // The contact comes from the tag that getView set on the row layout.
        final ContactRec friend = (ContactRec)v.getTag();
        AppUtils.postToMainThread(
            new Runnable() {
                @Override
                public void run() {
                    if ( friend.isSelected ) {
                        // Deselecting never drives the count below zero.
                        if ( checkedCount > 0 ) {
                            checkedCount--;
                        }
                        friend.isSelected = false;
                    }
                    else {
                        checkedCount++;
                        friend.isSelected = true;
                    }
                    // Writes the same object back and redraws only if it is still in allItems; the
                    // fragment is told the count either way.
                    if ( allItems.contains( friend ) ) {
                        int idx = allItems.indexOf( friend );
                        allItems.set( idx, friend );
                        notifyDataSetChanged();
                    }
                    listener.updateCheckedCountButtons( checkedCount );
                }
            }
        );
    }

    /**
     * Scans allItems, so selected contacts hidden by a filter are still returned.
     */
    public List<ContactRec> getCheckedFriends() {

        List<ContactRec> result = new ArrayList<>();
        for ( ContactRec friend : allItems ) {
            if ( friend.isSelected ) {
                result.add( friend );
            }
        }
        return result;
    }
}
