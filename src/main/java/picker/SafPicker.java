/*
 * Shows a dialog with a single-line text field prefilled with a path. The positive button passes
 * the trimmed text to the callback. The path is not checked beyond being non-empty. Cancelling or
 * dismissing the dialog never calls the callback.
 */
package picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import app.media.StorageUtils;
import util.ResourceUtils;

/**
 * The folder picker of Android 9 and older, where the app reaches shared storage by path: the
 * user confirms or edits a folder path, which is handed on as it is.
 */
public class SafPicker {

	public interface Callback {
		void onPicked(String path);
	}

	private final Context context;

	public SafPicker(Context context) {
		this.context = context;
	}

	/**
	 * initialPath null starts from the root of the shared storage. The mime type of the files
	 * that go into the folder does not change what can be picked.
	 */
	public void pick(String initialPath, String mimeType, final Callback callback) {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		// When no path is given, the field starts at the shared storage root from StorageUtils.
		input.setText(initialPath != null ? initialPath : StorageUtils.getExternalStoragePath());
		new AlertDialog.Builder(context)
				.setView(input)
				.setPositiveButton(ResourceUtils.getString(context, 48), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed first, so input of only spaces counts as empty and
						// the callback is not called.
						String path = input.getText().toString().trim();
						if (!path.isEmpty()) {
							callback.onPicked(path);
						}
					}
				})
				.setNegativeButton(ResourceUtils.getString(context, 51), null)
				.show();
	}
}
