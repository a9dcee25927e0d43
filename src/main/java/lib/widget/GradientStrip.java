/*
 * Draws a horizontal linear gradient with several stops over a patterned background, inside a
 * horizontal LinearLayout that adds even margins and a minimum height. Callers hand stops to
 * setStops, which copies them into the inner view. That view caches its shader and rebuilds it
 * when the stops change or its content width differs from the cached one.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.ui.drawable.PatternFillDrawable;
import app.ui.drawable.TintedDrawable;
import res.ColorIds;
import util.ResourceUtils;

public class GradientStrip extends LinearLayout {
  private final GradientStripView strip;
  public GradientStrip (Context context) {
    this(context, null);
  }

  public GradientStrip(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GradientStrip(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setOrientation(HORIZONTAL);
    setMinimumHeight(ViewUtils.getMinHeight(context));
    strip = new GradientStripView(context);
    // -1 is MATCH_PARENT in both directions, so the strip fills the row minus the margins.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
    int margin = ViewUtils.getMargin(context);
    params.leftMargin = margin;
    params.topMargin = margin;
    params.rightMargin = margin;
    params.bottomMargin = margin;
    addView(strip, params);
  }

  public void setStops(int[] colors, float[] positions) {
    strip.setStops(colors, positions);
  }

  private static class GradientStripView extends View {
    private final Paint paint = new Paint();

    private int[] colors;
    private float[] positions;

    private Shader shader;
    private int cachedWidth;

    public GradientStripView(Context c) {
      super(c);
      paint.setAntiAlias(true);
      paint.setDither(false);
      paint.setFilterBitmap(true);
      paint.setStyle(Paint.Style.FILL);
      setMinimumWidth(ResourceUtils.dpToPx(c, 48));
      // The background is drawn even when onDraw returns early, so a disabled strip, or one that
      // has no stops, shows only this pattern.
      TintedDrawable bg = PatternFillDrawable.create(c, 3);
      bg.setStrokeWidth(ResourceUtils.dpToPx(c, 1));
      bg.setTintList(ResourceUtils.getColorStateList(c, ColorIds.backgroundTint));
      setBackground(bg);
    }

    /**
     * Stops are taken only when both arrays are non-null, of equal length and at least two long.
     * They are copied, so later changes to the caller's arrays do not show. Other input keeps the
     * earlier stops, and the cleared shader is rebuilt from them on the next draw.
     */
    public void setStops (int[] colors, float[] positions) {
      shader = null;
      if (colors != null && positions != null && colors.length == positions.length && colors.length >= 2) {
        // New arrays are made only when the stop count changes; otherwise the existing arrays are
        // overwritten in place.
        if (this.colors == null || this.colors.length != colors.length) {
          this.colors = new int[colors.length];
          this.positions = new float[positions.length];
        }
        System.arraycopy(colors, 0, this.colors, 0, colors.length);
        System.arraycopy(positions, 0, this.positions, 0, positions.length);
      }
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int left = getPaddingLeft();
      int top = getPaddingTop();
      int right = getWidth() - getPaddingRight();
      int bottom = getHeight() - getPaddingBottom();
      int width = right - left;
      final boolean isEnabled = isEnabled();
      if (!isEnabled || colors == null) {
        return;
      }
      // Rebuild the shader only when the stops or the width changed
      if (shader == null || cachedWidth != width) {
        // Runs horizontally between the left and right padding edges with CLAMP extending the end
        // colors; because these coordinates depend on the width, the width is part of the cache
        // check.
        shader = new LinearGradient(left, top, right, top, colors, positions, Shader.TileMode.CLAMP);
        cachedWidth = width;
      }
      paint.setShader(shader);
      paint.setColor(0xffffffff);
      canvas.drawRect(left, top, right,bottom, paint);
      paint.setShader(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Each dimension is resolved against the suggested minimum, which includes the 48dp minimum
      // width set in the constructor.
      final int w = ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), widthMeasureSpec);
      final int h = ViewUtils.resolveMeasuredSize(getSuggestedMinimumHeight(), heightMeasureSpec);
      setMeasuredDimension(w, h);
    }
  }
}
