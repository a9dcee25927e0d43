/*
 * Writes a list of media items as the frames of an animated GIF in a background task. Each frame
 * is decoded under a byte budget, then oriented and rotated, scaled into a fixed-size canvas,
 * drawn over by frameRenderer and appended through LBitmapCodec. Errors from any step go into the
 * shared errorTitle and errorMessage fields, and failedFrame records which frame failed. Progress
 * and errors both travel as frame indices through publishProgress to onProgressUpdate, which
 * builds a message for the callback. onState reports the final outcome, with null error fields
 * after a clean run.
 */
package app.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

import app.activity2.BaseActivity;
import app.media.DeviceInfo;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import log.Log2;
import app.color.metadata.ImageOrientation;
import app.storage.BackgroundTask;
import res.AttrIds;
import util.ResourceUtils;

public class GifSaveTask extends BackgroundTask {
    /**
     * onProgress receives a percent of -1 for errors not tied to a frame. onState is called with
     * true from onCancelled and with false after normal completion.
     */
    public interface SaveCallback {
        void onProgress(int percent, CharSequence message);
        void onState(String title, String message, boolean saving);
    }

    private final BaseActivity host;
    /**
     * The per-frame decode budget, passed to the sample-size calculation.
     */
    private final long maxBytes;
    /**
     * A raw list; each entry is cast to MediaItem where it is used.
     */
    private final ArrayList frames;
    private final String outputPath;
    private final int width;
    private final int height;
    private final int loopCount;
    private final int frameDelay;
    private final int quality;
    /**
     * 0 fits the whole frame with uniform scale, 2 stretches each axis on its own, and any other
     * value fills the canvas with uniform scale, cropping the overflow.
     */
    private final int scaleMode;
    private final ObjectEditor frameRenderer;
    private final GifSaveTask.SaveCallback callback;
    /**
     * -1 means no frame is to blame, so an error report then carries only the title.
     */
    private int failedFrame;
    /**
     * A colour resolved once from the theme, used to format error titles.
     */
    private final int errorText;
    private String errorTitle;
    private String errorMessage;

    public GifSaveTask(BaseActivity host, ArrayList frames, String outputPath, int width, int height, int loopCount, int frameDelay, int quality, int scaleMode, ObjectEditor frameRenderer, GifSaveTask.SaveCallback callback) {
        super("ToolGifSaveTask");
        this.host = host;

        // The long cast keeps the multiplication from overflowing int. For a 1080x2400 screen this
        // gives 5,184,000, which is passed to getMemoryBudget and divided by 8. A result above
        // 30,000,000 is capped; for example, a budget of 400,000,000 gives 50,000,000, which
        // becomes 30,000,000.
        long maxBytes = (long) DeviceInfo.getScreenWidthPx(host) * DeviceInfo.getScreenHeightPx(host) * 2L;
        maxBytes = MemoryUtil.getMemoryBudget(host, maxBytes) / 8L;
        if (maxBytes > 30000000L) {
            maxBytes = 30000000L;
        }

        this.maxBytes = maxBytes;
        this.frames = frames;
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
        this.loopCount = loopCount;
        this.frameDelay = frameDelay;
        this.quality = quality;
        this.scaleMode = scaleMode;
        this.frameRenderer = frameRenderer;
        this.callback = callback;
        this.failedFrame = -1;
        this.errorText = ResourceUtils.getAttrValue(host, AttrIds.errorTextColor);
    }

    /**
     * Accepts every format and lets calculateSampleSize shrink the decode to fit maxBytes. The uri
     * is used when present, otherwise the path. On failure the error is stored and null is
     * returned.
     */
    private Bitmap decodeFrame(MediaItem item, final long maxBytes) {
        Bitmap bitmap = null;

        try {
            BitmapUtils.DecodeCallback filter = new BitmapUtils.DecodeCallback() {
                @Override
                public boolean accept(LBitmapCodec.ImageFormat format, int width, int height) {
                    return true;
                }

                @Override
                public int getSampleSize(int width, int height) {
                    return BitmapUtils.calculateSampleSize(width, height, maxBytes);
                }
            };
            Uri uri = item.uri;
            bitmap = uri != null ? BitmapUtils.decodeUri(this.host, uri, Bitmap.Config.ARGB_8888, true, filter) : BitmapUtils.decodeFile(item.path, Bitmap.Config.ARGB_8888, true, filter);
        } catch (LException e) {
            Log2.error(e);
            this.errorTitle = e.getTitleText(this.host);
            this.errorMessage = e.getDetailText();
        }

        return bitmap;
    }

    /**
     * The orientation is read from the source before decoding. The orientation transform is
     * applied first, then the extra rotation. Each step recycles its input in finally, so on
     * success the caller owns only the returned bitmap.
     */
    private Bitmap renderFrame(MediaItem item, long maxBytes, int degree) {
        int orientation;
        if (item.uri != null) {
            orientation = ImageOrientation.getOrientation(this.host, item.uri);
        } else {
            orientation = ImageOrientation.getOrientationFromPath(item.path);
        }

        Bitmap bitmap = this.decodeFrame(item, maxBytes);
        if (bitmap == null) {
            return null;
        } else {
            Bitmap oriented = null;
            if (ImageOrientation.hasTransform(orientation)) {
                try {
                    oriented = BitmapUtils.applyOrientation(bitmap, orientation);
                } catch (LException e) {
                    Log2.error(e);
                    this.errorTitle = e.getTitleText(this.host);
                    this.errorMessage = e.getDetailText();
                    return null;
                } finally {
                    // The decoded bitmap is freed whether or not the transform succeeded.
                    BitmapUtils.recycle(bitmap);
                }

                bitmap = oriented;
            }

            // Rotation is skipped for any multiple of 360, such as 0, 360 or -360. A value such as
            // 90 produces a new rotated bitmap.
            if (degree % 360 != 0) {
                try {
                    return BitmapUtils.rotate(bitmap, degree);
                } catch (LException err) {
                    Log2.error(err);
                    this.errorTitle = err.getTitleText(this.host);
                    this.errorMessage = err.getDetailText();
                    return null;
                } finally {
                    BitmapUtils.recycle(bitmap);
                }
            }

            return bitmap;
        }
    }

    @Override
    protected void doInBackground() {
        Bitmap canvasBitmap;
        try {
            canvasBitmap = BitmapUtils.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        } catch (LException e) {
            Log2.error(e);
            this.errorTitle = e.getTitleText(this.host);
            this.errorMessage = e.getDetailText();
            // failedFrame is still -1 here, so the report shows only the error title.
            this.publishProgress(this.failedFrame);
            return;
        }

        String[] result = this.frameRenderer.renderImage(this.host, this.width, this.height);
        if (result != null) {
            this.errorTitle = result[0];
            this.errorMessage = result[1];
            this.publishProgress(this.failedFrame);
        } else {
            Canvas canvas = new Canvas(canvasBitmap);
            Paint paint = new Paint();
            // CLEAR mode wipes the canvas before each frame, so pixels from the previous frame do
            // not remain in the borders left by fit scaling.
            PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            // Tracks the current decoded frame, so the finally block can free it if the loop exits
            // before its normal recycle.
            Bitmap previousRendered = null;
            // Frame being written when an error is thrown, -1 outside the frame loop
            int frameIndex = -1;

            try {
                LBitmapCodec.openAnimatedGif(this.outputPath, this.width, this.height);
                int frameCount = this.frames.size();

                for (int i = 0; i < frameCount; ++i) {
                    frameIndex = i;
                    MediaItem frame = (MediaItem) this.frames.get(i);
                    Bitmap rendered = this.renderFrame(frame, this.maxBytes, frame.rotation);
                    previousRendered = rendered;
                    // The error fields were already filled by renderFrame, and the loop stops at
                    // the first frame that fails.
                    if (rendered == null) {
                        this.failedFrame = i;
                        break;
                    }

                    canvas.save();
                    int w = rendered.getWidth();
                    int h = rendered.getHeight();
                    // Example: a 400x300 target and an 800x400 source give sx 0.5 and sy 0.75.
                    // Mode 0 uses 0.5 on both axes, fill uses 0.75, and mode 2 keeps 0.5 and 0.75.
                    float sx = (float) this.width / (float) w;
                    float sy = (float) this.height / (float) h;
                    int mode = this.scaleMode;
                    if (mode == 0) {
                        sx = sy = Math.min(sx, sy);
                    } else if (mode != 2) {
                        sx = sy = Math.max(sx, sy);
                    }

                    canvas.scale(sx, sy);
                    // Offsets are in scaled units and centre the frame. Fitting 800x400 at 0.5
                    // gives ox (800-800)/2 = 0 and oy (600-400)/2 = 100, which is a 50 px band at
                    // the top and bottom. Filling at 0.75 gives ox (533.3-800)/2 ≈ -133, which
                    // crops the sides.
                    float ox = ((float) this.width / sx - (float) w) / 2.0F;
                    float oy = ((float) this.height / sy - (float) h) / 2.0F;
                    paint.setXfermode(xfer);
                    canvas.drawPaint(paint);
                    paint.setXfermode(null);
                    BitmapUtils.drawBitmap(canvas, rendered, ox, oy, paint, false);
                    canvas.restore();
                    previousRendered = BitmapUtils.recycle(rendered);
                    // Runs after restore, so frameRenderer draws in unscaled canvas coordinates on
                    // top of the frame.
                    this.frameRenderer.draw(canvas);
                    LBitmapCodec.addAnimatedGifFrame(canvasBitmap, frame.tag, this.loopCount, this.frameDelay, this.quality);
                    // Cancellation is checked after the frame is written, so a cancelled run keeps
                    // that frame but skips its progress update.
                    if (this.isCancelled()) {
                        break;
                    }

                    this.publishProgress(i);
                }
                // Reset so that an error from closing is not blamed on the last frame.
                frameIndex = -1;

                try {
                    LBitmapCodec.closeAnimatedGif();
                } catch (LException e) {
                    // A closing error only counts when no earlier error was reported
                    if (this.errorTitle == null) {
                        throw e;
                    }
                }
            } catch (LException e) {
                Log2.error(e);
                this.errorTitle = e.getTitleText(this.host);
                this.errorMessage = e.getDetailText();
                // Stays -1 when the error came from opening or closing the GIF rather than from a
                // frame.
                this.failedFrame = frameIndex;

                try {
                    // A second close attempt after a failure; its own errors are only logged.
                    LBitmapCodec.closeAnimatedGif();
                } catch (Exception err) {
                    Log2.error(err);
                }
            } finally {
                BitmapUtils.releaseCanvas(canvas);
                if (canvasBitmap != null) {
                    BitmapUtils.recycle(canvasBitmap);
                }

                if (previousRendered != null) {
                    BitmapUtils.recycle(previousRendered);
                }

                this.frameRenderer.copyImage();
            }

            // A failing frame was never published inside the loop, because the loop broke before
            // reaching publishProgress. This is therefore its only report, and -1 reports a
            // failure outside the loop.
            if (this.errorTitle != null) {
                this.publishProgress(this.failedFrame);
            }
        }
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        this.callback.onState(this.errorTitle, this.errorMessage, true);
    }

    @Override
    protected final void onPostExecute() {
        super.onPostExecute();
        this.callback.onState(this.errorTitle, this.errorMessage, false);
    }

    @Override
    protected void onProgressUpdate(Object obj) {
        // The progress value is always a boxed frame index, possibly -1.
        this.publishProgressValue((Integer) obj);
    }

    protected final void publishProgressValue(Integer obj) {
        super.onProgressUpdate(obj);
        // A negative index reports only the error title, with percent -1. Otherwise the percent is
        // (index+1)*100/size in integer division: index 2 of 5 gives 60, and index 0 of 3 gives
        // 33.
        int frameIndex = obj;
        if (frameIndex < 0) {
            SpannableStringBuilder info = new SpannableStringBuilder();
            info.append(ResourceUtils.formatMessage(this.errorTitle, this.errorText));
            info.append("\n\n");
            this.callback.onProgress(-1, info);
        } else {
            SpannableStringBuilder info = new SpannableStringBuilder();
            MediaItem frame = (MediaItem) this.frames.get(frameIndex);
            info.append(frame.displayName);
            // The error title is appended after the display name only for the frame that failed.
            if (frameIndex == this.failedFrame) {
                info.append(" : ");
                info.append(ResourceUtils.formatMessage(this.errorTitle, this.errorText));
            }

            info.append("\n\n");
            this.callback.onProgress((frameIndex + 1) * 100 / this.frames.size(), info);
        }

    }
}
