package app.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Bitmaps bundled with the app, named by "assets:<path>" URIs.
 */
public final class AssetBitmaps {

    private AssetBitmaps() {
    }

    /** The decoded asset, or null when it is missing or not an image. */
    public static Bitmap decode(Context context, String assetUri) {
        try {
            InputStream stream = context.getAssets().open(URI.create(assetUri).getSchemeSpecificPart());
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
