/*
 * Renders a range of PDF pages to image files on a background task and reports each page to a
 * ProgressListener. doInBackground renders pages firstPage through lastPage one at a time into a
 * single reused BitmapHolder, and names each file from the filename template, a page-number suffix
 * and the format's extension. It writes each file straight to a path, or, for a content-URI output
 * folder, through a temp cache file that is copied into a created or cached document. Each success
 * and the first failure go through publishProgress to publishResult, which builds a progress line,
 * computes the percent and counts errors.
 */
package app.activity;

import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.File;

import app.activity2.BaseActivity;
import app.dialog.FilenameTemplate;
import app.dialog.StorageFileChecker;
import app.dialog.StorageHelper;
import app.file.FileUtil;
import app.file.StreamUtil;
import app.media.StorageUtils;
import app.pdf.Settings2;
import app.storage.BackgroundTask;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.PdfDocumentRenderer;
import lib.widget.SuffixButton.FormatItem;
import log.Log2;
import res.AttrIds;
import util.ResourceUtils;

public class PdfCaptureSaveTask extends BackgroundTask {
    private final BaseActivity context;
    private final PdfDocumentRenderer document;
    private final int firstPage;
    private final int lastPage;
    private final String outputDir;
    private final String nameTemplate;
    private final FormatItem suffixFormat;
    private final boolean overwrite;
    private final StorageFileChecker uriCache;
    private final LBitmapCodec.ImageFormat imageFormat;
    private final int quality;
    private final int scale;
    private final Settings2 effects;
    private final ProgressListener callback;
    /**
     * Theme error color, resolved once in the constructor and used to color error messages in the
     * progress lines.
     */
    private final int errorColor;

    /**
     * Changed only in publishResult. onPostExecute and onCancelled read it to report whether any
     * page failed and the first error title seen.
     */
    private int errorCount;
    private String firstErrorTitle;

    public PdfCaptureSaveTask(
        BaseActivity context,
        PdfDocumentRenderer document,
        int firstPage,
        int lastPage,
        String outputDir,
        String nameTemplate,
        FormatItem suffixFormat,
        boolean overwrite,
        StorageFileChecker uriCache,
        LBitmapCodec.ImageFormat imageFormat,
        int quality,
        int scale,
        Settings2 effects,
        ProgressListener callback
    ) {
        super("ToolPdfCaptureSaveTask");
        this.context = context;
        this.document = document;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.outputDir = outputDir;
        this.nameTemplate = nameTemplate;
        this.suffixFormat = suffixFormat;
        this.overwrite = overwrite;
        this.uriCache = uriCache;
        this.imageFormat = imageFormat;
        this.quality = quality;
        this.scale = scale;
        this.effects = effects;
        this.callback = callback;
        this.errorColor = ResourceUtils.getAttrColor(context, AttrIds.errorColor);
    }

    @Override
    protected void doInBackground() {
        // Holds the failure that stops the loop. It is published only after the loop has ended and
        // the bitmap has been released.
        PageResult result = null;
        String tempPath = null;
        // Content-URI output cannot be written by file path, so each bitmap is first encoded into
        // a cache file and copied afterwards. If that cache path cannot be obtained, one result
        // with index -1 is published and no page is rendered.
        boolean isContentUri = StorageHelper.isContentUri(outputDir);
        if (isContentUri) {
            try {
                tempPath = StorageUtils.getCachePath(context, null, "tool-pdf-capture.tmp", true);
            } catch (LException e) {
                Log2.logError(e);
                publishProgress(new PageResult(-1, null, ResourceUtils.getString(context, 44) + " : " + e.getDisplayMessage(context), e.getErrorTitle()));
                return;
            }
        }

        // Index 0 of splitExtension's result, the document's file name without its extension, is
        // the name passed to the filename template.
        String[] nameParts = StorageUtils.splitExtension(StorageUtils.getFileName(document.getDocumentName()));
        FilenameTemplate nameTemplateValues = new FilenameTemplate(nameTemplate);
        // One PageInfo and one BitmapHolder are reused for every page. The finally block releases
        // the holder even when rendering or saving throws.
        PdfDocumentRenderer.PageInfo pageInfo = new PdfDocumentRenderer.PageInfo();
        BitmapHolder holder = new BitmapHolder(context);
        try {
            for (int index = firstPage; index <= lastPage; index++) {
                pageInfo.setPageIndex(index);
                LException error = document.renderPageInto(pageInfo, holder);
                if (error == null) {
                    String baseName = StorageUtils.sanitizeFileNameTrimmed(nameTemplateValues.buildFilename(nameParts[0], 0, 0, 0, null), 10);
                    // The base name is the same for every page, so the suffix keeps the names
                    // apart. Page index 4 is formatted from 5, the one-based page number, before
                    // the extension is appended.
                    String currentName = baseName + suffixFormat.formatValue(index + 1) + LBitmapCodec.extension(imageFormat);
                    if (tempPath != null) {
                        try {
                            LBitmapCodec.saveBitmap(holder.getBitmap(), tempPath, imageFormat, quality, scale, effects);
                            // A document already created under this name is reused through
                            // uriCache; otherwise a new document is created in the output folder
                            // and cached. The reported name is then replaced by the display name
                            // read for that URI.
                            Uri uri = uriCache.getCachedUri(currentName);
                            if (uri == null) {
                                uri = StorageHelper.createDocument(context, outputDir, LBitmapCodec.mimeType(imageFormat), currentName);
                                uriCache.cacheUri(context, uri);
                            }
                            currentName = StorageUtils.getDisplayName(context, uri);
                            StreamUtil.copyFileToUri(context, tempPath, uri);
                        } catch (LException e) {
                            error = e;
                        }
                    } else {
                        try {
                            String outputPath = outputDir + "/" + currentName;
                            boolean exists = new File(outputPath).exists();
                            // With a plain path, an existing file is an error unless overwrite is
                            // set. When an existing file is overwritten its thumbnail is deleted,
                            // and StorageUtils.scanMediaFile then runs on the saved path.
                            if (!overwrite && exists) {
                                error = new LException(ResourceUtils.getString(context, 259));
                            } else {
                                LBitmapCodec.saveBitmap(holder.getBitmap(), outputPath, imageFormat, quality, scale, effects);
                                if (exists) {
                                    StorageUtils.deleteThumbnail(context, outputPath);
                                }
                                StorageUtils.scanMediaFile(context, outputPath, null);
                            }
                        } catch (Exception e) {
                            // saveBitmap throws its LException undeclared.
                            error = LException.wrap(e);
                        }
                    }

                    if (error == null) {
                        // Cancellation is checked only after a page is saved, so the page being
                        // processed is written but not reported.
                        if (isCancelled()) {
                            break;
                        }
                        publishProgress(new PageResult(index, currentName, null, null));
                    } else {
                        Log2.logError(error);
                        // A save failure keeps the page's name so the progress line shows which
                        // file failed. The loop stops and no later page is tried.
                        result = new PageResult(index, currentName, error.getDisplayMessage(context), error.getErrorTitle());
                        break;
                    }
                } else {
                    Log2.logError(error);
                    // A render failure stops the loop too, and it has no output name yet.
                    result = new PageResult(index, null, error.getDisplayMessage(context), error.getErrorTitle());
                    break;
                }
            }
        } finally {
            holder.release();
        }

        if (result != null) {
            publishProgress(result);
        }
        // The temp cache file is deleted after the loop, including after an early stop.
        if (tempPath != null) {
            FileUtil.deleteQuietly(tempPath);
        }
    }

    @Override
    protected final void onPostExecute() {
        super.onPostExecute();
        // Both end callbacks pass the accumulated error state. The last argument is true when the
        // task ran to completion and false when it was cancelled.
        callback.onStateChanged(errorCount > 0, firstErrorTitle, true);
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        callback.onStateChanged(errorCount > 0, firstErrorTitle, false);
    }

    @Override
    protected void onProgressUpdate(Object object) {
        // doInBackground publishes only PageResult objects, so this cast holds for this task.
        publishResult((PageResult) object);
    }

    /**
     * For index 4 and name "p5.png" this builds the line "5 ➔ p5.png". On an error it adds " : "
     * and the colored message. A negative index leaves out the page part, so only the message is
     * shown.
     */
    protected final void publishResult(PageResult result) {
        super.onProgressUpdate(result);
        SpannableStringBuilder progressMessage = new SpannableStringBuilder();
        if (result.index >= 0) {
            progressMessage.append("" + (result.index + 1));
            if (result.outputName != null) {
                progressMessage.append(" ➔ ");
                progressMessage.append(result.outputName);
            }
        }
        if (result.errorMessage != null) {
            if (progressMessage.length() > 0) {
                progressMessage.append(" : ");
            }
            progressMessage.append(ResourceUtils.colorize(result.errorMessage, errorColor));
        }
        progressMessage.append("\n\n");

        // Percent is the number of pages up to this one over the size of the range, in integer
        // arithmetic. For pages 10 to 19 at index 14: (14 - 10 + 1) * 100 / 10 = 50.
        callback.onProgress((result.index - firstPage + 1) * 100 / (lastPage - firstPage + 1), progressMessage);
        if (result.errorMessage != null) {
            errorCount++;
        }
        // Only the first non-null error title is kept.
        if (result.errorTitle != null && firstErrorTitle == null) {
            firstErrorTitle = result.errorTitle;
        }
    }

    /**
     * Receives per-page progress and, at the end, whether any page failed, the first error title
     * and whether the task finished rather than being cancelled.
     */
    public interface ProgressListener {
        void onProgress(int percent, CharSequence message);

        void onStateChanged(boolean hasErrors, String firstErrorTitle, boolean finished);
    }

    /**
     * One published outcome: the zero-based page index (-1 when the failure came before any page),
     * the written name if there is one, and an error message and title that are both null on
     * success.
     */
    public static class PageResult {
        public int index;
        public String outputName;
        public String errorMessage;
        public String errorTitle;

        public PageResult(int index, String outputName, String errorMessage, String errorTitle) {
            this.index = index;
            this.outputName = outputName;
            this.errorMessage = errorMessage;
            this.errorTitle = errorTitle;
        }
    }
}
