/*
 * Chat-list trigger: a change to a message or vCard row reloads the chats of the changed jids off
 * the main thread, then posts them to the list adapter. For message rows, jids whose chat no
 * longer loads are sent as deleted chats.
 */
package ce;

import app.chat.model.ChatRec;
import app.database.LegacyChatTable;
import app.database.VcardTable;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.fragment.conversation.ConversationListFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * Refreshes the chat list for the jids whose messages (messageTable) or vCards changed: their chats
 * are reloaded and updated in ConversationListFragment's adapter; a chat with no message left is
 * removed.
 */
public final class RefreshClosure extends Trigger<ConversationListFragment> {

    /**
     * Chooses the watched table and whether chats that fail to load count as deletions.
     */
    private final boolean messageTable;

    public RefreshClosure(String name, ColumnUtils.ClosureKind kind, boolean messageTable) {
        super(name, kind, messageTable ? "message_table_2" : VcardTable.table.toString(),
                messageTable ? "jid" : VcardTable.jid.toString(), true);
        this.messageTable = messageTable;
    }

    @Override
    protected void onChanged(final ConversationListFragment fragment, String[] jids) {
        final Set<ChatRec> updates = new HashSet<ChatRec>(LegacyChatTable.getChats(jids));
        final Set<ChatRec> deletes = new HashSet<ChatRec>();
        if (messageTable) {
            for (String jid : jids) {
                ChatRec chat = new ChatRec();
                chat.jid = jid;
                if (!updates.contains(chat)) deletes.add(chat);
            }
        }
        AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // The list may have no adapter by the time this runs; the changes are then
                // dropped.
                if (fragment.adapter == null) return;
                // Updates and deletes go in separate submitChanges calls, updates first.
                if (!updates.isEmpty()) fragment.adapter.submitChanges(null, null, updates, null);
                if (!deletes.isEmpty()) fragment.adapter.submitChanges(null, null, null, deletes);
            }
        });
    }
}
