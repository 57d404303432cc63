/*
 * Base for requests that cache an asset in a local file and hand it to targets. Each subclass
 * constructor calls computeLocalPath with its own directory prefix and a hash, and load() then
 * reads or fills that file. That call must come before isCached, removeFromCache or hasCachedData,
 * which build a File from localPath. The done flag is shared downward: setDone pushes it to every
 * child added with addChild. Attributes and children are created lazily on first use.
 */
package app.asset;

import app.image.AssetTarget;
import storage.AssetResponse;
import storage.JobExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class AssetRequest {
    public int attempts = 0;

    public volatile boolean done = false;

    public volatile boolean loading = false;

    private Map<Object, Object> attributes = null;

    public String localPath = null;

    public RequestListener listener;

    public final Collection<AssetTarget> targets = new HashSet<>();

    public final Object lock = new Object();

    public JobCallback asset;

    public String sourceName = "";

    public String cacheKey = "";

    private List<AssetRequest> children = null;

    public final void addTarget(AssetTarget target) {
        if (target != null) {
            targets.add(target);
        }
    }

    /**
     * True as soon as one target reports valid; false for an empty set.
     */
    public final boolean hasActiveTarget() {
        for (AssetTarget t : targets) {
            if (t.isValid()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recurses into each child while holding this object's monitor, then each child's own, so a
     * tree of requests is marked in one call.
     */
    public final synchronized void setDone(boolean done) {
        this.done = done;
        if (this.children != null) {
            for (AssetRequest t : children) {
                t.setDone(done);
            }
        }
    }

    /**
     * Allows attempts 0 through 9; nothing here increments the counter.
     */
    public boolean canRetry() {
        return attempts < 10;
    }

    public int getProgress() {
        return done ? 100 : 0;
    }

    public void onProgress(int progress) { }

    public final void computeLocalPath(String prefix, String hash) {
        JobExecutor jm = JobExecutor.getInstance();
        String dir = jm.getExternalPath();

        if (dir == null) {
            dir = jm.getInternalPath();
        }
        // Example: prefix "ba/" and hash "abcdef" give dir + "ba/ab/cdef". The hash must have at
        // least two characters. mkdir creates only the last directory, not missing ancestors.
        localPath = dir + prefix + hash.substring(0, 2) + "/" + hash.substring(2);
        new File(localPath).getParentFile().mkdir();
    }

    public boolean isCached() {
        return (new File(localPath)).exists();
    }

    public final boolean removeFromCache() {
        new StringBuilder("Remove request from cache: ").append(localPath);
        return (new File(localPath)).delete();
    }

    public final void putAttribute(Object key, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }

        attributes.put(key, value);
    }

    public abstract AssetResponse load() throws InterruptedException;

    @Override
    public abstract boolean equals(Object obj);

    public final Object getAttribute(Object key) {
        return attributes == null ? null : attributes.get(key);
    }

    /**
     * Unlike isCached, an empty file counts as not cached.
     */
    public final boolean hasCachedData() {
        File file = new File(localPath);
        return file.exists() && file.length() > 0;
    }

    public final synchronized void addChild(AssetRequest request) {
        if (children == null) {
            children = new ArrayList<>();
        }

        children.add(request);
    }
}
