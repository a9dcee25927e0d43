/*
 * Writes the directory chosen in the file picker into the shared paths slot and shows its display
 * form on the button; without scoped storage, the overwrite checkbox appears only for file paths.
 */
package app.activity;

import android.view.View;

import app.dialog.FileChooser;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;

class DirectoryPickCallback implements FileChooser.ResultCallback {
	final DirectoryPickListener listener;
	DirectoryPickCallback(DirectoryPickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResult(String path) {
		listener.paths[0] = path;
		listener.button.setText(StorageHelper.getDisplayPath(listener.context, path));
		if (!StorageFileChecker.scopedStorageSupported) {
			listener.checkBox.setVisibility(StorageHelper.isFilePath(listener.paths[0]) ? View.VISIBLE : View.GONE);
		}
	}
}
