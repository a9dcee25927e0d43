/*
 * write checks the size limit, then, inside a busy dialog's background run, encodes the photo to a
 * file with saveBitmap and copies that file into the gallery. The dialog's dismiss callback then
 * reports either the caught LException, or, on success, notifies that the save finished and shows
 * the message with the saved URI. On API 29 and later, copyToGallery inserts a pending MediaStore
 * row, streams the file into it, deletes the row if the copy fails, and finally clears the pending
 * flag. On older versions it copies into a unique file in the photo folder and registers it,
 * falling back to a file URI.
 */
package app.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import app.activity2.RestoreParam;
import app.file.StreamUtil;
import app.media.StorageUtils;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import log.Log2;
import res.DrawableIds;

/**
 * Saves the photo into the device's gallery: on Android 10 and later as a new MediaStore image in
 * Pictures/PhotoEditor, below that as a file in the app's photo folder that the media scanner
 * adds. The photo is first encoded (saveBitmap) in the background; the snackbar then tells the
 * result.
 */
public class GallerySaveOption extends BaseImageWriter {

    static final String RELATIVE_DIR = Environment.DIRECTORY_PICTURES + "/PhotoEditor";

    /**
     * Written by the background run and read by the dismiss callback. Both fields are reset at
     * each write.
     */
    private Uri savedUri;
    private LException error;

    public GallerySaveOption(Context context) {
        super(context, "SaveMethodGallery", 383, DrawableIds.ic_gallery);
    }

    /**
     * After the process was recreated there is nothing of a gallery save to resume: it needs no
     * answer from another activity.
     */
    public static void restoreSave(Context context, RestoreParam param) {
        Log2.info("SaveMethodGallery", "restoreSave: " + param);
    }

    @Override
    public void write() {
        if (!checkMaxSize()) {
            return;
        }
        // Reset so that the outcome of an earlier save is never reported for this one.
        savedUri = null;
        error = null;
        BusyDialogController controller = new BusyDialogController(getContext());
        controller.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController c) {
                // An error takes precedence. When neither field was set, nothing is shown.
                if (error != null) {
                    ErrorReporter.showErrorWithException(getContext(), 405, error, true);
                } else if (savedUri != null) {
                    notifyFinished();
                    showMessage(400, savedUri);
                }
            }
        });
        controller.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = saveBitmap("gallery");
                    savedUri = copyToGallery(path);
                } catch (LException e) {
                    Log2.error(e);
                    error = e;
                }
            }
        });
    }

    private String getOutputName() {
        String name = StorageUtils.sanitizeFileNameTrimmed(getFileName(), getFormatName().length()).trim();
        // If sanitizing and trimming leave nothing, the base name falls back to "photo".
        if (name.length() <= 0) {
            name = "photo";
        }
        return name;
    }

    private Uri copyToGallery(String path) throws LException {
        String name = getOutputName();
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = getContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name + getFormatName());
            values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType());
            values.put(MediaStore.Images.Media.RELATIVE_PATH, RELATIVE_DIR);
            // A pending entry is hidden from other apps until its bytes are written. The flag is
            // cleared after the copy.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri;
            try {
                uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                throw LException.fromThrowable(e);
            }
            // insert may return null without throwing; that case is turned into an LException.
            if (uri == null) {
                throw new LException("MediaStore insert failed");
            }
            try {
                StreamUtil.copyFileToUri(getContext(), path, uri);
            } catch (LException e) {
                // Removes the half-written entry so that no empty image is left in the gallery. A
                // failure here is only logged, so the copy's own error is still the one thrown.
                try {
                    cr.delete(uri, null, null);
                } catch (Exception e2) {
                    Log2.logException(e2);
                }
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Failing to clear the pending flag is logged, not thrown; the URI is still returned
            // as the result.
            try {
                cr.update(uri, done, null, null);
            } catch (Exception e) {
                Log2.logException(e);
            }
            return uri;
        }
        String dir = StorageUtils.getPhotoEditorPath(null, true);
        // A unique name keeps an existing photo of the same name from being overwritten.
        File out = uniqueFile(dir, name, getFormatName());
        ensureParentDir(getContext(), out.getAbsolutePath());
        StreamUtil.copyFile(path, out.getAbsolutePath());
        Uri uri = insertImageIntoMediaStore(out.getAbsolutePath(), true);
        // Falls back to a file URI when registering with the media store gives none.
        return (uri != null) ? uri : Uri.fromFile(out);
    }

    /**
     * name.ext, or name (1).ext, name (2).ext, ... when taken.
     */
    static File uniqueFile(String dir, String name, String ext) {
        File f = new File(dir, name + ext);
        int n = 1;
        while (f.exists()) {
            f = new File(dir, name + " (" + n + ")" + ext);
            n++;
        }
        return f;
    }
}
