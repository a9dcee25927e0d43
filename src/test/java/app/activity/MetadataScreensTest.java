/*
 * Tests the metadata screens against a sample JPEG written by MetadataFiles: the info list built
 * from an ExifHandler, the editor rows held in an EntryRegistry, and the dialog built by
 * MetadataEditorPanel. Each test loads the file into an ExifHandler, changes values through rows
 * or typed fields, then either reads preview text or saves to a new file and loads it back. The
 * rows work on the handler's TagTable; clearAll or the dialog's apply comes before the table is
 * read or saved. The last test checks the date field's error colour and that a malformed date
 * formats to empty.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.color.metadata.ExifHandler;
import app.color.metadata.MetadataFiles;
import app.color.metadata.TimeTokens;
import app.database.AppDatabase;
import app.storage.Formats;
import lib.widget.ViewUtils;
import metadata.TagTable;
import util.ResourceUtils;

/**
 * The photo's info screen (InfoAdapter) and the metadata editor's rows (EntryRegistry): what they
 * show, what a preset takes from them, and what applying and saving writes.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataScreensTest {

	/**
	 * A fresh temporary folder per test holds the sample and the saved copies, so files never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Uses the app theme, since TextInputLayout and the other material widgets need a material
	 * theme to be built.
	 */
	private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
		com.iudesk.android.photo.editos.R.style.AppTheme);

	private File jpeg() throws Exception {
		// Writes a.jpg again on each call from the sample bytes, so every test starts from the
		// same file.
		return MetadataFiles.write(tmp.getRoot(), "a.jpg", MetadataFiles.jpeg());
	}

	private ExifHandler load(File f) {
		ExifHandler h = new ExifHandler();
		// The handler reads through a file URI; the tests then take tags, GPS and tables from it.
		h.load(context, Uri.fromFile(f));
		return h;
	}

	@Test
	public void infoScreenListsExifIptcAndXmp() throws Exception {
		// as a starting activity sets it up (ResourceUtils.setupActivity)
		Formats.applyLocale("en");
		ExifHandler exif = load(jpeg());
		// The builder gets the photo's values only through this object, since no file or URI is
		// passed to it.
		ImageItemInfo info = new ImageItemInfo();
		info.format = exif.getFormat();
		info.orientation = exif.getCaptureDateSource(false);
		info.metadata = exif.getGps();
		info.isReadable = exif.hasMetadata();
		info.tags = exif.getExifTags(context);
		info.preview = exif.getIptc(context);
		info.history = exif.getTagLists(context);
		info.description = ImageItemInfo.describe(context, exif.getFormat(), exif);

		InfoAdapter.InfoBuilder builder = new InfoAdapter.InfoBuilder(context, info, null, 1);
		builder.build(context);
		InfoAdapter adapter = new InfoAdapter(context, builder);
		adapter.attachTo(new RecyclerView(context));
		adapter.load();
		assertTrue(adapter.getItemCount() > 10);

		// getInfoText joins the rows into one text, so each block is checked by substring: EXIF
		// make and date, GPS in degrees, minutes and seconds, IPTC headline, keywords and city, an
		// XMP field, and the resolution.
		String text = adapter.getInfoText();
		assertTrue(text, text.contains("Make: 'TestMake'"));
		assertTrue(text, text.contains("DateTimeOriginal: '2021:06:07 08:09:10'"));
		assertTrue(text, text.contains("35°0'41.76\"N 135°46'5.16\"E"));
		assertTrue(text, text.contains("Headline: IPTC Headline"));
		assertTrue(text, text.contains("Keywords: k2"));
		assertTrue(text, text.contains("City: Kyoto"));
		assertTrue(text, text.contains("WebStatement: https://example.org/licence"));
		assertTrue(text, text.contains("300 px/in"));
	}

	/** One editor row per entry, as MetadataEditorPanel builds them. */
	private EntryRegistry rows(TagTable table, HashMap<String, Integer> index) {
		EntryRegistry registry = new EntryRegistry();
		for (TagTable.TagEntry entry : (List<TagTable.TagEntry>)table.getEntries()) {
			TextInputLayout til = ViewUtils.createTextInputLayout(context);
			// Each field starts with the entry's current value.
			til.getEditText().setText(entry.getValue());
			// registerRow returns the row's index, stored under the tag name so the test can
			// address rows by name; a duplicate name would keep the later index.
			index.put(entry.getName(), registry.registerRow(entry, til, new EntryRegistry.RowHolder(til, new View(context))));
		}
		return registry;
	}

	@Test
	public void editorPreviewPresetAndApplyWriteTheEditedValues() throws Exception {
		File in = jpeg();
		ExifHandler exif = load(in);
		HashMap<String, Integer> index = new HashMap<>();
		EntryRegistry registry = rows(exif.getTagTable(), index);

		// The date and its offset are set together; getDisplay then shows only the offset for this
		// row.
		registry.setDateTime(index.get("DateTimeOriginal"), "2023:12:24 18:30:00", "+09:00");
		registry.setValue(index.get("Gps"), "48.8584, 2.2945");
		registry.setValue(index.get("Title"), "New Title");
		// A dash-separated date is not the colon form used above, so this row holds a malformed
		// value that the pages and the save leave out.
		registry.setValue(index.get("DateTimeDigitized"), "2023-12-24");
		assertEquals("+09:00", registry.getDisplay(index.get("DateTimeOriginal")));

		TimeTokens tokens = new TimeTokens();
		tokens.captureCurrentTime();
		// Page 0 is checked for EXIF tags, 1 for IPTC names and 2 for xmp-prefixed tags.
		String exifPage = registry.computeThumbnailText(context, 0, tokens, false);
		assertTrue(exifPage, exifPage.contains("DateTimeOriginal: 2023:12:24 18:30:00"));
		// Worked example: 0.8584 degrees times 60 is 51.504 minutes, and 0.504 times 60 is 30.24
		// seconds; 0.2945 times 60 is 17.67 minutes, and 0.67 times 60 is 40.2 seconds.
		assertTrue(exifPage, exifPage.contains("GPS: 48°51'30.24\"N 2°17'40.2\"E"));
		// the malformed date is not shown as something that would be written
		assertFalse(exifPage, exifPage.contains("DateTimeDigitized"));
		String iptcPage = registry.computeThumbnailText(context, 1, tokens, false);
		// IPTC takes the date with no separators, while the XMP page joins date, time and offset
		// in ISO form.
		assertTrue(iptcPage, iptcPage.contains("Date Created: 20231224"));
		assertTrue(iptcPage, iptcPage.contains("Object Name: New Title"));
		String xmpPage = registry.computeThumbnailText(context, 2, tokens, false);
		assertTrue(xmpPage, xmpPage.contains("exif:DateTimeOriginal: 2023-12-24T18:30:00+09:00"));

		// the preset button takes the values as the rows show them
		AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
		// The record gets the rows' shown values, so the offset row stores +09:00 rather than the
		// full date.
		registry.loadPreset(context, preset, false);
		assertEquals("New Title", preset.getString("Title", null));
		assertEquals("+09:00", preset.getString("OffsetTimeOriginal", null));

		// apply, save, read back
		registry.clearAll();
		TimeTokens saveTokens = new TimeTokens();
		saveTokens.captureCurrentTime();
		File out = new File(tmp.getRoot(), "edited.jpg");
		// The save reads the input URI and writes to out's path; the remaining arguments are the
		// same in both saving tests.
		assertEquals(1, exif.save(context, Uri.fromFile(in), null, out.getPath(), 2, 32767L, null, saveTokens, false));
		ExifHandler back = load(out);
		// The decimal text comes back exactly as typed, so the position survives the round trip
		// through the file.
		assertEquals("48.8584, 2.2945", back.getGps().toDecimalString());
		assertEquals("2023:12:24 18:30:00", back.getTagTable().getValue("DateTimeOriginal"));
		assertEquals("New Title", back.getTagTable().getValue("Title"));
		// The malformed digitized date is written as empty rather than kept.
		assertEquals("", back.getTagTable().getValue("DateTimeDigitized"));

		// a picked preset sets the rows again; reset goes back to the loaded values
		preset.putString("Title", "From Preset");
		// The preset's title goes into the rows; after clearAll the table shows it.
		registry.savePreset(preset, false);
		registry.clearAll();
		assertEquals("From Preset", exif.getTagTable().getValue("Title"));
		// Restoring the defaults brings the rows back to the loaded values, where Title is the
		// file's XMP title.
		registry.restoreDefaults(false);
		registry.clearAll();
		assertEquals("XMP Title", exif.getTagTable().getValue("Title"));
	}

	/**
	 * Gathers every view in the tree, hidden ones too, unlike MainActivityTest's collect that
	 * skips views that are not visible.
	 */
	private static void collect(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				collect(((ViewGroup)v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void editorDialogAppliesTypedValuesThatAreThenSaved() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The app theme is set after setup and before the panel builds its dialog.
		activity.setTheme(com.iudesk.android.photo.editos.R.style.AppTheme);
		Formats.applyLocale("en");
		File in = jpeg();
		ExifHandler exif = load(in);
		TagTable table = exif.getTagTable();
		new MetadataEditorPanel(activity).showMetadataEditor(table, new MetadataOptions(), true, null, false);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<View> views = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), views);

		HashMap<String, String> typed = new HashMap<>();
		// Fields are found by their hint, which is the entry's description, so the map keys use
		// the same text.
		typed.put(table.findEntry("Title").getDescription(activity), "Typed Title");
		typed.put(table.findEntry("DateTimeOriginal").getDescription(activity), "2022:02:22 22:22:22");
		typed.put(table.findEntry("Gps").getDescription(activity), "-33.8568, 151.2153");
		for (View v : views) {
			// A key is removed once its field is filled, so an empty map afterwards means each
			// target field was found; two fields sharing a hint would fill only the first.
			if (v instanceof TextInputLayout && typed.containsKey(String.valueOf(((TextInputLayout)v).getHint()))) {
				((TextInputLayout)v).getEditText().setText(typed.remove(String.valueOf(((TextInputLayout)v).getHint())));
			}
		}
		assertTrue(typed.toString(), typed.isEmpty());
		String apply = ResourceUtils.getString(activity, 53);
		// Every clickable TextView with the apply text is clicked, and the dialog being closed
		// afterwards shows one of them applied the values.
		for (View v : views) {
			if (v instanceof TextView && v.isClickable() && apply.contentEquals(((TextView)v).getText())) {
				v.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Apply writes the typed title into the table before any save.
		assertEquals("Typed Title", table.getValue("Title"));

		TimeTokens tokens = new TimeTokens();
		tokens.captureCurrentTime();
		File out = new File(tmp.getRoot(), "dialog.jpg");
		assertEquals(1, exif.save(activity, Uri.fromFile(in), null, out.getPath(), 2, 32767L, null, tokens, false));
		ExifHandler back = load(out);
		assertEquals("Typed Title", back.getTagTable().getValue("Title"));
		assertEquals("2022:02:22 22:22:22", back.getTagTable().getValue("DateTimeOriginal"));
		assertEquals("-33.8568, 151.2153", back.getGps().toDecimalString());
	}

	@Test
	public void dateFieldMarksAMalformedDateAsRefused() {
		TagTable table = new TagTable();
		table.reset();
		TextInputLayout til = ViewUtils.createTextInputLayout(context);
		til.getEditText().setText("2021:06:07 08:09:10");
		FieldEditorFactory.createEditor(context, til, table.findEntry("DateTimeOriginal"), null);
		// The colour after the editor attaches to a valid date is taken as the normal colour.
		int normal = til.getEditText().getCurrentTextColor();
		int error = ResourceUtils.getThemeColor(context, res.AttrIds.colorError);
		// Month 13 makes the date invalid, and the field turns to the theme's error colour.
		til.getEditText().setText("2021:13:07 08:09:10");
		assertEquals(error, til.getEditText().getCurrentTextColor());
		// A current-time token is accepted as a date, and the colour goes back to normal.
		til.getEditText().setText("@CurrentTime@");
		assertEquals(normal, til.getEditText().getCurrentTextColor());
		TimeTokens tokens = new TimeTokens();
		table.findEntry("DateTimeOriginal").setDisplayValue("2021:13:07 08:09:10");
		// The invalid display value formats to an empty string, so no date would be written.
		assertEquals("", table.getFormattedValue("DateTimeOriginal", tokens));
	}
}
