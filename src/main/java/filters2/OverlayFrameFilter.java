/*
 * Places the source image inside an area chosen through an on-screen guide, then draws a frame
 * image from a chosen URI over the whole output. Finally it reports the padding found in the
 * result. The frame can be a bitmap or an SVG. It is cached by URI in fields that updateImage
 * replaces and onReset clears. The guide object is both the overlay handed out by createOverlay
 * and the source of the placement area that apply reads.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import filter.BaseFilter;
import filter.UriParameter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.SvgImageSource;
import lib.image.filter.jni.LNativeFilter;

import log.Log2;
import app.color.metadata.ImageOrientation;
import shape.PaddingGuide;
import shape.SelectableItem;

class OverlayFrameFilter extends BaseFilter {
    private final Paint paint;
    private final Path clipPath;
    private final Matrix matrix;
    private final RectF bounds;
    private final int[] padding;
    /**
     * This guide is shared with the UI through createOverlay. apply reads its current ratio
     * rectangle on each run.
     */
    private final PaddingGuide frameView;
    /**
     * These fields hold the state of the currently loaded frame. After updateImage, at most one of
     * bitmap and svgImage is non-null, and orientation comes from the last URI loaded.
     */
    private int orientation;
    private Uri imageUri;
    private Bitmap bitmap;
    private SvgImageSource svgImage;

    public OverlayFrameFilter(Context context, String name, String title) {
        super(context, name, title);

        addParameter(new UriParameter("ImageUri", util.ResourceUtils.getString(context, 506), Uri.parse("file://")));

        matrix = new Matrix();
        paint = createPaint();
        paint.setColor(Color.WHITE);
        clipPath = new Path();
        bounds = new RectF();
        padding = new int[4];

        frameView = new PaddingGuide(context);
        frameView.setDrawInner(false);
        frameView.setDrawOuter(false);

        imageUri = Uri.parse("file://");
        bitmap = null;
        svgImage = null;
    }

    @Override
    public int getFlags() {
        return 1;
    }

    public int getTextMode(int inText, int outText) {
        return 2;
    }

    @Override
    public Rect apply(Bitmap srcImage, Bitmap dstImage, boolean isConfigMode) throws LException {
        Uri uri = ((UriParameter) getParameter(0)).getUri();
        int srcWidth = dstImage.getWidth();
        int srcHeight = dstImage.getHeight();

        Canvas cv = new Canvas(dstImage);
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // The bounds are fractions of the output size. Config mode uses the full area instead of
        // the guide.
        if (isConfigMode) {
            bounds.set(0, 0, 1, 1);
        } else {
            frameView.getRatioRect(bounds);
        }
        cv.save();

        float clipLeft = bounds.left * srcWidth;
        float clipTop = bounds.top * srcHeight;
        float clipRight = bounds.right * srcWidth;
        float clipBottom = bounds.bottom * srcHeight;
        float dw = bounds.width();
        float dh = bounds.height();
        // The larger of the two fractions is used, so the image covers the area and the excess is
        // cropped equally on both sides. On a 1000x1000 output, bounds (0.1, 0.2, 0.9, 0.6) give
        // scale 0.8 and offsets (100, 0). A source the same size as the output then spans y
        // 0..800, clipped to 200..600.
        float scale = Math.max(dw, dh);
        float scaleOffsetX = clipLeft + 0.5f * (dw - scale) * srcWidth;
        float scaleOffsetY = clipTop + 0.5f * (dh - scale) * srcHeight;

        cv.clipRect(clipLeft, clipTop, clipRight, clipBottom);
        cv.translate(scaleOffsetX, scaleOffsetY);
        cv.scale(scale, scale);
        BitmapUtils.drawBitmap(cv, srcImage, 0, 0, paint, false);
        cv.restore();

        if (isConfigMode) {
            // Placeholder frame: fill everything except an inner window
            clipPath.reset();
            // The inner rectangle is added with the opposite winding, so the default nonzero fill
            // leaves it unpainted.
            clipPath.addRect(0, 0, srcWidth, srcHeight, Path.Direction.CW);
            clipPath.addRect(srcWidth * 0.1f, srcHeight * 0.1f, srcWidth * 0.9f, srcHeight, Path.Direction.CCW);
            cv.drawPath(clipPath, paint);
        } else {
            // Load errors are logged and rethrown. imageUri is already updated at that point, so a
            // later call with the same URI does not try the load again.
            try {
                updateImage(uri, srcWidth, srcHeight);
            } catch (LException e) {
                Log2.logException(e);
                throw e;
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();

                matrix.reset();
                float sx, sy;
                // For a 90 or 270 degree orientation the image's width and height are swapped
                // before the fit factor is computed. The smaller factor then fits the whole frame
                // inside the output.
                if (ImageOrientation.isTransposed(orientation)) {
                    sx = srcWidth / (float) imageHeight;
                    sy = srcHeight / (float) imageWidth;
                } else {
                    sx = srcWidth / (float) imageWidth;
                    sy = srcHeight / (float) imageHeight;
                }
                scale = Math.min(sx, sy);
                // The order matters, because each post step applies after the last. The image is
                // rotated about its own centre, its centre is moved to the output's centre, then
                // it is scaled about that point. A negative x scale mirrors flipped images.
                matrix.postRotate(ImageOrientation.rotationDegrees(orientation), imageWidth / 2.0f, imageHeight / 2.0f);
                matrix.postTranslate(srcWidth / 2.0f - imageWidth / 2.0f, srcHeight / 2.0f - imageHeight / 2.0f);
                matrix.postScale(ImageOrientation.isFlipped(orientation) ? -scale : scale, scale, srcWidth / 2.0f, srcHeight / 2.0f);
                BitmapUtils.drawBitmapWithMatrix(cv, bitmap, matrix, paint, false);
            } else if (svgImage != null) {
                // The SVG draws straight into dstImage, bypassing the canvas and matrix, so the
                // orientation handling above is not applied to it.
                svgImage.draw(dstImage, null);
            }
        }
        BitmapUtils.releaseCanvas(cv);

        try {
            LNativeFilter.getPadding(dstImage, padding);
        } catch (UnsatisfiedLinkError e) {
            // Native library unavailable: treat as no padding
            padding[0] = 0;
            padding[1] = 0;
            padding[2] = 0;
            padding[3] = 0;
        }
        // If any side has padding, the result is the output rectangle inset by left, top, right
        // and bottom padding in that order. Otherwise null is returned.
        if (padding[0] > 0 ||
                padding[1] > 0 ||
                padding[2] > 0 ||
                padding[3] > 0)
        {
            return new Rect(padding[0],
                    padding[1],
                    dstImage.getWidth() - padding[2],
                    dstImage.getHeight() - padding[3]);
        }
        return null;
    }

    @Override
    public SelectableItem createOverlay(Context context) {
        return frameView;
    }

    @Override
    public int syncFromOverlay(int width, int height) {
        // apply reads the area from frameView itself, so the moved guides only need a render.
        return 2;
    }

    private void loadBitmap(Uri uri, int dstWidth, int dstHeight) throws LException {
        LBitmapCodec.ImageFormat[] outType = new LBitmapCodec.ImageFormat[]{LBitmapCodec.ImageFormat.UNKNOWN};
        // outType is a one-element out-parameter that receives the detected format. The
        // orientation is recorded for both bitmap and SVG sources.
        orientation = ImageOrientation.getOrientationWithType(getContext(), uri, outType);

        if (outType[0] == LBitmapCodec.ImageFormat.SVG) {
            svgImage = SvgImageSource.create(getContext(), uri);
        } else {
            // Every input format is accepted. The sample size is chosen against the output
            // dimensions so the decoded bitmap is not much larger than needed.
            bitmap = BitmapUtils.decodeUri(getContext(), uri, Bitmap.Config.ARGB_8888, false, new BitmapUtils.DecodeCallback() {
                @Override
                public boolean accept(LBitmapCodec.ImageFormat inputFormat, int w, int h) {
                    return true;
                }

                @Override
                public int getSampleSize(int inSampleSize, int level) {
                    // Swap the dimensions for rotated images
                    if (ImageOrientation.isTransposed(orientation)) {
                        return BitmapUtils.calculateSampleSize(level, inSampleSize, dstWidth, dstHeight);
                    } else {
                        return BitmapUtils.calculateSampleSize(inSampleSize, level, dstWidth, dstHeight);
                    }
                }
            });
        }
    }

    private void updateImage(Uri inputUri, int dstWidth, int dstHeight) throws LException {
        // If the URI is unchanged, the cached image is kept and nothing is decoded.
        if (inputUri.equals(imageUri)) {
            return;
        }
        imageUri = inputUri;
        if (bitmap != null) {
            BitmapUtils.recycle(bitmap);
            bitmap = null;
        }
        svgImage = null;
        if ("file://".equals(imageUri.toString())) {
            return;
        }
        loadBitmap(inputUri, dstWidth, dstHeight);
    }

    @Override
    protected void onReset() {
        // Restores the default URI so the next apply with it loads nothing, frees the cached
        // bitmap, and resets the guide to the full area.
        imageUri = Uri.parse("file://");
        if (bitmap != null) {
            BitmapUtils.recycle(bitmap);
            bitmap = null;
        }
        svgImage = null;
        frameView.setRatioRect(0, 0, 1, 1);
    }
}
