/*
 * Holds one file entry as an immutable record: path, title, URI, MIME type and a byte of flags.
 * Two comparators order entries by title through NaturalOrder, one ascending and one descending.
 */
package app.dialog;

import android.net.Uri;

import java.util.Comparator;

import app.storage.NaturalOrder;

public class FileEntry {

    /**
     * This is a raw Comparator that casts both arguments to FileEntry, so passing any other type
     * throws ClassCastException.
     */
    public static class DescendingTitleComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTitles((FileEntry) lhs, (FileEntry) rhs);
        }

        public int compareTitles(FileEntry lhs, FileEntry rhs) {
            // Negating the natural-order result reverses the sort.
            return -NaturalOrder.compare(lhs.title, rhs.title);
        }
    }

    public static class TitleComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTitles((FileEntry) lhs, (FileEntry) rhs);
        }

        public int compareTitles(FileEntry lhs, FileEntry rhs) {
            return NaturalOrder.compare(lhs.title, rhs.title);
        }
    }

    public final String path;
    public final String title;
    public final Uri uri;
    public final String mimeType;
    public final byte flags;

    /**
     * Builds an empty entry with blank path and title, no URI or MIME type, and flags 7.
     */
    public FileEntry() {
        this.path = "";
        this.title = "";
        this.uri = null;
        this.mimeType = null;
        this.flags = 7;
    }

    public FileEntry(String path, String title, Uri uri,
                     String mimeType, int flags) {
        this.path = path;
        this.title = title;
        this.uri = uri;
        this.mimeType = mimeType;
        // Only the low 8 bits of flags are kept; for example, 0x107 is stored as 7.
        this.flags = (byte) flags;
    }

}
