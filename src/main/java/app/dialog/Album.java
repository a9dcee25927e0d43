/*
 * Holds one album's fixed identity (title, sort key, path, group) together with a growable item
 * list and a replaceable cover reference. The copy constructor clones only the identity and
 * position into a fresh, empty album. AlbumComparator sorts albums by group, then sort key, then
 * path.
 */
package app.dialog;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;

import app.storage.NaturalOrder;

public class Album {
    public final String title;
    public final String sortKey;
    public final String path;
    public final VolumeInfo group;
    public final ArrayList items;
    public Uri coverUri;
    public String coverPath;
    public int position;

    public Album(String t, String s, String p, VolumeInfo g, Uri u, String c) {
        this.title = t;
        this.sortKey = s;
        this.path = p;
        this.group = g;
        this.items = new ArrayList();
        this.coverUri = u;
        this.coverPath = c;
    }

    /**
     * Copies identity and position only; the new album starts with its own empty item list and no
     * cover.
     */
    public Album(Album other) {
        this.title = other.title;
        this.sortKey = other.sortKey;
        this.path = other.path;
        this.group = other.group;
        this.items = new ArrayList();
        this.coverUri = null;
        this.coverPath = null;
        this.position = other.position;
    }

    // Orders by group index, then natural order of the sort key, then path
    public static class AlbumComparator implements Comparator {
        public int compare(Album o1, Album o2) {
            // For group indexes 2 and 5 this gives -3, so the first album sorts ahead without
            // looking at the keys.
            int result = o1.group.index - o2.group.index;
            if (result == 0) {
                result = NaturalOrder.compare(o1.sortKey, o2.sortKey);
            }
            // The path is the final tiebreak, so albums compare equal only when group index, sort
            // key and path all match.
            if (result == 0) {
                return o1.path.compareTo(o2.path);
            }
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compare((Album) o1, (Album) o2);
        }
    }
}
