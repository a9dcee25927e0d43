/*
 * Reads an image's metadata and later writes edited metadata back into a copy of the image. The
 * metadata covers EXIF/TIFF directories, XMP, IPTC, ICC, GPS and density. load resets all state,
 * then loadMetadata detects the format and hands the stream to a format-specific reader. It parses
 * the returned blocks, falls back to blocks embedded in TIFF tags, and fills the value maps,
 * tagTable and GPS. Getters answer from that shared per-instance state. Callers may then set
 * dimensions, orientation, colour space and resolution. saveWithOptions builds an EXIF output set
 * plus XMP and IPTC packets according to a mode and option bits, and rewrites a JPEG, PNG or WebP
 * into outFile. Saving depends on a preceding load of the same image.
 */
package app.color.metadata;

import android.content.Context;
import android.net.Uri;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.PropertyOptions;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.adobe.internal.xmp.properties.XMPProperty;
import com.adobe.internal.xmp.properties.XMPPropertyInfo;

import androidx.core.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import stream.StreamOpener;
import app.file.StreamUtil;
import util.ResourceUtils;

import lib.image.bitmap.LBitmapCodec;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.common.bytesource.ByteSourceInputStream;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageParser;
import org.apache.commons.imaging.formats.tiff.constants.DcfTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.DngTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffEpTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRational;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShortOrLong;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossy;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import metadata.TagTable;

/**
 * Metadata Parse, IO Utilities
 */
public class ExifHandler {
	/**
	 * Namespace and property pairs that serializeXmp deletes from any packet before writing, so
	 * thumbnail data is never carried into a saved XMP block.
	 */
	private static final String[][] THUMBNAIL_PROPS = {{"http://ns.adobe.com/xap/1.0/", "Thumbnails"}, };

	private static final String[][] GOOGLE_IMAGE_PROPS = {
		{"http://ns.google.com/photos/1.0/image/", "Data"},
		{"http://ns.google.com/photos/1.0/depthmap/", "Data"},
		{"http://ns.adobe.com/photoshop/1.0/", "History"},
	};

	// Camera and file Metadata
	private LBitmapCodec.ImageFormat format;
	/**
	 * Parsed TIFF/EXIF directories of the loaded image, or null when none were found; getters,
	 * density lookups and buildExifForSave all check it before use.
	 */
	private TiffImageMetadata tiffDirectory;

	/**
	 * Filled only from the IPTC block by applyIptc; textOrFallback consults it after textValues,
	 * and tagTable.read receives it alongside the TIFF data.
	 */
	private final HashMap exifValues = new HashMap<>();
	/**
	 * Filled from XMP by readGps, keyed by tag definition names plus "ExifVersion" and "Gps";
	 * textOrFallback checks it before exifValues.
	 */
	private final HashMap textValues = new HashMap<>();

	/**
	 * Density chosen during load, taken from EXIF, XMP or the container in that order of
	 * preference.
	 */
	private final ImageEdit densityExif = new ImageEdit();
	/**
	 * Density reported by the container itself, filled by the format readers inside loadMetadata.
	 */
	private final ImageEdit densityFile = new ImageEdit();
	private final ImageEdit densityXmp = new ImageEdit();
	private final IccProfile iccProfile = new IccProfile();

	/**
	 * Orientation returned by the BMFF reader; -1 means none, so getOrientation falls back to the
	 * TIFF orientation tag.
	 */
	private int cachedOrientation;
	private GpsCoordinate gpsInfo;
	private XMPMeta xmpMeta;
	private JpegPhotoshopMetadata iptcData;

	private final TagTable tagTable = new TagTable();

	// Current image and resolution
	private final ImageEdit resolution = new ImageEdit();
	/**
	 * This and the fields below are output-side values set by callers before saving; -1 (or an
	 * unset resolution) leaves the matching EXIF and XMP fields as they are.
	 */
	private int colorSpace = -1;
	private int orientation = -1;
	private int imageWidth = -1;
	private int imageHeight = -1;

	// Overrides set by callers
	private HashMap overrides = null;

	/**
	 * Reads format, EXIF, XMP, IPTC, ICC, GPS and density from the stream. All state is cleared
	 * first, so nothing from a previous image survives a partial read. Container formats are read
	 * with every block of ImageHandler.READ_LIMIT.
	 */
	private void loadMetadata(
		final Context context, Uri uri, BufferedInputStream stream) {
		// These assignments mirror reset(), so a direct call cannot mix leftovers from a previous
		// image with the new one.
		format = LBitmapCodec.ImageFormat.UNKNOWN;

		tiffDirectory = null;
		exifValues.clear();
		textValues.clear();
		densityExif.reset();
		densityFile.reset();
		densityXmp.reset();
		iccProfile.clear();
		cachedOrientation = -1;
		xmpMeta = null;
		iptcData = null;
		gpsInfo = null;

		tagTable.reset();
		imageWidth = -1;
		imageHeight = -1;
		orientation = -1;
		colorSpace = -1;
		resolution.reset();

		overrides = null;

		TiffImageMetadata tiffData;

		// This local shadows the field and is copied to this.iptcData only after the IPTC_NAA
		// fallback below, so applyIptc sees the final block.
		JpegPhotoshopMetadata iptcData;

		byte[] buff;

		try {
			// A detection failure is not fatal: UNKNOWN falls through to the last branch, which
			// leaves every block null.
			format = LBitmapCodec.detectFormat(stream);
		} catch (Exception e) {
			log.Log2.error(e);

			format = LBitmapCodec.ImageFormat.UNKNOWN;
		}

		log.Log2.debug(this, "loadExif: format=" + format);

		// Each branch fills a three-slot array: slot 0 holds TIFF/EXIF bytes for parseTiffBytes,
		// slot 1 holds XMP bytes and slot 2 (read only for JPEG) holds IPTC. A zero-length XMP
		// slot is turned into null so the TIFF_TAG_XMP fallback further down can still apply.
		if (format == LBitmapCodec.ImageFormat.JPEG) {
			ByteCompressor worker = new ByteCompressor();

			worker.read(stream, ImageHandler.READ_LIMIT);

			byte[][] data = {null, null, null};

			worker.extract(data, null, iccProfile, densityFile);

			tiffData = parseTiffBytes(data[0]);

			buff = data[1];

			if ((buff == null) || (buff.length <= 0)) {
				buff = null;
			}

			iptcData = MetadataIo.parseMetadataAlt(
				data[2]);
		} else if (format == LBitmapCodec.ImageFormat.PNG) {
			PngMetadata worker = new PngMetadata();

			worker.readMetadata(stream, ImageHandler.READ_LIMIT);

			byte[][] data = {null, null, null};

			worker.collectResults(data, iccProfile, densityFile);

			tiffData = parseTiffBytes(data[0]);

			buff = data[1];

			if ((buff == null) || (buff.length <= 0)) {
				buff = null;
			}

			iptcData = null;
		} else if (format == LBitmapCodec.ImageFormat.GIF) {
			GifMetadata worker = new GifMetadata();

			worker.read(stream, ImageHandler.READ_LIMIT);

			byte[][] data = {null, null, null};

			worker.extract(data, iccProfile);

			tiffData = null;

			buff = data[1];

			if ((buff == null) || (buff.length <= 0)) {
				buff = null;
			}

			iptcData = null;
		} else if (format == LBitmapCodec.ImageFormat.WEBP) {
			WebpMetadataWriter worker = new WebpMetadataWriter();

			worker.readMetadata(stream, ImageHandler.READ_LIMIT);

			byte[][] data = {null, null, null};

			worker.extractMetadata(data, iccProfile);

			tiffData = parseTiffBytes(data[0]);

			buff = data[1];

			if ((buff == null) || (buff.length <= 0)) {
				buff = null;
			}

			iptcData = null;
		} else if (format == LBitmapCodec.ImageFormat.TIFF) {
			// A TIFF file is parsed whole as its own metadata. When the DNG version tag is
			// present, the format is reported as DNG instead.
			tiffData = parseTiff(stream);

			if (tiffData != null) {
				try {
					TiffField directory = tiffData.findField(
						DngTagConstants.EXIF_TAG_DNG_VERSION, true);

					if (directory != null) {
						format = LBitmapCodec.ImageFormat.DNG;
					}
				} catch (Exception e) {
					log.Log2.error(e);
				}
			}

			buff = null;
			iptcData = null;
		} else if (format == LBitmapCodec.ImageFormat.BMFF) {
			BmffMetadata worker = new BmffMetadata();

			worker.readHeader(stream, ImageHandler.READ_LIMIT);

			// The BMFF reader narrows the format. extractFromUri receives the context and URI
			// along with the output slots, and its return value becomes cachedOrientation.
			format = worker.getFormat();

			byte[][] data = {null, null, null};

			cachedOrientation = worker.extractFromUri(
				context, uri, data, iccProfile);

			tiffData = parseTiffBytes(data[0]);

			buff = data[1];

			if ((buff == null) || (buff.length <= 0)) {
				buff = null;
			}

			iptcData = null;
		} else {
			tiffData = null;

			buff = null;

			iptcData = null;
		}

		// A BMFF result that the reader could not narrow is reported as UNKNOWN, which
		// isExifFormat and isWritableFormat both reject.
		if (format == LBitmapCodec.ImageFormat.BMFF) {
			format = LBitmapCodec.ImageFormat.UNKNOWN;
		}

		log.Log2.debug(
			this, "loadExif: final format=" +
				LBitmapCodec.displayName(format));

		/*
		 * Try alternate locations
		 */
		if ((buff == null) && (tiffData != null)) {
			try {
				// The container supplied no XMP, so a packet stored in the TIFF XMP tag is used.
				// Only a byte[] value is accepted, and a zero-length one still leaves buff null.
				TiffField dir = tiffData.findField(
					TiffTagConstants.TIFF_TAG_XMP, true);

				if (dir != null) {
					Object value = dir.getValue();

					if (value instanceof byte[]) {
						byte[] value2 = (byte[])value;

						log.Log2.debug(
							this, "loadExif: load XMP from " +
								"TIFF_TAG_XMP: size=" + value2.length);

						if (value2.length > 0) {
							buff = value2;
						} else {
							buff = null;
						}
					}
				}
			} catch (Exception | OutOfMemoryError e) {
				log.Log2.error(e);
			}
		}

		if ((iptcData == null) && (tiffData != null)) {
			try {
				// Without a container IPTC block, an IPTC_NAA field in the TIFF data is parsed
				// instead; a parse failure only logs and leaves iptcData null.
				TiffField dir = tiffData.findField(
					ExifTagConstants.EXIF_TAG_IPTC_NAA, true);

				if (dir != null) {
					byte[] value = dir.getByteArrayValue();

					if (value != null) {
						log.Log2.debug(
							this, "loadExif: load IPTC from " +
								"EXIF_TAG_IPTC_NAA: size=" + value.length);

						iptcData = MetadataIo.parseMetadata(value);
					}
				}
			} catch (Exception | OutOfMemoryError e) {
				log.Log2.error(e);
			}
		}

		if (iccProfile.isEmpty() && (tiffData != null)) {
			try {
				// An ICC profile embedded in a TIFF tag is used only when the container reader
				// found none.
				TiffField dir = tiffData.findField(
					TiffEpTagConstants.EXIF_TAG_INTER_COLOR_PROFILE, false);

				if (dir != null) {
					byte[] value = dir.getByteArrayValue();

					if (value != null) {
						log.Log2.debug(
							this, "loadExif: load ICC from " +
								"EXIF_TAG_INTER_COLOR_PROFILE: size=" +
									value.length);

						iccProfile.setIccProfile(value);
					}
				}
			} catch (Exception | OutOfMemoryError e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Read and parse metadata in buffers
		 */
		tiffDirectory = tiffData;

		// xmpMeta is stored in the field before readGps runs, because readGps and applyXmpDensity
		// read the field rather than taking a parameter.
		XMPMeta xmpData = parseXmpBytes(buff);

		this.xmpMeta = xmpData;

		// With a null content map this call returns at once; merging requires a map from
		// extended-XMP GUID to packet bytes.
		mergeExtendedXmp(xmpData, null);

		this.iptcData = iptcData;

		// applyIptc fills exifValues and readGps fills textValues; both must run before
		// tagTable.read consumes the two maps.
		applyIptc();

		GpsCoordinate gps = readGps();

		if ((tiffDirectory != null) || !exifValues.isEmpty() ||
			!textValues.isEmpty()) {
			// A coordinate returned by tagTable.read takes precedence; the XMP-derived one from
			// readGps is used only when that read gives null.
			gpsInfo = tagTable.read(
				tiffDirectory, exifValues, textValues);
		}

		if ((gpsInfo == null) && (gps != null)) {
			gpsInfo = gps;
		}

		// Density preference is EXIF tags, then XMP tiff properties, then the container's own
		// value. For example, a JPEG without resolution tags or XMP resolution falls through to
		// densityFile.
		if (applyExifDensity(densityExif)) {
			log.Log2.debug(
				this, "loadExif: Density from EXIF: " +
					densityExif.describe());
		} else if (applyXmpDensity(densityExif)) {
			log.Log2.debug(
				this, "loadExif: Density from XMP: " +
					densityExif.describe());
		} else if (densityFile.isSet()) {
			densityExif.merge(densityFile);

			log.Log2.debug(
				this, "loadExif: Density from FILE: " +
					densityExif.describe());
		} else {
			log.Log2.debug(
				this, "loadExif: No Density: ");
		}

		// The chosen density is also merged into densityXmp, which setXmpDensity can later merge
		// over.
		densityXmp.merge(densityExif);
	}

	/**
	 * Null or empty input returns null without invoking the parser. Parse errors and
	 * OutOfMemoryError are logged and also give null, so a corrupt EXIF block reads as no EXIF.
	 */
	private TiffImageMetadata parseTiffBytes(byte[] bytes) {
		if ((bytes != null) && (bytes.length > 0)) {
			try {
				TiffImageParser parser = new TiffImageParser();

				ImageMetadata directory = parser.getMetadata(new ByteSourceArray(bytes), null);

				if (directory instanceof TiffImageMetadata) {
					return (TiffImageMetadata)directory;
				}
			} catch (Exception | OutOfMemoryError e) {
				log.Log2.error(e);
			}
		}

		return null;
	}

	/**
	 * Same as parseTiffBytes but reads the whole stream, used for TIFF files where the file itself
	 * is the metadata.
	 */
	private TiffImageMetadata parseTiff(InputStream stream) {

		try {
			TiffImageParser parser = new TiffImageParser();

			ImageMetadata directory = parser.getMetadata(new ByteSourceInputStream(stream, null), null);

			if (directory instanceof TiffImageMetadata) {
				return (TiffImageMetadata)directory;
			}
		} catch (Exception | OutOfMemoryError e) {
			log.Log2.error(e);
		}

		return null;
	}

	private void applyIptc() {
		MetadataIo.fillFromIptc(iptcData, exifValues);
	}

	/**
	 * Besides GPS, copies ExifVersion and every tag definition that has an XMP property into
	 * textValues. Returns a coordinate only when both exif:GPSLatitude and exif:GPSLongitude exist
	 * and parseDmsPair accepts them; otherwise it returns null.
	 */
	private GpsCoordinate readGps() {
		XMPMeta xmpInfo = this.xmpMeta;

		if (xmpInfo == null) {
			return null;
		}

		/*
		 * Read XMP properties
		 */
		try {
			XMPProperty prop = xmpInfo.getProperty(
				"http://ns.adobe.com/exif/1.0/", "ExifVersion");

			if (prop != null) {
				textValues.put("ExifVersion", prop.getValue().trim());
			}
		} catch (Exception e) {
			log.Log2.error(e);
		}

		for (TagTable.TagDefinition def : (List<TagTable.TagDefinition>) TagTable.getTagDefinitions()) {
			TagTable.XmpNamespace prop = def.xmpProperty;

			if (prop != null) {
				try {
					String value;

					// For Artist the list mode is on, so a bag or sequence yields only its first
					// non-empty item instead of all items joined by newlines.
					value = readXmpValue(
						xmpMeta, prop, "Artist".equals(def.name));

					if (value != null) {
						if (def.isDateType()) {
							// A date splits into the date part in slot 0 and an offset in slot 1;
							// the offset is stored only when the definition names an offset tag.
							String[] dates = PdfDates.split(value);

							if (dates != null) {
								textValues.put(def.name, dates[0]);

								if (def.offsetName != null) {
									textValues.put(def.offsetName, dates[1]);
								}
							}
						} else {
							textValues.put(def.name, value);
						}
					}
				} catch (Exception e) {
					log.Log2.error(e);
				}
			}
		}

		String lat;

		try {
			// The path carries the "exif:" prefix, unlike the ExifVersion lookup above, which uses
			// the bare property name.
			XMPProperty prop = xmpInfo.getProperty(
				"http://ns.adobe.com/exif/1.0/", "exif:GPSLatitude");

			if (prop != null) {
				lat = prop.getValue().trim();
			} else {
				lat = null;
			}
		} catch (Exception e) {
			log.Log2.error(e);

			lat = null;
		}

		String lon;

		try {
			XMPProperty prop = xmpInfo.getProperty(
				"http://ns.adobe.com/exif/1.0/", "exif:GPSLongitude");

			if (prop != null) {
				lon = prop.getValue().trim();
			} else {
				lon = null;
			}
		} catch (Exception e) {
			log.Log2.error(e);

			lon = null;
		}

		if ((lat == null) || (lon == null)) {
			return null;
		}

		GpsCoordinate gps = GpsCoordinate.parseDmsPair(lat, lon);

		if (gps != null) {
			// The decimal form is stored in textValues under "Gps", which tagTable.read receives
			// during loadMetadata.
			textValues.put("Gps", gps.toDecimalString());
		}

		return gps;
	}

	/**
	 * Tries DateTimeOriginal, then DateTimeDigitized, then DateTime, each paired with its own
	 * offset tag, and stops at the first positive time. For example, an image with only
	 * DateTimeDigitized returns that time, and an image with none returns 0.
	 */
	private long parseCaptureDate(
		boolean withTimeZone, DateSource out) {
		long time = parseExifDate(
			withTimeZone, out, "DateTimeOriginal",
			"OffsetTimeOriginal");

		if (time <= 0) {
			time = parseExifDate(
				withTimeZone, out, "DateTimeDigitized",
				"OffsetTimeDigitized");

			if (time <= 0) {
				time = parseExifDate(
					withTimeZone, out, "DateTime",
					"OffsetTime");
			}
		}

		return time;
	}

	private long parseExifDate(
		boolean withTimeZone, DateSource out, String source,
			String timeZone) {
		TagTable.TagEntry output;

		String date;
		int row;

		output = tagTable.findEntry(source);

		// A missing tag gives an empty date and depth 0; PdfDates.parseDate then decides the
		// outcome, and a null result becomes 0.
		date = ((output != null) ? output.getRawValue() : "");
		row = ((output != null) ? output.getDepth() : 0);

		output = tagTable.findEntry(timeZone);

		if (output != null) {
			timeZone = output.getRawValue();
		} else {
			timeZone = "";
		}

		// When withTimeZone is false, the offset is not applied, even if an offset tag exists.
		Date dateTime = PdfDates.parseDate(
			date, (withTimeZone ? timeZone : null));

		long time = ((dateTime != null) ? dateTime.getTime() : 0L);

		// out is filled only on success, so a failed source leaves the previous source's values
		// untouched for the next fallback attempt.
		if ((time > 0L) && (out != null)) {
			out.timestamp = time;

			// The offset is kept only when PdfDates.isOffset accepts it, otherwise it is set to
			// "". A filled DateSource therefore never holds a null offset.
			out.offset = (PdfDates.isOffset(timeZone) ? timeZone : "");

			out.source = row;
		}

		return time;
	}

	/**
	 * keys and labels are parallel lists: label i describes key i. Each key is a getExifMap key
	 * wrapped in "{#" and "#}". The three month keys share one label, as do the two weekday keys.
	 */
	public static void addExifLabels(
		Context context, List keys, List labels) {
		// Photo info
		keys.add("{#exif:make#}");
		labels.add(ResourceUtils.getString(context, 423));

		keys.add("{#exif:model#}");
		labels.add(ResourceUtils.getString(context, 424));

		keys.add("{#exif:author#}");
		labels.add(ResourceUtils.getString(context, 426));

		keys.add("{#exif:copyright#}");
		labels.add(ResourceUtils.getString(context, 427));

		keys.add("{#exif:description#}");
		labels.add(ResourceUtils.getString(context, 428));

		keys.add("{#exif:comment#}");
		labels.add(ResourceUtils.getString(context, 429));

		// Camera info
		keys.add("{#exif:f#}");
		labels.add(ResourceUtils.getString(context, 436));

		keys.add("{#exif:s#}");
		labels.add(ResourceUtils.getString(context, 437));

		keys.add("{#exif:iso#}");
		labels.add(ResourceUtils.getString(context, 438));

		keys.add("{#exif:fl#}");
		labels.add(ResourceUtils.getString(context, 439));

		keys.add("{#exif:ev#}");
		labels.add(ResourceUtils.getString(context, 440));

		keys.add("{#exif:gps#}");
		labels.add(ResourceUtils.getString(context, 441));

		// Date info
		keys.add("{#exif:date#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 311));

		keys.add("{#exif:time#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 312));

		keys.add("{#exif:yyyy#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 179));

		keys.add("{#exif:mm#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 180));

		keys.add("{#exif:mmm#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 180));

		keys.add("{#exif:mmmm#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 180));

		keys.add("{#exif:dd#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 181));

		keys.add("{#exif:eee#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 182));

		keys.add("{#exif:eeee#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 182));

		keys.add("{#exif:hh#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 183));

		keys.add("{#exif:h12#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 183) + " (1-12)");

		keys.add("{#exif:mi#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 184));

		keys.add("{#exif:ss#}");
		labels.add("EXIF - " + ResourceUtils.getString(context, 185));

		keys.add("{#exif:ap#}");
		labels.add("EXIF - AM/PM");
	}

	private void mergeExtendedXmp(
		XMPMeta xmpInfo, HashMap contents) {
		// Returns without change unless a packet, a non-empty content map and a HasExtendedXMP
		// value are all present.
		if ((xmpInfo == null) || (contents == null) ||
			(contents.size() <= 0)) {
			return;
		}

		String guid;

		try {
			XMPProperty prop = xmpInfo.getProperty(
				"http://ns.adobe.com/xmp/note/", "HasExtendedXMP");

			if (prop != null) {
				guid = prop.getValue();
			} else {
				guid = null;
			}
		} catch (Exception e) {
			log.Log2.error(e);

			guid = null;
		}

		if (guid == null) {
			return;
		}

		// The HasExtendedXMP value is the map key; when the map has no packet under it, nothing is
		// merged.
		byte[] data = (byte[])contents.get(guid);

		if (data == null) {
			return;
		}

		XMPMeta xmpItem = parseXmpBytes(data);

		if (xmpItem == null) {
			return;
		}

		try {
			// Every property of the extended packet that has both a namespace and a path is
			// written into the main packet, replacing any value at the same path.
			Iterator iter = xmpItem.iterator(null, null, null);

			while (iter.hasNext()) {
				XMPPropertyInfo prop = (XMPPropertyInfo)iter.next();

				String ns = prop.getNamespace();
				String path = prop.getPath();

				if ((ns != null) && (path != null)) {
					xmpInfo.setProperty(ns, path, prop.getValue());
				}
			}
		} catch (Exception e) {
			log.Log2.error(e);
		}
	}

	public boolean applyExifDensity(ImageEdit out) {
		// Requires a resolution unit plus either XResolution or YResolution, with X preferred. The
		// rational is truncated to an int, so 2999/10 gives 299. The result is out.isSet(), so a
		// value that set() does not accept yields false.
		if (tiffDirectory == null) {
			return false;
		}

		Short unit = firstShort(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT);

		if (unit == null) {
			return false;
		}

		RationalNumber density = firstRationalByRational(TiffTagConstants.TIFF_TAG_XRESOLUTION);

		if (density == null) {
			density = firstRationalByRational(TiffTagConstants.TIFF_TAG_YRESOLUTION);
		}

		if (density == null) {
			return false;
		}

		try {
			out.set(unit.intValue(), density.intValue());
		} catch (Throwable e) {
			log.Log2.error(e);
		}

		return (out.isSet());
	}

	public boolean applyXmpDensity(ImageEdit out) {
		// Reads tiff:ResolutionUnit as an integer, then XResolution, falling back to YResolution
		// when X is absent or unparsable. Returns false when the unit is missing or invalid.
		XMPMeta xmpInfo = this.xmpMeta;

		if (xmpInfo == null) {
			return false;
		}

		int unit;

		float density;

		try {
			XMPProperty prop = xmpInfo.getProperty(
				"http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");

			if (prop == null) {
				return false;
			}

			try {
				unit = Integer.parseInt(prop.getValue());
			} catch (Exception e) {
				log.Log2.error(e);

				return false;
			}

			prop = xmpInfo.getProperty(
				"http://ns.adobe.com/tiff/1.0/", "XResolution");

			density = -1.0f;

			if (prop != null) {
				try {
					// A parse failure leaves density at -1, which sends the code to YResolution
					// below.
					density = Float.parseFloat(prop.getValue());
				} catch (Exception e) {
					// Fall back to YResolution
				}
			}

			if (density < 0.0f) {
				prop = xmpInfo.getProperty(
					"http://ns.adobe.com/tiff/1.0/", "YResolution");

				if (prop == null) {
					return false;
				}

				try {
					density = Float.parseFloat(prop.getValue());
				} catch (Exception e) {
					return false;
				}
			}
		} catch (Exception e) {
			log.Log2.error(e);

			return false;
		}

		// The negated comparison also rejects NaN. For example, unit "2" with XResolution "72.4"
		// calls set(2, 72), while XResolution "0.5" returns false.
		if (!(density >= 1.0f) || (unit < 1)) {
			return false;
		}

		try {
			out.set(unit, Math.round(density));

			return out.isSet();
		} catch (Exception e) {
			log.Log2.error(e);

			return false;
		}
	}

	private RationalNumber firstRationalByRational(
		TagInfo tag) {
		// A one-value RATIONAL field comes back as a single number and a longer one as an array;
		// both give their first element. A missing field or any exception, including a null
		// tiffDirectory, gives null.
		try {
			// A RATIONAL field with one value reads as a single number, a longer one as an array.
			Object value = tiffDirectory.getFieldValue(tag);
			RationalNumber[] values = (value instanceof RationalNumber) ?
				new RationalNumber[] {(RationalNumber)value} : (RationalNumber[])value;

			if ((values != null) && (values.length > 0)) {
				return values[0];
			} else {
				return null;
			}
		} catch (Exception e) {
			log.Log2.error(e);

			return null;
		}
	}

	private RationalNumber firstRationalBySigned(
		TagInfo tag) {
		// Same lookup as firstRationalByRational; used for the shutter speed and exposure
		// compensation fields.
		try {
			// A RATIONAL field with one value reads as a single number, a longer one as an array.
			Object value = tiffDirectory.getFieldValue(tag);
			RationalNumber[] values = (value instanceof RationalNumber) ?
				new RationalNumber[] {(RationalNumber)value} : (RationalNumber[])value;

			if ((values != null) && (values.length > 0)) {
				return values[0];
			} else {
				return null;
			}
		} catch (Exception e) {
			log.Log2.error(e);

			return null;
		}
	}

	private Short firstShort(TagInfo tag) {
		// Returns the first integer of the field narrowed to short, or null when the field is
		// absent or unreadable; used for the resolution unit and ISO.
		try {
			TiffField field = tiffDirectory.findField(tag);

			int[] values = (field != null) ? field.getIntArrayValue() : null;

			if ((values != null) && (values.length > 0)) {
				return Short.valueOf((short)values[0]);
			} else {
				return null;
			}
		} catch (Exception e) {
			log.Log2.error(e);

			return null;
		}
	}

	private String readXmpValue(
		XMPMeta xmpInfo, TagTable.XmpNamespace ns, boolean withListMode) throws XMPException {
		// Returns null when the property is absent. Options decide the shape: alternative text
		// yields its x-default entry, and a bag or sequence declared as such by ns is joined with
		// newlines. Anything else yields the raw value.
		XMPProperty prop = xmpInfo.getProperty(
			ns.namespaceUri, ns.name);

		if (prop == null) {
			return null;
		}

		PropertyOptions flags = prop.getOptions();

		if (flags == null) {
			return prop.getValue();
		}

		if (flags.isArrayAltText()) {
			prop = xmpInfo.getLocalizedText(
				ns.namespaceUri, ns.name, null, "x-default");

			if (prop != null) {
				return prop.getValue();
			} else {
				return null;
			}
		} else if (flags.isArray() && (ns.isBag || ns.isSeq)) {
			int size = xmpInfo.countArrayItems(
				ns.namespaceUri, ns.name);

			StringBuilder buff = new StringBuilder();

			// XMP array indices are 1-based, so the loop runs from 1 to size inclusive.
			for (int i = 1; i <= size; i++) {
				prop = xmpInfo.getArrayItem(
					ns.namespaceUri, ns.name, i);

				if (prop == null) {
					continue;
				}

				String value = prop.getValue();

				if (value == null) {
					continue;
				}

				// Items are trimmed and blank ones skipped. With withListMode, the first remaining
				// item is returned alone; otherwise ["a", " ", "b"] becomes "a\nb".
				value = value.trim();

				if (value.length() <= 0) {
					continue;
				} else if (withListMode) {
					return value;
				} else {
					if (buff.length() > 0) {
						buff.append("\n");
					}

					buff.append(value);
				}
			}

			if (buff.length() > 0) {
				return buff.toString();
			} else {
				return null;
			}
		} else {
			return prop.getValue();
		}
	}

	public static boolean isExifFormat(LBitmapCodec.ImageFormat format) {
		// Only JPEG and PNG qualify here; isWritableFormat below also accepts WebP, matching the
		// three writer branches of saveWithOptions.
		return ((format == LBitmapCodec.ImageFormat.JPEG) || (format == LBitmapCodec.ImageFormat.PNG));
	}

	public static boolean isWritableFormat(LBitmapCodec.ImageFormat format) {
		return ((format == LBitmapCodec.ImageFormat.JPEG) || (format == LBitmapCodec.ImageFormat.PNG) ||
			(format == LBitmapCodec.ImageFormat.WEBP));
	}

	private byte[] serializeExif(TiffOutputSet exif) throws IOException, ImageWriteException {
		// A null set yields null, so the format writers receive no EXIF block. The writer uses the
		// set's own byte order.
		if (exif != null) {
			ByteArrayOutputStream stream;

			stream = new ByteArrayOutputStream();

			TiffImageWriterLossy writer = new TiffImageWriterLossy(exif.byteOrder);

			writer.write(stream, exif);

			return stream.toByteArray();
		} else {
			return null;
		}
	}

	private byte[] extractXmpBytes(XMPMeta xmpInfo) {
		// The HasExtendedXMP pointer is deleted from the given packet before serializing, because
		// the PNG and WebP writers receive a single packet only.
		if (xmpInfo == null) {
			return null;
		}

		try {
			xmpInfo.deleteProperty("http://ns.adobe.com/xmp/note/", "HasExtendedXMP");
		} catch (Exception e) {
			log.Log2.error(e);
		}

		return serializeXmp(xmpInfo, null);
	}

	private androidx.core.util.Pair buildExtendedXmp(
		XMPMeta xmpInfo, byte[][] dataOut, boolean forPng) {
		// Puts the standard packet (or null) in dataOut[0]. Returns a pair of nulls when there is
		// no packet or no HasExtendedXMP value, and null otherwise; with forPng true it always
		// takes the pair-of-nulls path.
		byte[] standardXmp;

		boolean forward;

		if (forPng) {
			standardXmp = (xmpInfo != null) ?
				serializeXmp(xmpInfo, null) : null;

			forward = false;
		} else {
			if (xmpInfo != null) {
				standardXmp = serializeXmp(xmpInfo, null);

				try {
					XMPProperty prop = xmpInfo.getProperty(
						"http://ns.adobe.com/xmp/note/", "HasExtendedXMP");

					forward = ((prop != null) && (prop.getValue() != null));
				} catch (Exception e) {
					log.Log2.error(e);

					forward = false;
				}
			} else {
				standardXmp = null;

				forward = false;
			}
		}

		dataOut[0] = standardXmp;

		if ((standardXmp == null) || !forward) {
			return androidx.core.util.Pair.create(null, null);
		} else {
			return null;
		}
	}

	private XMPMeta parseXmpBytes(byte[] bytes) {
		// Decodes the bytes as UTF-8 and trims them. A blank result gives null without calling the
		// XMP parser, and a parse failure is logged and also gives null.
		if (bytes == null) {
			return null;
		}

		String str;

		try {
			str = new String(bytes, StandardCharsets.UTF_8).trim();

			if (str.length() <= 0) {
				return null;
			}

			// A trailing newline is appended after trimming, the same shape xmpToBytes produces
			// when writing.
			str = str + "\n";
		} catch (OutOfMemoryError e) {
			log.Log2.error(e);

			return null;
		}

		try {
			return XMPMetaFactory.parseFromString(
				str, null);
		} catch (Exception e) {
			log.Log2.error(e);

			return null;
		}
	}

	public GpsCoordinate getGps() {
		return gpsInfo;
	}

	public LBitmapCodec.ImageFormat getFormat() {
		return format;
	}

	public ImageEdit getFileDensity() {
		return densityFile;
	}

	public IccProfile getIccProfile() {
		return iccProfile;
	}

	public String getIccName(Context context) {
		return iccProfile.toText(context);
	}

	public TagList getIptc(Context context) {
		return MetadataIo.extractIptc(iptcData);
	}

	public String getMake() {
		return textOrFallback(TiffTagConstants.TIFF_TAG_MAKE, "Make");
	}

	public String getModel() {
		return textOrFallback(TiffTagConstants.TIFF_TAG_MODEL, "Model");
	}

	private String textOrFallback(TagInfo output, String key) {
		// Order: the EXIF string tag, then the XMP-derived textValues, then the IPTC-derived
		// exifValues; the result is trimmed and never null. For example, with no EXIF Artist but
		// XMP "Jane " the result is "Jane".
		String value = readExifString(output);

		if (value.isEmpty()) {
			value = (String) textValues.get(key);

			if (value == null) {
				value = (String)exifValues.get(key);
			}

			value = ((value != null) ? value.trim() : "");
		}

		return value;
	}

	public String getArtist() {
		return textOrFallback(TiffTagConstants.TIFF_TAG_ARTIST, "Artist");
	}

	public String getCopyright() {
		return textOrFallback(TiffTagConstants.TIFF_TAG_COPYRIGHT, "Copyright");
	}

	public String getDescription() {
		return textOrFallback(TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION, "ImageDescription");
	}

	public String getUserComment() {
		return textOrFallback(ExifTagConstants.EXIF_TAG_USER_COMMENT, "UserComment");
	}

	public int getOrientation() {
		// An orientation from the BMFF reader wins. Otherwise the TIFF tag's value description is
		// parsed as an integer, and 1 is returned when the tag is missing or the description is
		// not numeric.
		if (cachedOrientation >= 0) {
			return cachedOrientation;
		}

		if (tiffDirectory != null) {
			try {
				TiffField info =
					tiffDirectory.findField(
					TiffTagConstants.TIFF_TAG_ORIENTATION, true);

				if (info != null) {
					return Integer.parseInt(info.getValueDescription());
				} else {
					return 1;
				}
			} catch (ImageReadException e) {
				log.Log2.error(e);

				return 1;
			} catch (NumberFormatException e) {
				log.Log2.error(e);

				return 1;
			}
		} else {
			return 1;
		}
	}

	public long getCaptureTime(boolean fix) {
		return parseCaptureDate(fix, null);
	}

	public DateSource getCaptureDateSource(boolean fix) {
		// Returns null when no capture date parses, so any object returned has its timestamp,
		// offset and source filled.
		DateSource data = new DateSource();

		long time = parseCaptureDate(fix, data);

		return ((time <= 0L) ? null : data);
	}

	public String getOverride(String key) {
		return ((overrides != null) ?
			(String)overrides.get(key) : null);
	}

	public ArrayList getTagLists(Context context) {
		// Builds one TagList per run of properties sharing the prefix before ':'. A group is split
		// into two lists when another group's properties come between its properties. Paths with
		// no prefix are skipped.
		ArrayList tables = new ArrayList<>();

		XMPMeta xmpInfo = this.xmpMeta;

		if (xmpInfo == null) {
			return tables;
		}

		try {
			Iterator iter = xmpInfo.iterator(null, null, null);

			TagList tbl = null;

			while (iter.hasNext()) {
				XMPPropertyInfo prop =
					(XMPPropertyInfo)iter.next();

				String key = prop.getPath();
				String value = prop.getValue();

				if (key == null) {
					continue;
				}

				int cut = key.indexOf(':');

				if (cut <= 0) {
					continue;
				}

				String group = key.substring(0, cut);

				if ((tbl == null) || !tbl.name.equals(group)) {
					tbl = new TagList(group);

					tables.add(tbl);
				}

				/*
				 * Limit size
				 */
				if (value == null) {
					continue;
				} else if (value.length() > 4096) {
					value = value.substring(0, 4096) + "... (" + value.length() + ")";
				}

				tbl.add(key.substring(cut + 1), value);
			}
		} catch (Exception e) {
			log.Log2.error(e);
		}

		return tables;
	}

	public boolean hasMetadata() {
		// True when EXIF directories exist or either value map received entries from XMP or IPTC
		// during load.
		return ((tiffDirectory != null) || !exifValues.isEmpty() ||
			!textValues.isEmpty());
	}

	public boolean hasIcc() {
		return (iccProfile.getIccProfile() != null);
	}

	public boolean hasIptc() {
		return (iptcData != null);
	}

	public boolean hasAnyData() {
		return (hasMetadata() || hasIcc() || hasXmp() || hasIptc());
	}

	public boolean hasXmp() {
		return (xmpMeta != null);
	}

	public boolean isGpsRedacted() {
		return tagTable.hasRedactedGps(tiffDirectory);
	}

	public void reset() {
		// Clears every loaded and output-side field so the instance can take a new image; load
		// calls it first.
		format = LBitmapCodec.ImageFormat.UNKNOWN;

		tiffDirectory = null;
		exifValues.clear();
		textValues.clear();
		densityExif.reset();
		densityFile.reset();
		densityXmp.reset();
		iccProfile.clear();
		cachedOrientation = -1;
		xmpMeta = null;
		iptcData = null;
		gpsInfo = null;

		tagTable.reset();
		imageWidth = -1;
		imageHeight = -1;
		orientation = -1;
		colorSpace = -1;
		resolution.reset();

		overrides = null;
	}

	public void load(Context context, Uri uri) {
		// Any failure is only logged, so after an error the instance holds whatever loadMetadata
		// had filled, or nothing. The stream is always closed.
		reset();

		BufferedInputStream stream = null;

		try {
			stream = new BufferedInputStream(
				StreamOpener.openInputStream(context, uri), 1024);

			loadMetadata(context, uri, stream);
		} catch (Exception | OutOfMemoryError e) {
			log.Log2.error(e);
		} finally {
			if (stream != null) {
				StreamUtil.closeQuietly(stream);
			}
		}
	}

	private XMPMeta buildXmpFromTags(
		TagTable tagTable, boolean fillMissing,
			TimeTokens options) {
		// Works on a clone, so the loaded packet stays unchanged. Only single-mode tag entries are
		// written, each through delete-then-set. A failure on any entry returns null for the whole
		// packet.
		XMPMeta xmpInfo = this.xmpMeta;

		if (xmpInfo == null) {
			return null;
		}

		try {
			xmpInfo = (XMPMeta)xmpInfo.clone();
		} catch (Exception e) {
			return null;
		}

		for (TagTable.TagEntry output : (List<TagTable.TagEntry>) tagTable.getEntries()) {
			/*
			 * Simple tags only
			 */
			if (!output.isSingleMode()) {
				continue;
			}

			// DateTime is rewritten only when fillMissing is true, which the caller passes for
			// mode 5.
			if (!fillMissing && ("DateTime".equals(output.getName()))) {
				continue;
			}

			String value = output.getExpandedValue(options);

			TagTable.XmpNamespace prop =
				output.getXmpProperty();

			if (prop != null) {
				try {
					xmpInfo.deleteProperty(
						prop.namespaceUri, prop.name);

					// An empty expanded value leaves the property deleted rather than written
					// empty.
					if (value.length() > 0) {
						xmpInfo.setProperty(
							prop.namespaceUri, prop.name, value);
					}
				} catch (Exception e) {
					log.Log2.error(e);

					return null;
				}
			}

			writeDateFields(
				xmpInfo, output, value);
		}

		try {
			xmpInfo.deleteProperty(
				"http://ns.adobe.com/exif/1.0/", "ExifVersion");

			String verText = tagTable.getVersionString(
				options);

			if (verText != null) {
				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "ExifVersion", verText);
			}
		} catch (Exception e) {
			log.Log2.error(e);
		}

		// MetadataDate is refreshed to the current time only when the packet already had one.
		String date = PdfDates.now();

		setXmpIfPresent(
			xmpInfo, "http://ns.adobe.com/xap/1.0/", "MetadataDate", date);

		return xmpInfo;
	}

	public static int writeXmpTag(
		XMPMeta xmpInfo, TagTable.TagEntry output,
			TimeTokens options) {
		TagTable.XmpNamespace prop;

		prop = output.getXmpProperty();

		if (prop == null) {
			return 0;
		}

		try {
			String value = output.getExpandedValue(options);

			xmpInfo.deleteProperty(
				prop.namespaceUri, prop.name);

			if (value.length() > 0) {
				// Alternative text is written by declaring an empty alt array and then adding the
				// x-default entry.
				if (prop.isAltText) {
					PropertyOptions flags;

					flags = new PropertyOptions();

					flags.setArrayAltText(true);

					xmpInfo.setProperty(
						prop.namespaceUri, prop.name, (Object)null,
						flags);

					xmpInfo.setLocalizedText(
						prop.namespaceUri, prop.name, null,
						"x-default", value);
				} else if (prop.isBag || prop.isSeq) {
					String[] lines;

					// Artist is stored as one item; Keywords split on commas, semicolons and
					// newlines; other lists split on newlines only.
					if ("Artist".equals(output.getName())) {
						lines = new String[1];

						lines[0] = value;
					} else if ("Keywords".equals(output.getName())) {
						lines = value.split("[,;\n]");
					} else {
						lines = value.split("\n");
					}

					int used = 0;

					// Trimmed non-blank parts are compacted to the front of the array. For
					// example, "a; b,,c" for Keywords splits to "a", " b", "", "c" and leaves used
					// = 3 with a, b, c.
					for (int i = 0;i < lines.length;i++) {
						String line = lines[i].trim();

						if (line.length() > 0) {
							lines[used++] = line;
						}
					}

					if (used > 0) {
						PropertyOptions flags;

						flags = new PropertyOptions();

						flags.setArray(true);

						if (prop.isSeq) {
							flags.setArrayOrdered(true);
						}

						xmpInfo.setProperty(
							prop.namespaceUri, prop.name,
							(Object)null, flags);

						// ++i is evaluated before lines[i - 1], so item 1 receives lines[0],
						// matching the 1-based XMP array index.
						for (int i = 0;i < used;) {
							xmpInfo.insertArrayItem(
								prop.namespaceUri, prop.name,
								++i, lines[i - 1]);
						}
					}
				} else {
					xmpInfo.setProperty(
						prop.namespaceUri, prop.name, value);
				}
			}

			writeDateFields(xmpInfo, output, value);

			return 1;
		} catch (Exception e) {
			log.Log2.error(e);

			return -1;
		}
	}

	private static boolean writeDateFields(
		XMPMeta xmpInfo, TagTable.TagEntry output, String value) {
		// Mirrors DateTimeOriginal into photoshop:DateCreated and DateTimeDigitized into
		// xmp:CreateDate, each only when that property already exists. Returns true if either was
		// touched.
		boolean flag;

		flag = false;

		if ("DateTimeOriginal".equals(output.getName())) {
			flag |= setXmpIfPresent(
				xmpInfo, "http://ns.adobe.com/photoshop/1.0/", "DateCreated", value);
		}

		if ("DateTimeDigitized".equals(output.getName())) {
			flag |= setXmpIfPresent(
				xmpInfo, "http://ns.adobe.com/xap/1.0/", "CreateDate", value);
		}

		return flag;
	}

	private static boolean setXmpIfPresent(
		XMPMeta xmpInfo, String ns, String name, String value) {
		try {
			if (xmpInfo.doesPropertyExist(ns, name)) {
				xmpInfo.deleteProperty(ns, name);

				if (value != null) {
					if (value.length() > 0) {
						xmpInfo.setProperty(ns, name, value);
					}
				}

				return true;
			}
		} catch (Exception e) {
			log.Log2.error(e);
		}

		return false;
	}

	private String readExifString(TagInfo tag) {
		// Searches the TIFF directories for the tag and returns its trimmed string, or "" when
		// there is no directory, no field or a read error.
		String text = null;

		/*
		 * Read string value
		 */
		if (tiffDirectory != null) {
			try {
				TiffField field = tiffDirectory.findField(tag, true);

				if (field != null) {
					text = field.getStringValue();
				}
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		return (text != null) ? text.trim() : "";
	}

	public static byte[] xmpToBytes(
		XMPMeta xmpInfo, SerializeOptions options) {
		String text;

		try {
			text = XMPMetaFactory.serializeToString(xmpInfo, options);
		} catch (Exception e) {
			log.Log2.error(e);

			text = null;
		}

		if (text == null) {
			return null;
		}

		text = text.trim();

		if (text.length() <= 0) {
			return null;
		}

		return (text + "\n").getBytes(
			StandardCharsets.UTF_8);
	}

	private void collectExifTags(
		List dirs, ArrayList tags, ArrayList gpsTags) {
		// Root-directory tags go to tags. EXIF IFD tags go to gpsTags, which the caller removes
		// from the EXIF directory. Tags of unknown directory go to both lists.
		for (TagInfo info : (List<TagInfo>) dirs) {
			TiffDirectoryType fmt = info.directoryType;

			if (fmt == TiffDirectoryType.TIFF_DIRECTORY_ROOT) {
				tags.add(info.tag);
			} else if (fmt == TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD) {
				gpsTags.add(info.tag);
			} else if (fmt == TiffDirectoryType.EXIF_DIRECTORY_UNKNOWN) {
				tags.add(info.tag);

				gpsTags.add(info.tag);
			}
		}
	}

	private static void removeFields(TiffOutputDirectory dir, List tags) {
		// Removes each listed tag number from the directory; tags that are not present are simply
		// passed through.
		for (Integer tag : (List<Integer>) tags) {
			dir.removeField(tag);
		}
	}

	/*
	 * Modes: 0 create, 1 preserve, 2 modify, 3 remove, 4 and 5 edit tags
	 */
	private TiffOutputSet buildExifForSave(
		int mode, boolean panorama, boolean force,
			TimeTokens options) {
		// Returns null when the mode writes no EXIF. Modes 0 and 2 require the panorama flag,
		// which the caller derives from option bit 1. Modes 1, 4 and 5 start from the loaded
		// directories, except that 4 and 5 start from an empty set when none were loaded. Mode 3
		// and any other value return null.
		TiffOutputSet source;

		if (mode == 0) {
			if (!panorama) {
				return null;
			}

			source = new TiffOutputSet();
		} else if (mode == 1) {
			if (tiffDirectory != null) {
				try {
					source = tiffDirectory.getOutputSet();
				} catch (ImageWriteException e) {
					log.Log2.error(e);

					return null;
				}
			} else {
				return null;
			}
		} else if (mode == 2) {
			if (!panorama) {
				return null;
			}

			if (tiffDirectory != null) {
				if (!force) {
					try {
						source = tiffDirectory.getOutputSet();
					} catch (ImageWriteException e) {
						log.Log2.error(e);

						return null;
					}
				} else {
					// With force, modify starts from an empty set and continues as mode 0, so GPS
					// and every tag come from tagTable. The same happens when there are no TIFF
					// directories but values were loaded from XMP or IPTC.
					source = new TiffOutputSet();

					mode = 0;
				}
			} else if (exifValues.isEmpty() && textValues.isEmpty()) {
				return null;
			} else {
				source = new TiffOutputSet();

				mode = 0;
			}
		} else if ((mode == 4) ||
			(mode == 5)) {
			if (tiffDirectory != null) {
				try {
					source = tiffDirectory.getOutputSet();
				} catch (ImageWriteException e) {
					log.Log2.error(e);

					return null;
				}
			} else {
				source = new TiffOutputSet();
			}
		} else {
			return null;
		}

		if (source == null) {
			return null;
		}

		/*
		 * Create output structures
		 */
		TiffOutputSet metadata = new TiffOutputSet(
			source.byteOrder);

		// The source directories are moved into a new set with the same byte order.
		// setJpegImageData(null) drops embedded thumbnail data from each reused directory.
		TiffOutputDirectory outDir0 = source.getRootDirectory();

		TiffOutputDirectory outDir1 = source.getExifDirectory();

		TiffOutputDirectory outDir2 = source.getGPSDirectory();

		TiffOutputDirectory outDir3 = source.getInteroperabilityDirectory();

		try {
			if (outDir0 == null) {
				outDir0 = metadata.getOrCreateRootDirectory();
			} else {
				outDir0.setJpegImageData(null);

				metadata.addDirectory(outDir0);
			}
		} catch (ImageWriteException e) {
			log.Log2.error(e);
		}

		// Without a root and an EXIF directory nothing useful can be written, so the whole build
		// returns null.
		if (outDir0 == null) {
			return null;
		}

		try {
			if (outDir1 == null) {
				outDir1 = metadata.getOrCreateExifDirectory();
			} else {
				outDir1.setJpegImageData(null);

				metadata.addDirectory(outDir1);
			}
		} catch (ImageWriteException e) {
			log.Log2.error(e);
		}

		if (outDir1 == null) {
			return null;
		}

		// Modes 0 and 2 write GPS from tagTable; the other modes carry the original GPS directory
		// over unchanged when one exists.
		if ((mode == 0) || (mode == 2)) {
			tagTable.writeGps(metadata);
		} else if (outDir2 != null) {
			try {
				metadata.addDirectory(outDir2);
			} catch (ImageWriteException e) {
				log.Log2.error(e);
			}
		}

		if (outDir3 != null) {
			try {
				outDir3.setJpegImageData(null);

				metadata.addDirectory(outDir3);
			} catch (ImageWriteException e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Remove GPS fields
		 */
		if (mode == 2) {
			TagInfo[] tags = {
				GpsTagConstants.GPS_TAG_GPS_LATITUDE, GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, GpsTagConstants.GPS_TAG_GPS_LONGITUDE, GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, GpsTagConstants.GPS_TAG_GPS_ALTITUDE, GpsTagConstants.GPS_TAG_GPS_VERSION_ID, GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, };

			for (int i = 0; i < tags.length; i++) {
				TagInfo tag = tags[i];

				try {
					outDir0.removeField(tag);
				} catch (Exception e) {
					log.Log2.error(e);
				}
			}
		}

		/*
		 * Remove embedded metadata fields
		 */
		try {
			// Embedded XMP, IPTC and ICC tags are dropped from the root directory, because
			// saveWithOptions hands those blocks to the format writers separately.
			outDir0.removeField(TiffTagConstants.TIFF_TAG_XMP);
		} catch (Exception e) {
			log.Log2.error(e);
		}

		try {
			outDir0.removeField(ExifTagConstants.EXIF_TAG_IPTC_NAA);
		} catch (Exception e) {
			log.Log2.error(e);
		}

		try {
			outDir0.removeField(TiffEpTagConstants.EXIF_TAG_INTER_COLOR_PROFILE);
		} catch (Exception e) {
			log.Log2.error(e);
		}

		/*
		 * Edit PixelRes fields
		 */
		if ((mode != 4) && (mode != 5)) {
			/*
			 * Edit ImageWidth, ImageHeight
			 */
			if (imageWidth > 0) {
				// A positive width is written to the root tag and to the EXIF image-width tag;
				// height below follows the same pattern.
				try {
					TagInfoShortOrLong tag = TiffTagConstants.TIFF_TAG_IMAGE_WIDTH;

					outDir0.removeField(tag);
					outDir0.add(tag, imageWidth);

					TagInfoShort tag2 = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;

					outDir1.removeField(tag2);
					outDir1.add(tag2, (short)imageWidth);
				} catch (ImageWriteException e) {
					log.Log2.error(e);
				}
			}

			if (imageHeight > 0) {
				try {
					TagInfoShortOrLong tag = TiffTagConstants.TIFF_TAG_IMAGE_LENGTH;

					outDir0.removeField(tag);
					outDir0.add(tag, imageHeight);

					TagInfoShort tag2 = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;

					outDir1.removeField(tag2);
					outDir1.add(tag2, (short)imageHeight);
				} catch (ImageWriteException e) {
					log.Log2.error(e);
				}
			}

			/*
			 * Edit Orientation
			 */
			if (orientation > 0) {
				try {
					TagInfoShort tag = TiffTagConstants.TIFF_TAG_ORIENTATION;

					outDir0.removeField(tag);

					// Orientation 1 is written by removing the tag, and any other positive value
					// replaces it. For example, 6 yields a tag of 6.
					if (orientation != 1) {
						outDir0.add(tag, (short)orientation);
					}
				} catch (ImageWriteException e) {
					log.Log2.error(e);
				}
			}

			/*
			 * Edit ColorSpace
			 */
			if (colorSpace >= 0) {
				try {
					TagInfoShort tag2 = DcfTagConstants.EXIF_TAG_COLOR_SPACE;

					outDir1.removeField(tag2);

					// Colour space 0 only removes the existing field; a positive value replaces
					// it.
					if (colorSpace > 0) {
						outDir1.add(tag2, (short)colorSpace);
					}
				} catch (ImageWriteException e) {
					log.Log2.error(e);
				}
			}

			/*
			 * Edit XResolution
			 */
			try {
				TagInfoRational tag = TiffTagConstants.TIFF_TAG_XRESOLUTION;

				// All three resolution tags are removed first and re-added only when a resolution
				// is set. For example, value 300 with unit 2 yields X = Y = 300/1 and unit 2.
				outDir0.removeField(tag);

				tag = TiffTagConstants.TIFF_TAG_YRESOLUTION;

				outDir0.removeField(tag);

				TagInfoShort tag2 = TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT;

				outDir0.removeField(tag2);

				if (resolution.isSet()) {
					RationalNumber[] arr1, arr2;

					arr1 = new RationalNumber[1];

					arr2 = new RationalNumber[1];

					arr1[0] = arr2[0] = new RationalNumber(
						resolution.getValue(), 1);

					tag = TiffTagConstants.TIFF_TAG_XRESOLUTION;

					outDir0.add(tag, arr2[0]);

					tag = TiffTagConstants.TIFF_TAG_YRESOLUTION;

					outDir0.add(tag, arr1[0]);

					tag2 = TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT;

					outDir0.add(tag2, (short)resolution.getUnit());
				}
			} catch (ImageWriteException e) {
				log.Log2.error(e);
			}

			/*
			 * Remove unneeded tags
			 */
			try {
				ArrayList exifTags = new ArrayList<>();
				ArrayList gpsTags = new ArrayList<>();

				exifTags.add(TiffTagConstants.TIFF_TAG_BITS_PER_SAMPLE.tag);

				exifTags.add(TiffTagConstants.TIFF_TAG_COMPRESSION.tag);

				exifTags.add(TiffTagConstants.TIFF_TAG_SAMPLES_PER_PIXEL.tag);

				exifTags.add(TiffTagConstants.TIFF_TAG_PLANAR_CONFIGURATION.tag);

				exifTags.add(TiffTagConstants.TIFF_TAG_YCBCR_SUB_SAMPLING.tag);

				// JPEG output only loses the five image-structure tags. Other formats also lose
				// the maker note, Photoshop settings and all DNG and TIFF-EP tags, after which
				// both directories are re-sorted.
				if (format == LBitmapCodec.ImageFormat.JPEG) {
					removeFields(outDir0, exifTags);

					removeFields(outDir1, gpsTags);
				} else {
					gpsTags.add(ExifTagConstants.EXIF_TAG_MAKER_NOTE.tag);

					exifTags.add(ExifTagConstants.EXIF_TAG_PHOTOSHOP_SETTINGS.tag);

					collectExifTags(DngTagConstants.ALL_DNG_TAGS, exifTags, gpsTags);

					collectExifTags(TiffEpTagConstants.ALL_TIFF_EP_TAGS, exifTags, gpsTags);

					removeFields(outDir0, exifTags);

					removeFields(outDir1, gpsTags);

					outDir0.sortFields();

					outDir1.sortFields();
				}
			} catch (Exception e) {
				log.Log2.error(e);
			}

			if ((mode == 0) || (mode == 2)) {
				// Modes 0 and 2 write every tag from tagTable. Modes 4 and 5 write only changed
				// tags through writeChanged, with its flag true in mode 5.
				tagTable.writeAll(outDir0, outDir1, options);
			}
		} else {
			tagTable.writeChanged(
				outDir0, outDir1,
				(mode == 5),
				options);
		}

		return metadata;
	}

	public int save(
		Context context, Uri uri, String tempFile, String outFile,
			int mode, long options, IccProfile iccOverride,
				TimeTokens tagOptions, boolean force) {
		// Same as saveWithOptions with savePanorama false.
		return saveWithOptions(
			context, uri, tempFile, outFile, mode, options, iccOverride,
			tagOptions, force, false);
	}

	public int saveWithOptions(
		Context context, Uri uri, String tempFile, String outFile,
			int mode, long options, IccProfile iccOverride,
				TimeTokens tagOptions, boolean force,
					boolean savePanorama) {
		// Returns 0 when nothing needs writing, 1 after writing outFile and -1 on any failure.
		// EXIF comes from buildExifForSave; XMP and IPTC depend on the mode. The source is read
		// from uri, or from tempFile when uri is null.
		TiffOutputSet exifMeta;
		byte[] iptcMeta;
		XMPMeta xmpInfo;

		exifMeta = null;

		xmpInfo = null;

		iptcMeta = null;

		log.Log2.debug(
			this, "saveExif: mode=" +
				((mode == 0) ? "create" : (mode == 1) ? "preserve" : (mode == 2) ? "modify" :
					(mode == 3) ? "remove" : "unknown") + ",options=" +
					Long.toBinaryString(options) + ",forceWrite=" + force);

		/*
		 * Update EXIF metadata
		 */
		boolean hasExifUpdate = ((options & 1L) != 0L);

		// Bit 1 enables EXIF building for create and modify, and a clear bit 2 sets the force flag
		// passed to buildExifForSave.
		exifMeta = buildExifForSave(
			mode, hasExifUpdate, ((options & 2L) == 0L), tagOptions);

		/*
		 * Build XMP and IPTC packets
		 */
		if (mode == 1) {
			/*
			 * Preserve existing metadata
			 */
			xmpInfo = buildXmpForPreserve(options);

			// Preserve re-serializes the loaded IPTC unchanged; XMP keeps its content but gets
			// updated size, orientation, colour space and density.
			iptcMeta = MetadataIo.serializeIptc(
				iptcData);
		} else if (mode == 0) {
			/*
			 * Create metadata from tags
			 */
			xmpInfo = buildXmpForSave(tagTable, options, tagOptions);

			// Bit 0x2000 enables an IPTC block built from tagTable; bit 0x4000 additionally merges
			// it with the loaded IPTC data.
			if ((options & 0x2000L) != 0L) {
				iptcMeta = MetadataIo.mergeMetadata(
					tagTable,
					(options & 0x4000L) != 0L ? iptcData : null, tagOptions);
			}
		} else if (mode == 2) {
			/*
			 * Modify metadata from tags
			 */
			xmpInfo = (hasMetadata()) ? buildXmpForSave(tagTable, options, tagOptions) : buildXmpForPanorama(
				options);

			// When modify finds no loaded metadata, only panorama XMP is kept, no IPTC is written
			// and savePanorama is set, which buildExtendedXmp receives.
			if (hasMetadata()) {
				if ((options & 0x2000L) != 0L) {
					iptcMeta = MetadataIo.mergeMetadata(
						tagTable,
						(options & 0x4000L) != 0L ? iptcData : null, tagOptions);
				}
			} else {
				savePanorama = true;
			}
		} else if ((mode == 4) || (mode == 5)) {
			/*
			 * Update edited tags only
			 */
			xmpInfo = buildXmpFromTags(
				tagTable,
				(mode == 5), tagOptions);

			iptcMeta = MetadataIo.serializeUpdated(
				tagTable, iptcData, tagOptions);
		} else {
			// Remove (mode 3) and any unrecognised mode keep at most the panorama XMP.
			xmpInfo = buildXmpForPanorama(options);

			savePanorama = true;
		}

		/*
		 * Skip metadata update (no EXIF or XMP content or density)
		 */
		boolean updateOptions;

		// The three skip tests differ. JPEG is skipped only when IPTC is also absent; PNG ignores
		// IPTC; WebP ignores IPTC and resolution. For example, with only a resolution set, JPEG
		// and PNG are rewritten but WebP returns 0.
		if (!force && (exifMeta == null) && (iccOverride == null) && (xmpInfo == null) && (iptcMeta ==
			null) && !resolution.isSet()) {
			updateOptions = true;
		} else {
			updateOptions = false;
		}

		boolean updatePng;

		if (!force && (exifMeta == null) && (iccOverride == null) && (xmpInfo == null) && !resolution.isSet()) {
			updatePng = true;
		} else {
			updatePng = false;
		}

		boolean updateWebp;

		if (!force && (exifMeta == null) && (iccOverride == null) && (xmpInfo == null)) {
			updateWebp = true;
		} else {
			updateWebp = false;
		}

		/*
		 * Exit if not required
		 */
		if (updateOptions) {
			log.Log2.debug(
				this, "saveExif: no metadata update");

			return 0;
		}

		/*
		 * Update image
		 */
		InputStream in1 = null;
		FileOutputStream out = null;
		BufferedInputStream in2 = null;

		try {
			/*
			 * Open input stream to original
			 */
			if (uri != null) {
				in1 = StreamOpener.openInputStream(context, uri);
			} else {
				in1 = StreamOpener.openFile(tempFile);
			}

			in2 = new BufferedInputStream(in1, 1024);

			/*
			 * Open output stream to target
			 */
			LBitmapCodec.ImageFormat format;

			// The format is detected again from the source rather than taken from the loaded
			// state, so the writer always matches the actual bytes.
			format = LBitmapCodec.detectFormat(in2);

			if (format == LBitmapCodec.ImageFormat.JPEG) {
				log.Log2.debug(
					this, "saveExif: updating metadata");

				out = new FileOutputStream(outFile);

				byte[][] appData = {null};

				// The standard XMP packet comes back in appData[0] and goes to the JPEG writer
				// together with the returned pair.
				androidx.core.util.Pair extData = buildExtendedXmp(xmpInfo, appData, savePanorama);

				ByteCompressor worker = new ByteCompressor();

				byte[] marker = serializeExif(exifMeta);

				worker.write(in2, out, marker, appData[0], extData, iptcMeta, iccOverride, resolution);
			} else if (format == LBitmapCodec.ImageFormat.PNG) {
				if (updatePng) {
					return 0;
				}

				log.Log2.debug(
					this, "saveExif: updating metadata");

				out = new FileOutputStream(outFile);

				PngMetadata worker = new PngMetadata();

				byte[] exifBlock = serializeExif(exifMeta);

				byte[] xmpBlock = extractXmpBytes(xmpInfo);

				worker.rewritePng(
					in2, out, exifBlock, xmpBlock, iccOverride, resolution);
			} else if (format == LBitmapCodec.ImageFormat.WEBP) {
				if (updateWebp) {
					return 0;
				}

				log.Log2.debug(
					this, "saveExif: updating metadata");

				out = new FileOutputStream(outFile);

				WebpMetadataWriter worker = new WebpMetadataWriter();

				byte[] exifBlock = serializeExif(exifMeta);

				byte[] xmpBlock = extractXmpBytes(xmpInfo);

				worker.writeWithMetadata(in2, out, exifBlock, xmpBlock, iccOverride);
			} else {
				// Any other format ends here and, through the catch below, returns -1.
				throw new IOException("Non-writable format");
			}

			// Closing inside the try routes a write failure at close into the catch and a -1
			// result; the finally block then closes again quietly.
			out.close();
		} catch (Exception | OutOfMemoryError e) {
			log.Log2.error(e);

			return -1;
		} finally {
			if (in1 != null) {
				StreamUtil.closeQuietly(in1);
			}

			if (out != null) {
				StreamUtil.closeQuietly(out);
			}
		}

		return 1;
	}

	public static int parseWriteMode(
		String str, boolean savePicture) {
		// "create" maps to 0 only when savePicture is true; otherwise it falls through to 3, as
		// any unrecognised string does. "preserve" gives 1 and "modify" gives 2.
		if (savePicture && str.equals("create")) {
			return 0;
		} else if (str.equals("preserve")) {
			return 1;
		} else if (str.equals("modify")) {
			return 2;
		} else if (str.equals("remove")) {
			return 3;
		} else {
			return 3;
		}
	}

	public static String formatWriteMode(
		int mode, boolean savePicture) {
		// Mode 0 without savePicture, and modes 1, 4 and 5, all format as "preserve"; 2 gives
		// "modify" and 3 gives "remove".
		if (savePicture && (mode == 0)) {
			return "create";
		} else if (mode == 2) {
			return "modify";
		} else if (mode == 3) {
			return "remove";
		} else {
			return "preserve";
		}
	}

	public static String supportedWriteFormats() {
		// Lists the display names of the three formats that saveWithOptions can rewrite, joined
		// with commas.
		String text = "";

		text += LBitmapCodec.displayName(LBitmapCodec.ImageFormat.JPEG);

		text += ",";

		text += LBitmapCodec.displayName(LBitmapCodec.ImageFormat.PNG);

		text += ",";

		text += LBitmapCodec.displayName(LBitmapCodec.ImageFormat.WEBP);

		return text;
	}

	private byte[] serializeXmp(
		XMPMeta xmpInfo, SerializeOptions options) {
		/*
		 * Remove thumbnails
		 */
		for (String[] entry : THUMBNAIL_PROPS) {
			// Deletes the thumbnail properties from the given packet itself before serializing, so
			// callers pass packets they own, such as the clones made by the XMP builders.
			try {
				xmpInfo.deleteProperty(entry[0], entry[1]);
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Serialize
		 */
		return xmpToBytes(xmpInfo, options);
	}

	private XMPMeta buildXmpForSave(
		TagTable tagTable, long options, TimeTokens tagOptions) {
		// Builds the XMP for create and modify from a clone of the loaded packet, or from a new
		// packet when none was loaded. Namespaces not kept by option bits are stripped, tags are
		// written from tagTable, and GPS, size, orientation, colour space, density, ExifVersion
		// and MetadataDate are refreshed. Returns null on any structural failure.
		XMPMeta xmpInfo = this.xmpMeta;

		/*
		 * Without the XMP option only panorama data is kept
		 */
		if ((options & 4L) == 0L) {
			// Without option bit 4, only panorama XMP can survive.
			return buildXmpForPanorama(options);
		} else if (xmpInfo == null) {
			try {
				xmpInfo = XMPMetaFactory.create();
			} catch (Exception e) {
				return null;
			}
		} else {
			try {
				xmpInfo = (XMPMeta)xmpInfo.clone();
			} catch (Exception e) {
				return null;
			}
		}

		/*
		 * Namespaces to remove
		 */
		HashMap keys = new HashMap<>();

		// Known namespaces
		keys.put("http://purl.org/dc/elements/1.1/", Boolean.TRUE);
		// Namespaces mapped to TRUE are known ones. Every namespace still in this map at the end
		// has all of its properties deleted.
		keys.put("http://ns.adobe.com/xap/1.0/", Boolean.TRUE);
		keys.put("http://ns.adobe.com/xap/1.0/rights/", Boolean.TRUE);
		keys.put("http://ns.adobe.com/xap/1.0/mm/", Boolean.TRUE);
		keys.put("http://ns.adobe.com/exif/1.0/", Boolean.TRUE);
		keys.put("http://cipa.jp/exif/1.0/", Boolean.TRUE);
		keys.put("http://ns.adobe.com/exif/1.0/aux/", Boolean.TRUE);
		keys.put("http://ns.adobe.com/tiff/1.0/", Boolean.TRUE);
		keys.put("http://ns.adobe.com/photoshop/1.0/", Boolean.TRUE);
		keys.put("http://ns.adobe.com/camera-raw-settings/1.0/", Boolean.TRUE);
		keys.put("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/", Boolean.TRUE);
		keys.put("http://iptc.org/std/Iptc4xmpExt/2008-02-29/", Boolean.TRUE);
		keys.put("http://ns.google.com/photos/1.0/panorama/", Boolean.TRUE);

		try {
			Iterator iter = xmpInfo.iterator(null, null, null);

			while (iter.hasNext()) {
				String key =
					((XMPPropertyInfo)iter.next()).getNamespace();

				// Namespaces found in the packet but not known are added as FALSE, so they are
				// deleted by default too.
				if ((key != null) && !keys.containsKey(key)) {
					keys.put(key, Boolean.FALSE);
				}
			}
		} catch (Exception e) {
			log.Log2.error(e);

			return null;
		}

		/*
		 * Option bits select namespaces to keep
		 */
		if ((options & 0x8L) != 0L) {
			// Each option bit keeps a namespace group by taking it out of the removal map. For
			// example, 0x80 keeps the EXIF, CIPA EXIF, aux and TIFF namespaces.
			keys.remove("http://purl.org/dc/elements/1.1/");
		}

		if ((options & 0x10L) != 0L) {
			keys.remove("http://ns.adobe.com/xap/1.0/");
		}

		if ((options & 0x20L) != 0L) {
			keys.remove("http://ns.adobe.com/xap/1.0/rights/");
		}

		if ((options & 0x40L) != 0L) {
			keys.remove("http://ns.adobe.com/xap/1.0/mm/");
		}

		if ((options & 0x80L) != 0L) {
			keys.remove("http://ns.adobe.com/exif/1.0/");

			keys.remove("http://cipa.jp/exif/1.0/");

			keys.remove("http://ns.adobe.com/exif/1.0/aux/");

			keys.remove("http://ns.adobe.com/tiff/1.0/");
		}

		if ((options & 0x100L) != 0L) {
			keys.remove("http://ns.adobe.com/photoshop/1.0/");
		}

		if ((options & 0x200L) != 0L) {
			keys.remove("http://ns.adobe.com/camera-raw-settings/1.0/");
		}

		if ((options & 0x400L) != 0L) {
			keys.remove("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/");

			keys.remove("http://iptc.org/std/Iptc4xmpExt/2008-02-29/");
		}

		if ((options & 0x1000L) != 0L) {
			keys.remove("http://ns.google.com/photos/1.0/panorama/");
		}

		if ((options & 0x800L) != 0L) {
			// Bit 0x800 removes every FALSE entry, so namespaces that are not known are kept.
			Iterator iter = keys.keySet().iterator();

			while (iter.hasNext()) {
				if (!((Boolean)keys.get((String)iter.next()))) {
					iter.remove();
				}
			}
		}

		for (String name : (Set<String>) keys.keySet()) {
			ArrayList jobs = new ArrayList<>();

			try {
				// Paths are collected before any deletion so that the iterator is not walked while
				// the tree is changing.
				Iterator iter = xmpInfo.iterator(name, null, null);

				while (iter.hasNext()) {
					String path = ((XMPPropertyInfo)iter.next()).getPath();

					if (path != null) {
						jobs.add(path);
					}
				}

				for (String path : (ArrayList<String>)jobs) {
					xmpInfo.deleteProperty(name, path);
				}

				jobs.clear();
			} catch (Exception e) {
				log.Log2.error(e);

				return null;
			}
		}

		/*
		 * Remove NativeDigest tag
		 */
		removeNativeDigest(xmpInfo);

		/*
		 * Write XMP metadata
		 */
		for (TagTable.TagEntry entry : (List<TagTable.TagEntry>) tagTable.getEntries()) {
			// A single failed tag aborts the whole packet, and the caller then writes no XMP.
			if (writeXmpTag(xmpInfo, entry, tagOptions) < 0) {
				return null;
			}
		}

		/*
		 * Remove existing GPS tags
		 */
		try {
			ArrayList jobs = new ArrayList<>();
			Iterator iter = xmpInfo.iterator(
				"http://ns.adobe.com/exif/1.0/", null, null);

			while (iter.hasNext()) {
				String path =
					((XMPPropertyInfo)iter.next()).getPath();

				if (path != null) {
					// Every EXIF-namespace GPS property is removed, matched without regard to
					// case, before the coordinate is rewritten from tagTable's "Gps" value.
					if (path.toUpperCase(Locale.US).startsWith("EXIF:GPS")) {
						jobs.add(path);
					}
				}
			}

			for (String path : (ArrayList<String>)jobs) {
				xmpInfo.deleteProperty("http://ns.adobe.com/exif/1.0/", path);
			}
		} catch (Exception e) {
			log.Log2.error(e);

			return null;
		}

		GpsCoordinate gps = GpsCoordinate.parse(tagTable.getValue("Gps"));

		if (gps != null) {
			try {
				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "GPSVersionID", gps.getVersionString());

				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "GPSLatitude", gps.formatLatitude());

				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "GPSLongitude", gps.formatLongitude());
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Write metadata size
		 */
		if (imageWidth > 0) {
			// Size is written to both the TIFF and the EXIF properties; each one is deleted before
			// it is set.
			try {
				xmpInfo.deleteProperty(
					"http://ns.adobe.com/tiff/1.0/", "ImageWidth");

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "ImageWidth", imageWidth);

				xmpInfo.deleteProperty(
					"http://ns.adobe.com/exif/1.0/", "PixelXDimension");

				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "PixelXDimension", imageWidth);
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		if (imageHeight > 0) {
			try {
				xmpInfo.deleteProperty(
					"http://ns.adobe.com/tiff/1.0/", "ImageLength");

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "ImageLength", imageHeight);

				xmpInfo.deleteProperty(
					"http://ns.adobe.com/exif/1.0/", "PixelYDimension");

				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "PixelYDimension", imageHeight);
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Write orientation
		 */
		if (orientation > 0) {
			try {
				xmpInfo.deleteProperty(
					"http://ns.adobe.com/tiff/1.0/", "Orientation");

				if (orientation != 1) {
					xmpInfo.setProperty(
						"http://ns.adobe.com/tiff/1.0/", "Orientation", orientation);
				}
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Write color space
		 */
		if (colorSpace >= 0) {
			try {
				xmpInfo.deleteProperty(
					"http://ns.adobe.com/exif/1.0/", "ColorSpace");

				if (colorSpace > 0) {
					xmpInfo.setProperty(
						"http://ns.adobe.com/exif/1.0/", "ColorSpace", colorSpace);
				}
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Write density
		 */
		try {
			// All three density properties are cleared; they are rewritten only when a resolution
			// is set, with the same integer used for X and Y.
			xmpInfo.deleteProperty(
				"http://ns.adobe.com/tiff/1.0/", "XResolution");

			xmpInfo.deleteProperty(
				"http://ns.adobe.com/tiff/1.0/", "YResolution");

			xmpInfo.deleteProperty(
				"http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");

			if (resolution.isSet()) {
				int res = resolution.getValue();

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "XResolution", res);

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "YResolution", res);

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", resolution.getUnit());
			}
		} catch (Exception e) {
			log.Log2.error(e);
		}

		/*
		 * Write Exif version
		 */
		try {
			xmpInfo.deleteProperty(
				"http://ns.adobe.com/exif/1.0/", "ExifVersion");

			String verText = tagTable.getVersionString(
				tagOptions);

			if (verText != null) {
				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "ExifVersion", verText);
			}
		} catch (Exception e) {
			log.Log2.error(e);
		}

		/*
		 * Update date fields
		 */
		String date = PdfDates.now();

		// MetadataDate is updated only if the packet already contains it.
		setXmpIfPresent(
			xmpInfo, "http://ns.adobe.com/xap/1.0/", "MetadataDate", date);

		return xmpInfo;
	}

	private void removeNativeDigest(XMPMeta xmpInfo) {
		// Deletes the NativeDigest property from both the TIFF and the EXIF namespaces; an error
		// on one does not stop the other.
		try {
			xmpInfo.deleteProperty(
				"http://ns.adobe.com/tiff/1.0/", "NativeDigest");
		} catch (Exception e) {
			log.Log2.error(e);
		}

		try {
			xmpInfo.deleteProperty(
				"http://ns.adobe.com/exif/1.0/", "NativeDigest");
		} catch (Exception e) {
			log.Log2.error(e);
		}
	}

	private XMPMeta buildXmpForPreserve(long options) {
		// Clones the loaded packet, drops panorama properties unless bit 0x1000 is set and removes
		// the NativeDigest entries. It then refreshes size, orientation, colour space and density
		// in the same way as buildXmpForSave.
		XMPMeta xmpInfo = this.xmpMeta;

		if (xmpInfo == null) {
			return null;
		}

		try {
			xmpInfo = (XMPMeta)xmpInfo.clone();
		} catch (Exception e) {
			return null;
		}

		/*
		 * Remove panorama XMP
		 */
		if ((options & 0x1000L) == 0L) {
			ArrayList jobs = new ArrayList<>();

			try {
				Iterator iter = xmpInfo.iterator(
					"http://ns.google.com/photos/1.0/panorama/", null, null);

				while (iter.hasNext()) {
					String path = ((XMPPropertyInfo)iter.next()).getPath();

					if (path != null) {
						jobs.add(path);
					}
				}

				for (String path : (ArrayList<String>)jobs) {
					xmpInfo.deleteProperty(
						"http://ns.google.com/photos/1.0/panorama/", path);
				}

				jobs.clear();
			} catch (Exception e) {
				log.Log2.error(e);

				return null;
			}
		}

		/*
		 * Remove NativeDigest tag
		 */
		removeNativeDigest(xmpInfo);

		/*
		 * Write metadata size
		 */
		if (imageWidth > 0) {
			try {
				xmpInfo.deleteProperty(
					"http://ns.adobe.com/tiff/1.0/", "ImageWidth");

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "ImageWidth", imageWidth);

				xmpInfo.deleteProperty(
					"http://ns.adobe.com/exif/1.0/", "PixelXDimension");

				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "PixelXDimension", imageWidth);
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		if (imageHeight > 0) {
			try {
				xmpInfo.deleteProperty(
					"http://ns.adobe.com/tiff/1.0/", "ImageLength");

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "ImageLength", imageHeight);

				xmpInfo.deleteProperty(
					"http://ns.adobe.com/exif/1.0/", "PixelYDimension");

				xmpInfo.setProperty(
					"http://ns.adobe.com/exif/1.0/", "PixelYDimension", imageHeight);
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Write orientation
		 */
		if (orientation > 0) {
			try {
				xmpInfo.deleteProperty(
					"http://ns.adobe.com/tiff/1.0/", "Orientation");

				if (orientation != 1) {
					xmpInfo.setProperty(
						"http://ns.adobe.com/tiff/1.0/", "Orientation", orientation);
				}
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Write color space
		 */
		if (colorSpace >= 0) {
			try {
				xmpInfo.deleteProperty(
					"http://ns.adobe.com/exif/1.0/", "ColorSpace");

				if (colorSpace > 0) {
					xmpInfo.setProperty(
						"http://ns.adobe.com/exif/1.0/", "ColorSpace", colorSpace);
				}
			} catch (Exception e) {
				log.Log2.error(e);
			}
		}

		/*
		 * Write density
		 */
		try {
			xmpInfo.deleteProperty(
				"http://ns.adobe.com/tiff/1.0/", "XResolution");

			xmpInfo.deleteProperty(
				"http://ns.adobe.com/tiff/1.0/", "YResolution");

			xmpInfo.deleteProperty(
				"http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");

			if (resolution.isSet()) {
				int res = resolution.getValue();

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "XResolution", res);

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "YResolution", res);

				xmpInfo.setProperty(
					"http://ns.adobe.com/tiff/1.0/", "ResolutionUnit", resolution.getUnit());
			}
		} catch (Exception e) {
			log.Log2.error(e);
		}

		return xmpInfo;
	}

	private XMPMeta buildXmpForPanorama(long options) {
		// Returns null when there is no packet, when bit 0x1000 is clear, or when the scan below
		// does not set found. Otherwise it deletes every namespace except the panorama one from a
		// clone.
		XMPMeta xmpInfo = this.xmpMeta;

		if (xmpInfo == null) {
			return null;
		}

		/*
		 * Only when panorama XMP is to be kept
		 */
		if ((options & 0x1000L) == 0L) {
			return null;
		}

		try {
			xmpInfo = (XMPMeta)xmpInfo.clone();
		} catch (Exception e) {
			return null;
		}

		HashMap keys = new HashMap<>();

		boolean found = false;

		try {
			Iterator iter = xmpInfo.iterator(null, null, null);

			while (iter.hasNext()) {
				String key =
					((XMPPropertyInfo)iter.next()).getNamespace();

				if (key != null) {
					if (!keys.containsKey(key)) {
						keys.put(key, Boolean.FALSE);
					} else if (key.equals("http://ns.google.com/photos/1.0/panorama/")) {
						found = true;
					}
				}
			}
		} catch (Exception e) {
			log.Log2.error(e);

			return null;
		}

		if (!found) {
			return null;
		}

		keys.remove("http://ns.google.com/photos/1.0/panorama/");

		for (String name : (Set<String>)keys.keySet()) {
			ArrayList jobs = new ArrayList<>();

			try {
				Iterator iter = xmpInfo.iterator(name, null, null);

				while (iter.hasNext()) {
					String path = ((XMPPropertyInfo)iter.next()).getPath();

					if (path != null) {
						jobs.add(path);
					}
				}

				for (String path : (ArrayList<String>)jobs) {
					xmpInfo.deleteProperty(name, path);
				}

				jobs.clear();
			} catch (Exception e) {
				log.Log2.error(e);

				return null;
			}
		}

		return xmpInfo;
	}

	public ImageEdit getXmpDensity() {
		return densityXmp;
	}

	public void setXmpDensity(ImageEdit xRes) {
		// Merges the given density into densityXmp, which was seeded from the density chosen at
		// load.
		densityXmp.merge(xRes);
	}

	public ImageEdit getExifDensity() {
		return densityExif;
	}

	public void setResolution(ImageEdit density) {
		// The merged resolution is written as EXIF and XMP resolution tags and passed to the JPEG
		// and PNG writers; while unset, those tags are removed.
		resolution.merge(density);
	}

	/**
	 * @param file Density from file
	 */
	public void setDensities(
		ImageEdit exif, ImageEdit file) {
		// The EXIF density feeds both densityExif and densityXmp, and the file density is kept
		// separately.
		densityExif.merge(exif);

		densityXmp.merge(exif);

		densityFile.merge(file);
	}

	public void setColorSpace(int value) {
		colorSpace = value;
	}

	public void setDimensions(int w, int h, int orient) {
		// Positive width and height are written on save; orientation 1 removes the tag and other
		// positive values replace it; -1 leaves each value alone.
		imageWidth = w;
		imageHeight = h;
		orientation = orient;
	}

	public void resetDimensions() {
		// Clears only the output-side values; the loaded metadata stays in place.
		imageWidth = -1;
		imageHeight = -1;
		orientation = -1;
		colorSpace = -1;
		resolution.reset();
	}

	public TagTable getTagTable() {
		return tagTable;
	}

	public void putOverride(String key, String value) {
		// The map is created on first use; load and reset drop it again.
		if (overrides == null) {
			overrides = new HashMap<>();
		}

		overrides.put(key, value);
	}

	public ArrayList getExifTags(Context context) {
		// One TagList per TIFF directory, named by the directory description in upper case; a
		// directory whose fields fail to read stays in the result empty.
		ArrayList tagTables = new ArrayList<>();

		if (tiffDirectory != null) {
			for (TiffImageMetadata.Directory d : (List<TiffImageMetadata.Directory>)tiffDirectory.getDirectories()) {
				TagList tbl = new TagList(
					TiffDirectory.description(
					d.type).toUpperCase(Locale.US));

				tagTables.add(tbl);

				try {
					List fields = d.getAllFields();

					for (TiffField field2 : (List<TiffField>)fields) {
						addTagValue(tbl, field2);
					}
				} catch (Exception e) {
					log.Log2.error(e);
				}
			}
		}

		return tagTables;
	}

	/**
	 * Add single tag value to table
	 */
	private void addTagValue(
		TagList tbl, TiffField field) {
		// Colour space codes are shown by name: 1 sRGB, 2 Adobe RGB, 65535 Uncalibrated, anything
		// else "Unknown(n)". Every other tag uses the library's value description.
		String value;

		int colorCode;

		if (field.getTag() == DcfTagConstants.EXIF_TAG_COLOR_SPACE.tag) {
			try {
				colorCode = Integer.parseInt(field.getValueDescription());
			} catch (Exception e) {
				log.Log2.error(e);

				// A non-numeric description is treated as 65535 and so displays as "Uncalibrated".
				colorCode = 65535;
			}

			if (colorCode == 1) {
				value = "sRGB";
			} else if (colorCode == 2) {
				value = "Adobe RGB";
			} else if (colorCode == 65535) {
				value = "Uncalibrated";
			} else {
				value = "Unknown(" + colorCode + ")";
			}
		} else {
			value = field.getValueDescription();
		}

		tbl.add(field.getTagName(), value);
	}

	public HashMap getExifMap() {
		// Builds the values for the keys listed by addExifLabels, adding only non-empty ones, so
		// an absent key means there is no data.
		HashMap exif = new HashMap<>();

		/*
		 * Add standard information
		 */
		String text;

		text = getMake();

		if (!text.isEmpty()) {
			exif.put("exif:make", text);
		}

		text = getModel();

		if (!text.isEmpty()) {
			exif.put("exif:model", text);
		}

		text = getArtist();

		if (!text.isEmpty()) {
			exif.put("exif:author", text);
		}

		text = getCopyright();

		if (!text.isEmpty()) {
			exif.put("exif:copyright", text);
		}

		text = getDescription();

		if (!text.isEmpty()) {
			exif.put("exif:description", text);
		}

		text = getUserComment();

		if (!text.isEmpty()) {
			exif.put("exif:comment", text);
		}

		// The capture time is read without applying the offset, and is then formatted in the
		// default time zone with US month and day names.
		long time = getCaptureTime(false);

		if (time > 0L) {
			Date date = new Date(time);

			exif.put("exif:date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));

			exif.put("exif:time", new SimpleDateFormat("HHmmss", Locale.US).format(date));

			exif.put("exif:yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));

			exif.put("exif:mm", new SimpleDateFormat("MM", Locale.US).format(date));

			exif.put("exif:mmm", new SimpleDateFormat("MMM", Locale.US).format(date));

			exif.put("exif:mmmm", new SimpleDateFormat("MMMM", Locale.US).format(date));

			exif.put("exif:dd", new SimpleDateFormat("dd", Locale.US).format(date));

			exif.put("exif:eee", new SimpleDateFormat("EEE", Locale.US).format(date));

			exif.put("exif:eeee", new SimpleDateFormat("EEEE", Locale.US).format(date));

			exif.put("exif:hh", new SimpleDateFormat("HH", Locale.US).format(date));

			// For 15:07, "exif:hh" is "15", "exif:h12" is "3" and "exif:ap" is "PM".
			exif.put("exif:h12", new SimpleDateFormat("h", Locale.US).format(date));

			exif.put("exif:mi", new SimpleDateFormat("mm", Locale.US).format(date));

			exif.put("exif:ss", new SimpleDateFormat("ss", Locale.US).format(date));

			exif.put("exif:ap", new SimpleDateFormat("a", Locale.US).format(date));
		}

		GpsCoordinate gps = gpsInfo;

		if (gps != null) {
			exif.put("exif:gps", gps.toDmsString());
		}

		/*
		 * Add all EXIF information
		 */
		if (tiffDirectory != null) {
			RationalNumber input = firstRationalByRational(ExifTagConstants.EXIF_TAG_FNUMBER);

			if (input != null) {
				try {
					text = "F" + input.toDisplayString();

					exif.put("exif:f", text);
				} catch (Exception e) {
					log.Log2.error(e);
				}
			} else {
				/*
				 * Fall back to miscellaneous fields
				 */
				input = firstRationalByRational(ExifTagConstants.EXIF_TAG_APERTURE_VALUE);

				if (input == null) {
					input = firstRationalByRational(ExifTagConstants.EXIF_TAG_MAX_APERTURE_VALUE);
				}

				if (input != null) {
					try {
						// The aperture value is an APEX number converted as 2^(Av/2). For example,
						// Av 4 gives "F4" and Av 5 gives "F5.657".
						double value = Math.exp(
							input.doubleValue() * Math.log(2d) * 0.5d);

						NumberFormat format = NumberFormat.getInstance(Locale.US);

						format.setMaximumFractionDigits(3);

						text = "F" + format.format(value);

						exif.put("exif:f", text);
					} catch (Exception e) {
						log.Log2.error(e);
					}
				}
			}

			input = firstRationalByRational(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME);

			if (input != null) {
				// The exposure time is shown as its raw fraction, for example "1/125 s", without
				// reducing it.
				exif.put(
					"exif:s", input.numerator + "/" + input.divisor +
						" s");
			} else {
				/*
				 * Fall back to miscellaneous fields
				 */
				input = firstRationalBySigned(ExifTagConstants.EXIF_TAG_SHUTTER_SPEED_VALUE);

				if (input != null) {
					try {
						// The shutter speed value is APEX Tv converted as 1/2^Tv. For example, Tv
						// 5 gives 0.03125, shown as "0.031 s".
						double value = (1d / Math.exp(input.doubleValue() * Math.log(2d)));

						NumberFormat format = NumberFormat.getInstance(Locale.US);

						format.setMaximumFractionDigits(3);

						text = format.format(value) + " s";

						exif.put("exif:s", text);
					} catch (Exception e) {
						log.Log2.error(e);
					}
				}
			}

			Short iso = firstShort(
				ExifTagConstants.EXIF_TAG_ISO);

			if (iso != null) {
				text = "ISO " + iso;

				exif.put("exif:iso", text);
			}

			input = firstRationalByRational(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH);

			if (input != null) {
				try {
					text = input.toDisplayString() + " mm";

					exif.put("exif:fl", text);
				} catch (Exception e) {
					log.Log2.error(e);
				}
			}

			input = firstRationalBySigned(ExifTagConstants.EXIF_TAG_EXPOSURE_COMPENSATION);

			if (input != null) {
				try {
					text = input.toDisplayString() + " EV";

					exif.put("exif:ev", text);
				} catch (Exception e) {
					log.Log2.error(e);
				}
			}
		}

		return exif;
	}

	public static class DateSource {
		/**
		 * Filled by parseExifDate with the timestamp in milliseconds, the matched tag entry's
		 * depth as source, and the offset text or "".
		 */
		public long timestamp;

		public int source;

		public String offset;

		public String describe() {
			String desc = (offset.isEmpty() ? "" : " " + offset);

			// Source 2 is labelled XMP and 1 IPTC, and any other value EXIF. For example, offset
			// "+09:00" with source 2 gives " +09:00 (XMP)".
			if (source == 2) {
				desc += " (XMP)";
			} else if (source == 1) {
				desc += " (IPTC)";
			} else {
				desc += " (EXIF)";
			}

			return desc;
		}
	}
}
