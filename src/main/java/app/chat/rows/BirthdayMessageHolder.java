/*
 * Renders birthday rows for message type 12. createView inflates the separator layout into a new
 * holder and tags the row with it. bindMessage fills the text from the birthday_message_chat
 * string, with the record's caption as the format argument. bindMessage does not run the shared
 * bind, so the bind callbacks are not invoked for these rows.
 */
package app.chat.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.model.MessageRec;

import com.solrivia.app.App;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import org.apache.android.xmpp.R;

public class BirthdayMessageHolder extends MessageHolder {
	private TextView birthdayText;

	@Override
	public final void bindMessage(final MessageRec rec, final ChatActivity activity, final AbstractBaseFragment base) {
		birthdayText.setText(App.context.getString(R.string.birthday_message_chat, rec.caption));
	}

	@Override
	protected final View createView(final MessageListAdapter rowContext, final ViewGroup parent) {
		// createView runs on a prototype holder. The new instance owns the inflated views, and the
		// row tag is how inflateRow retrieves it.
		final BirthdayMessageHolder holder = new BirthdayMessageHolder();

		final View row = rowContext.inflater.inflate(R.layout.message_row_type_separator, parent, false);
		holder.birthdayText = (TextView) row.findViewById(R.id.message);
		row.setTag(holder);

		return row;
	}

	@Override
	public final boolean acceptsType(final int messageType) {
		return messageType == 12;
	}
}
