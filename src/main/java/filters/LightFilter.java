/*
 * Brightens and tints the image through a color matrix whose coefficients all scale with Amount,
 * taken as 0.5 to 1.0.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.MatrixFilter;
import filter.IntParameter;
import util.ResourceUtils;

class LightFilter extends MatrixFilter
{

  public LightFilter(Context context, String name, String description)
  {
    super(context, name, description);

    addParameter(new IntParameter
      (
      "Amount",
      ResourceUtils.getString(context, 158),
      50,
      100, 100));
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

    float amountValue = amount.getValue() / 100.0f;
    float c = -0.122f * amountValue;
    float d = -0.016f * amountValue;
    float e = -0.062f * amountValue;
    // At Amount 100 each color row sums to about 1.3 (red: 1.438-0.122-0.016), so neutral tones
    // brighten by roughly 30% before the offsets.
    float f = +1.0f + (0.378f * amountValue);
    float g = +1.0f + (0.483f * amountValue);
    // Offsets are multiplied by 255 to be in pixel units. Red takes r (-7.65 at full amount),
    // green takes b (+12.75) and blue takes i (-5.1).
    float i = -0.020f * amountValue * 255;
    float j = +1.0f + (0.438f * amountValue);
    float r = -0.030f * amountValue * 255;
    float b = +0.050f * amountValue * 255;

    float[] matrix = new float[]
      {
      j, c, d, 0.0F, r,
      e, f, d, 0.0F, b,
      e, c, g, 0.0F, i,
      0.0F, 0.0F, 0.0F, 1.0F, 0.0F
      };

    applyMatrix(src, dst, matrix);

    return null;
  }

}
