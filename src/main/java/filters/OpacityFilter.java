/*
 * Makes the image uniformly more transparent by clearing dst and redrawing src with the Opacity
 * parameter as Paint alpha, from 0 (invisible) to 255 (unchanged).
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;
import util.ResourceUtils;

class OpacityFilter extends BaseFilter
{
  private final Paint paint;

  public OpacityFilter(Context context, String name, String description)
  {
    super(context, name, description);
    addParameter(new IntParameter("Opacity", ResourceUtils.getString(context, 158), 0, 255, 128));

    paint = createPaint();
  }

  @Override
  public int getFlags()
  {
    return 4103;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst,
    boolean isThumbnail) {

    IntParameter opacity =
      (IntParameter) getParameter(0);

    int opacityValue = opacity.getValue();
    Canvas canvas = new Canvas(dst);
    // Clearing first matters: dst may hold older pixels, and a translucent draw would blend over
    // them.
    canvas.drawColor(0, PorterDuff.Mode.CLEAR);

    // The paint is a shared field, so its alpha is set anew on every call.
    paint.setAlpha(opacityValue);
    BitmapUtils.drawBitmap
      (
      canvas,
      src,
      0.0f,
      0.0f,
      paint,
      false
      );

    BitmapUtils.releaseCanvas(canvas);

    return null;
  }

}
