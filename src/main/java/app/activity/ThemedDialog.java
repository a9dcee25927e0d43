/*
 * A FilterItemView built from a title, a message and the filters that FilterRegistry creates for
 * the context.
 */
package app.activity;

import android.content.Context;

import imagefilter.FilterRegistry;

public class ThemedDialog extends FilterItemView {
    public ThemedDialog (Context context, String title, String message) {
        super(context, title, message, FilterRegistry.createFilters(context));
    }
}
