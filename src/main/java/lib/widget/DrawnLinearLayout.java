/*
 * LinearLayout that paints an insets scrim over its children: every constructor chains to the
 * three-argument one, which attaches the scrim, and dispatchDraw paints it after the children have
 * been drawn, so it covers them.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.activity2.InsetsHelper;

public class DrawnLinearLayout extends LinearLayout {
    private final InsetsHelper.InsetsScrim drawer;

    public DrawnLinearLayout(Context context) {
        this(context, null);
    }

    public DrawnLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawnLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawer = InsetsHelper.attachInsetsScrim(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawing is skipped when attachInsetsScrim gave no scrim.
        if (drawer != null) {
            drawer.draw(this, canvas);
        }
    }
}
