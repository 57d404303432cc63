/*
 * Renders group event rows (message types 6 to 10) as a single line of text. acceptsType checks
 * membership in groupEventTypes. bindMessage runs the shared bind, maps the type to a string
 * resource through the switch, then formats it with the record's caption via AppUtils.formatRtl. A
 * new event type needs an entry both in groupEventTypes and in the switch.
 */
package app.chat.rows;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.model.MessageRec;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;

import org.apache.android.xmpp.R;

/**
 * Handles the informational group messages in the chat - name, image and cover changes, joins and leaves
 */
public class InfoMessageHolder extends MessageHolder {
	private TextView infoText;

	/**
	 * Order has no effect, because acceptsType only performs a membership check.
	 */
	private static final int[] groupEventTypes = { 9, 8, 10, 7, 6 };

	@Override
	public final void bindMessage(final MessageRec rec, final ChatActivity activity, final AbstractBaseFragment base) {
		super.bind(rec);

		final Resources resources = App.context.getResources();

		final String string;
		switch (rec.type) {
			case 9 :
				string = resources.getString(R.string.group_name_change);
				break;
			case 8 :
				string = resources.getString(R.string.group_image_change);
				break;
			case 10 :
				string = resources.getString(R.string.group_cover_change);
				break;
			case 7 :
				string = resources.getString(R.string.joined_group);
				break;
			case 6 :
				string = resources.getString(R.string.left_group);
				break;
			default :
				string = resources.getString(0);
				break;
		}

		// The caption is the only substitution argument given to the formatted string.
		infoText.setText(AppUtils.formatRtl(string, new String[] { rec.caption }));
	}

	@Override
	protected final View createView(final MessageListAdapter rowContext, final ViewGroup parent) {
		final InfoMessageHolder holder = new InfoMessageHolder();

		final View row = rowContext.inflater.inflate(R.layout.message_row_type_information, parent, false);
		initViews(holder, rowContext, row);

		holder.infoText = (TextView) row.findViewById(R.id.message);

		return row;
	}

	@Override
	public final boolean acceptsType(final int messageType) {
		// A linear scan: 8 is found at the second entry and returns true, while 11 matches nothing
		// and returns false.
		boolean found = false;
		for (final int i : groupEventTypes) {
			if (messageType == i) {
				found = true;
				break;
			}
		}
		return found;
	}
}
