/*
 * Opens a platform PdfRenderer on the descriptor with load parameters, passing any constructor
 * IOException on to the caller.
 */
package app.pdf;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.IOException;

public abstract class PdfRendererFactory {
    public static PdfRenderer create(ParcelFileDescriptor fd, LoadParams params) throws IOException {
        return new PdfRenderer(fd, params);
    }
}
