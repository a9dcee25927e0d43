/*
 * Stretches contrast using luminance only. apply obtains a 256-bin Y histogram natively, and
 * buildAutoContrastLut finds the levels below and above which the requested fractions of pixels
 * lie. A linear table mapping those levels to 0 and 255 is then applied to Y natively.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class HistogramAutoContrastFilter extends BaseFilter
{
  public HistogramAutoContrastFilter(Context context, String name, String description)
  {
    super(context, name, description);

    // apply divides this value by 1000, so the range 0 to 60 clips 0 to 6% of pixels at each end
    // and the default 20 clips 2%.
    IntParameter mode =
      new IntParameter
      (
      "Low",
      ResourceUtils.getString(context, 510),
      0, 60, 20
      );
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

  private void buildAutoContrastLut(long[] histogram, int[] table, long total, float lowP, float highP)
  {
    // Targets are pixel counts: 1,000,000 pixels at 0.02 give 20000.
    long lowTarget = (int) (lowP * total);
    long highTarget = (int) (highP * total);

    int low = 0;
    int high = 255;

    long passed = 0;
    // low ends one past the last bin counted and stays 0 when the target is 0; the next loop
    // mirrors this for high, walking down from 255.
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
      // With low 20 and high 235, delta is 255/215, about 1.186, so level 128 maps to
      // (int)(108*1.186) = 128.
      float delta = 255f / (float) (high - low);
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

    long[] histY = new long[256];

    int[] autoToneTable = new int[256];

    long total = src.getWidth() * src.getHeight();

    LNativeFilter.getHistogramY(src, histY);

    float lowT = low / 1000.0f;
    float highT = high / 1000.0f;
    buildAutoContrastLut(histY, autoToneTable, total, lowT, highT);

    LNativeFilter.applyColorMapY(src, dst, autoToneTable);

    return null;
  }
}
