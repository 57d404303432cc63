/*
 * Builds a no-title dialog of actions for one message, reveals some of its buttons by the
 * message's type, then carries out the tapped action and closes. The caller sets the public
 * message field before the dialog is created. onCreateDialog reads it to pick which of the copy,
 * forward and save buttons to show, and onClick reads it again to act. For type 3 the forward
 * button is shown later, once a background sticker lookup posts its result back to the main
 * thread.
 */
package com.solrivia.ui.fragment.conversation;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import app.chat.model.LevelRec;
import app.chat.model.MessageRec;
import app.chat.model.StickerLibRec;
import app.database.StickerDao;
import app.database.StickerLibDao;
import app.dialogs.DeleteMessageDialog;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.FileUtils;
import com.solrivia.provider.AssetRequests;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ToastHelper;

import org.apache.android.xmpp.R;

/**
 * Dialog that displays actions for a message in the Chat Thread.
 */
public final class MessageActionsDialogFragment extends DialogFragment
implements View.OnClickListener {

	private Dialog dialog;
	/**
	 * Must be set before onCreateDialog runs; if it is null, no extra buttons are revealed and a
	 * tap does nothing but dismiss the dialog.
	 */
	public MessageRec message;
    /**
     * Filled by the background lookup for type 3 messages, together with stickerLib, which the
     * posted main-thread task then reads.
     */
    private LevelRec sticker = null;
    private StickerLibRec stickerLib = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
	    // Construct instance of a Dialog using another dialog theme with transparency
		dialog = new Dialog(getActivity(), R.style.SolriviaDialogTheme);
		
		// Setup options for Dialog
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.message_long_actions);
		dialog.setCanceledOnTouchOutside(true);

		// Set Click Listeners for Buttons
		dialog.findViewById(R.id.showDetails).setOnClickListener(this);
		dialog.findViewById(R.id.deleteMessage).setOnClickListener(this);
		dialog.findViewById(R.id.copyMessage).setOnClickListener(this);
		// Kept in a local so both the type switch and the posted sticker callback can reveal it
		// without looking it up again.
		final View forwardButton = dialog.findViewById(R.id.forwardMessage);
        forwardButton.setOnClickListener(this);
		dialog.findViewById(R.id.saveContent).setOnClickListener(this);

		// Determine message actions to display
		if (message != null) {
			// Types 0 and 14 reveal copy and forward, types 1, 4 and 5 reveal save and forward,
			// type 3 may reveal forward after the lookup, and any other type reveals nothing more.
			switch (message.type) {
				case 0:
				case 14:
					// text messages can be copied
					dialog.findViewById(R.id.copyMessage).setVisibility(View.VISIBLE);
                    forwardButton.setVisibility(View.VISIBLE);
					break;
				case 1:
				case 4:
				case 5:
					// media messages can be saved
					dialog.findViewById(R.id.saveContent).setVisibility(View.VISIBLE);
                    forwardButton.setVisibility(View.VISIBLE);
					break;
				case 3:
                    // Look up the sticker on a background thread
                    AppUtils.execute2(new Runnable() {
                        @Override
                        public void run() {
                            sticker = StickerDao.getInstance().getSticker(message.message);
                            stickerLib = StickerLibDao.getInstance().getLibByName(sticker.title);

                            AppUtils.postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Forward is offered only when the sticker's library is owned
                                    // or bought; otherwise the button keeps its layout visibility.
                                    if (stickerLib.owned || stickerLib.bought) {
                                        // show forward button
                                        forwardButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
					break;
    			default:
    	        	break;
			}
		}
		
		return dialog;
	}

	@Override
	public void onClick(View view) {
		// With no message, the switch is skipped but the dialog is still dismissed below.
		if (message != null) {
			Bundle bundle;

			switch (view.getId()) {
				case R.id.showDetails:
					DialogUtils.showMessageDetail(getActivity(), message);
					break;
				case R.id.deleteMessage:
					bundle = new Bundle();
					bundle.putString("msg_id", message.uniqueKey);
					DeleteMessageDialog deleteDialog = new DeleteMessageDialog();
					deleteDialog.setArguments(bundle);
					deleteDialog.show(getFragmentManager(), "DeleteMessageConfirmDialog");
					break;
				case R.id.copyMessage:
					// Any exception while copying shows a generic error toast instead of reaching
					// the caller.
					try {
						ClipboardManager clipboard
								= (ClipboardManager) App.context.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("copy_text", message.message);
						clipboard.setPrimaryClip(clip);
					} catch (Exception e) {
						ToastHelper.showToast(App.context, R.string.generic_error, Toast.LENGTH_SHORT).show();
					}					
					break;
		    	case R.id.forwardMessage:
                    ChatNavigator.openChat((ChatActivity) getActivity(), message.uniqueKey);
		    		break;
		    	case R.id.saveContent:
                    ToastHelper.showToast(App.context, R.string.saving_file, Toast.LENGTH_SHORT).show();

					// Received messages whose sender id is not 100 go through an asset request to
					// the provider, and this break skips the direct gallery save.
					if (!message.isSent && message.senderId != 100) {
                        Uri uri = AssetRequests.insertRequest(getActivity(), message, "save");

						StringBuilder sb = new StringBuilder();
						sb.append("Sending Image messageRec to provider: ")
								.append(message.mediaUrl)
								.append(" URI: ").append(uri);

						break;
					}

                    // Reached for sent messages and for sender id 100, which are saved straight to
                    // the gallery.
                    FileUtils.saveToGallery(message);

    				break;
			}
		}

		// Runs after every tap, including when no message is set, so the dialog handles a single
		// action.
		dismiss();
	}

}
