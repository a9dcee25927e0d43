/*
 * Static helpers on float coordinates; the ones that produce a point or a size write it into a
 * PointF or an array given by the caller.
 */
package geometry;

import android.graphics.PointF;

/**
 * Plane geometry of the editor: segment crossings, points in polygons and fitting sizes.
 */
public abstract class GeometryUtils {

    /**
     * Where the segment (x1,y1)-(x2,y2) crosses the segment (x3,y3)-(x4,y4), into out. False when
     * they do not cross (parallel segments never do).
     */
    public static boolean intersect(float x1, float y1, float x2, float y2,
            float x3, float y3, float x4, float y4, PointF out) {
        // The cross product of the two directions is zero for parallel or collinear segments, even
        // overlapping ones.
        float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        if (d == 0.0f) {
            return false;
        }
        float t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
        float u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
        // Endpoints count as crossings. For example, (0,0)-(2,2) and (0,2)-(2,0) give d = -8 and t
        // = u = 0.5, so they cross at (1,1).
        if (t < 0.0f || t > 1.0f || u < 0.0f || u > 1.0f) {
            return false;
        }
        if (out != null) {
            out.set(x1 + t * (x2 - x1), y1 + t * (y2 - y1));
        }
        return true;
    }

    /** Even-odd test of the point against the polygon through the points in order. */
    public static boolean isInsidePolygon(float x, float y, PointF[] polygon) {
        if (polygon == null || polygon.length < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            PointF a = polygon[i];
            PointF b = polygon[j];
            // One comparison is strict and the other is not, so each edge is half-open; horizontal
            // edges are skipped, which also avoids a division by zero.
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The size width x height scaled by ratio, rounded and at least 1, and scaled down again so
     * that neither side exceeds maxSide; into out as {width, height}.
     */
    public static void fitWithin(int width, int height, float ratio, int maxSide, int[] out) {
        float w = Math.max(width * ratio, 1.0f);
        float h = Math.max(height * ratio, 1.0f);
        float longest = Math.max(w, h);
        if (maxSide > 0 && longest > maxSide) {
            // 4000x3000 with ratio 0.5 and maxSide 1024 gives 2000x1500, which is then scaled to
            // 1024x768; a maxSide of 0 or less means no cap.
            w = w * maxSide / longest;
            h = h * maxSide / longest;
        }
        out[0] = Math.max(Math.round(w), 1);
        out[1] = Math.max(Math.round(h), 1);
    }
}
