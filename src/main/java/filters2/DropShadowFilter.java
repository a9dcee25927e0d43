/*
 * Draws the source image with a margin around it and an offset shadow, scaled and centred in the
 * output, and returns the rectangle it fills. The shadow is the source's own alpha shape tinted to
 * the shadow colour, moved along the chosen angle, then blurred. The source is then drawn on top
 * without the tint, and the letterbox strips outside the scaled area are cleared to transparent.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class DropShadowFilter extends BaseFilter {
    private final Paint paint;
    private final Path path;

    public DropShadowFilter(Context context, String name, String title) {
        super(context, name, title);

        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 10, 100, 30));
        addParameter(new IntParameter("Distance", util.ResourceUtils.getString(context, 138), 0, 100, 80));
        IntParameter angleParameter = new IntParameter("Angle", util.ResourceUtils.getString(context, 135), 0, 360, 45);
        angleParameter.setFormatter(new IntParameter.AngleFormatter());
        addParameter(angleParameter);
        addParameter(new IntParameter("Blur", util.ResourceUtils.getString(context, 635), 0, 100, 50));
        addParameter(new ColorParameter("BackgroundColor", util.ResourceUtils.getString(context, 634), Color.WHITE, 3));
        addParameter(new ColorParameter("ShadowColor", util.ResourceUtils.getString(context, 636), Color.BLACK, 3));

        paint = createPaint();

        path = new Path();
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap inputImage, Bitmap outputImage, boolean isSizeCheck) {
        int margin = ((IntParameter) getParameter(0)).getValue();
        int distance = ((IntParameter) getParameter(1)).getValue();
        int angle = ((IntParameter) getParameter(2)).getValue();
        int blurPercent = ((IntParameter) getParameter(3)).getValue();
        int backgroundColor = ((ColorParameter) getParameter(4)).getColor();
        int shadowColor = ((ColorParameter) getParameter(5)).getColor();
        int inputWidth  = inputImage.getWidth();
        int inputHeight = inputImage.getHeight();
        int srcWidth = outputImage.getWidth();
        int srcHeight = outputImage.getHeight();
        int marginLength;
        int blurRadius;
        float scale;
        int translateX;
        int translateY;

        // Size-check mode fixes margin, distance, blur and both colours. Only the angle still
        // comes from the parameters.
        if (isSizeCheck) {
            margin = 100;
            backgroundColor = Color.WHITE;
            shadowColor = 0x80000000;
            blurPercent = 0;
            distance = 100;
        }
        // The margin is a quarter of margin percent of the shorter side, at least 1. For an
        // 800x600 input with margin 30 it is 45, so the layout is 890x690 before the uniform fit
        // scale is applied.
        marginLength = Math.max(1, margin * Math.min(inputWidth, inputHeight) / 400);
        scale = Math.min(srcWidth / (float) (inputWidth + 2 * marginLength), srcHeight / (float) (inputHeight + 2 * marginLength));
        int scaledWidth  = Math.max((int) ((inputWidth + 2 * marginLength) * scale), 1);
        int scaledHeight = Math.max((int) ((inputHeight + 2 * marginLength) * scale), 1);
        translateX = (srcWidth - scaledWidth) / 2;
        translateY = (srcHeight - scaledHeight) / 2;

        // The angle is turned into a direction in canvas space, where y grows downward. Angle 0
        // gives (0, 1), straight down; 90 gives (1, 0), to the right; 180 points up.
        double theta = (float) ((90 - angle) * Math.PI / 180.0);
        final float unitX = (float) Math.cos(theta);
        final float unitY = (float) Math.sin(theta);
        // Dividing by the larger component makes the offset along the dominant axis equal
        // distance*marginLength/150. For angle 45, distance 80 and margin 45, that base is 24,
        // dxyUnit is about 33.94, and the shadow moves about 24 pixels in both x and y.
        final float dxyUnit = distance * (float) marginLength / 150.0f / Math.max(Math.abs(unitX), Math.abs(unitY));
        // The blur radius follows the offset length and is capped at 150. With blur 50 and dxyUnit
        // 33.94 it is (int) 8.49 = 8.
        blurRadius = Math.min((int) (dxyUnit * blurPercent / 200.0f), 150);

        Canvas cv = new Canvas(outputImage);
        cv.drawColor(backgroundColor, PorterDuff.Mode.SRC);
        cv.save();
        cv.translate(translateX, translateY);
        cv.clipRect(0, 0, scaledWidth, scaledHeight);
        cv.scale(scale, scale, 0.0f, 0.0f);

        // The shadow colour is split into channels for the colour matrix. The matrix offsets use
        // the 0..255 range, while the alpha factor is a 0..1 multiplier.
        int alpha = shadowColor >> 24 & 0xff;
        int red   = shadowColor >> 16 & 0xff;
        int green = shadowColor >>  8 & 0xff;
        int blue  = shadowColor       & 0xff;

        float dst_R = red;
        float dst_G = green;
        float dst_B = blue;
        float alpha_dst = alpha / 255.0f;
        // Paints every pixel in the shadow color, scaling its alpha by the shadow alpha
        float colorMatrix[] = {
                0, 0, 0, 0, dst_R,
                0, 0, 0, 0, dst_G,
                0, 0, 0, 0, dst_B,
                0, 0, 0, alpha_dst, 0,
        };
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        // The shadow pass draws the source through the tinting filter, shifted by the offset
        // vector. The filter must be removed before the second draw.
        BitmapUtils.drawBitmap(cv, inputImage, marginLength + unitX * dxyUnit, marginLength + unitY * dxyUnit, paint, false);
        paint.setColorFilter(null);

        // The blur is applied before the real image is drawn, so only the background and the
        // shadow are softened.
        LNativeFilter.applyBlur(outputImage, outputImage, blurRadius);

        // The same paint, now with no colour filter, draws the unshifted source over its shadow.
        BitmapUtils.drawBitmap(cv, inputImage, marginLength, marginLength, paint, false);
        cv.restore();

        // This builds the strips outside the centred area and clears them to transparent. Each
        // side is checked separately because integer halving can make opposite strips differ by a
        // pixel.
        path.reset();
        if (translateX > 0) {
            path.addRect(0, 0, translateX, srcHeight, Path.Direction.CW);
        }
        if (translateX + scaledWidth < srcWidth) {
            path.addRect(translateX + scaledWidth, 0, srcWidth, srcHeight, Path.Direction.CW);
        }
        if (translateY > 0) {
            path.addRect(0, 0, srcWidth, translateY, Path.Direction.CW);
        }
        if (translateY + scaledHeight < srcHeight) {
            path.addRect(0, translateY + scaledHeight, srcWidth, srcHeight, Path.Direction.CW);
        }
        cv.clipPath(path);
        cv.drawColor(0, PorterDuff.Mode.CLEAR);

        BitmapUtils.releaseCanvas(cv);
        // The returned rectangle is the area of the output covered by the scaled layout.
        return new Rect(translateX, translateY, translateX + scaledWidth, translateY + scaledHeight);
    }
}
