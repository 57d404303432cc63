/*
 * Styles a row's content view; inflateRow calls it once per new row.
 */
package app.chat.rows;

import android.view.View;

public interface ViewDecorator {

	void decorate(View messageView, MessageListAdapter rowContext);
}
