/*
 * Holds an ARGB int with a default and a fixed set of flags. The picker reads the flags through
 * the is...Enabled getters. setColor, and therefore loading from a preset, forces full opacity
 * unless FLAG_ALPHA is set.
 */
package filter;

/**
 * An ARGB colour with a default. The flags tell the colour picker what it offers: FLAG_ALPHA an
 * alpha slider, FLAG_LIVE_UPDATE applying each change at once, FLAG_EYEDROPPER picking the colour
 * from the image.
 */
public class ColorParameter extends FilterParam {
    public static final int FLAG_ALPHA = 1;
    public static final int FLAG_LIVE_UPDATE = 2;
    public static final int FLAG_OPAQUE = 4;
    public static final int FLAG_EYEDROPPER = 8;

    private final int defaultColor;
    private final int flags;
    private int color;

    public ColorParameter(String name, String label, int color, int flags) {
        super(name, label);
        this.defaultColor = color;
        this.color = color;
        this.flags = flags;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        // Without FLAG_ALPHA the top byte is forced to 0xFF, e.g. 0x00123456 becomes 0xFF123456.
        // The constructor stores its colour as given.
        this.color = (flags & FLAG_ALPHA) != 0 ? color : (color | 0xFF000000);
    }

    public int getDefault() {
        return defaultColor;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isAlphaEnabled() {
        return (flags & FLAG_ALPHA) != 0;
    }

    public boolean isLiveUpdate() {
        return (flags & FLAG_LIVE_UPDATE) != 0;
    }

    public boolean isEyedropperEnabled() {
        return (flags & FLAG_EYEDROPPER) != 0;
    }

    @Override
    public void reset() {
        color = defaultColor;
    }

    @Override
    public boolean isDefault() {
        return color == defaultColor;
    }

    @Override
    public String getStoredValue() {
        // Written as signed decimal, so opaque colours come out negative: 0xFF000000 is
        // "-16777216".
        return "" + color;
    }

    @Override
    public boolean setStoredValue(String s) {
        try {
            // Parsing as long and narrowing accepts both the signed form and unsigned text such as
            // "4278190080", which both give 0xFF000000. Null or non-numeric text is caught and
            // returns false.
            setColor((int) Long.parseLong(s.trim()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
