/*
 * Splits a GIF named by a MediaItem into frame files in a cache folder, as a background task, and
 * reports each frame to a listener as it is written. Frames and errors both travel as
 * GifFrameResult objects through publishProgress to handleResult, which forwards the frame and
 * keeps any error text. onPostExecute or onCancelled then passes that text to onFinished along
 * with the cancelled flag.
 */
package app.activity;

import android.net.Uri;

import java.io.File;
import java.util.Locale;

import app.activity2.BaseActivity;
import lib.exception.LException;
import lib.image.bitmap.FrameExtractor;
import app.media.StorageUtils;
import app.storage.BackgroundTask;

public class GifFrameExtractTask extends BackgroundTask {

    private final BaseActivity activity;
    private final MediaItem source;
    private final GifFrameListener listener;
    /**
     * Filled only from error results; when there is no error, these stay null and onFinished
     * receives null.
     */
    private String progressTitle;
    private String progressMessage;

    public interface GifFrameListener {
        void onFinished(String title, String message, boolean cancelled);
        void onFrameReady(int frameIndex, MediaItem frameItem);
    }

    public GifFrameExtractTask(BaseActivity activity, MediaItem source, GifFrameListener listener) {
        super("ToolGifFrameExtractTask");
        this.activity = activity;
        this.source = source;
        this.listener = listener;
    }

    @Override
    protected void doInBackground() {
        BaseActivity context = this.activity;
        try {
            final String outputDir = StorageUtils.getCachePath(context,
                    "gif-frames",
                    null,
                    true);
            // The frame folder is emptied first so files from an earlier run cannot mix with the
            // new frames.
            StorageUtils.deleteFilesIn(outputDir);

            Uri gifUri = this.source.uri;
            // Without a URI, only an absolute path is turned into a file URI; any other path
            // leaves nothing to extract, and the task finishes with no frames and no error.
            if (gifUri == null) {
                if (this.source.path.startsWith("/")) {
                    gifUri = Uri.fromFile(new File(this.source.path));
                } else {
                    gifUri = null;
                }
            }
            if (gifUri != null) {
                new FrameExtractor().extract(context,
                        gifUri,
                        new FrameExtractor.FrameListener() {
                            @Override
                            public void onFrame(int frameIndex, String filePath, int delayTime) {
                                // Each frame becomes a MediaItem with no URI, marked as extracted.
                                MediaItem frameItem = new MediaItem(filePath, (Uri) null, 0);
                                frameItem.extracted = true;
                                publishProgress(new GifFrameResult(frameIndex, frameItem, null, null));
                            }

                            @Override
                            public boolean isCancelled() {
                                // Ties the extractor's cancel check to this task's cancelled
                                // state.
                                return GifFrameExtractTask.this.isCancelled();
                            }

                            @Override
                            public String getFramePath(int frameIndex) {
                                // Frame files are named by index alone; frame 3, for example, is
                                // written to outputDir + "/3", and Locale.US keeps the digits
                                // ASCII.
                                return outputDir + "/" + String.format(Locale.US, "%d", frameIndex);
                            }
                        });
            }
        } catch (LException e) {
            log.Log2.logException(e);
            // An error is published as a result with index 0 and no frame, so it reaches
            // handleResult by the same path as frames.
            publishProgress(new GifFrameResult(0, null, e.getErrorText(this.activity), e.getErrorDetail()));
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        this.listener.onFinished(this.progressTitle, this.progressMessage, true);
    }

    @Override
    protected final void onPostExecute() {
        super.onPostExecute();
        this.listener.onFinished(this.progressTitle, this.progressMessage, false);
    }

    @Override
    protected void onProgressUpdate(Object result) {
        handleResult((GifFrameResult) result);
    }

    protected final void handleResult(GifFrameResult result) {
        super.onProgressUpdate(result);
        // onFrameReady is called for every result, including an error result whose frame is null.
        this.listener.onFrameReady(result.frameIndex, result.frame);
        // A later error message replaces the title, but only the first error detail is kept.
        if (result.errorMessage != null) {
            this.progressTitle = result.errorMessage;
        }
        if (result.errorDetail != null && this.progressMessage == null) {
            this.progressMessage = result.errorDetail;
        }
    }

    public static class GifFrameResult {
        public int frameIndex;
        public MediaItem frame;
        public String errorMessage;
        public String errorDetail;

        public GifFrameResult(int frameIndex, MediaItem frame, String errorMessage, String errorDetail) {
            this.frameIndex = frameIndex;
            this.frame = frame;
            this.errorMessage = errorMessage;
            this.errorDetail = errorDetail;
        }
    }
}
