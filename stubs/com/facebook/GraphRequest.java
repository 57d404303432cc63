package com.facebook;

import android.os.Bundle;

/**
 * Stand-in for the Facebook Android SDK, which no registry serves; sign-in is not rebuilt here.
 * The Graph service is not reached: without a login there is no token, and a request answers
 * with an error.
 */
public final class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
    }

    public GraphResponse executeAndWait() {
        final String reason = accessToken == null ? "no access token" : "Graph API not available";
        return new GraphResponse(null, new FacebookRequestError(reason + " for " + graphPath));
    }
}
