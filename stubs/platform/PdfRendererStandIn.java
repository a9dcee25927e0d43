// Stand-in for the platform's PDF engine, which has no Robolectric shadow: it reads the page boxes
// of a PDF (each page object's /MediaBox) and renders a page as a plain fill, a different grey per
// page, so the capture tool's own code runs through it. Registered for every Robolectric run in
// robolectric.properties.
package platform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    private final ArrayList<int[]> boxes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
        }
        String text = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
        // Only pages whose own dictionary gives /MediaBox with origin 0 0 and whole numbers before
        // any '>' count, and \b keeps /Pages out, so a box inherited from /Pages or written as
        // 612.0 is missed, unlike the platform's engine.
        Matcher m = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)\\s*\\]").matcher(text);
        while (m.find()) {
            boxes.add(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) });
        }
        if (boxes.isEmpty()) {
            throw new IOException("file not in PDF format or corrupted");
        }
    }

    @Implementation
    protected int getPageCount() {
        return boxes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, null), ClassParameter.from(int.class, index));
        PageStandIn shadow = Shadow.extract(page);
        // An index outside the page count fails with ArrayList's IndexOutOfBoundsException, where
        // the platform throws IllegalArgumentException, and a second open page is not refused.
        shadow.width = boxes.get(index)[0];
        shadow.height = boxes.get(index)[1];
        shadow.index = index;
        return page;
    }

    /**
     * Refuses no later calls and closes nothing, unlike the platform's close.
     */
    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        int width;
        int height;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            // Clip, transform and mode are ignored: the whole bitmap gets the one fill.
            new Canvas(bitmap).drawColor(pageColor(index));
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, RenderParams params) {
            new Canvas(bitmap).drawColor(pageColor(index));
        }

        @Implementation
        protected void close() {
        }
    }

    /** The fill of page index: 200, 180, 160, ... grey. */
    public static int pageColor(int index) {
        int v = Math.max(0, 200 - 20 * index);
        return Color.rgb(v, v, v);
    }
}
