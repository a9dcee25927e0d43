/*
 * Runs when the user accepts the storage-access help. It saves the chosen level, comment and
 * charset on the activity so they are still there when the document picker returns. It then
 * launches a create-document request with code 6060, suggesting the remembered file name.
 * Dismissing the help does nothing.
 */
package app.activity;

import android.content.Intent;

import app.dialog.AlertDialogs;
import app.dialog.StorageHelper;

final class SafRequestCallback implements AlertDialogs.ConfirmCallback {

    final SaveConfirmListener listener;
    final String name;

    SafRequestCallback(SaveConfirmListener l, String saveFilename) {
        listener = l;
        name = saveFilename;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onAccept() {
        // The charset goes into the SaveParams slot named fileName, and onOtherResult passes that
        // slot back to startZip as the charset.
        ToolZipActivity.setPendingSaveParams(listener.activity,
                new ToolZipActivity.SaveParams(listener.levelHolder[0], listener.commentField.getText().toString(), listener.charsetBox[0]));
        Intent intent = StorageHelper.createDocumentIntent(
                listener.activity.getTag() + ".SaveUri", "application/zip", name);
        listener.activity.startActivityForResultWithFallback(intent, 6060, 20, "saf-activity-error");
    }
}
