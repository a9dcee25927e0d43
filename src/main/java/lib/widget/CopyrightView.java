package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import util.ResourceUtils;

@SuppressWarnings({"deprecation", "ConstantConditions"})
public class CopyrightView extends View {
    private final Paint paint;
    private final Paint.FontMetricsInt fontMetrics;
    private final int fullHeight;
    private final int shortHeight;
    private int copyrightWidth;
    private Path fullPath;
    private int shortWidth;
    private Path shortPath;

    public CopyrightView(Context context) {
        super(context);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ResourceUtils.getThemeColor(context, android.R.attr.textColorPrimary));
        paint.setTextSize(ResourceUtils.getTextSize(context));
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        this.paint = paint;
        this.fontMetrics = new Paint.FontMetricsInt();
        this.paint.getFontMetricsInt(this.fontMetrics);
        // One text line, measured from the font's top to its bottom.
        this.fullHeight = this.fontMetrics.bottom - this.fontMetrics.top;
        // two lines: copyright line and "All Rights Reserved." line
        this.shortHeight = (this.fontMetrics.bottom - this.fontMetrics.top) * 2 + this.fontMetrics.leading;
    }

    public void setCopyright(int startYear, int endYear, String caption) {
        String copyright = "Copyright © " + startYear;
        if (endYear != startYear) {
            copyright = copyright + '-' + endYear;
        }
        copyright = copyright + ' ' + caption;
        String author = copyright + " All Rights Reserved.";

        Rect rc = new Rect();
        Path tmpPath = new Path();
        // full
        {
            paint.getTextBounds(author, 0, author.length(), rc);
            // The path is shifted by -(rc.left - 1) so the ink starts at x = 1, and 2 is added to
            // leave one pixel on each side; ink bounds 3..203 give a width of 202.
            copyrightWidth = rc.right - rc.left + 2;
            fullPath = new Path();
            tmpPath.reset();
            // A baseline at -fontMetrics.top puts the top of the font at y = 0.
            paint.getTextPath(author, 0, author.length(), -(rc.left - 1), -fontMetrics.top, tmpPath);
            fullPath.addPath(tmpPath);
        }
        // short
        {
            paint.getTextBounds(copyright, 0, copyright.length(), rc);
            final float copyrightX = -(rc.left - 1);
            shortWidth = rc.right - rc.left + 2;
            // rc now holds the bounds of the second line; 20 is the length of that phrase.
            paint.getTextBounds("All Rights Reserved.", 0, 20, rc);
            shortPath = new Path();
            tmpPath.reset();
            paint.getTextPath(copyright, 0, copyright.length(), copyrightX, -fontMetrics.top, tmpPath);
            shortPath.addPath(tmpPath);
            tmpPath.reset();
            // The x offset centres the second line's ink within shortWidth. The baseline is -top +
            // (bottom - top) + leading, which is one line height plus leading below the first
            // baseline.
            paint.getTextPath("All Rights Reserved.", 0, 20, copyrightX - rc.left + (shortWidth - rc.width()) * 0.5f, -fontMetrics.top * 2 + fontMetrics.bottom + fontMetrics.leading, tmpPath);
            shortPath.addPath(tmpPath);
        }

        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        final int top = getPaddingTop();
        final int bottom = getPaddingBottom();
        final int width = getWidth() - left - right;
        final int height = getHeight() - top - bottom;
        if (width > 0 && height > 0) {
            // Both widths are measured without padding, so the one-line layout is used whenever it
            // fits the content width.
            if (width >= copyrightWidth) {
                if (fullPath == null) {
                    return;
                }
                canvas.translate(left + (width - copyrightWidth) / 2.f, top + (height - fullHeight) / 2.f);
                canvas.drawPath(fullPath, paint);
            } else {
                if (shortPath == null) {
                    return;
                }
                // The two-line block is only scaled down, never up: a width of 150 against a
                // shortWidth of 200 gives 0.75. Both offsets centre the scaled size.
                final float scale = width < shortWidth ? width / (float) shortWidth : 1.f;
                canvas.translate(left + (width - shortWidth * scale) / 2.f, top + (height - shortHeight * scale) / 2.f);
                canvas.scale(scale, scale);
                canvas.drawPath(shortPath, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final int padding = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();
        final int measuredWidth;
        final int measuredHeight;
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                measuredWidth = width;
                // The width offered in the spec is taken whole, and the height matches the layout
                // onDraw will choose. Horizontal padding is added so the test agrees with onDraw's
                // content width.
                measuredHeight = (width < copyrightWidth + padding ? shortHeight : fullHeight) + paddingVertical;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                // With no width limit, the view is sized for the one-line layout.
                measuredWidth = copyrightWidth + padding;
                measuredHeight = fullHeight + paddingVertical;
                break;
        }
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                setMeasuredDimension(measuredWidth, height);
                break;
            case MeasureSpec.AT_MOST:
                // The height is capped at the spec size for AT_MOST.
                setMeasuredDimension(measuredWidth, Math.min(measuredHeight, height));
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                setMeasuredDimension(measuredWidth, measuredHeight);
                break;
        }
    }
}
