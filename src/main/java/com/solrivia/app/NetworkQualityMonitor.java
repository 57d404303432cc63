package com.solrivia.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

import com.solrivia.ui.util.ToastHelper;

import java.util.Locale;

/**
 * Monitors network quality.
 */
public final class NetworkQualityMonitor implements ConnectionClassManager.ConnectionClassStateChangeListener {

	/**
	 * Eager singleton. Its constructor reads App.prefs, so this class must first load after
	 * App.getPrefs.
	 */
	private static final NetworkQualityMonitor INSTANCE = new NetworkQualityMonitor();

	/** The last time the http.maxConnections property was updated, 0 for never. */
	private long lastUpdateTime = 0;

	/** The last network quality that was applied. */
	private ConnectionQuality quality = ConnectionQuality.UNKNOWN;

	public boolean showToasts;

	private NetworkQualityMonitor() {
		this.showToasts = App.prefs.getBoolean("network_toasts", false);
	}

	@Override
	public final void onBandwidthStateChange(ConnectionQuality connectionQuality) {
		if (this.showToasts) {
			ToastHelper.showToast(App.context, describeNetwork(), 10000).show();
		}

		// INSTANCE is this same object, because the constructor is private.
		INSTANCE.updateMaxConnections(connectionQuality);
	}

	public static NetworkQualityMonitor getInstance() {
		return INSTANCE;
	}

	/**
	 * Updates the http.maxConnections system property for the given quality.
	 *
	 * @param quality the new network quality to monitor
	 */
	public final void updateMaxConnections(ConnectionQuality quality) {
		// Within 15000 ms of the last applied change, new qualities are dropped, not deferred. A
		// later callback is needed to apply them.
		if (System.currentTimeMillis() - this.lastUpdateTime < 15 * 1000) {
			// Only update at most once per 15 seconds.
			return;
		}
		if (this.quality == quality) {
			// The value isn't changing, there is nothing to do.
			return;
		}
		this.quality = quality;
		this.lastUpdateTime = System.currentTimeMillis();

		final String value;
		// UNKNOWN and any other value use 3, which sits between GOOD (4) and MODERATE (2).
		switch (quality) {
			case EXCELLENT:
				value = "6";
				break;
			case GOOD:
				value = "4";
				break;
			case MODERATE:
				value = "2";
				break;
			case POOR:
				value = "1";
				break;
			case UNKNOWN:
				value = "3";
				break;
			default:
				value = "3";
				break;
		}
		new StringBuilder(500).append("old http.maxConnections: ")
				.append(System.getProperty("http.maxConnections")).toString();
		System.setProperty("http.maxConnections", value);
	}

	/**
	 * Describes the network.
	 *
	 * @return human-readable description of the network
	 */
	public static String describeNetwork() {
		// Truncated to whole kbps, so 1234.9 becomes "1234".
		String bandwidth = Integer.toString((int) ConnectionClassManager.getInstance().getDownloadKBitsPerSecond());

		final ConnectivityManager cm = (ConnectivityManager) App.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "Not network connection";
		}

		ConnectionQuality quality = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
		// Gives "<quality> bandwidth (850 kbps) in WIFI", and mobile networks get their subtype
		// appended in parentheses.
		String text = String.format(Locale.US, "%1$s bandwidth (%2$s kbps) in %3$s",
				quality.toString(), bandwidth, info.getTypeName());

		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			text += " (" + info.getSubtypeName() + ")";
		}

		return text;
	}

}
