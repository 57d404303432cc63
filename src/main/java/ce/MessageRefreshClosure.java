package ce;

import app.chat.model.MessageRec;
import app.database.MessageTable;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.fragment.conversation.ConversationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes the open conversation: changed rows of message_table_2 (keyed by asmackmsgid) that
 * belong to its jid go to ConversationFragment.updateMessages, with errorCode telling
 * MessageListAdapter.addMessages what happened (0 deleted, 1 updated, -1 new).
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
                message.errorCode = kind == ColumnUtils.ClosureKind.UPDATE ? 1 : -1;
            }
            messages.add(message);
        }
        if (!messages.isEmpty()) AppUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                fragment.updateMessages(messages, false);
            }
        });
    }
}
