/*
 * Turns one filter run into the view's preview. runFilter renders the filter over the whole photo
 * into a kept result, and updatePreview blends that result into the photo through a cached alpha
 * mask of the selection. Every selection setter and finished gesture goes through
 * selectionChanged, which only marks the mask stale, so the mask is rebuilt once, on the next
 * compose. onTouchEvent picks one touch target on ACTION_DOWN and sends the rest of the gesture to
 * it, and endTouch turns finished brush and lasso gestures into strokes. The filter result, the
 * mask and the stroke list are guarded by this object's lock, because rendering can run on a
 * worker thread.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

import filter.BaseFilter;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import log.Log2;
import shape.BrushStroke;
import shape.SelectableItem;
import shape.ShapeObject;

/**
 * The filter part of the photo view (CurveHostView), for the filter tabs: the result of the tab's
 * filter over the photo, the selection it is applied through, and the objects a tab shows over
 * the photo.
 *
 * The selection (filter mode) is 1 the whole photo, 2 a shape (a ShapeObject the user moves and
 * sizes), or 3 what the user paints with the brush (brush modes 1 brush, 2 lasso, 3 eraser, 4
 * moving the photo); inverted, the filter applies outside of it. renderFilter runs the filter over
 * the whole photo and shows the photo with the result inside the selection as the view's preview
 * bitmap, which applyTool makes the photo. A change of the selection shows the kept result through
 * the new selection without running the filter again.
 *
 * Over the photo a tab may put an overlay object (a SelectableItem of its filter, e.g. a centre and
 * a radius, moved in photo pixels) and an overlay controller (a GraphicObject, e.g. the curves
 * graph, drawn and touched in view pixels).
 *
 * Events to the tab: 7 FilterChanged (the filter rendered), 8 FilterModeChanged, 9
 * FilterShapeChanged (both after the call that changed them), 10 FilterBrushChanged (argInt: the
 * number of strokes undo can take back), 11 OverlayController (a GraphicObject.Event of the
 * controller), 12 OverlayGraphicObjectChanged.
 */
public class FilterLayer {

    /** Sends an event of the photo view to the running tool's listeners. */
    public interface EventSink {
        void onEvent(int type, int argInt, Object argObject);
    }

    private final CurveHostView view;
    private final Context context;
    private final EventSink sink;

    // The filter of the running tool and its result over the whole photo
    private BaseFilter filter;
    /**
     * The filter's output at photo size, or the part of it the filter reported; written only under
     * the lock.
     */
    private Bitmap filterResult;
    /**
     * True: compose shows the result without the mask.
     */
    private boolean filterOption = false;

    // Objects over the photo
    private GraphicObject overlayController;
    private SelectableItem overlayObject;
    /**
     * The overlay object is drawn and hit-tested only while this is true; reset turns it off.
     */
    private boolean overlayObjectEnabled = false;

    // The selection
    private int filterMode = 1;
    private int brushMode = 1;
    /**
     * Sizes are in view pixels, and a stroke divides them by the zoom when it starts. The hardness
     * values are kept in 0..100 by their setters.
     */
    private int brushSize = 40;
    private int brushHardness = 100;
    private int eraserSize = 40;
    private int eraserHardness = 100;
    private int lassoHardness = 100;
    private boolean inverted = false;
    private ShapeObject shapeObject;
    private int shapeHardness = 100;
    private String shapeAlignGuide = "";
    private String shapeDisabledHandles = "";
    /**
     * 0 draws no tint; any other value, alpha included, is painted over the photo outside the
     * shape.
     */
    private int shapeMaskColor = 0;
    /**
     * Strokes in the order they were painted. Undo moves the last one to redoStrokes, and any new
     * stroke empties redoStrokes.
     */
    private final ArrayList<BrushStroke> strokes = new ArrayList<>();
    private final ArrayList<BrushStroke> redoStrokes = new ArrayList<>();
    /**
     * The stroke under the finger, drawn at half alpha. On release it is copied into strokes and
     * then reset for reuse.
     */
    private final BrushStroke currentStroke;
    private final BrushTool brushHandle;
    private final BezierDrawer lasso;
    /**
     * Cached selection mask; maskDirty forces getMask to redraw it from the current mode, shape,
     * strokes and inversion.
     */
    private Bitmap maskBitmap;
    private boolean maskDirty = true;

    // Touch: 0 none, 1 controller, 2 overlay object, 3 shape, 4 brush or eraser, 5 lasso
    private int touchTarget = 0;
    /**
     * Previous touch point in photo pixels, the control point of the next brush segment.
     */
    private float lastX;
    private float lastY;

    private final Paint penPaint;
    private final Paint eraserPaint;
    private final Paint strokePaint;
    private final Paint maskPaint;

    public FilterLayer(CurveHostView view, EventSink sink) {
        this.view = view;
        this.context = view.getContext();
        this.sink = sink;
        currentStroke = new BrushStroke(context, Color.WHITE, 1, 100);
        brushHandle = new BrushTool(context);
        lasso = new BezierDrawer(context);

        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        // Copies of the round pen: eraserPaint removes coverage with DST_OUT, and strokePaint
        // draws the live stroke at half alpha.
        eraserPaint = new Paint(penPaint);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        strokePaint = new Paint(penPaint);
        strokePaint.setAlpha(0x80);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    // ------------------------------------------------------------------------------------
    // The filter

    /**
     * Runs the filter over the photo (prepare, then apply) and shows the result through the
     * selection. May run on a worker thread.
     */
    public void renderFilter(BaseFilter f) throws LException {
        // A null filter is ignored: the kept result, the preview and the events stay as they were.
        if (f == null) {
            return;
        }
        // prepare runs only here; refreshPreview reapplies the kept filter without it.
        f.prepare();
        runFilter(f);
    }

    /** Runs the filter of the last renderFilter again, with its current values. */
    public void refreshPreview() {
        BaseFilter f = filter;
        if (f == null) {
            return;
        }
        try {
            runFilter(f);
        } catch (LException e) {
            Log2.logException(e);
        }
    }

    private void runFilter(BaseFilter f) throws LException {
        Bitmap src = view.getBitmap();
        // No photo: nothing is rendered and no event 7 is sent.
        if (src == null) {
            return;
        }
        Bitmap result;
        try {
            // A full-size target is allocated for each run; the previous result stays shown until
            // the new one replaces it.
            Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Rect part = f.apply(src, dst, false);
            result = dst;
            // When the filter reports a non-empty part of another size, only that part becomes the
            // result. For example, a 3000 × 2000 part of a 4000 × 3000 photo gives a 3000 × 2000
            // result, which compose then shows without the mask because the sizes differ. A part
            // of full size keeps the whole target, whatever its offset.
            if (part != null && !part.isEmpty()
                    && (part.width() != dst.getWidth() || part.height() != dst.getHeight())) {
                result = Bitmap.createBitmap(dst, part.left, part.top, part.width(), part.height());
            }
        } catch (OutOfMemoryError e) {
            // Out of memory becomes an LException, which renderFilter throws to its caller and
            // refreshPreview logs.
            throw new LOutOfMemoryException();
        }
        // Filter and result are published together, under the lock that reset and updatePreview
        // use.
        synchronized (this) {
            filter = f;
            filterResult = result;
        }
        updatePreview();
        // Sent directly on the thread that ran the filter, after the preview is set.
        sink.onEvent(7, 0, f);
    }

    /**
     * Flag 0x100 of the filter: its result is taken as it is, not through the selection (filters
     * that move the pixels, such as lens and perspective corrections).
     */
    public void setFilterOption(boolean option) {
        filterOption = option;
        updatePreview();
    }

    /** Shows the kept result through the current selection. */
    private void updatePreview() {
        Bitmap src = view.getBitmap();
        Bitmap result;
        synchronized (this) {
            result = filterResult;
        }
        // Without a photo or a result the preview is cleared, so the view shows the photo alone.
        if (src == null || result == null) {
            view.setPreviewBitmap(null);
            return;
        }
        try {
            view.setPreviewBitmap(compose(src, result));
        } catch (OutOfMemoryError e) {
            Log2.logException(e);
            // Composing ran out of memory, so the unmasked result is shown instead.
            view.setPreviewBitmap(result);
        }
    }

    private Bitmap compose(Bitmap src, Bitmap result) {
        // For the whole photo, the taken-as-is flag or a result of another size, no mask is built
        // and the result is shown directly.
        if (filterMode == 1 || filterOption
                || result.getWidth() != src.getWidth() || result.getHeight() != src.getHeight()) {
            return result;
        }
        Bitmap mask = getMask(src.getWidth(), src.getHeight());
        // The result inside the selection: photo * (1 - m) + result * m
        Bitmap layer = result.copy(Bitmap.Config.ARGB_8888, true);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN multiplies the result's pixels by the mask's alpha.
        new Canvas(layer).drawBitmap(mask, 0, 0, p);
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        // Worked pixel: a mask alpha of 0.25 keeps 25% of the result above; DST_OUT here leaves
        // 75% of the photo, and ADD sums the two.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        c.drawBitmap(mask, 0, 0, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        c.drawBitmap(layer, 0, 0, p);
        return out;
    }

    /** The coverage of the selection (its alpha), a bitmap of the photo's size. */
    private synchronized Bitmap getMask(int width, int height) {
        // Reused only while no selection change has marked it dirty and the photo size is
        // unchanged.
        if (maskBitmap != null && !maskDirty
                && maskBitmap.getWidth() == width && maskBitmap.getHeight() == height) {
            return maskBitmap;
        }
        // Starts fully transparent, so any mode but 2 and 3, or mode 2 without a shape, selects
        // nothing.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(mask);
        if (filterMode == 2) {
            if (shapeObject != null) {
                maskPaint.setStyle(Paint.Style.FILL);
                maskPaint.setColor(Color.WHITE);
                // Hardness below 100 softens the edge with a blur. The mask filter is cleared
                // afterwards because draw reuses maskPaint.
                maskPaint.setMaskFilter(shapeHardness < 100
                        ? BrushStroke.createBlurFilterForContext(context, 0, shapeHardness) : null);
                c.drawPath(shapeObject.buildTransformedPath(true), maskPaint);
                maskPaint.setMaskFilter(null);
            }
        } else if (filterMode == 3) {
            for (BrushStroke s : strokes) {
                // Strokes replay in order with both the pen paint and the DST_OUT eraser paint, so
                // later strokes can take back the coverage of earlier ones.
                s.draw(c, penPaint, eraserPaint, true);
            }
        }
        if (inverted) {
            // XOR with opaque black turns each alpha a into 1 - a, e.g. 0.25 into 0.75; compose
            // uses only the alpha.
            c.drawColor(Color.BLACK, PorterDuff.Mode.XOR);
        }
        maskBitmap = mask;
        maskDirty = false;
        return mask;
    }

    /**
     * A change the tab made itself is told after the call that made it, so the tab's own settings
     * that follow it are in place first.
     */
    private void postEvent(final int type, final int argInt, final Object argObject) {
        // Runs on the view's thread after the current call returns.
        view.post(new Runnable() {
            @Override
            public void run() {
                sink.onEvent(type, argInt, argObject);
            }
        });
    }

    private void selectionChanged() {
        synchronized (this) {
            // Only marks the mask stale; getMask rebuilds it the next time updatePreview composes.
            maskDirty = true;
        }
        updatePreview();
    }

    /**
     * The tool's result with its options: "FilterFitSize" trims the transparent border (what a
     * cut left around the rest).
     */
    public Bitmap finishResult(Bitmap result, String options) {
        if (result == null || options == null || !options.contains("FilterFitSize")) {
            return result;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // Reads one row at a time and widens the bounds for every pixel with non-zero alpha.
        int[] row = new int[w];
        int left = w;
        int right = -1;
        int top = h;
        int bottom = -1;
        for (int y = 0; y < h; y++) {
            result.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if ((row[x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    // Rows are scanned in increasing order, so the last row with a hit is the
                    // bottom.
                    bottom = y;
                }
            }
        }
        // A fully transparent bitmap is returned unchanged, as is one whose visible pixels already
        // touch every edge.
        if (right < left || bottom < top) {
            return result;
        }
        if (left == 0 && top == 0 && right == w - 1 && bottom == h - 1) {
            return result;
        }
        // e.g. a 100 × 80 bitmap with visible pixels in columns 10 to 89 and rows 5 to 74 gives an
        // 80 × 70 bitmap taken from (10, 5).
        return Bitmap.createBitmap(result, left, top, right - left + 1, bottom - top + 1);
    }

    // ------------------------------------------------------------------------------------
    // Objects over the photo

    /** A graph the tab draws over the photo, in view pixels (null: none). */
    public void setOverlayController(GraphicObject controller) {
        if (overlayController != null) {
            // The old controller loses its listener, so it stops sending event 11.
            overlayController.setListener(null);
        }
        overlayController = controller;
        if (controller != null) {
            controller.setListener(new GraphicObject.Listener() {
                @Override
                public void onEvent(GraphicObject.Event event) {
                    sink.onEvent(11, 0, event);
                }
            });
        }
        view.postInvalidate();
    }

    /** The guide of the tab's filter over the photo (null: none). */
    public void setOverlayObject(SelectableItem item) {
        overlayObject = item;
        Bitmap b = view.getBitmap();
        // Without a photo the item is stored but not laid out.
        if (item != null && b != null) {
            item.setOrigin(b.getWidth(), b.getHeight());
            item.onLayout(0, 0, b.getWidth(), b.getHeight());
        }
        view.postInvalidate();
    }

    public void setOverlayObjectEnabled(boolean enabled) {
        overlayObjectEnabled = enabled;
        view.postInvalidate();
    }

    // ------------------------------------------------------------------------------------
    // The selection

    /** Returns whether the mode changed. */
    public boolean setFilterMode(int mode) {
        if (mode == filterMode) {
            return false;
        }
        filterMode = mode;
        // A half-drawn lasso is dropped; the painted strokes and the shape are kept for a later
        // return to their mode.
        lasso.reset();
        selectionChanged();
        // Event 8 carries the new mode in argInt.
        postEvent(8, mode, null);
        return true;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public void setFilterBrushMode(int mode) {
        if (mode != brushMode) {
            lasso.reset();
        }
        brushMode = mode;
        // The handle shows the eraser size in mode 3 and the brush size in every other mode.
        brushHandle.setSize(mode == 3 ? eraserSize : brushSize);
        view.postInvalidate();
    }

    public int getFilterBrushMode() {
        return brushMode;
    }

    public void setFilterBrushSize(int size) {
        brushSize = size;
        // The handle follows only while the brush is active; the eraser setter does the same for
        // mode 3.
        if (brushMode == 1) {
            brushHandle.setSize(size);
        }
    }

    public int getFilterBrushSize() {
        return brushSize;
    }

    public void setFilterBrushHardness(int hardness) {
        // Clamped to 0..100, e.g. 150 becomes 100. It takes effect on the next stroke; the mask
        // isn't redrawn.
        brushHardness = Math.max(0, Math.min(100, hardness));
    }

    public int getFilterBrushHardness() {
        return brushHardness;
    }

    public void setFilterEraserSize(int size) {
        eraserSize = size;
        if (brushMode == 3) {
            brushHandle.setSize(size);
        }
    }

    public int getFilterEraserSize() {
        return eraserSize;
    }

    public void setFilterEraserHardness(int hardness) {
        eraserHardness = Math.max(0, Math.min(100, hardness));
    }

    public int getFilterEraserHardness() {
        return eraserHardness;
    }

    public void setFilterLassoHardness(int hardness) {
        lassoHardness = Math.max(0, Math.min(100, hardness));
    }

    public int getFilterLassoHardness() {
        return lassoHardness;
    }

    public BrushTool getBrushHandle() {
        return brushHandle;
    }

    public void undoBrush() {
        // Moves the newest stroke to the redo list; redoBrush moves it back, and a new stroke
        // empties that list.
        if (!strokes.isEmpty()) {
            synchronized (this) {
                redoStrokes.add(strokes.remove(strokes.size() - 1));
            }
            brushChanged();
        }
    }

    public void redoBrush() {
        if (!redoStrokes.isEmpty()) {
            synchronized (this) {
                strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
            }
            brushChanged();
        }
    }

    public int getFilterBrushUndoCount() {
        return strokes.size();
    }

    public int getFilterBrushRedoCount() {
        return redoStrokes.size();
    }

    private void brushChanged() {
        selectionChanged();
        // Event 10 is sent directly, with the number of strokes undo can take back.
        sink.onEvent(10, strokes.size(), null);
    }

    public void setFilterInverted(boolean inverted) {
        // Only a real change redraws the mask.
        if (this.inverted != inverted) {
            this.inverted = inverted;
            selectionChanged();
        }
    }

    public boolean isFilterInverted() {
        return inverted;
    }

    /** The shape of shape mode, laid out over the photo. */
    public void setFilterShapeObject(ShapeObject shape) {
        // The same shape only redraws; its layout, the mask and event 9 are left alone.
        if (shape == shapeObject) {
            view.postInvalidate();
            return;
        }
        shapeObject = shape;
        Bitmap b = view.getBitmap();
        if (shape != null && b != null) {
            shape.setOrigin(b.getWidth(), b.getHeight());
            // Disabled handles are applied before layout; without a photo the shape is stored but
            // not laid out.
            shape.parseHandles(shapeDisabledHandles);
            shape.onLayout(0, 0, b.getWidth(), b.getHeight());
        }
        selectionChanged();
        postEvent(9, 0, shape);
    }

    public ShapeObject getFilterShapeObject() {
        return shapeObject;
    }

    public void setFilterShapeHardness(int hardness) {
        shapeHardness = Math.max(0, Math.min(100, hardness));
        // Hardness shapes the mask only in shape mode, so other modes skip the redraw.
        if (filterMode == 2) {
            selectionChanged();
        }
    }

    public int getFilterShapeHardness() {
        return shapeHardness;
    }

    public void setFilterShapeAlignGuide(String guide) {
        shapeAlignGuide = guide != null ? guide : "";
    }

    public String getFilterShapeAlignGuide() {
        return shapeAlignGuide;
    }

    public void setFilterShapeDisabledHandles(String handles) {
        shapeDisabledHandles = handles != null ? handles : "";
        if (shapeObject != null) {
            // Applied at once to the current shape and kept for the next one; nothing is redrawn
            // here.
            shapeObject.parseHandles(shapeDisabledHandles);
        }
    }

    public String getFilterShapeDisabledHandles() {
        return shapeDisabledHandles;
    }

    /** A colour (with alpha) laid over what the shape leaves out; 0 for none. */
    public void setFilterShapeMaskColor(int color) {
        shapeMaskColor = color;
        view.postInvalidate();
    }

    public int getFilterShapeMaskColor() {
        return shapeMaskColor;
    }

    /** Clears the painted selection (strokes, lasso). */
    public void resetFilter() {
        synchronized (this) {
            strokes.clear();
        }
        redoStrokes.clear();
        currentStroke.reset();
        lasso.reset();
        // Also sends event 10, with 0.
        brushChanged();
    }

    /** The tool ended: forgets its filter, result and objects; the settings stay. */
    public void reset() {
        // Clears the filter state under the lock a rendering thread uses. Sizes, hardness values,
        // the align guide, disabled handles and the mask colour are kept, and no preview update or
        // event follows.
        synchronized (this) {
            filter = null;
            filterResult = null;
            maskBitmap = null;
            maskDirty = true;
        }
        if (overlayController != null) {
            overlayController.setListener(null);
        }
        overlayController = null;
        overlayObject = null;
        overlayObjectEnabled = false;
        filterOption = false;
        filterMode = 1;
        brushMode = 1;
        inverted = false;
        shapeObject = null;
        synchronized (this) {
            strokes.clear();
        }
        redoStrokes.clear();
        currentStroke.reset();
        lasso.reset();
        touchTarget = 0;
    }

    // ------------------------------------------------------------------------------------
    // Drawing and touch, called by the view; matrix maps photo pixels to the view.

    public void draw(Canvas canvas, Matrix matrix, float scale) {
        float[] v = new float[9];
        // Only the translation is read from the matrix; the zoom comes in as scale.
        matrix.getValues(v);
        float tx = v[Matrix.MTRANS_X];
        float ty = v[Matrix.MTRANS_Y];
        Bitmap b = view.getBitmap();

        if (filterMode == 2 && shapeObject != null) {
            if (shapeMaskColor != 0 && b != null) {
                canvas.save();
                canvas.concat(matrix);
                // The tint is drawn in photo pixels, clipped to the photo, over the inverse of the
                // shape path, that is everything outside the shape.
                canvas.clipRect(0, 0, b.getWidth(), b.getHeight());
                Path outside = new Path(shapeObject.buildTransformedPath(true));
                outside.toggleInverseFillType();
                maskPaint.setStyle(Paint.Style.FILL);
                maskPaint.setColor(shapeMaskColor);
                canvas.drawPath(outside, maskPaint);
                canvas.restore();
            }
            shapeObject.drawItem(canvas, scale, tx, ty, false);
        } else if (filterMode == 3) {
            canvas.save();
            // The live stroke and the lasso are drawn in photo pixels through the matrix.
            canvas.concat(matrix);
            if (!currentStroke.isEmpty()) {
                currentStroke.draw(canvas, strokePaint, strokePaint, false);
            }
            lasso.draw(canvas, scale);
            canvas.restore();
            // The size handle shows for brush and eraser, but not for the lasso or for moving the
            // photo.
            if (brushMode == 1 || brushMode == 3) {
                brushHandle.draw(canvas, tx / scale, ty / scale, scale, !currentStroke.isEmpty());
            }
        }
        if (overlayObject != null && overlayObjectEnabled) {
            overlayObject.drawItem(canvas, scale, tx, ty, false);
        }
        if (overlayController != null) {
            // Drawn last, in view pixels, so it sits above everything else.
            overlayController.draw(canvas);
        }
    }

    /** Returns whether the touch was taken; otherwise the view pans and zooms. */
    public boolean onTouchEvent(MotionEvent event, Matrix matrix, float scale) {
        int action = event.getActionMasked();
        // A second finger cancels the gesture in progress and hands the touch to the view's pan
        // and zoom.
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (touchTarget != 0) {
                endTouch(true, 0, 0, scale);
            }
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        Matrix inverse = new Matrix();
        // ix and iy are the touch in photo pixels; x and y stay in view pixels for the controller.
        matrix.invert(inverse);
        float[] pt = {x, y};
        inverse.mapPoints(pt);
        float ix = pt[0];
        float iy = pt[1];

        if (action == MotionEvent.ACTION_DOWN) {
            // One target per gesture, tried in this order: controller, overlay object, shape,
            // brush or eraser, lasso.
            touchTarget = 0;
            if (overlayController != null && overlayController.handleTouch(action, x, y)) {
                touchTarget = 1;
            } else if (overlayObject != null && overlayObjectEnabled
                    && overlayObject.hitTest(scale, ix, iy, x, y)) {
                touchTarget = 2;
            } else if (filterMode == 2 && shapeObject != null
                    && shapeObject.hitTest(scale, ix, iy, x, y)) {
                touchTarget = 3;
            } else if (filterMode == 3 && (brushMode == 1 || brushMode == 3)) {
                touchTarget = 4;
                // The brush keeps the touch even when the handle refuses a start; then no stroke
                // begins. The size is divided by the zoom, so 40 at scale 2 starts a stroke with
                // 20.
                if (brushHandle.hitTestStart(ix, iy, scale) == 1) {
                    float px = brushHandle.toImageX(ix);
                    float py = brushHandle.toImageY(iy);
                    boolean eraser = brushMode == 3;
                    currentStroke.startStroke(eraser ? 1 : 0, px, py, Color.WHITE,
                            (eraser ? eraserSize : brushSize) / scale,
                            eraser ? eraserHardness : brushHardness);
                }
            } else if (filterMode == 3 && brushMode == 2) {
                // The lasso takes the touch only when press accepts it. Mode 4 takes nothing, so
                // the view moves the photo.
                if (lasso.press(ix, iy, scale)) {
                    touchTarget = 5;
                }
            }
            lastX = ix;
            lastY = iy;
            if (touchTarget != 0) {
                view.postInvalidate();
            }
            return touchTarget != 0;
        }
        if (touchTarget == 0) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            switch (touchTarget) {
                case 1:
                    overlayController.handleTouch(action, x, y);
                    break;
                case 2:
                    overlayObject.onDrag(scale, ix, iy);
                    break;
                case 3:
                    shapeObject.onDrag(scale, ix, iy);
                    break;
                case 4:
                    if (brushHandle.hitTestDrag(ix, iy, scale) == 1) {
                        float lx = brushHandle.toImageX(lastX);
                        float ly = brushHandle.toImageY(lastY);
                        float cx = brushHandle.toImageX(ix);
                        float cy = brushHandle.toImageY(iy);
                        // The last point is the control point and the midpoint to the new point is
                        // the end, which gives a smooth curve through the samples.
                        currentStroke.quadTo(lx, ly, (lx + cx) / 2, (ly + cy) / 2);
                    }
                    break;
                case 5:
                    lasso.drag(ix, iy, scale);
                    break;
                default:
                    break;
            }
            lastX = ix;
            lastY = iy;
            view.postInvalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The controller gets the real up or cancel; every other target goes through endTouch.
            if (touchTarget == 1) {
                overlayController.handleTouch(action, x, y);
                touchTarget = 0;
                view.postInvalidate();
                return true;
            }
            endTouch(action == MotionEvent.ACTION_CANCEL, ix, iy, scale);
            return true;
        }
        // Other actions during a taken gesture are consumed.
        return true;
    }

    private void endTouch(boolean cancel, float ix, float iy, float scale) {
        int target = touchTarget;
        // Cleared first, so no further event is routed to the ending target.
        touchTarget = 0;
        switch (target) {
            case 1:
                // Reached only when a second finger cancels a controller drag.
                overlayController.handleTouch(MotionEvent.ACTION_CANCEL, ix, iy);
                break;
            case 2:
                overlayObject.onTouchUp(scale, ix, iy);
                // A cancelled drag leaves the tab uninformed; for a shape, the mask below is still
                // redrawn.
                if (!cancel) {
                    sink.onEvent(12, 0, overlayObject);
                }
                break;
            case 3:
                shapeObject.onTouchUp(scale, ix, iy);
                selectionChanged();
                if (!cancel) {
                    sink.onEvent(9, 0, shapeObject);
                }
                break;
            case 4:
                boolean drawing = brushHandle.hitTestEnd(ix, iy, scale) == 1;
                // An eraser stroke is kept only when there is something to erase.
                if (!cancel && drawing && !currentStroke.isEmpty()
                        && (brushMode != 3 || !strokes.isEmpty())) {
                    // The release point ends the stroke, and a copy is stored because
                    // currentStroke is reused.
                    currentStroke.touchMove(brushHandle.toImageX(ix), brushHandle.toImageY(iy));
                    synchronized (this) {
                        strokes.add(new BrushStroke(currentStroke));
                    }
                    redoStrokes.clear();
                    currentStroke.reset();
                    brushChanged();
                } else {
                    currentStroke.reset();
                }
                break;
            case 5:
                // release decides whether a closed lasso is kept. The path is copied before reset
                // clears it, and the lasso becomes a stroke of width 0 with the lasso hardness.
                if (lasso.release(scale, cancel)) {
                    Path path = new Path();
                    path.addPath(lasso.getPath());
                    String recording = lasso.getRecording();
                    lasso.reset();
                    BrushStroke item = new BrushStroke(context, path, recording, Color.WHITE, 0f,
                            lassoHardness);
                    item.setStyle(0);
                    synchronized (this) {
                        strokes.add(item);
                    }
                    redoStrokes.clear();
                    brushChanged();
                }
                break;
            default:
                break;
        }
        view.postInvalidate();
    }
}
