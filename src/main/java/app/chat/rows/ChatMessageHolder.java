/*
 * Renders plain chat text rows (type 0), with an optional action button in a conversation screen.
 * createView inflates the chat layout, wires the shared views through initViews, then applies the
 * user's font size and finds the button. bindMessage runs the shared bind first and colours the
 * text by sent state. It then asks RetentionItemParser for a button label and an action, both
 * looked up by the record's unique key.
 */
package app.chat.rows;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.model.MessageRec;

import com.solrivia.app.retention.RetentionItem;
import com.solrivia.app.retention.RetentionItem.RetentionAction;
import com.solrivia.app.retention.RetentionItemParser;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.fragment.conversation.ConversationFragment;
import com.solrivia.ui.util.FontSize;
import com.solrivia.ui.util.ThemeHelper;
import com.solrivia.ui.view.JButton;

import org.apache.android.xmpp.R;

public class ChatMessageHolder extends MessageHolder {
	protected TextView messageText;
	private JButton actionButton;

	@Override
	public final void bindMessage(final MessageRec rec, final ChatActivity activity, final AbstractBaseFragment base) {
		super.bind(rec);

		messageText.setText(rec.message);
		// Sent messages are drawn in black and all others in grey; links always use the same cyan
		// colour.
		messageText.setTextColor(rec.isSent ? Color.BLACK : 0xFF808080);
		messageText.setLinkTextColor(0xFF05C5CF);

		// Outside a ConversationFragment the button's visibility is left as the recycled row had
		// it.
		if (base instanceof ConversationFragment) {
			final ConversationFragment fragment = ((ConversationFragment) base);

			final RetentionItem retentionItem = RetentionItemParser.parse(rec.uniqueKey);

			// buttonText is an Integer that is passed to setText, so it is used as a string
			// resource id.
			final Integer text = retentionItem == null ? null : retentionItem.buttonText();
			final RetentionAction action = RetentionItemParser.actionFor(rec.uniqueKey);

			// The button is shown only when both a label and an action exist; otherwise it is
			// hidden, so a recycled row cannot keep a stale button.
			if (text != null && action != null) {
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setText(text);
				actionButton.setDrawable(ThemeHelper.getButtonBackground(activity));
				actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						// The listener captures the activity and fragment from this bind, so each
						// rebind replaces it with current ones.
						action.perform(activity, fragment);
					}
				});
			} else {
				actionButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected final View createView(final MessageListAdapter rowContext, final ViewGroup parent) {
		final ChatMessageHolder holder = new ChatMessageHolder();

		final View row = rowContext.inflater.inflate(R.layout.message_row_type_chat, parent, false);
		// initViews also sets the row tag to the holder, which inflateRow relies on to find it.
		initViews(holder, rowContext, row);

		holder.messageText = (TextView) row.findViewById(R.id.message);
		holder.messageText.setTextSize(FontSize.getFontSize());
		holder.actionButton = (JButton) row.findViewById(R.id.button);

		return row;
	}

	@Override
	public final boolean acceptsType(final int messageType) {
		return messageType == 0;
	}
}
