/*
 * Holds the state of one opened photo as plain fields with null-safe setters. Strings fall back to
 * "", the format to UNKNOWN and the EXIF handler to a new empty one, so readers see no null there.
 * set copies another instance wholesale but keeps this object's own density holder. loadExif
 * replaces the handler with one freshly read from the uri. The format setter also derives the mime
 * type, so a different mime type has to be set after the format to stick.
 */
package app.curve;

import android.content.Context;
import android.net.Uri;
import android.util.Size;

import app.color.metadata.ExifHandler;
import app.color.metadata.ImageEdit;
import app.storage.Formats;
import lib.image.bitmap.LBitmapCodec;

/**
 * What the editor knows of the photo it shows: where it came from (uri, name, path), its file
 * (format, mime type, size, time), its size in pixels, its metadata (the EXIF handler read from the
 * file) and the density the save applies, and the PDF document info used when saving as PDF. The
 * photo view (CurveHostView) fills it when it opens a photo; an empty one stands for no photo.
 */
public class DocumentInfo {

    /**
     * Null until a photo is opened; loadExif reads nothing while it is null.
     */
    private Uri uri;
    private String displayName = "";
    private String filePath = "";
    private LBitmapCodec.ImageFormat format = LBitmapCodec.ImageFormat.UNKNOWN;
    private String mimeType = "";
    private long fileSize = 0;
    private long dateModified = 0;
    private int width = 0;
    private int height = 0;
    private int originalWidth = 0;
    private int originalHeight = 0;
    private ExifHandler exif = new ExifHandler();
    /**
     * Final, so set and setDensity copy values into this one holder rather than swapping it, and a
     * reference taken from getDensity stays the live one.
     */
    private final ImageEdit density = new ImageEdit();
    private app.color.metadata.DocumentInfo documentInfo = new app.color.metadata.DocumentInfo();

    /**
     * The tone curve the photo's metadata carries, as points; this editor reads none, so it has
     * no points.
     */
    public static final class Curve {
        private final float[] points;

        public Curve(float[] points) {
            // A null array becomes an empty one, so hasPoints needs no null check; the field below
            // passes null, so its hasPoints is always false.
            this.points = (points != null) ? points : new float[0];
        }

        public boolean hasPoints() {
            return points.length > 0;
        }
    }

    private final Curve curve = new Curve(null);

    public DocumentInfo() {
    }

    public Curve getCurve() {
        return curve;
    }

    /**
     * Copies every field of other (the EXIF handler and PDF info are shared, not copied).
     */
    public void set(DocumentInfo other) {
        uri = other.uri;
        displayName = other.displayName;
        filePath = other.filePath;
        format = other.format;
        mimeType = other.mimeType;
        fileSize = other.fileSize;
        dateModified = other.dateModified;
        width = other.width;
        height = other.height;
        originalWidth = other.originalWidth;
        originalHeight = other.originalHeight;
        exif = other.exif;
        // Density goes through set because the field is final; the EXIF handler and PDF info are
        // taken by reference.
        density.set(other.density);
        documentInfo = other.documentInfo;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * The file name shown to the user, e.g. "photo.jpg".
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = (name != null) ? name : "";
    }

    /**
     * The name without its extension, the default name of a saved copy.
     */
    public String getName() {
        String name = displayName;
        // dot > 0 keeps names that only start with a dot whole: "photo.jpg" gives "photo",
        // "a.b.jpg" gives "a.b", ".nomedia" and "README" stay as they are.
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String path) {
        filePath = (path != null) ? path : "";
    }

    public LBitmapCodec.ImageFormat getFormat() {
        return format;
    }

    public void setFormat(LBitmapCodec.ImageFormat format) {
        this.format = (format != null) ? format : LBitmapCodec.ImageFormat.UNKNOWN;
        // The mime type follows the format, so a later setMimeType overrides it and an earlier one
        // is lost.
        this.mimeType = LBitmapCodec.mimeType(this.format);
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = (mimeType != null) ? mimeType : "";
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long size) {
        fileSize = size;
    }

    /**
     * The file's modification time in ms, 0 when unknown.
     */
    public long getDateModified() {
        return dateModified;
    }

    /**
     * Same value as getDateModified.
     */
    public long getFileTime() {
        return dateModified;
    }

    public void setDateModified(long time) {
        dateModified = time;
    }

    /**
     * The size of the photo being edited, or with original the size of the file as opened.
     */
    public Size getSize(boolean original) {
        // A new Size each call; before setSize or setOriginalSize both read 0 × 0.
        return original ? new Size(originalWidth, originalHeight) : new Size(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOriginalSize(int width, int height) {
        originalWidth = width;
        originalHeight = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * One line for tool headers: "W × H".
     */
    public String getDescription() {
        return Formats.formatDimensions(width, height);
    }

    public ExifHandler getExif() {
        return exif;
    }

    public ExifHandler getExifHandler() {
        return exif;
    }

    public void setExif(ExifHandler exif) {
        // Null falls back to an empty handler, so getExif and getExifHandler don't return null.
        this.exif = (exif != null) ? exif : new ExifHandler();
    }

    /**
     * Reads the metadata of the photo's file.
     */
    public void loadExif(Context context) {
        // A fresh handler rather than reloading the current one, so a handler shared with another
        // DocumentInfo through set is left alone; with no uri the result is an empty handler.
        ExifHandler handler = new ExifHandler();
        if (uri != null) {
            handler.load(context, uri);
        }
        exif = handler;
    }

    /**
     * The density (resolution) a save writes into the file.
     */
    public ImageEdit getDensity() {
        return density;
    }

    public void setDensity(ImageEdit edit) {
        // Null resets this holder instead of clearing the reference.
        if (edit != null) {
            density.set(edit);
        } else {
            density.reset();
        }
    }

    /**
     * The document info a PDF save writes.
     */
    public app.color.metadata.DocumentInfo getDocumentInfo() {
        return documentInfo;
    }
}
