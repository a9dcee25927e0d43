/*
 * Keeps a table of photo metadata entries, one per fixed tag definition, and moves their values
 * between image EXIF data and the caller. read fills the table from a TiffImageMetadata and two
 * value maps that supply defaults. linkEntries then joins each date entry to its time-offset entry
 * so both can be formatted and written together. TagEntry cleans each value by its mode (date,
 * offset, boolean or rating) before writeAll or writeChanged puts it into TIFF output directories;
 * both finish by choosing and writing ExifVersion. Static helpers turn GPS and date strings into
 * name/value pairs and detect a redacted GPS block.
 */
package metadata;

import android.content.Context;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoBytes;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoGpsText;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRationals;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import androidx.core.util.Pair;

import log.Log2;

import util.ResourceUtils;

import app.color.metadata.GpsCoordinate;
import app.color.metadata.PdfDates;
import app.color.metadata.TimeTokens;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.imaging.ImageWriteException;

/**
 * Holds one TagEntry per tag definition, filled from a TiffImageMetadata and value maps, and writes
 * them back as EXIF fields.
 */
public class TagTable {
    /**
     * The higher of the valid versions found by the last read; null when neither source had one or
     * after reset. selectVersion raises it, and a null here means no ExifVersion field is written.
     */
    private byte[] exifVersion;
    /**
     * TagEntry objects in the order of tagDefinitions, rebuilt by read and reset; getEntries hands
     * out this same list.
     */
    private final ArrayList entries;

    /**
     * ASCII digit versions, highest first, compared byte by byte in maxVersion; "0231" is chosen
     * when offset entries hold values.
     */
    private static final byte[] versionPrimary = new byte[]{'0', '2', '3', '1'};
    /**
     * "0230" is chosen when a date value carries a sub-second part.
     */
    private static final byte[] versionSecondary = new byte[]{'0', '2', '3', '0'};
    private static final byte[] versionTertiary = new byte[]{'0', '2', '2', '0'};

    // The Exif 2.31 offset tags, which commons-imaging 1.0-alpha3 does not define.
    private static final TagInfoAscii OFFSET_TIME = new TagInfoAscii("OffsetTime", 0x9010, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);
    /**
     * Length 7 fits an offset written as sign, two hour digits, colon and two minute digits, plus
     * the terminating NUL.
     */
    private static final TagInfoAscii OFFSET_TIME_ORIGINAL = new TagInfoAscii("OffsetTimeOriginal", 0x9011, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);
    private static final TagInfoAscii OFFSET_TIME_DIGITIZED = new TagInfoAscii("OffsetTimeDigitized", 0x9012, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);

    /**
     * Returns the date normalized by PdfDates. If it splits into date and fraction, the fraction
     * is replaced by the normalized value of the field offsetInfo names (read passes the matching
     * sub-second tag) or dropped when that field is missing or empty. A null date stays null, and
     * a date that does not split is returned only normalized.
     */
    private String applyOffset(TiffImageMetadata metadataReader, String dateValue, TagInfo offsetInfo) {
        if (dateValue == null)
            return dateValue;

        String normalized = PdfDates.normalize(dateValue);
        // splitOffset fills both slots, so they start as empty strings rather than nulls.
        String[] split = new String[]{"", ""};
        if (PdfDates.splitOffset(normalized, split)) {
            String offsetValue = null;
            // A failed lookup is only logged; offsetValue stays null, which ends up dropping the
            // fraction part.
            try {
                TiffField offsetField = metadataReader.findField(offsetInfo, true);
                if (offsetField != null)
                    offsetValue = offsetField.getStringValue();
            } catch (Exception e) {
                Log2.error(e);
            }

            String offset = PdfDates.normalizeOffset(offsetValue);
            if (offset != null && offset.length() > 0)
                normalized = split[0] + "." + offset;
            else
                normalized = split[0];
        }
        return normalized;
    }

    /**
     * Accepts exactly four bytes that are all ASCII digits 0x30..0x39 and returns the same array;
     * anything else gives null. For example, "0220" passes, while "02.3" or a three-byte value
     * fails.
     */
    private byte[] validateVersion(byte[] version) {
        if (version == null)
            return null;
        if (version.length != 4)
            return null;

        for (int i = 0; i < 4; i++) {
            if (version[i] < 0x30 || version[i] > 0x39)
                return null;
        }
        return version;
    }
    /**
     * Set once in the static block and wrapped as unmodifiable; every read, reset and
     * buildDefaultEntries call walks it in this order.
     */
    private static final List tagDefinitions;
    /**
     * Builds a standalone entry list for only the definitions that have an alias, with empty
     * values and no defaults. In the static block that is Artist, ImageDescription, Title and
     * Keywords.
     */
    public static ArrayList buildDefaultEntries() {
        ArrayList list = new ArrayList();
        for (Iterator iterator = tagDefinitions.iterator(); iterator.hasNext(); ) {
            TagDefinition definition = (TagDefinition)iterator.next();

            // The value is decided before the alias check, so Software gets its preset text only
            // if it has an alias; its definition has none, so the preset is never used here.
            String value = "";
            if (definition.tagInfo == ExifTagConstants.EXIF_TAG_SOFTWARE)
                value = "Photo Editor (Sample Studio)";

            if (definition.alias == null)
                continue;

            TagEntry tagEntry = new TagEntry(definition, value, "", 0);
            // Only the ImageDescription entry is given a different id, which changes the string
            // getLabel and getDescription look up.
            if ("ImageDescription".equals(tagEntry.getName())) {
                TagEntry.setId(tagEntry, 459);
            }
            list.add(tagEntry);
        }
        // Links entries by offset name; none of the aliased definitions has one, so this mainly
        // applies the default-value step.
        linkEntries(list);
        return list;
    }

    /**
     * Runs in two passes because a date entry's offset entry may come later in the list. The first
     * pass maps names to entries, and a later duplicate name would replace an earlier one. The
     * second pass sets linked on each date entry and parent on its offset entry. It also fills an
     * empty value from a non-empty default, except for offset (pair) entries, which are filled
     * only through their date entry.
     */
    private static void linkEntries(ArrayList tags) {
        HashMap tagMap = new HashMap();
        Iterator iterator = tags.iterator();

        TagEntry tag;
        while(iterator.hasNext()) {
            tag = (TagEntry)iterator.next();
            tagMap.put(tag.getName(), tag);
        }

        iterator = tags.iterator();
        while(iterator.hasNext()) {
            tag = (TagEntry)iterator.next();
            if (TagEntry.getOffsetKey(tag) != null) {
                TagEntry.setLinked(tag, (TagEntry)tagMap.get(TagEntry.getOffsetKey(tag)));
                if (TagEntry.getLinked(tag) != null) {
                    TagEntry.setParent(TagEntry.getLinked(tag), tag);
                }
            }
            // getValueOrNull reads the value field, which the constructor never leaves null.
            if (TagEntry.getValueOrNull(tag).isEmpty()) {
                boolean hasDefault = !TagEntry.getDefaultValue(tag).isEmpty();
                if (tag.isPairMode())
                    hasDefault = false;
                if (hasDefault) {
                    // setDefaultValue writes rawValue, so after this step rawValue, value and the
                    // default all hold the same text.
                    TagEntry.setDefaultValue(tag, TagEntry.getDefaultValue(tag));
                    TagEntry.setValue(tag, TagEntry.getDefaultValue(tag));
                    // depth records which map supplied the value: 1 for the multi-value map and 2
                    // for the paired map, as read assigns source.
                    TagEntry.setDepth(tag, TagEntry.getSource(tag));
                    // The linked offset entry is set to its own default in the same way, whether
                    // or not that default is empty and whatever value it held.
                    if (TagEntry.getLinked(tag) != null) {
                        TagEntry.setDefaultValue(TagEntry.getLinked(tag), TagEntry.getDefaultValue(TagEntry.getLinked(tag)));
                        TagEntry.setValue(TagEntry.getLinked(tag), TagEntry.getDefaultValue(TagEntry.getLinked(tag)));
                        TagEntry.setDepth(TagEntry.getLinked(tag), TagEntry.getSource(TagEntry.getLinked(tag)));
                    }
                }
            }
        }
    }
    /**
     * Parses the given string as a coordinate and lists GPS tag names with display strings. It
     * returns null when parsing fails. Each half sits in its own try, so a failure in latitude is
     * logged and longitude is still added.
     */
    public static ArrayList readGpsFromFile(String filePath) {
        GpsCoordinate coordinate = GpsCoordinate.parse(filePath);
        if (coordinate == null)
            return null;
        ArrayList items = new ArrayList();

        byte[] version = coordinate.getVersionId();
        StringBuilder versionBuilder = new StringBuilder();
        // Bytes are appended as decimal numbers, not characters; for example {2, 3, 0, 0} gives
        // "2, 3, 0, 0".
        for (int i = 0; i < version.length; i++) {
            if (i > 0)
                versionBuilder.append(", ");
            versionBuilder.append(version[i]);
        }
        items.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_VERSION_ID.name, versionBuilder.toString()));

        try {
            String coord;
            String numberRationale;
            double[] latparts = new double[3];
            // getLatitudeDms returns the reference letter and fills latparts with degrees, minutes
            // and seconds.
            coord = coordinate.getLatitudeDms(latparts);
            items.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF.name, coord));

            // The three parts filled in by getLatitudeDms each become a RationalNumber, joined with ",
            // ".
            StringBuilder builder = new StringBuilder();
            // RationalNumber.valueOf turns each double into a fraction that approximates it.
            RationalNumber first = RationalNumber.valueOf(latparts[0]);
            builder.append(first.toString());

            builder.append(", ");
            builder.append(RationalNumber.valueOf(latparts[1]).toString());

            builder.append(", ");
            builder.append(RationalNumber.valueOf(latparts[2]).toString());

            numberRationale = builder.toString();
            items.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_LATITUDE.name, numberRationale));
        } catch (Exception e) {
            Log2.error(e);
        }

        try {
            String coord;
            String numberRationale;
            double[] longparts = new double[3];
            // Same steps as the latitude block, using the longitude reference and its three parts.
            coord = coordinate.getLongitudeDms(longparts);
            items.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF.name, coord));

            StringBuilder builder = new StringBuilder();
            RationalNumber first = RationalNumber.valueOf(longparts[0]);
            builder.append(first.toString());

            builder.append(", ");
            builder.append(RationalNumber.valueOf(longparts[1]).toString());

            builder.append(", ");
            builder.append(RationalNumber.valueOf(longparts[2]).toString());

            numberRationale = builder.toString();
            items.add(Pair.create(GpsTagConstants.GPS_TAG_GPS_LONGITUDE.name, numberRationale));
        } catch (Exception e) {
            Log2.error(e);
        }

        return items;
    }

    // Returns the stored EXIF version, raised to 0231 or 0230 when the date values need it.
    private byte[] selectVersion(TimeTokens tokens) {
        // With no stored version nothing is raised, so the writers leave ExifVersion out entirely.
        if (exifVersion == null)
            return null;

        boolean hasOffsetDateTime = false;
        boolean hasPairedValues = false;
        String[] dateTimeParts;
        // Only date entries are inspected; both flags stop being re-evaluated once they turn true.
        for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
            TagEntry tag = (TagEntry)iterator.next();
            if (!tag.isSingleMode())
                continue;
            if (hasOffsetDateTime == false) {
                dateTimeParts = new String[]{"", ""};
                // The second slot holds the part after the date, so a non-empty one means the
                // formatted date carries a fraction.
                if (PdfDates.splitOffset(tag.getFormattedValue(tokens), dateTimeParts) && dateTimeParts[1].isEmpty() == false)
                    hasOffsetDateTime = true;
            }
            // An offset entry counts only when its own formatted value survives validation against
            // its parent date.
            if (hasPairedValues == false && TagEntry.getLinked(tag) != null && TagEntry.getLinked(tag).isPairMode() && TagEntry.getLinked(tag).getFormattedValue(tokens).isEmpty() == false)
                hasPairedValues = true;
        }
        // The stored version is never lowered. For example, a stored "0220" with an offset in use
        // becomes "0231", while a stored "0232" stays.
        if (hasPairedValues)
            return maxVersion(exifVersion, versionPrimary);
        else if (hasOffsetDateTime)
            return maxVersion(exifVersion, versionSecondary);
        else
            return exifVersion;
    }
    /**
     * Compares two four-digit versions from the left and returns the larger array; a null side
     * yields the other side. Example: "0230" against "0231" is equal for three bytes, then '0' <
     * '1', so "0231" is returned. Equal versions return first.
     */
    private byte[] maxVersion(byte[] first, byte[] second) {
        if (first == null)
            return second;
        if (second == null)
            return first;
        for (int i = 0; i < 4; i++) {
            byte firstByte = first[i];
            byte secondByte = second[i];

            if (firstByte > secondByte)
                return first;
            if (firstByte < secondByte)
                return second;
        }
        return first;
    }

    /**
     * Converts args[0] only, so args needs at least one element. PdfDates.toIptc yields the IPTC
     * date and time strings, and null from it gives null here.
     */
    public static ArrayList createDateTimeItems(String[] args, String localTag)
    {
        String value = args[0];
        String[] parts = PdfDates.toIptc(value, localTag);
        if (parts == null)
            return null;

        ArrayList items = new ArrayList();
        items.add(Pair.create(IptcTypes.DATE_CREATED.name, parts[0]));
        items.add(Pair.create(IptcTypes.TIME_CREATED.name, parts[1]));
        return items;
    }
    public static List getTagDefinitions() {
        return tagDefinitions;
    }

    /**
     * Produces XMP-keyed GPS version, latitude and longitude strings for the parsed coordinate, or
     * null when the string does not parse.
     */
    public static ArrayList createGpsItems(String args)
    {
        String value = args;
        GpsCoordinate coordinate = GpsCoordinate.parse(value);
        if (coordinate == null)
            return null;
        ArrayList items = new ArrayList();
        items.add(Pair.create("exif:GPSVersionID", coordinate.getVersionString()));
        items.add(Pair.create("exif:GPSLatitude", coordinate.formatLatitude()));
        items.add(Pair.create("exif:GPSLongitude", coordinate.formatLongitude()));
        return items;
    }

    /**
     * Each GPS field is removed before it is added, so the directory ends up with one copy of
     * each. The reference letters go in as one-element string arrays, and the degree, minute and
     * second parts as three rationals.
     */
    private void writeGpsTags(TiffOutputSet metadata, GpsCoordinate coordinate)
            throws ImageWriteException
    {
        TiffOutputDirectory exif = metadata.getOrCreateGPSDirectory();
        TagInfoBytes version = GpsTagConstants.GPS_TAG_GPS_VERSION_ID;
        exif.removeField(version);
        exif.add(version, coordinate.getVersionId());

        RationalNumber[] latParts = new RationalNumber[3];
        String[] latRefValue = new String[1];
        double[] latCoordParts = new double[3];
        latRefValue[0] = coordinate.getLatitudeDms(latCoordParts);
        TagInfoAscii latRef = GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF;
        exif.removeField(latRef);
        exif.add(latRef, latRefValue);

        TagInfoRationals latValue = GpsTagConstants.GPS_TAG_GPS_LATITUDE;
        exif.removeField(latValue);
        latParts[0] = RationalNumber.valueOf(latCoordParts[0]);
        latParts[1] = RationalNumber.valueOf(latCoordParts[1]);
        latParts[2] = RationalNumber.valueOf(latCoordParts[2]);
        exif.add(latValue, latParts);

        RationalNumber[] lonParts = new RationalNumber[3];
        String[] lonRefValue = new String[1];
        double[] lonCoordParts = new double[3];
        lonRefValue[0] = coordinate.getLongitudeDms(lonCoordParts);
        TagInfoAscii lonRef = GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF;
        exif.removeField(lonRef);
        exif.add(lonRef, lonRefValue);

        TagInfoRationals lonValue = GpsTagConstants.GPS_TAG_GPS_LONGITUDE;
        exif.removeField(lonValue);
        lonParts[0] = RationalNumber.valueOf(lonCoordParts[0]);
        lonParts[1] = RationalNumber.valueOf(lonCoordParts[1]);
        lonParts[2] = RationalNumber.valueOf(lonCoordParts[2]);
        exif.add(lonValue, lonParts);
    }

    /**
     * The old field is removed first, so when selectVersion gives null the output has no
     * ExifVersion at all. Otherwise the four version bytes are written as an UNDEFINED field. Any
     * failure is logged and not rethrown.
     */
    private void writeExifVersion(TiffOutputDirectory exif, TimeTokens timetokens) {
        TagInfo tag = ExifTagConstants.EXIF_TAG_EXIF_VERSION;
        try {
            exif.removeField(tag);
            byte[] version = selectVersion(timetokens);
            if (version == null)
                return;

            TiffOutputField field = new TiffOutputField(tag.tag, tag, FieldType.UNDEFINED, version.length, version);
            exif.add(field);
        } catch (Exception e) {
            Log2.error(e);
        }
    }

    /**
     * Writes one ASCII-style tag. Root-directory tags go to outputSet and EXIF-IFD tags to
     * subOutputSet; tags of any other directory type, or a null tag such as that of Gps, are
     * skipped. The old field is always removed first, so an empty args clears the tag. The three
     * date tags also clear their sub-second tag, then write the date part and, when present, the
     * fraction as the sub-second value.
     */
    private void writeTag(TiffOutputDirectory outputSet, TiffOutputDirectory subOutputSet, TagInfo tag, String args) {
        if (tag == null)
            return;

        TiffDirectoryType format = tag.directoryType;
        if (format != TiffDirectoryType.TIFF_DIRECTORY_ROOT) {
            if (format != TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD)
                return;
            outputSet = subOutputSet;
        }

        try {
            TiffOutputField field = outputSet.findField(tag);
            if (field != null)
                outputSet.removeField(tag);

            TagInfoAscii subTag = null;
            // Matched by tag number, so the choice holds for any TagInfo that uses these numbers.
            if (tag.tag == TiffTagConstants.TIFF_TAG_DATE_TIME.tag)
                subTag = ExifTagConstants.EXIF_TAG_SUB_SEC_TIME;
            else if (tag.tag == ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL.tag)
                subTag = ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL;
            else if (tag.tag == ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED.tag)
                subTag = ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_DIGITIZED;

            if (subTag != null)
                subOutputSet.removeField(subTag);

            if (args == null || args.isEmpty())
                return;

            if (subTag != null) {
                String [] parts = {"", ""};
                boolean res = PdfDates.splitOffset(args, parts);

                // When the date does not split, nothing is written, and both the date and its
                // sub-second field stay removed.
                if (res) {
                    outputSet.add((TagInfoAscii)tag, parts[0]);
                    if (!parts[1].isEmpty())
                        subOutputSet.add(subTag, parts[1]);
                }
            } else if (tag instanceof TagInfoGpsText) {
                outputSet.add((TagInfoGpsText)tag, args);
            } else if (tag instanceof TagInfoAscii) {
                outputSet.add((TagInfoAscii)tag, args);
            }
        } catch (ImageWriteException e) {
            Log2.error(e);
        }
    }
    /**
     * Rebuilds one entry for every definition with empty values and no defaults, including those
     * without an alias, unlike buildDefaultEntries. It also forgets the stored ExifVersion.
     * Software starts with its preset text.
     */
    public void reset() {
        exifVersion = null;
        entries.clear();

        TagDefinition definition;
        String value;
        for (Iterator iterator = tagDefinitions.iterator(); iterator.hasNext(); entries.add(new TagEntry(definition, value, "", 0))) {
            definition = (TagDefinition)iterator.next();
            value = "";
            if (definition.tagInfo == ExifTagConstants.EXIF_TAG_SOFTWARE)
                value = "Photo Editor (Sample Studio)";
        }
        linkEntries(entries);
    }

    /**
     * Copies each value from the other table into the entry of the same name here, through
     * setDisplayValue, so rawValue is left as it was. With skipHidden set, hidden entries of the
     * other table are not copied. Names missing in either table are ignored.
     */
    public void mergeFrom(TagTable entries, boolean skipHidden) {
        HashMap values = new HashMap();
        // The parameter shadows the field, so entries.entries is the other table's list and
        // this.entries is this table's.
        Iterator iterator = entries.entries.iterator();
        while (iterator.hasNext()) {
            TagEntry tag = (TagEntry)iterator.next();
            if (skipHidden && tag.isHidden()) {
                continue;
            }
            values.put(tag.getName(), tag);
        }
        iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            TagEntry tag = (TagEntry)iterator.next();
            TagEntry other = (TagEntry)values.get(tag.getName());
            if (other != null)
                tag.setDisplayValue(other.getValue());
        }
    }
    /**
     * Returns the version selectVersion would write, as its four digit characters, e.g. "0231";
     * null when none is stored.
     */
    public String getVersionString(TimeTokens tokens) {
        byte[] version = selectVersion(tokens);
        if (version == null)
            return null;

        return new String(version, StandardCharsets.UTF_8);
    }

    /**
     * Linear search that returns the first entry with this name; name must not be null.
     */
    public TagEntry findEntry(String name) {
        for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
            TagEntry tag = (TagEntry)iterator.next();
            if (name.equals(tag.getName()))
                return tag;
        }
        return null;
    }

    public List getEntries() {
        return entries;
    }

    public String getValue(String tagName) {
        TagEntry tag = findEntry(tagName);
        // A missing entry and an empty value both give "".
        return tag != null ? tag.getValue() : "";
    }

    public String getFormattedValue(String tagName, TimeTokens tokens) {
        TagEntry tag = findEntry(tagName);
        return tag != null ? tag.getFormattedValue(tokens) : "";
    }
    /**
     * Returns false for a null reader and when reading the GPS data throws; the exception is only
     * logged.
     */
    public boolean hasRedactedGps(TiffImageMetadata metadataReader) {
        boolean redacted = false;
        try {
            if (metadataReader != null)
                redacted = isGpsRedacted(metadataReader);
        } catch (Exception e) {
            Log2.error(e);
        }
        return redacted;
    }

    /**
     * True when the file has a GPS directory but no usable position in it, as the system leaves it
     * when it redacts the location of a photo.
     */
    private static boolean isGpsRedacted(TiffImageMetadata metadataReader) throws ImageReadException {
        // With no GPS directory there is nothing to redact.
        if (metadataReader.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_GPS) == null)
            return false;
        TiffImageMetadata.GPSInfo gps = metadataReader.getGPS();
        if (gps == null)
            return true;
        // Adding all six degree, minute and second values gives 0 when every part is zero, and NaN
        // when any part is NaN; either case, or a blank reference letter, counts as redacted.
        double sum = gps.latitudeDegrees.doubleValue() + gps.latitudeMinutes.doubleValue() + gps.latitudeSeconds.doubleValue()
                + gps.longitudeDegrees.doubleValue() + gps.longitudeMinutes.doubleValue() + gps.longitudeSeconds.doubleValue();
        return Double.isNaN(sum) || sum == 0.0 || gps.latitudeRef.trim().isEmpty() || gps.longitudeRef.trim().isEmpty();
    }
    /**
     * Refills the table from the image and the two maps, which must both be non-null. Each entry's
     * value comes from the image; its default comes from pairedValueMap (source 2), else
     * multiValueMap (source 1), else none (source 0). With a null reader, every value starts null
     * and is stored as "". Returns the coordinate read from the GPS block, or null.
     */
    public GpsCoordinate read(TiffImageMetadata metadataReader, HashMap multiValueMap, HashMap pairedValueMap) {
        this.exifVersion = null;

        byte[] exifVersion1 = null;
        try {
            if (metadataReader != null) {
                TiffField field = metadataReader.findField(ExifTagConstants.EXIF_TAG_EXIF_VERSION, true);
                // A version field is only used when it has exactly four elements; validateVersion
                // then requires digits.
                if (field != null && field.getCount() == 4) {
                    byte[] data = field.getByteArrayValue();
                    exifVersion1 = validateVersion(data);
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        }
        byte[] exifVersion2 = null;
        try {
            // A version in the paired map competes with the file's version, and maxVersion keeps
            // the higher one.
            String exifVersion = (String)pairedValueMap.get("ExifVersion");
            if (exifVersion != null) {
                exifVersion2 = validateVersion(exifVersion.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log2.error(e);
        }
        this.exifVersion = maxVersion(exifVersion1, exifVersion2);
        this.entries.clear();
        GpsCoordinate gpsCoordinate = null;
        for (Iterator iterator = tagDefinitions.iterator(); iterator.hasNext(); ) {
            TagDefinition definition = (TagDefinition)iterator.next();

            String exifValue = null;
            String pairedValue;
            // Gps has no TagInfo, so its value is built from the GPS block as a decimal string.
            // The value is "" when the block is missing or unreadable, and null only without a
            // reader.
            if ("Gps".equals(definition.name)) {
                if (metadataReader != null) {
                    try {
                        TiffImageMetadata.GPSInfo gpsData = metadataReader.getGPS();
                        if (gpsData != null)
                            gpsCoordinate = GpsCoordinate.fromDms(gpsData.latitudeDegrees.doubleValue(),
                                    gpsData.latitudeMinutes.doubleValue(),
                                    gpsData.latitudeSeconds.doubleValue(),
                                    gpsData.latitudeRef,
                                    gpsData.longitudeDegrees.doubleValue(),
                                    gpsData.longitudeMinutes.doubleValue(),
                                    gpsData.longitudeSeconds.doubleValue(),
                                    gpsData.longitudeRef);
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                    if (gpsCoordinate != null) {
                        pairedValue = gpsCoordinate.toDecimalString();
                    } else {
                        pairedValue = "";
                    }
                } else {
                    pairedValue = null;
                }
            } else {
                if (metadataReader != null) {
                    try {
                        if (definition.tagInfo != null) {
                            // true asks findField to fail on an error instead of returning null;
                            // the exception is logged and the value stays null.
                            TiffField field = metadataReader.findField(definition.tagInfo, true);
                            if (field != null)
                                exifValue = field.getStringValue();
                        }
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                    pairedValue = exifValue;
                } else {
                    pairedValue = null;
                }

                // The three date entries get their sub-second fraction joined on, so the stored
                // value reads as date plus fraction.
                if ("DateTime".equals(definition.name))
                    pairedValue = applyOffset(metadataReader, pairedValue, ExifTagConstants.EXIF_TAG_SUB_SEC_TIME);
                else if ("DateTimeOriginal".equals(definition.name))
                    pairedValue = applyOffset(metadataReader, pairedValue, ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL);
                else if ("DateTimeDigitized".equals(definition.name))
                    pairedValue = applyOffset(metadataReader, pairedValue, ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_DIGITIZED);
            }

            String  tagValue = "";
            int source = 0;
            tagValue = (String)pairedValueMap.get(definition.name);
            if (tagValue != null) {
                source = 2;
            } else {
                tagValue = (String)multiValueMap.get(definition.name);
                if (tagValue != null) {
                    source = 1;
                }
            }
            entries.add(new TagEntry(definition, pairedValue, tagValue, source));
        }
        linkEntries(entries);
        return gpsCoordinate;
    }

    /**
     * With the flag set, entries with an empty value are hidden and the rest shown; with it
     * cleared, every entry is shown.
     */
    public void markHidden(boolean l10nCleanup) {
        for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
            TagEntry tag = (TagEntry)iterator.next();

            tag.setHidden(l10nCleanup && tag.getValue().isEmpty());
        }
    }
    /**
     * Writes the GPS tags only when the Gps entry's value parses as a coordinate. Otherwise the
     * existing GPS fields are left untouched, not cleared.
     */
    public void writeGps(TiffOutputSet metadata) {
        TagEntry entry = findEntry("Gps");
        if (entry == null)
            return;
        GpsCoordinate coordinate = GpsCoordinate.parse(entry.getValue());
        if (coordinate != null) {
            try {
                writeGpsTags(metadata, coordinate);
            } catch (ImageWriteException e) {
                Log2.error(e);
            }
        }
    }

    /**
     * Writes every entry through writeTag, where entries without a TagInfo are skipped and an
     * empty formatted value clears its tag. The ExifVersion field is written last because its
     * choice depends on the final entry values.
     */
    public void writeAll(TiffOutputDirectory exif, TiffOutputDirectory subExif, TimeTokens tokens) {

        TagEntry tag;
        for (Iterator iterator = entries.iterator(); iterator.hasNext(); writeTag(exif, subExif, tag.getTagInfo(), tag.getFormattedValue(tokens))) {
            tag = (TagEntry)iterator.next();
        }
        writeExifVersion(subExif, tokens);
    }

    /**
     * Rewrites just the date entries and their offset entries, leaving other tags in the
     * directories as they are. DateTime is written only when hasAllFields is true.
     */
    public void writeChanged(TiffOutputDirectory exif, TiffOutputDirectory subExif, boolean hasAllFields, TimeTokens tokens) {
        // Iterate over each tag
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            TagEntry tag = (TagEntry)iterator.next();
            // Date tags only; DateTime is skipped unless all fields are written.
            if (tag.isSingleMode() && (hasAllFields == true || "DateTime".equals(tag.getName()) == false)) {
                // Write tag value to exif
                writeTag(exif, subExif, tag.getTagInfo(), tag.getFormattedValue(tokens));
                // The offset entry is written right after its date, so the date and its offset
                // move together.
                if (TagEntry.getLinked(tag) != null && TagEntry.getLinked(tag).isPairMode() == true) {
                    writeTag(exif, subExif, TagEntry.getLinked(tag).getTagInfo(), TagEntry.getLinked(tag).getFormattedValue(tokens));
                }
            }
        }
        // The version is recomputed because the offset entries written above can raise it.
        writeExifVersion(subExif, tokens);
    }

    static {
        // Arguments are: name, offset entry name, label id, EXIF TagInfo, kind, XMP property, IPTC
        // field, alias and order. Each date definition names the offset definition that follows
        // it, which linkEntries joins. Kind becomes TagEntry.mode: 1 date, 2 offset, 4 boolean.
        ArrayList definitions = new ArrayList();
        definitions.add(new TagDefinition("Make", null,     423, TiffTagConstants.TIFF_TAG_MAKE, 0, new XmpNamespace("tiff:Make", 0), null, null, 0));
        definitions.add(new TagDefinition("Model", null,    424, TiffTagConstants.TIFF_TAG_MODEL, 0, new XmpNamespace("tiff:Model", 0), null, null, 0));
        definitions.add(new TagDefinition("Software", null, 425, ExifTagConstants.EXIF_TAG_SOFTWARE, 0, new XmpNamespace("xmp:CreatorTool", 0), null, null, 0));
        definitions.add(new TagDefinition("Artist", null,   426, TiffTagConstants.TIFF_TAG_ARTIST, 0, new XmpNamespace("dc:creator", 3), new IptcField(IptcTypes.BYLINE), "Author", 0));
        definitions.add(new TagDefinition("Copyright", null, 427, TiffTagConstants.TIFF_TAG_COPYRIGHT, 0, new XmpNamespace("dc:rights", 1), new IptcField(IptcTypes.COPYRIGHT_NOTICE), null, 0));
        definitions.add(new TagDefinition("ImageDescription", null, 428, TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION, 0, new XmpNamespace("dc:description", 1), new IptcField(IptcTypes.CAPTION_ABSTRACT), "Subject", 1));
        definitions.add(new TagDefinition("UserComment", null, 429, ExifTagConstants.EXIF_TAG_USER_COMMENT, 3, new XmpNamespace("exif:UserComment", 1), null, null, 1));
        definitions.add(new TagDefinition("DateTimeOriginal", "OffsetTimeOriginal",   430, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,  1, new XmpNamespace("exif:DateTimeOriginal", 0), null, null, 0));
        definitions.add(new TagDefinition("OffsetTimeOriginal",   null, 433, OFFSET_TIME_ORIGINAL,  2, null, null, null, 0));
        definitions.add(new TagDefinition("DateTimeDigitized", "OffsetTimeDigitized", 431, ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, 1, new XmpNamespace("exif:DateTimeDigitized", 0), null, null, 0));
        definitions.add(new TagDefinition("OffsetTimeDigitized",  null, 434, OFFSET_TIME_DIGITIZED, 2, null, null, null, 0));
        definitions.add(new TagDefinition("DateTime", "OffsetTime", 432, TiffTagConstants.TIFF_TAG_DATE_TIME, 1, new XmpNamespace("xmp:ModifyDate", 0), null, null, 0));
        definitions.add(new TagDefinition("OffsetTime", null, 435, OFFSET_TIME, 2, null, null, null, 0));
        // Gps has no TagInfo, XMP or IPTC mapping; read and writeGps handle it on their own.
        definitions.add(new TagDefinition("Gps", null, 441, null, 0, null, null, null, 0));
        // The entries from here on have no EXIF TagInfo, so writeTag skips them and they carry
        // only XMP and IPTC mappings.
        definitions.add(new TagDefinition("AuthorTitle", null, 442, null, 0, new XmpNamespace("photoshop:AuthorsPosition", 0), new IptcField(IptcTypes.BYLINE_TITLE), null, 0));
        definitions.add(new TagDefinition("Title", null, 443, null, 0, new XmpNamespace("dc:title", 1), new IptcField(IptcTypes.OBJECT_NAME), "Title", 2));
        definitions.add(new TagDefinition("HeadLine", null, 444, null, 0, new XmpNamespace("photoshop:Headline", 0), new IptcField(IptcTypes.HEADLINE), null, 2));
        definitions.add(new TagDefinition("Keywords", null, 445, null, 0, new XmpNamespace("dc:subject", 2), new IptcField(IptcTypes.KEYWORDS), "Keywords", 1));
        definitions.add(new TagDefinition("SubjectCode", null, 446, null, 0, new XmpNamespace("Iptc4xmpCore:SubjectCode", 2), new IptcField(IptcTypes.SUBJECT_REFERENCE), null, 1));
        definitions.add(new TagDefinition("JobIdentifier", null, 447, null, 0, new XmpNamespace("photoshop:TransmissionReference", 0), new IptcField(IptcTypes.ORIGINAL_TRANSMISSION_REFERENCE), null, 0));
        definitions.add(new TagDefinition("DescriptionWriter", null, 448, null, 0, new XmpNamespace("photoshop:CaptionWriter", 0), new IptcField(IptcTypes.WRITER_EDITOR), null, 2));
        definitions.add(new TagDefinition("Credit", null, 449, null, 0, new XmpNamespace("photoshop:Credit", 0), new IptcField(IptcTypes.CREDIT), null, 2));
        definitions.add(new TagDefinition("Source", null, 450, null, 0, new XmpNamespace("photoshop:Source", 0), new IptcField(IptcTypes.SOURCE), null, 0));
        definitions.add(new TagDefinition("CopyrightStatus", null, 451, null, 4, new XmpNamespace("xmpRights:Marked", 0), null, null, 0));
        definitions.add(new TagDefinition("CopyrightUrl", null, 452, null, 0, new XmpNamespace("xmpRights:WebStatement", 0), null, null, 0));
        definitions.add(new TagDefinition("Instructions", null, 453, null, 0, new XmpNamespace("photoshop:Instructions", 0), new IptcField(IptcTypes.SPECIAL_INSTRUCTIONS), null, 1));
        definitions.add(new TagDefinition("Rating", null, 454, null, 0, new XmpNamespace("xmp:Rating", 0), null, null, 0));
        definitions.add(new TagDefinition("Sublocation", null, 455, null, 0, new XmpNamespace("Iptc4xmpCore:Location", 0), new IptcField(IptcTypes.SUBLOCATION), null, 0));
        definitions.add(new TagDefinition("City", null, 456, null, 0, new XmpNamespace("photoshop:City", 0), new IptcField(IptcTypes.CITY), null, 0));
        definitions.add(new TagDefinition("State", null, 457, null, 0, new XmpNamespace("photoshop:State", 0), new IptcField(IptcTypes.PROVINCE_STATE), null, 0));
        definitions.add(new TagDefinition("Country", null, 458, null, 0, new XmpNamespace("photoshop:Country", 0), new IptcField(IptcTypes.COUNTRY_PRIMARY_LOCATION_NAME), null, 0));
        // Wrapped as unmodifiable so the shared list handed out by getTagDefinitions cannot be
        // changed by callers.
        tagDefinitions = Collections.unmodifiableList(definitions);
    }
    /**
     * One fixed row of the tag table, copied into each TagEntry; offsetName links a date to its
     * offset row, and kind selects the entry's value rules.
     */
    public static class TagDefinition {
        public String name;
        public String offsetName;
        public int tagId;
        public TagInfo tagInfo;
        public int kind;
        public XmpNamespace xmpProperty;
        public IptcField iptcField;
        public String alias;
        public int flags;

        public TagDefinition(String name, String offsetName, int tagId, TagInfo tagInfo, int kind, XmpNamespace xmpProperty, IptcField iptcField, String alias, int flags) {
            this.name = name;
            this.offsetName = offsetName;
            this.tagId = tagId;
            this.tagInfo = tagInfo;
            this.kind = kind;
            this.xmpProperty = xmpProperty;
            this.iptcField = iptcField;
            this.alias = alias;
            this.flags = flags;
        }
        public boolean isDateType() {
            return this.kind == 1;
        }
    }

    /**
     * Wraps the IPTC record type that an entry maps to.
     */
    public static class IptcField {
        public final IptcTypes iptcTag;

        public IptcField(IptcTypes tag) {
            iptcTag = tag;
        }
    }

    /**
     * Holds an XMP property name with its prefix, the namespace URI derived from that prefix, and
     * whether the property is a language alternative, a bag or a seq.
     */
    public static class XmpNamespace {
        public final String namespaceUri;
        public final String name;
        public final boolean isAltText;
        public final boolean isBag;
        public final boolean isSeq;

        public XmpNamespace(String name, int kind) {
            // Each known prefix maps to its namespace URI, and an unknown prefix gives a null URI.
            // kind 1 marks a language alternative, 2 a bag and 3 a seq; any other kind marks none.
            if (name.startsWith("dc:")) {
                namespaceUri = "http://purl.org/dc/elements/1.1/";
            } else if (name.startsWith("tiff:")) {
                namespaceUri = "http://ns.adobe.com/tiff/1.0/";
            } else if (name.startsWith("exif:")) {
                namespaceUri = "http://ns.adobe.com/exif/1.0/";
            } else if (name.startsWith("xmp:")) {
                namespaceUri = "http://ns.adobe.com/xap/1.0/";
            } else if (name.startsWith("xmpRights:")) {
                namespaceUri = "http://ns.adobe.com/xap/1.0/rights/";
            } else if (name.startsWith("photoshop:")) {
                namespaceUri = "http://ns.adobe.com/photoshop/1.0/";
            } else if (name.startsWith("Iptc4xmpCore:")) {
                namespaceUri = "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/";
            } else {
                namespaceUri = null;
            }
            this.name = name;
            this.isAltText = (kind == 1);
            this.isBag = (kind == 2);
            this.isSeq = (kind == 3);
        }
    }
    public TagTable() {
        this.exifVersion = null;
        this.entries = new ArrayList();
    }
    /**
     * One row of the table. value is the current text and rawValue starts as a copy of it;
     * defaultValue and source record which input map supplied a fallback. mode applies the
     * definition's kind rules, and parent and linked join a date entry with its offset entry.
     */
    public static class TagEntry {
        private String name;
        private String offsetKey;
        private int id;
        private TagInfo tagInfo;
        private IptcField iptcField;
        private XmpNamespace xmpProperty;
        private String alias;
        private String value;
        private String rawValue;
        private String defaultValue;
        private int source;
        private int mode;
        private int order;
        private int depth;
        private boolean hidden;
        private TagEntry parent;
        private TagEntry linked;

        /**
         * A null value or default becomes "", and both are trimmed, so getValue never returns null
         * after construction.
         */
        public TagEntry(TagDefinition definition, String value, String defaultValue, int source) {
            this.name = definition.name;
            this.offsetKey = definition.offsetName;
            this.id = definition.tagId;
            this.tagInfo = definition.tagInfo;
            this.xmpProperty = definition.xmpProperty;
            this.iptcField = definition.iptcField;
            this.alias = definition.alias;
            this.value = "";
            if (value != null)
                this.value = value.trim();
            this.rawValue = this.value;
            this.defaultValue = "";
            if (defaultValue != null)
                this.defaultValue = defaultValue.trim();
            this.source = source;
            this.mode = definition.kind;
            this.order = definition.flags;
            this.depth = 0;
            this.hidden = false;
            this.parent = null;
            this.linked = null;
        }

        static TagEntry getLinked(TagEntry entry){
            return entry.linked;
        }
        static String getOffsetKey(TagEntry entry){
            return entry.offsetKey;
        }
        static String getValueOrNull(TagEntry entry){
            return entry.value;
        }
        static String getName(TagEntry entry){
            return entry.name;
        }
        static int getSource(TagEntry entry){
            return entry.source;
        }
        static String getDefaultValue(TagEntry entry){
            return entry.defaultValue;
        }
        /**
         * Package-level static accessors let TagTable wire up entries without exposing these
         * setters publicly.
         */
        static void setLinked(TagEntry entry, TagEntry tag){
            entry.linked = tag;
        }
        static void setValue(TagEntry entry, String value){
            entry.value = value;
        }
        static void setId(TagEntry entry, int id){
            entry.id = id;
        }
        /**
         * The name says default, but the value lands in rawValue; defaultValue itself is never
         * changed after construction.
         */
        static void setDefaultValue(TagEntry entry, String value){
            entry.rawValue = value;
        }
        static void setParent(TagEntry entry, TagEntry parent){
            entry.parent = parent;
        }
        static void setDepth(TagEntry entry, int depth){
            entry.depth = depth;
        }
        /**
         * An offset entry validates against its parent's date value; entries without a parent use
         * "".
         */
        public String getFormattedValue(TimeTokens tokens) {
            String parentValue = "";
            if (this.parent != null) {
                parentValue = this.parent.getValue();
            }
            return applyMode(getValue(), parentValue, tokens);
        }
        /**
         * Returns value cleaned for this entry's mode, or "" when it fails the rules. Mode 1 keeps
         * a date only if splitOffset accepts it. Mode 2 keeps a time only if it is a valid time
         * and the parent date splits. Mode 4 keeps only "true" or "false", ignoring case. Rating
         * keeps integers -1..5, e.g. "3" stays, "6" or "x" become "". Other entries pass
         * unchanged.
         */
        public String applyMode(String value, String parentValue, TimeTokens tokens) {
            if (this.mode == 1) {
                value = tokens.resolveDate(value);
                if (value.isEmpty() == false && PdfDates.splitOffset(value, null) == false)
                    value = "";
            } else if (this.mode == 2) {
                String dateValue = tokens.resolveDate(parentValue);
                // The time is resolved against the parent's text, so a valid offset with an
                // invalid parent date is still dropped.
                String timeValue = tokens.resolveTime(parentValue, value);
                if (timeValue.isEmpty() == false && (PdfDates.isTimeValue(timeValue) == false || PdfDates.splitOffset(dateValue, null) == false))
                    timeValue = "";
                value = timeValue;
            } else if (this.mode == 4) {
                if ("true".equalsIgnoreCase(value) == false && "false".equalsIgnoreCase(value) == false)
                    value = "";
            } else if ("Rating".equals(this.name)) {
                boolean valid = false;
                if (value.isEmpty()){
                    valid = false;
                }else {
                    try {
                        int rating = Integer.parseInt(value);
                        valid = (rating >= -1 && rating <= 5);
                    } catch (Exception e) {}
                }
                if (valid == false)
                    value = "";
            }
            return value;
        }

        public XmpNamespace getXmpProperty() {
            return this.xmpProperty;
        }
        /**
         * Like getFormattedValue, but also passes the linked offset entry's value, so a date can
         * be combined with its time part.
         */
        public String getExpandedValue(TimeTokens tokens) {
            String parentValue = "";
            if (this.parent != null)
                parentValue = this.parent.getValue();
            String linkedValue = "";
            if (this.linked != null)
                linkedValue = this.linked.getValue();
            return expandValue(getValue(), parentValue, linkedValue, tokens);
        }

        /**
         * For a date entry, returns the resolved date combined with the linked time. The result is
         * "" when the date is empty or does not split, or when combineDateTime returns null. An
         * invalid time is dropped before combining, leaving the date alone. Other modes fall back
         * to applyMode.
         */
        public String expandValue(String value, String parentValue, String linkedValue, TimeTokens tokens) {
            if (this.mode == 1) {
                String dateValue = tokens.resolveDate(value);
                String timeValue = tokens.resolveTime(value, linkedValue);
                String result = "";
                if (dateValue.isEmpty() == false && PdfDates.splitOffset(dateValue, null) == true) {
                    // A time value that is not a valid time is dropped
                    if (timeValue.isEmpty() == false && PdfDates.isTimeValue(timeValue) == false)
                        timeValue = "";
                    String dateTime = PdfDates.combineDateTime(dateValue, timeValue);
                    if (dateTime != null)
                        result = dateTime;
                }
                return result;
            }
            return applyMode(value, parentValue, tokens);
        }

        public boolean isSingleMode(){
            return (this.mode == 1);
        }
        public boolean hasTagInfo(){
            return (this.tagInfo != null);
        }

        public boolean isPairMode() {
            return (this.mode == 2);
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        /**
         * Trims the value and turns null into "", as the constructor does.
         */
        public void setRawValue(String value) {
            this.rawValue = "";
            if (value != null)
                this.rawValue = value.trim();
        }

        /**
         * Replaces the current value the same way, leaving rawValue as it was.
         */
        public void setDisplayValue(String value) {
            this.value = "";
            if (value != null)
                this.value = value.trim();
        }

        public boolean isHidden() {
            return this.hidden;
        }

        public TagEntry getLinkedEntry() {
            return this.linked;
        }

        public String getTagInfoName() {
            String name = "";
            if (this.tagInfo != null)
                name = this.tagInfo.name;
            return name;
        }

        public IptcField getIptcField() {
            return this.iptcField;
        }

        public String getName() {
            return this.name;
        }
        /**
         * The label is the string resource for id; buildDefaultEntries changes the id for
         * ImageDescription.
         */
        public String getLabel(Context context) {
            return ResourceUtils.getString(context, this.id);
        }
        public String getDescription(Context context) {
            String name = ResourceUtils.getString(context, this.id);
            String preamble;
            if (this.tagInfo != null)
                preamble = name;
            else if (this.iptcField == null)
                preamble = name;
            else if (this.xmpProperty != null)
                preamble = name + " (IPTC/XMP)";
            else
                preamble = name + " (IPTC)";
            // This second check covers the case the chain above left plain: no TagInfo, no IPTC
            // field, but an XMP property.
            if (this.tagInfo == null && this.xmpProperty != null)
                if (this.iptcField == null)
                    preamble = name + " (XMP)";
            return preamble;
        }
        public int getOrder() {
            return this.order;
        }
        public String getRawValue() {
            return this.rawValue;
        }

        public TagEntry getParent() {
            return this.parent;
        }

        public String getAlias() {
            return this.alias;
        }

        /**
         * 0 unless linkEntries filled the value from a default, in which case it holds that
         * default's source.
         */
        public int getDepth() {
            return this.depth;
        }

        public TagInfo getTagInfo() {
            return this.tagInfo;
        }

        public String getValue() {
            return this.value;
        }
    }
}
