/*
 * Builds a fixed-style text cell for a grid and lets callers swap its text and selected state.
 */
package app.grid;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import lib.widget.ViewUtils;

/**
 * One cell of the letter grid: a letter or emoji centred in a square of at least touch size.
 */
public class LetterView extends AppCompatTextView {

    public LetterView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // Sizing in sp follows the user's font scale, and the single line keeps a wide emoji from
        // wrapping.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        int minSize = ViewUtils.getMinHeight(context);
        setMinimumWidth(minSize);
        setMinimumHeight(minSize);
    }

    /**
     * A null letter shows an empty cell.
     */
    public void setLetter(String letter, boolean selected) {
        setText(letter != null ? letter : "");
        setSelected(selected);
    }
}
