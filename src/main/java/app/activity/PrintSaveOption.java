/*
 * Takes the current bitmap and the scale mode, then hands the print service an adapter for a
 * one-page document. The service calls onLayout, which remembers the page attributes and reports a
 * single photo page. It then calls onWrite, which builds a PDF page with those attributes, draws
 * the bitmap centred at the chosen scale and writes the PDF to the destination.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;

import app.pdf.Settings2;
import lib.widget.ErrorReporter;
import log.Log2;
import res.DrawableIds;

/**
 * Prints the photo through the system print service, on one page: scale mode 0 fits the photo in
 * the page, any other mode fills the page (the ETC tab's scale mode, "SaveMethodPrint:ScaleMode").
 */
public class PrintSaveOption extends BaseImageWriter {

    public PrintSaveOption(Context context) {
        super(context, "SaveMethodPrint", 389, DrawableIds.ic_save);
    }

    @Override
    public void write() {
        // Without a bitmap, no print job is started.
        final Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return;
        }
        Settings2 settings = getExifInfo();
        // Without settings the mode falls back to 0, the fitting mode.
        final int scaleMode = (settings != null) ? Settings2.getInt(settings, "SaveMethodPrint:ScaleMode", 0) : 0;
        PrintManager pm = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
        if (pm == null) {
            // When no print service is available, the error is shown and nothing is printed.
            ErrorReporter.showError(getContext(), 44);
            return;
        }
        final String jobName = getFileName();
        pm.print(jobName, new PrintDocumentAdapter() {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 Bundle extras) {
                // Stored before the cancel check; onWrite builds the PDF from the latest
                // attributes, so it relies on onLayout having run first.
                attributes = newAttributes;
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                        .setPageCount(1)
                        .build();
                // Reports a changed layout only when the attributes differ, so the service asks
                // for a new write only then.
                callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                PrintedPdfDocument pdf = new PrintedPdfDocument(getContext(), attributes);
                try {
                    PdfDocument.Page page = pdf.startPage(0);
                    Canvas canvas = page.getCanvas();
                    float pw = canvas.getWidth();
                    float ph = canvas.getHeight();
                    // For a 600 by 800 page and a 1200 by 900 bitmap, mode 0 takes min(0.5, 0.889)
                    // = 0.5 and draws 600 by 450 at top 175. Any other mode takes 0.889, draws
                    // about 1067 by 800 at left about -233, and the page edge crops the sides.
                    float s = (scaleMode == 0)
                            ? Math.min(pw / bitmap.getWidth(), ph / bitmap.getHeight())
                            : Math.max(pw / bitmap.getWidth(), ph / bitmap.getHeight());
                    float w = bitmap.getWidth() * s;
                    float h = bitmap.getHeight() * s;
                    // The rectangle is centred on the page, so in the fill mode it can start at
                    // negative coordinates.
                    RectF dst = new RectF((pw - w) / 2, (ph - h) / 2, (pw + w) / 2, (ph + h) / 2);
                    canvas.drawBitmap(bitmap, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
                    pdf.finishPage(page);
                    // The requested page ranges are not consulted; the single page is always
                    // written, and ALL_PAGES is reported below.
                    try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                        pdf.writeTo(out);
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    Log2.error(e);
                    callback.onWriteFailed(e.toString());
                } finally {
                    // The PDF is closed on success and on failure alike.
                    pdf.close();
                }
            }
        }, null);
        notifyFinished();
    }
}
