/*
 * Renders one bitmap lazily in a background task behind a busy dialog and keeps it in a holder
 * until release. Subclasses supply renderBitmap, load starts it once per holder, and release lets
 * the next load render again.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import lib.image.bitmap.BitmapHolder;
import lib.widget.BusyDialogController;
import log.Log2;

public abstract class PageRenderer {
    private BitmapHolder bitmap;

    public final void release() {
        if (this.bitmap != null) {
            this.bitmap.release();
        }
        this.bitmap = null;
    }

    public final void load(Context context, final LoadCallback callback) {
        BusyDialogController busy;

        // A holder exists as soon as load has started, so the callback runs at once even if the
        // background render has not finished yet.
        if (this.bitmap != null) {
            if (callback != null) {
                try {
                    callback.onLoaded();
                } catch (Exception e) {
                    Log2.logException(e);
                }
            }

            return;
        }

        // The holder is set before the task starts, so repeated load calls never start a second
        // render.
        this.bitmap = new BitmapHolder(context);
        busy = new BusyDialogController(context);
        // The callback runs when the busy dialog is dismissed, and any exception it throws is
        // logged instead of passed on.
        busy.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController controller) {
                if (callback != null) {
                    try {
                        callback.onLoaded();
                    } catch (Exception e) {
                        Log2.logException(e);
                    }
                }
            }
        });
        busy.runInBackground(new Runnable() {
            @Override
            public void run() {
                // This is the work given to runInBackground: it renders and stores the result in
                // the holder.
                PageRenderer.this.bitmap.setBitmap(PageRenderer.this.renderBitmap());
            }
        });
    }

    public final Bitmap getBitmap() {
        return this.bitmap != null ? this.bitmap.getBitmap() : null;
    }

    /**
     * False before load and also while the holder is still empty.
     */
    public final boolean hasBitmap() {
        return this.bitmap != null && this.bitmap.hasBitmap();
    }

    protected abstract Bitmap renderBitmap();

    public interface LoadCallback {
        void onLoaded();
    }
}
