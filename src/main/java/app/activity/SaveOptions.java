/*
 * Built from a preset record by reading each Save.* key with a default, and written back by
 * writeTo under the same keys. The metadata choice goes through MetadataOptions as one settings
 * string. writeTo stores only the fields the constructor reads; the other fields are not written
 * to the record.
 */
package app.activity;

import app.database.AppDatabase;
import app.dialog.StorageFileChecker;
import app.media.StorageUtils;
import app.pdf.Settings2;
import lib.image.bitmap.LBitmapCodec;
import metadata.TagTable;

/**
 * Where and how a batch run saves its results: the output folder and file name template (with
 * its serial number and an optional time stamp), the image format, quality and background, the
 * metadata to write and the writer settings. It is kept in the task's history record between
 * runs (writeTo, and the constructor reads it back).
 */
public class SaveOptions extends MetadataOptions {
    public String outputPath;
    public String outputName;
    public long serialNumber;
    public boolean addTimestamp;
    public LBitmapCodec.ImageFormat format;
    public int quality;
    public int backgroundColor;
    /** The metadata fields written into the results. */
    public final TagTable metadata = new TagTable();
    /** The encoder settings (JPEG subsampling, PDF page, ...). */
    public final Settings2 maxSize = new Settings2();
    /** Set when the task cannot write metadata. */
    public boolean readOnly;
    /**
     * For a document folder: the results are written to externalPath first, then copied into
     * the folder, where writer knows the documents already there.
     */
    public boolean useExternalPath;
    public String externalPath;
    public final StorageFileChecker writer = new StorageFileChecker();

    public SaveOptions(AppDatabase.PresetRecord record) {
        // The defaults are an output folder under external storage, the name template {#name#},
        // serial 1, no time stamp, JPEG at quality 95 and an opaque white background.
        outputPath = record.getString("Save.Path", StorageUtils.getExternalStoragePathWith("output"));
        outputName = record.getString("Save.Name", "{#name#}");
        serialNumber = record.getLong("Save.Serial", 1);
        addTimestamp = record.getBoolean("Save.Timestamp", false);
        // The format is stored by its constant name, and writeTo uses constantName, so the two
        // must stay in step.
        format = LBitmapCodec.formatFromName(record.getString("Save.Format",
                LBitmapCodec.constantName(LBitmapCodec.ImageFormat.JPEG)));
        quality = record.getInt("Save.Quality", 95);
        backgroundColor = record.getInt("Save.BackgroundColor", 0xFFFFFFFF);
        // An empty string is the default when the record holds no metadata settings.
        parseSettings(record.getString("Save.Metadata", ""));
    }

    /**
     * These keys must match the ones the constructor reads, or a saved value comes back as its
     * default.
     */
    public void writeTo(AppDatabase.PresetRecord record) {
        record.putString("Save.Path", outputPath);
        record.putString("Save.Name", outputName);
        record.putLong("Save.Serial", serialNumber);
        record.putBoolean("Save.Timestamp", addTimestamp);
        record.putString("Save.Format", LBitmapCodec.constantName(format));
        record.putInt("Save.Quality", quality);
        record.putInt("Save.BackgroundColor", backgroundColor);
        record.putString("Save.Metadata", buildSettingsString());
    }
}
