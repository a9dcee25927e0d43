/*
 * Decides whether a colour reads as light from its RGB channels, reaching HSV colours and bare
 * hues through Color.HSVToColor, and turns a typed hex code into a packed ARGB int.
 */
package lib.widget;

import android.graphics.Color;

/**
 * Colour helpers of the pickers: whether a colour reads as light (so black marks contrast with
 * it), and parsing of a typed colour code.
 */
public abstract class ColorUtils {

    /**
     * Light when the perceived brightness, 0.299 R + 0.587 G + 0.114 B, is at least half of 255.
     */
    public static boolean isLight(int r, int g, int b) {
        // Integer arithmetic in thousandths: grey (128,128,128) gives 128 and is light, while pure
        // blue (0,0,255) gives 29 and is dark.
        return (299 * r + 587 * g + 114 * b) / 1000 >= 128;
    }

    public static boolean isLightHsv(float[] hsv) {
        int color = Color.HSVToColor(hsv);
        return isLight(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Judges the hue at full saturation and value.
     */
    public static boolean isLightHue(float hue) {
        return isLightHsv(new float[]{hue, 1f, 1f});
    }

    /**
     * Parses "#AARRGGBB" or "#RRGGBB" (the latter opaque). Anything else throws
     * IllegalArgumentException.
     */
    public static int parseColor(String text) {
        if (text == null || !text.matches("#([0-9a-fA-F]{2})?[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("bad color code: " + text);
        }
        // Parsed as a long because eight hex digits can exceed the int range; "#FF0000" then gets
        // alpha 0xff added, giving 0xFFFF0000.
        long value = Long.parseLong(text.substring(1), 16);
        if (text.length() == 7) {
            value |= 0xff000000L;
        }
        return (int) value;
    }
}
