/*
 * Gives the image a Lomo look in two passes. First, a sigmoid curve rebuilt from Amount is applied
 * natively to the red channel, while green and blue pass through identity tables. Then a native
 * vignette, with opaque black as its color, works on dst in place. The vignette must run after the
 * color map because it reads the mapped pixels from dst.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import util.ResourceUtils;

class LomoFilter extends BaseFilter
{

  private final int[] curveTable = new int[256];
  private final int[] identityTable = new int[256];

  public LomoFilter(Context context, String name, String description)
  {
    super(context, name, description);

    addParameter(new IntParameter
      (
      "Amount",
      ResourceUtils.getString(context, 158),
      0, 1000, 500));

    addParameter(new IntParameter
      (
      "Vignette",
      ResourceUtils.getString(context, 583),
      0, 100, 25));


    for (int i = 0; i <= 255; ++i)
      identityTable[i] = Math.min(Math.max(0, i), 255);
  }

  // Build and store a sigmoid curve
  private void buildSigmoidCurve(float k)
  {
    // These are the sigmoid values at x = -0.5 and +0.5; rescaling by them pins level 0 to 0 and
    // level 255 to 255.
    float low = 1f / (1f + (float) Math.exp(-(-0.5f / k)));
    float high = 1f / (1f + (float) Math.exp(-(0.5f / k)));

    for (int i = 0; i <= 255; ++i)
    {
      float x = i / 255f;
      x = (x - 0.5f);
      x = 1f / (1f + (float) Math.exp(-(x / k)));
      x = (x - low) * 255f / (high - low);
      curveTable[i] = Math.min(Math.max(0, (int) x), 255);
    }
  }

  @Override
  public int getFlags()
  {
    return 6145;
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst,
    boolean isThumbnail) {
    IntParameter amount =
      (IntParameter) getParameter(0);

    IntParameter vignette =
      (IntParameter) getParameter(1);

    int amountValue = amount.getValue();
    int vignetteValue = vignette.getValue();
    // k falls from 0.25 at Amount 0 to 0.05 at Amount 1000; the default 500 gives 0.15, and a
    // smaller k makes the curve steeper.
    float k = 0.25f - (amountValue * 2f / 10000f);
    buildSigmoidCurve(k);

    lib.image.filter.jni.LNativeFilter.applyColorMapRGB(src, dst, curveTable, identityTable, identityTable);

    // Vignette 25 gives start 5 and white 42, so 95, 45 and 42 are passed to the native call.
    int start = (vignetteValue * 20) / 100;
    int white = 30 + ((vignetteValue * 50) / 100);
    lib.image.filter.jni.LNativeFilter.applyVignette(dst, dst,
      dst.getWidth() / 2, dst.getHeight() / 2,
      100 - start,
      40 + start,
      white,
      0xFF000000);

    return null;
  }

}
