/*
 * Desaturates the image by blending each pixel toward its luma, weighted with the Rec. 709
 * coefficients, through a 4x5 color matrix handed to applyMatrix.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.MatrixFilter;
import filter.IntParameter;
import util.ResourceUtils;

class GrayFilter extends MatrixFilter
{

  public GrayFilter(Context context, String name, String description)
  {
    super(context, name, description);

    addParameter(new IntParameter
      (
      "Amount",
      ResourceUtils.getString(context, 158),
      0, 100, 100));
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

    // amountValue is the share of original color kept. Amount 100 gives 0, so every color row
    // becomes the plain luma weights, and Amount 0 gives the identity. At Amount 40 the red row is
    // 0.085+0.6, 0.286, 0.029.
    float amountValue = (100 - amount.getValue()) / 100.0f;
    float grayAmount = 1 - amountValue;
    float redWeight = 0.2126F * grayAmount;
    float greenWeight = 0.7152F * grayAmount;
    float blueWeight = 0.0722F * grayAmount;
    float[] matrix = new float[]
      {
      redWeight + amountValue, greenWeight, blueWeight, 0.0F, 0.0F,
      redWeight, greenWeight + amountValue, blueWeight, 0.0F, 0.0F,
      redWeight, greenWeight, blueWeight + amountValue, 0.0F, 0.0F,
      0.0F, 0.0F, 0.0F, 1.0F, 0.0F
      };
    applyMatrix(src, dst, matrix);
    return null;
  }

}
