/*
 * Saves the edited image to a location the user picks, in three stages. write renders the image to
 * a file through saveBitmap on a background thread and records that file's path, length and
 * modification time. When the busy dialog closes with a path, pickSaveLocation builds a file name
 * from the stored template and launches a create-document request. onPickResult then copies the
 * file to the returned Uri in the background, after checking that the length and time still match,
 * and deletes the saved file afterwards. saveState and restoreState carry these fields across
 * recreation so the pick result can still be handled.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import services.Analytics;
import app.activity2.BaseActivity;
import compat.BundleUtil;
import app.dialog.AlertDialogs;
import app.dialog.AppSettings;
import app.dialog.FilenameTemplate;
import app.dialog.StorageHelper;
import app.file.DocumentUtil;
import app.file.StreamUtil;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import log.Log2;
import app.media.StorageUtils;

public class StorageSaveOption extends BaseImageWriter {
	/**
	 * The values recorded by write. copyToUri refuses to copy if the file's current length or
	 * modification time differs from these.
	 */
	private String srcPath;
	private long srcSize, srcTime;

	private Uri uri;
	/**
	 * Set in pickSaveLocation from the template. When true, a successful copy advances the stored
	 * serial number.
	 */
	private boolean hasSerialNumber;

	public StorageSaveOption(Context context) {
		super(context, "SaveMethodStorage", 387, res.DrawableIds.saveStorage);
	}

	/**
	 * On any failure, the error is shown and the target document is deleted. The method then
	 * returns early, which skips the serial increment, the thumbnail cleanup and the scan.
	 */
	private void copyToUri() {
		Log2.debug(getLogTag(), "uri=" + uri);

		try {
			if (srcPath == null) {
				throw new LException("srcPath is null");
			}

			// Check for changes
			File srcFile = new File(srcPath);

			// For example, a file recorded as 2048 bytes that now measures 4096 fails here, even
			// if its time is unchanged.
			if (srcFile.length() != srcSize || srcFile.lastModified() != srcTime) {
				Log2.debug(getLogTag(), "mSrcPath changed");

				Analytics.logEvent(getContext(), "save-storage-src-changed");
				throw new LException("srcPath changed");
			}

			StreamUtil.copyFileToUri(getContext(), srcPath, uri);
		} catch (LException e) {
			e.addDetail("uri", uri != null ? uri.toString() : "");

			Log2.error(e);
			ErrorReporter.showErrorWithException(getContext(), 408, e, true);

			if (uri != null) {
				DocumentUtil.deleteDocument(getContext(), uri);
			}

			return;
		}

		showMessage(400, uri);

		// Increase serial number
		if (hasSerialNumber) {
			// The serial number advances only after a successful copy, so a failed save reuses the
			// same number next time.
			long d = AppSettings.getStorageSerialNumber();
			AppSettings.setStorageSerialNumber(AppSettings.incrementSerialNumber(d));
		}

		// Delete the old thumbnail
		String path = StorageUtils.getRealPathLegacy(getContext(), uri);

		if (isKnownFormat()) {
			StorageUtils.deleteThumbnail(getContext(), path);
		}

		// Scanning the saved file
		scanFile(path);
	}

	private void pickSaveLocation() {
		// Only the name part from splitExtension is used. The template receives two zero values,
		// the current serial number and the bitmap size, and getFormatName is appended before the
		// name is sanitized.
		final String[] pathTokens = StorageUtils.splitExtension(StorageUtils.getFileName(getFileName()));
		final String s = AppSettings.getStorageFilename();

		FilenameTemplate template = new FilenameTemplate(s);
		hasSerialNumber = template.hasSerialNumber();

		String baseName = template.buildFilename(pathTokens[0], 0L, 0L,
			AppSettings.getStorageSerialNumber(), getBitmapSize()).trim();
		final String fileName = StorageUtils.sanitizeFileName(baseName + getFormatName());

		StorageHelper.showCreateDocumentHelp(getContext(), new AlertDialogs.ConfirmCallback() {
			@Override
			public void onDismiss() {}

			@Override
			public void onAccept() {
				// This key matches the one in onPickResult. The intent is created with it, and the
				// result is read back with the same key.
				final String k = "SaveMethodStorage.SaveUri";

				Intent intent = StorageHelper.createDocumentIntent(k, getMimeType(), fileName);
				BaseActivity.requireActivity(getContext()).startActivityForResultWithCallback(intent, 2040, new BaseActivity.ActivityResultCallback() {
					@Override
					public void onResult(int resultCode, Intent resultData) {
						onPickResult(resultCode, resultData);
					}

					@Override
					public void onError(Exception e) {
						ErrorReporter.showErrorWithDetail(getContext(), 20, "saf-activity-error");
					}
				});
			}
		});
	}

	@Override
	public void write() {
		if (! checkMaxSize()) {
			return;
		}

		// The fields are reset so that a failed save leaves srcPath null. The dismiss callback
		// then skips the location picker.
		srcPath = null;
		srcSize = 0;
		srcTime = 0;

		// Start a background operation to save the image file
		// when it finishes, awaits the user input if everything is OK
		BusyDialogController controller = new BusyDialogController(getContext());
		controller.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override
			public void onDismissed(BusyDialogController controller) {
				// The picker opens only after the busy dialog closes, and only if saveBitmap
				// returned a path.
				if (srcPath != null) {
					pickSaveLocation();
				}
			}
		});
		controller.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Keep these values, and check if they still stand while
					// trying to copy to the specified output file
					srcPath = saveBitmap("saf");

					File file = new File(srcPath);
					srcSize = file.length();
					srcTime = file.lastModified();
				} catch (LException e) {
					Log2.error(e);
					ErrorReporter.showErrorWithException(getContext(), 404, e, true);
				}
			}
		});
	}

	public void onPickResult(int resultCode, Intent resultData) {
		// -1 is the platform's RESULT_OK value. A cancel or a missing result returns without
		// copying.
		if (resultCode != -1 || resultData == null) {
			return;
		}

		final String k = "SaveMethodStorage.SaveUri";
		uri = StorageHelper.saveDocumentUri(k, resultData);

		// notifyFinished is called before the copy starts. Copy failures are reported by copyToUri
		// itself.
		notifyFinished();

		new BusyDialogController(getContext()).runInBackground(new Runnable() {
			@Override
			public void run() {
				copyToUri();
				// deleteSavedFile runs after copyToUri whether or not the copy succeeded, because
				// copyToUri catches its own LException.
				deleteSavedFile();
			}
		});
	}

	@Override
	public void restoreState(Bundle state) {
		super.restoreState(state);

		// Missing keys give null, 0 and false, which match the values write resets to before
		// saving.
		srcPath = state.getString("srcPath");
		srcSize = state.getLong("srcSize");
		srcTime = state.getLong("srcTime");

		uri = BundleUtil.getParcelable(state, "uri", Uri.class);
		hasSerialNumber = state.getBoolean("hasSerialNumber");
	}

	@Override
	public Bundle saveState() {
		Bundle state = super.saveState();

		state.putString("srcPath", srcPath);
		state.putLong("srcSize", srcSize);
		state.putLong("srcTime", srcTime);

		state.putParcelable("uri", uri);
		state.putBoolean("hasSerialNumber", hasSerialNumber);

		return state;
	}
}
