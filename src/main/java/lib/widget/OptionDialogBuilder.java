/*
 * Builds and shows an AppCompat dialog that can hold a title, a scrolling message, a custom view
 * or a single-choice item list, an extra content row, and up to two buttons. The setters only
 * record state in fields. show() turns that state into a new ThemedDialog, attaches a
 * DialogEventForwarder as its cancel, dismiss and show listener, and registers the builder with
 * ActivityResultRouter. Button state and cancelability are also pushed to a live dialog when one
 * exists, so they can change after show(). Item selections reach OnItemSelectedCallback through
 * ChoiceAdapter and MainThread.post2, and button clicks reach OnItemClickListener with the button
 * index.
 */
package lib.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity2.InsetsHelper;
import app.media.DeviceInfo;
import app.storage.MainThread;
import log.Log2;
import res.ColorIds;
import res.DimenIds;
import res.DrawableIds;
import util.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements ActivityResultListener so ActivityResultRouter can hand results to the builder while
 * a dialog is registered. Implements DialogEventListener so the forwarder created in show()
 * reports show, dismiss, cancel and removal back here.
 */
public class OptionDialogBuilder implements ActivityResultListener, DialogEventForwarder.DialogEventListener {
    private final Context context;
    private final int theme;
    /**
     * Index 0 is the button added last to the bar and index 1 the one added first. A null text
     * means setButtons hides that button when the dialog is built.
     */
    private final String[] buttonTexts;
    /**
     * Both flag arrays default to true in the constructor. They are read on each show() and are
     * also pushed to a live dialog by setButtonVisible and setButtonEnabled.
     */
    private final boolean[] buttonVisible;
    private final boolean[] buttonEnabled;
    /**
     * Used for button clicks. It reads itemClickListener at click time, so a listener set after
     * show() still receives clicks.
     */
    private final DialogInterface.OnClickListener defaultClickListener;
    /**
     * Passed to every ChoiceAdapter this builder creates. It reports the clicked row index to
     * itemSelectedListener.
     */
    private final ChoiceAdapter.OnSelectionListener adapterClickListener;
    private Drawable icon;
    private boolean linkified;
    private CharSequence title;
    private CharSequence message;
    /**
     * Assigned only after ThemedDialog.show() returns without throwing, and reset to null by
     * dismissDialog(). Every method that touches the live dialog checks it for null first.
     */
    private ThemedDialog dialog;
    private OnItemClickListener itemClickListener;
    private OnDismissListener dismissListener;
    private OnItemSelectedCallback itemSelectedListener;
    private OnShowListener showListener;
    /**
     * Handed to ThemedDialog.setLifecycleOwner on each show(). While it is null, the back key
     * keeps the dialog's default handling.
     */
    private androidx.activity.OnBackPressedCallback lifecycleOwner;
    private OnActivityResultListener activityResultListener;
    private OnCancelListener cancelListener;
    /**
     * Created lazily by getWrapperContext and then reused for the builder's lifetime.
     */
    private DialogContextWrapper wrapperContext;
    /**
     * Stays -1 until setLinkified runs. show() passes it to applyWindowStyle.
     */
    private int style;
    /**
     * When true, show() calls ThemedDialog.enableAdjustResize after the layout is built.
     */
    private boolean adjustInput;
    private View customView;
    /**
     * These four size values are only stored by setSizePercent and setMaxSize. They are handed to
     * ThemedDialog.setSizes inside show().
     */
    private int widthPercent;
    private int heightPercent;
    private int maxWidth;
    private int maxHeight;
    private boolean cancelable;
    /**
     * Selects the row layout in ChoiceAdapter: 0 builds a radio button, 1 builds a text view, and
     * any other value leaves only the subtitle view.
     */
    private int itemType;
    /**
     * A bit set read by ChoiceAdapter. Bit 1 makes titles single-line, bit 2 allows multi-line
     * subtitles, bit 4 stacks a row's views vertically, and bit 8 keeps no selected row.
     */
    private long itemFlags;
    /**
     * When non-null, show() builds a RecyclerView list instead of using customView. It is reset to
     * null by setItemsArray(null).
     */
    private ArrayList items;
    /**
     * The row shown as checked when the list opens; -1 means none.
     */
    private int checkedItem;
    private RecyclerView listView;
    private View contentView;
    private boolean showDivider;
    /**
     * A weak reference, so this builder does not keep the anchor view alive.
     */
    private WeakReference anchorView;
    /**
     * One forwarder per show() call. It is cleared either when a new dialog replaces it or when
     * the dialog is dismissed.
     */
    private DialogEventForwarder dismissHelper;

    public OptionDialogBuilder(Context context) {
        // Resolves the dialog theme from the context's attributes through ResourceUtils and uses
        // it as the style for every ThemedDialog this builder creates.
        this(context, ResourceUtils.resolveThemeStyle(context, ColorIds.dialogTheme));
    }

    /**
     * Only sets default state. No views or dialog exist until show().
     */
    public OptionDialogBuilder(Context context, int theme) {
        this.style = -1;
        this.marginMode = 1;
        this.adjustInput = false;
        this.widthPercent = 0;
        this.heightPercent = 0;
        this.maxWidth = 0;
        this.maxHeight = 0;
        this.cancelable = true;
        this.itemType = 0;
        this.itemFlags = 0;
        this.items = null;
        this.checkedItem = -1;
        this.listView = null;
        this.contentView = null;
        this.showDivider = false;
        this.anchorView = null;
        // Both callbacks are created once per builder and read the listener fields lazily. As a
        // result, every dialog shown from this builder reports to whatever listener is set at the
        // time of the click.
        this.defaultClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (OptionDialogBuilder.this.itemClickListener != null) {
                    OptionDialogBuilder.this.itemClickListener.onItemClick(OptionDialogBuilder.this, which);
                }
            }
        };
        this.adapterClickListener = new ChoiceAdapter.OnSelectionListener() {
            @Override
            public void onSelected(int index) {
                // Hands the callback to MainThread.post2 instead of calling the listener directly
                // inside the adapter's click handling.
                MainThread.post2(new Runnable() {
                    @Override
                    public void run() {
                        if (OptionDialogBuilder.this.itemSelectedListener != null) {
                            OptionDialogBuilder.this.itemSelectedListener.onItemSelected(OptionDialogBuilder.this, index);
                        }
                    }
                });
            }
        };
        this.context = context;
        this.icon = null;
        this.linkified = false;
        this.buttonTexts = new String[2];
        this.buttonVisible = new boolean[2];
        this.buttonEnabled = new boolean[2];
        // Both buttons start visible and enabled with no text. With no text, they stay hidden
        // until setButtonText supplies one.
        for (int i = 0; i < 2; i++) {
            this.buttonTexts[i] = null;
            this.buttonVisible[i] = true;
            this.buttonEnabled[i] = true;
        }
        this.theme = theme;
    }

    /**
     * Builds the list used in item mode. The LinearLayoutManager set here lays rows out
     * vertically, and the adapter sends clicks to the given listener.
     */
    private static RecyclerView createItemList(Context context, int type, long flags,
                                                ArrayList items, int checkedIndex,
                                                ChoiceAdapter.OnSelectionListener listener) {
        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        ChoiceAdapter adapter = new ChoiceAdapter(context, type, flags, items, checkedIndex);
        adapter.setOnSelectionListener(listener);
        recyclerView.setAdapter(adapter);
        // Index 0 is already at the top and -1 means nothing is checked, so only a later row needs
        // scrolling into view. For example, checkedIndex 15 in a 30-row list is scrolled to the
        // centre.
        if (checkedIndex > 0) {
            ViewUtils.scrollToPositionCentered(recyclerView, checkedIndex);
        }
        return recyclerView;
    }

    public void setMessage(CharSequence text) {
        this.message = text;
    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    public void setLinkified(boolean enabled) {
        this.style = enabled ? 1 : 0;
    }

    public void setActivityResultListener(OnActivityResultListener listener) {
        this.activityResultListener = listener;
    }

    public void setCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setItemSelectedListener(OnItemSelectedCallback listener) {
        this.itemSelectedListener = listener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Adapts a single-method handler, such as a lambda, to the OnItemClickListener form stored by
     * the other overload.
     */
    public void setItemClickListener(final ItemClickHandler handler) {
        setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                handler.onItemClick(dialog, which);
            }
        });
    }

    public void setShowListener(OnShowListener listener) {
        this.showListener = listener;
    }

    public void setSizePercent(int width, int height) {
        this.widthPercent = width;
        this.heightPercent = height;
    }

    public void setMaxSize(int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
    }

    /**
     * Passing null clears the anchor, so getAnchorView returns null.
     */
    public final void setAnchorView(View view) {
        this.anchorView = view != null ? new WeakReference(view) : null;
    }

    public void setTitle(CharSequence text) {
        this.title = text;
    }

    public void setCustomView(View view) {
        this.customView = view;
    }

    /**
     * 0 removes the custom view's margins, 2 uses the wide dialog padding, and any other value
     * uses the normal dialog padding. ThemedDialog.setMarginMode applies this on show().
     */
    private int marginMode = 1;

    public void setMarginMode(int mode) {
        this.marginMode = mode;
    }

    /**
     * Stored for later show() calls and, when a dialog is live, applied to it at once.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (this.dialog != null) {
            this.dialog.setCancelable(cancelable);
        }
    }

    /**
     * Does nothing before show() or after dismissDialog(). Showing again registers with
     * ActivityResultRouter again; hiding leaves the registration in place.
     */
    public void setShown(boolean shown) {
        if (this.dialog != null) {
            if (shown) {
                this.dialog.show();
                ActivityResultRouter.registerListener(this.context, this, false);
            } else {
                this.dialog.hide();
            }
        }
    }

    public void show() {
        // Detaches the previous forwarder, so events from a dialog shown earlier by this builder
        // no longer reach it.
        if (this.dismissHelper != null) {
            this.dismissHelper.clearListener();
        }
        this.dismissHelper = new DialogEventForwarder(this);

        // A new dialog is built on every call. customView and contentView are added into its
        // layout, so they must not still sit in another parent, because ViewGroup.addView throws
        // for a view that already has one.
        ThemedDialog newDialog = new ThemedDialog(this.context, this.theme);
        newDialog.applyWindowStyle(this.context, this.style);
        newDialog.setTitle(this.title);
        newDialog.setMessageContent(this.message, this.icon, this.linkified);

        // Button clicks normally go to itemClickListener with the button index. The branch below
        // swaps this for a listener that only dismisses.
        DialogInterface.OnClickListener clickListener = this.defaultClickListener;
        if (this.items != null && this.buttonTexts[0] == null && this.buttonTexts[1] == null) {
            // Item list without any button: add a Cancel button that dismisses the dialog
            this.buttonTexts[1] = "Cancel";
            this.buttonVisible[1] = true;
            this.buttonEnabled[1] = true;
            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OptionDialogBuilder.this.dismissDialog();
                }
            };
        }
        // Buttons with null text end up hidden. The bar itself is hidden when neither button has
        // text.
        newDialog.setButtons(this.buttonTexts, this.buttonVisible, this.buttonEnabled, clickListener);
        newDialog.setLifecycleOwner(this.lifecycleOwner);
        newDialog.setCancelable(this.cancelable);

        // The same forwarder receives cancel, dismiss and show events and turns them into
        // isDismissable, onDismissed and onShown calls on this builder.
        newDialog.setOnCancelListener(this.dismissHelper);
        newDialog.setOnDismissListener(this.dismissHelper);
        newDialog.setOnShowListener(this.dismissHelper);

        if (this.items != null) {
            // Uses the dialog's own themed context, so list rows pick up the dialog theme rather
            // than the builder's original context.
            this.listView = createItemList(newDialog.getContext(), this.itemType, this.itemFlags, this.items, this.checkedItem, this.adapterClickListener);
            newDialog.setCustomView(this.listView);
            // Narrows the width ratio from the default 0.96 to 0.8 for lists.
            newDialog.setWidthRatio(0.8f);
            // 420 is the first setSizes argument, which ThemedDialog keeps as its dp width cap.
            // With a 0 third argument, a 400dp-wide screen gives min(420, 400 × 0.8 = 320), so the
            // dialog is 320dp wide.
            newDialog.setSizes(420, this.heightPercent, this.maxWidth, this.maxHeight);
        } else {
            newDialog.setCustomView(this.customView);
            newDialog.setSizes(this.widthPercent, this.heightPercent, this.maxWidth, this.maxHeight);
        }

        // Goes into the root layout just above the button bar. The optional divider sits on top of
        // it.
        if (this.contentView != null) {
            newDialog.addContentView(this.contentView, this.showDivider);
        }
        // Must come after setCustomView, because it rewrites the layout params of the container
        // the custom view now sits in.
        newDialog.setMarginMode(this.marginMode);

        if (this.adjustInput) {
            newDialog.enableAdjustResize();
        }

        // If show throws, the error is logged and the method returns. this.dialog keeps its old
        // value and the builder is not registered with the router.
        try {
            newDialog.show();
        } catch (Throwable e) {
            Log2.error(e);
            return;
        }

        this.dialog = newDialog;
        // Registration happens only after a successful show. onDismissed undoes it.
        ActivityResultRouter.registerListener(this.context, this, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.activityResultListener != null) {
            try {
                this.activityResultListener.onActivityResult(requestCode, resultCode, data);
            } catch (Throwable e) {
                Log2.error(e);
            }
        }
    }

    @Override
    public boolean isDismissable() {
        if (this.dialog != null) {
            this.dialog.updateSize();
        }
        if (this.cancelListener != null) {
            try {
                this.cancelListener.onCancel();
            } catch (Throwable e) {
                Log2.error(e);
            }
        }
        return true;
    }

    @Override
    public void onShown() {
        if (this.showListener != null) {
            try {
                this.showListener.onShow(this);
            } catch (Exception e) {
                Log2.error(e);
            }
        }
    }

    @Override
    public void onDismissed() {
        if (this.dismissHelper != null) {
            this.dismissHelper.clearListener();
            this.dismissHelper = null;
        }
        if (this.dismissListener != null) {
            try {
                this.dismissListener.onDismiss(this);
            } catch (Exception e) {
                Log2.error(e);
            }
        }
        ActivityResultRouter.unregisterListener(this.context, this);
    }

    @Override
    public void onRemoved() {
        dismissDialog();
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Indices other than 0 and 1 are ignored. The text is only stored, so it appears on the next
     * show() and not on a dialog already showing.
     */
    public void setButtonText(int button, String text) {
        if (button >= 0 && button <= 1) {
            this.buttonTexts[button] = text;
        }
    }

    public void dismissDialog() {
        // Reads the field once into a local. The field is nulled even if dismiss() throws, so a
        // second call does nothing.
        androidx.appcompat.app.AppCompatDialog dialogInstance = this.dialog;
        if (dialogInstance != null) {
            try {
                dialogInstance.dismiss();
            } catch (Exception e) {
                Log2.error(e);
            }
            this.dialog = null;
        }
    }

    /**
     * Returns null before show() and after dismissDialog().
     */
    public final CoordinatorLayout getCoordinatorLayout() {
        if (this.dialog != null) {
            return this.dialog.getCoordinatorLayout();
        }
        return null;
    }

    /**
     * The wrapper is built from the original context, theme and builder once, then reused.
     */
    public Context getWrapperContext() {
        if (this.wrapperContext == null) {
            this.wrapperContext = new DialogContextWrapper(this.context, this.theme, this);
        }
        return this.wrapperContext;
    }

    /**
     * Returns null when no anchor was set or the view has been garbage collected.
     */
    public final View getAnchorView() {
        return this.anchorView != null ? (View) this.anchorView.get() : null;
    }

    /**
     * Sets adjustInput to true, which makes the next show() call ThemedDialog.enableAdjustResize.
     */
    public void disableKeyboardAdjust() {
        this.adjustInput = true;
    }

    /**
     * Both values are only read on the next show(). A null view adds no extra row.
     */
    public void setContentViewWithDivider(View contentView, boolean showDivider) {
        this.contentView = contentView;
        this.showDivider = showDivider;
    }

    public void setButtonEnabled(int button, boolean enabled) {
        if (button >= 0 && button <= 1) {
            this.buttonEnabled[button] = enabled;
            if (this.dialog != null) {
                this.dialog.setButtonEnabled(button, enabled);
            }
        }
    }

    public void setButtonVisible(int button, boolean visible) {
        if (button >= 0 && button <= 1) {
            this.buttonVisible[button] = visible;
            if (this.dialog != null) {
                this.dialog.setButtonVisible(button, visible);
            }
        }
    }

    /**
     * Copies the list, so later changes to newItems are not seen. Passing null throws from
     * ArrayList.addAll. Every element must be a ListItem, because ChoiceAdapter.bindItem casts
     * each one.
     */
    public void setItems(java.util.List newItems, int checked) {
        this.items = new ArrayList();
        this.items.addAll(newItems);
        this.checkedItem = checked;
    }

    /**
     * Wraps each string in a ListItem with no icon or subtitle and enabled. A null array turns
     * list mode off and clears the checked row.
     */
    public void setItemsArray(String[] strings, int checked) {
        if (strings != null) {
            this.items = new ArrayList();
            for (String s : strings) {
                this.items.add(new ListItem(s));
            }
            this.checkedItem = checked;
        } else {
            this.items = null;
            this.checkedItem = -1;
        }
    }

    public void setItemType(int type) {
        this.itemType = type;
    }

    /**
     * Sets or clears the given bits. For example, with flags at 0, enabling 8 gives 8; then
     * disabling 8 gives 8 & ~8 = 0, and other bits are untouched.
     */
    public void setItemFlag(long flag, boolean enable) {
        if (enable) {
            this.itemFlags |= flag;
        } else {
            this.itemFlags &= ~flag;
        }
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnShowListener {
        void onShow(OptionDialogBuilder dialog);
    }

    public interface OnDismissListener {
        void onDismiss(OptionDialogBuilder dialog);
    }

    /**
     * Builds its whole view tree in the constructor. A vertical root holds a title row, a
     * CoordinatorLayout content area with a message ScrollView and a custom-view FrameLayout, and
     * a button bar. Setters switch these parts between VISIBLE and GONE. Size settings are turned
     * into window layout params by applySize.
     */
    private static class ThemedDialog extends androidx.appcompat.app.AppCompatDialog {
        private final LinearLayout rootLayout;
        private final LinearLayout titleRow;
        private final TextView titleView;
        private final CoordinatorLayout coordinatorLayout;
        private final ScrollView messageScroll;
        private final TextView messageView;
        private final FrameLayout customContainer;
        private final LinearLayout buttonBar;
        private final Button[] buttons;
        /**
         * applySize compares these with dp screen sizes and passes the result through dpToPx, so
         * they hold dp values; 0 means no cap.
         */
        private int maxWidthPx;
        private int maxHeightPx;
        /**
         * 0 means size by the cap or wrap content, a negative value means MATCH_PARENT, and a
         * positive value is a percentage capped at 100.
         */
        private int widthPercent;
        private int heightPercent;
        /**
         * Fraction of the base size or screen size used in applySize. Both default to 0.96;
         * setWidthRatio changes only the width.
         */
        private float widthRatio;
        private float heightRatio;
        private androidx.activity.OnBackPressedCallback backCallback;

        public ThemedDialog(Context context, int theme) {
            super(context, theme);
            this.buttons = new Button[2];
            this.maxWidthPx = 0;
            this.maxHeightPx = 0;
            this.widthPercent = 0;
            this.heightPercent = 0;
            this.widthRatio = 0.96f;
            this.heightRatio = 0.96f;

            InsetsHelper.disableFitSystemWindows(this);

            Context ctx = getContext();
            this.rootLayout = new DrawnLinearLayout(ctx);
            // Orientation 1 is vertical and gravity 17 centres the children.
            this.rootLayout.setOrientation(1);
            this.rootLayout.setGravity(17);
            ResourceUtils.setupRootLayout(this.rootLayout);

            // --- Title row ---
            this.titleRow = new LinearLayout(ctx);
            this.titleRow.setOrientation(0);
            // 8 is GONE; setTitle shows the row only for a non-null title.
            this.titleRow.setVisibility(8);
            this.rootLayout.addView(this.titleRow, new LinearLayout.LayoutParams(-1, -2));

            // 8388611 is Gravity.START, so the title starts on the leading side in both LTR and
            // RTL layouts.
            this.titleView = ViewUtils.createTextViewWithGravity(ctx, 8388611);
            this.titleView.setSingleLine(true);
            this.titleView.setEllipsize(TextUtils.TruncateAt.END);
            this.titleView.setTypeface(Typeface.create("sans-serif-medium", 0));
            ViewUtils.setTextSizeDp(this.titleView, DimenIds.titleTextSize);

            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
            int titleMargin = ResourceUtils.getDimenPx(ctx, DimenIds.dialogPadding);
            titleLp.topMargin = titleMargin;
            titleLp.setMarginStart(titleMargin);
            titleLp.setMarginEnd(titleMargin);
            this.titleRow.addView(this.titleView, titleLp);

            // --- Content area ---
            this.coordinatorLayout = new CoordinatorLayout(ctx);
            // Height 0 with weight 1 makes the content area take whatever space the title row and
            // button bar leave.
            this.rootLayout.addView(this.coordinatorLayout, new LinearLayout.LayoutParams(-1, 0, 1.0f));

            this.messageScroll = new ScrollView(ctx);
            this.messageScroll.setScrollbarFadingEnabled(false);
            // Starts GONE; setMessageContent shows it only for non-null text.
            this.messageScroll.setVisibility(8);
            this.messageView = ViewUtils.createTextViewWithGravity(ctx, 8388611);
            this.messageScroll.addView(this.messageView);

            CoordinatorLayout.LayoutParams scrollLp = new CoordinatorLayout.LayoutParams(-1, -2);
            int wideMargin = ResourceUtils.getDimenPx(ctx, DimenIds.dialogPaddingWide);
            scrollLp.topMargin = wideMargin;
            scrollLp.setMarginStart(wideMargin);
            scrollLp.setMarginEnd(wideMargin);
            this.coordinatorLayout.addView(this.messageScroll, scrollLp);

            this.customContainer = new FrameLayout(ctx);
            this.customContainer.setVisibility(8);
            // Fills the content area. setCustomView shows it and hides the message, so the two do
            // not appear together when a custom view is set.
            this.coordinatorLayout.addView(this.customContainer, new CoordinatorLayout.LayoutParams(-1, -1));

            // --- Button bar ---
            this.buttonBar = new LinearLayout(ctx);
            this.buttonBar.setOrientation(0);
            this.buttonBar.setGravity(8388629);  // END | CENTER_VERTICAL
            // Gives the bar 12dp sides, 4dp top and 8dp bottom padding, and a 260dp minimum width.
            int btnPadH = ResourceUtils.dpToPx(ctx, 12);
            int btnPadV = ResourceUtils.dpToPx(ctx, 4);
            this.buttonBar.setPaddingRelative(btnPadH, btnPadV, btnPadH, ResourceUtils.dpToPx(ctx, 8));
            this.buttonBar.setMinimumWidth(ResourceUtils.dpToPx(ctx, 260));
            this.buttonBar.setVisibility(8);
            this.rootLayout.addView(this.buttonBar, new LinearLayout.LayoutParams(-1, -2));

            // Negative button (index 1)
            androidx.appcompat.widget.AppCompatButton negBtn = ViewUtils.createStyledView(ctx);
            this.buttonBar.addView(negBtn, new LinearLayout.LayoutParams(-2, -2));
            this.buttons[1] = negBtn;

            // Positive button (index 0)
            androidx.appcompat.widget.AppCompatButton posBtn = ViewUtils.createStyledView(ctx);
            this.buttonBar.addView(posBtn, new LinearLayout.LayoutParams(-2, -2));
            this.buttons[0] = posBtn;

            // The root layout becomes the dialog's only content, and all setters work on its
            // children.
            super.setContentView(this.rootLayout);
        }

        /**
         * Changes only the left, right and top margins of the custom container; the bottom margin
         * is untouched. For example, mode 0 gives 0 on all three, and mode 5 falls to the else
         * branch and uses the normal dialog padding.
         */
        public void setMarginMode(int mode) {
            Context ctx = getContext();
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) this.customContainer.getLayoutParams();
            if (mode == 0) {
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                lp.topMargin = 0;
            } else if (mode == 2) {
                int margin = ResourceUtils.getDimenPx(ctx, DimenIds.dialogPaddingWide);
                lp.leftMargin = margin;
                lp.rightMargin = margin;
                lp.topMargin = margin;
            } else {
                int margin = ResourceUtils.getDimenPx(ctx, DimenIds.dialogPadding);
                lp.leftMargin = margin;
                lp.rightMargin = margin;
                lp.topMargin = margin;
            }
            this.customContainer.setLayoutParams(lp);
        }

        public void applyWindowStyle(Context ctx, int style) {
            // Both helpers get the caller's context as well as the dialog, and run before any
            // content is set.
            ViewUtils.applyDialogWindowFlag(ctx, this, style);
            ViewUtils.syncStatusBarVisibility(ctx, this);
        }

        public CoordinatorLayout getCoordinatorLayout() {
            return this.coordinatorLayout;
        }

        /**
         * Value 2 in WindowManager.LayoutParams is SOFT_INPUT_STATE_HIDDEN. Any failure reaching
         * the window is logged instead of thrown.
         */
        public void enableAdjustResize() {
            try {
                getWindow().setSoftInputMode(2);
            } catch (Throwable e) {
                Log2.error(e);
            }
        }

        /**
         * Recomputes the window size from the current screen size with the stored size settings.
         */
        public void updateSize() {
            applySize(getContext());
        }

        /**
         * Works out width and height in dp, then writes them into the window attributes. In the
         * result, a negative value becomes MATCH_PARENT, a positive value is converted to pixels,
         * and 0 becomes WRAP_CONTENT.
         */
        private void applySize(Context ctx) {
            int dialogWDp;
            int dialogHDp;
            int screenWdp = DeviceInfo.getScreenWidthDp(ctx);
            int screenHdp = DeviceInfo.getScreenHeightDp(ctx);
            if (this.widthPercent == 0) {
                if (this.maxWidthPx <= 0) {
                    dialogWDp = 0;
                } else {
                    // With no percentage, the cap limits the width to a fraction of the screen.
                    // For example, cap 420 on a 400dp screen at ratio 0.96 gives min(420, 384) =
                    // 384dp.
                    dialogWDp = Math.min(this.maxWidthPx, (int) (screenWdp * this.widthRatio));
                }
            } else if (this.widthPercent < 0) {
                dialogWDp = -1;
            } else {
                // The base width snaps down to 720 or 600 on wide screens and is the screen width
                // otherwise. For example, 50 percent on an 800dp screen gives 720 × 0.96 × 50 /
                // 100 = 345.6, cast to 345dp.
                int baseWDp = screenWdp >= 720 ? 720 : screenWdp >= 600 ? 600 : screenWdp;
                dialogWDp = (int) (baseWDp * this.widthRatio * Math.min(this.widthPercent, 100) / 100.0f);
            }
            if (this.heightPercent == 0) {
                if (this.maxHeightPx <= 0) {
                    dialogHDp = 0;
                } else {
                    dialogHDp = Math.min(this.maxHeightPx, (int) (screenHdp * this.heightRatio));
                }
            } else if (this.heightPercent < 0) {
                dialogHDp = -1;
            } else {
                // Uses the same rule as the width. A 640dp-high screen at 100 percent gives 600 ×
                // 0.96 = 576dp, and 150 percent is capped at 100.
                int baseHDp = screenHdp >= 720 ? 720 : screenHdp >= 600 ? 600 : screenHdp;
                dialogHDp = (int) (baseHDp * this.heightRatio * Math.min(this.heightPercent, 100) / 100.0f);
            }
            Log2.debug(OptionDialogBuilder.class, "screenSize=" + screenWdp + "x" + screenHdp + ", dialogSize=" + dialogWDp + "x" + dialogHDp);
            Window win = getWindow();
            WindowManager.LayoutParams lp = win.getAttributes();
            // A negative value means fill the screen, a positive value is a dp size to convert,
            // and 0 lets the window wrap its content.
            if (dialogWDp < 0) {
                lp.width = -1;
            } else if (dialogWDp > 0) {
                lp.width = ResourceUtils.dpToPx(ctx, dialogWDp);
            } else {
                lp.width = -2;
            }
            if (dialogHDp < 0) {
                lp.height = -1;
            } else if (dialogHDp > 0) {
                lp.height = ResourceUtils.dpToPx(ctx, dialogHDp);
            } else {
                lp.height = -2;
            }
            InsetsHelper.configureInsetsFit(lp);
            win.setAttributes(lp);
        }

        /**
         * Stores all four values and applies them to the window at once. updateSize can later
         * reapply them after a screen size change.
         */
        public void setSizes(int maxWidth, int maxHeight, int percentWidth, int percentHeight) {
            this.maxWidthPx = maxWidth;
            this.maxHeightPx = maxHeight;
            this.widthPercent = percentWidth;
            this.heightPercent = percentHeight;
            applySize(getContext());
        }

        /**
         * A null view hides the container but leaves the message state as it was. A non-null view
         * hides the message even if one was set.
         */
        public void setCustomView(View view) {
            if (view != null) {
                this.customContainer.setVisibility(0);
                this.messageScroll.setVisibility(8);
                this.customContainer.addView(view);
            } else {
                this.customContainer.setVisibility(8);
            }
        }

        /**
         * Only the width ratio is changed; the height ratio stays 0.96.
         */
        public void setWidthRatio(float ratio) {
            this.widthRatio = ratio;
        }

        /**
         * Wraps the extra view in a vertical layout padded like the button bar, with an optional
         * divider above it.
         */
        public void addContentView(View extraView, boolean showDivider) {
            Context ctx = getContext();
            LinearLayout wrapper = new LinearLayout(ctx);
            wrapper.setOrientation(1);
            wrapper.setPadding(this.buttonBar.getPaddingLeft(), this.buttonBar.getPaddingTop(),
                    this.buttonBar.getPaddingRight(), 0);
            LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(-1, -2);
            if (showDivider) {
                DividerView divider = new DividerView(ctx);
                divider.setPadding(0, 0, 0, ResourceUtils.dpToPx(ctx, 4));
                wrapper.addView(divider, wrapLp);
            }
            wrapper.addView(extraView, wrapLp);
            // Before this call the root holds the title row, the content area and the button bar,
            // so the count is 3 and the index is 2. The wrapper therefore lands just before the
            // button bar.
            int insertIndex = Math.max(0, this.rootLayout.getChildCount() - 1);
            this.rootLayout.addView(wrapper, insertIndex, wrapLp);
            // Drops the bar's top padding, because the wrapper above already carries that spacing.
            this.buttonBar.setPaddingRelative(this.buttonBar.getPaddingStart(), 0,
                    this.buttonBar.getPaddingEnd(), this.buttonBar.getPaddingBottom());
        }

        /**
         * While the callback is enabled, the back key goes to it instead of closing the dialog.
         * The appcompat dialog in use has no back dispatcher of its own, so the dialog keeps the
         * callback for as long as it lives.
         */
        public void setLifecycleOwner(androidx.activity.OnBackPressedCallback owner) {
            if (owner != null) {
                this.backCallback = owner;
            }
        }

        @Override
        public void onBackPressed() {
            if (this.backCallback != null && this.backCallback.isEnabled()) {
                this.backCallback.handleOnBackPressed();
            } else {
                super.onBackPressed();
            }
        }

        /**
         * A null message hides the scroll view. An icon is drawn at the text's start with 8dp
         * padding, and linkify makes links in the text clickable through LinkMovementMethod.
         */
        public void setMessageContent(CharSequence content, Drawable messageIcon, boolean linkify) {
            if (content != null) {
                this.messageScroll.setVisibility(0);
                this.messageView.setText(content);
                if (messageIcon != null) {
                    this.messageView.setCompoundDrawablesRelativeWithIntrinsicBounds(messageIcon, null, null, null);
                    this.messageView.setCompoundDrawablePadding(ResourceUtils.dpToPx(getContext(), 8));
                }
                if (linkify) {
                    this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                this.messageScroll.setVisibility(8);
            }
        }

        @Override
        public void setTitle(CharSequence title) {
            if (title != null) {
                this.titleRow.setVisibility(0);
                this.titleView.setText(title);
                ViewUtils.setAutoFitText(this.titleView, title);
            } else {
                this.titleRow.setVisibility(8);
            }
        }

        /**
         * Each button with text has every "&" removed (so "&OK" shows as "OK") and a click
         * listener that passes its own index. activeCount counts every button with text, including
         * ones set hidden, and decides whether the bar is shown.
         */
        public void setButtons(String[] texts, boolean[] visible, boolean[] enabled,
                               DialogInterface.OnClickListener listener) {
            int activeCount = 0;
            for (int i = 0; i <= 1; i++) {
                Button btn = this.buttons[i];
                if (btn != null) {
                    btn.setMaxLines(2);
                    if (texts[i] != null) {
                        btn.setText(texts[i].replaceAll("&", ""));
                        btn.setVisibility(visible[i] ? 0 : 8);
                        btn.setEnabled(enabled[i]);
                        final int which = i;
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener receives this dialog and the button's array index,
                                // not a platform button constant.
                                listener.onClick(ThemedDialog.this, which);
                            }
                        });
                        activeCount++;
                    } else {
                        btn.setText("");
                        btn.setVisibility(8);
                    }
                }
            }
            this.buttonBar.setVisibility(activeCount > 0 ? 0 : 8);
        }

        /**
         * Indices outside 0 and 1 are ignored, and so is a slot that holds no button.
         */
        public void setButtonEnabled(int which, boolean enabled) {
            if (which >= 0 && which <= 1 && this.buttons[which] != null) {
                this.buttons[which].setEnabled(enabled);
            }
        }

        public void setButtonVisible(int which, boolean visible) {
            if (which >= 0 && which <= 1 && this.buttons[which] != null) {
                this.buttons[which].setVisibility(visible ? 0 : 8);
            }
        }
    }

    /**
     * Binds ListItem rows in one of three layouts chosen by mode. It tracks a single selected
     * index unless flag 8 is set, and reports each row click to its OnSelectionListener.
     */
    public static class ChoiceAdapter extends SelectableAdapter {
        private final ArrayList items;
        private final int mode;
        private final long flags;
        /**
         * Subtitles use disabledColor, the primary text colour at alpha 128 out of 255, so they
         * read fainter than titles.
         */
        private final ColorStateList normalColor;
        private final ColorStateList disabledColor;
        private final int padding;
        /**
         * -1 means no row is checked.
         */
        private int selectedIndex;
        private OnSelectionListener itemSelectedListener;

        public interface OnSelectionListener {
            void onSelected(int i);
        }

        public static class ChoiceViewHolder extends SelectableAdapter.SelectableViewHolder {
            public final RadioButton radioButton;
            public final TextView titleText;
            public final TextView subtitleText;

            public ChoiceViewHolder(View view, RadioButton radioView, TextView titleView, TextView subtitleView) {
                super(view);
                this.radioButton = radioView;
                this.titleText = titleView;
                this.subtitleText = subtitleView;
            }
        }

        public ChoiceAdapter(Context context, int mode, long flags, ArrayList items, int selectedIndex) {
            // Copies the given list, so later changes to the builder's list do not reach this
            // adapter.
            this.items = new ArrayList();
            this.normalColor = ResourceUtils.getPrimaryTextColor(context);
            this.disabledColor = this.normalColor.withAlpha(128);
            this.padding = ResourceUtils.dpToPx(context, 8);
            this.mode = mode;
            this.flags = flags;
            this.items.addAll(items);
            // With flag 8 the adapter starts with no checked row whatever index is passed. For
            // example, flags 9 and index 3 give -1.
            this.selectedIndex = (flags & 8) != 0 ? -1 : selectedIndex;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            RadioButton radioButton;
            TextView titleText;
            boolean isHorizontal;
            Context ctx = viewGroup.getContext();
            // Flag 4 stacks a row's title and subtitle vertically; otherwise they sit side by
            // side.
            if ((this.flags & 4) != 0) {
                isHorizontal = false;
            } else {
                isHorizontal = true;
            }
            LinearLayout localLinearLayout = new LinearLayout(ctx);
            localLinearLayout.setOrientation(isHorizontal ? 0 : 1);
            localLinearLayout.setGravity(16);
            localLinearLayout.setBackgroundResource(DrawableIds.listItemBackground);
            int px = ResourceUtils.getDimenPx(ctx, DimenIds.listPaddingHorizontal);
            localLinearLayout.setPadding(px, 0, px, 0);
            localLinearLayout.setMinimumHeight(ResourceUtils.getDimenPx(ctx, DimenIds.listItemMinHeight));
            localLinearLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            // Mode 0 builds a radio button and mode 1 a plain text view. Any other mode creates
            // neither, and bindItem then fills in only the subtitle.
            if (this.mode == 0) {
                androidx.appcompat.widget.AppCompatRadioButton localRadioButton = ViewUtils.createCenteredCompoundView(ctx);
                localRadioButton.setSingleLine((this.flags & 1) != 0);
                // The inner views are not focusable or clickable, so touches go to the row itself.
                localRadioButton.setFocusable(false);
                localRadioButton.setClickable(false);
                localRadioButton.setBackgroundColor(0);
                localLinearLayout.addView(localRadioButton, new LinearLayout.LayoutParams(-2, -1));
                radioButton = localRadioButton;
                titleText = null;
            } else if (this.mode == 1) {
                androidx.appcompat.widget.AppCompatTextView localTextView = ViewUtils.createTextViewWithGravity(ctx, 16);
                localTextView.setSingleLine((this.flags & 1) != 0);
                localTextView.setFocusable(false);
                localTextView.setClickable(false);
                localTextView.setTextColor(this.normalColor);
                localLinearLayout.addView(localTextView, new LinearLayout.LayoutParams(-2, -1));
                radioButton = null;
                titleText = localTextView;
            } else {
                radioButton = null;
                titleText = null;
            }
            androidx.appcompat.widget.AppCompatTextView subtitleView = ViewUtils.createTextViewWithGravity(ctx, 16);
            // Without flag 2, subtitles stay on one line and are cut with an ellipsis at the end.
            if ((this.flags & 2) == 0) {
                subtitleView.setSingleLine(true);
                subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                subtitleView.setSingleLine(false);
            }
            subtitleView.setFocusable(false);
            subtitleView.setClickable(false);
            subtitleView.setTextColor(this.disabledColor);
            subtitleView.setPaddingRelative(ResourceUtils.dpToPx(ctx, 8), 0, 0, 0);
            ViewUtils.setTextSizePx(subtitleView, ResourceUtils.getBodyTextSizePx(ctx));
            // Side by side, the subtitle fills the remaining width. Stacked, it sits below the
            // title, indented 32dp in radio mode and given bottom padding equal to the row's side
            // padding.
            if (isHorizontal) {
                localLinearLayout.addView(subtitleView, new LinearLayout.LayoutParams(0, -1, 1.0f));
            } else {
                int randomPadding = this.mode == 0 ? ResourceUtils.dpToPx(ctx, 32) : 0;
                subtitleView.setPaddingRelative(randomPadding, 0, 0, px);
                localLinearLayout.addView(subtitleView, new LinearLayout.LayoutParams(-2, -2));
            }
            ChoiceViewHolder holder = new ChoiceViewHolder(localLinearLayout, radioButton, titleText, subtitleView);
            return (ChoiceViewHolder) this.attachListeners(holder, true, false, null);
        }

        /**
         * Each element must be a ListItem, because the cast here throws otherwise. Only one of the
         * radio and title views is non-null for a row, chosen by mode.
         */
        public void bindItem(ChoiceViewHolder holder, int i) {
            ListItem item = (ListItem) this.items.get(i);
            if (holder.radioButton != null) {
                holder.radioButton.setText(item.label);
                holder.radioButton.setChecked(i == this.selectedIndex);
                holder.radioButton.setEnabled(item.enabled);
                applyCompoundDrawable(holder.radioButton, item.icon, this.padding);
            } else if (holder.titleText != null) {
                holder.titleText.setText(item.label);
                // The selected row's title is marked selected and shown bold (typeface style 1);
                // other rows get the normal style back, since holders are reused.
                if (i == this.selectedIndex) {
                    holder.titleText.setSelected(true);
                    holder.titleText.setTypeface(null, 1);
                } else {
                    holder.titleText.setSelected(false);
                    holder.titleText.setTypeface(null, 0);
                }
                holder.titleText.setEnabled(item.enabled);
                applyCompoundDrawable(holder.titleText, item.icon, this.padding);
            }
            String subtitle = item.subtitle;
            // A null subtitle is bound as an empty string, and an empty subtitle hides the view,
            // so rows without one take no extra space.
            if (subtitle == null) {
                subtitle = "";
            }
            holder.subtitleText.setText(subtitle);
            holder.subtitleText.setVisibility(subtitle != null && !subtitle.isEmpty() ? 0 : 8);
            holder.subtitleText.setEnabled(item.enabled);
            // A disabled item disables the row view as well as its text views.
            holder.itemView.setEnabled(item.enabled);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItem((ChoiceViewHolder) viewHolder, i);
        }

        @Override
        public void onItemClick(int i, SelectableAdapter.SelectableViewHolder viewHolder) {
            selectItem(i, (ChoiceViewHolder) viewHolder);
        }

        /**
         * For example, with row 2 selected, a click on row 5 stores 5 and rebinds rows 2 and 5.
         * With flag 8, or a click on the row already selected, nothing is rebound, but the
         * listener still receives the index.
         */
        public void selectItem(int index, ChoiceViewHolder viewHolder) {
            if ((this.flags & 8) == 0 && index != this.selectedIndex) {
                int oldIndex = this.selectedIndex;
                this.selectedIndex = index;
                if (oldIndex >= 0) {
                    notifyItemChanged(oldIndex);
                }
                notifyItemChanged(this.selectedIndex);
            }
            if (this.itemSelectedListener != null) {
                try {
                    this.itemSelectedListener.onSelected(index);
                } catch (Exception e) {
                    Log2.error(e);
                }
            }
        }

        public void setOnSelectionListener(OnSelectionListener listener) {
            this.itemSelectedListener = listener;
        }

        /**
         * An icon whose bounds are empty gets its intrinsic bounds; an icon with preset bounds
         * keeps them. Either way it sits at the text's start with the given padding.
         */
        private void applyCompoundDrawable(TextView textView, Drawable icon, int padding) {
            if (icon != null) {
                if (icon.getBounds().isEmpty()) {
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                } else {
                    textView.setCompoundDrawablesRelative(icon, null, null, null);
                }
                textView.setCompoundDrawablePadding(padding);
                return;
            }
            // Clears any icon and padding left from an earlier item, because RecyclerView reuses
            // holders across rows.
            textView.setCompoundDrawablesRelative(null, null, null, null);
            textView.setCompoundDrawablePadding(0);
        }
    }

    /**
     * Immutable data for one list row. Only the Drawable constructor sets an icon, and only the
     * three-argument constructor can mark a row disabled.
     */
    public static class ListItem {
        public final Drawable icon;
        public final String label;
        public final String subtitle;
        public final boolean enabled;

        public ListItem(String label) {
            this.label = label;
            this.icon = null;
            this.subtitle = null;
            this.enabled = true;
        }

        public ListItem(String labelText, String subtitleText) {
            this.label = labelText;
            this.icon = null;
            this.subtitle = subtitleText;
            this.enabled = true;
        }

        public ListItem(String labelText, String subtitleText, boolean isEnabled) {
            this.label = labelText;
            this.icon = null;
            this.subtitle = subtitleText;
            this.enabled = isEnabled;
        }

        public ListItem(String labelText, Drawable iconDrawable) {
            this.label = labelText;
            this.icon = iconDrawable;
            this.subtitle = null;
            this.enabled = true;
        }
    }

    /**
     * Screens implement this callback under several names. Each default passes the call on to the
     * next name, so whichever one a listener overrides receives it.
     */
    public interface OnItemClickListener {
        default void onItemClick(OptionDialogBuilder dialog, int which) { onButtonClick(dialog, which); }
        default void onButtonClick(OptionDialogBuilder dialog, int which) { onClick(dialog, which); }
        /**
         * A listener that overrides none of the three methods ignores every click.
         */
        default void onClick(OptionDialogBuilder dialog, int which) { }
    }

    /**
     * The button and item click callback in the form a lambda can take.
     */
    public interface ItemClickHandler {
        void onItemClick(OptionDialogBuilder dialog, int which);
    }

    public interface OnItemSelectedCallback {
        /**
         * index is the adapter position of the clicked row, reported even when the selection did
         * not change.
         */
        void onItemSelected(OptionDialogBuilder dialog, int index);
    }


    // The methods above under the other names screens call them by.

    public void addButton(int button, String text) {
        setButtonText(button, text);
    }

    public void setText(int button, String text) {
        setButtonText(button, text);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setItemClickListener(listener);
    }

    public void setOnItemSelectedCallback(OnItemSelectedCallback listener) {
        setItemSelectedListener(listener);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        setDismissListener(listener);
    }

    public void setContentView(View view) {
        setCustomView(view);
    }

    public void setView(View view) {
        setCustomView(view);
    }

    public void setContent(View contentView, boolean showDivider) {
        setContentViewWithDivider(contentView, showDivider);
    }

    public void setContentPadding(int mode) {
        setMarginMode(mode);
    }

    /**
     * Sets the maximum size, not the percentage size.
     */
    public void setSize(int width, int height) {
        setMaxSize(width, height);
    }

    /**
     * Returns the lazily created wrapper context, not the context given to the constructor.
     */
    public Context getContext() {
        return getWrapperContext();
    }

    /**
     * Same as dismissDialog: it closes any live dialog and forgets it.
     */
    public void dismiss() {
        dismissDialog();
    }

}
