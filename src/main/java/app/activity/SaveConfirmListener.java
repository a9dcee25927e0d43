/*
 * Handles the buttons of the zip options dialog. With storage access on, button 0 closes the
 * dialog and shows the create-document help with the remembered file name. Otherwise, button 0
 * builds the target path and stays open with an error line when that file exists and overwrite is
 * unchecked; if not, it closes the dialog and starts the zip. Any other button just closes the
 * dialog. Its fields are the live widgets and one-element holders of the options dialog, so it
 * reads whatever the user last changed.
 */
package app.activity;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import app.database.AppDatabase;
import app.dialog.StorageHelper;
import lib.widget.OptionDialogBuilder;
import app.media.StorageUtils;

final class SaveConfirmListener implements OptionDialogBuilder.OnItemClickListener {

    final ToolZipActivity activity;
    final boolean fromSaf;
    final int[] levelHolder;
    final EditText commentField;
    final String[] charsetBox;
    final EditText pathField;
    final CheckBox overwriteBox;
    final TextView errorView;

    SaveConfirmListener(ToolZipActivity activity, boolean fromSaf, int[] levelHolder, EditText commentField, String[] charsetBox,
                        EditText pathField, CheckBox overwriteBox, TextView errorView) {
        this.activity = activity;
        this.fromSaf = fromSaf;
        this.levelHolder = levelHolder;
        this.commentField = commentField;
        this.charsetBox = charsetBox;
        this.pathField = pathField;
        this.overwriteBox = overwriteBox;
        this.errorView = errorView;
    }

    @Override
    public void onClick(OptionDialogBuilder dlg, int which) {
        if (which == 0) {
            if (fromSaf) {
                dlg.dismissDialog();
                final String name = AppDatabase.getInstance().getString("Tool.Zip.SaveFilename", "a.zip");
                StorageHelper.showCreateDocumentHelp(activity, new SafRequestCallback(this, name));
            } else {
                // The typed text has no extension, so .zip is appended before sanitizing; typing
                // "/x/out/a" targets a path built from "/x/out/a.zip".
                String path = StorageUtils.getSanitizedPath(pathField.getText().toString().trim() + ".zip");
                // Returning with the dialog still open lets the user tick overwrite or change the
                // name and press again without losing the other inputs.
                if (new File(path).exists() && !overwriteBox.isChecked()) {
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                dlg.dismissDialog();
                ToolZipActivity.startZipFromDialog(activity, false, Uri.fromFile(new File(path)), levelHolder[0],
                        commentField.getText().toString(), charsetBox[0]);
            }
        } else {
            dlg.dismissDialog();
        }
    }
}
