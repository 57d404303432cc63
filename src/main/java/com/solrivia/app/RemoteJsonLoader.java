/*
 * Downloads a URL through an HttpAssetRequest run on JobExecutor and blocks until the job
 * finishes, then parses the downloaded file as JSON. The cache entry is removed before the
 * download to force a fresh copy and again after reading. A malformed URL, a failed download or
 * unparsable content yields null.
 */
package com.solrivia.app;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import app.asset.HttpAssetRequest;
import storage.JobExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteJsonLoader {

	public static JSONObject loadJsonFromUrl(final String url) {
		HttpAssetRequest assetRequest = null;
		try {
			assetRequest = new HttpAssetRequest(new URL(url));
		} catch (final MalformedURLException e) {
			e.toString();
			com.crashlytics.android.Crashlytics.logException(e);
			return null;
		}

		assetRequest.removeFromCache();

		JobExecutor.submitAndWait(assetRequest);

		JSONObject jSONObject = null;

		// Whether the file is cached after the wait is the only success test, and the entry is
		// removed whether parsing worked or not.
		if (assetRequest.isCached()) {
			try {
				jSONObject = new JSONObject(
					FileUtils.readText(new File(assetRequest.localPath)));
			} catch (final JSONException e) {
				new StringBuilder()
					.append("Failed to parse ")
					.append(assetRequest.localPath);
				com.crashlytics.android.Crashlytics.logException(e);
				jSONObject = null;
			}

			assetRequest.removeFromCache();
		}

		return jSONObject;
	}
}
