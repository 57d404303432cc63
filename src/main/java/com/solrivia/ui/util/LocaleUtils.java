package com.solrivia.ui.util;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import app.chat.model.UserRec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.android.xmpp.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle locales.
 */
public final class LocaleUtils {
    private static final String TAG = LocaleUtils.class.getSimpleName();

    private LocaleUtils() {
        // No instances
    }

    /**
     * @param localeName some locale, such as 'en' or 'en_US'.
     * @return whether given locale is the current device's locale.
     */
    public static boolean isCurrentLocale(String localeName) {
        // Compares against the locale the resources resolved to; localeName must be non-null.
        return localeName.equals(App.context.getResources().getString(R.string.current_locale));
    }

    /**
     * Apply a saved locale to the current app locale.
     */
    public static void applySavedLocale() {
        String localeString = App.prefs.getString("app_locale",
                App.context.getString(R.string.current_locale));
        // Falls back to the resource locale. Resource style "pt-rBR" becomes "pt_BR", the form
        // applyLocale splits.
        applyLocale(localeString.replace("-r", "_"));
    }

    /**
     * @param returnDefault if true, we return the default locales for this country.
     * @return string array of codified locales relevant to the user's country code.
     */
    public static String[] getRecommendedLocales(boolean returnDefault) {
        // Returns null when the user has no country code, or when the country is absent and
        // returnDefault is false. If reading or parsing fails, the values collected so far are
        // returned, possibly as an empty array.
        String[] locales = null;
        JSONArray langs;
        String country = UserRec.getInstance().countryCode;

        Crashlytics.log("Recommend locales for country code " + UserRec.getInstance().countryCode);

        if (!AppUtils.isNotEmpty(country)) {
            return locales;
        }

        ArrayList<String> recommendedLocales = new ArrayList<>();

        InputStream inputStream = new BufferedInputStream(
                App.context.getResources().openRawResource(R.raw.rec_locales));
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                stringBuilder.append(line);
            }
            reader.close();
            inputStream.close();
            JSONObject json = new JSONObject(stringBuilder.toString());
            if (json.has(country)) {
                langs = (JSONArray) json.get(country);
            } else if (returnDefault) {
                // A missing "default" entry throws JSONException, which the catch below turns into
                // an empty result.
                langs = (JSONArray) json.get("default");
            } else {
                return null;
            }
            for (int i = 0; i < langs.length(); i++) {
                recommendedLocales.add(langs.getString(i));
            }
        } catch (IOException | JSONException ex) {
            Crashlytics.logException(ex);
        }
        locales = recommendedLocales.toArray(new String[recommendedLocales.size()]);
        return locales;
    }

    /**
     * @return string representing the locale saved in preferences.
     */
    public static String getSavedLocale() {
        // "zz" means no app locale is saved.
        return App.prefs.getString("app_locale", "zz");
    }

    /**
     * If we haven't set the first locale for this device, we do it now.
     *
     * @param cx resources to read the current locale from.
     */
    public static void rememberFirstDeviceLocale(Resources cx) {
        String firstLocale = getFirstDeviceLocale();

        // Only the first call stores a value; later calls keep the first one.
        if (firstLocale.equals("zz")) {
            App.prefs.edit().putString(
                    "first_device_current_locale",
                    cx.getString(R.string.current_locale)).apply();
        }
    }

    /**
     * @return first Android language version on the device, or "zz" if none was saved.
     */
    public static String getFirstDeviceLocale() {
        return App.prefs.getString("first_device_current_locale",
                "zz");
    }

    /**
     * Save the current device locale so we know what it is without having to query
     */
    public static void saveDeviceLocale() {
        App.prefs.edit().putString("device_locale",
                Locale.getDefault().toString()).apply();
    }

    /**
     * Return the saved device locale
     */
    public static String getDeviceLocale() {
        return App.prefs.getString("device_locale", "zz");
    }

    /**
     * Applies the application locale and persists it.
     * @param locale Should be something like "en", "en_US", etc.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setAppLocale(String locale) {
        applyLocale(locale);

        // commit() writes synchronously, so the locale is saved before this returns. It is applied
        // before it is saved.
        App.prefs.edit().putString("app_locale", locale).commit();
    }

    /**
     * @return true if there is an app locale set.
     */
    public static Boolean hasAppLocale() {
        return App.prefs.contains("app_locale");
    }

    /**
     * Resets to the system language and resets the saved locale
     */
    @SuppressLint("CommitPrefEdits")
    public static void useSystemLocale() {
        Locale systemLocale = Resources.getSystem().getConfiguration().locale;

        // Only the language of the system locale is applied, and its country is dropped: en_GB
        // applies "en".
        applyLocale(systemLocale.getLanguage());

        // With the key removed, hasAppLocale() returns false and applySavedLocale() falls back to
        // the resource locale.
        App.prefs.edit().remove("app_locale").commit();
    }

    /**
     * Applies the given locale to the application's configuration.
     *
     * @param localeString like {@code en}, {@code en_US}, etc.
     * @return result of applied locale.
     */
    @SuppressLint("InlinedApi")
    private static Locale applyLocale(String localeString) {
        Locale locale;
        Resources resources = App.context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // Expects "language_COUNTRY" with both parts present; parts after the second are ignored.
        // Example: "en_US" gives Locale("en", "US").
        if (localeString.contains("_")) {
            String[] arrays = localeString.split("_");
            locale = new Locale(arrays[0], arrays[1]);
        } else {
            locale = new Locale(localeString);
        }

        // setLayoutDirection exists only from API 17. A layout direction of 1 is right-to-left.
        if (Build.VERSION.SDK_INT > 16) {
            configuration.setLayoutDirection(locale);
            App.diagnosticsEnabled = configuration.getLayoutDirection() == 1;
        }
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // The default locale is set too, so formatting that uses Locale.getDefault() matches the
        // resources.
        Locale.setDefault(locale);

        return locale;
    }

    /**
     * @return sorted array of supported locales from resources.
     */
    public static String[] getSupportedLocales() {
        String[] supportedLocales = App.context.getResources().getStringArray(R.array.supported_locales);
        // Sorts the array returned from resources in place.
        Arrays.sort(supportedLocales);
        return supportedLocales;
    }

    /**
     * 
     * @param countryCode as function parameter
     * @param withLocale as function parameter
     * @return country name from country code and locale
     */
    private static String getCountryName(final String 
    		countryCode, final Locale withLocale)
    {
    	// When no name is known, getDisplayCountry returns the code itself; the US English name is
    	// then tried.
    	String v = new Locale("", countryCode).getDisplayCountry(
                withLocale).trim();

    	if (countryCode.equals(v)) {
    		return new Locale("", countryCode).getDisplayCountry(Locale.US).trim();
    	}
    	
    	return v;
    }
    
    /**
     * 
     * @param countryCode
     * @return countryName
     */
    public static String getLocalizedCountryName(String countryCode) {
        
        return getCountryName(countryCode, App.getLocale());
    }

    /**
     * @return string array of localised country entries.
     */
    public static String[] getCountryList() {
        String locale = App.context.getResources().getString(R.string.current_locale);
        
        // For "en", the resource entries are returned as stored, not rebuilt or re-sorted here.
        return  "en".equals(locale)
        		? App.context.getResources().getStringArray(R.array.countries_array)
        		: buildCountryList(new Locale(locale));
    }

    /**
     * @param withLocale locale used for the country names.
     * @return sorted string array of countries formatted localised;iso2;iso3
     */
    private static String[] buildCountryList(Locale withLocale) {
        // Each entry must have three ';'-separated fields, or the indexing below throws.
        String[] array = App.context.getResources().getStringArray(R.array.countries_array);
        
        String[] countriesArray = new String[array.length];
        
        for (int i = 0; i < array.length; i++) {
            // format is english;iso2;iso3
            String[] countryString = array[i].split(";");
            String country =  getCountryName(countryString[1], 
            		withLocale);

            // If even the US English lookup returned the code, the English name from the resource
            // is used.
            if (country.equals(countryString[1])) {
            	country = countryString[0];
            }
            countriesArray[i] = country+";"+countryString[1]+";"+countryString[2];
        }
        
        // Sorting works on whole entries, and the localized name comes first, so the list is
        // ordered by name, by plain string comparison.
        Arrays.sort(countriesArray);
        
        return countriesArray;
    }

    /**
     * Will fix ISO-639 language codes to current spec, e.g. in -&gt; id.
     * @param localeString the string containing the code to be replaced.
     * @return the string now containing the adjusted code.
     */
    public static String normalizeLanguageCode(String localeString) {
        // Needs at least two characters. replace() changes every lowercase match, not only the
        // prefix: "in_IN" becomes "id_IN".
        String language = localeString.substring(0, 2);
        switch (language) {
            case "in":
                localeString = localeString.replace("in", "id");
                break;
            case "iw":
                localeString = localeString.replace("iw", "he");
                break;
            case "ji":
                localeString = localeString.replace("ji", "yi");
                break;
        }
        return localeString;
    }
}
