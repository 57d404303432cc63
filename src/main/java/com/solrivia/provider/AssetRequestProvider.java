/*
 * Tracks asset downloads for the whole process in one static map keyed by the hash of each
 * request's local path. insert turns S3 or HTTP content values into a request, attaches an
 * AssetRequestCallback aimed at the query uri, submits it to JobExecutor and records it; query
 * reads the map back as one row per request. New inserts and the callback's notifications both go
 * to the query uri, which query sets as the cursor's notification uri, so an observing cursor
 * reloads.
 */
package com.solrivia.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import app.asset.RequestListener;
import app.s3.S3AssetRequest;
import storage.JobExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AssetRequestProvider extends ContentProvider {
	/**
	 * Static, so every provider instance and removeRequest share it. A second insert whose local
	 * path hashes to an existing key is ignored and still returns the caller's uri.
	 */
	private static Map<Integer, AssetRequest> requests = Collections
			.synchronizedMap(new HashMap<Integer, AssetRequest>());
	
	// Used for the UriMatcher
	private static final int S3 = 0;
	private static final int HTTP = 1;
	private static final int QUERY = 2;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public boolean onCreate() {
		return true;
	}

	static {
		uriMatcher.addURI("org.apache.android.xmpp.assetrequest", "s3", S3);
		uriMatcher.addURI("org.apache.android.xmpp.assetrequest", "http", HTTP);
		uriMatcher.addURI("org.apache.android.xmpp.assetrequest", "query", QUERY);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		AssetRequest request = null;
		if (uriMatcher.match(uri) == S3) {
			String bucket = values.getAsString("bucket");
			String remotePath = values.getAsString("remotePath");
			request = new S3AssetRequest(bucket, remotePath);
			// The caller's type string rides along as cacheKey and comes back in the type column
			// of query.
			request.cacheKey = values.getAsString("type");
		} else if (uriMatcher.match(uri) == HTTP) {
			String url = values.getAsString("url");
			try {
				request = new HttpAssetRequest(new URL(url));
				request.cacheKey = values.getAsString("type");
			} catch (MalformedURLException mue) {
				return AssetUris.malformedUriError;
			}
		}

		if (request == null) {
			return AssetUris.unknownRequestError;
		}

		// A request already in the queue is not queued again
		if (!requests.containsKey(request.localPath.hashCode())) {
			// The callback notifies the query uri rather than the insert uri, because that is
			// where query registers its cursors.
			RequestListener listener = new AssetRequestCallback(getContext(),
					AssetUris.queryUri, request);
			request.listener = listener;

			JobExecutor.submit(request);
			requests.put(request.localPath.hashCode(), request);
			new StringBuilder("Requests in the queue: ").append(requests.size());
			getContext().getContentResolver().notifyChange(AssetUris.queryUri, null);
		}

		return uri;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// We only support querying the full queue
		MatrixCursor cursor = new MatrixCursor(new String[] { "status",
				"progress", "localPath", "type" });
		
		// Any other uri gets an empty cursor with the same columns and no notification uri.
		if (uriMatcher.match(uri) == QUERY) {
			// Iterating a synchronized map's key set needs the map's lock held; the method's own
			// lock does not cover the static removeRequest.
			synchronized (requests) {
				for (Integer hash : requests.keySet()) {
					AssetRequest request = requests.get(hash);
					new StringBuilder("Add row to cursor: ").append(request.sourceName)
							.append(" progress: ").append(request.getProgress())
							.append(" ").append(request.localPath);
					// Mark finished requests as downloaded unless they timed out or failed
					if (request.getProgress() == 100 && !request.sourceName.equals("timedOut") && !request.sourceName.equals("failed")) {
						request.sourceName = "downloaded";
					}
					cursor.addRow(new Object[] { request.sourceName,
							request.getProgress(), request.localPath,
							request.cacheKey });
				}
			}
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	public static void removeRequest(AssetRequest req) {
		requests.remove(req.localPath.hashCode());
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new IllegalStateException("not implemented");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new IllegalStateException("not implemented");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("not implemented");
	}

}
