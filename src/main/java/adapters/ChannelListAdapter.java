/*
 * Shows a list of channels as rows with a name, rules text, avatar and follow button, and routes
 * taps to the chat screens. updateChannels merges a fresh list into the adapter's own list and
 * redraws. getView binds each ChannelRec to a recycled row and tags the clickable views with that
 * record, so onClick can read it back. Taps on the detail area open the conversation for admin
 * channels and the profile otherwise. Taps on the icon open the profile, and the follow button
 * either sends a push token or opens the conversation.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.model.ChannelRec;
import app.chat.model.ContactRec;
import app.profile.AccountJid;
import app.profile.Jid;
import push.PushTokenSender;
import app.sync.TokenUploadTask;

import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.view.JButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.android.xmpp.R;

/**
 * Adapter for ListView in {@link com.solrivia.ui.activity.ChatActivity}
 */
public final class ChannelListAdapter extends ArrayAdapter implements View.OnClickListener {

    /**
     * Reads from the adapter's own channels list rather than ArrayAdapter's internal storage,
     * which the constructor's super call leaves empty.
     */
    @Override
    public Object getItem( final int position ) {
        return (ContactRec)channels.get( position );
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; jid, name and joined copy
     * fields of the channel last bound to the row.
     */
    public static final class ChannelViewHolder {

        RelativeLayout detailLayout;
        View rowItem;
        TextView nameView;
        TextView detailView;
        JButton followButton;
        ImageView icon;
        public String jid;
        public String name;
        public boolean joined;
    }


    /**
     * Backing list for getCount, getItem and getView; only updateChannels changes it.
     */
    private final List<ChannelRec> channels = new ArrayList<>();

    private final ChatActivity activity;

    public ChannelListAdapter( ChatActivity activity ) {
        super( activity, R.layout.channel_row );
        this.activity = activity;
    }

    /**
     * @return the number of channels
     */
    @Override
    public int getCount() {

        return channels.size();
    }

    @Override
    public long getItemId( int i ) {
        // The row position doubles as the id, so ids shift when channels are added or removed.
        return i;
    }

    @Override
    public View getView( int position, View cv, ViewGroup parent ) {

        final ChannelRec channel = channels.get( position );

        // A row is inflated only when the ListView offers no recycled view; otherwise the holder
        // stored in its tag is reused, and every field below is rebound because a recycled row
        // still shows its previous channel.
        if ( cv == null ) {
            final ChannelViewHolder holder = new ChannelViewHolder();
            final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            );
            cv = layoutInflater.inflate( R.layout.channel_row, parent, false );
            holder.detailLayout = (RelativeLayout)cv.findViewById( R.id.channel_detail_layout );
            holder.nameView = (TextView)cv.findViewById( R.id.channel_row_Name );
            holder.rowItem = cv.findViewById( R.id.channel_list_row_item );
            holder.detailView = (TextView)cv.findViewById( R.id.channel_row_detail );
            holder.icon = (ImageView)cv.findViewById( R.id.channel_icon );
            holder.followButton = (JButton)cv.findViewById( R.id.follow_text_view );
            cv.setTag( holder );
        }

        final ChannelViewHolder holder = (ChannelViewHolder)cv.getTag();
        holder.jid = channel.jid;
        // joined mirrors the channel's isAdmin flag.
        holder.joined = channel.isAdmin;
        holder.name = channel.name;
        holder.nameView.setText( channel.name );
        holder.detailView.setText( channel.rules );
        AvatarUtils.getInstance().loadAvatar( channel.jid, holder.icon );

        // Bot channels get a fixed drawable in place of the loaded avatar and never show the
        // follow button.
        final boolean isSolriviaBotGroup = AccountJid.isBotJid( channel.jid );
        if ( isSolriviaBotGroup ) {
            holder.icon.setImageResource( R.drawable.solrivia_bot_avatar_img );
        }

        // The follow button is visible only when isAdmin is false and the jid is not a bot jid. It
        // is set to GONE in every other case, so a recycled row cannot keep a stale VISIBLE state.
        if ( !channel.isAdmin && !isSolriviaBotGroup ) {
            holder.followButton.setVisibility( View.VISIBLE );
        }
        else {
            holder.followButton.setVisibility( View.GONE );
        }

        // Clickable views are re-tagged with the current channel on every bind, because onClick
        // recovers the channel from view tags rather than from a position.
        holder.followButton.setTag( channel );
        holder.followButton.setOnClickListener( this );
        holder.followButton.setDrawable( ThemeHelper.getOutlinedButtonDrawable( getContext() ) );

        // The icon gets no tag of its own; onClick reads the channel from its parent view's tag.
        holder.icon.setOnClickListener( this );

        holder.detailLayout.setTag( channel );
        cv.findViewById( R.id.channel_icon_container ).setTag( channel );
        holder.detailLayout.setOnClickListener( this );

        holder.rowItem.setOnClickListener( this );

        return cv;
    }

    /**
     * Merges newChannels into channels by set difference under ChannelRec equality: equal records
     * replace old ones in place, new ones are appended and missing ones are removed. For example,
     * channels [A, B] and newChannels [B2, C], with B2 equal to B, give toAdd {C}, toUpdate {B2}
     * and toRemove {A}, ending as [B2, C]. Appended records follow HashSet iteration order, and
     * duplicate entries in newChannels collapse to one.
     */
    public synchronized void updateChannels( final List<ChannelRec> newChannels ) {

        HashSet<ChannelRec> toAdd = new HashSet<>( newChannels );
        HashSet<ChannelRec> toUpdate = new HashSet<>( newChannels );
        HashSet<ChannelRec> toRemove = new HashSet<>( channels );

        toAdd.removeAll( channels ); // toAdd = newChannels - channels
        toUpdate.retainAll( channels ); // toUpdate = newChannels & channels
        toRemove.removeAll( newChannels ); // toRemove = channels - newChannels

        for ( ChannelRec channel : toUpdate ) {
            int idx = channels.indexOf( channel );
            channels.set( idx, channel );
        }

        for ( ChannelRec channel : toAdd ) {
            channels.add( channel );
        }

        for ( ChannelRec channel : toRemove ) {
            channels.remove( channel );
        }

        notifyDataSetChanged();
    }

    /**
     * Handles clicks on the row, its icon and the follow button.
     */
    @Override
    public void onClick( View v ) {

        // Dispatches on the clicked view's id; each case reads the ChannelRec that getView stored
        // in a tag.
        switch ( v.getId() ) {
            case R.id.channel_detail_layout:
                final ChannelRec channelFromParent = (ChannelRec)v.getTag();
                // Channels with isAdmin set open straight into the conversation; others open the
                // profile screen with CHANNEL_LIST as the source.
                if ( channelFromParent.isAdmin ) {
                    ChatNavigator.openConversation( activity, new Jid( channelFromParent.jid ), true );
                }
                else {
                    ChatNavigator.openProfile(
                        activity,
                        channelFromParent.jid,
                        ChatNavigator.OpenSource.CHANNEL_LIST
                    );
                }

                break;
            case R.id.channel_icon:
                // The icon carries no tag, so the channel comes from the tag of its parent view.
                final ChannelRec channelFromIcon = (ChannelRec)( (View)v.getParent() ).getTag();
                ChatNavigator.openProfile(
                    activity,
                    channelFromIcon.jid,
                    ChatNavigator.OpenSource.CHANNEL_LIST
                );
                break;
            case R.id.channel_icon_container:
                final ChannelRec channelFromContainer = (ChannelRec)v.getTag();
                ChatNavigator.openProfile(
                    activity,
                    channelFromContainer.jid,
                    ChatNavigator.OpenSource.CHANNEL_LIST
                );
                break;
            case R.id.follow_text_view:

                final ChannelRec channelRec = (ChannelRec)v.getTag();
                // Admin or bot channels upload a token in the background and then open the
                // conversation; any other channel only gets a push token sent for its jid.
                if ( channelRec.isAdmin || AccountJid.isBotJid( channelRec.jid ) ) {
                    new TokenUploadTask().execute( channelRec.jid );
                    ChatNavigator.openConversation( activity, new Jid( channelRec.jid ), true );
                }
                else {
                    PushTokenSender.sendToken( channelRec.jid );
                }

                break;
        }
    }
}
