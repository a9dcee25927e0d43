/*
 * Maps scale mode codes 0 fit, 1 fill and 2 stretch to names, labels and ImageView scale types.
 * Most lookups fall back to fill (1) for an unknown value; parseModeOrDefault lets the caller
 * choose the fallback.
 */
package app.pdf;

import android.content.Context;
import android.widget.ImageView;
import java.util.Locale;
import util.ResourceUtils;

public abstract class ScaleModes {
    public static int normalize(int position) {
        if (position != 0 && position != 1 && position != 2) {
            return 1;
        } else {
            return position;
        }
    }

    /**
     * Fit becomes FIT_CENTER and stretch FIT_XY; fill or any other value becomes CENTER_CROP.
     */
    public static ImageView.ScaleType getScaleType(int position) {
        return position == 0
                ? ImageView.ScaleType.FIT_CENTER
                : (position == 2 ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
    }

    public static ImageView.ScaleType getScaleTypeFromName(String name) {
        return getScaleType(parseMode(name));
    }

    public static int parseMode(String name) {
        return parseModeOrDefault(name, 1);
    }

    /**
     * Matches fit, stretch and fill case-insensitively, so Stretch gives 2. A null or any other
     * name gives def.
     */
    public static int parseModeOrDefault(String name, int def) {
        if (name != null) {
            name = name.toLowerCase(Locale.US);
        }

        return "fit".equals(name) ? 0 : ("stretch".equals(name) ? 2 : ("fill".equals(name) ? 1 : def));
    }

    public static String modeName(int position) {
        return position == 0 ? "fit" : (position == 2 ? "stretch" : "fill");
    }

    /**
     * Chooses one of three string resources by mode; unknown values share the resource used for 1.
     */
    public static String getLabel(Context context, int position) {
        return position == 0
                ? ResourceUtils.getString(context, 132)
                : (position == 2 ? ResourceUtils.getString(context, 134) : ResourceUtils.getString(context, 133));
    }
}
