/*
 * Supplies the two app-wide entries, settings and about, as NamedEntry rows with icon and
 * translated label, and handles a pick of either by starting the matching activity. A screen
 * passes its own option id to leave itself out of the list.
 */
package app.activity;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import app.activity2.BaseActivity;
import app.activity2.NamedEntry;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * The app-wide options offered by the screens' menus and the home drawer, and what picking one
 * does.
 */
public abstract class ActivityHelper {

    public static final int OPTION_SETTINGS = 106;
    public static final int OPTION_ABOUT = 107;

    /** String ids: settings, about. */
    private static final int LABEL_SETTINGS = 717;
    private static final int LABEL_ABOUT = 757;

    /**
     * The options, for BaseActivity.getRequiredPermissions.
     */
    public static List<NamedEntry> getRequiredPermissions(BaseActivity activity) {
        // 0 matches neither option id, so both entries are returned.
        return getRequiredPermissions(activity, 0);
    }

    /**
     * The options without the one of the given id (a screen leaves out itself).
     */
    public static List<NamedEntry> getRequiredPermissions(BaseActivity activity, int excludedId) {
        // Settings always comes before about when both are present.
        List<NamedEntry> options = new ArrayList<>();
        if (excludedId != OPTION_SETTINGS) {
            options.add(new NamedEntry(OPTION_SETTINGS, DrawableIds.ic_settings,
                    ResourceUtils.getString(activity, LABEL_SETTINGS)));
        }
        if (excludedId != OPTION_ABOUT) {
            options.add(new NamedEntry(OPTION_ABOUT, DrawableIds.ic_info,
                    ResourceUtils.getString(activity, LABEL_ABOUT)));
        }
        return options;
    }

    /**
     * Runs the option, for BaseActivity.isSupportedRequest; false for an id that is not one of
     * them.
     */
    public static boolean isSupportedRequest(BaseActivity activity, int id) {
        if (id == OPTION_SETTINGS) {
            // Started from the calling activity, so the new screen opens in that activity's task.
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            return true;
        }
        if (id == OPTION_ABOUT) {
            activity.startActivity(new Intent(activity, AboutActivity.class));
            return true;
        }
        // false tells the caller the id is not one of these two; nothing is started.
        return false;
    }
}
