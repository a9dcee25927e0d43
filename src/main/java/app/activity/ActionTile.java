/*
 * Builds one launcher tile in code: a padded vertical layout with the item background, a tinted
 * icon and a label of at most two lines. The constructor adds both children before calling
 * refresh, which needs both fields set. refresh can run again later, since each call replaces the
 * icon's layout params and the text size.
 */
package app.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.DeviceInfo;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * One tile of a launcher grid: an icon above its label. The tile's tag is its action number, which
 * the click listener reads. refresh sizes icon and label for the current screen size class.
 */
public class ActionTile extends LinearLayout {

    private final ImageView iconView;
    private final TextView labelView;

    public ActionTile(Context context, int iconRes, String label) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(DrawableIds.itemBackground);
        int padding = ResourceUtils.dp(context, 8);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Duplicating the parent's state passes the tile's pressed or selected state on to the
        // icon and label drawables.
        iconView.setDuplicateParentStateEnabled(true);
        Drawable icon = ResourceUtils.getTintedIcon(context, iconRes, ResourceUtils.getIconTint(context));
        iconView.setImageDrawable(icon);
        addView(iconView);

        labelView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
        labelView.setText(label);
        labelView.setMaxLines(2);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setDuplicateParentStateEnabled(true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = ResourceUtils.dp(context, 4);
        addView(labelView, labelParams);

        refresh();
    }

    public static ActionTile createTile(Context context, int iconRes, String label, int tag,
            View.OnClickListener listener) {
        ActionTile tile = new ActionTile(context, iconRes, label);
        tile.setTag(tag);
        // The label doubles as the content description, so screen readers announce the tile by its
        // name.
        tile.setContentDescription(label);
        tile.setOnClickListener(listener);
        return tile;
    }

    /**
     * Large screens get bigger icons and text.
     */
    public void refresh() {
        Context context = getContext();
        // Size classes are ordered, so >= LARGE takes both large and xlarge screens.
        boolean large = DeviceInfo.getScreenSizeClass(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // New params each call replace whatever size was set before, 48 dp normally and 64 dp on
        // large screens.
        int iconSize = ResourceUtils.dp(context, large ? 64 : 48);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        ViewUtils.setTextSizePx(labelView, ResourceUtils.spToPx(context, large ? 18 : 14));
    }
}
