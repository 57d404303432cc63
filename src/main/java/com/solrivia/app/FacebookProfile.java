/*
 * Fetches the signed-in user's name and a 512x512 profile picture from the Graph API "/me/"
 * endpoint and keeps the raw response in one static field. The getters read only that field, so
 * they return null until fetchProfile has succeeded. fetchProfile blocks the calling thread until
 * the response arrives.
 */
package com.solrivia.app;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookProfile {

	/**
	 * Set only by a successful fetch; a later failed fetch keeps the previous profile.
	 */
	private static JSONObject profileJson = null;

	/**
	 * Walks picture.data.url; a missing level throws JSONException, which is caught, so null is
	 * returned.
	 */
	public static String getPictureUrl() {
		String pictureUrl = null;
		try {
			if (null != profileJson) {
				JSONObject picture = profileJson.getJSONObject("picture");
				JSONObject data = picture.getJSONObject("data");
				pictureUrl = data.getString("url");
			}
		} catch (JSONException x) {
			// not handled
		}
		return pictureUrl;
	}

	public static String getName() {
		String myName = null;
		try {
			if (null != profileJson) {
				myName = profileJson.getString("name");
			}
		} catch (JSONException x) {
			// not handled
		}
		return myName;
	}

	public static void fetchProfile() {
		final Bundle p = new Bundle();
		p.putString("fields", "name,picture.width(512).height(512)");
		final GraphRequest request
			= new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me/",
				p);
		final GraphResponse result = request.executeAndWait();
		// Something went wrong
		if (result == null || result.getError() != null) {
			return;
		}
		if (null != result.getJSONObject()) {
			profileJson = result.getJSONObject();
			new StringBuilder()
				.append("Retrieved facebook profile data: ")
				.append(profileJson.toString());
		}
	}

}
