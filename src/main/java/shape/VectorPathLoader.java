/*
 * Parses an Android vector drawable resource with XmlResourceParser into one Path in viewport
 * units, then copies that path, scaled and shifted, into a caller's path. load() resets the loader
 * and must come before the getters and addToPath(), which read the stored name, viewport size and
 * outline. addPathData() turns each pathData string into contours of absolute steps, and with
 * inverse set, reverse() rebuilds each contour from end to start before it is written out. The
 * outline is kept between calls, so one load can serve many addToPath() calls.
 */
package shape;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Matrix;
import android.graphics.Path;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

import log.Log2;

/**
 * Reads the outline of a built-in shape from a vector drawable: its android:name, viewport size
 * and the pathData of its paths (M, L, H, V, Q, C and Z commands). Loaded inverse, every closed
 * outline runs the other way round, which text along the outline follows.
 */
public class VectorPathLoader {

    /**
     * Namespace of the android: attributes; every attribute read here is looked up by it and its
     * local name.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private String name = "";
    /**
     * Viewport width; load() keeps it at least 1e-3 so the scale in addToPath() stays finite.
     */
    private float width = 1.0f;
    private float height = 1.0f;
    /**
     * The outline in viewport units, kept from load() for every later addToPath() call.
     */
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();
    /**
     * Reused as the target of the transform, so the stored outline stays in viewport units and no
     * path is allocated per call.
     */
    private final Path scratch = new Path();

    public VectorPathLoader() {
    }

    /** Replaces what was loaded by the vector of resId. */
    public void load(Context context, int resId, boolean inverse) {
        // Everything is reset first, so nothing of the previous vector remains; whatever is read
        // before a failure stays.
        this.name = "";
        this.width = 1.0f;
        this.height = 1.0f;
        this.path.reset();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(resId);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("vector".equals(parser.getName())) {
                        String n = parser.getAttributeValue(ANDROID_NS, "name");
                        this.name = n != null ? n : "";
                        // A missing viewport size reads as 1, and a zero or negative size is
                        // raised to 1e-3.
                        this.width = Math.max(parser.getAttributeFloatValue(ANDROID_NS, "viewportWidth", 1.0f), 1e-3f);
                        this.height = Math.max(parser.getAttributeFloatValue(ANDROID_NS, "viewportHeight", 1.0f), 1e-3f);
                    } else if ("path".equals(parser.getName())) {
                        String data = parser.getAttributeValue(ANDROID_NS, "pathData");
                        if (data != null) {
                            // Every path element adds its contours to the same outline, in
                            // document order.
                            addPathData(this.path, data, inverse);
                        }
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // A parse error, including a malformed number in pathData, is logged and stops
            // reading; path elements already added stay in the outline.
            Log2.logException(e);
        } finally {
            if (parser != null) {
                // Closed in finally, so the resource parser is released on success and on failure.
                parser.close();
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    /** Adds the outline stretched from the viewport onto the rectangle. */
    public void addToPath(Path target, float left, float top, float right, float bottom) {
        this.matrix.reset();
        // Scale first, then translate, so viewport (0, 0) lands on (left, top): a 24 by 24
        // viewport drawn into (10, 20, 58, 44) scales by 2 and 1, and the point (12, 12) lands at
        // (34, 32).
        this.matrix.postScale((right - left) / this.width, (bottom - top) / this.height);
        this.matrix.postTranslate(left, top);
        this.scratch.reset();
        this.path.transform(this.matrix, this.scratch);
        target.addPath(this.scratch);
    }

    /** A drawing step: 'M', 'L', 'Q' or 'C' with its end point last, all absolute. */
    private static final class Step {
        final char type;
        final float[] p;

        Step(char type, float[] p) {
            this.type = type;
            this.p = p;
        }
    }

    /**
     * Works in two passes: first into contours of absolute steps, each with a closed flag, then
     * onto out, reversed when inverse is set. The steps are kept rather than drawn at once because
     * reversing needs a whole contour.
     */
    private static void addPathData(Path out, String data, boolean inverse) {
        ArrayList<ArrayList<Step>> contours = new ArrayList<>();
        ArrayList<Boolean> closed = new ArrayList<>();
        ArrayList<Step> current = null;
        float x = 0, y = 0, startX = 0, startY = 0;
        // The last command letter; numbers without a new letter repeat it, as pathData allows.
        char command = 0;
        int i = 0;
        int n = data.length();
        // Holds the operands of one command, at most six for C.
        float[] num = new float[6];
        while (i < n) {
            char c = data.charAt(i);
            if (Character.isLetter(c)) {
                command = c;
                i++;
                // Z marks the open contour closed, returns the pen to the contour's start and ends
                // the contour, so a later drawing command opens a new one there.
                if (c == 'Z' || c == 'z') {
                    if (current != null) {
                        closed.set(closed.size() - 1, Boolean.TRUE);
                    }
                    x = startX;
                    y = startY;
                    current = null;
                }
                continue;
            }
            if (c == ' ' || c == ',' || c == '\n' || c == '\t' || c == '\r') {
                i++;
                continue;
            }
            int count;
            switch (Character.toUpperCase(command)) {
                case 'M':
                case 'L':
                    count = 2;
                    break;
                case 'H':
                case 'V':
                    count = 1;
                    break;
                case 'Q':
                    count = 4;
                    break;
                case 'C':
                    count = 6;
                    break;
                // Any other letter, such as A, S or T, and numbers before the first letter, return
                // before the second pass, so this pathData adds nothing to out.
                default:
                    return;
            }
            // Each number is an optional sign, digits with at most one dot, and an exponent with
            // its own sign. A second dot starts the next number, so "1.5.5" reads as 1.5 and .5.
            // If the data runs out, the substring is empty and Float.parseFloat throws, which
            // load() catches.
            for (int k = 0; k < count; k++) {
                while (i < n && (data.charAt(i) == ' ' || data.charAt(i) == ',')) i++;
                int s = i;
                if (i < n && (data.charAt(i) == '-' || data.charAt(i) == '+')) i++;
                boolean dot = false;
                while (i < n) {
                    char d = data.charAt(i);
                    if (Character.isDigit(d)) {
                        i++;
                    } else if (d == '.' && !dot) {
                        dot = true;
                        i++;
                    } else if ((d == 'e' || d == 'E') && i + 1 < n) {
                        i++;
                        if (data.charAt(i) == '-' || data.charAt(i) == '+') i++;
                    } else {
                        break;
                    }
                }
                num[k] = Float.parseFloat(data.substring(s, i));
            }
            // Lowercase commands are relative: every point of the command, control points
            // included, is offset by the pen position before the command.
            boolean rel = Character.isLowerCase(command);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            char up = Character.toUpperCase(command);
            float[] p;
            if (up == 'M') {
                x = num[0] + ox;
                y = num[1] + oy;
                startX = x;
                startY = y;
                current = new ArrayList<>();
                contours.add(current);
                closed.add(Boolean.FALSE);
                current.add(new Step('M', new float[]{x, y}));
                // Pairs after a moveto are line steps of the same relativity: "m10 10 5 0" gives a
                // move to (10, 10) and a line to (15, 10).
                command = rel ? 'l' : 'L';
                continue;
            }
            // A drawing command after Z, or with no moveto before it, opens a new contour at the
            // pen position.
            if (current == null) {
                current = new ArrayList<>();
                contours.add(current);
                closed.add(Boolean.FALSE);
                current.add(new Step('M', new float[]{x, y}));
                startX = x;
                startY = y;
            }
            if (up == 'L') {
                p = new float[]{num[0] + ox, num[1] + oy};
                current.add(new Step('L', p));
            } else if (up == 'H') {
                // H keeps the current y and V keeps the current x; both are stored as plain line
                // steps.
                p = new float[]{num[0] + ox, y};
                current.add(new Step('L', p));
            } else if (up == 'V') {
                p = new float[]{x, num[0] + oy};
                current.add(new Step('L', p));
            } else if (up == 'Q') {
                p = new float[]{num[0] + ox, num[1] + oy, num[2] + ox, num[3] + oy};
                current.add(new Step('Q', p));
            } else {
                p = new float[]{num[0] + ox, num[1] + oy, num[2] + ox, num[3] + oy, num[4] + ox, num[5] + oy};
                current.add(new Step('C', p));
            }
            // The pen moves to the last point pair, which is the end point in every step type.
            x = p[p.length - 2];
            y = p[p.length - 1];
        }
        for (int c = 0; c < contours.size(); c++) {
            ArrayList<Step> steps = contours.get(c);
            if (inverse) {
                steps = reverse(steps);
            }
            for (Step s : steps) {
                float[] p = s.p;
                switch (s.type) {
                    case 'M':
                        out.moveTo(p[0], p[1]);
                        break;
                    case 'L':
                        out.lineTo(p[0], p[1]);
                        break;
                    case 'Q':
                        out.quadTo(p[0], p[1], p[2], p[3]);
                        break;
                    default:
                        out.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5]);
                        break;
                }
            }
            // Close after the steps; for a reversed contour this draws the same closing segment in
            // the opposite direction.
            if (closed.get(c)) {
                out.close();
            }
        }
    }

    /** The same contour walked from its end back to its start. */
    private static ArrayList<Step> reverse(ArrayList<Step> steps) {
        ArrayList<Step> out = new ArrayList<>();
        int last = steps.size() - 1;
        // The new contour starts at the old end point.
        float[] end = steps.get(last).p;
        out.add(new Step('M', new float[]{end[end.length - 2], end[end.length - 1]}));
        // Step i ran from the end of step i-1 to its own end, so walking back it ends at that
        // earlier point, and the first step, the original move, gives no segment. M(0,0) L(10,0)
        // C(a, b, (20,10)) becomes M(20,10) C(b, a, (10,0)) L(0,0).
        for (int i = last; i > 0; i--) {
            Step s = steps.get(i);
            float[] prev = steps.get(i - 1).p;
            float px = prev[prev.length - 2];
            float py = prev[prev.length - 1];
            if (s.type == 'Q') {
                // A quadratic keeps its single control point.
                out.add(new Step('Q', new float[]{s.p[0], s.p[1], px, py}));
            } else if (s.type == 'C') {
                // A cubic swaps its two control points, since they are met in the opposite order.
                out.add(new Step('C', new float[]{s.p[2], s.p[3], s.p[0], s.p[1], px, py}));
            } else {
                out.add(new Step('L', new float[]{px, py}));
            }
        }
        return out;
    }
}
