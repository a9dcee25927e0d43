package app.color.metadata;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import base.MetadataBase;
import container.MetadataContainer;
import iptc.IptcDataSet;
import iptc.IptcEntry;
import iptc.IptcPacket;
import iptc.IptcTag;
import iptc.IptcWriter;
import log.Log2;

import org.apache.commons.imaging.ImageWriteException;

public abstract class MetadataIo extends MetadataBase {
  /**
   * Returns null when writing fails, so a null result from callers covers both nothing to write
   * and a write error.
   */
  private static byte[] toBytes(IptcDataSet dataSet) {
    try {
      IptcWriter iptcWriter = new IptcWriter();
      byte[] iptcData = iptcWriter.writeDataSet(dataSet);
      return iptcData;
    } catch (ImageWriteException | IOException ex) {
      Log2.error(ex);
    }
    return null;
  }

  /**
   * Any failure discards the whole list and returns null rather than a partial one.
   */
  public static TagList extractIptc(MetadataContainer container) {
    if (container == null) {
      return null;
    }

    try {
      TagList list = new TagList("IPTC");

      List<IptcEntry> entries = container.dataSet.getEntries();
      for (int i = 0; i < entries.size(); i++) {
        IptcEntry entry = entries.get(i);
        list.add(entry.tag.getName(), entry.getValue());
      }

      return list;
    } catch (Exception ex) {
      Log2.error(ex);
    }

    return null;
  }

  /**
   * These two tags may repeat and are handled as lists instead of single values.
   */
  private static boolean isListKey(int type) {
    return ((type == IptcTag.KEYWORDS.getType()) || (type == IptcTag.SUBJECT_REFERENCE.getType()));
  }

  public static void fillFromIptc(MetadataContainer container, HashMap map) {
    if (container == null) {
      return;
    }
    SparseArray<String> iptc = new SparseArray<>();
    try {
      List<IptcEntry> entries = container.dataSet.getEntries();
      for (int i = 0; i < entries.size(); i++) {
        // Each entry has its own try, so one bad entry is logged and skipped without dropping the
        // rest.
        try {
          IptcEntry entry = entries.get(i);

          int type = entry.tag.getType();
          // Repeated keyword and subject-reference entries are joined with newlines, skipping
          // blanks. For every other tag, the last entry wins.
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
          Log2.error(ex);
        }
      }
    } catch (Exception ex) {
      Log2.error(ex);
      return;
    }

    // Only definitions with an IPTC field are filled, and only with non-blank values.
    List<ExifTagSet.TagDefinition> defs = ExifTagSet.getTagDefinitions();
    for (ExifTagSet.TagDefinition def : defs) {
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

    // Date and time created become the two EXIF keys only when PdfDates returns a pair.
    String[] dateTime = PdfDates.fromIptc(
        iptc.get(IptcTag.DATE_CREATED.getType()),
        iptc.get(IptcTag.TIME_CREATED.getType())
    );
    if (dateTime != null) {
      map.put("DateTimeOriginal", dateTime[0]);
      map.put("OffsetTimeOriginal", dateTime[1]);
    }

  }

  public static MetadataContainer parseMetadata(byte[] data) {
    if ((data != null) && (data.length > 0)) {
      try {
        IptcWriter iptcWriter = new IptcWriter();
        // OutOfMemoryError is caught too, so oversized or corrupt input gives null.
        IptcDataSet dataSet = iptcWriter.readDataSet(data);
        return new MetadataContainer(dataSet);
      } catch (Exception | OutOfMemoryError ex) {
        Log2.error(ex);
      }
    }

    return null;
  }

  public static MetadataContainer parseMetadataAlt(byte[] data) {
    if ((data != null) && (data.length > 0)) {
      try {
        IptcWriter iptcWriter = new IptcWriter();
        IptcDataSet dataSet = iptcWriter.readDataSetFrom(data, null);
        return new MetadataContainer(dataSet);
      } catch (Exception | OutOfMemoryError ex) {
        Log2.error(ex);
      }
    }

    return null;
  }

  public static byte[] mergeMetadata(ExifTagSet tagSet, MetadataContainer container, TimeTokens tokens) {
    ArrayList<IptcEntry> iptc = new ArrayList<>();
    if (container != null) {
      // Marks every IPTC tag the tag set can supply, plus date and time created. Existing entries
      // for these are dropped, so the tag set's values replace them.
      SparseBooleanArray map = new SparseBooleanArray();
      List<ExifTagSet.TagDefinition> defs = ExifTagSet.getTagDefinitions();
      for (ExifTagSet.TagDefinition def : defs) {
        if (def.iptcField != null) {
          map.put(def.iptcField.iptcTag.getType(), true);
        }
      }
      map.put(IptcTag.DATE_CREATED.getType(), true);
      map.put(IptcTag.TIME_CREATED.getType(), true);

      try {
        List<IptcEntry> entries = container.dataSet.getEntries();
        for (int i = 0; i < entries.size(); i++) {
          try {
            IptcEntry entry = entries.get(i);

            int type = entry.tag.getType();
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

    ArrayList<IptcEntry> exifEntries = new ArrayList<>();

    String dateValue = null;
    String offsetValue = null;

    List<ExifTagSet.TagEntry> entries = tagSet.getEntries();
    for (ExifTagSet.TagEntry entry : entries) {
      ExifTagSet.IptcField field = entry.getIptcField();
      if (field != null) {
        String value = entry.getFormattedValue(tokens);
        if (!value.isEmpty()) {
          if (isListKey(field.iptcTag.getType())) {
            String[] multiValues;
            if (field.iptcTag.getType() == IptcTag.KEYWORDS.getType()) {
              // Keywords split on comma, semicolon or newline, and subject references on newline
              // only. For example, "a, b;;c" gives a, b and c.
              multiValues = value.split("[,;\n]");
            } else {
              multiValues = value.split("\n");
            }
            int multiCount = 0;
            // Moves trimmed non-blank parts to the front of the array in place; multiCount is how
            // many are kept.
            for (int j = 0; j < multiValues.length; j++) {
              multiValues[j] = multiValues[j].trim();
              if (multiValues[j].length() > 0) {
                multiValues[multiCount] = multiValues[j];
                multiCount++;
              }
            }
            if (multiCount > 0) {
              for (int j = 0; j < multiCount; j++) {
                exifEntries.add(new IptcEntry(field.iptcTag, multiValues[j]));
              }
            }
          } else {
            exifEntries.add(new IptcEntry(field.iptcTag, value));
          }
        }
      }
      // Date and offset are read from entries with these names whether or not they have an IPTC
      // field.
      if ("DateTimeOriginal".equals(entry.getName())) {
        dateValue = entry.getFormattedValue(tokens);
      }
      if ("OffsetTimeOriginal".equals(entry.getName())) {
        offsetValue = entry.getFormattedValue(tokens);
      }
    }

    if (dateValue != null) {
      String[] dateTime = PdfDates.toIptc(dateValue, offsetValue);
      if (dateTime != null) {
        exifEntries.add(new IptcEntry(IptcTag.DATE_CREATED, dateTime[0]));
        exifEntries.add(new IptcEntry(IptcTag.TIME_CREATED, dateTime[1]));
      }
    }

    // Untouched container entries go after the ones built from the tag set.
    exifEntries.addAll(iptc);

    // Nothing to write gives null, not an empty block.
    if (exifEntries.size() <= 0) {
      return null;
    }

    byte[] rawData;
    try {
      IptcWriter iptcWriter = new IptcWriter();
      rawData = iptcWriter.writePackets(exifEntries);
    } catch (ImageWriteException ex) {
      Log2.error(ex);
      return null;
    } catch (Exception ex) {
      Log2.error(ex);
      return null;
    }

    List<IptcPacket> packets = new ArrayList<>();
    byte[] emptyData = new byte[0];
    // Wraps the written entries in one packet with ID 1028 and an empty byte array;
    // serializeUpdated uses the same layout.
    IptcPacket packet = new IptcPacket(1028, emptyData, rawData);
    packets.add(packet);
    IptcDataSet dataSet = new IptcDataSet(exifEntries, packets);

    return toBytes(dataSet);
  }

  public static byte[] serializeIptc(MetadataContainer container) {
    if (container == null) {
      return null;
    }
    return toBytes(container.dataSet);
  }

  public static byte[] serializeUpdated(ExifTagSet tagSet, MetadataContainer container, TimeTokens tokens) {
    if (container == null) {
      return null;
    }

    ArrayList<IptcEntry> iptc = new ArrayList<>();

    try {
      List<IptcEntry> entries = container.dataSet.getEntries();
      for (int i = 0; i < entries.size(); i++) {
        try {
          IptcEntry entry = entries.get(i);
          int type = entry.tag.getType();
          // Keeps everything except date and time created. If the tag set's date gives no pair,
          // the old date and time are dropped, not kept.
          if ((type != IptcTag.DATE_CREATED.getType()) && (type != IptcTag.TIME_CREATED.getType())) {
            iptc.add(entry);
          }
        } catch (Exception ex) {
          Log2.error(ex);
        }
      }
    } catch (Exception ex) {
      Log2.error(ex);
    }

    String dateValue = tagSet.getValue("DateTimeOriginal", tokens);
    String offsetValue = tagSet.getValue("OffsetTimeOriginal", tokens);
    String[] dateTime = PdfDates.toIptc(dateValue, offsetValue);
    if (dateTime != null) {
      iptc.add(new IptcEntry(IptcTag.DATE_CREATED, dateTime[0]));
      iptc.add(new IptcEntry(IptcTag.TIME_CREATED, dateTime[1]));
    }

    // Returns null when nothing remains, so an empty container serialises to null.
    if (iptc.size() <= 0) {
      return null;
    }

    byte[] rawData;
    try {
      IptcWriter iptcWriter = new IptcWriter();
      rawData = iptcWriter.writePackets(iptc);
    } catch (ImageWriteException ex) {
      Log2.error(ex);
      return null;
    } catch (Exception ex) {
      Log2.error(ex);
      return null;
    }

    List<IptcPacket> packets = new ArrayList<>();
    byte[] emptyData = new byte[0];
    IptcPacket packet = new IptcPacket(1028, emptyData, rawData);
    packets.add(packet);
    IptcDataSet dataSet = new IptcDataSet(iptc, packets);

    return toBytes(dataSet);
  }
}
