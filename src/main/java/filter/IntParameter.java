/*
 * Holds a clamped integer with a default, plus display options for the slider. The display options
 * are an optional centre, a percentage scale and a formatter. format picks the formatter first,
 * then the scale, then the plain number. Loading from a preset goes through setValue, so
 * out-of-range stored values are clamped.
 */
package filter;

import app.storage.Formats;

/**
 * An integer in min..max with a default. A center value, when given, is the value the middle of
 * the slider stands for. The value is shown through a formatter; without one, a scale shows it as
 * the percentage value / scale (scale 100: 50 is "50%"), and without a scale as the plain number.
 */
public class IntParameter extends FilterParam {

    public interface ValueFormatter {
        String format(int value);
    }

    /** Shows the plain number. */
    public static class PlainFormatter implements ValueFormatter {
        @Override
        public String format(int value) {
            return "" + value;
        }
    }

    /** Shows the number as pixels. */
    public static class PixelFormatter implements ValueFormatter {
        @Override
        public String format(int value) {
            return value + "px";
        }
    }

    /** Shows the number as degrees. */
    public static class AngleFormatter implements ValueFormatter {
        @Override
        public String format(int value) {
            return value + "°";
        }
    }

    private final int min;
    private final int max;
    /**
     * Without an explicit centre, center is still set to the midpoint but hasCenter is false, so a
     * caller can tell it was not chosen.
     */
    private final int center;
    private final boolean hasCenter;
    private final int defaultValue;
    private int value;
    private int scale = 0;
    private ValueFormatter formatter = null;

    public IntParameter(String name, String label, int min, int max, int defaultValue) {
        super(name, label);
        this.min = min;
        this.max = max;
        // Integer midpoint: 0..100 gives 50, -100..100 gives 0, and 0..255 gives 127.
        this.center = (min + max) / 2;
        this.hasCenter = false;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public IntParameter(String name, String label, int min, int center, int max, int defaultValue) {
        super(name, label);
        this.min = min;
        this.max = max;
        this.center = center;
        this.hasCenter = true;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public boolean hasCenter() {
        return hasCenter;
    }

    public int getCenter() {
        return center;
    }

    public int getDefault() {
        return defaultValue;
    }

    public int getValue() {
        return value;
    }

    /** Sets the value, kept within min..max. */
    public void setValue(int value) {
        // Example with 0..100: -5 becomes 0 and 150 becomes 100.
        this.value = Math.max(min, Math.min(max, value));
    }

    public void setScale(int scale) {
        // Zero or a negative scale turns the percentage display off.
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public ValueFormatter getFormatter() {
        return formatter;
    }

    /** The text for a value of this parameter. */
    public String format(int v) {
        if (formatter != null) {
            // A formatter overrides the scale even when both are set.
            return formatter.format(v);
        }
        if (scale > 0) {
            // The value becomes a percentage of scale before formatting: v=50 with scale 100
            // passes 50.0, and v=128 with scale 255 passes about 50.2.
            return Formats.formatPercentHundredthsDouble(v * 100.0 / scale);
        }
        return "" + v;
    }

    @Override
    public void reset() {
        value = defaultValue;
    }

    @Override
    public boolean isDefault() {
        return value == defaultValue;
    }

    @Override
    public String getStoredValue() {
        return "" + value;
    }

    @Override
    public boolean setStoredValue(String s) {
        try {
            // Only integer text is accepted; null or "12.5" returns false and keeps the value.
            setValue(Integer.parseInt(s.trim()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
