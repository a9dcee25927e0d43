/*
 * Holds a fill's colour stops and drawing options, turns them into an Android shader and stores
 * them as one semicolon-separated string. All setters keep colors and positions as parallel arrays
 * of equal length, at least two long. createShader expands those stops through the preset in
 * expand and places them on a linear or radial gradient over the given rectangle. parse reads what
 * serialize writes, load adds fallbacks for older stored values, and equals and hashCode compare
 * the serialized text.
 */
package shape;

import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * The fill of a shape, text or background: one colour (mode 0) or a gradient (mode 1) of colour
 * stops. A gradient runs along an angle (180 = from top to bottom, 90 = from left to right) or,
 * in gradient mode 1, out from the centre. Its preset ("A0" .. "E4") shapes the stops: the letter
 * repeats them (A once, B there and back, C twice, D three times, E four times) and the digit
 * hardens the changes between them (0 smooth .. 4 hard). Fill type 1 is a fill that offers no
 * presets.
 *
 * <p>Stored as "mode;angle;gradientMode;fillType;preset;colors;positions", colors as hex ARGB and
 * both lists separated by commas.
 */
public class BackgroundFill {

    private static final String DEFAULT_PRESET = "A0";

    private int mode;
    /**
     * Kept within 0..359 by setAngle and parse.
     */
    private int angle = 180;
    private int gradientMode = 0;
    private int fillType = 0;
    private String preset = DEFAULT_PRESET;
    /**
     * Parallel to positions, index for index; the last entry is the lower colour.
     */
    private int[] colors;
    private float[] positions;

    public BackgroundFill() {
        this(0xffffffff, 0xffffffff);
    }

    /** Two colours; the same colour twice makes a one-colour fill. */
    public BackgroundFill(int upperColor, int lowerColor) {
        this.colors = new int[]{upperColor, lowerColor};
        this.positions = new float[]{0.0f, 1.0f};
        // Equal colours make a one-colour fill, for example 0xff000000 twice gives mode 0, while
        // any difference gives a two-stop gradient.
        this.mode = upperColor == lowerColor ? 0 : 1;
    }

    public void copyFrom(BackgroundFill other) {
        // A null source or the fill itself changes nothing.
        if (other == null || other == this) {
            return;
        }
        this.mode = other.mode;
        this.angle = other.angle;
        this.gradientMode = other.gradientMode;
        this.fillType = other.fillType;
        this.preset = other.preset;
        // The arrays are cloned, so later edits to one fill never reach the other.
        this.colors = other.colors.clone();
        this.positions = other.positions.clone();
    }

    public void set(BackgroundFill other) {
        copyFrom(other);
    }

    /** True when every colour is fully transparent, so the fill draws nothing. */
    public boolean isEmpty() {
        if (this.mode == 0) {
            // The unsigned shift leaves only the alpha byte, 0..255; 0x00ffffff gives 0. A
            // one-colour fill checks only colors[0], because that is the only colour drawn.
            return (this.colors[0] >>> 24) == 0;
        }
        for (int c : this.colors) {
            if ((c >>> 24) != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isSolid() {
        return this.mode == 0;
    }

    /** The colour of a one-colour fill, the first stop of a gradient. */
    public int getColor() {
        return this.colors[0];
    }

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        // Any value other than 1 becomes 0.
        this.mode = mode == 1 ? 1 : 0;
    }

    /** A two-colour gradient, or one colour when both are the same. */
    public void setColors(int upperColor, int lowerColor) {
        this.colors = new int[]{upperColor, lowerColor};
        this.positions = new float[]{0.0f, 1.0f};
        this.mode = upperColor == lowerColor ? 0 : 1;
    }

    public void setColors(String preset, int upperColor, int lowerColor) {
        setColors(upperColor, lowerColor);
        setPreset(preset);
    }

    public int getUpperColor() {
        return this.colors[0];
    }

    public void setUpperColor(int color) {
        // Writes into the current array in place, so the stop count and positions stay as they
        // are.
        this.colors[0] = color;
    }

    public int getLowerColor() {
        return this.colors[this.colors.length - 1];
    }

    public void setLowerColor(int color) {
        this.colors[this.colors.length - 1] = color;
    }

    public int[] getColors() {
        // Returns a clone, so callers cannot alter the stops behind the fill's back.
        return this.colors.clone();
    }

    public float[] getPositions() {
        return this.positions.clone();
    }

    /** The colour chooser's names: the type is the mode, the colours with stops a gradient. */
    public void setType(int type) {
        setMode(type);
    }

    public void setColors(int[] colors, float[] positions) {
        setGradient(colors, positions);
    }

    /** Gradient stops; positions run from 0 to 1 in the order of the colours. */
    public void setGradient(int[] colors, float[] positions) {
        // Fewer than two colours leave the fill as it was.
        if (colors == null || colors.length < 2) {
            return;
        }
        this.colors = colors.clone();
        if (positions != null && positions.length == colors.length) {
            this.positions = positions.clone();
        } else {
            // Missing or mismatched positions are spread evenly; three colours get 0, 0.5 and 1.
            this.positions = new float[colors.length];
            for (int i = 0; i < colors.length; i++) {
                this.positions[i] = (float) i / (colors.length - 1);
            }
        }
        this.mode = 1;
    }

    public int getAngle() {
        return this.angle;
    }

    public void setAngle(int angle) {
        // Adding 360 before the second modulo folds negative angles into range: -90 gives 270, and
        // 450 gives 90.
        this.angle = ((angle % 360) + 360) % 360;
    }

    public int getHue() {
        // Hue and direction are other names for the same angle.
        return getAngle();
    }

    public void setHue(int angle) {
        setAngle(angle);
    }

    public int getDirection() {
        return getAngle();
    }

    /** 0 along the angle, 1 out from the centre. */
    public int getGradientMode() {
        return this.gradientMode;
    }

    public void setGradientMode(int gradientMode) {
        this.gradientMode = gradientMode == 1 ? 1 : 0;
    }

    public int getFillType() {
        return this.fillType;
    }

    public void setFillType(int fillType) {
        // Stored as given; unlike mode, it is not limited to 0 or 1.
        this.fillType = fillType;
    }

    public String getPreset() {
        return this.preset;
    }

    public void setPreset(String preset) {
        // Null or empty falls back to "A0": one run with smooth changes.
        this.preset = preset == null || preset.isEmpty() ? DEFAULT_PRESET : preset;
    }

    /**
     * The shader over (x, y, width, height) for the angle; a one-colour fill gives a shader of
     * that colour.
     */
    public Shader createShader(float x, float y, float width, float height, int angle) {
        // The angle used is the argument, not the stored angle field.
        int[] c;
        float[] p;
        if (this.mode == 0) {
            // A one-colour fill still gets two identical stops, because the gradient classes need
            // at least two colours.
            c = new int[]{this.colors[0], this.colors[0]};
            p = new float[]{0.0f, 1.0f};
        } else {
            float[][] stops = new float[1][];
            c = expand(this.colors, this.positions, this.preset, stops);
            p = stops[0];
        }
        float cx = x + width / 2.0f;
        float cy = y + height / 2.0f;
        if (this.mode != 0 && this.gradientMode == 1) {
            // Half the diagonal reaches the corners: a 30 by 40 area gives radius 25. The minimum
            // of 1 keeps the radius positive for an empty area.
            float radius = Math.max((float) Math.hypot(width, height) / 2.0f, 1.0f);
            return new RadialGradient(cx, cy, radius, c, p, Shader.TileMode.CLAMP);
        }
        double rad = Math.toRadians(angle);
        // Unit direction with 0 pointing up: 90 gives (1, 0), left to right, and 180 gives (0, 1),
        // top to bottom.
        float dx = (float) Math.sin(rad);
        float dy = (float) -Math.cos(rad);
        // Projects the half extents onto the direction, so the end points touch the rectangle's
        // edges: 100 by 40 at 90 degrees gives 50. The minimum of 0.5 keeps the two end points
        // apart.
        float half = Math.max(Math.abs(width / 2.0f * dx) + Math.abs(height / 2.0f * dy), 0.5f);
        return new LinearGradient(cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half, c, p, Shader.TileMode.CLAMP);
    }

    /** The stops after the preset: repeated by its letter, hardened by its digit. */
    private static int[] expand(int[] colors, float[] positions, String preset, float[][] outPositions) {
        // A missing letter counts as A; a missing or non-digit second character, for which
        // Character.digit gives -1, counts as 0.
        char letter = preset.length() > 0 ? preset.charAt(0) : 'A';
        int digit = preset.length() > 1 ? Character.digit(preset.charAt(1), 10) : 0;
        if (digit < 0) digit = 0;
        int n = colors.length;
        // one run of the stops, there and back for B
        int[] runColors;
        float[] runPositions;
        // Mirrors the stops into one run: colours r, g, b at 0, 0.5, 1 become r, g, b, g, r at 0,
        // 0.25, 0.5, 0.75, 1. The middle stop is written twice with the same values.
        if (letter == 'B') {
            runColors = new int[n * 2 - 1];
            runPositions = new float[n * 2 - 1];
            for (int i = 0; i < n; i++) {
                runColors[i] = colors[i];
                runPositions[i] = positions[i] / 2.0f;
                runColors[n * 2 - 2 - i] = colors[i];
                runPositions[n * 2 - 2 - i] = 1.0f - positions[i] / 2.0f;
            }
        } else {
            runColors = colors;
            runPositions = positions;
        }
        // A, B and any unknown letter give one run.
        int repeat = letter == 'C' ? 2 : letter == 'D' ? 3 : letter == 'E' ? 4 : 1;
        // a hardness of d keeps d/5 of each step flat on both sides of the change
        float flat = Math.min(digit, 4) / 10.0f;
        int m = runColors.length;
        // With hardening, each stop becomes two stops of the same colour, pulled toward its
        // neighbours by flat times the gap to each.
        int per = flat > 0 ? m * 2 : m;
        int[] c = new int[per * repeat];
        float[] p = new float[per * repeat];
        int k = 0;
        for (int r = 0; r < repeat; r++) {
            for (int i = 0; i < m; i++) {
                float pos = runPositions[i];
                if (flat > 0) {
                    float prev = i > 0 ? runPositions[i - 1] : pos;
                    float next = i < m - 1 ? runPositions[i + 1] : pos;
                    float a = i > 0 ? pos - (pos - prev) * flat : pos;
                    float b = i < m - 1 ? pos + (next - pos) * flat : pos;
                    c[k] = runColors[i];
                    // Each run is squeezed into its own slice of 0..1. For C with stops at 0 and
                    // 1, the first run ends at 0.5 and the second starts at 0.5, giving a hard
                    // jump back to the first colour. With digit 2, two stops at 0 and 1 become 0,
                    // 0.2, 0.8 and 1, so each colour stays flat for a fifth and blends between.
                    p[k++] = (r + a) / repeat;
                    c[k] = runColors[i];
                    p[k++] = (r + b) / repeat;
                } else {
                    c[k] = runColors[i];
                    p[k++] = (r + pos) / repeat;
                }
            }
        }
        // positions must not go back
        for (int i = 1; i < p.length; i++) {
            // Raising a stop to its predecessor turns stops stored out of order into a hard change
            // instead of handing the shader decreasing positions.
            if (p[i] < p[i - 1]) p[i] = p[i - 1];
        }
        outPositions[0] = p;
        return c;
    }

    /**
     * The default fill gives "0;180;0;0;A0;ffffffff,ffffffff;0.0,1.0".
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.mode).append(';').append(this.angle).append(';').append(this.gradientMode).append(';')
                .append(this.fillType).append(';').append(this.preset).append(';');
        for (int i = 0; i < this.colors.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(Integer.toHexString(this.colors[i]));
        }
        sb.append(';');
        for (int i = 0; i < this.positions.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(this.positions[i]);
        }
        return sb.toString();
    }

    /**
     * Reads what serialize wrote. A plain number or hex colour gives that one colour; anything
     * unreadable leaves the fill as it was and returns false.
     */
    public boolean parse(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // The limit of -1 keeps trailing empty fields, so a value with empty lists still has seven
        // parts.
        String[] parts = value.split(";", -1);
        try {
            if (parts.length == 1) {
                int color = parseColor(parts[0]);
                setColors(color, color);
                return true;
            }
            if (parts.length < 7) {
                return false;
            }
            // The colour and position lists are parsed before any field is assigned, so a bad
            // colour or position returns false with the fill untouched.
            String[] cs = parts[5].split(",");
            String[] ps = parts[6].split(",");
            if (cs.length < 2 || cs.length != ps.length) {
                return false;
            }
            int[] c = new int[cs.length];
            float[] p = new float[ps.length];
            for (int i = 0; i < cs.length; i++) {
                c[i] = parseColor(cs[i]);
                p[i] = Float.parseFloat(ps[i]);
            }
            // Any mode other than 1 is read as 0, as in setMode.
            this.mode = Integer.parseInt(parts[0]) == 1 ? 1 : 0;
            setAngle(Integer.parseInt(parts[1]));
            setGradientMode(Integer.parseInt(parts[2]));
            this.fillType = Integer.parseInt(parts[3]);
            setPreset(parts[4]);
            this.colors = c;
            this.positions = p;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int parseColor(String s) {
        s = s.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        // hex as written by serialize; a decimal number with a sign is read as such
        if (s.startsWith("-")) {
            return Integer.parseInt(s);
        }
        // Parsing as a long takes eight hex digits with the top bit set; "ffffffff" gives
        // 4294967295, which the cast turns into the int 0xffffffff.
        return (int) Long.parseLong(s, 16);
    }

    /**
     * Reads a stored fill, or the older form of a top and a bottom colour, or else takes the two
     * default colours.
     */
    public void load(String value, String topColor, String bottomColor, int defaultTop, int defaultBottom) {
        // A stored fill in either parse form wins; only then are the older decimal colour strings
        // tried.
        if (parse(value)) {
            return;
        }
        int top = defaultTop;
        int bottom = defaultBottom;
        try {
            if (topColor != null && !topColor.isEmpty()) {
                top = Integer.parseInt(topColor);
                // A top colour without a bottom colour repeats the top, which setColors turns into
                // a one-colour fill.
                bottom = bottomColor != null && !bottomColor.isEmpty() ? Integer.parseInt(bottomColor) : top;
            }
        } catch (NumberFormatException e) {
            // A bad number in either string drops both to the defaults, never mixing a parsed top
            // with a default bottom.
            top = defaultTop;
            bottom = defaultBottom;
        }
        setColors(top, bottom);
    }

    @Override
    public boolean equals(Object o) {
        // Two fills are equal when every stored field and stop matches in text form; hashCode uses
        // the same text, so the two stay consistent.
        return o instanceof BackgroundFill && ((BackgroundFill) o).serialize().equals(serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return serialize();
    }
}
