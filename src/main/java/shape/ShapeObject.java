/*
 * Base for drawable shapes: a subclass supplies the outline through buildPath, and the base sizes
 * it in its layout box, draws shadow, fill and stroke with one shared Paint, and saves, loads,
 * compares and copies the style values under string keys. The Path, Matrix and RectF fields are
 * scratch objects reused by every path-building call, so each call overwrites the bounds and paths
 * that an earlier call left. The blur mask filters for fill and stroke are built in drawContent
 * only when their dirty flags are set, either by the hardness, fill and thickness setters or by
 * loadState.
 */
package shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import app.ui.drawable.PathIconDrawable;
import util.ResourceUtils;

public abstract class ShapeObject extends SelectableItem {

    /**
     * Scratch objects shared by drawContent, getChildren, createIcon and buildTransformedPath, and
     * each of these resets or overwrites them before use.
     */
    private final Path shapePath = new Path();
    private final Path strokePath = new Path();
    private final Matrix matrix = new Matrix();
    private final RectF bounds = new RectF();
    private final Path shadowPath = new Path();
    /**
     * Fraction of the layout box that the shape takes in onLayout. With 0.6, a box 1000 px wide
     * leaves 600 px before the aspect clamp is applied.
     */
    private float scale = 0.6F;
    private boolean filled = true;
    /**
     * These are fixed objects. The setters copy into them with set, and the getters hand out these
     * same instances.
     */
    private final BackgroundFill fillGradient = new BackgroundFill(-1, -1);
    private final BackgroundFill strokeGradient = new BackgroundFill(-1, -1);
    private int hardness = 100;
    private int strokeHardness = 100;
    /**
     * 0 means no stroke: drawContent then skips the stroke pass and the stroke part of the shadow.
     */
    private int strokeThickness = 0;
    private int strokeCap = 1;
    private String strokePattern = null;
    private int strokePatternInterval = 100;
    private int lineThickness = 0;
    private String linePattern = null;
    private int linePatternInterval = 100;
    private boolean lineCap = true;
    private boolean initialized = true;
    /**
     * Cached blur masks, rebuilt in drawContent only when the matching dirty flag is set.
     */
    private MaskFilter fillMaskFilter = null;
    private boolean fillMaskDirty = false;
    private MaskFilter strokeMaskFilter = null;
    private boolean strokeMaskDirty = false;
    /**
     * One Paint is shared by the shadow, fill and stroke passes. Each pass resets colour, mask
     * filter, shader and path effect after drawing, so the next pass starts from white with none
     * of them set.
     */
    private final Paint paint;
    private final DashEffectHolder dashEffect = new DashEffectHolder();
    private final ShadowEffect shadowEffect = new ShadowEffect("LGraphicShapeObject.Shadow");

    public ShapeObject(Context context) {
        super(context);
        // Starts white with FILL style, round caps and joins, and width 0; drawContent changes the
        // style and width for each pass.
        Paint shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        shapePaint.setDither(false);
        shapePaint.setFilterBitmap(true);
        shapePaint.setColor(-1);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setStrokeJoin(Paint.Join.ROUND);
        shapePaint.setStrokeWidth(0.0F);
        shapePaint.setStrokeMiter(8.0F);
        paint = shapePaint;
    }

    // Builds the path relative to the bounds' top left, mirrored by the flip flags.
    private Path buildDrawPath(Path path, boolean forStroke) {
        int scaleX;
        int scaleY;
        path.reset();
        // Refreshes the shared bounds, which drawContent then also uses to size the shader and the
        // shadow.
        getSortedBounds(this.bounds);
        if (forStroke) {
            buildStrokePath(path, this.bounds);
        } else {
            buildPath(path, this.bounds);
        }
        this.matrix.reset();
        // Flips mirror the path around the bounds' centre only when rotation is enabled; otherwise
        // the flip flags are ignored here.
        if (isRotateEnabled()) {
            if (isFlippedX()) {
                scaleX = -1;
            } else {
                scaleX = 1;
            }
            if (isFlippedY()) {
                scaleY = -1;
            } else {
                scaleY = 1;
            }
            if (scaleX != 1 || scaleY != 1) {
                this.matrix.postScale(scaleX, scaleY, this.bounds.centerX(), this.bounds.centerY());
            }
        }
        // The translation is applied after the mirror, so the mirror centre is in the original
        // coordinates. Bounds starting at 50,80 end with their top left at 0,0.
        this.matrix.postTranslate(-this.bounds.left, -this.bounds.top);
        path.transform(this.matrix, null);
        return path;
    }

    public final int getHardness() {
        return this.hardness;
    }

    /**
     * Builds a 20 dp square icon from the fill path, inset by 1 dp. When the shape has an aspect
     * ratio, the box is narrowed to it. This overwrites the shared bounds.
     */
    public Drawable createIcon(Context context) {
        int inset = ResourceUtils.dpToPx(context, 1);
        int size = ResourceUtils.dpToPx(context, 20);
        Path path = new Path();
        this.bounds.set(inset, inset, size - inset, size - inset);
        float aspectRatio = getTextOffset();
        // With a 54 px inner box and ratio 2, 2*54 is not less than 54, so the box keeps its width
        // of 54 and its height becomes 27, starting (54-27)/2 = 13.5 px lower.
        if (aspectRatio > 0.0f) {
            if (aspectRatio * this.bounds.height() < this.bounds.width()) {
                float height = this.bounds.height() * aspectRatio;
                float width = (this.bounds.width() - height) / 2.0f;
                this.bounds.left += width;
                this.bounds.right = this.bounds.left + height;
            } else {
                float width = this.bounds.width() / aspectRatio;
                float height = (this.bounds.height() - width) / 2.0f;
                this.bounds.top += height;
                this.bounds.bottom = this.bounds.top + width;
            }
        }
        buildFillPath(path, this.bounds);
        PathIconDrawable pathDrawable = new PathIconDrawable(size, size);
        pathDrawable.addStrokeDp(context, path);
        return pathDrawable;
    }

    public final boolean isLineCap() {
        return this.lineCap;
    }

    public final String getLinePattern() {
        String str = this.linePattern;
        return str == null ? "" : str;
    }

    @Override
    public void scaleBounds(float scale) {
        super.scaleBounds(scale);
        int lineThickness = getLineThickness();
        // Thicknesses scale with the bounds, but any positive value stays at least 1: thickness 3
        // at scale 0.1 rounds to 0 and becomes 1. A zero thickness stays zero.
        if (lineThickness > 0) {
            setLineThickness(Math.max(Math.round(lineThickness * scale), 1));
        }
        int strokeThickness = getStrokeThickness();
        if (strokeThickness > 0) {
            setStrokeThickness(Math.max(Math.round(strokeThickness * scale), 1));
        }
    }

    public final int getLinePatternInterval() {
        return this.linePatternInterval;
    }

    public final int getLineThickness() {
        // When pinned, the thickness follows the size instead of the field: 200 by 100 gives
        // 200/20 = 10, and any size under 20 px gives 1. setLineThickness is ignored in this
        // state.
        if (isPinned()) {
            return (int) Math.max(Math.max(getAbsWidth(), getAbsHeight()) / 20.0f, 1.0f);
        }
        return this.lineThickness;
    }

    public final int getStrokeCap() {
        return this.strokeCap;
    }

    public final BackgroundFill getStrokeGradient() {
        return this.strokeGradient;
    }

    public final int getStrokeHardness() {
        return this.strokeHardness;
    }

    public final String getStrokePattern() {
        String str = this.strokePattern;
        return str == null ? "" : str;
    }

    public final int getStrokePatternInterval() {
        return this.strokePatternInterval;
    }

    public final int getStrokeThickness() {
        return this.strokeThickness;
    }

    // The type name stands under three names in the subclasses; each defaults to the next, so
    // overriding any one of them names the type for all three.
    public String getShapeType() {
        return getShapeName();
    }

    public String getShapeName() {
        return getTypeName();
    }

    public String getTypeName() {
        return getShapeType();
    }

    /** Width over height that the shape keeps; 0 or less when it keeps none. */
    public float getAspectRatio() {
        return 0;
    }

    @Override
    public float getTextOffset() {
        return getAspectRatio();
    }

    public final DashEffectHolder getDashEffectHolder() {
        return this.dashEffect;
    }

    public final void setSettings(ShapeSettings settings) {
        setAnimationSettings(settings);
    }

    public boolean keepsAspectRatio() {
        return isKeepAspectRatio();
    }

    /**
     * false: the shape is not laid out yet (it took another shape's place and type), so the
     * layers lay it out anew when it goes in.
     */
    public final void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    /** Takes the values last used for this type of shape. */
    public void initialize() {
        onAttach();
    }

    public void onAttach() {
        loadSettings();
    }

    /**
     * Saves after the base release, so this shape's values become the ones the next shape of the
     * type loads in initialize.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        saveSettings();
    }

    public void loadSettings() {
        loadRound();
    }

    /**
     * Empty hook for subclasses, reached through initialize, onAttach and loadSettings.
     */
    protected void loadRound() {
    }

    /** Keeps the values of this type of shape for the next one made. */
    public void saveSettings() {
        saveExtra();
    }

    /**
     * Empty hook for subclasses, reached through onRelease and saveSettings.
     */
    protected void saveExtra() {
    }

    /**
     * When this returns true and a stroke is set, drawContent strokes the path from
     * buildStrokePath instead of the fill path.
     */
    protected boolean supportsInnerStroke() {
        return false;
    }

    public boolean isClosedShape() {
        return false;
    }

    /**
     * Returns true when the types differ or when any of the other shape's saved values differs
     * from this one's; differsFromState reports the difference.
     */
    public final boolean differsFrom(ShapeObject shapeObject) {
        if (!shapeObject.getShapeType().equals(getShapeType())) {
            return true;
        }
        // Only the other shape writes its values into a fresh store, so the comparison is this
        // shape's fields against that store.
        SettingsStore settingsStore = new SettingsStore();
        shapeObject.saveState(settingsStore);
        return differsFromState(settingsStore);
    }

    public boolean isOpenPath() {
        return false;
    }

    /** Whether the shape has lines, whose style can be chosen. */
    public boolean hasColors() {
        // Both hooks return false here, so a subclass has no line settings unless it overrides one
        // of them.
        return hasLinePath() || isOpenPath();
    }

    protected boolean hasLinePath() {
        return false;
    }

    /**
     * Defaults to buildShape, which defaults to buildPath, so a subclass that overrides only
     * buildPath gets the same outline in icons, fills and strokes.
     */
    protected void buildFillPath(Path path, RectF oval) {
        buildShape(path, oval);
    }

    /** The outline shown in icons; the drawn path unless a shape has its own. */
    protected void buildShape(Path path, RectF oval) {
        buildPath(path, oval);
    }

    protected abstract void buildPath(Path path, RectF oval);

    protected void buildStrokePath(Path path, RectF oval) {
        buildPath(path, oval);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public final void setFillGradient(BackgroundFill gradient) {
        this.fillGradient.set(gradient);
    }

    /**
     * Returns the state after the call; only a real change marks the fill mask for rebuild.
     */
    public final boolean setFilled(boolean filled) {
        if (this.filled != filled) {
            this.filled = filled;
            this.fillMaskDirty = true;
        }
        return this.filled;
    }

    public final void setHardness(int hardness) {
        // The check compares the raw value before clamping, so passing 150 when the hardness is
        // 100 still marks the mask dirty while the value stays 100.
        if (this.hardness != hardness) {
            this.hardness = Math.min(Math.max(0, hardness), 100);
            this.fillMaskDirty = true;
        }
    }

    public final void setLineCap(boolean lineCap) {
        this.lineCap = lineCap;
    }

    /**
     * Draws three passes on one saved canvas: shadow, then fill, then stroke. All three use the
     * same paint once alpha, blend mode and cap are set. Paths are relative to the bounds' top
     * left. flip skips the shadow and leaves the blur masks off the fill and stroke.
     */
    @Override
    protected void drawContent(Canvas canvas, boolean preview, boolean flip, int flags, float alphaScale) {
        Path path;
        getSortedBounds(this.bounds);
        Path fillPath = this.buildDrawPath(this.shapePath, false);
        // A separate stroke path is built only for inner-stroke shapes that have a stroke;
        // otherwise the stroke follows the fill outline.
        if (this.strokeThickness > 0 && this.supportsInnerStroke()) {
            path = this.buildDrawPath(this.strokePath, true);
        } else {
            path = fillPath;
        }
        canvas.save();
        int effectiveAlpha = this.getEffectiveAlpha(flags, alphaScale);
        this.paint.setAlpha(effectiveAlpha);
        BlendModes.applyTo(this.getBlendModeFor(flags), this.paint);
        ShapeStyles.applyStrokeStyle(this.paint, this.strokeCap);
        if (this.hasLinePath()) {
            PaintCompat.applyButtCapWorkaround(this.paint);
        }
        // The shadow is drawn only when something casts it, either a fill or a stroke.
        if (!flip && this.hasOuterShadow() && (this.filled || this.strokeThickness > 0)) {
            float offsetY;
            float blurRadius;
            float offsetX;
            // For ShapeObjectModel the shadow is sized from getShapeSize. Size 200 at distance 50
            // gives 0.5*200*50/100 = 50 px, and blur 30 gives max(200*0.1*30/100, 1) = 6 px.
            if (this instanceof ShapeObjectModel) {
                float shapeSize = ((ShapeObjectModel) this).getShapeSize();
                float shadowDistance = 0.5F * shapeSize * this.getShadowDistance() / 100.0F;
                float shadowAngleRadiansRaw = this.getShadowAngleRadiansRaw();
                offsetX = (float) (shadowDistance * Math.cos(shadowAngleRadiansRaw));
                offsetY = (float) (shadowDistance * Math.sin(shadowAngleRadiansRaw));
                blurRadius = Math.max(shapeSize * 0.1f * this.getShadowBlur() / 100.0F, 1.0F);
                if (this.isInvertedX()) {
                    offsetX = -offsetX;
                }
                if (this.isInvertedY()) {
                    offsetY = -offsetY;
                }
            } else {
                // Other shapes size the shadow from the bounds' diagonal. A 300 by 400 box has
                // diagonal 500, so distance 50 gives 500*0.2*50/100 = 50 px. The blur uses the
                // shorter side.
                float shadowDistance2 = ((float) Math.sqrt((this.bounds.width() * this.bounds.width()) + (this.bounds.height() * this.bounds.height()))) * 0.2f * this.getShadowDistance() / 100.0F;
                float shadowAngleRadiansRaw2 = this.getShadowAngleRadiansRaw();
                offsetX = (float) (Math.cos(shadowAngleRadiansRaw2) * shadowDistance2);
                float sin = (float) (shadowDistance2 * Math.sin(shadowAngleRadiansRaw2));
                // The offset vector is rotated by the negative of getAngle, converted from degrees
                // to radians.
                if (getAngle() != 0.0f) {
                    double angle = (float) (((-getAngle()) * 3.141592653589793d) / 180.0d);
                    float sinAngle = (float) Math.sin(angle);
                    float cosAngle = (float) Math.cos(angle);
                    float rotatedX = (offsetX * cosAngle) - (sin * sinAngle);
                    float rotatedY = (sin * cosAngle) + (offsetX * sinAngle);
                    offsetX = rotatedX;
                    sin = rotatedY;
                }
                if (this.isInvertedX()) {
                    offsetX = -offsetX;
                }
                if (this.isInvertedY()) {
                    offsetY = -sin;
                } else {
                    offsetY = sin;
                }
                blurRadius = Math.max(Math.min(this.bounds.width(), this.bounds.height()) * 0.1f * this.getShadowBlur() / 100.0F, 1.0F);
            }
            this.shadowPath.reset();
            // The shadow copies what is drawn. With both stroke and fill it is the
            // filled-and-stroked outline of the fill path. With a stroke only it is the outline of
            // the dashed stroke path. With no stroke it is the fill path itself.
            if (this.strokeThickness > 0) {
                this.paint.setStrokeWidth(this.strokeThickness);
                if (this.filled) {
                    this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    this.paint.getFillPath(fillPath, this.shadowPath);
                } else {
                    this.paint.setStyle(Paint.Style.STROKE);
                    this.dashEffect.configure(this.strokeThickness, this.strokePattern, this.strokePatternInterval);
                    this.paint.setPathEffect(this.dashEffect.getPathEffect());
                    this.paint.getFillPath(path, this.shadowPath);
                    this.paint.setPathEffect(null);
                }
            } else {
                this.shadowPath.addPath(fillPath);
            }
            // The shadow is filled with the blur mask at the offset, and the colour, mask and
            // translation are undone afterwards so the fill pass starts from white with no mask.
            this.paint.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.translate(offsetX, offsetY);
            this.paint.setMaskFilter(this.shadowEffect.createFilter(blurRadius));
            this.paint.setColor(this.getShadowColorWithAlpha(effectiveAlpha));
            canvas.drawPath(this.shadowPath, this.paint);
            this.paint.setColor(-1);
            this.paint.setMaskFilter(null);
            canvas.restore();
        }
        if (this.filled) {
            // The blur for the fill mask uses the base brush size and the fill hardness.
            if (this.fillMaskDirty) {
                this.fillMaskFilter = BrushStroke.createBlurFilterForContext(this.getContext(), BrushStroke.computeBaseSize(this.getContext()), this.hardness);
                this.fillMaskDirty = false;
            }
            this.paint.setStyle(Paint.Style.FILL);
            if (this.fillGradient.isSolid()) {
                this.paint.setColor(this.withAlpha(this.fillGradient.getColor(), effectiveAlpha));
            } else {
                // Mirror the gradient angle along with the shape
                int fillAngle = this.fillGradient.getAngle();
                // Flip X maps angle a to 360 - a, but keeps 0 at 0 instead of 360, so 90 becomes
                // 270. Flip Y maps a to 180 - a and adds 360 to results below 0, so 0 becomes 180
                // and 270 stays 270.
                if (this.isFlippedX()) {
                    int mirroredAngle = 360 - fillAngle;
                    if (mirroredAngle >= 360) {
                        fillAngle = 0 - fillAngle;
                    } else {
                        fillAngle = mirroredAngle;
                    }
                }
                if (this.isFlippedY()) {
                    int mirroredAngle = 180 - fillAngle;
                    if (mirroredAngle < 0) {
                        fillAngle = 540 - fillAngle;
                    } else {
                        fillAngle = mirroredAngle;
                    }
                }
                // With a shader set, the colour is white at the current alpha, so only the alpha
                // affects the gradient.
                this.paint.setColor(this.withAlpha(-1, effectiveAlpha));
                this.paint.setShader(this.createGradientShader(this.bounds, fillAngle, this.fillGradient));
            }
            if (!flip) {
                this.paint.setMaskFilter(this.fillMaskFilter);
            }
            canvas.drawPath(fillPath, this.paint);
            this.paint.setMaskFilter(null);
            this.paint.setShader(null);
        }
        if (this.strokeThickness > 0) {
            // The blur for the stroke mask is sized by the stroke thickness and stroke hardness,
            // not by the base brush size.
            if (this.strokeMaskDirty) {
                this.strokeMaskFilter = BrushStroke.createBlurFilterForContext(this.getContext(), this.strokeThickness, this.strokeHardness);
                this.strokeMaskDirty = false;
            }
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.strokeThickness);
            if (this.strokeGradient.isSolid()) {
                this.paint.setColor(this.withAlpha(this.strokeGradient.getColor(), effectiveAlpha));
            } else {
                int strokeAngle = this.strokeGradient.getAngle();
                // Mirrors the angle the same way as the fill gradient.
                if (this.isFlippedX()) {
                    int mirroredAngle = 360 - strokeAngle;
                    if (mirroredAngle >= 360) {
                        strokeAngle = 0 - strokeAngle;
                    } else {
                        strokeAngle = mirroredAngle;
                    }
                }
                if (this.isFlippedY()) {
                    int mirroredAngle = 180 - strokeAngle;
                    if (mirroredAngle < 0) {
                        strokeAngle = 540 - strokeAngle;
                    } else {
                        strokeAngle = mirroredAngle;
                    }
                }
                this.paint.setColor(this.withAlpha(-1, effectiveAlpha));
                this.paint.setShader(this.createGradientShader(this.bounds, strokeAngle, this.strokeGradient));
            }
            if (!flip) {
                this.paint.setMaskFilter(this.strokeMaskFilter);
            }
            // The dash pattern is configured for the stroke width on each draw and removed
            // afterwards.
            this.dashEffect.configure(this.strokeThickness, this.strokePattern, this.strokePatternInterval);
            this.paint.setPathEffect(this.dashEffect.getPathEffect());
            canvas.drawPath(path, this.paint);
            this.paint.setPathEffect(null);
            this.paint.setMaskFilter(null);
            this.paint.setShader(null);
        }
        canvas.restore();
    }

    public final void setLinePattern(String linePattern) {
        this.linePattern = linePattern;
    }

    public final void setLinePatternInterval(int linePatternInterval) {
        // Clamped to 10..200, so 5 becomes 10 and 300 becomes 200.
        this.linePatternInterval = Math.min(Math.max(linePatternInterval, 10), 200);
    }

    @Override
    protected boolean isStateModified(SettingsStore settings) {
        return isPropertiesChanged(settings);
    }

    /**
     * Each key falls back to this shape's own value, so a store that lacks a key counts as
     * unchanged for it. The key list must match saveState.
     */
    protected boolean isPropertiesChanged(SettingsStore settings) {
        return super.isStateModified(settings) || this.filled != settings.getBoolean("shapeFill", this.isFilled()) || !this.fillGradient.serialize().equals(settings.getString("shapeColor", this.fillGradient.serialize())) || !this.strokeGradient.serialize().equals(settings.getString("shapeStrokeColor", this.strokeGradient.serialize())) || this.hardness != settings.getInt("shapeHardness", this.getHardness()) || this.strokeHardness != settings.getInt("shapeStrokeHardness", this.getStrokeHardness()) || this.strokeThickness != settings.getInt("shapeStrokeThickness", this.getStrokeThickness()) || this.strokeCap != settings.getInt("shapeStrokeCap", this.getStrokeCap()) || !this.getStrokePattern().equals(settings.getString("shapeStrokePattern", this.getStrokePattern())) || this.strokePatternInterval != settings.getInt("shapeStrokePatternInterval", this.getStrokePatternInterval()) || this.lineThickness != settings.getInt("shapeLineThickness", this.getLineThickness()) || this.lineCap != settings.getBoolean("shapeLineCap", this.isLineCap()) || !this.getLinePattern().equals(settings.getString("shapeLinePattern", this.getLinePattern())) || this.linePatternInterval != settings.getInt("shapeLinePatternInterval", this.getLinePatternInterval());
    }

    public final void setLineThickness(int lineThickness) {
        // Ignored while pinned, because getLineThickness then derives the value from the size.
        if (!isPinned() && this.lineThickness != lineThickness) {
            this.lineThickness = lineThickness;
        }
    }

    public final void setStrokeCap(int strokeCap) {
        this.strokeCap = strokeCap;
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom) {
        super.onLayout(left, top, right, bottom);
        // Takes the scale fraction of the box, then cuts the longer side to the aspect ratio and
        // centres the result. A 1000 by 600 box at 0.6 gives 600 by 360; with ratio 1 the width is
        // cut to 360 and placed at (0+1000-360)/2 = 320.
        float width = (right - left) * this.scale;
        float height = (bottom - top) * this.scale;
        float textOffset = getTextOffset();
        if (textOffset > 0.0f) {
            if (width > height * textOffset) {
                width = height * textOffset;
            } else {
                height = width / textOffset;
            }
        }
        float centerX = (left + right - width) / 2.0f;
        float centerY = (top + bottom - height) / 2.0f;
        setBoundsRounded(centerX, centerY, centerX + width, centerY + height);
    }

    public final void setStrokeGradient(BackgroundFill gradient) {
        this.strokeGradient.set(gradient);
    }

    public final void setStrokeHardness(int strokeHardness) {
        if (this.strokeHardness != strokeHardness) {
            this.strokeHardness = Math.min(Math.max(0, strokeHardness), 100);
            this.strokeMaskDirty = true;
        }
    }

    public final void setStrokePattern(String strokePattern) {
        this.strokePattern = strokePattern;
    }

    @Override
    protected void loadState(SettingsStore settings) {
        super.loadState(settings);
        this.setFilled(settings.getBoolean("shapeFill", this.isFilled()));
        // A non-empty shapeTopColor makes fill and stroke take top and bottom colour ints.
        // Otherwise they parse the serialized shapeColor and shapeStrokeColor that saveState
        // writes.
        String string = settings.getString("shapeTopColor", "");
        if (string != null && !string.isEmpty()) {
            this.fillGradient.setColors("", settings.getInt("shapeTopColor", -1), settings.getInt("shapeBottomColor", -1));
            this.strokeGradient.setColors("", settings.getInt("shapeStrokeTopColor", -1), settings.getInt("shapeStrokeBottomColor", -1));
        } else {
            this.fillGradient.parse(settings.getString("shapeColor", this.fillGradient.serialize()));
            this.strokeGradient.parse(settings.getString("shapeStrokeColor", this.strokeGradient.serialize()));
        }
        // Gradient angles are loaded only when shapeGradientAngle is present as a non-empty
        // string.
        String string2 = settings.getString("shapeGradientAngle", "");
        if (string2 != null && !string2.isEmpty()) {
            this.fillGradient.setAngle(settings.getInt("shapeGradientAngle", this.fillGradient.getAngle()));
            this.strokeGradient.setAngle(settings.getInt("shapeStrokeGradientAngle", this.strokeGradient.getAngle()));
        }
        // Values go through the setters, so hardness is clamped to 0..100 and the intervals to
        // 10..200.
        this.setHardness(settings.getInt("shapeHardness", this.getHardness()));
        this.setStrokeHardness(settings.getInt("shapeStrokeHardness", this.getStrokeHardness()));
        this.setStrokeThickness(settings.getInt("shapeStrokeThickness", this.getStrokeThickness()));
        this.setStrokeCap(settings.getInt("shapeStrokeCap", this.getStrokeCap()));
        this.setStrokePattern(settings.getString("shapeStrokePattern", this.getStrokePattern()));
        this.setStrokePatternInterval(settings.getInt("shapeStrokePatternInterval", this.getStrokePatternInterval()));
        this.setLineThickness(settings.getInt("shapeLineThickness", this.getLineThickness()));
        this.setLineCap(settings.getBoolean("shapeLineCap", this.isLineCap()));
        this.setLinePattern(settings.getString("shapeLinePattern", this.getLinePattern()));
        this.setLinePatternInterval(settings.getInt("shapeLinePatternInterval", this.getLinePatternInterval()));
        // Both masks are marked for rebuild even when no setter saw a change.
        this.fillMaskDirty = true;
        this.strokeMaskDirty = true;
    }

    public final void setStrokePatternInterval(int strokePatternInterval) {
        this.strokePatternInterval = Math.min(Math.max(strokePatternInterval, 10), 200);
    }

    public final void setStrokeThickness(int strokeThickness) {
        // Only a change marks the stroke mask, whose blur size depends on the thickness.
        if (this.strokeThickness != strokeThickness) {
            this.strokeThickness = strokeThickness;
            this.strokeMaskDirty = true;
        }
    }

    @Override
    protected void saveState(SettingsStore settings) {
        super.saveState(settings);
        // These keys must match loadState and isPropertiesChanged. Line thickness is saved through
        // getLineThickness, so a pinned shape saves its size-derived value.
        settings.putBoolean("shapeFill", this.isFilled());
        settings.putString("shapeColor", this.fillGradient.serialize());
        settings.putString("shapeStrokeColor", this.strokeGradient.serialize());
        settings.putInt("shapeHardness", this.getHardness());
        settings.putInt("shapeStrokeHardness", this.getStrokeHardness());
        settings.putInt("shapeStrokeThickness", this.getStrokeThickness());
        settings.putInt("shapeStrokeCap", this.getStrokeCap());
        settings.putString("shapeStrokePattern", this.getStrokePattern());
        settings.putInt("shapeStrokePatternInterval", this.getStrokePatternInterval());
        settings.putInt("shapeLineThickness", this.getLineThickness());
        settings.putBoolean("shapeLineCap", this.isLineCap());
        settings.putString("shapeLinePattern", this.getLinePattern());
        settings.putInt("shapeLinePatternInterval", this.getLinePatternInterval());
    }

    @Override
    protected void saveStateInto(SettingsStore store) {
        super.saveStateInto(store);
        // Adds the type name, which saveState does not write.
        store.putString("shapeType", this.getShapeType());
    }

    @Override
    public ShapeInfo getChildren() {
        // Rebuilds the untransformed outline in canvas coordinates and passes the shared shapePath
        // with a radius of half the shorter side, so 100 by 60 gives 30.
        this.shapePath.reset();
        this.getSortedBounds(this.bounds);
        this.buildPath(this.shapePath, this.bounds);
        return new ShapeInfo(this, this.shapePath, this.bounds, Math.min(this.bounds.width(), this.bounds.height()) / 2.0f);
    }

    @Override
    public void clearProperties() {
        // Drops the cached masks; drawContent builds them again only when a dirty flag is set.
        super.clearProperties();
        this.fillMaskFilter = null;
        this.strokeMaskFilter = null;
    }

    public void onCopied(ShapeObject source) {
    }

    @Override
    public void copyFrom(SelectableItem source) {
        // Sends shape sources to the ShapeObject overload, so subclasses that override it are
        // reached; any other source copies only the base values.
        if (source instanceof ShapeObject) {
            copyFrom((ShapeObject) source);
        } else {
            super.copyFrom(source);
        }
    }

    public void copyFrom(ShapeObject source) {
        copyShapeFrom(source);
    }

    public final void copyShapeFrom(ShapeObject source) {
        super.copyFrom(source);
        this.setFilled(source.isFilled());
        this.setFillGradient(source.getFillGradient());
        this.setStrokeGradient(source.getStrokeGradient());
        this.setHardness(source.getHardness());
        this.setStrokeHardness(source.getStrokeHardness());
        this.setStrokeThickness(source.getStrokeThickness());
        this.setStrokeCap(source.getStrokeCap());
        this.setStrokePattern(source.getStrokePattern());
        this.setStrokePatternInterval(source.getStrokePatternInterval());
        this.setLineThickness(source.getLineThickness());
        // Line cap, pattern and interval are copied only between shapes of the same type; line
        // thickness is always copied.
        if (this.getShapeType().equals(source.getShapeType())) {
            this.setLineCap(source.isLineCap());
            this.setLinePattern(source.getLinePattern());
            this.setLinePatternInterval(source.getLinePatternInterval());
        }
        // When the source is a ShapeObjectModel and this shape is not, the source bounds are
        // squared by growing the shorter side around the centre: 100 by 40 grows 30 up and 30 down
        // to make 100 by 100.
        if (source instanceof ShapeObjectModel && !(this instanceof ShapeObjectModel)) {
            source.getSortedBounds(this.bounds);
            if (this.bounds.width() > this.bounds.height()) {
                float width = (this.bounds.width() - this.bounds.height()) / 2.0F;
                this.bounds.top -= width;
                this.bounds.bottom += width;
            } else {
                float height = (this.bounds.height() - this.bounds.width()) / 2.0F;
                this.bounds.left -= height;
                this.bounds.right += height;
            }
            setBoundsRounded(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);
        }
        // The hook runs last, after all values and bounds are set.
        this.onCopied(source);
    }

    /**
     * With true, the path is rotated by getAngle and mirrored by the inversion flags, which flips
     * toggle when rotation is enabled, and it stays in canvas coordinates. With false, it matches
     * the fill draw path. The shared shapePath is returned.
     */
    public final Path buildTransformedPath(boolean useRotateMatrix) {
        int scaleX;
        int scaleY;
        this.shapePath.reset();
        this.getSortedBounds(this.bounds);
        this.buildPath(this.shapePath, this.bounds);
        this.matrix.reset();
        if (useRotateMatrix) {
            float angle = this.getAngle();
            if (angle != 0.0f) {
                this.matrix.postRotate(angle, this.bounds.centerX(), this.bounds.centerY());
            }
            if (this.isInvertedX()) {
                scaleX = -1;
            } else {
                scaleX = 1;
            }
            if (this.isInvertedY()) {
                scaleY = -1;
            } else {
                scaleY = 1;
            }
            if (this.isRotateEnabled()) {
                if (this.isFlippedX()) {
                    scaleX = -scaleX;
                }
                if (this.isFlippedY()) {
                    scaleY = -scaleY;
                }
            }
            if (scaleX != 1 || scaleY != 1) {
                // preScale applies the mirror before the rotation, so the shape is mirrored in its
                // own frame and then turned.
                this.matrix.preScale(scaleX, scaleY, this.bounds.centerX(), this.bounds.centerY());
            }
        } else {
            if (this.isRotateEnabled()) {
                if (this.isFlippedX()) {
                    scaleX = -1;
                } else {
                    scaleX = 1;
                }
                if (this.isFlippedY()) {
                    scaleY = -1;
                } else {
                    scaleY = 1;
                }
                if (scaleX != 1 || scaleY != 1) {
                    this.matrix.postScale(scaleX, scaleY, this.bounds.centerX(), this.bounds.centerY());
                }
            }
            this.matrix.postTranslate(-this.bounds.left, -this.bounds.top);
        }
        this.shapePath.transform(this.matrix, null);
        return this.shapePath;
    }

    protected Shader createGradientShader(RectF bounds, int angle, BackgroundFill gradient) {
        // The shader spans from 0,0 to the bounds' size, which matches paths placed relative to
        // the bounds' top left.
        return gradient.createShader(0.0f, 0.0f, bounds.width(), bounds.height(), angle);
    }

    public Shader createShader(int width, boolean isText) {
        return null;
    }

    public final BackgroundFill getFillGradient() {
        return this.fillGradient;
    }

    public final boolean isFilled() {
        return this.filled;
    }
}
