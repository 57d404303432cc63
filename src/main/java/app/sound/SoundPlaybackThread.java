/*
 * Plays one message's media URL on its own thread and posts PlaybackProgress events on EventBus
 * about every 100 ms, ending with a -1 event. The playing flag links the threads: completion,
 * error, interrupt and releasePlayer all clear it, and that ends the polling loop. Audio focus is
 * requested before playback and abandoned when the player is released. The track's deliveryStatus
 * field is reused to hold the reported position.
 */
package app.sound;

import android.media.AudioManager;
import android.media.MediaPlayer;

import app.chat.model.MessageRec;

import app.events.PlaybackProgress;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public final class SoundPlaybackThread extends Thread {
    /**
     * This listener ignores focus changes. It serves as the shared handle for the request and
     * abandon calls.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public final void onAudioFocusChange(int i) {
        }
    };
    boolean playing = false;
    private MediaPlayer player = null;
    public boolean running = false;
    public final MessageRec track;

    public SoundPlaybackThread(MessageRec messageRec) {
        this.track = messageRec;
    }

    @Override
    public final synchronized void start() {
        // running is set before the thread starts, so callers see it as soon as start returns.
        this.running = true;
        super.start();
    }

    @Override
    public final void interrupt() {
        super.interrupt();
        this.playing = false;
        releasePlayer();
    }

    final void releasePlayer() {
        // Clearing playing first stops the polling loop even if stopping the player fails.
        this.playing = false;
        if (this.player != null) {
            try {
                if (this.player.isPlaying()) {
                    this.player.stop();
                }
            } catch (IllegalStateException e) {
                e.toString();
            }
            this.player.release();
            ((AudioManager) App.context.getSystemService("audio")).abandonAudioFocus(this.focusListener);
        }
    }

    @Override
    public final void run() {
        if (this.player == null) {
            this.player = new MediaPlayer();
            this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    SoundPlaybackThread.this.playing = false;
                    SoundPlaybackThread.this.releasePlayer();
                    return false;
                }
            });
        }
        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                SoundPlaybackThread.this.playing = false;
                SoundPlaybackThread.this.releasePlayer();
            }
        });
        try {
            ((AudioManager) App.context.getSystemService("audio")).requestAudioFocus(this.focusListener, 3, 1);
            this.player.setDataSource(this.track.mediaUrl);
            try {
                // A prepare failure is only turned into a string. start is still tried, and if it
                // throws, the outer catch releases the player.
                this.player.prepare();
            } catch (IllegalStateException | IOException e) {
                e.toString();
            }
            this.player.start();
            this.playing = true;
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException unused) {
            releasePlayer();
        }
        // deliveryStatus is reset so that each playback reports from zero.
        this.track.deliveryStatus = 0;
        try {
            while (this.playing && this.player.isPlaying()) {
                int currentPosition = this.player.getCurrentPosition();
                // The reported value is the position plus 100, and it is raised only when the
                // position passes it, so it never decreases. For example, at 250 with 0 stored it
                // becomes 350; at 300 it stays 350; at 420 it becomes 520.
                if (currentPosition > this.track.deliveryStatus) {
                    this.track.deliveryStatus = currentPosition + 100;
                }
                EventBus.getDefault().post(new PlaybackProgress(this.track.uniqueKey, this.track.deliveryStatus));
                try {
                    // An interrupt during the sleep is swallowed; interrupt() has already cleared
                    // playing, which ends the loop.
                    Thread.sleep(100);
                } catch (InterruptedException e2) {
                    e2.toString();
                }
            }
        } catch (IllegalStateException e3) {
            Crashlytics.logException(e3);
        }
        // -1 is posted however playback ended, including when it never started.
        EventBus.getDefault().post(new PlaybackProgress(this.track.uniqueKey, -1));
    }
}
