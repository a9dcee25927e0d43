/*
 * Writes a list of media items into one zip archive at an output URI on a background thread, with
 * the comment and password handed to ZipWriter.start. Items with no URI are added from their file
 * path, and the others are streamed under their display name with their queried modification time.
 * After each item doInBackground publishes its index, and updateProgress turns it into a line for
 * the Listener. A failure stores a message, a detail and the index being written, then publishes
 * that index once more, or -1 when no item was in progress. onComplete receives the stored message
 * and detail when the task ends or is cancelled.
 */
package app.activity;

import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import archive.ZipWriter;
import res.AttrIds;
import app.file.StreamUtil;
import stream.StreamOpener;
import lib.exception.LException;
import log.Log2;
import app.media.StorageUtils;
import app.storage.BackgroundTask;
import app.activity2.BaseActivity;
import util.ResourceUtils;

public class ZipSaveTask extends BackgroundTask {
    private final BaseActivity context;

    private final ArrayList entries;
    private final Uri outputUri;
    private final int compressionLevel;
    private final String comment;
    private final String password;
    private final Listener listener;

    private final int color;
    /**
     * Index of the item in progress when a failure happened, or -1; starting at -1 means no line
     * is marked before a failure.
     */
    private int errorIndex;
    private String errorMessage;
    private String errorDetail;

    public interface Listener {
        void onProgress(int progress, CharSequence message);
        void onComplete(String message, String detail, boolean isStarting);
    }

    public ZipSaveTask(BaseActivity activity, ArrayList entries, Uri uri, int level, String comment, String password, Listener listener) {
        super("ToolZipSaveTask");

        context = activity;
        this.entries = entries;
        outputUri = uri;
        compressionLevel = level;
        this.comment = comment;
        this.password = password;
        this.listener = listener;

        errorIndex = -1;
        color = ResourceUtils.getColor(activity, AttrIds.textColor);
    }

    @Override
    protected void doInBackground() {
        BufferedOutputStream os = null;
        ZipWriter zw = null;
        int index = -1;
        try {
            // A 128 KiB buffer sits between ZipWriter and the output stream.
            os = new BufferedOutputStream(StreamOpener.openOutputStream(context, outputUri), 131072);
            zw = new ZipWriter(os);
            zw.start(comment, password);
            // En adelante solo se cierra zw.
            os = null;
            for (int i = 0; i < entries.size(); i++) {
                // Records the item in progress so the catch can attach the error to it.
                index = i;
                MediaItem entry = (MediaItem)entries.get(i);
                if (entry.uri == null) {
                    zw.addFile(new File(entry.path), compressionLevel);
                } else {
                    InputStream is = null;
                    try {
                        is = StreamOpener.openInputStream(context, entry.uri);
                        long lastMod = StorageUtils.queryFileInfo(context, entry.uri, 8L).lastModified;
                        // A modification time of zero or less falls back to the current time.
                        Date date = lastMod > 0 ? new Date(lastMod) : new Date();
                        zw.addStream(is, entry.displayName, date, compressionLevel);
                    } finally {
                        if (is != null) StreamUtil.closeQuietly(is);
                    }
                }
                // Cancellation is checked after an item is added, so the last item written gets no
                // progress line.
                if (isCancelled()) break;
                publishProgress(i);
            }
            // Reset so that failures in finish or close are shown without an item name.
            index = -1;
            zw.finish();
            zw.close();
            // Ya cerrado.
            zw = null;
        } catch (Exception | OutOfMemoryError e) {
            Log2.logError(e);
            LException ex = LException.from(e);
            errorMessage = ex.getDisplayMessage(context);
            errorDetail = ex.getDetail();
            errorIndex = index;
        } finally {
            if (zw != null)  StreamUtil.closeQuietly(zw);
            if (os != null)  StreamUtil.closeQuietly(os);
        }
        // For a failing item this is its only line, because its regular progress was never
        // published.
        if (errorMessage != null) publishProgress(errorIndex);
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        // Cancellation also reports to the listener, passing true as the last argument instead of
        // false.
        listener.onComplete(errorMessage, errorDetail, true);
    }

    @Override
    protected final void onPostExecute() {
        super.onPostExecute();
        listener.onComplete(errorMessage, errorDetail, false);
    }

    @Override
    protected void onProgressUpdate(Object obj) {
        updateProgress((Integer)obj);
    }

    protected final void updateProgress(Integer index) {
        super.onProgressUpdate(index);
        // An index of -1 shows only the colored error and passes -1 as the progress.
        if (index < 0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(ResourceUtils.colorize(errorMessage, color));
            ssb.append("\n\n");
            listener.onProgress(-1, ssb);
        } else {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(((MediaItem)entries.get(index)).displayName);
            if (index == errorIndex) {
                ssb.append(" : ");
                ssb.append(ResourceUtils.colorize(errorMessage, color));
            }
            ssb.append("\n\n");
            // The percentage comes from the index, e.g. index 2 of 5 items gives 60.
            listener.onProgress((index + 1) * 100 / entries.size(), ssb);
        }
    }
}
