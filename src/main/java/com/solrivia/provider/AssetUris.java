/*
 * Builds the content URIs of the asset request provider: s3 and http for queuing downloads, query
 * for observing the queue, and two error URIs that insert returns instead of throwing.
 */
package com.solrivia.provider;

import android.net.Uri;

public final class AssetUris {
	public static final Uri baseUri = Uri.parse("content://org.apache.android.xmpp.assetrequest");
	public static final Uri s3Uri = baseUri.buildUpon().appendPath("s3").build();
	public static final Uri httpUri = baseUri.buildUpon().appendPath("http").build();

	// Errors
	public static final Uri malformedUriError = baseUri.buildUpon().appendPath("malformedUriError").build();
	public static final Uri unknownRequestError = baseUri.buildUpon().appendPath("unknownRequestError").build();

	// listening to the queue
	public static final Uri queryUri = baseUri.buildUpon().appendPath("query").build();

}
