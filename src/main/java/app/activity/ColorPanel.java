package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import app.database.AppDatabase;
import shape.BackgroundFill;
import shape.BlendModes;
import shape.GraphicShapeFactory;
import shape.SettingsStore;
import shape.ShapeObject;
import shape.ShapeSettings;

/**
 * The shape of the shape dialog: holds the shape being made or edited and shows it. The dialog's
 * tabs read and set its fill (colour, softness, on/off), its outline (colour, softness, width,
 * dash pattern, interval and cap), the dash pattern of its lines, its alpha and blend mode, and
 * its shadow (distance, angle, blur and colour). The values a shape is made with last are kept
 * under the tool's name for the next new shape.
 */
public class ColorPanel extends View {
    private ShapeSettings settings;
    private float scale = 1.0f;
    private String prefix = "Object";
    private ShapeObject work;

    public ColorPanel(Context context) {
        super(context);
    }

    /** Keeps the shape's type and values as those of the next new shape of the tool (prefix). */
    public static void persistShape(String prefix, ShapeObject shape, int which) {
        if (shape == null) {
            return;
        }
        AppDatabase.getInstance().putString(prefix + ".ShapeType", shape.getShapeType());
        AppDatabase.getInstance().putString(prefix + ".ShapeStyle", shape.createSnapshot().toText());
        shape.saveSettings();
    }

    public void setSettings(ShapeSettings settings) {
        this.settings = settings;
    }

    /** Photo pixels to view pixels of the canvas, so the preview shows widths as there. */
    public void setScale(float scale) {
        this.scale = scale > 0 ? scale : 1.0f;
    }

    /** A copy of the shape to edit, or with none a new shape with the tool's last values. */
    public void setup(String prefix, ShapeObject shape, int rectWidth, String wheelType) {
        this.prefix = prefix;
        Context context = getContext();
        if (shape != null) {
            work = copyOf(shape);
        } else {
            String type = AppDatabase.getInstance().getString(prefix + ".ShapeType", null);
            work = GraphicShapeFactory.getInstance(context).createShape(context, type, settings, false);
            String style = AppDatabase.getInstance().getString(prefix + ".ShapeStyle", null);
            if (style != null && work.getShapeType().equals(type)) {
                SettingsStore store = new SettingsStore();
                store.load(style);
                work.restoreFrom(store);
            }
        }
        refreshPreview();
    }

    private ShapeObject copyOf(ShapeObject shape) {
        ShapeObject copy = (ShapeObject) shape.createCopy(getContext());
        copy.copyFrom(shape);
        return copy;
    }

    public void refreshPreview() {
        invalidate();
    }

    public void onShown(String prefix) {
        refreshPreview();
    }

    public String getShapeId() {
        return work.getShapeType();
    }

    /** Another type of shape with the values so far. */
    public void setShapeId(String id) {
        if (id == null || id.equals(work.getShapeType())) {
            return;
        }
        Context context = getContext();
        ShapeObject shape = GraphicShapeFactory.getInstance(context).createShape(context, id, settings, false);
        shape.copyShapeFrom(work);
        work = shape;
        refreshPreview();
    }

    /**
     * The result: a new shape to add (original null) or the edited copy of the original. Its
     * values become those of the next new shape.
     */
    public ShapeObject buildShape(ShapeObject original) {
        ShapeObject shape = copyOf(work);
        persistShape(prefix, shape, -1);
        return shape;
    }

    public boolean isSameShape(ShapeObject original) {
        return GraphicShapeFactory.isSameShape(original, work);
    }

    // Fill

    public BackgroundFill getFillColor() {
        BackgroundFill f = new BackgroundFill();
        f.set(work.getFillGradient());
        return f;
    }

    public void setFillColor(BackgroundFill fill) {
        work.setFillGradient(fill);
        refreshPreview();
    }

    public void setFillHue(int hue) {
        BackgroundFill f = getFillColor();
        f.setHue(hue);
        setFillColor(f);
    }

    public int getFillStyle() {
        return work.getHardness();
    }

    public void setFillStyle(int hardness) {
        work.setHardness(hardness);
        refreshPreview();
    }

    public boolean isFillEnabled() {
        return work.isFilled();
    }

    public void setFillEnabled(boolean enabled) {
        work.setFilled(enabled);
        refreshPreview();
    }

    // Outline

    public BackgroundFill getStrokeColor() {
        BackgroundFill f = new BackgroundFill();
        f.set(work.getStrokeGradient());
        return f;
    }

    public void setStrokeColor(BackgroundFill fill) {
        work.setStrokeGradient(fill);
        refreshPreview();
    }

    public void setStrokeHue(int hue) {
        BackgroundFill f = getStrokeColor();
        f.setHue(hue);
        setStrokeColor(f);
    }

    public int getStrokeStyle() {
        return work.getStrokeHardness();
    }

    public void setStrokeStyle(int hardness) {
        work.setStrokeHardness(hardness);
        refreshPreview();
    }

    public int getStrokeWidth() {
        return work.getStrokeThickness();
    }

    public void setStrokeWidth(int width) {
        work.setStrokeThickness(width);
        refreshPreview();
    }

    public String getStrokeMode() {
        return work.getStrokePattern();
    }

    public void setStrokeMode(String pattern) {
        work.setStrokePattern(pattern);
        refreshPreview();
    }

    public int getStrokeModeLevel() {
        return work.getStrokePatternInterval();
    }

    public void setStrokeModeLevel(int interval) {
        work.setStrokePatternInterval(interval);
        refreshPreview();
    }

    public Integer getStrokeModeExtra() {
        return work.getStrokeCap();
    }

    public void setStrokeModeExtra(Integer cap) {
        work.setStrokeCap(cap);
        refreshPreview();
    }

    // Lines of line shapes

    public boolean isModeAvailable() {
        return work.hasColors();
    }

    public String getMode() {
        return work.getLinePattern();
    }

    public void setMode(String pattern) {
        work.setLinePattern(pattern);
    }

    public int getModeLevel() {
        return work.getLinePatternInterval();
    }

    public void setModeLevel(int interval) {
        work.setLinePatternInterval(interval);
    }

    public Boolean getModeExtra() {
        return work.isLineCap();
    }

    public void setModeExtra(Boolean round) {
        work.setLineCap(round);
    }

    /** After the line values were chosen. */
    public void applyMode() {
        refreshPreview();
    }

    // Alpha and blend mode

    public int getShapeAlpha() {
        return work.getAlpha();
    }

    public void setShapeAlpha(int alpha) {
        work.setAlpha(alpha);
        refreshPreview();
    }

    public BlendModes getOptions() {
        return work.getBlendMode();
    }

    // Shadow

    public int getAdvancedOpacity() {
        return work.getShadowDistance();
    }

    public void setAdvancedOpacity(int distance) {
        work.setShadowDistance(distance);
        refreshPreview();
    }

    public int getAdvancedHue() {
        return work.getShadowAngle();
    }

    public void setAdvancedHue(int angle) {
        work.setShadowAngle(angle);
        refreshPreview();
    }

    public int getAdvancedSaturation() {
        return work.getShadowBlur();
    }

    public void setAdvancedSaturation(int blur) {
        work.setShadowBlur(blur);
        refreshPreview();
    }

    public int getAdvancedColor() {
        return work.getShadowColor();
    }

    public void setAdvancedColor(int color) {
        work.setShadowColor(color);
        refreshPreview();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (work == null || w <= 0 || h <= 0) {
            return;
        }
        // a copy laid out in the view, in photo pixels
        ShapeObject preview = copyOf(work);
        preview.onLayout(0, 0, Math.round(w / scale), Math.round(h / scale));
        canvas.save();
        canvas.scale(scale, scale);
        preview.draw(canvas, true, false);
        canvas.restore();
        preview.release();
    }
}
