/*
 * Holds search results as strings of user, newline, nick, built by joinJid and split again by
 * userOf and nickOf. getView turns each entry into a jid and shows the nick. It stores the jid as
 * the row's tag for onClick and records a weak reference to the row's ViewHolder under that jid in
 * viewHolders. setFriends appends to the list, and clearFriends empties both the list and the map.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrivia.comm.xmpp.managers.FederationUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.ChatNavigator;

import org.apache.android.xmpp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results of a user search, each entry a user name (the phone number) joined with the profile
 * name. A tap opens the user's profile.
 */
public final class FriendListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Sits between user and nick; only its first occurrence splits, so the nick keeps any later
     * newlines.
     */
    private static final char SEPARATOR = '\n';

    public static final class ViewHolder {
        public View container;
        public ImageView avatar;
        TextView name;
    }

    /** Shown rows by jid, so that a late avatar can be put into its row. */
    public final Map<String, WeakReference<ViewHolder>> viewHolders = new HashMap<>();

    private final ChatActivity activity;
    private final List<String> friends = new ArrayList<>();

    public FriendListAdapter(final ChatActivity activity) {
        this.activity = activity;
    }

    public static String joinJid(final String user, final String nick) {
        return user + SEPARATOR + nick;
    }

    /**
     * Example: "15551234\nAnn" gives "15551234", and nickOf gives "Ann"; with no separator the
     * whole entry is both user and nick.
     */
    private static String userOf(final String entry) {
        final int i = entry.indexOf(SEPARATOR);
        return i < 0 ? entry : entry.substring(0, i);
    }

    private static String nickOf(final String entry) {
        final int i = entry.indexOf(SEPARATOR);
        return i < 0 ? entry : entry.substring(i + 1);
    }

    /** The user's jid: the user name is the phone number, whose prefix picks the domain. */
    static String jidOf(final String entry) {
        final String user = userOf(entry);
        // A user part that already contains '@' is used as it is; otherwise "15551234" becomes
        // "15551234@" followed by the domain getDomainForPhone returns for it.
        return user.indexOf('@') >= 0 ? user : user + '@' + FederationUtils.getDomainForPhone(user);
    }

    /** Adds results to the shown ones. */
    public void setFriends(final List<String> entries) {
        // Appends, so repeated calls add up results, duplicates included.
        friends.addAll(entries);
        notifyDataSetChanged();
    }

    public void clearFriends() {
        friends.clear();
        viewHolders.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(final int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.group_member_row, parent, false);
            holder = new ViewHolder();
            holder.container = view;
            holder.avatar = (ImageView) view.findViewById(R.id.contact_icon);
            holder.name = (TextView) view.findViewById(R.id.GMName);
            // The status icon is never shown for search results, so it is hidden once when the row
            // is made.
            view.findViewById(R.id.statusIcon).setVisibility(View.INVISIBLE);
            // The holder sits under a keyed tag because the plain tag of the same view holds the
            // jid that onClick reads.
            view.setTag(R.id.contact_icon, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.contact_icon);
        }
        final String entry = friends.get(position);
        final String jid = jidOf(entry);
        holder.name.setText(nickOf(entry));
        holder.container.setTag(jid);
        holder.container.setOnClickListener(this);
        // A later avatar can find this row by jid; for each jid the map keeps the holder that was
        // bound last.
        viewHolders.put(jid, new WeakReference<>(holder));
        AvatarUtils.loadAvatar(jid, holder.avatar);
        return view;
    }

    @Override
    public void onClick(final View v) {
        ChatNavigator.openProfile(activity, (String) v.getTag(), ChatNavigator.OpenSource.SEARCH);
    }
}
