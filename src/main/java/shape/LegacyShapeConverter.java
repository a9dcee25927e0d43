/*
 * Rewrites saved settings that name the old Ribbon shape type so they name HexagonConcave instead.
 * The shape type may sit directly in the store, inside a bitmap's nested shapeState text, or
 * inside a mask's nested sourceState text when its source is a shape.
 */
package shape;

public abstract class LegacyShapeConverter {
    /**
     * Returns true only when it rewrote shapeType; any other value, including a missing key,
     * leaves the store untouched. The type argument is not read.
     */
    private static boolean convertRibbon(String type, SettingsStore store) {
        String shapeType = store.getString("shapeType", "");
        if ("Ribbon".equals(shapeType)) {
            shapeType = "HexagonConcave";
        } else {
            shapeType = null;
        }
        if (shapeType != null) {
            store.putString("shapeType", shapeType);
            return true;
        }
        return false;
    }

    public static void convertState(String type, SettingsStore store) {
        if ("shape".equals(type)) {
            convertRibbon(type, store);
        } else if ("bitmap".equals(type)) {
            String shapeState = store.getString("shapeState", "");
            SettingsStore st = new SettingsStore();
            st.load(shapeState);
            // Nested text is written back only after a rewrite, so stores without Ribbon keep
            // their original text.
            if (convertRibbon(type, st)) {
                store.putString("shapeState", st.toText());
            }
        } else if ("mask".equals(type)) {
            String stype = store.getString("sourceType", null);
            String sstate = store.getString("sourceState", null);
            if (stype != null && sstate != null && "shape".equals(stype)) {
                SettingsStore st = new SettingsStore();
                st.load(sstate);
                if (convertRibbon(type, st)) {
                    store.putString("sourceState", st.toText());
                }
            }
        }
    }
}
