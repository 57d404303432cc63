package ce;

import app.chat.model.MessageRec;
import app.database.MessageTable;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.fragment.conversation.ConversationFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Refreshes the open conversation: changed rows of message_table_2 (keyed by asmackmsgid) that
 * belong to its jid go to ConversationFragment.updateMessages, with errorCode telling
 * MessageListAdapter.addMessages what happened (0 deleted, 1 updated or already shown, -1 new);
 * and each refresh of the closure loads the next page of older messages (the load task's dump).
 */
public final class MessageRefreshClosure extends Trigger<ConversationFragment> {

    public MessageRefreshClosure(String name, ColumnUtils.ClosureKind kind) {
        super(name, kind, "message_table_2", "asmackmsgid", true);
    }

    @Override
    protected void onChanged(final ConversationFragment fragment, String[] keys) {
        final List<MessageRec> messages = new ArrayList<MessageRec>();
        for (String key : keys) {
            MessageRec message;
            if (kind == ColumnUtils.ClosureKind.DELETE) {
                message = new MessageRec();
                message.uniqueKey = key;
                message.errorCode = 0;
            } else {
                message = MessageTable.getMessageByAsmackId(key);
                if (message == null || jid == null || !jid.equals(message.jid)) continue;
                message.errorCode = kind == ColumnUtils.ClosureKind.UPDATE || shown(fragment, message) ? 1 : -1;
            }
            messages.add(message);
        }
        if (!messages.isEmpty()) AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.presenter == null) return; // the conversation is closed
                // a changed row that is not shown (yet) comes with its page, once the chat's
                // contact is known
                if (kind == ColumnUtils.ClosureKind.UPDATE) {
                    for (Iterator<MessageRec> it = messages.iterator(); it.hasNext(); ) {
                        if (!shown(fragment, it.next())) it.remove();
                    }
                }
                if (!messages.isEmpty()) fragment.updateMessages(messages, false);
            }
        });
    }

    /**
     * The next page of the conversation: the 50 messages before those it shows (the newest 50 for
     * a conversation that shows none yet). One trigger of the closure does it, the insert one.
     */
    @Override
    protected void onRefresh(final ConversationFragment fragment) {
        if (kind != ColumnUtils.ClosureKind.INSERT || jid == null || fragment.presenter == null) return;
        int shown = 0;
        for (MessageRec message : new ArrayList<MessageRec>(fragment.presenter.messages)) {
            // date headings (11) and the new-messages separator (12) are no messages
            if (message.type != 11 && message.type != 12) shown++;
        }
        final List<MessageRec> page = MessageTable.getChatMessages(jid, shown);
        AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (MessageRec message : page) {
                    message.errorCode = shown(fragment, message) ? 1 : -1;
                }
                fragment.updateMessages(page, true);
            }
        });
    }

    private static boolean shown(ConversationFragment fragment, MessageRec message) {
        return fragment.presenter != null && fragment.presenter.messages.contains(message);
    }
}
