/*
 * Holds one lazily created, process-wide MediaPlayer slot and releases the player when playback
 * completes or errors.
 */
package app.sound;

import android.media.MediaPlayer;

import java.lang.ref.WeakReference;

public final class SharedSoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static SharedSoundPlayer instance;
    private MediaPlayer mp = null;
    private WeakReference<Object> owner;

    private SharedSoundPlayer() {
    }

    public static synchronized SharedSoundPlayer getInstance() {
        SharedSoundPlayer sharedSoundPlayer;
        // The synchronized method and this block both lock the class object, so only one instance
        // is ever created.
        synchronized (SharedSoundPlayer.class) {
            if (instance == null) {
                instance = new SharedSoundPlayer();
            }
            sharedSoundPlayer = instance;
        }
        return sharedSoundPlayer;
    }

    public final void release() {
        if (this.mp != null) {
            this.mp.release();
            // Clearing mp makes a second release call do nothing.
            this.mp = null;
            if (this.owner != null) {
                this.owner.get();
            }
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        release();
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        release();
        // Returning false makes MediaPlayer also call onCompletion; that second release finds mp
        // null and does nothing.
        return false;
    }
}
