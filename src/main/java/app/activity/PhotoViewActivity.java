/*
 * Hosts the photo editor screen, a TabbedContentLayout holding a home tab plus many tool panels,
 * which is added to the activity's content layout. onCreate builds the tabs. onResume pushes the
 * current AppSettings into the photo view, starts the tabs, registers with ActivityRegistry and,
 * once the app is ready, loads content from saved restore state or from the launching intent.
 * Pause, destroy, state saving, state restoring and activity results are forwarded to the layout,
 * which passes them on to its tabs. The home tab's EditorHomeFragment acts as the presenter that
 * actually loads images.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.dialog.AppSettings;
import compat.BundleUtil;
import services.GraphicConfig;
import app.media.DeviceInfo;
import compat.ParcelExtras;
import log.Log2;
import app.activity2.RestoreParam;
import shape.Alignment;
import ui.ActivityRegistry;
import app.curve.CurveHostView;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends BaseActivity {

    private TabbedContentLayout photoScreen;
    /**
     * The first tab, kept with its own type so restore and image loading can be called on it
     * directly.
     */
    private EditorHomeFragment presenter;
    /**
     * Makes loadFromIntent run at most once per activity instance, even though onResume calls it
     * on every resume.
     */
    private boolean initialized = false;


    /**
     * Restore state takes precedence: if the presenter accepts the RestoreParam, the intent is
     * ignored entirely. Otherwise a single Uri or a Uri list is pulled from the intent, depending
     * on its action.
     */
    private void loadFromIntent() {
        if (initialized) {
            return;
        }
        initialized = true;

        // The Home tab is selected before loading, whether the content comes from restore state or
        // from the intent.
        photoScreen.selectTab("Home");

        RestoreParam param = getRestoreParam();
        if (param != null) {
            if (presenter.restoreState(param)) {
                return;
            }
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        Log2.log(this, "parseIntent: action=" + action);

        Uri uri = null;
        ArrayList<Uri> uriList = null;
        if (action != null) {
            // ACTION_SEND carries one stream Uri in its extras. If that extra is absent, uri stays
            // null and loadImage is later called with null.
            if (Intent.ACTION_SEND.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    uri = (Uri) BundleUtil.getParcelable(
                            extras, Intent.EXTRA_STREAM, Uri.class);
                }
            }
            else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    uriList = BundleUtil.getParcelableArrayList(
                            extras, Intent.EXTRA_STREAM, Uri.class);
                }
            }
            else if ("PhotoViewActivity.OPEN_MULTIPLE".equals(action)) {
                // The custom OPEN_MULTIPLE action reads its list through ParcelExtras straight
                // from the intent, not from a fetched extras bundle.
                uriList = ParcelExtras.getParcelableArrayList(
                        intent, Intent.EXTRA_STREAM, Uri.class);
            }
            else {
                // Any other action, like a null action below, uses the intent's data Uri.
                uri = intent.getData();
            }
        } else {
            uri = intent.getData();
        }

        // These flags are string extras. Only the exact string "true" sets them, so a missing
        // extra or a boolean extra leaves them false.
        boolean readonly = "true".equals(intent.getStringExtra("ReadOnly"));
        boolean modified = "true".equals(intent.getStringExtra("Modified"));

        // A list takes priority over a single Uri. The single-Uri path also covers the case where
        // nothing was found, in which case it passes null.
        if (uriList != null) {
            presenter.loadImageList(uriList, readonly);
        }
        else {
            presenter.loadImage(uri, readonly, modified);
        }
    }

    @Override
    public boolean isSupportedRequest(int error) {
        return ActivityHelper.isSupportedRequest(this, error);
    }

    @Override
    public List getRequiredPermissions() {
        return ActivityHelper.getRequiredPermissions(this);
    }

    @Override
    protected boolean isNavigationEnabled() {
        return true;
    }

    @Override
    public void onPrepareDestroy() {
        // The photo view is hidden before the base class continues its teardown.
        photoScreen.hidePhotoView();
        super.onPrepareDestroy();
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        photoScreen.refreshLayoutMode();
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return photoScreen.getSnackbarCoordinatorLayout();
    }

    @Override
    public View getContentView() {
        return photoScreen.getSnackbarAnchorView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // When consumeRestoreFlag returns true, the result is dropped instead of being forwarded
        // to the tabs.
        if (consumeRestoreFlag()) {
            return;
        }
        else {
            photoScreen.forwardActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Purely diagnostic: the flag stays false if reading it throws, and is then logged either
        // way.
        boolean hardwareAccelerated = false;
        try {
            hardwareAccelerated = getWindow().getDecorView().isHardwareAccelerated();
        } catch (Exception e) {
            Log2.logException(e);
        }
        Log2.log(this,
                "onAttachedToWindow: isHardwareAccelerated="
                        + hardwareAccelerated);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup rootView = getContentLayout();
        photoScreen = new TabbedContentLayout(this);
        photoScreen.onActivityAttached(this);

        // addTab returns the fragment it was given, which is why the first tab can be kept as the
        // presenter. The three FilterPanel tabs differ only by their key string.
        presenter = (EditorHomeFragment) photoScreen.addTab(
                new EditorHomeFragment(photoScreen));
        photoScreen.addTab(
                new ColorPanelFragment(photoScreen));
        photoScreen.addTab(
                new ColorCurvesPanel(photoScreen));
        photoScreen.addTab(
                new LevelsFilterPanel(photoScreen));
        photoScreen.addTab(
                new FilterPanel(photoScreen, "Filter.Effect"));
        photoScreen.addTab(
                new FilterPanel(photoScreen, "Filter.Effect2"));
        photoScreen.addTab(
                new FilterPanel(photoScreen, "Filter.Frame"));
        photoScreen.addTab(
                new CorrectionActivity(photoScreen));
        photoScreen.addTab(
                new DenoiseFilterActivity(photoScreen));
        photoScreen.addTab(
                new DrawingPanel(photoScreen));
        photoScreen.addTab(
                new PixelToolPanel(photoScreen));
        photoScreen.addTab(
                new CloneToolPanel(photoScreen));
        photoScreen.addTab(
                new CutoutToolPanel(photoScreen));
        photoScreen.addTab(
                new ObjectToolPanel(photoScreen));
        photoScreen.addTab(
                new RotationPanel(photoScreen));
        photoScreen.addTab(
                new AngleStraightenTool(photoScreen));
        photoScreen.addTab(
                new CropFragment(photoScreen));
        photoScreen.addTab(
                new FilterControlPanel(photoScreen));
        photoScreen.addTab(
                new ResizePanel(photoScreen));
        photoScreen.addTab(
                new ResizeFitPage(photoScreen));

        // The floating panel is created only after every tab has been added.
        photoScreen.createFloatingPanel();

        // Height 0 with weight 1 makes the layout fill whatever vertical space the other children
        // of the linear content layout leave.
        rootView.addView(
                photoScreen,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0, 1f)
        );

        attachBanner(photoScreen);

        // The photo view's memory budget is set once, at creation, from MemoryUtil.
        photoScreen.getPhotoView().setMaxMemorySize(
                MemoryUtil.getMaxMemory(this));
    }

    @Override
    protected void onDestroy() {
        photoScreen.destroyTabs();
        // Unregistering here as well as in onPause also covers a destroy where the earlier pause
        // did not see isFinishing() as true.
        ActivityRegistry.getInstance().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Tabs are told whether this pause ends the activity. Only then is it unregistered, since
        // onResume registers it again on every resume.
        boolean finish = isFinishing();
        photoScreen.pauseAllTabs(finish);

        if (finish) {
            ActivityRegistry.getInstance().unregister(this);
        }

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        photoScreen.restoreTabStates(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are reapplied on every resume, so values changed while the activity was in the
        // background take effect on return.
        DeviceInfo.setScreenBrightness(
                this, AppSettings.getBrightness());
        photoScreen.getPhotoView().setMaxRecent(
                AppSettings.getRecentMax());
        photoScreen.getPhotoView().setBackgroundCheckerboardScale(
                AppSettings.getCheckerboardSize());
        photoScreen.getPhotoView().setBackgroundCheckerboardColor(
                AppSettings.getCheckerboardColor());
        photoScreen.getPhotoView().setBackgroundGridSize(
                AppSettings.getGridSize());
        photoScreen.getPhotoView().setBackgroundGridColor(
                AppSettings.getGridColor());
        // The stored grid position string is parsed into separate horizontal and vertical
        // alignments.
        Alignment alignment = new Alignment(false);
        alignment.parseFrom(AppSettings.getGridPosition());
        photoScreen.getPhotoView().setBackgroundGridPosition(
                alignment.getHorizontalAlign(),
                alignment.getVerticalAlign());
        photoScreen.getPhotoView().setCanvasBackgroundColor(
                AppSettings.getCanvasBackgroundColor());
        photoScreen.getPhotoView().setCanvasBitmapInterpolationMode(
                AppSettings.getForceBitmapInterpolation());
        // CurveHostView converts the maximum resolution ratio setting into a render mode.
        photoScreen.getPhotoView().setRenderMode(
                CurveHostView.toRenderMode(
                        AppSettings.getMaxResolutionRatio()));
        photoScreen.getPhotoView().applyViewSetting(
                AppSettings.getBackgroundMode());
        photoScreen.getPhotoView().setUndoStoreEngineLosslessThreshold(
                GraphicConfig.get("undo_lossless_threshold"));

        photoScreen.onStartTabs();

        ActivityRegistry.getInstance().register(this);

        // Loading waits for isAppReady. If it is false now, a later resume tries again, and the
        // initialized flag prevents a second load once one has run.
        if (isAppReady()) {
            loadFromIntent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Tab states are written after the base state and read back through the same layout in
        // onRestoreInstanceState.
        photoScreen.saveTabStates(outState);
    }

}
