/*
 * Draws a solid border whose bottom band, three margins high, shows a date in a second colour. The
 * text is resolved on every apply from the map the editor hands over under "textMap", or from
 * today's date when that map is missing or incomplete. Layout and clearing go through
 * FrameFilter's begin and finish, and the layout rect is returned for cropping. The two paints are
 * made once and reused.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * A border of one colour with a wider bottom band that shows the date: the date of the
 * placeholders the editor hands over as "textMap" (yyyy, mm, dd), otherwise today's.
 */
class ColorTextFilter extends FrameFilter {
    private final Paint paint;
    private final Paint textPaint;

    public ColorTextFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 1, 100, 30));
        addParameter(new ColorParameter("Color", util.ResourceUtils.getString(context, 141), Color.WHITE, 3));
        // Text colour parameter, default dark grey.
        addParameter(new ColorParameter("TextColor", util.ResourceUtils.getString(context, 141) + " (T)", Color.DKGRAY, 3));
        paint = createPaint();
        textPaint = createPaint();
        // Centre alignment makes the x passed to drawText the middle of the text.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private String getText() {
        // Anything other than a Map, including null, falls through to today's date.
        Object o = getObject("textMap");
        if (o instanceof Map) {
            Map map = (Map) o;
            Object y = map.get("yyyy"), m = map.get("mm"), d = map.get("dd");
            // All three keys must be present; their values are joined as they are, with no padding
            // or checks, e.g. 2024, 1, 5 gives 2024-1-5.
            if (y != null && m != null && d != null) {
                return y + "-" + m + "-" + d;
            }
        }
        // Locale.US keeps the digits and separators the same whatever the device's locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int m = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int color = ((ColorParameter) getParameter(1)).getColor();
        int textColor = ((ColorParameter) getParameter(2)).getColor();
        // Example: m = 20 gives a 60 px band and, below, a 27 px text size.
        int band = 3 * m;
        int lw = src.getWidth() + 2 * m, lh = src.getHeight() + m + band;
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, lw, lh);
        cv.drawColor(color);
        BitmapUtils.drawBitmap(cv, src, m, m, paint, false);
        textPaint.setColor(textColor);
        textPaint.setTextSize(band * 0.45f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Centre of the band is src height + m + band / 2; ascent is negative and descent
        // positive, so subtracting their mean puts the glyphs' visual middle on that line.
        float baseline = src.getHeight() + m + band / 2.0f - (fm.ascent + fm.descent) / 2;
        cv.drawText(getText(), lw / 2.0f, baseline, textPaint);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
