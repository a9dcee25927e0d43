/*
 * A text field that survives failures in drawing and in context menu actions by logging them, and
 * can measure to a fixed height. When drawing fails on the affected API levels it falls back to a
 * software layer once; with fixed height on, its height comes from padding and the minimum size,
 * not from the text.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

import com.google.android.material.textfield.TextInputEditText;

import log.Log2;

public class SafeEditText extends TextInputEditText {
    /**
     * Set once the first draw failure is handled, so later failures are swallowed without more
     * logs or posts.
     */
    private boolean hardwareErrorHandled = false;
    private boolean fixedHeight = false;

    public SafeEditText(Context context) {
        super(context);
    }

    private void disableHardwareLayer() {
        // Posted rather than run inline so the layer type is not changed in the middle of a draw.
        post(new Runnable() {
            @Override
            public void run() {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                Log2.logForClass(SafeEditText.class, "turned off HardwareAcceleration");
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int version = Build.VERSION.SDK_INT;
        // On API 26 and 27 drawing may throw; switch to a software layer once
        if (version == 26 || version == 27) {
            try {
                super.onDraw(canvas);
            } catch (ArrayIndexOutOfBoundsException e) {
                if (!hardwareErrorHandled) {
                    Log2.logException(e);
                    hardwareErrorHandled = true;
                    disableHardwareLayer();
                }
            }
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fixedHeight) {
            int paddingY = getCompoundPaddingTop() + getCompoundPaddingBottom();
            int minHeight = getMinHeight();
            // TextView reports -1 here when the minimum was set in lines, so the height is rebuilt
            // from line count times line height.
            if (minHeight < 0) minHeight = Math.max(0, getMinLines()) * getLineHeight();
            int heightSize = paddingY + minHeight;
            setMeasuredDimension(
                    ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    ViewUtils.resolveMeasuredSize(Math.max(getSuggestedMinimumHeight(), heightSize), heightMeasureSpec)
            );
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        try {
            return super.onTextContextMenuItem(id);
        } catch (Exception e) {
            Log2.logException(e);
            Log2.logForClass(SafeEditText.class, "Exception @ onTextContextMenuItem()");
            // False reports the action as not handled.
            return false;
        }
    }

    public void setFixedHeightEnabled(boolean enabled)
    {
        this.fixedHeight = enabled;
    }
}
