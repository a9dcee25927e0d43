/*
 * Keeps one 8 by 8 bitmap, and a repeating BitmapShader over it, for each style index 0 to 3, in
 * static arrays shared by all callers. initPatterns allocates them and must run before
 * getPatternShader can return a shader. getPatternShader repaints a style's bitmap in place when
 * new colors are requested and hands back the same shader object.
 */
package app.ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;

import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import log.Log2;
import res.ColorRes;
import util.ResourceUtils;

public abstract class PatternHelper {
    private static final Shader[] patternShaders = new Shader[4];
    private static final int[] patternForegrounds = new int[4];
    private static final int[] patternBackgrounds = new int[4];
    private static final Bitmap[] patternBitmaps = new Bitmap[4];
    private static final int[] enabledCheckedStates = new int[]{android.R.attr.state_enabled, android.R.attr.state_checked};
    private static final int[] enabledStates = new int[]{android.R.attr.state_enabled};

    public static int getCheckedColor(ColorStateList colors) {
        // Both color getters fall back to 0, which is fully transparent, when the list has no
        // match for the state set.
        return colors.getColorForState(enabledCheckedStates, 0);
    }

    public static int getEnabledColor(ColorStateList colors) {
        return colors.getColorForState(enabledStates, Color.TRANSPARENT);
    }

    /**
     * Styles 1, 2 and 3 each get their own list; every other value, including 0 and negatives,
     * gets the default list.
     */
    public static ColorStateList getTintColors(Context context, int base) {
        if (base == 3) {
            return ResourceUtils.getColorStateList(context, ColorRes.patternColorsStyle3);
        }
        if (base == 2) {
            return ResourceUtils.getColorStateList(context, ColorRes.patternColorsStyle2);
        }
        if (base == 1) {
            return ResourceUtils.getColorStateList(context, ColorRes.patternColorsStyle1);
        }
        return ResourceUtils.getColorStateList(context, ColorRes.patternColorsDefault);
    }

    public static Shader getPatternShader(int style, int foregroundColor, int backgroundColor) {
        if (style >= 0 && style < 4) {
            // the bitmap already holds these colors
            if (foregroundColor == patternForegrounds[style] && backgroundColor == patternBackgrounds[style]) {
                return patternShaders[style];
            }
            // The bitmap is painted in place, so every drawable sharing this style's shader sees
            // the new colors on its next draw.
            patternForegrounds[style] = foregroundColor;
            patternBackgrounds[style] = backgroundColor;
            Log2.log("PatternBitmap", "update: style=" + style + ",foregroundColor=" + foregroundColor + ",backgroundColor=" + backgroundColor);
            Bitmap bitmap = patternBitmaps[style];
            if (!(bitmap == null || bitmap.isRecycled())) {
                Canvas canvas = new Canvas(patternBitmaps[style]);
                canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
                Paint paint = new Paint();
                paint.setAntiAlias(false);
                paint.setDither(false);
                paint.setFilterBitmap(false);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(foregroundColor);
                // The five rects draw a two-pixel-tall stair from the top right down to the bottom
                // left. The last step is split across both edges so that tiles join into
                // continuous diagonal bands.
                canvas.drawRect(4.0f, 0.0f, 8.0f, 2.0f, paint);
                canvas.drawRect(2.0f, 2.0f, 6.0f, 4.0f, paint);
                canvas.drawRect(0.0f, 4.0f, 4.0f, 6.0f, paint);
                canvas.drawRect(0.0f, 6.0f, 2.0f, 8.0f, paint);
                canvas.drawRect(6.0f, 6.0f, 8.0f, 8.0f, paint);
                paint.setColor(-1);
                BitmapUtils.releaseCanvas(canvas);
                return patternShaders[style];
            }
        }
        return null;
    }

    public static void initPatterns() {
        for (int style = 0; style < 4; style++) {
            try {
                patternBitmaps[style] = BitmapUtils.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                patternShaders[style] = new BitmapShader(patternBitmaps[style], Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            } catch (LException e) {
                Log2.logException(e);
            }
            // Cached colors are reset even when allocation fails, so the next request with any
            // nonzero color repaints the bitmap, while a request for 0 and 0 returns the shader
            // without painting.
            patternForegrounds[style] = 0;
            patternBackgrounds[style] = 0;
        }
    }
}
