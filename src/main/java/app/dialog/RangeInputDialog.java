/*
 * Shows a dialog for editing one integer of a RangeModel, with a text field, minus and plus
 * buttons, a reset-to-default button, a text line describing the range, and a slider. The field is
 * the hub: typing updates the slider and the text line, while slider drags and the buttons write
 * into the field. The model changes only when button 0 is pressed, which clamps the field's value
 * to the model's range, stores it and then runs the optional callback. Any other button discards
 * the edits.
 */
package app.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import res.DrawableIds;

import util.ResourceUtils;

import lib.widget.OptionDialogBuilder;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;

import log.Log2;

public abstract class RangeInputDialog {

    /**
     * Source and sink of the edited value. getMin and getMax bound both the slider and the stored
     * result, and formatValue supplies an optional readable form of a number.
     */
    public interface RangeModel {
        int getDefaultValue();
        String formatValue(int value);
        int getMin();
        int getMax();
        int getValue();
        void setValue(int value);
    }

    /**
     * Shows the same dialog with no callback after saving.
     */
    public static void showRangeDialog(Context context, String title, RangeModel param) {
        showRangeInputDialog(context, title, param, null);
    }

    public static void showRangeInputDialog(final Context context, String title, final RangeModel model, final Runnable callback) {
        ColorStateList iconTint = ResourceUtils.getIconTintList(context);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setFocusableInTouchMode(true);
        LinearLayout controlRow = new LinearLayout(context);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(controlRow, new LinearLayout.LayoutParams(-2, -2));
        int padding = ResourceUtils.dpToPx(context, 4);
        LinearLayout.LayoutParams smallBtnParams = new LinearLayout.LayoutParams(-2, -1);
        AppCompatImageButton minusButton = ViewUtils.createSpinner(context);
        minusButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_remove_square, iconTint));
        controlRow.addView(minusButton, smallBtnParams);
        final EditText valueInputView = ViewUtils.createEditText(context);
        valueInputView.setInputType(4098);
        ViewUtils.setImeAction(valueInputView, 6);
        // At most 6 characters can be entered.
        valueInputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 160), -2, 1.0f);
        inputParams.leftMargin = padding;
        inputParams.rightMargin = padding;
        controlRow.addView(valueInputView, inputParams);
        AppCompatImageButton plusButton = ViewUtils.createSpinner(context);
        plusButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_add, iconTint));
        controlRow.addView(plusButton, smallBtnParams);
        AppCompatImageButton resetButton = ViewUtils.createSpinner(context);
        resetButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_restore, iconTint));
        ViewUtils.setTooltipText(resetButton, ResourceUtils.getString(context, 57));
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(-2, -1);
        resetParams.setMarginStart(padding);
        controlRow.addView(resetButton, resetParams);
        final TextView rangeTextView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.topMargin = ResourceUtils.dpToPx(context, 16);
        textParams.bottomMargin = ResourceUtils.dpToPx(context, 8);
        rootLayout.addView(rangeTextView, textParams);
        final LabeledSlider rangeSlider = new LabeledSlider(context);
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(-1, -2);
        sliderParams.bottomMargin = ResourceUtils.dpToPx(context, 8);
        rootLayout.addView(rangeSlider, sliderParams);
        // The field starts with the model's current value; this runs before the watcher is
        // attached, so it does not trigger the watcher.
        String value = Integer.toString(model.getValue());
        valueInputView.setText(value);
        ViewUtils.moveCursorToEndDeferred(valueInputView);
        valueInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including text written by the buttons and the slider, pushes the
                // parsed value, with 0 as the fallback, to the slider and the label.
                int valueInt = ViewUtils.getIntOrDefault(valueInputView, 0);
                rangeSlider.setProgress(valueInt);
                RangeInputDialog.refreshLabel(rangeTextView, model, valueInt);
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value;
                // If the field cannot be parsed, the step starts from the model's stored value.
                // The result never drops below getMin, so with min 0 and text 0 the value stays 0.
                value = ViewUtils.getIntOrDefault(valueInputView, model.getValue());
                value = Math.max(model.getMin(), value - 1);
                String text = Integer.toString(value);
                valueInputView.setText(text);
                ViewUtils.moveCursorToEnd(valueInputView);
                refreshLabel(rangeTextView, model, value);
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value;
                value = ViewUtils.getIntOrDefault(valueInputView, model.getValue());
                // This mirrors the minus button but is capped by getMax, so with max 10 and text
                // 10 the value stays 10.
                value = Math.min(model.getMax(), value + 1);
                String text = Integer.toString(value);
                valueInputView.setText(text);
                ViewUtils.moveCursorToEnd(valueInputView);
                refreshLabel(rangeTextView, model, value);
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogs.showConfirmDialog(context, ResourceUtils.getString(context, 58), ResourceUtils.getString(context, 57), ResourceUtils.getString(context, 51), null, new AlertDialogs.ConfirmCallback() {
                    @Override
                    public void onAccept() {
                        // Only the field is set here; the text watcher then moves the slider and
                        // updates the label, and the model keeps its old value until the dialog is
                        // confirmed.
                        String value = Integer.toString(model.getDefaultValue());
                        valueInputView.setText(value);
                        ViewUtils.moveCursorToEnd(valueInputView);
                    }

                    @Override
                    public void onDismiss() {
                    }
                }, "Reset.RangeDialog");
            }
        });
        rangeSlider.setRange(model.getMin(), model.getMax());
        rangeSlider.setProgress(model.getValue());
        rangeSlider.setLabelEnabled(false);
        rangeSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
                // Filtering on fromUser means only drags write into the field, so the watcher's
                // own setProgress calls are not written back.
                if (fromUser) {
                    String text = Integer.toString(value);
                    valueInputView.setText(text);
                    refreshLabel(rangeTextView, model, value);
                }
            }

            @Override
            public void onStartTrackingTouch(LabeledSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(LabeledSlider slider) {
                ViewUtils.moveCursorToEnd(valueInputView);
            }

            @Override
            public String getLabelText(int value) {
                return null;
            }
        });
        // The label starts from the model's current value, because the watcher has not fired yet.
        updateRangeText(rangeTextView, model, model.getValue());
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(title);
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                // The dialog closes first, whichever button was pressed.
                builder.dismissDialog();
                if (which == 0) {
                    int resultValue = ViewUtils.getIntOrDefault(valueInputView, model.getValue());
                    // Clamps the result to [min, max]: with min 1 and max 10, a typed 42 stores 10
                    // and -5 stores 1. Unparsable text keeps the model's current value.
                    resultValue = Math.max(model.getMin(), Math.min(model.getMax(), resultValue));
                    model.setValue(resultValue);
                    Runnable runnable = callback;
                    if (runnable != null) {
                        try {
                            // The value is already stored when the callback runs; a failure inside
                            // the callback is only logged.
                            runnable.run();
                        } catch (Throwable e) {
                            Log2.error(e);
                        }
                    }
                }
            }
        });
        dialog.setCustomView(rootLayout);
        dialog.setMaxSize(90, 0);
        dialog.show();
    }

    /**
     * Builds the text under the input, first clamping progress to the range; with min 0 and max
     * 100, a progress of 150 is shown as 100.
     */
    private static void updateRangeText(TextView textView, RangeModel param, int progress) {
        int minValue = param.getMin();
        int maxValue = param.getMax();
        progress = Math.min(Math.max(minValue, progress), maxValue);
        String textMin = param.formatValue(minValue);
        String textMax = param.formatValue(maxValue);
        // Formatted labels are shown only when they differ from the plain numbers
        if (textMin != null && textMin.equals(Integer.toString(minValue))) {
            textMin = null;
        }
        if (textMax != null && textMax.equals(Integer.toString(maxValue))) {
            textMax = null;
        }
        String formattedValue = param.formatValue(progress);
        // The short form is used when either bound lacks a distinct formatted label, so min 0, max
        // 100 and progress 40 give "0 ~ 100 : 40". Otherwise, with formatValue giving "0%", "100%"
        // and "40%", the text is "40 ( 40% )", a blank line, then "0 ~ 100 ( 0% ~ 100% )".
        if (textMin == null || textMax == null) {
            String rangeText = minValue + " ~ " + maxValue + " : " + progress;
            textView.setText(rangeText);
        } else {
            String rangeText = progress + " ( " + formattedValue + " )\n\n" + minValue + " ~ " + maxValue + " ( " + textMin + " ~ " + textMax + " )";
            textView.setText(rangeText);
        }
    }

    /**
     * Package-level entry to updateRangeText, called by the text watcher and the minus, plus and
     * slider listeners.
     */
    static void refreshLabel(TextView textView, RangeModel param, int progress) {
        updateRangeText(textView, param, progress);
    }
}
