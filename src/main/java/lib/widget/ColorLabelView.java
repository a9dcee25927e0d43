/*
 * A horizontal LinearLayout that holds one inner LabelView, which fills it inside equal margins on
 * all four sides and does all the drawing. The outer view keeps the chosen color and passes color,
 * enabled state, selection, text and the shrink flag to the label. The label paints the color as a
 * ColorDrawable inside a tinted pattern-fill background. It draws the text, the hex code, or both,
 * in black or white depending on how light the color is over white.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.ui.drawable.PatternFillDrawable;
import app.ui.drawable.TintedDrawable;
import res.ColorIds;
import res.ColorRes;
import util.ResourceUtils;

import java.util.Locale;

public class ColorLabelView extends LinearLayout {
  private int color;
  private final LabelView label;

  public ColorLabelView (Context context) {
    this(context, null);
  }

  public ColorLabelView (Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ColorLabelView (Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    setOrientation(HORIZONTAL);
    setMinimumHeight(ViewUtils.getMinHeight(context));

    this.label = new LabelView(context);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    int padding = ViewUtils.getTwoDp(context);
    params.leftMargin = padding;
    params.topMargin = padding;
    params.rightMargin = padding;
    params.bottomMargin = padding;
    addView(label, params);
  }

  public void setLabel (String text, boolean addCode) {
    label.setLabel(text, addCode);
  }

  public int getColor () {
    return color;
  }

  /**
   * Lower-case, eight hex digits including alpha, for example 0xFF336699 gives "#ff336699".
   */
  public String getColorCode () {
    return String.format(Locale.US, "#%08x", color);
  }

  public void setColor (int color) {
    this.color = color;
    // Passes the current enabled state so a disabled view keeps its disabled look after a color
    // change.
    label.updateColor(color, isEnabled());
  }

  @Override
  public void setEnabled (boolean enabled) {
    // Uses the new value, because isEnabled() would still report the old state until
    // super.setEnabled runs.
    label.updateColor(color, enabled);
    label.setEnabled(enabled);
    super.setEnabled(enabled);
  }

  @Override
  public void setSelected (boolean selected) {
    label.setSelected(selected);
    super.setSelected(selected);
  }

  public void setSmallFontEnabled (boolean isEnabled) {
    label.setShrinkEnabled(isEnabled);
  }

  public void setText (String text) {
    label.setLabel(text, false);
  }

  private static class LabelView extends View {
    private final ColorDrawable backgroundDrawable;
    private int currentColor;

    private String colorCode;
    private boolean showColorCode;
    private String text;
    private final Paint paint;
    private final Rect textBounds;

    /**
     * When true, onDraw falls back to smallTextSize if the text does not fit at the normal size.
     */
    private boolean shrinkToFit = true;
    private final int defaultColor;
    private final int textSize, smallTextSize;
    private int textColor;
    private final int padding;
    /**
     * Width of a ten-character sample at the normal text size, which is a little wider than the
     * nine-character code. It is the floor for the minimum width and the extra width reserved when
     * the code is shown.
     */
    private final int minTextWidth;

    public LabelView (Context context) {
      super(context);

      this.textSize = ResourceUtils.getTextSize(context);
      this.smallTextSize = ResourceUtils.getSmallTextSize(context);

      this.paint = new Paint();
      paint.setAntiAlias(true);
      paint.setDither(false);
      paint.setFilterBitmap(true);
      paint.setStyle(Paint.Style.FILL);
      paint.setTextSize(textSize);

      this.textBounds = new Rect();
      paint.getTextBounds("#AAAAAAAAA", 0, "#AAAAAAAAA".length(), textBounds);
      minTextWidth = textBounds.width();

      this.padding = ResourceUtils.dpToPx(context, 2);
      setMinimumWidth(minTextWidth);

      this.defaultColor = ResourceUtils.resolveColor(context, ColorRes.DISABLED);
      // currentColor is still 0 here, so the content starts transparent until updateColor runs.
      this.backgroundDrawable = new ColorDrawable(currentColor);
      TintedDrawable drawable = PatternFillDrawable.create(context, 3);
      drawable.setContentDrawable(backgroundDrawable);
      drawable.setBorderWidth(ResourceUtils.dpToPx(context, 1));
      // The tint follows view state, which is why the outer view passes enabled and selected down.
      drawable.setTintList(ResourceUtils.getColorStateList(context, ColorIds.LABEL_TINT));
      setBackground(drawable);
    }

    public void updateColor (int color, boolean isEnabled) {
      // Records the real color before a disabled view replaces it, so the shown code stays the
      // stored color.
      this.colorCode = String.format(Locale.US, "#%08X", color);
      if (!isEnabled) {
        color = defaultColor;
      }
      int textColor;
      // Blend the color over white to pick a readable text color
      int alpha = color >>> 24;
      // Addition binds tighter than the shift, so the whole sum is divided by 256. For 0x80FF0000
      // (alpha 128): r = (255*128 + 255*127) >> 8 = 254, and g = b = (255*127) >> 8 = 126.
      int r = ((color >> 16) & 0xff) * alpha + 255 * (255 - alpha) >> 8;
      int g = ((color >> 8) & 0xff) * alpha + 255 * (255 - alpha) >> 8;
      int b = (color & 0xff) * alpha + 255 * (255 - alpha) >> 8;
      boolean isLight = ColorUtils.isLight(r, g, b);
      textColor = isLight ? 0xff000000 : 0xffffffff;
      if (!isEnabled) {
        // Keeps black or white but forces alpha to 0x80, so disabled text is half transparent.
        textColor = (textColor & 0x00ffffff) | 0x80000000;
      }
      // Skips the redraw when neither the drawn color nor the text color changed.
      if (color != currentColor || textColor != this.textColor) {
        this.currentColor = color;
        this.textColor = textColor;
        backgroundDrawable.setColor(color);
        invalidate();
      }
    }

    public void setShrinkEnabled (boolean isEnabled) {
      if (isEnabled != this.shrinkToFit) {
        this.shrinkToFit = isEnabled;
        postInvalidate();
      }
    }

    public void setLabel (String text, boolean addCode) {
      this.text = text;
      this.showColorCode = addCode;
      if (text != null) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // For example, text 40 px wide with the code shown and minTextWidth 90 gives 130. Without
        // the code it gives max(40, 90) = 90.
        setMinimumWidth(Math.max(textBounds.width() + (showColorCode ? minTextWidth : 0), minTextWidth));
      } else {
        setMinimumWidth(minTextWidth);
      }
      invalidate();
    }

    @Override
    protected void onDraw (Canvas c) {
      super.onDraw(c);

      int paddingLeft = getPaddingLeft();
      int paddingTop = getPaddingTop();
      int paddingRight = getPaddingRight();
      int paddingBottom = getPaddingBottom();

      final int viewWidth = getWidth() - paddingRight;
      final int viewHeight = getHeight() - paddingBottom;
      final int visibleWidth = viewWidth - paddingLeft;
      final int visibleHeight = viewHeight - paddingTop;

      // Text plus code, text alone, or just the code when no text is set. This is null when
      // neither setLabel nor updateColor has run.
      String text = this.text != null ? this.showColorCode ? this.text + colorCode : this.text : colorCode;

      if (text != null && !text.isEmpty()) {
        // Resets to the normal size, since an earlier frame may have left the paint at the small
        // size.
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Shrinks only one step. Text that still does not fit is clipped by the clipRect below.
        if (shrinkToFit && visibleWidth - padding * 2 < textBounds.width()) {
          paint.setTextSize(smallTextSize);
          paint.getTextBounds(text, 0, text.length(), textBounds);
        }
        c.save();
        c.clipRect(paddingLeft + padding, paddingTop, viewWidth - padding, viewHeight);
        // Centers the text when it fits with padding on both sides, otherwise left-aligns it at
        // padding.
        final float textX = visibleWidth > textBounds.width() + padding * 2 ? (float) (visibleWidth - textBounds.width()) / 2f : padding;
        paint.setColor(textColor);
        // Text bounds are relative to the baseline and top is negative. Subtracting left and top
        // aligns the glyphs' top-left corner with the computed spot and centers them vertically.
        c.drawText(text, paddingLeft - textBounds.left + textX, paddingTop - textBounds.top + (visibleHeight - textBounds.height()) * .5f, paint);
        c.restore();
      }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
      // Sizes from the minimum width that setLabel maintains and the suggested minimum height.
      setMeasuredDimension(
        ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        ViewUtils.resolveMeasuredSize(getSuggestedMinimumHeight(), heightMeasureSpec)
      );
    }
  }

}
