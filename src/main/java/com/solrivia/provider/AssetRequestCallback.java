package com.solrivia.provider;

import android.content.Context;
import android.net.Uri;

import app.asset.AssetRequest;
import app.asset.RequestListener;

/**
 * This callback handles the result of requesting the asset and responds to the
 * content provider.
 */
public final class AssetRequestCallback implements RequestListener {
	private final Uri notifyUri;
	private final Context context;
	private final AssetRequest request;

	/**
	 * Every callback notifies notifyUri, so cursors on it re-query the whole queue.
	 */
	public AssetRequestCallback(Context context, Uri notifyUri,
			AssetRequest request) {
		this.context = context;
		this.notifyUri = notifyUri;
		this.request = request;
	}

	@Override
	public final void onAssetProgress(AssetRequest assetRequest, int progress) {
		new StringBuilder("Download progress: ")
				.append(progress).append(assetRequest.sourceName);
		context.getContentResolver().notifyChange(notifyUri, null);
	}

	@Override
	public final void onAssetLoaded(AssetRequest request) {
		new StringBuilder("Request failed: ").append(request);
		// JobExecutor calls this only when a job is aborted or loads nothing; the status column
		// keeps this value.
		request.sourceName = "failed";
		context.getContentResolver().notifyChange(notifyUri, null);
	}
}
