package com.solrivia.app;

/**
 * Get URL for application in Play Store.
 */
public final class PlayStoreLinks {
    
    /**
     * Gets the URL of this app in the Google Play store.
     * 
     * @return app URL to app on Google Play Store
     */
    public static String getPlayStoreUrl() {
        // Needs App.context, and uses the running package name.
        return "https://play.google.com/store/apps/details?id=" + App.context.getPackageName();
    }
    
}
