/*
 * Zips every item in the picker list into one archive. The check button opens an options dialog
 * for compression level, comment charset, comment and, without storage access, a save path; the
 * separate listener classes reach private members through the static bridge methods. A plain path
 * starts ZipSaveTask directly. The storage-access route parks the options in pendingSaveParams,
 * keeps them across state saving, and resumes in onOtherResult when the create-document result
 * with code 6060 arrives. startZip shows a progress dialog tied to the task, and on completion
 * offers open and share on success or deletes the partial output otherwise.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import ads.InterstitialManager;
import app.provider.ProviderHelper;
import compat.BundleUtil;
import app.database.AppDatabase;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.dialog.FileChooser;
import app.dialog.StorageHelper;
import app.errno.Errno;
import app.file.DocumentUtil;
import app.file.FileUtil;
import app.intent.IntentHelper;
import lib.exception.LException;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ProgressLogView;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import res.DrawableIds;
import res.AttrIds;
import util.ResourceUtils;

public class ToolZipActivity extends MediaPickerActivity {
    /**
     * Fallback folder, used both when no save path is stored and when the stored one is a content
     * URI.
     */
    private static final String DEFAULT_SAVE_DIR = StorageUtils.getExternalStoragePathWith("output");

    private ImageButton actionButton;

    /**
     * The running zip job, or null; stopZipTask cancels it and clears the field, so calling stop
     * twice is harmless.
     */
    private ZipSaveTask zipTask;

    /**
     * Options waiting for the document picker's result: set before the picker starts, saved with
     * instance state, and consumed once in onOtherResult.
     */
    private SaveParams pendingSaveParams = null;

    /**
     * Parcelable carrier for the level, the comment and a third string; the fileName field holds
     * the charset as passed by SafRequestCallback and read back in onOtherResult.
     */
    static class SaveParams implements Parcelable {
        public int level;
        public String comment;
        public String fileName;

        public SaveParams(int level, String comment, String fileName) {
            this.level = level;
            this.comment = comment;
            this.fileName = fileName;
        }

        /**
         * Reads in the same order writeToParcel writes, int then two strings; changing one order
         * without the other would swap comment and the third field.
         */
        protected SaveParams(Parcel in) {
            this.level = in.readInt();
            this.comment = in.readString();
            this.fileName = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            dst.writeInt(this.level);
            dst.writeString(this.comment);
            dst.writeString(this.fileName);
        }

        public static final Creator<SaveParams> CREATOR = new Creator<SaveParams>() {
            @Override
            public SaveParams createFromParcel(Parcel in) {
                return new SaveParams(in);
            }

            @Override
            public SaveParams[] newArray(int size) {
                return new SaveParams[size];
            }
        };
    }

    /**
     * Only levels 0 or below, 1, 6, and 9 or above get a label; 2 to 5, 7 and 8 return an empty
     * string, so level 3 shows no label in the list.
     */
    private String levelLabel(Context c, int level) {
        if (level <= 0)
            return ResourceUtils.getString(c, 276);
        if (level == 1)
            return ResourceUtils.getString(c, 277);
        if (level == 6)
            return ResourceUtils.getString(c, 278);
        if (level >= 9)
            return ResourceUtils.getString(c, 279);
        return "";
    }

    /**
     * Joins a fixed resource label with " : #" and the number, so level 6 becomes that label
     * followed by " : #6".
     */
    private String levelSummary(Context c, int level) {
        return ResourceUtils.getString(c, 275) + " : #" + level;
    }

    /**
     * These static bridges let the listener classes in this package call private members of the
     * activity.
     */
    static String levelLabelOf(ToolZipActivity activity, Context context, int level) {
        return activity.levelLabel(context, level);
    }

    static String levelSummaryOf(ToolZipActivity activity, Context context, int level) {
        return activity.levelSummary(context, level);
    }

    static void setPendingSaveParams(ToolZipActivity activity, SaveParams params) {
        activity.pendingSaveParams = params;
    }

    static void startZipFromDialog(ToolZipActivity activity, boolean fromSaf, Uri saveFileUri, int level,
                                   String comment, String charset) {
        activity.startZip(fromSaf, saveFileUri, level, comment, charset);
    }

    @Override
    protected String getTitleText() {
        return ResourceUtils.getString(this, 274);
    }

    @Override
    protected void onSelectionChanged() {
        // The zip takes every listed item, so the check button stays disabled while the list is
        // empty.
        actionButton.setEnabled(getItemCount() > 0);
    }

    @Override
    protected void initViews() {
        actionButton = addButton(ResourceUtils.getDrawable(this, ResourceUtils.getIconId(this, DrawableIds.ic_check_bold)));
        actionButton.setOnClickListener(v -> showZipOptionsDialog());
        setSelectAll(true);
    }

    @Override
    protected void releaseResources() {
        stopZipTask();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        try {
            // The bundle needs this class loader to rebuild SaveParams; any failure just drops the
            // pending options and logs the exception.
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            pendingSaveParams = BundleUtil.getParcelable(savedInstanceState, "SaveParams", SaveParams.class);
        } catch (Exception e) {
            pendingSaveParams = null;
            log.Log2.error(e);
        }
    }

    @Override
    protected void onSaveState(Bundle outState) {
        // Written even when null, so a restore with no pending save reads back null.
        outState.putParcelable("SaveParams", pendingSaveParams);
    }

    private void showZipOptionsDialog() {
        // With storage access on, the path and overwrite rows are hidden and file naming is left
        // to the system document picker.
        final boolean safEnabled = AppSettings.isSafEnabled();

        final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
        // One-element arrays act as mutable holders shared with the listener objects and anonymous
        // callbacks, which can only capture final locals.
        final int[] levelHolder = {
                AppDatabase.getInstance().getInt("Tool.Zip.CompressionLevel", 6)
        };
        final String[] charsetBox = {
                AppDatabase.getInstance().getString("Tool.Zip.CommentCharset", "UTF-8")
        };
        String savePath = AppDatabase.getInstance().getString("Tool.Zip.SavePath", DEFAULT_SAVE_DIR);
        String saveFilename = AppDatabase.getInstance().getString("Tool.Zip.SaveFilename", "a.zip");
        // Only the first part is used as the base name; the extension is shown separately as a
        // fixed ".zip" label.
        final String[] fileNameParts = StorageUtils.splitExtension(saveFilename);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = ResourceUtils.dpToPx(this, 8);

        // default compression level
        LinearLayout row0 = new LinearLayout(this);
        row0.setOrientation(LinearLayout.HORIZONTAL);
        row0.setPadding(0, padding, 0, padding);
        root.addView(row0);

        final Button levelField = ViewUtils.createAppCompatWidget(this);
        levelField.setSingleLine(true);
        levelField.setText(levelSummary(this, levelHolder[0]));
        row0.addView(levelField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        levelField.setOnClickListener(new LevelPickerListener(this, levelHolder, levelField));

        if (ConsentHelper.enabled)
            row0.addView(ConsentHelper.createButton(this, false),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // charset for the comment
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setPadding(0, padding, 0, 0);
        root.addView(row1);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        TextView charsetLabel = ViewUtils.createStartAlignedTextView(this);
        charsetLabel.setText(ResourceUtils.getString(this, 92));
        row1.addView(charsetLabel, layoutParams);

        Button charsetButton = ViewUtils.createAppCompatWidget(this);
        charsetButton.setText(charsetBox[0]);
        charsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCharset(charsetBox, charsetButton);
            }
        });
        row1.addView(charsetButton, layoutParams);

        // multiline comment
        final EditText commentField = ViewUtils.createEditText(this);
        commentField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // With storage access on, the comment is the last visible input, so its IME action is
        // Done; otherwise Next moves on to the path field.
        ViewUtils.setImeAction(commentField, safEnabled ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        commentField.setGravity(Gravity.TOP);
        commentField.setLines(5);
        LinearLayout.LayoutParams multilineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        multilineParams.bottomMargin = padding;
        root.addView(commentField, multilineParams);

        // save path and filename
        final LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row2);

        TextInputLayout inputSavePath = ViewUtils.createTextInputLayout(this);
        inputSavePath.setHint(ResourceUtils.getString(this, 397));
        row2.addView(inputSavePath, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final EditText pathField = inputSavePath.getEditText();
        Objects.requireNonNull(pathField);

        pathField.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(pathField, EditorInfo.IME_ACTION_DONE);
        pathField.setSingleLine(true);
        // A content URI cannot be edited as a folder path, so the default folder is shown in its
        // place.
        if (StorageHelper.isContentUri(savePath))
            pathField.setText(DEFAULT_SAVE_DIR + "/" + fileNameParts[0]);
        else
            pathField.setText(savePath + "/" + fileNameParts[0]);
        ViewUtils.moveCursorToEndDeferred(pathField);

        // "." "zip"
        TextView extensionLabel = ViewUtils.createStartAlignedTextView(this);
        extensionLabel.setText(".zip");
        ViewGroup.MarginLayoutParams m1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        m1.setMarginEnd(ResourceUtils.dpToPx(this, 8));
        row2.addView(extensionLabel, m1);

        // [...] choose the save folder
        androidx.appcompat.widget.AppCompatImageButton moreOptions = ViewUtils.createSpinner(this);
        moreOptions.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_more_horiz));
        moreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the full file path from the field so the chooser can start in its
                // parent folder; "/a/b/out" gives parent "/a/b".
                File file = new File(pathField.getText().toString().trim() + ".zip");
                final String baseName = StorageUtils.splitExtension(file.getName())[0];
                String parentPath = null;
                try {
                    // getParentFile returns null for a bare name, so the NullPointerException
                    // lands in the catch and parentPath stays null.
                    parentPath = file.getParentFile().getAbsolutePath();
                } catch (Exception e) {
                    // no parent folder: start the chooser without one
                }
                FileChooser.createFile(ToolZipActivity.this, parentPath, new FileChooser.ResultCallback() {
                    @Override
                    public void onResult(String folder) {
                        // Only the folder changes; the base name typed before the chooser opened
                        // is kept.
                        pathField.setText(folder + "/" + baseName);
                        ViewUtils.moveCursorToEndDeferred(pathField);
                    }
                });
            }
        });
        row2.addView(moreOptions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // overwrite
        final LinearLayout row3 = new LinearLayout(this);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row3);

        final androidx.appcompat.widget.AppCompatCheckBox overwriteBox = ViewUtils.createCenteredWidget(this);
        overwriteBox.setText(ResourceUtils.getString(this, 398));
        row3.addView(overwriteBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // error_state
        final androidx.appcompat.widget.AppCompatTextView errorView = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER_HORIZONTAL);
        errorView.setText(ResourceUtils.getString(this, 35));
        errorView.setTextColor(ResourceUtils.getThemeColor(this, AttrIds.colorError));
        errorView.setPadding(padding, padding, padding, padding);
        // Hidden until SaveConfirmListener finds an existing file while overwrite is unchecked.
        errorView.setVisibility(View.GONE);
        root.addView(errorView);

        if (safEnabled) {
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);
        }

        // Button 0 is the confirm action and button 1 the cancel action, matching
        // SaveConfirmListener, which only starts work on index 0.
        dialog.setButtonText(1, ResourceUtils.getString(this, 51));
        dialog.setButtonText(0, ResourceUtils.getString(this, 382));
        dialog.setItemClickListener(new SaveConfirmListener(this, safEnabled, levelHolder, commentField, charsetBox,
                pathField, overwriteBox, errorView));
        // Level and charset are saved on every dismissal, confirmed or not, while path and file
        // name are saved only when startZip runs.
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialog) {
                AppDatabase.getInstance().putInt("Tool.Zip.CompressionLevel", levelHolder[0]);
                AppDatabase.getInstance().putString("Tool.Zip.CommentCharset", charsetBox[0]);
            }
        });
        dialog.setCustomView(root);
        dialog.setSizePercent(360, 0);
        dialog.show();
    }

    @Override
    protected void onOtherResult(int requestCode, int resultCode, Intent data) {
        // Only the create-document request launched by SafRequestCallback is handled; other
        // request codes, a cancelled picker or a missing intent are ignored.
        if (requestCode == 6060 && resultCode == Activity.RESULT_OK && data != null) {
            // Uses the same key that SafRequestCallback gave to createDocumentIntent.
            final Uri uri = StorageHelper.saveDocumentUri(getTag() + ".SaveUri", data);
            if (pendingSaveParams != null) {
                SaveParams params = pendingSaveParams;
                // Cleared before starting, so a second delivery of the result cannot start another
                // zip with the same options.
                pendingSaveParams = null;
                startZip(true, uri, params.level, params.comment, params.fileName);
            }
        }
    }

    private void startZip(final boolean fromSaf, final Uri saveFileUri, final int level, final String comment, final String charset) {
        // The storage-access branch only remembers the display name, forcing a .zip suffix
        // case-insensitively: "notes" becomes "notes.zip", while "A.ZIP" is kept as is; a missing
        // name falls back to "a.zip".
        if (fromSaf) {
            String desired = StorageUtils.getDisplayName(this, saveFileUri);

            if (desired == null)
                desired = "a.zip";

            if (!desired.toLowerCase(Locale.US).endsWith(".zip"))
                desired += ".zip";

            AppDatabase.getInstance().putString("Tool.Zip.SaveFilename", desired);
        } else {
            final String path = saveFileUri.getPath();

            // /storage/emulated/0/output/filename.zip => /storage/emulated/0/output, filename.zip
            final String parent;
            final String filename;
            // With no slash, neither part is known, so no folder is created and nothing is
            // remembered.
            final int slashIndex = path.lastIndexOf('/');
            if (slashIndex >= 0) {
                parent = path.substring(0, slashIndex);
                filename = path.substring(slashIndex + 1);

                final File parentDir = new File(parent);

                try {
                    // A folder that already exists is not an error; any other failure is reported
                    // and returns before any dialog or task starts.
                    FileUtil.mkdirs(parentDir);
                } catch (LException e) {
                    if (Errno.errnoOf(e) != Errno.errExist) {
                        ErrorReporter.showErrorWithException(this, 31, e, false);
                        return;
                    }
                }
            } else {
                parent = null;
                filename = null;
            }

            // Remembered so the next options dialog opens on the same folder and base name.
            if (parent != null && filename != null) {
                AppDatabase.getInstance().putString("Tool.Zip.SavePath", parent);
                AppDatabase.getInstance().putString("Tool.Zip.SaveFilename", filename);
            }
        }

        final ProgressLogView progressLog = new ProgressLogView(this);
        progressLog.setOnErrorHelpClickListener(new ProgressLogView.HelpClickListener() {
            @Override
            public void onHelpClick(String faqId) {
                AppLinks2.openFaq(ToolZipActivity.this, faqId);
            }
        });

        // [zip file] [open] [share]
        final LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden until a successful finish, so open and share are offered only for a complete
        // archive.
        linear.setVisibility(View.GONE);
        progressLog.addContent(linear);

        final TextView zipFileView = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER);
        zipFileView.setSingleLine(true);
        zipFileView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        zipFileView.setText(StorageUtils.getDisplayName(this, saveFileUri));
        zipFileView.setPaddingRelative(0, 0, ResourceUtils.dpToPx(this, 4), 0);
        linear.addView(zipFileView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final androidx.appcompat.widget.AppCompatImageButton openView = ViewUtils.createSpinner(this);
        openView.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_exit));
        openView.setMinimumWidth(ResourceUtils.dpToPx(this, 64));
        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = saveFileUri;
                // file: URIs are turned into a provider URI before going to another app; if that
                // fails, an error shows and nothing opens.
                if ("file".equals(saveFileUri.getScheme())) {
                    uri = ProviderHelper.getInstance().createUri(saveFileUri.getPath(), null, "application/zip");
                    if (uri == null) {
                        ErrorReporter.showError(ToolZipActivity.this, 44);
                        return;
                    }
                }
                IntentHelper.openUri(ToolZipActivity.this, "application/zip", uri);
            }
        });
        linear.addView(openView);

        final androidx.appcompat.widget.AppCompatImageButton shareView = ViewUtils.createSpinner(this);
        shareView.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.ic_share));
        shareView.setMinimumWidth(ResourceUtils.dpToPx(this, 64));
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = saveFileUri;
                // Same conversion as for opening, so the share target gets a provider URI rather
                // than a raw file path.
                if ("file".equals(saveFileUri.getScheme())) {
                    uri = ProviderHelper.getInstance().createUri(saveFileUri.getPath(), null, "application/zip");
                    if (uri == null) {
                        ErrorReporter.showError(ToolZipActivity.this, 44);
                        return;
                    }
                }
                IntentHelper.shareUris(ToolZipActivity.this, "application/zip", new ArrayList<>(Collections.singletonList(uri)));
            }
        });
        linear.addView(shareView);

        final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
        dialog.setButtonText(1, ResourceUtils.getString(this, 51));
        dialog.setButtonText(0, ResourceUtils.getString(this, 48));
        // Not cancelable while running: button 1 stops the task and button 0 stays disabled until
        // onComplete swaps them.
        dialog.setCancelable(false);
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder dialog, int which) {
                // Button 1 asks the task to cancel but leaves the dialog and its log on screen;
                // button 0 closes the dialog.
                if (which == 1) {
                    stopZipTask();
                } else {
                    dialog.dismissDialog();
                }
            }
        });
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialog) {
                // Closing the dialog in any way also asks any task still held to cancel.
                stopZipTask();
            }
        });
        dialog.setButtonEnabled(1, true);
        dialog.setButtonEnabled(0, false);
        dialog.setCustomView(progressLog);
        dialog.setMaxSize(90, 90);
        dialog.show();

        zipTask = new ZipSaveTask(this, getAllItems(), saveFileUri, level, comment, charset,
                new ZipSaveTask.Listener() {
                    @Override
                    public void onProgress(int percent, CharSequence message) {
                        progressLog.appendText(message);
                        // A negative percent carries only a log line and leaves the progress bar
                        // where it was.
                        if (percent >= 0)
                            progressLog.setProgress(percent);
                    }

                    @Override
                    public void onComplete(String saveFilename, String sourceUri, boolean isCancelled) {
                        // The task reports no error with a null saveFilename, so success needs a
                        // null value and no cancellation; any non-null value counts as failure.
                        boolean success = (saveFilename == null && !isCancelled);

                        // The source URI becomes the error id that the help link later passes to
                        // openFaq.
                        progressLog.setErrorId(sourceUri);
                        progressLog.showErrorState(success);
                        if (success)
                            linear.setVisibility(View.VISIBLE);

                        dialog.setButtonEnabled(1, false);
                        dialog.setButtonEnabled(0, true);
                        dialog.setCancelable(true);

                        // A finished archive is handed to the media scanner; a failed or cancelled
                        // one is deleted through the document API for storage-access URIs, or by
                        // plain path otherwise.
                        if (success) {
                            String realPath = StorageUtils.getRealPathLegacy(ToolZipActivity.this, saveFileUri);
                            StorageUtils.scanMediaFile(ToolZipActivity.this, realPath, null);
                        } else {
                            if (fromSaf) {
                                DocumentUtil.deleteDocument(ToolZipActivity.this, saveFileUri);
                            } else {
                                FileUtil.deleteQuietly(saveFileUri.getPath());
                            }
                        }
                        DeviceInfo.setKeepScreenOn(ToolZipActivity.this, false);
                    }
                });
        zipTask.execute();
        // Keep-screen-on is turned on once the task is started and turned off again in onComplete.
        DeviceInfo.setKeepScreenOn(this, true);
    }

    private void pickCharset(final String[] charset, final Button charsetButton) {
        final String[] charsetList = new String[]{
                "Big5",
                "Big5-HKSCS",
                "EUC-JP",
                "EUC-KR",
                "GB18030",
                "GB2312",
                "GBK",
                "IBM-Thai",
                "ISO-8859-1",
                "ISO-8859-2",
                "ISO-8859-3",
                "ISO-8859-4",
                "ISO-8859-5",
                "ISO-8859-6",
                "ISO-8859-7",
                "ISO-8859-8",
                "ISO-8859-9",
                "US-ASCII",
                "UTF-8",
        };
        // Defaults to the last entry, UTF-8, when the stored charset is not in the list; a stored
        // "Shift_JIS" therefore preselects UTF-8.
        int selectedItem = (charsetList.length - 1);

        for (int i = 0; i < charsetList.length; i++) {
            if (charsetList[i].equals(charset[0]))
                selectedItem = i;
        }

        final OptionDialogBuilder dialog = new OptionDialogBuilder(this);
        dialog.setButtonText(1, ResourceUtils.getString(this, 51));
        dialog.setItemsArray(charsetList, selectedItem);
        dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();

                // Writes the shared holder, so SaveConfirmListener and the options dialog's
                // dismiss listener both see the new charset.
                charset[0] = charsetList[which];
                charsetButton.setText(charsetList[which]);
            }
        });
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
            }
        });
        dialog.show();
    }

    private void stopZipTask() {
        if (zipTask != null) {
            zipTask.cancel();
            zipTask = null;
        }
    }

    @Override
    protected String getStateKey() {
        return "zip";
    }

    @Override
    protected String getTag() {
        return "Tool.Zip";
    }

    @Override
    protected InterstitialManager createStatusView() {
        Intent intent = getIntent();
        // Opened from the tool list, the screen uses its own status view titled with this screen's
        // title; otherwise it uses the parent's.
        if (intent != null && intent.getBooleanExtra("FROM_TOOL_ACTIVITY", false))
            return new InterstitialManager(this, 2, ResourceUtils.getString(this, 274), null, true);
        else
            return super.createStatusView();
    }
}
