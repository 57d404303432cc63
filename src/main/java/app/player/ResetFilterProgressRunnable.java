/*
 * Runnable that hides the spinner of the filter the panel last marked as processing and shows the
 * pause icon on the selected filter.
 */
package app.player;

import android.view.View;

public final class ResetFilterProgressRunnable implements Runnable {
		final SoundCandyFragment fragment;
	
		public ResetFilterProgressRunnable(SoundCandyFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void run() {
			fragment.filterProgressBars.get(fragment.currentFilterView).setVisibility(View.GONE);
			fragment.showPauseIcon();
		}
	}
