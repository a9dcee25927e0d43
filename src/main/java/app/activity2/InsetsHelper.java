/*
 * Handles edge-to-edge insets on Android 13 and later. On Android 13 and 14, activity and dialog
 * windows stop fitting the decor to system windows. Content views are wrapped in a
 * DrawnFrameLayout, and an insets listener turns system-bar and display-cutout insets into view
 * padding. How that padding is derived depends on the static sharedMode. Each helper instance
 * remembers the mode it last applied, and reapplyInsetsIfChanged, called from
 * BaseActivity.onResume, asks for a new insets pass when the two differ. InsetsScrim keeps the
 * insets chosen on each pass and paints over the side insets.
 */
package app.activity2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import lib.widget.DrawnFrameLayout;
import util.ResourceUtils;

public class InsetsHelper {

    /**
     * The insets listener fills in the insets on every pass. draw paints only the left and right
     * strips in black, then resets the paint to the theme's colorPrimaryDark.
     */
    public static class InsetsScrim {

        private final boolean drawEnabled = false;
        private final int scrimColor;
        private final int blackColor;

        private final Paint paint;
        private final Rect insets = new Rect(0, 0, 0, 0);

        public InsetsScrim(Context context) {
            scrimColor = ResourceUtils.getThemeColor(context, android.R.attr.colorPrimaryDark);
            blackColor = 0xFF000000;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(scrimColor);
        }

        public void draw(View view, Canvas canvas) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            view.getPaddingTop();
            // Side strips span the full view height; top and bottom insets are not painted here.
            if (insets.left > 0 || insets.right > 0) {
                paint.setColor(blackColor);
                if (insets.left > 0) {
                    canvas.drawRect(0, 0, insets.left, viewHeight, paint);
                }
                if (insets.right > 0) {
                    canvas.drawRect(viewWidth - insets.right, 0, viewWidth, viewHeight, paint);
                }
                paint.setColor(scrimColor);
            }
        }

        public void setInsets(int left, int top, int right, int bottom) {
            insets.set(left, top, right, bottom);
        }

    }

    /**
     * True on Android 13, API 33, and later.
     */
    public static final boolean insetsApiAvailable =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    /**
     * True only on API 33 and 34; from Android 15 on, setDecorFitsSystemWindows is not called.
     */
    public static final boolean decorFitNeeded =
            insetsApiAvailable && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM;

    private static int sharedMode = 0;

    /**
     * Takes sharedMode when the helper is constructed; reapplyInsetsIfChanged compares it against
     * the current sharedMode.
     */
    private int appliedMode = sharedMode;

    /**
     * Any exception from the window call is logged rather than thrown; the Dialog overload below
     * follows the same rules.
     */
    public static void disableFitSystemWindows(Activity activity) {
        if (decorFitNeeded) {
            try {
                activity.getWindow().setDecorFitsSystemWindows(false);
            } catch (Exception exception) {
                log.Log2.error(exception);
            }
        }
    }

    public static void disableFitSystemWindows(Dialog dialog) {
        if (decorFitNeeded) {
            try {
                dialog.getWindow().setDecorFitsSystemWindows(false);
            } catch (Exception exception) {
                log.Log2.error(exception);
            }
        }
    }

    /**
     * Padding is derived from the current sharedMode, and the scrim insets are set to match the
     * padding.
     */
    private static WindowInsets applyInsets(
            InsetsScrim scrim, View view, WindowInsets windowInsets) {
        int paddingLeft, paddingTop, paddingRight, paddingBottom;
        Context context = view.getContext();
        Insets systemInsets = windowInsets.getInsets(WindowInsets.Type.systemBars());
        Insets cutoutInsets = windowInsets.getInsets(WindowInsets.Type.displayCutout());
        // Mode 2 pads for the system bars only, ignores cutouts and clears the scrim insets.
        if (sharedMode == 2) {
            paddingLeft = systemInsets.left;
            paddingTop = systemInsets.top;
            paddingRight = systemInsets.right;
            paddingBottom = systemInsets.bottom;
            scrim.setInsets(0, 0, 0, 0);
        } else if (sharedMode == 1) {
            paddingLeft = systemInsets.left;
            paddingTop = Math.max(systemInsets.top, cutoutInsets.top);
            paddingRight = systemInsets.right;
            paddingBottom = Math.max(systemInsets.bottom, cutoutInsets.bottom);
            scrim.setInsets(0, cutoutInsets.top, 0, cutoutInsets.bottom);
        } else {
            // Any other mode takes the larger of the bar inset and the cutout inset on each side.
            Insets insets = Insets.max(systemInsets, cutoutInsets);
            paddingLeft = insets.left;
            paddingTop = insets.top;
            paddingRight = insets.right;
            paddingBottom = insets.bottom;
            // A side whose padding comes from the cutout gets 4dp more. A cutout left of 80px with
            // a bar left of 0 pads 80px plus 4dp, while a bar of 100px over a cutout of 80px stays
            // at 100px.
            if (paddingLeft > 0 && paddingLeft == cutoutInsets.left) {
                paddingLeft += ResourceUtils.dpToPx(context, 4);
            }
            if (paddingRight > 0 && paddingRight == cutoutInsets.right) {
                paddingRight += ResourceUtils.dpToPx(context, 4);
            }
            scrim.setInsets(
                    cutoutInsets.left, cutoutInsets.top, cutoutInsets.right, cutoutInsets.bottom);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Returning CONSUMED keeps the insets from reaching child views, so this padding is all
        // the inset handling below this view.
        return WindowInsets.CONSUMED;
    }

    /**
     * Below Android 13 no listener is set and null is returned, so callers must allow for a null
     * scrim.
     */
    public static InsetsScrim attachInsetsScrim(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            view.setWillNotDraw(true);
            InsetsScrim scrim = new InsetsScrim(view.getContext());
            view.setOnApplyWindowInsetsListener((v, insets) -> applyInsets(scrim, v, insets));
            return scrim;
        }
        return null;
    }

    /**
     * On Android 13 and later, the window is fitted on all four sides to both system bars and
     * display cutouts.
     */
    public static void configureInsetsFit(WindowManager.LayoutParams layoutParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            layoutParams.setFitInsetsSides(WindowInsets.Side.all());
            layoutParams.setFitInsetsTypes(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        }
    }

    /**
     * Below Android 13 the view is returned unwrapped; otherwise it fills a new DrawnFrameLayout,
     * which is returned in its place.
     */
    public static View wrapWithInsetsLayout(View contentView) {
        if (insetsApiAvailable) {
            DrawnFrameLayout layout = new DrawnFrameLayout(contentView.getContext());
            layout.addView(
                    contentView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            return layout;
        }
        return contentView;
    }

    /**
     * Acts only when the mode changed since this helper last applied it. The stored mode is
     * updated even below Android 13, where no insets request is made.
     */
    public void reapplyInsetsIfChanged(Activity activity) {
        if (appliedMode != sharedMode) {
            appliedMode = sharedMode;
            if (insetsApiAvailable) {
                log.Log2.info(activity, "requestApplyInsetsIfChanged: activity=" + activity);
                try {
                    activity.getWindow().getDecorView().requestApplyInsets();
                } catch (Exception exception) {
                    log.Log2.error(exception);
                }
            }
        }
    }

}
