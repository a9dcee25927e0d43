/*
 * Static helpers for Android views, grouped around a few jobs: reading minimum sizes from the
 * theme, mapping view positions into the activity's window area after system-bar insets, handling
 * the soft keyboard and IME options, and scrolling RecyclerViews once layout has run. Widget
 * factories build text views, buttons, edit texts and lists, resolving relative START/END gravity
 * to LEFT/RIGHT and adding IME flags as they go. Two nested listeners hold per-view state: one
 * repeats clicks while a view is held down, and one shows the full text as a tooltip while a view
 * is narrower than its natural width. Many framework calls are wrapped so that failures are logged
 * through Log2 instead of thrown. The last block of methods only forwards to the ones above under
 * other names.
 */
package lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import app.activity2.BaseActivity;
import app.activity2.Premium;
import services.Analytics;
import services.CrashReporter;
import log.Log2;
import com.google.android.material.switchmaterial.SwitchMaterial;
import app.recycler.FastScroller;
import res.AttrIds;
import res.StyleIds;
import res.ViewIds;
import app.storage.MainThread;
import util.ResourceUtils;

/**
 * Declared abstract so it is not instantiated; every member shown is static or a nested helper
 * class.
 */
public abstract class ViewUtils {

    // no extract UI and no fullscreen editing for the soft keyboard
    private static final int TEXT_MODE_FLAGS =
            EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;

    public static int getTwoDp(Context context) {
        // The pixel value depends on the context's display density and on ResourceUtils rounding;
        // getMargin returns the same value.
        return ResourceUtils.dpToPx(context, 2);
    }

    public static void restrictWebSettings(WebView webView) {
        final WebSettings settings = webView.getSettings();
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setGeolocationEnabled(false);
    }

    public static int getMinWidth(Context context) {
        // Stays 0 if the style lookup throws, so the 40 dp floor below is the fallback.
        int minWidth = 0;

        TypedArray typedArray = null;
        try {
            // Reads android:minWidth from StyleIds.DEFAULT_STYLE as resolved through this
            // context's theme, not from any view.
            typedArray = context.getTheme().obtainStyledAttributes(StyleIds.DEFAULT_STYLE, new int[]{android.R.attr.minWidth});
            minWidth = typedArray.getDimensionPixelSize(0, 0);
        } catch (Throwable e) {
            Log2.logException(e);
        } finally {
            // Recycling in finally returns the pooled TypedArray even when reading the dimension
            // threw; a null check covers the case where obtaining it failed.
            if (typedArray != null) {
                typedArray.recycle();
            }
        }

        // Floors the result at 40 dp; for example, with a style value of 60 px and 40 dp equal to
        // 80 px, 80 is returned.
        return Math.max(minWidth, ResourceUtils.dpToPx(context, 40));
    }

    /**
     * Mirrors getMinWidth for android:minHeight, with the same 40 dp floor and the same logged
     * fallback to 0 before the floor; getTouchTargetSize and toolbarHeight both return this value.
     */
    public static int getMinHeight(Context context) {
        int minHeight = 0;

        TypedArray typedArray = null;
        try {
            typedArray = context.getTheme().obtainStyledAttributes(StyleIds.DEFAULT_STYLE, new int[]{android.R.attr.minHeight});
            minHeight = typedArray.getDimensionPixelSize(0, 0);
        } catch (Throwable e) {
            Log2.logException(e);
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }

        return Math.max(minHeight, ResourceUtils.dpToPx(context, 40));
    }

    @Nullable
    public static Rect getRectInGroup(ViewGroup parent, View descendant) {
        Rect rect = new Rect();
        // A fresh Rect on each call; null means the descendant could not be mapped into the
        // parent.
        return computeRectInGroup(parent, descendant, rect) ? rect : null;
    }

    /**
     * Fills outRect with the descendant's bounds as seen by its parent, mapping them up the
     * hierarchy. Returns false when mapping throws, for example when the view is not inside
     * parent; outRect must not be trusted then.
     */
    public static boolean computeRectInGroup(ViewGroup parent, View descendant, Rect outRect) {
        int scrollX = descendant.getScrollX();
        int scrollY = descendant.getScrollY();
        // The starting rect is the descendant's visible area in its own scrolled coordinates,
        // which the offset call then converts.
        outRect.set(scrollX, scrollY, scrollX + descendant.getWidth(), scrollY + descendant.getHeight());

        try {
            parent.offsetDescendantRectToMyCoords(descendant, outRect);
            return true;
        } catch (Exception e) {
            Log2.logException(e);
            return false;
        }
    }

    /**
     * Writes into offset the view's screen position relative to the top-left of the activity
     * window's area inside system bars (and, on API 30+, the display cutout). Example: decor at
     * (0,0), top inset 60, view on screen at (20,200) gives offset (20,140). offset needs at least
     * two slots and is used as scratch. Returns false, leaving offset and the rect untouched, when
     * no Activity is found behind the view's context.
     */
    public static boolean computeOffsetInMainView(View view, int[] offset, @Nullable Rect outWorkingRect) {
        View mainView = findActivityDecorView(view.getContext());
        if (mainView == null) {
            Log2.warn(ViewUtils.class, "Cannot find main app view from view: " + view);
            return false;
        }

        // The decor position is copied to locals because the same array is overwritten by the
        // view's own position below.
        mainView.getLocationOnScreen(offset);
        int mainViewLeft = offset[0];
        int mainViewTop = offset[1];

        // the working rect is in the main view's own coordinates
        int mainViewRight = mainView.getWidth();
        // Width and height rather than screen coordinates, so the working rect comes out relative
        // to the decor view's own origin.
        int mainViewBottom = mainView.getHeight();

        int leftMargin = 0;
        int topMargin = 0;
        int rightMargin = 0;
        int bottomMargin = 0;

        // Insets are null when the decor view is not attached; all margins then stay 0 and the
        // offset is measured from the decor view's edge.
        WindowInsets windowInsets = mainView.getRootWindowInsets();
        if (windowInsets != null) {
            // API 30+ asks for typed insets covering system bars plus the display cutout; older
            // releases fall back to the system-window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets navBarInsets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                leftMargin = navBarInsets.left;
                topMargin = navBarInsets.top;
                rightMargin = navBarInsets.right;
                bottomMargin = navBarInsets.bottom;
            } else {
                leftMargin = windowInsets.getSystemWindowInsetLeft();
                topMargin = windowInsets.getSystemWindowInsetTop();
                rightMargin = windowInsets.getSystemWindowInsetRight();
                bottomMargin = windowInsets.getSystemWindowInsetBottom();
            }
        }

        view.getLocationOnScreen(offset);
        int viewOffsetX = offset[0];
        int viewOffsetY = offset[1];

        // Subtracting the left and top insets puts (0,0) at the first usable pixel instead of
        // under the status or navigation bar.
        offset[0] = viewOffsetX - (mainViewLeft + leftMargin);
        offset[1] = viewOffsetY - (mainViewTop + topMargin);

        if (outWorkingRect != null) {
            // Example: a 1080x2400 decor with top inset 60 and bottom inset 120 gives a working
            // rect of (0,60,1080,2280).
            outWorkingRect.left = leftMargin;
            outWorkingRect.right = mainViewRight - rightMargin;
            outWorkingRect.top = topMargin;
            outWorkingRect.bottom = mainViewBottom - bottomMargin;
        }

        return true;
    }

    @Nullable
    private static View findActivityDecorView(Context context) {
        try {
            // Activity is itself a ContextWrapper, so the loop always reaches the instanceof
            // Activity test for it.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    Window window = ((Activity)context).getWindow();
                    return window.getDecorView();
                }
                context = ((ContextWrapper)context).getBaseContext();
            }
        } catch (Exception e) {
            Log2.logException(e);
        }

        return null;
    }

    /**
     * @return when the measure spec mode is {@link android.view.View.MeasureSpec#EXACTLY}, the
     * measure spec size as is; in the case of {@link android.view.View.MeasureSpec#AT_MOST},
     * the minimum of defaultSize and the measure spec size; otherwise defaultSize.
     */
    public static int resolveMeasuredSize(int defaultSize, int measureSpec) {
        // Example: defaultSize 300 with AT_MOST 200 gives 200, with EXACTLY 500 gives 500, and
        // with UNSPECIFIED gives 300.
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);

        if (mode == View.MeasureSpec.AT_MOST) {
            return Math.min(defaultSize, size);
        } else if (mode == View.MeasureSpec.EXACTLY) {
            return size;
        }

        return defaultSize;
    }

    public static String getHitTestImageUrl(WebView webView, boolean showImageDirectLink) {
        // When the flag is false, no hit test is read and null is returned.
        if (showImageDirectLink) {
            WebView.HitTestResult r = webView.getHitTestResult();
            // Only SRC_ANCHOR_TYPE results give a string; every other hit-test type returns null.
            // getNewWindowUrl forwards here.
            if (r.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                return r.getExtra();
            }
        }
        return null;
    }

    public static void hideKeyboard(View view) {
        try {
            Context context = view.getContext();
            // The request uses the view's window token, so it acts on whichever window the view is
            // in; any failure is logged and ignored.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    /**
     * isHardwareAccelerated reports true only once the view is attached to an accelerated window,
     * so a call before attachment changes nothing. All six attach-style aliases below forward
     * here.
     */
    public static void useSoftwareLayerIfAccelerated(View view) {
        boolean isHardwareAccelerated = view.isHardwareAccelerated();
        Log2.debug(view, "onAttachedToWindow: isHardwareAccelerated=" + isHardwareAccelerated);
        if (isHardwareAccelerated) {
            // The software layer makes this view draw through a software bitmap; nothing here
            // switches the layer back.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Nullable
    public static View removeFromParent(@Nullable View view) {
        // A null input is passed straight back, so callers can chain this without checking first.
        if (view == null) {
            return null;
        }

        ViewParent viewParent = view.getParent();
        // Views whose parent is not a ViewGroup, or that have no parent, are returned unchanged.
        if (viewParent instanceof ViewGroup) {
            try {
                ((ViewGroup)viewParent).removeView(view);
            } catch (Exception e) {
                Log2.logException(e);
            }
        }

        // Returns the same view so it can be added to a new parent at once.
        return view;
    }

    public static void requestFocusSafely(View view) {
        try {
            // A null view is ignored; exceptions from requestFocus are logged along with a debug
            // line.
            if (view != null) {
                view.requestFocus();
            }
        } catch (Exception e) {
            Log2.logException(e);
            Log2.debug(ViewUtils.class, "Exception @ requestFocus()");
        }
    }

    public static void setImeAction(EditText editText, int action) {
        int options = editText.getImeOptions();
        // The low 8 bits of imeOptions hold the action, and the higher bits hold flags. Example:
        // options 0x12000006 with action 3 give 0x12000003, so the flags survive.
        options = (options & ~0xff) | (action & 0xff);
        editText.setImeOptions(options);
    }

    public static void setImeOptionFlag(EditText editText, int flag, boolean set) {
        int options = editText.getImeOptions();
        // The flag may hold several bits; with TEXT_MODE_FLAGS, both no-extract-UI and
        // no-fullscreen are set or cleared together.
        editText.setImeOptions(set ? (options | flag) : (options & ~flag));
    }

    public static void moveCursorToEnd(EditText editText) {
        try {
            // Places a collapsed selection after the last character; exceptions are swallowed so a
            // failed move leaves the cursor where it was.
            editText.setSelection(editText.length());
        } catch (Exception e) {
            // ignore
        }
    }

    public static void moveCursorToEndDeferred(final EditText editText) {
        // Posting runs the move on the UI thread after work already in the view's queue. The four
        // input aliases below forward here; refreshInput calls the immediate form.
        editText.post(new Runnable() {
            @Override
            public void run() {
                moveCursorToEnd(editText);
            }
        });
    }

    public static void scrollToPositionCentered(final RecyclerView recyclerView, int position) {
        // Posted so the layout manager's visible positions reflect a finished layout; layout
        // managers that are not LinearLayoutManager are ignored.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                    // This is the span of visible positions, one less than the visible count.
                    // Example: first 10 and last 16 give width 6 and offset 3, so position 40 is
                    // scrolled to 37 at the start edge, leaving 40 near the middle.
                    int width = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();
                    int offset = width / 2;
                    // Keeps the back-step from going negative when the visible-position queries
                    // give an inverted range.
                    int pos = Math.max(offset, 0);

                    // Clamped at 0 so a target near the start just scrolls to the top.
                    linearLayoutManager.scrollToPositionWithOffset(Math.max(position - pos, 0), 0);
                }
            }
        });
    }

    /**
     * Scrolls as little as needed to show position fully. A target before the first fully visible
     * item is put at the start edge, a target past the last one is shifted to the end edge, and a
     * target already fully visible causes no scroll. The layout manager is captured now, so the
     * posted work uses this instance even if it is replaced before the post runs.
     */
    public static void scrollToPositionSmart(final RecyclerView recyclerView, final int position) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    int offset = 0;

                    int firstVisiblePos = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisiblePos = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // NO_POSITION on either side means no item is fully visible, for example
                    // before the first layout or when one item is larger than the viewport.
                    if ((firstVisiblePos != RecyclerView.NO_POSITION) &&
                            (lastVisiblePos != RecyclerView.NO_POSITION)) {

                        if (position < firstVisiblePos) {
                            linearLayoutManager.scrollToPositionWithOffset(position, 0);
                        } else if (position > lastVisiblePos) {
                            // Both views are needed to measure the gaps at each end; if either is
                            // missing, offset stays 0.
                            View firstView = linearLayoutManager.findViewByPosition(firstVisiblePos);
                            View lastView = linearLayoutManager.findViewByPosition(lastVisiblePos);

                            if ((firstView != null) && (lastView != null)) {
                                // The offset is the leading gap before the first fully visible
                                // item plus the trailing gap after the last one. Placing the new
                                // first item that far in pushes the target up against the end
                                // edge.
                                if (linearLayoutManager.getOrientation() == RecyclerView.VERTICAL) {
                                    // A first view lying below the last one means the list is laid
                                    // out in reverse, so the roles of the start and end padding
                                    // swap.
                                    if (firstView.getTop() > lastView.getTop()) {
                                        offset = (linearLayoutManager.getHeight() - linearLayoutManager.getPaddingBottom() - linearLayoutManager.getDecoratedBottom(firstView)) +
                                                (linearLayoutManager.getDecoratedTop(lastView) - linearLayoutManager.getPaddingTop());
                                    } else {
                                        offset = (linearLayoutManager.getDecoratedTop(firstView) - linearLayoutManager.getPaddingTop()) +
                                                (linearLayoutManager.getHeight() - linearLayoutManager.getPaddingBottom() - linearLayoutManager.getDecoratedBottom(lastView));
                                    }
                                } else if (linearLayoutManager.getOrientation() == RecyclerView.HORIZONTAL) {
                                    // Same sum for horizontal lists, using left and right edges;
                                    // first to the right of last means reversed order.
                                    if (firstView.getLeft() > lastView.getLeft()) {
                                        offset = (linearLayoutManager.getWidth() - linearLayoutManager.getPaddingRight() - linearLayoutManager.getDecoratedRight(firstView)) +
                                                (linearLayoutManager.getDecoratedLeft(lastView) - linearLayoutManager.getPaddingLeft());
                                    } else {
                                        offset = (linearLayoutManager.getDecoratedLeft(firstView) - linearLayoutManager.getPaddingLeft()) +
                                                (linearLayoutManager.getWidth() - linearLayoutManager.getPaddingRight() - linearLayoutManager.getDecoratedRight(lastView));
                                    }
                                }
                            }

                            // Shifts the window by as many items as the target lies past the last
                            // one. Example: first 10, last 19 and position 23 give 14, or 16 for a
                            // grid with 3 spans.
                            int scrollTo = firstVisiblePos + (position - lastVisiblePos);
                            if (layoutManager instanceof GridLayoutManager) {
                                int numColumns = ((GridLayoutManager) layoutManager).getSpanCount();
                                // For grids, adds one less than the span count; a single-span grid
                                // gets no change.
                                if (numColumns > 1) {
                                    scrollTo += numColumns - 1;
                                }
                            }
                            linearLayoutManager.scrollToPositionWithOffset(scrollTo, offset);
                        }
                    } else {
                        // With no fully visible item, the target goes straight to the start edge;
                        // offset is still 0 here.
                        linearLayoutManager.scrollToPositionWithOffset(position, offset);
                    }
                }
            });
        }
    }

    public static androidx.appcompat.widget.AppCompatEditText createEditText(Context context) {
        // SafeEditText with the keyboard kept out of extract and fullscreen modes, so the edit
        // stays visible above the keyboard.
        SafeEditText editText = new SafeEditText(context);
        setImeOptionFlag(editText, TEXT_MODE_FLAGS, true);
        return editText;
    }

    public static androidx.appcompat.widget.AppCompatEditText createFixedHeightEditText(Context context) {
        SafeEditText editText = new SafeEditText(context);
        setImeOptionFlag(editText, TEXT_MODE_FLAGS, true);
        // Same as createEditText, plus the fixed-height mode of SafeEditText.
        editText.setFixedHeightEnabled(true);
        return editText;
    }

    public static Chip createChip(Context context) {
        return new Chip(context);
    }

    public static ChipGroup createChipGroup(Context context) {
        return new ChipGroup(context);
    }

    public static void setAutoFitText(View view, CharSequence text) {
        // Does not set text on the view; callers show the text themselves, and this only manages
        // the tooltip that shows it in full.
        FittedTextHelper.apply(view, text);
    }

    /**
     * Resolves relative gravity using ResourceUtils.isRtl on the view's context, not the view's
     * own layout direction.
     */
    public static void setRtlAwareGravity(TextView textView, int gravity) {
        int resolvedGravity;
        // Clearing START|END bits removes every horizontal bit and the relative flag, so only the
        // vertical part is kept. Example: in RTL, START|CENTER_VERTICAL becomes
        // CENTER_VERTICAL|RIGHT.
        int absoluteGravity = gravity & ~(Gravity.START | Gravity.END);
        if (ResourceUtils.isRtl(textView.getContext())) {
            if ((gravity & Gravity.START) == Gravity.START) {
                resolvedGravity = absoluteGravity | Gravity.RIGHT;
            } else if ((gravity & Gravity.END) == Gravity.END) {
                resolvedGravity = absoluteGravity | Gravity.LEFT;
            } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0) {
                resolvedGravity = absoluteGravity | (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
            } else {
                // With no horizontal bits at all, text aligns to the reading start: RIGHT in RTL,
                // LEFT otherwise.
                resolvedGravity = absoluteGravity | Gravity.RIGHT;
            }
        } else {
            if ((gravity & Gravity.START) == Gravity.START) {
                resolvedGravity = absoluteGravity | Gravity.LEFT;
            } else if ((gravity & Gravity.END) == Gravity.END) {
                resolvedGravity = absoluteGravity | Gravity.RIGHT;
            } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0) {
                resolvedGravity = absoluteGravity | (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
            } else {
                resolvedGravity = absoluteGravity | Gravity.LEFT;
            }
        }
        textView.setGravity(resolvedGravity);
    }

    public static void setBreakStrategySafe(TextView textView, int strategy) {
        // 0, 1 and 2 map to simple, high quality and balanced; any other value leaves the current
        // strategy in place.
        if (strategy == 2) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        } else if (strategy == 1) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        } else if (strategy == 0) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }
    }

    public static void setStrikeThrough(TextView textView, boolean isStrikethrough) {
        int start = TextPaint.STRIKE_THRU_TEXT_FLAG;
        if (isStrikethrough) {
            // Only the strike-through bit of the paint flags changes; the other paint flags are
            // kept.
            textView.setPaintFlags(textView.getPaintFlags() | start);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & (~start));
        }
    }

    public static void setUnderline(TextView textView, boolean enableUnderline) {
        int start = TextPaint.UNDERLINE_TEXT_FLAG;
        // Toggles only the underline paint bit; setRaised forwards here.
        if (enableUnderline) {
            textView.setPaintFlags(textView.getPaintFlags() | start);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & (~start));
        }
    }

    public static androidx.appcompat.widget.AppCompatTextView createTextViewWithGravity(Context context, int gravity) {
        androidx.appcompat.widget.AppCompatTextView textView = new androidx.appcompat.widget.AppCompatTextView(context);
        // Gravity goes through the RTL resolution, so START and END never reach the view as
        // relative values.
        setRtlAwareGravity(textView, gravity);
        return textView;
    }

    public static androidx.appcompat.widget.AppCompatTextView createStartAlignedTextView(Context context) {
        androidx.appcompat.widget.AppCompatTextView textView = new androidx.appcompat.widget.AppCompatTextView(context);
        // Adds START to the view's current gravity so the vertical part is kept before resolving.
        setRtlAwareGravity(textView, textView.getGravity() | Gravity.START);
        return textView;
    }

    public static androidx.appcompat.widget.AppCompatTextView createTextView(Context context) {
        return createStartAlignedTextView(context);
    }

    public static androidx.appcompat.widget.AppCompatTextView createTextView(Context context, int gravity) {
        return createTextViewWithGravity(context, gravity);
    }

    public static androidx.appcompat.widget.AppCompatTextView createLabel(Context context) {
        return createStartAlignedTextView(context);
    }

    public static androidx.appcompat.widget.AppCompatTextView createLabel(Context context, int gravity) {
        return createTextViewWithGravity(context, gravity);
    }

    public static void setTextAppearanceSafe(TextView textView, int resId) {
        try {
            // Exceptions from applying the style, such as a missing resource, are logged and the
            // view keeps its previous appearance.
            textView.setTextAppearance(resId);
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    public static TextView createTitleTextView(Context context) {
        androidx.appcompat.widget.AppCompatTextView textView = new androidx.appcompat.widget.AppCompatTextView(context);
        ViewUtils.setTextAppearanceSafe(textView, StyleIds.TEXT_APPEARANCE_TITLE);
        return textView;
    }

    public static TextView createPaddedTextView(Context context) {
        TextView textView = createTitleTextView(context);
        // The bottom padding is half the 4 dp pixel value, rounded down by integer division; for
        // example 9 px sides give a 4 px bottom.
        int dp4 = ResourceUtils.dpToPx(context, 4);
        textView.setPadding(dp4, 0, dp4, dp4 / 2);
        return textView;
    }

    public static androidx.appcompat.widget.AppCompatButton createAppCompatWidget(Context context) {
        return new androidx.appcompat.widget.AppCompatButton(context);
    }

    public static androidx.appcompat.widget.AppCompatButton createButton(Context context) {
        return createAppCompatWidget(context);
    }

    public static androidx.appcompat.widget.AppCompatButton createStyledView(Context context) {
        // The third argument makes the button take its default style from the theme attribute
        // AttrIds.DEF_STYLE_ATTR.
        return new androidx.appcompat.widget.AppCompatButton(context, null, AttrIds.DEF_STYLE_ATTR);
    }

    public static androidx.appcompat.widget.AppCompatCheckBox createCenteredWidget(Context context) {
        // Start-aligned and vertically centered, merged with the widget's own gravity and then
        // made absolute.
        int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        androidx.appcompat.widget.AppCompatCheckBox result = new androidx.appcompat.widget.AppCompatCheckBox(context);
        setRtlAwareGravity(result, gravity | result.getGravity());
        return result;
    }

    public static androidx.appcompat.widget.AppCompatCheckBox createCheckBox(Context context) {
        return createCenteredWidget(context);
    }

    public static androidx.appcompat.widget.AppCompatRadioButton createCenteredCompoundView(Context context) {
        // Same gravity handling as createCenteredWidget, applied to a radio button.
        int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        androidx.appcompat.widget.AppCompatRadioButton result = new androidx.appcompat.widget.AppCompatRadioButton(context);
        setRtlAwareGravity(result, gravity | result.getGravity());
        return result;
    }

    public static void setTextSizePx(TextView textView, int sizePx) {
        // The size is taken as raw pixels; setTextSize below forwards here.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    public static void setTextSizeDp(TextView textView, int sizeDp) {
        // Converts through ResourceUtils.spToPx and applies the result as raw pixels, so the
        // framework adds no further scaling.
        float sizePx = ResourceUtils.spToPx(textView.getContext(), sizeDp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    public static TextInputLayout createTextInputLayout(Context context) {
        TextInputLayout result = new TextInputLayout(context);
        // Built on the layout's own context, which may differ from the context passed in, so the
        // field takes the layout's theme.
        EditText editText = new SafeEditText(result.getContext());
        ViewUtils.setImeOptionFlag(editText, TEXT_MODE_FLAGS, true);
        result.addView(editText);
        return result;
    }

    public static NumberPicker createNumberPicker(Context context) {
        // The picker is built on a context themed with StyleIds.NUMBER_PICKER_STYLE, so the style
        // applies without touching the caller's context.
        context = ResourceUtils.getThemedContext(context, StyleIds.NUMBER_PICKER_STYLE);
        return new NumberPicker(context);
    }

    public static HorizontalScrollView createHorizontalScrollView(Context context) {
        // Returns an RtlScrollView, typed as a plain HorizontalScrollView.
        return new RtlScrollView(context);
    }

    public static RecyclerView createHorizontalRecyclerView(Context context) {
        RecyclerView result = new RecyclerView(context, null, android.R.attr.horizontalScrollViewStyle);
        // A fixed size means adapter content changes do not trigger a relayout of the RecyclerView
        // itself; the scrollbar is hidden.
        result.setHasFixedSize(true);
        result.setHorizontalScrollBarEnabled(false);
        return result;
    }

    public static RecyclerView createRecyclerView(Context context) {
        return createVerticalRecyclerView(context);
    }

    public static RecyclerView createVerticalRecyclerView(Context context) {
        RecyclerView result = new RecyclerView(context, null, android.R.attr.scrollViewStyle);
        result.setHasFixedSize(true);
        result.setVerticalScrollBarEnabled(false);
        result.setHorizontalScrollBarEnabled(false);
        // A FastScroller is built around the list; this method keeps no reference to it.
        new FastScroller(result);
        return result;
    }

    /**
     * Fires a click at once on press, then again after initialDelay and every repeatInterval after
     * that until release or cancel. With 500 and 100, clicks fall at 0, 500, 600, 700 ms and so
     * on. Moving the finger off the view does not stop the repeats; only UP or CANCEL does.
     */
    private static class RepeatTouchListener implements View.OnTouchListener {

        private final Handler handler = MainThread.createMainHandler();
        /**
         * Non-null only between a down and its up or cancel; the repeat runnable stops
         * rescheduling itself once this is null.
         */
        private View downView;
        private final int initialDelay;
        private final int repeatInterval;
        private final View.OnClickListener listener;

        private final Runnable repeatRunnable = new Runnable() {
            public void run() {
                if (downView != null) {
                    // The next tick is scheduled before the click runs, so the listener's own
                    // running time does not add to the interval.
                    handler.postDelayed(this, repeatInterval);
                    listener.onClick(downView);
                }
            }
        };

        public RepeatTouchListener(int initialDelayInMillis, int repeatIntervalInMillis,
                View.OnClickListener listener) {
            // Both delays must be zero or more, and the listener must be non-null; otherwise
            // IllegalArgumentException is thrown.
            if (listener == null) {
                throw new IllegalArgumentException("null runnable");
            }
            if (initialDelayInMillis < 0 || repeatIntervalInMillis < 0) {
                throw new IllegalArgumentException("negative interval");
            }

            this.initialDelay = initialDelayInMillis;
            this.repeatInterval = repeatIntervalInMillis;
            this.listener = listener;
        }

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Clearing pending callbacks first ensures a second down never leaves two
                    // repeat chains running.
                    handler.removeCallbacks(repeatRunnable);
                    handler.postDelayed(repeatRunnable, initialDelay);
                    downView = v;
                    downView.setPressed(true);
                    listener.onClick(v);
                    // Consuming the down keeps the following events coming to this listener and
                    // stops the view's own click handling.
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Removing the callback and clearing downView both stop the repeats, even if a
                    // tick is already queued.
                    handler.removeCallbacks(repeatRunnable);
                    if (downView != null) {
                        downView.setPressed(false);
                        downView = null;
                    }
                    return true;
            }

            // Moves and other actions return false and leave the repeat timing alone.
            return false;
        }
    }

    public static void setRepeatClickListener(View view, View.OnClickListener listener) {
        // Replaces any touch listener already on the view, with a 500 ms first delay and 100 ms
        // repeats.
        view.setOnTouchListener(new RepeatTouchListener(500, 100, listener));
    }

    // shows the full text as a tooltip while the view is narrower than its measured width
    private static class FittedTextHelper implements View.OnLayoutChangeListener {

        /**
         * The natural width plus 8 dp; the view must grow past this before the tooltip is removed.
         */
        private int fitThreshold;
        /**
         * Natural width from a single unconstrained measure; the tooltip appears when a layout is
         * narrower than this.
         */
        private int measuredWidth;
        /**
         * True while the tooltip is showing the full text.
         */
        private boolean ellipsized;
        private CharSequence fullText;

        /**
         * If a helper is already stored in the view's tag, only the text is replaced, and the
         * tooltip is refreshed if it is showing; the natural width is not measured again.
         * Otherwise a new helper is created and attached.
         */
        public static void apply(View view, CharSequence text) {
            Object tag;
            if ((tag = view.getTag(ViewIds.FITTED_TEXT_TAG)) instanceof FittedTextHelper) {
                FittedTextHelper helper = (FittedTextHelper) tag;
                helper.fullText = text;
                if (helper.ellipsized) {
                    TooltipCompat.setTooltipText(view, text);
                }
                return;
            }

            FittedTextHelper helper = new FittedTextHelper();
            // A zero spec is MeasureSpec UNSPECIFIED, giving the width the current content wants;
            // the text should already be on the view.
            view.measure(0, 0);
            int measuredWidth = view.getMeasuredWidth();
            helper.measuredWidth = measuredWidth;

            // Example: a natural width of 200 px and 8 dp of 24 px give 224. The tooltip appears
            // below 200 and goes only above 224, so small layout changes do not make it flicker.
            int fitThreshold = measuredWidth + ResourceUtils.dpToPxRounded(view.getContext(), 8);
            helper.fitThreshold = fitThreshold;

            helper.fullText = text;
            helper.ellipsized = false;

            try {
                // setTag with an id key throws if the key is not a resource id; in that case the
                // tooltip is set permanently and no listener is added.
                view.setTag(ViewIds.FITTED_TEXT_TAG, helper);
            } catch (Exception e) {
                Log2.logException(e);
                TooltipCompat.setTooltipText(view, text);
                return;
            }
            view.addOnLayoutChangeListener(helper);
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom) {
            int width = right - left;
            // Zero-width layouts, such as before the first pass, change nothing.
            if (width > 0) {
                if (ellipsized) {
                    if (width > fitThreshold) {
                        ellipsized = false;
                        TooltipCompat.setTooltipText(view, null);
                    }
                } else {
                    if (width < measuredWidth) {
                        ellipsized = true;
                        TooltipCompat.setTooltipText(view, fullText);
                    }
                }
            }
        }
    }

    @Nullable
    public static WebView createWebView(final Context context) {
        try {
            WebView webView = new WebView(context);
            return webView;
        } catch (Throwable e) {
            Log2.logException(e);
            Analytics.logEvent(context, "webview-init-exception");
            CrashReporter.report(e);
        }
        return null;
    }

    public static void destroyWebView(final WebView webView) {
        // A null argument is ignored; exceptions from destroy are logged. The WebView must not be
        // used afterwards.
        if (webView != null) {
            Log2.debug(ViewUtils.class, "destroyWebView: webView=" + webView);
            try {
                webView.destroy();
            } catch (Throwable e) {
                Log2.logException(e);
            }
        }
    }

    public static void enableWebViewSlowDraw() {
        try {
            // This is a process-wide switch that only works when called before the first WebView
            // is created; failures are logged.
            WebView.enableSlowWholeDocumentDraw();
        } catch (Throwable e) {
            Log2.logException(e);
        }
    }

    /**
     * flag > 0 turns hardware acceleration on for the dialog window, and 0 leaves it alone. A
     * negative flag copies the activity window's setting. The flag is only ever added, never
     * cleared, and nothing happens when no activity is found.
     */
    public static void applyDialogWindowFlag(Context context, Dialog dialog, int flag) {
        final Activity activity = Premium.findActivity(context);
        if (activity != null) {
            boolean shouldSet = false;
            if (flag >= 0) {
                shouldSet = (flag > 0);
            } else {
                int mainWinFlags = activity.getWindow().getAttributes().flags;
                shouldSet = (mainWinFlags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
            }
            if (shouldSet) {
                try {
                    // getWindow can be null for some dialogs; the resulting exception is caught
                    // and logged.
                    Window window = dialog.getWindow();
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                } catch (Exception e) {
                    Log2.logException(e);
                }
            }
        }
    }

    public static void syncStatusBarVisibility(Context context, Dialog dialog) {
        // Stays true when no BaseActivity is found behind the context.
        boolean visible = true;
        BaseActivity activity = BaseActivity.findActivity(context);
        if (activity != null) {
            // The light-status-bar state is the starting guess; on API 30+, the real visibility
            // from the insets replaces it when insets are available.
            visible = activity.isLightStatusBar();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                    if (windowInsets != null) {
                        visible = windowInsets.isVisible(WindowInsets.Type.statusBars());
                    }
                } catch (Exception e) {
                    Log2.logException(e);
                }
            }
            // In multi-window mode, the status bar is always shown on the dialog, whatever was
            // found above.
            if (activity.isInMultiWindowMode()) {
                visible = true;
            }
        }
        Window dialogWindow = dialog.getWindow();
        setStatusBarVisible(dialogWindow, visible);
    }

    public static void setStatusBarVisible(Window window, boolean toVisible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                if (toVisible) {
                    // On API 30+, the window's insets controller shows or hides the status bar.
                    window.getInsetsController().show(WindowInsets.Type.statusBars());
                } else {
                    window.getInsetsController().hide(WindowInsets.Type.statusBars());
                }
            } catch (Exception e) {
                Log2.logException(e);
            }
        } else {
            // The mask limits the change to FLAG_FULLSCREEN: hiding passes the flag as both value
            // and mask, and showing passes 0 with the same mask.
            int statusBarFlags = toVisible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
            try {
                window.setFlags(statusBarFlags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                Log2.logException(e);
            }
        }
    }

    /**
     * How far the mandatory gesture area at the bottom reaches beyond the bottom system-bar inset.
     * Example: a 96 px gesture inset over a 48 px navigation bar gives 48. Returns 0 below API 29,
     * when no activity or insets are found, or when the gesture area is no taller than the bars.
     */
    public static int getGestureInsetHeight(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            View mainAppView = findActivityDecorView(context);
            if (mainAppView == null) {
                Log2.warn(ViewUtils.class, "Cannot find main app view from context: " + context);
                return 0;
            }

            WindowInsets windowInsets = mainAppView.getRootWindowInsets();
            if (windowInsets == null) {
                return 0;
            }
            int systemInsetBottom;
            int gestureInsetBottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                systemInsetBottom = windowInsets.getInsets(WindowInsets.Type.systemBars()).bottom;
                gestureInsetBottom = windowInsets.getInsets(WindowInsets.Type.mandatorySystemGestures()).bottom;
            } else {
                systemInsetBottom = windowInsets.getSystemWindowInsetBottom();
                gestureInsetBottom = windowInsets.getMandatorySystemGestureInsets().bottom;
            }
            Log2.debug(ViewUtils.class, "systemInsetBottom=" + systemInsetBottom + ",gestureInsetBottom=" + gestureInsetBottom);
            if (gestureInsetBottom > systemInsetBottom) {
                return gestureInsetBottom - systemInsetBottom;
            }
        }
        return 0;
    }

    public static void setTooltipText(View view, @Nullable CharSequence tooltipText) {
        TooltipCompat.setTooltipText(view, tooltipText);
    }

    public static androidx.appcompat.widget.SwitchCompat createMenuView(Context context) {
        // Returns a SwitchMaterial, typed as SwitchCompat.
        return new SwitchMaterial(context);
    }

    public static androidx.appcompat.widget.AppCompatImageButton createImageButton(Context context) {
        return new androidx.appcompat.widget.AppCompatImageButton(context);
    }

    public static androidx.appcompat.widget.AppCompatImageButton createSpinner(Context context) {
        // Returns a plain AppCompatImageButton from createImageButton.
        return createImageButton(context);
    }

    public static androidx.appcompat.widget.AppCompatImageView createImageView(Context context) {
        return new androidx.appcompat.widget.AppCompatImageView(context);
    }

    public static androidx.appcompat.widget.AppCompatImageView createRadioButton(Context context) {
        // Returns a plain AppCompatImageView from createImageView.
        return createImageView(context);
    }

    public static void disallowParentInterceptOnTouch(EditText editText, ScrollView scrollView) {
        // The listener replaces any touch listener already on the edit text.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch asks the ancestors not to intercept, so a scrolling parent cannot
                // take the gesture while the field is touched; UP lets them intercept again.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the EditText handle the event as usual.
                return false;
            }
        });
    }

    /**
     * Each view in the list is set directly; their children are not touched.
     */
    public static void setAllEnabled(ArrayList<View> viewList, boolean enabled) {
        for (View view : viewList) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Depth-first over the tree; the exception view and its whole subtree keep their state. If
     * root is the exception, nothing changes, and a null exception means every view is set.
     */
    public static void setEnabledRecursivelyExcept(View root, boolean toEnabled, @Nullable View theException) {
        if (root != theException) {
            root.setEnabled(toEnabled);
            if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)root;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    View child = group.getChildAt(i);
                    if (child != theException) {
                        setEnabledRecursivelyExcept(child, toEnabled, theException);
                    }
                }
            }
        }
    }

    public static void setEnabledRecursively(View root, boolean toEnabled) {
        setEnabledRecursivelyExcept(root, toEnabled, null);
    }

    public static int getIntOrDefault(EditText editText, int defaultValue) {
        try {
            // Leading and trailing spaces are trimmed. Empty text, non-numbers and values out of
            // range, such as 3000000000 for an int, return defaultValue; getInt forwards here.
            String text = editText.getText().toString().trim();
            return Integer.parseInt(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long getLongOrDefault(EditText editText, long defaultValue) {
        try {
            String text = editText.getText().toString().trim();
            // Same parsing and fallback as the int form, with the wider long range.
            return Long.parseLong(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float getFloatOrDefault(EditText editText, float defaultValue) {
        try {
            String text = editText.getText().toString().trim();
            // parseFloat also accepts forms such as 1e3 or NaN, so these return a value instead of
            // the default; getFloat forwards here.
            return Float.parseFloat(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }


    // The helpers above under the other names screens call them by.

    public static void applyAttachedWindow(View view) {
        // Like the other attach-style aliases, this only forwards; the layer changes only once the
        // view is attached to an accelerated window.
        useSoftwareLayerIfAccelerated(view);
    }

    public static void attachToWindow(View view) {
        useSoftwareLayerIfAccelerated(view);
    }

    public static void attachWindowListener(View view) {
        useSoftwareLayerIfAccelerated(view);
    }

    public static void fixAttachedWebView(View view) {
        useSoftwareLayerIfAccelerated(view);
    }

    public static void handleAttachedToWindow(View view) {
        useSoftwareLayerIfAccelerated(view);
    }

    public static void onViewAttached(View view) {
        useSoftwareLayerIfAccelerated(view);
    }

    public static void applyDefaultSettings(WebView webView) {
        // Applies the same three restrictions as restrictWebSettings.
        restrictWebSettings(webView);
    }

    public static String getNewWindowUrl(WebView webView, boolean showImageDirectLink) {
        return getHitTestImageUrl(webView, showImageDirectLink);
    }

    public static int getInt(EditText editText, int defaultValue) {
        return getIntOrDefault(editText, defaultValue);
    }

    public static float getFloat(EditText editText, float defaultValue) {
        return getFloatOrDefault(editText, defaultValue);
    }

    public static int getMargin(Context context) {
        // Returns 2 dp in pixels.
        return getTwoDp(context);
    }

    public static int getMinButtonWidth(Context context) {
        return getMinWidth(context);
    }

    public static int getTouchTargetSize(Context context) {
        // Returns the theme's minimum height, floored at 40 dp.
        return getMinHeight(context);
    }

    public static int toolbarHeight(Context context) {
        // Same value as getTouchTargetSize.
        return getMinHeight(context);
    }

    public static int resolveSize(int defaultSize, int measureSpec) {
        return resolveMeasuredSize(defaultSize, measureSpec);
    }

    public static void hideSoftInput(View view) {
        hideKeyboard(view);
    }

    public static void setupScrollView(View view) {
        // Only requests focus for the view; no scroll setup is done.
        requestFocusSafely(view);
    }

    public static void configureEditText(EditText editText) {
        // Only defers a cursor move to the end of the text, as do the three aliases that follow.
        moveCursorToEndDeferred(editText);
    }

    public static void placeCursor(EditText editText) {
        moveCursorToEndDeferred(editText);
    }

    public static void prepareInput(EditText editText) {
        moveCursorToEndDeferred(editText);
    }

    public static void setFocused(EditText editText) {
        moveCursorToEndDeferred(editText);
    }

    public static void refreshInput(EditText editText) {
        // Moves the cursor to the end at once, unlike the deferred aliases above.
        moveCursorToEnd(editText);
    }

    public static void setImeOptions(EditText editText, int action) {
        // Replaces only the IME action bits and keeps the flags.
        setImeAction(editText, action);
    }

    public static void scrollToPosition(RecyclerView recyclerView, int position) {
        // Uses the minimal-scroll rules of scrollToPositionSmart.
        scrollToPositionSmart(recyclerView, position);
    }

    public static void setRaised(TextView textView, boolean enabled) {
        // Toggles underline on the text view.
        setUnderline(textView, enabled);
    }

    public static void setTextSize(TextView textView, int sizePx) {
        // The size is in raw pixels.
        setTextSizePx(textView, sizePx);
    }

    public static void setTooltip(View view, @Nullable CharSequence tooltipText) {
        setTooltipText(view, tooltipText);
    }

    public static void setViewEnabled(View root, boolean toEnabled, @Nullable View theException) {
        // Enables or disables the whole tree except the given view and its subtree.
        setEnabledRecursivelyExcept(root, toEnabled, theException);
    }

}
