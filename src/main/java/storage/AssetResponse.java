/*
 * Pairs a file with an on-demand read of its whole contents. The bytes are cached behind a weak
 * reference, so repeated calls reuse the array until the garbage collector reclaims it, and then
 * the file is read again.
 */
package storage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public final class AssetResponse {

    public final File file;
    /**
     * Weak so that the cached array does not hold memory; a cleared reference just leads to a
     * fresh read.
     */
    private WeakReference cachedBytes = null;

    public AssetResponse(File file) {
        this.file = file;
    }

    public final byte[] getBytes() throws IOException {
        if (this.cachedBytes != null) {
            byte[] buf = (byte[]) this.cachedBytes.get();
            if (buf != null) {
                return buf;
            }
        }

        int size = (int) this.file.length();
        byte[] buf = new byte[size];
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(this.file));
        int count = 0;
        try {
            int n;
            // Loops because read may return fewer bytes than requested. It stops when the buffer
            // is full or the stream ends, and if the file turned out shorter than its reported
            // length, the array is trimmed to the bytes actually read.
            while (count < buf.length && (n = in.read(buf, count, buf.length - count)) > 0) {
                count += n;
            }
        } finally {
            in.close();
        }
        if (count < buf.length) {
            buf = Arrays.copyOf(buf, count);
        }
        this.cachedBytes = new WeakReference(buf);
        return buf;
    }

    public final String toString() {
        return "[AssetResponse filename=" + this.file.getAbsolutePath() + " length=" + this.file.length() + "]";
    }
}
