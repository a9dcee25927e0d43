/*
 * Shows two images for comparison, stacked in portrait and side by side in landscape, each in its
 * own ImagePanel with zoom presets, rotation, a shared background colour and a linked pair of
 * ZoomViews. Images reach the panels from picker results in onActivityResult, from a restore
 * bundle or a SEND_MULTIPLE intent in parseIntent, or from clipboard pastes. All of these go
 * through openImages, which checks for blocked URIs and requests media permissions before
 * loadImages decodes in the background. Each panel is bound to one request code and tag pair, and
 * every picker result is matched back to its panel by that same pair. The back-press callback is
 * enabled only while a panel holds a bitmap, and then it asks for confirmation before finishing.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ads.AdBannerView;
import ads.InterstitialManager;
import app.activity2.RestoreParam;
import compat.BundleUtil;
import app.dialog.AlertDialogs;
import res.DrawableIds;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.BusyDialogController;
import lib.widget.ColorPicker;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import log.Log2;
import util.ResourceUtils;
import app.database.AppDatabase;
import clipboard.ClipboardHelper;
import app.media.DeviceInfo;
import app.media.MediaStorePermissions;
import app.media.StorageUtils;
import app.storage.Formats;
import app.storage.WeakHandler;
import app.curve.DocumentInfo;
import app.curve.ZoomView;

public class ToolCompareActivity extends BaseActivity {
    private AdBannerView compareView;

    /**
     * Starts disabled and is switched on and off only by updateBackPressCallback, so the
     * confirmation dialog appears only when there is a loaded image that would be lost.
     */
    private final OnBackPressedCallback backPressCallback;
    private ImagePanel firstPanel;
    private ImagePanel secondPanel;
    private LinearLayout panelContainer;
    /**
     * Holds the colour behind both panels. It is loaded from and saved to AppDatabase under one
     * key, so both panels and later launches share it.
     */
    private int backgroundColor;
    /**
     * Exists only when the activity was started with the FROM_TOOL_ACTIVITY extra, so every use
     * first checks it for null.
     */
    private InterstitialManager tipPopup;
    /**
     * Set on the first parseIntent call, so the intent or restore data is acted on once per
     * instance even though onResume runs many times.
     */
    private boolean restored = false;

    public ToolCompareActivity() {
        backPressCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                ToolCompareActivity activity = ToolCompareActivity.this;
                AlertDialogs.showMenuDialog(activity, ResourceUtils.getString(activity, 298), false, new AlertDialogs.ConfirmCallback() {
                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onAccept() {
                        // When the popup reports that it handled the back press, the activity
                        // stays open instead of finishing.
                        if (tipPopup != null && tipPopup.onBackPressed()) {
                            return;
                        }
                        ToolCompareActivity.this.finish();
                    }
                }, "Tool.Compare");
            }
        };
    }

    @Override
    public void onPrepareDestroy() {
        this.firstPanel.release();
        this.secondPanel.release();
        super.onPrepareDestroy();
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        // Rotating the screen or resizing the window can switch between portrait and landscape, so
        // the panel layout direction is recomputed here.
        updateOrientation();
    }

    @Override
    public View getContentView() {
        return this.compareView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When consumeRestoreFlag returns true, the result is not handled here.
        if (consumeRestoreFlag()) {
        } else {
            // Both request codes are tried on every result. A URI that is returned is passed on
            // with null for the other panel, and openImages and loadImages leave a panel with a
            // null URI untouched.
            Uri pickedUri = ImagePicker.pickUriResultWithTag(5030, requestCode, resultCode, intent, "Tool.Compare.Open0");
            Uri pickedUri2 = ImagePicker.pickUriResultWithTag(5040, requestCode, resultCode, intent, "Tool.Compare.Open1");
            if (pickedUri != null || pickedUri2 != null) {
                openImages(pickedUri, pickedUri2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup mainBody = getContentLayout();
        getAppBar().bindTitle(ResourceUtils.getString(this, 298));
        setTitleBarVisible(false);

        // Each panel may use an eighth of the available memory for decoding
        long appMemory = MemoryUtil.getMaxMemory(this);
        // For example, a 256 MB limit gives each panel 32 MB, so the two panels together use at
        // most a quarter of the limit for their decoded bitmaps.
        long memoryBudget = appMemory / 8L;

        panelContainer = new LinearLayout(this);
        panelContainer.setOrientation(LinearLayout.VERTICAL);
        // A height of zero with weight 1 lets the panel container fill the space the banner below
        // does not use.
        mainBody.addView(panelContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // Both panels share these params, and with equal weights they split the container evenly
        // in either orientation.
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        View.OnClickListener infoClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolCompareActivity activity = ToolCompareActivity.this;
                OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(activity);
                dialogBuilder.setButtonText(0, ResourceUtils.getString(activity, 48));
                RecyclerView recyclerView = ViewUtils.createRecyclerView(activity);
                // Returns null for a panel with no bitmap, so the info list may be built for only
                // one image or for none.
                ImageItemInfo firstFile = ToolCompareActivity.this.firstPanel.createHandle(activity);
                ImageItemInfo secondFile = ToolCompareActivity.this.secondPanel.createHandle(activity);
                InfoAdapter.InfoBuilder infoBuilder = new InfoAdapter.InfoBuilder(activity, firstFile, secondFile, 0);
                infoBuilder.build(activity);
                InfoAdapter infoAdapter = new InfoAdapter(activity, infoBuilder);
                infoAdapter.attachTo(recyclerView);
                infoAdapter.load();
                dialogBuilder.setCustomView(recyclerView);
                dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                    @Override
                    public void onItemClick(OptionDialogBuilder builder, int itemId) {
                        builder.dismissDialog();
                    }
                });
                // The item listener only dismisses the dialog, because the list is for reading and
                // has no choice to act on.
                dialogBuilder.setMaxSize(100, -1);
                dialogBuilder.show();
            }
        };
        View.OnClickListener rotateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolCompareActivity activity = ToolCompareActivity.this;
                QuickActionPopup popup = new QuickActionPopup(activity);
                QuickActionPopup.ActionItem[] actions = {
                        new QuickActionPopup.ActionItem(0, "#1 +90\u00B0"),
                        new QuickActionPopup.ActionItem(1, "#2 +90\u00B0"),
                };
                // An action is enabled only while its panel has a bitmap, because rotating an
                // empty panel has nothing to act on.
                QuickActionPopup.setItemEnabled(actions, 0, ToolCompareActivity.this.firstPanel.isLoaded());
                QuickActionPopup.setItemEnabled(actions, 1, ToolCompareActivity.this.secondPanel.isLoaded());
                popup.buildContent(actions, 1, -1, new QuickActionPopup.ItemClickListener() {
                    @Override
                    public void onItemClick(QuickActionPopup popup2, int clickAction) {
                        if (clickAction == 0) {
                            // Each tap rotates by another 90 degrees through ZoomView.rotate, so
                            // four taps bring the image back to where it started.
                            ToolCompareActivity.this.firstPanel.setRotation(90);
                        } else if (clickAction == 1) {
                            ToolCompareActivity.this.secondPanel.setRotation(90);
                        }
                    }
                });
                popup.showQuick(v);
            }
        };

        this.backgroundColor = AppDatabase.getInstance().getInt("Tool.Compare.BackgroundColor", -16777216);
        View.OnClickListener viewclicklistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolCompareActivity activity = ToolCompareActivity.this;
                activity.showPanelMenu(activity.firstPanel, view);
            }
        };
        // The first panel shows the info action in its fourth button slot, and the second panel
        // shows the rotate action in that slot, so only one of each exists on screen.
        this.firstPanel = new ImagePanel(this, viewclicklistener, DrawableIds.ic_info, infoClick);
        this.firstPanel.setPanelBackground(this.backgroundColor);
        // The request code and tag must match the ones checked in onActivityResult and
        // parseIntent, or the picked image will not reach this panel.
        this.firstPanel.bind(5030, "Tool.Compare.Open0", memoryBudget);
        panelContainer.addView(this.firstPanel, panelParams);
        int dimensionPixel = ResourceUtils.dpToPx(this, 4);
        // The spacer is square, so it gives a 4 dp gap whether the container is vertical or
        // horizontal.
        panelContainer.addView(new Space(this), new LinearLayout.LayoutParams(dimensionPixel, dimensionPixel));
        viewclicklistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToolCompareActivity activity = ToolCompareActivity.this;
                activity.showPanelMenu(activity.secondPanel, view);
            }
        };
        this.secondPanel = new ImagePanel(this, viewclicklistener, DrawableIds.ic_rotate, rotateClick);
        this.secondPanel.setPanelBackground(this.backgroundColor);
        this.secondPanel.bind(5040, "Tool.Compare.Open1", memoryBudget);
        panelContainer.addView(this.secondPanel, panelParams);
        // Linking is done once, from the first panel to the second. It is what lets the sync
        // controls of one view drive the other.
        this.firstPanel.linkPartner(this.secondPanel);
        this.compareView = new AdBannerView(this);
        mainBody.addView(this.compareView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        attachBanner(this.compareView);
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("FROM_TOOL_ACTIVITY", false)) {
            this.tipPopup = new InterstitialManager(this, 2, ResourceUtils.getString(this, 298), null, true);
        }
        // This must run after panelContainer is created, because it reads the orientation and sets
        // it on that container.
        updateOrientation();
        if (this.tipPopup != null) {
            this.tipPopup.registerCallbacks();
        }
        // The activity's callback is added before the popup registers its own.
        // OnBackPressedDispatcher calls the most recently added enabled callback first.
        getOnBackPressedDispatcher().addCallback(this, this.backPressCallback);
        if (this.tipPopup != null) {
            this.tipPopup.registerBackCallback();
        }
        // Only the first pasted URI is used, and it goes to the first panel with null for the
        // second, so the second panel keeps its image.
        ClipboardHelper.register(this, this.firstPanel, new String[]{"image/*"}, new ClipboardHelper.MediaPickCallback() {
            @Override
            public void onUrisReceived(ArrayList uris) {
                if (uris.size() > 0) {
                    ToolCompareActivity.this.openImages((Uri) uris.get(0), null);
                }
            }
        });
        // Same as above, but the pasted image goes only to the second panel.
        ClipboardHelper.register(this, this.secondPanel, new String[]{"image/*"}, new ClipboardHelper.MediaPickCallback() {
            @Override
            public void onUrisReceived(ArrayList uris) {
                if (uris.size() > 0) {
                    ToolCompareActivity.this.openImages(null, (Uri) uris.get(0));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        this.firstPanel.release();
        this.secondPanel.release();
        // The banner is destroyed only after both panels have freed their bitmaps.
        this.compareView.destroyBanner();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        this.compareView.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The intent is parsed only once the app reports ready. The restored flag inside
        // parseIntent keeps later resumes from parsing it again.
        if (isAppReady()) {
            parseIntent();
        }
        // Recomputed on every resume, because the dialog setting checked by
        // AlertDialogs.shouldShowDialog may have changed while the activity was in the background.
        updateBackPressCallback();
        this.compareView.resumeBanner();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the two current URIs under the keys that parseIntent reads back from the restore
        // bundle, so a recreated activity reopens the same images.
        outState.putParcelable("uri0", this.firstPanel.getImageState().getUri());
        outState.putParcelable("uri1", this.secondPanel.getImageState().getUri());
    }

    @Override
    protected boolean isRestoreSupported() {
        return true;
    }

    /**
     * Opens a dialog for typing an exact zoom for one panel. The number uses the same percent unit
     * as the preset buttons in showPanelMenu.
     */
    private void buildZoomDialog(final ImagePanel imagePanel) {
        OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        final EditText editText = ViewUtils.createEditText(this);
        // Number input allows digits only, so negative and decimal values cannot be typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setMinimumWidth(ResourceUtils.dpToPx(this, 100));
        editText.setText("" + imagePanel.getZoom());
        ViewUtils.moveCursorToEndDeferred(editText);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        textParams.setMarginEnd(ResourceUtils.dpToPx(this, 8));
        container.addView(editText, textParams);
        TextView textView = ViewUtils.createTextView(this);
        textView.setText(Formats.getPercentSymbol());
        container.addView(textView);
        dialogBuilder.setButtonText(1, ResourceUtils.getString(this, 51));
        dialogBuilder.setButtonText(0, ResourceUtils.getString(this, 53));
        dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int itemId) {
                builder.dismissDialog();
                if (itemId == 0) {
                    // Only button 0 applies the value. A field that is empty or cannot be parsed
                    // gives 0, which is passed on to setZoom unchanged.
                    imagePanel.setZoom(ViewUtils.getIntOrDefault(editText, 0));
                }
            }
        });
        dialogBuilder.setCustomView(container);
        dialogBuilder.show();
    }

    /**
     * Builds the popup for one panel. It holds a row of zoom presets plus a custom zoom button,
     * and below that a colour picker that changes the background of both panels.
     */
    private void showPanelMenu(final ImagePanel imagePanel, View anchor) {
        final QuickActionPopup popup = new QuickActionPopup(this);
        int padding8 = ResourceUtils.dpToPx(this, 8);
        int padding6 = ResourceUtils.dpToPx(this, 6);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding8, padding8, padding8, padding8);
        // The width is 95% of the screen width in dp, capped at 420 dp, then limited by the
        // popup's available width. For example, a 400 dp screen gives 380 dp, and a 600 dp screen
        // gives 570 dp, which the cap reduces to 420 dp.
        container.setMinimumWidth(popup.getAvailableWidth(ResourceUtils.dpToPx(this, java.lang.Math.min((int) (DeviceInfo.getScreenWidthDp(this) * 0.95f), 420))));
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These are zoom amounts in the same units as ZoomView.setZoom, and they are shown through
        // the percent formatter.
        int[] zoom = {100, 200, 400, 800};
        LinearLayout zoomRow = new LinearLayout(this);
        zoomRow.setOrientation(LinearLayout.HORIZONTAL);
        zoomRow.setPadding(0, 0, 0, padding6);
        container.addView(zoomRow, itemLp);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object zoom = v.getTag();
                // Each preset button carries its zoom as an Integer tag, so this one listener
                // serves all four buttons.
                if (zoom instanceof Integer) {
                    popup.dismiss();
                    imagePanel.setZoom((Integer) zoom);
                }
            }
        };
        LinearLayout.LayoutParams enlargementParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        for (int zoomAmount : zoom) {
            androidx.appcompat.widget.AppCompatButton btn = ViewUtils.createButton(this);
            btn.setSingleLine(true);
            btn.setTag(zoomAmount);
            btn.setText(Formats.formatPercentHundredthsLong(zoomAmount));
            btn.setOnClickListener(clickListener);
            zoomRow.addView(btn, enlargementParams);
        }
        AppCompatImageButton btn2 = ViewUtils.createImageButton(this);
        btn2.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_edit));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                ToolCompareActivity.this.buildZoomDialog(imagePanel);
            }
        });
        zoomRow.addView(btn2, enlargementParams);
        ColorPicker colorRow = new ColorPicker(this, new ColorPicker.ColorListener() {
            @Override
            public String getKey() {
                return "Tool.Compare.BackgroundColorList";
            }

            @Override
            public void onColorChanged(int color, boolean fromGridColorList) {
                // Picking from the colour grid closes the popup. Other changes, such as adjusting
                // a custom colour, keep it open for more tweaking.
                if (fromGridColorList) {
                    popup.dismiss();
                }
                ToolCompareActivity.this.backgroundColor = color;
                ToolCompareActivity.this.firstPanel.setPanelBackground(ToolCompareActivity.this.backgroundColor);
                ToolCompareActivity.this.secondPanel.setPanelBackground(ToolCompareActivity.this.backgroundColor);
                // The colour is saved right away, so the next launch reads it in onCreate.
                AppDatabase.getInstance().putInt("Tool.Compare.BackgroundColor", ToolCompareActivity.this.backgroundColor);
            }

            @Override
            public int getColor() {
                return ToolCompareActivity.this.backgroundColor;
            }
        });
        container.addView(colorRow, itemLp);
        popup.setContentView(container);
        popup.showQuick(anchor);
    }

    /**
     * Decodes the given URIs into their panels on a background task behind a busy dialog. A null
     * URI leaves that panel as it is.
     */
    private void loadImages(Uri uri0, Uri uri1) {
        final BusyDialogController busyDialog = new BusyDialogController(this);
        busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController dialog) {
                // The back-press callback is updated only after loading ends, because that is when
                // isLoaded can first be true.
                ToolCompareActivity.this.updateBackPressCallback();
            }
        });
        busyDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    if (uri0 != null) {
                        // The two panels load one after another, so a failure in the first is
                        // caught below and the second is then not loaded.
                        ToolCompareActivity.this.firstPanel.loadImage(uri0);
                    }
                    if (uri1 != null) {
                        ToolCompareActivity.this.secondPanel.loadImage(uri1);
                    }
                } catch (Exception e) {
                    // ImagePanel.loadImage catches its own LException and reports it to the user.
                    // Only other exceptions reach this point, and they are only logged.
                    Log2.logException(e);
                }
            }
        });
    }

    private void updateBackPressCallback() {
        // For example, with one panel loaded and the dialog setting on, the callback is enabled.
        // With both panels empty, back finishes the activity at once.
        boolean shouldEnable = (this.firstPanel.isLoaded() || this.secondPanel.isLoaded()) && AlertDialogs.shouldShowDialog("Tool.Compare");
        // setEnabled is called only when the value actually changes.
        if (shouldEnable != this.backPressCallback.isEnabled()) {
            this.backPressCallback.setEnabled(shouldEnable);
        }
    }

    private void updateOrientation() {
        if (isPortrait()) {
            this.panelContainer.setOrientation(LinearLayout.VERTICAL);
        } else {
            this.panelContainer.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    /**
     * Sends one or two URIs to the panels. Null entries are skipped when checking and are passed
     * to loadImages as null.
     */
    private void openImages(Uri uri0, Uri uri1) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (uri0 != null) {
            uris.add(uri0);
        }
        if (uri1 != null) {
            uris.add(uri1);
        }
        for (Uri uri : uris) {
            if (Lifecycle.isBlocked(this, uri)) {
                // If any URI is blocked, nothing is opened, not even the other URI.
                return;
            }
        }
        // The load runs from the permission callback, so images are decoded only after the
        // permission flow has finished.
        MediaStorePermissions.ensureMediaPermissions(this, 0, uris, true, true, new MediaStorePermissions.PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                ToolCompareActivity.this.loadImages(uri0, uri1);
            }
        });
    }

    private void parseIntent() {
        if (this.restored) {
            return;
        }
        // The flag is set before any work, so an early return below still counts as the single
        // allowed run.
        this.restored = true;
        RestoreParam restore = getRestoreParam();
        if (restore != null) {
            Log2.log(this, "parseIntent: restoreParam=" + restore);
            // Starts from the URIs saved by onSaveInstanceState. A matching picker result below
            // then replaces the one for its panel.
            Uri uri0 = BundleUtil.getParcelable(restore.bundle, "uri0", Uri.class);
            Uri uri1 = BundleUtil.getParcelable(restore.bundle, "uri1", Uri.class);
            // A restore carries at most one request code, so at most one panel's saved URI is
            // replaced.
            if (restore.hasRequestCode(5030)) {
                Uri pickedUri = ImagePicker.pickUriResultWithTag(5030, restore.requestCode, restore.resultCode, restore.data, "Tool.Compare.Open0");
                if (pickedUri != null) {
                    uri0 = pickedUri;
                }
            } else if (restore.hasRequestCode(5040)) {
                Uri pickedUri2 = ImagePicker.pickUriResultWithTag(5040, restore.requestCode, restore.resultCode, restore.data, "Tool.Compare.Open1");
                if (pickedUri2 != null) {
                    uri1 = pickedUri2;
                }
            }
            if (uri0 != null || uri1 != null) {
                openImages(uri0, uri1);
                return;
            }
            // A restore never falls through to the intent, even when both URIs are null.
            return;
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        Log2.log(this, "parseIntent: action=" + action);
        ArrayList<Uri> uris = null;
        if (action != null) {
            // Only SEND_MULTIPLE is handled here. Other actions, and intents with no action, leave
            // both panels empty.
            if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    uris = BundleUtil.getParcelableArrayList(extras, Intent.EXTRA_STREAM, Uri.class);
                }
            }
        }
        if (uris != null) {
            // For example, sharing three images fills the two panels with the first two and
            // ignores the third. Sharing one image fills only the first panel.
            if (uris.size() >= 2) {
                openImages(uris.get(0), uris.get(1));
            } else if (uris.size() >= 1) {
                openImages(uris.get(0), null);
            }
        }
    }

    /**
     * A self-contained viewer: a ZoomView with a button bar below it. It owns the decoded bitmap
     * through a BitmapHolder and keeps its URI, name, size and EXIF in a DocumentInfo. It locks on
     * itself so that loading, isLoaded and release do not interleave their state changes.
     */
    private static class ImagePanel extends LinearLayout implements WeakHandler.MessageListener {
        /**
         * Carries text updates for the ZoomView as messages, so loadImage can send them from its
         * background task.
         */
        private final WeakHandler handler;
        private final ImageButton syncButton;
        private final ZoomView imageView;
        /**
         * Set only by bind. The picker buttons pass them on, so bind must run before any button
         * can be used.
         */
        private int taskId;
        private String tag;
        /**
         * Byte budget from bind, used in loadImage to pick the decode sample size.
         */
        private long maxMemory;
        private final DocumentInfo imageState;
        private final BitmapHolder bitmapLoader;
        /**
         * Holds whatever icon and listener the caller passes in, which on the first panel is the
         * info action.
         */
        private final ImageButton rotateButton;

        public ImagePanel(final Context ctx, final View.OnClickListener clickListener, int rotateButtonResId, final View.OnClickListener rotateClickListener) {
            super(ctx);
            this.handler = new WeakHandler(this);
            this.bitmapLoader = new BitmapHolder(ctx);
            this.imageState = new DocumentInfo();
            setOrientation(VERTICAL);
            this.imageView = new ZoomView(ctx);
            this.imageView.setBackgroundColor(-16777216);
            this.imageView.setTextVisibleInFastModeOnly(true);
            // Height zero with weight 1 gives the image all of the height the button bar leaves
            // free.
            addView(this.imageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
            LinearLayout buttonBarContainer = new LinearLayout(ctx);
            buttonBarContainer.setOrientation(HORIZONTAL);
            addView(buttonBarContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ColorStateList colorStateList = ResourceUtils.getIconTintList(ctx);
            LinearLayout.LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            AppCompatImageButton btn = ViewUtils.createImageButton(ctx);
            btn.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_open, colorStateList));
            String contentDescription = ResourceUtils.getString(ctx, 211);
            btn.setContentDescription(contentDescription);
            ViewUtils.setTooltip(btn, contentDescription);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On API 29 and later the system document chooser is used; on older versions a
                    // GET_CONTENT picker is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ImagePicker.launchSafImageChooserWithConfig(BaseActivity.requireActivity(ctx), taskId, false, tag);
                    } else {
                        ImagePicker.launchGetContentWithConfig(BaseActivity.requireActivity(ctx), taskId, false, tag);
                    }
                }
            });
            buttonBarContainer.addView(btn, layoutParams);
            AppCompatImageButton browseBtn;
            // The second button differs by API level: a photo grid from API 29 on, a file browser
            // on older versions. Both use the same task ID and tag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                browseBtn = ViewUtils.createImageButton(ctx);
                browseBtn.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_photos, colorStateList));
                contentDescription = ResourceUtils.getString(ctx, 212);
                browseBtn.setContentDescription(contentDescription);
                ViewUtils.setTooltip(browseBtn, contentDescription);
                browseBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImagePicker.showPhotoGridWithConfig(BaseActivity.requireActivity(ctx), taskId, false, tag);
                    }
                });
                buttonBarContainer.addView(browseBtn, layoutParams);
            } else {
                browseBtn = ViewUtils.createImageButton(ctx);
                browseBtn.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_folder, colorStateList));
                contentDescription = ResourceUtils.getString(ctx, 214);
                browseBtn.setContentDescription(contentDescription);
                ViewUtils.setTooltip(browseBtn, contentDescription);
                browseBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImagePicker.launchFileBrowserWithConfig(BaseActivity.requireActivity(ctx), taskId, false, tag);
                    }
                });
                buttonBarContainer.addView(browseBtn, layoutParams);
            }
            AppCompatImageButton menuBtn = ViewUtils.createImageButton(ctx);
            menuBtn.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_menu, colorStateList));
            menuBtn.setOnClickListener(clickListener);
            buttonBarContainer.addView(menuBtn, layoutParams);
            this.rotateButton = ViewUtils.createImageButton(ctx);
            this.rotateButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, rotateButtonResId, colorStateList));
            this.rotateButton.setOnClickListener(rotateClickListener);
            buttonBarContainer.addView(this.rotateButton, layoutParams);
            AppCompatImageButton touchBtn = ViewUtils.createImageButton(ctx);
            touchBtn.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_overlay, colorStateList));
            touchBtn.setContentDescription(ResourceUtils.getString(ctx, 87));
            // The sync overlay is shown only while the button is held down
            touchBtn.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setSelected(true);
                            imageView.setSyncOverlayEnabled(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.setSelected(false);
                            imageView.setSyncOverlayEnabled(false);
                            break;
                    }
                    // Returning false lets the button go on handling the touch itself, for example
                    // its pressed state.
                    return false;
                }
            });
            buttonBarContainer.addView(touchBtn, layoutParams);
            this.syncButton = ViewUtils.createImageButton(ctx);
            this.syncButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_sync, colorStateList));
            // The button's selected state starts from the view's current sync setting, and the
            // click handler keeps the two in step.
            this.syncButton.setSelected(this.imageView.getSyncEnabled());
            this.syncButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean sync = !imageView.getSyncEnabled();
                    imageView.setSyncEnabled(sync);
                    syncButton.setSelected(sync);
                }
            });
            buttonBarContainer.addView(this.syncButton, layoutParams);
        }

        @Override
        public void onMessage(WeakHandler sender, Message msg) {
            // The sender check ignores messages from any other handler.
            if (sender == this.handler) {
                int what = msg.what;
                // A what of 0 clears the text and a what of 1 shows the file name. A what of 1
                // without a String payload also clears the text.
                if (what == 0) {
                    this.imageView.setText("");
                } else if (what == 1) {
                    Object obj = msg.obj;
                    if (obj instanceof String) {
                        this.imageView.setText((String) obj);
                    } else {
                        this.imageView.setText("");
                    }
                }
            }
        }

        public void setZoom(int amount) {
            this.imageView.setZoom(amount);
        }

        public int getZoom() {
            return this.imageView.getZoom();
        }

        public void linkPartner(ImagePanel partner) {
            this.imageView.linkPartner(partner.imageView);
        }

        public void setPanelBackground(int backgroundColor) {
            this.imageView.setBackgroundColor(backgroundColor);
        }

        /**
         * Must be called once after construction. Until then the picker buttons would use task ID
         * 0 and a null tag, and decoding would have a zero memory budget.
         */
        public void bind(int taskId, String tag, long maxMemory) {
            this.taskId = taskId;
            this.tag = tag;
            this.maxMemory = maxMemory;
        }

        public void setRotation(int rotation) {
            this.imageView.rotate(rotation);
        }

        public DocumentInfo getImageState() {
            return this.imageState;
        }

        /**
         * Replaces the panel's image in three steps. It clears the old bitmap under the lock, then
         * decodes outside the lock, then stores state and shows the result under the lock again. A
         * panel that fails to decode stays empty.
         */
        public void loadImage(Uri uri) {
            final Context ctx = getContext();
            synchronized (this) {
                this.imageView.setBitmap(null);
                this.bitmapLoader.release();
                // Clearing the text through the handler lets this step run from the background
                // task started by loadImages.
                this.handler.sendMessage(this.handler.obtainMessage(0));
            }
            // A one-element array per dimension lets the anonymous callback write out the image's
            // original width and height.
            final int[] outDim = {0, 0};
            try {
                Bitmap loadedBitmap = BitmapUtils.decodeUri(ctx, uri, Bitmap.Config.ARGB_8888, false, new BitmapUtils.DecodeCallback() {
                    @Override
                    public int getSampleSize(int maxWidth, int maxHeight) {
                        // The sample size is computed from the full image size and the panel's
                        // byte budget, so a large image is decoded smaller instead of going over
                        // budget.
                        return BitmapUtils.calculateSampleSize(maxWidth, maxHeight, maxMemory);
                    }

                    @Override
                    public boolean accept(LBitmapCodec.ImageFormat format, int width, int height) {
                        outDim[0] = width;
                        outDim[1] = height;
                        // Every format is accepted; this callback only records the dimensions.
                        return true;
                    }
                });
                if (loadedBitmap != null) {
                    synchronized (ImagePanel.this) {
                        this.imageState.setUri(uri);
                        this.imageState.setDisplayName(StorageUtils.getDisplayName(ctx, uri));
                        // The stored size is the original size from accept, not the possibly
                        // smaller decoded bitmap, so the info dialog reports the real pixel size.
                        this.imageState.setSize(outDim[0], outDim[1]);
                        this.imageState.loadExif(ctx);
                        this.bitmapLoader.setBitmap(loadedBitmap);
                        // The EXIF orientation is read after loadExif, so the bitmap is shown
                        // upright without being rotated in memory.
                        this.imageView.setBitmapWithOrientation(loadedBitmap, this.imageState.getExif().getOrientation());
                        this.handler.sendMessage(this.handler.obtainMessage(1, StorageUtils.getDisplayName(ctx, uri)));
                    }
                }
            } catch (LException e2) {
                Log2.logException(e2);
                // The decode error is shown to the user here, so loadImages sees only other
                // exceptions.
                ErrorReporter.showErrorWithException(ctx, 44, e2, true);
            }
        }

        public synchronized boolean isLoaded() {
            // Synchronized with loadImage, so the answer reflects either before or after a
            // complete state update, never a half-done one.
            return this.bitmapLoader.hasBitmap();
        }

        /**
         * Returns null when there is no bitmap. Callers such as the info dialog must handle that
         * case.
         */
        public ImageItemInfo createHandle(Context ctx) {
            if (this.bitmapLoader.hasBitmap()) {
                return ImageItemInfo.fromItem(ctx, this.imageState);
            }
            return null;
        }

        /**
         * Clears the view before releasing the holder, so the view stops drawing the bitmap before
         * it is freed.
         */
        public synchronized void release() {
            this.imageView.clearBitmap();
            this.bitmapLoader.release();
        }
    }

    @Override
    public boolean isSupportedRequest(int requestCode) {
        // Checking request codes and listing required permissions are both handed to
        // ActivityHelper, which keeps them the same as in other activities.
        return ActivityHelper.isSupportedRequest(this, requestCode);
    }

    @Override
    public List getRequiredPermissions() {
        return ActivityHelper.getRequiredPermissions(this);
    }
}
