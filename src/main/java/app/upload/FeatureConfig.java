package app.upload;

import com.solrivia.app.App;

import org.json.JSONObject;

/**
 * Manages feature configuration loaded from a remote config endpoint.
 */
public final class FeatureConfig {

    /**
     * Single shared instance, created on first use by getInstance.
     */
    private static FeatureConfig instance;

    /** Whether a minimum app version update is required. */
    boolean updateRequired = false;
    public Thread fetchThread;

    private FeatureConfig() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FeatureConfig getInstance() {
        if (instance == null) {
            instance = new FeatureConfig();
        }
        return instance;
    }

    /**
     * Reads a feature flag ("active": "true"/"false") from the JSON and writes it to SharedPreferences.
     *
     * @param json         The feature JSON object.
     * @param featureName  Key inside "visiblefeatures/android" (e.g. "channels").
     * @param preferenceKey  SharedPreferences key to write (e.g. "channelsActive").
     */
    static void applyFeatureFlag(JSONObject json, String featureName, String preferenceKey) {
        JSONObject feature = json.optJSONObject(featureName);
        // A feature missing from the JSON leaves its stored preference unchanged.
        if (feature != null) {
            // Only the exact string "true" enables the flag; a missing "active" key or any other
            // value stores false.
            boolean active = "true".equals(feature.optString("active"));
            App.prefs.edit().putBoolean(preferenceKey, active).apply();
            new StringBuilder().append("feature=").append(featureName).append(" active=").append(active).toString();
        }
    }

}
