/*
 * Tracks a layout level from 0 to 2 that the user picks, kept separately for premium and
 * non-premium mode through AppSettings. savedLevels caches each mode's level, with -1 meaning not
 * yet loaded. getLevel loads a level lazily and records the current mode, which updateButton reads
 * afterwards. showPicker offers three icon buttons, and choosing a different level saves it and
 * asks the TabbedContentLayout to refresh.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import app.activity2.Premium;
import app.dialog.AppSettings;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

public final class ModeSwitch {

    /**
     * Index 0 holds the non-premium level and index 1 the premium level.
     */
    private final int[] savedLevels = {-1, -1};
    private final Context context;
    private final TabbedContentLayout listener;
    /**
     * Updated by getLevel and setLevel. updateButton relies on the getLevel call it makes just
     * before reading this.
     */
    private int mode = 0;

    public ModeSwitch(Context context, TabbedContentLayout listener) {
        this.context = context;
        this.listener = listener;
    }

    private int getModeIndex() {
        return Premium.isPremium(context) ? 1 : 0;
    }

    public int getLevel() {
        mode = getModeIndex();
        if (savedLevels[mode] < 0) {
            // Loaded from AppSettings only the first time, with mode > 0 selecting the premium
            // setting.
            savedLevels[mode] = AppSettings.getPanelPosition(mode > 0);
        }
        return savedLevels[mode];
    }

    public boolean isDefault() {
        return getLevel() == 0;
    }

    /**
     * Compares against the cache without loading it first. If the cache still holds -1, any level
     * from 0 to 2 counts as a change and is saved. Returns true only when the stored level
     * changed.
     */
    public boolean setLevel(int level) {
        int idx = getModeIndex();
        int current = savedLevels[idx];
        mode = idx;
        if (level != current) {
            savedLevels[idx] = level;
            AppSettings.setPanelPosition(idx > 0, level);
            return true;
        }
        return false;
    }

    public void showPicker(View anchor) {
        QuickActionPopup popup = new QuickActionPopup(context);
        int currentLevel = getLevel();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int[] levels = {0, 1, 2};
        int[] drawables = {DrawableIds.ICON_LEVEL_0, DrawableIds.ICON_LEVEL_1, DrawableIds.ICON_LEVEL_2};
        int minWidth = ResourceUtils.dimenPx(context, 120);
        ColorStateList tint = ResourceUtils.tintList(context);

        for (int i = 0; i < levels.length; i++) {
            int level = levels[i];
            AppCompatImageButton btn = ViewUtils.createSpinner(context);
            btn.setMinimumWidth(minWidth);
            btn.setImageDrawable(ResourceUtils.tintedDrawable(context, drawables[i], tint));
            // Highlights the button matching the current level.
            btn.setSelected(level == currentLevel);
            btn.setOnClickListener(v -> {
                // The popup is closed first. The layout is refreshed only when setLevel reports an
                // actual change.
                popup.dismiss();
                if (setLevel(level)) {
                    listener.refreshLayoutMode();
                }
            });
            content.addView(btn, buttonParams);
        }

        popup.setContentView(content);
        popup.showQuickAt(anchor, 1, 9);
    }

    public void updateButton(Button button) {
        int level = getLevel();
        int iconRes;
        // Any level other than 1 or 2, including an unexpected stored value, shows the level-0
        // icon.
        if (level == 2) {
            iconRes = DrawableIds.ICON_LEVEL_2;
        } else if (level == 1) {
            iconRes = DrawableIds.ICON_LEVEL_1;
        } else {
            iconRes = DrawableIds.ICON_LEVEL_0;
        }

        // In premium mode a bullet is shown as text beside the icon, with padding between them.
        // Otherwise the text and padding are cleared.
        if (mode > 0) {
            button.setText("\u2022");
            button.setCompoundDrawablePadding(ResourceUtils.dimenPx(context, 4));
        } else {
            button.setText("");
            button.setCompoundDrawablePadding(0);
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ResourceUtils.drawable(context, iconRes), null, null, null);

        // The button is shown only on large tablets and is removed from layout elsewhere.
        int visibility = DeviceTypes.isLargeTablet(context) ? View.VISIBLE : View.GONE;
        button.setVisibility(visibility);
    }
}
