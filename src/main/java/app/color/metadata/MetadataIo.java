/*
 * Reads and rewrites the IPTC records held in a Photoshop APP13 segment with the Apache Commons
 * Imaging IPTC parser. parseMetadata and parseMetadataAlt turn raw segment bytes into a
 * JpegPhotoshopMetadata, which extractIptc lists as name/value pairs and fillFromIptc copies into
 * a map keyed by TagTable field names. mergeMetadata and serializeUpdated go the other way,
 * building IPTC records from a TagTable, keeping chosen records and the non-IPTC blocks of the
 * existing container, then encoding the result through toBytes. Errors are logged, and most end in
 * a null result.
 */
package app.color.metadata;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import log.Log2;
import metadata.TagTable;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcParser;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;

public abstract class MetadataIo {
  /**
   * Encodes the data set with writePhotoshopApp13Segment; write or I/O errors are logged and give
   * null, which the public writers pass back to their callers.
   */
  private static byte[] toBytes(PhotoshopApp13Data dataSet) {
    try {
      IptcParser iptcWriter = new IptcParser();
      byte[] iptcData = iptcWriter.writePhotoshopApp13Segment(dataSet);
      return iptcData;
    } catch (ImageWriteException | IOException ex) {
      Log2.error(ex);
    }
    return null;
  }

  /**
   * Lists every record in stored order, keeping repeated types as separate entries; any failure
   * drops the partial list and returns null.
   */
  public static TagList extractIptc(JpegPhotoshopMetadata container) {
    if (container == null) {
      return null;
    }

    try {
      TagList list = new TagList("IPTC");

      List<IptcRecord> entries = container.photoshopApp13Data.getRecords();
      for (int i = 0; i < entries.size(); i++) {
        IptcRecord entry = entries.get(i);
        list.add(entry.iptcType.getName(), entry.getValue());
      }

      return list;
    } catch (Exception ex) {
      Log2.error(ex);
    }

    return null;
  }

  /**
   * Keywords and subject references are the repeatable types: readers join their records with
   * newlines and writers split them back into one record per value.
   */
  private static boolean isListKey(int type) {
    return ((type == IptcTypes.KEYWORDS.getType()) || (type == IptcTypes.SUBJECT_REFERENCE.getType()));
  }

  public static void fillFromIptc(JpegPhotoshopMetadata container, HashMap map) {
    if (container == null) {
      return;
    }
    // Collects one string per IPTC type: list types gather trimmed, non-empty values joined by
    // "\n", while for any other type a later record replaces an earlier one, untrimmed.
    SparseArray<String> iptc = new SparseArray<>();
    try {
      List<IptcRecord> entries = container.photoshopApp13Data.getRecords();
      for (int i = 0; i < entries.size(); i++) {
        try {
          IptcRecord entry = entries.get(i);

          int type = entry.iptcType.getType();
          if (isListKey(type)) {
            String value = entry.getValue();
            if (value != null) {
              value = value.trim();
              if (value.length() > 0) {
                String exist = iptc.get(type);
                if (exist == null) {
                  exist = value;
                  iptc.put(type, exist);
                } else {
                  exist += "\n" + value;
                  iptc.put(type, exist);
                }
              }
            }
          } else {
            iptc.put(type, entry.getValue());
          }
        } catch (Exception ex) {
          // A bad record is logged and skipped without stopping the loop.
          Log2.error(ex);
        }
      }
    } catch (Exception ex) {
      // If the record list itself can't be read, map is left untouched.
      Log2.error(ex);
      return;
    }

    // Only types mapped by a TagTable definition reach map, trimmed and only when non-empty, under
    // the definition's name.
    List<TagTable.TagDefinition> defs = TagTable.getTagDefinitions();
    for (TagTable.TagDefinition def : defs) {
      if (def.iptcField != null) {
        String value = iptc.get(def.iptcField.iptcTag.getType());
        if (value != null) {
          value = value.trim();
          if (value.length() > 0) {
            map.put(def.name, value);
          }
        }
      }
    }

    // Date and time created are combined by PdfDates.fromIptc into the DateTimeOriginal and
    // OffsetTimeOriginal keys; a null result leaves those keys as they were.
    String[] dateTime = PdfDates.fromIptc(
        iptc.get(IptcTypes.DATE_CREATED.getType()),
        iptc.get(IptcTypes.TIME_CREATED.getType())
    );
    if (dateTime != null) {
      map.put("DateTimeOriginal", dateTime[0]);
      map.put("OffsetTimeOriginal", dateTime[1]);
    }

  }

  /**
   * Null or empty input gives null without calling the parser; parse errors, OutOfMemoryError
   * included, are logged and give null.
   */
  public static JpegPhotoshopMetadata parseMetadata(byte[] data) {
    if ((data != null) && (data.length > 0)) {
      try {
        IptcParser iptcWriter = new IptcParser();
        PhotoshopApp13Data dataSet = iptcWriter.parsePhotoshopSegment(data, false);
        return new JpegPhotoshopMetadata(dataSet);
      } catch (Exception | OutOfMemoryError ex) {
        Log2.error(ex);
      }
    }

    return null;
  }

  /**
   * Same as parseMetadata except the parser gets a null ImagingParameters instead of the boolean
   * flag.
   */
  public static JpegPhotoshopMetadata parseMetadataAlt(byte[] data) {
    if ((data != null) && (data.length > 0)) {
      try {
        IptcParser iptcWriter = new IptcParser();
        PhotoshopApp13Data dataSet = iptcWriter.parsePhotoshopSegment(data, (org.apache.commons.imaging.ImagingParameters) null);
        return new JpegPhotoshopMetadata(dataSet);
      } catch (Exception | OutOfMemoryError ex) {
        Log2.error(ex);
      }
    }

    return null;
  }

  /**
   * New records built from the tag set come first, followed by the container's records of types
   * the tag table doesn't manage, so managed types are replaced rather than duplicated.
   */
  public static byte[] mergeMetadata(TagTable tagSet, JpegPhotoshopMetadata container, TimeTokens tokens) {
    ArrayList<IptcRecord> iptc = new ArrayList<>();
    if (container != null) {
      // Marks every type a tag definition maps, plus date and time created, as managed;
      // SparseBooleanArray.get returns false for unmarked types, so those records are kept.
      SparseBooleanArray map = new SparseBooleanArray();
      List<TagTable.TagDefinition> defs = TagTable.getTagDefinitions();
      for (TagTable.TagDefinition def : defs) {
        if (def.iptcField != null) {
          map.put(def.iptcField.iptcTag.getType(), true);
        }
      }
      map.put(IptcTypes.DATE_CREATED.getType(), true);
      map.put(IptcTypes.TIME_CREATED.getType(), true);

      try {
        List<IptcRecord> entries = container.photoshopApp13Data.getRecords();
        for (int i = 0; i < entries.size(); i++) {
          try {
            IptcRecord entry = entries.get(i);

            int type = entry.iptcType.getType();
            if (!map.get(type)) {
              iptc.add(entry);
            }
          } catch (Exception ex) {
            Log2.error(ex);
          }
        }
      } catch (Exception ex) {
        Log2.error(ex);
      }
    }

    ArrayList<IptcRecord> exifEntries = new ArrayList<>();

    String dateValue = null;
    String offsetValue = null;

    List<TagTable.TagEntry> entries = tagSet.getEntries();
    for (TagTable.TagEntry entry : entries) {
      TagTable.IptcField field = entry.getIptcField();
      if (field != null) {
        // An empty formatted value writes no record, so clearing a field in the tag set removes it
        // from the output.
        String value = entry.getFormattedValue(tokens);
        if (!value.isEmpty()) {
          if (isListKey(field.iptcTag.getType())) {
            String[] multiValues;
            if (field.iptcTag.getType() == IptcTypes.KEYWORDS.getType()) {
              // Keywords split on comma, semicolon or newline, subject references only on newline;
              // values are trimmed and empties dropped by compacting in place, so "a, b;;c" gives
              // a, b and c as three records.
              multiValues = value.split("[,;\n]");
            } else {
              multiValues = value.split("\n");
            }
            int multiCount = 0;
            for (int j = 0; j < multiValues.length; j++) {
              multiValues[j] = multiValues[j].trim();
              if (multiValues[j].length() > 0) {
                multiValues[multiCount] = multiValues[j];
                multiCount++;
              }
            }
            if (multiCount > 0) {
              for (int j = 0; j < multiCount; j++) {
                exifEntries.add(new IptcRecord(field.iptcTag, multiValues[j]));
              }
            }
          } else {
            exifEntries.add(new IptcRecord(field.iptcTag, value));
          }
        }
      }
      // Date and offset are taken by entry name whether or not the entry has an IPTC field; the
      // last matching entry wins.
      if ("DateTimeOriginal".equals(entry.getName())) {
        dateValue = entry.getFormattedValue(tokens);
      }
      if ("OffsetTimeOriginal".equals(entry.getName())) {
        offsetValue = entry.getFormattedValue(tokens);
      }
    }

    if (dateValue != null) {
      // With no DateTimeOriginal entry neither date nor time record is written, and the
      // container's were already excluded as managed.
      String[] dateTime = PdfDates.toIptc(dateValue, offsetValue);
      if (dateTime != null) {
        exifEntries.add(new IptcRecord(IptcTypes.DATE_CREATED, dateTime[0]));
        exifEntries.add(new IptcRecord(IptcTypes.TIME_CREATED, dateTime[1]));
      }
    }

    exifEntries.addAll(iptc);

    // With no records at all nothing is written, and the container's non-IPTC blocks are not kept
    // either.
    if (exifEntries.size() <= 0) {
      return null;
    }

    byte[] rawData;
    try {
      IptcParser iptcWriter = new IptcParser();
      rawData = iptcWriter.writeIPTCBlock(exifEntries);
    } catch (ImageWriteException ex) {
      Log2.error(ex);
      return null;
    } catch (Exception ex) {
      Log2.error(ex);
      return null;
    }

    // The container's non-IPTC blocks keep their order and one new block holding the encoded
    // records is added last, so the old IPTC block is not carried over.
    List<IptcBlock> packets = new ArrayList<>();
    if (container != null) {
      packets.addAll(container.photoshopApp13Data.getNonIptcBlocks());
    }
    byte[] emptyData = new byte[0];
    IptcBlock packet = new IptcBlock(1028, emptyData, rawData);
    packets.add(packet);
    PhotoshopApp13Data dataSet = new PhotoshopApp13Data(exifEntries, packets);

    return toBytes(dataSet);
  }

  /**
   * Re-encodes the container's data unchanged; null in gives null out.
   */
  public static byte[] serializeIptc(JpegPhotoshopMetadata container) {
    if (container == null) {
      return null;
    }
    return toBytes(container.photoshopApp13Data);
  }

  /**
   * Keeps every container record except date and time created, then adds those two from the tag
   * set's DateTimeOriginal and OffsetTimeOriginal; no other tag-set field is written.
   */
  public static byte[] serializeUpdated(TagTable tagSet, JpegPhotoshopMetadata container, TimeTokens tokens) {
    if (container == null) {
      return null;
    }

    ArrayList<IptcRecord> iptc = new ArrayList<>();

    try {
      List<IptcRecord> entries = container.photoshopApp13Data.getRecords();
      for (int i = 0; i < entries.size(); i++) {
        try {
          IptcRecord entry = entries.get(i);
          int type = entry.iptcType.getType();
          if ((type != IptcTypes.DATE_CREATED.getType()) && (type != IptcTypes.TIME_CREATED.getType())) {
            iptc.add(entry);
          }
        } catch (Exception ex) {
          Log2.error(ex);
        }
      }
    } catch (Exception ex) {
      Log2.error(ex);
    }

    String dateValue = tagSet.getFormattedValue("DateTimeOriginal", tokens);
    String offsetValue = tagSet.getFormattedValue("OffsetTimeOriginal", tokens);
    // When PdfDates.toIptc returns null the old date and time records stay dropped.
    String[] dateTime = PdfDates.toIptc(dateValue, offsetValue);
    if (dateTime != null) {
      iptc.add(new IptcRecord(IptcTypes.DATE_CREATED, dateTime[0]));
      iptc.add(new IptcRecord(IptcTypes.TIME_CREATED, dateTime[1]));
    }

    if (iptc.size() <= 0) {
      return null;
    }

    byte[] rawData;
    try {
      IptcParser iptcWriter = new IptcParser();
      rawData = iptcWriter.writeIPTCBlock(iptc);
    } catch (ImageWriteException ex) {
      Log2.error(ex);
      return null;
    } catch (Exception ex) {
      Log2.error(ex);
      return null;
    }

    // Same block assembly as mergeMetadata, starting from the container's non-IPTC blocks.
    List<IptcBlock> packets = new ArrayList<>(container.photoshopApp13Data.getNonIptcBlocks());
    byte[] emptyData = new byte[0];
    IptcBlock packet = new IptcBlock(1028, emptyData, rawData);
    packets.add(packet);
    PhotoshopApp13Data dataSet = new PhotoshopApp13Data(iptc, packets);

    return toBytes(dataSet);
  }
}
