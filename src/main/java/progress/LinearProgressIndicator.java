/*
 * Builds a platform ProgressBar with the horizontal style attribute and no XML attributes, so it
 * takes only a context.
 */
package progress;

import android.content.Context;

/**
 * Horizontal bar showing progress from 0 to max, or an indeterminate animation.
 */
public class LinearProgressIndicator extends ProgressIndicator {

    public LinearProgressIndicator(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }
}
