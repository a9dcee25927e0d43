/*
 * Holds the state and default behaviour shared by every editor filter. The editor drives a filter
 * in a fixed order: it sizes it to the photo, resets it, passes data in through objects and touch
 * points, then calls prepare and apply. Subclasses declare their parameters in the constructor and
 * override only the hooks they need. Every default here describes a filter with no extras: no
 * flags, overlay, actions or preview. Parameters and objects persist until reset or replaced,
 * while the touch point is handed out only once.
 */
package filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.exception.LException;
import shape.SelectableItem;

/**
 * An image filter of the editor: a name, a label, a list of parameters and apply, which renders
 * src into dst. The editor sizes it to the photo, resets it, may hand it a touch point or an
 * overlay, and calls apply for the preview and for the result.
 *
 * getFlags tells the editor how to show the filter:
 * 0x1 the apply button follows canApply; 0x4 apply is enabled once a brush/shape count is above
 * 0; 0x10 the list shows the filter as checked; 0x40 no preset button; 0x100 the filter refines
 * with the brush / keeps the photo size; 0x200 the view zoom is reset when it is chosen; 0x400
 * batch needs no preset; 0x800 the filter is offered for objects; 0x1000 the filter is offered in
 * batch.
 */
public abstract class BaseFilter {
    private final Context context;
    private final String name;
    private final String label;
    /**
     * Kept in the order of addParameter; getParameter(i) indexes into this list, so subclasses
     * read their values by that position.
     */
    private final ArrayList<FilterParam> parameters = new ArrayList<>();
    /**
     * A side channel between editor and filter; keys are free strings, and null values are never
     * stored.
     */
    private final HashMap<String, Object> objects = new HashMap<>();
    private String groupKey = null;
    /**
     * Stays 0 until setBitmapSize is first called.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * A private copy of the last touched point, or null once it has been read or reset.
     */
    private int[] touchPoint = null;
    private boolean previewMode = false;

    /**
     * No parameters are given here; subclasses add them after super().
     */
    public BaseFilter(Context context, String name, String label) {
        this.context = context;
        this.name = name;
        this.label = label;
    }

    public Context getContext() {
        return context;
    }

    /** The fixed name, used as key in presets, history and saved state. */
    public String getName() {
        return name;
    }

    /** The text shown to the user. */
    public String getLabel() {
        return label;
    }

    /**
     * The default 0 sets none of the bits listed above.
     */
    public int getFlags() {
        return 0;
    }

    public boolean isHidden() {
        return false;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    /** A text about the filter (a hint for the preview), or null. */
    public String getDescription() {
        return null;
    }

    /** A hint shown when the filter is chosen (e.g. "touch the image"), or null. */
    public String getMessage() {
        return null;
    }

    // ------------------------------------------------------------------------------------
    // parameters

    public void addParameter(FilterParam param) {
        // There is no duplicate check; a parameter added twice appears at two indexes.
        parameters.add(param);
    }

    public FilterParam getParameter(int index) {
        // Indexes follow the order parameters were added; an index out of range throws
        // IndexOutOfBoundsException.
        return parameters.get(index);
    }

    public int getParameterCount() {
        return parameters.size();
    }

    public List<FilterParam> getParameters() {
        // This is the live list, not a copy: changes made through it change the filter.
        return parameters;
    }

    /**
     * Values that are no parameters: the editor hands over data (e.g. "colorMap", "textMap",
     * "color") and some filters leave results (e.g. "histogram"). null removes the entry.
     */
    public void setObject(String key, Object value) {
        // Removing instead of storing null leaves getObject returning null for both a missing key
        // and a cleared one.
        if (value == null) {
            objects.remove(key);
        } else {
            objects.put(key, value);
        }
    }

    public Object getObject(String key) {
        return objects.get(key);
    }

    /**
     * Whether the filter changes the image with its current values (the editor enables Apply by
     * it). A filter changes it unless it says otherwise: filters that can leave the image as it is
     * (the "none" entry, corrections at zero, an empty colour map) tell when.
     */
    public boolean hasAdjustments() {
        return true;
    }

    /** Whether the result can be applied now (flag 0x1). */
    public boolean canApply() {
        return true;
    }

    // ------------------------------------------------------------------------------------
    // life cycle

    /** A paint for drawing bitmaps: anti-aliased, bitmap filtering, no dither. */
    protected Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // Dither is off and bitmap filtering on: scaled bitmaps are smoothed and their colours are
        // not altered by dithering.
        return paint;
    }

    /** The size of the photo the filter works on. */
    public void setBitmapSize(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
        // The fields are set first, so syncToSize also sees the new size through the getters.
        syncToSize(width, height);
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    /**
     * The photo changed its size (e.g. after undo); returns the flags of what the editor has to
     * refresh (see syncFromOverlay).
     */
    public int onBitmapSizeChanged(int width, int height) {
        // The sizes are compared before setBitmapSize overwrites them: a filter at 800x600 told
        // 600x800 returns 2 (render again), while told 800x600 again it returns 0.
        boolean changed = width != bitmapWidth || height != bitmapHeight;
        setBitmapSize(width, height);
        return changed ? 2 : 0;
    }

    /** Lets a filter fit its parameters to the photo size. */
    protected void syncToSize(int width, int height) {
    }

    /** Sets every parameter to its default and clears the state of the filter. */
    public void reset() {
        // Each parameter returns to its default; the touch point is dropped before onReset, so
        // subclasses clearing their own copies find no point pending.
        for (FilterParam p : parameters) {
            p.reset();
        }
        touchPoint = null;
        onReset();
    }

    /** Clears what the filter keeps between runs (loaded images, undo lists, ...). */
    protected void onReset() {
    }

    /** Frees what the filter holds; it can be used again afterwards. */
    public void release() {
        // Unlike reset, this keeps parameter values.
        onReset();
    }

    /** Called before apply with the current parameters. */
    public void prepare() throws LException {
    }

    /**
     * Renders src into dst, which has the same size. thumbnail is set for the small pictures of
     * the filter list, which show the filter with fixed example values. Returns the part of dst
     * that holds the result, or null for all of it.
     */
    public abstract Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) throws LException;

    /** Whether the editor renders a quick, smaller preview first. */
    public boolean supportsPreview() {
        // The default false means the full render is the only one.
        return false;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    // ------------------------------------------------------------------------------------
    // touch point and overlay

    /** Whether the filter takes a point the user touches on the photo. */
    public boolean usesTouchPoint() {
        // A filter that returns true reads the point with getTouchPoint inside apply.
        return false;
    }

    /** The point touched on the photo, in photo pixels {x, y}. */
    public void setTouchPoint(int[] point) {
        // Only the first two entries are copied, so the array needs at least two, and later
        // changes to the caller's array don't reach the filter.
        touchPoint = point != null ? new int[]{point[0], point[1]} : null;
    }

    /** Returns the point touched since the last call and forgets it; null if there is none. */
    protected int[] getTouchPoint() {
        // One-shot: a second call returns null until setTouchPoint runs again, so a subclass that
        // needs the point on later renders must keep it itself.
        int[] p = touchPoint;
        touchPoint = null;
        return p;
    }

    /** An object the editor shows over the photo to set the filter (a guide, a handle), or null. */
    public SelectableItem createOverlay(Context context) {
        return null;
    }

    /**
     * The user moved the overlay; takes its state over into the parameters. Returns the flags
     * of what to refresh: 1 the action bar, 2 render again (4: as a quick preview), 8 redraw the
     * preview, 16/32 show/hide the overlay, 64 the flags of the filter changed.
     */
    public int syncFromOverlay(int width, int height) {
        // The default reports nothing to refresh.
        return 0;
    }

    // ------------------------------------------------------------------------------------
    // defaults of the shape and brush selection the filter is applied through (FilterShapeBar)

    /** The hardness of the shape selection's edge, 0..100. */
    public int getHardness() {
        return 100;
    }

    /** The brush size in view pixels. */
    public int getBrushSize() {
        return 40;
    }

    public int getBrushHardness() {
        return 100;
    }

    public int getLassoHardness() {
        return 100;
    }

    // ------------------------------------------------------------------------------------
    // actions (buttons the editor shows for the filter, e.g. undo, redo)

    public int getActionCount() {
        return 0;
    }

    public int getActionIcon(int action) {
        return 0;
    }

    public String getActionLabel(Context context, int action) {
        return "";
    }

    public boolean isActionAvailable(int action) {
        return false;
    }

    public boolean isToggleOn(int action) {
        return false;
    }

    /** Runs an action; returns the flags of what to refresh (see syncFromOverlay). */
    public int performAction(int action) {
        return 0;
    }

    @Override
    public String toString() {
        // Returns the name, not the label, so a printed filter shows its fixed key.
        return name;
    }
}
