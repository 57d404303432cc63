/*
 * Binds ImageViews to asset loads. createTarget tags the view with a fresh UUID and returns a
 * target that reads the asset's bytes, or named zip entries, and decodes them. It then posts to
 * the main thread, which sets the bitmap only if the view still carries that UUID. Binding the
 * same view again replaces the tag, so earlier targets become invalid and their results are
 * skipped. Decoded bitmaps go into a small LRU cache only for paths listed in cacheKeys.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import storage.AssetResponse;
import storage.ZipExtractor;

public class ImageLoader {
    public final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * With the default sizeOf, each bitmap counts as one entry, so at most 8 are kept.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<>(8);

    // Local paths whose decoded bitmaps may be kept in bitmapCache
    private static final List<String> cacheKeys = new ArrayList<>();

    public interface Callback {
        public void onComplete();
    }

    public static AssetTarget bindView(final ImageView view) {
        return createTarget(view, null, null, null);
    }

    public static AssetTarget bindViewWithCallback(final ImageView view, final Callback callback) {
        return createTarget(view, null, null, callback);
    }

    /**
     * The set holds a single entry name, so only one zip entry is extracted.
     */
    public static AssetTarget bindViewWithSequence(final ImageView view, final String sequence) {
        HashSet<String> set = new HashSet<>();
        set.add(sequence);

        AssetTarget target = createTarget(view, set, sequence, null);
        return target;
    }

    // View tag holding the UUID of the request currently bound to the view
    private final static int PROFILE_PIC_TAG_ID = 523124044;
    // View tag holding the hash of the image bytes last shown in the view
    private final static int PROFILE_PIC_VALUE_TAG_ID = 523124046;

    /**
     * Never valid, so hasActiveTarget never counts it; execute ignores the asset.
     */
    public static AssetTarget noOpTarget() {
        return new AssetTarget() {
            @Override
            public boolean isValid() {
                return false;
            }

            @Override
            public void execute(AssetResponse asset) { }
        };
    }

    /**
     * Always valid; the asset is ignored and only the runnable runs.
     */
    public static AssetTarget fromRunnable(final Runnable run) {
        return new AssetTarget() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public void execute(AssetResponse asset) {
                run.run();
            }
        };
    }

    public static Bitmap decodeCached(String localPath, byte[] bytes) {
        Bitmap result = bitmapCache.get(localPath);
        // A recycled bitmap cannot be drawn, so it is evicted and decoded again.
        if (result != null && result.isRecycled()) {
            bitmapCache.remove(localPath);
            result = null;
        }

        if (result == null) {
            try {
                // Returns null for bytes that are not a decodable image; running out of memory
                // also yields null.
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (OutOfMemoryError e) {
                new StringBuilder("decodeFrom: unable to decode file ").append(localPath).append(" (ran out of memory)");
                return null;
            }

            if (result != null && cacheKeys.contains(localPath)) {
                bitmapCache.put(localPath, result);
            }
        }

        return result;
    }

    public static String imageSetMessage(AssetResponse asset, UUID uuid) {
        return "image set (view=" + uuid.toString() + "): set asset=" + asset.toString();
    }

    public static String skipMessage(AssetResponse asset, UUID uuid) {
        return "skipped (view is no longer " + uuid.toString() + "): asset=" + asset.toString();
    }

    /**
     * Decoding runs on the calling thread; only the view update is posted to the main thread.
     */
    public static void applyDecoded(final ImageView view, final AssetResponse asset, final UUID uuid, final byte[] bytes) {
        final long t1 = System.currentTimeMillis();
        final Bitmap b = decodeCached(asset.file.getAbsolutePath(), bytes);

        if (b != null) {
            new StringBuilder("Completed image decode, elapsed=").append(System.currentTimeMillis() - t1).append("ms");

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (view) {
                        UUID viewTag = (UUID) view.getTag(PROFILE_PIC_TAG_ID);

                        // The view was rebound to another request
                        if (!uuid.equals(viewTag)) {
                            skipMessage(asset, uuid);
                            return;
                        }

                        // A content hash of the image bytes, stored on the view under the value
                        // tag.
                        final int key = Arrays.hashCode(bytes);
                        imageSetMessage(asset, uuid);
                        view.setImageBitmap(b);

                        ViewParent parent = view.getParent();

                        // When the view's parent is a ViewSwitcher still showing its first child,
                        // it advances to the next one after the image is set.
                        if (parent instanceof ViewSwitcher && ((ViewSwitcher) parent).getDisplayedChild() == 0) {
                            ((ViewSwitcher) parent).showNext();
                        }

                        view.setTag(PROFILE_PIC_VALUE_TAG_ID, key);
                    }
                }
            });

        } else {
            new StringBuilder("warning: unable to decode bitmap from ").append(asset.file.getAbsolutePath()).append(" ... aborting");
        }
    }

    private static AssetTarget createTarget(final ImageView view, final Set<String> sequence, final String sequence2, final Callback callback) {
        final UUID uuid = UUID.randomUUID();

        // Overwrites any earlier UUID, which makes every target previously bound to this view
        // invalid.
        view.setTag(PROFILE_PIC_TAG_ID, uuid);

        // repeats and frameDuration appear only in the log text.
        final int repeats = 1;
        // Held weakly, so a pending target does not keep the view alive.
        final WeakReference<ImageView> reference = new WeakReference<>(view);
        final double frameDuration = 1.0D;

        return new AssetTarget() {
            @Override
            public boolean isValid() {
                ImageView view = reference.get();

                // Valid only while the view still exists and still carries this target's UUID.
                return view != null && uuid.equals(view.getTag(PROFILE_PIC_TAG_ID));
            }

            @Override
            public void cancel() {
                super.cancel();

                // The callback is invoked only on cancel; execute never calls it.
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void execute(final AssetResponse asset) {
                new StringBuilder("execute (view=").append(uuid.toString()).append("): executed asset=").append(asset.toString())
                        .append(sequence == null ? "" : " with sequence " + sequence2 + " repeats " +
                                repeats + " frameDur " + frameDuration + " frames " + sequence.size());

                byte[][] bytes = new byte[0][];

                try {
                    if (sequence == null) {
                        bytes = new byte[][]{asset.getBytes()};
                    } else {
                        // Extracts only the entries named in sequence; only the first array is
                        // used later.
                        bytes = ZipExtractor.extractFiles(asset, new ArrayList<>(sequence));
                    }
                } catch (IOException e) {
                    new StringBuilder("Could not load asset data from ").append(asset.file.getAbsolutePath());
                    return;
                }

                final ImageView view = reference.get();

                // Checked again after reading, since the view may have been collected or rebound
                // during the load.
                if (view == null) {
                    new StringBuilder("skipped (view ").append(uuid.toString()).append(" no longer exists): ").append(asset.toString());
                } else if (!uuid.equals(view.getTag(PROFILE_PIC_TAG_ID))) {
                    new StringBuilder("skipped (view is no longer ").append(uuid.toString()).append("): asset=").append(asset.toString());
                } else {
                    applyDecoded(view, asset, uuid, bytes[0]);
                }
            }
        };
    }
}
