package app.asset;

/**
 * Told by JobExecutor when a request has loaded and its targets have been served.
 */
public interface JobCallback {
    void onJobFinished(AssetRequest job);
}
