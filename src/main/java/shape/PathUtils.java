/*
 * Builds smooth cubic paths through given points, taking the control points from CurveUtils.
 */
package shape;

import android.graphics.Path;
import android.graphics.PointF;

import geometry.CurveUtils;

/**
 * Smooth paths through points.
 */
public abstract class PathUtils {

    /** Adds the smooth curve through the points (a dot for one point) to path. */
    public static void buildCurve(Path path, PointF[] points) {
        if (points == null || points.length == 0) {
            return;
        }
        path.moveTo(points[0].x, points[0].y);
        if (points.length == 1) {
            // A zero-length segment, so a stroke with a round or square cap shows a dot.
            path.lineTo(points[0].x, points[0].y);
            return;
        }
        PointF[][] controls = new PointF[2][];
        // On failure the path keeps only the moveTo.
        if (!CurveUtils.computeControlPoints(points, controls)) {
            return;
        }
        // Segment i runs from points[i] to points[i + 1], with controls[0][i] and controls[1][i]
        // as its control points.
        for (int i = 0; i < points.length - 1; i++) {
            path.cubicTo(controls[0][i].x, controls[0][i].y, controls[1][i].x, controls[1][i].y,
                    points[i + 1].x, points[i + 1].y);
        }
    }
}
