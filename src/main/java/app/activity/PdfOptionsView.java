/*
 * Builds a vertical form with a page label, a row holding the paper-size button, and a row holding
 * the scale mode picker and a margin field, starting from the string stored under key. Every
 * control's change path calls applySettings. That method converts the chosen paper size to points,
 * swaps the sides for landscape and writes all four page settings, so the shared Settings2 follows
 * the form. The size dialog changes paperSizeId and orientation only when its button 0 is pressed.
 */
package app.activity;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SizeF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.database.AppDatabase;
import app.dialog.PaperSizeView;
import app.pdf.ScaleModes;
import app.pdf.Settings2;
import lib.widget.OptionDialogBuilder;
import lib.widget.ScaleModeView;
import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * The page options of a PDF: paper size and orientation, how an image is scaled onto the page,
 * and the margin. Every change is written to the settings at once, as Pdf:PageWidth and
 * Pdf:PageHeight (points), Pdf:ScaleMode (0 fit, 1 fill, 2 stretch) and Pdf:Margin (points);
 * with a key, saveState keeps the choice for next time. A screen may put its own button
 * (setAltSizeButton) beside the size button.
 */
public class PdfOptionsView extends LinearLayout {
    /**
     * Database key of the saved choice; with null nothing is read at start and saveState keeps
     * nothing.
     */
    private final String key;
    private final Settings2 settings;
    private final Button sizeButton;
    private final LinearLayout sizeRow;
    private final ScaleModeView scaleModeView;
    private final EditText marginText;
    /**
     * Paper size id as resolved by PaperSizeView; orientation is 1 for landscape and 0 for
     * portrait, and no other value is ever assigned.
     */
    private String paperSizeId;
    private int orientation;

    public PdfOptionsView(Context context, String key, Settings2 settings) {
        super(context);
        this.key = key;
        this.settings = settings;
        setOrientation(VERTICAL);

        // Stored as "<size id>,<orientation>,<scale mode name>,<margin>".
        String[] stored = (key != null ? AppDatabase.getInstance().getString(key, "") : "").split(",");
        // With no key or nothing stored, split yields one empty field, so the size id comes from
        // resolveSizeId and the rest fall back to portrait, fit and margin 0.
        paperSizeId = PaperSizeView.resolveSizeId(stored.length > 0 ? stored[0] : null, true);
        // Only "1" means landscape; anything else, including a missing field, is portrait.
        orientation = stored.length > 1 && "1".equals(stored[1]) ? 1 : 0;
        String scaleName = stored.length > 2 ? stored[2] : "fit";
        int margin = 0;
        // An unreadable margin stays 0, and a negative one is raised to 0.
        if (stored.length > 3) {
            try {
                margin = Math.max(0, Integer.parseInt(stored[3]));
            } catch (NumberFormatException ignored) {
            }
        }

        TextView pageLabel = ViewUtils.createStartAlignedTextView(context);
        pageLabel.setText(ResourceUtils.getString(context, 165));
        addView(pageLabel);

        sizeRow = new LinearLayout(context);
        sizeRow.setOrientation(HORIZONTAL);
        sizeRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(sizeRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        sizeButton = ViewUtils.createAppCompatWidget(context);
        sizeButton.setSingleLine(true);
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSizeDialog();
            }
        });
        sizeRow.addView(sizeButton, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        LinearLayout modeRow = new LinearLayout(context);
        modeRow.setOrientation(HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(modeRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scaleModeView = new ScaleModeView(context);
        scaleModeView.setDefaultScaleMode(0);
        scaleModeView.setScaleModeByName(scaleName);
        scaleModeView.setOnScaleModeChangedListener(new ScaleModeView.ScaleModeListener() {
            @Override
            public void onScaleModeChanged(int newValue) {
                applySettings();
            }
        });
        modeRow.addView(scaleModeView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        TextInputLayout marginLayout = ViewUtils.createTextInputLayout(context);
        marginLayout.setHint(ResourceUtils.getString(context, 118) + " (pt)");
        modeRow.addView(marginLayout, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        marginText = marginLayout.getEditText();
        Objects.requireNonNull(marginText);
        marginText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(marginText, EditorInfo.IME_ACTION_DONE);
        marginText.setSingleLine(true);
        // The text is set before the watcher is added, so filling in the stored margin does not
        // run applySettings; the call at the end of the constructor does that once.
        marginText.setText(String.valueOf(margin));
        marginText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applySettings();
            }
        });

        // Writes the initial choice to the settings, so a conversion started without touching the
        // form still gets these values.
        updateSizeText();
        applySettings();
    }

    /**
     * Puts the screen's own size button (the density, for a page that follows the image) beside
     * the size button.
     */
    public void setAltSizeButton(Button button) {
        // A view can have only one parent, so the button is first detached from wherever it was;
        // it then shares the row equally with the size button through weight 1.
        ViewUtils.removeFromParent(button);
        sizeRow.addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    }

    public void setSizeButtonEnabled(boolean enabled) {
        sizeButton.setEnabled(enabled);
    }

    /**
     * Keeps the current choice under the key; without a key nothing is kept.
     */
    public void saveState() {
        // The settings are written first so that they match what is saved.
        applySettings();
        if (key != null) {
            // Uses the same comma order the constructor reads back; the scale mode is saved by
            // name, not by number.
            AppDatabase.getInstance().putString(key, paperSizeId + "," + orientation + ","
                    + scaleModeView.getScaleModeName() + "," + getMargin());
        }
    }

    /**
     * Drops the listeners that hold the settings.
     */
    public void release() {
        scaleModeView.setOnScaleModeChangedListener(null);
    }

    private int getMargin() {
        try {
            // Empty, non-numeric or out-of-int-range text gives 0, and negatives also give 0.
            return Math.max(0, Integer.parseInt(marginText.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Paper sizes are in inches, the settings in points (1/72 inch).
    private void applySettings() {
        SizeF size = PaperSizeView.sizeForId(paperSizeId);
        // An 8.5 x 11 inch size gives 612 x 792 pt, and 792 x 612 when orientation is 1.
        int w = Math.round(size.getWidth() * 72);
        int h = Math.round(size.getHeight() * 72);
        if (orientation == 1) {
            int t = w;
            w = h;
            h = t;
        }
        Settings2.putInt(settings, "Pdf:PageWidth", w);
        Settings2.putInt(settings, "Pdf:PageHeight", h);
        Settings2.putInt(settings, "Pdf:ScaleMode", ScaleModes.normalize(scaleModeView.getScaleMode()));
        Settings2.putInt(settings, "Pdf:Margin", getMargin());
    }

    private void updateSizeText() {
        Context context = getContext();
        sizeButton.setText(PaperSizeView.describeSize(context, paperSizeId) + " - "
                + ResourceUtils.getString(context, orientation == 1 ? 129 : 130));
    }

    private void showSizeDialog() {
        Context context = getContext();
        final PaperSizeView paperView = new PaperSizeView(context, true, true);
        paperView.setPaperSizeId(paperSizeId);
        paperView.setPaperOrientation(orientation);
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder d, int which) {
                // Button 0 applies the dialog's size and orientation, mapped to 0 or 1 as in the
                // constructor; any button closes the dialog.
                if (which == 0) {
                    paperSizeId = PaperSizeView.resolveSizeId(paperView.getPaperSizeId(), true);
                    orientation = paperView.getPaperOrientation() == 1 ? 1 : 0;
                    updateSizeText();
                    applySettings();
                }
                d.dismissDialog();
            }
        });
        dialog.setCustomView(paperView);
        dialog.show();
    }
}
