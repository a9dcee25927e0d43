/*
 * Keeps one mode index and shows its label and content description. setMode is the only place both
 * change, so the text always matches the mode.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatButton;

import util.ResourceUtils;

/**
 * The button that shows which part of the picture an editor works on and is tapped to go to the
 * next: mode 0 the whole picture (or its rectangle), 1 a shape, 2 what is painted with the brush.
 */
public class ModeToggleButton extends AppCompatButton {
    /** The short names of the modes (all, shape, brush). */
    private static final int[] LABELS = {518, 519, 520};
    /**
     * The content descriptions, indexed by mode like LABELS.
     */
    private static final int[] DESCRIPTIONS = {515, 516, 517};

    /**
     * Starts at -1, so the equality check does not skip the constructor's setMode(0) and the first
     * text is set.
     */
    private int mode = -1;

    public ModeToggleButton(Context context) {
        super(context);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setAllCaps(false);
        setMode(0);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Out-of-range modes such as 3 are ignored, and so is a call with the current mode.
        if (mode < 0 || mode >= LABELS.length || mode == this.mode) {
            return;
        }
        this.mode = mode;
        setText(ResourceUtils.getString(getContext(), LABELS[mode]));
        setContentDescription(ResourceUtils.getString(getContext(), DESCRIPTIONS[mode]));
    }
}
