/*
 * Looks up a string resource by name through the application context, returning a supplied default
 * when the resource is absent or empty.
 */
package app.crash;

import android.content.Context;

import settings.SettingsProvider;
import common.CommonUtils;

final class FallbackStringResolver {
    private final Context context;
    final SettingsProvider settingsProvider;
    
    public FallbackStringResolver(final Context context, final SettingsProvider settingsProvider) {
        this.context = context;
        this.settingsProvider = settingsProvider;
    }
    
    final String resolveString(final String s, final String s2) {
        final String b = CommonUtils.getStringResourceValue(this.context, s);
        // Null and the empty string both count as missing, so a blank resource never overrides the
        // default.
        if (b == null || b.length() == 0) {
            return s2;
        }
        return b;
    }
}
