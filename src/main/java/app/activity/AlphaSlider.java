/*
 * Holds two single-line fields for the picker's explicit date, the date-time and the time zone
 * offset. The constructor fills defaults only when the date is missing. The getters return the
 * fields' trimmed text for the caller to parse.
 */
package app.activity;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

import app.color.metadata.PdfDates;
import lib.widget.ViewUtils;
import util.ResourceUtils;

/**
 * The explicit date of the date-time picker: a date-time field ("yyyy:MM:dd HH:mm:ss") and its
 * time zone offset field ("+HH:MM"). An empty date starts at the given time (the file time), or
 * at the current time when that is 0 or less.
 */
class AlphaSlider extends LinearLayout {

	private final EditText dateTimeText;
	private final EditText offsetText;

	public AlphaSlider(Context context, String dateTime, String offset, long timeValue) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		// The offset default is filled only in this branch: a given date with an empty offset
		// leaves the offset field empty.
		if (dateTime == null || dateTime.isEmpty()) {
			Calendar cal = Calendar.getInstance();
			if (timeValue > 0) {
				cal.setTimeInMillis(timeValue);
			}
			// Date and time are joined with one space into a single field value.
			dateTime = PdfDates.formatDate(cal) + ' ' + PdfDates.formatTime(cal);
			if (offset == null || offset.isEmpty()) {
				offset = PdfDates.formatClock(cal);
			}
		}

		TextInputLayout dateLayout = ViewUtils.createTextInputLayout(context);
		dateLayout.setHint(ResourceUtils.getString(context, 473));
		dateTimeText = dateLayout.getEditText();
		dateTimeText.setInputType(InputType.TYPE_CLASS_DATETIME);
		dateTimeText.setSingleLine(true);
		dateTimeText.setText(dateTime);
		addView(dateLayout);

		TextInputLayout offsetLayout = ViewUtils.createTextInputLayout(context);
		offsetLayout.setHint("+HH:MM");
		offsetText = offsetLayout.getEditText();
		offsetText.setInputType(InputType.TYPE_CLASS_TEXT);
		offsetText.setSingleLine(true);
		// A null offset shows as an empty field.
		offsetText.setText(offset != null ? offset : "");
		addView(offsetLayout);
	}

	public String getDateTimeValue() {
		return dateTimeText.getText().toString().trim();
	}

	public String getOffsetTimeValue() {
		return offsetText.getText().toString().trim();
	}
}
