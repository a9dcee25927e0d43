/*
 * Encodes the current photo in the background behind a busy dialog and, once the dialog closes,
 * either reports the failure or sends a view intent for the copied file. The background runnable
 * and the dismiss callback share only the previewUri and error fields, which write clears before
 * starting.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.file.StreamUtil;
import app.media.StorageUtils;
import app.provider.ProviderHelper;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import log.Log2;
import res.DrawableIds;

/**
 * Shows the photo as it would be saved (in the chosen format and quality) in a viewer app: the
 * encoded file is put in the app's "preview" folder and opened through the app's file provider.
 */
public class PreviewOption extends BaseImageWriter {

    /**
     * The content URI of the copy; it is non-null only when every background step succeeded.
     */
    private Uri previewUri;
    /**
     * The failure of the last run; when set, it takes precedence over previewUri and the viewer is
     * not opened.
     */
    private LException error;

    public PreviewOption(Context context) {
        super(context, "SaveMethodPreview", 177, DrawableIds.ic_open);
    }

    @Override
    public void write() {
        // When checkMaxSize fails, no dialog or background work is started.
        if (!checkMaxSize()) {
            return;
        }
        // Cleared so that a result or error from an earlier run is not shown again.
        previewUri = null;
        error = null;
        BusyDialogController controller = new BusyDialogController(getContext());
        controller.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController c) {
                if (error != null) {
                    ErrorReporter.showErrorWithException(getContext(), 404, error, true);
                } else if (previewUri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(previewUri, getMimeType());
                    // The viewer app needs this flag to read the provider URI it is handed.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startIntent(intent, null);
                }
            }
        });
        controller.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = saveBitmap("preview");
                    String dir = StorageUtils.getInternalFilesPath(getContext(), "preview", null, true);
                    // Emptying the folder first leaves only the newest preview file in it.
                    StorageUtils.deleteFilesIn(dir);
                    String name = "preview" + getFormatName();
                    StreamUtil.copyFile(path, dir + "/" + name);
                    previewUri = ProviderHelper.getInstance().createUri(dir + "/" + name, name, getMimeType());
                    // A null URI is turned into an LException so that the dismiss callback reports
                    // it like any other failure.
                    if (previewUri == null) {
                        throw new LException("preview uri");
                    }
                } catch (LException e) {
                    // Only LException is caught; the error field carries it to the dismiss
                    // callback.
                    Log2.error(e);
                    error = e;
                }
            }
        });
    }
}
