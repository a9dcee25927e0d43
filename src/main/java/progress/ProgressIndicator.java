/*
 * Passes its three arguments unchanged to ProgressBar, so the style attribute a subclass supplies
 * alone decides whether it draws a bar or a circle.
 */
package progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Base of the progress indicators: a platform ProgressBar in the style its subclass gives.
 */
public class ProgressIndicator extends ProgressBar {

    public ProgressIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
