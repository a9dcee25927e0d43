/*
 * Builds the common frame around a screen's view and answers the host getters that
 * app.activity2.BaseActivity asks for. setContentView stacks a themed Toolbar and an
 * ActionModeContainer in one frame above an inner CoordinatorLayout holding the view, and may put
 * a DrawerLayout around both, all inside a root CoordinatorLayout that becomes the window content.
 * getContentLayout is the shortcut that does this and then calls setupToolbar and
 * AppBar.setupAppBar, in that order. Fields filled in setContentView (toolbar, drawerLayout,
 * drawerPanel, coordinator, snackbarHost) are read by AppBar, onToolbarAction and the getters, so
 * those calls only work after it.
 */
package app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

import app.activity2.ActivityBridge;
import app.activity2.LifecycleDelegate;
import app.activity2.MessagePresenter;
import app.activity2.NamedEntry;
import billing.PlayBillingManager;
import lib.widget.ActionModeContainer;
import log.Log2;
import res.ColorIds;
import util.ResourceUtils;

/**
 * Base of the app's screens. It lays every screen out the same way: an app bar (a Toolbar, with
 * the action-mode container over it) above a coordinator layout holding the screen's content,
 * all inside a drawer layout whose drawer holds what buildHeaderView adds (no drawer when it adds
 * nothing). The toolbar menu lists getRequiredPermissions and sends the picked id to
 * isSupportedRequest; drawer entries go through onToolbarAction to onOptionChanged.
 */
public abstract class BaseActivity extends app.activity2.BaseActivity {

    /**
     * The app bar of a screen: the toolbar, its title and its menu.
     */
    public final class AppBar {

        /**
         * Shows the drawer toggle when the screen has a drawer.
         */
        public void setupAppBar() {
            // drawerLayout is non-null only when setContentView built a drawer, so this must run
            // after setContentView.
            if (drawerLayout != null) {
                // Nothing in this class moves the arrow's progress, so the icon keeps its starting
                // shape.
                DrawerArrowDrawable icon = new DrawerArrowDrawable(toolbar.getContext());
                toolbar.setNavigationIcon(icon);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (drawerLayout.isDrawerOpen(drawerPanel)) {
                            drawerLayout.closeDrawer(drawerPanel);
                        } else {
                            drawerLayout.openDrawer(drawerPanel);
                        }
                    }
                });
            } else {
                // A screen without a drawer gets no navigation icon at all.
                toolbar.setNavigationIcon(null);
            }
        }

        /**
         * Null shows no title text.
         */
        public void bindTitle(CharSequence title) {
            // The title is kept so that refreshAppBar can apply it again later.
            titleText = title;
            applyTitle(title != null ? title : "");
            // The window title is put on the action bar again after onCreate; keep it the same.
            setTitle(title != null ? title : "");
        }

        /**
         * Rebuilds the menu and sets the title again, e.g. after the language changed.
         */
        public void refreshAppBar() {
            applyTitle(titleText != null ? titleText : "");
            // Makes onCreateOptionsMenu run again, so the labels from getRequiredPermissions are
            // read once more.
            invalidateOptionsMenu();
        }
    }

    /**
     * Before setupToolbar the toolbar is not the support action bar, so the title goes straight
     * onto the toolbar; afterwards it goes through the ActionBar. Either way setContentView must
     * already have created the toolbar.
     */
    private void applyTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            toolbar.setTitle(title);
        }
    }

    /**
     * The view actually given to the window; getRootCoordinator returns it.
     */
    private CoordinatorLayout rootCoordinator;
    /**
     * Null when the screen has no drawer; AppBar and onToolbarAction test this field, not
     * drawerPanel.
     */
    private DrawerLayout drawerLayout;
    private LinearLayout drawerPanel;
    private Toolbar toolbar;
    /**
     * Lies over the toolbar in the same frame; isContentLocked reads its visibility.
     */
    private ActionModeContainer snackbarHost;
    /**
     * The inner coordinator around the screen's view, returned by both getCoordinator and
     * getCoordinatorLayout.
     */
    private CoordinatorLayout coordinator;
    /**
     * Set only by attachBanner and null until then; getContentView returns it.
     */
    private View bannerView;
    private MessagePresenter messagePresenter;
    private final AppBar appBar = new AppBar();
    private CharSequence titleText;
    /**
     * Kept so that setupToolbar applies it even when setTitleBarVisible ran before the action bar
     * existed.
     */
    private boolean titleBarVisible = true;
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app bar is this class's own Toolbar, so the window gets none.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // openSettings runs after super.onResume on every resume.
        openSettings();
    }

    /**
     * Wraps the screen's view in the common layout before it becomes the content.
     */
    @Override
    public void setContentView(View view) {
        Context context = this;

        // A themed context gives the toolbar the title-bar theme, while its background colour
        // comes from colorPrimary of the activity's own theme.
        toolbar = new Toolbar(ResourceUtils.createThemedContext(context,
                ResourceUtils.resolveThemeResId(context, ColorIds.title_bar_theme)));
        toolbar.setBackgroundColor(ResourceUtils.getAttrColor(context,
                androidx.appcompat.R.attr.colorPrimary));

        snackbarHost = new ActionModeContainer(context);

        FrameLayout appBarFrame = new FrameLayout(context);
        // The toolbar is as tall as the theme's action bar. The container is added after it, so it
        // is drawn over it, and it is sized to the frame.
        appBarFrame.addView(toolbar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()));
        appBarFrame.addView(snackbarHost, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        coordinator = new CoordinatorLayout(context);
        coordinator.addView(view, new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.addView(appBarFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the coordinator all the height below the app bar.
        frame.addView(coordinator, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        drawerPanel = new LinearLayout(context);
        drawerPanel.setOrientation(LinearLayout.VERTICAL);
        drawerPanel.setClickable(true);
        drawerPanel.setBackgroundColor(ResourceUtils.getAttrColor(context,
                android.R.attr.colorBackground));
        // Subclasses fill the drawer here, on every setContentView, before the check below decides
        // whether a drawer exists.
        buildHeaderView(drawerPanel);

        rootCoordinator = new CoordinatorLayout(context);
        // Both conditions are needed: for example isNavigationEnabled true with an empty header
        // still gives no drawer.
        if (isNavigationEnabled() && drawerPanel.getChildCount() > 0) {
            drawerLayout = new DrawerLayout(context);
            drawerLayout.addView(frame, new DrawerLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The drawer is 280 dp wide and docked at the start edge.
            drawerLayout.addView(drawerPanel, new DrawerLayout.LayoutParams(
                    ResourceUtils.dp(context, 280), ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.START));
            rootCoordinator.addView(drawerLayout, new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // The filled panel is dropped as well when isNavigationEnabled is false, so no drawer
            // views remain referenced.
            drawerLayout = null;
            drawerPanel = null;
            rootCoordinator.addView(frame, new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Calling setContentView again rebuilds the whole frame, including a new toolbar and
        // coordinators.
        super.setContentView(rootCoordinator);
    }

    private int getActionBarHeight() {
        // Reads actionBarSize from the theme and falls back to 56 dp when the theme lacks it;
        // recycle hands the TypedArray back.
        TypedArray a = obtainStyledAttributes(new int[] { androidx.appcompat.R.attr.actionBarSize });
        int height = a.getDimensionPixelSize(0, ResourceUtils.dp(this, 56));
        a.recycle();
        return height;
    }

    /**
     * A vertical layout the screen adds its views to, for screens that do not call
     * setContentView themselves; made (with the app bar set up) on the first call.
     */
    protected LinearLayout getContentLayout() {
        // Only the first call builds anything; later calls return the same layout without touching
        // the content view. The order matters: setContentView creates the toolbar, setupToolbar
        // needs it, and setupAppBar reads drawerLayout.
        if (contentLayout == null) {
            contentLayout = new LinearLayout(this);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            setContentView(contentLayout);
            setupToolbar();
            appBar.setupAppBar();
        }
        return contentLayout;
    }

    /**
     * False leaves the screen without drawer and navigation button.
     */
    protected boolean isNavigationEnabled() {
        return true;
    }

    // App bar

    /**
     * Makes the toolbar the activity's action bar; call after setContentView.
     */
    protected void setupToolbar() {
        // From here on getSupportActionBar is backed by this toolbar, and applyTitle writes
        // through it.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(titleBarVisible);
        }
    }

    public AppBar getAppBar() {
        return appBar;
    }

    /**
     * Whether the toolbar shows its title text.
     */
    protected void setTitleBarVisible(boolean visible) {
        titleBarVisible = visible;
        // Before setContentView the toolbar is null, so the value is only stored and applied later
        // by setupToolbar.
        ActionBar actionBar = toolbar != null ? getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(visible);
        }
    }

    /**
     * Puts the view in the toolbar, filling the room its title and buttons leave.
     */
    public void setTitleCenterView(View view) {
        // A view can have only one parent, so it is detached before it goes into the toolbar,
        // centred and filling it.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        toolbar.addView(view, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Each NamedEntry becomes an item with its id, its list position as the order and its
        // label; a null list gives an empty menu. Returning true keeps the menu shown.
        List items = getRequiredPermissions();
        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                NamedEntry entry = (NamedEntry) items.get(i);
                menu.add(Menu.NONE, entry.id, i, entry.label);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids that isSupportedRequest handles are consumed here; all other ids go on to the
        // superclass.
        if (isSupportedRequest(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the drawer's content to header; adding nothing leaves the screen without a drawer.
     */
    protected void buildHeaderView(LinearLayout header) {
    }

    /**
     * Runs a drawer entry: closes the drawer, then passes the id to onOptionChanged.
     */
    public void onToolbarAction(int id) {
        // The drawer is closed before the option runs.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerPanel);
        }
        onOptionChanged(id);
    }

    public void onOptionChanged(int id) {
        // By default the id is only logged.
        Log2.info(this, "onOptionChanged: " + id);
    }

    /**
     * Called on every resume, after the screen's own onResume work of the base classes.
     */
    public void openSettings() {
    }

    /**
     * True while an action mode covers the app bar.
     */
    protected boolean isContentLocked() {
        // False before setContentView, while snackbarHost is still null.
        return snackbarHost != null && snackbarHost.getVisibility() == View.VISIBLE;
    }

    /**
     * True until storage permissions are asked for, then only once they are granted.
     */
    protected boolean isAppReady() {
        return isStorageReady();
    }

    // Banner

    /**
     * The banner snackbars are anchored above (getContentView).
     */
    protected void attachBanner(View view) {
        bannerView = view;
    }

    /**
     * Lets the banner follow billing changes (it hides once ads are removed).
     */
    protected void setupBanner() {
        // Only a banner that implements BillingStateListener is registered, and attachBanner must
        // come first; otherwise bannerView is null and nothing is registered.
        if (bannerView instanceof BillingStateListener) {
            addBillingStateListener((BillingStateListener) bannerView);
        }
    }

    // app.activity2.BaseActivity and ActivityHost

    @Override
    public ActivityBridge createAppBridge() {
        // Each call returns a new initializer.
        return new AppConfigInitializer();
    }

    @Override
    protected LifecycleDelegate createDelegate() {
        // Each call returns a new PlayBillingManager bound to this activity.
        return new PlayBillingManager(this);
    }

    @Override
    protected void onStoragePermissionResult(boolean granted) {
        Log2.info(this, "onStoragePermissionResult: " + granted);
    }

    @Override
    public String getRequestCodeName(int requestCode) {
        // Request codes are named by their number: 7101 gives "7101".
        return String.valueOf(requestCode);
    }

    @Override
    public CoordinatorLayout getCoordinator() {
        return coordinator;
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return coordinator;
    }

    @Override
    public CoordinatorLayout getRootCoordinator() {
        return rootCoordinator;
    }

    @Override
    public ActionModeContainer getSnackbarHost() {
        return snackbarHost;
    }

    @Override
    public View getContentView() {
        // Returns the banner, not the screen's view, and null until attachBanner has run.
        return bannerView;
    }

    @Override
    public MessagePresenter getMessagePresenter() {
        // Made on first use and reused afterwards.
        if (messagePresenter == null) {
            messagePresenter = new ErrorPresenter(this);
        }
        return messagePresenter;
    }

    /**
     * Shows or hides the app bar (the editor hides it in full screen).
     */
    public void setToolbarVisible(boolean visible) {
        // Does nothing before setContentView, while the toolbar is still null.
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
