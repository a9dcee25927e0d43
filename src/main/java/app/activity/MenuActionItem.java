/*
 * Adds no behaviour of its own to ImageEffect; subclassing it is what marks a task this way.
 */
package app.activity;

import android.content.Context;

/**
 * A batch task whose results are always JPEG images without metadata: the batch screen hides
 * the format, quality, background and metadata options for it.
 */
public abstract class MenuActionItem extends ImageEffect {
    public MenuActionItem(Context context, String name, String title) {
        super(context, name, title);
    }
}
