package app.theme;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.solrivia.app.App;

/**
 * The chat background colour: a hue from 0 to 360 kept in pref "pref_chat_background_color",
 * shown as a pale tint of that hue. Without a stored hue the background is white.
 */
public final class ChatBackground {

    private static final String PREF_KEY = "pref_chat_background_color";

    /** Saturation and value of the pale background tint. */
    private static final float SATURATION = 0.12f;
    private static final float VALUE = 0.97f;

    private ChatBackground() {
    }

    public static int getHue() {
        return App.prefs.getInt(PREF_KEY, -1);
    }

    public static void setHue(int hue) {
        App.prefs.edit().putInt(PREF_KEY, Math.max(0, Math.min(360, hue))).apply();
    }

    /** The background colour for the chat screens. */
    public static int getColor() {
        final int hue = getHue();
        if (hue < 0) {
            return Color.WHITE;
        }
        return Color.HSVToColor(new float[] { hue % 360, SATURATION, VALUE });
    }

    public static HueState getHueState() {
        return new HueState(Math.max(0, getHue()));
    }

    /**
     * The hue slider's state: a track showing every hue, and the current hue.
     */
    public static final class HueState {
        private final int progress;

        HueState(int progress) {
            this.progress = progress;
        }

        public int getProgress() {
            return progress;
        }

        public Drawable getDrawable() {
            final int[] colors = new int[7];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Color.HSVToColor(new float[] { i * 60 % 360, SATURATION * 4, VALUE });
            }
            return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        }
    }
}
