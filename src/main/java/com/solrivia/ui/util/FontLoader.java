package com.solrivia.ui.util;

import android.graphics.Typeface;

import com.solrivia.app.App;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the two bundled fonts once and caches them for the whole process.
 */
public final class FontLoader {

  // The path where asset fonts are to be found
  private static final String fontsDir = "fonts" + File.separator;

  // The path of the light-weight font
  private static final String lightFontPath = fontsDir + "Lato-Light.ttf";

  // The path of the medium-weight font
  private static final String mediumFontPath = fontsDir + "Lato-Medium.ttf";

  // The light-weight typeface
  private static Typeface lightTypeface;

  // The medium typeface
  private static Typeface mediumTypeface;

  /**
   * Gets the light typeface from the assets and holds it memory via the singleton. Note that this
   * is not required since we cache the typefaces in the FontLoader.getTypeface*() methods. It is
   * here so anyone wanting ot request the typeface manually can access it. These methods ensure a
   * non-null Typeface return.
   * 
   * @return {@link Typeface}
   */
  public synchronized static Typeface getLightTypeface() {
    if (lightTypeface == null) {
      // Creating a Typeface from an asset is costly, so it is done once under the class lock and
      // reused.
      lightTypeface = Typeface.createFromAsset(App.context.getAssets(), lightFontPath);
    }
    return lightTypeface;
  }

  /**
   * Gets the medium typeface from the assets and holds it memory via the singleton. Note that this
   * is not required since we cache the typefaces in the FontLoader.getTypeface*() methods. It is
   * here so anyone wanting ot request the typeface manually can access it. These methods ensure a
   * non-null Typeface return.
   * 
   * @return {@link Typeface}
   */
  public synchronized static Typeface getMediumTypeface() {
    if (mediumTypeface == null) {
      // Same lazy, single creation as the light typeface.
      mediumTypeface = Typeface.createFromAsset(App.context.getAssets(), mediumFontPath);
    }
    return mediumTypeface;
  }

  /**
   * Used to keep the current used custom font so we don't have to reload always from asset folder.
   */
  private static Map<String, Typeface> fontCache = null;

  /**
   * Provides fast retrieval for custom font in context
   * 
   * @param fontLevel Key to get the desired font
   * @return the typeface for the key, or null if the key is unknown
   */
  public synchronized static Typeface getTypeface(String fontLevel) {
    // Built on first use under the class lock. Keys only choose between the two shared typeface
    // instances.
    if (fontCache == null) {
      fontCache = new HashMap<String, Typeface>();
      // Headers use the light font; rows, labels, edit fields and buttons use the medium one.
      fontCache.put("screenHeader", getLightTypeface());
      fontCache.put("rowHeader", getLightTypeface());
      fontCache.put("rowItem", getMediumTypeface());
      fontCache.put("labelUnspecified", getMediumTypeface());
      fontCache.put("editUnspecified", getMediumTypeface());
      fontCache.put("buttonUnspecified", getMediumTypeface());
    }
    // An unknown key gives null, not a default typeface.
    return (Typeface) fontCache.get(fontLevel);
  }
}
