/*
 * Holds the edited photo with its undo and redo stacks, draws it under zoom and pan, and runs the
 * editor's tools on it. A tool runs as startTool, then setters and touches that change per-tool
 * fields, then applyTool (renderToolResult, then commitToolResult) or cancelTool. resetToolState
 * clears those fields at every change of tool or photo. Events go out through dispatch, which
 * moves to the main thread and copies the registrations before calling them. Writes to the photo
 * field and the history lists happen under the view's own monitor, and all drawing maps content
 * pixels to the view through getContentMatrix.
 */
package app.curve;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import app.color.metadata.ImageEdit;
import app.dialog.AppSettings;
import app.storage.Formats;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.SvgImageSource;
import log.Log2;
import photo.CurveDocument;
import shape.ColorFilterParams;

/**
 * The photo view of the editor. It holds the photo being edited (a bitmap with its DocumentInfo),
 * shows it with zoom and pan over a configurable background, and keeps the undo and redo history.
 *
 * The editor's tabs are tools of this view: startTool names the running tool, and the view sends
 * its events (EditEvent, types as in EditEvent's names: 1 ModeIn, 2 ModeOut, 3 BitmapLoaded, 4
 * BitmapChanged, 5 ZoomChanged, 6 ColorChanged, 18 RotationChanged, 19 CropChanged, 20
 * ResizeChanged, 21 ColorPickerChanged, ...) to the listeners registered for the running tool's
 * name (or for any tool with a null name). The geometric tools work in the view itself: rotation
 * and straighten ("Rotation", "Straighten"), crop ("Crop"), resize ("Resize") and fit ("Fit"), and
 * the colour tool ("Color"); other tools hand their result in as a preview bitmap. applyTool makes
 * the running tool's result the photo, keeping the former photo for undo.
 */
public class CurveHostView extends View {

    /**
     * Receives the view's events.
     */
    public interface ColorPanelCallback {
        void onEvent(EditEvent event);
    }

    /**
     * The layout holding the view.
     */
    public interface HostListener {
        void onError(LException e);
    }

    /**
     * The photo and history saved by saveState, read back by loadState. isReady tells whether the
     * saved files are there; reloadState decodes them (on a worker thread) and applyState shows
     * them. needsReload tells the caller to open the photo's uri again instead.
     */
    public static class LoadResult {
        /**
         * Set by loadState when the saved photo file is not there.
         */
        public boolean needsReload = false;
        String bitmapPath;
        String uri;
        String displayName;
        String filePath;
        String mimeType;
        long fileSize;
        long dateModified;
        int originalWidth;
        int originalHeight;
        boolean modified;
        String bitmapId;
        Bitmap bitmap;

        public boolean isReady() {
            // A stored path alone is not enough: it must still name a regular file.
            return bitmapPath != null && new File(bitmapPath).isFile();
        }
    }

    /**
     * Saves the photo with unsaved changes when the activity pauses, so a later start can offer
     * it again (openRecent with the uri recent://&lt;package&gt;/&lt;autosave id&gt;).
     */
    public final class AutoFileSaver {
        private boolean paused = false;

        public void pause(boolean finishing) {
            paused = true;
            // Writes only when the activity is not finishing and the photo has unsaved changes;
            // the bitmap is captured now, so the thread writes this photo even if the field
            // changes later.
            if (!finishing && loaded && modified && bitmap != null) {
                final Bitmap b = bitmap;
                final File file = getAutoSaveFile(getAutoSaveId());
                // PNG encoding runs on its own thread so pausing does not wait for it; a failure
                // is only logged by writePng.
                new Thread() {
                    @Override
                    public void run() {
                        writePng(b, file);
                    }
                }.start();
            }
        }

        public void resume() {
            paused = false;
        }

        public boolean isPaused() {
            return paused;
        }
    }

    /**
     * Added by invalidateImageRect to the rectangles it redraws; set by moveTo.
     */
    private float overlayOriginX;
    private float overlayOriginY;
    /**
     * One listener entry: the event type it wants and the tool name it follows (null for any);
     * dispatch matches on type and name only.
     */
    private static final class Registration {
        final String name;
        final int id;
        final int type;
        final ColorPanelCallback listener;

        Registration(String name, int id, int type, ColorPanelCallback listener) {
            this.name = name;
            this.id = id;
            this.type = type;
            this.listener = listener;
        }
    }

    public static final String PACKAGE = "com.iudesk.android.photo.editos";

    /**
     * Carries dispatch calls made on other threads over to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Registration> registrations = new ArrayList<>();
    private HostListener host;
    private final AutoFileSaver autoFileSaver = new AutoFileSaver();
    /**
     * Made on first use by getAutoSaveId, or taken from setAutoSaveId and openRecent.
     */
    private String autoSaveId = null;

    // The photo
    private Bitmap bitmap;
    /**
     * The photo as opened; canUndo and the compare view use it when asked for the original.
     */
    private Bitmap originalBitmap;
    private final DocumentInfo info = new DocumentInfo();
    private boolean loaded = false;
    private boolean modified = false;
    /**
     * A fresh random id for each opened photo, kept across saveState and applyState.
     */
    private String bitmapId = null;
    /**
     * getMaxResizePixels derives the largest photo from this budget.
     */
    private long maxMemorySize = 256L * 1024 * 1024;
    private int maxRecent = 50;
    private Object losslessThreshold;

    // History
    private final ArrayList<Bitmap> undoList = new ArrayList<>();
    private final ArrayList<Bitmap> redoList = new ArrayList<>();
    /**
     * The undo list drops its oldest entry when it grows past this.
     */
    private int maxUndo = 20;

    // The running tool
    private String toolName = null;
    private int toolId = 0;
    private Bitmap previewBitmap;

    // Zoom and pan: scale 0 fits the photo into the view.
    private float scale = 0;
    private float maxScale = 3.0f;
    /**
     * View pixels the content is shifted from centred; clampPan keeps it within the overflow.
     */
    private float panX = 0;
    private float panY = 0;
    private boolean zoomEnabled = true;
    private boolean previewing = false;
    private final ScaleGestureDetector scaleDetector;
    private final PointF lastTouch = new PointF();
    private int activePointer = -1;

    // Compare
    private int viewMode = 1;
    private int compareMode = 2;
    /**
     * True when compare shows the photo as opened rather than the last undo entry.
     */
    private boolean compareUpdate = false;
    private boolean compareActive = false;

    // Background: flags 1 box, 2 checkerboard, 4 grid
    private int backgroundMode = 2;
    /**
     * Percent applied to the 8 dp checker cell, held in 50..200.
     */
    private int checkerboardScale = 100;
    private final int[] checkerboardColors = {0xffcccccc, 0xffffffff};
    private int gridWidth = 0;
    private int gridHeight = 0;
    private final int[] gridColors = {0x80ffffff, 0x80000000};
    private int gridPositionX = 0;
    private int gridPositionY = 0;
    private int canvasBackgroundColor = Color.BLACK;
    private String interpolationMode = "";
    /**
     * Percent of the view's resolution onDraw draws at; 100 draws straight onto the view's canvas.
     */
    private int renderMode = 100;
    private Bitmap renderBuffer;

    // Rotation and straighten
    private int rotationMode = 1;
    private float rotationAngle = 0;
    private boolean rotationFlipX = false;
    private boolean rotationFlipY = false;
    private boolean rotationAutoCrop = true;
    private int rotationBackgroundColor = 0;
    private float rotationMin = -180f;
    private float rotationMax = 180f;
    private boolean pickerActive = false;
    private boolean pickerOnce = false;

    // Crop
    private final Rect cropRect = new Rect();
    private float cropRatioA = 0;
    private float cropRatioB = 0;
    private boolean cropRatioLock = false;
    private boolean cropSizeLock = false;
    private int cropSizeWidth = 0;
    private int cropSizeHeight = 0;
    private String cropAlignGuide = "";
    private int cropTouchScaleDown = 1;
    /**
     * The handle taken by the current touch, as findCropHandle returns it; -1 when none.
     */
    private int cropDragHandle = -1;

    // Resize and fit
    private int resizeMode = 1;
    private int resizeWidth = 0;
    private int resizeHeight = 0;
    /**
     * 0 scales without filtering, any other value with it.
     */
    private int resizeInterpolation = 1;
    private boolean resizeDrawInfo = true;
    private int fitBackgroundColor = 0;
    private boolean fitNoEnlargement = false;
    private int fitOffsetX = 0;
    private int fitOffsetY = 0;

    // The filter tabs' part: their filter's result through a selection, and their objects over the
    // photo
    private final FilterLayer filterLayer;

    // Brush tools: clone and cutout paint on a copy of the photo (the preview bitmap)
    private float brushSize = 40f;
    private boolean cloneSourceMode = false;
    /**
     * Photo point the clone brush copies from; null until a touch sets it.
     */
    private PointF cloneSource = null;
    /**
     * Source minus the point where the first stroke started; every dab copies from its own point
     * plus this offset.
     */
    private PointF cloneOffset = null;
    private boolean stroking = false;
    private final PointF lastStroke = new PointF();
    private int strokeCount = 0;
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // The magnifier of the tools the settings list
    private final LoupeView magnifier = new LoupeView(getContext());

    // Color: the tuner redraws the view whenever a value changes
    private final ColorFilterParams colorTuner = new ColorFilterParams() {
        @Override
        public void setValue(int index, int value) {
            super.setValue(index, value);
            // postInvalidate, so values may change from any thread and the Color tool shows them
            // at once.
            postInvalidate();
        }
    };
    private ColorFilterParams colorPreview = null;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public CurveHostView(Context context) {
        super(context);
        // Events the filter layer raises go out as the running tool's events, with argFloat 0.
        filterLayer = new FilterLayer(this, new FilterLayer.EventSink() {
            @Override
            public void onEvent(int type, int argInt, Object argObject) {
                dispatch(type, argInt, 0, argObject);
            }
        });
        // 14 sp, so the text follows the user's font scale.
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(2, 0, 0, Color.BLACK);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinches are ignored while zoom is off; otherwise the factor multiplies the
                // current scale, held between getMinScale and maxScale, so a fit scale of 0.5
                // pinched by 1.5 gives 0.75.
                if (!zoomEnabled) {
                    return false;
                }
                float s = getCurrentScale() * detector.getScaleFactor();
                setScale(Math.max(getMinScale(), Math.min(maxScale, s)));
                return true;
            }
        });
    }

    public void attachHost(HostListener host) {
        this.host = host;
    }

    /**
     * The activity went to the background (false) or is destroyed (true); a destroyed view lets
     * its photo and history go.
     */
    public void setHidden(boolean destroyed) {
        // Hiding only leaves preview mode; destroying also drops the history and the preview,
        // while the photo itself stays.
        previewing = false;
        if (destroyed) {
            synchronized (this) {
                undoList.clear();
                redoList.clear();
                previewBitmap = null;
            }
        }
    }

    public AutoFileSaver getAutoFileSaver() {
        return autoFileSaver;
    }

    public String getAutoSaveId() {
        // Made once and then reused, so every pause writes the same file.
        if (autoSaveId == null) {
            autoSaveId = UUID.randomUUID().toString();
        }
        return autoSaveId;
    }

    public void setAutoSaveId(String id) {
        if (id != null) {
            autoSaveId = id;
        }
    }

    private File getAutoSaveFile(String id) {
        File dir = new File(getContext().getFilesDir(), "autosave");
        // Creates the directory when it does not exist yet; nothing happens when it does.
        dir.mkdirs();
        return new File(dir, id + ".png");
    }

    // Settings

    public void setMaxMemorySize(long size) {
        if (size > 0) {
            maxMemorySize = size;
        }
    }

    public long getMaxMemorySize() {
        return maxMemorySize;
    }

    /**
     * The most pixels a photo may have in the editor (full colour, with room for its history).
     */
    public long getMaxResizePixels() {
        // One pixel per 16 bytes of budget, and never below 1 megapixel; 256 MiB gives 16 Mi
        // pixels.
        return Math.max(maxMemorySize / 16, 1024L * 1024L);
    }

    public void setMaxRecent(int max) {
        maxRecent = max;
    }

    public void setUndoStoreEngineLosslessThreshold(Object threshold) {
        losslessThreshold = threshold;
    }

    public void setMaxUndo(int count) {
        // At least one undo step.
        maxUndo = Math.max(1, count);
    }

    /**
     * The display resolution in percent (50..100) from the setting.
     */
    public static int toRenderMode(int percent) {
        return Math.max(50, Math.min(100, percent));
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
        postInvalidate();
    }

    // Background

    public int getBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(int mode) {
        // Only the three known flags are kept.
        backgroundMode = mode & 7;
    }

    /**
     * The background flags as stored in the settings: "box", "checkerboard" and "grid" joined by
     * commas ("none" for none).
     */
    public static String encodeBackgroundMode(int mode) {
        StringBuilder sb = new StringBuilder();
        if ((mode & 1) != 0) sb.append("box");
        // A comma only between names; mode 6 gives "checkerboard,grid".
        if ((mode & 2) != 0) sb.append(sb.length() > 0 ? "," : "").append("checkerboard");
        if ((mode & 4) != 0) sb.append(sb.length() > 0 ? "," : "").append("grid");
        return sb.length() > 0 ? sb.toString() : "none";
    }

    /**
     * Applies the stored background flags (encodeBackgroundMode); "" keeps the default.
     */
    public void applyViewSetting(String setting) {
        if (setting == null || setting.isEmpty()) {
            return;
        }
        int mode = 0;
        for (String part : setting.split(",")) {
            String p = part.trim();
            // Names or the digits 1..3 are accepted, and the digit 3 stands for the grid flag 4;
            // unknown parts are skipped, so a string of only unknown parts sets mode 0 and no
            // background.
            if (p.equals("box") || p.equals("1")) mode |= 1;
            else if (p.equals("checkerboard") || p.equals("2")) mode |= 2;
            else if (p.equals("grid") || p.equals("3")) mode |= 4;
        }
        setBackgroundMode(mode);
        postInvalidate();
    }

    public boolean isDefaultBackground() {
        // The default is checkerboard over black.
        return backgroundMode == 2 && canvasBackgroundColor == Color.BLACK;
    }

    public int getBackgroundCheckerboardScale() {
        return checkerboardScale;
    }

    public void setBackgroundCheckerboardScale(int percent) {
        checkerboardScale = Math.max(50, Math.min(200, percent));
    }

    public int getCheckerboardColorAt(int index) {
        // index & 1, so any index picks one of the two colours.
        return checkerboardColors[index & 1];
    }

    public void setBackgroundCheckerboardColors(int c1, int c2) {
        checkerboardColors[0] = c1;
        checkerboardColors[1] = c2;
    }

    /**
     * The two checkerboard colours as stored in the settings, "#aarrggbb,#aarrggbb".
     */
    public String getBackgroundCheckerboardColor() {
        return colorsToString(checkerboardColors);
    }

    public void setBackgroundCheckerboardColor(String colors) {
        parseColors(colors, checkerboardColors);
    }

    public int getBackgroundGridWidth() {
        return gridWidth;
    }

    public int getBackgroundGridHeight() {
        return gridHeight;
    }

    public void setBackgroundGridSize(int width, int height) {
        // Negative sizes become 0, which turns the grid off in drawBackground.
        gridWidth = Math.max(0, width);
        gridHeight = Math.max(0, height);
    }

    /**
     * The grid size as stored in the settings, "width,height".
     */
    public String getBackgroundGridSize() {
        return gridWidth + "," + gridHeight;
    }

    public void setBackgroundGridSize(String size) {
        if (size == null) return;
        String[] parts = size.split(",");
        if (parts.length == 2) {
            try {
                // Both values must parse, or the size stays as it was.
                setBackgroundGridSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException e) {
                // Keeps the current size
            }
        }
    }

    public int getGridColorAt(int index) {
        return gridColors[index & 1];
    }

    public void setBackgroundGridColors(int c1, int c2) {
        gridColors[0] = c1;
        gridColors[1] = c2;
    }

    public String getBackgroundGridColor() {
        return colorsToString(gridColors);
    }

    public void setBackgroundGridColor(String colors) {
        parseColors(colors, gridColors);
    }

    public int getBackgroundGridPositionX() {
        return gridPositionX;
    }

    public int getBackgroundGridPositionY() {
        return gridPositionY;
    }

    public void setBackgroundGridPosition(int x, int y) {
        gridPositionX = x;
        gridPositionY = y;
    }

    public int getCanvasBackgroundColor() {
        return canvasBackgroundColor;
    }

    public void setCanvasBackgroundColor(int color) {
        canvasBackgroundColor = color;
        postInvalidate();
    }

    /**
     * "" (default), "on" or "off": whether a zoomed photo is drawn smoothed.
     */
    public String getCanvasBitmapInterpolationMode() {
        return interpolationMode;
    }

    public void setCanvasBitmapInterpolationMode(String mode) {
        interpolationMode = (mode != null) ? mode : "";
    }

    private static String colorsToString(int[] colors) {
        // Eight hex digits each, alpha first; opaque white is #ffffffff.
        return String.format("#%08x,#%08x", colors[0], colors[1]);
    }

    private static void parseColors(String s, int[] out) {
        if (s == null || s.isEmpty()) return;
        String[] parts = s.split(",");
        if (parts.length != 2) return;
        try {
            // Parsed as long so values with the alpha's top bit set still fit, then cut to int;
            // the '#' is optional, and both must parse before either is written.
            int a = (int) Long.parseLong(parts[0].trim().replace("#", ""), 16);
            int b = (int) Long.parseLong(parts[1].trim().replace("#", ""), 16);
            out[0] = a;
            out[1] = b;
        } catch (NumberFormatException e) {
            // Keeps the current colours
        }
    }

    // Listeners and events

    /**
     * Registers the listener for events of the given type while the tool of that name runs (a
     * null name: whatever tool runs).
     */
    public void addEventListener(String name, int id, int type, ColorPanelCallback listener) {
        synchronized (registrations) {
            // Locked because dispatch copies the list, possibly while another thread adds.
            registrations.add(new Registration(name, id, type, listener));
        }
    }

    public void removeEventListeners(ColorPanelCallback listener) {
        synchronized (registrations) {
            // Backwards, so a removal does not skip the next entry; every registration of that
            // listener goes, whatever its name or type.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).listener == listener) {
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Sends an event to the listeners of the running tool (or of the named one for ModeOut), on
     * the main thread.
     */
    private void dispatch(final int type, final String target, final int argInt, final float argFloat,
                          final Object argObject) {
        // Off the main thread the same call is posted and this one returns; the event is built
        // later, with the photo size at that moment.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(type, target, argInt, argFloat, argObject);
                }
            });
            return;
        }
        ArrayList<Registration> list;
        synchronized (registrations) {
            // A copy, so a listener may add or remove registrations while the loop runs.
            list = new ArrayList<>(registrations);
        }
        // Every event carries the photo's current width and height.
        EditEvent event = new EditEvent(type, target, getBitmapWidth(), getBitmapHeight(),
                argInt, argFloat, argObject);
        for (Registration r : list) {
            // The type must match exactly, and the tool name too unless the registration's name is
            // null.
            if (r.type == type && (r.name == null || r.name.equals(target))) {
                try {
                    r.listener.onEvent(event);
                } catch (Exception e) {
                    // A failing listener is logged and the others are still called.
                    Log2.logException(e);
                }
            }
        }
    }

    private void dispatch(int type, int argInt, float argFloat, Object argObject) {
        // Targets the running tool; with no tool running only registrations with a null name
        // match.
        dispatch(type, toolName, argInt, argFloat, argObject);
    }

    // Tools

    public String getToolName() {
        return toolName;
    }

    public boolean isToolRunning(String name) {
        return name != null && name.equals(toolName);
    }

    /**
     * Starts the tool (ending the one that runs): the tool's listeners get ModeIn (1) with the
     * restore state param (or null) as argObject, then the tool's current values.
     */
    public void startTool(String name, int id, Object param) {
        // toolName is already null when ModeOut goes to the old tool's listeners, so they see no
        // tool running.
        if (toolName != null) {
            String old = toolName;
            resetToolState();
            toolName = null;
            dispatch(2, old, 0, 0, null);
        }
        toolName = name;
        toolId = id;
        // Reset after toolName is set, with crop and resize values taken from the current photo.
        resetToolState();
        if (isBrushTool() && bitmap != null) {
            // Brush tools paint on a mutable full-colour copy; the photo itself changes only when
            // the result is applied.
            previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // ModeIn first, then the tool's current values from notifyToolChanged, then the zoom after
        // fitting.
        dispatch(1, name, 0, 0, param);
        notifyToolChanged();
        fitToView();
        dispatch(5, name, getZoomForDisplay(), 0, null);
    }

    /**
     * Ends the named tool without keeping its result (ModeOut to its listeners).
     */
    public void cancelTool(String name) {
        // A name other than the running tool's is ignored.
        if (name != null && name.equals(toolName)) {
            toolName = null;
            resetToolState();
            dispatch(2, name, 0, 0, null);
            fitToView();
        }
    }

    /**
     * Ends the named tool keeping its result (the photo before it goes to the undo list).
     */
    public void applyTool(String name, String options) throws LException {
        Bitmap result = renderToolResult(name, options);
        // Both halves run here on the caller's thread; a worker thread can call renderToolResult
        // and leave commitToolResult to the main thread.
        commitToolResult(name, result);
    }

    /**
     * Makes the named tool's result; null when the tool changes nothing. May run on a worker
     * thread.
     */
    public Bitmap renderToolResult(String name, String options) throws LException {
        Bitmap src = bitmap;
        // Only the running tool produces a result; the photo is read once into src so a change of
        // the field meanwhile cannot mix two photos.
        if (src == null || name == null || !name.equals(toolName)) {
            return null;
        }
        try {
            if ("Rotation".equals(name) || "Straighten".equals(name)) {
                // No angle and no flip leave nothing to apply.
                if (rotationAngle == 0 && !rotationFlipX && !rotationFlipY) {
                    return null;
                }
                return renderRotation(src);
            } else if ("Crop".equals(name)) {
                if (!isCropActive()) {
                    return null;
                }
                // A copy, so a touch moving cropRect meanwhile cannot change the rectangle during
                // the call.
                Rect r = new Rect(cropRect);
                return Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
            } else if ("Resize".equals(name)) {
                if (resizeWidth <= 0 || resizeHeight <= 0
                        || (resizeWidth == src.getWidth() && resizeHeight == src.getHeight())) {
                    return null;
                }
                // resizeInterpolation picks filtered or unfiltered scaling.
                return Bitmap.createScaledBitmap(src, resizeWidth, resizeHeight, resizeInterpolation != 0);
            } else if ("Fit".equals(name)) {
                if (resizeWidth <= 0 || resizeHeight <= 0) {
                    return null;
                }
                return renderFit(src);
            } else if ("Color".equals(name)) {
                // A preview in progress wins over the tuner's values.
                ColorFilterParams p = (colorPreview != null) ? colorPreview : colorTuner;
                if (p.isIdentity()) {
                    return null;
                }
                Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                Paint pt = new Paint(Paint.FILTER_BITMAP_FLAG);
                pt.setColorFilter(p.getColorFilter());
                new Canvas(out).drawBitmap(src, 0, 0, pt);
                return out;
            } else if (isBrushTool()) {
                // The painted copy itself is the result; with no finished stroke there is nothing
                // to apply.
                return (strokeCount > 0) ? previewBitmap : null;
            } else {
                // Any other tool's result comes from the filter layer, given the preview it holds
                // and the options string.
                return filterLayer.finishResult(previewBitmap, options);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory in any of the allocations above becomes the app's own
            // exception.
            throw new LOutOfMemoryException();
        }
    }

    /**
     * On the main thread: the result becomes the photo (when not null), then the tool ends.
     */
    public void commitToolResult(String name, Bitmap result) {
        // A result for a tool that is no longer running is dropped.
        if (name == null || !name.equals(toolName)) {
            return;
        }
        toolName = null;
        resetToolState();
        // A result that is the current photo itself counts as no change.
        if (result != null && result != bitmap) {
            // The former photo goes to undo and redo is cleared, because the new edit replaces the
            // undone ones.
            pushUndo(bitmap);
            synchronized (this) {
                redoList.clear();
            }
            setBitmapInternal(result);
            modified = true;
            dispatch(2, name, 0, 0, null);
            dispatch(4, name, 0, 0, null);
        } else {
            dispatch(2, name, 0, 0, null);
        }
        // Fitted again because the result's size may differ.
        fitToView();
    }

    /**
     * A tool's result shown in place of the photo, and applied by applyTool (tools whose work the
     * view does not do itself).
     */
    public void setPreviewBitmap(Bitmap preview) {
        // drawContent shows it stretched to the content size when no geometric or colour tool
        // draws instead.
        previewBitmap = preview;
        postInvalidate();
    }

    public Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    private void resetToolState() {
        filterLayer.reset();
        // Per-tool values go back to their defaults; crop and resize start at the photo's full
        // size, or empty without a photo.
        previewBitmap = null;
        previewing = false;
        pickerActive = false;
        compareActive = false;
        colorPreview = null;
        cropDragHandle = -1;
        if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            resizeWidth = bitmap.getWidth();
            resizeHeight = bitmap.getHeight();
        } else {
            cropRect.setEmpty();
            resizeWidth = resizeHeight = 0;
        }
        rotationAngle = 0;
        rotationFlipX = rotationFlipY = false;
        rotationMin = -180f;
        rotationMax = 180f;
        colorTuner.reset();
        stroking = false;
        strokeCount = 0;
        cloneSourceMode = false;
        cloneSource = null;
        cloneOffset = null;
        fitOffsetX = fitOffsetY = 0;
    }

    /**
     * Sends the running tool's current values (RotationChanged, CropChanged, ResizeChanged).
     */
    private void notifyToolChanged() {
        if (toolName == null || bitmap == null) {
            return;
        }
        if ("Rotation".equals(toolName) || "Straighten".equals(toolName)) {
            int[] size = computeRotationSize();
            // Bit 1 flip X, bit 2 flip Y; argFloat carries the angle and the rectangle the
            // result's size.
            int flags = (rotationFlipX ? 1 : 0) | (rotationFlipY ? 2 : 0);
            dispatch(18, flags, rotationAngle, new RectF(0, 0, size[0], size[1]));
        } else if ("Crop".equals(toolName)) {
            dispatch(19, isCropActive() ? 1 : 0, 0, new Rect(cropRect));
        } else if ("Resize".equals(toolName) || "Fit".equals(toolName)) {
            // Fit counts as a change for any positive size; resize only when the size differs from
            // the photo's.
            boolean changed = "Fit".equals(toolName)
                    ? resizeWidth > 0 && resizeHeight > 0
                    : resizeWidth > 0 && resizeHeight > 0
                    && (resizeWidth != bitmap.getWidth() || resizeHeight != bitmap.getHeight());
            dispatch(20, changed ? 1 : 0, 0, new int[]{resizeWidth, resizeHeight});
        }
        postInvalidate();
    }

    public void saveToolState(String name, Bundle out) {
        if ("Rotation".equals(name) || "Straighten".equals(name)) {
            // Keys carry the tool's name, so Rotation and Straighten keep separate values in one
            // bundle.
            out.putFloat(name + ".Angle", rotationAngle);
            out.putBoolean(name + ".FlipX", rotationFlipX);
            out.putBoolean(name + ".FlipY", rotationFlipY);
        } else if ("Crop".equals(name)) {
            out.putParcelable(name + ".Rect", new Rect(cropRect));
        } else if ("Resize".equals(name) || "Fit".equals(name)) {
            out.putInt(name + ".Width", resizeWidth);
            out.putInt(name + ".Height", resizeHeight);
            out.putInt(name + ".OffsetX", fitOffsetX);
            out.putInt(name + ".OffsetY", fitOffsetY);
        }
    }

    public void restoreToolState(String name, Bundle in) {
        if (in == null) {
            return;
        }
        if ("Rotation".equals(name) || "Straighten".equals(name)) {
            rotationAngle = in.getFloat(name + ".Angle", 0f);
            rotationFlipX = in.getBoolean(name + ".FlipX", false);
            rotationFlipY = in.getBoolean(name + ".FlipY", false);
        } else if ("Crop".equals(name)) {
            // The rectangle is clamped to the current photo, which may differ from the one it was
            // saved with.
            Rect r = in.getParcelable(name + ".Rect");
            if (r != null) {
                cropRect.set(r);
                clampCropRect();
            }
        } else if ("Resize".equals(name) || "Fit".equals(name)) {
            int w = in.getInt(name + ".Width", 0);
            int h = in.getInt(name + ".Height", 0);
            // Sizes of zero or less keep the current values, while the fit offsets are always
            // taken, defaulting to 0.
            if (w > 0 && h > 0) {
                resizeWidth = w;
                resizeHeight = h;
            }
            fitOffsetX = in.getInt(name + ".OffsetX", 0);
            fitOffsetY = in.getInt(name + ".OffsetY", 0);
        }
        notifyToolChanged();
    }

    /**
     * While a slider is dragged the view draws fast; endPreview draws at full quality again.
     */
    public void beginPreview(Object tag) {
        // previewing turns bitmap smoothing off in drawView until endPreview.
        previewing = true;
    }

    public void endPreview() {
        previewing = false;
        postInvalidate();
    }

    /**
     * While active (and in pick mode), a tap on the photo picks its colour (event 21); once picks
     * a single colour and leaves the mode.
     */
    public void setPickerActive(boolean active, boolean once) {
        // While active, a touch picks a colour before the filter layer or any tool sees it.
        pickerActive = active;
        pickerOnce = once;
    }

    // Rotation

    public void setRotationMode(int mode) {
        rotationMode = mode;
    }

    public void setRotationAngle(float angle) {
        // Held within the limits, -180..180 unless setRotationLimits narrowed them; resetToolState
        // restores the wide limits.
        rotationAngle = Math.max(rotationMin, Math.min(rotationMax, angle));
        notifyToolChanged();
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationLimits(float min, float max) {
        rotationMin = min;
        rotationMax = max;
    }

    public boolean getRotationFlipX() {
        return rotationFlipX;
    }

    public void setRotationFlipX(boolean flip) {
        rotationFlipX = flip;
        notifyToolChanged();
    }

    public boolean getRotationFlipY() {
        return rotationFlipY;
    }

    public void setRotationFlipY(boolean flip) {
        rotationFlipY = flip;
        notifyToolChanged();
    }

    public boolean getRotationAutoCropEnabled() {
        return rotationAutoCrop;
    }

    public void setRotationAutoCropEnabled(boolean enabled) {
        rotationAutoCrop = enabled;
        notifyToolChanged();
    }

    public int getRotationBackgroundColor() {
        return rotationBackgroundColor;
    }

    public void setRotationBackgroundColor(int color) {
        rotationBackgroundColor = color;
    }

    /**
     * The size the rotation gives the photo: quarter turns swap width and height; other angles
     * give the box around the turned photo, or with auto crop the largest rectangle of the
     * photo's shape inside the turned photo.
     */
    private int[] computeRotationSize() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        double a = rotationAngle;
        // Nearest quarter turn, plus the rest, at most 45 degrees either way, in radians; 100
        // degrees is one quarter plus 10.
        int quarter = (int) Math.round(a / 90.0);
        double rest = Math.toRadians(a - quarter * 90.0);
        // An odd number of quarters swaps width and height.
        int bw = ((quarter & 1) != 0) ? h : w;
        int bh = ((quarter & 1) != 0) ? w : h;
        // A whole number of quarter turns keeps every pixel.
        if (Math.abs(rest) < 1e-6) {
            return new int[]{bw, bh};
        }
        double c = Math.abs(Math.cos(rest));
        double s = Math.abs(Math.sin(rest));
        if (rotationAutoCrop || rotationMode == 2) {
            // The largest rectangle of the photo's shape inside the turned photo; a 100x100 photo
            // at 45 degrees has c = s ≈ 0.707, k ≈ 0.707, giving 70x70.
            double k = Math.min(bw / (bw * c + bh * s), bh / (bw * s + bh * c));
            return new int[]{Math.max(1, (int) Math.floor(bw * k)), Math.max(1, (int) Math.floor(bh * k))};
        }
        // Otherwise the box around the turned photo, rounded up; 100x50 at 10 degrees gives
        // ceil(98.5 + 8.7) = 108 by ceil(17.4 + 49.2) = 67.
        return new int[]{(int) Math.ceil(bw * c + bh * s), (int) Math.ceil(bw * s + bh * c)};
    }

    private Bitmap renderRotation(Bitmap src) {
        int[] size = computeRotationSize();
        Bitmap out = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        boolean crops = rotationAutoCrop || rotationMode == 2;
        // Only an uncropped result has corners outside the turned photo, and those get the
        // background colour.
        if (!crops) {
            canvas.drawColor(rotationBackgroundColor);
        }
        canvas.concat(rotationMatrix(src.getWidth(), src.getHeight(), size[0] / 2f, size[1] / 2f));
        canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Maps the photo, turned and flipped about its centre, onto the point (cx, cy).
     */
    private Matrix rotationMatrix(int w, int h, float cx, float cy) {
        Matrix m = new Matrix();
        // Post-concatenated, so applied in order: centre to the origin, flip, turn, then move to
        // the target centre; the flip therefore acts in the photo's own axes.
        m.postTranslate(-w / 2f, -h / 2f);
        m.postScale(rotationFlipX ? -1 : 1, rotationFlipY ? -1 : 1);
        m.postRotate(rotationAngle);
        m.postTranslate(cx, cy);
        return m;
    }

    // Crop

    public Rect getCroppingRect() {
        // A copy, so changing it does not move the rectangle.
        return new Rect(cropRect);
    }

    /**
     * Whether the crop rectangle leaves out part of the photo.
     */
    public boolean isCropActive() {
        return bitmap != null && !cropRect.isEmpty()
                && (cropRect.left > 0 || cropRect.top > 0
                || cropRect.right < bitmap.getWidth() || cropRect.bottom < bitmap.getHeight());
    }

    public void setCropRect(Rect rect) {
        cropRect.set(rect);
        clampCropRect();
        notifyToolChanged();
    }

    /**
     * Keeps the ratio a:b (0:0 frees it); the rectangle is fitted to it around its centre.
     */
    public void setCropRatio(float a, float b) {
        cropRatioA = a;
        cropRatioB = b;
        // A free ratio, either part 0, leaves the rectangle as it is.
        if (a > 0 && b > 0 && bitmap != null) {
            fitCropToRatio();
        }
        notifyToolChanged();
    }

    /**
     * Writes the kept ratio into out[0], out[1] (0, 0 when free).
     */
    public void getCropRatio(float[] out) {
        out[0] = cropRatioA;
        out[1] = cropRatioB;
    }

    public void setCropLocks(boolean ratioLock, boolean sizeLock) {
        cropRatioLock = ratioLock;
        cropSizeLock = sizeLock;
        if (!ratioLock) {
            // Unlocking the ratio also forgets it.
            cropRatioA = cropRatioB = 0;
        }
        notifyToolChanged();
    }

    public boolean getCropRatioLock() {
        return cropRatioLock;
    }

    public boolean getCropSizeLock() {
        return cropSizeLock;
    }

    /**
     * A rectangle of this size, centred on the current one and kept inside the photo.
     */
    public void setCropSize(int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }
        // The size is capped to the photo first, then centred where the rectangle was and pushed
        // back inside by clampCropRect.
        width = Math.min(width, bitmap.getWidth());
        height = Math.min(height, bitmap.getHeight());
        cropSizeWidth = width;
        cropSizeHeight = height;
        int cx = cropRect.isEmpty() ? bitmap.getWidth() / 2 : cropRect.centerX();
        int cy = cropRect.isEmpty() ? bitmap.getHeight() / 2 : cropRect.centerY();
        cropRect.set(cx - width / 2, cy - height / 2, cx - width / 2 + width, cy - height / 2 + height);
        clampCropRect();
        notifyToolChanged();
    }

    /**
     * Turns the rectangle a quarter: its width and height (and the kept ratio) swap.
     */
    public void rotateCrop() {
        if (bitmap == null) {
            return;
        }
        float t = cropRatioA;
        cropRatioA = cropRatioB;
        cropRatioB = t;
        // Width from the old height and height from the old width, each capped by the photo;
        // 300x100 in a 400x200 photo becomes 100x200.
        int w = Math.min(cropRect.height(), bitmap.getWidth());
        int h = Math.min(cropRect.width(), bitmap.getHeight());
        int cx = cropRect.centerX();
        int cy = cropRect.centerY();
        cropRect.set(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        // The ratio, already swapped above, refits the rectangle.
        if (cropRatioA > 0 && cropRatioB > 0) {
            fitCropToRatio();
        }
        clampCropRect();
        notifyToolChanged();
    }

    /**
     * Locks the ratio of the rectangle as it is, or frees it when a lock is on.
     */
    public void toggleCropLock() {
        if (cropRatioLock || cropSizeLock) {
            setCropLocks(false, false);
        } else if (!cropRect.isEmpty()) {
            // The pixel size becomes the ratio as it stands, so 300x200 locks 300:200.
            cropRatioA = cropRect.width();
            cropRatioB = cropRect.height();
            cropRatioLock = true;
            notifyToolChanged();
        }
    }

    public String getCropAlignGuide() {
        return cropAlignGuide;
    }

    /**
     * The guides drawn in the rectangle, e.g. "center" for the centre lines.
     */
    public void setCropAlignGuide(String guide) {
        cropAlignGuide = (guide != null) ? guide : "";
        postInvalidate();
    }

    public int getCropTouchScaleDown() {
        return cropTouchScaleDown;
    }

    /**
     * Dragging moves the rectangle this many times slower than the finger, for fine moves.
     */
    public void setCropTouchScaleDown(int scale) {
        cropTouchScaleDown = Math.max(1, scale);
    }

    private void fitCropToRatio() {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int cx = cropRect.isEmpty() ? bw / 2 : cropRect.centerX();
        int cy = cropRect.isEmpty() ? bh / 2 : cropRect.centerY();
        // Starts from the current width, or the full width when empty, derives the height and
        // shrinks to fit; a 400x300 photo, width 400 and 16:9 give 400x225.
        float ratio = cropRatioA / cropRatioB;
        int w = cropRect.isEmpty() ? bw : cropRect.width();
        int h = Math.round(w / ratio);
        // Too tall: the height takes the photo's and the width follows.
        if (h > bh) {
            h = bh;
            w = Math.round(h * ratio);
        }
        if (w > bw) {
            w = bw;
            h = Math.round(w / ratio);
        }
        // At least 1 pixel each, so an extreme ratio never yields an empty rectangle.
        w = Math.max(1, w);
        h = Math.max(1, h);
        cropRect.set(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        clampCropRect();
    }

    private void clampCropRect() {
        if (bitmap == null) {
            return;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Size held to 1..the photo's size, then the rectangle moved, not shrunk, to lie inside;
        // left 350 with width 100 in a 400-wide photo moves left to 300.
        int w = Math.min(Math.max(1, cropRect.width()), bw);
        int h = Math.min(Math.max(1, cropRect.height()), bh);
        int l = Math.max(0, Math.min(cropRect.left, bw - w));
        int t = Math.max(0, Math.min(cropRect.top, bh - h));
        cropRect.set(l, t, l + w, t + h);
    }

    // Resize and fit

    /**
     * 1 resize, 2 fit (the photo placed on a canvas of the size).
     */
    public void setResizeMode(int mode) {
        resizeMode = mode;
        notifyToolChanged();
    }

    public int getResizeWidth() {
        return resizeWidth;
    }

    public int getResizeHeight() {
        return resizeHeight;
    }

    public void setResizeSize(int width, int height) {
        // Negative values become 0, which renderToolResult treats as nothing to apply.
        resizeWidth = Math.max(0, width);
        resizeHeight = Math.max(0, height);
        notifyToolChanged();
    }

    /**
     * The size at percent of the photo's size, written into out[0], out[1].
     */
    public void computeResizeSize(float percent, int[] out) {
        int w = getBitmapWidth();
        int h = getBitmapHeight();
        // Rounded and at least 1; 3000x2000 at 33 percent gives 990x660.
        out[0] = Math.max(1, Math.round(w * percent / 100f));
        out[1] = Math.max(1, Math.round(h * percent / 100f));
    }

    public void setResizeByRatio(float percent) {
        int[] size = new int[2];
        computeResizeSize(percent, size);
        setResizeSize(size[0], size[1]);
    }

    /**
     * The given width, the height following the photo's ratio.
     */
    public void setResizeByWidth(int width) {
        int w = getBitmapWidth();
        int h = getBitmapHeight();
        if (w <= 0 || width <= 0) {
            return;
        }
        // The height keeps the photo's ratio: 4000x3000 at width 1000 gets 750.
        setResizeSize(width, Math.max(1, Math.round((float) h * width / w)));
    }

    public int getResizeInterpolation() {
        return resizeInterpolation;
    }

    public void setResizeInterpolation(int interpolation) {
        resizeInterpolation = interpolation;
    }

    public void setResizeDrawInfo(boolean draw) {
        resizeDrawInfo = draw;
        postInvalidate();
    }

    public int getResizeFitBackgroundColor() {
        return fitBackgroundColor;
    }

    public void setResizeFitBackgroundColor(int color) {
        fitBackgroundColor = color;
    }

    public boolean getResizeFitNoEnlargement() {
        return fitNoEnlargement;
    }

    public void setResizeFitNoEnlargement(boolean on) {
        fitNoEnlargement = on;
    }

    /**
     * Where the photo sits in the free room of the canvas, -100 (left/top) to 100 (right/bottom).
     */
    public int getResizeFitOffsetX() {
        return fitOffsetX;
    }

    public void setResizeFitOffsetX(int offset) {
        fitOffsetX = offset;
        postInvalidate();
    }

    public int getResizeFitOffsetY() {
        return fitOffsetY;
    }

    public void setResizeFitOffsetY(int offset) {
        fitOffsetY = offset;
        postInvalidate();
    }

    /**
     * Where the photo lies on the fit canvas.
     */
    private RectF computeFitRect(int srcW, int srcH) {
        // The photo is scaled to fit within the canvas, and not enlarged when fitNoEnlargement is
        // on.
        float s = Math.min((float) resizeWidth / srcW, (float) resizeHeight / srcH);
        if (fitNoEnlargement) {
            s = Math.min(s, 1f);
        }
        float w = srcW * s;
        float h = srcH * s;
        float freeX = resizeWidth - w;
        float freeY = resizeHeight - h;
        // The offset, clamped to -100..100, maps linearly onto the free room; 200 px free and
        // offset 50 puts the photo 150 px in.
        float x = freeX * (Math.max(-100, Math.min(100, fitOffsetX)) + 100) / 200f;
        float y = freeY * (Math.max(-100, Math.min(100, fitOffsetY)) + 100) / 200f;
        return new RectF(x, y, x + w, y + h);
    }

    private Bitmap renderFit(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(resizeWidth, resizeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Filled first, so the free room shows the fit background colour.
        canvas.drawColor(fitBackgroundColor);
        canvas.drawBitmap(src, null, computeFitRect(src.getWidth(), src.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    // The filter tabs (FilterLayer)

    /**
     * Runs the filter over the photo and shows the result through the selection (worker
     * thread); FilterChanged (7) follows.
     */
    public void renderFilter(filter.BaseFilter f) throws LException {
        filterLayer.renderFilter(f);
    }

    public void refreshPreview() {
        filterLayer.refreshPreview();
    }

    public void resetFilter() {
        filterLayer.resetFilter();
    }

    public void setFilterOption(boolean option) {
        filterLayer.setFilterOption(option);
    }

    /**
     * 1 the whole photo, 2 a shape, 3 the painted selection; returns whether the mode changed.
     */
    public boolean setFilterMode(int mode) {
        return filterLayer.setFilterMode(mode);
    }

    public int getFilterMode() {
        return filterLayer.getFilterMode();
    }

    public void setFilterBrushMode(int mode) {
        filterLayer.setFilterBrushMode(mode);
    }

    public int getFilterBrushMode() {
        return filterLayer.getFilterBrushMode();
    }

    public void setFilterBrushSize(int size) {
        filterLayer.setFilterBrushSize(size);
    }

    public int getFilterBrushSize() {
        return filterLayer.getFilterBrushSize();
    }

    public void setFilterBrushHardness(int hardness) {
        filterLayer.setFilterBrushHardness(hardness);
    }

    public int getFilterBrushHardness() {
        return filterLayer.getFilterBrushHardness();
    }

    public void setFilterEraserSize(int size) {
        filterLayer.setFilterEraserSize(size);
    }

    public int getFilterEraserSize() {
        return filterLayer.getFilterEraserSize();
    }

    public void setFilterEraserHardness(int hardness) {
        filterLayer.setFilterEraserHardness(hardness);
    }

    public int getFilterEraserHardness() {
        return filterLayer.getFilterEraserHardness();
    }

    public void setFilterLassoHardness(int hardness) {
        filterLayer.setFilterLassoHardness(hardness);
    }

    public int getFilterLassoHardness() {
        return filterLayer.getFilterLassoHardness();
    }

    public BrushTool getBrushHandle() {
        return filterLayer.getBrushHandle();
    }

    public void undoBrush() {
        filterLayer.undoBrush();
    }

    public void redoBrush() {
        filterLayer.redoBrush();
    }

    public int getFilterBrushUndoCount() {
        return filterLayer.getFilterBrushUndoCount();
    }

    public int getFilterBrushRedoCount() {
        return filterLayer.getFilterBrushRedoCount();
    }

    public void setFilterInverted(boolean inverted) {
        filterLayer.setFilterInverted(inverted);
    }

    public boolean isFilterInverted() {
        return filterLayer.isFilterInverted();
    }

    public void setFilterShapeObject(shape.ShapeObject object) {
        filterLayer.setFilterShapeObject(object);
    }

    public shape.ShapeObject getFilterShapeObject() {
        return filterLayer.getFilterShapeObject();
    }

    public void setFilterShapeHardness(int hardness) {
        filterLayer.setFilterShapeHardness(hardness);
    }

    public int getFilterShapeHardness() {
        return filterLayer.getFilterShapeHardness();
    }

    public void setFilterShapeAlignGuide(String guide) {
        filterLayer.setFilterShapeAlignGuide(guide);
    }

    public String getFilterShapeAlignGuide() {
        return filterLayer.getFilterShapeAlignGuide();
    }

    public void setFilterShapeDisabledHandles(String handles) {
        filterLayer.setFilterShapeDisabledHandles(handles);
    }

    public String getFilterShapeDisabledHandles() {
        return filterLayer.getFilterShapeDisabledHandles();
    }

    public void setFilterShapeMaskColor(int color) {
        filterLayer.setFilterShapeMaskColor(color);
    }

    public int getFilterShapeMaskColor() {
        return filterLayer.getFilterShapeMaskColor();
    }

    /**
     * A graph the tab draws over the photo and takes touches for (view pixels); null: none.
     */
    public void setOverlayController(GraphicObject controller) {
        filterLayer.setOverlayController(controller);
    }

    /**
     * The guide of the tab's filter over the photo (photo pixels); null: none.
     */
    public void setOverlayObject(shape.SelectableItem item) {
        filterLayer.setOverlayObject(item);
    }

    public void setOverlayObjectEnabled(boolean enabled) {
        filterLayer.setOverlayObjectEnabled(enabled);
    }

    // Brush tools

    private boolean isBrushTool() {
        // Clone and Cutout are the tools that paint into previewBitmap through the view's own
        // dabs.
        return "Clone".equals(toolName) || "Cutout".equals(toolName);
    }

    /**
     * The brush diameter in photo pixels.
     */
    public float getBrushSize() {
        return brushSize;
    }

    public void setBrushSize(float size) {
        // At least one photo pixel.
        brushSize = Math.max(1f, size);
    }

    /**
     * While on, the next touch sets the point the clone brush copies from.
     */
    public void setCloneSourceMode(boolean on) {
        cloneSourceMode = on;
    }

    public boolean isCloneSourceMode() {
        return cloneSourceMode;
    }

    public boolean hasCloneSource() {
        return cloneSource != null;
    }

    /**
     * The strokes painted since the brush tool started.
     */
    public int getStrokeCount() {
        return strokeCount;
    }

    private void beginStroke(float x, float y) {
        if (previewBitmap == null) {
            return;
        }
        if ("Clone".equals(toolName)) {
            // In source mode, or before any source exists, a touch sets the source instead of
            // painting; event 15 carries the point and source mode ends.
            if (cloneSourceMode || cloneSource == null) {
                cloneSource = new PointF(x, y);
                cloneOffset = null;
                cloneSourceMode = false;
                dispatch(15, strokeCount, 0, new PointF(x, y));
                postInvalidate();
                return;
            }
            // The first stroke after the source was set fixes the offset; later strokes keep it
            // (aligned cloning).
            if (cloneOffset == null) {
                // Source (100, 100) and a first stroke at (300, 120) give (-200, -20), so every
                // dab copies from 200 px left and 20 px up.
                cloneOffset = new PointF(cloneSource.x - x, cloneSource.y - y);
            }
        }
        stroking = true;
        lastStroke.set(x, y);
        // The first dab lands right at the touch.
        dab(x, y);
    }

    private void continueStroke(float x, float y) {
        if (!stroking) {
            return;
        }
        float dx = x - lastStroke.x;
        float dy = y - lastStroke.y;
        float dist = (float) Math.hypot(dx, dy);
        // Dabs every quarter of the diameter, at least 1 px: a 40 px brush moved 25 px gives n =
        // 2, with dabs spread evenly at 12.5 and 25 px.
        float step = Math.max(1f, brushSize / 4f);
        int n = (int) (dist / step);
        for (int i = 1; i <= n; i++) {
            dab(lastStroke.x + dx * i / n, lastStroke.y + dy * i / n);
        }
        // A move shorter than one step draws nothing and keeps lastStroke, so short moves add up
        // until a step is reached.
        if (n > 0) {
            lastStroke.set(x, y);
        }
        postInvalidate();
    }

    private void endStroke() {
        if (!stroking) {
            return;
        }
        stroking = false;
        // Each finished stroke is counted and reported with the new count, as 15 for Clone and 16
        // for Cutout.
        strokeCount++;
        dispatch("Clone".equals(toolName) ? 15 : 16, strokeCount, 0, null);
        postInvalidate();
    }

    /**
     * One round dab of the brush at (x, y): cutout makes it transparent, clone copies the photo
     * from the source offset into it.
     */
    private void dab(float x, float y) {
        Bitmap target = previewBitmap;
        Bitmap src = bitmap;
        if (target == null || src == null) {
            return;
        }
        // Painted straight into the preview copy; the clone reads from the photo, so it never
        // copies strokes already painted.
        Canvas c = new Canvas(target);
        float r = brushSize / 2f;
        if ("Cutout".equals(toolName)) {
            brushPaint.setShader(null);
            // CLEAR makes the circle transparent; the transfer mode is removed again since
            // brushPaint is reused.
            brushPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
            c.drawCircle(x, y, r, brushPaint);
            brushPaint.setXfermode(null);
        } else if (cloneOffset != null) {
            c.save();
            android.graphics.Path path = new android.graphics.Path();
            path.addCircle(x, y, r, android.graphics.Path.Direction.CW);
            c.clipPath(path);
            // The whole photo is drawn shifted by minus the offset and clipped to the dab's
            // circle.
            c.drawBitmap(src, -cloneOffset.x, -cloneOffset.y, null);
            c.restore();
        }
    }

    // Colour

    /**
     * The colour values of the Color tool (applied by applyTool).
     */
    public ColorFilterParams getColorTuner() {
        return colorTuner;
    }

    /**
     * Shows these values instead of the tuner's while set (null: the tuner's again).
     */
    public void setPreview(ColorFilterParams preview) {
        colorPreview = preview;
        postInvalidate();
    }

    /**
     * The tuner's values changed (ColorChanged, 6).
     */
    public void commitPreview() {
        // The preview is dropped and the tuner's values announced with the event.
        colorPreview = null;
        dispatch(6, 0, 0, colorTuner);
        postInvalidate();
    }

    // The photo

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public int getBitmapWidth() {
        // Read once, so the null check and the call use the same bitmap.
        Bitmap b = bitmap;
        return (b != null) ? b.getWidth() : 0;
    }

    public int getBitmapHeight() {
        Bitmap b = bitmap;
        return (b != null) ? b.getHeight() : 0;
    }

    public Bitmap.Config getBitmapConfig() {
        Bitmap b = bitmap;
        return (b != null) ? b.getConfig() : null;
    }

    /**
     * An id of the opened photo, new for every photo opened.
     */
    public String getBitmapId() {
        return bitmapId;
    }

    public DocumentInfo getImageInfo() {
        return info;
    }

    public boolean isLoaded() {
        return loaded && bitmap != null;
    }

    /**
     * Whether the photo has changes not saved yet.
     */
    public boolean hasUnsavedChanges() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * The density a save writes (set before saving).
     */
    public void setCurrentDensityHolder(ImageEdit density) {
        info.setDensity(density);
    }

    private void setBitmapInternal(Bitmap b) {
        synchronized (this) {
            // Only the field write is locked; size info, tool reset and redraw follow outside the
            // lock.
            bitmap = b;
        }
        if (b != null) {
            info.setSize(b.getWidth(), b.getHeight());
        } else {
            info.setSize(0, 0);
        }
        // A running tool's values belong to the old photo, so they restart from the new one's
        // size.
        if (toolName != null) {
            resetToolState();
        }
        postInvalidate();
    }

    /**
     * Shows the bitmap as a newly opened photo (no history).
     */
    public void setBitmap(Bitmap b, DocumentInfo docInfo) {
        synchronized (this) {
            // A newly opened photo starts with no history and becomes the original for compare.
            undoList.clear();
            redoList.clear();
        }
        if (docInfo != null) {
            info.set(docInfo);
        }
        originalBitmap = b;
        setBitmapInternal(b);
        loaded = b != null;
        modified = false;
        // A new id and the fitted zoom for every photo; BitmapLoaded then BitmapChanged follow.
        bitmapId = UUID.randomUUID().toString();
        scale = 0;
        panX = panY = 0;
        if (b != null) {
            info.setOriginalSize(b.getWidth(), b.getHeight());
        }
        dispatch(3, 0, 0, null);
        dispatch(4, 0, 0, null);
    }

    // Opening photos (PhotoLoader, on a worker thread)

    /**
     * Reads the photo's header: its format and size, and how it would be decoded.
     */
    public CurveDocument loadImage(Uri uri) throws LException {
        ContentResolver cr = getContext().getContentResolver();
        LBitmapCodec.ImageFormat format;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds only: the decoder fills in size and MIME type without decoding pixels.
        opts.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) {
                throw new LFileNotFoundException(uri.toString());
            }
            // The format is detected on the same buffered stream before the bounds are read.
            BufferedInputStream bis = new BufferedInputStream(in);
            format = LBitmapCodec.detectFormat(bis);
            BitmapFactory.decodeStream(bis, null, opts);
        } catch (LException e) {
            // The app's own exceptions pass through; a missing file becomes the not-found
            // exception and anything else is wrapped.
            throw e;
        } catch (java.io.FileNotFoundException e) {
            throw new LFileNotFoundException(uri.toString());
        } catch (Exception e) {
            throw LException.fromThrowable(e);
        }
        if (format == LBitmapCodec.ImageFormat.SVG) {
            // An SVG has no pixel size here, so 0x0 goes on; scaleImage later draws it at a chosen
            // size.
            return new CurveDocument(uri, format, "image/svg+xml", 0, 0, getMaxResizePixels());
        }
        // A non-SVG with no size could not be read as an image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            throw new lib.exception.LImageDecodeException(uri.toString());
        }
        // The decoder's MIME type wins; the detected format's type is the fallback.
        String mime = (opts.outMimeType != null) ? opts.outMimeType : LBitmapCodec.mimeType(format);
        return new CurveDocument(uri, format, mime, opts.outWidth, opts.outHeight, getMaxResizePixels());
    }

    /**
     * Decodes the document with its selected sample and shows it.
     */
    public void openDocument(CurveDocument doc, boolean loadData) throws LException {
        int sample = doc.getSelectedSample();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The document chooses the subsample and pixel format; the result is mutable.
        opts.inSampleSize = doc.getSampleSize(sample);
        opts.inPreferredConfig = doc.getSampleConfig(sample);
        opts.inMutable = true;
        Bitmap decoded;
        try (InputStream in = getContext().getContentResolver().openInputStream(doc.getUri())) {
            if (in == null) {
                throw new LFileNotFoundException(doc.getUri().toString());
            }
            decoded = BitmapFactory.decodeStream(in, null, opts);
        } catch (LException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException();
        } catch (java.io.FileNotFoundException e) {
            throw new LFileNotFoundException(doc.getUri().toString());
        } catch (Exception e) {
            throw LException.fromThrowable(e);
        }
        // decodeStream returns null rather than throwing for data it cannot decode.
        if (decoded == null) {
            throw new lib.exception.LImageDecodeException(doc.getUri().toString());
        }
        DocumentInfo di = new DocumentInfo();
        di.setUri(doc.getUri());
        di.setFormat(doc.getFormat());
        di.setMimeType(doc.getMimeType());
        readFileInfo(doc.getUri(), di);
        di.loadExif(getContext());
        // The original size is the header's full size, before subsampling.
        di.setOriginalSize(doc.getWidth(), doc.getHeight());
        // The EXIF orientation is applied before showing, so the photo, its size and its history
        // are upright.
        Bitmap oriented = applyOrientation(decoded, di);
        showOpened(oriented, di);
        // Failing to add it to the recent list is only logged; the photo stays open.
        if (maxRecent > 0) {
            try {
                PhotoRepository.getInstance().addRecent(getContext(), doc.getUri());
            } catch (Exception e) {
                Log2.logException(e);
            }
        }
    }

    /**
     * Turns the decoded photo as its EXIF orientation asks.
     */
    private Bitmap applyOrientation(Bitmap b, DocumentInfo di) {
        int orientation = 1;
        // Any failure reading EXIF keeps orientation 1, as decoded.
        try {
            orientation = di.getExif().getOrientation();
        } catch (Exception e) {
            // Unknown orientation: as decoded
        }
        Matrix m = new Matrix();
        switch (orientation) {
            // Orientations 2..8 are the mirrors, the half turn, the quarter turns, and quarter
            // turns followed by a mirror; 1 and unknown values return the bitmap unchanged.
            case 2: m.postScale(-1, 1); break;
            case 3: m.postRotate(180); break;
            case 4: m.postScale(1, -1); break;
            case 5: m.postRotate(90); m.postScale(-1, 1); break;
            case 6: m.postRotate(90); break;
            case 7: m.postRotate(-90); m.postScale(-1, 1); break;
            case 8: m.postRotate(-90); break;
            default: return b;
        }
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        return r;
    }

    private void readFileInfo(Uri uri, DocumentInfo di) {
        String name = uri.getLastPathSegment();
        long size = 0;
        long modifiedTime = 0;
        // file: uris read name, size and time from the file; other uris ask the content provider
        // for name and size, leaving the time 0.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File f = new File(uri.getPath());
            name = f.getName();
            size = f.length();
            modifiedTime = f.lastModified();
            di.setFilePath(f.getAbsolutePath());
        } else {
            try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int si = c.getColumnIndex(OpenableColumns.SIZE);
                    // Columns the provider lacks keep the defaults: the uri's last segment and
                    // size 0.
                    if (ni >= 0 && c.getString(ni) != null) name = c.getString(ni);
                    if (si >= 0) size = c.getLong(si);
                }
            } catch (Exception e) {
                // The name from the uri is kept
            }
        }
        di.setDisplayName(name);
        di.setFileSize(size);
        di.setDateModified(modifiedTime);
    }

    private void showOpened(final Bitmap b, final DocumentInfo di) {
        // Off the main thread the fields are written here instead of through setBitmap.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The photo is set at once, so the caller sees its size; the events go to the main
            // thread.
            synchronized (this) {
                // The photo is set at once under the lock, together with clearing the history.
                undoList.clear();
                redoList.clear();
                bitmap = b;
            }
            info.set(di);
            info.setSize(b.getWidth(), b.getHeight());
            originalBitmap = b;
            loaded = true;
            modified = false;
            bitmapId = UUID.randomUUID().toString();
            scale = 0;
            panX = panY = 0;
            if (toolName != null) {
                resetToolState();
            }
            dispatch(3, 0, 0, null);
            dispatch(4, 0, 0, null);
            postInvalidate();
        } else {
            setBitmap(b, di);
        }
    }

    /**
     * A new blank photo: create://&lt;package&gt;/?width=W&amp;height=H&amp;color=#aarrggbb.
     */
    public void createDocument(Uri uri) throws LException {
        // A missing or unreadable width or height becomes 1024.
        int w = parseInt(uri.getQueryParameter("width"), 1024);
        int h = parseInt(uri.getQueryParameter("height"), 1024);
        int color = Color.WHITE;
        String c = uri.getQueryParameter("color");
        if (c != null) {
            try {
                // Hex with an optional '#', as in parseColors; a bad value keeps white.
                color = (int) Long.parseLong(c.replace("#", ""), 16);
            } catch (NumberFormatException e) {
                // White
            }
        }
        // Checked before allocating, with the product in long so large sides cannot overflow; with
        // a 16 Mi pixel limit, 5000x4000 is refused.
        if (w <= 0 || h <= 0 || (long) w * h > getMaxResizePixels()) {
            throw new LException("create: size=" + w + "x" + h);
        }
        Bitmap b;
        try {
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException();
        }
        b.eraseColor(color);
        DocumentInfo di = new DocumentInfo();
        di.setUri(uri);
        di.setDisplayName("image.png");
        di.setFormat(LBitmapCodec.ImageFormat.PNG);
        di.setOriginalSize(w, h);
        showOpened(b, di);
    }

    /**
     * Opens a photo kept by the auto saver: recent://&lt;package&gt;/&lt;autosave id&gt;.
     */
    public void openRecent(Uri uri) throws LException {
        String id = uri.getLastPathSegment();
        // The id is the uri's last segment and names a file in the autosave directory.
        File file = (id != null) ? getAutoSaveFile(id) : null;
        if (file == null || !file.isFile()) {
            throw new LFileNotFoundException(uri.toString());
        }
        Bitmap b;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inMutable = true;
            b = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException();
        }
        if (b == null) {
            throw new lib.exception.LImageDecodeException(uri.toString());
        }
        DocumentInfo di = new DocumentInfo();
        di.setUri(uri);
        di.setDisplayName(file.getName());
        di.setFormat(LBitmapCodec.ImageFormat.PNG);
        di.setOriginalSize(b.getWidth(), b.getHeight());
        // The id is taken over, so a later pause writes back to the same file.
        autoSaveId = id;
        showOpened(b, di);
        // Set after showOpened, which clears it, because an autosaved photo holds unsaved changes.
        modified = true;
    }

    /**
     * Draws the SVG at the given size and shows it.
     */
    public void scaleImage(SvgImageSource svg, int width, int height, int flags) throws LException {
        if (width <= 0 || height <= 0) {
            throw new LException("svg: size=" + width + "x" + height);
        }
        Bitmap b;
        try {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException();
        }
        // The SVG is drawn into the blank bitmap at the requested size.
        svg.draw(b, null);
        DocumentInfo di = new DocumentInfo();
        di.setUri(svg.getUri());
        di.setFormat(LBitmapCodec.ImageFormat.SVG);
        di.setMimeType("image/svg+xml");
        readFileInfo(svg.getUri(), di);
        // For an SVG the original size is the size it was drawn at.
        di.setOriginalSize(width, height);
        showOpened(b, di);
    }

    /**
     * Closes the photo: the view is empty afterwards.
     */
    public void closeDocument() {
        // No photo, history or original remain; drawView then paints only the background colour.
        synchronized (this) {
            bitmap = null;
            undoList.clear();
            redoList.clear();
        }
        originalBitmap = null;
        loaded = false;
        modified = false;
        info.set(new DocumentInfo());
        postInvalidate();
    }

    private static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // Undo and redo

    private void pushUndo(Bitmap b) {
        // null is not stored.
        if (b == null) {
            return;
        }
        synchronized (this) {
            undoList.add(b);
            // The oldest entries go first; with maxUndo 20, the 21st push removes the first.
            while (undoList.size() > maxUndo) {
                undoList.remove(0);
            }
        }
    }

    public synchronized int getUndoCount() {
        return undoList.size();
    }

    public synchronized int getRedoCount() {
        return redoList.size();
    }

    /**
     * Whether there is a former photo to compare with: with original, the photo as opened;
     * otherwise the one before the last edit.
     */
    public synchronized boolean canUndo(boolean original) {
        if (original) {
            // The original counts only while the photo is a different bitmap from it.
            return originalBitmap != null && originalBitmap != bitmap;
        }
        return !undoList.isEmpty();
    }

    /**
     * Goes back to the photo before the last edit (BitmapChanged follows).
     */
    public void undo() {
        synchronized (this) {
            if (undoList.isEmpty()) {
                return;
            }
            // The current photo moves onto redo and the last undo entry becomes the photo; redo
            // below is the mirror of this.
            redoList.add(bitmap);
            bitmap = undoList.remove(undoList.size() - 1);
        }
        afterHistoryChange();
    }

    /**
     * Redoes the last undone edit (BitmapChanged follows).
     */
    public void redo() {
        synchronized (this) {
            if (redoList.isEmpty()) {
                return;
            }
            undoList.add(bitmap);
            bitmap = redoList.remove(redoList.size() - 1);
        }
        afterHistoryChange();
    }

    private void afterHistoryChange() {
        Bitmap b = bitmap;
        // Both directions mark the photo unsaved, restart a running tool and refit the view.
        info.setSize(b.getWidth(), b.getHeight());
        modified = true;
        if (toolName != null) {
            resetToolState();
            if (isBrushTool()) {
                // A brush tool gets a fresh copy of the new photo to paint on.
                previewBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            }
        }
        scale = 0;
        panX = panY = 0;
        dispatch(4, 0, 0, null);
        postInvalidate();
    }

    // Compare

    public int getViewMode() {
        return viewMode;
    }

    /**
     * View 1 shows the photo; view 2 compares it with the former photo (with original, the photo
     * as opened), the compare mode telling how: 1 the former photo, 2 the photo, 3 side by side.
     */
    public void switchView(int view, int compareMode, boolean original) {
        // original chooses the photo as opened, otherwise the last undo entry, as the former
        // photo.
        viewMode = view;
        this.compareMode = compareMode;
        compareUpdate = original;
        postInvalidate();
    }

    public void setViewCompareMode(int mode) {
        compareMode = mode;
        postInvalidate();
    }

    /**
     * While held, the photo as it was before the running tool (or the last edit) is shown.
     */
    public void setCompareActive(boolean active) {
        compareActive = active;
        postInvalidate();
    }

    private Bitmap getCompareBitmap() {
        // With no undo entry this returns null, and drawCompare then shows the photo alone.
        if (compareUpdate) {
            return originalBitmap;
        }
        synchronized (this) {
            return undoList.isEmpty() ? null : undoList.get(undoList.size() - 1);
        }
    }

    // Saved state

    /**
     * Saves the photo into the app's files and its info into the bundle.
     */
    public void saveState(Bundle out) {
        Bitmap b = bitmap;
        if (b == null) {
            return;
        }
        // Always the same file, so each save replaces the previous one.
        File dir = new File(getContext().getFilesDir(), "state");
        dir.mkdirs();
        File file = new File(dir, "photo.png");
        writePng(b, file);
        out.putString("PhotoView.BitmapPath", file.getAbsolutePath());
        out.putString("PhotoView.Uri", info.getUri() != null ? info.getUri().toString() : null);
        out.putString("PhotoView.Name", info.getDisplayName());
        out.putString("PhotoView.Path", info.getFilePath());
        out.putString("PhotoView.MimeType", info.getMimeType());
        out.putLong("PhotoView.FileSize", info.getFileSize());
        out.putLong("PhotoView.DateModified", info.getDateModified());
        // Stored under the original-size keys and read back by applyState.
        out.putInt("PhotoView.OriginalWidth", info.getSize(true).getWidth());
        out.putInt("PhotoView.OriginalHeight", info.getSize(true).getHeight());
        out.putBoolean("PhotoView.Modified", modified);
        out.putString("PhotoView.BitmapId", bitmapId);
    }

    public LoadResult loadState(Bundle in) {
        LoadResult r = new LoadResult();
        r.bitmapPath = in.getString("PhotoView.BitmapPath");
        r.uri = in.getString("PhotoView.Uri");
        r.displayName = in.getString("PhotoView.Name");
        r.filePath = in.getString("PhotoView.Path");
        r.mimeType = in.getString("PhotoView.MimeType");
        r.fileSize = in.getLong("PhotoView.FileSize");
        r.dateModified = in.getLong("PhotoView.DateModified");
        r.originalWidth = in.getInt("PhotoView.OriginalWidth");
        r.originalHeight = in.getInt("PhotoView.OriginalHeight");
        r.modified = in.getBoolean("PhotoView.Modified");
        r.bitmapId = in.getString("PhotoView.BitmapId");
        // Without the saved file the caller must open the photo's uri again.
        r.needsReload = !r.isReady();
        return r;
    }

    /**
     * Decodes the saved photo (worker thread).
     */
    public void reloadState(LoadResult r) throws LException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;
        try {
            // Mutable, like a freshly opened photo.
            r.bitmap = BitmapFactory.decodeFile(r.bitmapPath, opts);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException();
        }
        if (r.bitmap == null) {
            throw new lib.exception.LImageDecodeException(r.bitmapPath);
        }
    }

    public void applyState(LoadResult r) {
        if (r.bitmap == null) {
            return;
        }
        DocumentInfo di = new DocumentInfo();
        di.setUri(r.uri != null ? Uri.parse(r.uri) : null);
        di.setDisplayName(r.displayName);
        di.setFilePath(r.filePath);
        if (r.mimeType != null) {
            di.setFormat(LBitmapCodec.formatFromMimeType(r.mimeType));
        }
        di.setFileSize(r.fileSize);
        di.setDateModified(r.dateModified);
        di.setOriginalSize(r.originalWidth, r.originalHeight);
        // setBitmap clears the history, the modified flag and the id; the saved flag and id are
        // put back afterwards.
        setBitmap(r.bitmap, di);
        modified = r.modified;
        if (r.bitmapId != null) {
            bitmapId = r.bitmapId;
        }
    }

    /**
     * After a failed reload: the view is left empty.
     */
    public void recoverFromError() {
        closeDocument();
    }

    private static void writePng(Bitmap b, File file) {
        // PNG is lossless, so the quality argument has no effect; a failure is only logged.
        try (OutputStream os = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    // Zoom and pan

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        // Turning zoom off also returns to the fitted view.
        if (!enabled) {
            fitToView();
        }
    }

    /**
     * 0 fits the photo into the view; otherwise view pixels per photo pixel.
     */
    public float getScale() {
        return getCurrentScale();
    }

    public void setScale(float s) {
        // Zero or less selects fit and recentres; any other value is held between the minimum and
        // maxScale.
        scale = (s <= 0) ? 0 : Math.max(getMinScale(), Math.min(maxScale, s));
        if (scale == 0) {
            panX = panY = 0;
        }
        clampPan();
        dispatch(5, getZoomForDisplay(), getCurrentScale(), null);
        postInvalidate();
    }

    public float getMinScale() {
        // The fit scale, but never above 1, so a small photo can still be shown at 100 percent.
        return Math.min(getFitScale(), 1f);
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float s) {
        // At least 100 percent.
        maxScale = Math.max(1f, s);
    }

    /**
     * The zoom in percent (100 is 100%).
     */
    public int getZoomForDisplay() {
        // A fit scale of 0.4567 shows as 46.
        return Math.round(getCurrentScale() * 100f);
    }

    public void beginScaleChange(Object tag) {
        beginPreview(tag);
    }

    public void endScaleChange() {
        endPreview();
    }

    private void fitToView() {
        scale = 0;
        panX = panY = 0;
        postInvalidate();
    }

    private int[] getContentSize() {
        Bitmap b = bitmap;
        if (b == null) {
            return new int[]{0, 0};
        }
        // During rotation the content is the photo's box after whole quarter turns only; the rest
        // of the angle turns inside that box.
        if (isToolRunning("Rotation") || isToolRunning("Straighten")) {
            int w = b.getWidth();
            int h = b.getHeight();
            int quarter = (int) Math.round(rotationAngle / 90.0);
            return ((quarter & 1) != 0) ? new int[]{h, w} : new int[]{w, h};
        }
        // During fit the content is the target canvas.
        if (isToolRunning("Fit") && resizeWidth > 0 && resizeHeight > 0) {
            return new int[]{resizeWidth, resizeHeight};
        }
        return new int[]{b.getWidth(), b.getHeight()};
    }

    private float getFitScale() {
        int[] size = getContentSize();
        int vw = getWidth();
        int vh = getHeight();
        // Before layout or without a photo the scale is 1.
        if (size[0] <= 0 || size[1] <= 0 || vw <= 0 || vh <= 0) {
            return 1f;
        }
        // The smaller ratio, so all content fits; a 2000x1000 photo in a 1000x1000 view gives 0.5.
        return Math.min((float) vw / size[0], (float) vh / size[1]);
    }

    private float getCurrentScale() {
        return (scale > 0) ? scale : getFitScale();
    }

    private void clampPan() {
        int[] size = getContentSize();
        float s = getCurrentScale();
        // Content smaller than the view cannot pan; larger content may shift half its overflow
        // each way, so 2000 px at scale 1 in a 1000 px view allows ±500.
        float maxX = Math.max(0, (size[0] * s - getWidth()) / 2f);
        float maxY = Math.max(0, (size[1] * s - getHeight()) / 2f);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
    }

    /**
     * Maps content (photo) coordinates to the view.
     */
    private Matrix getContentMatrix() {
        int[] size = getContentSize();
        float s = getCurrentScale();
        Matrix m = new Matrix();
        m.postScale(s, s);
        // Scale first, then centre in the view and add the pan.
        m.postTranslate((getWidth() - size[0] * s) / 2f + panX, (getHeight() - size[1] * s) / 2f + panY);
        return m;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes the fit scale and the pan limits, so the pan is clamped and the
        // zoom announced again.
        clampPan();
        dispatch(5, getZoomForDisplay(), getCurrentScale(), null);
    }

    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderMode < 100 && getWidth() > 0 && getHeight() > 0) {
            // Drawn at renderMode percent of the view's resolution, then scaled up to it.
            int w = Math.max(1, getWidth() * renderMode / 100);
            // renderMode 50 on a 1080x1920 view gives a 540x960 buffer; at least 1 px each way.
            int h = Math.max(1, getHeight() * renderMode / 100);
            // The buffer is reused while its size stays the same.
            if (renderBuffer == null || renderBuffer.getWidth() != w || renderBuffer.getHeight() != h) {
                renderBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            Canvas c = new Canvas(renderBuffer);
            // Scales all drawing down, so drawView keeps working in view pixels.
            c.scale((float) w / getWidth(), (float) h / getHeight());
            drawView(c);
            canvas.drawBitmap(renderBuffer, null, new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
            return;
        }
        drawView(canvas);
    }

    private void drawView(Canvas canvas) {
        canvas.drawColor(canvasBackgroundColor);
        Bitmap b = bitmap;
        if (b == null) {
            return;
        }
        // Smoothing is off with the setting "off" or while previewing, but a zoomed-out photo is
        // always filtered.
        boolean smooth = !"off".equals(interpolationMode) && !previewing;
        bitmapPaint.setFilterBitmap(smooth || getCurrentScale() < 1f);
        bitmapPaint.setColorFilter(null);

        int[] size = getContentSize();
        Matrix m = getContentMatrix();
        RectF bounds = new RectF(0, 0, size[0], size[1]);
        // Content bounds in view pixels, used for the background and the info text.
        m.mapRect(bounds);
        drawBackground(canvas, bounds);

        canvas.save();
        canvas.concat(m);
        // The compare view applies only with no tool, or Home, running.
        if (viewMode == 2 && !isAnyToolButHome()) {
            drawCompare(canvas, b, size);
        } else if (compareActive) {
            // While another tool runs, holding compare shows the photo without the tool's preview
            // or colour; otherwise the last undo entry or the original.
            Bitmap former = (toolName != null && !"Home".equals(toolName)) ? b : getCompareBitmap();
            // Falls back to the photo when there is nothing to compare.
            drawFitted(canvas, former != null ? former : b, size);
        } else {
            drawContent(canvas, b, size);
        }
        canvas.restore();

        if (isToolRunning("Crop")) {
            drawCropFrame(canvas, m);
        }
        // The filter layer's objects are drawn in view pixels over the photo and hidden while
        // comparing.
        if (isAnyToolButHome() && !compareActive) {
            filterLayer.draw(canvas, m, getCurrentScale());
        }
        if (isToolRunning("Clone") && cloneSource != null) {
            float[] sp = {cloneSource.x, cloneSource.y};
            // While stroking, the marker follows the point being copied from: the last dab plus
            // the offset.
            if (cloneOffset != null && stroking) {
                sp[0] = lastStroke.x + cloneOffset.x;
                sp[1] = lastStroke.y + cloneOffset.y;
            }
            m.mapPoints(sp);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setColor(Color.WHITE);
            // Brush radius in view pixels.
            float r = brushSize / 2f * getCurrentScale();
            canvas.drawCircle(sp[0], sp[1], r, paint);
            canvas.drawLine(sp[0] - r, sp[1], sp[0] + r, sp[1], paint);
            canvas.drawLine(sp[0], sp[1] - r, sp[0], sp[1] + r, paint);
        }
        if ((isToolRunning("Resize") || isToolRunning("Fit")) && resizeDrawInfo) {
            String text = Formats.formatDimensions(resizeWidth, resizeHeight);
            // At the content's top left corner, inset by 8 px.
            canvas.drawText(text, bounds.left + 8, bounds.top + textPaint.getTextSize() + 8, textPaint);
        }
    }

    private boolean isAnyToolButHome() {
        return toolName != null && !"Home".equals(toolName);
    }

    private void drawFitted(Canvas canvas, Bitmap b, int[] size) {
        // Stretched to the content size, so a former photo or preview of another size covers the
        // same area.
        canvas.drawBitmap(b, null, new RectF(0, 0, size[0], size[1]), bitmapPaint);
    }

    private void drawContent(Canvas canvas, Bitmap b, int[] size) {
        if (isToolRunning("Rotation") || isToolRunning("Straighten")) {
            canvas.save();
            // Clipped to the quarter-turned box, so the turned photo's corners outside it are cut
            // off.
            canvas.clipRect(0, 0, size[0], size[1]);
            canvas.concat(rotationMatrix(b.getWidth(), b.getHeight(), size[0] / 2f, size[1] / 2f));
            canvas.drawBitmap(b, 0, 0, bitmapPaint);
            canvas.restore();
            // The part the rotation keeps.
            int[] out = computeRotationSize();
            // The kept part is centred in the box: half the difference on each side.
            float l = (size[0] - out[0]) / 2f;
            float t = (size[1] - out[1]) / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0);
            paint.setColor(Color.WHITE);
            canvas.drawRect(l, t, l + out[0], t + out[1], paint);
        } else if (isToolRunning("Fit") && resizeWidth > 0 && resizeHeight > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fitBackgroundColor);
            canvas.drawRect(0, 0, resizeWidth, resizeHeight, paint);
            canvas.drawBitmap(b, null, computeFitRect(b.getWidth(), b.getHeight()), bitmapPaint);
        } else if (isToolRunning("Color")) {
            ColorFilterParams p = (colorPreview != null) ? colorPreview : colorTuner;
            // The colour matrix is applied live as a paint filter and cleared afterwards, since
            // bitmapPaint is shared by all drawing.
            bitmapPaint.setColorFilter(new ColorMatrixColorFilter(p.getColorMatrix()));
            canvas.drawBitmap(b, 0, 0, bitmapPaint);
            bitmapPaint.setColorFilter(null);
        } else if (previewBitmap != null) {
            drawFitted(canvas, previewBitmap, size);
        } else {
            canvas.drawBitmap(b, 0, 0, bitmapPaint);
        }
    }

    private void drawCompare(Canvas canvas, Bitmap b, int[] size) {
        Bitmap former = getCompareBitmap();
        if (former == null || compareMode == 2) {
            drawFitted(canvas, b, size);
        } else if (compareMode == 1) {
            drawFitted(canvas, former, size);
        } else {
            canvas.save();
            // Side by side: the former photo in the left half and the current one in the right
            // half, both at the same place.
            canvas.clipRect(0, 0, size[0] / 2f, size[1]);
            drawFitted(canvas, former, size);
            canvas.restore();
            canvas.save();
            canvas.clipRect(size[0] / 2f, 0, size[0], size[1]);
            drawFitted(canvas, b, size);
            canvas.restore();
        }
    }

    private void drawBackground(Canvas canvas, RectF bounds) {
        if ((backgroundMode & 2) != 0) {
            // Cell size is 8 dp times the scale percent.
            float cell = 8 * getResources().getDisplayMetrics().density * checkerboardScale / 100f;
            canvas.save();
            canvas.clipRect(bounds);
            paint.setStyle(Paint.Style.FILL);
            int row = 0;
            for (float y = bounds.top; y < bounds.bottom; y += cell, row++) {
                int col = 0;
                for (float x = bounds.left; x < bounds.right; x += cell, col++) {
                    // (row + col) & 1 alternates the colours in both directions.
                    paint.setColor(checkerboardColors[(row + col) & 1]);
                    canvas.drawRect(x, y, x + cell, y + cell, paint);
                }
            }
            canvas.restore();
        }
        if ((backgroundMode & 1) != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            paint.setColor(0x80808080);
            canvas.drawRect(bounds, paint);
        }
        if ((backgroundMode & 4) != 0 && gridWidth > 0 && gridHeight > 0) {
            float s = getCurrentScale();
            canvas.save();
            canvas.clipRect(bounds);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0);
            int i = 0;
            // A line every gridWidth photo pixels from the content's left edge, the colours
            // alternating line by line.
            for (float x = bounds.left; x <= bounds.right; x += gridWidth * s, i++) {
                paint.setColor(gridColors[i & 1]);
                canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);
            }
            i = 0;
            for (float y = bounds.top; y <= bounds.bottom; y += gridHeight * s, i++) {
                paint.setColor(gridColors[i & 1]);
                canvas.drawLine(bounds.left, y, bounds.right, y, paint);
            }
            canvas.restore();
        }
    }

    private void drawCropFrame(Canvas canvas, Matrix m) {
        RectF r = new RectF(cropRect);
        m.mapRect(r);
        int[] size = getContentSize();
        RectF all = new RectF(0, 0, size[0], size[1]);
        m.mapRect(all);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // Four rectangles darken all outside the crop: full-width bands above and below, then the
        // sides between them.
        canvas.drawRect(all.left, all.top, all.right, r.top, paint);
        canvas.drawRect(all.left, r.bottom, all.right, all.bottom, paint);
        canvas.drawRect(all.left, r.top, r.left, r.bottom, paint);
        canvas.drawRect(r.right, r.top, all.right, r.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
        canvas.drawRect(r, paint);
        paint.setStrokeWidth(0);
        // A guide containing "center" draws the centre lines; anything else draws thirds.
        if (cropAlignGuide.contains("center")) {
            canvas.drawLine(r.centerX(), r.top, r.centerX(), r.bottom, paint);
            canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), paint);
        } else {
            for (int i = 1; i < 3; i++) {
                float x = r.left + r.width() * i / 3f;
                float y = r.top + r.height() * i / 3f;
                canvas.drawLine(x, r.top, x, r.bottom, paint);
                canvas.drawLine(r.left, y, r.right, y, paint);
            }
        }
        // Corner squares 12 dp across.
        float h = 6 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(r.left - h, r.top - h, r.left + h, r.top + h, paint);
        canvas.drawRect(r.right - h, r.top - h, r.right + h, r.top + h, paint);
        canvas.drawRect(r.left - h, r.bottom - h, r.left + h, r.bottom + h, paint);
        canvas.drawRect(r.right - h, r.bottom - h, r.right + h, r.bottom + h, paint);
    }

    // Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a photo touches are not consumed.
        if (bitmap == null) {
            return false;
        }
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        Matrix inverse = new Matrix();
        // The touch in content pixels, through the inverse of the drawing matrix.
        getContentMatrix().invert(inverse);
        float[] pt = {x, y};
        inverse.mapPoints(pt);
        // The magnifier samples the brush copy when there is one, so it shows painted pixels.
        updateMagnifier(action, previewBitmap != null ? previewBitmap : bitmap, pt[0], pt[1], getCurrentScale());
        // The filter layer gets the touch first unless the colour picker is on; when it takes the
        // touch the view does nothing more.
        if (isAnyToolButHome() && !pickerActive
                && filterLayer.onTouchEvent(event, getContentMatrix(), getCurrentScale())) {
            return true;
        }
        // Every touch the layer did not take also reaches the pinch detector.
        scaleDetector.onTouchEvent(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointer = event.getPointerId(0);
                lastTouch.set(x, y);
                if (pickerActive) {
                    pickColorAt(pt[0], pt[1]);
                    return true;
                }
                if (isToolRunning("Crop")) {
                    // Which crop handle the finger landed on, in view pixels.
                    cropDragHandle = findCropHandle(x, y);
                }
                if (isBrushTool()) {
                    beginStroke(pt[0], pt[1]);
                }
                if (toolName != null) {
                    // Event 22 tells a running tool where the finger landed, in whole content
                    // pixels.
                    dispatch(22, 0, 0, new int[]{(int) pt[0], (int) pt[1]});
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A second finger ends the brush stroke and stops panning, while the detector
                // above handles the pinch.
                if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
                    // A second finger zooms; it ends a brush stroke.
                    endStroke();
                    lastTouch.set(x, y);
                    return true;
                }
                if (isBrushTool()) {
                    continueStroke(pt[0], pt[1]);
                    lastTouch.set(x, y);
                    return true;
                }
                float dx = x - lastTouch.x;
                float dy = y - lastTouch.y;
                lastTouch.set(x, y);
                if (isToolRunning("Crop") && cropDragHandle >= 0) {
                    // Finger movement turned into photo pixels and slowed by the scale-down
                    // factor; 30 px at scale 0.5 with factor 3 moves 20 photo pixels.
                    float s = getCurrentScale() * cropTouchScaleDown;
                    dragCrop(cropDragHandle, dx / s, dy / s);
                } else if (zoomEnabled) {
                    // Dragging anywhere else pans, in view pixels.
                    panX += dx;
                    panY += dy;
                    clampPan();
                    postInvalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After a crop drag the final values are sent once more.
                if (cropDragHandle >= 0) {
                    cropDragHandle = -1;
                    notifyToolChanged();
                }
                endStroke();
                activePointer = -1;
                return true;
            default:
                return true;
        }
    }

    /**
     * From a touch down to its lift the magnifier shows the part of source around the photo pixel
     * x, y, at the size the settings give, when they list the running tool.
     */
    public void updateMagnifier(int action, Bitmap source, float x, float y, float scale) {
        // Each touch down gives the magnifier a new pixel source and a size from the settings,
        // visible only for tools they list; every event then moves the sample point.
        if (action == MotionEvent.ACTION_DOWN) {
            BitmapHolder holder = new BitmapHolder(getContext());
            holder.setBitmap(source);
            magnifier.setPixelSource(holder, true);
            magnifier.setSize(AppSettings.getMagnifierSize(), toolName != null && AppSettings.isInMagnifierList(toolName));
            magnifier.setVisible(null);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            magnifier.hideNow();
        }
        magnifier.updateSample(x, y, scale, scale);
    }

    private void pickColorAt(float x, float y) {
        Bitmap b = bitmap;
        int ix = (int) x;
        int iy = (int) y;
        // Only points inside the photo pick, and the photo is sampled rather than the preview; the
        // colour goes out as argInt of event 21.
        if (b != null && ix >= 0 && iy >= 0 && ix < b.getWidth() && iy < b.getHeight()) {
            int color = b.getPixel(ix, iy);
            dispatch(21, color, 0, null);
            if (pickerOnce) {
                pickerActive = false;
            }
        }
    }

    /**
     * 0..3 the corners (left-top, right-top, left-bottom, right-bottom), 4 inside, -1 none.
     */
    private int findCropHandle(float vx, float vy) {
        RectF r = new RectF(cropRect);
        getContentMatrix().mapRect(r);
        // Within 24 dp of a corner takes that corner; corners are tested in order, so on a tiny
        // rectangle the first match wins.
        float slop = 24 * getResources().getDisplayMetrics().density;
        float[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.left, r.bottom}, {r.right, r.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(vx - corners[i][0]) <= slop && Math.abs(vy - corners[i][1]) <= slop) {
                return i;
            }
        }
        return r.contains(vx, vy) ? 4 : -1;
    }

    private final RectF dragRect = new RectF();

    private void dragCrop(int handle, float dx, float dy) {
        if (bitmap == null) {
            return;
        }
        dragRect.set(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        if (handle == 4 || cropSizeLock) {
            dragRect.offset(dx, dy);
            // Moving, either from inside or with the size locked: the rectangle keeps its size and
            // is pushed back inside the photo.
            float ox = Math.max(-dragRect.left, Math.min(bw - dragRect.right, 0));
            float oy = Math.max(-dragRect.top, Math.min(bh - dragRect.bottom, 0));
            dragRect.offset(ox, oy);
        } else {
            boolean left = handle == 0 || handle == 2;
            boolean top = handle == 0 || handle == 1;
            // Edges follow the finger, staying inside the photo and at least 1 px from the
            // opposite edge.
            if (left) dragRect.left = Math.max(0, Math.min(dragRect.right - 1, dragRect.left + dx));
            else dragRect.right = Math.min(bw, Math.max(dragRect.left + 1, dragRect.right + dx));
            if (top) dragRect.top = Math.max(0, Math.min(dragRect.bottom - 1, dragRect.top + dy));
            else dragRect.bottom = Math.min(bh, Math.max(dragRect.top + 1, dragRect.bottom + dy));
            if (cropRatioLock && cropRatioA > 0 && cropRatioB > 0) {
                float ratio = cropRatioA / cropRatioB;
                // With a locked ratio the height follows the width from the fixed edge; width 300
                // at 3:2 gives height 200.
                float h = dragRect.width() / ratio;
                if (top) dragRect.top = dragRect.bottom - h;
                else dragRect.bottom = dragRect.top + h;
                // If that passes the photo's edge, the height stops at the edge and the width
                // follows instead.
                if (dragRect.top < 0 || dragRect.bottom > bh) {
                    h = top ? dragRect.bottom : bh - dragRect.top;
                    if (top) dragRect.top = 0;
                    else dragRect.bottom = bh;
                    float w = h * ratio;
                    if (left) dragRect.left = dragRect.right - w;
                    else dragRect.right = dragRect.left + w;
                }
            }
        }
        // Rounded to whole pixels and clamped again; CropChanged goes out on every move.
        cropRect.set(Math.round(dragRect.left), Math.round(dragRect.top),
                Math.round(dragRect.right), Math.round(dragRect.bottom));
        clampCropRect();
        dispatch(19, isCropActive() ? 1 : 0, 0, new Rect(cropRect));
        postInvalidate();
    }

    /**
     * Redraws the part of the photo (photo coordinates) around an object.
     */
    public void invalidateImageRect(float left, float top, float right, float bottom) {
        // Offset by the overlay origin and widened to whole pixels: floor of the start, ceiling of
        // the end.
        postInvalidate((int) Math.floor(left + overlayOriginX), (int) Math.floor(top + overlayOriginY),
                (int) Math.ceil(right + overlayOriginX), (int) Math.ceil(bottom + overlayOriginY));
    }

    /**
     * The origin, in view pixels, of the graph that an overlay controller draws: the coordinates
     * it invalidates are relative to it.
     */
    public void moveTo(float x, float y) {
        overlayOriginX = x;
        overlayOriginY = y;
    }

    /**
     * An object on the photo changed (ObjectChanged, 17).
     */
    public void notifyObjectChanged() {
        // Event 17 goes to the running tool's listeners.
        dispatch(17, 0, 0, null);
    }
}
