/*
 * Holds one channel's color-balance mix as four integers (R, G, B, C), stored as text such as
 * "R=100,G=0,B=0,C=0", and edits them in a dialog of four sliders. parseValues refills the working
 * array from the stored string. showDialog seeds the sliders from that array and writes a new
 * string back only when it differs. copyTo hands the four numbers on to a caller's packed array.
 * The channel given to the constructor (0, 1 or 2) picks which of R, G or B defaults to 100; any
 * other channel leaves all four at 0.
 */
package filters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import filter.PickerItem;
import grid.ColorGrid;
import lib.widget.ActionRow;
import lib.widget.IncDecView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import app.storage.Formats;
import log.Log2;
import util.ResourceUtils;

public class ColorBalanceOption extends PickerItem {

    /**
     * Shown after the arrow in each entry of the preset menu.
     */
    private final String label;
    private final int channel;
    /**
     * Working copy of R, G, B, C, filled by parseValues from the stored string; defaults holds the
     * fallback for each slot.
     */
    private final int[] values;
    private final int[] defaults;

    public ColorBalanceOption(String name, String label, int channel) {
        // The super call must come first, so the default string is worked out inline before the
        // fields exist; for channel 1 it is "R=0,G=100,B=0,C=0".
        super(name, label, encodeValues(channel == 0 ? 100 : 0, channel == 1 ? 100 : 0, channel == 2 ? 100 : 0, 0));
        this.values = new int[4];
        this.defaults = new int[4];
        this.label = label;
        this.channel = channel;
        this.defaults[0] = channel == 0 ? 100 : 0;
        this.defaults[1] = channel == 1 ? 100 : 0;
        this.defaults[2] = channel == 2 ? 100 : 0;
        this.defaults[3] = 0;
        this.values[0] = this.defaults[0];
        this.values[1] = this.defaults[1];
        this.values[2] = this.defaults[2];
        this.values[3] = this.defaults[3];
    }

    /**
     * Joins four raw integers into the stored text form; parseValues reads this format, so the key
     * letters and separators must match in both places.
     */
    public static String encodeValues(int i, int i2, int i3, int i4) {
        return "R=" + i + ",G=" + i2 + ",B=" + i3 + ",C=" + i4;
    }

    /**
     * Offers three presets, each putting 100 in one of R, G or B and 0 everywhere else, C
     * included; the entry for this option's own channel is marked with an asterisk. Picking one
     * only moves the sliders, and nothing is stored until the dialog's confirm button.
     */
    private void buildPresetMenu(Context context, final LabeledSlider[] sliderArr, View anchor) {
        QuickActionPopup popup = new QuickActionPopup(context);
        QuickActionPopup.ActionItem[] actionItems = {
                new QuickActionPopup.ActionItem(0, ResourceUtils.getString(context, 99) + " ➔ " + this.label + (this.channel == 0 ? " *" : "")),
                new QuickActionPopup.ActionItem(1, ResourceUtils.getString(context, 100) + " ➔ " + this.label + (this.channel == 1 ? " *" : "")),
                new QuickActionPopup.ActionItem(2, ResourceUtils.getString(context, 101) + " ➔ " + this.label + (this.channel == 2 ? " *" : ""))
        };
        popup.showList(actionItems, new QuickActionPopup.ItemClickListener() {
            @Override // lib.widget.QuickActionPopup.ItemClickListener
            public void onItemClick(QuickActionPopup quickActionPopup, int which) {
                sliderArr[0].setProgress(which == 0 ? 100 : 0);
                sliderArr[1].setProgress(which == 1 ? 100 : 0);
                sliderArr[2].setProgress(which != 2 ? 0 : 100);
                sliderArr[3].setProgress(0);
            }
        });
        popup.showQuick(anchor);
    }

    @Override // filter.PickerItem
    public String getValueString() {
        // Display text: each number goes through the percent-hundredths formatter, unlike
        // encodeValues, which writes raw integers.
        return "R=" + Formats.formatPercentHundredthsLong(this.values[0]) + ",G=" + Formats.formatPercentHundredthsLong(this.values[1]) + ",B=" + Formats.formatPercentHundredthsLong(this.values[2]) + ",C=" + Formats.formatPercentHundredthsLong(this.values[3]);
    }

    @Override // filter.PickerItem
    public void parseValues() {
        // Starting from the defaults means any key missing from the stored string gets its
        // default, not a stale value.
        this.values[0] = this.defaults[0];
        this.values[1] = this.defaults[1];
        this.values[2] = this.defaults[2];
        this.values[3] = this.defaults[3];
        String[] entries = getStoredValue().split(",");
        if (entries != null) {
            for (String entry : entries) {
                // Entries without '=' split into fewer than two parts and are skipped; unknown
                // keys leave i at -1 and are ignored; a repeated key keeps its last value.
                // Example: "R=40,X=9,G=abc" gives R 40, G back to its default after logging, and B
                // and C at their defaults.
                String[] pair = entry.split("=");
                if (pair != null && pair.length >= 2) {
                    int i = -1;
                    if ("R".equals(pair[0])) {
                        i = 0;
                    } else if ("G".equals(pair[0])) {
                        i = 1;
                    } else if ("B".equals(pair[0])) {
                        i = 2;
                    } else if ("C".equals(pair[0])) {
                        i = 3;
                    }
                    if (i >= 0) {
                        try {
                            this.values[i] = Integer.parseInt(pair[1]);
                        } catch (Exception e) {
                            this.values[i] = this.defaults[i];
                            Log2.logException(e);
                        }
                    }
                }
            }
        }
    }

    @Override // filter.PickerItem
    public void showDialog(final Context context, final PickerItem.PickerItemListener pickerItemListener, boolean z) {
        OptionDialogBuilder optionDialogBuilder = new OptionDialogBuilder(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        final ViewGroup colorGrid = new ColorGrid(context);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(colorGrid);
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        int maxLabelWidth = ResourceUtils.dpToPx(context, 120);
        String[] labels = {ResourceUtils.getString(context, 99), ResourceUtils.getString(context, 100), ResourceUtils.getString(context, 101), ResourceUtils.getString(context, 514)};
        final LabeledSlider[] labeledSliderArr = new LabeledSlider[4];
        // One listener is shared by all four sliders; only formatValue does any work, showing
        // values in the same percent-hundredths form as getValueString.
        LabeledSlider.OnSliderChangeListener sliderListener = new LabeledSlider.OnSliderChangeListener() {
            @Override // lib.widget.LabeledSlider.OnSliderChangeListener
            public void onProgressChanged(LabeledSlider labeledSlider, int i, boolean fromUser) {
            }

            @Override // lib.widget.LabeledSlider.OnSliderChangeListener
            public void onStartTracking(LabeledSlider labeledSlider) {
            }

            @Override // lib.widget.LabeledSlider.OnSliderChangeListener
            public void onStopTracking(LabeledSlider labeledSlider) {
            }

            @Override // lib.widget.LabeledSlider.OnSliderChangeListener
            public String formatValue(int i) {
                return Formats.formatPercentHundredthsLong(i);
            }
        };
        // Each grid row i holds an IncDecView label bound to its slider in column 0 and the slider
        // in column 1, with a weighted spec and zero width; the sliders span -200 to 200 and start
        // from the parsed values.
        for (int i = 0; i < this.values.length; i++) {
            LabeledSlider labeledSlider = new LabeledSlider(context);
            labeledSlider.setRange(-200, 200);
            labeledSlider.setProgress(this.values[i]);
            labeledSlider.setOnSliderChangeListener(sliderListener);
            ViewGroup.MarginLayoutParams colorGridParams = new ColorGrid.ColorGridParams(ColorGrid.spec(i), ColorGrid.weightedSpec(1, 1.0f));
            colorGridParams.width = 0;
            colorGrid.addView(labeledSlider, colorGridParams);
            IncDecView incDecView = new IncDecView(labeledSlider, context);
            incDecView.setSingleLine(true);
            incDecView.setText(labels[i]);
            incDecView.setMaxWidth(maxLabelWidth);
            colorGrid.addView(incDecView, new ColorGrid.ColorGridParams(ColorGrid.spec(i), ColorGrid.spec(0)));
            labeledSliderArr[i] = labeledSlider;
        }
        ActionRow actionRow = new ActionRow(context);
        // The more button opens the preset menu on the live slider array, so presets change the
        // dialog before it is confirmed.
        actionRow.addTextButton(ResourceUtils.getString(context, 57), res.DrawableIds.ic_more, new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ColorBalanceOption.this.buildPresetMenu(context, labeledSliderArr, view);
            }
        });
        optionDialogBuilder.setTitle(getDialogTitle());
        optionDialogBuilder.setButtonText(1, ResourceUtils.getString(context, 51));
        optionDialogBuilder.setButtonText(0, ResourceUtils.getString(context, 53));
        optionDialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override // lib.widget.OptionDialogBuilder.OnItemClickListener
            public void onButtonClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
                // Only button 0 commits. The new string is stored and the listener notified only
                // if it differs from the stored text, so confirming an unchanged dialog raises no
                // change event.
                if (which == 0) {
                    String encodeValues = ColorBalanceOption.encodeValues(labeledSliderArr[0].getProgress(), labeledSliderArr[1].getProgress(), labeledSliderArr[2].getProgress(), labeledSliderArr[3].getProgress());
                    if (!encodeValues.equals(ColorBalanceOption.this.getStoredValue())) {
                        ColorBalanceOption.this.setStoredValue(encodeValues);
                        pickerItemListener.onChanged();
                    }
                }
            }
        });
        optionDialogBuilder.setCustomView(linearLayout);
        optionDialogBuilder.setContentViewWithDivider(actionRow, true);
        optionDialogBuilder.setSizePercent(420, 0);
        optionDialogBuilder.show();
    }

    /**
     * Writes R, G, B, C into out at offsets i to i+3, so the caller must leave four free slots
     * from i; for example, i=4 fills out[4] through out[7].
     */
    public void copyTo(int[] out, int i) {
        int[] values = this.values;
        out[i] = values[0];
        out[i + 1] = values[1];
        out[i + 2] = values[2];
        out[i + 3] = values[3];
    }
}
