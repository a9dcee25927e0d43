/*
 * Holds a list of metadata tag entries, a creator string and an on/off flag, and turns them into
 * either the body of a PDF Info dictionary or an XMP packet. Values come in from a TagTable
 * through loadState, or from a saved key/value string through restoreState. saveState writes them
 * back in the form restoreState reads. Both builders always emit the producer and the dates, and
 * add the user entries and the creator only while the object is enabled. Keywords pass through
 * normalizeKeywords in both outputs, so the two outputs agree.
 */
package app.color.metadata;

import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;

import log.Log2;
import app.storage.KeyValueCodec;
import metadata.TagTable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentInfo {
    /**
     * Raw list of TagTable.TagEntry, iterated in order by both builders and by the state methods.
     */
    private final ArrayList entries;
    private String creator;
    private boolean enabled;

    public DocumentInfo() {
        this.entries = new ArrayList();
        // Each entry named "Title" is inserted at the front instead of appended, so it is emitted
        // first. If the defaults held several, the last one seen would end up first.
        for (TagTable.TagEntry field : (ArrayList<TagTable.TagEntry>) TagTable.buildDefaultEntries()) {
            if ("Title".equals(field.getName())) {
                entries.add(0, field);
            } else {
                entries.add(field);
            }
        }
        // A fresh object has an empty creator and is disabled, so it adds only the producer and
        // the dates to either output.
        this.creator = "";
        this.enabled = false;
    }

    /**
     * Builds the concatenated "/Key value" pairs of a PDF Info dictionary, without the surrounding
     * dictionary brackets. Each value goes through PdfStrings.toPdfString, so alias K with value
     * Ann gives "/K(Ann)". Fields with a null alias or an empty formatted value are skipped. With
     * a null or disabled doc, only the producer and the dates are written.
     */
    public static String buildInfoString(DocumentInfo doc, Calendar creationTime) {
        StringBuilder sb = new StringBuilder();
        if (doc != null && doc.isEnabled()) {
            TimeTokens options = new TimeTokens();
            options.setCurrentTime(creationTime);
            // The options carry creationTime as the current time and a file time of 0.
            // buildXmpPacket sets them up the same way, so fields format alike in both outputs.
            options.setFileTime(0L);
            for (TagTable.TagEntry field : (ArrayList<TagTable.TagEntry>) doc.entries) {
                String name = field.getName();
                String value = field.getFormattedValue(options);
                String key = field.getAlias();
                if (key != null && !value.isEmpty()) {
                    if ("Keywords".equals(name)) {
                        // Keywords is the only field rewritten before output. If normalizing
                        // leaves nothing, as for ",;", the key is dropped instead of being written
                        // with an empty value.
                        String normalized = normalizeKeywords(value);
                        if (!normalized.isEmpty()) {
                            sb.append('/').append(key).append(PdfStrings.toPdfString(normalized));
                        }
                    } else {
                        sb.append('/').append(key).append(PdfStrings.toPdfString(value));
                    }
                }
            }
            if (!doc.creator.isEmpty()) {
                sb.append("/Creator").append(PdfStrings.toPdfString(doc.creator));
            }
        }
        sb.append("/Producer").append(PdfStrings.toPdfString("Photo Editor (Example Studio) 11.3"));
        // One date string serves both CreationDate and ModDate. Both keys are left out when
        // DateTimeUtil.toInfoDate returns null.
        String date = DateTimeUtil.toInfoDate(creationTime);
        if (date != null) {
            String formatted = PdfStrings.toPdfString(date);
            sb.append("/CreationDate").append(formatted);
            sb.append("/ModDate").append(formatted);
        }
        return sb.toString();
    }

    /**
     * Builds an XMP packet with the same content as buildInfoString and serializes it with
     * ExifHandler.xmpToBytes. Returns null, after logging, when a property cannot be set, when
     * writeXmpTag reports a negative result, or when serialization fails. Callers must treat null
     * as "no packet", not as an empty one.
     */
    public static byte[] buildXmpPacket(DocumentInfo doc, String pdfVersion, Calendar creationTime) {
        XMPMeta xmp = XMPMetaFactory.create();
        if (doc != null && doc.isEnabled()) {
            TimeTokens options = new TimeTokens();
            options.setCurrentTime(creationTime);
            options.setFileTime(0L);
            for (TagTable.TagEntry field : (ArrayList<TagTable.TagEntry>) doc.entries) {
                if ("Keywords".equals(field.getName())) {
                    // Unlike the Info dictionary, keywords here come from getExpandedValue. The
                    // normalized comma list is stored as one Keywords property.
                    String expanded = normalizeKeywords(field.getExpandedValue(options));
                    if (expanded.length() > 0) {
                        try {
                            xmp.setProperty("http://ns.adobe.com/pdf/1.3/", "Keywords", expanded);
                        } catch (Exception e) {
                            Log2.error(e);
                            return null;
                        }
                    }
                } else if (ExifHandler.writeXmpTag(xmp, field, options) < 0) {
                    return null;
                }
            }
            if (!doc.creator.isEmpty()) {
                try {
                    xmp.setProperty("http://ns.adobe.com/xap/1.0/", "CreatorTool", doc.creator);
                } catch (Exception e) {
                    Log2.error(e);
                    return null;
                }
            }
        }
        try {
            xmp.setProperty("http://ns.adobe.com/pdf/1.3/", "PDFVersion", pdfVersion);
            xmp.setProperty("http://ns.adobe.com/pdf/1.3/", "Producer", "Photo Editor (Example Studio) 11.3");
            String date = DateTimeUtil.toXmpDate(creationTime);
            if (date != null) {
                xmp.setProperty("http://ns.adobe.com/xap/1.0/", "CreateDate", date);
                xmp.setProperty("http://ns.adobe.com/xap/1.0/", "ModifyDate", date);
            }
            // The inner catch covers serialization failures. The outer one covers failures from
            // the setProperty calls above.
            try {
                return ExifHandler.xmpToBytes(xmp, null);
            } catch (Exception e) {
                Log2.error(e);
                return null;
            }
        } catch (Exception e) {
            Log2.error(e);
            return null;
        }
    }

    /**
     * Splits on commas, semicolons and newlines, trims each piece, compacts the non-empty pieces
     * to the front of the same array and joins them with commas. For "a; b,,\n c" the pieces are
     * "a", " b", "", "", " c", which gives count 3 and the result "a,b,c".
     */
    private static String normalizeKeywords(String value) {
        String[] parts = value.split("[,;\n]");
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
            if (parts[i].length() > 0) {
                parts[count] = parts[i];
                count++;
            }
        }
        if (count > 0) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < count; j++) {
                if (j > 0) {
                    sb.append(',');
                }
                sb.append(parts[j]);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Returns the internal list itself, so changes made through it alter what the builders and
     * saveState use.
     */
    public ArrayList getEntries() {
        return this.entries;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Loads values with no creator and leaves the object disabled.
     */
    public void load(TagTable table) {
        loadState(table, null, false);
    }

    /**
     * Copies raw values from table by entry name and uses each one as both the raw and the display
     * value. An entry missing from table gets null for both, and a name repeated in table keeps
     * its last value. A null source becomes an empty creator.
     */
    public void loadState(TagTable table, String source, boolean state) {
        HashMap values = new HashMap();
        for (TagTable.TagEntry field : (List<TagTable.TagEntry>) table.getEntries()) {
            values.put(field.getName(), field.getRawValue());
        }
        for (TagTable.TagEntry field : (ArrayList<TagTable.TagEntry>) this.entries) {
            String value = (String) values.get(field.getName());
            field.setRawValue(value);
            field.setDisplayValue(value);
        }
        this.creator = source == null ? "" : source;
        this.enabled = state;
    }

    /**
     * Reverses saveState, but sets only display values and leaves raw values untouched. Missing
     * keys give a null display value or an empty creator. The object is enabled only when
     * "_enabled" is exactly "1".
     */
    public void restoreState(String encoded) {
        Map values = KeyValueCodec.decode(encoded);
        for (TagTable.TagEntry field : (ArrayList<TagTable.TagEntry>) this.entries) {
            field.setDisplayValue((String) values.get(field.getName()));
        }
        String creator = (String) values.get("_creator");
        this.creator = creator == null ? "" : creator;
        this.enabled = "1".equals(values.get("_enabled"));
    }

    /**
     * Stores each entry's getValue under its name, plus the reserved "_creator" and "_enabled"
     * keys, the latter as "1" or "0".
     */
    public String saveState() {
        Map values = new HashMap();
        for (TagTable.TagEntry field : (ArrayList<TagTable.TagEntry>) this.entries) {
            values.put(field.getName(), field.getValue());
        }
        values.put("_creator", this.creator);
        values.put("_enabled", this.enabled ? "1" : "0");
        return KeyValueCodec.encode(values);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
