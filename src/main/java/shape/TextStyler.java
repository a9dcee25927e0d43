/*
 * Turns bold and italic requests into fake bold and a -0.25 text skew, applied only when the
 * paint's current typeface lacks that style.
 */
package shape;

import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class TextStyler {
    public static void applyTextStyle(Paint paint, boolean isBold, boolean isItalic) {
        Typeface typeface = paint.getTypeface();
        int style = typeface != null ? typeface.getStyle() : 0;
        paint.setFakeBoldText(isBold && (style & Typeface.BOLD) == 0);
        paint.setTextSkewX(isItalic && (style & Typeface.ITALIC) == 0 ? -0.25f : 0f);
    }
}
