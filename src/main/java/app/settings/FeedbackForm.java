/*
 * Holds the checked feedback boxes and the free-text field together, so the email body can be
 * built from one object.
 */
package app.settings;

import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Set;

final class FeedbackForm {
	final Set<CheckBox> checkBoxes;
	final EditText freeFormText;

	FeedbackForm(Set<CheckBox> checkBoxes, EditText freeFormText) {
		this.checkBoxes = checkBoxes;
		this.freeFormText = freeFormText;
	}
}
