package shape;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.media.StorageUtils;
import lib.exception.LException;
import log.Log2;

/**
 * Describes one available system or user-imported font.
 */
public class FontInfo implements Comparable {
    /** Short display name shown in controller lists. */
    private final String displayName;

    /**
     * Key: a "System." name, an absolute path, a "*"-prefixed path relative to the
     * user font directory, or a "!path|name" reference.
     */
    private final String key;

    /** Typeface instance cached for built-in entries. */
    private final Typeface typeface;

    /** Built-in font entries exposed for system defaults. */
    private static final FontInfo[] BUILT_IN_FONTS = {
            new FontInfo("Droid Sans", "System.SansSerif", Typeface.SANS_SERIF),
            new FontInfo("Droid Sans Bold", "System.SansSerif.Bold",
                    Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)),
            new FontInfo("Droid Serif", "System.Serif", Typeface.SERIF),
            new FontInfo("Droid Serif Bold", "System.Serif.Bold",
                    Typeface.create(Typeface.SERIF, Typeface.BOLD)),
            new FontInfo("Droid Serif Italic", "System.Serif.Italic",
                    Typeface.create(Typeface.SERIF, Typeface.ITALIC)),
            new FontInfo("Droid Sans Mono", "System.Monospace", Typeface.MONOSPACE)
    };

    /** Cached path of the user font directory. */
    private static String systemFontDir = null;

    /** Flag indicating whether the font directory has been resolved. */
    private static boolean systemFontDirLoaded = false;

    /**
     * Only built-in entries pass a typeface. File entries pass null and are loaded through
     * FontCache on demand.
     */
    protected FontInfo(String displayName, String key, Typeface typeface) {
        this.displayName = displayName;
        this.key = key;
        this.typeface = typeface;
    }

    // -------------------------------------------------------------------------
    // Font file helpers
    // -------------------------------------------------------------------------

    /**
     * Resolves a <tt>FontFile</tt> setting to a file path.
     *
     * @param context Application context.
     * @param fontFileSetting Raw font setting value.
     *
     * @return File path, or null when the setting does not reference a file.
     */
    public static String resolveFontFile(Context context, String fontFileSetting) {
        // Gives a path for "/" absolute keys, "*" user-directory keys and "!path|name" keys.
        // "System." keys, "!" without '|', and anything else give null. For example, "!/a/b.ttf|B"
        // gives "/a/b.ttf".
        if (fontFileSetting == null) {
            return null;
        }

        if (fontFileSetting.startsWith("/")) {
            // Absolute path
            return fontFileSetting;
        }

        if (fontFileSetting.startsWith("*")) {
            // File in user font directory
            String dir = getFontDirectory(context);
            // "*" keys cannot resolve while the user font directory is unavailable.
            if (dir == null) {
                return null;
            }
            String filename = fontFileSetting.substring(1);
            return dir + "/" + filename;
        }

        if (fontFileSetting.startsWith("!")) {
            // path is the part before '|'
            int sep = fontFileSetting.indexOf('|');
            if (sep >= 0) {
                return fontFileSetting.substring(1, sep);
            }
        }

        return null;
    }

    /**
     * Returns the user font directory, caching the result.
     *
     * @param context Application context.
     */
    public static String getFontDirectory(Context context) {
        // The lookup runs once. A failure is cached as null as well and is retried only after
        // clearFontDirCache.
        if (!systemFontDirLoaded) {
            try {
                systemFontDir = StorageUtils.getFontPath(context);
            } catch (LException e) {
                Log2.logException(e);
                systemFontDir = null;
            }
            systemFontDirLoaded = true;
        }
        return systemFontDir;
    }

    // -------------------------------------------------------------------------
    // Font lists
    // -------------------------------------------------------------------------

    /**
     * Loads all available fonts into the given list (built-ins first, then
     * the system font directories) sorted by name.
     *
     * @param list Target list.
     */
    public static void loadAllFonts(ArrayList list) {
        // Add built-in fonts first so they appear before any on-disk entries.
        Collections.addAll(list, BUILT_IN_FONTS);

        // Scan the system font directories.
        scanDirectory(list, null, "/system/fonts", false, null);
        // Missing directories add nothing. No dirList is passed, so sub-directories are not
        // scanned, and keys are absolute paths.
        scanDirectory(list, null, "/system/font", false, null);
        scanDirectory(list, null, "/data/fonts", false, null);
        // Sorts by display name, ignoring case, so built-ins are ordered among disk fonts by name.
        Collections.sort(list);
    }

    /**
     * Clears the cached font directory so it is re-resolved on the next call.
     */
    public static void clearFontDirCache() {
        systemFontDir = null;
        systemFontDirLoaded = false;
    }

    /**
     * Creates an instance from a key.
     * Built-in font entries are re-used without touching the filesystem.
     *
     * @param key Key or path.
     */
    public static FontInfo findByKey(String key) {
        // Unknown or unusable keys fall back to the default font rather than null, so callers
        // always get an entry.
        if (key == null) {
            return getDefaultFont();
        }

        // Check built-in definitions first.
        for (FontInfo builtIn : BUILT_IN_FONTS) {
            // Built-ins are returned as the shared instances that carry their typeface.
            if (builtIn.getKey().equals(key)) {
                return builtIn;
            }
        }

        String name;
        if (key.startsWith("/")) {
            name = new File(key).getName();
        } else if (key.startsWith("*")) {
            name = key.substring(1);
            int sep = name.lastIndexOf('/');
            if (sep >= 0) {
                name = name.substring(sep + 1);
            }
        } else if (key.startsWith("!")) {
            // For "!" keys the display name is the part after '|', and the referenced file must
            // exist. A key without '|' falls back to the default.
            int sep = key.indexOf('|');
            if (sep < 0) {
                return getDefaultFont();
            }
            name = key.substring(sep + 1);
            File file = new File(key.substring(1, sep));
            if (!file.exists()) {
                return getDefaultFont();
            }
        } else {
            return getDefaultFont();
        }

        // Only the last extension is removed, and a leading dot is kept: "a.b.ttf" becomes "a.b",
        // while ".ttf" stays ".ttf".
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }

        // Returns a new instance on each call, with no typeface; getTypeface loads it.
        return new FontInfo(name, key, null);
    }

    // -------------------------------------------------------------------------
    // Private scan helper
    // -------------------------------------------------------------------------

    /**
     * Scans one directory, or one sub-directory of it, appending any <tt>.ttf</tt> /
     * <tt>.otf</tt> files found into <tt>list</tt>.  Also populates <tt>dirList</tt>
     * with any sub-directories found.
     *
     * @param list Entry destination list.
     * @param dirList Subdirectory destination list.
     * @param path Root directory path.
     * @param isRelativePath Whether keys are relative to the user font directory.
     * @param filterSubDir Optional sub-directory to scan.
     *
     * @return Total size of the fonts in bytes.
     */
    private static long scanDirectory(ArrayList list, ArrayList dirList,
                                      String path, boolean isRelativePath, String filterSubDir) {
        if (path == null) {
            return 0;
        }
        long totalSize = 0;
        File dir;

        // The sub-directory filter applies only to user-directory scans and is ignored for other
        // paths.
        if (isRelativePath) {
            if (filterSubDir != null && !filterSubDir.isEmpty()) {
                dir = new File(path + "/" + filterSubDir);
            } else {
                dir = new File(path);
            }
        } else {
            dir = new File(path);
        }

        if (!dir.exists()) {
            return 0;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                if (dirList != null) {
                    String name = file.getName();

                    // list sub-directories unless we are already scanning
                    // a sub-directory of the user font directory
                    if ((!name.startsWith(".")) &&
                            (!isRelativePath || (filterSubDir == null || filterSubDir.isEmpty()))) {
                        // Only one level is listed: sub-directories are collected at the top of
                        // the user directory, not while scanning inside one. Hidden ones are
                        // skipped.
                        dirList.add(file);
                    }
                }
                continue;
            }

            if (file.isFile()) {
                String name = file.getName();
                if (name.startsWith(".")) {
                    continue;
                }

                // Locale.US keeps the extension check independent of the device locale.
                String nameLower = name.toLowerCase(Locale.US);
                if (!nameLower.endsWith(".ttf") && !nameLower.endsWith(".otf")) {
                    continue;
                }

                // strip extension for display
                String displayName = name;
                int dot = name.lastIndexOf('.');
                if (dot > 0) {
                    displayName = name.substring(0, dot);
                }

                // User-directory keys start with "*" and include the sub-directory when one is
                // scanned, for example "*sub/a.ttf". findByKey and resolveFontFile read this form.
                if (isRelativePath) {
                    // font in user font directory
                    if (filterSubDir != null && !filterSubDir.isEmpty()) {
                        list.add(new FontInfo(displayName,
                                "*" + filterSubDir + "/" + name, null));
                    } else {
                        list.add(new FontInfo(displayName,
                                "*" + name, null));
                    }
                } else {
                    // font is not in user font directory, but we still need a key
                    list.add(new FontInfo(displayName,
                            file.getAbsolutePath(), null));
                }
                // The total counts only files accepted as fonts.
                totalSize += file.length();
            }
        }
        return totalSize;
    }

    /**
     * Scans a single directory (non-recursively) for font files and
     * sub-directories, then sorts both lists by name.
     *
     * @param dir Root directory to search.
     * @param fileList List to receive font definitions.
     * @param dirList  List to receive available sub-directories.
     * @param filterFontDir Whether keys are relative to the user font directory.
     * @param subDir A sub-dir within dir.
     *
     * @return Total size of the fonts in bytes.
     */
    public static long scanFonts(String dir, ArrayList fileList, ArrayList dirList, boolean filterFontDir, String subDir) {
        // dirList must be non-null and hold File objects, because FileNameComparator casts each
        // entry.
        long totalSize = scanDirectory(fileList, dirList, dir, filterFontDir, subDir);
        Collections.sort(fileList);
        Collections.sort(dirList, new FileNameComparator());
        return totalSize;
    }

    // -------------------------------------------------------------------------
    // Public static helpers
    // -------------------------------------------------------------------------

    /**
     * Returns the built-in default font (first entry of the built-in list).
     *
     * @return Default font descriptor.
     */
    public static FontInfo getDefaultFont() {
        return BUILT_IN_FONTS[0];
    }

    // -------------------------------------------------------------------------
    // Instance accessors
    // -------------------------------------------------------------------------

    /** Returns the key. */
    public String getKey() {
        return key;
    }

    /**
     * Returns the value that should be written to <tt>FontFile</tt> preference
     * (empty string for "!"-references, the key otherwise).
     *
     * @return the value for the <tt>FontFile</tt> preference.
     */
    public String getStorageKey() {
        // "!" references are stored as an empty FontFile value.
        return key.startsWith("!") ? "" : key;
    }

    /**
     * Loads and returns the <tt>Typeface</tt>, or <c>null</c> if it cannot be
     * loaded (e.g. broken TTF).  Built-in fonts return their pre-built Typeface
     * immediately without I/O.
     *
     * @param context Application context.
     * @return The Typeface or null.
     */
    public Typeface getTypeface(Context context) {
        if (typeface != null) {
            return typeface;
        }
        // May return null when the file cannot be loaded; getLabelText relies on this.
        return FontCache.getInstance().loadTypeface(context, key);
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a FontInfo.
        return compareByName((FontInfo) o);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (!(o instanceof FontInfo))
            return false;

        // Equality is by key, while ordering is by display name.
        return key.equals(((FontInfo) o).key);
    }

    /**
     * Compares by display name (case-insensitive).
     *
     * @param info Font descriptor to compare.
     *
     * @return Sort comparator result.
     */
    public int compareByName(FontInfo info) {
        return displayName.compareToIgnoreCase(info.displayName);
    }

    /**
     * Returns the text that should be shown as the entry label in a list.
     * If the typeface cannot be loaded a leading "? " is prepended so the
     * user knows the font is broken.
     *
     * @param context Application context.
     *
     * @return Display label.
     */
    public String getLabelText(Context context) {
        Typeface tf = getTypeface(context);
        // Goes through getTypeface, so for file fonts each label asks FontCache for the typeface.
        return (tf == null) ? ("? " + displayName) : displayName;
    }

    /** Returns the short display name (no path, no extension). */
    public String getDisplayName() {
        return displayName;
    }

    private static class FileNameComparator implements Comparator {
        /**
         * Compares by filename (case-insensitive) - used for sorting
         * directories.
         *
         * @param file1 Left file entry.
         * @param file2 Right file entry.
         *
         * @return Sort comparator result.
         */
        public int compareFileNames(File file1, File file2) {
            // Ignores case, so directory order does not depend on letter case.
            return file1.getName().compareToIgnoreCase(file2.getName());
        }

        @Override
        public int compare(Object file1, Object file2) {
            return compareFileNames((File) file1, (File) file2);
        }
    }
}
