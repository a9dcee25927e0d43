/*
 * Puts the source image on a background with a curved shadow under its lower edge, scaled and
 * centred in the output, and returns the rectangle it fills. apply works in an enlarged layout
 * space: the image plus a margin on every side plus extra room below for the curve. That space is
 * scaled down uniformly into dstImage. The steps run in order: fill the background, draw the
 * gradient-filled shadow shape, blur, draw the source on top, then clear the letterbox strips
 * outside the scaled area. The paint, path and point arrays are fields reused and overwritten on
 * every call.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import geometry.CurveUtils;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

public class CurvedShadowFilter extends BaseFilter {
    private final Paint paint;
    private final Path path;
    /**
     * With the stops at 0, 0.3, 0.5, 0.7 and 1, the shadow is at full colour across the middle 40%
     * of the image width and ramps to transparent over each outer 30%.
     */
    private final int[] gradientColors = new int[] { 0, 0, 0, 0, 0 };
    private final float[] gradientPositions = new float[] { 0.0f, 0.3f, 0.5f, 0.7f, 1.0f };
    /**
     * These hold the three on-curve points of the top and bottom edges of the shadow. For the
     * control-point arrays, slot 0 holds each segment's first control point and slot 1 its second,
     * which is how the cubicTo calls below read them.
     */
    private final PointF[] topPoints = new PointF[] { new PointF(), new PointF(), new PointF() };
    private final PointF[] bottomPoints = new PointF[] { new PointF(), new PointF(), new PointF() };
    private final PointF[][] topControlPoints = new PointF[][] { null, null };
    private final PointF[][] bottomControlPoints = new PointF[][] { null, null };

    public CurvedShadowFilter(Context context, String name, String title) {
        super(context, name, title);

        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 10, 100, 30));
        addParameter(new IntParameter("Amount", util.ResourceUtils.getString(context, 158), 30, 100, 50));
        addParameter(new IntParameter("Blur", util.ResourceUtils.getString(context, 635), 20, 100, 50));
        addParameter(new ColorParameter("BackgroundColor", util.ResourceUtils.getString(context, 634), Color.WHITE, 3));
        addParameter(new ColorParameter("ShadowColor", util.ResourceUtils.getString(context, 636), Color.BLACK, 3));

        paint = createPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        path = new Path();
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap srcImage, Bitmap dstImage, boolean isConfigMode) {
        int margin = ((IntParameter) getParameter(0)).getValue();
        int amount = ((IntParameter) getParameter(1)).getValue();
        int blurPercent = ((IntParameter) getParameter(2)).getValue();
        int backgroundColor = ((ColorParameter) getParameter(3)).getColor();
        int shadowColor = ((ColorParameter) getParameter(4)).getColor();

        // Config mode fixes margin and amount at their maximum and turns blur off, but keeps the
        // chosen colours.
        if (isConfigMode) {
            margin = 100;
            blurPercent = 0;
            amount = 100;
        }

        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        int destWidth = dstImage.getWidth();
        int destHeight = dstImage.getHeight();

        // Sizes scale with the shorter side of the source. For an 800x600 source with margin 30
        // and amount 50: srcSize 600, marginLength 30*600/400 = 45, curvePx 50*600/1000 = 30,
        // shadowPx round(9) = 9. Each is floored at 1 so a tiny image still gets a visible margin
        // and curve.
        int srcSize = Math.min(srcWidth, srcHeight);
        int marginLength = Math.max(1, margin * srcSize / 400);
        int curvePx = Math.max(1, amount * srcSize / 1000);
        int shadowPx = Math.max(Math.round(curvePx * 0.3f), 1);

        float treeWidth = srcWidth + 2 * marginLength;
        float treeHeight = srcHeight + 2 * marginLength + curvePx;

        // The uniform scale fits the whole layout inside the destination. With the numbers above,
        // the layout is 890x720; in a 445x720 destination the scale is min(0.5, 1) = 0.5, giving
        // 445x360, so translateY = 180 and translateX = 0.
        float scale = Math.min(destWidth / treeWidth, destHeight / treeHeight);
        int scaledTreeWidth  = Math.max((int) (treeWidth * scale), 1);
        int scaledTreeHeight = Math.max((int) (treeHeight * scale), 1);

        int translateX = (destWidth - scaledTreeWidth) / 2;
        int translateY = (destHeight - scaledTreeHeight) / 2;
        // The blur radius grows with the curve depth and is capped at 150. With blur 50 and
        // curvePx 30 it is 50*30/200 = 7.
        int blurRadius = Math.min(blurPercent * curvePx / 200, 150);

        Canvas cv = new Canvas(dstImage);
        cv.drawColor(backgroundColor, PorterDuff.Mode.SRC);
        cv.save();
        cv.translate(translateX, translateY);
        cv.clipRect(0, 0, scaledTreeWidth, scaledTreeHeight);
        cv.scale(scale, scale, 0.0f, 0.0f);
        // The shadow fades out to transparent at both horizontal ends
        gradientColors[0] = gradientColors[4] = shadowColor & 0x00ffffff;
        gradientColors[1] = gradientColors[2] = gradientColors[3] = shadowColor;
        path.reset();

        // The top edge sits behind the image, starting 2*curvePx below its top at the corners and
        // bowing up to curvePx in the middle. The bottom edge runs right to left, ending
        // curvePx+shadowPx below the image at the corners and only shadowPx below at the centre.
        // With the example numbers the image spans y 45..645 and the bottom edge goes from y 684
        // at the corners to y 654 at the centre.
        topPoints[0].set(marginLength, marginLength + 2 * curvePx);
        topPoints[1].set(marginLength + 0.5f * srcWidth, marginLength + curvePx);
        topPoints[2].set(marginLength + srcWidth, marginLength + 2 * curvePx);
        bottomPoints[0].set(marginLength + srcWidth, marginLength + srcHeight + curvePx + shadowPx);
        bottomPoints[1].set(marginLength + 0.5f * srcWidth, marginLength + srcHeight + shadowPx);
        bottomPoints[2].set(marginLength, marginLength + srcHeight + curvePx + shadowPx);

        // Shadow drawing is skipped if either control-point computation returns false. The blur,
        // the source draw and the letterbox clearing still run.
        if (CurveUtils.computeControlPoints(topPoints, topControlPoints) &&
            CurveUtils.computeControlPoints(bottomPoints, bottomControlPoints)) {
            PointF[] topCurve1 = topControlPoints[0];
            PointF[] topCurve2 = topControlPoints[1];
            path.moveTo(topPoints[0].x, topPoints[0].y);
            for (int i = 1; i < 3; i++) {
                path.cubicTo(topCurve1[i - 1].x, topCurve1[i - 1].y,
                             topCurve2[i - 1].x, topCurve2[i - 1].y,
                             topPoints[i].x, topPoints[i].y);
            }
            // A straight segment joins the right end of the top curve to the right end of the
            // bottom curve. path.close then closes the left side.
            path.lineTo(bottomPoints[0].x, bottomPoints[0].y);

            PointF[] bottomCurve1 = bottomControlPoints[0];
            PointF[] bottomCurve2 = bottomControlPoints[1];
            for (int i = 1; i < 3; i++) {
                path.cubicTo(bottomCurve1[i - 1].x, bottomCurve1[i - 1].y,
                             bottomCurve2[i - 1].x, bottomCurve2[i - 1].y,
                             bottomPoints[i].x, bottomPoints[i].y);
            }
            path.close();
            // The gradient runs horizontally across exactly the image's width. CLAMP keeps the
            // transparent end colour for any part of the shape beyond those x positions.
            paint.setShader(new LinearGradient(marginLength, 0, marginLength + srcWidth, 0, gradientColors, gradientPositions, Shader.TileMode.CLAMP));
            cv.drawPath(path, paint);
            // The shader must be removed here, because the same paint draws the source image next.
            paint.setShader(null);
        }
        // The blur runs before the source is drawn, so only the background and shadow drawn so far
        // are affected and the image itself stays sharp.
        LNativeFilter.applyBlur(dstImage, dstImage, blurRadius);

        // The source is drawn at the margin offset in layout coordinates. The canvas scale set
        // earlier maps it into the scaled area.
        BitmapUtils.drawBitmap(cv, srcImage, marginLength, marginLength, paint, false);
        cv.restore();

        // The path is reused to hold the strips of the destination outside the scaled area. Each
        // side is tested on its own because the integer halving can leave the right or bottom
        // strip one pixel wider than the left or top one. Clearing them leaves those strips
        // transparent.
        path.reset();
        if (translateX > 0) {
            path.addRect(0, 0, translateX, destHeight, Path.Direction.CW);
        }
        if (translateX + scaledTreeWidth < destWidth) {
            path.addRect(translateX + scaledTreeWidth, 0, destWidth, destHeight, Path.Direction.CW);
        }
        if (translateY > 0) {
            path.addRect(0, 0, destWidth, translateY, Path.Direction.CW);
        }
        if (translateY + scaledTreeHeight < destHeight) {
            path.addRect(0, translateY + scaledTreeHeight, destWidth, destHeight, Path.Direction.CW);
        }
        cv.clipPath(path);
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        BitmapUtils.releaseCanvas(cv);
        // The returned rectangle is the area in dstImage that holds the framed result, for example
        // (0, 180, 445, 540) in the case above.
        return new Rect(translateX, translateY, translateX + scaledTreeWidth, translateY + scaledTreeHeight);
    }
}
