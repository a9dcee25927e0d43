/*
 * Implements the shared part of an editor tab: it holds the tab's panel and overlay views, mirrors
 * its title and action state into the title bar the tabs share, and starts and ends its tool in
 * the photo view. TabbedContentLayout calls onRestore, onResume and onPause as tabs switch.
 * onResume attaches the views once and starts the tool with the pending RestoreParam, photo-view
 * event 1 marks the tool as running, and apply or cancelTool end it and select the "Home" tab.
 * Title, action and view options are stored in the tab and pushed to the bar only while the tab is
 * current, so showHeader can replay them whenever the tab returns.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.List;

import app.activity2.BaseActivity;
import app.activity2.NamedEntry;
import app.activity2.RestoreParam;
import app.curve.CurveHostView;
import app.curve.EditEvent;
import app.storage.Formats;
import lib.widget.BusyDialogController;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * One tab of the photo editor (TabbedContentLayout). A tab is a tool of the photo view: while the
 * tab is shown the photo view runs the tool of the same name (getToolName), and the tab gets the
 * photo view's events (onEvent) for the types it registered with addEventListener.
 *
 * The tab owns three places for its views: a panel under (wide layout) or beside (narrow layout)
 * the photo, made of a header (back button, title, zoom, compare and action buttons), a toolbar
 * row, the content and a secondary part; and an overlay that lies over the photo. Event 1
 * (ModeIn) starts the tool, apply() ends it keeping its result, and back ends it discarding it.
 */
public abstract class BaseCropFragment implements CurveHostView.ColorPanelCallback {

    /**
     * finishTool selects this tab, and onPause never cancels the tool of a tab with this name.
     */
    private static final String HOME = "Home";

    private final TabbedContentLayout layout;
    private final Context context;

    /**
     * The panel and overlay views are made once here and only moved between parents by onResume
     * and onPause; they are never rebuilt.
     */
    private final LinearLayout panelView;
    private final LinearLayout toolbarLayout;
    private final LinearLayout contentLayout;
    private final LinearLayout secondaryLayout;
    private final FrameLayout overlayFrame;
    private final LinearLayout overlayLayout;

    /**
     * Action fields are kept so that showHeader can put the button back whenever the tab becomes
     * current again.
     */
    private int actionIconId = 0;
    private String actionText = null;
    private Runnable action = null;
    private String titleText = "";
    private String titleExtraText = null;

    /**
     * Used once: onResume hands it to startTool only when the tool is not running yet, then clears
     * it.
     */
    private RestoreParam pendingParam = null;
    /**
     * Whether panelView and overlayFrame are currently attached to the layout.
     */
    private boolean shown = false;
    private boolean active = false;
    private boolean modified = false;
    /**
     * False until the first setModified. While false, the action stays enabled whatever modified
     * holds.
     */
    private boolean modificationTracked = false;
    private boolean actionsEnabled = true;
    private boolean navigationEnabled = true;
    private boolean zoomable = true;
    private boolean comparable = false;
    private boolean paused = false;
    /**
     * Passed from apply to closeTool and cleared there.
     */
    private String applyOptions = null;
    private MenuController menuController;

    public BaseCropFragment(TabbedContentLayout layout) {
        this.layout = layout;
        this.context = layout.getContext();
        final Context c = context;

        panelView = new LinearLayout(c);
        panelView.setOrientation(LinearLayout.VERTICAL);

        toolbarLayout = new LinearLayout(c);
        toolbarLayout.setOrientation(LinearLayout.VERTICAL);
        panelView.addView(toolbarLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentLayout = new LinearLayout(c);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        panelView.addView(contentLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        secondaryLayout = new LinearLayout(c);
        secondaryLayout.setOrientation(LinearLayout.VERTICAL);
        panelView.addView(secondaryLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The overlay does not take touches itself, so they reach the photo view below it.
        overlayFrame = new FrameLayout(c);
        // Fills the frame, so the overlay covers the whole photo area.
        overlayLayout = new LinearLayout(c);
        overlayLayout.setOrientation(LinearLayout.VERTICAL);
        overlayFrame.addView(overlayLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Identity

    /**
     * The tab id in the TabbedContentLayout and the tool name in the photo view; also the prefix
     * of the tab's saved settings.
     */
    public abstract String getToolName();

    /**
     * The tool id given to the photo view with the listeners (256 rotation, 512 crop, 1024
     * resize, ...).
     */
    public abstract int getToolId();

    // Places for the tab's views

    public Context getContext() {
        return context;
    }

    public TabbedContentLayout getTabLayout() {
        return layout;
    }

    public CurveHostView getPhotoView() {
        return layout.getPhotoView();
    }

    public FloatingPanel getFloatingPanel() {
        return layout.getFloatingPanel();
    }

    /**
     * Over the photo; a vertical LinearLayout as large as the photo area.
     */
    public LinearLayout getOverlayLayout() {
        return overlayLayout;
    }

    /**
     * A row of the panel between the header and the content.
     */
    public LinearLayout getToolbarLayout() {
        return toolbarLayout;
    }

    /**
     * The main controls of the panel.
     */
    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * The controls below the content.
     */
    public LinearLayout getSecondaryLayout() {
        return secondaryLayout;
    }

    /**
     * The whole panel: header, toolbar, content and secondary part.
     */
    public View getPanelView() {
        return panelView;
    }

    /**
     * Before the first layout pass the layout width is 0, so the screen width is used instead,
     * e.g. 1080 px.
     */
    public int getWidthPx() {
        int w = layout.getWidth();
        if (w <= 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            w = dm.widthPixels;
        }
        return w;
    }

    /**
     * Same fallback for the height, using the screen height.
     */
    public int getHeightPx() {
        int h = layout.getHeight();
        if (h <= 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            h = dm.heightPixels;
        }
        return h;
    }

    /**
     * True when the panel lies under the photo across the width; false when it is a column beside
     * the photo. Popups of the tabs open in their quick placement in the wide layout.
     */
    public boolean isWideLayout() {
        return layout.isWideLayout();
    }

    // Header: the activity's title bar (the TabbedContentLayout's CanvasZoomView) shows the
    // current tab's title, its action button and the zoom and compare controls.

    private CanvasZoomView getTitleBar() {
        return layout.getActionView();
    }

    private boolean isCurrent() {
        return layout.isCurrentTab(this);
    }

    /**
     * The tab's action (its apply, or the home tab's save) as the title bar's button.
     */
    public void addActionButton(int iconId, String text, Runnable action) {
        // When the tab is not current the values are only stored; showHeader applies them on the
        // next onResume.
        this.actionIconId = iconId;
        this.actionText = text;
        this.action = action;
        if (isCurrent()) {
            showHeader();
        }
    }

    public void setTitle(String title, String subtitle) {
        titleText = title;
        titleExtraText = subtitle;
        if (isCurrent()) {
            getTitleBar().setTitleText(titleText);
            getTitleBar().setTitleExtraText(titleExtraText);
        }
    }

    /**
     * Text beside the title, such as the size the tool gives the photo; null or "" hides it.
     */
    public void setInfoText(String text) {
        // Shares titleExtraText with setTitle's subtitle, so whichever of the two is called last
        // is shown.
        titleExtraText = text;
        if (isCurrent()) {
            getTitleBar().setTitleExtraText(text);
        }
    }

    /**
     * Whether the photo view draws the size information itself.
     */
    public boolean isInfoVisible() {
        return true;
    }

    /**
     * "1024 × 768", and with showMegapixels " - 0.8 MP" after it.
     */
    public String formatSize(int width, int height, boolean showMegapixels) {
        return showMegapixels ? Formats.formatDimensionsWithMegapixels(width, height)
                : Formats.formatDimensions(width, height);
    }

    /**
     * The zoom of the photo view in percent (event 5), shown in the title bar.
     */
    public void setZoom(int zoom) {
        if (isCurrent()) {
            getTitleBar().setZoomForDisplay(zoom);
        }
    }

    /**
     * Set by a tool when it starts: whether the title bar offers the zoom controls and the
     * compare button (hold to see the photo before the tool).
     */
    public void setViewOptions(boolean zoomable, boolean comparable) {
        this.zoomable = zoomable;
        this.comparable = comparable;
        if (isCurrent()) {
            getTitleBar().setModes(zoomable, comparable);
        }
    }

    public void setCompareEnabled(boolean enabled) {
        comparable = enabled;
        if (isCurrent()) {
            getTitleBar().setCompareEnabled(enabled);
        }
    }

    /**
     * Whether zooming and panning the photo is offered (the title bar's zoom controls).
     */
    public void setNavigationEnabled(boolean enabled) {
        navigationEnabled = enabled;
        // Turning navigation off also clears zoomable, so a later showHeader passes zoom off to
        // setModes.
        zoomable = enabled;
        if (isCurrent()) {
            getTitleBar().setScaleEnabled(enabled);
        }
    }

    /**
     * Shows the action button with its text instead of its icon where there is room.
     */
    public void setInteractive(boolean textShown) {
        if (isCurrent()) {
            getTitleBar().setRightButtonTextEnabled(textShown);
        }
    }

    public void setActionsEnabled(boolean enabled) {
        actionsEnabled = enabled;
        updateActionEnabled();
    }

    /**
     * A tool's action is enabled only while the tool has changes to apply; a tab that never tells
     * its changes (the home tab) keeps it enabled.
     */
    private void updateActionEnabled() {
        if (isCurrent() && action != null) {
            // Example: with an action and actionsEnabled true, a call to setModified(false)
            // disables the button and setModified(true) enables it. Before any setModified call
            // the button stays enabled.
            getTitleBar().setRightButtonEnabled(actionsEnabled && (modified || !modificationTracked));
        }
    }

    /**
     * Called on each onResume because another tab may have written to the shared bar.
     * setRightButton is only called when the tab has an action.
     */
    private void showHeader() {
        CanvasZoomView bar = getTitleBar();
        bar.setModes(zoomable, comparable);
        bar.setTitleText(titleText);
        bar.setTitleExtraText(titleExtraText);
        if (action != null) {
            bar.setRightButton(actionIconId, actionText, action);
        }
        updateActionEnabled();
    }

    /**
     * Whether the tool has changes that back would discard.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        // The first call switches the tab to tracked changes for good; nothing shown here sets
        // modificationTracked back to false.
        modificationTracked = true;
        updateActionEnabled();
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Whether back may leave the tool without asking. Tabs answer !isModified().
     */
    public boolean canClose() {
        // The base answers false, so back always asks unless a tab overrides this.
        return false;
    }

    /**
     * Whether back reaches this tab when it runs no tool (the home tab).
     */
    public boolean isBackEnabled() {
        return false;
    }

    public MenuController getMenuController() {
        if (menuController == null) {
            menuController = new MenuController();
        }
        return menuController;
    }

    /**
     * The "more" menu: the app's options (settings, about) of the activity.
     */
    public final class MenuController {

        public void bindMoreButton(Button button) {
            // The text is cleared and a tinted icon is drawn at the start instead, with a tooltip
            // in place of the label.
            button.setText("");
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ResourceUtils.getTintedDrawable(context, DrawableIds.ic_more,
                            ResourceUtils.getIconTintList(context)), null, null, null);
            ViewUtils.setTooltipText(button, ResourceUtils.getString(context, 372));
        }

        public void onMoreClicked(View anchor) {
            // Returns quietly when the context does not lead to an activity.
            final BaseActivity activity = BaseActivity.findActivity(context);
            if (activity == null) {
                return;
            }
            List options = ActivityHelper.getRequiredPermissions(activity);
            // Each entry's id and label become a popup item, in list order. A pick dismisses the
            // popup and hands the id to ActivityHelper.isSupportedRequest.
            QuickActionPopup.ActionItem[] items = new QuickActionPopup.ActionItem[options.size()];
            for (int i = 0; i < items.length; i++) {
                NamedEntry entry = (NamedEntry) options.get(i);
                items[i] = new QuickActionPopup.ActionItem(entry.id, entry.label);
            }
            QuickActionPopup popup = new QuickActionPopup(context);
            popup.showList(items, new QuickActionPopup.ItemClickListener() {
                @Override
                public void onItemClick(QuickActionPopup dialog, int id) {
                    dialog.dismiss();
                    ActivityHelper.isSupportedRequest(activity, id);
                }
            });
            popup.showQuick(anchor);
        }
    }

    // The photo view's events

    /**
     * Type 1 (ModeIn) marks the tool as running and type 2 (ModeOut) as ended; type 5 shows the
     * zoom. Tabs call super.onEvent first.
     */
    @Override
    public void onEvent(EditEvent event) {
        switch (event.type) {
            case 1:
                active = true;
                // A new run starts unmodified, so for a tab that tracks changes the action stays
                // disabled until the first change. The zoom is read from the photo view, and
                // onLayoutChanged lays the tab out for the current mode.
                modified = false;
                updateActionEnabled();
                setZoom(getPhotoView().getZoomForDisplay());
                onLayoutChanged();
                break;
            case 2:
                active = false;
                break;
            default:
                break;
        }
    }

    /**
     * True while the tool of this tab runs in the photo view.
     */
    public boolean isActive() {
        return active;
    }

    // Ending the tool

    /**
     * Ends the tool keeping its result; options go to the photo view (e.g. "FilterFitSize,").
     */
    public void apply(String options) {
        applyOptions = options;
        closeTool();
    }

    /**
     * Runs the photo view's apply behind a busy dialog, then goes back to the home tab. A tab that
     * has work of its own to finish first overrides this and calls super.closeTool() at the end.
     * The result is made in the background; the photo takes it on the main thread, together with
     * the return to the home tab, so the tool never ends while its tab is still shown.
     */
    protected void closeTool() {
        // The options are read and cleared before any work starts, so a later close does not reuse
        // them.
        final String options = applyOptions;
        applyOptions = null;
        final String name = getToolName();
        // One-element arrays let the background Runnable hand its bitmap to the dismiss callback.
        // rendered separates a failure from a bitmap that happens to be null.
        final Bitmap[] result = new Bitmap[1];
        final boolean[] rendered = new boolean[1];
        BusyDialogController dialog = new BusyDialogController(context);
        dialog.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController controller) {
                // On success the bitmap is committed, otherwise the tool is cancelled; either way
                // finishTool then returns to the home tab.
                if (rendered[0]) {
                    getPhotoView().commitToolResult(name, result[0]);
                } else {
                    getPhotoView().cancelTool(name);
                }
                finishTool();
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = getPhotoView().renderToolResult(name, options);
                    rendered[0] = true;
                } catch (Exception e) {
                    Log2.logException(e);
                    // The error is logged here, and layout.post shows the message on the view's UI
                    // thread.
                    layout.post(new Runnable() {
                        @Override
                        public void run() {
                            lib.widget.ErrorReporter.showErrorWithException(context, 44,
                                    lib.exception.LException.fromThrowable(e), true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Ends the tool discarding its result and goes back to the home tab.
     */
    public void cancelTool() {
        // Discards at once with no dialog; onBackPressed calls this only after canClose or the
        // user's confirmation.
        getPhotoView().cancelTool(getToolName());
        finishTool();
    }

    private void finishTool() {
        // active is cleared before selectTab, so if switching tabs pauses this tab, onPause does
        // not cancel the tool a second time.
        active = false;
        modified = false;
        onReset();
        layout.selectTab(HOME);
    }

    /**
     * Called when the tool has ended (applied or discarded).
     */
    public void onReset() {
    }

    /**
     * Back: leaves the tool, asking first when it has changes (canClose false).
     */
    public void onBackPressed() {
        if (canClose()) {
            cancelTool();
            return;
        }
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setMessage(ResourceUtils.getString(context, 364));
        dialog.setButtonText(0, ResourceUtils.getString(context, 52));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder d, int which) {
                d.dismissDialog();
                // Button 0 discards the tool's changes; button 1 only closes the dialog and leaves
                // the tool running.
                if (which == 0) {
                    cancelTool();
                }
            }
        });
        dialog.show();
    }

    /**
     * Whether the tab takes back presses now: while its tool runs, or when isBackEnabled.
     */
    public boolean hasPanel() {
        return active || isBackEnabled();
    }

    /**
     * Leaves the editor (the home tab's quit).
     */
    public void closeEditor() {
        layout.finishActivity();
    }

    // Lifecycle, called by the TabbedContentLayout

    /**
     * Before the tab is shown: the restore state (or null) its tool starts with.
     */
    public void onRestore(RestoreParam param) {
        pendingParam = param;
    }

    /**
     * The tab becomes the current one, or the activity resumes with it: shows its views and
     * starts its tool if it does not run yet.
     */
    public void onResume() {
        // Views are attached only when they are not shown yet; removeFromParent first frees them
        // from any earlier parent. The panel goes into the bottom layout and the overlay into the
        // middle coordinator above the photo.
        if (!shown) {
            shown = true;
            ViewUtils.removeFromParent(panelView);
            layout.getBottomLayout().addView(panelView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewUtils.removeFromParent(overlayFrame);
            CoordinatorLayout middle = layout.getMiddleLayout();
            middle.addView(overlayFrame, new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showHeader();
        // A running tool is not restarted, so pendingParam is only consumed when the tool is
        // started here.
        if (!getPhotoView().isToolRunning(getToolName())) {
            RestoreParam param = pendingParam;
            pendingParam = null;
            getPhotoView().startTool(getToolName(), getToolId(), param);
        }
        // Back handling is refreshed for this tab before the sizes are updated.
        layout.updateBackCallback();
        refreshTab();
    }

    /**
     * The tab stops being the current one: hides its views. A tool still running is ended
     * without keeping its result.
     */
    public void onPause() {
        // The home tab's tool is left running. onDeactivate runs before the views are detached.
        if (active && !HOME.equals(getToolName())) {
            getPhotoView().cancelTool(getToolName());
            active = false;
        }
        onDeactivate();
        if (shown) {
            shown = false;
            ViewUtils.removeFromParent(panelView);
            ViewUtils.removeFromParent(overlayFrame);
        }
    }

    /**
     * Called when the tab stops being the current one.
     */
    public void onDeactivate() {
    }

    /**
     * The activity starts or resumes (every tab).
     */
    public void onStart() {
        paused = false;
    }

    /**
     * The activity pauses (every tab); finishing tells whether it is going away.
     */
    public void setPaused(boolean finishing) {
        // Only the flag is set; finishing is not stored.
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The activity is destroyed (every tab).
     */
    public void destroy() {
        // release runs first; after that the tab receives no more photo view events.
        release();
        getPhotoView().removeEventListeners(this);
    }

    /**
     * Frees what the tab holds; called once, when the activity is destroyed.
     */
    public void release() {
    }

    /**
     * After a layout pass of the TabbedContentLayout.
     */
    public void refreshTab() {
        // Only updateSizes runs here; onLayoutChanged also lays the tab out again.
        updateSizes();
    }

    /**
     * The sizes (getWidthPx, getHeightPx) may have changed.
     */
    public void updateSizes() {
    }

    /**
     * The layout mode may have changed: passes isWideLayout to onLayoutChanged(boolean).
     */
    public void onLayoutChanged() {
        // Example: in the narrow layout this calls onLayoutChanged(false) and then updateSizes.
        onLayoutChanged(isWideLayout());
        updateSizes();
    }

    /**
     * Lays out the tab's views for the wide layout (panel under the photo) or the narrow one
     * (panel beside it).
     */
    public void onLayoutChanged(boolean wide) {
    }

    /**
     * The zoom of the photo view changed (from the zoom bar).
     */
    public void onScale(float scale) {
    }

    /**
     * The floating panel was shown or hidden.
     */
    public void setPanelVisible(boolean visible) {
        // Only forwards the value to onPanelVisibilityChanged.
        onPanelVisibilityChanged(visible);
    }

    public void onPanelVisibilityChanged(boolean visible) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Saves the tab's state for a restore; tabs save their tool's settings only while isActive().
     */
    public void saveState(Bundle outState) {
    }

    public void restoreState(Bundle savedState) {
    }

    /**
     * After the home tab restored the photo: shows the tab that was current when the state was
     * saved, its tool restoring itself from param.
     */
    public void restoreLayout(RestoreParam param) {
        layout.restoreActiveTab(param);
    }

}
