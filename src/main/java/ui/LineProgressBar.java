/*
 * Adds no behaviour. Only the Context constructor exists, so layout inflation, which needs the
 * AttributeSet constructor, cannot create it.
 */
package ui;

import android.content.Context;

import progress.LinearProgressIndicator;

/**
 * The horizontal LinearProgressIndicator under the name some screens use.
 */
public class LineProgressBar extends LinearProgressIndicator {

    public LineProgressBar(Context context) {
        super(context);
    }
}
