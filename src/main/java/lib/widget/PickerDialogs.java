/*
 * Shows two modal pickers and reports the user's choice later through a callback, returning as
 * soon as the dialog is shown. The date path gives a MaterialDatePicker an instant at UTC midnight
 * and turns the confirmed instant back into year, zero-based month and day, also in UTC. The time
 * path builds its own layout: a live preview line above three NumberPicker columns. It puts that
 * layout in an OptionDialogBuilder dialog and reads the pickers back only when button position 0
 * is pressed.
 */
package lib.widget;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.resources.ThemeAttrs;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import util.ResourceUtils;

public abstract class PickerDialogs {
    public interface DateSelectListener {
        /**
         * Month follows Calendar.MONTH, so January is 0.
         */
        void onDateSelected(int year, int month, int day);
    }

    public interface TimeSelectListener {
        /**
         * Hour runs 0 to 23, and minute and second run 0 to 59, matching the ranges the time
         * picker sets.
         */
        void onTimeSelected(int hour, int minute, int second);
    }

    public static void showDatePicker(AppCompatActivity activity, final DateSelectListener listener, int year, int month, int day) {
        // The material picker's selection is milliseconds at UTC midnight, so the date is built in
        // UTC. Built in a zone west of UTC, that midnight would read back as the previous day.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // getInstance starts at the current time, so the time fields are cleared to land exactly
        // on midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The material version in use has no setters for the button texts, so the picker shows
        // its own localized OK and Cancel.
        MaterialDatePicker picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(calendar.getTimeInMillis()).build();
        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Object o) {
                // The date picker's selection arrives as a Long of UTC milliseconds.
                onDateChosen((Long) o);
            }

            public void onDateChosen(Long pickedDateMilli) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // It is read back in UTC too, so a pick of day 5 stays day 5 whatever the device
                // zone is.
                calendar.setTimeInMillis(pickedDateMilli);
                listener.onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
        });
        picker.show(activity.getSupportFragmentManager(), "datePicker");
    }

    public static void showTimePicker(AppCompatActivity activity, final TimeSelectListener listener, int hour, int minute, int second) {
        // Holds the start values and later the confirmed ones. It is a final array so the click
        // listener can write into it.
        final int[] values = new int[]{hour, minute, second};
        int[] titleResIDs = new int[]{183, 184, 185},
        maxValues = new int[]{23, 59, 59};
        final OptionDialogBuilder builder = new OptionDialogBuilder(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final NumberPicker[] pickers = new NumberPicker[3];
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        int padding = ResourceUtils.dpToPx(activity, 8);
        final TextView textView = ViewUtils.createTextViewWithGravity(activity, Gravity.CENTER_HORIZONTAL);
        textView.setPadding(padding, padding, padding, padding);
        ViewUtils.setTextSizePx(textView, ResourceUtils.getDefaultTextSize(activity));
        textView.setTextColor(ResourceUtils.getAttrColor(activity, ThemeAttrs.titleTextColor));
        linearLayout.addView(textView, layoutParams);
        LinearLayout pickerLayout = new LinearLayout(activity);
        pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
        pickerLayout.setGravity(Gravity.BOTTOM);
        // This calendar uses the default zone and only formats the preview, so its date part stays
        // at today.
        final Calendar calendar = Calendar.getInstance();
        pickerLayout.setPadding(padding, padding, padding, padding);
        linearLayout.addView(pickerLayout);
        final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, ResourceUtils.getLocale(activity));
        final NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // It reads all three pickers rather than newVal. That lets the one listener shared
                // by every picker keep the preview in step whichever picker changed.
                calendar.set(Calendar.HOUR_OF_DAY, pickers[0].getValue());
                calendar.set(Calendar.MINUTE, pickers[1].getValue());
                calendar.set(Calendar.SECOND, pickers[2].getValue());
                calendar.set(Calendar.MILLISECOND, 0);
                // Uses the medium time style in the activity's locale; for example, 13, 5 and 9 in
                // US English show as 1:05:09 PM.
                textView.setText(dateFormat.format(calendar.getTime()));
            }
        };
        // Weight 1 on each column splits the row evenly among the three pickers.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(-2, -2, 1);
        for (int i = 0, e = pickers.length; i < e; i++) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // End padding on all but the last column leaves a gap between columns and none after
            // the final one.
            layout.setPaddingRelative(0, 0, i + 1 < e ? padding : 0, 0);
            pickerLayout.addView(layout, layoutParams1);
            TextView titleView = ViewUtils.createTextViewWithGravity(activity, Gravity.CENTER_HORIZONTAL);
            titleView.setSingleLine(true);
            titleView.setText(ResourceUtils.getString(activity, titleResIDs[i]));
            layout.addView(titleView);
            NumberPicker numberPicker = ViewUtils.createNumberPicker(activity);
            layout.addView(numberPicker);
            numberPicker.setOnValueChangedListener(valueChangeListener);
            pickers[i] = numberPicker;
        }
        // This runs after every picker exists, and the maximum is set before setValue so the start
        // value is checked against the final range.
        for (int i = 0, e = pickers.length; i < e; i++) {
            pickers[i].setMinValue(0);
            pickers[i].setMaxValue(maxValues[i]);
            pickers[i].setValue(values[i]);
        }
        // Setting a value in code does not fire the change listener, so it is called once by hand
        // to fill the preview with the start time.
        valueChangeListener.onValueChange(pickers[0], pickers[0].getValue(), pickers[0].getValue());
        builder.setButtonText(1, ResourceUtils.getString(activity, 51));
        builder.setButtonText(0, ResourceUtils.getString(activity, 53));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(final OptionDialogBuilder dialog, int position) {
                // Every button closes the dialog, but only position 0 reports a time; any other
                // position just closes without a callback.
                dialog.dismissDialog();
                switch (position) {
                    case 0:
                        // Clearing focus makes each picker take in a number still being typed in
                        // its text field, so the getValue calls below see it.
                        for (int i = 0, e = pickers.length; i < e; i++) {
                            pickers[i].clearFocus();
                        }
                        for (int i = 0, e = pickers.length; i < e; i++) {
                            values[i] = pickers[i].getValue();
                        }
                        listener.onTimeSelected(values[0], values[1], values[2]);
                        break;
                }
            }
        });
        builder.setCustomView(linearLayout);
        builder.setMarginMode(0);
        builder.show();
    }
}
