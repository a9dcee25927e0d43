/*
 * Both checks require the activity to be in landscape, so portrait always gives false. A large
 * tablet also needs screen size class 3 or more and a width of at least 800 dp. A small phone
 * needs size class 2 or less and a height below 480 dp.
 */
package app.activity;

import android.content.Context;

import app.activity2.BaseActivity;
import app.media.DeviceInfo;

public abstract class DeviceTypes {

    public static boolean isLargeTablet(Context context) {
        BaseActivity activity = BaseActivity.requireActivity(context);
        return activity.isLandscape() &&
                DeviceInfo.getScreenSizeClass(context) >= 3 &&
                DeviceInfo.getScreenWidthDp(context) >= 800;
    }

    public static boolean isSmallPhone(Context context) {
        BaseActivity activity = BaseActivity.requireActivity(context);
        return activity.isLandscape() &&
                DeviceInfo.getScreenSizeClass(context) <= 2 &&
                DeviceInfo.getScreenHeightDp(context) < 480;
    }
}
