/*
 * Holds its value as one string that the subclass splits into several values in parseValues.
 * setStoredValue and reset both store the string and then call parseValues, so the parsed values
 * follow every change made through them.
 */
package filter;

import android.content.Context;

/**
 * A parameter whose value is a string of several values, edited in a dialog of its own. The
 * subclass reads the string into its values in parseValues.
 */
public abstract class PickerItem extends FilterParam {

    public interface PickerItemListener {
        void onChanged();
    }

    private final String defaultValue;
    private String storedValue;

    /**
     * The constructor stores the string without calling parseValues.
     */
    protected PickerItem(String name, String label, String storedValue) {
        super(name, label);
        this.defaultValue = storedValue;
        this.storedValue = storedValue;
    }

    /** The values as shown to the user. */
    public abstract String getValueString();

    /** Reads the stored string into the values. */
    public abstract void parseValues();

    /** Shows the dialog that edits the values; listener hears of a committed change. */
    public abstract void showDialog(Context context, PickerItemListener listener, boolean enabled);

    public String getDialogTitle() {
        return getLabel();
    }

    @Override
    public String getStoredValue() {
        return storedValue;
    }

    @Override
    public boolean setStoredValue(String value) {
        // Null is refused and returns false, so storedValue never becomes null here and isDefault
        // can compare with equals.
        if (value == null) {
            return false;
        }
        storedValue = value;
        // Must come after the assignment, since parseValues reads the stored string.
        parseValues();
        return true;
    }

    @Override
    public void reset() {
        // Going through setStoredValue re-parses the default string too.
        setStoredValue(defaultValue);
    }

    @Override
    public boolean isDefault() {
        // Plain string equality: a stored string that holds the same values in different text
        // counts as changed.
        return defaultValue.equals(storedValue);
    }
}
