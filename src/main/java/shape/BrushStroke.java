package shape;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import util.ResourceUtils;

/**
 * A freehand stroke that keeps an Android Path for drawing and can also record SVG path data.
 * Mode, style and hardness are plain ints: mode 0 paints and 1 erases, style 1 strokes and
 * anything else fills, and hardness runs 0 (soft) to 100 (hard).
 */
public class BrushStroke {
    /**
     * This returns null when the blur would be too small to matter, and callers treat null as "no
     * blur".
     */
    private static BlurMaskFilter createBlurFilter(float baseSize, float size, int hardness) {
        size = Math.max(0, size);
        size = Math.min(size, baseSize);
        // The size is clamped to 0..baseSize and scaled by 64/100, then by softness. For example,
        // size 10 with hardness 50 gives 6.4 * 50 / 100 = 3.2, which becomes radius 3.
        size = size * 64;
        size = size / getMaxHardness();
        float blurSize = size * (100 - hardness);
        blurSize = blurSize / 100;
        BlurMaskFilter blurMaskFilter;

        // Radii under 2, including every hardness of 100 or above, produce no filter.
        if (blurSize >= 2) {
            blurMaskFilter = new BlurMaskFilter((int)blurSize,
                    BlurMaskFilter.Blur.NORMAL);
        } else {
            blurMaskFilter = null;
        }

        return blurMaskFilter;
    }

    public static BlurMaskFilter createBlurFilterForContext(Context context, float size,
            int hardness) {
        // This uses the same base size an instance computes, so external callers get the same blur
        // as a stroke.
        float baseSize = BrushStroke.computeBaseSize(context);
        return createBlurFilter(baseSize, size, hardness);
    }

    /** The base size for brush thickness and blurriness. */
    private int baseSize;

    /** Whether a single point is drawn instead of the path. */
    private boolean hasPoint;

    /** The last point X of the path. */
    private float lastX;

    /** The last point Y of the path. */
    private float lastY;

    /** The mask filter that replaces the blur filter, if set. */
    private MaskFilter maskFilter;

    /** The paint mode (0 = paint, 1 = erase). */
    private int mode;

    /**
     * Builds up the SVG path data. This value can be {@code null} if the
     * stroke should not be added to the stroke's SVG path.
     */
    private SvgPathBuilder pathBuilder;

    /** The number of path segments drawn. */
    private int segmentCount;

    /** The single point X to draw. */
    private float x;

    /** The single point Y to draw. */
    private float y;

    /** The paint style (0 = fill, 1 = stroke). */
    private int style;

    /** The paint color. */
    private int color;

    /** The blur filter to apply. */
    private MaskFilter blurFilter;

    /** The pen hardness (0 = soft, 100 = hard). */
    private int hardness;

    /** The current path. */
    private final Path path;

    /** The pen thickness/size. */
    private float thickness;

    /**
     * Constructs a {@code BrushStroke} object.
     *
     * @param context Context
     * @param color Color
     * @param thickness Thickness of pen
     * @param hardness Hardness of pen (0 = soft, 100 = hard)
     */
    public BrushStroke(Context context, int color, float thickness,
            int hardness) {
        this(context, new Path(), null, color, thickness, hardness);
    }

    /**
     * Constructs a {@code BrushStroke} object.
     *
     * @param context Context
     * @param path Path
     * @param pathStr Path string
     * @param color Color
     * @param thickness Thickness of pen
     * @param hardness Hardness of pen (0 = soft, 100 = hard)
     */
    public BrushStroke(Context context, Path path, String pathStr,
            int color, float thickness, int hardness) {

        // The path is used as given. pathStr only seeds the SVG builder and is not parsed into
        // this path.
        this.path = path;

        // Set fields to initial values
        this.mode = 0;
        this.color = color;
        this.style = 1;
        this.thickness = thickness;
        this.hardness = hardness;
        this.hasPoint = false;
        this.segmentCount = 0;
        this.x = 0;
        this.y = 0;
        this.lastX = 0;
        this.lastY = 0;

        this.baseSize = computeBaseSize(context);
        // Stroke style scales blur by pen thickness, while fill style blurs at the full base size.
        float strokeWidth = style == 1 ? this.thickness : baseSize;
        this.blurFilter = createBlurFilter(baseSize, strokeWidth, this.hardness);
        this.maskFilter = null;

        // Create path builder if path string is not null
        if (pathStr != null) {
            this.pathBuilder = new SvgPathBuilder();
            // The last point is left at the origin, not detected from pathStr.
            pathBuilder.setPath(pathStr, false);
        } else {
            this.pathBuilder = null;
        }
    }

    /**
     * Copy constructor.
     *
     * @param other Other
     */
    public BrushStroke(BrushStroke other) {
        this.path = new Path();
        // The path is copied so the two strokes can be edited independently.
        this.path.addPath(other.path);
        this.mode = other.mode;
        this.style = other.style;
        this.color = other.color;
        this.thickness = other.thickness;
        this.hardness = other.hardness;
        this.hasPoint = other.hasPoint;
        this.segmentCount = other.segmentCount;
        this.x = other.x;
        this.y = other.y;
        this.lastX = other.lastX;
        this.lastY = other.lastY;
        this.baseSize = other.baseSize;
        // Mask filter objects are shared by reference between the copies.
        this.blurFilter = other.blurFilter;
        this.maskFilter = other.maskFilter;

        // If the source was not recording, the copy's builder stays null.
        if (other.pathBuilder != null) {
            this.pathBuilder = new SvgPathBuilder(other.pathBuilder);
        }
    }

    /**
     * Adds a circle to the path.
     *
     * @param xa Circle X
     * @param ya Circle Y
     * @param radius Circle radius
     */
    public void addCircle(float xa, float ya, float radius) {
        // The circle is not sent to the SVG builder, so it is absent from the saved "path". It
        // does count as a segment, which stops touchMove from switching to single-point mode.
        path.addCircle(xa, ya, radius, Path.Direction.CW);

        // Increment segment count
        segmentCount++;
    }

    /**
     * Draws the path to a canvas.
     *
     * @param canvas Canvas
     * @param penPaint Pen paint
     * @param eraserPaint Eraser paint (used if the mode is "erase")
     * @param applyBlur {@code true} to apply blur effect
     */
    public void draw(Canvas canvas, Paint penPaint, Paint eraserPaint,
            boolean applyBlur) {
        // Determine if doing draw point
        boolean drawingPoint = style == 1 && hasPoint;

        // Draw if path is not empty or drawing a point
        if (!path.isEmpty() || drawingPoint) {
            // Determine paint to use based on erase flag
            Paint paint = mode != 0 ? eraserPaint : penPaint;

            // Update paint to match this brush stroke
            paint.setColor(color);
            // The passed paints are changed in place. Color, width and style remain set after
            // return, and only the mask filter is cleared.
            paint.setStrokeWidth(thickness);
            Paint.Style paintStyle = (style == 1) ?
                    Paint.Style.STROKE : Paint.Style.FILL;
            paint.setStyle(paintStyle);
            // An explicit mask filter wins even when applyBlur is false.
            if (maskFilter != null) {
                paint.setMaskFilter(maskFilter);
            } else {
                paint.setMaskFilter(applyBlur ? blurFilter : null);
            }

            // Draw the path or point
            if (drawingPoint) {
                // A point only draws in stroke style, with width and cap taken from the paint.
                canvas.drawPoint(x, y, paint);
            } else {
                canvas.drawPath(path, paint);
            }

            // Clearing the filter keeps it from leaking into later uses of the shared paint.
            paint.setMaskFilter(null);
        }
    }

    /**
     * Performs a Touch MOVE event at the specified coordinates.
     *
     * @param xa Touch coordinate
     * @param ya Touch coordinate
     */
    public void touchMove(float xa, float ya) {
        // Determine if the position is the same as the last point, meaning
        // the user did not move since the previous point
        boolean allZeroes = (xa == lastX && ya == lastY);

        // If no drawing was done on the path yet, a single point is drawn
        // instead of the path.
        if (allZeroes) {
            // Note: If the segment count is at least 1 then that means
            // previous drawing has been done before so do not draw a
            // point.
            hasPoint = segmentCount <= 0;
        } else {
            // Draw to the specified point
            this.lineTo(xa, ya);
            // Any real movement ends single-point mode, even after the position was repeated.
            hasPoint = false;
        }
    }

    public int getColor() {
        return color;
    }

    public int getMode() {
        return mode;
    }

    public boolean isEmpty() {
        return path.isEmpty();
    }

    public static int computeBaseSize(Context context) {
        // Both blur scaling and the maximum blur size derive from this value.
        return ResourceUtils.toPixels(context, getMaxHardness());
    }

    public static int getMaxHardness() {
        return 100;
    }

    /**
     * Draws a line to the path.
     *
     * @param xa Line X
     * @param ya Line Y
     */
    public void lineTo(float xa, float ya) {
        // lastX and lastY feed touchMove's "did not move" test.
        path.lineTo(xa, ya);

        // Remember last coordinates
        lastX = xa;
        lastY = ya;

        // Increment segment count
        segmentCount++;

        // Append to the path data if building path data
        if (pathBuilder != null) {
            // The builder receives absolute coordinates and writes them as relative offsets.
            pathBuilder.appendLineTo(xa, ya);
        }
    }

    /**
     * Draws a quadratic Bézier curve to the path.
     *
     * @param x1 Quadratic Bézier X 1
     * @param y1 Quadratic Bézier Y 1
     * @param x2 Quadratic Bézier X 2
     * @param y2 Quadratic Bézier Y 2
     */
    public void quadTo(float x1, float y1, float x2, float y2) {
        path.quadTo(x1, y1, x2, y2);

        // Remember last coordinates
        lastX = x2;
        lastY = y2;

        // Increment segment count
        segmentCount++;

        // Append to the path data if building path data
        if (pathBuilder != null) {
            pathBuilder.appendQuadTo(x1, y1, x2, y2);
        }
    }

    /**
     * Resets this {@code BrushStroke} object.
     */
    public void reset() {
        // Mode, color, style, thickness, hardness and filters are kept. Only the geometry and the
        // recorded data are cleared.
        path.reset();
        hasPoint = false;
        segmentCount = 0;
        x = 0;
        y = 0;
        lastX = 0;
        lastY = 0;

        if (pathBuilder != null) {
            pathBuilder.clear();
        }
    }

    public void readFrom(Context context, SettingsStore attributes) {
        // The path is rebuilt from "path" only while recording. Otherwise it stays empty and the
        // stored value is ignored.
        path.reset();
        if (pathBuilder != null) {
            pathBuilder.setPath(attributes.getString("path", ""), false);
            path.addPath(pathBuilder.toPath());
        }

        // Mode (paint by default)
        mode = attributes.getString("mode", "paint").equals("erase") ?
                1 : 0;

        // Style (stroke by default)
        style = !attributes.getString("style", "stroke").equals("fill")
                ? 1 : 0;

        // Color (white by default)
        this.color = attributes.getInt("color", 0xffffffff);

        // Thickness (1.0 by default)
        thickness = attributes.getFloat("thickness", 1.0f);

        // Hardness (100 by default)
        hardness = attributes.getInt("hardness", 100);
        // Hardness is clamped to 0..100. Other setters store hardness without clamping.
        hardness = Math.max(hardness, 0);
        hardness = Math.min(hardness, 100);

        // Point (coordinate of a single point to draw)
        String pixelStr = attributes.getString("point", "");
        if (pixelStr.isEmpty()) {
            this.hasPoint = false;
        } else {
            String[] split = pixelStr.split(",");
            // A non-empty value with no comma leaves hasPoint, x and y as they were.
            if (split.length >= 2) {
                this.hasPoint = true;

                try {
                    x = Float.parseFloat(split[0]);
                } catch (Throwable ignore) {
                    // An unparsable coordinate falls back to 0, but the point still counts as
                    // present.
                    x = 0;
                }

                try {
                    y = Float.parseFloat(split[1]);
                } catch (Throwable ignore) {
                    y = 0;
                }
            }
        }

        // Calculate the base size for blurriness
        baseSize = computeBaseSize(context);

        // Clamp to a no less than 0 value
        thickness = Math.max(thickness, 0);

        // Determine the blur filter to apply
        float size = style == 1 ? thickness : baseSize;
        // This must come after baseSize and the thickness clamp, since both feed the blur size.
        blurFilter = createBlurFilter(baseSize, size, hardness);

        // A mask filter set earlier through setMaskFilter is dropped on load.
        maskFilter = null;
    }

    public SettingsStore toAttributes() {
        SettingsStore attributes = new SettingsStore();

        // Path
        if (pathBuilder != null) {
            // A stroke that is not recording saves an empty path, which readFrom then restores as
            // an empty path.
            attributes.putString("path", pathBuilder.toString());
        } else {
            attributes.putString("path", "");
        }

        // Mode (paint by default)
        attributes.putString("mode", (mode == 1 ? "erase" : "paint"));

        // Style (stroke by default)
        attributes.putString("style", (style == 0 ? "fill" : "stroke"));

        // Color (white by default)
        attributes.putInt("color", color);

        // Thickness (1.0 by default)
        attributes.putFloat("thickness", thickness);

        // Hardness (100 by default)
        attributes.putInt("hardness", hardness);

        // Point (coordinate of a single point to draw)
        if (this.hasPoint) {
            // Coordinates are truncated toward zero to two decimals. For example, 12.3456 becomes
            // 12.34 and -1.239 becomes -1.23.
            String pixelStr = (int)(this.x * 100) / 100.0f +
                    "," + (int)(this.y * 100) / 100.0f;
            // "point" is written only when a single point is set, and a missing key reads back as
            // no point.
            attributes.putString("point", pixelStr);
        }

        return attributes;
    }

    /**
     * Scales the path and thickness.
     *
     * @param factor Scale factor
     */
    public void scale(float factor) {
        Matrix matrix = new Matrix();
        // Scaling is about the origin, so the stroke also moves unless it sits at (0, 0).
        matrix.setScale(factor, factor);
        path.transform(matrix);
        x *= factor;
        y *= factor;
        lastX *= factor;
        lastY *= factor;
        // Going through setThickness keeps the blur filter in step with the new width.
        setThickness(thickness * factor);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Sets the mask filter to use for this brush stroke.
     *
     * @param maskFilter Mask filter
     */
    public void setMaskFilter(MaskFilter maskFilter) {
        // The override persists through startStroke and configure, and is cleared only by
        // readFrom.
        this.maskFilter = maskFilter;
    }

    /**
     * Sets if recording the path to the builder.
     *
     * @param record True to record the path, false to not
     */
    public void setRecordPath(boolean record) {
        // Create if enabled, destroy if disabled
        pathBuilder = (record) ? new SvgPathBuilder() : null;
    }

    public void setStyle(int style) {
        // Do nothing if same as the existing style
        if (style == this.style) {
            // The early return also skips the blur recomputation, which is harmless because
            // nothing it depends on changed.
            return;
        }

        this.style = style;

        // Recalculate the blur filter based on the new style
        this.blurFilter = createBlurFilter(baseSize,
                style == 1 ? thickness : baseSize, hardness);
    }

    /**
     * Thickness is not clamped here, while readFrom clamps it to at least 0.
     */
    public void setThickness(float thickness) {
        // Do nothing if same as the existing thickness
        if (thickness == this.thickness) {
            return;
        }

        this.thickness = thickness;

        // Recalculate the blur filter based on the new thickness
        this.blurFilter = createBlurFilter(baseSize,
                style == 1 ? thickness : baseSize, hardness);
    }

    /**
     * Starts a stroke at the specified coordinates.
     *
     * @param mode Mode (0 = paint, 1 = erase)
     * @param xa Start X
     * @param ya Start Y
     * @param color Color
     * @param thickness Thickness of stroke
     * @param hardness Hardness of stroke (0 = soft, 100 = hard)
     */
    public void startStroke(int mode, float xa, float ya,
            int color, float thickness, int hardness) {
        // Reset path
        path.reset();

        // Move to the start coordinate
        path.moveTo(xa, ya);

        // Update fields
        this.mode = mode;
        this.color = color;
        this.thickness = thickness;
        this.hardness = hardness;
        // Seeding the point and the last point with the start means a touchMove to the same spot
        // counts as no movement and draws a point there.
        this.x = xa;
        this.y = ya;
        this.lastX = xa;
        this.lastY = ya;

        // The blur uses the current style, because startStroke leaves style unchanged.
        this.blurFilter = createBlurFilter(baseSize,
                style == 1 ? thickness : baseSize, hardness);

        // Start the path builder at the point
        if (pathBuilder != null) {
            // This appends an absolute moveTo without clearing earlier data.
            pathBuilder.moveTo(xa, ya);
        }
    }

    /**
     * Configures this {@code BrushStroke} object.
     *
     * @param mode Mode (0 = paint, 1 = erase)
     * @param color Color
     * @param style Style (0 = fill, 1 = stroke)
     * @param thickness Thickness of pen
     * @param hardness Hardness of pen (0 = soft, 100 = hard)
     */
    public void configure(int mode, int color, int style,
            float thickness, int hardness) {
        // Reset the path
        path.reset();

        // Update fields
        this.mode = mode;
        this.color = color;
        this.style = style;
        this.thickness = thickness;
        this.hardness = hardness;

        // The blur is recomputed because style, thickness and hardness may all have changed.
        this.blurFilter = createBlurFilter(baseSize,
                style == 1 ? thickness : baseSize, hardness);

        // Reset path builder
        if (pathBuilder != null) {
            // The recorded data is cleared to match the reset path.
            pathBuilder.clear();
        }
    }
}
