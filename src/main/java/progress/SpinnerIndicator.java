/*
 * Uses the default progressBarStyle with no XML attributes, the same style
 * CircularProgressIndicator starts from, but without its sizing.
 */
package progress;

import android.content.Context;

/**
 * Spinning circle for work of unknown length.
 */
public class SpinnerIndicator extends ProgressIndicator {

    public SpinnerIndicator(Context context) {
        super(context, null, android.R.attr.progressBarStyle);
    }
}
