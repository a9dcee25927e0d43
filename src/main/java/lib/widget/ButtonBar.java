/*
 * Adds addButton, which passes its text, drawable and listener unchanged to ActionRow's
 * addTextButton and keeps no state of its own.
 */
package lib.widget;

import android.content.Context;
import android.view.View;

/**
 * The row of text buttons of ActionRow under the name some screens use.
 */
public class ButtonBar extends ActionRow {

    public ButtonBar(Context context) {
        super(context);
    }

    public void addButton(String text, int drawable, View.OnClickListener l) {
        addTextButton(text, drawable, l);
    }
}
