/*
 * Pixelates the image natively with a block size derived from the shorter side and Amount. When
 * that size works out to zero, src is copied to dst unchanged through a filtering Paint.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;
import util.ResourceUtils;

class MosaicFilter extends BaseFilter
{

  private final Paint paint;

  public MosaicFilter(Context context, String name, String description)
  {
    super(context, name, description);

    IntParameter amount =
      new IntParameter
      (
      "Amount",
      ResourceUtils.getString(context, 158),
      1, 100, 50
      );
    amount.setScale(100);
    addParameter(amount);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setDither(false);
    paint.setFilterBitmap(true);
  }

  @Override
  public int getFlags()
  {
    return 6151;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst,
    boolean isThumbnail) {

    IntParameter amount =
      (IntParameter) getParameter(0);

    int amountValue = amount.getValue();

    if (isThumbnail)
    {
      // Thumbnails always use 75, ignoring the setting.
      amountValue = 75;
    }

    int targetSize = Math.min(src.getWidth(), src.getHeight());
    // For 1000x800 at Amount 50: (800+25)/50 = 16.5, times 1.5 = 24.75, so the blocks are 24
    // pixels. A 100x100 image at Amount 1 gives 0.075, i.e. 0, and takes the copy path.
    int pixelSize =
      (int) ((targetSize + 25) / 50.0f * (amountValue * 3.0 / 100.0));

    if (pixelSize <= 0)
    {
      Canvas canvas = new Canvas(dst);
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
    }
    else
    {
      lib.image.filter.jni.LNativeFilter.applyPixelate(src,
        dst,
        pixelSize);
    }

    return null;
  }

}
