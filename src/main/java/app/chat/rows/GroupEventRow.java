/*
 * Renders a group event in a chat list row as one line of centred-style text. createView inflates
 * the shared separator layout into a fresh holder and stores that holder in the view tag.
 * bindMessage then picks a localized string from the message type.
 */
package app.chat.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrivia.app.App;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import app.chat.model.MessageRec;

import org.apache.android.xmpp.R;

public class GroupEventRow extends MessageHolder
{
    private TextView messageText;

    @Override
    public void bindMessage(MessageRec message, ChatActivity chatActivity, AbstractBaseFragment fragment)
    {
        String text = "";
        // Type 15 shows the group-destroyed text and type 16 the left-group text; any other type
        // leaves the label empty.
        switch (message.type)
        {
            case 15:
                text = App.context.getString(R.string.destroy_group);
                break;

            case 16:
                text = App.context.getString(R.string.you_left_the_group);
                break;
        }

        messageText.setText(text);
    }

    @Override
    protected View createView(MessageListAdapter adapter, ViewGroup root)
    {
        // The views are wired onto a new instance rather than this one, which acts only as the row
        // prototype.
        GroupEventRow holder = new GroupEventRow();

        View view = adapter.inflater.inflate(R.layout.message_row_type_separator, root, false);

        holder.messageText = (TextView) view.findViewById(R.id.message);
        view.setTag(holder);

        return view;
    }

    @Override
    public boolean acceptsType(int type)
    {
        // Must agree with the cases handled in bindMessage above.
        return ((type == 15) || (type == 16));
    }
}
