/*
 * Loads the source bitmap, copies its width and height onto the request, and writes it out
 * unchanged through LBitmapCodec using the request's save options. runPipeline does all the work
 * itself, so processBitmap and getOutputs return null and buildView adds no options.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

/**
 * Saves the loaded bitmap without transforming it.
 */
public class BitmapSaveTask extends ImageEffect {
    public BitmapSaveTask(Context context, String inoutFile, String outFile) {
        super(context, inoutFile, outFile);
    }

    @Override
    protected boolean runPipeline(Context context, ImageRequest request) {
        Bitmap bitmap = loadSourceBitmap(context, request, getSourceOptions());
        if (bitmap == null) {
            return false;
        }
        // The size is recorded before the save is attempted, so the request carries the loaded
        // bitmap's dimensions even when saving fails.
        request.width = bitmap.getWidth();
        request.height = bitmap.getHeight();
        try {
            LBitmapCodec.saveBitmap(bitmap, request.outputPath,
                    request.saveOptions.format, request.saveOptions.quality,
                    request.saveOptions.backgroundColor, request.saveOptions.maxSize);
        } catch (Exception e) {
            // saveBitmap throws its LException undeclared.
            reportError(LException.wrap(e), getString(260));
            return false;
        } finally {
            // The finally block recycles the bitmap after both a successful save and a failed one,
            // so the bitmap must not be used after this method returns.
            BitmapUtils.recycle(bitmap);
        }
        return true;
    }

    @Override
    protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap bitmap) {
        return null;
    }

    @Override
    protected String[] getOutputs(OptionPanel panel) {
        return null;
    }

    @Override
    public void buildView(OptionPanel panel, Context context, boolean isUndo) {
    }
}
