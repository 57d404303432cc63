package com.solrivia.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import app.chat.model.MessageRec;
import app.s3.S3AssetRequest;
import app.upload.BucketNames;

import com.solrivia.app.AppUtils;

import java.net.MalformedURLException;
import java.net.URL;

public final class AssetRequests {
	/**
	 * Queues a download through the provider. A non-empty quotedId (the permalink) selects HTTP with
	 * it as the url; otherwise S3 in the file bucket. The result may be one of the error uris.
	 */
	public static Uri insertRequest(Context context, MessageRec message, String type) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		Uri uriToNotify;
		if (AppUtils.isNotEmpty(message.quotedId)) {
			values.put("url", message.quotedId);
			uriToNotify = context.getContentResolver().insert(AssetUris.httpUri, values);
		} else {
			values.put("bucket", BucketNames.getFileBucket());
			values.put("remotePath", message.attachmentPath);
			uriToNotify = context.getContentResolver().insert(AssetUris.s3Uri, values);
		}
		
		return uriToNotify;
	}

	/**
	 * Builds the same request as insertRequest without queueing it. Returns null when the url is
	 * malformed.
	 */
	public static AssetRequest createRequest(MessageRec message) {
		AssetRequest request = null;
		if (AppUtils.isNotEmpty(message.quotedId)) {
			try {
				request = new HttpAssetRequest(new URL(message.quotedId));
			} catch (MalformedURLException mue) {
				// A malformed URL leaves the request null
			}
		} else {
			request = new S3AssetRequest(BucketNames.getFileBucket(), message.attachmentPath);
		}
		
		return request;
	}
}
