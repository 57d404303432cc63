/*
 * Receives progress percentages and load completion for an AssetRequest.
 */
package app.asset;

public interface RequestListener {
    void onAssetProgress(AssetRequest request, int progress);
    void onAssetLoaded(AssetRequest request);
}
