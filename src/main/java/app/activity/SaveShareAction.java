/*
 * Saves the current image and passes it to another app through an intent. write checks the size,
 * then loads the apps that accept the MIME type. A negative count goes straight to a plain
 * ACTION_SEND through prepareSend. Otherwise a dialog lists the apps beside an editable file name
 * and an edit mode for the list. Both paths fill shareIntent, packageName, rememberChoice,
 * componentNames and baseName, then call startSaving. startSaving runs saveAndShare in the
 * background: it saves the bitmap, copies it into a share folder, attaches the provider URI to the
 * intent and starts the intent, and afterwards the saved file is deleted.
 */
package app.activity;

import services.Analytics;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AlertDialogs;
import app.file.StreamUtil;
import app.intent.IntentHelper;
import app.media.StorageUtils;
import app.provider.ProviderHelper;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.DividerView;
import lib.widget.ErrorReporter;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import util.ResourceUtils;

public class SaveShareAction extends BaseImageWriter {
    /**
     * Set by prepareSend or by the app selection listener. saveAndShare completes it with the file
     * URI.
     */
    private Intent shareIntent;
    private String packageName;
    /**
     * When true, saveAndShare replaces shareIntent with a chooser built from componentNames.
     */
    private boolean rememberChoice;
    private ComponentName[] componentNames;
    /**
     * Sanitized name without extension. buildShareUri appends getFormatName to it.
     */
    private String baseName;

    public SaveShareAction(Context context) {
        super(context, "SaveMethodShare", 384, res.DrawableIds.ic_share);
    }

    /**
     * Empties destDir before copying, so at most one shared file stays in it. The URI is the app's
     * file provider uri of the copy.
     */
    private Uri buildShareUri(String authority, String provider, String sourcePath, String destDir) throws LException {
        StorageUtils.deleteFilesIn(destDir);
        String fileName = StorageUtils.getFileName(baseName).trim();
        // A name that trims to empty becomes "noname". For example, a baseName of "  " gives
        // "noname" plus the format name.
        if (fileName.length() <= 0) fileName = "noname";
        fileName += getFormatName();
        StreamUtil.copyFile(sourcePath, destDir + "/" + fileName);
        return ProviderHelper.getInstance().createUri(destDir + "/" + fileName, fileName, getMimeType());
    }

    /**
     * Runs on the background thread started by startSaving. It catches LException at each step,
     * reports error 404, and returns without launching anything.
     */
    private void saveAndShare() {
        String path;
        try {
            // saveBitmap(null) returns the path of the saved image. This file is the source that
            // gets copied into the share folder.
            path = saveBitmap(null);
        } catch (LException ex) {
            log.Log2.logError(ex);
            ErrorReporter.showErrorWithException(getContext(), 404, ex, true);
            return;
        }
        Uri shareUri;
        try {
            // The external "share" folder is tried first. Any LException from it or from the copy
            // moves to the internal folder, and only a failure there stops the share.
            String destDir = StorageUtils.getExternalFilesPath(getContext(), "share", null, true);
            shareUri = buildShareUri("e", "share", path, destDir);
        } catch (LException eex) {
            // Fall back to internal storage when external storage can't be used
            try {
                String destDir = StorageUtils.getInternalFilesPath(getContext(), "share", null, true);
                shareUri = buildShareUri("i", "share", path, destDir);
            } catch (LException eex2) {
                log.Log2.logError(eex2);
                ErrorReporter.showErrorWithException(getContext(), 404, eex2, true);
                return;
            }
        }
        // A null URI reports the error and starts no intent.
        if (shareUri == null) {
            ErrorReporter.showError(getContext(), 404);
            return;
        }
        log.Log2.logDebug(getLogTag(), "uri=" + shareUri);
        // ATTACH_DATA receivers get the file as the intent data plus a "mimeType" extra. Other
        // actions, such as the ACTION_SEND from prepareSend, carry it as EXTRA_STREAM.
        if (Intent.ACTION_ATTACH_DATA.equals(shareIntent.getAction())) {
            shareIntent.setData(shareUri);
            shareIntent.putExtra("mimeType", getMimeType());
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        }
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, so the receiving app can read the
        // provider URI. The flag and the data must be set before the intent is wrapped below.
        shareIntent.addFlags(1);
        IntentHelper.grantUriPermission(getContext(), shareIntent);
        // Wrapping happens last, so the chooser contains the intent with its URI and grants
        // already set.
        if (rememberChoice) shareIntent = IntentHelper.createChooser(shareIntent, componentNames);
        startIntent(shareIntent, packageName);
    }

    /**
     * The system path: a plain ACTION_SEND with the MIME type. The package, remember and component
     * fields are cleared so that values from an earlier app selection don't leak into this share.
     */
    private void prepareSend() {
        String outputName = getOutputDir();
        // A non-null getOutputDir result is used as the file name. Otherwise the file name of
        // getFileName is used.
        String fileName = outputName != null ? outputName : StorageUtils.getFileName(getFileName());
        String[] names = StorageUtils.splitExtension(fileName);
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType());
        packageName = null;
        rememberChoice = false;
        componentNames = null;
        // names[0] is the name without its extension. The sanitizer also receives the extension
        // length.
        baseName = StorageUtils.sanitizeFileNameTrimmed(names[0], getFormatName().length());
        notifyError(baseName + getFormatName());
        startSaving();
        services.Analytics.logEvent(getContext(), "save-share-system-chooser");
    }

    /**
     * notifyFinished runs on the calling thread before the background task starts.
     */
    private void startSaving() {
        notifyFinished();
        new BusyDialogController(getContext()).runInBackground(new Runnable() {
            @Override
            public void run() {
                saveAndShare();
                // deleteSavedFile runs after saveAndShare returns, including after its early error
                // returns.
                deleteSavedFile();
            }
        });
    }

    @Override
    public void write() {
        // If checkMaxSize fails, nothing is shown.
        if (!checkMaxSize()) return;
        AppChooserAdapter chooserAdapter = new AppChooserAdapter(getMimeType());
        int appCount = chooserAdapter.loadApps(getContext());
        // A negative count means the system chooser is used instead of the app list
        if (appCount < 0) {
            prepareSend();
            return;
        }
        // Zero matching apps shows error 20 and opens no dialog.
        if (appCount == 0) {
            ErrorReporter.showError(getContext(), 20);
            return;
        }
        final Context context = getContext();
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        int padding = ResourceUtils.dpToPx(context, 8);
        LinearLayout.LayoutParams MATCH_WRAP_PARAMS = new LinearLayout.LayoutParams(-1, -2);
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(1);
        String outputName = getOutputDir();
        // The name is derived the same way as in prepareSend. The field shows only the base name,
        // and the format name sits beside it as fixed text, so only the base can be edited.
        String fileName = outputName != null ? outputName : StorageUtils.getFileName(getFileName());
        String[] names = StorageUtils.splitExtension(fileName);
        final LinearLayout shareLayout = new LinearLayout(context);
        shareLayout.setPadding(0, padding, 0, 0);
        shareLayout.setOrientation(0);
        TextInputLayout textInputLayout = ViewUtils.createTextInputLayout(context);
        textInputLayout.setHint(ResourceUtils.getString(context, 80));
        shareLayout.addView(textInputLayout, new LinearLayout.LayoutParams(0, -2, 1.0f));
        final EditText editText = textInputLayout.getEditText();
        Objects.requireNonNull(editText);
        editText.setInputType(1);
        ViewUtils.setImeAction(editText, 6);
        editText.setSingleLine(true);
        editText.setText(names[0]);
        TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setText(getFormatName());
        shareLayout.addView(textView);
        int columnWidth = ResourceUtils.dpToPx(context, 80);
        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setLayoutManager(new LAutoFitGridLayoutManager(context, columnWidth));
        recyclerView.setAdapter(chooserAdapter);
        chooserAdapter.attachToRecyclerView(recyclerView);
        // On a pick, the selection is copied into the fields and the edited name is read from the
        // field at that moment. startSaving follows only after the dialog is dismissed.
        chooserAdapter.setOnAppSelectListener(new AppChooserAdapter.AppSelectListener() {
            @Override
            public void onAppSelected(String selectedPackage, Intent intent, boolean remember, ComponentName[] components) {
                dialog.dismissDialog();
                shareIntent = intent;
                packageName = selectedPackage;
                rememberChoice = remember;
                componentNames = components;
                baseName = StorageUtils.sanitizeFileNameTrimmed(editText.getText().toString().trim(), getFormatName().length());
                notifyError(baseName + getFormatName());
                startSaving();
            }
        });
        int buttonMinWidth = ResourceUtils.dpToPx(context, 64);
        // This row holds the edit button in normal mode.
        final LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(8388613);
        linearLayout.addView(linearLayout2, MATCH_WRAP_PARAMS);
        // Holds the edit toolbar and its hint text. It starts GONE (8) and is shown only in edit
        // mode.
        final LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(1);
        linearLayout3.setVisibility(8);
        linearLayout.addView(linearLayout3, MATCH_WRAP_PARAMS);
        androidx.appcompat.widget.AppCompatImageButton spinner = ViewUtils.createSpinner(context);
        spinner.setMinimumWidth(buttonMinWidth);
        spinner.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.ic_edit));
        linearLayout2.addView(spinner);
        // Entering edit mode hides the normal row and the name field, shows the toolbar, and
        // switches the adapter into editing.
        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linearLayout2.setVisibility(8);
                linearLayout3.setVisibility(0);
                shareLayout.setVisibility(8);
                chooserAdapter.setEditMode(true);
                chooserAdapter.startEdit();
            }
        });
        final LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(0);
        linearLayout4.setGravity(8388613);
        linearLayout3.addView(linearLayout4, MATCH_WRAP_PARAMS);
        androidx.appcompat.widget.AppCompatImageButton lButton = ViewUtils.createSpinner(context);
        lButton.setMinimumWidth(buttonMinWidth);
        lButton.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.ic_close));
        ViewUtils.setTooltipText(lButton, ResourceUtils.getString(context, 51));
        // Close, a confirmed reset and delete all restore the same normal-mode visibility. They
        // differ only in calling closeEdit, resetEdit or deleteSelected on the adapter.
        lButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linearLayout2.setVisibility(0);
                linearLayout3.setVisibility(8);
                shareLayout.setVisibility(0);
                chooserAdapter.setEditMode(false);
                chooserAdapter.closeEdit();
            }
        });
        linearLayout4.addView(lButton);
        androidx.appcompat.widget.AppCompatImageButton reset = ViewUtils.createSpinner(context);
        reset.setMinimumWidth(buttonMinWidth);
        reset.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.ic_reset));
        ViewUtils.setTooltipText(reset, ResourceUtils.getString(context, 57));
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset happens only on accept. Dismissing the confirmation leaves edit mode
                // as it was.
                AlertDialogs.showConfirmDialog(context, ResourceUtils.getString(context, 58), ResourceUtils.getString(context, 57), ResourceUtils.getString(context, 51), null, new AlertDialogs.ConfirmCallback() {
                    @Override
                    public void onDismiss() {
                    }

                    @Override
                    public void onAccept() {
                        linearLayout2.setVisibility(0);
                        linearLayout3.setVisibility(8);
                        shareLayout.setVisibility(0);
                        chooserAdapter.setEditMode(false);
                        chooserAdapter.resetEdit();
                    }
                }, "Reset.SaveMethodShare");
            }
        });
        linearLayout4.addView(reset);
        androidx.appcompat.widget.AppCompatImageButton delete = ViewUtils.createSpinner(context);
        delete.setMinimumWidth(buttonMinWidth);
        delete.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.ic_delete));
        ViewUtils.setTooltipText(delete, ResourceUtils.getString(context, 53));
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linearLayout2.setVisibility(0);
                linearLayout3.setVisibility(8);
                shareLayout.setVisibility(0);
                chooserAdapter.setEditMode(false);
                chooserAdapter.deleteSelected();
            }
        });
        linearLayout4.addView(delete);
        TextView textViewWithGravity = ViewUtils.createTextViewWithGravity(context, 1);
        textViewWithGravity.setText(ResourceUtils.getString(context, 178));
        textViewWithGravity.setPadding(0, padding, 0, 0);
        linearLayout3.addView(textViewWithGravity);
        View dividerView = new DividerView(context);
        dividerView.setPadding(0, padding, 0, padding);
        linearLayout.addView(dividerView, MATCH_WRAP_PARAMS);
        // With weight 1, the app grid takes the height left over between the toolbar rows and the
        // name field.
        linearLayout.addView(recyclerView, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        linearLayout.addView(shareLayout, MATCH_WRAP_PARAMS);
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder optionDialogBuilder, int i) {
                optionDialogBuilder.dismissDialog();
            }
        });
        // The adapter is refreshed on every dismissal, whether the dialog closed through its
        // button or through an app pick.
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder optionDialogBuilder) {
                chooserAdapter.refresh();
            }
        });
        dialog.setCustomView(linearLayout);
        dialog.setMaxSize(90, 0);
        dialog.show();
    }
}
