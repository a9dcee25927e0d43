/*
 * Lets the user open an SVG document from a picker, a share or view intent, or the clipboard,
 * choose an output size and background colour, preview the raster in a zoom view and hand the
 * bitmap to a save panel. Opening runs openUri, which checks media permission, then loadSvg, which
 * builds the SvgImageSource in the background and then shows the size dialog. Confirming a size
 * runs resizeCanvas, which allocates the bitmap, and refreshPreview, which draws the SVG into it
 * before showing it. The shared svgSource and bitmapHolder decide which toolbar buttons are
 * enabled and whether back asks for confirmation. The pixel cap maxPixels is computed once in
 * onCreate and bounds every size the dialog accepts.
 */
package app.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ads.AdBannerView;
import ads.InterstitialManager;
import clipboard.ClipboardHelper;
import compat.BundleUtil;
import app.curve.DocumentInfo;
import app.curve.ZoomView;
import app.database.AppDatabase;
import app.dialog.AlertDialogs;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.SvgImageSource;
import lib.widget.BusyDialogController;
import lib.widget.ColorPickerBase;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.TintImageView;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.MediaStorePermissions;
import app.media.StorageUtils;
import res.DrawableIds;
import res.AttrIds;
import util.ResourceUtils;

public class ToolSvgRasterizerActivity extends BaseActivity  {

    /**
     * Null until a load succeeds, and cleared at the start of each load and on destroy; a non-null
     * value enables the resize button.
     */
    private SvgImageSource svgSource;
    private ZoomView zoomView;
    /**
     * Owns the output bitmap; its hasBitmap state gates the colour swatch, the save button and the
     * back confirmation.
     */
    private BitmapHolder bitmapHolder;
    private ImageSavePanel.SaveHost saveHost;
    private ImageSavePanel imagePanel;
    /**
     * One slot serves every key the save panel stores or reads through saveHost, and each new load
     * resets it to null.
     */
    private String settingValue;
    private AdBannerView banner;
    private InterstitialManager interstitial;
    /**
     * Upper bound on width times height for the auto size and for sizes typed into the dialog.
     */
    private long maxPixels;

    // Toolbar views (needed in updateButtons)
    private LinearLayout buttonRow;
    private ImageButton openButton;
    private ImageButton resizeButton;
    private TintImageView colorSwatch;
    private ImageButton saveButton;
    /**
     * Reset to true on each new load and taken from the checkbox only when the size dialog is
     * confirmed with a valid size.
     */
    private boolean keepAspect = true;
    /**
     * ARGB colour passed to svgSource.draw; it is persisted and restored in onCreate.
     */
    private int bgColor = Color.TRANSPARENT;

    /**
     * Lets the start intent be handled once, although onResume calls parseIntent on every resume.
     */
    private boolean intentParsed = false;

    // -----------------------------------------------------------------------
    // Back callback
    // -----------------------------------------------------------------------

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // Starts disabled, and updateConfirmDialog enables it only while a bitmap exists, so
            // leaving with no rendered image skips this menu.
            AlertDialogs.showMenuDialog(ToolSvgRasterizerActivity.this,
                    ResourceUtils.getString(ToolSvgRasterizerActivity.this, 306),
                    false,
                    new AlertDialogs.ConfirmCallback() {
                        @Override public void onDismiss() {}

                        @Override
                        public void onAccept() {
                            // If the interstitial reports that it consumed the back press, finish
                            // is skipped.
                            if (interstitial != null && interstitial.onBackPressed()) return;
                            finish();
                        }
                    }, "Tool.SvgRasterizer");
        }
    };

    // -----------------------------------------------------------------------
    // SVG loading
    // -----------------------------------------------------------------------

    private void loadSvg(final Uri uri) {
        // A share intent without EXTRA_STREAM or an intent without data arrives here as null and
        // opens nothing.
        if (uri == null) return;

        // The old document, preview and bitmap are dropped before loading, so the buttons and the
        // back confirmation show the empty state while the load runs.
        svgSource = null;
        zoomView.setBitmap(null);
        bitmapHolder.release();
        settingValue = null;
        keepAspect = true;
        updateButtons();
        updateConfirmDialog();

        final BusyDialogController busyDialog = new BusyDialogController(this);
        // A one-element array lets the background runnable hand its failure to the dismiss
        // callback, because anonymous classes can capture only effectively final locals.
        final LException[] errors = new LException[1];
        busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController controller) {
                // Runs again after the load because svgSource may now be set, which enables the
                // resize button.
                updateButtons();
                LException ex = errors[0];
                if (ex != null) {
                    ErrorReporter.showErrorWithException(
                            ToolSvgRasterizerActivity.this, 44, ex, true);
                } else {
                    // On success the size dialog opens at once; the bitmap was released above, so
                    // the dialog starts from the auto size.
                    showSizeDialog();
                }
            }
        });

        busyDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    svgSource = SvgImageSource.create(ToolSvgRasterizerActivity.this, uri);
                } catch (Exception ex) {
                    // create throws its LException undeclared.
                    svgSource = null;
                    // Wraps the caught exception in an LException so ErrorReporter can show it.
                    errors[0] = LException.wrap(ex);
                    Log2.logException(ex);
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    // Size / canvas
    // -----------------------------------------------------------------------

    private void resizeCanvas(int w, int h) {
        // Reallocates only when there is no bitmap or the size differs; entering 800 × 600 twice
        // keeps the bitmap and only redraws it.
        if (!bitmapHolder.hasBitmap() || bitmapHolder.getWidth() != w || bitmapHolder.getHeight() != h) {
            boolean wasValid = bitmapHolder.hasBitmap();
            // The zoom view lets go of the old bitmap before the holder releases it.
            zoomView.setBitmap(null);
            bitmapHolder.release();
            try {
                bitmapHolder.setBitmap(BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888));
            } catch (LException ex) {
                // On allocation failure the holder is left empty and the error is shown; the
                // return skips the preview.
                bitmapHolder.release();
                Log2.logException(ex);
                ErrorReporter.showErrorWithException(this, 44, ex, false);
                return;
            } finally {
                // The finally block runs on both paths but updates the UI only when bitmap
                // presence changed: false to true on a first allocation, or true to false when a
                // resize fails.
                if (bitmapHolder.hasBitmap() != wasValid) {
                    updateButtons();
                    updateConfirmDialog();
                }
            }
        }
        // Redraws even when the size is unchanged, so a new background colour or document appears.
        refreshPreview();
    }

    // -----------------------------------------------------------------------
    // Intent handling
    // -----------------------------------------------------------------------

    @Override
    protected boolean isRestoreSupported() {
        return true;
    }

    private void openUri(final Uri uri) {
        // Returns early when Lifecycle.isBlocked reports true for this uri.
        if (Lifecycle.isBlocked(this, uri)) return;
        MediaStorePermissions.ensureMediaPermission(this, 0, uri, false, true,
                new MediaStorePermissions.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        // loadSvg is called whether or not granted is true.
                        loadSvg(uri);
                    }
                });
    }

    private void parseIntent() {
        if (intentParsed) return;
        intentParsed = true;

        Intent intent = getIntent();
        String action = intent.getAction();
        Log2.log(this, "parseIntent: action=" + action);
        // A launch without an action opens nothing.
        if (action == null) return;

        Uri uri;
        // ACTION_SEND carries the document in EXTRA_STREAM; any other action, such as a view
        // intent, carries it as the intent data.
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
                uri = BundleUtil.getParcelable(bundle, Intent.EXTRA_STREAM, Uri.class);
            } else {
                uri = null;
            }
        } else {
            uri = intent.getData();
        }
        // A missing uri is passed on as null, and loadSvg ignores it.
        openUri(uri);
    }

    // -----------------------------------------------------------------------
    // Activity lifecycle
    // -----------------------------------------------------------------------

    @Override
    public boolean isSupportedRequest(int flags) {
        return ActivityHelper.isSupportedRequest(this, flags);
    }

    @Override
    public List getRequiredPermissions() {
        return ActivityHelper.getRequiredPermissions(this);
    }

    @Override
    public View getContentView() {
        // Returns the toolbar row, not the zoom view.
        return buttonRow;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When consumeRestoreFlag returns true the result is dropped and no document is opened.
        if (consumeRestoreFlag()) return;
        handlePickResult(requestCode, resultCode, data);
    }

    private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
        // 5050 is the request code used by the open button; the helper returns null for other
        // codes or when no uri came back.
        Uri uri = ImagePicker.pickUriResultWithTag(
                5050, requestCode, resultCode, data, "Tool.SvgRasterizer");
        if (uri != null) {
            openUri(uri);
            return true;
        }
        // Returns whether a document was opened.
        return false;
    }

    // -----------------------------------------------------------------------
    // onCreate
    // -----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        ViewGroup root = getContentLayout();
        getAppBar().bindTitle(ResourceUtils.getString(this, 306));
        setTitleBarVisible(false);

        // The stored mode string becomes ZoomView flags, and bit 0 of them gives the background
        // toggle's initial state.
        String bgMode = AppDatabase.getInstance()
                .getString("Tool.SvgRasterizer.Background.Mode", "");
        int bgFlags = ZoomView.hasBoxFlag(bgMode);
        // The default 0 equals Color.TRANSPARENT.
        bgColor = AppDatabase.getInstance()
                .getInt("Tool.SvgRasterizer.Bitmap.BackgroundColor", 0);

        ColorStateList iconTint = ResourceUtils.getIconTint(this);
        // Zero width with weight 1 makes the toolbar buttons share the row equally.
        LinearLayout.LayoutParams btnParams =
                new LinearLayout.LayoutParams(0, -1, 1.0f);

        // Zoom view
        zoomView = new ZoomView(this);
        zoomView.setBackgroundMode(bgFlags);
        // Zero height with weight 1 lets the zoom view fill the space above the toolbar and the
        // banner.
        root.addView(zoomView, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        // Button toolbar
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row);
        buttonRow = row;

        // [Open]
        openButton = ViewUtils.createSpinner(this);
        openButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_open, iconTint));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // API 29 and above use the SAF document picker, older versions the
                // openable-document picker; both use request 5050, which handlePickResult matches.
                if (Build.VERSION.SDK_INT >= 29) {
                    ImagePicker.startSafDocumentPicker(ToolSvgRasterizerActivity.this,
                            5050, "image/svg+xml", false, "Tool.SvgRasterizer");
                } else {
                    ImagePicker.launchOpenableDocument(ToolSvgRasterizerActivity.this,
                            5050, "image/svg+xml", false, "Tool.SvgRasterizer");
                }
            }
        });
        row.addView(openButton, btnParams);

        // [Resize]
        resizeButton = ViewUtils.createSpinner(this);
        resizeButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_resize, iconTint));
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSizeDialog();
            }
        });
        row.addView(resizeButton, btnParams);

        // [Background color swatch]
        colorSwatch = new TintImageView(this);
        colorSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        colorSwatch.setColor(bgColor);
        row.addView(colorSwatch, btnParams);

        // [Background mode toggle]
        final ImageButton bgButton = ViewUtils.createSpinner(this);
        bgButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_background, iconTint));
        bgButton.setSelected((bgFlags & 1) != 0);
        bgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips only bit 0 of the zoom view's mode and keeps the other bits; for example
                // mode 2 becomes 3 when selected and 2 again when deselected. The mode is stored
                // as a string for the next onCreate.
                boolean sel = bgButton.isSelected();
                bgButton.setSelected(!sel);
                int bgMode = zoomView.getBackgroundMode();
                if (!sel) {
                    bgMode |= 1;
                } else {
                    bgMode &= ~1;
                }
                zoomView.setBackgroundMode(bgMode);
                zoomView.postInvalidate();
                AppDatabase.getInstance().putString(
                        "Tool.SvgRasterizer.Background.Mode",
                        ZoomView.flagsToString(bgMode));
            }
        });
        row.addView(bgButton, btnParams);

        // [Save]
        saveButton = ViewUtils.createSpinner(this);
        saveButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
        row.addView(saveButton, btnParams);

        // Save host
        saveHost = new ImageSavePanel.SaveHost() {
            // A single DocumentInfo is reused for every save; saveImage refills it before each
            // save.
            private final DocumentInfo info = new DocumentInfo();

            @Override public Bitmap getBitmap() {
                return bitmapHolder.getBitmap();
            }
            // The key is ignored, so any key writes the same single slot.
            @Override public void putSetting(String key, String value) {
                settingValue = value;
            }
            @Override public DocumentInfo getOptions() { return info; }
            @Override public String getSettingValue(String key) {
                return settingValue;
            }
            @Override public String getPath() {
                // The timestamp makes each returned path different.
                return "ToolSvgRasterizerActivity:" + System.currentTimeMillis();
            }
        };
        imagePanel = new ImageSavePanel(this, saveHost);

        // Banner
        AdBannerView ad = new AdBannerView(this);
        root.addView(ad, new LinearLayout.LayoutParams(-1, -2));
        banner = ad;
        attachBanner(ad);

        // Interstitial ad
        Intent startIntent = getIntent();
        // The interstitial exists only when the intent has FROM_TOOL_ACTIVITY set; otherwise it
        // stays null, and every use below checks for that.
        if (startIntent != null && startIntent.getBooleanExtra("FROM_TOOL_ACTIVITY", false)) {
            interstitial = new InterstitialManager(this, 2,
                    ResourceUtils.getString(this, 306), null, true);
        }

        // Pixel limit: an eighth of the memory size, at most 30,000,000
        long memBytes = MemoryUtil.getMaxMemory(this);
        long limit = memBytes / 8;
        // For example, 536,870,912 bytes gives 67,108,864, which is capped to 30,000,000, while
        // 134,217,728 bytes gives 16,777,216, which is kept.
        maxPixels = limit > 30000000L ? 30000000L : limit;

        // Created before onResume, whose updateConfirmDialog reads it.
        bitmapHolder = new BitmapHolder(this);
        // svgSource is still null here, so resize, colour and save start disabled.
        updateButtons();

        if (interstitial != null) {
            interstitial.registerCallbacks();
        }

        // The dispatcher calls the most recently added enabled callback first, so the
        // interstitial's back callback, registered after this one, takes precedence.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        if (interstitial != null) {
            interstitial.registerBackCallback();
        }

        ClipboardHelper.register(this, zoomView,
                new String[]{"image/svg+xml"},
                new ClipboardHelper.MediaPickCallback() {
                    @Override
                    public void onUrisReceived(ArrayList uris) {
                        // Only the first clipboard uri is opened.
                        if (uris.size() > 0) {
                            openUri((Uri) uris.get(0));
                        }
                    }
                });
    }

    // -----------------------------------------------------------------------
    // onResume / onPause / onSaveInstanceState / onDestroy
    // -----------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // The intent is handled only once isAppReady is true; intentParsed keeps later resumes
        // from reopening it.
        if (isAppReady()) parseIntent();
        // Re-checks the confirmation setting, which may have changed while the activity was
        // paused.
        updateConfirmDialog();
        AdBannerView ad = banner;
        ad.resumeBanner();
    }

    @Override
    protected void onPause() {
        AdBannerView ad = banner;
        ad.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the save panel's state goes into the bundle; the document and bitmap are not
        // written here.
        imagePanel.saveState(bundle);
    }

    @Override
    protected void onDestroy() {
        // Drops the document and frees the bitmap before the banner is destroyed and the activity
        // is torn down.
        svgSource = null;
        zoomView.clearBitmap();
        bitmapHolder.release();
        banner.destroyBanner();
        super.onDestroy();
    }

    // -----------------------------------------------------------------------
    // Preview / render
    // -----------------------------------------------------------------------

    private void refreshPreview() {
        // The preview is detached while redrawing, so the zoom view never shows a partly drawn
        // bitmap; with no bitmap it stays empty.
        zoomView.setBitmap(null);

        if (!bitmapHolder.hasBitmap()) return;

        BusyDialogController busyDialog = new BusyDialogController(this);
        busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController controller) {
                // The bitmap is attached again after the background draw, including when there was
                // no source to draw.
                zoomView.setBitmap(bitmapHolder.getBitmap());
            }
        });
        busyDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because svgSource can be null.
                if (svgSource == null) return;
                // Renders the SVG into the holder's current bitmap, passing bgColor as the
                // background.
                svgSource.draw(bitmapHolder.getBitmap(), bgColor);
            }
        });
    }

    private void saveImage() {
        // Does nothing until both a document and a bitmap exist, which matches when the save
        // button is enabled.
        if (svgSource == null || !bitmapHolder.hasBitmap()) return;
        DocumentInfo options = saveHost.getOptions();
        // The options are filled from the source uri, its display name and the bitmap size before
        // onImageChanged, and the panel reads them back through saveHost.getOptions.
        options.setUri(svgSource.getUri());
        options.setDisplayName(StorageUtils.getDisplayName(this, svgSource.getUri()));
        options.setSize(bitmapHolder.getWidth(), bitmapHolder.getHeight());
        imagePanel.onImageChanged();
    }

    // -----------------------------------------------------------------------
    // Color picker
    // -----------------------------------------------------------------------

    private void showColorPicker() {
        new ColorPickerBase() {
            @Override
            public int getInitialColor() {
                return bgColor;
            }

            @Override
            public void onColorSelected(int color) {
                // The colour is shown, persisted and rendered at the current size without
                // reopening the size dialog.
                bgColor = color;
                colorSwatch.setColor(bgColor);
                AppDatabase.getInstance().putInt(
                        "Tool.SvgRasterizer.Bitmap.BackgroundColor", bgColor);
                refreshPreview();
            }
        }.buildView(this);
    }

    // -----------------------------------------------------------------------
    // Size dialog
    // -----------------------------------------------------------------------

    private void showSizeDialog() {
        // A local copy keeps the size calculation on one source even if the field changes.
        SvgImageSource src = svgSource;
        if (src == null) return;

        // The auto size comes from the source, limited by maxPixels, and also sets the ratio used
        // by AspectRatioLinker.
        Size autoSize = src.calculateSize(maxPixels);
        int autoW = autoSize.getWidth();
        int autoH = autoSize.getHeight();

        int initW, initH;
        // An existing bitmap's size is preferred, so reopening resize shows the current size
        // instead of the auto size.
        if (bitmapHolder.hasBitmap()) {
            initW = bitmapHolder.getWidth();
            initH = bitmapHolder.getHeight();
        } else {
            initW = autoW;
            initH = autoH;
        }

        int marginSm = ResourceUtils.dpToPx(this, 8);
        int checkboxHeight = ResourceUtils.dpToPx(this, 42);
        // Five digits allow at most 99999 per side.
        InputFilter[] maxDigits = {new InputFilter.LengthFilter(5)};

        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
                ResourceUtils.dpToPx(this, 90), -2, 1.0f);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(-2, -2);
        fillParams.topMargin = marginSm;
        fillParams.leftMargin = marginSm;
        fillParams.rightMargin = marginSm;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(inputRow);

        final TextInputLayout presetWidth = ViewUtils.createTextInputLayout(this);
        presetWidth.setHint(ResourceUtils.getString(this, 104));
        inputRow.addView(presetWidth, weightParams);
        final EditText widthEdit = presetWidth.getEditText();
        Objects.requireNonNull(widthEdit);
        widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(widthEdit, EditorInfo.IME_ACTION_NEXT);
        widthEdit.setText("" + initW);
        ViewUtils.moveCursorToEndDeferred(widthEdit);
        widthEdit.setFilters(maxDigits);

        TextView multiplyLabel = ViewUtils.createStartAlignedTextView(this);
        multiplyLabel.setText(" \u00d7 ");
        inputRow.addView(multiplyLabel);

        final TextInputLayout presetHeight = ViewUtils.createTextInputLayout(this);
        presetHeight.setHint(ResourceUtils.getString(this, 105));
        inputRow.addView(presetHeight, weightParams);
        final EditText heightEdit = presetHeight.getEditText();
        Objects.requireNonNull(heightEdit);
        heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(heightEdit, EditorInfo.IME_ACTION_DONE);
        heightEdit.setText("" + initH);
        ViewUtils.moveCursorToEndDeferred(heightEdit);
        heightEdit.setFilters(maxDigits);

        final CheckBox keepAspectBox = ViewUtils.createCenteredWidget(this);
        keepAspectBox.setText(ResourceUtils.getString(this, 170));
        keepAspectBox.setChecked(keepAspect);
        layout.addView(keepAspectBox, fillParams);

        final TextView sizeLabel = ViewUtils.createStartAlignedTextView(this);
        sizeLabel.setTextColor(ResourceUtils.getAttrColor(this, AttrIds.infoTextColor));
        layout.addView(sizeLabel, new LinearLayout.LayoutParams(-2, -2));

        // Links the two fields through the auto ratio while the checkbox is checked and keeps
        // sizeLabel updated against maxPixels.
        new AspectRatioLinker(autoW, autoH, maxPixels)
                .bindLinkedFields(widthEdit, heightEdit, keepAspectBox, sizeLabel);

        OptionDialogBuilder dialog = new OptionDialogBuilder(this);
        dialog.setTitle(ResourceUtils.getString(this, 152));
        dialog.setButtonText(1, ResourceUtils.getString(this, 51));
        dialog.setButtonText(0, ResourceUtils.getString(this, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                // Button 0 is the one labelled with string 53.
                if (which == 0) {
                    // An empty or non-numeric field becomes 0.
                    int w = ViewUtils.getIntOrDefault(widthEdit, 0);
                    int h = ViewUtils.getIntOrDefault(heightEdit, 0);
                    // When updateSizeLabel rejects the size (false), the dialog stays open so the
                    // user can correct it.
                    if (!AspectRatioLinker.updateSizeLabel(sizeLabel, w, h, maxPixels)) {
                        return;
                    }
                    keepAspect = keepAspectBox.isChecked();
                    resizeCanvas(w, h);
                }
                // Dismisses for the other button, or after a valid size has been applied.
                builder.dismissDialog();
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    // -----------------------------------------------------------------------
    // Button state / confirm dialog
    // -----------------------------------------------------------------------

    private void updateButtons() {
        // Resize needs only a loaded document, while colour and save also need a bitmap; the open
        // button is never changed here.
        if (svgSource != null) {
            resizeButton.setEnabled(true);
            boolean hasBitmap = bitmapHolder.hasBitmap();
            colorSwatch.setEnabled(hasBitmap);
            saveButton.setEnabled(hasBitmap);
        } else {
            resizeButton.setEnabled(false);
            colorSwatch.setEnabled(false);
            saveButton.setEnabled(false);
        }
    }

    private void updateConfirmDialog() {
        // Back asks for confirmation only while a bitmap exists and AlertDialogs.shouldShowDialog
        // allows this tool's dialog.
        boolean shouldEnable = bitmapHolder.hasBitmap()
                && AlertDialogs.shouldShowDialog("Tool.SvgRasterizer");
        // The enabled state is changed only when it differs from the current one.
        if (shouldEnable != backCallback.isEnabled()) {
            backCallback.setEnabled(shouldEnable);
        }
    }
}
