/*
 * Builds the Bezier control points of a spline through given points. One tridiagonal system per
 * coordinate gives every segment's first control point, and each second control point is derived
 * from the next segment's first one.
 */
package geometry;

import android.graphics.PointF;

/**
 * Smooth curves through given points.
 */
public abstract class CurveUtils {

    /**
     * Control points of the smooth cubic Bezier spline through points (at least two): segment i
     * runs from points[i] to points[i + 1] with the control points out[0][i] and out[1][i]. The
     * spline has continuous first and second derivatives and free ends. Returns false when there
     * are fewer than two points.
     */
    public static boolean computeControlPoints(PointF[] points, PointF[][] out) {
        int n = points.length - 1;
        if (n < 1) {
            return false;
        }
        PointF[] first = new PointF[n];
        PointF[] second = new PointF[n];
        if (n == 1) {
            // a straight line: the control points at a third and two thirds
            first[0] = new PointF((2 * points[0].x + points[1].x) / 3, (2 * points[0].y + points[1].y) / 3);
            // Mirrors the one-third point about the start, which lands at two thirds: (0,0) to
            // (3,3) gives (1,1) and (2,2).
            second[0] = new PointF(2 * first[0].x - points[0].x, 2 * first[0].y - points[0].y);
        } else {
            float[] rx = new float[n];
            float[] ry = new float[n];
            for (int i = 1; i < n - 1; i++) {
                rx[i] = 4 * points[i].x + 2 * points[i + 1].x;
                ry[i] = 4 * points[i].y + 2 * points[i + 1].y;
            }
            // The first and last rows encode the free ends; the last row is halved, matching the
            // 3.5 diagonal in solve.
            rx[0] = points[0].x + 2 * points[1].x;
            ry[0] = points[0].y + 2 * points[1].y;
            rx[n - 1] = (8 * points[n - 1].x + points[n].x) / 2.0f;
            ry[n - 1] = (8 * points[n - 1].y + points[n].y) / 2.0f;
            float[] x = solve(rx);
            float[] y = solve(ry);
            for (int i = 0; i < n; i++) {
                first[i] = new PointF(x[i], y[i]);
                if (i < n - 1) {
                    // A reflection of the next first control point about the shared point keeps
                    // the curve smooth across that point.
                    second[i] = new PointF(2 * points[i + 1].x - x[i + 1], 2 * points[i + 1].y - y[i + 1]);
                } else {
                    // At the free end the point lies halfway between the last point and the last
                    // first control point.
                    second[i] = new PointF((points[n].x + x[n - 1]) / 2, (points[n].y + y[n - 1]) / 2);
                }
            }
        }
        out[0] = first;
        out[1] = second;
        return true;
    }

    /** The tridiagonal system of the first control points (Thomas algorithm). */
    private static float[] solve(float[] rhs) {
        int n = rhs.length;
        float[] x = new float[n];
        float[] tmp = new float[n];
        float b = 2.0f;
        x[0] = rhs[0] / b;
        for (int i = 1; i < n; i++) {
            tmp[i] = 1 / b;
            // The diagonal is 2 on the first row, 4 inside and 3.5 on the last; every off-diagonal
            // entry is 1.
            b = (i < n - 1 ? 4.0f : 3.5f) - tmp[i];
            x[i] = (rhs[i] - x[i - 1]) / b;
        }
        // Back substitution runs from the end toward row 0.
        for (int i = 1; i < n; i++) {
            x[n - i - 1] -= tmp[n - i] * x[n - i];
        }
        return x;
    }
}
