/*
 * Builds filenames by filling one Template with {#key#} values and rendering it. The values are a
 * name, fields of the current time, a second time taken from EXIF or a fallback, optional
 * dimensions, and zero-padded serial numbers. Static helpers build the token-picker dialog and the
 * serial-number dialog. The picker hands the chosen item's label to TemplateHost.insertText. The
 * serial dialog writes a confirmed value back through TemplateHost.setSerialNumber and refreshes
 * the TextView it was given. Each instance keeps its Template and a cached timestamp across
 * buildFilename calls.
 */
package app.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import log.Log2;
import res.ColorIds;
import res.DimenIds;
import res.DrawableIds;
import app.storage.Template;
import lib.widget.ActionRow;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import util.ResourceUtils;
import app.ui.drawable.TintedDrawable;

// Builds filenames from a template of {#key#} tokens, and shows the token
// menu and the serial-number dialog.
public class FilenameTemplate {

	/**
	 * Caller-supplied context the menu needs: which tokens to advertise and
	 * where the selected token goes.
	 */
	public interface TemplateHost {
		/**
		 * Each of these flags decides whether showTemplateMenu lists its group of tokens;
		 * hasNumber also decides whether the serial-number row is visible.
		 */
		boolean hasName();
		boolean hasSize();
		boolean hasExif();
		boolean hasNumber();

		/** Serial-counter access for the serial-number token. */
		long getSerialNumber();
		/**
		 * Called only when the serial dialog is confirmed with button 0, and always with the value
		 * after AppSettings.clampSerialNumber.
		 */
		void setSerialNumber(long value);

		/** Receives the token selected in the menu. */
		void insertText(String token);
	}

	/**
	 * Package-visible entry point that forwards to the private dialog builder, so the menu's
	 * serial button and other callers share one path.
	 */
	static void openSerialDialog(Context c, TemplateHost host, TextView serialView) {
		showSerialDialog(c, host, serialView);
	}

	/**
	 * Raw template string kept only so getTemplate can return it; rendering goes through builder.
	 */
	private final String template;
	/**
	 * Computed once in the constructor, so it reflects the template as parsed then and never
	 * changes.
	 */
	private final boolean hasSerial;
	// reuse the same timestamp across the name template
	private boolean reuseTimestamp = true;

	/**
	 * Null until the first buildFilename call. Because reuseTimestamp is true and never changed,
	 * every later call on this instance reuses that first Date, so all its filenames carry the
	 * same date and time fields.
	 */
	private Date timestamp;

	/**
	 * One Template per instance; buildFilename puts values into it and renders it on every call.
	 */
	private final Template builder;

	// matches the keys number1 .. number5
	private static final Template.KeyMatcher NUMBER_MATCHER = new Template.KeyMatcher() {
		@Override
		public boolean matches(String key) {
			// "number" is six characters, so a matching key is exactly seven long with a digit
			// last. For example, "number3" passes, while "number10" (eight characters) and
			// "numbers" fail.
			if (key.length() != 7 || !key.startsWith("number")) {
				return false;
			}
			char d = key.charAt(6);
			return d >= '1' && d <= '5';
		}
	};

	public FilenameTemplate(String template) {
		this.template = template;
		builder = new Template(template);
		// True when any key in the parsed template is number1 through number5, per NUMBER_MATCHER.
		hasSerial = builder.anyKeyMatches(NUMBER_MATCHER);
		Log2.e(TAG, "template=" + template + ",hasSerialNumber=" + hasSerial);
	}

	/**
	 * Builds the list in a fixed order: optional name, the always-present date and time tokens,
	 * then the size, EXIF and serial groups, each gated by its host flag. The serial row and a
	 * help button go in a content view above the list.
	 */
	public static void showTemplateMenu(Context c, TemplateHost host) {
		OptionDialogBuilder b = new OptionDialogBuilder(c);
		ArrayList<OptionDialogBuilder.ListItem> items = new ArrayList<>();

		if (host.hasName()) {
			items.add(new OptionDialogBuilder.ListItem("{#name#}", ResourceUtils.getString(c, 82)));
		}
		items.add(new OptionDialogBuilder.ListItem("{#date#}", ResourceUtils.getString(c, 311)));
		items.add(new OptionDialogBuilder.ListItem("{#time#}", ResourceUtils.getString(c, 312)));

		items.add(new OptionDialogBuilder.ListItem("{#yyyy#}", ResourceUtils.getString(c, 179)));
		items.add(new OptionDialogBuilder.ListItem("{#mm#}", ResourceUtils.getString(c, 180)));
		items.add(new OptionDialogBuilder.ListItem("{#dd#}", ResourceUtils.getString(c, 181)));

		items.add(new OptionDialogBuilder.ListItem("{#hh#}", ResourceUtils.getString(c, 183)));
		// {#h12#} renders as a 12-hour value without padding, and {#ap#} supplies the matching
		// AM/PM marker that the 12-hour hour needs to be unambiguous.
		items.add(new OptionDialogBuilder.ListItem("{#h12#}", ResourceUtils.getString(c, 183) + " (1-12)"));
		items.add(new OptionDialogBuilder.ListItem("{#mi#}", ResourceUtils.getString(c, 184)));
		items.add(new OptionDialogBuilder.ListItem("{#ss#}", ResourceUtils.getString(c, 185)));
		items.add(new OptionDialogBuilder.ListItem("{#ap#}", "AM/PM"));

		if (host.hasSize()) {
			items.add(new OptionDialogBuilder.ListItem("{#width#}", ResourceUtils.getString(c, 104)));
			items.add(new OptionDialogBuilder.ListItem("{#height#}", ResourceUtils.getString(c, 105)));
		}

		if (host.hasExif()) {
			items.add(new OptionDialogBuilder.ListItem("{#exif:date#}", "EXIF - " + ResourceUtils.getString(c, 311)));
			items.add(new OptionDialogBuilder.ListItem("{#exif:time#}", "EXIF - " + ResourceUtils.getString(c, 312)));
			items.add(new OptionDialogBuilder.ListItem("{#exif:yyyy#}", "EXIF - " + ResourceUtils.getString(c, 179)));
			items.add(new OptionDialogBuilder.ListItem("{#exif:mm#}", "EXIF - " + ResourceUtils.getString(c, 180)));
			items.add(new OptionDialogBuilder.ListItem("{#exif:dd#}", "EXIF - " + ResourceUtils.getString(c, 181)));
			items.add(new OptionDialogBuilder.ListItem("{#exif:hh#}", "EXIF - " + ResourceUtils.getString(c, 183)));
			items.add(new OptionDialogBuilder.ListItem("{#exif:h12#}", "EXIF - " + ResourceUtils.getString(c, 183) + " (1-12)"));
			items.add(new OptionDialogBuilder.ListItem("{#exif:mi#}", "EXIF - " + ResourceUtils.getString(c, 184)));
			items.add(new OptionDialogBuilder.ListItem("{#exif:ss#}", "EXIF - " + ResourceUtils.getString(c, 185)));
			items.add(new OptionDialogBuilder.ListItem("{#exif:ap#}", "EXIF - AM/PM"));
		}

		if (host.hasNumber()) {
			items.add(new OptionDialogBuilder.ListItem("{#number1#}", ResourceUtils.getString(c, 313) + " - 1, 2, ..."));
			items.add(new OptionDialogBuilder.ListItem("{#number2#}", ResourceUtils.getString(c, 313) + " - 01, 02, ..."));
			items.add(new OptionDialogBuilder.ListItem("{#number3#}", ResourceUtils.getString(c, 313) + " - 001, 002, ..."));
			items.add(new OptionDialogBuilder.ListItem("{#number4#}", ResourceUtils.getString(c, 313) + " - 0001, 0002, ..."));
			items.add(new OptionDialogBuilder.ListItem("{#number5#}", ResourceUtils.getString(c, 313) + " - 00001, 00002, ..."));
		}

		// Container passed to setContentViewWithDivider; it stacks the serial-number row over the
		// help row.
		LinearLayout root = new LinearLayout(c);
		root.setOrientation(LinearLayout.VERTICAL);

		// serial number
		LinearLayout s0 = new LinearLayout(c);
		s0.setOrientation(LinearLayout.VERTICAL);
		s0.setPaddingRelative(ResourceUtils.getDimenPixels(c, DimenIds.paddingStart), 0, 0, ResourceUtils.dpToPx(c, 4));
		// GONE rather than INVISIBLE, so the row takes no space when the host has no serial
		// numbers.
		s0.setVisibility(host.hasNumber() ? View.VISIBLE : View.GONE);
		root.addView(s0);

		TextView textLabel = ViewUtils.createStartAlignedTextView(c);
		textLabel.setSingleLine(true);
		textLabel.setText(ResourceUtils.getString(c, 314));
		s0.addView(textLabel);

		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.BOTTOM);
		s0.addView(ll);

		TextView tv = ViewUtils.createTextViewWithGravity(c, Gravity.CENTER_VERTICAL);
		// Shows the host's current counter; the serial dialog rewrites this text after a confirmed
		// change, so it stays in step with the host.
		tv.setText("" + host.getSerialNumber());

		TintedDrawable d = new TintedDrawable(c);
		d.setCornerRadius(8);
		d.setStrokeWidth(ViewUtils.getTwoDp(c));
		d.setTintList(ResourceUtils.getColorStateList(c, ColorIds.colorSurface));
		tv.setBackground(d);
		ll.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		AppCompatImageButton btn = ViewUtils.createSpinner(c);
		btn.setImageDrawable(ResourceUtils.getDrawable(c, DrawableIds.ic_serial));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing tv lets the serial dialog update this menu's display without rebuilding
				// the menu.
				openSerialDialog(c, host, tv);
			}
		});
		ll.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// help button
		ActionRow row = new ActionRow(c);
		row.addTextButton(
				ResourceUtils.getString(c, 315),
				DrawableIds.ic_info,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						OptionDialogBuilder b = new OptionDialogBuilder(c);
						b.setTitle(ResourceUtils.getString(c, 315));
						// The message leads with a literal {#name[0,5]#} example token, followed
						// by a resource string.
						b.setMessage("{#name[0,5]#} : " + ResourceUtils.getString(c, 316));
						b.setButtonText(0, ResourceUtils.getString(c, 48));
						b.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
							@Override
							public void onClick(OptionDialogBuilder b, int which) {
								b.dismissDialog();
							}
						});
						b.show();
					}
				});
		root.addView(row);

		b.setTitle(ResourceUtils.getString(c, 310));
		b.setButtonText(1, ResourceUtils.getString(c, 51));
		b.setItemType(1);
		b.setItems(items, -1);
		b.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			@Override
			public void onItemSelected(OptionDialogBuilder b, int position) {
				b.dismissDialog();
				try {
					// The dialog is already dismissed here; any exception from the host's
					// insertText is logged instead of escaping the selection callback.
					host.insertText(items.get(position).label);
				} catch (Exception x) {
					Log2.logException(x);
				}
			}
		});
		b.setContentViewWithDivider(root, true);
		b.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder b, int which) {
				b.dismissDialog();
			}
		});
		b.setSizePercent(420, 0);
		b.show();
	}

	/**
	 * The + and − buttons change only the text field. The host's counter changes only when button
	 * 0 is pressed, so cancelling leaves it untouched.
	 */
	private static void showSerialDialog(Context c, TemplateHost host, TextView tvSerial) {
		OptionDialogBuilder b = new OptionDialogBuilder(c);

		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.BOTTOM);

		AppCompatImageButton btnDec = ViewUtils.createSpinner(c);
		btnDec.setImageDrawable(ResourceUtils.getDrawable(c, DrawableIds.ic_remove));
		ll.addView(btnDec);

		final TextInputLayout inputLayout = ViewUtils.createTextInputLayout(c);
		inputLayout.setHint(ResourceUtils.getString(c, 314));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		lp.rightMargin = lp.leftMargin = ResourceUtils.dpToPx(c, 4);
		ll.addView(inputLayout, lp);

		final EditText input = inputLayout.getEditText();
		// requireNonNull throws at once if the TextInputLayout has no EditText, rather than
		// failing later in a click handler.
		Objects.requireNonNull(input).setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(input, EditorInfo.IME_ACTION_DONE);
		// At most 16 characters, so any all-digit entry stays well below the 19 digits of
		// Long.MAX_VALUE.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
		input.setText("" + host.getSerialNumber());
		ViewUtils.moveCursorToEndDeferred(input);

		AppCompatImageButton btnInc = ViewUtils.createSpinner(c);
		btnInc.setImageDrawable(ResourceUtils.getDrawable(c, DrawableIds.ic_add));
		ll.addView(btnInc);

		btnDec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the field with 0 as the default argument, steps it through AppSettings,
				// and writes the result back to the field only.
				long n = AppSettings.decrementSerialNumber(ViewUtils.getLongOrDefault(input, 0));
				input.setText("" + n);
				ViewUtils.moveCursorToEnd(input);
			}
		});

		btnInc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long n = AppSettings.incrementSerialNumber(ViewUtils.getLongOrDefault(input, 0));
				input.setText("" + n);
				ViewUtils.moveCursorToEnd(input);
			}
		});

		b.setButtonText(1, ResourceUtils.getString(c, 51));
		b.setButtonText(0, ResourceUtils.getString(c, 53));
		b.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(OptionDialogBuilder b, int which) {
				b.dismissDialog();
				// Only button 0 commits: the field value is clamped, shown in tvSerial, and passed
				// to the host. The other button just closes the dialog.
				if (which == 0) {
					long n = AppSettings.clampSerialNumber(ViewUtils.getLongOrDefault(input, 0));
					tvSerial.setText("" + n);
					host.setSerialNumber(n);
				}
			}
		});
		b.setCustomView(ll);
		b.show();
	}

	/** Fills in the template's values and returns the resulting filename. */
	public String buildFilename(String name, long eDateTime, long dateTime, long serialNumber, Size size) {
		builder.putValue("name", name);

		// The time is taken on the first call, or on every call if reuseTimestamp were false.
		if (timestamp == null || !reuseTimestamp) {
			timestamp = new Date();
		}

		Date date = timestamp;
		// A fixed US locale keeps digits ASCII and the AM/PM marker the same on every device
		// locale, so filenames do not vary with user settings.
		Locale locale = Locale.US;

		builder.putValue("date", new SimpleDateFormat("yyyyMMdd", locale).format(date));
		builder.putValue("time", new SimpleDateFormat("HHmmss", locale).format(date));

		builder.putValue("yyyy", new SimpleDateFormat("yyyy", locale).format(date));
		builder.putValue("mm", new SimpleDateFormat("MM", locale).format(date));
		builder.putValue("dd", new SimpleDateFormat("dd", locale).format(date));

		builder.putValue("hh", new SimpleDateFormat("HH", locale).format(date));
		// Pattern "h" gives 1–12 with no padding, so 13:05 yields "1", and "a" on the line after
		// yields "PM".
		builder.putValue("h12", new SimpleDateFormat("h", locale).format(date));
		builder.putValue("mi", new SimpleDateFormat("mm", locale).format(date));
		builder.putValue("ss", new SimpleDateFormat("ss", locale).format(date));
		builder.putValue("ap", new SimpleDateFormat("a", locale).format(date));

		// With a null size, width and height are not put on this call.
		if (size != null) {
			builder.putValue("width", "" + size.getWidth());
			builder.putValue("height", "" + size.getHeight());
		}

		// Precedence for the EXIF keys: eDateTime if positive, else dateTime if positive, else the
		// cached timestamp. With eDateTime 0 and dateTime positive, the EXIF keys use dateTime.
		if (eDateTime > 0) {
			dateTime = eDateTime;
		}
		if (dateTime > 0) {
			date = new Date(dateTime);
		}

		// Because of that fallback, {#exif:*#} tokens always get a value, even when no EXIF time
		// exists.
		builder.putValue("exif:date", new SimpleDateFormat("yyyyMMdd", locale).format(date));
		builder.putValue("exif:time", new SimpleDateFormat("HHmmss", locale).format(date));

		builder.putValue("exif:yyyy", new SimpleDateFormat("yyyy", locale).format(date));
		builder.putValue("exif:mm", new SimpleDateFormat("MM", locale).format(date));
		builder.putValue("exif:dd", new SimpleDateFormat("dd", locale).format(date));

		builder.putValue("exif:hh", new SimpleDateFormat("HH", locale).format(date));
		builder.putValue("exif:h12", new SimpleDateFormat("h", locale).format(date));
		builder.putValue("exif:mi", new SimpleDateFormat("mm", locale).format(date));
		builder.putValue("exif:ss", new SimpleDateFormat("ss", locale).format(date));
		builder.putValue("exif:ap", new SimpleDateFormat("a", locale).format(date));

		builder.putValue("number1", "" + serialNumber);
		// Pads to a minimum width without truncating: serial 7 gives "07", and 123 stays "123".
		builder.putValue("number2", String.format(locale, "%02d", serialNumber));
		builder.putValue("number3", String.format(locale, "%03d", serialNumber));
		builder.putValue("number4", String.format(locale, "%04d", serialNumber));
		builder.putValue("number5", String.format(locale, "%05d", serialNumber));

		// Renders with the values just put, including the shared timestamp fields.
		return builder.render();
	}

	public String getTemplate() {
		return template;
	}

	/**
	 * Fixed at construction: true only if the template contains one of number1 through number5.
	 */
	public boolean hasSerialNumber() {
		return hasSerial;
	}

	private static final String TAG = "FilenameTemplate";

}
