/*
 * Opens a PdfRendererPreV on the descriptor with the given load parameters, passing any
 * IOException on to the caller.
 */
package app.pdf;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRendererPreV;
import android.os.ParcelFileDescriptor;
import java.io.IOException;

public abstract class PdfRendererPreVLoader {
    public static PdfRendererPreV create(ParcelFileDescriptor fd, LoadParams params) throws IOException {
        return new PdfRendererPreV(fd, params);
    }
}
