/*
 * Runs one tool's editing surface over the photo view, with the mode fixed at construction and a
 * separate state and history for each mode. Every draw and every touch first maps between view
 * pixels and photo pixels through a fitted rectangle. Object mode hands gestures and history to a
 * LayerManager and reports the selection to the panel. Drawing mode replays a list of strokes into
 * a transparent layer of the photo's size, and pixel mode edits a private copy of the photo
 * through a magnified grid, keeping one change list per gesture. Calls run in this order: attach,
 * start, then touches and panel calls, then commitObjects, which renders the result and gives it
 * to the photo view.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import app.curve.BrushTool;
import app.curve.CurveHostView;
import app.curve.DocumentInfo;
import app.curve.EditEvent;
import app.pdf.PageRenderer;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import log.Log2;
import shape.BlendModes;
import shape.BrushStroke;
import shape.DatePlaceholders;
import shape.LayerManager;
import shape.SelectableItem;
import util.ResourceUtils;

/**
 * The working surface of the object, drawing and pixel tools. While such a tool runs it lies over
 * the photo view, shows the photo fitted into it with the tool's work on top, and takes the
 * touches: objects (text, shapes, emojis, images) are placed, moved and resized through a
 * LayerManager; drawing paints brush strokes, erases and fills lassos on a layer of the photo's
 * size; the pixel tool edits single pixels of a magnified part of the photo. The tool's result
 * (the photo with the work drawn into it) is handed to the photo view as its preview, which the
 * photo view keeps when the tool is applied.
 *
 * <p>It sends the tool's own events to the panel: 13 DrawingChanged, 14 PixelChanged, 17
 * ObjectChanged (argInt 0 with the selected count as argObject, or argInt 1 with the objects above
 * the selection in the upper bits and those below in the lower 8 bits) and 22 Tap (the photo
 * pixel as int[2]).
 */
public class ToolCanvasView extends View {

    /**
     * Tool modes passed to the constructor; toolMode is final, so each instance serves exactly one
     * tool for its whole life.
     */
    public static final int MODE_OBJECT = 0;
    public static final int MODE_DRAWING = 1;
    public static final int MODE_PIXEL = 2;

    /**
     * Gives the photo at start, holds the event listeners and the magnifier, and receives the
     * rendered result.
     */
    private final CurveHostView photoView;
    private final int toolMode;
    /**
     * Sent as the name in every event; empty until setPanel is called.
     */
    private String toolName = "";
    private CurveHostView.ColorPanelCallback panel;

    /**
     * Taken by start; sizes and results come from it, and the size getters fall back to the photo
     * view while it is null.
     */
    private Bitmap photo;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * imageRect and scale are recomputed by updateImageRect before every draw and touch, so they
     * follow view size changes without a size callback.
     */
    private final RectF imageRect = new RectF();
    /**
     * Scratch rectangle holding the magnified area in photo pixels; drawing and touch code share
     * it, so pixelArea refills it before each use.
     */
    private final Rect srcRect = new Rect();
    private float scale = 1.0f;
    /**
     * While set, touches pick colours instead of editing; all three picker setters below set it
     * and ignore their second argument.
     */
    private boolean pickerMode = false;

    // objects
    private final LayerManager objectManager;
    /**
     * These strings are kept as given, with null turned into empty, and are forwarded to the
     * LayerManager when set.
     */
    private String objectOptions = "";
    private String objectDisabledHandles = "";
    private String objectAlignGuide = "";
    private boolean keepAutoSave = true;
    /**
     * True between the LayerManager's onStart and onEnd callbacks; read through isBusy.
     */
    private boolean busy = false;
    private SelectableItem restoreObject = null;
    /**
     * Object canvas size in photo pixels; 0 means not set, and the getters then use the photo
     * size.
     */
    private int canvasWidth = 0;
    private int canvasHeight = 0;

    // drawing
    private Bitmap drawLayer;
    private Canvas drawCanvas;
    /**
     * Starts as brush; the codes are those of setDrawingMode.
     */
    private int drawingMode = 1;
    /**
     * The size setters clamp sizes to at least 1; hardness values go to BrushStroke unchanged.
     */
    private int brushSize = 20;
    private int brushHardness = 100;
    private int eraserSize = 20;
    private int eraserHardness = 100;
    private int lassoHardness = 100;
    private int drawingColor = Color.WHITE;
    private boolean antialias = true;
    /**
     * Applied to the paint that composites drawLayer over the photo, both on screen and in
     * renderResult, so a change restyles the whole drawing without a replay.
     */
    private final BlendModes drawingBlendMode = new BlendModes();
    private final BrushTool brushHandle;
    /**
     * Committed strokes in drawing order; redrawLayer rebuilds drawLayer from this list alone.
     * undoneStrokes is a stack: undo pushes, redo pops, and any new stroke or drawn-in object
     * clears it.
     */
    private final ArrayList<BrushStroke> strokes = new ArrayList<>();
    private final ArrayList<BrushStroke> undoneStrokes = new ArrayList<>();
    /**
     * Objects drawn in through restoreObject; renderResult only checks whether the list is empty.
     */
    private final ArrayList<SelectableItem> drawnObjects = new ArrayList<>();
    /**
     * The stroke of the gesture in progress, not yet in strokes; null between gestures.
     */
    private BrushStroke currentStroke;
    /**
     * Reused paints, reset and set up by configurePaints before each replay.
     */
    private final Paint penPaint = new Paint();
    private final Paint eraserPaint = new Paint();
    private SelectableItem overlayObject;
    private String overlayAlignGuide = "";
    private String overlayDisabledHandles = "";

    // pixels
    private Bitmap pixelBitmap;
    /**
     * Starts at 4, where the fitted copy is shown and a tap reports a pixel to choose the area.
     */
    private int pixelMode = 4;
    private int pixelBrushSize = 1;
    private int pixelEraserSize = 1;
    private int pixelColor = Color.WHITE;
    /**
     * View pixels per photo pixel in the magnified area; the setter keeps it at least 1 because
     * the touch and area math divide by it.
     */
    private int pixelScale = 16;
    /**
     * -1 means no area has been chosen yet; the magnified view and pixel editing run only once the
     * centre is 0 or more.
     */
    private int pixelCenterX = -1;
    private int pixelCenterY = -1;
    /**
     * Each entry holds one gesture's changes in the flat layout described at applyPixelStep.
     */
    private final ArrayList<int[]> pixelUndo = new ArrayList<>();
    private final ArrayList<int[]> pixelRedo = new ArrayList<>();
    /**
     * Changes of the gesture in progress, one {x, y, old, new} per pixel. It is null outside a
     * gesture, so moves of a gesture that did not start with a down in edit mode do nothing.
     */
    private ArrayList<int[]> pixelEdit;

    public ToolCanvasView(Context context, CurveHostView photoView, int toolMode) {
        super(context);
        this.photoView = photoView;
        this.toolMode = toolMode;
        this.objectManager = new LayerManager(context);
        this.objectManager.setFontProvider(new DatePlaceholders());
        this.brushHandle = new BrushTool(context);
        // This 1 dp half-transparent white stroke paint draws the grid lines of the magnified
        // pixel area.
        this.framePaint.setStyle(Paint.Style.STROKE);
        this.framePaint.setColor(0x80ffffff);
        this.framePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 1));
        // onStart and onEnd bracket the manager's work for isBusy, selection and history changes
        // report the selection again, and the other callbacks only schedule a redraw through
        // postInvalidate, which Android allows from any thread.
        this.objectManager.setChangeListener(new LayerManager.LayerListener() {
            @Override
            public void onStart() {
                busy = true;
            }

            @Override
            public void onCanvasResized(int width, int height) {
                postInvalidate();
            }

            @Override
            public void onSizeChanged() {
                postInvalidate();
            }

            @Override
            public void onSelectionChanged() {
                sendSelectionEvents();
            }

            @Override
            public void onObjectsLoaded(int mode, boolean loaded) {
                postInvalidate();
            }

            @Override
            public void onHistoryChanged(int undoCount, int redoCount) {
                sendSelectionEvents();
            }

            @Override
            public void onEnd() {
                busy = false;
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Set up, events and the result

    /** The panel that gets the tool's events, and the tool's name. */
    public void setPanel(String name, CurveHostView.ColorPanelCallback panel) {
        this.toolName = name;
        this.panel = panel;
    }

    /** Events of the photo view for the tool (ModeIn, ModeOut, ...). */
    public void registerListener(String name, int id, int type, CurveHostView.ColorPanelCallback listener) {
        // Listeners go straight to the photo view; registerEventListener and addEventListener make
        // the same call under other names.
        this.photoView.addEventListener(name, id, type, listener);
    }

    public void registerEventListener(String name, int id, int type, CurveHostView.ColorPanelCallback listener) {
        registerListener(name, id, type, listener);
    }

    public void addEventListener(String name, int id, int type, CurveHostView.ColorPanelCallback listener) {
        registerListener(name, id, type, listener);
    }

    /**
     * Every event carries the tool name and the photo size; nothing is sent before setPanel
     * supplies a panel.
     */
    private void send(int type, int argInt, Object argObject) {
        if (this.panel == null) {
            return;
        }
        // A panel that throws is logged and ignored, so the touch, undo or setter that sent the
        // event still finishes.
        try {
            this.panel.onEvent(new EditEvent(type, this.toolName, getBitmapWidth(), getBitmapHeight(), argInt, 0.0f, argObject));
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    /** Puts the surface over the photo view, inside the tool's overlay frame, below its controls. */
    public void attach(ViewGroup overlayLayout) {
        // The surface goes into the overlay layout's parent, not the overlay itself, at index 0,
        // so the children added before it (the controls) draw over it. A view may have only one
        // parent, so it leaves any earlier parent first; with no parent frame it stays detached.
        ViewGroup frame = (ViewGroup) overlayLayout.getParent();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (frame != null) {
            frame.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void detach() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Starts the tool on the current photo. */
    public void start() {
        // Each start takes the photo view's current bitmap and drops the previous run's state for
        // this mode, so the same instance can be started again on a new photo.
        this.photo = this.photoView.getBitmap();
        int w = getBitmapWidth();
        int h = getBitmapHeight();
        this.restoreObject = null;
        // Object mode clears all objects, sizes the object canvas to the photo and pushes a first
        // snapshot, which gives history a base state to undo back to.
        if (this.toolMode == MODE_OBJECT) {
            this.objectManager.clearAll();
            if (this.canvasWidth <= 0 || this.canvasHeight <= 0) {
                this.canvasWidth = w;
                this.canvasHeight = h;
            }
            this.canvasWidth = w;
            this.canvasHeight = h;
            this.objectManager.setCanvasSize(w, h);
            this.objectManager.pushSnapshot();
        } else if (this.toolMode == MODE_DRAWING) {
            this.strokes.clear();
            this.undoneStrokes.clear();
            this.drawnObjects.clear();
            this.overlayObject = null;
            // The layer is a transparent ARGB_8888 bitmap of the photo's size, so strokes live in
            // photo pixels. If it cannot be made, drawCanvas stays null and the drawing code draws
            // nothing.
            this.drawLayer = BitmapsOf.create(w, h);
            this.drawCanvas = this.drawLayer != null ? new Canvas(this.drawLayer) : null;
        } else {
            // Pixel edits go to a mutable copy; the photo itself stays unchanged, and the edits
            // reach the photo view only through renderResult.
            this.pixelBitmap = this.photo != null ? this.photo.copy(Bitmap.Config.ARGB_8888, true) : null;
            this.pixelUndo.clear();
            this.pixelRedo.clear();
            this.pixelCenterX = -1;
            this.pixelCenterY = -1;
            // Mode 4 with no centre means the next tap on the fitted photo chooses the area.
            this.pixelMode = 4;
        }
        postInvalidate();
    }

    /**
     * The photo with the tool's work drawn into it, or null when there is nothing to apply. May
     * run on a worker thread.
     */
    public Bitmap renderResult() throws LException {
        if (this.photo == null) {
            return null;
        }
        try {
            if (this.toolMode == MODE_PIXEL) {
                // The pixel copy counts as a result only while its undo list holds a step; once
                // every step is undone there is nothing to apply. A copy is returned so that later
                // edits do not change the result.
                return this.pixelUndo.isEmpty() || this.pixelBitmap == null ? null
                        : this.pixelBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            // Object and drawing results draw over a fresh mutable copy of the photo. A null copy
            // is reported as out of memory, and so is an OutOfMemoryError from any step below.
            Bitmap out = this.photo.copy(Bitmap.Config.ARGB_8888, true);
            if (out == null) {
                throw new LOutOfMemoryException();
            }
            Canvas c = new Canvas(out);
            if (this.toolMode == MODE_OBJECT) {
                // Objects are drawn in photo pixels straight onto the copy, with no view scale,
                // through drawOthers with no object left out.
                if (this.objectManager.getObjectCount() <= 0) {
                    return null;
                }
                this.objectManager.drawOthers(c, null, true);
            } else {
                // A drawing counts as empty when nothing is committed, nothing is drawn in and
                // nothing is being placed.
                if (this.strokes.isEmpty() && this.drawnObjects.isEmpty() && this.overlayObject == null) {
                    return null;
                }
                // The layer goes on with the same blend mode as on screen, and then the overlay
                // object on top; the canvas is the photo's size, so neither needs the view's
                // translate and scale.
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                BlendModes.applyTo(this.drawingBlendMode, p);
                if (this.drawLayer != null) {
                    c.drawBitmap(this.drawLayer, 0, 0, p);
                }
                if (this.overlayObject != null) {
                    c.save();
                    this.overlayObject.draw(c, true, false);
                    c.restore();
                }
            }
            return out;
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException();
        }
    }

    /** Hands the result to the photo view, which keeps it when the tool is applied. */
    public void commitObjects() throws LException {
        // renderResult runs on the calling thread here, and a null result is handed to the photo
        // view as well.
        Bitmap result = renderResult();
        this.photoView.setPreviewBitmap(result);
        // the applied objects stay at hand as a backup of the layers
        if (this.toolMode == MODE_OBJECT && !isEmpty()) {
            // The backup takes the photo's display name when the photo view has document info, and
            // null otherwise.
            DocumentInfo info = getImageInfo();
            this.objectManager.saveToFile(getContext(), info != null ? info.getDisplayName() : null);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The photo view

    public DocumentInfo getImageInfo() {
        return this.photoView.getImageInfo();
    }

    public int getBitmapWidth() {
        // Before start, or when the photo view gave no bitmap, the photo view's own size is used.
        return this.photo != null ? this.photo.getWidth() : this.photoView.getBitmapWidth();
    }

    public int getBitmapHeight() {
        return this.photo != null ? this.photo.getHeight() : this.photoView.getBitmapHeight();
    }

    /** View pixels per photo pixel. */
    public float getScale() {
        return this.scale;
    }

    public boolean isWide() {
        return getWidth() > getHeight();
    }

    public boolean isBusy() {
        return this.busy;
    }

    public void setInteractive(boolean on, boolean once) {
        this.pickerMode = on;
    }

    public void setPickerMode(boolean on, boolean once) {
        this.pickerMode = on;
    }

    public void setColorPickEnabled(boolean on, boolean once) {
        this.pickerMode = on;
    }

    /**
     * Fits the photo into the view at its aspect ratio and centres it. Example: a 2000x1000 photo
     * in a 1000x1000 view gives scale min(0.5, 1.0) = 0.5, a 1000x500 image and imageRect (0, 250,
     * 1000, 750).
     */
    private void updateImageRect() {
        int bw = getBitmapWidth();
        int bh = getBitmapHeight();
        float vw = getWidth();
        float vh = getHeight();
        // With no photo or an unmeasured view the scale stays 1, so the coordinate conversions
        // never divide by 0.
        if (bw <= 0 || bh <= 0 || vw <= 0 || vh <= 0) {
            this.scale = 1.0f;
            this.imageRect.set(0, 0, bw, bh);
            return;
        }
        this.scale = Math.min(vw / bw, vh / bh);
        float w = bw * this.scale;
        float h = bh * this.scale;
        this.imageRect.set((vw - w) / 2.0f, (vh - h) / 2.0f, (vw + w) / 2.0f, (vh + h) / 2.0f);
    }

    /**
     * Inverse of the fit. With the example above, view x 500 gives (500 - 0) / 0.5 = 1000, and
     * view y 250 gives (250 - 250) / 0.5 = 0 in photo pixels.
     */
    private float toImageX(float viewX) {
        return (viewX - this.imageRect.left) / this.scale;
    }

    private float toImageY(float viewY) {
        return (viewY - this.imageRect.top) / this.scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateImageRect();
        // Painted first in every frame, so the bars around the fitted photo and any cells of the
        // magnified area outside the photo show dark grey.
        canvas.drawColor(0xff303030);
        // The magnified area replaces the fitted view once a centre is set and the pixel mode is
        // draw, fill or erase.
        if (this.toolMode == MODE_PIXEL && this.pixelMode != 4 && this.pixelBitmap != null && this.pixelCenterX >= 0) {
            drawPixelArea(canvas);
            return;
        }
        // Pixel mode shows its edited copy so that changes are visible; the other modes show the
        // photo.
        Bitmap shown = this.toolMode == MODE_PIXEL ? this.pixelBitmap : this.photo;
        if (shown != null && !shown.isRecycled()) {
            canvas.drawBitmap(shown, null, this.imageRect, this.bitmapPaint);
        }
        if (this.toolMode == MODE_OBJECT) {
            // The clip is imageRect divided by the scale, and it goes to drawAll along with the
            // scale itself.
            RectF clip = new RectF(this.imageRect.left / this.scale, this.imageRect.top / this.scale,
                    this.imageRect.right / this.scale, this.imageRect.bottom / this.scale);
            this.objectManager.drawAll(canvas, false, true, null, this.scale, clip);
        } else if (this.toolMode == MODE_DRAWING) {
            if (this.drawLayer != null) {
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                BlendModes.applyTo(this.drawingBlendMode, p);
                // The layer is stretched into imageRect like the photo, with the same blend mode
                // renderResult uses.
                canvas.drawBitmap(this.drawLayer, null, this.imageRect, p);
            }
            if (this.overlayObject != null) {
                canvas.save();
                // The overlay draws in photo pixels, so the canvas is moved and scaled to match
                // the fitted photo; the second call gets the scale and offset directly on an
                // untransformed canvas.
                canvas.translate(this.imageRect.left, this.imageRect.top);
                canvas.scale(this.scale, this.scale);
                this.overlayObject.draw(canvas, true, false);
                canvas.restore();
                canvas.save();
                this.overlayObject.drawItem(canvas, this.scale, this.imageRect.left, this.imageRect.top, false);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The rect is refreshed before converting, so touches match the current layout even before
        // the first draw.
        updateImageRect();
        float x = toImageX(event.getX());
        float y = toImageY(event.getY());
        int action = event.getActionMasked();
        // Picker mode takes every touch and acts only on lift, sending event 21 with the colour of
        // the pixel under the finger as argInt.
        if (this.pickerMode) {
            if (action == MotionEvent.ACTION_UP) {
                int px = (int) x;
                int py = (int) y;
                // In the magnified area the fitted mapping does not apply: the cell under the
                // finger is the area's left and top plus the view position divided by pixelScale.
                if (this.toolMode == MODE_PIXEL && this.pixelMode != 4 && this.pixelBitmap != null && this.pixelCenterX >= 0) {
                    pixelArea(this.srcRect);
                    px = this.srcRect.left + (int) (event.getX() / this.pixelScale);
                    py = this.srcRect.top + (int) (event.getY() / this.pixelScale);
                }
                Bitmap b = this.toolMode == MODE_PIXEL ? this.pixelBitmap : this.photo;
                // A pick outside the shown bitmap sends nothing.
                if (b != null && px >= 0 && py >= 0 && px < b.getWidth() && py < b.getHeight()) {
                    send(21, b.getPixel(px, py), null);
                }
            }
            return true;
        }
        if (this.toolMode == MODE_OBJECT) {
            return touchObjects(action, x, y, event.getX(), event.getY());
        } else if (this.toolMode == MODE_DRAWING) {
            return touchDrawing(action, x, y, event.getX(), event.getY());
        }
        // Pixel mode takes view coordinates first and photo coordinates second; the other two
        // modes take them the other way round.
        return touchPixels(action, event.getX(), event.getY(), x, y);
    }

    // ---------------------------------------------------------------------------------------
    // Objects

    public LayerManager getObjectManager() {
        return this.objectManager;
    }

    /**
     * Photo coordinates drive the manager's gestures; view coordinates are used only for the down
     * hit test. Down always reports the selection so the panel catches up even when nothing
     * changed, and lift reports it in any case. Returning true for every action keeps Android
     * sending the rest of the gesture.
     */
    private boolean touchObjects(int action, float x, float y, float viewX, float viewY) {
        boolean changed;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                changed = this.objectManager.touchDown(this.scale, x, y, viewX, viewY);
                break;
            case MotionEvent.ACTION_MOVE:
                changed = this.objectManager.touchMove(this.scale, x, y);
                break;
            case MotionEvent.ACTION_UP:
                changed = this.objectManager.touchUp(this.scale, x, y, false);
                sendSelectionEvents();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel stops the manager's gesture first and then ends it as a cancelled lift.
                this.objectManager.cancelTouch();
                changed = this.objectManager.touchUp(this.scale, x, y, true);
                break;
            default:
                changed = false;
                break;
        }
        if (changed || action == MotionEvent.ACTION_DOWN) {
            sendSelectionEvents();
        }
        invalidate();
        return true;
    }

    /** Tells the panel the selected count and what lies above and below the selection. */
    void sendSelectionEvents() {
        // The selection is found by scanning the manager's list, where index 0 is the bottom and
        // the last index the top. Example: five objects with indices 1 and 2 selected give a count
        // of 2, above = 5 - 1 - 2 = 2, below = 1, packed as (2 << 8) | 1 = 513. below is capped at
        // 255 so it fits in 8 bits.
        ArrayList objects = this.objectManager.getObjects();
        int selected = 0;
        int first = -1;
        int last = -1;
        for (int i = 0; i < objects.size(); i++) {
            if (((SelectableItem) objects.get(i)).isSelected()) {
                selected++;
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        send(17, 0, selected);
        // With no selection both counts are 0.
        int above = last >= 0 ? objects.size() - 1 - last : 0;
        int below = first >= 0 ? first : 0;
        send(17, 1, (Math.min(above, 0xffffff) << 8) | Math.min(below, 0xff));
        postInvalidate();
    }

    /**
     * The whole photo in photo pixels, handed to the manager when objects are added, duplicated or
     * grouped.
     */
    private Rect canvasRect() {
        return new Rect(0, 0, getBitmapWidth(), getBitmapHeight());
    }

    public void addObject(SelectableItem item) {
        this.objectManager.addObject(item, canvasRect());
        sendSelectionEvents();
    }

    public void addObjects(ArrayList items) {
        this.objectManager.addObjects(items, canvasRect());
        sendSelectionEvents();
    }

    public SelectableItem getSelectedObject() {
        return this.objectManager.getSingleSelected();
    }

    public void notifyObjectChanged(SelectableItem item) {
        // The item goes to undoIfChanged before notifyChanged tells the manager's listeners.
        this.objectManager.undoIfChanged(item);
        this.objectManager.notifyChanged();
        postInvalidate();
    }

    public void onPropertyChanged() {
        postInvalidate();
    }

    public void commitProperty() {
        // When getSingleSelected gives null, only a redraw happens.
        SelectableItem item = getSelectedObject();
        if (item != null) {
            this.objectManager.undoIfChanged(item);
        }
        postInvalidate();
    }

    /** Brings the object back to its state of the last history step. */
    public void revertProperty(SelectableItem item) {
        if (item != null) {
            // The item reloads the state held in the snapshot that getSnapshotIndex(true) names.
            item.loadSnapshot(this.objectManager.getSnapshotIndex(true));
        }
        postInvalidate();
    }

    public void duplicateSelected() throws LException {
        this.objectManager.duplicateSelected(getContext(), canvasRect());
        sendSelectionEvents();
    }

    public SelectableItem duplicateObject(SelectableItem item) throws LException {
        SelectableItem copy = this.objectManager.duplicateObject(getContext(), item, canvasRect());
        sendSelectionEvents();
        return copy;
    }

    public void deleteSelected() {
        this.objectManager.deleteSelected();
        sendSelectionEvents();
    }

    /** Makes one group of the selected objects. */
    public void groupSelected() {
        this.objectManager.groupSelected(getContext(), canvasRect());
        sendSelectionEvents();
    }

    /** Splits the selected groups into their objects. */
    public void ungroupSelected() {
        this.objectManager.ungroupSelected();
        sendSelectionEvents();
    }

    /** Moves the selected objects one step up (toward the top) or down. */
    public void moveSelected(boolean forward) {
        // Forward walks from the second-to-top item down and backward from the second item up,
        // swapping a selected item with an unselected neighbour. Walking against the direction of
        // travel moves a block as a whole: for [A*, B*, C] forward, B swaps with C and then A with
        // C, giving [C, A*, B*]. Selected items already at the end, or held back by selected
        // neighbours that could not move, stay where they are.
        ArrayList objects = this.objectManager.getObjects();
        int n = objects.size();
        if (forward) {
            for (int i = n - 2; i >= 0; i--) {
                SelectableItem item = (SelectableItem) objects.get(i);
                SelectableItem next = (SelectableItem) objects.get(i + 1);
                if (item.isSelected() && !next.isSelected()) {
                    objects.set(i, next);
                    objects.set(i + 1, item);
                }
            }
        } else {
            for (int i = 1; i < n; i++) {
                SelectableItem item = (SelectableItem) objects.get(i);
                SelectableItem prev = (SelectableItem) objects.get(i - 1);
                if (item.isSelected() && !prev.isSelected()) {
                    objects.set(i, prev);
                    objects.set(i - 1, item);
                }
            }
        }
        // The swaps are made in the list from getObjects, and a snapshot is pushed afterwards so
        // the whole reordering is one undo step.
        this.objectManager.pushSnapshot();
        this.objectManager.notifyChanged();
        sendSelectionEvents();
    }

    public boolean replaceObject(SelectableItem original, SelectableItem replacement, boolean record) {
        boolean replaced = this.objectManager.replaceObject(original, replacement, record);
        sendSelectionEvents();
        return replaced;
    }

    /** Lays the object out again after its content changed (e.g. new text). */
    public void relayoutObject(SelectableItem item) {
        item.onDragEnd();
        postInvalidate();
    }

    /** The objects changed outside a gesture: the layer list and the panel learn of it. */
    public void notifyChanged() {
        this.objectManager.notifyChanged();
        sendSelectionEvents();
    }

    public boolean canUndoObjects() {
        return this.objectManager.canStepHistory(true);
    }

    public boolean canRedoObjects() {
        return this.objectManager.canStepHistory(false);
    }

    /** Steps the objects' history back (undo) or forward. */
    public void stepObjects(boolean undo) {
        // stepHistory gives null when there is no step in that direction; otherwise the objects
        // and the snapshot version are both restored before the panel is told.
        Object state = this.objectManager.stepHistory(undo);
        if (state != null) {
            this.objectManager.restoreSnapshot(state);
            this.objectManager.restoreSnapshotVersion(state);
            sendSelectionEvents();
        }
    }

    // ---------------------------------------------------------------------------------------
    // The layers on disk (LayersBackup): files, backups and the auto save

    private File getAutoSaveFile() {
        // A single fixed file in the app's private storage, layers/autosave.ini, used for every
        // photo.
        return new File(new File(getContext().getFilesDir(), "layers"), "autosave.ini");
    }

    public boolean isEmpty() {
        return this.objectManager.getObjectCount() <= 0;
    }

    /** The time of the auto save, 0 when there is none. */
    public long getAutoSaveLastModified() {
        File file = getAutoSaveFile();
        return file.isFile() ? file.lastModified() : 0L;
    }

    public void discardAutoSave() {
        File file = getAutoSaveFile();
        if (file.isFile() && !file.delete()) {
            Log2.e(this, "cannot delete " + file);
        }
    }

    /** Keeps the objects in the auto save; with no objects the auto save goes. */
    public void writeAutoSave() {
        // An empty canvas deletes the auto save rather than writing an empty one.
        if (isEmpty()) {
            discardAutoSave();
            return;
        }
        File file = getAutoSaveFile();
        File dir = file.getParentFile();
        // If the folder cannot be made, opening the stream fails, and that error is logged like
        // any other write error.
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The layers are serialized into memory as a whole and then written; the empty set and
            // the one-element array are new on each call and are not read here afterwards.
            out.write(this.objectManager.serializeLayers(getContext(), new HashSet(), new int[1]));
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    public int loadAutoSave(Context context, boolean noSelect) throws LException {
        // Reads the file writeAutoSave writes and returns what loadFromFile returns.
        return this.objectManager.loadFromFile(context, getAutoSaveFile().getAbsolutePath(), noSelect);
    }

    public int loadLayers(Context context, Uri uri) throws LException {
        return this.objectManager.loadFromUri(context, uri);
    }

    public int loadBackup(Context context, int index) throws LException {
        return this.objectManager.loadSavedState(context, index);
    }

    public int saveLayers(Context context, boolean selectedOnly, OutputStream out, long flags, ArrayList<String> errors) throws LException {
        return this.objectManager.writeArchive(context, selectedOnly, out, flags, errors);
    }

    /** After layers were loaded: they join the canvas, and the list, the panel and the view show them. */
    public void refreshLayers() {
        // commitPendingObjects runs before notifyChanged, so the listeners and the selection
        // report already see the loaded objects.
        this.objectManager.commitPendingObjects();
        notifyChanged();
        postInvalidate();
    }

    public SelectableItem getRestoreObject() {
        return this.restoreObject;
    }

    public String getObjectOptions() {
        return this.objectOptions;
    }

    public void setObjectOptions(String options) {
        this.objectOptions = options != null ? options : "";
        this.objectManager.setOptions(this.objectOptions);
    }

    public String getObjectDisabledHandles() {
        return this.objectDisabledHandles;
    }

    public void setObjectDisabledHandles(String handles) {
        this.objectDisabledHandles = handles != null ? handles : "";
        this.objectManager.setDefaultText(this.objectDisabledHandles);
    }

    public String getObjectAlignGuide() {
        return this.objectAlignGuide;
    }

    public void setObjectAlignGuide(String guide) {
        this.objectAlignGuide = guide != null ? guide : "";
        this.objectManager.parseConfig(this.objectAlignGuide);
    }

    public boolean getKeepAutoSave() {
        return this.keepAutoSave;
    }

    public void setKeepAutoSave(boolean keep) {
        this.keepAutoSave = keep;
    }

    public int getObjectCanvasWidth() {
        // A value of 0 or less means the size was never set, and the photo size is used instead.
        return this.canvasWidth > 0 ? this.canvasWidth : getBitmapWidth();
    }

    public int getObjectCanvasHeight() {
        return this.canvasHeight > 0 ? this.canvasHeight : getBitmapHeight();
    }

    public void setObjectCanvasSize(int width, int height) throws LException {
        this.canvasWidth = width;
        this.canvasHeight = height;
        // Unlike start, this keeps the objects and asks the manager to resize its canvas.
        this.objectManager.resizeCanvas(width, height);
        postInvalidate();
    }

    /** The photo with every object but the given one, for the perspective editor. */
    public PageRenderer getRenderer(final SelectableItem excluded) {
        // The photo is taken when the renderer is made. Each renderBitmap call draws a new copy
        // with every object except excluded, and returns null when there is no photo or the copy
        // fails.
        final Bitmap base = this.photo;
        return new PageRenderer() {
            @Override
            protected Bitmap renderBitmap() {
                if (base == null) {
                    return null;
                }
                Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
                if (out != null) {
                    objectManager.drawOthers(new Canvas(out), excluded, true);
                }
                return out;
            }
        };
    }

    // ---------------------------------------------------------------------------------------
    // Drawing

    public int getDrawingMode() {
        return this.drawingMode;
    }

    /** 1 brush, 2 lasso, 3 eraser, 4 none (the photo can be looked at). */
    public void setDrawingMode(int mode) {
        // Every change sends DrawingChanged, even when the mode stays the same.
        this.drawingMode = mode;
        send(13, 0, null);
    }

    public int getDrawingBrushSize() {
        return this.brushSize;
    }

    public void setDrawingBrushSize(int size) {
        this.brushSize = Math.max(size, 1);
    }

    public int getDrawingBrushHardness() {
        return this.brushHardness;
    }

    public void setDrawingBrushHardness(int hardness) {
        this.brushHardness = hardness;
    }

    public int getDrawingEraserSize() {
        return this.eraserSize;
    }

    public void setDrawingEraserSize(int size) {
        this.eraserSize = Math.max(size, 1);
    }

    public int getDrawingEraserHardness() {
        return this.eraserHardness;
    }

    public void setDrawingEraserHardness(int hardness) {
        this.eraserHardness = hardness;
    }

    public int getDrawingLassoHardness() {
        return this.lassoHardness;
    }

    public void setDrawingLassoHardness(int hardness) {
        this.lassoHardness = hardness;
    }

    public int getDrawingColor() {
        return this.drawingColor;
    }

    public void setDrawingColor(int color) {
        this.drawingColor = color;
    }

    public boolean getDrawingAntialias() {
        return this.antialias;
    }

    public void setDrawingAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    public BlendModes getDrawingBlendMode() {
        return this.drawingBlendMode;
    }

    public BrushTool getBrushHandle() {
        return this.brushHandle;
    }

    public int getDrawingUndoCount() {
        return this.strokes.size();
    }

    public int getDrawingRedoCount() {
        return this.undoneStrokes.size();
    }

    public synchronized void undoDrawing() {
        if (!this.strokes.isEmpty()) {
            // Undo moves the last stroke onto the redo stack and rebuilds the layer;
            // DrawingChanged is sent even when there was nothing to undo.
            this.undoneStrokes.add(this.strokes.remove(this.strokes.size() - 1));
            redrawLayer();
        }
        send(13, 0, null);
    }

    public synchronized void redoDrawing() {
        if (!this.undoneStrokes.isEmpty()) {
            this.strokes.add(this.undoneStrokes.remove(this.undoneStrokes.size() - 1));
            redrawLayer();
        }
        send(13, 0, null);
    }

    private void configurePaints() {
        // Reset first so that no setting of the previous replay stays, which makes antialias
        // changes take effect on the next replay. Both paints go to every stroke; eraserPaint's
        // CLEAR mode makes pixels transparent, and because drawLayer holds only strokes, erasing
        // removes earlier strokes and never the photo.
        this.penPaint.reset();
        this.penPaint.setAntiAlias(this.antialias);
        this.penPaint.setStyle(Paint.Style.STROKE);
        this.penPaint.setStrokeCap(Paint.Cap.ROUND);
        this.penPaint.setStrokeJoin(Paint.Join.ROUND);
        this.eraserPaint.reset();
        this.eraserPaint.setAntiAlias(this.antialias);
        this.eraserPaint.setStyle(Paint.Style.STROKE);
        this.eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        this.eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private synchronized void redrawLayer() {
        if (this.drawCanvas == null) {
            return;
        }
        // The layer is cleared and every committed stroke is replayed in order, so undo and redo
        // only need to change the list. Order matters: an eraser stroke clears what came before
        // it, and later strokes draw over the cleared part.
        this.drawLayer.eraseColor(Color.TRANSPARENT);
        configurePaints();
        for (BrushStroke stroke : this.strokes) {
            stroke.draw(this.drawCanvas, this.penPaint, this.eraserPaint, this.antialias);
        }
        postInvalidate();
    }

    private boolean touchDrawing(int action, float x, float y, float viewX, float viewY) {
        // Every drawing touch goes to the photo view's magnifier first, in photo pixels.
        this.photoView.updateMagnifier(action, this.photo, x, y, this.scale);
        // While an overlay object is being placed it takes every touch and nothing is painted:
        // down is a hit test, move is a drag, and anything else is a lift.
        if (this.overlayObject != null) {
            boolean handled;
            if (action == MotionEvent.ACTION_DOWN) {
                handled = this.overlayObject.hitTest(this.scale, x, y, viewX, viewY);
            } else if (action == MotionEvent.ACTION_MOVE) {
                handled = this.overlayObject.onDrag(this.scale, x, y);
            } else {
                handled = this.overlayObject.onTouchUp(this.scale, x, y);
            }
            invalidate();
            return true;
        }
        // Mode 4 and unknown codes ignore touches but still claim them.
        if (this.drawingMode != 1 && this.drawingMode != 2 && this.drawingMode != 3) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // The eraser is stroke mode 1 and brush and lasso are 0; the lasso is style 0 and
                // the others style 1. Size and hardness come from the active tool, and the lasso
                // uses the brush size with its own hardness.
                int mode = this.drawingMode == 3 ? 1 : 0;
                int style = this.drawingMode == 2 ? 0 : 1;
                float size = this.drawingMode == 3 ? this.eraserSize : this.brushSize;
                int hardness = this.drawingMode == 3 ? this.eraserHardness : (this.drawingMode == 2 ? this.lassoHardness : this.brushHardness);
                this.currentStroke = new BrushStroke(getContext(), this.drawingColor, size, hardness);
                this.currentStroke.setStyle(style);
                this.currentStroke.startStroke(mode, x, y, this.drawingColor, size, hardness);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (this.currentStroke != null) {
                    this.currentStroke.touchMove(x, y);
                    // Each move replays the whole layer and then draws the current stroke on top,
                    // so one move costs as much as drawing all strokes.
                    drawCurrent();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.currentStroke != null) {
                    // The lift point is added before the stroke is kept; adding the stroke and
                    // clearing redo happen under the lock that undo and redo also take.
                    this.currentStroke.touchMove(x, y);
                    synchronized (this) {
                        this.strokes.add(this.currentStroke);
                        this.undoneStrokes.clear();
                    }
                    this.currentStroke = null;
                    redrawLayer();
                    send(13, 0, null);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the stroke, and the replay wipes whatever it had drawn on the
                // layer.
                this.currentStroke = null;
                redrawLayer();
                break;
            default:
                break;
        }
        return true;
    }

    private void drawCurrent() {
        redrawLayer();
        if (this.drawCanvas != null && this.currentStroke != null) {
            this.currentStroke.draw(this.drawCanvas, this.penPaint, this.eraserPaint, this.antialias);
        }
        invalidate();
    }

    /** A shape or emoji being placed on the drawing. */
    public SelectableItem getOverlayObject() {
        return this.overlayObject;
    }

    public void setOverlayObject(SelectableItem item) {
        this.overlayObject = item;
        if (item != null) {
            // The object takes the photo size as its origin and the overlay handles config, with
            // an empty string passed as null. An object that has no size yet is laid out over the
            // whole photo.
            item.setOrigin(getBitmapWidth(), getBitmapHeight());
            item.parseHandles(this.overlayDisabledHandles.isEmpty() ? null : this.overlayDisabledHandles);
            if (item.getAbsWidth() <= 0 || item.getAbsHeight() <= 0) {
                item.onLayout(0, 0, getBitmapWidth(), getBitmapHeight());
            }
            item.setSelected(true);
        }
        postInvalidate();
    }

    public void updateOverlayObject(SelectableItem item) {
        if (this.overlayObject != null && item != null) {
            // The replacement takes the old object's bounds, so it keeps the old object's position
            // and size.
            RectF bounds = this.overlayObject.copyBounds(new RectF());
            item.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        setOverlayObject(item);
    }

    public void refreshOverlay() {
        postInvalidate();
    }

    public void commitOverlayChange() {
        postInvalidate();
    }

    /** Draws the object into the drawing (null draws nothing). */
    public void restoreObject(SelectableItem item) {
        // Without a layer nothing is kept. The object is deselected and stored both in
        // drawnObjects and as an ObjectStroke, which clears redo like any new stroke.
        if (item != null && this.drawCanvas != null) {
            item.setSelected(false);
            this.drawnObjects.add(item);
            synchronized (this) {
                this.strokes.add(new ObjectStroke(getContext(), item));
                this.undoneStrokes.clear();
            }
            redrawLayer();
            send(13, 0, null);
        }
        postInvalidate();
    }

    /** An object drawn into the drawing, kept in the stroke list so that undo takes it out. */
    private static final class ObjectStroke extends BrushStroke {
        private final SelectableItem item;

        ObjectStroke(Context context, SelectableItem item) {
            // The base stroke gets colour 0, size 0 and hardness 100; draw below is overridden and
            // uses none of the paints it receives.
            super(context, 0, 0, 100);
            this.item = item;
        }

        @Override
        public void draw(Canvas canvas, Paint penPaint, Paint eraserPaint, boolean antiAlias) {
            // The item draws in photo pixels onto the layer canvas; save and restore return the
            // canvas to its earlier state for the strokes that follow.
            canvas.save();
            this.item.draw(canvas, true, false);
            canvas.restore();
        }
    }

    public String getOverlayObjectAlignGuide() {
        return this.overlayAlignGuide;
    }

    public void setOverlayObjectAlignGuide(String guide) {
        this.overlayAlignGuide = guide != null ? guide : "";
    }

    public String getOverlayObjectDisabledHandles() {
        return this.overlayDisabledHandles;
    }

    public void setOverlayObjectDisabledHandles(String handles) {
        this.overlayDisabledHandles = handles != null ? handles : "";
        if (this.overlayObject != null) {
            this.overlayObject.parseHandles(this.overlayDisabledHandles.isEmpty() ? null : this.overlayDisabledHandles);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Pixels

    public int getPixelMode() {
        return this.pixelMode;
    }

    /** 1 draws, 2 fills, 3 erases to transparent, 4 shows the photo to choose the area. */
    public void setPixelMode(int mode) {
        // Leaving mode 4 shows the magnified area on the next draw, once a centre is set.
        this.pixelMode = mode;
        postInvalidate();
    }

    public int getPixelBrushSize() {
        return this.pixelBrushSize;
    }

    public void setPixelBrushSize(int size) {
        this.pixelBrushSize = Math.max(size, 1);
    }

    public int getPixelEraserSize() {
        return this.pixelEraserSize;
    }

    public void setPixelEraserSize(int size) {
        this.pixelEraserSize = Math.max(size, 1);
    }

    public int getPixelColor() {
        return this.pixelColor;
    }

    public void setPixelColor(int color) {
        this.pixelColor = color;
    }

    /** How many view pixels a photo pixel takes in the magnified area. */
    public int getPixelScale() {
        return this.pixelScale;
    }

    public void setPixelScale(int scale) {
        this.pixelScale = Math.max(scale, 1);
        postInvalidate();
    }

    /** The magnified area is centred on this photo pixel. */
    public void setPixelArea(int x, int y) {
        this.pixelCenterX = x;
        this.pixelCenterY = y;
        postInvalidate();
    }

    public int getPixelUndoCount() {
        return this.pixelUndo.size();
    }

    public int getPixelRedoCount() {
        return this.pixelRedo.size();
    }

    public synchronized void undoPixel() {
        if (!this.pixelUndo.isEmpty()) {
            // A step moves whole between the two lists; applyPixelStep returns it unchanged, so it
            // can be redone or undone again.
            int[] step = this.pixelUndo.remove(this.pixelUndo.size() - 1);
            this.pixelRedo.add(applyPixelStep(step, true));
        }
        send(14, 0, null);
        postInvalidate();
    }

    public synchronized void redoPixel() {
        if (!this.pixelRedo.isEmpty()) {
            int[] step = this.pixelRedo.remove(this.pixelRedo.size() - 1);
            this.pixelUndo.add(applyPixelStep(step, false));
        }
        send(14, 0, null);
        postInvalidate();
    }

    /**
     * A step is {x, y, old, new, x, y, old, new, ...}; undo puts the old colours back and redo the
     * new ones. Returns the same step for the other list.
     */
    private int[] applyPixelStep(int[] step, boolean undo) {
        if (this.pixelBitmap != null) {
            // The i + 3 < length check skips a trailing partial entry. Within one gesture setPixel
            // records a pixel only when it changes to the single colour in use, so each pixel
            // appears once and the order of entries does not matter.
            for (int i = 0; i + 3 < step.length; i += 4) {
                this.pixelBitmap.setPixel(step[i], step[i + 1], undo ? step[i + 2] : step[i + 3]);
            }
        }
        return step;
    }

    private void pixelArea(Rect out) {
        // The cell count of the shorter side sets the offset on both axes, while the view's width
        // and height set the size. Example: a 1080x1920 view at scale 16 gives 67 cells, so around
        // centre (500, 400) left = 467, top = 367, and the area runs 67 wide and 120 tall, to
        // (534, 487).
        int cells = Math.max(Math.min(getWidth(), getHeight()) / this.pixelScale, 1);
        int left = this.pixelCenterX - cells / 2;
        int top = this.pixelCenterY - cells / 2;
        out.set(left, top, left + Math.max(getWidth() / this.pixelScale, 1), top + Math.max(getHeight() / this.pixelScale, 1));
    }

    private void drawPixelArea(Canvas canvas) {
        pixelArea(this.srcRect);
        Paint p = new Paint();
        // Filtering and antialiasing are off so that each photo pixel stays a sharp square.
        p.setFilterBitmap(false);
        p.setAntiAlias(false);
        RectF dst = new RectF(0, 0, this.srcRect.width() * (float) this.pixelScale, this.srcRect.height() * (float) this.pixelScale);
        Rect src = new Rect(this.srcRect);
        // The area is clipped to the bitmap and the destination shifted by the clipped amount, so
        // cells of an area that hangs over an edge stay dark grey.
        if (src.intersect(0, 0, this.pixelBitmap.getWidth(), this.pixelBitmap.getHeight())) {
            RectF d = new RectF((src.left - this.srcRect.left) * (float) this.pixelScale, (src.top - this.srcRect.top) * (float) this.pixelScale,
                    (src.right - this.srcRect.left) * (float) this.pixelScale, (src.bottom - this.srcRect.top) * (float) this.pixelScale);
            canvas.drawBitmap(this.pixelBitmap, src, d, p);
        }
        // Grid lines are drawn only from 4 view pixels per cell upward, and they cover the whole
        // area whether or not it lies inside the photo.
        if (this.pixelScale >= 4) {
            for (int i = 0; i <= this.srcRect.width(); i++) {
                canvas.drawLine(i * this.pixelScale, 0, i * this.pixelScale, dst.bottom, this.framePaint);
            }
            for (int i = 0; i <= this.srcRect.height(); i++) {
                canvas.drawLine(0, i * this.pixelScale, dst.right, i * this.pixelScale, this.framePaint);
            }
        }
    }

    private boolean touchPixels(int action, float viewX, float viewY, float imageX, float imageY) {
        // With no centre, or in mode 4, a lift sends Tap with the photo pixel under the finger,
        // using the fitted mapping.
        if (this.pixelMode == 4 || this.pixelCenterX < 0) {
            if (action == MotionEvent.ACTION_UP) {
                send(22, 0, new int[]{(int) imageX, (int) imageY});
            }
            return true;
        }
        pixelArea(this.srcRect);
        // Example: at scale 16, a touch at view (100, 40) with the area starting at (467, 367) is
        // photo pixel (467 + 6, 367 + 2) = (473, 369).
        int px = this.srcRect.left + (int) (viewX / this.pixelScale);
        int py = this.srcRect.top + (int) (viewY / this.pixelScale);
        if (action == MotionEvent.ACTION_DOWN) {
            this.pixelEdit = new ArrayList<>();
        }
        if (this.pixelEdit == null) {
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            if (this.pixelMode == 2) {
                // Fill acts only on down; dragging afterwards changes nothing.
                if (action == MotionEvent.ACTION_DOWN) {
                    fillPixels(px, py);
                }
            } else {
                // Paints a size-by-size square around the cell. Size 3 covers offsets -1 to 1, and
                // an even size 2 covers -1 to 0, so the extra column and row fall before the
                // touched cell.
                int size = this.pixelMode == 3 ? this.pixelEraserSize : this.pixelBrushSize;
                int color = this.pixelMode == 3 ? Color.TRANSPARENT : this.pixelColor;
                for (int dy = 0; dy < size; dy++) {
                    for (int dx = 0; dx < size; dx++) {
                        setPixel(px - size / 2 + dx, py - size / 2 + dy, color);
                    }
                }
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A gesture that changed nothing leaves history alone. Otherwise its entries are
            // flattened into one step of four ints each, which is added under the lock and clears
            // redo.
            if (!this.pixelEdit.isEmpty()) {
                int[] step = new int[this.pixelEdit.size() * 4];
                for (int i = 0; i < this.pixelEdit.size(); i++) {
                    System.arraycopy(this.pixelEdit.get(i), 0, step, i * 4, 4);
                }
                synchronized (this) {
                    this.pixelUndo.add(step);
                    this.pixelRedo.clear();
                }
                send(14, 0, null);
            }
            this.pixelEdit = null;
        }
        return true;
    }

    private void setPixel(int x, int y, int color) {
        Bitmap b = this.pixelBitmap;
        // Cells outside the bitmap are skipped, so brushes at the edge are clipped.
        if (b == null || x < 0 || y < 0 || x >= b.getWidth() || y >= b.getHeight()) {
            return;
        }
        int old = b.getPixel(x, y);
        // Pixels that already have the colour are neither written nor recorded, which keeps
        // repeated moves over the same cells out of the step.
        if (old == color) {
            return;
        }
        b.setPixel(x, y, color);
        this.pixelEdit.add(new int[]{x, y, old, color});
    }

    /** Fills the area of the touched colour, within the magnified area, with the colour. */
    private void fillPixels(int x, int y) {
        Bitmap b = this.pixelBitmap;
        if (b == null || x < 0 || y < 0 || x >= b.getWidth() || y >= b.getHeight()) {
            return;
        }
        int target = b.getPixel(x, y);
        // Nothing to do when the touched colour already is the fill colour; without this check
        // every filled pixel would still match the target and the loop would never end.
        if (target == this.pixelColor) {
            return;
        }
        // The fill stays within the magnified area clipped to the bitmap, so it never changes
        // pixels outside the shown area.
        Rect area = new Rect(this.srcRect);
        if (!area.intersect(0, 0, b.getWidth(), b.getHeight())) {
            return;
        }
        // Works as a stack of points (last in, first out) over the four neighbours. Points outside
        // the area or of another colour are dropped when taken off the stack, and a filled pixel
        // no longer matches, so each pixel is filled once. Colours must match exactly, alpha
        // included.
        ArrayList<int[]> queue = new ArrayList<>();
        queue.add(new int[]{x, y});
        while (!queue.isEmpty()) {
            int[] p = queue.remove(queue.size() - 1);
            if (!area.contains(p[0], p[1]) || b.getPixel(p[0], p[1]) != target) {
                continue;
            }
            setPixel(p[0], p[1], this.pixelColor);
            queue.add(new int[]{p[0] + 1, p[1]});
            queue.add(new int[]{p[0] - 1, p[1]});
            queue.add(new int[]{p[0], p[1] + 1});
            queue.add(new int[]{p[0], p[1] - 1});
        }
    }

    /** Bitmaps that may fail for lack of memory. */
    private static final class BitmapsOf {
        static Bitmap create(int w, int h) {
            // Returns null for a zero or negative size and when memory runs out, so callers test
            // for null instead of catching the error.
            if (w <= 0 || h <= 0) {
                return null;
            }
            try {
                return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
    }
}
