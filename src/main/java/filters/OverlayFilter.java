package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;

import filter.BaseFilter;
import filter.ChoiceParameter;
import filter.IntParameter;
import filter.UriParameter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import log.Log2;
import app.color.metadata.ImageOrientation;
import util.ResourceUtils;

class OverlayFilter extends BaseFilter
{
  private final Paint paint;
  private final Matrix imageMatrix = new Matrix();
  private Uri imageUri;
  private Bitmap imageBitmap;
  /**
   * Set by loadImage before decoding, and read both by its sample-size callback and by apply when
   * orienting the bitmap.
   */
  private int exifOrientation;

  public OverlayFilter(Context context, String name, String description)
  {
    super(context, name, description);

    addParameter(new UriParameter("ImageUri", ResourceUtils.getString(context, 506), Uri.parse("file://")));
    // Offsets are in thousandths of dst size, so 500 shifts by half the width or height.
    addParameter(new IntParameter("PositionX", ResourceUtils.getString(context, 117) + " (X)", -500, 500, 0));
    addParameter(new IntParameter("PositionY", ResourceUtils.getString(context, 117) + " (Y)", -500, 500, 0));
    addParameter(new IntParameter("Opacity", ResourceUtils.getString(context, 103), 0, 255, 255));

    ChoiceParameter.Option[] options =
      {
        new ChoiceParameter.Option("Fit", ResourceUtils.getString(context, 132)),
        new ChoiceParameter.Option("Fill", ResourceUtils.getString(context, 133)),
        new ChoiceParameter.Option("Stretch", ResourceUtils.getString(context, 134))
      };

    // apply treats index 1 as Fill, 2 as Stretch and any other index as Fit.
    addParameter(new ChoiceParameter("ScaleMode", ResourceUtils.getString(context, 131), options, 0));

    paint = createPaint();

    imageUri = Uri.parse("file://");
    imageBitmap = null;
  }

  @Override
  public int getFlags()
  {
    return 7;
  }

  /**
   * Orientation is read before decoding so that getSampleSize swaps width and height for
   * transposed images.
   */
  private void loadImage(Uri uri, final int targetWidth, final int targetHeight) throws LException
  {
    this.exifOrientation = ImageOrientation.getOrientation(getContext(), uri);
    this.imageBitmap = BitmapUtils.decodeUri(
      getContext(),
      uri,
      Bitmap.Config.ARGB_8888,
      false,
      new BitmapUtils.DecodeCallback()
      {
        @Override
        public boolean accept(LBitmapCodec.ImageFormat codec, int width, int height)
        {
          return true;
        }

        @Override
        public int getSampleSize(int i, int j)
        {
          return ImageOrientation.isTransposed(exifOrientation) ?
            BitmapUtils.calculateSampleSize(j, i, targetWidth, targetHeight) :
            BitmapUtils.calculateSampleSize(i, j, targetWidth, targetHeight);
        }
      }
    );
  }

  /**
   * Only a change of URI triggers work, so a new dst size with the same URI does not reload.
   * imageUri is updated before loading, so if loadImage throws, later calls with that URI return
   * early and leave no bitmap until the URI changes or onReset runs.
   */
  private void updateImage(Uri uri, int width, int height) throws LException
  {
    if (uri.equals(imageUri))
      return;

    imageUri = uri;

    if (imageBitmap != null)
    {
      BitmapUtils.recycle(imageBitmap);
      imageBitmap = null;
    }

    if ("file://".equals(imageUri.toString()))
      return;

    loadImage(uri, width, height);
  }

  @Override
  protected void onReset()
  {
    // Restoring the sentinel makes the next apply reload the image even if the URI is unchanged.
    imageUri = Uri.parse("file://");

    if (imageBitmap != null)
    {
      BitmapUtils.recycle(imageBitmap);
      imageBitmap = null;
    }
  }

  @Override
  public Rect apply(Bitmap src, Bitmap dst,
    boolean isThumbnail) throws LException {

    Uri imageUriValue =
      ((UriParameter) getParameter(0)).getUri();

    IntParameter positionX =
      (IntParameter) getParameter(1);

    IntParameter positionY =
      (IntParameter) getParameter(2);

    IntParameter opacity =
      (IntParameter) getParameter(3);

    ChoiceParameter scaleMode =
      (ChoiceParameter) getParameter(4);

    int positionXValue = positionX.getValue();
    int positionYValue = positionY.getValue();
    int opacityValue = opacity.getValue();
    int scaleModeValue = scaleMode.getSelectedIndex();

    Canvas canvas = new Canvas(dst);
    canvas.drawColor(0, PorterDuff.Mode.CLEAR);

    // The shared paint may still carry the overlay opacity from an earlier call, so src is drawn
    // fully opaque here.
    paint.setAlpha(0xFF);
    BitmapUtils.drawBitmap
      (
      canvas,
      src,
      0.0f,
      0.0f,
      paint,
      false
      );

    if (isThumbnail)
    {
      int width = dst.getWidth();
      int height = dst.getHeight();
      // The band spans 20% to 80% of the width; setColor afterwards restores full alpha along with
      // white.
      paint.setColor(0x802196F3);
      canvas.drawRect(0.2f * width, 0.0f, 0.8f * width, height, paint);
      paint.setColor(0xFFFFFFFF);
    }
    else
    {
      int width = dst.getWidth();
      int height = dst.getHeight();

      try
      {
        updateImage(imageUriValue, width, height);
      }
      catch (LException x)
      {
        // Logged here and rethrown so the caller still sees the failure.
        Log2.logError(x);

        throw x;
      }

      if (imageBitmap != null && !imageBitmap.isRecycled())
      {
        float dx = positionXValue * width / 1000.0f;
        float dy = positionYValue * height / 1000.0f;
        canvas.translate(dx, dy);

        int bmWidth = imageBitmap.getWidth();
        int bmHeight = imageBitmap.getHeight();

        float mx, my;
        imageMatrix.reset();

        // A transposed orientation swaps the bitmap's axes on screen, so its height is matched
        // against dst width.
        if (ImageOrientation.isTransposed(exifOrientation))
        {
          mx = (float) width / bmHeight;
          my = (float) height / bmWidth;
        }
        else
        {
          mx = (float) width / bmWidth;
          my = (float) height / bmHeight;
        }

        // Fill takes the larger factor, so the image covers dst and is cropped. With dst 1000x500
        // and a 2000x2000 bitmap, mx 0.5 and my 0.25 give 0.5 for Fill and 0.25 for Fit, and
        // Stretch keeps both.
        if (scaleModeValue == 1)
        {
          float sxy = Math.max(mx, my);
          mx = sxy;
          my = sxy;
        }
        else if (scaleModeValue != 2)
        {
          // Fit
          float sxy = Math.min(mx, my);
          mx = sxy;
          my = sxy;
        }

        // Order matters: rotate about the bitmap centre, move that centre onto the dst centre,
        // then scale about the dst centre (negated in x when isFlipped reports a flip), so the
        // image stays centred. The earlier canvas translation adds the position offset on top.
        imageMatrix.postRotate(ImageOrientation.rotationDegrees(exifOrientation), bmWidth / 2.0f, bmHeight / 2.0f);
        imageMatrix.postTranslate(width / 2.0f - bmWidth / 2.0f, height / 2.0f - bmHeight / 2.0f);
        imageMatrix.postScale(
          ImageOrientation.isFlipped(exifOrientation) ? -mx : mx,
          my,
          width / 2.0f,
          height / 2.0f);


        paint.setAlpha(opacityValue);
        BitmapUtils.drawBitmapWithMatrix
          (
          canvas,
          imageBitmap,
          imageMatrix,
          paint,
          false
          );
      }
    }

    BitmapUtils.releaseCanvas(canvas);

    return null;
  }

}
