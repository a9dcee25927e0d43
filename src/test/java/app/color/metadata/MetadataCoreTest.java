/*
 * Exercises ExifHandler end to end on generated JPEG, PNG and WebP files. Each test writes a
 * fixture from MetadataFiles into a temporary folder, loads it, edits entries through the
 * TagTable, saves to a new file and loads that file again to see what was written. Values are read
 * back through small helpers that search the handler's tag lists by group and key. The mode
 * constants and option masks go straight to ExifHandler.save, whose result the tests expect to be
 * 1 when a file was written and 0 when nothing was.
 */
package app.color.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import metadata.TagTable;

/**
 * Reading, editing and writing EXIF, IPTC and XMP through ExifHandler and its tag table, on
 * JPEG, PNG and WebP files, and the rules the writing rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataCoreTest {

	/** Every metadata group, as the save options start (MetadataOptions.flags). */
	private static final long ALL = 32767L;
	/**
	 * Save modes passed to ExifHandler.save: keep the loaded metadata as it was, write the edited
	 * table, or write nothing.
	 */
	private static final int PRESERVE = 1;
	private static final int MODIFY = 2;
	private static final int REMOVE = 3;

	/**
	 * Each test gets a fresh folder, so fixture and output names can repeat across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Loads through a file Uri; a file that cannot be parsed still yields a handler with no data,
	 * as unreadableInputLeavesNoMetadata shows.
	 */
	private ExifHandler load(File f) {
		ExifHandler h = new ExifHandler();
		h.load(context, Uri.fromFile(f));
		return h;
	}

	/**
	 * Returns the value for the first list whose name matches the group and that contains the key,
	 * or null if none does; for example ("photoshop", "City") gives "Kyoto" on the fixtures.
	 */
	private static String xmpValue(ExifHandler h, String group, String key) {
		for (Object o : h.getTagLists(null)) {
			TagList t = (TagList)o;
			if (t.name.equals(group) && t.keys.contains(key)) {
				return (String)t.values.get(t.keys.indexOf(key));
			}
		}
		return null;
	}

	/**
	 * Runs the same search over the EXIF lists but ignores the group, so the first list holding
	 * the key wins; values come back as the handler formats them, which for dates includes quotes.
	 */
	private static String exifValue(ExifHandler h, String key) {
		for (Object o : h.getExifTags(null)) {
			TagList t = (TagList)o;
			if (t.keys.contains(key)) {
				return (String)t.values.get(t.keys.indexOf(key));
			}
		}
		return null;
	}

	private int save(ExifHandler h, File in, File out, int mode, long options) {
		// Each save gets fresh tokens holding the current time; the remaining arguments stay null
		// or false in every test.
		TimeTokens tokens = new TimeTokens();
		tokens.captureCurrentTime();
		return h.save(context, Uri.fromFile(in), null, out.getPath(), mode, options, null, tokens, false);
	}

	@Test
	public void editedDateGpsAndTextAreReadBackFromEveryFormat() throws Exception {
		// Names and byte arrays are paired by index, so the same assertions run on each format.
		String[] names = {"a.jpg", "a.png", "a.webp"};
		byte[][] data = {MetadataFiles.jpeg(), MetadataFiles.png(), MetadataFiles.webp()};
		for (int i = 0; i < names.length; i++) {
			File in = MetadataFiles.write(tmp.getRoot(), names[i], data[i]);
			ExifHandler h = load(in);
			assertEquals(names[i], "TestMake", h.getMake());
			assertEquals("Ann Artist", h.getArtist());
			// The fixture stores longitude 135.7681 and latitude 35.0116, and the decimal string
			// puts latitude first.
			assertEquals("35.0116, 135.7681", h.getGps().toDecimalString());
			assertEquals("300 px/in", h.getExifDensity().describe());
			// "F2.8" comes from the rational 28/10 written as the f-number.
			assertEquals("F2.8", h.getExifMap().get("exif:f"));
			assertEquals("Kyoto", xmpValue(h, "photoshop", "City"));
			assertEquals("XMP Title", h.getTagTable().getValue("Title"));
			// Only the JPEG fixture carries IPTC.
			assertEquals(names[i].endsWith(".jpg"), h.hasIptc());

			TagTable table = h.getTagTable();
			// Date and offset are set as separate entries; after the save, XMP holds them combined
			// in one ISO-style value and IPTC holds the date as eight digits.
			table.findEntry("DateTimeOriginal").setDisplayValue("2023:12:24 18:30:00");
			table.findEntry("OffsetTimeOriginal").setDisplayValue("+09:00");
			table.findEntry("Gps").setDisplayValue("48.8584, 2.2945");
			table.findEntry("Artist").setDisplayValue("New Artist");
			File out = new File(tmp.getRoot(), "out_" + names[i]);
			assertEquals(1, save(h, in, out, MODIFY, ALL));

			ExifHandler r = load(out);
			assertEquals(h.getFormat(), r.getFormat());
			assertEquals("New Artist", r.getArtist());
			assertEquals("'2023:12:24 18:30:00'", exifValue(r, "DateTimeOriginal"));
			assertEquals("48.8584, 2.2945", r.getGps().toDecimalString());
			assertEquals("2023-12-24T18:30:00+09:00", xmpValue(r, "exif", "DateTimeOriginal"));
			assertEquals("+09:00", r.getTagTable().getValue("OffsetTimeOriginal"));
			// A value that was not edited is carried through the save.
			assertEquals("TestMake", r.getMake());
			if (names[i].endsWith(".jpg")) {
				TagList iptc = r.getIptc(null);
				assertTrue(iptc.values.contains("New Artist"));
				assertTrue(iptc.values.contains("20231224"));
				assertTrue(iptc.values.contains("IPTC Headline"));
			}
		}
	}

	@Test
	public void saveModesKeepOrStripTheMetadata() throws Exception {
		File in = MetadataFiles.write(tmp.getRoot(), "b.jpg", MetadataFiles.jpeg());

		ExifHandler h = load(in);
		// PRESERVE must ignore this edit and copy the loaded metadata unchanged.
		h.getTagTable().findEntry("Artist").setDisplayValue("Ignored");
		File kept = new File(tmp.getRoot(), "kept.jpg");
		assertEquals(1, save(h, in, kept, PRESERVE, ALL));
		ExifHandler r = load(kept);
		assertEquals("Ann Artist", r.getArtist());
		assertTrue(r.hasIptc());
		assertTrue(r.hasXmp());

		// remove: nothing is written, so the caller keeps its freshly encoded file without metadata
		assertEquals(0, save(load(in), in, new File(tmp.getRoot(), "none.jpg"), REMOVE, ALL));

		// modify without the EXIF and IPTC groups: only XMP stays
		File xmpOnly = new File(tmp.getRoot(), "xmp.jpg");
		// ALL has all fifteen low bits set (32767 = 2^15 − 1), so clearing two of them leaves the
		// other thirteen groups enabled.
		assertEquals(1, save(load(in), in, xmpOnly, MODIFY, ALL & ~1L & ~0x2000L));
		r = load(xmpOnly);
		assertFalse(r.hasIptc());
		assertTrue(r.hasXmp());
		// No EXIF list remains at all, not just an empty one.
		assertEquals(0, r.getExifTags(null).size());
		assertEquals("Kyoto", xmpValue(r, "photoshop", "City"));
	}

	@Test
	public void otherPhotoshopResourcesSurviveAMetadataSave() throws Exception {
		// the JPEG's Photoshop segment also holds a resolution-info block (1005) besides the IPTC
		byte[] resolution = {0, 72, 0, 0, 0, 1, 0, 1, 0, 72, 0, 0, 0, 1, 0, 1};
		// The Photoshop segment is rebuilt with the fixture's own IPTC records plus one non-IPTC
		// block of type 1005, so the input differs from the plain fixture only by that block.
		List<IptcBlock> blocks = new ArrayList<>();
		blocks.add(new IptcBlock(1005, new byte[0], resolution));
		byte[] jpeg = MetadataFiles.jpeg();
		List<IptcRecord> records = new JpegImageParser()
			.getPhotoshopMetadata(new ByteSourceArray(jpeg), null).photoshopApp13Data.getRecords();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new JpegIptcRewriter().writeIPTC(jpeg, bos,
			new PhotoshopApp13Data(records, blocks));
		File in = MetadataFiles.write(tmp.getRoot(), "d.jpg", bos.toByteArray());

		ExifHandler h = load(in);
		h.getTagTable().findEntry("Artist").setDisplayValue("New Artist");
		File out = new File(tmp.getRoot(), "d_out.jpg");
		assertEquals(1, save(h, in, out, MODIFY, ALL));

		// The saved file is parsed with commons-imaging directly rather than through ExifHandler,
		// so the check sees the raw blocks.
		PhotoshopApp13Data saved = new JpegImageParser()
			.getPhotoshopMetadata(new ByteSourceFile(out), null).photoshopApp13Data;
		assertTrue(load(out).getIptc(null).values.contains("New Artist"));
		// Exactly one non-IPTC block remains, with the same type and identical bytes, while the
		// IPTC part carries the edit.
		assertEquals(1, saved.getNonIptcBlocks().size());
		assertEquals(1005, saved.getNonIptcBlocks().get(0).getBlockType());
		assertArrayEquals(resolution, saved.getNonIptcBlocks().get(0).getBlockData());
	}

	@Test
	public void xmpAfterASimpleValuedLanguagePropertyIsListed() throws Exception {
		// dc:description written as a plain value, as many writers do, is read as a language array
		String xmp = MetadataFiles.XMP.replace("<photoshop:City>", "<dc:description>A photo</dc:description><photoshop:City>");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new JpegXmpRewriter().updateXmpXml(MetadataFiles.jpeg(), bos, xmp);
		ExifHandler h = load(MetadataFiles.write(tmp.getRoot(), "e.jpg", bos.toByteArray()));
		// The plain value is listed as the first array item, hence the "[1]" key.
		assertEquals("A photo", xmpValue(h, "dc", "description[1]"));
		assertEquals("Kyoto", xmpValue(h, "photoshop", "City"));
		assertEquals("3", xmpValue(h, "xmp", "Rating"));
	}

	@Test
	public void malformedValuesAreRefused() throws Exception {
		// Refused here are a date with dashes and no seconds and a leap day in a year that is not
		// a leap year; the same day in the following leap year passes.
		assertFalse(PdfDates.isValidDateTime("2023-12-24 18:30", null));
		assertFalse(PdfDates.isValidDateTime("2023:02:29 10:00:00", null));
		assertTrue(PdfDates.isValidDateTime("2024:02:29 10:00:00", null));
		// An offset of +25:00 is out of range, and a latitude of 95 is past 90, so parse gives
		// null.
		assertFalse(PdfDates.isValidDate("+25:00"));
		assertNull(GpsCoordinate.parse("95, 10"));

		File in = MetadataFiles.write(tmp.getRoot(), "c.jpg", MetadataFiles.jpeg());
		ExifHandler h = load(in);
		TagTable table = h.getTagTable();
		TimeTokens tokens = new TimeTokens();
		table.findEntry("DateTimeOriginal").setDisplayValue("2023:13:45 10:00:00");
		table.findEntry("Rating").setDisplayValue("9");
		table.findEntry("Gps").setDisplayValue("95, 10");
		// The table keeps the typed text but formats a refused value as the empty string.
		assertEquals("", table.getFormattedValue("DateTimeOriginal", tokens));
		assertEquals("", table.getFormattedValue("Rating", tokens));

		File out = new File(tmp.getRoot(), "c_out.jpg");
		assertEquals(1, save(h, in, out, MODIFY, ALL));
		ExifHandler r = load(out);
		// refused values are not written, and the old ones they replace are gone
		assertNull(exifValue(r, "DateTimeOriginal"));
		assertNull(xmpValue(r, "xmp", "Rating"));
		// The bad GPS entry removes the old coordinates entirely, while untouched values such as
		// Make stay.
		assertNull(r.getGps());
		assertEquals("TestMake", r.getMake());
	}

	@Test
	public void datesConvertBetweenExifXmpAndIptc() {
		// The offset is appended in the XMP form and split off again, and the fraction of a second
		// is kept both ways.
		assertEquals("2024-05-01T10:20:30.5+09:00", PdfDates.combineDateTime("2024:05:01 10:20:30.5", "+09:00"));
		String[] split = PdfDates.split("2024-05-01T10:20:30.5+09:00");
		assertEquals("2024:05:01 10:20:30.5", split[0]);
		assertEquals("+09:00", split[1]);
		// IPTC keeps the date as eight digits and the time plus offset in compact form; for
		// example 10:20:30 with -03:30 becomes "102030-0330".
		String[] iptc = PdfDates.toIptc("2024:05:01 10:20:30", "-03:30");
		assertEquals("20240501", iptc[0]);
		assertEquals("102030-0330", iptc[1]);
		String[] back = PdfDates.fromIptc(iptc[0], iptc[1]);
		assertEquals("2024:05:01 10:20:30", back[0]);
		assertEquals("-03:30", back[1]);
		// The offset is applied: the expected milliseconds are those of the same wall-clock time
		// read as UTC, minus nine hours.
		assertEquals(1714526430000L, PdfDates.parseDate("2024:05:01 10:20:30", "+09:00").getTime());
	}

	@Test
	public void unreadableInputLeavesNoMetadata() throws Exception {
		// Only the two-byte JPEG start marker is valid; the bytes after it cannot be parsed.
		File f = MetadataFiles.write(tmp.getRoot(), "bad.jpg", new byte[] {(byte)0xFF, (byte)0xD8, 1, 2, 3});
		ExifHandler h = load(f);
		assertFalse(h.hasAnyData());
		assertNull(h.getGps());
		assertTrue(new ArrayList<>(h.getTagLists(null)).isEmpty());
		// nothing was read, so there is nothing to write
		assertEquals(0, save(h, f, new File(tmp.getRoot(), "bad_out.jpg"), PRESERVE, ALL));
	}
}
