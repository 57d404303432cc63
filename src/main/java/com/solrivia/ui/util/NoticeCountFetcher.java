package com.solrivia.ui.util;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.RemoteJsonLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class NoticeCountFetcher {

	/**
	 * Asks for the notice count since the last-read time in prefs. With no stored time, 0 formats
	 * as the epoch in the device's default time zone. Never returns null.
	 */
	public static JSONObject fetchNoticeCount() {
    	JSONObject json = null;

    	// Make sure timestamp is encoded properly
    	try {
    		// Format the last read timestamp
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    		// The formatted stamp contains a space and colons, hence the URL encoding below.
    		String stamp = sdf.format( new Date(App.prefs.getLong("notice_read_timestamp", 0)) );

    		// Build the URL
    		String url = "https://www.messenger.example/api/v1/notices/countsince?platform=android&datetime=" + URLEncoder.encode(stamp, "UTF-8");

    		// Load the JSON
    		json = RemoteJsonLoader.loadJsonFromUrl(url);

    	} catch (UnsupportedEncodingException e) {
    		// Shouldn't happen
    		Crashlytics.logException(e);
    	}

    	// Always return an instance of JSONObject
    	return (json == null) ? new JSONObject() : json;
	} // fetchNoticeCount

} // class NoticeCountFetcher
