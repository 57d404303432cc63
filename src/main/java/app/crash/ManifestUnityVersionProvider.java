/*
 * Reads a version string from the application meta-data declared in the manifest of a given
 * package.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

final class ManifestUnityVersionProvider implements UnityVersionProvider
{
    private final Context context;
    private final String packageName;
    
    public ManifestUnityVersionProvider(final Context context, final String packageName) {
        this.context = context;
        this.packageName = packageName;
    }
    
    @Override
    public final String getUnityVersion() {
        String s = null;
        final PackageManager packageManager = this.context.getPackageManager();
        try {
            // Flag 128 is PackageManager.GET_META_DATA, without which metaData is not populated.
            final Bundle metaData = packageManager.getApplicationInfo(this.packageName, 128).metaData;
            if (metaData != null) {
                s = metaData.getString("io.fabric.unity.crashlytics.version");
            }
        }
        catch (Exception ex) {}
        return s;
    }
}
