/*
 * Implements saving under a chosen name: write shows a dialog for folder and name, and on
 * confirmation save copies the rendered image to a free file there on a background thread. The
 * busy dialog's dismiss callback then reads the two result fields. save resets both before each
 * run, so an earlier outcome is never reported again.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

import app.activity2.RestoreParam;
import app.database.AppDatabase;
import app.dialog.AppSettings;
import app.file.StreamUtil;
import app.media.StorageUtils;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * Saves the photo as a file of a name and folder the user gives (the folder defaults to the last
 * one used, at first the external location of the settings). A name that is taken gets " (1)",
 * " (2)", ... added.
 */
public class AsSaveOption extends BaseImageWriter {

    private static final String KEY_FOLDER = "Home.Save.As.Folder";

    private File savedFile;
    /**
     * Set by the background run and read in the dismiss callback; since savedFile is assigned last
     * in the try and error only in the catch, at most one is non-null after a run.
     */
    private LException error;

    public AsSaveOption(Context context) {
        super(context, "SaveMethodAs", 386, DrawableIds.save);
    }

    /**
     * After the process was recreated there is nothing of this save to resume: the name dialog
     * is gone with the activity.
     */
    public static void restoreSave(Context context, RestoreParam param) {
        Log2.info("SaveMethodAs", "restoreSave: " + param);
    }

    @Override
    public void write() {
        if (!checkMaxSize()) {
            return;
        }
        final Context context = getContext();
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        Context c = dialog.getWrapperContext();
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = ResourceUtils.dpToPx(c, 8);
        layout.setPadding(pad, pad, pad, pad);

        TextInputLayout folderLayout = ViewUtils.createTextInputLayout(c);
        folderLayout.setHint(ResourceUtils.getString(c, 396));
        layout.addView(folderLayout);
        final EditText folderEdit = folderLayout.getEditText();
        folderEdit.setSingleLine(true);
        folderEdit.setText(AppDatabase.getInstance().getString(KEY_FOLDER, AppSettings.getExternalLocation()));

        TextInputLayout nameLayout = ViewUtils.createTextInputLayout(c);
        nameLayout.setHint(ResourceUtils.getString(c, 397));
        layout.addView(nameLayout);
        final EditText nameEdit = nameLayout.getEditText();
        nameEdit.setSingleLine(true);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The name field starts from the current file name as StorageUtils.getFileName gives it;
        // the format shown below is not part of the editable text.
        nameEdit.setText(StorageUtils.getFileName(getFileName()));

        TextView extView = ViewUtils.createTextView(c);
        extView.setText(getFormatName());
        layout.addView(extView);

        dialog.setCustomView(layout);
        dialog.setButtonText(0, ResourceUtils.getString(c, 382));
        dialog.setButtonText(1, ResourceUtils.getString(c, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder d, int which) {
                // Button 0 saves; any other button just closes the dialog.
                if (which != 0) {
                    d.dismissDialog();
                    return;
                }
                String folder = folderEdit.getText().toString().trim();
                // Sanitizing can change or shorten the typed name, and trimming after it means a
                // name that ends up blank counts as empty below.
                String name = StorageUtils.sanitizeFileNameTrimmed(nameEdit.getText().toString(),
                        getFormatName().length()).trim();
                // An empty name or folder keeps the dialog open.
                if (folder.isEmpty() || name.isEmpty()) {
                    return;
                }
                d.dismissDialog();
                // The folder is remembered as soon as a save starts, even if that save later
                // fails.
                AppDatabase.getInstance().putString(KEY_FOLDER, folder);
                save(folder, name);
            }
        });
        dialog.show();
    }

    private void save(final String folder, final String name) {
        savedFile = null;
        error = null;
        BusyDialogController controller = new BusyDialogController(getContext());
        controller.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController c) {
                if (error != null) {
                    // Failure shows message 408 with its exception; success also hands the new
                    // file's Uri to message 400.
                    ErrorReporter.showErrorWithException(getContext(), 408, error, true);
                } else if (savedFile != null) {
                    notifyFinished();
                    showMessage(400, Uri.fromFile(savedFile));
                }
            }
        });
        controller.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Rendering comes first, so a failure there throws before a target name is
                    // picked or anything is copied.
                    String path = saveBitmap("as");
                    File out = GallerySaveOption.uniqueFile(folder, name, getFormatName());
                    // Missing folders on the way to the target are created before the copy.
                    ensureParentDir(getContext(), out.getAbsolutePath());
                    StreamUtil.copyFile(path, out.getAbsolutePath());
                    scanFile(out.getAbsolutePath());
                    // Assigned last, so only a run that got through copy and scan reports success.
                    savedFile = out;
                } catch (LException e) {
                    Log2.error(e);
                    error = e;
                }
            }
        });
    }
}
