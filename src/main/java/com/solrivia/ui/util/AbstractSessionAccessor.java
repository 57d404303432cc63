/*
 * Subclasses supply the two session lookups, and the final methods build on them. releaseSessions
 * evicts both the unforced and the forced lookup results from the cache, and closeSession hands
 * the by-id result to JobExecutor.
 */
package com.solrivia.ui.util;

import app.asset.AssetRequest;
import storage.JobExecutor;

public abstract class AbstractSessionAccessor {

	public abstract AssetRequest lookupSession(final String sessionId, final boolean forced);

	public abstract AssetRequest lookupSessionById(final String id);


	public final void releaseSessions(final String sessionId) {
		AssetRequest audioRequest = lookupSession(sessionId, /* forced */ false);
		if (null != audioRequest) {
			audioRequest.removeFromCache();
		}
		// The second lookup runs even when the first returns null, and each result is evicted only
		// if it is non-null.
		AssetRequest videoRequest = lookupSession(sessionId, /* forced */ true);
		if (null != videoRequest) {
			videoRequest.removeFromCache();
		}
	}


	public final void closeSession(final String sessionId) {
		JobExecutor.submit(lookupSessionById(sessionId));
	}

} // class AbstractSessionAccessor
