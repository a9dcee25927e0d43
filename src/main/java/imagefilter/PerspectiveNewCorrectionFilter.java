/*
 * Warps a user-chosen quadrilateral so it fills the output. The guide overlay holds the corners
 * while they are dragged. syncFromOverlay or setQuad stores them in quad, in photo pixels. apply
 * then scales them to the output size, solves the projective mapping onto the output corners and
 * passes the native warp the points where the source corners land under it. Without a quad, for
 * thumbnails or when no mapping exists, the source is copied unchanged.
 */
package imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;
import shape.PerspectiveGuide;
import shape.SelectableItem;

/**
 * Perspective correction by four corners: the user places the corners of the guide on the corners
 * of something that is rectangular in reality (a document, a facade); that quadrilateral is
 * stretched to the whole image.
 */
class PerspectiveNewCorrectionFilter extends BaseFilter {
    /**
     * This is the same overlay instance that createOverlay returns, so the corners the user drags
     * are the ones syncFromOverlay later reads.
     */
    private final PerspectiveGuide guide;
    /** The corners (top left, top right, bottom right, bottom left) in photo pixels, or null. */
    private float[] quad = null;

    public PerspectiveNewCorrectionFilter(Context context, String name, String title) {
        super(context, name, title);
        guide = new PerspectiveGuide(context, 1);
    }

    @Override
    public int getFlags() {
        return 833;
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public SelectableItem createOverlay(Context context) {
        return guide;
    }

    @Override
    protected void onReset() {
        quad = null;
    }

    @Override
    public boolean hasAdjustments() {
        if (quad == null) {
            return false;
        }
        // Any coordinate more than half a pixel away from the full frame, in the stored corner
        // order, counts as an adjustment; a quad equal to the frame counts as none.
        float w = getBitmapWidth(), h = getBitmapHeight();
        float[] full = {0, 0, w, 0, w, h, 0, h};
        for (int i = 0; i < 8; i++) {
            if (Math.abs(quad[i] - full[i]) > 0.5f) {
                return true;
            }
        }
        return false;
    }

    /** Takes the corners over from the guide. */
    @Override
    public int syncFromOverlay(int width, int height) {
        PointF[] corners = guide.getCorners();
        float[] q = new float[8];
        for (int i = 0; i < 4; i++) {
            q[2 * i] = corners[i].x;
            q[2 * i + 1] = corners[i].y;
        }
        quad = q;
        return 2;
    }

    /** Sets the corners directly, in photo pixels (top left, top right, bottom right, bottom left). */
    public void setQuad(float[] corners) {
        // Cloning keeps later writes to the caller's array from changing the stored corners.
        quad = corners != null ? corners.clone() : null;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int w = dst.getWidth(), h = dst.getHeight();
        if (quad == null || thumbnail) {
            LNativeFilter.copyPixels(src, dst);
            return null;
        }
        // the corners are in photo pixels; the preview may be smaller
        float sx = getBitmapWidth() > 0 ? w / (float) getBitmapWidth() : 1;
        float sy = getBitmapHeight() > 0 ? h / (float) getBitmapHeight() : 1;
        float[] from = new float[8];
        for (int i = 0; i < 4; i++) {
            from[2 * i] = quad[2 * i] * sx;
            from[2 * i + 1] = quad[2 * i + 1] * sy;
        }
        double[] m = homography(from, new float[]{0, 0, w, 0, w, h, 0, h});
        // The result is null for degenerate corners, such as three lying on one line.
        if (m == null) {
            LNativeFilter.copyPixels(src, dst);
            return null;
        }
        // where the corners of src land when the quadrilateral fills dst
        float[] dxy = new float[8];
        float[] corners = {0, 0, src.getWidth(), 0, src.getWidth(), src.getHeight(), 0, src.getHeight()};
        for (int i = 0; i < 4; i++) {
            double x = corners[2 * i], y = corners[2 * i + 1];
            // Projective divide, with the ninth matrix entry fixed at 1.
            double z = m[6] * x + m[7] * y + 1;
            dxy[2 * i] = (float) ((m[0] * x + m[1] * y + m[2]) / z);
            dxy[2 * i + 1] = (float) ((m[3] * x + m[4] * y + m[5]) / z);
        }
        LNativeFilter.applyPerspective(src, dst, dxy, !isPreviewMode());
        return null;
    }

    /** The projective mapping taking the four points of from onto those of to; null if degenerate. */
    private static double[] homography(float[] from, float[] to) {
        // Each point pair gives two rows of the 8x9 augmented system, from u(m6 x + m7 y + 1) = m0
        // x + m1 y + m2 and the same equation for v.
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = from[2 * i], y = from[2 * i + 1], u = to[2 * i], v = to[2 * i + 1];
            a[2 * i] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[2 * i + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        // Gauss-Jordan elimination with partial pivoting: the row with the largest entry in the
        // column is swapped up, then the column is cleared in all other rows, leaving the left
        // block diagonal.
        for (int c = 0; c < 8; c++) {
            int piv = c;
            for (int r = c + 1; r < 8; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) piv = r;
            }
            // A near-zero pivot means the system has no unique solution.
            if (Math.abs(a[piv][c]) < 1e-12) return null;
            double[] t = a[c];
            a[c] = a[piv];
            a[piv] = t;
            for (int r = 0; r < 8; r++) {
                if (r == c) continue;
                double f = a[r][c] / a[c][c];
                for (int k = c; k < 9; k++) a[r][k] -= f * a[c][k];
            }
        }
        double[] m = new double[8];
        for (int i = 0; i < 8; i++) m[i] = a[i][8] / a[i][i];
        return m;
    }
}
