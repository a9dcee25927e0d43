/*
 * Reads and writes the editor's saved preferences through the shared AppDatabase, calling
 * AppDatabase.getInstance() on every access and holding no setting values in this class. Save
 * settings cover filename formats, serial numbers, locations and per-format quality, while display
 * settings cover theme, canvas, grid, magnifier and panels. The serial number accessors all route
 * through clampSerialNumber, and two getters ignore storage on Android Q and later. The class has
 * only static members, so callers use it without an instance.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import app.database.AppDatabase;
import app.media.DeviceInfo;
import app.media.StorageUtils;
import androidx.core.util.Pair;
import log.Log2;

/**
 * Holds static accessors for settings kept in AppDatabase, each pairing a fixed key with a
 * default. Some getters clamp or translate the stored value, and the setters store values as given
 * unless noted.
 */
public abstract class AppSettings {

    /**
     * Passing null to the StorageUtils helpers yields the base paths used as defaults below.
     */
    public static final String defaultExternalLocation = StorageUtils.getExternalStoragePathWith(null);
    /**
     * This field must stay declared above defaultGalleryLocation, which reads it in its
     * initializer on versions below Q.
     */
    public static final String defaultStorageLocation = StorageUtils.getPhotoEditorPath(null, false);
    // "<folder type>:<location>"
    public static final String defaultGalleryLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? "3:"
        : "1:" + defaultStorageLocation;
    /**
     * These defaults are computed once, when the class is first loaded. A storage path that
     * changes later is not reflected here.
     */
    public static final String defaultFontDirectory = StorageUtils.getExternalStoragePath();

    //================================================================================
    // Filename of Image Capture
    //================================================================================

    public static void setCameraFilename(String format) {
        // The format is stored as given, with no check of its placeholders, and the next
        // getCameraFilename call returns it unchanged.
        AppDatabase.getInstance().putString("Home.Save.CameraFilename", format);
    }

    public static String getCameraFilename() {
        // The default format is shared by the gallery and new-image filenames. Each reads its own
        // key, so changing one leaves the others on their own value or default.
        return AppDatabase.getInstance().getString("Home.Save.CameraFilename", "IMG_{#date#}_{#time#}");
    }

    //================================================================================
    // Serial Number of Image Capture
    //================================================================================

    public static void setCameraSerialNumber(long number) {
        // The number is clamped before it is stored, so the range from 0 to 9999999999999999 holds
        // for whatever this key contains.
        AppDatabase.getInstance().putLong("Home.Save.CameraSerialNumber", clampSerialNumber(number));
    }

    /**
     * Returns 1 when the key has never been written, since the default also passes through
     * clampSerialNumber and is already in range.
     */
    public static long getCameraSerialNumber() {
        // The getter clamps again, so a value written under this key by any other path is still
        // returned within range. The same holds for the other serial number getters.
        return clampSerialNumber(AppDatabase.getInstance().getLong("Home.Save.CameraSerialNumber", 1L));
    }

    //================================================================================
    // Filename of Gallery
    //================================================================================

    public static void setGalleryFilename(String format) {
        // Kept under its own key, separate from the camera format, even though both start from the
        // same default.
        AppDatabase.getInstance().putString("Home.Save.GalleryFilename", format);
    }

    public static String getGalleryFilename() {
        return AppDatabase.getInstance().getString("Home.Save.GalleryFilename", "IMG_{#date#}_{#time#}");
    }

    //================================================================================
    // Serial Number of Gallery
    //================================================================================

    public static void setGallerySerialNumber(long number) {
        // A negative number is not stored as 0. For example, -1 is masked and then capped, so
        // 9999999999999999 is written.
        AppDatabase.getInstance().putLong("Home.Save.GallerySerialNumber", clampSerialNumber(number));
    }

    public static long getGallerySerialNumber() {
        // Returns 1 for an unset gallery counter, the same start as the camera counter.
        return clampSerialNumber(AppDatabase.getInstance().getLong("Home.Save.GallerySerialNumber", 1L));
    }

    //================================================================================
    // Gallery Location
    //================================================================================

    public static void setGalleryLocation(int folderType, String location) {
        // Trimming happens here and again when reading, so surrounding spaces never reach
        // the Pair. A null location throws before anything is stored.
        String value = folderType + ":" + location.trim();
        // For example, setGalleryLocation(2, " Photos ") stores "2:Photos". A negative folder type
        // such as -1 is written as "-1:Photos" and parses back to -1, because its colon is not at
        // index 0.
        AppDatabase.getInstance().putString("Home.Save.GalleryLocation", value);
    }

    /**
     * Parses the "<folder type>:<location>" string written by setGalleryLocation. When nothing is
     * stored, it falls back to defaultGalleryLocation.
     */
    public static Pair getGalleryLocation() {
        // On Q and later the default "3:" yields type 3 with an empty location. Below Q it yields
        // type 1 with defaultStorageLocation, so an empty location is a normal result here.
        String value = AppDatabase.getInstance().getString("Home.Save.GalleryLocation", defaultGalleryLocation);
        // indexOf returns -1 when there is no colon, and the test below treats that the same as a
        // leading colon.
        int separator = value.indexOf(':');

        int folderType = 1;
        String location = defaultStorageLocation;
        // The separator must come after at least one character. A value with no colon, or one that
        // starts with a colon, keeps folder type 1 and defaultStorageLocation.
        if (separator > 0) {
            // Integer.parseInt accepts a leading sign, so "+2:x" gives type 2 and "-1:x" gives -1.
            // A value such as " 2:x", with a space before the digit, fails and falls back to 1.
            try {
                // If the part before the colon is not an integer, the exception is logged and type
                // 1 is used. The location after the colon is still kept.
                folderType = Integer.parseInt(value.substring(0, separator));
            } catch (Exception e) {
                // The parse failure is logged before the fallback, so a malformed stored value
                // leaves a trace while the method still returns a result.
                Log2.logException(e);
                folderType = 1;
            }
            // Only the first colon splits the value, so a location that contains colons stays
            // whole. For example, "3:" gives type 3 with an empty location, and "2: a:b " gives
            // type 2 with "a:b".
            location = value.substring(separator + 1).trim();
        }
        // The Pair is raw, so callers get Object values back. The first is the Integer folder type
        // and the second is the String location, and both must be cast.
        return Pair.create(folderType, location);
    }

    //================================================================================
    // Generation of New Image
    //================================================================================

    public static void setNewFilename(String format) {
        // New-image filenames use their own key, with the same IMG_{#date#}_{#time#} default as
        // camera and gallery captures.
        AppDatabase.getInstance().putString("Home.Save.NewFilename", format);
    }

    public static String getNewFilename() {
        return AppDatabase.getInstance().getString("Home.Save.NewFilename", "IMG_{#date#}_{#time#}");
    }

    //================================================================================
    // Serial Number of Newly Generated Image
    //================================================================================

    public static void setNewSerialNumber(long number) {
        // Like the other serial setters, this clamps out-of-range values rather than rejecting
        // them, so the call never fails on its argument.
        AppDatabase.getInstance().putLong("Home.Save.NewSerialNumber", clampSerialNumber(number));
    }

    public static long getNewSerialNumber() {
        return clampSerialNumber(AppDatabase.getInstance().getLong("Home.Save.NewSerialNumber", 1L));
    }

    //================================================================================
    // Filename of External File
    //================================================================================

    public static void setExternalFilename(String format) {
        AppDatabase.getInstance().putString("Home.Save.ExternalFilename", format);
    }

    public static String getExternalFilename() {
        // Unlike the capture formats, the external file format defaults to {#name#} alone, with no
        // date or time tokens.
        return AppDatabase.getInstance().getString("Home.Save.ExternalFilename", "{#name#}");
    }

    //================================================================================
    // Serial Number of External File
    //================================================================================

    public static void setExternalSerialNumber(long number) {
        // Clamped on write. For example, the 17-digit 12345678901234567 is stored as
        // 9999999999999999.
        AppDatabase.getInstance().putLong("Home.Save.ExternalSerialNumber", clampSerialNumber(number));
    }

    public static long getExternalSerialNumber() {
        return clampSerialNumber(AppDatabase.getInstance().getLong("Home.Save.ExternalSerialNumber", 1L));
    }

    public static void setExternalLocation(String location) {
        // The location is stored as given, without the trimming that setGalleryLocation applies,
        // so surrounding spaces are kept.
        AppDatabase.getInstance().putString("Home.Save.ExternalLocation", location);
    }

    public static String getExternalLocation() {
        // Falls back to defaultExternalLocation, the path computed when the class was loaded,
        // whenever nothing has been saved.
        return AppDatabase.getInstance().getString("Home.Save.ExternalLocation", defaultExternalLocation);
    }

    //================================================================================
    // Filename of External Storage
    //================================================================================

    public static void setStorageFilename(String format) {
        // This key has a dot between Storage and Filename, so it is distinct from a
        // Home.Save.StorageFilename key. Only this exact spelling is read back.
        AppDatabase.getInstance().putString("Home.Save.Storage.Filename", format);
    }

    public static String getStorageFilename() {
        return AppDatabase.getInstance().getString("Home.Save.Storage.Filename", "{#name#}");
    }

    //================================================================================
    // Serial Number of External Storage
    //================================================================================

    public static void setStorageSerialNumber(long number) {
        // Storage serial numbers follow the same clamping as the other serial number keys.
        AppDatabase.getInstance().putLong("Home.Save.Storage.SerialNumber", clampSerialNumber(number));
    }

    public static long getStorageSerialNumber() {
        return clampSerialNumber(AppDatabase.getInstance().getLong("Home.Save.Storage.SerialNumber", 1L));
    }

    //================================================================================
    // JPEG Quality
    //================================================================================

    public static void setJpegQuality(int quality) {
        // Quality is stored without clamping. Any int, including a negative one or one over 100,
        // is stored and returned as is.
        AppDatabase.getInstance().putInt("Home.Save.JpegQuality", quality);
    }

    public static int getJpegQuality() {
        // Returns 95 when no JPEG quality has been saved.
        return AppDatabase.getInstance().getInt("Home.Save.JpegQuality", 95);
    }

    public static void setJpegSubsampling(int subsampling) {
        AppDatabase.getInstance().putInt("Home.Save.Jpeg.Subsampling", subsampling);
    }

    public static int getJpegSubsampling() {
        // The default of 444 matches the PDF subsampling default. The stored value is not checked
        // against any set of choices.
        return AppDatabase.getInstance().getInt("Home.Save.Jpeg.Subsampling", 444);
    }

    //================================================================================
    // WebP Quality
    //================================================================================

    public static void setWebpQuality(int quality) {
        // WebP quality is not clamped either, and its default of 100 differs from the 95 used for
        // JPEG and PDF.
        AppDatabase.getInstance().putInt("Home.Save.WebP.Quality", quality);
    }

    public static int getWebpQuality() {
        return AppDatabase.getInstance().getInt("Home.Save.WebP.Quality", 100);
    }

    //================================================================================
    // WebP Compression Type
    //================================================================================

    public static void setWebpCompressionType(int compressionType) {
        // This key uses "Webp", while the quality key uses "WebP". Stored values are found only
        // under the exact spelling.
        AppDatabase.getInstance().putInt("Home.Save.Webp.CompressionType", compressionType);
    }

    public static int getWebpCompressionType() {
        return AppDatabase.getInstance().getInt("Home.Save.Webp.CompressionType", 0);
    }

    //================================================================================
    // Gif Background Color
    //================================================================================

    public static void setGifBackgroundColor(int color) {
        AppDatabase.getInstance().putInt("Home.Save.Gif.BackgroundColor", color);
    }

    public static int getGifBackgroundColor() {
        // Color.BLACK is an opaque ARGB int. A stored color keeps its alpha byte exactly as the
        // setter wrote it.
        return AppDatabase.getInstance().getInt("Home.Save.Gif.BackgroundColor", Color.BLACK);
    }

    //================================================================================
    // Gif Color Mode
    //================================================================================

    public static void setGifColorMode(String colorMode) {
        // The color mode is kept as a free string and is not matched against known names here.
        AppDatabase.getInstance().putString("Home.Save.Gif.ColorMode", colorMode);
    }

    public static String getGifColorMode() {
        // Returns the empty string, not null, when nothing has been stored.
        return AppDatabase.getInstance().getString("Home.Save.Gif.ColorMode", "");
    }

    //================================================================================
    // Pdf Background Color
    //================================================================================

    public static void setPdfBackgroundColor(int color) {
        AppDatabase.getInstance().putInt("Home.Save.Pdf.BackgroundColor", color);
    }

    public static int getPdfBackgroundColor() {
        return AppDatabase.getInstance().getInt("Home.Save.Pdf.BackgroundColor", Color.BLACK);
    }

    //================================================================================
    // Pdf Subsampling
    //================================================================================

    public static void setPdfSubsampling(int subsampling) {
        AppDatabase.getInstance().putInt("Home.Save.Pdf.Subsampling", subsampling);
    }

    public static int getPdfSubsampling() {
        // Shares the 444 default with JPEG subsampling but uses its own key, so the two settings
        // can differ.
        return AppDatabase.getInstance().getInt("Home.Save.Pdf.Subsampling", 444);
    }

    //================================================================================
    // Pdf Quality
    //================================================================================

    public static void setPdfQuality(int quality) {
        // This key is spelled "PDF", while the other PDF settings use "Pdf". Keys are matched
        // exactly as written, so changing either spelling would lose values that were already
        // saved.
        AppDatabase.getInstance().putInt("Home.Save.PDF.Quality", quality);
    }

    public static int getPdfQuality() {
        // The getter must use the same PDF spelling as the setter, or it would only ever see the
        // default of 95.
        return AppDatabase.getInstance().getInt("Home.Save.PDF.Quality", 95);
    }

    //================================================================================
    // Default Background Color
    //================================================================================

    public static void setDefaultBackgroundColor(int color) {
        AppDatabase.getInstance().putInt("Home.Save.DefaultBackgroundColor", color);
    }

    public static int getDefaultBackgroundColor() {
        // Opaque black is also the default for the GIF, PDF and canvas colors, each under its own
        // key.
        return AppDatabase.getInstance().getInt("Home.Save.DefaultBackgroundColor", Color.BLACK);
    }

    //================================================================================
    // Theme
    //================================================================================

    public static void setTheme(String theme) {
        // Unlike most keys here, Theme has no dotted prefix.
        AppDatabase.getInstance().putString("Theme", theme);
    }

    public static String getTheme() {
        // Returns an empty string when no theme has been chosen.
        return AppDatabase.getInstance().getString("Theme", "");
    }

    //================================================================================
    // Status Bar
    //================================================================================

    public static void setShowStatusBar(boolean checked) {
        // Stored as given on every device. Once stored, a value always overrides the
        // Chromebook-based default in isShowStatusBar.
        AppDatabase.getInstance().putBoolean("Window.ShowStatusBar", checked);
    }

    public static boolean isShowStatusBar(Context context) {
        // The context is used only to choose the default. When nothing is stored, the status bar
        // is shown by default only on a Chromebook.
        return AppDatabase.getInstance().getBoolean("Window.ShowStatusBar", DeviceInfo.isRunningOnChromebook(context));
    }

    //================================================================================
    // Hardware Acceleration
    //================================================================================

    public static void setHardwareAcceleration(boolean checked) {
        AppDatabase.getInstance().putBoolean("Window.HardwareAcceleration", checked);
    }

    public static boolean isHardwareAcceleration() {
        // Hardware acceleration is on by default when nothing has been stored.
        return AppDatabase.getInstance().getBoolean("Window.HardwareAcceleration", true);
    }

    //================================================================================
    // Thumbnail Scale Mode
    //================================================================================

    public static void setThumbnailScaleMode(String scaleMode) {
        AppDatabase.getInstance().putString("Home.Thumbnail.ScaleMode", scaleMode);
    }

    public static String getThumbnailScaleMode() {
        // No names are checked on read or write, and the empty string is returned when none is
        // stored.
        return AppDatabase.getInstance().getString("Home.Thumbnail.ScaleMode", "");
    }

    //================================================================================
    // Undo enabled
    //================================================================================

    public static void setUndoEnabled(int count) {
        // The key is named Enabled but holds an int, which is stored without any range check. The
        // default is 1.
        AppDatabase.getInstance().putInt("Home.Undo.Enabled", count);
    }

    public static int getUndoEnabled() {
        return AppDatabase.getInstance().getInt("Home.Undo.Enabled", 1);
    }

    //================================================================================
    // Minimum Quality
    //================================================================================

    public static void setMinQuality(int quality) {
        // Quality is clamped to the range 1 to 30 on write. For example, 50 is stored as 30 and 0
        // is stored as 1.
        quality = Math.max(Math.min(quality, 30), 1);
        AppDatabase.getInstance().putInt("Home.Save.Quality.Min", quality);
    }

    public static int getMinQuality() {
        // The default of 30 is the top of the allowed range, so an unset value reads back as 30.
        int quality = AppDatabase.getInstance().getInt("Home.Save.Quality.Min", 30);
        // The value is clamped again on read, so anything stored under this key without
        // setMinQuality still comes back in the range 1 to 30.
        return Math.max(Math.min(quality, 30), 1);
    }

    //================================================================================
    // Background Mode
    //================================================================================

    public static void setBackgroundMode(String mode) {
        // The mode is stored as given, so a numeric code written here is translated on read. For
        // example, setBackgroundMode("2") makes getBackgroundMode return "checkerboard".
        AppDatabase.getInstance().putString("Home.Background.Mode", mode);
    }

    public static String getBackgroundMode() {
        String mode = AppDatabase.getInstance().getString("Home.Background.Mode", "");
        // Translates stored numeric modes "1", "2" and "3" to their names. Any other value,
        // including the empty default and unknown strings, is returned as stored.
        if ("1".equals(mode)) {
            mode = "box";
        } else if ("2".equals(mode)) {
            mode = "checkerboard";
        } else if ("3".equals(mode)) {
            mode = "grid";
        }
        // For example, a stored "4" or "box" is returned unchanged.
        return mode;
    }

    //================================================================================
    // Brightness
    //================================================================================

    public static void setBrightness(int brightness) {
        // Brightness is stored as any int, including a negative one, with no clamping on either
        // side.
        AppDatabase.getInstance().putInt("Home.Brightness", brightness);
    }

    public static int getBrightness() {
        // Returns -1 when nothing is stored. Every stored value passes through unchanged.
        return AppDatabase.getInstance().getInt("Home.Brightness", -1);
    }

    //================================================================================
    // Folder Picker
    //================================================================================

    public static void setFolderPicker(int picker) {
        AppDatabase.getInstance().putInt("Home.FolderPicker", picker);
    }

    public static int getFolderPicker() {
        // From Q onward this always returns 0 whatever is stored. setFolderPicker still writes the
        // key, but the stored value has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 0;
        }
        // Below Q the stored value is returned unchecked. Its default of 0 is also the value
        // forced on Q and later.
        return AppDatabase.getInstance().getInt("Home.FolderPicker", 0);
    }

    //================================================================================
    // Font Directory
    //================================================================================

    public static void setFontDirectory(String directory) {
        // The directory is stored as given, with no trimming or existence check.
        AppDatabase.getInstance().putString("Object.FontDirectory", directory);
    }

    public static String getFontDirectory() {
        // Falls back to defaultFontDirectory, the external storage path taken once when the class
        // was loaded.
        return AppDatabase.getInstance().getString("Object.FontDirectory", defaultFontDirectory);
    }

    //================================================================================
    // Storage Access Framework
    //================================================================================

    public static void setSafEnabled(boolean enabled) {
        AppDatabase.getInstance().putBoolean("Home.Saf.Enabled", enabled);
    }

    public static boolean isSafEnabled() {
        // From Q onward this always returns true, so setSafEnabled(false) only takes effect on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        // Below Q, SAF stays on unless false has been stored, because the default is true.
        return AppDatabase.getInstance().getBoolean("Home.Saf.Enabled", true);
    }

    //================================================================================
    // Sampling Mode
    //================================================================================

    public static void setSamplingMode(String mode) {
        AppDatabase.getInstance().putString("Home.SamplingMode", mode);
    }

    public static String getSamplingMode() {
        // Returns "Ask" when nothing is stored. The mode is a free string and is not validated.
        return AppDatabase.getInstance().getString("Home.SamplingMode", "Ask");
    }

    //================================================================================
    // Panel Position
    //================================================================================

    public static void setPanelPosition(boolean multiWindow, int position) {
        // Multi-window and normal layouts keep their positions under separate keys, so setting one
        // never changes the other.
        AppDatabase.getInstance().putInt(multiWindow ? "Home.PanelPosition.MultiWindow" : "Home.PanelPosition", position);
    }

    public static int getPanelPosition(boolean multiWindow) {
        int position;
        if (multiWindow) {
            // The multi-window layout defaults to 2 and the normal layout to 0 when their keys
            // have never been written.
            position = AppDatabase.getInstance().getInt("Home.PanelPosition.MultiWindow", 2);
        } else {
            position = AppDatabase.getInstance().getInt("Home.PanelPosition", 0);
        }
        // Only 0, 1 and 2 are accepted, and anything else yields 0. In multi-window mode this also
        // replaces the default of 2, so a bad stored value there reads back as 0, not 2.
        if (position == 0 || position == 1 || position == 2) {
            return position;
        }
        return 0;
    }

    //================================================================================
    // Magnifier Size
    //================================================================================

    public static void setMagnifierSize(int size) {
        // Any size is stored, including values below 30 that getMagnifierSize later replaces with
        // 80.
        AppDatabase.getInstance().putInt("Home.Magnifier.Size", size);
    }

    public static int getMagnifierSize() {
        // For example, a stored 20 reads back as 80, while a stored 500 is returned as 500.
        int size = AppDatabase.getInstance().getInt("Home.Magnifier.Size", 80);
        // Only a lower bound is enforced, and there is no upper limit. A stored value below 30
        // reads back as the default of 80, not as 30.
        if (size < 30) {
            size = 80;
        }
        return size;
    }

    //================================================================================
    // Magnifier List
    //================================================================================

    public static void setMagnifierList(String list) {
        // The list is stored as one string, with no separator imposed. Because isInMagnifierList
        // tests substrings, a list of "brush,eraser" also matches the tool "erase".
        AppDatabase.getInstance().putString("Home.Magnifier.List", list);
    }

    public static boolean isInMagnifierList(String tool) {
        // Reads through getMagnifierList, so the empty default applies. With nothing stored, any
        // non-empty tool name yields false.
        String list = getMagnifierList();
        // The null test covers a null returned by the database read. In that case no tool counts
        // as listed.
        if (list != null) {
            // This is a plain substring test on the stored string, not a lookup of separate
            // entries. A tool name that appears anywhere inside the list matches, and an empty
            // tool name always matches.
            return list.contains(tool);
        }
        return false;
    }

    public static String getMagnifierList() {
        return AppDatabase.getInstance().getString("Home.Magnifier.List", "");
    }

    //================================================================================
    // Menu Order
    //================================================================================

    public static void setMenuOrder(String order) {
        // The order is one free string with an empty default, and nothing here parses or checks
        // it.
        AppDatabase.getInstance().putString("Home.MenuOrder", order);
    }

    public static String getMenuOrder() {
        return AppDatabase.getInstance().getString("Home.MenuOrder", "");
    }

    //================================================================================
    // Recent Max
    //================================================================================

    public static void setRecentMax(int max) {
        // Stored without clamping, so a maximum of zero or below is kept as written.
        AppDatabase.getInstance().putInt("Home.Recent.Max", max);
    }

    public static int getRecentMax() {
        // The default of 5 equals the initial maxRecent in PhotoRepository.
        return AppDatabase.getInstance().getInt("Home.Recent.Max", 5);
    }

    //================================================================================
    // Maximum Resolution Ratio
    //================================================================================

    public static void setMaxResolutionRatio(int ratio) {
        AppDatabase.getInstance().putInt("Home.MaxResolutionRatio", ratio);
    }

    public static int getMaxResolutionRatio() {
        // Only the getter clamps, to the range 50 to 100. The setter stores any value, so a stored
        // 30 reads back as 50 and a stored 120 reads back as 100.
        return Math.min(Math.max(AppDatabase.getInstance().getInt("Home.MaxResolutionRatio", 100), 50), 100);
    }

    //================================================================================
    // Enforce Bitmap Interpolation
    //================================================================================

    public static void setForceBitmapInterpolation(String rendering) {
        // Stores the string as given, so "0" and "1" are translated only on read. For example,
        // setForceBitmapInterpolation("1") makes the getter return "on".
        AppDatabase.getInstance().putString("Home.Canvas.ForceBitmapInterpolation", rendering);
    }

    public static String getForceBitmapInterpolation() {
        String rendering = AppDatabase.getInstance().getString("Home.Canvas.ForceBitmapInterpolation", "");
        // "0" maps to the empty string and "1" maps to "on". Every other value is passed through
        // unchanged.
        if ("0".equals(rendering)) {
            rendering = "";
        } else if ("1".equals(rendering)) {
            rendering = "on";
        }
        return rendering;
    }

    //================================================================================
    // Canvas Background Color
    //================================================================================

    public static void setCanvasBackgroundColor(int color) {
        AppDatabase.getInstance().putInt("Home.Canvas.BackgroundColor", color);
    }

    public static int getCanvasBackgroundColor() {
        // Black is also the default when the canvas background color has never been set.
        return AppDatabase.getInstance().getInt("Home.Canvas.BackgroundColor", Color.BLACK);
    }

    //================================================================================
    // Grid Color
    //================================================================================

    public static void setGridColor(String color) {
        // The grid and checkerboard colors are kept as strings, not as ints like the other colors,
        // and each defaults to the empty string.
        AppDatabase.getInstance().putString("Home.Background.Grid.Color", color);
    }

    public static String getGridColor() {
        return AppDatabase.getInstance().getString("Home.Background.Grid.Color", "");
    }

    //================================================================================
    // Grid Size
    //================================================================================

    public static void setGridSize(String size) {
        // Grid size is a string, while checkerboard size is an int, so the two are stored and read
        // with different types.
        AppDatabase.getInstance().putString("Home.Background.Grid.Size", size);
    }

    public static String getGridSize() {
        return AppDatabase.getInstance().getString("Home.Background.Grid.Size", "");
    }

    //================================================================================
    // Grid Position
    //================================================================================

    public static void setGridPosition(String position) {
        // Grid position is stored as a free string with an empty default, and no format is
        // checked.
        AppDatabase.getInstance().putString("Home.Background.Grid.Position", position);
    }

    public static String getGridPosition() {
        return AppDatabase.getInstance().getString("Home.Background.Grid.Position", "");
    }

    //================================================================================
    // Checkerboard Color
    //================================================================================

    public static void setCheckerboardColor(String color) {
        // Like the grid color, the checkerboard color is a string with an empty default.
        AppDatabase.getInstance().putString("Home.Background.Checkerboard.Color", color);
    }

    public static String getCheckerboardColor() {
        return AppDatabase.getInstance().getString("Home.Background.Checkerboard.Color", "");
    }

    //================================================================================
    // Checkerboard Size
    //================================================================================

    public static void setCheckerboardSize(int size) {
        // Checkerboard size is stored unclamped and reads back as 100 when nothing is stored.
        AppDatabase.getInstance().putInt("Home.Background.Checkerboard.Size", size);
    }

    public static int getCheckerboardSize() {
        return AppDatabase.getInstance().getInt("Home.Background.Checkerboard.Size", 100);
    }

    //================================================================================
    // Serial Number
    //================================================================================

    private static final long SERIAL_NUMBER_MIN = 0L;
    /**
     * The upper bound has 16 digits. Every serial number getter, setter, increment and decrement
     * passes through clampSerialNumber, so no stored or returned serial number exceeds this value.
     */
    private static final long SERIAL_NUMBER_MAX = 9999999999999999L;

    /**
     * Maps any long into the range from SERIAL_NUMBER_MIN to SERIAL_NUMBER_MAX. Values already in
     * range are returned unchanged.
     */
    public static long clampSerialNumber(long number) {
        // Masking clears only the sign bit, so a negative input is not turned into its absolute
        // value. For example, -1 becomes Long.MAX_VALUE and is then capped to 9999999999999999,
        // while Long.MIN_VALUE becomes 0. The result always lies between 0 and SERIAL_NUMBER_MAX.
        number &= 0x7fffffffffffffffL;
        // After masking, the value is never negative, so only the upper cap is needed. For
        // example, 12345 passes through as 12345.
        return Math.min(number, SERIAL_NUMBER_MAX);
    }

    /**
     * Increment serial number.
     * @param number serial number
     */
    public static long incrementSerialNumber(long number) {
        // Clamping first means a negative or oversized input is normalized before the step. For
        // example, -1 clamps to the maximum and then stays there.
        number = clampSerialNumber(number);
        // Increment stops at the maximum instead of wrapping. Calling it with 9999999999999999
        // returns 9999999999999999.
        if (number < SERIAL_NUMBER_MAX) {
            // The check above guarantees the number is below the maximum, so this step cannot
            // overflow or leave the range.
            ++number;
        }
        return number;
    }

    /**
     * Decrement serial number.
     * @param number serial number
     */
    public static long decrementSerialNumber(long number) {
        // The input is clamped before the step, so an out-of-range value is normalized before it
        // is decremented.
        number = clampSerialNumber(number);
        // Decrement stops at 0, so repeated calls never produce a negative value.
        if (number > SERIAL_NUMBER_MIN) {
            // The check above keeps the number above 0, so this step stays in range. For example,
            // 1 becomes 0, and 0 stays 0.
            --number;
        }
        // For example, decrementSerialNumber(Long.MIN_VALUE) returns 0, because clamping maps it
        // to 0 and the step is skipped.
        return number;
    }

}
