/*
 * Process-wide singleton that runs recordings through a sound-candy filter and reports results to
 * the current SoundCandyFragment. A RecordTask on the single-thread executor unstages the old
 * chain, stages filterName and notes the start time and count. It then starts processing. onPause
 * later reads and resets those values and marks the session processed and ready to play; onResume
 * stops the session's recorder. The chosen filter is kept in filterName and in preferences, and is
 * accepted only when loadedFilters contains it.
 */
package com.solrivia.ui.fragment.conversation;

import android.widget.LinearLayout;

import app.audio.SoundEngine;
import app.counter.ResettableInteger;
import app.counter.ResettableLong;
import jalnetec.CurryEntry;
import jalnetec.CurryRegistry;
import app.player.AudioPlayer;
import app.player.InsufficientStorageRunnable;
import app.player.ResetFilterProgressRunnable;
import app.player.SoundCandyFragment;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.jonglasoundcandy.candies.ErrorMarkable;

import dialogs.DialogHelper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.android.xmpp.R;

import trace.Trace;

public final class SoundCandyRecordController extends SoundEngine {

	@Override
	public final void onProgress(final int count) {
	}
	
	private static SoundCandyRecordController sInstance;

	/**
	 * One thread, so queued RecordTasks run one at a time in submission order.
	 */
	public final ExecutorService executor = Executors.newFixedThreadPool(1);

	/**
	 * Incremented by each RecordTask before start2 and reset in onPause; a positive value there
	 * means processing started since the last pause.
	 */
	private final ResettableInteger countCounter = new ResettableInteger();

	/**
	 * Start time in milliseconds; onPause subtracts it from now, e.g. start 1000 and pause at 3500
	 * give processingTime 2500.
	 */
	final ResettableLong timer = new ResettableLong();

	LinearLayout container;

	public SoundCandyFragment session;

	public RecordTask task = null;

	private SoundCandyRecordController() {
		initialize();
	}

	/**
	 * Falls back to vanilla__rec when the saved name is not loaded; if that default is not loaded
	 * either, filterName stays unchanged.
	 */
	public final void restoreFilter() {
		final String saved = App.prefs.getString("sound_candy_record_filter", "vanilla__rec");
		if (loadedFilters.contains(saved)) {
			saveFilter(saved);
		}
		else {
			saveFilter("vanilla__rec");
		}
	}

	/**
	 * Returns the single shared instance, creating it on first use.
	 * 
	 * @return {@link SoundCandyRecordController} instance
	 */
	public static synchronized SoundCandyRecordController getInstance() {
		if (sInstance == null) {
			sInstance = new SoundCandyRecordController();
		}
		return sInstance;
	}

	String filterName;

	/** Ready to record: the filter is loaded and no processing is running. */
	public final boolean isReady() {
		// filterName is set only by saveFilter, which checks the same loadedFilters set.
		return inst.isDone() && loadedFilters.contains(filterName);
	}

	public final void saveFilter(final String name) {
		// Unknown names are ignored, leaving both filterName and the stored preference as they
		// were.
		if (loadedFilters.contains(name)) {
			filterName = name;
			
			new StringBuilder("saving current candy as=").append(filterName);
			
			App.prefs.edit().putString("sound_candy_record_filter", filterName).apply();
		}
	}

	public ConversationFragment conversationFragment;

	@Override
	public final void onStart() {
	}

	@Override
	public final void onPause() {
		// Unstage errors are swallowed so the session below is still finished.
		try {
			this.inst.unstage();
		}
		catch (final IOException e) {
		}
		catch (final CurryRegistry.StageException e) {

		}

		if (session != null) {
			final SoundCandyFragment fragment = session;
			
			// Read and reset in one call each, so the next recording counts from zero.
			final int count = countCounter.getAndReset().intValue();
			final long left = System.currentTimeMillis() - timer.getAndReset().longValue();

			// Processing time is reported only when a RecordTask ran since the last reset.
			if (count > 0) {
				fragment.processingTime = left;
				fragment.reportProcessed(true);
			}

			// processed is guarded by stateLock, while readyToPlay and sendPending are guarded by
			// processingLock.
			synchronized (fragment.stateLock) {
				fragment.processed = true;
			}

			fragment.dismissProgress();

			synchronized (fragment.processingLock) {
				fragment.readyToPlay = true;

				// A send requested during processing is served here and its flag cleared.
				if (fragment.sendPending) {
					fragment.sendPending = false;
					fragment.playSelectedCandy();
				}
				else {
					// Stages the new recording in the player and plays it from the start.
					fragment.playSelectedCandy();

					if (fragment.currentFilterView != null) {
						AppUtils.postToMainThread(new ResetFilterProgressRunnable(fragment));
					}
				}
			}

			// Clicks are re-enabled only after the state flags above are set.
			fragment.clickEnabled = true;
		}
	}

	@Override
	public final void onError(final Exception e) {
		// An IOException shows the out-of-memory message and any other exception the generic one;
		// conversationFragment must be set, as its fragment manager hosts the dialog.
		DialogHelper.showMessageDialog(App.context.getResources().getString(e instanceof IOException ? R.string.sound_candy_oom_error : R.string.sound_candy_generic_error), conversationFragment.getFragmentManager());
	}

	public final void refreshCandies() {
		applyCandyEffects();
	}

	private void applyCandyEffects() {
		// With a chain staged, each ErrorMarkable candy in it is marked; with none, Trace.reset
		// runs instead.
		if (inst.current != null) {
			for (final CurryEntry entry : inst.current.getStages()) {
				if (entry.candy instanceof ErrorMarkable) {
					((ErrorMarkable) entry.candy).markError();
				}
			}
		}
		else {
			Trace.reset();
		}
	}

	public final void refreshCandyEffects() {
		applyCandyEffects();
	}

	public final class RecordTask extends FutureTask<Void>{

		public RecordTask() {
			super(new Callable<Void>() {
				@Override
				public final Void call() throws CurryRegistry.StageException, IOException {
					// Clears the previous chain before staging filterName.
					inst.unstage();

					try {
						inst.stage(filterName);
					}
					catch (final CurryRegistry.StageException e) {
						return null;
					}

					try {
						// Set before start2 so onPause measures from this point.
						timer.setValue(System.currentTimeMillis());
						countCounter.increment();
						inst.start2();
					}
					catch (final InterruptedException e) {
					}

					return null;
				}
			});
		}
	}
	
	@Override
	public final void onResume() {
		if (session != null) {
			final SoundCandyFragment fragment = session;
			fragment.recorder.stop();
			fragment.trackScreen();
			AppUtils.postToMainThread(new InsufficientStorageRunnable(fragment));
		}
	}

}
