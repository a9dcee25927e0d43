/*
 * Stores each parameter's string under its name in a preset record and restores it through the
 * parameter's setStoredValue. Parsing and range rules stay with each parameter type.
 */
package filter;

import app.database.AppDatabase;

/**
 * Writes the values of filter parameters into a preset record and reads them back, one entry per
 * parameter under its name. Presets, history and the saved state of the editor use it.
 */
public abstract class ParamCodec {

    public static void write(AppDatabase.PresetRecord record, FilterParam param) {
        record.putString(param.getName(), param.getStoredValue());
    }

    /**
     * Returns true when the record held a readable value for the parameter.
     */
    public static boolean read(AppDatabase.PresetRecord record, FilterParam param) {
        // A missing key or a null value leaves the parameter as it was and returns false, so the
        // caller can tell which values were not restored.
        if (!record.containsKey(param.getName())) {
            return false;
        }
        String value = record.getString(param.getName(), null);
        return value != null && param.setStoredValue(value);
    }
}
