/*
 * Plays the short bundled send and receive sounds. Each sound gets a fresh MediaPlayer that
 * releases itself on completion. A sound plays only when sound notifications are enabled and the
 * ringer is in normal mode.
 */
package app.sound;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.solrivia.app.App;
import com.solrivia.app.PushNotifications;

import org.apache.android.xmpp.R;

public final class SoundEffects {
    private static long lastReceiveTime = 0;

    public static void playSendSound() {
        if (PushNotifications.isSoundEnabled()) {
            playSound(R.raw.send);
        }
    }

    public static void playReceiveSound() {
        long nanoTime = System.nanoTime();
        // Receive sounds are throttled to one per second (1e9 ns). The timestamp moves before the
        // enabled check, so a call with sound disabled still starts a new one-second window.
        if (nanoTime - lastReceiveTime > 1000000000) {
            lastReceiveTime = nanoTime;
            if (PushNotifications.isSoundEnabled()) {
                playSound(R.raw.receive);
            }
        }
    }

    private static void playSound(int i) {
        if (isRingerOn()) {
            try {
                // If create fails it returns null, and the NullPointerException from the next line
                // falls into the RuntimeException catch.
                MediaPlayer create = MediaPlayer.create(App.context, i);
                create.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
                create.start();
            } catch (IllegalArgumentException e) {
                e.toString();
            } catch (SecurityException e2) {
                e2.toString();
            } catch (IllegalStateException e3) {
                e3.toString();
            } catch (RuntimeException e4) {
                e4.toString();
            }
        }
    }

    public static boolean isRingerOn() {
        switch (((AudioManager) App.context.getSystemService("audio")).getRingerMode()) {
            // Silent (0) and vibrate (1) ringer modes suppress sounds; normal mode plays them.
            case 0:
            case 1:
                return false;
            default:
                return true;
        }
    }
}
