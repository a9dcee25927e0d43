/*
 * Copies the source into a cleared dst, then paints a black radial gradient over the whole image
 * that stays clear out to half the radius and reaches the chosen opacity at the corners. Shader
 * and transfer mode are reset afterwards because the Paint is reused.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * The earlier vignette: a black radial gradient over the image, clear in the middle half and
 * reaching the amount (as opacity) at the corners.
 */
class VignetteLegacyFilter extends BaseFilter {
    private final Paint paint;

    public VignetteLegacyFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", util.ResourceUtils.getString(context, 158), 0, 100, 60);
        amount.setScale(100);
        addParameter(amount);
        paint = createPaint();
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int amount = ((IntParameter) getParameter(0)).getValue();
        int w = dst.getWidth(), h = dst.getHeight();
        Canvas cv = new Canvas(dst);
        // Clearing first stops earlier contents of dst from showing through transparent parts of
        // the source.
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        BitmapUtils.drawBitmap(cv, src, 0, 0, paint, false);
        // The radius reaches the corners: an 800x600 image gives hypot(400, 300) = 500.
        float r = (float) Math.hypot(w / 2.0, h / 2.0);
        // Amount 60 gives alpha 60 * 255 / 100 = 153.
        int edge = Color.argb(amount * 255 / 100, 0, 0, 0);
        paint.setShader(new RadialGradient(w / 2.0f, h / 2.0f, Math.max(r, 1),
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, edge}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        // SRC_ATOP keeps the transparency of the image
        paint.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        cv.drawRect(0, 0, w, h, paint);
        paint.setXfermode(null);
        paint.setShader(null);
        BitmapUtils.releaseCanvas(cv);
        return null;
    }
}
