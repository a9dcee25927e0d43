/*
 * Shows Material snackbars for a context by finding its ActivityHost and building the snackbar
 * inside a Runnable passed to the host's postWhenAttached. The three public methods differ only in
 * whether the message comes from a string resource and whether an action is attached. When no host
 * or no coordinator layout is found, a warning is logged and nothing is shown.
 */
package lib.widget;

import android.content.Context;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.activity2.ActivityHost;
import com.google.android.material.snackbar.Snackbar;
import log.Log2;
import util.ResourceUtils;

public abstract class SnackbarHelper {
	private static void show(final Context context, final CharSequence message, final int duration, final CharSequence actionText, final View.OnClickListener actionListener) {
		final ActivityHost host = ActivityHost.findHost(context);
		if (host != null) {
			host.postWhenAttached(new Runnable() {
				@Override
				public void run() {
					// The layout and content view are read inside the Runnable, so their state
					// when it runs is used.
					CoordinatorLayout layout = host.getCoordinatorLayout();
					if (layout != null) {
						Snackbar s = Snackbar.make(layout, message, duration);
						View contentView = host.getContentView();
						// A GONE view cannot serve as an anchor, so the snackbar is anchored only
						// to a visible content view.
						if (contentView != null && contentView.getVisibility() != View.GONE) {
							s.setAnchorView(contentView);
						}
						// An action is added only when it has text; the listener is passed as
						// given.
						if (actionText != null) {
							s.setAction(actionText, actionListener);
						}
						// Stops the snackbar from adding the bottom gesture inset to its own
						// margin.
						s.setGestureInsetBottomIgnored(true);
						s.show();
					} else {
						Log2.warn("LSnackbar", "show: coordinatorLayout == null");
					}
				}
			});
		} else {
			Log2.warn("LSnackbar", "show: messageInterface == null");
		}
	}

	public static void showResource(Context context, int resId, int duration) {
		show(context, ResourceUtils.getString(context, resId), duration, null, null);
	}

	public static void showResourceWithAction(Context context, int resId, int duration, CharSequence actionText, View.OnClickListener actionClickListener) {
		show(context, ResourceUtils.getString(context, resId), duration, actionText, actionClickListener);
	}

	public static void showText(Context context, CharSequence text, int duration) {
		show(context, text, duration, null, null);
	}
}
