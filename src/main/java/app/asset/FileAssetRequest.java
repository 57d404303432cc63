/*
 * Copies a local source file into the cache under "fc/", keyed by the MD5 of the asset id. Later
 * loads return the cached copy without touching the source. Failures return null instead of
 * throwing: a missing source, a target that cannot be opened, or an I/O error during the copy.
 */
package app.asset;

import storage.AssetResponse;
import storage.JobExecutor;
import storage.Md5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import storage.FileUtils;

public class FileAssetRequest extends AssetRequest {
    private final String assetId;
    private final String sourcePath;

    static {
        JobExecutor.getInstance().registerDirectories(FileAssetRequest.class, "fc/");
    }

    /**
     * The path serves as both id and source, so the cache name derives from the path.
     */
    public FileAssetRequest(String sourcePath) {
        this(sourcePath, sourcePath);
    }

    public FileAssetRequest(String assetId, String sourcePath) {
        this.sourcePath = sourcePath;
        this.assetId = assetId;

        computeLocalPath("fc/", Md5.md5(this.assetId));
    }

    @Override
    public final AssetResponse load() {
        AssetResponse result = null;

        File targetFile = new File(localPath);

        if (targetFile.exists()) {
            new StringBuilder("Cache hit: sourcePath=").append(sourcePath).append(" localPath=").append(localPath);
            result = new AssetResponse(targetFile);
        } else {
            new StringBuilder("Cache miss: sourcePath=").append(sourcePath).append(" localPath=").append(localPath);

            File sourceFile = new File(sourcePath);

            // With no source file, load returns null and writes nothing.
            if (sourceFile.exists()) {
                BufferedInputStream in = null;
                BufferedOutputStream out;
                boolean copied = false;

                try {
                    out = new BufferedOutputStream(new FileOutputStream(targetFile));
                } catch (FileNotFoundException e) {
                    // Returns before any input stream is opened, so there is nothing to close or
                    // delete.
                    return result;
                }
                try {
                    in = new BufferedInputStream(new FileInputStream(sourceFile));
                    FileUtils.copyBytes(in, out, sourceFile.length());
                    copied = true;
                } catch (FileNotFoundException e) {
                    return result;
                } catch (IOException e) {
                    return result;
                } finally {
                    // Also runs on the early returns in the catch blocks: both streams are closed,
                    // and the partial copy is removed unless the copy finished.
                    FileUtils.closeQuietly(in, out);
                    if (!copied) {
                        targetFile.delete();
                    }
                }

                result = new AssetResponse(targetFile);
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows both assetId and sourcePath, so two ids for one source stay distinct.
        return (obj instanceof FileAssetRequest) && assetId.equals(((FileAssetRequest) obj).assetId)
                && sourcePath.equals(((FileAssetRequest) obj).sourcePath);
    }

    @Override
    public int hashCode() {
        // Combines both fields, matching equals.
        return 31 * assetId.hashCode() + sourcePath.hashCode();
    }

    @Override
    public String toString() {
        return "[FileAssetRequest sourcePath=" + sourcePath + " localPath=" + localPath + " id=" + assetId + "]";
    }
}
