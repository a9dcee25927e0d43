package app.activity;

import android.content.Context;

/**
 * A batch task whose results are always JPEG images: the batch screen hides the format, quality
 * and background options for it.
 */
public abstract class ImageTask extends ImageEffect {
    public ImageTask(Context context, String name, String title) {
        super(context, name, title);
    }
}
