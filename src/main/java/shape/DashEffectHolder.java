/*
 * Turns a comma-separated dash pattern into an Android DashPathEffect, scaled by stroke width and
 * interval percent, and caches it. configure rebuilds only when the width, pattern or interval
 * changes. getPathEffect returns the cached result, where null means a solid line.
 */
package shape;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

/**
 * Builds the dash effect of a stroke or line from its pattern and keeps it while they stay the
 * same. A pattern lists dash and gap lengths separated by commas, in stroke widths (e.g. "2,1"
 * for dashes twice the width with gaps of one width); "" or an invalid pattern draws a solid
 * line. The interval scales the lengths in percent (100 = as given).
 */
public class DashEffectHolder {

    /** The patterns offered by the pattern picker, the solid line first. */
    public static final String[] PATTERNS = {"", "1,1", "2,1", "3,1", "4,2", "1,2", "4,1,1,1", "4,1,1,1,1,1"};

    /**
     * The values -1 and null match no real call, so the first configure always builds an effect.
     */
    private float width = -1;
    private String pattern = null;
    private int interval = -1;
    private PathEffect effect = null;

    public DashEffectHolder() {
    }

    public void configure(float width, String pattern, int interval) {
        if (pattern == null) {
            pattern = "";
        }
        if (width == this.width && interval == this.interval && pattern.equals(this.pattern)) {
            return;
        }
        this.width = width;
        this.pattern = pattern;
        this.interval = interval;
        this.effect = createPathEffect(width, pattern, interval);
    }

    /** The effect of the last configure, or null for a solid line. */
    public PathEffect getPathEffect() {
        return this.effect;
    }

    /** A dash effect for the pattern at this stroke width, or null when it is solid. */
    public static PathEffect createPathEffect(float width, String pattern, int interval) {
        float[] lengths = parse(pattern);
        if (lengths == null) {
            return null;
        }
        // The width counts as at least 1, and the interval is clamped to 10..200. Example: width
        // 4, interval 50 and "2,1" give a unit of 2 and lengths 4 and 2. The 0.1 floor keeps any
        // length from reaching zero.
        float unit = Math.max(width, 1.0f) * Math.min(Math.max(interval, 10), 200) / 100.0f;
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = Math.max(lengths[i] * unit, 0.1f);
        }
        return new DashPathEffect(lengths, 0.0f);
    }

    private static float[] parse(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        String[] parts = pattern.split(",");
        if (parts.length < 2) {
            return null;
        }
        // An odd count is repeated once to make it even, so "4,1,1" becomes 4,1,1,4,1,1. A single
        // value, or any unreadable number, yields null, which draws a solid line.
        int count = parts.length % 2 == 0 ? parts.length : parts.length * 2;
        float[] lengths = new float[count];
        try {
            for (int i = 0; i < count; i++) {
                lengths[i] = Float.parseFloat(parts[i % parts.length].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return lengths;
    }
}
