package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Objects;

import ads.AdBannerView;
import ads.InterstitialManager;
import app.activity2.RestoreParam;
import app.database.AppDatabase;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.dialog.FileChooser;
import app.dialog.ImageBackgroundOptionView;
import app.dialog.ImageFormatSpinner;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.pdf.Settings2;
import app.storage.Template;
import compat.BundleUtil;
import lib.exception.LException;
import lib.exception.LInvalidCredentialsException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.PdfDocumentRenderer;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.SuffixButton;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * The PDF capture of the Tools screen: a picked PDF is shown page by page (PdfDocumentRenderer),
 * and a range of its pages is saved as images of the chosen format into a folder, named from a
 * template with the page number as suffix (PdfCaptureSaveTask). A locked PDF asks for its
 * password.
 */
public class ToolPdfCaptureActivity extends BaseActivity implements PdfDocumentRenderer.RenderListener {
    private static final String PATH = "Tool.PdfCapture";
    private static final int REQUEST_OPEN = 5070;
    private static final String overwriteKey =
            PATH + (StorageFileChecker.scopedStorageSupported ? ".Overwrite2" : ".Overwrite");
    private static final String defaultDirectory = StorageUtils.getExternalStoragePathWith("output");

    private PdfDocumentRenderer document;
    private BitmapHolder pageHolder;
    private ImageView pageView;
    private TextView pageText;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton saveButton;
    private AdBannerView bannerView;
    private InterstitialManager interstitialAd;
    private PdfCaptureSaveTask saveTask;
    private boolean parsed = false;

    @Override
    protected boolean isRestoreSupported() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup layout = getContentLayout();
        getAppBar().bindTitle(ResourceUtils.getString(this, 305));

        pageHolder = new BitmapHolder(this);
        document = new PdfDocumentRenderer(this, MemoryUtil.getMaxPixels(this), this);

        pageView = new ImageView(this);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        pageText = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER_HORIZONTAL);
        layout.addView(pageText);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(buttonRow);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        ImageButton openButton = ViewUtils.createImageButton(this);
        openButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_open));
        ViewUtils.setTooltip(openButton, ResourceUtils.getString(this, 211));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePicker.launchOpenableDocument(ToolPdfCaptureActivity.this, REQUEST_OPEN, "application/pdf", false, PATH);
            }
        });
        buttonRow.addView(openButton, rowLp);

        prevButton = ViewUtils.createImageButton(this);
        prevButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_arrow_left));
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(document.getPageIndex() - 1);
            }
        });
        buttonRow.addView(prevButton, rowLp);

        nextButton = ViewUtils.createImageButton(this);
        nextButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_arrow_right));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(document.getPageIndex() + 1);
            }
        });
        buttonRow.addView(nextButton, rowLp);

        saveButton = ViewUtils.createImageButton(this);
        saveButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_save));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOutputDialog();
            }
        });
        buttonRow.addView(saveButton, rowLp);

        bannerView = new AdBannerView(this);
        layout.addView(bannerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        attachBanner(bannerView);

        Intent launchIntent = getIntent();
        if (launchIntent != null && launchIntent.getBooleanExtra("FROM_TOOL_ACTIVITY", false)) {
            interstitialAd = new InterstitialManager(this, 2, ResourceUtils.getString(this, 305), null, true);
            interstitialAd.registerCallbacks();
            interstitialAd.registerBackCallback();
        }
        updateButtons();
    }

    /**
     * Opens the PDF at uri (password null for an unlocked one) and shows its first page.
     */
    void openPdf(Uri uri, String password) {
        if (Lifecycle.isBlocked(this, uri)) {
            return;
        }
        cancelSave();
        pageView.setImageBitmap(null);
        document.open(uri, pageHolder, password);
    }

    private void showPage(int index) {
        if (document.isValidPage(index)) {
            document.renderPage(index, pageHolder, new Runnable() {
                @Override
                public void run() {
                    pageView.setImageBitmap(null);
                }
            });
        }
    }

    @Override
    public void onOpenFailed(final Uri uri, Throwable err) {
        if (err == null) {
            return;
        }
        if (err instanceof LInvalidCredentialsException) {
            showPasswordDialog(uri);
            return;
        }
        ErrorReporter.showErrorWithException(this, 44, LException.wrap(err), true);
        updateButtons();
    }

    @Override
    public void onPageRendered(PdfDocumentRenderer.PageInfo pageInfo, LException err) {
        if (err != null) {
            ErrorReporter.showErrorWithException(this, 44, err, true);
        }
        pageView.setImageBitmap(pageHolder.getBitmap());
        updateButtons();
    }

    private void updateButtons() {
        boolean ready = document.isReady();
        int index = document.getPageIndex();
        prevButton.setEnabled(ready && index > 0);
        nextButton.setEnabled(ready && index + 1 < document.getPageCount());
        saveButton.setEnabled(ready);
        pageText.setText(ready ? (index + 1) + " / " + document.getPageCount() : "");
    }

    private void showPasswordDialog(final Uri uri) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        TextView message = ViewUtils.createPaddedTextView(this);
        message.setText(ResourceUtils.getString(this, 308));
        container.addView(message);
        TextInputLayout passwordLayout = ViewUtils.createTextInputLayout(this);
        passwordLayout.setHint(ResourceUtils.getString(this, 83));
        container.addView(passwordLayout);
        final EditText passwordText = passwordLayout.getEditText();
        Objects.requireNonNull(passwordText);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setSingleLine(true);

        OptionDialogBuilder dialog = new OptionDialogBuilder(this);
        dialog.setButtonText(1, ResourceUtils.getString(this, 51));
        dialog.setButtonText(0, ResourceUtils.getString(this, 48));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder d, int which) {
                d.dismissDialog();
                if (which == 0) {
                    openPdf(uri, passwordText.getText().toString());
                }
            }
        });
        dialog.setCustomView(container);
        dialog.show();
    }

    /**
     * The output dialog: the page range, folder, file name template with the page number as
     * suffix, overwrite, image format, quality and background, starting from the stored values.
     */
    void showOutputDialog() {
        if (!document.isReady()) {
            return;
        }
        final Context context = this;
        final String[] directory = { AppDatabase.getInstance().getString(PATH + ".Directory", defaultDirectory) };
        String template = AppDatabase.getInstance().getString(PATH + ".Filename", "{#name#}");
        boolean overwrite = AppDatabase.getInstance().getBoolean(overwriteKey, false);
        LBitmapCodec.ImageFormat format = LBitmapCodec.formatFromName(AppDatabase.getInstance().getString(
                PATH + ".Format", LBitmapCodec.constantName(LBitmapCodec.ImageFormat.JPEG)));
        int quality = AppDatabase.getInstance().getInt(PATH + ".Quality", 95);
        if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(directory[0])) {
            directory[0] = defaultDirectory;
        }

        ScrollView scrollView = new ScrollView(context);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setFocusableInTouchMode(true);
        scrollView.addView(container);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = ResourceUtils.dpToPx(context, 8);

        // Page range, 1-based as shown.
        LinearLayout rangeRow = new LinearLayout(context);
        rangeRow.setOrientation(LinearLayout.HORIZONTAL);
        rangeRow.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(rangeRow, lp);
        final EditText firstText = addNumberField(rangeRow, ResourceUtils.getString(context, 165), 1);
        TextView dash = ViewUtils.createStartAlignedTextView(context);
        dash.setText(" - ");
        rangeRow.addView(dash);
        final EditText lastText = addNumberField(rangeRow, ResourceUtils.getString(context, 165), document.getPageCount());

        TextView directoryLabel = ViewUtils.createPaddedTextView(context);
        directoryLabel.setText(ResourceUtils.getString(context, 396));
        container.addView(directoryLabel);

        final Button directoryButton = ViewUtils.createAppCompatWidget(context);
        directoryButton.setSingleLine(false);
        directoryButton.setText(StorageHelper.getDisplayPath(context, directory[0]));
        directoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileChooser.pickFile(ToolPdfCaptureActivity.this, 8000, directory[0], new FileChooser.ResultCallback() {
                    @Override
                    public void onResult(String path) {
                        directory[0] = path;
                        directoryButton.setText(StorageHelper.getDisplayPath(context, path));
                    }
                });
            }
        });
        container.addView(directoryButton, lp);

        LinearLayout nameRow = new LinearLayout(context);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(nameRow, lp);
        TextInputLayout nameLayout = ViewUtils.createTextInputLayout(context);
        nameLayout.setHint(ResourceUtils.getString(context, 397));
        nameRow.addView(nameLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final EditText nameText = nameLayout.getEditText();
        Objects.requireNonNull(nameText);
        nameText.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(nameText, EditorInfo.IME_ACTION_DONE);
        nameText.setSingleLine(true);
        nameText.setText(template);

        SuffixButton suffixButton = new SuffixButton(context);
        suffixButton.setTurnOffEnabled(false);
        suffixButton.setUseFormatNameForButtonText(true);
        final SuffixButton.FormatItem suffixItem = new SuffixButton.FormatItem("_", 1, new SuffixButton.NumericFormat());
        suffixButton.bind(new SuffixButton.FormatItem[] { suffixItem }, PATH + ".Suffix");
        nameRow.addView(suffixButton);

        final CheckBox overwriteCheck = ViewUtils.createCenteredWidget(context);
        overwriteCheck.setText(ResourceUtils.getString(context, 398));
        overwriteCheck.setChecked(overwrite);
        container.addView(overwriteCheck);

        final ImageFormatSpinner formatSpinner = new ImageFormatSpinner(context, format);
        container.addView(formatSpinner, lp);
        final Settings2 settings = new Settings2();
        final QualityControlView qualityView = new QualityControlView(context, format, false, true, settings);
        qualityView.setQuality(quality);
        container.addView(qualityView, lp);
        final ImageBackgroundOptionView backgroundView = new ImageBackgroundOptionView(context, format, settings);
        container.addView(backgroundView, lp);
        formatSpinner.setOnFormatChangedListener(new ImageFormatSpinner.OnFormatChangedListener() {
            @Override
            public void onFormatSelected(LBitmapCodec.ImageFormat f) {
                qualityView.setImageFormat(f);
                qualityView.setVisibility(LBitmapCodec.supportsQuality(f) ? View.VISIBLE : View.GONE);
                backgroundView.setImageFormat(f);
            }
        });
        formatSpinner.setFormat(format);

        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 382));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder d, int which) {
                if (which != 0) {
                    d.dismissDialog();
                    return;
                }
                int count = document.getPageCount();
                int first = ViewUtils.getIntOrDefault(firstText, 0);
                int last = ViewUtils.getIntOrDefault(lastText, 0);
                if (first < 1 || last < first || last > count) {
                    showInvalid(165);
                    return;
                }
                String dir = directory[0];
                if (!StorageHelper.isSupportedPath(dir)) {
                    showInvalid(396);
                    return;
                }
                if (!StorageHelper.isPathWritable(context, dir, true)) {
                    StorageHelper.showPermissionError(context, dir, directoryButton);
                    return;
                }
                String fileTemplate = nameText.getText().toString().trim();
                if (fileTemplate.length() <= 0) {
                    showInvalid(397);
                    return;
                }
                d.dismissDialog();
                LBitmapCodec.ImageFormat f = formatSpinner.getFormat();
                int q = LBitmapCodec.supportsQuality(f) ? qualityView.getQuality() : 100;
                runSaveTask(first - 1, last - 1, dir, fileTemplate, suffixItem, overwriteCheck.isChecked(),
                        f, q, backgroundView.getImageBackgroundColor(), settings);
            }
        });
        dialog.setShowListener(new OptionDialogBuilder.OnShowListener() {
            @Override
            public void onShow(OptionDialogBuilder d) {
                AppDatabase.getInstance().putString(PATH + ".Directory", directory[0].trim());
                AppDatabase.getInstance().putString(PATH + ".Filename", nameText.getText().toString().trim());
                AppDatabase.getInstance().putBoolean(overwriteKey, overwriteCheck.isChecked());
                AppDatabase.getInstance().putString(PATH + ".Format", LBitmapCodec.constantName(formatSpinner.getFormat()));
                if (LBitmapCodec.supportsQuality(formatSpinner.getFormat())) {
                    AppDatabase.getInstance().putInt(PATH + ".Quality", qualityView.getQuality());
                }
            }
        });
        dialog.setCustomView(scrollView);
        dialog.setSizePercent(460, 0);
        dialog.show();
    }

    private EditText addNumberField(LinearLayout row, String hint, int value) {
        TextInputLayout layout = ViewUtils.createTextInputLayout(this);
        layout.setHint(hint);
        row.addView(layout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        EditText text = layout.getEditText();
        Objects.requireNonNull(text);
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(text, EditorInfo.IME_ACTION_NEXT);
        text.setSingleLine(true);
        text.setText(String.valueOf(value));
        return text;
    }

    private void showInvalid(int nameId) {
        Template message = new Template(ResourceUtils.getString(this, 261));
        message.putValue("name", ResourceUtils.getString(this, nameId));
        ErrorReporter.showErrorText(this, message.render());
    }

    private void runSaveTask(final int first, final int last, final String directory, final String fileTemplate,
            final SuffixButton.FormatItem suffixItem, final boolean overwrite, final LBitmapCodec.ImageFormat format,
            final int quality, final int backgroundColor, final Settings2 settings) {
        final StorageFileChecker checker = new StorageFileChecker();
        if (StorageFileChecker.scopedStorageSupported && overwrite && StorageHelper.isContentUri(directory)) {
            // The folder's documents are indexed first, so existing names are overwritten.
            final LException[] error = new LException[1];
            BusyDialogController busy = new BusyDialogController(this);
            busy.setDismissCallback(new BusyDialogController.DismissCallback() {
                @Override
                public void onDismissed(BusyDialogController controller) {
                    if (error[0] != null) {
                        StorageFileChecker.reportFindError(ToolPdfCaptureActivity.this, 37, error[0]);
                    } else {
                        startSaveTask(first, last, directory, fileTemplate, suffixItem, overwrite, checker,
                                format, quality, backgroundColor, settings);
                    }
                }
            });
            busy.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        checker.load(ToolPdfCaptureActivity.this, directory);
                    } catch (Exception e) {
                        error[0] = LException.wrap(e);
                    }
                }
            });
        } else {
            startSaveTask(first, last, directory, fileTemplate, suffixItem, overwrite, checker,
                    format, quality, backgroundColor, settings);
        }
    }

    private void startSaveTask(int first, int last, String directory, String fileTemplate,
            SuffixButton.FormatItem suffixItem, boolean overwrite, StorageFileChecker checker,
            LBitmapCodec.ImageFormat format, int quality, int backgroundColor, Settings2 settings) {
        final ProgressLogView progressView = new ProgressLogView(this);
        progressView.setOnErrorHelpClickListener(new ProgressLogView.HelpClickListener() {
            @Override
            public void onHelpClick(String id) {
                AppLinks2.openFaq(ToolPdfCaptureActivity.this, id);
            }
        });
        final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
        dialog.setButtonText(1, ResourceUtils.getString(this, 51));
        dialog.setButtonText(0, ResourceUtils.getString(this, 48));
        dialog.setCancelable(false);
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder d, int which) {
                if (which == 1) {
                    cancelSave();
                } else {
                    d.dismissDialog();
                }
            }
        });
        dialog.setShowListener(new OptionDialogBuilder.OnShowListener() {
            @Override
            public void onShow(OptionDialogBuilder d) {
                cancelSave();
                DeviceInfo.setKeepScreenOn(ToolPdfCaptureActivity.this, false);
            }
        });
        dialog.setButtonEnabled(1, true);
        dialog.setButtonEnabled(0, false);
        dialog.setCustomView(progressView);
        dialog.setMaxSize(90, 90);
        dialog.show();

        saveTask = new PdfCaptureSaveTask(this, document, first, last, directory, fileTemplate, suffixItem,
                overwrite, checker, format, quality, backgroundColor, settings,
                new PdfCaptureSaveTask.ProgressListener() {
                    @Override
                    public void onProgress(int percent, CharSequence message) {
                        progressView.appendText(message);
                        if (percent >= 0) {
                            progressView.setProgress(percent);
                        }
                    }

                    @Override
                    public void onStateChanged(boolean hasErrors, String firstErrorTitle, boolean finished) {
                        progressView.setErrorId(firstErrorTitle);
                        progressView.showErrorState(!hasErrors && finished);
                        dialog.setButtonEnabled(1, false);
                        dialog.setButtonEnabled(0, true);
                        dialog.setCancelable(true);
                    }
                });
        saveTask.execute();
        DeviceInfo.setKeepScreenOn(this, true);
    }

    private void cancelSave() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
        Uri uri = ImagePicker.pickUriResultWithTag(REQUEST_OPEN, requestCode, resultCode, data, PATH);
        if (uri != null) {
            openPdf(uri, null);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (consumeRestoreFlag()) {
            return;
        }
        handlePickResult(requestCode, resultCode, data);
    }

    // Runs once: a pending pick result, or else the PDF that was open.
    private void parseIntent() {
        if (parsed) {
            return;
        }
        parsed = true;
        RestoreParam rp = getRestoreParam();
        if (rp != null) {
            if (rp.hasResult && handlePickResult(rp.requestCode, rp.resultCode, rp.data)) {
                return;
            }
            Uri uri = BundleUtil.getParcelable(rp.savedState, "uri", Uri.class);
            if (uri != null) {
                openPdf(uri, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAppReady()) {
            parseIntent();
        }
        bannerView.resumeBanner();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uri", document.getUri());
    }

    @Override
    protected void onPause() {
        bannerView.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelSave();
        document.close();
        pageView.setImageBitmap(null);
        pageHolder.release();
        bannerView.destroyBanner();
        super.onDestroy();
    }

    @Override
    public boolean isSupportedRequest(int id) {
        return ActivityHelper.isSupportedRequest(this, id);
    }

    @Override
    public List getRequiredPermissions() {
        return ActivityHelper.getRequiredPermissions(this);
    }
}
