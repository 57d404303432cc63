/*
 * Renders day separator rows for message type 11, reusing the separator layout. The date text is
 * the record's creation date formatted by AppUtils.formatDate, with "---" passed as its second
 * argument. Only the text view is stored on the holder, and the shared bind is not run.
 */
package app.chat.rows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.model.MessageRec;

import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import org.apache.android.xmpp.R;

public class DateSeparatorHolder extends MessageHolder {
	private TextView dateText;

	@Override
	public final void bindMessage(final MessageRec rec, final ChatActivity activity, final AbstractBaseFragment base) {
		dateText.setText(AppUtils.formatDate(rec.creationDate, "---"));
	}

	@Override
	protected final View createView(final MessageListAdapter rowContext, final ViewGroup parent) {
		final DateSeparatorHolder holder = new DateSeparatorHolder();

		final View row = rowContext.inflater.inflate(R.layout.message_row_type_separator, parent, false);
		holder.dateText = (TextView) row.findViewById(R.id.message);
		row.setTag(holder);

		return row;
	}

	@Override
	public final boolean acceptsType(final int messageType) {
		return messageType == 11;
	}
}
