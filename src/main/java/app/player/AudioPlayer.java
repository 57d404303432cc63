/*
 * Process-wide player built on SoundEngine, with two playback paths. After setFilter stages a
 * filter, play starts the registry and holder.idle stays true, so pause and resume act on the
 * Playable candies of the current group. playFile instead replays mp3File through MediaHolder's
 * MediaPlayer from the last frame reported to onProgress, and sets idle to false, so pause and
 * resume go to the MediaPlayer. The registry callbacks come back through onStart, onPause and
 * onError and are passed on to the PlaybackListener.
 */
package app.player;

import android.media.MediaPlayer;

import app.audio.SoundEngine;

import app.counter.ResettableInteger;
import app.counter.ResettableLong;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.AppUtils;
import com.solrivia.jonglasoundcandy.candies.Playable;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jalnetec.CurryEntry;
import jalnetec.CurryRegistry;
import jalnetec.CurryRegistry.StageException;

import trace.Trace;

public final class AudioPlayer extends SoundEngine {
	private static AudioPlayer instance;

	private AudioPlayer() {
		initialize();
	}

	/**
	 * Synchronized, so concurrent first calls still build and initialize only one player.
	 */
	public static synchronized AudioPlayer getInstance() {
		if (instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}

	public PlaybackListener listener;
	/** Protects playback state changes, played/filter */
	private final Object lock = new Object();
	/**
	 * True from a successful start2 until onPause; releaseFilter and stopIfPlaying use it to
	 * choose between stopping the registry and reporting the pause directly.
	 */
	private boolean playing = false;

	public final class MediaHolder {
		MediaPlayer mediaPlayer = null;
		boolean idle = true;

		/**
		 * Marks the MediaPlayer path active and replaces any earlier player. Position is a frame
		 * count at 22050 Hz, the same rate loadFilter sets by default, converted to milliseconds:
		 * 44100 frames gives 44100 × 1000 / 22050 = 2000 ms. Position is reset to 0 after a
		 * successful prepare, with or without a seek.
		 */
		public void prepare(File file, boolean fromPosition) {
			idle = false;
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// listener may be unset here.
					if (listener != null) {
						listener.onFinished();
					}
				}
			});
			try {
				mediaPlayer.setDataSource(file.getCanonicalPath());
				mediaPlayer.prepare();
				if (fromPosition) {
					mediaPlayer
							.seekTo((int) (position * 1000.0 / 22050.0));
					new StringBuilder("successful media player init at position=").append(position).append(" , ").append(position / 22050);
				}
				position = 0;
			} catch (IOException e) {
				// playback errors are ignored
			} catch (IllegalStateException e) {
			} catch (RuntimeException e) {
			}
		}
	}
	
	public final MediaHolder holder = new MediaHolder();
	private final ResettableInteger frameCounter = new ResettableInteger();
	private final ResettableLong startTime = new ResettableLong();

	@Override
	public void	onError(final Exception e) {
		if (listener != null) {
			listener.onError(e);
		}
	}
	
	@Override
	public void onProgress(int frameNumber) {
		// Keeps the latest frame number, which playFile later uses as its seek point.
		position = frameNumber;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
		// The start notification is passed on as onFinished, posted to the main thread.
		AppUtils.postToMainThread(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					listener.onFinished();
				}
			}
		});
	}

	/**
	 * Synchronized on this, not on lock. Elapsed time runs from the start recorded in play().
	 */
	@Override
	public synchronized void onPause() {
		this.playing = false;
		if (listener != null) {
			// getAndReset also clears the stored start time.
			listener.onElapsed(System.currentTimeMillis() - this.startTime.getAndReset());
		}
	}

	/** Filter to use */
	private String filterName;

	public final void setFilter(final String foneme) {
		this.filterName = foneme;
		try {
			// If staging fails, filterName is cleared, so play and pause do nothing until a filter
			// is staged.
			this.inst.stage(foneme);
		} catch (IOException e) {
			this.filterName = null;
		} catch (StageException e) {
			this.filterName = null;
		}
	}
	
	int position = 0;

	public final void play() {
		// Sets the filter path as active before anything else, so pause and resume act on candies
		// even if no filter is set.
		holder.idle = true;
		if (holder.mediaPlayer != null) {
			holder.mediaPlayer.release();
		}
		new StringBuilder("currentFilter=").append(filterName);
		if (AppUtils.isNotEmpty(filterName)) {
			try {
				// The position reset, start time, start2 and playing flag change together under
				// lock; if start2 is interrupted, playing stays false.
				synchronized (this.lock) {
					position = 0;
					this.startTime.setValue(System.currentTimeMillis());
					this.inst.start2();
					this.playing = true;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public final void pause() {
		if (holder.idle) {
			if (AppUtils.isNotEmpty(filterName)) {
				CurryRegistry r = this.inst;
				if (r.current != null) {
					for (CurryEntry e : (List<CurryEntry>) r.current.getStages()) {
						if (e.candy instanceof Playable) {
							((Playable) e.candy).pause();
						}
					}
				}
			}
		} else {
			MediaPlayer mediaPlayer = holder.mediaPlayer;
			if (mediaPlayer != null) {
				try {
					mediaPlayer.pause();
				} catch (IllegalStateException e) {
					Crashlytics.logException(e);
				}
			}
		}
	}

	public final void resume() {
		if (holder.idle) {
			if (AppUtils.isNotEmpty(filterName)) {
				CurryRegistry r = this.inst;
				if (r.current != null) {
					for (CurryEntry e : (List<CurryEntry>) r.current.getStages()) {
						if (e.candy instanceof Playable) {
							((Playable) e.candy).play();
						}
					}
				} else {
					Trace.mark();
				}
			}
		} else {
			holder.mediaPlayer.start();
		}
	}

	public final void reset() {
		try {
			// Unstages only while the registry has a current group; staging errors are dropped.
			if (isPlaying()) {
				this.inst.unstage();
			}
		} catch (IOException e1) {
		} catch (StageException cur) {
		}
	}

	public final void playFile() {
		this.reset();
		holder.prepare(mp3File, true);
		holder.mediaPlayer.start();
	}

	public final void releaseFilter() {
		synchronized (this.lock) {
			this.filterName = null;
			// When nothing is running, onPause is called directly, so the listener still gets its
			// elapsed-time report; this nests the this monitor inside lock.
			if (this.playing) {
				this.inst.stop();
			} else {
				this.onPause();
			}
		}
	}

	public final void stopIfPlaying() {
		synchronized (this.lock) {
			if (this.playing) {
				this.inst.stop();
			} else {
				this.onPause();
			}
		}
	}
}
