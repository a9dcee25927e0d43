/*
 * Builds a six-sided outline into a Path inside given bounds: the left and right sides are each
 * bent at the vertical center by an amount, and the corners are optionally rounded with quadratic
 * curves. The base shape's path building calls buildDefaultPath and buildCurrentPath, and both
 * delegate to buildHexagon, which also reads the round field. The three fields leftAmount,
 * rightAmount and round are clamped by their setters, and they round-trip through SettingsStore
 * under the keys "leftAmount", "rightAmount" and "round" in readAttributes and writeAttributes.
 */
package shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Hexagon Concave shape.
 */
public class HexagonConcaveShape extends BaseRectShape {
    /**
     * Left and right bend amounts, kept in -100..100 by the setters; only the magnitude sets how
     * far the middle vertex moves, and the sign picks the bend direction.
     */
    private int leftAmount;
    private int rightAmount;
    /**
     * Corner rounding in 0..100; 0 or less draws sharp corners.
     */
    private int round;

    /**
     * Constructs a Hexagon Concave.
     *
     * @param context A context
     */
    public HexagonConcaveShape(Context context) {
        super(context);

        // Defaults of 50 bend each side by an eighth of the width.
        this.leftAmount = 50;
        this.rightAmount = 50;
        this.round = 0;
    }

    /**
     * Builds a Hexagon shape into a path.
     *
     * @param path A path
     * @param bounds The bounds of the path
     * @param leftAmount Indent amount for left side, -100 .. 100
     * @param rightAmount Indent amount for right side, -100 .. 100
     */
    private void buildHexagon(Path path, RectF bounds, int leftAmount,
            int rightAmount) {
        float width = bounds.width();
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;
        // This is the Y coordinate of the vertical center, not half the height; the middle
        // vertices of both sides sit on it.
        float halfHeight = bounds.centerY();
        // True when the amount is positive. On the left, positive draws the middle vertex inward
        // at leftOffset. On the right, positive pulls the top and bottom corners in to rightOffset
        // and puts the middle vertex on the right edge, so the side points outward. Zero or
        // negative does the reverse.
        boolean leftAmountIsNegative = leftAmount > 0;
        boolean rightAmountIsNegative = rightAmount > 0;
        // An amount of 100 moves the vertex a quarter of the width; for example, width 200 with
        // amount 100 gives a leftDiff of 50 and a leftOffset of left + 50. The absolute value is
        // taken so that only the branch flags carry the sign.
        float leftDiff = (leftAmount * width) / 400f;
        if (leftDiff < 0) {
            leftDiff = -leftDiff;
        }
        float rightDiff = (rightAmount * width) / 400f;
        if (rightDiff < 0) {
            rightDiff = -rightDiff;
        }
        // With an amount of 0 both diffs are 0, the offsets equal the edges, and either branch
        // draws a plain rectangle.
        float leftOffset = left + leftDiff;
        float rightOffset = right - rightDiff;

        if (round <= 0) {
            // Polygon without rounded corners
            if (leftAmountIsNegative) {
                path.moveTo(left, top);
            } else {
                path.moveTo(leftOffset, top);
            }
            // The right side is traced top to bottom, going through the middle vertex at the
            // center Y.
            if (rightAmountIsNegative) {
                float realRightOffset = rightOffset;
                path.lineTo(realRightOffset, top);
                path.lineTo(right, halfHeight);
                path.lineTo(realRightOffset, bottom);
            } else {
                float realRightOffset = right;
                path.lineTo(realRightOffset, top);
                path.lineTo(rightOffset, halfHeight);
                path.lineTo(realRightOffset, bottom);
            }
            // The left side is traced bottom to top, and close() supplies the final edge back to
            // the start point.
            if (leftAmountIsNegative) {
                float realLeftOffset = left;
                path.lineTo(realLeftOffset, bottom);
                path.lineTo(leftOffset, halfHeight);
            } else {
                float realLeftOffset = leftOffset;
                path.lineTo(realLeftOffset, bottom);
                path.lineTo(left, halfHeight);
            }
        } else {
            // Polygon with rounded corners
            float halfBoundsHeight = bounds.height() * 0.5f;
            // Half the height is one leg of the slanted side, and the horizontal diff is the
            // other.
            float halfBoundsHeightSquared = halfBoundsHeight * halfBoundsHeight;

            // Left side radii
            double leftSideLength =
                    Math.sqrt(leftDiff * leftDiff + halfBoundsHeightSquared);
            // The rounding distance is round/200 of the slanted side's length, capped at a quarter
            // of the width. For example, width 200, height 100, amount 100 and round 100 give a
            // side of about 70.71 and a rounding of about 35.36, below the cap of 50.
            float leftRounding = (float) Math.min(
                    leftSideLength * round / 200.0,
                    width * 0.25);
            // This is the slope angle of the slanted side. The X and Y offsets project the
            // rounding distance along that side; in the example above the angle is 45 degrees, so
            // each offset is about 25.
            float leftRoundingAngle = (float)Math.atan2(halfBoundsHeight,
                    leftDiff);
            float leftRoundingOffsetX =
                    (float) (leftRounding * Math.cos(leftRoundingAngle));
            float leftRoundingOffsetY =
                    (float) (leftRounding * Math.sin(leftRoundingAngle));

            // Right side radii
            double rightSideLength =
                    Math.sqrt(rightDiff * rightDiff + halfBoundsHeightSquared);
            float rightRounding = (float) Math.min(
                    rightSideLength * round / 200.0,
                    width * 0.25);
            float rightRoundingAngle = (float)Math.atan2(halfBoundsHeight,
                    rightDiff);
            float rightRoundingOffsetX =
                    (float) (rightRounding * Math.cos(rightRoundingAngle));
            float rightRoundingOffsetY =
                    (float) (rightRounding * Math.sin(rightRoundingAngle));

            // Start point on the top edge
            if (leftAmountIsNegative) {
                float realLeftOffset = left;
                // The start point is moved right by the rounding distance so that the last curve
                // of the left side can end exactly here.
                path.moveTo(leftRounding + realLeftOffset, top);
            } else {
                float realLeftOffset = leftOffset;
                path.moveTo(leftRounding + realLeftOffset, top);
            }

            // Right side
            if (rightAmountIsNegative) {
                // Each corner is cut short by the rounding distance along both edges that meet
                // there, and a quadTo then uses the corner itself as the control point.
                path.lineTo(rightOffset - rightRounding, top);
                float f = rightOffset + rightRoundingOffsetX;
                path.quadTo(rightOffset, top, f,
                        top + rightRoundingOffsetY);
                path.lineTo(right - rightRoundingOffsetX,
                        halfHeight - rightRoundingOffsetY);
                f = right - rightRoundingOffsetX;
                path.quadTo(right, halfHeight, f,
                        halfHeight + rightRoundingOffsetY);
                path.lineTo(rightOffset + rightRoundingOffsetX,
                        bottom - rightRoundingOffsetY);
                path.quadTo(rightOffset, bottom, rightOffset - rightRounding,
                        bottom);
            } else {
                // The right corners lie on the right edge and the middle vertex at rightOffset,
                // mirroring the branch above.
                path.lineTo(right - rightRounding, top);
                float f = right - rightRoundingOffsetX;
                path.quadTo(right, top, f,
                        top + rightRoundingOffsetY);
                path.lineTo(rightOffset + rightRoundingOffsetX,
                        halfHeight - rightRoundingOffsetY);
                f = rightOffset + rightRoundingOffsetX;
                path.quadTo(rightOffset, halfHeight, f,
                        halfHeight + rightRoundingOffsetY);
                path.lineTo(right - rightRoundingOffsetX,
                        bottom - rightRoundingOffsetY);
                path.quadTo(right, bottom, right - rightRounding, bottom);
            }

            // Left side
            if (leftAmountIsNegative) {
                // The left side starts where the right side's bottom curve ended and walks up
                // through the three left corners.
                path.lineTo(left + leftRounding, bottom);
                float f = left + leftRoundingOffsetX;
                path.quadTo(left, bottom,
                        f, bottom - leftRoundingOffsetY);
                path.lineTo(leftOffset - leftRoundingOffsetX,
                        halfHeight + leftRoundingOffsetY);
                f = leftOffset - leftRoundingOffsetX;
                path.quadTo(leftOffset, halfHeight, f,
                        halfHeight - leftRoundingOffsetY);
                path.lineTo(leftRoundingOffsetX + left,
                        top + leftRoundingOffsetY);
                path.quadTo(left, top,
                        left + leftRounding, top);
            } else {
                // The top and bottom corners here are at leftOffset and the middle one is on the
                // left edge.
                path.lineTo(leftOffset + leftRounding, bottom);
                float f = leftOffset - leftRoundingOffsetX;
                path.quadTo(leftOffset, bottom,
                        f, bottom - leftRoundingOffsetY);
                path.lineTo(leftRoundingOffsetX + left,
                        halfHeight + leftRoundingOffsetY);
                f = leftRoundingOffsetX + left;
                path.quadTo(left, halfHeight,
                        f, halfHeight - leftRoundingOffsetY);
                path.lineTo(leftOffset - leftRoundingOffsetX,
                        top + leftRoundingOffsetY);
                path.quadTo(leftOffset, top,
                        leftOffset + leftRounding, top);
            }
        }
        path.close();
    }

    @Override
    public String getTypeName() {
        return "HexagonConcave";
    }

    @Override
    protected void buildDefaultPath(Path path, RectF bounds) {
        // The default shape always bends both sides by the full 100, but it still uses the current
        // round value.
        buildHexagon(path, bounds, 100, 100);
    }

    @Override
    protected void buildCurrentPath(Path path, RectF bounds) {
        buildHexagon(path, bounds, leftAmount, rightAmount);
    }

    @Override
    public float getCornerRadius() {
        // No corner radius is reported for this shape, even when round is above 0.
        return 0;
    }

    @Override
    protected boolean isDifferentFrom(SettingsStore attributes) {
        // Each missing key falls back to the current value, so an absent attribute never counts as
        // a difference.
        return
            super.isDifferentFrom(attributes) ||
                leftAmount != attributes.getInt("leftAmount", leftAmount) ||
                rightAmount != attributes.getInt("rightAmount", rightAmount) ||
                round != attributes.getInt("round", round);
    }

    @Override
    public float getDefaultSize() {
        return 4;
    }

    @Override
    protected void readAttributes(SettingsStore attributes) {
        // Values are read through the setters, so out-of-range stored values are clamped rather
        // than kept.
        super.readAttributes(attributes);
        setLeftAmount(attributes.getInt("leftAmount", leftAmount));
        setRightAmount(attributes.getInt("rightAmount", rightAmount));
        setRound(attributes.getInt("round", round));
    }

    @Override
    protected void writeAttributes(SettingsStore attributes) {
        super.writeAttributes(attributes);
        attributes.putInt("leftAmount", leftAmount);
        attributes.putInt("rightAmount", rightAmount);
        attributes.putInt("round", round);
    }

    public int getLeftAmount() {
        return leftAmount;
    }

    @Override
    public SelectableItem createInstance(Context context) {
        // The new instance starts from constructor defaults, and copyStateFrom then replaces them
        // with this shape's state.
        ShapeObject instance = new HexagonConcaveShape(context);
        instance.copyStateFrom(this);
        return instance;
    }

    public int getRightAmount() {
        return rightAmount;
    }

    public int getRound() {
        return round;
    }

    public void setLeftAmount(int leftAmount) {
        // For example, -150 becomes -100 and 120 becomes 100.
        this.leftAmount = Math.min(Math.max(leftAmount, -100), 100);
    }

    public void setRightAmount(int rightAmount) {
        this.rightAmount = Math.min(Math.max(rightAmount, -100), 100);
    }

    public void setRound(int round) {
        this.round = Math.min(Math.max(round, 0), 100);
    }

    @Override
    public void copyFrom(ShapeObject source) {
        super.copyFrom(source);
        // The bend and round fields are copied only from another HexagonConcaveShape; for any
        // other source type only the base state is taken.
        if (source instanceof HexagonConcaveShape) {
            HexagonConcaveShape sourceHexagonConcaveShape =
                    (HexagonConcaveShape)source;
            leftAmount = sourceHexagonConcaveShape.leftAmount;
            rightAmount = sourceHexagonConcaveShape.rightAmount;
            round = sourceHexagonConcaveShape.round;
        }
    }
}
