/*
 * Finds an activity by walking ContextWrapper base contexts, and reports pro access by asking the
 * BaseActivity it finds.
 */
package app.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Finds the activity behind a context, and tells whether the user has pro access. Pro access is
 * what the activity's LifecycleDelegate answers (BaseActivity.handleBackPressed, the same check as
 * AdUtils.hasProAccess); without an activity there is none.
 */
public abstract class Premium {

    /**
     * Walks the ContextWrapper chain to the first context of the given type, or null.
     */
    public static <T> T findContext(Context context, Class<T> type) {
        // Example: a ContextThemeWrapper around an Activity fails the type check, so its base
        // context is checked next and the Activity is returned; a null context returns null at
        // once.
        while (context != null) {
            if (type.isInstance(context)) {
                return type.cast(context);
            }
            // A context that is not a wrapper has no base to follow, so the search ends here.
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static <T> T findActivity(Context context, Class<T> type) {
        return findContext(context, type);
    }

    public static Activity findActivity(Context context) {
        return findContext(context, Activity.class);
    }

    public static boolean isPremium(Context context) {
        BaseActivity activity = BaseActivity.findActivity(context);
        // Without a BaseActivity in the chain, as for the application context, the answer is
        // false.
        return activity != null && activity.handleBackPressed();
    }

    public static boolean isEnabled(Context context) {
        // Gives the same answer as isPremium.
        return isPremium(context);
    }
}
