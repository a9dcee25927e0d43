/*
 * Holds one list entry and its display data. The constructor takes the name from the path,
 * loadInfo may replace the name, size and time from the uri's provider or the file, and the state
 * string carries the mutable fields both ways. The parcel form writes path, uri text, stateId and
 * that state string. The parcel constructor reads them back in the same order and rebuilds the
 * rest through fromStateString.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Locale;

import app.media.StorageUtils;
import log.Log2;

/**
 * One image (or file) in a tool's list: a local path, or a content uri with its text as path. tag
 * is the tool's per-item value (the PDF group, the GIF frame delay), rotation is in degrees.
 * loadInfo reads the name, size and time once; the state string keeps them so a restored list
 * need not read them again.
 */
public class MediaItem implements Parcelable {
    public final String path;
    public final Uri uri;
    public int tag;
    public int rotation;
    public boolean selected;
    /** Set on frames that a tool extracted into its cache folder. */
    public boolean extracted;
    public String displayName;
    /** Kept with extracted frames: the source's label and type. */
    public String label;
    public String mimeType;
    public long size;
    public long lastModified;
    /** Where the state string was written, for the list's saved state. */
    public int stateId;

    public MediaItem(String path, Uri uri, int tag) {
        this.path = path;
        this.uri = uri;
        this.tag = tag;
        // A first name taken from the path, used until loadInfo or a state string replaces it.
        this.displayName = StorageUtils.getFileName(path);
    }

    /**
     * Reads name, size and modification time from the uri or the file; runs off the main thread.
     */
    public void loadInfo(Context context, Locale locale) {
        try {
            // A uri wins over the path: the path is only opened as a file when uri is null.
            if (uri != null) {
                // 2: display name, 4: size, 8: modification time
                StorageUtils.FileInfo info = StorageUtils.queryFileInfo(context, uri, 2L | 4L | 8L);
                // An empty or missing provider name keeps the name taken from the path.
                if (info.name != null && info.name.length() > 0) {
                    displayName = info.name;
                }
                size = info.size;
                lastModified = info.lastModified;
            } else {
                File file = new File(path);
                displayName = file.getName();
                // File reports 0 for length and time when the file does not exist.
                size = file.length();
                lastModified = file.lastModified();
            }
        } catch (Exception e) {
            Log2.logException(e);
        }
    }

    public String toStateString() {
        // Seven lines with displayName last, so a newline inside the name survives: split with
        // limit 7 puts the rest into the final part. Example: tag 3, rotation 90, selected, size
        // 2048, time 1000 and name a.jpg give "3\n90\n1\n0\n2048\n1000\na.jpg".
        return tag + "\n" + rotation + "\n" + (selected ? 1 : 0) + "\n" + (extracted ? 1 : 0) + "\n"
                + size + "\n" + lastModified + "\n" + (displayName != null ? displayName : "");
    }

    /**
     * A null or malformed string leaves the item as it is.
     */
    public void fromStateString(String state, Locale locale) {
        if (state == null) {
            return;
        }
        String[] parts = state.split("\n", 7);
        if (parts.length < 7) {
            return;
        }
        try {
            tag = Integer.parseInt(parts[0]);
            rotation = Integer.parseInt(parts[1]);
            // Flags are true only for the exact text 1; anything else reads as false.
            selected = "1".equals(parts[2]);
            extracted = "1".equals(parts[3]);
            size = Long.parseLong(parts[4]);
            lastModified = Long.parseLong(parts[5]);
            // A null displayName was written as empty text, so it comes back as an empty string,
            // not null.
            displayName = parts[6];
        } catch (NumberFormatException e) {
            Log2.logException(e);
        }
    }

    protected MediaItem(Parcel in) {
        // Must read in the same order writeToParcel writes: path, uri text, stateId, state string.
        path = in.readString();
        String uriText = in.readString();
        uri = uriText != null ? Uri.parse(uriText) : null;
        stateId = in.readInt();
        fromStateString(in.readString(), Locale.US);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        // A null uri travels as a null string and comes back as null.
        dest.writeString(uri != null ? uri.toString() : null);
        dest.writeInt(stateId);
        dest.writeString(toStateString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are in the parcel.
        return 0;
    }

    /**
     * Required by Parcelable to rebuild items and arrays from a parcel.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
