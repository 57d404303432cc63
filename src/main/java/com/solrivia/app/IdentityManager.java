/*
 * Singleton client for an identity HTTP service that posts JSON and reads back JSON. register
 * sends the country with platform details and stores the XMPP endpoint and device password in
 * UserProfileTable. It keeps the auth and XMPP tokens in memory, then decodes the middle
 * dot-separated part of each token as URL-safe Base64 JSON to store the user id, device id, XMPP
 * id and password. refreshToken sends the current xmppToken and replaces both tokens, and
 * verifyFacebook reports whether the result was "success". Every call goes through doRequest and
 * then post, which attaches the current authToken as a bearer header when one is set.
 */
package com.solrivia.app;

import android.util.Base64;

import app.chat.model.UserRec;
import app.database.UserProfileTable;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityManager {

	/** The identity service; the setting identity.url points it elsewhere. */
	static final String BASE_URL = System.getProperty("identity.url", "https://203.0.113.10:8080/");

	private static final IdentityManager instance
			= new IdentityManager();
	/**
	 * Held only in memory and replaced together by storeTokens; each stays null until register or
	 * refreshToken succeeds.
	 */
	public String authToken = null;
	public String xmppToken = null;
	private IdentityManager() {
	}

	public static IdentityManager getInstance() {
		return instance;
	}

	// register api - stores the returned endpoint, tokens and XMPP credentials
	public void register(final String country) throws IOException {
		final JSONObject jsonResponseObject = doRequest("auth/register-user", true,
			"country", country
		);
		// doRequest returns null when the request or response JSON can't be built or parsed, and
		// then nothing is stored.
		if (null != jsonResponseObject) {
			try {
				// Values are stored in this order; if a later field is missing, the earlier ones
				// stay stored and the JSONException is rethrown wrapped in an IOException.
				setDeviceNoVerPwd(jsonResponseObject.getString("device_no_ver_pwd"));
				setXmppEndpoint(jsonResponseObject.getString("xmpp_endpoint"));
				storeTokens(jsonResponseObject);

				parseAuthToken();

				// Parse the XMPP credentials from the xmpp token (middle component)
				final String one = xmppToken.split("\\.")[1];
				final byte[] data = Base64.decode(one, Base64.URL_SAFE);
				final String encoded = new String(data, Charset.forName("UTF-8"));
				final JSONObject jsonObject = new JSONObject(encoded);
				new StringBuilder()
					.append("json: ")
					.append(jsonObject.toString());
				setXmppId(jsonObject.getString("xmpp_id"));
				setPassword(jsonObject.getString("xmpp_pwd"));
			} catch (final JSONException x) {
				throw new IOException(x);
			}
		}
	}

	// refresh-token api - returns JSON object
	// {"auth_token":"auth-token", "xmpp_token":"xmpp-token"}
	public boolean refreshToken() throws IOException {
		// The current authToken also goes out as the bearer header, and xmppToken must already be
		// set by register or storeTokens.
		final JSONObject jsonResponseObject = doRequest("auth/refresh-token", false,
			"xmpp_token", xmppToken
		);
		if (null != jsonResponseObject) {
			try {
				storeTokens(jsonResponseObject);
				return true;
			} catch (final JSONException x) {
			}
		}
		return false;
	}

	// verify-facebook api - succeeds when the response is {"result":"success"}
	public boolean verifyFacebook(final String fbUserAccessToken) throws IOException {
		return requestSucceeded("auth/verify-facebook",
			"fb_user_access_token", fbUserAccessToken
		);
	}

	public void storeTokens(final JSONObject jsonObject) throws JSONException {
		authToken = jsonObject.getString("auth_token");
		xmppToken = jsonObject.getString("xmpp_token");
	}

	/**
	 * These getters read stored profile values by key; getPassword instead returns the in-memory
	 * UserRec field that setPassword fills.
	 */
	public static String getXmppEndpoint() {
		UserRec.getInstance();
		return UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_XMPP_ENDPOINT);
	}

	public static void setXmppEndpoint(final String xmppEndpoint) {
		UserRec.getInstance();
		UserProfileTable.put(UserProfileTable.ProfileKey.IDENTITY_XMPP_ENDPOINT, xmppEndpoint);
	}

	/**
	 * Updates the in-memory jid as well as the stored profile value.
	 */
	public static void setXmppId(final String xmppId) {
		UserRec.getInstance().jid = xmppId;
		UserProfileTable.put(UserProfileTable.ProfileKey.IDENTITY_XMPP_ID, xmppId);
	}

	public static String getXmppId() {
		UserRec.getInstance();
		return UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_XMPP_ID);
	}

	public static void setPassword(final String password) {
		UserRec.getInstance().password = password;
		UserProfileTable.put(UserProfileTable.ProfileKey.USER_PASSWORD, UserRec.getInstance().password);
	}

	public static String getPassword() {
		return UserRec.getInstance().password;
	}

	public static String getUserId() {
		UserRec.getInstance();
		return UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_USER_ID);
	}

	public static String getDeviceId() {
		UserRec.getInstance();
		return UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_DEVICE_ID);
	}

	public static String getDeviceNoVerPwd() {
		UserRec.getInstance();
		return UserProfileTable.getString2(UserProfileTable.ProfileKey.IDENTITY_DEVICE_NO_VER_PWD);
	}

	public static void setDeviceNoVerPwd(final String deviceNoVerPwd) {
		UserRec.getInstance();
		UserProfileTable.put(UserProfileTable.ProfileKey.IDENTITY_DEVICE_NO_VER_PWD, deviceNoVerPwd);
	}

	/**
	 * Needs authToken to be set. It stores user_id before reading device_id, so a payload without
	 * device_id leaves the new user id stored and throws.
	 */
	public void parseAuthToken() throws JSONException {
		new StringBuilder()
			.append("Auth token to split: ")
			.append(authToken);
		// Parse the user and device ids from the auth token (middle component)
		final String one = authToken.split("\\.")[1];
		final byte[] data = Base64.decode(one, Base64.URL_SAFE);
		final String encoded = new String(data, Charset.forName("UTF-8"));
		final JSONObject jsonObject = new JSONObject(encoded);
		new StringBuilder()
			.append("json: ")
			.append(jsonObject.toString());
		final String user_id = jsonObject.getString("user_id");
		UserRec.getInstance();
		UserProfileTable.put(UserProfileTable.ProfileKey.IDENTITY_USER_ID, user_id);
		final String device_id = jsonObject.getString("device_id");
		UserRec.getInstance();
		UserProfileTable.put(UserProfileTable.ProfileKey.IDENTITY_DEVICE_ID, device_id);
	}

	/**
	 * params are name/value pairs, e.g. ("country", "DE") becomes {"country":"DE"}. An odd count
	 * throws IllegalStateException before any network use. With addPlatform, "platform" and
	 * "client_version" are added first. JSON failures return null, while network failures surface
	 * as IOException.
	 */
	public JSONObject doRequest(final String path, final boolean addPlatform, final String... params) throws IOException {
		JSONObject jsonResponseObject = null;

		final JSONObject jsonRequestObject = new JSONObject();

		if ((params.length % 2) != 0) {
			throw new IllegalStateException("IdentityManager.doRequest() called "
					+ "with non-even number of variable arguments");
		}

		try {
			String authToken = this.authToken;

			if (addPlatform) {
				jsonRequestObject.put("platform", "android");
				jsonRequestObject.put("client_version", App.versionCode);
			}

			for (int i = 0; i < params.length; ) {
				String name = params[i++];
				String value = params[i++];

				// The index has already moved past both entries, so a blank name drops its value
				// too.
				if (!AppUtils.isNotBlank(name)) {
					continue;
				}

				jsonRequestObject.put(name, value);
			}

			jsonResponseObject = post(path, jsonRequestObject, authToken);

		} catch (final JSONException x) {
			// leave the response object empty
		}

		return jsonResponseObject;
	}

	/**
	 * True only when the response has a "result" field equal to "success"; a missing field or a
	 * null response gives false.
	 */
	public boolean requestSucceeded(final String path, final String... params) throws IOException {
		boolean requestSucceeded = false;
		try {
			final JSONObject jsonResponseObject = doRequest(path, false, params);
			if (null != jsonResponseObject) {
				final String result = jsonResponseObject.getString("result");
				if ("success".equals(result)) {
					requestSucceeded = true;
				}
			}
		} catch (final JSONException x) {
			// leave the result false
		}
		return requestSucceeded;
	}

	private static JSONObject post(
		final String endpoint,
		final JSONObject contentJsonObject,
		final String bearerToken
	) throws IOException, JSONException {


		new StringBuilder()
			.append("connecting to endpoint ")
			.append(BASE_URL)
			.append(endpoint)
			.append(" to post content:\n")
			.append(contentJsonObject.toString(4));

		final String urlString = BASE_URL + endpoint;

		java.net.URL url = new URL(urlString);
		// The connection is wrapped by Firebase Performance instrumentation, which records network
		// metrics for it.
		HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		connection.setRequestMethod("POST");
		if (null != bearerToken) {
			// The header is sent only when a token exists, so a first register call goes out
			// without it.
			connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
		}
		connection.setInstanceFollowRedirects(true);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		connection.setRequestProperty("Accept", "application/json");

		StringBuilder responseStringBuilder = new StringBuilder();
		try {
			// Write json request content to connection outputstream
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			out.write(contentJsonObject.toString());
			out.flush();

			// Read json response content from connection inputstream
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
			// Lines are joined without separators, which leaves the parsed JSON unchanged.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				responseStringBuilder.append(line);
			}
			in.close();
		} finally {
			// Book keep the connection
			connection.disconnect();
		}

		new StringBuilder()
			.append("response: ")
			.append(responseStringBuilder.toString());
		// parse the content and return the json object
		return new JSONObject(responseStringBuilder.toString());
	}

}
