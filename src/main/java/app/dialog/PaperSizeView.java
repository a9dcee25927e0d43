/*
 * Lets the user choose paper orientation and size from a preset grid or a custom width by height
 * dialog. It also offers static helpers that map size ids to sizes and labels. Orientation buttons
 * write paperOrientation, and preset buttons and the custom dialog write paperSizeId and the size
 * summary text, each notifying SelectionListener. The setters update the same state and highlights
 * without notifying. Ids are either a preset id from SIZES or "custom:w,h", always stored with
 * width not greater than height. Values are displayed with an inch mark.
 */
package app.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SizeF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import units.SizeFormat;
import app.ui.drawable.TintedDrawable;
import log.Log2;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import res.ColorIds;
import res.DrawableIds;
import util.ResourceUtils;

public class PaperSizeView extends LinearLayout {
    private final TextView sizeText;
    private final ImageButton customButton;
    /**
     * Indexed in step with SIZES; each button's tag holds its index.
     */
    private final Button[] sizeButtons = new Button[SIZES.length];
    private final boolean detailsVisible;
    private final boolean selectable;
    private final RadioButton portraitButton;
    private final RadioButton landscapeButton;
    /**
     * 1 means landscape; setPaperOrientation treats any other value as portrait when checking
     * buttons.
     */
    private int paperOrientation;
    /**
     * Null until setPaperSizeId or a size click; sizeForId(null) yields EMPTY_SIZE, so the custom
     * dialog then starts at 0.0 by 0.0.
     */
    private String paperSizeId = null;
    private SelectionListener listener;

    public PaperSizeView(Context context, boolean detailsVisible, boolean selectable) {
        super(context);
        this.detailsVisible = detailsVisible;
        this.selectable = selectable;
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        LinearLayout.LayoutParams lp00 = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f
        );
        LinearLayout ll_orientation = new LinearLayout(context);
        ll_orientation.setOrientation(LinearLayout.HORIZONTAL);
        addView(ll_orientation, lp0);
        portraitButton = ViewUtils.createCenteredCompoundView(context);
        portraitButton.setSingleLine(true);
        portraitButton.setText(ResourceUtils.getViewString(context, 130));
        portraitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two buttons are not in a RadioGroup, so the other one is unchecked by hand.
                landscapeButton.setChecked(false);
                paperOrientation = 0;
                if (listener != null) try {
                    listener.onOrientationChanged(paperOrientation);
                } catch (Exception e) {
                    Log2.logException(e);
                }
            }
        });
        ll_orientation.addView(portraitButton, lp00);
        landscapeButton = ViewUtils.createCenteredCompoundView(context);
        landscapeButton.setSingleLine(true);
        landscapeButton.setText(ResourceUtils.getViewString(context, 129));
        landscapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                portraitButton.setChecked(false);
                paperOrientation = 1;
                if (listener != null) try {
                    listener.onOrientationChanged(paperOrientation);
                } catch (Exception e) {
                    Log2.logException(e);
                }
            }
        });
        ll_orientation.addView(landscapeButton, lp00);
        // Sets portrait as the initial state; the listener is still null here, so nothing is
        // notified.
        setPaperOrientation(0);

        LinearLayout ll_size = new LinearLayout(context);
        ll_size.setOrientation(LinearLayout.HORIZONTAL);
        ll_size.setGravity(Gravity.CENTER_VERTICAL);
        // When hidden, the summary row and custom button are still created and updated, just not
        // shown.
        ll_size.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        addView(ll_size, lp0);
        sizeText = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
        TintedDrawable background = new TintedDrawable(context);
        background.setCornerRadius(ViewUtils.getTwoDp(context));
        background.setTintList(ResourceUtils.getColorStateList(context, ColorIds.sizeBackgroundTint));
        sizeText.setBackground(background);
        sizeText.setSingleLine(true);
        ll_size.addView(
            sizeText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f)
        );
        customButton = ViewUtils.createSpinner(context);
        customButton.setImageDrawable(ResourceUtils.getViewDrawable(context, DrawableIds.customSize));
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomSizeDialog();
            }
        });
        ll_size.addView(
            customButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
        );
        View.OnClickListener sizeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = v.getTag();
                if (object instanceof Integer) {
                    int position = (int) object;
                    // Highlighting happens only in selectable mode, but paperSizeId, the text and
                    // the listener update in both modes, even when the same size is clicked again.
                    if (selectable) {
                        for (int i = 0; i < sizeButtons.length; i++) {
                            sizeButtons[i].setSelected(i == position);
                        }
                        customButton.setSelected(false);
                    }
                    paperSizeId = SIZES[position].id;
                    SizeF size = SIZES[position].size;
                    sizeText.setText(formatSize(size));
                    if (listener != null) try {
                        listener.onSizeChanged(paperSizeId, size.getWidth(), size.getHeight());
                    } catch (Exception e) {
                        Log2.logException(e);
                    }
                }
            }
        };
        LinearLayout ll_row = null;
        for (int i = 0; i < SIZES.length; i++) {
            // Starts a new horizontal row at i = 0, 3, 6 and so on, so the fifteen presets form
            // five rows of three.
            if (ll_row == null || i % 3 == 0) {
                ll_row = new LinearLayout(context);
                ll_row.setOrientation(LinearLayout.HORIZONTAL);
                addView(ll_row);
            }
            androidx.appcompat.widget.AppCompatButton button = ViewUtils.createAppCompatWidget(context);
            button.setSingleLine(true);
            PaperSize paperSize = SIZES[i];
            if (paperSize.resId != 0) {
                button.setText(ResourceUtils.getViewString(context, paperSize.resId));
            } else {
                // Presets with resId 0 are labelled by dimensions, e.g. the "3.5x5" entry reads
                // 3.5"  ×  5".
                button.setText(formatSize(paperSize.size));
            }
            button.setTag(i);
            button.setOnClickListener(sizeClickListener);
            ll_row.addView(button, lp00);
            sizeButtons[i] = button;
        }
    }

    /**
     * Normalises a stored id: a parseable custom id is kept only when allowCustom is true, a
     * preset id is kept, and anything else, including null or "custom:abc", falls back to
     * SIZES[4], "A4".
     */
    public static String resolveSizeId(String id, boolean allowCustom) {
        SizeF customSize = allowCustom ? parseCustomSize(id) : null;
        if (customSize != null) return id;
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i].id.equals(id)) return SIZES[i].id;
        }
        return SIZES[4].id; // A4
    }

    /**
     * Custom ids are always honoured here; an unknown id is described as 0"  ×  0" from EMPTY_SIZE
     * rather than falling back to A4.
     */
    public static String describeSize(Context context, String id) {
        SizeF customSize = parseCustomSize(id);
        if (customSize != null) return formatSize(customSize);
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i].id.equals(id)) {
                int resId = SIZES[i].resId;
                return resId != 0 ? ResourceUtils.getViewString(context, resId) : formatSize(SIZES[i].size);
            }
        }
        return formatSize(EMPTY_SIZE);
    }

    /**
     * Same lookup order as describeSize: a parseable custom id, then a preset, then EMPTY_SIZE.
     */
    public static SizeF sizeForId(String id) {
        SizeF customSize = parseCustomSize(id);
        if (customSize != null) return customSize;
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i].id.equals(id)) return SIZES[i].size;
        }
        return EMPTY_SIZE;
    }

    /**
     * Whole numbers print without a fraction and others use float text, e.g. 8.5 by 11 gives 8.5"
     * ×  11" with two spaces either side of the ×.
     */
    private static String formatSize(SizeF size) {
        float w = size.getWidth(), h = size.getHeight();
        String s = "";
        int i;
        if (w == (i = (int) w)) s += i;
        else s += w;
        s += "\"  ×  ";
        if (h == (i = (int) h)) s += i;
        else s += h;
        s += "\"";
        return s;
    }

    /**
     * Strips the seven-character "custom:" prefix and reads the first two comma-separated floats,
     * ignoring any further parts. It swaps them so the smaller comes first, e.g. "custom:10,4"
     * gives 4 by 10. A parse failure is logged and yields null.
     */
    private static SizeF parseCustomSize(String id) {
        if (id == null || !id.startsWith("custom:")) return null;
        String[] parts = id.substring(7).split(",");
        if (parts == null || parts.length < 2) return null;
        try {
            float a = Float.parseFloat(parts[0]);
            float b = Float.parseFloat(parts[1]);
            return a > b ? new SizeF(b, a) : new SizeF(a, b);
        } catch (Exception e) {
            Log2.logException(e);
            return null;
        }
    }

    /**
     * Builds the custom size editor. It has two decimal fields limited to six characters and
     * prefilled from the current id, plus a converter button that opens SizeDialogs.showSizePicker
     * and writes its result back formatted for the chosen unit. Button 0 applies the values.
     */
    private void showCustomSizeDialog() {
        Context context = getContext();
        OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
        int minW = ResourceUtils.getViewDimensionPixelSize(context, 90);
        InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(6)};
        final LinearLayout ll_size = new LinearLayout(context);
        ll_size.setOrientation(LinearLayout.HORIZONTAL);
        final TextInputLayout textlayout1 = ViewUtils.createTextInputLayout(context);
        textlayout1.setHint(ResourceUtils.getViewString(context, 188));
        ll_size.addView(textlayout1);
        final EditText edittext1 = Objects.requireNonNull(textlayout1.getEditText());
        edittext1.setMinimumWidth(minW);
        edittext1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ViewUtils.setImeAction(edittext1, EditorInfo.IME_ACTION_NEXT);
        edittext1.setFilters(inputFilters);
        TextView textView1 = ViewUtils.createStartAlignedTextView(context);
        textView1.setText(" × ");
        ll_size.addView(textView1);
        final TextInputLayout textlayout2 = ViewUtils.createTextInputLayout(context);
        textlayout2.setHint(ResourceUtils.getViewString(context, 188));
        ll_size.addView(textlayout2);
        final EditText edittext2 = Objects.requireNonNull(textlayout2.getEditText());
        edittext2.setMinimumWidth(minW);
        edittext2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ViewUtils.setImeAction(edittext2, EditorInfo.IME_ACTION_DONE);
        edittext2.setFilters(inputFilters);
        final SizeF size = sizeForId(paperSizeId);
        // Float concatenation gives text such as "8.3", or "0.0" when the current id is unknown.
        edittext1.setText("" + size.getWidth());
        ViewUtils.moveCursorToEndDeferred(edittext1);
        edittext2.setText("" + size.getHeight());
        ViewUtils.moveCursorToEndDeferred(edittext2);
        AppCompatImageButton picker = ViewUtils.createSpinner(context);
        picker.setMinimumWidth(ResourceUtils.getViewDimensionPixelSize(context, 42));
        picker.setImageDrawable(ResourceUtils.getViewDrawable(context, DrawableIds.sizeConverter));
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SizeDialogs.showSizePicker(
                    context, ViewUtils.getFloatOrDefault(edittext1, 0.0f), ViewUtils.getFloatOrDefault(edittext2, 0.0f),
                    1, new SizeDialogs.OnSizeSelectedListener() {
                        @Override
                        public void onSizeSelected(float width, float height, int unit) {
                            edittext1.setText(SizeFormat.formatSize(width, unit));
                            edittext2.setText(SizeFormat.formatSize(height, unit));
                            ViewUtils.moveCursorToEnd(edittext1);
                            ViewUtils.moveCursorToEnd(edittext2);
                        }
                    }
                );
            }
        });
        ll_size.addView(picker);
        dialogBuilder.setButtonText(1, ResourceUtils.getViewString(context, 51));
        dialogBuilder.setButtonText(0, ResourceUtils.getViewString(context, 53));
        dialogBuilder.setItemClickListener(
            new OptionDialogBuilder.OnItemClickListener() {
                @Override
                public void onItemClick(OptionDialogBuilder builder, final int which) {
                    if (which == 0) {
                        float width = ViewUtils.getFloatOrDefault(edittext1, 0.0f);
                        float height = ViewUtils.getFloatOrDefault(edittext2, 0.0f);
                        // A zero, negative or unparsable entry returns before dismissDialog, so
                        // the dialog is not closed by this handler.
                        if (width <= 0.0f || height <= 0.0f) return;
                        float temp;
                        // Keeps the width not greater than the height, matching parseCustomSize,
                        // so 12 and 9 become 9 by 12.
                        if (width > height) {
                            temp = width;
                            width = height;
                            height = temp;
                        }
                        SizeF new_size = new SizeF(width, height);
                        // When the entered size equals the one the dialog opened with, nothing
                        // changes and the listener is not called.
                        if (!new_size.equals(size)) {
                            if (selectable) {
                                for (int i = 0; i < sizeButtons.length; i++) {
                                    sizeButtons[i].setSelected(false);
                                }
                                customButton.setSelected(true);
                            }
                            // Float concatenation writes decimals, e.g. 9 by 12 is stored as
                            // "custom:9.0,12.0", which parseCustomSize reads back.
                            paperSizeId = "custom:" + width + "," + height;
                            sizeText.setText(formatSize(new_size));
                            if (listener != null) try {
                                listener.onSizeChanged(paperSizeId, new_size.getWidth(), new_size.getHeight());
                            } catch (Exception e) {
                                Log2.logException(e);
                            }
                        }
                    }
                    builder.dismissDialog();
                }
            }
        );
        dialogBuilder.setCustomView(ll_size);
        dialogBuilder.show();
    }

    public int getPaperOrientation() {
        return paperOrientation;
    }

    public String getPaperSizeId() {
        return paperSizeId;
    }

    public void setOnEventListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the value as given and updates the check marks without notifying the listener.
     */
    public void setPaperOrientation(int orientation) {
        paperOrientation = orientation;
        if (orientation == 1) { // Landscape
            portraitButton.setChecked(false);
            landscapeButton.setChecked(true);
        } else {
            // Portrait
            portraitButton.setChecked(true);
            landscapeButton.setChecked(false);
        }
    }

    /**
     * Applies an id without notifying the listener. Custom ids are accepted only when details are
     * visible; otherwise, as with any unknown id, it falls back to A4 at index 4.
     */
    public void setPaperSizeId(String id) {
        SizeF customSize = detailsVisible ? parseCustomSize(id) : null;
        if (customSize != null) {
            paperSizeId = id;
            sizeText.setText(formatSize(customSize));
            if (selectable) {
                for (int i = 0; i < sizeButtons.length; i++) {
                    sizeButtons[i].setSelected(false);
                }
                customButton.setSelected(true);
            }
        } else {
            int position = -1;
            for (int i = 0; i < SIZES.length; i++) {
                if (SIZES[i].id.equals(id)) {
                    position = i;
                    break;
                }
            }
            if (position < 0) position = 4; // A4
            PaperSize size = SIZES[position];
            paperSizeId = size.id;
            sizeText.setText(formatSize(size.size));
            if (selectable) {
                for (int i = 0; i < sizeButtons.length; i++) {
                    sizeButtons[i].setSelected(i == position);
                }
                customButton.setSelected(false);
            }
        }
    }

    /**
     * One preset: its id, a string resource for its label or 0 for none, and its width by height
     * with width not greater than height.
     */
    private static class PaperSize {
        String id;
        int resId;
        SizeF size;

        public PaperSize(String format, int i, float w, float h) {
            super();
            this.id = format;
            this.resId = i;
            this.size = new SizeF(w, h);
        }
    }

    /**
     * Called only for user actions in this view, never from the setters.
     */
    public interface SelectionListener {
        void onOrientationChanged(int orientation);

        void onSizeChanged(String paperSizeId, float width, float height);
    }

    /**
     * Order matters: index 4 must stay A4 because resolveSizeId and setPaperSizeId fall back to
     * that position, and button tags are indices into this array.
     */
    private static final PaperSize[] SIZES = new PaperSize[]{
        new PaperSize("A0", 193, 33.1f, 46.8f),
        new PaperSize("A1", 194, 23.4f, 33.1f),
        new PaperSize("A2", 195, 16.5f, 23.4f),
        new PaperSize("A3", 196, 11.7f, 16.5f),
        new PaperSize("A4", 197, 8.3f, 11.7f),
        new PaperSize("A5", 198, 5.8f, 8.3f),
        new PaperSize("Letter", 199, 8.5f, 11.0f),
        new PaperSize("Legal", 200, 8.5f, 14.0f),
        new PaperSize("Tabloid", 201, 11.0f, 17.0f),
        new PaperSize("3.5x5", 0, 3.5f, 5.0f),
        new PaperSize("4x6", 0, 4.0f, 6.0f),
        new PaperSize("5x7", 0, 5.0f, 7.0f),
        new PaperSize("6x8", 0, 6.0f, 8.0f),
        new PaperSize("8x10", 0, 8.0f, 10.0f),
        new PaperSize("10x12", 0, 10.0f, 12.0f)
    };
    /**
     * Size reported for ids that are neither custom nor a preset.
     */
    private static final SizeF EMPTY_SIZE = new SizeF(0.0f, 0.0f);
}
