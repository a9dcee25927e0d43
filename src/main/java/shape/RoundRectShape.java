/*
 * A rectangle shape whose outline has a rounding percentage and a corner mask, while its fill
 * always covers the full rectangle. Both values are kept in per-shape state under "round" and
 * "roundCorners". They are also kept in settings shared by the shape class, keyed by the shape
 * name, and copies carry both values.
 */
package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

import log.Log2;

public class RoundRectShape extends BaseRectShape {
    private int roundRadius = 0; // 0-100,较短边一半的百分比
    /**
     * 15 sets all four corner bits, so by default every corner is rounded.
     */
    private int roundCorners = 15;

    public RoundRectShape(Context ctx) {
        super(ctx);
    }

    private int parseRoundCorners(String value) {
        // A null value gives 15, and a numeric string is used as the mask as it is. Any other
        // string logs the parse failure and is read as corner codes, so "tl,tr" gives 3.
        if (value == null) return 15;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            Log2.logException(e);
        }
        return RoundCornerPaths.parseCornerMask(value);
    }

    @Override
    public void saveSettings() {
        // The radius goes through ShapeSettings and the mask through ShapePrefs, under keys such
        // as "Rect.Round" and "Rect.RoundCorners".
        super.saveSettings();
        String cls = getShapeName();
        ShapeSettings.putSetting(this, cls + ".Round", roundRadius);
        ShapePrefs.putInt(cls + ".Round" + "Corners", roundCorners);
    }

    @Override
    public String getShapeName() {
        return "Rect";
    }

    @Override
    protected void buildFillPath(Path path, RectF rect) {
        // 填充整个矩形,包括圆角内的小角
        path.addRect(rect, Path.Direction.CW);
    }

    @Override
    protected void buildPath(Path path, RectF rect) {
        RoundCornerPaths.addRoundedRect(path, rect, roundRadius, roundCorners);
    }

    @Override
    protected boolean isPropertiesChanged(SettingsStore state) {
        if (super.isPropertiesChanged(state)) return true;
        int old = roundRadius;
        int proValue = state.getInt("round", roundRadius);
        if (old != proValue) return true;
        int old2 = roundCorners;
        int proValue2 = parseRoundCorners(state.getString("roundCorners", null));
        return old2 != proValue2;
    }

    @Override
    public float getAspectRatio() {
        return 1;
    }

    @Override
    protected void loadState(SettingsStore state) {
        super.loadState(state);
        // The radius is clamped by setRound; the mask is taken without any check.
        setRound(state.getInt("round", roundRadius));
        this.roundCorners = parseRoundCorners(state.getString("roundCorners", null));
    }

    @Override
    protected void saveState(SettingsStore state) {
        super.saveState(state);
        state.putInt("round", roundRadius);
        state.putInt("roundCorners", roundCorners);
    }

    @Override
    public SelectableItem createCopy(Context ctx) {
        ShapeObject shape = new RoundRectShape(ctx);
        shape.copyFrom(this);
        return shape;
    }

    public int getRound() {
        return roundRadius;
    }

    public int getRoundCorners() {
        return roundCorners;
    }

    public void setRound(int round) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.roundRadius = Math.max(0, Math.min(100, round));
    }

    public void setRoundCorners(int mask) {
        // No range check; addRoundedRect looks only at bits 1, 2, 4 and 8.
        this.roundCorners = mask;
    }

    @Override
    public void onCopied(ShapeObject shape) {
        super.onCopied(shape);
        if (shape instanceof RoundRectShape) {
            RoundRectShape r = (RoundRectShape) shape;
            this.roundRadius = r.roundRadius;
            this.roundCorners = r.roundCorners;
        }
    }

    @Override
    public void loadSettings() {
        // Missing settings give a radius of 0 and a mask of 15.
        super.loadSettings();
        String cls = getShapeName();
        int round = ShapeSettings.getSetting(this, cls + ".Round", 0);
        this.roundRadius = Math.max(0, Math.min(100, round));
        String rc = ShapePrefs.getString(cls + ".Round" + "Corners", null);
        this.roundCorners = parseRoundCorners(rc);
    }
}
