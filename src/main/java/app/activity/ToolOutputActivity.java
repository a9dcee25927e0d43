/*
 * Builds the shared tool screen in onCreate: the subclass's content, then a row of the open
 * button, the subclass's buttons and the save button, then a banner. An interstitial is added only
 * when the activity is launched with the tool flag. A picked file reaches the subclass's open
 * either through onActivityResult or, after a restore, through parseIntent on the first ready
 * resume. The save button calls the subclass, which builds OutputOptions; its dialog checks the
 * folder, template and overwrite values and stores them under path-prefixed keys. runSaveTask may
 * index a content folder first, then startSaveTask shows a SaveProgress log and runs the
 * listener's task, held in saveTask until cancelSave.
 */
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
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import app.storage.BackgroundTask;
import app.storage.Template;
import compat.BundleUtil;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.SuffixButton;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * What the GIF frame and PDF capture tools share: a file of the tool's type is picked (and opened
 * again after a restore), the button row runs from the open button to the save button above a
 * banner, and the save button's output dialog takes a folder, a file name template with a
 * numbered suffix and overwrite (stored under the tool's path) before the tool's save task runs
 * with a progress log.
 */
abstract class ToolOutputActivity extends BaseActivity {
    /**
     * Used when no folder is stored, and when a stored content-uri folder can't be used because
     * AppSettings.isSafEnabled is false.
     */
    private static final String defaultDirectory = StorageUtils.getExternalStoragePathWith("output");

    private final String path;
    private final int requestOpen;
    private final String mimeType;
    private final int titleId;
    /**
     * The key differs when scoped storage is supported, so the two storage modes keep separate
     * overwrite choices.
     */
    private final String overwriteKey;
    /**
     * Package-visible so subclasses can enable it once they have something to save.
     */
    ImageButton saveButton;
    private AdBannerView bannerView;
    private InterstitialManager interstitialAd;
    /**
     * Holds the running save task so that cancelSave, called from the progress dialog and from
     * subclasses, can stop it.
     */
    private BackgroundTask saveTask;
    /**
     * Makes parseIntent act once per activity instance, even though onResume calls it every time.
     */
    private boolean parsed = false;

    ToolOutputActivity(String path, int requestOpen, String mimeType, int titleId) {
        this.path = path;
        this.requestOpen = requestOpen;
        this.mimeType = mimeType;
        this.titleId = titleId;
        overwriteKey = path + (StorageFileChecker.scopedStorageSupported ? ".Overwrite2" : ".Overwrite");
    }

    /** Adds the tool's own views above the button row. */
    abstract void addContent(ViewGroup layout);

    /** Adds the tool's buttons between the open and the save button. */
    void addButtons(LinearLayout buttonRow, LinearLayout.LayoutParams rowLp) {
    }

    /** Opens the file picked, or the one that was open before a restore. */
    abstract void open(Uri uri);

    /** The file open now, kept over a restore. */
    abstract Uri getOpenUri();

    /**
     * Called from the save button; subclasses build OutputOptions, add its rows and show it with
     * their own listener.
     */
    abstract void showOutputDialog();

    @Override
    protected boolean isRestoreSupported() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup layout = getContentLayout();
        getAppBar().bindTitle(ResourceUtils.getString(this, titleId));
        // The tool's views are added first, so they sit above the button row.
        addContent(layout);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(buttonRow);
        // Width 0 with weight 1 shares the row equally among all buttons.
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        ImageButton openButton = ViewUtils.createImageButton(this);
        openButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_open));
        ViewUtils.setTooltip(openButton, ResourceUtils.getString(this, 211));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick is tagged with path; handlePickResult passes the same path, so only
                // this tool's result is accepted.
                ImagePicker.launchOpenableDocument(ToolOutputActivity.this, requestOpen, mimeType, false, path);
            }
        });
        buttonRow.addView(openButton, rowLp);
        addButtons(buttonRow, rowLp);

        saveButton = ViewUtils.createImageButton(this);
        saveButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_save));
        // Stays off until the subclass enables it.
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
        // Without the FROM_TOOL_ACTIVITY extra, interstitialAd stays null.
        if (launchIntent != null && launchIntent.getBooleanExtra("FROM_TOOL_ACTIVITY", false)) {
            interstitialAd = new InterstitialManager(this, 2, ResourceUtils.getString(this, titleId), null, true);
            interstitialAd.registerCallbacks();
            interstitialAd.registerBackCallback();
        }
    }

    /** The tool's part of the output dialog. */
    abstract static class OutputListener {
        /** Checks the tool's own values, before the folder and the name; false keeps the dialog open. */
        boolean check() {
            // By default nothing of the tool's own blocks saving.
            return true;
        }

        /** Stores the tool's own values with the folder, the name and overwrite. */
        void store() {
        }

        /** The save task for the values taken; it reports to progress. */
        abstract BackgroundTask createSaveTask(OutputOptions options, StorageFileChecker checker, SaveProgress progress);
    }

    /**
     * The output dialog's folder, file name template with a numbered suffix, and overwrite, all
     * starting from the stored values.
     */
    final class OutputOptions {
        final ScrollView scrollView;
        final LinearLayout container;
        final LinearLayout.LayoutParams lp;
        /**
         * A one-element array, so the chooser callback can replace the folder; getDirectory and
         * the dismiss listener read it back.
         */
        private final String[] directory = { AppDatabase.getInstance().getString(path + ".Directory", defaultDirectory) };
        private Button directoryButton;
        private EditText nameText;
        SuffixButton.FormatItem suffixItem;
        private CheckBox overwriteCheck;

        OutputOptions() {
            // A stored content-uri folder falls back to the default while AppSettings.isSafEnabled
            // is false.
            if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(directory[0])) {
                directory[0] = defaultDirectory;
            }
            scrollView = new ScrollView(ToolOutputActivity.this);
            container = new LinearLayout(ToolOutputActivity.this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setFocusableInTouchMode(true);
            scrollView.addView(container);
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // An 8 dp gap below every row added with lp.
            lp.bottomMargin = ResourceUtils.dpToPx(ToolOutputActivity.this, 8);
        }

        String getDirectory() {
            return directory[0];
        }

        String getFileTemplate() {
            // Trimmed, so a name of only spaces counts as empty in show's check.
            return nameText.getText().toString().trim();
        }

        boolean isOverwrite() {
            return overwriteCheck.isChecked();
        }

        /** Adds the folder, name and overwrite rows; the suffix numbers from suffixStart. */
        void addRows(int suffixStart) {
            // Must run before show, getFileTemplate or isOverwrite, since nameText and
            // overwriteCheck stay null until here.
            final Context context = ToolOutputActivity.this;
            TextView directoryLabel = ViewUtils.createPaddedTextView(context);
            directoryLabel.setText(ResourceUtils.getString(context, 396));
            container.addView(directoryLabel);

            directoryButton = ViewUtils.createAppCompatWidget(context);
            directoryButton.setSingleLine(false);
            directoryButton.setText(StorageHelper.getDisplayPath(context, directory[0]));
            directoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a result, both the stored folder and the button's text are updated, so
                    // the check in show and the stored value use the new folder.
                    FileChooser.pickFile(ToolOutputActivity.this, 8000, directory[0], new FileChooser.ResultCallback() {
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
            nameText = nameLayout.getEditText();
            Objects.requireNonNull(nameText);
            nameText.setInputType(InputType.TYPE_CLASS_TEXT);
            ViewUtils.setImeAction(nameText, EditorInfo.IME_ACTION_DONE);
            nameText.setSingleLine(true);
            // Falls back to the {#name#} template when no name is stored under this tool's path.
            nameText.setText(AppDatabase.getInstance().getString(path + ".Filename", "{#name#}"));

            SuffixButton suffixButton = new SuffixButton(context);
            // The suffix can't be turned off, so every output name gets a number: one numeric item
            // with an underscore separator, starting at suffixStart, whose choice bind stores
            // under path + ".Suffix".
            suffixButton.setTurnOffEnabled(false);
            suffixButton.setUseFormatNameForButtonText(true);
            suffixItem = new SuffixButton.FormatItem("_", suffixStart, new SuffixButton.NumericFormat());
            suffixButton.bind(new SuffixButton.FormatItem[] { suffixItem }, path + ".Suffix");
            nameRow.addView(suffixButton);

            overwriteCheck = ViewUtils.createCenteredWidget(context);
            overwriteCheck.setText(ResourceUtils.getString(context, 398));
            overwriteCheck.setChecked(AppDatabase.getInstance().getBoolean(overwriteKey, false));
            container.addView(overwriteCheck);
        }

        /**
         * Shows the dialog. Its save button takes the values the listener and then the folder and
         * the name check, and runs the listener's save task; the values are stored as the dialog
         * goes.
         */
        void show(final OutputListener listener) {
            final Context context = ToolOutputActivity.this;
            OptionDialogBuilder dialog = new OptionDialogBuilder(context);
            dialog.setButtonText(1, ResourceUtils.getString(context, 51));
            dialog.setButtonText(0, ResourceUtils.getString(context, 382));
            dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                @Override
                public void onClick(OptionDialogBuilder d, int which) {
                    // Button 0 saves; any other button only closes the dialog, and the dismiss
                    // listener still stores the values.
                    if (which != 0) {
                        d.dismissDialog();
                        return;
                    }
                    // Checks run in order: the listener's own values, folder support, folder write
                    // access, then a non-empty name; each failure returns and leaves the dialog
                    // open.
                    if (!listener.check()) {
                        return;
                    }
                    String dir = directory[0];
                    if (!StorageHelper.isSupportedPath(dir)) {
                        showInvalid(396);
                        return;
                    }
                    if (!StorageHelper.isPathWritable(context, dir, true)) {
                        // The permission error is anchored on the folder button.
                        StorageHelper.showPermissionError(context, dir, directoryButton);
                        return;
                    }
                    if (getFileTemplate().length() <= 0) {
                        showInvalid(397);
                        return;
                    }
                    // Dismissing first also fires the dismiss listener, which stores the values
                    // taken.
                    d.dismissDialog();
                    runSaveTask(OutputOptions.this, listener);
                }
            });
            dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
                @Override
                public void onDismiss(OptionDialogBuilder d) {
                    // Runs on every close, whether saved or cancelled, so edits are kept even when
                    // nothing is saved.
                    AppDatabase.getInstance().putString(path + ".Directory", directory[0].trim());
                    AppDatabase.getInstance().putString(path + ".Filename", getFileTemplate());
                    AppDatabase.getInstance().putBoolean(overwriteKey, overwriteCheck.isChecked());
                    listener.store();
                }
            });
            dialog.setCustomView(scrollView);
            dialog.setSizePercent(460, 0);
            dialog.show();
        }
    }

    void showInvalid(int nameId) {
        // The message template gets its name value from the field's own label string, e.g.
        // showInvalid(396) uses the same string as the folder row's label.
        Template message = new Template(ResourceUtils.getString(this, 261));
        message.putValue("name", ResourceUtils.getString(this, nameId));
        ErrorReporter.showErrorText(this, message.render());
    }

    /**
     * Runs the save task; where existing names are overwritten in a content folder, the folder's
     * documents are indexed first.
     */
    private void runSaveTask(final OutputOptions options, final OutputListener listener) {
        final StorageFileChecker checker = new StorageFileChecker();
        final String directory = options.getDirectory();
        // Indexing happens only with scoped storage, overwrite on and a content-uri folder;
        // otherwise the checker starts empty.
        if (StorageFileChecker.scopedStorageSupported && options.isOverwrite() && StorageHelper.isContentUri(directory)) {
            // One element, so the background run can hand its error to the dismiss callback.
            final LException[] error = new LException[1];
            BusyDialogController busy = new BusyDialogController(this);
            busy.setDismissCallback(new BusyDialogController.DismissCallback() {
                @Override
                public void onDismissed(BusyDialogController controller) {
                    // Runs after the background indexing ends: an error is reported and no save
                    // starts, otherwise the save begins with the loaded checker.
                    if (error[0] != null) {
                        StorageFileChecker.reportFindError(ToolOutputActivity.this, 37, error[0]);
                    } else {
                        startSaveTask(options, listener, checker);
                    }
                }
            });
            busy.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        checker.load(ToolOutputActivity.this, directory);
                    } catch (Exception e) {
                        // Any exception from loading is wrapped and kept for the dismiss callback.
                        error[0] = LException.wrap(e);
                    }
                }
            });
        } else {
            startSaveTask(options, listener, checker);
        }
    }

    /** The save task's progress log; the dialog can be closed once the task ends. */
    final class SaveProgress {
        final ProgressLogView progressView = new ProgressLogView(ToolOutputActivity.this);
        final OptionDialogBuilder dialog = new OptionDialogBuilder(ToolOutputActivity.this);

        void onProgress(int progress, CharSequence status) {
            progressView.appendText(status);
            // A negative progress only appends the status and leaves the bar where it was.
            if (progress >= 0) {
                progressView.setProgress(progress);
            }
        }

        void onEnd(String errorId, boolean ok) {
            progressView.setErrorId(errorId);
            progressView.showErrorState(ok);
            // Reverses startSaveTask's setup: button 1 (cancel while running) is turned off,
            // button 0 (close) is turned on, and the dialog becomes cancelable.
            dialog.setButtonEnabled(1, false);
            dialog.setButtonEnabled(0, true);
            dialog.setCancelable(true);
        }
    }

    private void startSaveTask(OutputOptions options, OutputListener listener, StorageFileChecker checker) {
        SaveProgress progress = new SaveProgress();
        progress.progressView.setOnErrorHelpClickListener(new ProgressLogView.HelpClickListener() {
            @Override
            public void onHelpClick(String id) {
                AppLinks2.openFaq(ToolOutputActivity.this, id);
            }
        });
        OptionDialogBuilder dialog = progress.dialog;
        dialog.setButtonText(1, ResourceUtils.getString(this, 51));
        dialog.setButtonText(0, ResourceUtils.getString(this, 48));
        // The dialog can't be cancelled while the task runs; only button 1 stops it, and button 0
        // stays off until onEnd.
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
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder d) {
                // Any close cancels the task through cancelSave and turns keep-screen-on off
                // again.
                cancelSave();
                DeviceInfo.setKeepScreenOn(ToolOutputActivity.this, false);
            }
        });
        dialog.setButtonEnabled(1, true);
        dialog.setButtonEnabled(0, false);
        dialog.setCustomView(progress.progressView);
        dialog.setMaxSize(90, 90);
        dialog.show();

        // The task is created after the dialog is shown, so its first progress already has a
        // visible log.
        saveTask = listener.createSaveTask(options, checker, progress);
        saveTask.execute();
        // The screen stays on while saving, until the dismiss listener turns it off.
        DeviceInfo.setKeepScreenOn(this, true);
    }

    void cancelSave() {
        if (saveTask != null) {
            saveTask.cancel();
            // Cleared so that repeated calls do nothing.
            saveTask = null;
        }
    }

    private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
        // Returns null unless the result matches requestOpen and the path tag and carries a uri.
        Uri uri = ImagePicker.pickUriResultWithTag(requestOpen, requestCode, resultCode, data, path);
        if (uri != null) {
            open(uri);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When consumeRestoreFlag returns true, the result is not handled here.
        if (consumeRestoreFlag()) {
            return;
        }
        handlePickResult(requestCode, resultCode, data);
    }

    // Runs once: a pending pick result, or else the file that was open.
    private void parseIntent() {
        if (parsed) {
            return;
        }
        parsed = true;
        RestoreParam rp = getRestoreParam();
        if (rp != null) {
            // A pending pick result takes priority over the saved uri: a picker that returns after
            // a restore opens the new file, not the old one.
            if (rp.hasResult && handlePickResult(rp.requestCode, rp.resultCode, rp.data)) {
                return;
            }
            // Reads the key written in onSaveInstanceState.
            Uri uri = BundleUtil.getParcelable(rp.savedState, "uri", Uri.class);
            if (uri != null) {
                open(uri);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Parsing waits until isAppReady; the banner is resumed in either case.
        if (isAppReady()) {
            parseIntent();
        }
        bannerView.resumeBanner();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is saved when nothing is open, so parseIntent then opens nothing.
        outState.putParcelable("uri", getOpenUri());
    }

    @Override
    protected void onPause() {
        // The banner is paused before the base class pauses.
        bannerView.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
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
