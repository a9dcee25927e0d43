/*
 * Ties the rows of the metadata editor dialog to their tag entries and serves values by the row
 * index that registerRow returns. Rows relate through their entries: a row with a registered
 * parent reads the parent row's text as its value, and the row of a linked entry holds the display
 * or offset text. Field text is always read trimmed from the live EditTexts. clearAll copies the
 * text into the entries, the preset methods copy it by entry name, and computeThumbnailText
 * renders what each metadata page would write. saveHiddenKeys must run before clearAll for the
 * hidden row names to be stored.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import app.color.metadata.GpsCoordinate;
import app.color.metadata.PdfDates;
import app.color.metadata.TimeTokens;
import app.database.AppDatabase;
import app.dialog.MapLocationPicker;
import metadata.TagTable;
import metadata.TagTable.TagEntry;

/**
 * The editable rows of a metadata editor dialog, each a tag entry with its text field. The rows
 * are edited in their fields; clearAll writes them to the entries when the dialog is applied.
 */
class EntryRegistry implements ValueStore {

	/**
	 * The two grid cells of a row. setActive(true) shows the row as hidden; rows that cannot be
	 * hidden ignore it.
	 */
	public static class RowHolder {
		public final View primaryView;
		public final View secondaryView;

		public RowHolder(View primaryView, View secondaryView) {
			this.primaryView = primaryView;
			this.secondaryView = secondaryView;
		}

		public void setActive(boolean active) {
		}
	}

	private static class Row {
		final TagEntry entry;
		final TextInputLayout layout;
		final RowHolder holder;

		Row(TagEntry entry, TextInputLayout layout, RowHolder holder) {
			this.entry = entry;
			this.layout = layout;
			this.holder = holder;
		}
	}

	/**
	 * Row objects in registration order; a row's position here is its index in every method.
	 */
	private final ArrayList rows = new ArrayList();
	private View gpsButton;
	private String hiddenKey;
	/**
	 * Stays -1 until saveHiddenKeys runs, and while it is -1 clearAll stores no hidden names.
	 */
	private int groupStart = -1;
	private boolean multiMode;

	/**
	 * Returns the index of the new row.
	 */
	public int registerRow(TagEntry entry, TextInputLayout layout, RowHolder holder) {
		rows.add(new Row(entry, layout, holder));
		// Rows are only ever appended, so a returned index keeps pointing at the same row.
		return rows.size() - 1;
	}

	private Row row(int index) {
		// An out-of-range index gives null, which callers turn into empty text or a no-op.
		return (index >= 0 && index < rows.size()) ? (Row)rows.get(index) : null;
	}

	private int indexOf(TagEntry entry) {
		if (entry != null) {
			for (int i = 0; i < rows.size(); i++) {
				// Matches by identity, not equals; an entry without a registered row gives -1.
				if (((Row)rows.get(i)).entry == entry) {
					return i;
				}
			}
		}
		return -1;
	}

	private String text(int index) {
		Row row = row(index);
		if (row == null) {
			return "";
		}
		EditText et = row.layout.getEditText();
		// The text is trimmed, so a field holding only spaces reads as empty.
		return (et != null) ? et.getText().toString().trim() : "";
	}

	private void setText(int index, String value) {
		Row row = row(index);
		if (row != null && row.layout.getEditText() != null) {
			row.layout.getEditText().setText(value != null ? value : "");
		}
	}

	@Override
	public String getValue(int index) {
		Row row = row(index);
		if (row == null) {
			return "";
		}
		// A row whose entry has a registered parent reports the parent row's text instead of its
		// own.
		int parent = indexOf(row.entry.getParent());
		return text(parent >= 0 ? parent : index);
	}

	@Override
	public void setValue(int index, String value) {
		setText(index, value);
	}

	@Override
	public String getDisplay(int index) {
		Row row = row(index);
		if (row == null) {
			return "";
		}
		int linked = indexOf(row.entry.getLinkedEntry());
		// A row without a registered linked entry has no display text.
		return (linked >= 0) ? text(linked) : "";
	}

	@Override
	public void setDateTime(int index, String dateTime, String offset) {
		Row row = row(index);
		if (row == null) {
			return;
		}
		setText(index, dateTime);
		// The offset goes to the linked row; without one, it is dropped.
		int linked = indexOf(row.entry.getLinkedEntry());
		if (linked >= 0) {
			setText(linked, offset);
		}
	}

	@Override
	public void setDateTimeForAll(String dateTime, String offset) {
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row)rows.get(i);
			// Only entries in single mode take the shared date and time.
			if (row.entry.isSingleMode()) {
				setDateTime(i, dateTime, offset);
			}
		}
	}

	/**
	 * Applies the dialog: every field's text becomes its entry's value. In multi mode the names of
	 * the hidden rows from the group start on are kept under the key given to saveHiddenKeys.
	 */
	public void clearAll() {
		StringBuilder hidden = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row)rows.get(i);
			// Every row is written back, whether hidden or not.
			row.entry.setDisplayValue(text(i));
			// Example: with groupStart 3 and rows 4 and 6 hidden, their two names are stored
			// joined by a comma; hidden rows before index 3 are not listed.
			if (multiMode && groupStart >= 0 && i >= groupStart && row.entry.isHidden()) {
				if (hidden.length() > 0) {
					hidden.append(',');
				}
				hidden.append(row.entry.getName());
			}
		}
		if (multiMode && hiddenKey != null && groupStart >= 0) {
			// Written even when no row is hidden.
			AppDatabase.getInstance().putString(hiddenKey, hidden.toString());
		}
	}

	/**
	 * Remembers where the group after the GPS row starts and the key clearAll keeps its hidden
	 * rows under in multi mode.
	 */
	public void saveHiddenKeys(String key, int start, boolean isMultiMode) {
		hiddenKey = key;
		groupStart = start;
		multiMode = isMultiMode;
	}

	public void attachGpsButton(View button) {
		gpsButton = button;
	}

	private int gpsIndex() {
		for (int i = 0; i < rows.size(); i++) {
			// Finds the first row whose entry is named Gps; the map editor and the previews look
			// for this same name.
			if ("Gps".equals(((Row)rows.get(i)).entry.getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Picks the GPS position on the map and writes it to the Gps row. A hidden Gps row in multi
	 * mode is left alone.
	 */
	public void showGpsEditor(Context context, boolean isMultiMode) {
		final int index = gpsIndex();
		if (index < 0) {
			return;
		}
		if (isMultiMode && ((Row)rows.get(index)).entry.isHidden()) {
			return;
		}
		// The field's current text seeds the map; the parsed position can be null, as
		// computeThumbnailText also allows.
		MapLocationPicker.showPicker(context, GpsCoordinate.parse(text(index)),
			new MapLocationPicker.PositionListener() {
				public void onPositionPicked(GpsCoordinate position) {
					// index was fixed when the picker opened; a null position empties the field.
					setText(index, position != null ? position.toDecimalString() : "");
				}
			});
	}

	/**
	 * Puts the field values into the preset, by entry name. With includeHidden the hidden rows are
	 * left out, so they come back hidden when the preset is applied.
	 */
	public void loadPreset(Context context, AppDatabase.PresetRecord record, boolean includeHidden) {
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row)rows.get(i);
			// With includeHidden set, hidden rows are skipped, so the preset lacks them and
			// savePreset with includeHidden hides them again.
			if (includeHidden && row.entry.isHidden()) {
				continue;
			}
			record.putString(row.entry.getName(), text(i));
		}
	}

	/**
	 * Sets the fields from the preset. With includeHidden a row the preset lacks is emptied and
	 * hidden, and a row it has is shown; without, a row the preset lacks keeps its text.
	 */
	public void savePreset(AppDatabase.PresetRecord record, boolean includeHidden) {
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row)rows.get(i);
			String value = record.getString(row.entry.getName(), null);
			// A null default tells a name missing from the preset apart from stored empty text.
			if (value != null) {
				setText(i, value);
				if (includeHidden) {
					row.entry.setHidden(false);
					row.holder.setActive(false);
				}
			} else if (includeHidden) {
				setText(i, "");
				row.entry.setHidden(true);
				row.holder.setActive(true);
			}
		}
	}

	/**
	 * Sets every field back to the value its entry was loaded with; withToggles also shows the
	 * hidden rows again.
	 */
	public void restoreDefaults(boolean withToggles) {
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row)rows.get(i);
			// getRawValue is the value the entry was loaded with, so any text typed into the field
			// is lost.
			setText(i, row.entry.getRawValue());
			if (withToggles) {
				row.entry.setHidden(false);
				row.holder.setActive(false);
			}
		}
	}

	/**
	 * The preview of page 0 EXIF, 1 IPTC or 2 XMP: one "name: value" line for each field that
	 * page would write, with the value as it would be written. Hidden rows are left out in multi
	 * mode.
	 */
	public String computeThumbnailText(Context context, int tabIndex, TimeTokens tokens, boolean isMultiMode) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			Row row = (Row)rows.get(i);
			TagEntry entry = row.entry;
			// In multi mode hidden rows are skipped entirely, including the extra IPTC date lines.
			if (isMultiMode && entry.isHidden()) {
				continue;
			}
			int parent = indexOf(entry.getParent());
			int linked = indexOf(entry.getLinkedEntry());
			String value = text(i);
			String parentValue = (parent >= 0) ? text(parent) : "";
			String name = null;
			String shown = null;
			if ("Gps".equals(entry.getName())) {
				GpsCoordinate gps = GpsCoordinate.parse(value);
				// The IPTC page (tab 1) gets no GPS line, and text that does not parse gives no
				// GPS line on any page.
				if (gps != null && tabIndex != 1) {
					name = (tabIndex == 0) ? "GPS" : "exif:GPS";
					shown = gps.toDmsString();
				}
			} else if (tabIndex == 0 && entry.hasTagInfo()) {
				name = entry.getTagInfoName();
				shown = entry.applyMode(value, parentValue, tokens);
			} else if (tabIndex == 1 && entry.getIptcField() != null) {
				name = entry.getIptcField().iptcTag.getName();
				shown = entry.applyMode(value, parentValue, tokens);
			} else if (tabIndex == 2 && entry.getXmpProperty() != null) {
				name = entry.getXmpProperty().name;
				// Only the XMP page also passes the linked row's text when formatting.
				shown = entry.expandValue(value, parentValue, (linked >= 0) ? text(linked) : "", tokens);
			}
			// On the IPTC page the DateTimeOriginal row adds Date Created and Time Created lines,
			// built from its value and from its linked offset row formatted with the date as
			// parent value. These lines come before the row's own IPTC line, if it has one.
			if (tabIndex == 1 && "DateTimeOriginal".equals(entry.getName())) {
				String[] iptc = PdfDates.toIptc(entry.applyMode(value, parentValue, tokens),
					(linked >= 0) ? ((Row)rows.get(linked)).entry.applyMode(text(linked), value, tokens) : "");
				if (iptc != null) {
					appendLine(sb, "Date Created", iptc[0]);
					appendLine(sb, "Time Created", iptc[1]);
				}
			}
			// Fields whose formatted value is empty produce no line.
			if (name != null && shown != null && !shown.isEmpty()) {
				appendLine(sb, name, shown);
			}
		}
		return sb.toString();
	}

	private static void appendLine(StringBuilder sb, String name, String value) {
		// Lines are separated by a newline with none before the first, giving for example "A:
		// 1\nB: 2".
		if (sb.length() > 0) {
			sb.append('\n');
		}
		sb.append(name).append(": ").append(value);
	}
}
