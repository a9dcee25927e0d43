/*
 * Perspective correction filter driven by a PerspectiveGuide overlay of four draggable corners.
 * When the overlay syncs, the corners become a matrix that maps the image rectangle onto the quad.
 * apply draws the source through that matrix, over a faint unwarped copy when the grid is on. Each
 * sync pushes a snapshot onto an undo stack whose bottom entry is the baseline added by the first
 * non-preview apply, and undo and redo move snapshots between the two stacks and restore corners,
 * center and matrix from them. Actions 0, 1 and 2 are grid toggle, undo and redo.
 */
package imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.BaseFilter;

import java.util.ArrayList;

import lib.image.bitmap.BitmapUtils;

import res.DrawableIds;

import shape.PerspectiveGuide;
import shape.SelectableItem;

public class PerspectiveCorrectionFilter extends BaseFilter {

    private boolean gridVisible;
    private final Matrix transform = new Matrix();
    private final Paint paint = createPaint();
    private final ArrayList undoStack = new ArrayList();
    private final ArrayList redoStack = new ArrayList();
    private final PerspectiveGuide pointController;

    public PerspectiveCorrectionFilter(Context context, String str, String str2) {
        super(context, str, str2);
        this.gridVisible = true;
        this.pointController = new PerspectiveGuide(context, 0);
    }

    /**
     * Rebuilds the transform from scratch for an image of size i by i2. The corners are passed so
     * that image points (0,0), (i,0), (i,i2) and (0,i2) land on corners 0, 1, 2 and 3. The image
     * center, for example (100,50) for a 200x100 image, is then mapped through the result and
     * given to the guide as its center.
     */
    private void updateTransform(int i, int i2) {
        this.transform.reset();
        PointF[] points = this.pointController.getCorners();
        Matrix matrix = this.transform;
        float f = i;
        float f2 = i2;
        float f3 = points[0].x;
        float f4 = points[0].y;
        float f5 = points[1].x;
        float f6 = points[1].y;
        float f7 = points[3].x;
        float f8 = points[3].y;
        float f9 = points[2].x;
        float f10 = points[2].y;
        MatrixUtils.setQuadMapping(matrix, 0.0f, 0.0f, f, f2, f3, f4, f5, f6, f7, f8, f9, f10);
        float[] dst = {f / 2.0f, f2 / 2.0f};
        this.transform.mapPoints(dst);
        this.pointController.setCenter(dst[0], dst[1]);
    }

    @Override
    public boolean isActionAvailable(int i) {
        if (i == 0) {
            return true;
        }
        if (i == 1) {
            // Undo needs more than one entry because the bottom entry is the baseline, which must
            // remain to be restored.
            return this.undoStack.size() > 1;
        } else if (i != 2) {
            return false;
        } else {
            return this.redoStack.size() > 0;
        }
    }

    @Override
    public boolean isToggleOn(int i) {
        if (i == 0) {
            return this.gridVisible;
        }
        return false;
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public boolean hasAdjustments() {
        return !this.transform.isIdentity();
    }

    @Override
    public int performAction(int i) {
        if (i == 0) {
            this.gridVisible = !this.gridVisible;
            return 66;
        } else if (i == 1 && this.undoStack.size() > 1) {
            ArrayList arrayList = this.redoStack;
            ArrayList arrayList2 = this.undoStack;
            arrayList.add(arrayList2.remove(arrayList2.size() - 1));
            ArrayList arrayList3 = this.undoStack;
            Snapshot snapshot = (Snapshot) arrayList3.get(arrayList3.size() - 1);
            this.pointController.setCorners(snapshot.corners);
            PerspectiveGuide pointPickController = this.pointController;
            PointF anchor = snapshot.anchor;
            pointPickController.setCenter(anchor.x, anchor.y);
            this.transform.set(snapshot.matrix);
            return 2;
        } else if (i != 2 || this.redoStack.size() <= 0) {
            return 0;
        } else {
            // Redo pops the newest redo snapshot, pushes it back onto the undo stack and restores
            // it.
            ArrayList arrayList4 = this.redoStack;
            Snapshot snapshot2 = (Snapshot) arrayList4.remove(arrayList4.size() - 1);
            this.undoStack.add(snapshot2);
            this.pointController.setCorners(snapshot2.corners);
            PerspectiveGuide pointPickController2 = this.pointController;
            PointF anchor2 = snapshot2.anchor;
            pointPickController2.setCenter(anchor2.x, anchor2.y);
            this.transform.set(snapshot2.matrix);
            return 2;
        }
    }

    @Override
    public int syncFromOverlay(int i, int i2) {
        // A new edit records its state and clears the redo stack, because those redo entries came
        // from an older state.
        updateTransform(i, i2);
        this.undoStack.add(new Snapshot(this.pointController.getCorners(), this.pointController.getCenter(), this.transform));
        this.redoStack.clear();
        return 2;
    }

    @Override
    protected void onReset() {
        // Restores the grid and an identity matrix; the guide's corners are left as they are.
        this.gridVisible = true;
        this.transform.reset();
        this.undoStack.clear();
        this.redoStack.clear();
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap bitmap2, boolean z) {
        boolean zIsPreviewMode = isPreviewMode();
        // The first non-preview apply seeds the baseline snapshot; onReset empties the stacks,
        // so the next apply seeds it again.
        if (!zIsPreviewMode && this.undoStack.size() <= 0) {
            this.undoStack.add(new Snapshot(this.pointController.getCorners(), this.pointController.getCenter(), this.transform));
        }
        Canvas canvas = new Canvas(bitmap2);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // The grid backdrop draws the unwarped source at alpha 96 of 255, then restores full alpha
        // before the warped draw.
        if (!zIsPreviewMode && this.gridVisible) {
            this.paint.setAlpha(96);
            BitmapUtils.drawBitmap(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
            this.paint.setAlpha(255);
        }
        canvas.setMatrix(this.transform);
        // The last drawBitmap argument is true only when the matrix no longer keeps rectangles
        // rectangular, as with perspective, skew or rotation off right angles.
        BitmapUtils.drawBitmap(canvas, bitmap, 0.0f, 0.0f, this.paint, !this.transform.rectStaysRect());
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

    @Override
    public int getActionCount() {
        return 3;
    }

    @Override
    public int getActionIcon(int i) {
        if (i == 0) {
            return DrawableIds.GRID;
        }
        if (i == 1) {
            return DrawableIds.UNDO;
        }
        if (i == 2) {
            return DrawableIds.REDO;
        }
        return 0;
    }

    @Override
    public String getActionLabel(Context context, int i) {
        if (i == 0) {
            return "";
        }
        if (i == 1) {
            // The undo count excludes the baseline, so three stacked snapshots show 2.
            return "" + (this.undoStack.size() - 1);
        } else if (i != 2) {
            return "";
        } else {
            return "" + this.redoStack.size();
        }
    }

    @Override
    public int getFlags() {
        if (this.gridVisible) {
            return 833;
        }
        return 577;
    }

    @Override
    public SelectableItem createOverlay(Context context) {
        // Returns the same guide instance each time, so the overlay and this filter share corner
        // state.
        return this.pointController;
    }

    // Copy of the corner points, center and transform for undo/redo
    private static class Snapshot {

        public final PointF[] corners;
        public final PointF anchor;
        public final Matrix matrix;

        /**
         * Copies every point and the matrix so that later edits to the guide or the transform do
         * not change stored history.
         */
        public Snapshot(PointF[] pointFArr, PointF pointF, Matrix matrix) {
            this.corners = new PointF[pointFArr.length];
            for (int i = 0; i < this.corners.length; i++) {
                this.corners[i] = new PointF(pointFArr[i].x, pointFArr[i].y);
            }
            this.anchor = new PointF(pointF.x, pointF.y);
            this.matrix = new Matrix(matrix);
        }
    }
}
