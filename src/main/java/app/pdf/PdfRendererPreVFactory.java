/*
 * Opens a PdfRendererPreV on the descriptor without load parameters, passing IOException to the
 * caller.
 */
package app.pdf;

import android.graphics.pdf.PdfRendererPreV;
import android.os.ParcelFileDescriptor;
import java.io.IOException;

public abstract class PdfRendererPreVFactory {
    public static PdfRendererPreV create(ParcelFileDescriptor fd) throws IOException {
        return new PdfRendererPreV(fd);
    }
}
