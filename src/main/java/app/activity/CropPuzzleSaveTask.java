/*
 * Cuts a source bitmap into a centred grid of equal tiles on a background thread and encodes each
 * tile to its own image file. Files go either to a plain directory or, for a content URI
 * destination, through a temporary cache file that is copied into a document. doInBackground
 * reports each saved tile, and at most one failure, through publishProgress. onProgressUpdate
 * hands every TaskResult to publishResult, which writes a journal line, computes the percentage,
 * counts errors and keeps the first warning. onPostExecute or onCancelled then pass that
 * accumulated state to the TaskCallback, and one tile bitmap, canvas and paint are reused for
 * every tile.
 */
package app.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.File;

import app.activity2.BaseActivity;
import app.storage.BackgroundTask;
import app.file.FileUtil;
import app.file.StreamUtil;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.SuffixButton.FormatItem;
import log.Log2;
import app.media.StorageUtils;
import app.pdf.Settings2;
import res.AttrIds;
import app.dialog.FilenameTemplate;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import util.ResourceUtils;

public class CropPuzzleSaveTask extends BackgroundTask {
    private final int tileHeight;
    private final FormatItem numberFormat;
    private final LBitmapCodec.ImageFormat codecOptions;
    private final int quality;
    private final int scale;
    private final TaskCallback callback;
    private final int errorColor;

    private final BitmapHolder bitmapSource;
    private final int tileWidth;
    private final String sourcePath;
    private final String outputDir;
    private final String outputName;
    private final boolean overwrite;
    private final StorageFileChecker mediaStore;
    private final Settings2 exifSink;

    private final BaseActivity host;

    /**
     * Number of published results that carried an error message; the final callbacks only test
     * whether it is above zero.
     */
    private int errorCount;
    /**
     * Warning of the first result that had one (the exception detail); later warnings are dropped.
     */
    private String firstWarning;

    public CropPuzzleSaveTask(BaseActivity activity, BitmapHolder bitmapHolder, int tileWidth, int tileHeight,
                              String sourcePath, String outputDir, String outputName, FormatItem formatItem,
                              boolean overwrite, StorageFileChecker mediaStore, LBitmapCodec.ImageFormat codecOptions,
                              int quality, int scale, Settings2 exifSource, TaskCallback callback) {
        super("ToolCropPuzzleSaveTask");
        this.host = activity;
        this.bitmapSource = bitmapHolder;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.sourcePath = sourcePath;
        this.outputDir = outputDir;
        this.outputName = outputName;
        this.numberFormat = formatItem;
        this.overwrite = overwrite;
        this.mediaStore = mediaStore;
        this.codecOptions = codecOptions;
        this.quality = quality;
        this.scale = scale;
        this.exifSink = exifSource;
        this.callback = callback;
        // Resolved once here so publishResult can colour error text for every result without
        // looking the colour up again.
        this.errorColor = ResourceUtils.resolveColor(activity, AttrIds.errorColor);
    }

    @Override
    protected void doInBackground() {
        // One-based tile counter, used both as the number in each file name and as the "done"
        // count for progress.
        int displayIndex = 1;
        TaskResult lastResult = null;
        Bitmap bitmap = null;
        Canvas canvas = null;
        Paint paint = null;
        String currentFileName = null;

        // Tiles for a content URI are encoded into a temporary file first and then copied to the document.
        String mediaSourcePath = null;
        try {
            if (StorageHelper.isContentUri(outputDir)) {
                mediaSourcePath = StorageUtils.getCachePath(host, null, "tool-crop-puzzle.tmp", true);
            }
        } catch (LException e) {
            Log2.logError(e);
            // Row and column -1 keep publishResult from printing a tile coordinate, and done =
            // total = 1 makes the reported percentage 1 * 100 / 1 = 100.
            lastResult = new TaskResult(-1, -1, 1, 1, null, ResourceUtils.getString(host, 44) + " : " + e.getDisplayMessage(host), e.getDetail());
            // Left null so the tile loop is skipped and no temporary file is deleted at the end.
            mediaSourcePath = null;
        }

        if (lastResult == null) {
            // Declared outside the loops at -1 so a failure before the first tile, such as
            // creating the tile bitmap, is reported without coordinates.
            int col = -1;
            int row = -1;

            String baseName = StorageUtils.getFileName(sourcePath);
            String[] splitName = StorageUtils.splitExtension(baseName);
            FilenameTemplate filenameTemplate = new FilenameTemplate(outputName);

            int srcWidth = bitmapSource.getWidth();
            int srcHeight = bitmapSource.getHeight();
            // Integer division drops partial tiles; e.g. width 1000 with tileWidth 300 gives 3
            // columns, and offsetX = (1000 - 900) / 2 = 50, so the tiles cover x 50 to 950 and the
            // leftover margin is split evenly.
            int cols = srcWidth / tileWidth;
            int rows = srcHeight / tileHeight;
            int totalTiles = rows * cols;
            int offsetX = (srcWidth - tileWidth * cols) / 2;
            int offsetY = (srcHeight - tileHeight * rows) / 2;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            // SRC replaces every destination pixel, alpha included, so the reused tile bitmap
            // keeps nothing from the previous tile.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

            try {
                // A single tile bitmap and canvas serve all tiles; each tile is fully encoded
                // before the next draw overwrites it.
                bitmap = BitmapUtils.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);

                Rect src = new Rect(0, 0, tileWidth, tileHeight);
                Rect dst = new Rect();

                for (row = 0; row < rows; row++) {
                    for (col = 0; col < cols; col++) {
                        int left = offsetX + col * tileWidth;
                        int top = offsetY + row * tileHeight;
                        // dst holds this tile's region in source-bitmap coordinates, while src
                        // always spans the whole tile bitmap.
                        dst.set(left, top, left + tileWidth, top + tileHeight);
                        Bitmap tile = bitmapSource.getBitmap();
                        BitmapUtils.drawBitmap(canvas, tile, dst, src, paint, false);

                        // The name is the template applied to the source name without its
                        // extension, then the formatted one-based index, then the codec's
                        // extension.
                        String tileName = StorageUtils.sanitizeFileNameTrimmed(
                                filenameTemplate.buildFilename(splitName[0], 0L, 0L, 0L, null), 10)
                                + numberFormat.formatValue(displayIndex)
                                + LBitmapCodec.extension(codecOptions);
                        currentFileName = tileName;

                        // For a content URI the tile is encoded to the temporary file, a document
                        // for this name is reused from the cache or created and cached, and the
                        // bytes are copied into it; the journal shows the name the document
                        // reports.
                        if (mediaSourcePath != null) {
                            LBitmapCodec.saveBitmap(bitmap, mediaSourcePath, codecOptions, quality, scale, exifSink);
                            Uri existingUri = mediaStore.getCachedUri(tileName);
                            if (existingUri == null) {
                                Uri createdUri = StorageHelper.createDocument(host, outputDir,
                                        LBitmapCodec.mimeType(codecOptions), tileName);
                                mediaStore.cacheUri(host, createdUri);
                                existingUri = createdUri;
                            }
                            currentFileName = StorageUtils.getDisplayName(host, existingUri);
                            StreamUtil.copyFileToUri(host, mediaSourcePath, existingUri);
                        } else {
                            String outputPath = outputDir + "/" + tileName;
                            File outputFile = new File(outputPath);
                            boolean fileExists = outputFile.exists();
                            // Without overwrite, an existing file throws out of both loops to the
                            // catch, so no further tiles are written.
                            if (!overwrite && fileExists) {
                                throw new LException(ResourceUtils.getString(host, 259));
                            }
                            LBitmapCodec.saveBitmap(bitmap, outputPath, codecOptions, quality, scale, exifSink);
                            // Replacing a file removes its old thumbnail before the media scan.
                            if (fileExists) {
                                StorageUtils.deleteThumbnail(host, outputPath);
                            }
                            StorageUtils.scanMediaFile(host, outputPath, null);
                            currentFileName = tileName;
                        }

                        // Checked after the tile is written, so on cancellation the last saved
                        // tile is never reported.
                        if (isCancelled()) {
                            break;
                        }
                        TaskResult progressResult = new TaskResult(row, col, displayIndex, totalTiles, currentFileName, null, null);
                        publishProgress(progressResult);
                        displayIndex++;
                    }
                    // The inner break only leaves the column loop; this second check also stops
                    // the row loop.
                    if (isCancelled()) {
                        break;
                    }
                }
            } catch (LException e2) {
                Log2.logError(e2);
                // displayIndex was not advanced for the failing tile, so e.g. a failure on tile 3
                // of 10 reports 30 percent.
                lastResult = new TaskResult(row, col, displayIndex, totalTiles, currentFileName, e2.getDisplayMessage(host), e2.getDetail());
            } finally {
                // Runs on success, failure or cancellation, so the tile bitmap and canvas are
                // freed before any final report.
                if (canvas != null) {
                    BitmapUtils.releaseCanvas(canvas);
                }
                BitmapUtils.recycle(bitmap);
            }
        }

        // The failure is published after cleanup, as the last progress item.
        if (lastResult != null) {
            publishProgress(lastResult);
        }
        if (mediaSourcePath != null) {
            // The temporary file is removed whether or not the run succeeded.
            FileUtil.deleteQuietly(mediaSourcePath);
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        // The third argument is true here and false in onPostExecute, which separates cancellation
        // from normal completion.
        callback.onStateChanged(errorCount > 0, firstWarning, true);
    }

    @Override
    protected final void onPostExecute() {
        super.onPostExecute();
        callback.onStateChanged(errorCount > 0, firstWarning, false);
    }

    @Override
    protected void onProgressUpdate(Object result) {
        // Every publishProgress call in this class passes a TaskResult, so the cast holds.
        publishResult((TaskResult) result);
    }

    protected final void publishResult(CropPuzzleSaveTask.TaskResult result) {
        super.onProgressUpdate(result);
        SpannableStringBuilder text = new SpannableStringBuilder();
        // A negative row or column marks a failure not tied to a tile; otherwise the line reads
        // e.g. "(1,2) ➔ name" with zero-based coordinates.
        if (0 <= result.row
                && 0 <= result.column) {
            text.append("(" + result.row + "," + result.column + ")");
            if (result.outputName != null) {
                text.append(" ➔ ");
                text.append(result.outputName);
            }
        }
        if (result.errorMessage != null) {
            // The " : " separator is added only when a coordinate prefix was written.
            if (0 < text.length()) {
                text.append(" : ");
            }
            text.append(ResourceUtils.colorText(result.errorMessage, errorColor));
        }
        text.append("\n\n");

        // Integer percentage; e.g. 3 of 8 tiles gives 300 / 8 = 37.
        callback.onProgress(result.done * 100 / result.total, text);

        if (result.errorMessage != null) {
            ++errorCount;
        }
        if (result.warning != null && firstWarning == null) {
            firstWarning = result.warning;
        }
    }

    public interface TaskCallback {

        void onProgress(int percent, CharSequence journal);

        /**
         * Receives the error flag, the first warning and a flag that is true when the run was
         * cancelled.
         */
        void onStateChanged(boolean hasErrors, String firstWarning, boolean running);
    }

    /**
     * One progress or failure report: row and column are -1 when not tied to a tile, done is
     * one-based, and warning carries the exception detail.
     */
    public static class TaskResult {

        public int row;

        public int column;

        public int done;

        public int total;

        public String outputName;

        public String errorMessage;

        public String warning;

        public TaskResult(int row, int column, int done, int total, String outputName, String errorMessage, String warning) {
            this.row = row;
            this.column = column;
            this.done = done;
            this.total = total;
            this.outputName = outputName;
            this.errorMessage = errorMessage;
            this.warning = warning;
        }
    }
}
