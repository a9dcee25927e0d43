/*
 * Copies a list of already-extracted GIF frame files into an output folder as a background task,
 * naming each copy from a filename template plus a per-frame suffix, and reports progress to a
 * callback. doInBackground walks the frames in order, writing either through a document-provider
 * URI (when the output directory is a content URI) or to a plain file path, and publishes one
 * FrameStatus per copied frame. Each published status reaches showStatus through onProgressUpdate,
 * which builds a "source ➔ target" line, computes a percentage and tallies errors and the first
 * output path. onPostExecute and onCancelled then pass the error flag and first output to the
 * callback, with running false or true respectively.
 */
package app.activity;

import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.activity2.BaseActivity;
import app.dialog.FilenameTemplate;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import app.file.StreamUtil;
import app.media.StorageUtils;
import app.storage.BackgroundTask;
import res.AttrIds;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.SuffixButton;
import log.Log2;
import util.ResourceUtils;

public class GifFrameSaveTask extends BackgroundTask {
    private final BaseActivity host;
    private final String sourceText;
    private final ArrayList<MediaItem> frames;
    private final String outputDir;
    private final String fileNameBase;
    private final SuffixButton.FormatItem namer;
    private final boolean overwrite;
    private final StorageFileChecker mediaStore;
    private final FrameSaveCallback callback;
    /**
     * Resolved once from the host's theme so showStatus can color error text without a lookup per
     * update.
     */
    private final int errorColor;
    /**
     * Counted in showStatus for each status carrying an error message; a non-zero count becomes
     * the hasError flag given to the callback.
     */
    private int errorCount;
    /**
     * Holds the first non-null outputPath seen by showStatus; later ones are ignored.
     */
    private String firstOutput;

    public interface FrameSaveCallback {
        void onProgress(int progress, CharSequence status);

        void onRunStateChanged(boolean hasError, String firstOutput, boolean running);
    }

    /**
     * Per-frame progress record; index is 1-based and is divided by total for the percentage, and
     * a non-null errorMessage marks a failed frame.
     */
    public static class FrameStatus {
        public int index;
        public int total;
        public String sourceName;
        public String targetName;
        public String errorMessage;
        public String outputPath;

        public FrameStatus(int index, int total, String sourceName, String targetName, String errorMessage, String outputPath) {
            this.index = index;
            this.total = total;
            this.sourceName = sourceName;
            this.targetName = targetName;
            this.errorMessage = errorMessage;
            this.outputPath = outputPath;
        }
    }

    public GifFrameSaveTask(BaseActivity host, String sourceText, ArrayList<MediaItem> frames, String outputDir, String fileNameBase, SuffixButton.FormatItem namer, boolean overwrite, StorageFileChecker mediaStore, FrameSaveCallback callback) {
        super("ToolGifFrameSaveTask");
        this.host = host;
        this.sourceText = sourceText;
        this.frames = frames;
        this.outputDir = outputDir;
        this.fileNameBase = fileNameBase;
        this.namer = namer;
        this.overwrite = overwrite;
        this.mediaStore = mediaStore;
        this.callback = callback;
        errorColor = ResourceUtils.getAttrColor(host, AttrIds.colorError);
    }

    @Override
    protected void doInBackground() {
        BaseActivity baseActivity = host;
        // Content URIs go through the document-provider branch; any other value is treated as a
        // filesystem directory path.
        boolean useDocumentProvider = StorageHelper.isContentUri(outputDir);
        // sourcePair[0] is the source file name without its extension and serves as the template's
        // base name.
        String[] sourcePair = StorageUtils.splitExtension(StorageUtils.getFileName(sourceText));
        FilenameTemplate saveTemplate = new FilenameTemplate(fileNameBase);
        int totalFrames = frames.size();
        String currentSourceName = null;
        String currentTargetName = null;
        FrameStatus status = null;
        // 1-based count of published frames; it is incremented only after a successful copy, so on
        // failure it identifies the frame that failed.
        int index = 1;
        try {
            Iterator<MediaItem> iterator = frames.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                MediaItem frame = iterator.next();
                currentSourceName = frame.displayName;
                String baseName = sourcePair[0];
                long frameNo = 0L;
                long duration = 0L;
                // Every template input here is the same on each pass, so sliceName is identical
                // for all frames and only the suffix tells them apart.
                String sliceName = StorageUtils.sanitizeFileNameTrimmed(saveTemplate.buildFilename(baseName, frameNo, frameNo, duration, null), 10);
                // A numeric display name such as "7" yields formatValue(7); any parse failure
                // leaves the index at 0.
                int frameIndex = 0;
                try {
                    frameIndex = Integer.parseInt(currentSourceName);
                } catch (Exception ignored) {
                }
                String suffix = namer.formatValue(frameIndex);
                LBitmapCodec.ImageFormat format = LBitmapCodec.ImageFormat.GIF;
                currentTargetName = sliceName + suffix + LBitmapCodec.extension(format);
                if (useDocumentProvider) {
                    // A document already created under this name in the checker's cache is reused;
                    // otherwise a new one is created and cached, so a repeated name maps to the
                    // same URI.
                    Uri existingUri = mediaStore.getCachedUri(currentTargetName);
                    if (existingUri == null) {
                        existingUri = StorageHelper.createDocument(baseActivity, outputDir, LBitmapCodec.mimeType(format), currentTargetName);
                        mediaStore.cacheUri(baseActivity, existingUri);
                    }
                    // The reported name is read back from the URI rather than taken from the
                    // requested one, so the status shows what the provider actually stored.
                    currentTargetName = StorageUtils.getDisplayName(baseActivity, existingUri);
                    StreamUtil.copyFileToUri(baseActivity, frame.path, existingUri);
                } else {
                    String targetPath = outputDir + "/" + currentTargetName;
                    boolean exists = new File(targetPath).exists();
                    // An existing file is replaced only when overwrite is set; otherwise the whole
                    // run stops with an LException carrying a localized message.
                    if (overwrite || !exists) {
                        StreamUtil.copyFile(frame.path, targetPath);
                        // Only a replaced file can have a stale thumbnail, so it is removed before
                        // the media scan.
                        if (exists) {
                            StorageUtils.deleteThumbnail(baseActivity, targetPath);
                        }
                        StorageUtils.scanMediaFile(baseActivity, targetPath, null);
                    } else {
                        throw new LException(ResourceUtils.getString(baseActivity, 259));
                    }
                }
                // Cancellation is checked after each copy, so the frame in progress still
                // finishes; status stays null so nothing further is published.
                if (isCancelled()) {
                    status = null;
                    break;
                }
                // A success status carries no error or output path, so it adds nothing to
                // errorCount or firstOutput.
                publishProgress(new FrameStatus(index, totalFrames, currentSourceName, currentTargetName, null, null));
                index++;
            }
        } catch (LException e) {
            Log2.logError(e);
            status = new FrameStatus(index, totalFrames, currentSourceName, currentTargetName, e.getMessage(host), e.getDetail());
        }
        // Only the error path leaves status non-null here.
        if (status != null) {
            publishProgress(status);
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        // A cancelled run reports running as true, unlike onPostExecute.
        callback.onRunStateChanged(errorCount > 0, firstOutput, true);
    }

    @Override
    protected final void onPostExecute() {
        super.onPostExecute();
        callback.onRunStateChanged(errorCount > 0, firstOutput, false);
    }

    @Override
    protected void onProgressUpdate(Object value) {
        showStatus((FrameStatus) value);
    }

    protected final void showStatus(FrameStatus status) {
        super.onProgressUpdate(status);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(status.sourceName);
        if (status.targetName != null) {
            builder.append(" ➔ ");
            builder.append(status.targetName);
        }
        if (status.errorMessage != null) {
            if (builder.length() > 0) {
                builder.append(" : ");
            }
            builder.append(ResourceUtils.colorText(status.errorMessage, errorColor));
        }
        builder.append("\n\n");
        // Integer percentage: frame 3 of 8 gives 300 / 8 = 37. With no frames nothing is
        // published, so total is not zero here.
        callback.onProgress((status.index * 100) / status.total, builder);
        if (status.errorMessage != null) {
            errorCount++;
        }
        String output = status.outputPath;
        if (output != null && firstOutput == null) {
            firstOutput = output;
        }
    }
}
