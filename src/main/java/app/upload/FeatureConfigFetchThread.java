/*
 * Loads the remote boot config on its own thread and applies it in fixed steps: Android feature
 * flags, the store version saved to preferences, a minimum-version check that may force an update,
 * and a server-status check that may report the server down. The min-version step sets
 * featureConfig.updateRequired before the server-status step reads it, so a forced update wins
 * over the server-down notice. Both notices are posted to the main thread with the given
 * ChatActivity. The last step updates the network connection limit from the current bandwidth
 * quality.
 */
package app.upload;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.network.connectionclass.ConnectionClassManager;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.app.AppVersion;
import com.solrivia.app.NetworkQualityMonitor;
import com.solrivia.app.RemoteJsonLoader;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ForceUpdateRunnable;
import com.solrivia.ui.util.ServerDownRunnable;

import org.json.JSONObject;

public final class FeatureConfigFetchThread extends Thread {

    /**
     * Shared with the caller: run may set its updateRequired flag.
     */
    final FeatureConfig featureConfig;
    final ChatActivity chatActivity;

    public FeatureConfigFetchThread(FeatureConfig featureConfig, ChatActivity chatActivity) {
        super();
        this.featureConfig = featureConfig;
        this.chatActivity = chatActivity;
    }

    @Override
    public final void run() {
        FeatureConfig featureConfig = this.featureConfig;
        ChatActivity chatActivity = this.chatActivity;

        // Debug builds read the development config and release builds the production one.
        String url = App.isDebugBuild() ?
                "https://s3-eu-west-1.amazonaws.com/remotectrldev/boot/config.json"
                : "https://s3-eu-west-1.amazonaws.com/remotectrl/boot/config.json";
        // A null result means the load failed, and every step below is skipped, including the
        // connection update at the end.
        JSONObject config = RemoteJsonLoader.loadJsonFromUrl(url);
        if (config != null) {
            JSONObject visibleFeatures = config.optJSONObject("visiblefeatures");
            if (visibleFeatures != null) {
                JSONObject featuresJson = visibleFeatures.optJSONObject("android");
                if (featuresJson != null) {
                    new StringBuilder().append("features json=").append(featuresJson.toString());
                    FeatureConfig.applyFeatureFlag(featuresJson, "channels", "channelsActive");
                    FeatureConfig.applyFeatureFlag(featuresJson, "soundcandy", "soundcandyActive");
                    FeatureConfig.applyFeatureFlag(featuresJson, "reactions", "reactionsActive");
                    FeatureConfig.applyFeatureFlag(featuresJson, "openjongla", "openjonglaActive");
                    FeatureConfig.applyFeatureFlag(featuresJson, "community", "communityActive");
                }
            }
            JSONObject storeVersionObj = config.optJSONObject("storeversion");
            if (storeVersionObj != null) {
                // optInt gives 0 when "android" is missing or not numeric; store_version is
                // written only when isValidCode accepts the code, otherwise the previous value
                // stays.
                AppVersion deviceInfo = new AppVersion(storeVersionObj.optInt("android"));
                if (deviceInfo.isValidCode()) {
                    App.prefs.edit().putInt("store_version", deviceInfo.versionCode).apply();
                }
            }
            JSONObject minVersionObj = config.optJSONObject("minversion");
            if (minVersionObj != null) {
                JSONObject androidObj = minVersionObj.optJSONObject("android");
                if (androidObj != null) {
                    String minVersionStr = androidObj.optString("minversion");
                    // A blank or missing minversion skips the update check. A non-numeric value
                    // counts as no minimum, so no update is forced.
                    if (minVersionStr != null && !(minVersionStr = minVersionStr.trim()).isEmpty()) {
                        int minVersion;
                        try {
                            minVersion = Integer.parseInt(minVersionStr);
                        } catch (NumberFormatException e) {
                            minVersion = 0;
                        }
                        // Neither fallback forces an update: without a context currentCode equals
                        // minVersion, and a failed package lookup gives Integer.MAX_VALUE, so the
                        // comparison below is false.
                        int currentCode;
                        try {
                            Context ctx = App.context;
                            if (ctx == null) currentCode = minVersion;
                            else currentCode = ctx.getPackageManager()
                                    .getPackageInfo(ctx.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            currentCode = Integer.MAX_VALUE;
                        }
                        // Example: minversion " 120 " trims to 120; an installed versionCode of
                        // 115 gives 115 < 120, so an update is forced.
                        if (currentCode < minVersion) {
                            // Set before the server-status check reads it.
                            featureConfig.updateRequired = true;
                            AppUtils.postToMainThread(new ForceUpdateRunnable(chatActivity));
                        }
                    }
                }
            }
            JSONObject serverStatusObj = config.optJSONObject("serverstatus");
            if (serverStatusObj != null) {
                JSONObject androidObj = serverStatusObj.optJSONObject("android");
                if (androidObj != null) {
                    String runningStr = androidObj.optString("running");
                    // optString returns "" for a missing key, which skips the check; any value
                    // containing "false", such as "false", counts as the server being down.
                    if (!runningStr.isEmpty() && runningStr.contains("false")) {
                        // A pending forced update suppresses the server-down notice, so only one
                        // of the two is posted.
                        if (!featureConfig.updateRequired) {
                            AppUtils.postToMainThread(new ServerDownRunnable(chatActivity));
                        }
                    }
                }
            }
            // Runs after every config that loads, whatever its contents.
            NetworkQualityMonitor.getInstance().updateMaxConnections(
                    ConnectionClassManager.getInstance().getCurrentBandwidthQuality());
        }
    }
}
