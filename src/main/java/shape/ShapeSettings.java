/*
 * Keeps integer settings for one item in a map reached through the item's getExtra(). Reads fall
 * back to a default, and writes are dropped when the item has no settings object.
 */
package shape;

import java.util.HashMap;

public class ShapeSettings {

    /**
     * Raw map that may hold values of any type; getSetting returns only Integer values and uses
     * the default for anything else.
     */
    private final HashMap values = new HashMap(8);

    public static int getSetting(final SelectableItem _item, final String _key, final int _default) {
        final ShapeSettings settings = _item.getExtra();

        if(settings != null) {
            final Object value = settings.values.get(_key);

            if(value instanceof Integer) {
                return (Integer) value;
            }
        }

        return _default;
    }

    public static void putSetting(final SelectableItem _item, final String _key, final int _value) {
        final ShapeSettings settings = _item.getExtra();

        // With no settings object the write is lost, so a later getSetting returns the caller's
        // default.
        if(settings != null) {
            settings.values.put(_key, _value);
        }
    }
}
