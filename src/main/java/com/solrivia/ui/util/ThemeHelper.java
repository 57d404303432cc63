/*
 * Turns the user's theme, a hex color string on the user record, into colors, drawables and tinted
 * images. Most methods start from getThemeColor, which falls back to the grass color when no theme
 * is set; the button drawables instead fall back to green_pressed. Palette colors map back to
 * resource ids by comparing resolved values, which lets the dark variant be looked up. Recolored
 * bitmaps are built on a background thread and cached per resource and color, with all cache
 * access under the class lock.
 */
package com.solrivia.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.view.JButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import android.support.v4.graphics.drawable.DrawableCompat;
import app.chat.model.ThemeRec;
import app.chat.model.UserRec;
import org.apache.android.xmpp.R;

public final class ThemeHelper {
  /**
   * Keys and values are color resource ids, not color values; getDarkThemeColor reaches a key
   * through toColorResource.
   */
  private static Map<Integer, Integer> darkColors = new HashMap<Integer, Integer>();
  static {
    darkColors.put(R.color.grass, R.color.grass_dark);
    darkColors.put(R.color.coral, R.color.coral_dark);
    darkColors.put(R.color.sky, R.color.sky_dark);
    darkColors.put(R.color.sun, R.color.sun_dark);
    darkColors.put(R.color.nebula, R.color.nebula_dark);
    
    darkColors.put(R.color.old_sugar, R.color.old_sugar_dark);
    darkColors.put(R.color.old_pink, R.color.old_pink_dark);
    darkColors.put(R.color.old_dark, R.color.old_dark_dark);
    darkColors.put(R.color.old_green, R.color.old_green_dark);
    darkColors.put(R.color.old_blue, R.color.old_blue_dark);
  }
  
  /**
   * Resource id, then target color, to the recolored bitmap; the same bitmap is handed to every
   * image view that asks for that pair.
   */
  private static final Map<Integer, Map<Integer, Bitmap>> bitmapCache = new HashMap<Integer, Map<Integer, Bitmap>>();
  
  private ThemeHelper() {}

  public static Integer getThemeColor() {
    String hex = UserRec.getInstance().theme;
    if(AppUtils.isNotEmpty(hex)) {
      // Color.parseColor throws IllegalArgumentException on a malformed string, so a bad theme
      // value fails every caller.
      return Color.parseColor(hex);
    } else {
      return ThemeHelper.getDefaultColor();
    }
  }
  
  public static int toColorResource(int color) {
    // Checks resolved palette colors in order and returns the first resource whose color equals
    // the argument, alpha included; -1 when none matches.
    if(color == App.context.getResources().getColor(R.color.grass)) return R.color.grass;
    if(color == App.context.getResources().getColor(R.color.sky)) return R.color.sky;
    if(color == App.context.getResources().getColor(R.color.coral)) return R.color.coral;
    if(color == App.context.getResources().getColor(R.color.sun)) return R.color.sun;
    if(color == App.context.getResources().getColor(R.color.nebula)) return R.color.nebula;
    if(color == App.context.getResources().getColor(R.color.old_green)) return R.color.old_green;
    if(color == App.context.getResources().getColor(R.color.old_blue)) return R.color.old_blue;
    if(color == App.context.getResources().getColor(R.color.old_pink)) return R.color.old_pink;
    if(color == App.context.getResources().getColor(R.color.old_sugar)) return R.color.old_sugar;
    if(color == App.context.getResources().getColor(R.color.old_dark)) return R.color.old_dark;
    else return -1;
  }

  public static Integer getDarkThemeColor() {
    int color = getThemeColor();
    Integer colorResource = darkColors.get(ThemeHelper.toColorResource(color));
    // -1 from toColorResource is never a key, so any color outside the palette gets dark_gray.
    if(colorResource == null) colorResource = R.color.dark_gray;
    return App.context.getResources().getColor(colorResource);
  }
  
  public static int getTintLight() {
    return getColorWithValue(0.93f);
  }
  
  public static int getTintMedium() {
    return getColorWithValue(0.84f);
  }
  
  public static int getTintDark() {
    return getColorWithValue(0.76f);
  }
  
  // Theme color with its third component replaced by the given value
  private static int getColorWithValue(float value) {
    float[] hsv = new float[3];
    
    // RGBToHSV ignores alpha and HSVToColor returns an opaque color; hue and saturation stay, so
    // 0.93 gives a lighter shade than 0.76.
    Color.RGBToHSV( Color.red(getThemeColor()), Color.green(getThemeColor()), Color.blue(getThemeColor()), hsv );
    hsv[2] = value;
    return Color.HSVToColor(hsv);
  }

  private static Integer getDefaultColor() {
    return App.context.getResources().getColor(R.color.grass);
  }

  public static String getDefaultColorHex() {
    // Masks off alpha and pads to six hex digits, so 0xFF00AB12 becomes "#00AB12".
    return String.format("#%06X", 0xFFFFFF & getDefaultColor());
  }

  private static Integer getGreenPressedColor() {
    return App.context.getResources().getColor(R.color.green_pressed);
  }

  private static Integer parseThemeColor(String hex) {
    if(AppUtils.isNotEmpty(hex)) {
      return Color.parseColor(hex);
    } else {
      return getGreenPressedColor();
    }
  }

  private static Integer parseTransparentColor(String hex) {
    if(AppUtils.isNotEmpty(hex)) {
      // Inserts AA after the # to set the alpha to 0xAA, so "#12AB34" becomes "#AA12AB34"; it
      // expects a six-digit color.
      return Color.parseColor(hex.replace("#", "#AA"));
    } else {
      return getGreenPressedColor();
    }
  }

  private static Drawable makeStateDrawable(Drawable base, Drawable pressed) {
    StateListDrawable states = new StateListDrawable();
    // StateListDrawable uses the first matching state set, so the empty catch-all must stay last;
    // pressed and focused both show the pressed drawable.
    states.addState(new int[] { android.R.attr.state_pressed }, pressed);
    states.addState(new int[] { android.R.attr.state_focused }, pressed);
    states.addState(new int[] { }, base);
    return states;
  }

  private static GradientDrawable createRoundedShape(Context context) {
    // A new shape per call, so setting one drawable's color or stroke never changes another.
    final GradientDrawable shape = new GradientDrawable();
    shape.setShape(GradientDrawable.RECTANGLE);
    int radiusPixels = (int)context.getResources().getDimension(R.dimen.button_radius);
    // getDimension already returns the radius in pixels for the current density.
    shape.setCornerRadius(radiusPixels);
    return shape;
  }

  /**
   * Each array entry is "name,displayName,color" and the parsed color goes into ThemeRec.color. Fewer
   * than three fields throws ArrayIndexOutOfBoundsException, and a bad color throws
   * IllegalArgumentException.
   */
  public static List<ThemeRec> loadThemes() {
    List<ThemeRec> themes = new ArrayList<ThemeRec>();
    String[] themeStrings = App.context.getResources().getStringArray(R.array.solrivia_themes);
    for(String themeString : themeStrings) {
      // Fields are split on every comma, so a comma inside a display name shifts the color into
      // the wrong field.
      String[] split = themeString.split(",");
      ThemeRec rec = new ThemeRec();
      rec.name = split[0];
      rec.displayName = split[1];
      rec.color = Color.parseColor(split[2]);
      themes.add(rec);
    }
    return themes;
  }

  /**
   * The match is on the parsed color. The fallback is the first listed theme, so the theme array must
   * not be empty.
   */
  public static ThemeRec getCurrentTheme() {
    // Themes are parsed again from resources on every call.
    List<ThemeRec> themes = loadThemes();
    int themeColor = getThemeColor();
    for(ThemeRec rec : themes) {
      if(rec.color == themeColor) return rec;
    }
    return themes.get(0);
  }

  public static float[] getCurrentThemeHsv() {
    float[] hsv = new float[3];
    // Uses the matched theme's color, which is the first listed theme when the user's color is not
    // in the list.
    Color.colorToHSV( getCurrentTheme().color, hsv );
    return hsv;
  }

  public static Drawable getButtonBackground(Context context) {
    return getButtonDrawable(context, UserRec.getInstance().theme);
  }
  
  public static Drawable getButtonDrawable(Context context, String theme) {
    GradientDrawable transparent = createRoundedShape(context);
    transparent.setColor(parseTransparentColor(theme));
    GradientDrawable solid = createRoundedShape(context);
    solid.setColor(parseThemeColor(theme));
    // Normal state is the solid theme color; pressed or focused shows the same color at alpha
    // 0xAA.
    return makeStateDrawable(solid, transparent);
  }

  public static Drawable getOutlinedButtonDrawable(Context context) {
    String theme = UserRec.getInstance().theme;
    GradientDrawable transparent = createRoundedShape(context);
    transparent.setColor(parseTransparentColor(theme));
    // Stroke width is 1 pixel, not density-scaled; both states keep the theme-colored outline and
    // only the fill changes.
    transparent.setStroke(1, parseThemeColor(theme));
    GradientDrawable solid = createRoundedShape(context);
    solid.setColor(Color.WHITE);
    solid.setStroke(1, parseThemeColor(theme));
    return makeStateDrawable(solid, transparent);
  }

  public static Drawable getDrawableCompat(int resourceID) {
    if (Build.VERSION.SDK_INT >= 21) {
      // From API 21 the two-argument getDrawable is used with no theme.
      return tintDrawable(App.context.getResources().getDrawable(resourceID, null));
    } else {
      return tintDrawable(App.context.getResources().getDrawable(resourceID));
    }
  }
  
  /**
   * Tints the image with the theme color.
   */
  public static Drawable tintDrawable(Drawable image) {
    Drawable wrappedImage = DrawableCompat.wrap(image);
    // The tint lands on the wrapper, so callers must use the returned drawable rather than the one
    // passed in.
    DrawableCompat.setTint(wrappedImage, ThemeHelper.getThemeColor());
    return wrappedImage;
  }
  
  /**
   * Sets the image view to the given image resource, with its marker pixels recolored.
   * Operates asynchronously; results are cached per resource and color.
   * @param imageView to update
   * @param resourceId image to recolor
   * @param color to recolor to
   */
  public static void setTintedImage(final ImageView imageView, final int resourceId, final int color) {
    Bitmap cached = null;
    synchronized(ThemeHelper.class) {
      // The cache lookup and the cache write share the class lock; the slow decode runs outside
      // it.
      if(bitmapCache.get(resourceId) != null) {
        cached = bitmapCache.get(resourceId).get(Integer.valueOf(color));
      }
    }
    if(cached != null) {
      setImageAsync(imageView, cached);
      return;
    }
    AppUtils.execute2(new Runnable() {
      @Override
      public void run() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false; 
        // ARGB_8888 keeps 32-bit pixels, so getPixels yields full ARGB ints for the masking below.
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
        Bitmap sourceBitmap = BitmapFactory.decodeResource(App.context.getResources(), resourceId, opts);
        
        int pixHeight = sourceBitmap.getHeight();
        int pixWidth = sourceBitmap.getWidth();
        
        Bitmap bmOut = Bitmap.createBitmap(pixWidth, pixHeight, Bitmap.Config.ARGB_8888);
        
        // Masks away alpha so only RGB is compared with the marker color.
        final int whiteColorNoAlpha = 0xFFFFff;
        
        int[] pixIn = new int[pixWidth * pixHeight];
        sourceBitmap.getPixels(pixIn, 0, pixWidth, 0, 0, pixWidth, pixHeight);
        // Replace marker-colored pixels with the requested color, keeping their alpha
        for(int i = 0; i < pixIn.length; i++) {
            if((pixIn[i] & whiteColorNoAlpha) == 0xFFFC00) {
              // Only the color's RGB is ORed in, so the pixel's own alpha is kept.
              pixIn[i] = pixIn[i] & 0xFF000000;
              pixIn[i] = pixIn[i] | (color & 0x00FFFFFF);
            }
        }
        
        bmOut.setPixels(pixIn, 0, pixWidth, 0, 0, pixWidth, pixHeight);
        // Two calls for the same pair that miss the cache at once both decode, and the later put
        // replaces the earlier bitmap.
        setImageAsync(imageView, bmOut);
        
        synchronized(ThemeHelper.class) {
          if(bitmapCache.get(resourceId) == null) {
            bitmapCache.put(resourceId, new HashMap<Integer, Bitmap>());
          }
          bitmapCache.get(resourceId).put(Integer.valueOf(color), bmOut);
        }
        
      }
    });
  }

  private static void setImageAsync(final ImageView imageView, final Bitmap bm) {
    // A null view is skipped; setImageBitmap is posted because views may only be touched on the
    // main thread.
    if(imageView != null) {
      AppUtils.postToMainThread(new Runnable() {
        @Override
        public void run() {
          imageView.setImageBitmap(bm);
        }
      });
    }
  }
  
  @SuppressLint("NewApi")
  public static void setThemedBackground(Context context, View view) {
    if(view != null) {
      // setBackground exists from API 16; older versions use the deprecated setBackgroundDrawable.
      if(Build.VERSION.SDK_INT < 16) {
        //noinspection deprecation
        view.setBackgroundDrawable(ThemeHelper.getButtonBackground(context));
      } else {
        view.setBackground(ThemeHelper.getButtonBackground(context));
      }
    }
  }
  
  public static boolean isDarkColor(int color) {
    // Dark only when each of red, green and blue is below 96; alpha is ignored. 0xFF203040 has
    // 0x20, 0x30 and 0x40, all under 96, so it is dark.
    final int threshold = 96;
    return ((color & 0x000000FF) < threshold && 
            (((color & 0x0000FF00) >> 8) < threshold) &&
            (((color & 0x00FF0000) >> 16 ) < threshold));
  }
  
  public static void setButtonState(Context context, JButton button, boolean enabled) {
    button.setEnabled(enabled);
    if(enabled) {
      // Each enable builds a fresh themed drawable from the current user theme.
      button.setDrawable(ThemeHelper.getButtonBackground(context));
    } else {
      button.setDrawable(App.context.getResources().getDrawable(R.drawable.grey_button));
    }
  }

  public static boolean isDefaultTheme() {
    // Compares the full ARGB value, alpha included, against a fixed color.
    return getThemeColor() == 0xFFF883BC;
  }

  public static boolean isDarkTheme() {
    return getCurrentTheme().getThemeIndex() == 3;
  }
}
