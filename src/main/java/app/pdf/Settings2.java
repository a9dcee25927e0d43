/*
 * Holds settings as a string-to-string map that load fills from an encoded string and serialize
 * writes back, both through KeyValueCodec. The static accessors accept a null instance, returning
 * the default for reads and ignoring writes, and they store every value as text.
 */
package app.pdf;

import app.storage.KeyValueCodec;
import java.util.HashMap;
import log.Log2;

public class Settings2 {
    private final HashMap values = new HashMap();

    public static void recycle(Settings2 this_) {
    }

    /**
     * Stored text that is not an integer is logged and the default is returned, so abc gives def.
     */
    public static int getInt(Settings2 this_, String name, int def) {
        String value;

        if (this_ != null) {
            if ((value = (String) this_.values.get(name)) != null) {
                try {
                    return Integer.parseInt(value);
                } catch (Exception e) {
                    Log2.logException(e);
                }
            }
        }

        return def;
    }

    public static String getString(Settings2 this_, String name, String def) {
        String value;

        if (this_ != null) {
            if ((value = (String) this_.values.get(name)) != null) {
                return value;
            }
        }

        return def;
    }

    public static void putInt(Settings2 this_, String name, int value) {
        if (this_ != null) {
            this_.values.put(name, "" + value);
        }
    }

    public static void putString(Settings2 this_, String name, String value) {
        if (this_ != null) {
            // A null value is stored as an empty string, so a later getString returns an empty
            // string instead of def.
            this_.values.put(name, value != null ? value : "");
        }
    }

    public void load(String str) {
        // Clears first, so a null string leaves no settings at all.
        this.values.clear();

        if (str != null) {
            KeyValueCodec.decode(str, this.values);
        }
    }

    public String serialize() {
        return KeyValueCodec.encode(this.values);
    }
}
