/*
 * Turns stroke-style codes, given as numbers or text, into one of three valid values and applies
 * them to a Paint as a cap and join pair.
 */
package shape;

import android.graphics.Paint;

public abstract class ShapeStyles {

    // 0 = square, 1 = round, 2 = bevel; anything else falls back to round
    public static int clampStyle(final int _style) {
        switch(_style) {
            case 0:
            case 1:
            case 2:
                return _style;
        }
        return 1;
    }

    /**
     * Only the exact names Square and Round are matched. Any other text is parsed as a number and
     * clamped, so "2" gives 2 and "7" gives 1. Text that is not a number, or null, throws inside
     * parseInt and also gives 1.
     */
    public static int parseStyle(final String _value) {
        if("Square".equals(_value)) {
            return 0;
        }

        if("Round".equals(_value)) {
            return 1;
        }

        try {
            return clampStyle(Integer.parseInt(_value));
        } catch(Exception e) {
            return 1;
        }
    }

    /**
     * Style 2 differs from 0 only in its join. Any value other than 0 or 2 draws round, which
     * matches clampStyle's fallback for unclamped codes.
     */
    public static void applyStrokeStyle(final Paint paint, final int _style) {
        if(_style == 0) {
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStrokeJoin(Paint.Join.MITER);
        } else if(_style == 2) {
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStrokeJoin(Paint.Join.BEVEL);
        } else {
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
    }
}
