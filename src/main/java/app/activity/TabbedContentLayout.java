/*
 * Builds the main editing screen. It places a zoom action view in the activity toolbar, creates a
 * row with an optional vertical strip and two columns, puts the photo view in a coordinator
 * layout, and adds an ad banner. The arrangement switches between wide and narrow based on the
 * panel level from ModeSwitch and the device type. It also keeps the registered crop tabs keyed by
 * tool name, with at most one current tab, and passes activity lifecycle, results, scaling and
 * state saving on to them. A back callback is enabled only while the floating panel or the current
 * tab's panel is open. Work after layout goes through a WeakHandler as coalesced messages:
 * resuming the tab and fixing the bottom padding for gesture navigation.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.activity.OnBackPressedCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.HashMap;
import java.util.Map;

import ads.AdBannerView;
import ads.AdUtils;
import ads.InterstitialManager;
import app.activity2.BaseActivity;
import app.activity2.Premium;
import app.activity2.RestoreParam;
import services.CrashReporter;
import app.curve.CurveHostView;
import app.ui.drawable.PatternFillDrawable;
import lib.exception.LException;
import lib.widget.ErrorReporter;
import lib.widget.ViewUtils;
import log.Log2;
import app.storage.WeakHandler;
import res.DimenIds;
import util.ResourceUtils;

public final class TabbedContentLayout extends LinearLayout implements WeakHandler.MessageListener, BaseActivity.BillingStateListener, CurveHostView.HostListener {
    private static final int MSG_SHOW_TAB = 0;
    private static final int MSG_FIX_PADDING = 1;

    /**
     * Maps a tool name to its BaseCropFragment; addTab fills it and destroyTabs clears it.
     */
    private final HashMap tabs = new HashMap();
    private final WeakHandler handler = new WeakHandler(this);

    /**
     * Slot 0 holds the visible floating panel and slot 1 holds the current tab while it reports an
     * open panel; either being non-null enables backCallback.
     */
    private final Object[] panels = {null /*Floating Panel*/, null /*Fragment*/};

    /**
     * Back closes the floating panel first, then lets the tab handle it.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (panels[0] instanceof FloatingPanel) {
                ((FloatingPanel) panels[0]).hide();
            } else if (panels[1] instanceof BaseCropFragment) {
                ((BaseCropFragment) panels[1]).onBackPressed();
            } else {
                // With nothing open, the callback disables itself so later back presses reach the
                // other dispatcher callbacks.
                setEnabled(false);
            }
        }
    };

    private Space snackbarAnchorView;
    private LinearLayout mainRow;
    private ModeSwitch panelPositionManager;
    private LinearLayout primaryColumn;
    private CanvasZoomView actionView;
    /**
     * Starts true because initLayout builds the wide arrangement directly, so the first
     * setWideLayout only rearranges views when narrow is wanted.
     */
    private boolean wideLayout = true;
    private LinearLayout.LayoutParams primaryParams;
    private CurveHostView photoView;
    private BaseCropFragment currentTab;
    private CoordinatorLayout middleLayout;
    private FrameLayout bottomLayout;
    private LinearLayout.LayoutParams middleParams;
    private LinearLayout.LayoutParams bottomParams;
    private FrameLayout photoBottomLayout;
    /**
     * Created only when the activity was started with FROM_MAIN_ACTIVITY; it can take back presses
     * before the activity finishes.
     */
    private InterstitialManager launchAd;
    private boolean fullScreen = false;
    private View verticalView;
    private boolean verticalViewShown = false;
    private LinearLayout secondaryColumn;
    private AdBannerView adView;
    private LinearLayout.LayoutParams adParams;
    private LinearLayout primaryContainer;
    private FloatingPanel floatingPanel;

    public TabbedContentLayout(Context context) {
        super(context);
        initLayout(context);
    }

    /**
     * Level 2 always means wide; any other level is wide unless the device counts as a large
     * tablet.
     */
    private boolean shouldUseWideLayout(int level) {
        if (level == 2) {
            return true;
        } else {
            return !DeviceTypes.isLargeTablet(getContext());
        }
    }

    // In the narrow layout the primary column goes after the vertical view, and one further for level 1
    private void placePrimaryColumn(int level) {
        // The primary column's position only matters in the narrow layout, where it sits beside
        // the secondary column.
        if (wideLayout) return;

        int index;
        // Worked placement: with the vertical view at index 0 and level 1, the index becomes 2, so
        // once it is removed the primary column is placed after the secondary column on the right.
        if (level == 1) {
            index = 1;
        } else {
            index = 0;
        }
        if (verticalView != null && mainRow.indexOfChild(verticalView) == 0) {
            index++;
        }
        // The column is moved only when it is out of place, so layout passes are not triggered for
        // nothing.
        if (mainRow.indexOfChild(primaryColumn) != index) {
            ViewUtils.removeFromParent(primaryColumn);
            mainRow.addView(primaryColumn, index);
        }
    }

    private void updateVerticalView() {
        if (verticalView == null) return;

        Context context = getContext();
        // The vertical strip is shown only in the wide layout on a small phone.
        boolean isPortrait = wideLayout && DeviceTypes.isSmallPhone(context);
        // Returns early when the wanted state is already set, so the toolbar is not toggled again.
        if (isPortrait == verticalViewShown) return;

        verticalViewShown = isPortrait;
        // Full screen wins over the strip; the toolbar is hidden whenever either of them takes
        // over.
        verticalView.setVisibility(fullScreen ? View.GONE : verticalViewShown ? View.VISIBLE : View.GONE);
        ((app.activity.BaseActivity) Premium.findContext(context, app.activity.BaseActivity.class)).setToolbarVisible(!(fullScreen || verticalViewShown));
    }

    private boolean setWideLayout(boolean wide, int level) {
        Context context = getContext();
        // The action view refreshes on every call, even when the mode does not change.
        actionView.updateVisibility();

        // Returns false when the mode is already set, but still applies strip and column position,
        // since a level change alone can move the column.
        if (wide == this.wideLayout) {
            updateVerticalView();
            placePrimaryColumn(level);
            return false;
        }
        wideLayout = wide;

        // Wide: the primary column fills the row and holds the photo area above the bottom panel,
        // and the ad sits below the whole row.
        if (wide) {
            primaryParams.weight = 1f;
            primaryParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            primaryColumn.setLayoutParams(primaryParams);
            secondaryColumn.setVisibility(View.GONE);

            // The view must be detached from its current parent before it can be added to another
            // one.
            ViewUtils.removeFromParent(middleLayout);
            primaryContainer.addView(middleLayout, 0, middleParams);

            bottomParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            bottomParams.weight = 0f;
            bottomLayout.setLayoutParams(bottomParams);

            ViewUtils.removeFromParent(adView);
            addView(adView, 1, adParams);
            adView.setAdType(0);
        } else {
            // Narrow: the primary column takes a fixed width for tools, the photo area moves into
            // the secondary column, the bottom panel fills the primary column and the ad goes to
            // its top.
            primaryParams.weight = 0f;
            primaryParams.width = ResourceUtils.getDimenPixels(context, DimenIds.primaryColumnWidth);
            primaryColumn.setLayoutParams(primaryParams);
            secondaryColumn.setVisibility(View.VISIBLE);

            ViewUtils.removeFromParent(middleLayout);
            secondaryColumn.addView(middleLayout, middleParams);

            bottomParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            bottomParams.weight = 1f;
            bottomLayout.setLayoutParams(bottomParams);

            ViewUtils.removeFromParent(adView);
            primaryColumn.addView(adView, 0, adParams);
            adView.setAdType(1);
        }

        updateVerticalView();
        placePrimaryColumn(level);
        updateVisibility();
        return true;
    }

    private void updateVisibility() {
        // In full screen the ad and both bottom areas are hidden.
        if (fullScreen) {
            adView.setVisibility(View.GONE);

            // The photo area lives inside the primary column only in the wide layout, so that is
            // the only case where the column stays visible.
            primaryColumn.setVisibility(wideLayout ? View.VISIBLE : View.GONE);

            photoBottomLayout.setVisibility(View.GONE);

            bottomLayout.setVisibility(View.GONE);
        } else {
            adView.refreshVisibility();
            primaryColumn.setVisibility(View.VISIBLE);
            photoBottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initLayout(Context context) {
        // Created first because its level decides the starting arrangement below.
        panelPositionManager = new ModeSwitch(context, this);

        setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Actionbar
        actionView = new CanvasZoomView(context);
        actionView.setOnEventListener(new CanvasZoomView.ZoomScaleListener() {
            @Override
            public void onScaleChanged(float scale) {
                TabbedContentLayout.this.onScaleChanged(scale);
            }
        });
        ((app.activity.BaseActivity) Premium.findContext(context, app.activity.BaseActivity.class)).setTitleCenterView(actionView);

        mainRow = new LinearLayout(context);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mainRow, params1);

        // Vertical Panel
        verticalView = actionView.getVerticalView();
        // Added before the columns so it is child 0 of mainRow, which placePrimaryColumn depends
        // on.
        if (verticalView != null) {
            verticalView.setVisibility(View.GONE);
            mainRow.addView(verticalView, new LinearLayout.LayoutParams(
                    ResourceUtils.dpToPx(context, 56), LinearLayout.LayoutParams.MATCH_PARENT));
        }

        primaryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        primaryColumn = new LinearLayout(context);
        primaryColumn.setOrientation(LinearLayout.VERTICAL);
        mainRow.addView(primaryColumn, primaryParams);

        secondaryColumn = new LinearLayout(context);
        secondaryColumn.setOrientation(LinearLayout.VERTICAL);
        mainRow.addView(secondaryColumn, params1);
        // Hidden until the narrow layout uses it for the photo area.
        secondaryColumn.setVisibility(View.GONE);

        primaryContainer = new LinearLayout(context);
        primaryContainer.setOrientation(LinearLayout.VERTICAL);
        PatternFillDrawable primaryBackground = PatternFillDrawable.create(context, 2);
        primaryBackground.setColor(ResourceUtils.getAttrColor(context, android.R.attr.colorBackground));
        primaryContainer.setBackground(primaryBackground);

        primaryColumn.addView(primaryContainer, params1);
        middleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

        middleLayout = new CoordinatorLayout(context);
        primaryContainer.addView(middleLayout, middleParams);

        bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        bottomLayout = new FrameLayout(context);
        primaryContainer.addView(bottomLayout, bottomParams);

        LinearLayout photoParams = new LinearLayout(context);
        photoParams.setOrientation(LinearLayout.VERTICAL);
        // Vertical stack inside the coordinator: photo view, a 1dp snackbar anchor, then
        // photoBottomLayout.
        middleLayout.addView(photoParams, CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);

        photoView = new CurveHostView(context);
        photoView.attachHost(this);
        photoParams.addView(photoView, params1);

        // Snackbar anchor
        snackbarAnchorView = new Space(context);
        photoParams.addView(snackbarAnchorView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx(context, 1)));

        photoBottomLayout = new FrameLayout(context);
        photoParams.addView(photoBottomLayout, params2);

        // The wide or narrow choice is made here because the ad banner takes its type from it when
        // it is constructed.
        int level = panelPositionManager.getLevel();
        boolean isWide = shouldUseWideLayout(level);

        // Advertisement
        adParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adView = new AdBannerView(context, isWide ? 0 : 1);
        // Added after mainRow, so it is child 1, the spot the wide layout uses.
        addView(adView, adParams);

        actionView.setPhotoView(photoView);

        BaseActivity activity = BaseActivity.findActivity(context);
        if (activity != null) {
            Intent intent = activity.getIntent();
            // The launch interstitial is set up only when the caller marked the intent as coming
            // from the main activity.
            if (intent != null && intent.getBooleanExtra("FROM_MAIN_ACTIVITY", false)) {
                launchAd = new InterstitialManager(activity, 5, ResourceUtils.getString(activity, 73), null, true);
            }
        }
        // Runs last, once every view it moves and every layout params object it changes has been
        // created.
        setWideLayout(isWide, level);
    }

    /**
     * Call when the level or the configuration may have changed; the current tab is told even when
     * the mode stays the same.
     */
    public void refreshLayoutMode() {
        int level = panelPositionManager.getLevel();
        setWideLayout(shouldUseWideLayout(level), level);

        if (currentTab != null) {
            currentTab.onLayoutChanged();
        }
    }

    public void restoreActiveTab(RestoreParam param) {
        final String tabId = param.bundle.getString("ActiveTabId", null);
        Log2.log(this, "restoreTab: id=" + tabId);

        // A missing id or "Home" leaves no tab active.
        if (tabId == null || "Home".equals(tabId)) {
            // Nothing now
        } else {
            switchTab(tabId, param);
        }
    }

    public void selectTab(String tabId) {
        switchTab(tabId, null);
    }

    /**
     * Does nothing when the id is not registered or already current. Otherwise it pauses the old
     * tab, hides the floating panel, leaves full screen, restores the new tab with param (which
     * may be null) and resumes it.
     */
    public void switchTab(String tabId, RestoreParam param) {
        final BaseCropFragment c = (BaseCropFragment) tabs.get(tabId);
        if (c != null && currentTab != c) {
            if (currentTab != null) {
                try {
                    currentTab.onPause();
                } catch (Exception e) {
                }
            }
            // Cleared before onRestore, so isCurrentTab returns false for every tab while the new
            // one restores.
            currentTab = null;
            // Hide floating window
            if (floatingPanel != null) floatingPanel.hide();
            setFullScreenMode(false);

            // Exceptions from pause and restore are swallowed so the switch still completes;
            // onResume is not guarded.
            try {
                c.onRestore(param);
            } catch (Exception e) {
            }
            currentTab = c;
            updateBackCallback();

            currentTab.onResume();
            Log2.logInfo(getContext(), tabId);
            // The active tool name is logged and set as the crash report key.
            CrashReporter.setTabKey(tabId);
        }
    }

    @Override
    public void onBillingStateChanged() {
        // Billing changes can show or hide the ad, which changes the bottom padding needed.
        adView.onBillingStateChanged();
        scheduleBottomPaddingFix();
    }

    public void updateBackCallback() {
        if (currentTab != null) {
            // The tab counts as an open panel only while hasPanel reports one.
            panels[1] = currentTab.hasPanel() ? currentTab : null;
        } else {
            panels[1] = null;
        }

        // setEnabled is called only when the value actually changes.
        boolean enable = panels[0] != null || panels[1] != null;
        if (enable != backCallback.isEnabled()) {
            backCallback.setEnabled(enable);
        }
    }

    @Override
    public void onMessage(WeakHandler h, Message msg) {
        if (msg.what == MSG_SHOW_TAB) {
            resumeCurrentTab();
        } else if (msg.what == MSG_FIX_PADDING) {
            int height;
            // Gesture inset padding is applied in the narrow layout or when ads are off; in the
            // wide layout with ads, the padding is 0.
            if (isNarrowLayout() || !AdUtils.isAdsEnabled(getContext())) {
                height = ViewUtils.getGestureInsetHeight(getContext());
                // Insets under 8dp are treated as none.
                if (height < ResourceUtils.dpToPx(getContext(), 8)) {
                    height = 0;
                }
            } else {
                height = 0;
            }
            // Padding is set only when it differs, so running this after each layout change does
            // not keep resetting it.
            if (height != getPaddingBottom()) {
                Log2.log(PhotoViewActivity.class, "Fix bottom padding for Gesture Navigation: " + height);
                setPadding(0, 0, 0, height);
            }
        }
    }

    @Override
    public void onError(LException e) {
        ErrorReporter.showErrorWithException(getContext(), 44, e, true);
    }

    public CanvasZoomView getActionView() {
        return actionView;
    }

    public AdBannerView getAdView() {
        return adView;
    }

    public FrameLayout getBottomLayout() {
        return bottomLayout;
    }

    public FloatingPanel getFloatingPanel() {
        return floatingPanel;
    }

    public CoordinatorLayout getMiddleLayout() {
        return middleLayout;
    }

    public ModeSwitch getPanelPositionManager() {
        return panelPositionManager;
    }

    public FrameLayout getPhotoBottomLayout() {
        return photoBottomLayout;
    }

    public CurveHostView getPhotoView() {
        return photoView;
    }

    public View getSnackbarAnchorView() {
        return snackbarAnchorView;
    }

    public CoordinatorLayout getSnackbarCoordinatorLayout() {
        return middleLayout;
    }

    /**
     * Must be called before getFloatingPanel returns anything other than null; its listener keeps
     * panels[0] and the tab's panel flag in sync.
     */
    public void createFloatingPanel() {
        floatingPanel = new FloatingPanel(getContext(), this);
        floatingPanel.setPanelListener(new FloatingPanel.PanelListener() {
            @Override
            public void onVisibilityChanged(boolean v) {
                if (currentTab != null) {
                    currentTab.setPanelVisible(v);
                }
                panels[0] = v ? floatingPanel : null;
                updateBackCallback();
            }
        });
    }

    public void onActivityAttached(BaseActivity sameActivityWithContext) {
        if (launchAd != null) {
            launchAd.registerCallbacks();
        }
        // Registering with the activity as lifecycle owner ties the callback to that activity's
        // lifecycle. The launch ad's callbacks go around it: its show-ad callbacks below, so a tab
        // takes back first, and its after-ad callback above.
        sameActivityWithContext.getOnBackPressedDispatcher().addCallback(sameActivityWithContext, backCallback);
        sameActivityWithContext.addBillingStateListener(this);
        if (launchAd != null) {
            launchAd.registerBackCallback();
        }
    }

    /**
     * The key is getToolName, so a second tab with the same name replaces the first; the tab
     * passed in is returned.
     */
    public BaseCropFragment addTab(BaseCropFragment c) {
        final String tabId = c.getToolName();
        tabs.put(tabId, c);
        return c;
    }

    public void resumeCurrentTab() {
        if (currentTab != null) {
            currentTab.refreshTab();
        }
    }

    public void finishActivity() {
        // If the launch ad consumes the press, the activity stays open; otherwise it finishes.
        if (launchAd != null && launchAd.onBackPressed()) {
        } else {
            BaseActivity.requireActivity(getContext()).finish();
        }
    }

    public boolean isCurrentTab(BaseCropFragment tab) {
        return tab == currentTab;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // Removing before sending means a burst of layout changes leaves one pending tab
            // refresh.
            handler.removeMessages(MSG_SHOW_TAB);
            handler.sendEmptyMessage(MSG_SHOW_TAB);

            scheduleBottomPaddingFix();
        }
    }

    private void scheduleBottomPaddingFix() {
        // Padding fixes only run on Android 10 and later, where gesture navigation insets apply;
        // earlier versions keep their padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            handler.removeMessages(MSG_FIX_PADDING);
            handler.sendEmptyMessage(MSG_FIX_PADDING);
        }
    }

    public boolean isNarrowLayout() {
        return !wideLayout;
    }

    public boolean isWideLayout() {
        return this.wideLayout;
    }

    public boolean isVerticalViewShown() {
        return verticalViewShown;
    }

    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentTab != null) {
            try {
                currentTab.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }
    }

    public void setFullScreenMode(boolean full) {
        // Does nothing when the mode is unchanged; the visibility rules for the strip and toolbar
        // are the same as in updateVerticalView.
        if (full != this.fullScreen) {
            this.fullScreen = full;
            if (verticalView != null) {
                verticalView.setVisibility(fullScreen ? View.GONE : verticalViewShown ? View.VISIBLE : View.GONE);
            }
            ((app.activity.BaseActivity) Premium.findContext(getContext(), app.activity.BaseActivity.class)).setToolbarVisible(!(fullScreen || verticalViewShown));
            updateVisibility();
        }
    }

    public void destroyTabs() {
        photoView.setHidden(true);
        // Each tab is destroyed on its own, with exceptions ignored, so one failure does not stop
        // the rest.
        for (Object o : tabs.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            try {
                ((BaseCropFragment) e.getValue()).destroy();
            } catch (Exception ignore) {
            }
        }
        adView.destroyBanner();
        currentTab = null;
        tabs.clear();
    }

    public void onScaleChanged(float v) {
        if (currentTab != null) {
            currentTab.onScale(v);
        }
    }

    public void pauseAllTabs(boolean pause) {
        for (Object o : tabs.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            try {
                ((BaseCropFragment) e.getValue()).setPaused(pause);
            } catch (Exception e1) {
                // Ignore
            }
        }
        photoView.getAutoFileSaver().pause(pause);
        adView.pauseBanner();
    }

    public void hidePhotoView() {
        photoView.setHidden(false);
    }

    public void restoreTabStates(Bundle bundle) {
        for (Object o : tabs.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            try {
                ((BaseCropFragment) e.getValue()).restoreState(bundle);
            } catch (Exception ln) {
            }
        }
        // Read under the same key that saveTabStates writes.
        photoView.setAutoSaveId(bundle.getString("PhotoView.AutoSaveId", null));
    }

    public void onStartTabs() {
        // Zoom settings are loaded before the tabs start, and only the current tab is resumed
        // after that.
        actionView.loadZoomSettings();
        for (Object o : tabs.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            try {
                ((BaseCropFragment) e.getValue()).onStart();
            } catch (Exception ln) {
            }
        }
        if (currentTab != null) {
            currentTab.onResume();
        }
        photoView.getAutoFileSaver().resume();
        adView.resumeBanner();
    }

    public void saveTabStates(Bundle b) {
        for (Object o : tabs.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            try {
                ((BaseCropFragment) e.getValue()).saveState(b);
            } catch (Exception ln) {
            }
        }
        // Stores the active tool name under the key restoreActiveTab reads; it is null when no tab
        // is active.
        b.putString("ActiveTabId", currentTab != null ? currentTab.getToolName() : null);
        b.putString("PhotoView.AutoSaveId", photoView.getAutoSaveId());
    }
}
