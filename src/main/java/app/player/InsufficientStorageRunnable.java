/*
 * Runnable that closes the given sound candy panel's recording overlay and then shows a message
 * dialog about insufficient storage, using that panel's resources and fragment manager.
 */
package app.player;

import org.apache.android.xmpp.R;

import dialogs.DialogHelper;

public final class InsufficientStorageRunnable implements Runnable {

  final SoundCandyFragment fragment;
	public InsufficientStorageRunnable(SoundCandyFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
    fragment.hideRecorder();
    
    String error = fragment.getResources().getString(R.string.sound_candy_insufficient_storage);
       DialogHelper.showMessageDialog(error, fragment.getFragmentManager());
	}
}
