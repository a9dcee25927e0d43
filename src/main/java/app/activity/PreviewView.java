/*
 * Keeps one text object that every setter updates and then calls changed(), which marks the layout
 * stale and asks for a redraw. onDraw lays the object out again in a fixed 1000 by 1000 box, but
 * only after such a change. It then fits the object's bounds into the view's padded area, keeping
 * the aspect ratio and centring it, so the sample looks the same at any view size.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.util.Map;

import shape.BackgroundFill;
import shape.FontInfo;
import shape.TextGraphicObject;

/**
 * The sample of the text editor and of its history list: a text object with the style being
 * edited, drawn fitted into the view.
 */
public class PreviewView extends View {

    /**
     * Its text size stays 100; the canvas scaling, not the text size, decides how large the sample
     * appears.
     */
    private final TextGraphicObject sample;
    /**
     * Reused on every draw, so no rectangle is allocated each frame.
     */
    private final RectF bounds = new RectF();
    /**
     * Starts true so that the first onDraw lays the sample out.
     */
    private boolean dirty = true;

    public PreviewView(Context context) {
        super(context);
        this.sample = new TextGraphicObject(context);
        this.sample.setTextSize(100);
    }

    /**
     * Every setter ends here, because any style change can change the layout, which is then redone
     * on the next draw.
     */
    private void changed() {
        this.dirty = true;
        invalidate();
    }

    public void setText(String text, Map map) {
        // Null text becomes an empty string; the map and the remaining arguments are passed on
        // unchanged.
        this.sample.setTextContent(text != null ? text : "", map, -1, false);
        changed();
    }

    public void setFont(FontInfo font) {
        // A null font is ignored and does not trigger a redraw.
        if (font != null) {
            this.sample.setFont(font);
            changed();
        }
    }

    public void setVectorMode(boolean vectorMode) {
        this.sample.setFontVectorMode(vectorMode);
        changed();
    }

    public void setFontStyle(int style) {
        this.sample.setFontStyle(style);
        changed();
    }

    public void setTextFill(BackgroundFill fill) {
        this.sample.setFillColor(fill);
        changed();
    }

    public void setOutlineFill(BackgroundFill fill) {
        this.sample.setOutlineColor(fill);
        changed();
    }

    public void setBackgroundFill(BackgroundFill fill) {
        this.sample.setBackgroundColor(fill);
        changed();
    }

    public void setOutlineSize(int size) {
        this.sample.setOutlineSize(size);
        changed();
    }

    public void setOutlineCap(int cap) {
        this.sample.setOutlineCap(cap);
        changed();
    }

    public void setTextAlign(int align) {
        this.sample.setAlign(align);
        changed();
    }

    public void setVerticalAlign(int align) {
        this.sample.setVerticalAlign(align);
        changed();
    }

    public void setLineHeightPercent(int percent) {
        this.sample.setLineHeight(percent);
        changed();
    }

    public void setLetterSpacingPercent(int percent) {
        this.sample.setLetterSpacing(percent);
        changed();
    }

    public void setTextAlpha(int alpha) {
        this.sample.setAlpha(alpha);
        changed();
    }

    public void setTextBlur(int blur) {
        this.sample.setTextBlur(blur);
        changed();
    }

    public void setOutlineBlur(int blur) {
        this.sample.setOutlineBlur(blur);
        changed();
    }

    public void setBackgroundBlur(int blur) {
        this.sample.setBackgroundBlur(blur);
        changed();
    }

    public void setShadowDistance(int value) {
        this.sample.setShadowDistance(value);
        changed();
    }

    public void setShadowAngle(int value) {
        this.sample.setShadowAngle(value);
        changed();
    }

    public void setShadowBlur(int value) {
        this.sample.setShadowBlur(value);
        changed();
    }

    public void setShadowColor(int value) {
        this.sample.setShadowColor(value);
        changed();
    }

    public void setInnerShadowDistance(int value) {
        this.sample.setInnerShadowDistance(value);
        changed();
    }

    public void setInnerShadowAngle(int value) {
        this.sample.setInnerShadowAngle(value);
        changed();
    }

    public void setInnerShadowBlur(int value) {
        this.sample.setInnerShadowBlur(value);
        changed();
    }

    public void setInnerShadowColor(int value) {
        this.sample.setInnerShadowColor(value);
        changed();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout runs only after a change, not on every frame.
        if (this.dirty) {
            this.dirty = false;
            // The fixed box makes the layout independent of the view's size; the result is scaled
            // to fit below.
            this.sample.onLayout(0, 0, 1000, 1000);
        }
        this.sample.getSortedBounds(this.bounds);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Empty text, or a view with no room left after padding, draws nothing; this also avoids a
        // division by zero in the scale.
        if (this.bounds.width() <= 0 || this.bounds.height() <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // Fit scale: bounds of 500 by 200 in a 250 by 250 area give min(0.5, 1.25) = 0.5, so the
        // sample is drawn 250 by 100.
        float scale = Math.min(w / this.bounds.width(), h / this.bounds.height());
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        // Centres the scaled sample: in the example the vertical offset is paddingTop + (250 -
        // 100) / 2, which is 75 past the padding.
        canvas.translate(getPaddingLeft() + (w - this.bounds.width() * scale) / 2.0f,
                getPaddingTop() + (h - this.bounds.height() * scale) / 2.0f);
        canvas.scale(scale, scale);
        // Applied last, so it acts first on the sample's coordinates: it moves the bounds'
        // top-left corner to the origin before the scale and the centring apply.
        canvas.translate(-this.bounds.left, -this.bounds.top);
        this.sample.draw(canvas, true, false);
        // Restoring undoes the clip and the transforms for anything drawn afterwards.
        canvas.restore();
    }
}
