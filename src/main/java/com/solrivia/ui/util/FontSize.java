package com.solrivia.ui.util;

import com.solrivia.app.App;

public final class FontSize {

  public enum FontSizeOption {
    SMALL1(10, 0),
    SMALL2(12, 0),
    SMALL3(14, 0),
    MEDIUM1(16, 1),
    MEDIUM2(18, 1),
    MEDIUM3(20, 1),
    LARGE1(22, 2),
    LARGE2(24, 2),
    LARGE3(26, 2);

    /**
     * This value, not the constant's name or position, is what gets stored. Changing a size leaves
     * saved choices unmatched.
     */
    private final int pixelSize;

    /**
     * Used to group fonts. This way, e.g. pixel sizes 10, 12 and 14 will be grouped together (but
     * 8 and 16 not) to examine if a change in font size requires making small, medium or large
     * adjustments to the UI.
     */
    public final int group;

    FontSizeOption(int size, int group) {
      pixelSize = size;
      this.group = group;
    }
  }

  /** The default font size. */
  public static final FontSizeOption DEFAULT = FontSizeOption.MEDIUM2;

  /**
   * Sets the font size in the user preferences.
   * 
   * @param value the size
   */
  public static void setFontSize(FontSizeOption value) {
    // Stores 18, not MEDIUM2, for the default option.
    App.prefs.edit().putInt("font_size", value.pixelSize).apply();
  }

  /**
   * Gets the font size from the user preferences.
   * 
   * @return the size of the font
   */
  public static int getFontSize() {
    return App.prefs.getInt("font_size", DEFAULT.pixelSize);
  }

  /**
   * Finds out the font size from user preferences.
   * 
   * @return the size option for the user's selected font size
   */
  public static FontSizeOption findFontSize() {
    int fontSize = getFontSize();
    for (FontSizeOption option : FontSizeOption.values()) {
      // Returns the first option with the saved size; sizes are unique, so at most one matches.
      if (option.pixelSize == fontSize) return option;
    }

    // Use the default value if the font size returned from the user preferences was not one
    // of the available options
    return DEFAULT;
  }
}
