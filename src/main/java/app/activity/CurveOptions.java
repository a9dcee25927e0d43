package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import lib.widget.ViewUtils;

/**
 * The save panel's option for the tone curve a photo's metadata carries. This editor writes no
 * tone curve, so the option is not offered (enabled is false); createView makes its button, shown
 * disabled when the photo has no curve.
 */
public final class CurveOptions {

    public static final boolean enabled = false;

    private CurveOptions() {
    }

    public static View createView(Context context, boolean curveEnabled) {
        Button button = ViewUtils.createAppCompatWidget(context);
        button.setText("~");
        button.setEnabled(curveEnabled);
        return button;
    }
}
