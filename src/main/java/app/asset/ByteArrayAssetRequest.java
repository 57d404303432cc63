/*
 * Stores a caller-supplied byte array in the cache under "ba/", with the file named by the MD5 of
 * the key. The first load writes the bytes; later loads return the existing file. A request built
 * from the key alone can only serve a file that an earlier request with data has already written.
 */
package app.asset;

import storage.AssetResponse;
import storage.JobExecutor;
import storage.Md5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ByteArrayAssetRequest extends AssetRequest {
    private final String key;
    private final byte[] data;

    static {
        // Runs once, when the class is initialised, registering the same prefix that
        // computeLocalPath receives.
        JobExecutor.getInstance().registerDirectories(ByteArrayAssetRequest.class, "ba/");
    }


    public ByteArrayAssetRequest(String key) {
        this(key, null);
    }

    public ByteArrayAssetRequest(String key, byte[] data) {
        this.data = data;
        this.key = key;

        computeLocalPath("ba/", Md5.md5(this.key));
    }

    /**
     * Never retried, whatever the attempt count.
     */
    @Override
    public final boolean canRetry() {
        return false;
    }

    @Override
    public final boolean isCached() {
        // Reports cached without checking the file; load still handles the case where the file is
        // missing.
        return true;
    }

    @Override
    public final AssetResponse load() throws InterruptedException {
        AssetResponse result;

        File file = new File(localPath);

        if (file.exists()) {
            new StringBuilder("Cache hit: localPath=").append(localPath);
            result = new AssetResponse(file);
        } else {
            new StringBuilder("Cache miss: localPath=").append(localPath);

            // A key-only request with no file on disk fails here instead of writing an empty file.
            if (data == null) {
                throw new InterruptedException("No data to write to " + file.getAbsolutePath());
            }

            BufferedOutputStream out;
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                throw new InterruptedException("Cannot write to " + file.getAbsolutePath() + " " + e.toString());
            }

            // The inner finally closes the stream even when the write fails. An IOException from
            // either the write or the close deletes the partial file, so the next load does not
            // take it for a cache hit.
            try {
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                result = new AssetResponse(file);
            } catch (IOException e) {
                file.delete();
                throw new InterruptedException("Could not write " + file.getAbsolutePath() + " " + e.toString());
            }

        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ByteArrayAssetRequest) && key.equals(((ByteArrayAssetRequest) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return data == null ? "[ByteArrayAssetRequest fromArray=null localPath=" + localPath + "]" :
                "[ByteArrayAssetRequest fromArray.length=" + data.length + " localPath=" + localPath + "]";
    }
}
