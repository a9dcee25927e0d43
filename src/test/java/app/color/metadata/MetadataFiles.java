/*
 * Builds the metadata fixtures in memory. exifTiff produces one TIFF-structured EXIF block that
 * all three formats reuse, and jpeg, png and webp each wrap a blank image with that block and the
 * shared XMP packet. The JPEG passes through three commons-imaging rewriters in turn, each reading
 * the previous output. The PNG and WebP containers are put together by hand with helpers that
 * write chunk headers, lengths, padding and checksums, and write stores any result in a directory.
 */
package app.color.metadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageParser;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossy;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Test input: small JPEG, PNG and WebP files carrying EXIF (camera, dates, GPS, density) and XMP,
 * the JPEG also IPTC, made with the JDK's image writers and commons-imaging.
 */
public final class MetadataFiles {

	/**
	 * Every format shares this packet; MetadataCoreTest edits it by inserting text before
	 * "<photoshop:City>", so that element must stay in it.
	 */
	public static final String XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
		+ "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\""
		+ " xmlns:photoshop=\"http://ns.adobe.com/photoshop/1.0/\" xmlns:xmpRights=\"http://ns.adobe.com/xap/1.0/rights/\">"
		+ "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">XMP Title</rdf:li></rdf:Alt></dc:title>"
		+ "<dc:subject><rdf:Bag><rdf:li>alpha</rdf:li><rdf:li>beta</rdf:li></rdf:Bag></dc:subject>"
		+ "<photoshop:City>Kyoto</photoshop:City><xmp:Rating>3</xmp:Rating>"
		+ "<xmpRights:WebStatement>https://example.org/licence</xmpRights:WebStatement>"
		+ "</rdf:Description></rdf:RDF></x:xmpmeta>";

	private MetadataFiles() {
	}

	/**
	 * The root directory gets camera, artist, date and resolution tags, and the EXIF sub-directory
	 * gets the capture date, f-number, ISO and version. A resolution of 300/1 with unit 2 (inches
	 * in TIFF) is what reads back as "300 px/in".
	 */
	public static byte[] exifTiff() throws Exception {
		TiffOutputSet set = new TiffOutputSet();
		TiffOutputDirectory root = set.getOrCreateRootDirectory();
		root.add(TiffTagConstants.TIFF_TAG_MAKE, "TestMake");
		root.add(TiffTagConstants.TIFF_TAG_MODEL, "TestModel");
		root.add(TiffTagConstants.TIFF_TAG_ARTIST, "Ann Artist");
		root.add(TiffTagConstants.TIFF_TAG_DATE_TIME, "2020:01:02 03:04:05");
		root.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, new RationalNumber(300, 1));
		root.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, new RationalNumber(300, 1));
		root.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short)2);
		TiffOutputDirectory exif = set.getOrCreateExifDirectory();
		exif.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2021:06:07 08:09:10");
		exif.add(ExifTagConstants.EXIF_TAG_FNUMBER, new RationalNumber(28, 10));
		exif.add(ExifTagConstants.EXIF_TAG_ISO, (short)200);
		exif.add(ExifTagConstants.EXIF_TAG_EXIF_VERSION, new byte[] {'0', '2', '3', '1'});
		// The arguments are longitude first, then latitude.
		set.setGPSInDegrees(135.7681, 35.0116);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Serializes the set in its own byte order; the JPEG path parses these bytes again, and
		// the PNG and WebP paths embed them as they are.
		new TiffImageWriterLossy(set.byteOrder).write(bos, set);
		return bos.toByteArray();
	}

	public static byte[] jpeg() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The pixels are all zero; only the metadata matters.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", bos);
		byte[] b = bos.toByteArray();
		// The TIFF bytes are parsed back so that the EXIF rewriter receives an output set.
		TiffImageMetadata md = (TiffImageMetadata)new TiffImageParser().getMetadata(new ByteSourceArray(exifTiff()), null);
		bos = new ByteArrayOutputStream();
		new ExifRewriter().updateExifMetadataLossy(b, bos, md.getOutputSet());
		b = bos.toByteArray();
		bos = new ByteArrayOutputStream();
		new JpegXmpRewriter().updateXmpXml(b, bos, XMP);
		b = bos.toByteArray();
		// Keywords appear as two separate records of the same type.
		List<IptcRecord> records = new ArrayList<>();
		records.add(new IptcRecord(IptcTypes.HEADLINE, "IPTC Headline"));
		records.add(new IptcRecord(IptcTypes.KEYWORDS, "k1"));
		records.add(new IptcRecord(IptcTypes.KEYWORDS, "k2"));
		records.add(new IptcRecord(IptcTypes.CITY, "Osaka"));
		bos = new ByteArrayOutputStream();
		new JpegIptcRewriter().writeIPTC(b, bos, new PhotoshopApp13Data(records, new ArrayList<>()));
		return bos.toByteArray();
	}

	/**
	 * Writes one PNG chunk: the data length as a 4-byte big-endian value, the type, the data, then
	 * a CRC-32 computed over the type and data only, as PNG requires.
	 */
	private static void pngChunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(o);
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int)crc.getValue());
	}

	/** eXIf and XMP iTXt chunks after IHDR. */
	public static byte[] png() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", bos);
		byte[] b = bos.toByteArray();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The first 33 bytes are the 8-byte signature plus the 25-byte IHDR chunk (4 length + 4
		// type + 13 data + 4 CRC), so the new chunks land right after IHDR and before the image
		// data.
		o.write(b, 0, 33);
		pngChunk(o, "eXIf", exifTiff());
		ByteArrayOutputStream x = new ByteArrayOutputStream();
		x.write("XML:com.adobe.xmp".getBytes(StandardCharsets.ISO_8859_1));
		// A null ends the keyword, then come compression flag 0, compression method 0, an empty
		// language tag and an empty translated keyword, each ended by a null: five zero bytes,
		// leaving the text uncompressed.
		x.write(new byte[] {0, 0, 0, 0, 0});
		x.write(XMP.getBytes(StandardCharsets.UTF_8));
		pngChunk(o, "iTXt", x.toByteArray());
		o.write(b, 33, b.length - 33);
		return o.toByteArray();
	}

	/**
	 * Writes a 32-bit value little-endian; ByteArrayOutputStream.write keeps only the low 8 bits
	 * of each shifted value.
	 */
	private static void le32(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
		o.write(v >> 16);
		o.write(v >> 24);
	}

	/**
	 * Writes a RIFF chunk: the four-character tag, the little-endian length of the unpadded data,
	 * the data, and one zero pad byte when the length is odd, so the next chunk starts at an even
	 * offset.
	 */
	private static void riffChunk(ByteArrayOutputStream o, String tag, byte[] data) throws IOException {
		o.write(tag.getBytes(StandardCharsets.ISO_8859_1));
		le32(o, data.length);
		o.write(data);
		if (data.length % 2 == 1) {
			o.write(0);
		}
	}

	/** A solid 2x2 lossless WebP (one-symbol prefix codes) with VP8X, EXIF and XMP chunks. */
	public static byte[] webp() throws Exception {
		// Each pair is {value, bit count}; the loop below packs the values one after another,
		// least significant bit first, into a single bit stream.
		int[][] fields = {{1, 14}, {1, 14}, {0, 1}, {0, 3}, {0, 1}, {0, 1}, {0, 1},
			{1, 1}, {0, 1}, {1, 1}, {0x80, 8}, {1, 1}, {0, 1}, {1, 1}, {0xFF, 8},
			{1, 1}, {0, 1}, {1, 1}, {0x20, 8}, {1, 1}, {0, 1}, {1, 1}, {0xFF, 8}, {1, 1}, {0, 1}, {0, 1}, {0, 1}};
		BitSet bits = new BitSet();
		int pos = 0;
		for (int[] f : fields) {
			for (int i = 0; i < f[1]; i++, pos++) {
				if (((f[0] >> i) & 1) != 0) {
					bits.set(pos);
				}
			}
		}
		ByteArrayOutputStream vp8l = new ByteArrayOutputStream();
		// 0x2f is the signature byte that opens a lossless stream.
		vp8l.write(0x2f);
		// BitSet.toByteArray stops at the highest set bit, so the array is padded with zero bytes
		// up to the full bit length.
		vp8l.write(Arrays.copyOf(bits.toByteArray(), (pos + 7) / 8));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("WEBP".getBytes(StandardCharsets.ISO_8859_1));
		riffChunk(body, "VP8X", new byte[] {0x0C, 0, 0, 0, 1, 0, 0, 1, 0, 0});
		riffChunk(body, "VP8L", vp8l.toByteArray());
		riffChunk(body, "EXIF", exifTiff());
		riffChunk(body, "XMP ", XMP.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("RIFF".getBytes(StandardCharsets.ISO_8859_1));
		// The RIFF size counts everything after the size field, including the "WEBP" tag.
		le32(o, body.size());
		o.write(body.toByteArray());
		return o.toByteArray();
	}

	/**
	 * Writes the bytes to dir/name, replacing any file of that name, and closes the stream even
	 * when writing fails.
	 */
	public static File write(File dir, String name, byte[] data) throws IOException {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}
}
