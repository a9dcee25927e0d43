/*
 * Backs the font picker's three lists, indexed by mode 0, 1 and 2, and stores the favourite fonts
 * as database presets. setFontSources fills all three lists and reloads the favourites, while
 * refreshSources redoes only the font directory list. After each change the row of the chosen font
 * is found again, then every registered adapter is told which modes changed. The favourites list
 * is rebuilt from the preset records after they are sorted, and adapters read counts and entries
 * by mode and index.
 */
package app.activity;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.database.AppDatabase;
import shape.FontInfo;

/**
 * What the font picker's three lists show (see FontManager and FileListAdapter): mode 0 the
 * system fonts, mode 1 the folders and fonts of the font directory, mode 2 the favourite fonts
 * (the presets of category "FontManager", each holding the font key under "path", in the order
 * of the sort key). It also keeps the chosen tab and font, and tells the list adapters when a
 * list changed.
 */
public class FileBrowserModel {

    private static final String PRESET_CATEGORY = "FontManager";

    /**
     * The adapters to notify; each adapter is held only once.
     */
    private final ArrayList<FileListAdapter> adapters = new ArrayList<>();
    private final ArrayList<Object> systemEntries = new ArrayList<>();
    private final ArrayList<Object> customEntries = new ArrayList<>();
    private final ArrayList<Object> presetEntries = new ArrayList<>();
    /**
     * Favourite records in display order, parallel to presetEntries.
     */
    private final ArrayList<AppDatabase.PresetRecord> presets = new ArrayList<>();
    /**
     * Counts fonts only, not folders, so getCount() can be smaller than getCount(1).
     */
    private int customFontCount = 0;
    private long version = 0;
    private boolean readable = false;
    private String sortKey = "";
    private int selectedTab = 0;
    private FontInfo selectedFont = null;
    /**
     * The row of the chosen font in its tab's list, or -1 when the font is not there.
     */
    private int scrollPosition = -1;

    public FileBrowserModel() {
    }

    /** Registers a list; it is told which of the modes changed. */
    public void addListener(FileListAdapter adapter) {
        if (!this.adapters.contains(adapter)) {
            this.adapters.add(adapter);
        }
    }

    private void notifyModes(int... modes) {
        // Iterates over a copy, so an adapter may register another adapter during the callback
        // without breaking the loop.
        for (FileListAdapter adapter : new ArrayList<>(this.adapters)) {
            adapter.onModesChanged(modes);
        }
    }

    /**
     * The lists to show: the system fonts, the fonts of the font directory and its folders
     * (Files), with the version of the scan and whether the directory can be read.
     */
    public void setFontSources(List systemFonts, List customFonts, List folders, long version, boolean readable) {
        this.systemEntries.clear();
        this.systemEntries.addAll(systemFonts);
        setCustom(customFonts, folders, version, readable);
        // Favourites are reloaded from the database only here and after a toggle, never in
        // refreshSources.
        loadPresets();
        // Entries may have moved, so the chosen font's row is found again before the adapters are
        // told.
        updateScrollPosition();
        notifyModes(0, 1, 2);
    }

    /** Only the font directory was scanned again. */
    public void refreshSources(List customFonts, List folders, long version, boolean readable) {
        setCustom(customFonts, folders, version, readable);
        updateScrollPosition();
        notifyModes(1);
    }

    private void setCustom(List customFonts, List folders, long version, boolean readable) {
        this.customEntries.clear();
        // folders first, then the fonts
        for (Object o : folders) {
            // Only File objects are kept from folders; anything else in that list is dropped.
            if (o instanceof File) {
                this.customEntries.add(o);
            }
        }
        this.customEntries.addAll(customFonts);
        // Example: two folders and five fonts give getCount(1) = 7 and getCount() = 5.
        this.customFontCount = customFonts.size();
        this.version = version;
        this.readable = readable;
    }

    private void loadPresets() {
        this.presets.clear();
        this.presets.addAll(AppDatabase.getInstance().getPresets(PRESET_CATEGORY));
        sortPresets();
    }

    private void sortPresets() {
        // A key that starts with neither "time" nor ends with ":desc" sorts by display name
        // ascending; "time:desc" sorts by record time, largest first.
        final boolean byTime = this.sortKey.startsWith("time");
        final boolean descending = this.sortKey.endsWith(":desc");
        Collections.sort(this.presets, new Comparator<AppDatabase.PresetRecord>() {
            @Override
            public int compare(AppDatabase.PresetRecord a, AppDatabase.PresetRecord b) {
                int c;
                if (byTime) {
                    c = Long.compare(a.time, b.time);
                } else {
                    // Name order ignores case.
                    c = fontOf(a).getDisplayName().compareToIgnoreCase(fontOf(b).getDisplayName());
                }
                return descending ? -c : c;
            }
        });
        // Rebuilt after every sort, so index i of presetEntries is the font of presets[i].
        this.presetEntries.clear();
        for (AppDatabase.PresetRecord p : this.presets) {
            this.presetEntries.add(fontOf(p));
        }
    }

    private static FontInfo fontOf(AppDatabase.PresetRecord preset) {
        return FontInfo.findByKey(preset.getString("path", ""));
    }

    private ArrayList<Object> entries(int mode) {
        if (mode == 1) return this.customEntries;
        if (mode == 2) return this.presetEntries;
        // Any mode other than 1 or 2 reads the system list.
        return this.systemEntries;
    }

    public int getCount(int mode) {
        return entries(mode).size();
    }

    /** The number of fonts in the font directory. */
    public int getCount() {
        return this.customFontCount;
    }

    /** A FontInfo or, in mode 1, a folder (File). */
    public Object getEntry(int mode, int index) {
        ArrayList<Object> list = entries(mode);
        // An out-of-range index gives null rather than throwing.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public int getViewTypeFor(int mode, int index) {
        return 0;
    }

    /** The font directory's list is hidden while the directory cannot be read. */
    public boolean isHidden() {
        return !this.readable;
    }

    /** The folder the custom list shows. */
    public String getPathLabel(Context context) {
        String dir = FontManager.getFontDirPath();
        if (dir == null) {
            return "";
        }
        String sub = FontManager.getSearchText();
        // The search text, when set, is appended as a subfolder of the font directory.
        return sub == null || sub.isEmpty() ? dir : dir + File.separator + sub;
    }

    public long getVersion() {
        return this.version;
    }

    /** Whether the font is a favourite. */
    public boolean isSelected(FontInfo font) {
        for (AppDatabase.PresetRecord p : this.presets) {
            // Favourites match on the font key, the same value stored under "path".
            if (font.getKey().equals(p.getString("path", ""))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the row shows the chosen font. */
    public boolean isSelectedAt(int mode, int index, FontInfo font) {
        // The index is not consulted; every row showing the chosen font in the chosen tab counts
        // as chosen.
        return this.selectedFont != null && mode == this.selectedTab && this.selectedFont.equals(font);
    }

    /** Makes the font a favourite, or no longer one. */
    public void addListener(int mode, Context context, FontInfo font) {
        AppDatabase db = AppDatabase.getInstance();
        boolean removed = false;
        for (AppDatabase.PresetRecord p : this.presets) {
            // Deletes every preset with this key, so duplicates go together; a new preset is added
            // only when none existed.
            if (font.getKey().equals(p.getString("path", ""))) {
                db.deletePreset(p.id);
                removed = true;
            }
        }
        if (!removed) {
            AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
            preset.name = font.getDisplayName();
            preset.putString("path", font.getKey());
            db.insertPreset(PRESET_CATEGORY, preset);
        }
        // Reads the presets back from the database in the current sort order, then tells all three
        // modes.
        loadPresets();
        notifyModes(0, 1, 2);
    }

    /** Chooses the tab and the font shown chosen; the list scrolls to it. */
    public void selectTab(int tab, FontInfo font, boolean explicit) {
        // A tab outside 0..2 falls back to 0.
        this.selectedTab = tab >= 0 && tab <= 2 ? tab : 0;
        this.selectedFont = font;
        updateScrollPosition();
    }

    private void updateScrollPosition() {
        this.scrollPosition = -1;
        if (this.selectedFont == null) {
            return;
        }
        ArrayList<Object> list = entries(this.selectedTab);
        for (int i = 0; i < list.size(); i++) {
            // Matches with equals; a font that is not in the tab leaves the position at -1.
            if (this.selectedFont.equals(list.get(i))) {
                this.scrollPosition = i;
                return;
            }
        }
    }

    public int getSelectedTab() {
        return this.selectedTab;
    }

    public int getScrollPosition() {
        return this.scrollPosition;
    }

    /** The chosen tab and font stay as they are; nothing else is kept. */
    public void saveSelection() {
    }

    public void resetState() {
        this.scrollPosition = -1;
    }

    public void clearSearch() {
        this.scrollPosition = -1;
    }

    /** The first row of the tab whose name starts with text (any case), or -1. */
    public int indexOfItem(int tab, String text) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        // Locale.ROOT keeps the case mapping independent of the device language.
        String prefix = text.toLowerCase(Locale.ROOT);
        ArrayList<Object> list = entries(tab);
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            // Folders match by their file name; any other object is treated as empty text and
            // never matches, because empty text was already rejected above.
            String name = o instanceof FontInfo ? ((FontInfo) o).getDisplayName() : o instanceof File ? ((File) o).getName() : "";
            if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    public String getSortKey() {
        return this.sortKey;
    }

    /** "name:asc", "name:desc", "time:asc" or "time:desc"; orders the favourites. */
    public void setSortKey(String key) {
        // A null key becomes an empty key, which sorts by name ascending.
        this.sortKey = key != null ? key : "";
        sortPresets();
        notifyModes(2);
    }
}
