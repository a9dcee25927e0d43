/*
 * Keeps a width field and a height field in proportion to an original image size when an aspect
 * lock is on, and shows a warning label when the typed size is over a pixel budget. The shared
 * values array is read and written by the text watchers and the checkbox listener that
 * bindLinkedFields installs. updateSizeLabel and updateSizeLabelWithUnit work out the largest
 * allowed size for the entered proportions and write a "minimum - maximum" range into the label.
 * Call bindLinkedFields after the fields hold their starting text, because it reads them once as
 * the baseline.
 */
package app.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.SizeInputView;
import lib.widget.ViewUtils;

public class AspectRatioLinker {
    /**
     * Original dimensions give the ratio for locked edits; a zero width or height makes the linked
     * field become 0 rather than dividing by zero.
     */
    private final int originalWidth;
    private final int originalHeight;
    /**
     * Pixel budget that the entered width times height is checked against.
     */
    private final long maxPixels;

    // index = 0 (width) , 1 (height), 2 (aspect lock flag for 0=false, 1=true)
    private final int[] values = new int[3];

    public AspectRatioLinker(int originalWidth, int originalHeight, long maxPixels) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.maxPixels = maxPixels;
    }

    /**
     * Only changes the flag the listeners read; the checkbox state is not updated to match.
     */
    public void setAspectLocked(boolean enabled) {
        values[2] = enabled ? 1 : 0;
    }

    /**
     * Returns true and hides the label when width*height fits the budget; otherwise returns false
     * and shows the allowed range in pixels, with each side capped at 30000.
     */
    public static boolean updateSizeLabel(TextView sizeLabel, int width, int height, long maxPixels) {
        int w, h;
        if (width < 1 || height < 1) {
            // When either side is missing or zero, no proportions are known, so a square of the
            // budget is suggested; a budget of 4,000,000 gives 2000x2000.
            w = (int) Math.sqrt(maxPixels);
            h = w;
        } else if (width > 30000) {
            w = 30000;
            h = (int) (maxPixels / 30000);
        } else if (height > 30000) {
            w = (int) (maxPixels / 30000);
            h = 30000;
        } else {
            long pixels = (long) width * height;
            if (pixels <= maxPixels) {
                if (sizeLabel.getVisibility() == View.VISIBLE)
                    sizeLabel.setVisibility(View.INVISIBLE);
                return true;
            }

            // The scale is chosen so the area fits exactly: 4000x3000 with a budget of 6,000,000
            // gives sqrt(0.5) ≈ 0.7071, so 2828x2121. Each side is kept at least 1.
            float ratio = (float) Math.sqrt(maxPixels / (float) pixels);
            w = (int) Math.max(((float) width * ratio), 1f);
            h = (int) Math.max(((float) height * ratio), 1f);
        }
        w = Math.min(w, 30000);
        h = Math.min(h, 30000);

        // The lower end of the range is always 1x1.
        sizeLabel.setText(units.SizeFormat.formatLabel(sizeLabel.getContext(), 1f, 1f, 0) + " - "
                + units.SizeFormat.formatLabel(sizeLabel.getContext(), w, h, 0));
        sizeLabel.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Same limit check as updateSizeLabel, but the range is converted into the unit chosen in
     * sizeInputView before it is shown.
     */
    public static boolean updateSizeLabelWithUnit(TextView sizeLabel, SizeInputView sizeInputView, int width, int height, long maxPixels) {
        int w, h;
        if (width < 1 || height < 1) {
            w = (int) Math.sqrt(maxPixels);
            h = w;
        } else if (width > 30000) {
            w = 30000;
            h = (int) (maxPixels / 30000);
        } else if (height > 30000) {
            w = (int) (maxPixels / 30000);
            h = 30000;
        } else {
            long pixels = (long) width * height;
            if (pixels <= maxPixels) {
                if (sizeLabel.getVisibility() == View.VISIBLE)
                    sizeLabel.setVisibility(View.INVISIBLE);
                return true;
            }

            float ratio = (float) Math.sqrt(maxPixels / (float) pixels);
            w = (int) Math.max(((float) width * ratio), 1f);
            h = (int) Math.max(((float) height * ratio), 1f);
        }

        // pixelToSize turns pixel counts into the current unit; the 30000 cap is applied here,
        // before the conversion.
        float maxSize = 1f * sizeInputView.pixelToSize(1);
        float maxW = 1f * sizeInputView.pixelToSize(Math.min(w, 30000));
        float maxH = 1f * sizeInputView.pixelToSize(Math.min(h, 30000));

        sizeLabel.setText(units.SizeFormat.formatLabel(sizeLabel.getContext(), maxSize, maxSize, sizeInputView.getSizeUnit()) + " - "
                + units.SizeFormat.formatLabel(sizeLabel.getContext(), maxW, maxH, sizeInputView.getSizeUnit()));
        sizeLabel.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Reads the starting width, height and lock state, then keeps them in sync as the user types
     * or toggles the lock.
     */
    public void bindLinkedFields(EditText widthEditText, EditText heightEditText, CheckBox checkBox, TextView sizeLabel) {
        // Initialize values
        values[0] = ViewUtils.getIntOrDefault(widthEditText, 0);
        values[1] = ViewUtils.getIntOrDefault(heightEditText, 0);
        values[2] = checkBox.isChecked() ? 1 : 0;

        widthEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int value = ViewUtils.getIntOrDefault(widthEditText, 0);
                // Setting the other field from inside a watcher fires that field's watcher too;
                // this check stops the linked update from bouncing back.
                if (value == values[0]) return;

                values[0] = value;
                if (values[2] != 0) {
                    // With an original of 4000x3000, typing 800 for width gives
                    // round(3000*800/4000) = 600 for height.
                    values[1] = originalWidth != 0 ? Math.max(Math.round((float) originalHeight * value / originalWidth), 0) : 0;
                    // setText fires the height watcher, which returns early because values[1]
                    // already holds the same number.
                    heightEditText.setText("" + values[1]);
                }
                // The label is refreshed on every real change, whether or not the lock is on; the
                // return value is not used here.
                updateSizeLabel(sizeLabel, values[0], values[1], maxPixels);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        heightEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int value = ViewUtils.getIntOrDefault(heightEditText, 0);
                if (value == values[1]) return;

                values[1] = value;
                if (values[2] != 0) {
                    // Mirror of the width rule: a height of 600 on a 4000x3000 original gives a
                    // width of 800.
                    values[0] = originalHeight != 0 ? Math.max(Math.round((float) originalWidth * value / originalHeight), 0) : 0;
                    widthEditText.setText("" + values[0]);
                }
                updateSizeLabel(sizeLabel, values[0], values[1], maxPixels);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the lock off leaves both fields as they are; turning it on recomputes
                // height from the current width.
                values[2] = checkBox.isChecked() ? 1 : 0;
                if (values[2] != 0) {
                    int width = values[0];
                    values[1] = originalWidth != 0 ? Math.max(Math.round((float) originalHeight * width / originalWidth), 0) : 0;
                    heightEditText.setText("" + values[1]);
                    // setText puts the cursor at the start, so it is moved to the end for further
                    // typing.
                    ViewUtils.moveCursorToEnd(heightEditText);
                }
            }
        });
    }
}
