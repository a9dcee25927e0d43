/*
 * Asks for confirmation, then, in a busy dialog's background runnable, saves the photo to a file
 * through saveBitmap and streams that file to WallpaperManager. The background step records its
 * outcome in error or done. The dismiss callback, which runs once the busy dialog closes, reads
 * them and shows either an error or a success message.
 */
package app.activity;

import android.app.WallpaperManager;
import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;

import app.dialog.AlertDialogs;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.SnackbarHelper;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * Sets the photo, encoded as JPEG, as the device's wallpaper after the user confirms.
 */
public class WallpaperSaveOption extends BaseImageWriter {

    /**
     * Outcome of the latest run, written by the background runnable and read in the dismiss
     * callback; an error takes precedence over done.
     */
    private LException error;
    private boolean done;

    public WallpaperSaveOption(Context context) {
        super(context, "SaveMethodWallpaper", 385, DrawableIds.galleryIcon);
    }

    @Override
    public void write() {
        if (!checkMaxSize()) {
            return;
        }
        final Context context = getContext();
        AlertDialogs.showConfirmDialog(context,
                ResourceUtils.getString(context, 391),
                ResourceUtils.getString(context, 385),
                ResourceUtils.getString(context, 51), null,
                new AlertDialogs.ConfirmCallback() {
                    @Override
                    public void onAccept() {
                        setWallpaper();
                    }

                    @Override
                    public void onDismiss() {
                    }
                }, "SaveMethodWallpaper");
    }

    private void setWallpaper() {
        // Both are reset so that a previous run's result cannot show again.
        error = null;
        done = false;
        BusyDialogController controller = new BusyDialogController(getContext());
        controller.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController c) {
                if (error != null) {
                    ErrorReporter.showErrorWithException(getContext(), 407, error, true);
                } else if (done) {
                    notifyFinished();
                    SnackbarHelper.showResource(getContext(), 401, -1);
                }
            }
        });
        controller.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = saveBitmap("wallpaper");
                    try (InputStream in = new FileInputStream(path)) {
                        WallpaperManager.getInstance(getContext()).setStream(in);
                    }
                    // Set only after setStream returns, so a failure at any step leaves it false
                    // and fills error instead.
                    done = true;
                } catch (LException e) {
                    Log2.error(e);
                    error = e;
                } catch (Exception e) {
                    Log2.error(e);
                    // Other exceptions, such as I/O errors from the file stream, are wrapped so
                    // the dismiss callback has one type to report.
                    error = LException.fromThrowable(e);
                }
            }
        });
    }
}
