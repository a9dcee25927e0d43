/*
 * Adds nothing to its parent: constructing it runs the same horizontal-style ProgressBar setup
 * under another class name.
 */
package progress;

import android.content.Context;

/**
 * The horizontal LinearProgressIndicator under the name some screens use.
 */
public class LinearProgressBar extends LinearProgressIndicator {

    public LinearProgressBar(Context context) {
        super(context);
    }
}
