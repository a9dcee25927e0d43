/*
 * Draws a regular polygon or star, with optional rounded corners, as a Path fitted to a bounding
 * rectangle. buildPolygonPath lays points out on a circle of radius 0.5 around (0.5, 0.5) and
 * joins them with straight or curved edges. It then maps the outer vertices' bounding box onto the
 * target bounds. The four settings are clamped by their setters, read by buildPath, and kept under
 * matching keys by saveState, loadState and differsFromState; onCopied copies them from another
 * PolygonShape.
 */
package shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class PolygonShape extends ShapeObject {
    private int numberOfSides = 5;
    private int concaveLength = 0;
    private int round = 0;
    private int roundMode = 0;
    /**
     * Point buffers are reused between builds while the point count stays the same.
     */
    private float[] pointsX = null;
    private float[] pointsY = null;
    /**
     * Reused on each build to fit the unit-sized path onto the bounds.
     */
    private final Matrix matrix = new Matrix();

    public PolygonShape(Context context) {
        super(context);
    }

    private void buildPolygonPath(Path outPath, RectF bounds, int sides, int concave, int round) {
        // A concave value of 40 gives 0.6, so each inner point sits at 60% of its edge midpoint's
        // distance from the center. setConcaveLength caps concave at 95, which keeps the ratio at
        // least 0.05.
        float concaveRatio = (float) (100.0d - concave) / 100.0f;
        // Minus pi over two puts the first vertex at the top, (0.5, 0).
        float startAngle = -1.5707964f;
        float startX = 0.5f + ((float) (Math.cos(startAngle) * 0.5d));
        float startY = 0.5f + ((float) (Math.sin(startAngle) * 0.5d));
        boolean concaveEnabled = concave > 0;
        // A star doubles the points: one outer vertex and one inner point per side.
        int pointCount = concaveEnabled ? sides * 2 : sides;
        if (this.pointsX == null || this.pointsX.length != pointCount) {
            this.pointsX = new float[pointCount];
            this.pointsY = new float[pointCount];
        }
        float maxX = 0.0f;
        float maxY = 0.0f;
        float minX = 0.0f;
        float minY = 0.0f;
        int idx = 0;
        for (int index = 0; index < sides; index++) {
            // next vertex on a circle of radius 0.5 centered at (0.5, 0.5)
            double angle = (index + 1) * 6.283185307179586d / sides + startAngle;
            float endX = (float) (Math.cos(angle) * 0.5d) + 0.5f;
            float endY = (float) (Math.sin(angle) * 0.5d) + 0.5f;
            this.pointsX[idx] = startX;
            this.pointsY[idx] = startY;
            idx++;
            // Only outer vertices feed the bounding box; inner points are chord midpoints scaled
            // toward the center, so they lie inside it.
            if (index == 0) {
                minX = startX;
                maxX = minX;
                minY = startY;
                maxY = minY;
            } else {
                if (startX < minX) {
                    minX = startX;
                } else if (startX > maxX) {
                    maxX = startX;
                }
                if (startY < minY) {
                    minY = startY;
                } else if (startY > maxY) {
                    maxY = startY;
                }
            }
            if (concaveEnabled) {
                // midpoint between two vertices, pulled toward the center
                this.pointsX[idx] = ((((startX + endX) / 2.0f) - 0.5f) * concaveRatio) + 0.5f;
                this.pointsY[idx] = ((((startY + endY) / 2.0f) - 0.5f) * concaveRatio) + 0.5f;
                idx++;
            }
            startX = endX;
            startY = endY;
        }
        // With zero round, the points are joined by straight segments.
        if (round == 0) {
            for (int i = 0; i < pointCount; i++) {
                if (i == 0) {
                    outPath.moveTo(this.pointsX[i], this.pointsY[i]);
                } else {
                    outPath.lineTo(this.pointsX[i], this.pointsY[i]);
                }
            }
        } else {
            // Round 100 gives 1.0 for a star, where the curves meet at edge midpoints. A plain
            // polygon gets 0.5, where the curves stop a quarter of the way along each edge.
            float roundRatio = round / 100.0f;
            if (!concaveEnabled) {
                roundRatio *= 0.5f;
            }
            // with a concave shape, odd points are the inner ones and even points the outer ones
            boolean roundInner = this.roundMode == 0 || this.roundMode == 1;
            boolean roundOuter = this.roundMode == 0 || this.roundMode == 2;
            for (int i = 0; i < pointCount; i++) {
                int prev = i - 1;
                if (prev < 0) {
                    prev += pointCount;
                }
                int next = i + 1;
                if (next >= pointCount) {
                    next -= pointCount;
                }
                float x1 = this.pointsX[i];
                float y1 = this.pointsY[i];
                float x3 = (this.pointsX[prev] + x1) / 2.0f;
                float y3 = (this.pointsY[prev] + y1) / 2.0f;
                float x2 = (this.pointsX[next] + x1) / 2.0f;
                float y2 = (this.pointsY[next] + y1) / 2.0f;
                float amount;
                // A plain polygon rounds every corner; a star rounds only the corners chosen by
                // roundMode (0 both, 1 inner, 2 outer).
                if (!concaveEnabled || (roundInner && i % 2 != 0) || (roundOuter && i % 2 == 0)) {
                    amount = roundRatio;
                } else {
                    amount = 0.0f;
                }
                // Moves both neighbor midpoints toward the vertex by amount; at 0 they coincide
                // with the vertex, so the lineTo lands on the corner and no curve is added.
                x3 = ((x3 - x1) * amount) + x1;
                y3 = ((y3 - y1) * amount) + y1;
                x2 = ((x2 - x1) * amount) + x1;
                y2 = ((y2 - y1) * amount) + y1;
                if (i == 0) {
                    outPath.moveTo(x3, y3);
                } else {
                    outPath.lineTo(x3, y3);
                }
                if (amount != 0.0f) {
                    // The vertex is the control point, so the curve bends toward the corner
                    // without passing through it.
                    outPath.quadTo(x1, y1, x2, y2);
                }
            }
        }
        outPath.close();
        this.matrix.reset();
        // Example: a pentagon's box spans x 0.0245 to 0.9755 and y 0 to 0.9045, so the separate x
        // and y scales stretch it to fill the bounds rather than keep it regular.
        float scaleX = bounds.width() / (maxX - minX);
        float scaleY = bounds.height() / (maxY - minY);
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        // Translating first puts the box center on the bounds center, and scaling then happens
        // about that center; in the other order the scale would act around the wrong point.
        this.matrix.postTranslate(centerX - ((minX + maxX) / 2.0f), centerY - ((minY + maxY) / 2.0f));
        this.matrix.postScale(scaleX, scaleY, centerX, centerY);
        outPath.transform(this.matrix);
    }

    @Override
    public String getShapeType() {
        return "Polygon";
    }

    @Override
    protected void buildFillPath(Path fillPath, RectF rectF) {
        // The fill path ignores the settings and is always a plain pentagon with sharp corners.
        buildPolygonPath(fillPath, rectF, 5, 0, 0);
    }

    @Override
    protected void buildPath(Path path, RectF rectF) {
        buildPolygonPath(path, rectF, this.numberOfSides, this.concaveLength, this.round);
    }

    @Override
    protected boolean differsFromState(SettingsStore store) {
        // Each stored value defaults to the current field, so a missing key counts as unchanged.
        return super.differsFromState(store) || this.numberOfSides != store.getInt("numberOfSides", this.numberOfSides) || this.concaveLength != store.getInt("concaveLength", this.concaveLength) || this.round != store.getInt("round", this.round) || this.roundMode != store.getInt("roundMode", this.roundMode);
    }

    @Override
    public float getAspectRatio() {
        return 1.0f;
    }

    @Override
    protected void loadState(SettingsStore store) {
        super.loadState(store);
        // Going through the setters clamps stored values, and missing keys keep the current
        // values.
        setNumberOfSides(store.getInt("numberOfSides", this.numberOfSides));
        setConcaveLength(store.getInt("concaveLength", this.concaveLength));
        setRound(store.getInt("round", this.round));
        setRoundMode(store.getInt("roundMode", this.roundMode));
    }

    @Override
    protected void saveState(SettingsStore store) {
        super.saveState(store);
        // These keys must stay the same as in loadState and differsFromState.
        store.putInt("numberOfSides", this.numberOfSides);
        store.putInt("concaveLength", this.concaveLength);
        store.putInt("round", this.round);
        store.putInt("roundMode", this.roundMode);
    }

    public int getConcaveLength() {
        return this.concaveLength;
    }

    @Override
    public SelectableItem createCopy(Context context) {
        ShapeObject newShape = new PolygonShape(context);
        newShape.copyFrom(this);
        return newShape;
    }

    public int getNumberOfSides() {
        return this.numberOfSides;
    }

    public int getRound() {
        return this.round;
    }

    public int getRoundMode() {
        return this.roundMode;
    }

    public void setConcaveLength(int concaveLength) {
        // Keeps concave within 0 to 95.
        this.concaveLength = Math.min(Math.max(concaveLength, 0), 95);
    }

    public void setNumberOfSides(int numberOfSides) {
        // Keeps the side count within 3 to 24.
        this.numberOfSides = Math.min(Math.max(numberOfSides, 3), 24);
    }

    public void setRound(int round) {
        this.round = Math.min(Math.max(round, 0), 100);
    }

    @Override
    public void onCopied(ShapeObject canvasObject) {
        super.onCopied(canvasObject);
        if (canvasObject instanceof PolygonShape) {
            PolygonShape polygonShape = (PolygonShape) canvasObject;
            // Fields are copied directly because the source's setters already clamped them.
            this.numberOfSides = polygonShape.numberOfSides;
            this.concaveLength = polygonShape.concaveLength;
            this.round = polygonShape.round;
            this.roundMode = polygonShape.roundMode;
        }
    }

    public void setRoundMode(int roundMode) {
        // Any value other than 1 or 2 becomes 0, which rounds both kinds of corner.
        if (roundMode == 1 || roundMode == 2) {
            this.roundMode = roundMode;
        } else {
            this.roundMode = 0;
        }
    }
}
