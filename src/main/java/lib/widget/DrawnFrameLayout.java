/*
 * FrameLayout that paints an insets scrim over its children: the shorter constructors chain to the
 * three-argument one, which attaches the scrim once, and dispatchDraw draws it after the children
 * so it lands on top.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.activity2.InsetsHelper;

public class DrawnFrameLayout extends FrameLayout {
    private final InsetsHelper.InsetsScrim drawer;

    public DrawnFrameLayout(Context context) {
        this(context, null);
    }

    public DrawnFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawnFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawer = InsetsHelper.attachInsetsScrim(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Skips the scrim when attachInsetsScrim gave none.
        if (drawer != null) {
            drawer.draw(this, canvas);
        }
    }
}
