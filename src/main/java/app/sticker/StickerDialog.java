package app.sticker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.chat.model.LevelRec;
import app.sound.StickerSoundPlayer;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.fragment.DismissibleDialogFragment;
import com.solrivia.ui.util.StickerUtils;

import org.apache.android.xmpp.R;

/**
 * Class used to show a sticker animation in a dialog
 * 
 */
public final class StickerDialog extends DismissibleDialogFragment implements View.OnClickListener {

	/** Sticker to show **/
	public LevelRec sticker;

	private Dialog dialog;
	private ImageView stickerView;
	/**
	 * Starts FIRST. A click moves it to SECOND once, and it never goes back.
	 */
	private int mode = StickerUtils.StickerMode.FIRST;
	
	// create the empty animation that we will attach to the view 
	private final StickerSoundPlayer animation = new StickerSoundPlayer();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		dialog = new Dialog(getActivity(), R.style.SolriviaDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dancing_dialog);
		dialog.setCanceledOnTouchOutside(true);
		
		stickerView = (ImageView) dialog.findViewById(R.id.DancingSticker);
		stickerView.setOnClickListener(this);
		// start first animation
		startAnimation(mode);
		return dialog;
	}

	/**
	 * Resets the player so the new animation does not stack on the previous one. FIRST maps to 1,
	 * anything else to 2. A null sticker is logged and the view stays empty.
	 */
	private void startAnimation(final int stickerMode ) {
		final long startTime = System.currentTimeMillis();
		animation.reset();

		if (sticker == null) {
			Crashlytics.logException(new Exception("InterActiveStickerDialog: trying to load a null sticker record"));
		}
		else {
			
			// load the sticker into the view and the provided animation instance.
			StickerUtils.loadSticker(sticker, stickerView, animation, true, stickerMode == StickerUtils.StickerMode.FIRST ? 1 : 2);
			
			new StringBuilder("Created animation, timeElapsed=").append(System.currentTimeMillis() - startTime).append("ms");
		}
	}

	/**
	 * Stops the animation and dismisses the dialog on the main thread.
	 */
	public void cleanup() {
		// The view and dialog are captured when the runnable is posted.
		final Dialog dialog = this.dialog;
		final ImageView stickerView = this.stickerView;
		AppUtils.postToMainThread(new Runnable() {

			@Override
			public void run() {
				if (animation != null) {
					try {
						animation.stop();
					} catch (IllegalStateException e) {
						Crashlytics.logException(e);
					}
					animation.release();
				}
				if (stickerView != null) {
					stickerView.clearAnimation();
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();

		cleanup();
		dialog = null;
		stickerView = null;
	}

	@Override
	public void onClick(View v) {
		
		if (v == stickerView && mode == StickerUtils.StickerMode.FIRST) {
			// When maxValue is 0, the click leaves the first animation showing.
			if (sticker != null && sticker.maxValue != 0) {
				mode = StickerUtils.StickerMode.SECOND;
				startAnimation(mode);
			}
		}
	}

	/**
	 * Cancel, by back or outside touch, goes through dismiss so cleanup runs.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		this.dismiss();
	}
}
