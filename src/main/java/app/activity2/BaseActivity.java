/*
 * Abstract activity base that tracks screen metrics, night mode and multi-window state from
 * Configuration, and forwards lifecycle calls and activity results to a subclass-made
 * LifecycleDelegate and to an ActivityResultRouter. onCreate records the starting configuration,
 * applies orientation and status-bar settings and registers with ProcessRegistry. Later,
 * onConfigurationChanged compares against those stored values and calls onScreenMetricChanged or
 * onSystemThemeChanged only on a real change. Callback-style activity starts share one pending
 * request-code slot, and permission results go either to the storage hook or to the one stored
 * PermissionCallback. Saved state carries the persistent id, the persistent bundle and the
 * ProcessInfo pid history, and a restored instance exposes a RestoreParam until it next resumes or
 * pauses.
 */
package app.activity2;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArrayMap;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.dialog.AppSettings;
import app.media.DeviceInfo;
import app.storage.MainThread;
import lib.widget.ActionModeContainer;
import lib.widget.ActivityResultRouter;
import lib.widget.ErrorReporter;
import lib.widget.ViewUtils;
import util.ResourceUtils;

public abstract class BaseActivity extends AppCompatActivity implements ActivityHost {

    /**
     * Request codes that onRequestPermissionsResult uses to tell a storage request from a callback
     * request; results with any other code reach neither branch.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 2;
    private static final int REQUEST_PERMISSIONS = 3;

    /**
     * onResult is called from onActivityResult when the result's request code matches the pending
     * slot; onError is called only when starting the activity throws.
     */
    public interface ActivityResultCallback {
        void onResult(int resultCode, Intent data);
        void onError(Exception exception);
    }

    public interface BillingStateListener {
        void onBillingStateChanged();
    }

    /**
     * Receives the raw grant array, one entry per requested permission in request order.
     */
    public interface PermissionCallback {
        void onResult(int[] grantResults);
    }

    /**
     * Kept across recreation through saved state; created lazily by getPersistentId.
     */
    private String persistentId;
    private Bundle persistentData;

    /**
     * Per-instance objects that are not written to saved state; cleared and dropped in onDestroy.
     */
    private ArrayMap<String, Object> extras;

    private PermissionCallback permissionCallback;

    private LifecycleDelegate delegate;

    /**
     * Listeners are called in the order they were added; the list is created on the first add.
     */
    private ArrayList billingListeners;

    /**
     * Last configuration values stored by checkSystemStatusChanged; a change in any of these
     * triggers onScreenMetricChanged.
     */
    private int screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
    private int screenSmallestWidthDp = 0;
    /**
     * Starts at a value computeSizeRangeBits can never return, since its largest result is 0x3F3F,
     * so the first check always records a change.
     */
    private long screenSizeRange = 0xFFFFFFFFL;
    private int screenOrientation = Configuration.ORIENTATION_PORTRAIT;

    // Set when multi-window mode ends while stopped; applied in onStart.
    private boolean pendingOrientationUpdate = false;

    /**
     * Stays -1 until the first theme check, then holds 1 for night mode and 0 otherwise.
     */
    private int systemTheme = -1;

    private boolean lightStatusBar = true;

    /**
     * started is true between onStart and onStop, and resumed is true between onResume and
     * onPause; postWhenAttached and handleMultiWindowChanged branch on these flags.
     */
    private boolean started = false;
    private boolean resumed = false;
    private ArrayList pendingRunnables = null;

    private final InsetsHelper insetsHelper = new InsetsHelper();

    private final ActivityResultRouter lifecycleHelper = new ActivityResultRouter();

    /**
     * A single slot: a second callback-style start before the first result arrives replaces the
     * code and the callback, so the first callback is never invoked.
     */
    private int pendingRequestCode = 0;
    private ActivityResultCallback pendingResultCallback = null;

    /**
     * Index 0 marks the first onActivityResult after a restore, and index 1 is read once through
     * consumeRestoreFlag. Both are set in onRestoreInstanceState and cleared by onPostResume or
     * onPause.
     */
    private final boolean[] restoreFlags = new boolean[] { false, false, };
    private RestoreParam restoreParam = null;

    /**
     * storagePermissionRequested is set only when a request is actually sent;
     * storagePermissionGranted is set only when both storage permissions come back granted.
     */
    private boolean storagePermissionRequested = false;
    private boolean storagePermissionGranted = false;

    public boolean isLightStatusBar() {
        return lightStatusBar;
    }

    public boolean isSupportedRequest(int requestCode) {
        return false;
    }

    public List getRequiredPermissions() {
        return null;
    }

    /**
     * Unwraps ContextWrapper bases until a BaseActivity appears; returns null for a null context
     * or for a chain that ends in a non-wrapper.
     */
    public static BaseActivity findActivity(Context context) {
        for (;;) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
    }

    /**
     * Same search as findActivity, but it throws instead of returning null.
     */
    public static BaseActivity requireActivity(Context context) {
        final BaseActivity activity = BaseActivity.findActivity(context);
        if (activity == null) throw new RuntimeException("context != LCoreActivity");
        return activity;
    }

    public abstract ActivityBridge createAppBridge();

    public void onPrepareDestroy() {
        log.Log2.info(this, "onPrepareDestroy");
    }

    protected abstract void onStoragePermissionResult(boolean granted);

    public void onScreenMetricChanged() {
        log.Log2.info(this, "onScreenMetricChanged: mScreenSize=" + screenSize +
                ",mScreenSmallestWidthDp=" + screenSmallestWidthDp +
                ",mScreenSizeRangeValue=" + Long.toBinaryString(screenSizeRange) +
                ",mScreenOrientation=" + screenOrientation);
    }

    public void onSystemThemeChanged() {
        log.Log2.info(this, "onSystemThemeChanged: mSystemTheme=" + systemTheme);
    }

    /**
     * Entering multi-window always shows the status bar and frees the orientation. Leaving it
     * while started restores both at once; leaving it while stopped defers the orientation to
     * onStart.
     */
    private void handleMultiWindowChanged(boolean multiWindow) {
        log.Log2.info(this, "onMultiWindowModeChanged: " + multiWindow);
        if (multiWindow) {
            // Level 1 forces the unspecified orientation, whatever the default is.
            updateScreenOrientation(1);
            ViewUtils.setStatusBarVisible(getWindow(), true);
        } else if (started) {
            pendingOrientationUpdate = false;
            updateScreenOrientation(0);
            refreshScreenState();
            ViewUtils.setStatusBarVisible(getWindow(), lightStatusBar);
        } else {
            // onStart then calls updateScreenOrientation with -1, which reads isInMultiWindowMode
            // again. It does not refresh screen state or the status bar.
            pendingOrientationUpdate = true;
        }
    }

    /**
     * Does nothing before onCreate creates the delegate or after onDestroy drops it.
     */
    public final void logToDelegate(String log) {
        LifecycleDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.log(log);
        }
    }

    /**
     * Only one callback is kept: calling again before the result arrives replaces it, and the
     * earlier callback never fires.
     */
    public void requestPermissionsWithCallback(String[] permissions, PermissionCallback callback) {
        this.permissionCallback = callback;
        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }

    /**
     * Requests nothing when both permissions are already granted. storagePermissionRequested then
     * stays false, so isStorageReady returns true.
     */
    protected final void requestStoragePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storagePermissionRequested = true;
            requestPermissions(new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * The map is created on the first put; putting the same key again replaces the earlier object.
     */
    public final void putExtra(String key, Object object) {
        if (extras == null) {
            extras = new ArrayMap<>(8);
        }
        extras.put(key, object);
    }

    public final void putPersistentString(String key, String value) {
        if (persistentData == null) {
            persistentData = new Bundle();
        }
        persistentData.putString(key, value);
    }

    protected int getDefaultOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * The flag sets status-bar visibility outside multi-window. In multi-window the bar stays
     * shown, but the flag is stored so it can be applied again when multi-window ends.
     */
    public void setLightStatusBar(boolean lightStatusBar) {
        this.lightStatusBar = lightStatusBar;
        boolean show;
        if (isInMultiWindowMode()) {
            show = true;
        } else {
            show = lightStatusBar;
        }
        ViewUtils.setStatusBarVisible(getWindow(), show);
    }

    public void startActivityWithFallback(Intent intent, int code, int messageId) {
        startActivityForResultWithFallback(intent, code, messageId, null);
    }

    /**
     * A failed launch is logged and reported through ErrorReporter with messageId and message
     * instead of being thrown to the caller.
     */
    public void startActivityForResultWithFallback(Intent intent, int code, int messageId,
            String message) {
        try {
            startActivityForResult(intent, code);
        } catch (Exception exception) {
            log.Log2.error(exception);
            ErrorReporter.showErrorWithDetail(this, messageId, message);
        }
    }

    /**
     * The slot is filled before the start so the result can match it. If the start throws, the
     * slot is reset and onError runs at once on the calling thread.
     */
    public void startActivityForResultWithCallback(Intent intent, int requestCode,
            ActivityResultCallback callback) {
        try {
            pendingRequestCode = requestCode;
            pendingResultCallback = callback;
            startActivityForResult(intent, requestCode);
        } catch (Exception exception) {
            pendingRequestCode = 0;
            pendingResultCallback = null;
            log.Log2.error(exception);
            callback.onError(exception);
        }
    }

    /**
     * Follows the same slot rules as startActivityForResultWithCallback; the intent sender starts
     * with no fill-in intent and zero flags.
     */
    public void startIntentSenderForResultWithCallback(PendingIntent pendingIntent, int requestCode,
            ActivityResultCallback callback) {
        try {
            pendingRequestCode = requestCode;
            pendingResultCallback = callback;
            super.startIntentSenderForResult(pendingIntent.getIntentSender(), pendingRequestCode,
                    null, 0, 0, 0);
        } catch (Exception exception) {
            pendingRequestCode = 0;
            pendingResultCallback = null;
            log.Log2.error(exception);
            callback.onError(exception);
        }
    }

    public void addBillingStateListener(BillingStateListener billingStateListener) {
        if (billingListeners == null) {
            billingListeners = new ArrayList();
        }
        billingListeners.add(billingStateListener);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected abstract LifecycleDelegate createDelegate();

    /**
     * The loop bound is read once, so a listener added during dispatch is not called this round. A
     * listener that throws is logged, and the remaining listeners still run.
     */
    public final void dispatchBillingStateChange() {
        log.Log2.info(this, "dispatchBillingStateChange");
        if (billingListeners != null) {
            ArrayList listeners = this.billingListeners;
            int nListeners = listeners.size();
            for (int i = 0; i < nListeners; ++i) {
                BillingStateListener billingListener =
                        (BillingStateListener) listeners.get(i);
                try {
                    billingListener.onBillingStateChanged();
                } catch (Exception exception) {
                    log.Log2.error(exception);
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Below Android 14 the fade transition is set through overridePendingTransition right
        // after each finish or start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * While resumed the runnable is posted to the window; otherwise it waits for the next
     * onResume, which runs the queued runnables in order.
     */
    @Override
    public boolean postWhenAttached(Runnable runnable) {
        if (resumed) {
            return getWindow().getDecorView().post(runnable);
        }
        if (pendingRunnables == null) {
            pendingRunnables = new ArrayList();
        }
        pendingRunnables.add(runnable);
        // A queued runnable always reports success, unlike the window post above, whose result is
        // passed through.
        return true;
    }

    public final Object getExtra(String key) {
        return extras != null ? extras.get(key) : null;
    }

    public final ActivityResultRouter getLifecycleHelper() {
        return lifecycleHelper;
    }

    public final String getPersistentString(String key) {
        return persistentData != null ? persistentData.getString(key) : null;
    }

    /**
     * A random UUID is made on the first call. It is saved and restored with instance state, so it
     * stays the same across recreation.
     */
    public final String getPersistentId() {
        if (persistentId == null) {
            persistentId = UUID.randomUUID().toString();
        }
        return persistentId;
    }

    public abstract CoordinatorLayout getCoordinator();

    public abstract String getRequestCodeName(int requestCode);

    public abstract ActionModeContainer getSnackbarHost();

    protected boolean supportsOrientationLock() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.Log2.info(this, "onActivityResult: " + (restoreFlags[0] ? "recreated: " : "") +
                "requestCode=" + getRequestCodeName(requestCode) + ",resultCode=" + resultCode +
                ",data=" + data);
        // The result is matched to the callback only by request code. The slot is emptied before
        // the callback runs, so the callback can start another request.
        if (requestCode == pendingRequestCode) {
            pendingRequestCode = 0;
            ActivityResultCallback callback = this.pendingResultCallback;
            pendingResultCallback = null;
            if (callback != null) {
                callback.onResult(resultCode, data);
            }
        }
        // The router and the delegate see every result, whether or not it matched the slot.
        lifecycleHelper.dispatchActivityResult(requestCode, resultCode, data);
        LifecycleDelegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onActivityResult(requestCode, resultCode, data);
        }
        // Only the first result after a restore reaches restoreParam, because the flag is cleared
        // here.
        if (restoreFlags[0]) {
            restoreFlags[0] = false;
            if (restoreParam != null) {
                restoreParam.onActivityResult(requestCode, resultCode, data);
            }
            log.Log2.info(this, "onActivityResult: mRestoreParam=" + restoreParam);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        handleMultiWindowChanged(isInMultiWindowMode);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The screen check and the theme check are independent, so one configuration change can
        // fire both hooks.
        boolean changed = checkSystemStatusChanged(configuration);
        if (changed) {
            refreshScreenState();
        }
        if (checkSystemThemeChanged(configuration)) {
            onSystemThemeChanged();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The theme setting: "light", "system" (the system's dark mode) or dark for any other; set
        // before the base context is attached, so the screen is made in it once.
        String theme = AppSettings.getTheme();
        getDelegate().setLocalNightMode("light".equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO :
                "system".equals(theme) ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_YES);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        InsetsHelper.disableFitSystemWindows(this);
        super.onCreate(savedInstanceState);
        if (AppSettings.isHardwareAcceleration()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // If the process id differs from the newest entry in ProcessInfo's history, it is pushed
        // to the front.
        ProcessInfo.getInstance().refreshPids();
        ActivityBridge.initializeOnce(this);
        Configuration configuration = getResources().getConfiguration();
        // The results are ignored here. These calls only store the starting values, so later
        // onConfigurationChanged calls report real changes.
        checkSystemStatusChanged(configuration);
        checkSystemThemeChanged(configuration);
        // Level -1 lets isInMultiWindowMode decide, so an activity that starts in multi-window
        // gets the unspecified orientation.
        updateScreenOrientation(-1);
        ResourceUtils.setupActivity(this);
        setLightStatusBar(AppSettings.isShowStatusBar(this));
        ProcessRegistry.getInstance().register(this, isRestoreSupported());
        // Created last. Every use of the delegate checks for null because it is null until this
        // point and again after onDestroy.
        delegate = createDelegate();
    }

    @Override
    protected void onDestroy() {
        // The delegate is destroyed and dropped first, so handleBackPressed and logToDelegate
        // become no-ops from here on.
        if (delegate != null) {
            delegate.onDestroy();
            delegate = null;
        }
        lifecycleHelper.dismissAll();
        pendingResultCallback = null;
        ProcessRegistry.getInstance().unregister(this);
        if (extras != null) {
            extras.clear();
            extras = null;
        }
        // getCoordinator is subclass code running late in teardown; any failure is logged so
        // super.onDestroy still runs.
        try {
            CoordinatorLayout coordinator = getCoordinator();
            coordinator.removeAllViews();
        } catch (Exception exception) {
            log.Log2.error(exception);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (delegate != null) {
            delegate.onPause();
        }
        lifecycleHelper.dismissVisible();
        // From here until the next onResume, postWhenAttached queues work instead of posting it,
        // and restore data is dropped.
        resumed = false;
        restoreFlags[0] = false;
        restoreFlags[1] = false;
        restoreParam = null;
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Restore state lasts only until the activity has resumed, so subclasses must read
        // getRestoreParam and consumeRestoreFlag before this point.
        restoreFlags[0] = false;
        restoreFlags[1] = false;
        restoreParam = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An interrupted request can return empty arrays. Then no result hook runs and
            // storagePermissionGranted stays false.
            if (permissions.length < 2 || grantResults.length < 2) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                storagePermissionGranted = true;
                onStoragePermissionResult(true);
                return;
            }
            onStoragePermissionResult(false);
        } else if (requestCode == REQUEST_PERMISSIONS) {
            // The callback is cleared before it runs, so it fires at most once and a new request
            // can be made from inside it.
            PermissionCallback callback = this.permissionCallback;
            permissionCallback = null;
            if (callback != null) {
                // Handed to MainThread.post2 instead of being called directly within this method.
                MainThread.post2(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(grantResults);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        log.Log2.info(this, "onRestoreInstanceState");
        // Only state written by onSaveInstanceState contains "Activity.Class"; when it is present
        // the restore flags are turned on.
        String localClass = savedInstanceState.getString("Activity.Class");
        // Null when getPersistentId was never called before saving; a later call then makes a new
        // id.
        persistentId = savedInstanceState.getString("Activity.PersistentId");
        persistentData = savedInstanceState.getBundle("Activity.PersistentData");
        // Loads the saved pid history into ProcessInfo, whose refresh puts the current pid in
        // front if the process changed.
        ProcessInfo.getInstance().restore(savedInstanceState.getByteArray("Activity.ProcessInfo"));
        if (localClass != null) {
            restoreFlags[0] = true;
            restoreFlags[1] = true;
            restoreParam = new RestoreParam(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the queue runs, so a runnable that calls postWhenAttached again is posted to
        // the window rather than queued again.
        resumed = true;
        // Requests a new insets pass if the shared insets mode changed since this activity's
        // helper last applied it.
        insetsHelper.reapplyInsetsIfChanged(this);
        // The queue is detached, then its runnables run in the order added, directly inside
        // onResume and before the delegate's onResume.
        if (pendingRunnables != null && pendingRunnables.size() > 0) {
            ArrayList runnables = this.pendingRunnables;
            pendingRunnables = null;
            int nRunnables = runnables.size();
            for (int i = 0; i < nRunnables; ++i) {
                Runnable runnable = (Runnable) runnables.get(i);
                runnable.run();
            }
        }
        if (delegate != null) {
            delegate.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log.Log2.info(this, "onSaveInstanceState");
        // Read back in onRestoreInstanceState, where its presence marks a recreated instance.
        outState.putString("Activity.Class", getLocalClassName());
        outState.putString("Activity.PersistentId", persistentId);
        outState.putBundle("Activity.PersistentData", persistentData);
        outState.putByteArray("Activity.ProcessInfo", ProcessInfo.getInstance().save());
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        if (pendingOrientationUpdate) {
            pendingOrientationUpdate = false;
            // Level -1 re-reads isInMultiWindowMode, so the deferred update matches the current
            // window state.
            updateScreenOrientation(-1);
        }
        // The router's onResume and onPause follow start and stop, not resume and pause.
        lifecycleHelper.onResume();
    }

    @Override
    protected void onStop() {
        lifecycleHelper.onPause();
        started = false;
        super.onStop();
    }

    @Override
    public void setContentView(View view) {
        // The view is checked by ResourceUtils and, on Android 13 and later, wrapped in a
        // full-size DrawnFrameLayout before it becomes the content.
        ResourceUtils.checkContentView(view);
        view = InsetsHelper.wrapWithInsetsLayout(view);
        super.setContentView(view);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    public final boolean handleBackPressed() {
        LifecycleDelegate delegate = this.delegate;
        // Returns false when there is no delegate, so the back press is left unhandled.
        return delegate != null && delegate.onBackPressed(this);
    }

    public final boolean isLandscape() {
        // Any orientation other than portrait, undefined included, counts as landscape.
        return screenOrientation != Configuration.ORIENTATION_PORTRAIT;
    }

    public final boolean isPortrait() {
        return screenOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean consumeRestoreFlag() {
        // Returns true once after a restore; it returns false after that, or once onPause or
        // onPostResume has cleared the flag.
        boolean flag = restoreFlags[1];
        restoreFlags[1] = false;
        return flag;
    }

    protected RestoreParam getRestoreParam() {
        return restoreParam;
    }

    protected boolean isRestoreSupported() {
        return false;
    }

    protected final boolean isStorageReady() {
        // True when storage permission was never requested, because it was already held, or when
        // both permissions were granted.
        return !storagePermissionRequested || storagePermissionGranted;
    }

    // Packs the size breakpoints reached by a dimension into bits, shifted so width and height share one value.
    private static long computeSizeRangeBits(int range, int shift) {
        // Example: a width of 700dp passes 600, 480 and 640, giving 0b11001 = 25. A shift of 8
        // makes it 6400, which leaves the low byte for the height bits.
        long bits = 0;
        if (range >= 720) bits |= 1 << 5;
        if (range >= 600) bits |= 1 << 4;
        if (range >= 480) bits |= 1 << 3;
        if (range >= 960) bits |= 1 << 2;
        if (range >= 800) bits |= 1 << 1;
        if (range >= 640) bits |= 1 << 0;
        return bits << shift;
    }

    private void refreshScreenState() {
        // The router's pending dismissals are deferred before subclasses are told about the new
        // metrics.
        lifecycleHelper.deferDismiss();
        onScreenMetricChanged();
    }

    /**
     * Only the size class, smallest width and breakpoint bits count, not exact dp. A width change
     * from 700 to 710dp keeps the same bits and reports nothing. Orientation is compared
     * separately.
     */
    private boolean checkSystemStatusChanged(Configuration configuration) {
        boolean changed = false;
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int smallestWidth = configuration.smallestScreenWidthDp;
        int orientation = configuration.orientation;
        long rangeBits = 0;
        rangeBits |= BaseActivity.computeSizeRangeBits(configuration.screenWidthDp, 8);
        rangeBits |= BaseActivity.computeSizeRangeBits(configuration.screenHeightDp, 0);
        if (size != screenSize ||
                smallestWidth != screenSmallestWidthDp ||
                rangeBits != screenSizeRange) {
            log.Log2.info(this, "checkScreenSizeChange: " +
                    screenSize + " -> " + size + ", " +
                    screenSmallestWidthDp + " -> " + smallestWidth + ", " +
                    Long.toBinaryString(screenSizeRange) + " -> " + Long.toBinaryString(rangeBits));
            changed = true;
            screenSize = size;
            screenSmallestWidthDp = smallestWidth;
            screenSizeRange = rangeBits;
        }
        if (orientation != screenOrientation) {
            log.Log2.info(this, "checkScreenOrientationChange: " + screenOrientation +
                    " -> " + orientation);
            changed = true;
            screenOrientation = orientation;
        }
        return changed;
    }

    private boolean checkSystemThemeChanged(Configuration configuration) {
        boolean changed = false;
        int uiMode = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Any night-mode value other than YES, undefined included, maps to 0.
        int newTheme = uiMode == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
        if (newTheme != systemTheme) {
            log.Log2.info(this, "checkSystemThemeChange: " + systemTheme + " -> " + newTheme);
            changed = true;
            systemTheme = newTheme;
        }
        return changed;
    }

    /**
     * A lockLevel of -1 follows isInMultiWindowMode, 0 requests the default orientation, and any
     * other value requests unspecified. Nothing happens unless supportsOrientationLock returns
     * true.
     */
    private void updateScreenOrientation(int lockLevel) {
        int orientation;
        boolean locked;

        if (!supportsOrientationLock()) {
            return;
        }

        locked = false;
        if (lockLevel < 0) {
            try {
                locked = isInMultiWindowMode();
            } catch (Exception e) {
                log.Log2.error(e);
            }
        } else if (lockLevel != 0) {
            locked = true;
        }

        if (locked) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else {
            orientation = getDefaultOrientation();
        }

        // An IllegalStateException from setRequestedOrientation is logged, and the method carries
        // on to its log line.
        try {
            setRequestedOrientation(orientation);
        } catch (IllegalStateException e) {
            log.Log2.error(e);
        }

        log.Log2.info(this, "updateScreenOrientation: " +
                "type=" + DeviceInfo.getDeviceClass(this) +
                ",req=" + orientation +
                " " + getRequestedOrientation());
    }

    public boolean isMultiWindowSupported() {
        // Multi-window support is reported from Android 10 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

}
