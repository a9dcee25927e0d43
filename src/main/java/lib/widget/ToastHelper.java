/*
 * Shows short messages as a snackbar view inside the host activity's root coordinator layout, with
 * overloads for string resources, plain text and an anchor view with offsets. A duration of zero
 * or less is derived from the text length. If no host or coordinator is found, the message is only
 * logged.
 */
package lib.widget;

import android.content.Context;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.activity2.ActivityHost;
import log.Log2;
import util.ResourceUtils;

public abstract class ToastHelper {
    /**
     * Positive durations pass through unchanged; otherwise text length is clamped to 40..120 and
     * mapped linearly onto 2000..3500 ms. E.g. 80 chars: 40*1500/8000 = 7, times 100 gives 700, so
     * 2700 ms; 40 or fewer give 2000, 120 or more give 3500. Text must be non-null in that case.
     */
    private static int computeDuration(CharSequence text, int duration) {
        if (duration <= 0) {
            final int minLen = 40;
            final int maxLen = 120;
            final int minDur = 2000;
            final int maxDur = 3500;
            int len = Math.min(Math.max(text.length(), minLen), maxLen);
            // Rounded down to whole 100 ms steps
            int delta = (len - minLen) * (maxDur - minDur) / ((maxLen - minLen) * 100) * 100;
            duration = minDur + delta;
        }
        return duration;
    }

    private static void showInternal(Context context, final CharSequence text, final int duration, final View anchorView, final int offsetX, final int offsetY) {
        final ActivityHost host = ActivityHost.findHost(context);
        if (host != null) {
            // The coordinator is looked up and the duration computed when the Runnable runs, not
            // at call time.
            host.postWhenAttached(new Runnable() {
                @Override
                public void run() {
                    CoordinatorLayout layout = host.getRootCoordinator();
                    if (layout != null) {
                        SnackbarView.obtain(layout).show(text, computeDuration(text, duration), anchorView, offsetX, offsetY);
                    } else {
                        Log2.logWithTag("LToast", "show: coordinatorLayout == null");
                    }
                }
            });
        } else {
            Log2.logWithTag("LToast", "show: messageInterface == null");
        }
    }

    public static void showResource(Context context, int resId, int duration) {
        // The string is resolved now, with the caller's context.
        showInternal(context, ResourceUtils.getString(context, resId), duration, null, 0, 0);
    }

    public static void showResourceWithView(Context context, int resId, int duration, View anchorView, int offsetX, int offsetY) {
        showInternal(context, ResourceUtils.getString(context, resId), duration, anchorView, offsetX, offsetY);
    }

    public static void showMessage(Context context, CharSequence text, int duration) {
        showInternal(context, text, duration, null, 0, 0);
    }

    public static void showMessageWithView(Context context, String text, int duration, View anchorView, int offsetX, int offsetY) {
        showInternal(context, text, duration, anchorView, offsetX, offsetY);
    }

    // The methods above under the other names screens call them by.

    public static void show(Context context, int resId, int duration) {
        showResource(context, resId, duration);
    }

    public static void show(Context context, String text, int duration, View anchorView, int offsetX, int offsetY) {
        showMessageWithView(context, text, duration, anchorView, offsetX, offsetY);
    }
}
