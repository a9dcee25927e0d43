/*
 * Receives the file chooser's result for FolderPickListener, stores the trimmed path in the
 * listener's shared one-element array and shows its display form on the path button.
 */
package app.activity;

import app.dialog.FileChooser;
import app.dialog.StorageHelper;

class FolderPickCallback implements FileChooser.ResultCallback{
    FolderPickCallback(FolderPickListener lambdaReceiver) {this.listener=lambdaReceiver;}
    final FolderPickListener listener;
    @Override
    public void onResult(String result) {
        listener.path[0] = result.trim();
        listener.pathButton.setText(StorageHelper.getDisplayPath(listener.context, listener.path[0]));
    }
}
