/*
 * Handles the result of the WRITE_EXTERNAL_STORAGE request made by
 * OverwriteSaveMethod.tryLocalFileQ, carrying the target path and the first save error. A grant
 * retries the write in the background through LocalFileRetryTask. A denial reports the stored
 * error against the method's current URI and calls deleteSavedFile.
 */
package app.activity;

import android.content.pm.PackageManager;

import app.activity2.BaseActivity;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import log.Log2;

class LocalFileQPermissionCallback implements BaseActivity.PermissionCallback {
    final OverwriteSaveMethod saveMethod;
    final String path;
    final LException error;

    // <init>

    LocalFileQPermissionCallback(OverwriteSaveMethod saveMethod,
            String path,
            LException saveError) {
        this.saveMethod = saveMethod;
        this.path = path;
        this.error = saveError;
    }

    // </init>

    @Override
    public void onResult(int[] grantResults) {
        // An empty result array counts as a denial, as does any first result other than
        // PERMISSION_GRANTED.
        if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // permission denied
            Log2.log(saveMethod.getLogTag(), "tryLocalFileQ: WRITE_EXTERNAL_STORAGE denied");
            OverwriteSaveMethod.reportSaveError(saveMethod, error, OverwriteSaveMethod.getUri(saveMethod));
            saveMethod.deleteSavedFile();
        } else {
            // permission granted
            Log2.log(saveMethod.getLogTag(), "tryLocalFileQ: WRITE_EXTERNAL_STORAGE granted");
            BusyDialogController busy = new BusyDialogController(saveMethod.getContext());
            busy.runInBackground(new LocalFileRetryTask(this));
        }
    }
}
