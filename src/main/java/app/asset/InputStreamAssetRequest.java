/*
 * Caches the contents of a caller's InputStream under "is/", keyed by the MD5 of the asset id. A
 * request built with a stream copies it into the cache file and closes it. A request built from
 * the id alone reads back what an earlier copy left. Failures return null.
 */
package app.asset;

import storage.AssetResponse;
import storage.FileUtils;
import storage.JobExecutor;
import storage.Md5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamAssetRequest extends AssetRequest {
    private final InputStream source;
    public final String assetId;

    static {
        JobExecutor.getInstance().registerDirectories(InputStreamAssetRequest.class, "is/");
    }

    public InputStreamAssetRequest(String assetId) {
        this(assetId, null);
    }

    public InputStreamAssetRequest(String assetId, InputStream source) {
        this.assetId = assetId;
        this.source = source;

        computeLocalPath("is/", Md5.md5(this.assetId));
    }

    /**
     * A request with a source rewrites the file from it every time. in wraps source, so closing in
     * also closes source.
     */
    @Override
    public final AssetResponse load() {
        AssetResponse result = null;

        File targetFile = new File(localPath);
        // A request made from the id alone opens what an earlier one copied.
        if (source == null) {
            return targetFile.exists() ? new AssetResponse(targetFile) : null;
        }

        BufferedInputStream in = null;
        BufferedOutputStream out;

        try {
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
        } catch (FileNotFoundException e) {
            // The source is closed even when the target cannot be opened, so every path that has a
            // source closes it.
            FileUtils.closeQuietly(source, null);
            return result;
        }

        try {
            in = new BufferedInputStream(source);
            FileUtils.copy(in, out);
        } catch (IOException e) {
            // The partial file is removed, so a later id-only request returns null instead of
            // truncated data.
            FileUtils.closeQuietly(in, out);
            targetFile.delete();
            return result;
        } finally {
            FileUtils.closeQuietly(in, out);
        }

        result = new AssetResponse(targetFile);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality ignores the stream: two requests for the same id with different sources are
        // equal.
        return (obj instanceof InputStreamAssetRequest) && assetId.equals(((InputStreamAssetRequest) obj).assetId);
    }

    @Override
    public int hashCode() {
        return assetId.hashCode();
    }

    @Override
    public String toString() {
        return "[FileAssetRequest localPath=" + localPath + " id=" + assetId + "]";
    }
}
