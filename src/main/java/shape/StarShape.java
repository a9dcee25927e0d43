/*
 * Draws a five-pointed star in a unit square, cutting its corners with quadratic curves when
 * rounding is asked for. It then translates and scales the outline to fill the given bounds. The
 * rounding percentage is kept in round and clamped to 0..100 by setRound and loadSettings. It is
 * stored both as a "round" attribute in a SettingsStore and as a per-item setting. addPath always
 * draws sharp corners; addRoundedPath uses round.
 */
package shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class StarShape extends BaseRectShape {

    /**
     * Corner rounding as a percentage. copyFrom copies it without clamping, so it relies on the
     * source already being in range.
     */
    private int round = 0;

    /**
     * Scratch vertex buffers, overwritten on each build: even indices hold the outer points and
     * odd indices the inner ones.
     */
    private final float[] xs = new float[10];
    private final float[] ys = new float[10];

    private final Matrix matrix = new Matrix();

    /**
     * Appends the outline to path and then transforms the whole path, so anything already in path
     * is moved and scaled as well.
     */
    private void buildStarPath(Path path, final RectF bounds, final int cornerRadius) {

        // The bounding box covers only the outer points. The inner points at radius 0.25 stay
        // inside it: x spans about 0.024..0.976 and y spans 0..0.905.
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;

        // Star with 5 points: alternating outer and inner circles at 36-degree steps
        for (int i = 0, size = 0; i < 10; i++) {

            // if even, use outer radius (0.5); if odd, use inner radius (0.25)
            final float radius = (i & 1) == 0 ? 0.5f : 0.25f;

            // angle for this vertex (in screen coordinates, y-down)
            // -PI/2 rotation makes the FIRST point face UP (north)
            final double angle = i * 0.62831855f - Math.PI / 2;

            // center the star at (0.5, 0.5)
            final float x = (float) Math.cos(angle) * radius + 0.5f;
            final float y = (float) Math.sin(angle) * radius + 0.5f;

            xs[size] = x;
            ys[size] = y;
            size++;

            // Seeding from the first vertex makes the else-if tests below safe, because a value
            // can't be both a new minimum and a new maximum.
            if (i == 0) {
                minX = x;
                minY = y;
                maxX = x;
                maxY = y;
            }

            // only use the outer circle for calculations
            if (i % 2 == 0) {
                if (x < minX) {
                    minX = x;
                } else if (x > maxX) {
                    maxX = x;
                }

                if (y < minY) {
                    minY = y;
                } else if (y > maxY) {
                    maxY = y;
                }
            }
        }

        // line path without rounded edges
        if (cornerRadius == 0) {
            // Straight edges through all ten vertices; close() later adds the edge from the last
            // vertex back to the first.
            for (int i = 0; i < 10; i++) {
                if (i == 0) {
                    path.moveTo(xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
        }
        // line path with rounded edges
        else {
            // rounding amount as a fraction from 0 to 1
            final float round = (float) cornerRadius / 100f;

            // For each vertex j, h is the previous vertex and k the next one, wrapping so that
            // vertex 0 pairs with 9 and vertex 9 pairs with 0.
            for (int i = 0, h = 0, j = 0, k = 0; i < 10; i++) {

                // first point rounds with the last point
                h = i - 1;

                if (h < 0) {
                    h = 9 + i;
                }

                j = i;
                k = i + 1;

                if (k >= 10) {
                    k = i - 9;
                }

                final float x0 = xs[j];
                final float y0 = ys[j];

                // start and end of the line arcs

                final float x1 = (xs[h] + x0) / 2;
                final float y1 = (ys[h] + y0) / 2;

                final float x2 = (xs[k] + x0) / 2;
                final float y2 = (ys[k] + y0) / 2;

                // The curve's end points move from the vertex toward each edge midpoint by the
                // rounding fraction. At 100, round is 1 and the curves meet at the midpoints,
                // leaving no straight part. At 50 they stop halfway, so straight segments remain.
                final float rx = x0 + ((x1 - x0) * round);
                final float ry = y0 + ((y1 - y0) * round);
                final float sx = x0 + ((x2 - x0) * round);
                final float sy = y0 + ((y2 - y0) * round);

                // lineTo draws the straight stretch between the previous curve's end and this
                // one's start. The vertex is the control point of the curve.
                if (i == 0) {
                    path.moveTo(rx, ry);
                } else {
                    path.lineTo(rx, ry);
                }
                path.quadTo(x0, y0, sx, sy);
            }
        }

        // close the outline
        path.close();

        // The matrix is shared across builds, so it is reset to drop the previous transform.
        matrix.reset();

        // stretch the star to fill the bounds rectangle
        final float width = maxX - minX;
        final float height = maxY - minY;
        // For bounds 0,0,100,100 this gives sx ≈ 100/0.951 ≈ 105.1 and sy ≈ 100/0.905 ≈ 110.5.
        final float sx = bounds.width() / width;
        final float sy = bounds.height() / height;

        // move the star's center onto the center of the bounds
        final float offsetX = bounds.centerX() - ((minX + maxX) / 2);
        final float offsetY = bounds.centerY() - ((minY + maxY) / 2);

        // Translating first puts the star's centre on the bounds centre, so scaling about that
        // point stretches it without moving it. The top point (0.5, 0) goes to (50, 49.55), then y
        // becomes 50 − 0.45·110.5 ≈ 0.
        matrix.postTranslate(offsetX, offsetY);
        matrix.postScale(sx, sy, bounds.centerX(), bounds.centerY());

        path.transform(matrix);
    }

    @Override
    protected void addPath(final Path path, final RectF bounds) {
        buildStarPath(path, bounds, 0);
    }

    @Override
    public void copyFrom(final ShapeObject obj) {
        super.copyFrom(obj);

        // Rounding is copied only from another StarShape; for other shapes the current value is
        // kept.
        if (obj instanceof StarShape) {
            round = ((StarShape) obj).round;
        }
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject item = new StarShape(context);
        item.assignFrom(this);
        return item;
    }

    @Override
    protected void addRoundedPath(final Path path, final RectF bounds) {
        buildStarPath(path, bounds, round);
    }

    @Override
    protected boolean differsFrom(final SettingsStore store) {
        // Passing the current value as the default means a store with no "round" key counts as
        // unchanged.
        return super.differsFrom(store) || round != store.getInt("round", round);
    }

    @Override
    public float getAspectRatio() {
        return 1f;
    }

    @Override
    public String getShapeName() {
        return "Star";
    }

    @Override
    protected void loadAttributes(final SettingsStore store) {
        super.loadAttributes(store);
        // A missing key keeps the current value, and a stored value outside 0..100 is clamped.
        setRound(store.getInt("round", round));
    }

    public int getRound() {
        return round;
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        // Stored under the key "Star.Round"; if the item has no settings object the value is lost.
        ShapeSettings.putSetting(this, getShapeName() + ".Round", round);
    }

    public void setRound(final int _round) {
        // For example, -5 becomes 0 and 150 becomes 100.
        round = Math.min(Math.max(_round, 0), 100);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        // Unlike loadAttributes, a missing setting resets rounding to 0 rather than keeping the
        // current value.
        round = Math.min(Math.max(ShapeSettings.getSetting(this, getShapeName() + ".Round", 0), 0), 100);
    }

    @Override
    protected void writeAttributes(final SettingsStore store) {
        super.writeAttributes(store);
        // This key must match the one read in loadAttributes and differsFrom.
        store.putInt("round", round);
    }

    public StarShape(final Context context) {
        super(context);
    }
}
