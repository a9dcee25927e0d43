package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filterbase.BaseFilter;
import filterbase.IntParameter;
import lib.image.bitmap.BitmapUtil;
import resources.Strings;

class OpacityFilter extends BaseFilter
{
  private final Paint paint;

  public OpacityFilter(Context context, String name, String description)
  {
    super(context, name, description);
    // The value is used directly as paint alpha, 0..255, and defaults to 128.
    addParameter(new IntParameter("Opacity", Strings.get(context, 158), 0, 255, 128));

    paint = newPaint();
  }

  @Override
  public int getCategory()
  {
    return 4103;
  }

  @Override
  public Rect process(Bitmap src, Bitmap dst,
    boolean isThumbnail) {

    IntParameter opacity =
      (IntParameter) getParameter(0);

    int opacityValue = opacity.getValue();
    Canvas canvas = new Canvas(dst);
    // Clears dst to transparent first, so earlier dst content cannot show through the partly
    // transparent draw.
    canvas.drawColor(0, PorterDuff.Mode.CLEAR);

    // The paint is shared across calls, so alpha is set on every call.
    paint.setAlpha(opacityValue);
    BitmapUtil.drawBitmap
      (
      canvas,
      src,
      0.0f,
      0.0f,
      paint,
      false
      );

    BitmapUtil.detachCanvas(canvas);

    return null;
  }

}
