/*
 * Asks the user for one existing file and reports it to a Listener as a file Uri, or reports a
 * cancel. A request either calls onCancel at once or shows a dialog with a single-line path field.
 * The dialog's buttons end the request by calling one listener method.
 */
package saf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;

import app.activity2.BaseActivity;
import app.media.StorageUtils;
import util.ResourceUtils;

/**
 * Opening a document on Android 9 and older. With the storage access framework on, the system
 * picker does it, so the request is handed back as cancelled; without it the user names the file
 * by its path.
 */
public class SafRequest {

	public interface Listener {
		void onSuccess(Uri uri);
		void onCancel();
	}

	private final BaseActivity activity;

	public SafRequest(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * When safEnabled is true, the listener gets onCancel at once and no dialog is built, so the
	 * caller decides what to do next.
	 */
	public void request(String title, String mimeType, boolean safEnabled, final Listener listener) {
		if (safEnabled) {
			listener.onCancel();
			return;
		}
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		// Prefills the external storage path plus a slash, so the user only types the rest of the
		// path.
		input.setText(StorageUtils.getExternalStoragePath() + "/");
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(ResourceUtils.getString(activity, 48), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(input.getText().toString().trim());
						// Only an existing regular file succeeds; a directory, a missing path or
						// an empty entry all end in onCancel, so each button click calls exactly
						// one listener method.
						if (file.isFile()) {
							listener.onSuccess(Uri.fromFile(file));
						} else {
							listener.onCancel();
						}
					}
				})
				.setNegativeButton(ResourceUtils.getString(activity, 51), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.show();
	}
}
