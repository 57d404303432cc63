/*
 * Binds a list row that marks where unread messages begin. createView inflates the shared
 * separator layout into a new holder stored in the view tag. bindMessage fills it with a localized
 * label.
 */
package app.chat.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import app.chat.model.MessageRec;

import org.apache.android.xmpp.R;

public class NewMessageSeparatorRow extends MessageHolder
{
    private TextView messageText;

    @Override
    public void bindMessage(MessageRec message, ChatActivity chatActivity, AbstractBaseFragment fragment)
    {
        // The label comes from inserting the separator text into its format string through
        // formatRtl; the message itself is not read.
        messageText.setText(AppUtils.formatRtl(App.context.getResources().getString(R.string.new_message_separator_format), App.context.getResources().getString(R.string.new_messages_separator)));
    }

    @Override
    protected View createView(MessageListAdapter adapter, ViewGroup root)
    {
        NewMessageSeparatorRow holder = new NewMessageSeparatorRow();

        View view = adapter.inflater.inflate(R.layout.message_row_type_separator, root, false);

        holder.messageText = (TextView) view.findViewById(R.id.message);
        // The holder is kept in the tag so the adapter can find it when the view is reused.
        view.setTag(holder);

        return view;
    }

    @Override
    public boolean acceptsType(int type)
    {
        // Only message type 12 uses this row.
        return type == 12;
    }
}
