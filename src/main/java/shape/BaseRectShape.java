/*
 * Gives the rectangle-bounded shapes chains of overridable hooks for building paths, saving and
 * restoring state, copying, and fitting a resize to a ratio. ShapeObject calls the first name in
 * each chain; each method passes the call on unchanged until the last one returns to ShapeObject's
 * own method, or to an empty or throwing default. Overriding any link therefore replaces
 * everything after it in that chain. When a drag ends after a resize, onInteractionEnd reports the
 * new size through onSizeChanged.
 */
package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Base of the shapes drawn into their whole bounds (rectangle, star, triangle, semicircle,
 * concave hexagon, text shape). Its subclasses were written against several names of the same
 * hooks; each name here hands on to the next one, so a subclass overrides whichever name it uses
 * and the chain ends in the ShapeObject hook.
 */
public abstract class BaseRectShape extends ShapeObject {

    public BaseRectShape(Context context) {
        super(context);
    }

    // The outline used for icons: buildFillPath, addPath, buildDefaultPath, buildReferencePath,
    // then ShapeObject's buildShape.
    @Override
    protected void buildFillPath(Path path, RectF bounds) {
        addPath(path, bounds);
    }

    protected void addPath(Path path, RectF bounds) {
        buildDefaultPath(path, bounds);
    }

    protected void buildDefaultPath(Path path, RectF bounds) {
        buildReferencePath(path, bounds);
    }

    protected void buildReferencePath(Path path, RectF bounds) {
        buildShape(path, bounds);
    }

    // The drawn path: buildPath, addRoundedPath, buildCurrentPath, buildTextPath.
    @Override
    protected void buildPath(Path path, RectF bounds) {
        addRoundedPath(path, bounds);
    }

    protected void addRoundedPath(Path path, RectF bounds) {
        buildCurrentPath(path, bounds);
    }

    protected void buildCurrentPath(Path path, RectF bounds) {
        buildTextPath(path, bounds);
    }

    /**
     * By default the drawn path stays as it was passed in: a subclass that overrides none of this
     * chain draws nothing.
     */
    protected void buildTextPath(Path path, RectF bounds) {
    }

    // Reading the saved state: loadState, readAttributes, loadAttributes, readProperties.
    @Override
    protected void loadState(SettingsStore store) {
        readAttributes(store);
    }

    protected void readAttributes(SettingsStore store) {
        loadAttributes(store);
    }

    protected void loadAttributes(SettingsStore store) {
        readProperties(store);
    }

    protected void readProperties(SettingsStore store) {
        // Ends the read chain in ShapeObject, so a subclass override that skips its own super call
        // also skips the base state.
        super.loadState(store);
    }

    // Writing it: saveState, writeAttributes, writeProperties.
    @Override
    protected void saveState(SettingsStore store) {
        writeAttributes(store);
    }

    protected void writeAttributes(SettingsStore store) {
        writeProperties(store);
    }

    protected void writeProperties(SettingsStore store) {
        super.saveState(store);
    }

    // Comparing with a saved state (true when it differs): ShapeObject's isPropertiesChanged,
    // differsFrom, isDifferentFrom, hasChanged.
    @Override
    protected boolean isPropertiesChanged(SettingsStore store) {
        return differsFrom(store);
    }

    protected boolean differsFrom(SettingsStore store) {
        return isDifferentFrom(store);
    }

    protected boolean isDifferentFrom(SettingsStore store) {
        return hasChanged(store);
    }

    protected boolean hasChanged(SettingsStore store) {
        // True means the saved state differs; the chain only forwards the result of ShapeObject.
        return super.isPropertiesChanged(store);
    }

    // Copies: createCopy, createInstance, createView.
    @Override
    public SelectableItem createCopy(Context context) {
        return createInstance(context);
    }

    public SelectableItem createInstance(Context context) {
        return createView(context);
    }

    public SelectableItem createView(Context context) {
        // A subclass that overrides no link of the copy chain gets this exception, with its shape
        // type as the message.
        throw new UnsupportedOperationException(getShapeType());
    }

    // Fitting a resize to the locked ratio: applyAspect, computeLayout, layoutKeepingRatio.
    @Override
    protected void applyAspect(RectF area, RectF rect, int direction) {
        computeLayout(area, rect, direction);
    }

    protected void computeLayout(RectF area, RectF rect, int direction) {
        super.applyAspect(area, rect, direction);
    }

    /**
     * Not part of the applyAspect chain; it fits to the explicit aspectW by aspectH ratio through
     * fitAspect directly.
     */
    protected void layoutKeepingRatio(RectF area, RectF rect, int direction, float aspectW, float aspectH) {
        fitAspect(area, rect, direction, aspectW, aspectH);
    }

    @Override
    public float getAspectFitted(float scaledVal, float value, boolean inversion) {
        return computeDimension(scaledVal, value, inversion);
    }

    public float computeDimension(float fixed, float calcSize, boolean calcIsWidth) {
        // The argument order follows ShapeObject's getAspectFitted; only the names differ.
        return super.getAspectFitted(fixed, calcSize, calcIsWidth);
    }

    @Override
    public void onLoad() {
        onLoaded();
    }

    public void onLoaded() {
        super.onLoad();
    }

    @Override
    protected void onInteractionEnd(boolean hasResized) {
        super.onInteractionEnd(hasResized);
        if (hasResized) {
            // Reports the new absolute size truncated to whole pixels; the old size is always
            // passed as 0, 0.
            onSizeChanged((int) getAbsWidth(), (int) getAbsHeight(), 0, 0);
        }
    }

    /**
     * Empty by default; the hook runs only after a resize.
     */
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
    }

    /**
     * Defaults that subclasses override: no text editing, no path, no corner radius, no default
     * size and no inversion.
     */
    public boolean allowsTextEdit() {
        return false;
    }

    protected boolean usesPath() {
        return false;
    }

    public float getCornerRadius() {
        return 0;
    }

    public float getDefaultSize() {
        return 0;
    }

    protected boolean shouldInvert() {
        return false;
    }
}
