/*
 * Performs gamma correction on the red, green and blue channels. apply turns the single Gamma
 * parameter, stored in thousandths, into a float and rebuilds one 256-entry lookup table per
 * channel. It then hands the tables to the native color-map routine, which writes the result into
 * dst.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import util.ResourceUtils;

class GammaCorrectionFilter extends BaseFilter
{
  final int tableSize = 256;
  final double maxValue = 255d;
  final int maxIndex = 255;
  final double defaultGamma = 1d;

  private final int[] redTable = new int[256];
  private final int[] greenTable = new int[256];
  private final int[] blueTable = new int[256];

  public GammaCorrectionFilter(Context context, String name, String description)
  {
    super(context, name, description);

    // Range 500 to 3000 in thousandths, i.e. gamma 0.5 to 3.0; the default 1000 gives an identity
    // table.
    IntParameter gamma1 = new IntParameter
      (
      "Gamma",
      ResourceUtils.getString(context, 158),
      500,
      3000,
      1000
      );
    gamma1.setFormatter
      (
      new IntParameter.ValueFormatter()
      {
        @Override
        public String format(int value)
        {
          // Shows the stored value as a decimal gamma, e.g. 1500 becomes "1.5".
          return "" + (int) (value / 1000.0f * 1000.0f) / 1000.0f;
        }
      }
      );
    addParameter(gamma1);
  }

  private void updateGammaTable(float gamma)
  {
    double out;

    for (int i = 0; i < tableSize; ++i)
    {
      // Raising to 1/gamma brightens midtones when gamma is above 1: with gamma 2, i=64 gives
      // 0.501, so 0.501*255+0.5 = 128.25, stored as 128.
      out = Math.pow(((double) i / maxValue), 1d / (double) gamma);

      redTable[i] = Math.min(maxIndex, (int) (out * maxValue + 0.5d));
      greenTable[i] = Math.min(maxIndex, (int) (out * maxValue + 0.5d));
      blueTable[i] = Math.min(maxIndex, (int) (out * maxValue + 0.5d));
    }
  }

  @Override
  public int getFlags()
  {
    return 6151;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst,
    boolean isThumbnail) {
    IntParameter gamma1 =
      (IntParameter) getParameter(0);

    int gamma = gamma1.getValue();
    updateGammaTable
      (
      (isThumbnail ? 2000 : gamma) / 1000.0f
      );

    lib.image.filter.jni.LNativeFilter.applyColorMapRGB(src, dst, redTable, greenTable, blueTable);

    return null;
  }
}
