/*
 * Fetches an object from an S3 bucket into a local cache file named by the MD5 of
 * "bucket/remotePath". The static block registers the "s3/" directory for this class with
 * JobExecutor, and the constructor derives localPath from the hashed key. load returns the cached
 * file if it is present; otherwise it resolves a URL through AwsOperations and downloads it with
 * HttpAssetRequest, which reports through onProgress.
 */
package app.s3;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import storage.Md5;

import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.AwsOperations;

import java.io.File;

import storage.AssetResponse;
import storage.JobExecutor;

public class S3AssetRequest extends AssetRequest {
    static {
        // This runs once, when the class is loaded, before any request computes its local path
        // under "s3/".
        JobExecutor.getInstance().registerDirectories(S3AssetRequest.class, "s3/");
    }

    private final String bucket;
    private final String cacheKey2;
    private volatile boolean downloaded = false;
    private volatile int progress = 0;
    public final String remotePath;

    public S3AssetRequest(String str, String str2) {
        this.bucket = str;
        this.remotePath = str2;
        // equals compares the MD5 of this same joined string, so requests that are equal also
        // share a hashCode. For example, bucket "b" and path "x" both hash "b/x".
        this.cacheKey2 = str + "/" + str2;
        computeLocalPath("s3/", computeCacheKey());
    }

    @Override
    public final void onProgress(int i) {
        this.progress = i;
    }

    @Override
    public final int getProgress() {
        int i;
        synchronized (this) {
            // Once the download is confirmed as cached, this reports 100 whatever the last
            // onProgress value was.
            if (this.downloaded) {
                i = 100;
            } else {
                i = this.progress;
            }
        }
        return i;
    }

    @Override
    public final AssetResponse load() throws InterruptedException {
        File file = new File(this.localPath);
        if (file.exists()) {
            StringBuilder sb = new StringBuilder("Cache hit: bucket=");
            sb.append(this.bucket);
            sb.append(" remotePath=");
            sb.append(this.remotePath);
            return new AssetResponse(file);
        }
        StringBuilder sb2 = new StringBuilder("Cache miss: bucket=");
        sb2.append(this.bucket);
        sb2.append(" remotePath=");
        sb2.append(this.remotePath);
        int resolveMode = AwsOperations.ResolveMode.URL;
        String str = this.bucket;
        String str2 = this.remotePath;
        AwsOperations.ResolvedUrl resolvedUrl = AwsOperations.resolveUrl(resolveMode, str, str2, false);
        // If no URL can be resolved, load returns null without touching the cache file.
        if (resolvedUrl == null || resolvedUrl.url == null) {
            return null;
        }
        AssetResponse download = HttpAssetRequest.download(resolvedUrl.url, file, this);
        // downloaded is set only when the download returned a response and isCached() agrees. A
        // null or uncached result leaves getProgress on the last reported value.
        if (download == null || !isCached()) {
            return download;
        }
        this.downloaded = true;
        return download;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof S3AssetRequest) && computeCacheKey().equals(((S3AssetRequest) obj).computeCacheKey());
    }

    @Override
    public int hashCode() {
        return this.cacheKey2.hashCode();
    }

    private String computeCacheKey() {
        String str = this.bucket + "/" + this.remotePath;
        if (AppUtils.isNotEmpty(str)) {
            return Md5.md5(str);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[S3AssetRequest bucket=");
        sb.append(this.bucket);
        sb.append(" remotePath=");
        sb.append(this.remotePath);
        sb.append(" localPath=");
        sb.append(this.localPath);
        sb.append("]");
        return sb.toString();
    }

    public final boolean deleteRemote() {
        boolean z = false;
        try {
            // An interrupt is swallowed here and reported as a failed delete, that is, false.
            z = AwsOperations.deleteObject(this.bucket, this.remotePath);
        } catch (InterruptedException unused) {
        }
        return z;
    }
}
