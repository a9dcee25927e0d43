/*
 * Builds the About header in code as a vertical, centred layout of three children: a 96 dp square
 * icon scaled to fit, the app name in bold 24 sp with 8 dp above it, and the version line. Only
 * the version is looked up from the package manager, through getVersionName.
 */
package app.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.widget.ViewUtils;
import log.Log2;
import pkg.PackageQueries;
import res.ImageIds;
import util.ResourceUtils;

/**
 * The head of the About screen: the app icon, the app's name in the current language and the
 * installed version, centred one below the other. The whole view is one click target.
 */
public class AboutLogoView extends LinearLayout {

    public AboutLogoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The layout takes the taps itself, so one click listener set on it covers the icon and
        // both text lines.
        setClickable(true);

        int iconSize = ResourceUtils.dpToPx(context, 96);
        ImageView iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageDrawable(ResourceUtils.getDrawable(context, ImageIds.appIcon));
        addView(iconView, new LayoutParams(iconSize, iconSize));

        TextView nameView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL);
        nameView.setText(ResourceUtils.getString(context, 1));
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = ResourceUtils.dpToPx(context, 8);
        addView(nameView, nameParams);

        TextView versionView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL);
        versionView.setText(getVersionName(context));
        addView(versionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The version name of the installed package, "" when the package manager cannot tell.
     */
    private static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package details; only versionName is read.
            PackageInfo info = PackageQueries.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            Log2.error(e);
            return "";
        }
    }
}
