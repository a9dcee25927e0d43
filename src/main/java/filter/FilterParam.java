/*
 * Base of every filter parameter: it holds the fixed key and label, and subclasses hold the value
 * and its default. For presets to restore exactly, each subclass's getStoredValue output must be
 * accepted by its own setStoredValue. ParamCodec drives that round trip, and apply reports
 * afterwards whether a preview suffices.
 */
package filter;

/**
 * A named parameter of a filter. Its value can be written to and read from a string, which is
 * how presets, history and saved state keep it (see ParamCodec).
 */
public abstract class FilterParam {
    private final String name;
    private final String label;

    protected FilterParam(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /** The fixed key of the parameter, used in presets and saved state. */
    public String getName() {
        return name;
    }

    /** The text shown to the user. */
    public String getLabel() {
        return label;
    }

    /** Sets the default value again. */
    public abstract void reset();

    /** Whether the value is the default one. */
    public abstract boolean isDefault();

    /** The value as a string, as setStoredValue reads it back. */
    public abstract String getStoredValue();

    /**
     * Sets the value from a string written by getStoredValue. Returns false (leaving the value)
     * when the string cannot be read.
     */
    public abstract boolean setStoredValue(String value);

    /**
     * Called after a value was loaded from a preset. Returns true when a quick preview of the
     * filter is enough to show the change, false when the filter must render fully (for example
     * an image to load).
     */
    public boolean apply() {
        // Most parameters only change numbers, so a quick preview is enough by default.
        return true;
    }

    @Override
    public String toString() {
        // Gives e.g. "Amount=30", using the same string a preset stores.
        return name + "=" + getStoredValue();
    }
}
