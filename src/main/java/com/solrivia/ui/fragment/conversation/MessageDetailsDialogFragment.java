/*
 * Builds a no-title dialog that shows when a message was created, which device sent it and the
 * avatar of its sender. The caller sets message before the dialog is created. The child views are
 * looked up straight away, while filling them is handed to a main-thread task that also needs the
 * local user's JID.
 */
package com.solrivia.ui.fragment.conversation;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.model.MessageRec;
import app.chat.model.UserRec;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.util.AvatarUtils;

import org.apache.android.xmpp.R;

public final class MessageDetailsDialogFragment extends DialogFragment {

	private Dialog dialog;
	public MessageRec message = null;

    ImageView profileImage;
	TextView timeInfo;
	TextView deviceInfo;
	RelativeLayout deviceDetail;

	/**
	 * Called to create the dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Construct instance of a Dialog using another dialog style
		dialog = new Dialog(getActivity(), R.style.SolriviaDialogTheme);

		// Setup options for Dialog
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_details);
		dialog.setCanceledOnTouchOutside(true);

		// Grab child views
		timeInfo = (TextView) dialog.findViewById(R.id.time_info);
		deviceInfo = (TextView) dialog.findViewById(R.id.device_info);
        deviceDetail = (RelativeLayout) dialog.findViewById(R.id.device_detail);
		profileImage = (ImageView) dialog.findViewById(R.id.ProfileImage);

        AppUtils.postToMainThread(new Runnable() {
			
			@Override
			public void run() {
                // If the local user's JID is not set, nothing is filled in and the dialog shows
                // its layout as is.
                String jid = null;
                try {
                    jid = UserRec.getInstance().getJid();
                } catch (UserRec.JidNotSetException ex) {
                    return;
                }

				// A missing time view or missing message is logged to Crashlytics instead of being
				// thrown.
				if (timeInfo == null) {
					Crashlytics.log("Could not find messageTime");
				} else {
					if (message == null) {
						Crashlytics.log("Could not find message record");
					} else {
						timeInfo.setText(message.creationDate);
						// Sent messages name Android as the device; received ones name remoteId,
						// and the device row is hidden when remoteId is empty.
						if (message.isSent == true) {
							deviceInfo.setText(App.context.getResources().getString(R.string.sent_from, "Android"));
						} else {
                            if (AppUtils.isNotEmpty(message.remoteId)) {
                                deviceInfo.setText(App.context.getResources().getString(R.string.sent_from, message.remoteId));
                            } else {
                                deviceDetail.setVisibility(View.GONE);
                            }
						}

                        // set avatar
                        String targetJid = message.isSent ? jid
                                : (message.isDeleted ? message.previewText : message.jid);

						// The avatar is the local user's for sent messages, the JID in previewText
						// for deleted received ones, and the message's jid otherwise.
						AvatarUtils.getInstance().loadAvatar(targetJid, profileImage);
					}
				}
			}
		});
		
		return dialog;
	}	

}
