/*
 * Stores the bitmap and the check state and redraws on each change. onMeasure asks for the image
 * size when one is set, and onDraw fits the bitmap into a centred box no larger than the view.
 * When the view is both checkable and checked, onDraw also draws a white frame around that box and
 * a round check mark in its top-right corner, both sized from textSize.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A thumbnail of a preview cell: the bitmap fitted and centred in the view (or in the image size,
 * when one is set), and, when checkable and checked, a frame and a check mark over it.
 */
public class ThumbnailView extends View {

    private Bitmap bitmap;
    private boolean checkable = false;
    private boolean checked = false;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private float textSize;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThumbnailView(Context context) {
        super(context);
        // 12 scaled pixels, converted with the display's font-scaled density.
        textSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The box the bitmap is fitted into; 0 for a side means the view's size on that side.
     */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        requestLayout();
        invalidate();
    }

    /**
     * The size the check mark is drawn at.
     */
    public void setTextSizePx(float size) {
        textSize = size;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A side that is set becomes the wanted size, otherwise the suggested minimum is used; the
        // parent's measure spec can still override it.
        int w = resolveSize(imageWidth > 0 ? imageWidth : getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(imageHeight > 0 ? imageHeight : getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The box is the image size capped to the view's size, or the whole view when no image
        // size is set.
        float bw = (imageWidth > 0) ? Math.min(imageWidth, getWidth()) : getWidth();
        float bh = (imageHeight > 0) ? Math.min(imageHeight, getHeight()) : getHeight();
        float left = (getWidth() - bw) / 2f;
        float top = (getHeight() - bh) / 2f;
        // A missing, recycled or empty bitmap is skipped, but the check mark is still drawn.
        if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // For a 200 by 150 view with no image size and a 400 by 100 bitmap, s = min(0.5, 1.5)
            // = 0.5, so the bitmap is drawn 200 by 50 at top 50.
            float s = Math.min(bw / bitmap.getWidth(), bh / bitmap.getHeight());
            float w = bitmap.getWidth() * s;
            float h = bitmap.getHeight() * s;
            RectF dst = new RectF(left + (bw - w) / 2f, top + (bh - h) / 2f,
                    left + (bw + w) / 2f, top + (bh + h) / 2f);
            canvas.drawBitmap(bitmap, null, dst, bitmapPaint);
        }
        if (checkable && checked) {
            // The stroke is at least 2 px: a textSize of 36 px gives 6 px, and a check circle of
            // radius 25.2.
            float stroke = Math.max(2f, textSize / 6f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.WHITE);
            // Inset by half the stroke so that the whole frame lies inside the box.
            canvas.drawRect(left + stroke / 2, top + stroke / 2, left + bw - stroke / 2, top + bh - stroke / 2, paint);
            float r = textSize * 0.7f;
            // The circle's centre sits one radius plus the stroke in from the box's top-right
            // corner.
            float cx = left + bw - r - stroke;
            float cy = top + r + stroke;
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r, paint);
            // The same paint is reused, so its style and colour are reset before each part is
            // drawn.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            // Two strokes form the tick, scaled by r so that it grows with the circle.
            canvas.drawLine(cx - r * 0.5f, cy, cx - r * 0.1f, cy + r * 0.4f, paint);
            canvas.drawLine(cx - r * 0.1f, cy + r * 0.4f, cx + r * 0.5f, cy - r * 0.4f, paint);
        }
    }
}
