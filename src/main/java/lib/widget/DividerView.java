/*
 * Draws a single solid divider line, horizontal or vertical, inside its padding. Orientation uses
 * LinearLayout constants and starts at 0, which is LinearLayout.HORIZONTAL. onMeasure sizes the
 * thin axis to padding plus thickness unless the parent fixes it, and sizes the long axis from a
 * 16dp default. onDraw then fills a rectangle along the long axis, shortened at both ends by the
 * inset ratio.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import res.ColorRes;
import util.ResourceUtils;

public class DividerView extends View
{
  /**
   * Preferred length along the line, passed to ViewUtils.resolveMeasuredSize for the long axis in
   * both orientations.
   */
  private final int crossAxisSize;
  private final Paint dividerPaint;
  private int dividerColor;
  private int dividerThickness;
  /**
   * Fraction of the line's length removed in total, split evenly between both ends; the setter
   * keeps it within 0 to 1.
   */
  private float dividerInsetRatio;
  private int orientation;

  public DividerView(Context context)
  {
    super(context);
    dividerThickness = ResourceUtils.dpToPx(context, 1);
    dividerInsetRatio = 0f;
    dividerColor = ResourceUtils.getColor(context, ColorRes.divider);
    dividerPaint = new Paint();
    dividerPaint.setAntiAlias(true);
    dividerPaint.setDither(false);
    dividerPaint.setFilterBitmap(true);
    dividerPaint.setStyle(Paint.Style.FILL);
    dividerPaint.setColor(this.dividerColor);
    crossAxisSize = ResourceUtils.dpToPx(context, 16);
  }

  public int getDividerColor()
  {
    return dividerColor;
  }

  public float getDividerInsetRatio()
  {
    return dividerInsetRatio;
  }

  public int getDividerThickness()
  {
    return dividerThickness;
  }

  public int getOrientation()
  {
    return orientation;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingTop = getPaddingTop();
    int paddingBottom = getPaddingBottom();
    int width = getWidth();
    int height = getHeight();
    // Nothing is drawn when the padding leaves no positive width or height.
    if (((paddingLeft + paddingRight) >= width) || ((paddingTop + paddingBottom) >= height)) return;
    int availableWidth = width - paddingLeft - paddingRight;
    int availableHeight = height - paddingTop - paddingBottom;
    if (orientation == LinearLayout.VERTICAL)
    {
      // Example: an available height of 100 and a ratio of 0.5 give an inset of 25, so the line
      // runs from 25 to 75 below the top padding.
      float inset = dividerInsetRatio > 0f ? availableHeight * dividerInsetRatio * 0.5f : 0f;
      float left = paddingLeft;
      // The thickness is capped at the available width so the line never spills into the right
      // padding.
      float right = left + (availableWidth > dividerThickness ? dividerThickness : availableWidth);
      canvas.drawRect(left, paddingTop + inset, right, height - paddingBottom - inset, dividerPaint);
    } else
    {
      float inset = dividerInsetRatio > 0f ? availableWidth * dividerInsetRatio * 0.5f : 0f;
      float top = paddingTop;
      float bottom = top + (availableHeight > dividerThickness ? dividerThickness : availableHeight);
      canvas.drawRect(paddingLeft + inset, top, width - paddingRight - inset, bottom, dividerPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (orientation == LinearLayout.VERTICAL)
    {
      // An exact width from the parent wins; otherwise the view asks for just the padding plus the
      // line thickness.
      int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
          : getPaddingLeft() + dividerThickness + getPaddingRight();
      int height = ViewUtils.resolveMeasuredSize(crossAxisSize, heightMeasureSpec);
      setMeasuredDimension(width, height);
    } else
    {
      int width = ViewUtils.resolveMeasuredSize(crossAxisSize, widthMeasureSpec);
      int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
          : getPaddingTop() + dividerThickness + getPaddingBottom();
      setMeasuredDimension(width, height);
    }
  }

  public void setDividerColor(int dividerColor)
  {
    if (this.dividerColor != dividerColor)
    {
      this.dividerColor = dividerColor;
      dividerPaint.setColor(dividerColor);
      // A color change only needs a redraw, not a new measure.
      invalidate();
    }
  }

  public void setDividerInsetRatio(float insetRatio)
  {
    // Clamped, so 1.5 becomes 1, which insets each end by half the length and leaves an empty
    // rectangle, and -0.2 becomes 0.
    float ratio = Math.min(Math.max(insetRatio, 0f), 1f);
    if (dividerInsetRatio != ratio)
    {
      dividerInsetRatio = ratio;
      requestLayout();
    }
  }

  public void setDividerThickness(int dividerThickness)
  {
    if (this.dividerThickness != dividerThickness)
    {
      this.dividerThickness = dividerThickness;
      requestLayout();
    }
  }

  public void setOrientation(int orientation)
  {
    if (this.orientation != orientation)
    {
      this.orientation = orientation;
      requestLayout();
    }
  }
}
