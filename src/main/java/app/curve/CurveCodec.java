/*
 * Models two tone adjustments per colour channel and converts them to lookup tables, preset
 * strings and binary files. CurveChannel2 keeps sorted points and derives spline slopes and Bezier
 * controls from them in recompute; valueAt, getState and setCount all read those slopes, so points
 * must change through setPoints or be followed by recompute. CurveChannel keeps five level values
 * and builds its table with a gamma power. The static helpers expect channel arrays of four,
 * indexed as FILE_ORDER maps them. Both file readers go through readShort, which throws one
 * prepared format exception on truncated data.
 */
package app.curve;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.database.AppDatabase;
import app.file.StreamUtil;
import lib.exception.LException;
import lib.exception.LFileFormatException;
import stream.StreamOpener;

/**
 * The channels of the Curves (CurveChannel2) and Levels (CurveChannel) tabs and how they are kept:
 * as the 256-entry tables the colour filter applies, in presets (PresetRecord), and in the files
 * of other editors (.acv curves, .alv levels). Channels are indexed 0 red, 1 green, 2 blue and 3
 * all (RGB); the files list the composite first, then red, green and blue.
 */
public abstract class CurveCodec {

    /**
     * Bounds for a curve's point count; setIdentity, setCount, decodePoints and the .acv reader
     * all clamp to or reject against them.
     */
    private static final int MIN_POINTS = 2;
    private static final int MAX_POINTS = 19;

    /** The number of points a new curve has. */
    public static int defaultCount() {
        return 5;
    }

    /** File order (composite, red, green, blue) to channel index. */
    private static final int[] FILE_ORDER = {3, 0, 1, 2};

    // ------------------------------------------------------------------------------------
    // Curves

    /**
     * A curve through points given as fractions of the graph: x 0..1 is the input 0..255 from the
     * left, y 0..1 the output 255..0 from the top. Between two points it is a cubic (natural
     * spline) segment, given for drawing as the Bezier control points control1[i], control2[i] of
     * the segment from point i to point i + 1.
     */
    public static class CurveChannel2 {
        /**
         * Sorted by x, which the readers enforce; coordinates 0..1 with y measured from the top,
         * so a point (0.25, 0.25) maps input 64 to output 191.
         */
        private PointF[] points;
        private PointF[] control1;
        private PointF[] control2;
        /**
         * The spline's dy/dx at each point, one per point, filled by recompute and read by valueAt
         * and the controls.
         */
        private float[] slopes;

        public CurveChannel2(int count) {
            setIdentity(count);
        }

        public PointF[] getPoints() {
            return points;
        }

        public PointF[] getControl1() {
            return control1;
        }

        public PointF[] getControl2() {
            return control2;
        }

        /** A straight diagonal line through the same number of points. */
        public void reset() {
            setIdentity(points.length);
        }

        private void setIdentity(int count) {
            // Count clamped to 2..19, then points spaced evenly along the diagonal from (0, 1) to
            // (1, 0), which maps every input to itself; count 5 gives x 0, 0.25, 0.5, 0.75, 1.
            count = Math.max(MIN_POINTS, Math.min(MAX_POINTS, count));
            PointF[] p = new PointF[count];
            for (int i = 0; i < count; i++) {
                float t = i / (float) (count - 1);
                p[i] = new PointF(t, 1f - t);
            }
            setPoints(p);
        }

        void setPoints(PointF[] p) {
            points = p;
            // One pair of controls per segment, one fewer than points; the given array becomes the
            // points as it is, without a copy.
            control1 = new PointF[p.length - 1];
            control2 = new PointF[p.length - 1];
            for (int i = 0; i < p.length - 1; i++) {
                control1[i] = new PointF();
                control2[i] = new PointF();
            }
            // All arrays are sized before recompute, which only fills them.
            slopes = new float[p.length];
            recompute();
        }

        /**
         * Computes the control points again after points moved: the slopes of the natural cubic
         * spline through the points, as Bezier controls at a third of each segment.
         */
        public void recompute() {
            int n = points.length;
            float[] h = new float[n - 1];
            for (int i = 0; i < n - 1; i++) {
                // Segment widths, floored at 1e-6 so two points with the same x do not divide by
                // zero below.
                h[i] = Math.max(points[i + 1].x - points[i].x, 1e-6f);
            }
            // Second derivatives of the natural spline (tridiagonal system, zero at both ends).
            float[] m = new float[n];
            // With two points the second derivatives stay zero and the single segment is a
            // straight line.
            if (n > 2) {
                float[] a = new float[n];
                float[] b = new float[n];
                float[] c = new float[n];
                float[] d = new float[n];
                // Rows 1..n-2 of h[i-1] m[i-1] + 2 (h[i-1] + h[i]) m[i] + h[i] m[i+1] = 6 times
                // the change of secant slope at point i; the end rows are left out because m[0]
                // and m[n-1] stay 0.
                for (int i = 1; i < n - 1; i++) {
                    a[i] = h[i - 1];
                    b[i] = 2 * (h[i - 1] + h[i]);
                    c[i] = h[i];
                    d[i] = 6 * ((points[i + 1].y - points[i].y) / h[i]
                            - (points[i].y - points[i - 1].y) / h[i - 1]);
                }
                // Forward elimination of the tridiagonal system from row 2, removing a[i] with the
                // row above.
                for (int i = 2; i < n - 1; i++) {
                    float w = a[i] / b[i - 1];
                    b[i] -= w * c[i - 1];
                    d[i] -= w * d[i - 1];
                }
                // Back substitution from the last inner row up to row 1.
                m[n - 2] = d[n - 2] / b[n - 2];
                for (int i = n - 3; i >= 1; i--) {
                    m[i] = (d[i] - c[i] * m[i + 1]) / b[i];
                }
            }
            for (int i = 0; i < n - 1; i++) {
                float dy = (points[i + 1].y - points[i].y) / h[i];
                // Slope at the left end of segment i; the last point's slope comes from the right
                // end of the last segment, which needs its own formula.
                slopes[i] = dy - h[i] * (2 * m[i] + m[i + 1]) / 6;
                if (i == n - 2) {
                    slopes[i + 1] = dy + h[i] * (m[i] + 2 * m[i + 1]) / 6;
                }
            }
            for (int i = 0; i < n - 1; i++) {
                // Controls a third of the segment in from each end, moved along the end slopes,
                // give a Bezier that traces the same cubic as the Hermite form in valueAt.
                float third = (points[i + 1].x - points[i].x) / 3;
                control1[i].set(points[i].x + third, points[i].y + slopes[i] * third);
                control2[i].set(points[i + 1].x - third, points[i + 1].y - slopes[i + 1] * third);
            }
        }

        /** The curve's y (0..1 from the top) at x (0..1); flat outside the first and last point. */
        public float valueAt(float x) {
            int n = points.length;
            if (x <= points[0].x) {
                return points[0].y;
            }
            if (x >= points[n - 1].x) {
                return points[n - 1].y;
            }
            int i = 0;
            // Linear search for the segment whose right point is at or beyond x; it stops at the
            // last segment.
            while (i < n - 2 && x > points[i + 1].x) {
                i++;
            }
            float x0 = points[i].x;
            float h = points[i + 1].x - x0;
            // A zero-width segment gives the right point's y instead of dividing by zero.
            if (h <= 0) {
                return points[i + 1].y;
            }
            float t = (x - x0) / h;
            float t2 = t * t;
            float t3 = t2 * t;
            // Hermite form of the segment, the same cubic as its Bezier controls
            return (2 * t3 - 3 * t2 + 1) * points[i].y + (t3 - 2 * t2 + t) * h * slopes[i]
                    + (-2 * t3 + 3 * t2) * points[i + 1].y + (t3 - t2) * h * slopes[i + 1];
        }

        /** The table of the curve: output 0..255 for each input 0..255. */
        public int[] getState() {
            int[] table = new int[256];
            for (int i = 0; i < 256; i++) {
                float y = valueAt(i / 255f);
                // Output counts from the bottom, so 1 - y; a y of 0.2 gives round(0.8 * 255) =
                // 204. Clamped because the spline can overshoot 0..1 between points.
                table[i] = clamp(Math.round((1f - y) * 255f));
            }
            return table;
        }

        /**
         * Sets the number of points, keeping the curve's shape (the new points lie on the curve,
         * evenly spaced between the first and the last point). Returns false when it has that
         * many already.
         */
        boolean setCount(int count) {
            count = Math.max(MIN_POINTS, Math.min(MAX_POINTS, count));
            if (count == points.length) {
                return false;
            }
            // New points spread between the current first and last x, not across 0..1, so a curve
            // starting at x 0.1 keeps starting there.
            float x0 = points[0].x;
            float x1 = points[points.length - 1].x;
            PointF[] p = new PointF[count];
            for (int i = 0; i < count; i++) {
                float x = x0 + (x1 - x0) * i / (count - 1);
                // Sampled before setPoints replaces the arrays, so valueAt still reads the old
                // curve; y is clamped to the graph.
                p[i] = new PointF(x, Math.max(0f, Math.min(1f, valueAt(x))));
            }
            setPoints(p);
            return true;
        }

        String encodePoints() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < points.length; i++) {
                if (i > 0) {
                    sb.append(';');
                }
                // Points joined by ';', x and y by ','; a two-point diagonal writes
                // "0.0,1.0;1.0,0.0".
                sb.append(points[i].x).append(',').append(points[i].y);
            }
            return sb.toString();
        }

        boolean decodePoints(String s) {
            if (s == null) {
                return false;
            }
            String[] items = s.split(";");
            // A wrong number of points rejects the whole string; the callers then reset the
            // channel.
            if (items.length < MIN_POINTS || items.length > MAX_POINTS) {
                return false;
            }
            PointF[] p = new PointF[items.length];
            try {
                for (int i = 0; i < items.length; i++) {
                    String[] xy = items[i].split(",");
                    float x = Float.parseFloat(xy[0].trim());
                    float y = Float.parseFloat(xy[1].trim());
                    // Each coordinate is clamped to 0..1; an item with no ',' or with a bad number
                    // throws and the method returns false with the channel unchanged.
                    p[i] = new PointF(Math.max(0f, Math.min(1f, x)), Math.max(0f, Math.min(1f, y)));
                    // x must not decrease; equal x is allowed and handled by the width floor in
                    // recompute.
                    if (i > 0 && p[i].x < p[i - 1].x) {
                        return false;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            setPoints(p);
            return true;
        }
    }

    /**
     * The point counts of the channels, "n0,n1,n2,n3" (what the tab keeps as the user's number of
     * points). Each channel becomes a straight line with that many points.
     */
    public static void parseString(CurveChannel2[] channels, String spec) {
        if (spec == null || spec.isEmpty()) {
            return;
        }
        String[] items = spec.split(",");
        // Extra items or channels are ignored, and an item that is not a number leaves its channel
        // as it was; a valid count replaces the curve with a fresh diagonal.
        for (int i = 0; i < channels.length && i < items.length; i++) {
            try {
                int count = Integer.parseInt(items[i].trim());
                channels[i].setIdentity(count);
            } catch (NumberFormatException e) {
                // Keeps the channel
            }
        }
    }

    public static String serializeString(CurveChannel2[] channels) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < channels.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Only the point counts are written, not the positions, matching what parseString
            // reads back.
            sb.append(channels[i].getPoints().length);
        }
        return sb.toString();
    }

    /** Gives the channel the number of points; false when it has that many already. */
    public static boolean addPoint(CurveChannel2[] channels, int channel, int count) {
        // An index out of range changes nothing and reports false.
        if (channel < 0 || channel >= channels.length) {
            return false;
        }
        return channels[channel].setCount(count);
    }

    /** The points of each channel under "Curve0".."Curve3"; channels missing there are reset. */
    public static void applyPreset(CurveChannel2[] channels, AppDatabase.PresetRecord record) {
        for (int i = 0; i < channels.length; i++) {
            // A null record reads every channel as missing, so all of them are reset.
            String s = record != null ? record.getString("Curve" + i, null) : null;
            if (!channels[i].decodePoints(s)) {
                channels[i].reset();
            }
        }
    }

    public static AppDatabase.PresetRecord toPreset(CurveChannel2[] channels) {
        AppDatabase.PresetRecord record = new AppDatabase.PresetRecord();
        for (int i = 0; i < channels.length; i++) {
            record.putString("Curve" + i, channels[i].encodePoints());
        }
        return record;
    }

    /**
     * An .acv file: version 4, the number of curves, then for each curve its point count and the
     * points as (output, input) pairs of 0..255, all big-endian 16-bit.
     */
    public static byte[] encode(CurveChannel2[] channels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: version 4 and four curves, written in file order.
        writeShort(out, 4);
        writeShort(out, FILE_ORDER.length);
        for (int index : FILE_ORDER) {
            PointF[] p = channels[index].getPoints();
            writeShort(out, p.length);
            for (PointF point : p) {
                // Output then input, both 0..255; a point at (0.5, 0.5) writes 128 and 128, the
                // rounding of 127.5.
                writeShort(out, clamp(Math.round((1f - point.y) * 255f)));
                writeShort(out, clamp(Math.round(point.x * 255f)));
            }
        }
        return out.toByteArray();
    }

    /** Reads an .acv file into the channels. */
    public static void load(CurveChannel2[] channels, Context context, Uri uri) throws LException {
        byte[] data = readAll(context, uri);
        LException bad = new LFileFormatException("ACV", uri.toString());
        int[] pos = {0};
        int version = readShort(data, pos, bad);
        int count = readShort(data, pos, bad);
        // Versions 1 and 4 are accepted; a file with no curves is rejected.
        if ((version != 1 && version != 4) || count < 1) {
            throw bad;
        }
        PointF[][] curves = new PointF[FILE_ORDER.length][];
        // At most four curves are read; more in the file are ignored, and fewer leave the
        // remaining entries null.
        for (int c = 0; c < count && c < FILE_ORDER.length; c++) {
            int n = readShort(data, pos, bad);
            if (n < MIN_POINTS || n > MAX_POINTS) {
                throw bad;
            }
            PointF[] p = new PointF[n];
            for (int i = 0; i < n; i++) {
                int output = readShort(data, pos, bad);
                int input = readShort(data, pos, bad);
                // Values above 255 are clamped rather than rejected; output 0 becomes y 1, the
                // bottom of the graph.
                p[i] = new PointF(clamp(input) / 255f, 1f - clamp(output) / 255f);
                if (i > 0 && p[i].x < p[i - 1].x) {
                    throw bad;
                }
            }
            curves[c] = p;
        }
        // Channels change only after the whole file has parsed, so a bad file leaves them as they
        // were; a channel the file lacks goes back to the diagonal.
        for (int c = 0; c < FILE_ORDER.length; c++) {
            CurveChannel2 channel = channels[FILE_ORDER[c]];
            if (curves[c] != null) {
                channel.setPoints(curves[c]);
            } else {
                channel.reset();
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Levels

    /**
     * Levels of a channel as five values: 0 input black, 1 gamma (midtone), 2 input white, 3 output
     * black, 4 output white. The input and output values are fractions of 0..255; the midtone is
     * the position of the gamma point between input black and white (0.5 is gamma 1).
     */
    public static class CurveChannel {
        /**
         * Identity levels: full input and output range, midtone in the middle, which is gamma 1.
         */
        private static final float[] DEFAULTS = {0f, 0.5f, 1f, 0f, 1f};
        private final float[] points = new float[5];

        public CurveChannel() {
            reset();
        }

        public float[] getPoints() {
            return points;
        }

        public void reset() {
            System.arraycopy(DEFAULTS, 0, points, 0, points.length);
        }

        /**
         * Sets one value (0..1). Moving the input black or white keeps the midtone at the same
         * place between them.
         */
        public void setPoint(int index, float value) {
            value = Math.max(0f, Math.min(1f, value));
            if (index == 0 || index == 2) {
                // t is the midtone's fraction between black and white before the move; a span of
                // zero or less uses the middle.
                float span = points[2] - points[0];
                float t = span > 0 ? (points[1] - points[0]) / span : 0.5f;
                points[index] = value;
                // The midtone is placed again at the same fraction; black 0, midtone 0.25 and
                // white moved from 1 to 0.6 puts the midtone at 0.15.
                points[1] = points[0] + (points[2] - points[0]) * t;
            } else if (index >= 0 && index < points.length) {
                points[index] = value;
            }
        }

        /** The gamma the midtone point stands for (1 in the middle, above 1 brightens). */
        public float getGamma() {
            float span = points[2] - points[0];
            float t = span > 0 ? (points[1] - points[0]) / span : 0.5f;
            // t is kept off 0 and 1 so the logarithm stays finite; gamma = log(t) / log(0.5), so t
            // 0.5 gives 1 and t 0.25 gives 2, then the result is held in 0.1..9.99.
            t = Math.max(0.001f, Math.min(0.999f, t));
            float gamma = (float) (Math.log(t) / Math.log(0.5));
            return Math.max(0.1f, Math.min(9.99f, gamma));
        }

        private void setGamma(float gamma) {
            gamma = Math.max(0.1f, Math.min(9.99f, gamma));
            // Inverse of getGamma: t = 0.5^gamma, so gamma 2 puts the midtone a quarter of the way
            // from black to white.
            float t = (float) Math.pow(0.5, gamma);
            points[1] = points[0] + (points[2] - points[0]) * t;
        }

        /** The value as shown: 0..255, the gamma with two decimals. */
        public String getValue(int index) {
            if (index == 1) {
                // Locale.US keeps the decimal mark a point.
                return String.format(java.util.Locale.US, "%.2f", getGamma());
            }
            // Other values as 0..255, rounded.
            return "" + Math.round(points[index] * 255f);
        }

        /**
         * output = outBlack + (outWhite - outBlack) * ((input - inBlack) / (inWhite - inBlack))
         * ^ (1 / gamma)
         */
        public int[] getTable() {
            int[] table = new int[256];
            float inLow = points[0] * 255f;
            float inHigh = points[2] * 255f;
            float outLow = points[3] * 255f;
            float outHigh = points[4] * 255f;
            double exponent = 1.0 / getGamma();
            for (int i = 0; i < 256; i++) {
                float t;
                // When white is at or below black the map becomes a step: inputs below black give
                // 0 and the rest 1.
                if (inHigh <= inLow) {
                    t = i < inLow ? 0f : 1f;
                } else {
                    // Otherwise a linear ramp clamped to 0..1; black 51 and white 204 take input
                    // 127.5 to 0.5.
                    t = Math.max(0f, Math.min(1f, (i - inLow) / (inHigh - inLow)));
                }
                // The power bends the ramp: with gamma 2 the exponent is 0.5, so t 0.25 becomes
                // 0.5, which is then spread between output black and white.
                double v = Math.pow(t, exponent);
                table[i] = clamp((int) Math.round(outLow + (outHigh - outLow) * v));
            }
            return table;
        }

        String encode() {
            // Five floats joined by ',' in the order of points (black, midtone, white, output
            // black, output white), not the file's order.
            return points[0] + "," + points[1] + "," + points[2] + "," + points[3] + ","
                    + points[4];
        }

        boolean decode(String s) {
            if (s == null) {
                return false;
            }
            String[] items = s.split(",");
            if (items.length != 5) {
                return false;
            }
            float[] v = new float[5];
            try {
                for (int i = 0; i < 5; i++) {
                    // Each value is clamped to 0..1, and points change only when all five parse.
                    v[i] = Math.max(0f, Math.min(1f, Float.parseFloat(items[i].trim())));
                }
            } catch (NumberFormatException e) {
                return false;
            }
            System.arraycopy(v, 0, points, 0, 5);
            return true;
        }

        void set(int inLow, int inHigh, int outLow, int outHigh, float gamma) {
            // File values 0..255 become fractions; the gamma is set last because it places the
            // midtone between the new black and white.
            points[0] = clamp(inLow) / 255f;
            points[2] = clamp(inHigh) / 255f;
            points[3] = clamp(outLow) / 255f;
            points[4] = clamp(outHigh) / 255f;
            setGamma(gamma);
        }
    }

    /** The values of each channel under "Level0".."Level3"; channels missing there are reset. */
    public static void apply(CurveChannel[] channels, AppDatabase.PresetRecord record) {
        for (int i = 0; i < channels.length; i++) {
            // A missing record, or a value that does not hold five numbers, resets that channel to
            // DEFAULTS.
            String s = record != null ? record.getString("Level" + i, null) : null;
            if (!channels[i].decode(s)) {
                channels[i].reset();
            }
        }
    }

    public static AppDatabase.PresetRecord toRecord(CurveChannel[] channels) {
        AppDatabase.PresetRecord record = new AppDatabase.PresetRecord();
        for (int i = 0; i < channels.length; i++) {
            record.putString("Level" + i, channels[i].encode());
        }
        return record;
    }

    /**
     * An .alv file: version 2, then 29 records of five big-endian 16-bit values (input black,
     * input white, output black, output white, gamma * 100): the composite, red, green, blue and
     * 25 unused ones.
     */
    public static byte[] toBytes(CurveChannel[] channels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, 2);
        for (int r = 0; r < 29; r++) {
            if (r < FILE_ORDER.length) {
                CurveChannel c = channels[FILE_ORDER[r]];
                float[] p = c.getPoints();
                // Each record: input black, input white, output black, output white, then the
                // gamma in hundredths, so gamma 1.25 writes 125.
                writeShort(out, Math.round(p[0] * 255f));
                writeShort(out, Math.round(p[2] * 255f));
                writeShort(out, Math.round(p[3] * 255f));
                writeShort(out, Math.round(p[4] * 255f));
                writeShort(out, Math.round(c.getGamma() * 100f));
            } else {
                // Padding records hold identity levels: 0, 255, 0, 255 and gamma 1.
                writeShort(out, 0);
                writeShort(out, 255);
                writeShort(out, 0);
                writeShort(out, 255);
                writeShort(out, 100);
            }
        }
        return out.toByteArray();
    }

    /** Reads an .alv file into the channels. */
    public static void load(CurveChannel[] channels, Context context, Uri uri) throws LException {
        byte[] data = readAll(context, uri);
        LException bad = new LFileFormatException("ALV", uri.toString());
        int[] pos = {0};
        int version = readShort(data, pos, bad);
        // Only version 2 is read, and only its first four records; the rest of the file is not
        // read.
        if (version != 2) {
            throw bad;
        }
        for (int r = 0; r < FILE_ORDER.length; r++) {
            int inLow = readShort(data, pos, bad);
            int inHigh = readShort(data, pos, bad);
            int outLow = readShort(data, pos, bad);
            int outHigh = readShort(data, pos, bad);
            int gamma = readShort(data, pos, bad);
            // Values are unsigned 16-bit, so only upper bounds need checks; the gamma must lie in
            // 0.10..9.99.
            if (inLow > 255 || inHigh > 255 || outLow > 255 || outHigh > 255
                    || gamma < 10 || gamma > 999) {
                throw bad;
            }
            // Each channel is set as its record is read, so a record failing later leaves the
            // earlier channels already changed; 150 becomes gamma 1.5.
            channels[FILE_ORDER[r]].set(inLow, inHigh, outLow, outHigh, gamma / 100f);
        }
    }

    // ------------------------------------------------------------------------------------

    private static int clamp(int v) {
        // Holds a value to 0..255.
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        // Big-endian, high byte first; only the low 16 bits of v are written.
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private static int readShort(byte[] data, int[] pos, LException bad) throws LException {
        int p = pos[0];
        // Running past the end throws the caller's prepared exception, so a truncated file fails
        // as a format error.
        if (p + 2 > data.length) {
            throw bad;
        }
        pos[0] = p + 2;
        // Bytes are masked, so the result is 0..65535 and never negative.
        return ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
    }

    private static byte[] readAll(Context context, Uri uri) throws LException {
        InputStream in = null;
        try {
            in = StreamOpener.openInputStream(context, uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Collects the whole stream in memory, stopping when read returns no bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw LException.from(e);
        } finally {
            if (in != null) {
                // Runs on success and on failure.
                StreamUtil.closeQuietly(in);
            }
        }
    }
}
