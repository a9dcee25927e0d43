/*
 * Computes a decoder sample size for each of the two samples once, in the constructor, from the
 * header size and the pixel budget. Size, config and label queries then read those values for
 * whichever sample is asked. Any sample number other than 1 is treated as 0 throughout. The
 * selected sample is the only state that changes: selectSample stores it clamped, and
 * getSelectedSample returns it.
 */
package photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import lib.image.bitmap.LBitmapCodec;
import util.ResourceUtils;

/**
 * A photo about to be opened: its uri, format and size as read from the file's header, and how
 * it will be decoded. When the photo is too large for the editor's memory it is decoded smaller,
 * and there are two ways to do that, the samples: 0 keeps full colour (ARGB_8888) at a smaller
 * size, 1 keeps the larger size with fewer colours (RGB_565). getSampleSizes lists the samples
 * worth offering; selectSample picks the one openDocument uses.
 */
public class CurveDocument {

    public static final int SAMPLE_QUALITY = 0;
    public static final int SAMPLE_RESOLUTION = 1;

    private final Uri uri;
    private final LBitmapCodec.ImageFormat format;
    private final String mimeType;
    private final int width;
    private final int height;
    /** Decoder sample size per sample (1 = full size). */
    private final int[] inSampleSizes = new int[2];
    private final Bitmap.Config[] configs = {Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565};
    private int selected = SAMPLE_QUALITY;

    /**
     * maxPixels is the most pixels the editor holds in full colour; half as many bytes per pixel
     * allow twice as many in RGB_565.
     */
    public CurveDocument(Uri uri, LBitmapCodec.ImageFormat format, String mimeType,
                         int width, int height, long maxPixels) {
        this.uri = uri;
        this.format = format;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        // Example: a 4000x3000 photo with maxPixels 4,000,000 has 12,000,000 pixels, so it needs
        // sample size 2 (2000x1500) for quality. With the doubled budget of 8,000,000 it also
        // needs 2, so getSampleSizes offers only sample 0.
        inSampleSizes[SAMPLE_QUALITY] = computeSampleSize(width, height, maxPixels);
        inSampleSizes[SAMPLE_RESOLUTION] = computeSampleSize(width, height, maxPixels * 2);
    }

    /**
     * The smallest power of two that brings width x height to at most maxPixels.
     */
    public static int computeSampleSize(int width, int height, long maxPixels) {
        int sample = 1;
        // A budget of zero or less counts as no limit, so the photo is decoded at full size.
        if (maxPixels <= 0) {
            return sample;
        }
        // Each side is rounded down by integer division before multiplying. The long casts keep
        // the product from overflowing int. Example: 5000x5000 with a budget of 10,000,000 gives
        // 25,000,000 at size 1 and 6,250,000 at size 2, so 2 is returned.
        while (((long) (width / sample)) * ((long) (height / sample)) > maxPixels) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Whether the user may choose between the samples of a photo that is too large.
     */
    public static boolean isSamplingEnabled() {
        return true;
    }

    public Uri getUri() {
        return uri;
    }

    public LBitmapCodec.ImageFormat getFormat() {
        return format;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The samples to offer: both when the RGB_565 one gives a larger photo, else only 0.
     */
    public int[] getSampleSizes() {
        // The RGB_565 budget is twice as large, so its sample size is never larger. Example:
        // 6000x4000 with maxPixels 12,000,000 needs size 2 for quality but 1 for resolution, so
        // both samples are offered.
        if (inSampleSizes[SAMPLE_RESOLUTION] < inSampleSizes[SAMPLE_QUALITY]) {
            return new int[]{SAMPLE_QUALITY, SAMPLE_RESOLUTION};
        }
        return new int[]{SAMPLE_QUALITY};
    }

    /**
     * The decoder sample size of a sample; above 1 the photo opens smaller than it is.
     */
    public int getSampleSize(int sample) {
        return inSampleSizes[clamp(sample)];
    }

    public int getSampleWidth(int sample) {
        // The width is rounded down, the same way as in computeSampleSize's loop.
        return width / inSampleSizes[clamp(sample)];
    }

    public int getSampleHeight(int sample) {
        return height / inSampleSizes[clamp(sample)];
    }

    public Bitmap.Config getSampleConfig(int sample) {
        return configs[clamp(sample)];
    }

    /**
     * The button text of a sample, a template with {size}.
     */
    public String getSampleLabel(Context context, int sample) {
        return ResourceUtils.getString(context, clamp(sample) == SAMPLE_QUALITY ? 225 : 226);
    }

    public void selectSample(int sample) {
        selected = clamp(sample);
    }

    public int getSelectedSample() {
        return selected;
    }

    /**
     * Any value other than 1 maps to 0, so the two-entry arrays indexed by the result are never
     * read out of bounds.
     */
    private static int clamp(int sample) {
        return (sample == SAMPLE_RESOLUTION) ? SAMPLE_RESOLUTION : SAMPLE_QUALITY;
    }
}
