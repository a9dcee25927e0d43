/*
 * Runs on the background task's worker and turns each item into one PDF page. loadImage decodes
 * and orients the image, layoutPage draws it onto a page-sized bitmap, and that bitmap is written
 * as a JPEG to tempPath and handed to the PDF writer. After each page, publishProgress(i) reaches
 * onProgressUpdate, which adds the item's name to the log and turns the index into a percentage
 * for the callback. A failure is stored in errorMessage, errorId and errorIndex and published once
 * more. onCancelled or onPostExecute then passes it to onComplete with the cancel flag.
 */
package app.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.activity2.BaseActivity;
import app.color.metadata.ImageOrientation;
import app.file.StreamUtil;
import app.pdf.Settings2;
import app.storage.BackgroundTask;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import log.Log2;
import res.AttrIds;
import stream.StreamOpener;
import util.ResourceUtils;

/**
 * Writes the images, in list order, as the pages of one PDF at saveUri. Each page is laid out at
 * ppi pixels per inch: the page filled with the background colour, the image scaled into the page
 * less its margin (Pdf:ScaleMode, Pdf:Margin), then stored as a JPEG of the given quality. The
 * page size is Pdf:PageWidth x Pdf:PageHeight points, or with firstImageSize the first image's
 * size at ppi. An item's tag picks its group: the bookmark folder it is listed under (-1: none).
 * The first failure ends the run.
 */
public class PdfConversionTask extends BackgroundTask {

    public interface Callback {
        /**
         * progress runs 0 to 100 as pages finish, or is -1 for a message tied to no page; log is
         * the text to append, already ending in a blank line.
         */
        void onProgress(int progress, CharSequence log);

        /**
         * errorMessage and errorId are null when nothing failed.
         */
        void onComplete(String errorMessage, String errorId, boolean canceled);
    }

    private final BaseActivity activity;
    private final ArrayList items;
    private final ArrayList groupNames;
    private final Uri saveUri;
    private final int quality;
    private final int backgroundColor;
    private final Settings2 settings;
    private final boolean firstImageSize;
    private final int ppi;
    private final String tempPath;
    private final Callback callback;
    private final int errorColor;
    /**
     * Cap on pixels per bitmap, used both as the sample-size target when decoding in loadImage and
     * to shrink the page scale in layoutPage.
     */
    private final long maxPixels;

    /**
     * Index of the page that failed, or -1 when nothing failed or the failure had no page;
     * onProgressUpdate compares each row's index with it to decide whether to add the message.
     */
    private int errorIndex = -1;
    private String errorMessage;
    private String errorId;

    public PdfConversionTask(BaseActivity activity, ArrayList items, ArrayList groupNames, Uri saveUri,
            int quality, int backgroundColor, Settings2 settings, boolean firstImageSize, int ppi,
            String tempPath, Callback callback) {
        super("ToolPdfConversionTask");
        this.activity = activity;
        this.items = items;
        this.groupNames = groupNames;
        this.saveUri = saveUri;
        this.quality = quality;
        this.backgroundColor = backgroundColor;
        this.settings = settings;
        this.firstImageSize = firstImageSize;
        // Clamped to at least 1 because ppi is a divisor in the first-image page size and sets the
        // page scale in layoutPage.
        this.ppi = Math.max(ppi, 1);
        this.tempPath = tempPath;
        this.callback = callback;
        this.errorColor = ResourceUtils.getAttrColor(activity, AttrIds.colorError);
        this.maxPixels = MemoryUtil.getMaxPixels(activity);
    }

    @Override
    protected void doInBackground() {
        OutputStream os = null;
        // -1 marks a failure tied to no page: opening the output or finishing the document.
        int index = -1;
        try {
            os = new BufferedOutputStream(StreamOpener.openOutputStream(activity, saveUri), 131072);
            app.pdf.PdfWriter writer = new app.pdf.PdfWriter();
            writer.setCreator(Settings2.getString(settings, "Pdf:Metadata", null));
            writer.setApiLevel(Settings2.getInt(settings, "Pdf:IccProfileId", 0));
            writer.setOutlines(groupNames);

            // Page size in points; the defaults apply when no size was stored, and firstImageSize
            // may replace both on the first page.
            int pageWidth = Settings2.getInt(settings, "Pdf:PageWidth", 598);
            int pageHeight = Settings2.getInt(settings, "Pdf:PageHeight", 842);
            int scaleMode = Settings2.getInt(settings, "Pdf:ScaleMode", 0);
            // Negative margins are read as 0, so the area inside the margin is never larger than
            // the page.
            int margin = Math.max(0, Settings2.getInt(settings, "Pdf:Margin", 0));
            Settings2 jpegSettings = new Settings2();
            // The JPEG encoder takes only the chroma subsampling from the PDF settings; quality
            // and background colour go to saveBitmap directly.
            Settings2.putInt(jpegSettings, "Jpeg:Subsampling", Settings2.getInt(settings, "Pdf:Subsampling", 444));

            for (int i = 0; i < items.size(); i++) {
                index = i;
                MediaItem item = (MediaItem) items.get(i);
                Bitmap image = loadImage(item);
                Bitmap page = null;
                try {
                    // The writer begins only once, at the first page, because with firstImageSize
                    // the page size is not known until the first image is decoded; every later
                    // page reuses that size.
                    if (i == 0) {
                        if (firstImageSize) {
                            // 72 points per inch: a 1500 px wide image at 150 ppi gives 720 pt.
                            pageWidth = Math.max(1, Math.round(image.getWidth() * 72f / ppi)) + 2 * margin;
                            pageHeight = Math.max(1, Math.round(image.getHeight() * 72f / ppi)) + 2 * margin;
                        }
                        writer.begin(os, pageWidth, pageHeight);
                    }
                    page = layoutPage(image, pageWidth, pageHeight, margin, scaleMode);
                    // Every page is encoded to the same temp file, overwriting the previous page's
                    // JPEG.
                    LBitmapCodec.saveBitmap(page, tempPath, LBitmapCodec.ImageFormat.JPEG, quality, backgroundColor, jpegSettings);
                    // The page bitmap already has the page's shape, so stretching fills the page.
                    writer.addImage(tempPath, page.getWidth(), page.getHeight(), 2, item.tag, item.displayName);
                } finally {
                    // Both bitmaps are recycled whether or not the page succeeded.
                    BitmapUtils.recycle(image);
                    BitmapUtils.recycle(page);
                }
                // Cancellation is checked after the page is added, so a cancelled run keeps the
                // pages written so far and still finishes the document below.
                if (isCancelled()) {
                    break;
                }
                // Not reached for a failing page: that page's row is published after the catch,
                // through errorIndex.
                publishProgress(i);
            }
            index = -1;
            writer.finish();
            // Cleared after a successful close so that the finally block closes the stream only on
            // a failure path.
            os.close();
            os = null;
        } catch (Exception | OutOfMemoryError e) {
            Log2.logError(e);
            LException ex = LException.from(e);
            errorMessage = ex.getDisplayMessage(activity);
            errorId = ex.getDetail();
            errorIndex = index;
        } finally {
            if (os != null) {
                StreamUtil.closeQuietly(os);
            }
        }
        // The failure is published once, after the loop: as the failed item's row, or on its own
        // line when errorIndex is -1.
        if (errorMessage != null) {
            publishProgress(errorIndex);
        }
    }

    /**
     * Decodes at ARGB_8888 with a sample size from calculateSampleSize against maxPixels. It then
     * applies the source's stored orientation and, after that, the item's own rotation. Each step
     * recycles the bitmap it replaced.
     */
    private Bitmap loadImage(final MediaItem item) throws LException {
        BitmapUtils.DecodeCallback filter = new BitmapUtils.DecodeCallback() {
            @Override
            public boolean accept(LBitmapCodec.ImageFormat format, int width, int height) {
                // Every format and size is accepted; only the sample size limits the decode.
                return true;
            }

            @Override
            public int getSampleSize(int width, int height) {
                return BitmapUtils.calculateSampleSize(width, height, maxPixels);
            }
        };
        // A content Uri takes precedence over the file path, and the orientation below is read
        // from the same source.
        Bitmap bitmap = item.uri != null
                ? BitmapUtils.decodeUri(activity, item.uri, Bitmap.Config.ARGB_8888, true, filter)
                : BitmapUtils.decodeFile(item.path, Bitmap.Config.ARGB_8888, true, filter);
        int orientation = item.uri != null
                ? ImageOrientation.getOrientation(activity, item.uri)
                : ImageOrientation.getOrientationFromPath(item.path);
        if (ImageOrientation.hasTransform(orientation)) {
            Bitmap oriented = BitmapUtils.applyOrientation(bitmap, orientation);
            BitmapUtils.recycle(bitmap);
            bitmap = oriented;
        }
        // Rotation is in degrees: 0, 360 or -360 leave the bitmap as it is, while -90 still
        // rotates because -90 % 360 is -90.
        if (item.rotation % 360 != 0) {
            Bitmap rotated = BitmapUtils.rotate(bitmap, item.rotation);
            BitmapUtils.recycle(bitmap);
            bitmap = rotated;
        }
        return bitmap;
    }

    // The page at ppi, capped to maxPixels: background, then the image in the area inside the
    // margin, fitted (0), filling and cropped (1) or stretched (2).
    private Bitmap layoutPage(Bitmap image, int pageWidth, int pageHeight, int margin, int scaleMode) throws LException {
        // Points to pixels: with ppi 150, k is about 2.083, so a 598 x 842 pt page becomes 1246 x
        // 1754 px.
        float k = ppi / 72f;
        // If that exceeds maxPixels, k is chosen so that w*h comes to about maxPixels; with
        // maxPixels 1,000,000 the same page gets k of about 1.409, giving 843 x 1187 px. The
        // product is computed in double so it cannot overflow int.
        if ((double) pageWidth * k * pageHeight * k > maxPixels) {
            k = (float) Math.sqrt((double) maxPixels / ((double) pageWidth * pageHeight));
        }
        int w = Math.max(1, Math.round(pageWidth * k));
        int h = Math.max(1, Math.round(pageHeight * k));
        Bitmap page = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        // The alpha byte is forced to opaque, so the page carries no transparency into the JPEG.
        canvas.drawColor(backgroundColor | 0xFF000000);
        // The margin in points is scaled by k; if the margins meet or cross, the area is empty and
        // the page is background only.
        RectF area = new RectF(margin * k, margin * k, w - margin * k, h - margin * k);
        if (area.width() > 0 && area.height() > 0) {
            float iw = image.getWidth();
            float ih = image.getHeight();
            float dw = area.width();
            float dh = area.height();
            if (scaleMode == 0 || scaleMode == 1) {
                // Fit takes the smaller ratio and fill the larger. A 2000 x 2000 image in a 1000 x
                // 500 area is 500 x 500 when fitted and 1000 x 1000 when filled, with the clip
                // below cutting the overflow. Any other mode leaves dst as the whole area, which
                // stretches the image.
                float s = scaleMode == 0 ? Math.min(dw / iw, dh / ih) : Math.max(dw / iw, dh / ih);
                dw = iw * s;
                dh = ih * s;
            }
            RectF dst = new RectF(area.centerX() - dw / 2, area.centerY() - dh / 2,
                    area.centerX() + dw / 2, area.centerY() + dh / 2);
            canvas.save();
            // The clip keeps a filled image inside the margin; save and restore remove it again.
            canvas.clipRect(area);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            BitmapUtils.drawBitmap(canvas, image, new Rect(0, 0, image.getWidth(), image.getHeight()), dst, paint, true);
            canvas.restore();
        }
        BitmapUtils.releaseCanvas(canvas);
        return page;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        // Both end paths call onComplete, so the callback hears the end whether the run was
        // cancelled or finished.
        callback.onComplete(errorMessage, errorId, true);
    }

    @Override
    protected final void onPostExecute() {
        super.onPostExecute();
        callback.onComplete(errorMessage, errorId, false);
    }

    @Override
    protected void onProgressUpdate(Object value) {
        super.onProgressUpdate(value);
        // The value is always an item index or -1, as published by doInBackground.
        int index = (Integer) value;
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (index < 0) {
            // Not tied to a page: the message alone, progress left as it is.
            text.append(ResourceUtils.colorize(errorMessage, errorColor));
            text.append("\n\n");
            callback.onProgress(-1, text);
            return;
        }
        text.append(((MediaItem) items.get(index)).displayName);
        // The failed item's row carries its message, in the error colour, after its name.
        if (index == errorIndex) {
            text.append(" : ");
            text.append(ResourceUtils.colorize(errorMessage, errorColor));
        }
        text.append("\n\n");
        // Percentage of items done: with 3 items, finishing index 1 gives (1 + 1) * 100 / 3 = 66,
        // and the last index gives 100.
        callback.onProgress((index + 1) * 100 / items.size(), text);
    }
}
