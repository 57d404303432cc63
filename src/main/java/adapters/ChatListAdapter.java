/*
 * Keeps every stored chat in allItems and shows a filtered, sorted subset in visibleItems. show
 * picks the tab and search text, rebuilds the subset and calls notifyDataSetChanged. applyChanges
 * passes the new data to the parent class with notify set to false, then reapplies the current tab
 * and query through show, and that call refreshes the list. Taps and long presses read the list's
 * item at the position, and in selection mode a tap opens a share dialog instead of the chat.
 */
package adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.model.ChatRec;
import app.chat.model.ContactRec;
import app.database.LegacyChatTable;
import app.dialogs.ShareToChatDialog;
import app.profile.Jid;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.AvatarUtils;
import com.solrivia.ui.util.ChatNavigator;

import org.apache.android.xmpp.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The chat list with its two tabs: messages (chats with friends, groups and channels) and requests
 * (chats with people who are not friends yet). A tap opens the chat; in selection mode (the share
 * picker) it asks to share the content into the chat instead. A long press opens the profile.
 */
public final class ChatListAdapter extends DiffListAdapter<ChatRec>
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /** Share picker: a tap picks the target chat. */
    public boolean selectionMode = false;

    private final ChatActivity activity;
    private final Bundle arguments;
    /**
     * Tracks which tab is shown, where false means messages; applyChanges reads it to reapply the
     * tab after a change.
     */
    private boolean requestsTab = false;
    /**
     * Holds the search text already lowercased; an empty string shows every chat of the tab.
     */
    private String query = "";

    public ChatListAdapter(final ChatActivity activity, final Bundle arguments) {
        this.activity = activity;
        this.arguments = arguments;
        // Orders chats by ChatRec's own compareTo, and show sorts visibleItems with it after each
        // filter.
        this.comparator = new Comparator<ChatRec>() {
            @Override
            public int compare(final ChatRec lhs, final ChatRec rhs) {
                return lhs.compareTo(rhs);
            }
        };
        // Fills the list from the stored chats when the adapter is built, with the messages tab
        // and no search as the starting state.
        applyChanges(LegacyChatTable.getChats(), null, null, null, false);
    }

    /** A chat of the messages tab: a friend (subscription both or to), a group or a channel. */
    static boolean isMessageChat(final ChatRec chat) {
        // Group and channel chats count as messages whatever their subscription, because
        // !isPerson() alone is enough.
        return chat.subscriptionStatus == ContactRec.SubscriptionStatus.BOTH
                || chat.subscriptionStatus == ContactRec.SubscriptionStatus.TO || !chat.isPerson();
    }

    public void showMessages() {
        show(false, "");
    }

    public void showRequests() {
        show(true, "");
    }

    public void searchMessages(final String text) {
        show(false, text);
    }

    public void searchRequests(final String text) {
        show(true, text);
    }

    private void show(final boolean requests, final String text) {
        requestsTab = requests;
        // Example: "Ann" becomes "ann" and matches a chat named "Joanna"; null is treated as ""
        // and filters nothing.
        query = text == null ? "" : text.toLowerCase(App.getLocale());
        visibleItems.clear();
        for (final ChatRec chat : allItems) {
            // On the messages tab (requests false) only message chats pass, and on the requests
            // tab only the others; the name test is skipped when the query is empty.
            if (isMessageChat(chat) != requests
                    && (query.isEmpty() || chat.getDisplayName().toLowerCase(App.getLocale()).contains(query))) {
                visibleItems.add(chat);
            }
        }
        Collections.sort(visibleItems, comparator);
        notifyDataSetChanged();
    }

    /** After a change the shown tab and search stay applied. */
    @Override
    public void applyChanges(final List<ChatRec> inputItems, final Set<ChatRec> inserts, final Set<ChatRec> updates,
            final Set<ChatRec> deletes, final boolean notify) {
        // notify is forced to false whatever the caller asks, because show below always calls
        // notifyDataSetChanged.
        super.applyChanges(inputItems, inserts, updates, deletes, false);
        show(requestsTab, query);
    }

    @Override
    protected void onItemUpdated(final ChatRec item) {
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so a chat's id changes when filtering or sorting moves it.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ChatRec chat = visibleItems.get(position);
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.chat_list_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.GMName)).setText(chat.getDisplayName());
        ((TextView) view.findViewById(R.id.last_message)).setText(chat.lastMessage);
        AvatarUtils.loadAvatar(chat.jid, (ImageView) view.findViewById(R.id.contact_icon));
        final TextView unread = (TextView) view.findViewById(R.id.unread_count);
        unread.setText(AppUtils.formatInt(chat.unreadMessages));
        // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not they
        // have unread messages.
        unread.setVisibility(chat.unreadMessages > 0 ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The item comes from the list view rather than visibleItems, and anything that is not a
        // ChatRec is ignored.
        final Object item = parent.getItemAtPosition(position);
        if (!(item instanceof ChatRec)) {
            return;
        }
        final ChatRec chat = (ChatRec) item;
        if (selectionMode) {
            // The arguments are copied, so adding the jid leaves the adapter's own Bundle
            // unchanged for later taps.
            final Bundle args = arguments == null ? new Bundle() : new Bundle(arguments);
            args.putString("solrivia_param_jid", chat.jid);
            final ShareToChatDialog dialog = new ShareToChatDialog();
            dialog.setArguments(args);
            dialog.show(activity.getFragmentManager(), "ShareToChatDialog");
        } else {
            ChatNavigator.openConversation(activity, new Jid(chat.jid), false);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Object item = parent.getItemAtPosition(position);
        // Returning false in selection mode or for a non-chat item leaves the long press
        // unconsumed.
        if (!(item instanceof ChatRec) || selectionMode) {
            return false;
        }
        ChatNavigator.openProfile(activity, ((ChatRec) item).jid, ChatNavigator.OpenSource.CHAT_LIST);
        return true;
    }
}
