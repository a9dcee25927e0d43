package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ads.AdBannerView;
import ads.InterstitialManager;
import app.activity2.RestoreParam;
import app.database.AppDatabase;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.dialog.FileChooser;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.storage.Template;
import compat.BundleUtil;
import image.ImageLoader;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.SuffixButton;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * The GIF frame extractor of the Tools screen: a picked GIF is split into its frames
 * (GifFrameExtractTask), which are shown in a grid and saved as images into a chosen folder, named
 * from a template with a numbered suffix (GifFrameSaveTask).
 */
public class ToolGifFrameActivity extends BaseActivity {
    private static final String PATH = "Tool.GifFrame";
    private static final int REQUEST_OPEN = 5060;
    private static final String overwriteKey =
            PATH + (StorageFileChecker.scopedStorageSupported ? ".Overwrite2" : ".Overwrite");
    private static final String defaultDirectory = StorageUtils.getExternalStoragePathWith("output");

    private final ArrayList<MediaItem> frames = new ArrayList<>();
    private Uri sourceUri;
    private String sourceName;
    private GridLayout frameGrid;
    private ImageLoader thumbLoader;
    private ImageButton saveButton;
    private AdBannerView bannerView;
    private InterstitialManager interstitialAd;
    private GifFrameExtractTask extractTask;
    private GifFrameSaveTask saveTask;
    private boolean parsed = false;

    @Override
    protected boolean isRestoreSupported() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup layout = getContentLayout();
        getAppBar().bindTitle(ResourceUtils.getString(this, 296));

        int thumbSize = ResourceUtils.dpToPx(this, 96);
        thumbLoader = new ImageLoader(this, thumbSize, thumbSize);

        ScrollView scrollView = new ScrollView(this);
        frameGrid = new GridLayout(this);
        frameGrid.setColumnCount(Math.max(1, DeviceInfo.getScreenWidthPx(this) / (thumbSize + ResourceUtils.dpToPx(this, 8))));
        scrollView.addView(frameGrid);
        layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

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
                ImagePicker.launchOpenableDocument(ToolGifFrameActivity.this, REQUEST_OPEN, "image/gif", false, PATH);
            }
        });
        buttonRow.addView(openButton, rowLp);

        saveButton = ViewUtils.createImageButton(this);
        saveButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_save));
        saveButton.setEnabled(false);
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
            interstitialAd = new InterstitialManager(this, 2, ResourceUtils.getString(this, 296), null, true);
            interstitialAd.registerCallbacks();
            interstitialAd.registerBackCallback();
        }
    }

    /**
     * Extracts the frames of the GIF at uri, replacing the frames shown.
     */
    void openGif(final Uri uri) {
        if (Lifecycle.isBlocked(this, uri)) {
            return;
        }
        cancelTasks();
        sourceUri = uri;
        sourceName = StorageUtils.getDisplayName(this, uri);
        frames.clear();
        frameGrid.removeAllViews();
        updateButtons();

        final BusyDialogController busy = new BusyDialogController(this);
        busy.show();
        extractTask = new GifFrameExtractTask(this, new MediaItem(uri.toString(), uri, 0),
                new GifFrameExtractTask.GifFrameListener() {
                    @Override
                    public void setProgressVisible(String title, String message, boolean cancelled) {
                        busy.dismiss();
                        extractTask = null;
                        updateButtons();
                        if (title != null && !cancelled) {
                            ErrorReporter.showErrorText(ToolGifFrameActivity.this,
                                    message != null ? title + "\n\n" + message : title);
                        }
                    }

                    @Override
                    public void onFrameReady(int frameIndex, MediaItem frame) {
                        // A null frame comes with an error, reported when the task ends.
                        if (frame != null) {
                            addFrame(frame);
                        }
                    }
                });
        extractTask.execute();
    }

    private void addFrame(MediaItem frame) {
        frames.add(frame);
        int thumbSize = ResourceUtils.dpToPx(this, 96);
        int margin = ResourceUtils.dpToPx(this, 4);
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.addView(image, new LinearLayout.LayoutParams(thumbSize, thumbSize));
        TextView label = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER);
        // Frame files are named by their index; the shown number starts at 1.
        label.setText("#" + frames.size());
        cell.addView(label);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.setMargins(margin, margin, margin, margin);
        frameGrid.addView(cell, lp);
        thumbLoader.load(frame.path, image);
        updateButtons();
    }

    private void updateButtons() {
        saveButton.setEnabled(!frames.isEmpty() && extractTask == null);
    }

    /**
     * The output dialog: folder, file name template with a numbered suffix, and overwrite, all
     * starting from the stored values.
     */
    void showOutputDialog() {
        final Context context = this;
        final String[] directory = { AppDatabase.getInstance().getString(PATH + ".Directory", defaultDirectory) };
        String template = AppDatabase.getInstance().getString(PATH + ".Filename", "{#name#}");
        boolean overwrite = AppDatabase.getInstance().getBoolean(overwriteKey, false);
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

        TextView directoryLabel = ViewUtils.createPaddedTextView(context);
        directoryLabel.setText(ResourceUtils.getString(context, 396));
        container.addView(directoryLabel);

        final Button directoryButton = ViewUtils.createAppCompatWidget(context);
        directoryButton.setSingleLine(false);
        directoryButton.setText(StorageHelper.getDisplayPath(context, directory[0]));
        directoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileChooser.pickFile(ToolGifFrameActivity.this, 8000, directory[0], new FileChooser.ResultCallback() {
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
        final SuffixButton.FormatItem suffixItem = new SuffixButton.FormatItem("_", 0, new SuffixButton.NumericFormat());
        suffixButton.bind(new SuffixButton.FormatItem[] { suffixItem }, PATH + ".Suffix");
        nameRow.addView(suffixButton);

        final CheckBox overwriteCheck = ViewUtils.createCenteredWidget(context);
        overwriteCheck.setText(ResourceUtils.getString(context, 398));
        overwriteCheck.setChecked(overwrite);
        container.addView(overwriteCheck);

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
                runSaveTask(dir, fileTemplate, suffixItem, overwriteCheck.isChecked());
            }
        });
        dialog.setShowListener(new OptionDialogBuilder.OnShowListener() {
            @Override
            public void onShow(OptionDialogBuilder d) {
                AppDatabase.getInstance().putString(PATH + ".Directory", directory[0].trim());
                AppDatabase.getInstance().putString(PATH + ".Filename", nameText.getText().toString().trim());
                AppDatabase.getInstance().putBoolean(overwriteKey, overwriteCheck.isChecked());
            }
        });
        dialog.setCustomView(scrollView);
        dialog.setSizePercent(460, 0);
        dialog.show();
    }

    private void showInvalid(int nameId) {
        Template message = new Template(ResourceUtils.getString(this, 261));
        message.putValue("name", ResourceUtils.getString(this, nameId));
        ErrorReporter.showErrorText(this, message.render());
    }

    /**
     * Saves every frame with a progress log; the dialog can be closed once the task ends.
     */
    private void runSaveTask(final String directory, final String fileTemplate,
            final SuffixButton.FormatItem suffixItem, final boolean overwrite) {
        final StorageFileChecker checker = new StorageFileChecker();
        if (StorageFileChecker.scopedStorageSupported && overwrite && StorageHelper.isContentUri(directory)) {
            // The folder's documents are indexed first, so existing names are overwritten.
            final LException[] error = new LException[1];
            BusyDialogController busy = new BusyDialogController(this);
            busy.setDismissCallback(new BusyDialogController.DismissCallback() {
                @Override
                public void onDismissed(BusyDialogController controller) {
                    if (error[0] != null) {
                        StorageFileChecker.reportFindError(ToolGifFrameActivity.this, 37, error[0]);
                    } else {
                        startSaveTask(directory, fileTemplate, suffixItem, overwrite, checker);
                    }
                }
            });
            busy.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        checker.load(ToolGifFrameActivity.this, directory);
                    } catch (Exception e) {
                        error[0] = LException.wrap(e);
                    }
                }
            });
        } else {
            startSaveTask(directory, fileTemplate, suffixItem, overwrite, checker);
        }
    }

    private void startSaveTask(String directory, String fileTemplate, SuffixButton.FormatItem suffixItem,
            boolean overwrite, StorageFileChecker checker) {
        final ProgressLogView progressView = new ProgressLogView(this);
        progressView.setOnErrorHelpClickListener(new ProgressLogView.HelpClickListener() {
            @Override
            public void onHelpClick(String id) {
                AppLinks2.openFaq(ToolGifFrameActivity.this, id);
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
                DeviceInfo.setKeepScreenOn(ToolGifFrameActivity.this, false);
            }
        });
        dialog.setButtonEnabled(1, true);
        dialog.setButtonEnabled(0, false);
        dialog.setCustomView(progressView);
        dialog.setMaxSize(90, 90);
        dialog.show();

        saveTask = new GifFrameSaveTask(this, sourceName != null ? sourceName : "frame",
                new ArrayList<>(frames), directory, fileTemplate, suffixItem, overwrite, checker,
                new GifFrameSaveTask.FrameSaveCallback() {
                    @Override
                    public void onProgress(int progress, CharSequence status) {
                        progressView.appendText(status);
                        if (progress >= 0) {
                            progressView.setProgress(progress);
                        }
                    }

                    @Override
                    public void onRunStateChanged(boolean hasError, String firstOutput, boolean cancelled) {
                        progressView.setErrorId(firstOutput);
                        progressView.showErrorState(!hasError && !cancelled);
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

    private void cancelTasks() {
        cancelSave();
        if (extractTask != null) {
            extractTask.cancel();
            extractTask = null;
        }
    }

    private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
        Uri uri = ImagePicker.pickUriResultWithTag(REQUEST_OPEN, requestCode, resultCode, data, PATH);
        if (uri != null) {
            openGif(uri);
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

    // Runs once: a pending pick result, or else the GIF that was open.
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
                openGif(uri);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAppReady()) {
            parseIntent();
        }
        thumbLoader.resume();
        bannerView.resumeBanner();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uri", sourceUri);
    }

    @Override
    protected void onPause() {
        thumbLoader.pause();
        bannerView.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelTasks();
        thumbLoader.release();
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
