package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK, which no registry serves; sign-in is not rebuilt here.
 */
public final class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
