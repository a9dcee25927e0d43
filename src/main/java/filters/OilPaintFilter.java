/*
 * Applies a native oil-paint effect with no user parameters, choosing its two native arguments
 * from the image size.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;

class OilPaintFilter extends BaseFilter
{

  public OilPaintFilter(Context context, String name, String description)
  {
    super(context, name, description);
  }

  @Override
  public int getFlags()
  {
    return 6151;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst,
    boolean isThumbnail) {

    int max = Math.max(src.getWidth(), src.getHeight());
    int size, level;
    // Thumbnails use 1 and 10. Full images use 20 with 2 up to a longest side of 1024 and 3 above
    // it, so 1500x1000 gets 3.
    if (isThumbnail)
    {
      size = 1;
      level = 10;
    }
    else
    {
      size = max <= 1024 ? 2 : 3;
      level = 20;
    }
    System.currentTimeMillis();
    lib.image.filter.jni.LNativeFilter.applyOilPaint(src, dst, size, level);
    return null;
  }

}
