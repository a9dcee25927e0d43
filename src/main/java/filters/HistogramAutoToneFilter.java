/*
 * Performs auto tone by stretching the red, green and blue channels independently. apply collects
 * a 256-bin histogram per channel natively, and buildAutoToneLut derives a separate linear table
 * for each channel from the same clipping fractions. The three tables are then applied together
 * natively. Because each channel gets its own cutoffs, channel balance can shift as well as
 * contrast.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class HistogramAutoToneFilter extends BaseFilter
{

  public HistogramAutoToneFilter(Context context, String name, String description)
  {
    super(context, name, description);

    IntParameter mode =
      new IntParameter
      (
      "Low",
      ResourceUtils.getString(context, 510),
      0, 60, 20
      );
    // apply divides by 1000, giving 0 to 6% clipping per end, 2% by default.
    mode.setScale(1000);
    addParameter(mode);


    mode =
      new IntParameter
      (
      "High",
      ResourceUtils.getString(context, 511),
      0, 60, 20
      );
    mode.setScale(1000);
    addParameter(mode);
  }

  private void buildAutoToneLut(long[] histogram, int[] table, long total, float lowP, float highP)
  {
    // Cutoffs are found per channel but measured against the full pixel total, since every pixel
    // adds once to each channel histogram.
    long lowTarget = (int) (lowP * total);
    long highTarget = (int) (highP * total);

    int low = 0;
    int high = 255;

    long passed = 0;
    // Walks inward until the clipped count reaches the target: if bin 0 alone falls short but bins
    // 0 and 1 reach it, low ends at 2.
    while (passed < lowTarget)
    {
      passed += histogram[low];
      low++;
    }

    passed = 0;
    while (passed < highTarget)
    {
      passed += histogram[high];
      high--;
    }

    // Low and high cutoffs meet or cross, so build an identity lut
    if (low >= high)
      for (int i = 0; i < 256; i++)
        table[i] = i;
    else
    {
      float delta = 255f / (high - low);
      int out;

      for (int i = 0; i < 256; i++)
      {
        if (i <= low)
          out = 0;
        else if (i >= high)
          out = 255;
        else
          out = Math.min((int) ((i - low) * delta), 255);

        table[i] = out;
      }
    }
  }

  @Override
  public int getFlags()
  {
    return 7175;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst,
    boolean isThumbnail) {

    int low = ((IntParameter) getParameter(0)).getValue();
    int high = ((IntParameter) getParameter(1)).getValue();

    long[] histR = new long[256];
    long[] histG = new long[256];
    long[] histB = new long[256];

    int[] autoToneTableR = new int[256];
    int[] autoToneTableG = new int[256];
    int[] autoToneTableB = new int[256];

    long total = src.getWidth() * src.getHeight();

    LNativeFilter.getHistogramRGB(src, histR, histG, histB);

    float lowT = low / 1000.0f;
    float highT = high / 1000.0f;
    // All three channels use the same fractions; only their histograms differ.
    buildAutoToneLut(histR, autoToneTableR, total, lowT, highT);
    buildAutoToneLut(histG, autoToneTableG, total, lowT, highT);
    buildAutoToneLut(histB, autoToneTableB, total, lowT, highT);

    LNativeFilter.applyColorMapRGB(src, dst, autoToneTableR, autoToneTableG, autoToneTableB);

    return null;
  }
}
