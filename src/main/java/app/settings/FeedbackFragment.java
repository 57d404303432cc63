/*
 * Shows a feedback screen of five checkboxes, a free-text field and a confirm button, and sends
 * the choices by email through a chooser. onViewCreated builds a ConfirmButton over the boxes with
 * the AnyChecked rule, then stores the text field. The confirm callback reads that field only when
 * tapped, so assigning it after the button is built still works. The body lists each checked box's
 * label on its own line, then a blank line and the free text.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.view.ConfirmButton;

import java.util.Set;

import org.apache.android.xmpp.R;

public final class FeedbackFragment extends AbstractBaseFragment {
	/**
	 * Ids of the five boxes handed to ConfirmButton; a new feedback item needs its id added here.
	 */
	private static final int[] feedbackItemIds = {
			R.id.feedback_item_1, R.id.feedback_item_2, R.id.feedback_item_3, R.id.feedback_item_4, R.id.feedback_item_5
	};

	/**
	 * Assigned at the end of onViewCreated and read only when confirm fires.
	 */
	EditText feedbackText;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_feedback, container, false);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		screenTag = "feedback";

		/*
			Find feedback's checkboxes and make a confirm button
			that opens up email after the checkboxes are combined
		*/
		new ConfirmButton(
				getActivity(),
				view,
				feedbackItemIds,
				R.id.feedback_confirm,
				new ConfirmButton.AnyChecked(),
				new ConfirmButton.ConfirmAction() {
					@Override
					public void onConfirm(final Button confirmButton, final Set<CheckBox> checkBoxes) {

						final Context activity = getActivity();
						if(activity == null) {
							return;
						}
						final FeedbackForm feedbackForm = new FeedbackForm(checkBoxes, feedbackText);

						// checkbox names are the e-mail body.
						String body = "";
						// Example: boxes labelled A and B with the text Hi give A, B, a blank
						// line, then Hi, each on its own line; box order follows the Set's
						// iteration order.
						for(final CheckBox cb : feedbackForm.checkBoxes)
							body += cb.getText() + "\n";

						body += "\n" + feedbackForm.freeFormText.getText();

						Intent email = new Intent(Intent.ACTION_SEND);
						email.setType("plain/text");
						email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
						email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject));
						email.putExtra(Intent.EXTRA_TEXT, body);

						// Force email chooser dialog.
						activity.startActivity(Intent.createChooser(email, activity.getString(R.string.feedback_chooser_subject)));
					}
				});

		this.setTitle(R.string.toolbar_feedback_title);
		this.feedbackText = (EditText) view.findViewById(R.id.feedback_free_form);
	}
}
