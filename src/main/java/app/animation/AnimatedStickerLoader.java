/*
 * Turns a fetched asset into either a single image or a frame animation for an ImageView, with an
 * optional sticker sound. loadAnimation stamps the view with a fresh random id under a fixed tag
 * key and keeps only a weak reference to the view. execute, isValid and the posted runnable each
 * compare that id with the view's current tag, so once the view is given to a later request,
 * earlier targets skip their work. execute extracts and decodes the frames where it is called,
 * loads any audio, then posts to mainHandler a runnable that sets the drawable, starts the sound
 * thread and starts the animation.
 */
package app.animation;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.image.AssetTarget;
import app.image.ImageLoader;
import app.sound.StickerSoundPlayer;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import storage.AssetResponse;
import storage.ZipExtractor;

public final class AnimatedStickerLoader extends ImageLoader {
    /**
     * set names the frame entries inside the asset as a zip, and null means the asset is one
     * image; str is a comma-separated play order of those names; i is the repeat count; d is the
     * frame duration, cut to whole milliseconds; str2 names the audio entry; i2 sets how long the
     * sound loops.
     */
    public static AssetTarget loadAnimation(ImageView imageView, Set<String> set, String str, int i, double d, StickerSoundPlayer stickerSoundPlayer, String str2, int i2) {
        // A new id on every call keeps two requests for the same asset on the same view apart.
        final UUID uuid = UUID.randomUUID();
        // the view's tag under this key holds the id of the request it currently shows
        imageView.setTag(523124044, uuid);
        // Holding the view weakly lets a pending target outlive it without keeping it alive;
        // execute and isValid treat a cleared reference as "skip".
        final WeakReference weakReference = new WeakReference(imageView);
        final int i3 = i;
        final Set<String> set2 = set;
        final double d2 = d;
        final String str3 = str;
        final StickerSoundPlayer stickerSoundPlayer2 = stickerSoundPlayer;
        final String str4 = str2;
        final int i4 = i2;
        return new AssetTarget() {
            private final ImageLoader.Callback callback = null;

            @Override
            public final void execute(final AssetResponse assetResponse) {
                new StringBuilder("execute (view=").append(uuid.toString()).append("): executed asset=").append(assetResponse.toString()).append(set2 == null ? "" : " with sequence " + str3 + " repeats " + i3 + " frameDur " + d2 + " frames " + set2.size());
                ArrayList arrayList = null;
                byte[][] frameBytes;
                try {
                    // With no frame set, the whole asset is the only frame. Otherwise the named
                    // entries are extracted in arrayList order, so frameBytes[k] belongs to
                    // arrayList.get(k), and the indexOf lookup further down relies on that.
                    if (set2 == null) {
                        frameBytes = new byte[][]{assetResponse.getBytes()};
                    } else {
                        arrayList = new ArrayList(set2);
                        frameBytes = ZipExtractor.extractFiles(assetResponse, arrayList);
                    }
                } catch (IOException unused2) {
                    StringBuilder sb2 = new StringBuilder("Could not load asset data from ");
                    sb2.append(assetResponse.file.getAbsolutePath());
                    return;
                }
                final ImageView imageView = (ImageView) weakReference.get();
                if (imageView == null) {
                    new StringBuilder("skipped (view ").append(uuid.toString()).append(" no longer exists): ").append(assetResponse.toString());
                } else {
                    // The audio is extracted and set as the data source before the tag check. A
                    // failure here ends the whole target, images included.
                    if (stickerSoundPlayer2 != null) {
                        ArrayList arrayList2 = new ArrayList();
                        arrayList2.add(str4);
                        try {
                            // Only one name is requested, so element 0 is the audio.
                            stickerSoundPlayer2.setDataFromBytes(ZipExtractor.extractFiles(assetResponse, arrayList2)[0]);
                        } catch (IOException | IllegalStateException unused) {
                            new StringBuilder("Could not load audio for ").append(assetResponse.file.getAbsolutePath());
                            return;
                        }
                    }
                    // The view may already show a newer request. In that case nothing is applied.
                    if (!uuid.equals(imageView.getTag(523124044))) {
                        new StringBuilder("skipped (view is no longer ").append(uuid.toString()).append("): asset=").append(assetResponse.toString());
                    } else if (frameBytes.length == 1) {
                        AnimatedStickerLoader.applyDecoded(imageView, assetResponse, uuid, frameBytes[0]);
                    } else {
                        // This branch needs more than one frame, which only happens when set2 is
                        // non-null, so arrayList is set here.
                        final AnimationDrawable animationDrawable = new AnimationDrawable();
                        BitmapDrawable[] bitmapDrawableArr2 = new BitmapDrawable[frameBytes.length];
                        for (int i = 0; i < frameBytes.length; i++) {
                            // If any frame decodes to a null bitmap, the target returns before any
                            // frame is added, so a partial animation is not shown.
                            bitmapDrawableArr2[i] = new BitmapDrawable(App.context.getResources(), AnimatedStickerLoader.decodeCached(assetResponse.file.getAbsolutePath(), frameBytes[i]));
                            if (bitmapDrawableArr2[i].getBitmap() == null) {
                                new StringBuilder("warning: unable to decode bitmap from ").append(assetResponse.file.getAbsolutePath()).append(" ... aborting");
                                return;
                            }
                        }
                        String[] split = str3.split(",");
                        // Every name in str3 must be in the frame set. Math.max makes a repeat
                        // count of 0 still add the sequence once. For example, set {a,b}, str3
                        // "a,b,a" and i3 2 add six frames: a,b,a,a,b,a.
                        for (int i2 = 0; i2 < Math.max(1, i3); i2++) {
                            for (String str : split) {
                                animationDrawable.addFrame(bitmapDrawableArr2[arrayList.indexOf(str)], (int) d2);
                            }
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(split.length * i3);
                        sb.append(" frames written with a duration of ");
                        sb.append(d2);
                        boolean z = false;
                        sb.append(" is one shot: ");
                        // The animation loops forever only when i3 is 0 and there are several
                        // frames; any nonzero repeat count plays the built sequence once. With i3
                        // 0 and three frames, z stays false and the sequence loops. With i3 2, the
                        // six added frames play once and stop.
                        if (arrayList.size() <= 1 || i3 != 0) {
                            z = true;
                        }
                        sb.append(z);
                        animationDrawable.setOneShot(z);
                        AnimatedStickerLoader.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Runs later on the main thread, so the tag is checked again here.
                                // Only the request the view still shows may set its image.
                                synchronized (imageView) {
                                    UUID tag = (UUID) imageView.getTag(523124044);
                                    if (uuid.equals(tag)) {
                                        AnimatedStickerLoader.imageSetMessage(assetResponse, uuid);
                                        imageView.setImageDrawable(animationDrawable);
                                        if (stickerSoundPlayer2 != null) {
                                            // The sound runs on its own thread because it sleeps
                                            // for most of the track length.
                                            new Thread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    try {
                                                        stickerSoundPlayer2.prepare();
                                                        stickerSoundPlayer2.setLooping(true);
                                                        // The sleep lasts the track length times (i4 - 0.8).
                                                        // Take a 1000 ms track with i4 3: the thread sleeps
                                                        // 2200 ms, during the third pass. Looping is then
                                                        // switched off, so that pass finishes at 3000 ms,
                                                        // giving i4 plays.
                                                        int duration = (int) (((double) stickerSoundPlayer2.getDuration()) * (i4 - 0.8d));
                                                        stickerSoundPlayer2.start();
                                                        AppUtils.sleepMillis((long) duration);
                                                        // Looping is only switched off if the sound is still
                                                        // playing; an IllegalStateException quietly ends the
                                                        // sound.
                                                        if (stickerSoundPlayer2.isPlaying()) {
                                                            stickerSoundPlayer2.setLooping(false);
                                                        }
                                                    } catch (IOException unused) {
                                                        new StringBuilder("could not play sound ").append(stickerSoundPlayer2);
                                                    } catch (IllegalStateException unused2) {
                                                    }
                                                }
                                            }).start();
                                        }
                                        // The animation and the sound start under the same tag
                                        // match, so they begin together.
                                        animationDrawable.start();
                                    } else {
                                        AnimatedStickerLoader.skipMessage(assetResponse, uuid);
                                    }
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public final void cancel() {
                super.cancel();
                if (this.callback != null) {
                    this.callback.onComplete();
                }
            }

            @Override
            public final boolean isValid() {
                // The target stays valid only while the view exists and still carries this
                // request's id.
                ImageView imageView = (ImageView) weakReference.get();
                if (imageView != null && uuid.equals(imageView.getTag(523124044))) {
                    return true;
                }
                return false;
            }
        };
    }
}
