/*
 * Builds and drives a font picker dialog with three pages, system, custom and preset, over fonts
 * held in shared static state. Before its first use, reloadFonts fills that state on a background
 * thread behind a busy dialog: it loads the system fonts and then scans a font directory into the
 * custom and preset lists. showFontPickerDialog reads those lists into a FileBrowserModel that
 * feeds three RecyclerView pages. Its button and search callbacks rescan a directory in the
 * background and then push the new lists back into the model. selectFontSynced also uses the
 * state, without opening any UI, to step to the previous or next font in a list.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity2.BaseActivity;
import app.database.AppDatabase;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.file.FileUtil;
import app.media.DeviceInfo;
import app.media.MediaStorePermissions;
import app.media.StorageUtils;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageContainer;
import lib.widget.TabBarLayout;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import shape.FontCache;
import shape.FontInfo;
import util.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FontManager {
    /**
     * Maps a page index to the tab name passed to listeners and stored under "FontManager.Tab".
     * Any index other than 1 or 2 gives "system".
     */
    private static String tabName(int tab) {
        if (tab == 1) return "custom";
        if (tab == 2) return "preset";
        return "system";
    }

    /**
     * Inverse of tabName. An unknown or null name falls back to index 0, so a stored value that
     * matches no tab restores the system page.
     */
    private static int tabIndexOf(String tabName) {
        if ("custom".equals(tabName)) return 1;
        if ("preset".equals(tabName)) return 2;
        return 0;
    }

    /**
     * Holds view references shared by the dialog builder and its callbacks. createCustomFontsRow
     * and createSearchBar fill it in piece by piece, so updateButtons works only after both have
     * run. As createSearchBar assigns them, importButton holds the help-link button and
     * importHintButton holds the sort button.
     */
    private static class FontPageViews {
        TabBarLayout tabLayout;
        /**
         * Indexed by tab number, 0 to 2. The search watcher uses it to scroll the current page.
         */
        RecyclerView[] pageViews;
        EditText searchField;
        ImageButton importButton;
        ImageButton importHintButton;
        LinearLayout customRow;
        LinearLayout presetRow;
        ImageButton customDirButton;
        TextView customDirText;
        ImageButton presetDeleteButton;
        TextView presetNameText;
        ImageButton presetAddButton;
        ImageButton presetMoveButton;
        ImageButton presetRemoveButton;
    }

    /**
     * Called with the chosen font and the name of the tab it came from: "system", "custom" or
     * "preset".
     */
    public interface OnFontSelectedListener {
        void onFontSelected(FontInfo font, String tab);
    }

    /**
     * Filled by loadSystemFonts. Cleared and refilled in place, so any reference handed out by
     * getSystemFonts sees each reload.
     */
    private static final ArrayList<FontInfo> systemFonts = new ArrayList<>();
    /**
     * Directory last scanned by loadFontDir. It stays null until the first scan and may be set to
     * null by that scan.
     */
    private static String fontDirPath = null;
    /**
     * Extra argument passed to FontInfo.scanFonts. In font-manager mode it holds the name of the
     * subfolder that was entered, and an empty string means the top level.
     */
    private static String searchText = "";
    /**
     * Filled together with presetFonts by each directory scan in loadFontDir.
     */
    private static final ArrayList<FontInfo> customFonts = new ArrayList<>();
    private static final ArrayList<FontInfo> presetFonts = new ArrayList<>();
    /**
     * Version value returned by the last scanFonts call. It is handed to the model along with the
     * lists.
     */
    private static long fontVersion = 0;
    /**
     * Set at the start of reloadFonts. While it is false, the public entry points run a full
     * reload before they act.
     */
    private static boolean presetsLoaded = false;
    /**
     * True only when the last scanned directory is non-null and File.canRead reports it readable.
     */
    private static boolean fileReadable = false;
    /**
     * Set by markRefreshPending, or cleared by the import result handler. It is read and cleared
     * once right after the picker dialog is shown.
     */
    private static boolean refreshPending = false;

    /**
     * These getters return the live static lists rather than copies, so callers see later clears
     * and rescans.
     */
    static ArrayList<FontInfo> getPresetFonts() {
        return presetFonts;
    }

    static long getFontVersion() {
        return fontVersion;
    }

    static String getFontDirPath() {
        return fontDirPath;
    }

    static String getSearchText() {
        return searchText;
    }

    static ArrayList<FontInfo> getCustomFonts() {
        return customFonts;
    }

    static boolean isLoaded() {
        return presetsLoaded;
    }

    static boolean isFileReadable() {
        return fileReadable;
    }

    static void setSearchText(String text) {
        searchText = text;
    }

    static void setRefreshPending(boolean pending) {
        refreshPending = pending;
    }

    /**
     * Package-level forwarders. Each one passes its arguments unchanged to the private method of
     * the same role.
     */
    static void selectFontAt(int direction, FontInfo current, String tab, OnFontSelectedListener listener) {
        selectFontByTab(direction, current, tab, listener);
    }

    static ArrayList<FontInfo> getSystemFonts() {
        return systemFonts;
    }

    static void applyFontDir(Context context, FileBrowserModel model, FontPageViews views, File dir) {
        applyFontDirFile(context, model, views, dir);
    }

    static String tabNameOf(int tab) {
        return tabName(tab);
    }

    static void loadFontDirForPath(String fontDirPathValue) {
        loadFontDir(fontDirPathValue);
    }

    static void reloadFontsFor(Context context) {
        reloadFonts(context);
    }

    static void loadSystemFontsAgain() {
        loadSystemFonts();
    }

    static void showFontPickerAgain(BaseActivity activity, FontInfo font, String tab, OnFontSelectedListener listener) {
        showFontPickerDialog(activity, font, tab, listener);
    }

    static void showNewFolderDialogAgain(Context context, String fontDirPathValue, Runnable refreshAction) {
        showNewFolderDialog(context, fontDirPathValue, refreshAction);
    }

    static void showSortDialogAgain(Context context, FileBrowserModel model) {
        showSortDialog(context, model);
    }

    static void updateButtonsAgain(FontPageViews views) {
        updateButtons(views);
    }

    static void updateImportVisibilityAgain(Context context, FontPageViews views) {
        updateImportVisibility(context, views);
    }

    /**
     * Rescans a directory into customFonts and presetFonts. Both lists are cleared first, so a
     * failed or empty scan leaves them empty rather than stale.
     */
    private static synchronized void loadFontDir(String path) {
        fontDirPath = path;
        customFonts.clear();
        presetFonts.clear();
        // The font-manager flag and the current searchText decide how scanFonts reads the
        // directory. The version it returns replaces fontVersion.
        fontVersion = FontInfo.scanFonts(fontDirPath, customFonts, presetFonts,
                FontLegacyMode.isFontManagerEnabled(), searchText);
        // The chosen directory is persisted only outside font-manager mode. In that mode the
        // directory comes from FontInfo.getFontDirectory instead.
        if (!FontLegacyMode.isFontManagerEnabled())
            AppSettings.setFontDirectory(fontDirPath);
        fileReadable = fontDirPath != null
                && new java.io.File(fontDirPath).canRead();
    }

    /**
     * Runs a full reload: system fonts first, then the directory scan. It is called on background
     * threads through BusyDialogController.
     */
    private static synchronized void reloadFonts(Context context) {
        // Set before loading begins, so the flag is already true even if a later step throws.
        presetsLoaded = true;
        String dirPath;
        // In font-manager mode the cached directory is cleared and the path is resolved fresh.
        // Otherwise the path last saved by loadFontDir is reused.
        if (FontLegacyMode.isFontManagerEnabled()) {
            FontInfo.clearFontDirCache();
            dirPath = FontInfo.getFontDirectory(context);
        } else {
            dirPath = AppSettings.getFontDirectory();
        }
        loadSystemFonts();
        loadFontDir(dirPath);
    }

    private static synchronized void loadSystemFonts() {
        systemFonts.clear();
        FontInfo.loadAllFonts(systemFonts);
    }

    /**
     * Steps from the given font to a neighbouring one without opening the dialog. The int argument
     * is passed on as the step direction: a negative value moves back and any other value moves
     * forward. If the fonts were never loaded, the step waits until a background reload finishes
     * and the busy dialog is dismissed.
     */
    public static synchronized void selectFontSynced(Context context, int tab, FontInfo font, String caller, OnFontSelectedListener listener) {
        if (!presetsLoaded) {
            BusyDialogController busyController = new BusyDialogController(context);
            busyController.setDismissCallback(new BusyDialogController.DismissCallback() {
                public void onDismissed(BusyDialogController bdc) {
                    // Runs on dismissal of the busy dialog, after reloadFontsFor has filled the
                    // lists, so the search sees loaded data.
                    FontManager.selectFontAt(tab, font, caller, listener);
                }
            });
            busyController.runInBackground(new Runnable() {
                public void run() {
                    FontManager.reloadFontsFor(context);
                }
            });
        } else {
            selectFontByTab(tab, font, caller, listener);
        }
    }

    /**
     * Does nothing before the first load, because showFontPicker scans fresh in that case anyway.
     */
    public static synchronized void markRefreshPending() {
        if (presetsLoaded)
            refreshPending = true;
    }

    /**
     * Opens the picker. The font cache is cleared each time. On first use the fonts load in the
     * background, and the dialog opens from the dismiss callback once loading is done.
     */
    public static synchronized void showFontPicker(BaseActivity activity, FontInfo font, String caller, OnFontSelectedListener onFontSelectedListener) {
        FontCache.getInstance().clear();
        if (presetsLoaded) {
            showFontPickerDialog(activity, font, caller, onFontSelectedListener);
        } else {
            BusyDialogController busyController = new BusyDialogController(activity);
            busyController.setDismissCallback(new BusyDialogController.DismissCallback() {
                public void onDismissed(BusyDialogController bdc) {
                    FontManager.showFontPickerAgain(activity, font, caller, onFontSelectedListener);
                }
            });
            busyController.runInBackground(new Runnable() {
                public void run() {
                    FontManager.reloadFontsFor(activity);
                }
            });
        }
    }

    /**
     * Builds the dialog. Its layout is vertical: the tab bar, then the page container, which takes
     * the remaining height through weight 1, then the search bar. The model, views and listeners
     * created here are captured by the callbacks and live as long as the dialog.
     */
    private static synchronized void showFontPickerDialog(BaseActivity activity, FontInfo selectedFont, String caller, OnFontSelectedListener listener) {
        OptionDialogBuilder builder = new OptionDialogBuilder(activity);
        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setFocusableInTouchMode(true);
        FileBrowserModel model = new FileBrowserModel();
        // Restores the sort order last chosen in showSortDialog. Both places use the same
        // "FontManager.Sort.Preset" key.
        model.setSortKey(AppDatabase.getInstance().getString("FontManager.Sort.Preset", ""));
        model.setFontSources(systemFonts, customFonts, presetFonts, fontVersion, fileReadable);
        // A known caller tab opens on that tab with selection by font. Any other caller reopens
        // the tab stored at the last dismissal and passes false to selectTab.
        if ("system".equals(caller)) {
            model.selectTab(0, selectedFont, true);
        } else if ("custom".equals(caller)) {
            model.selectTab(1, selectedFont, true);
        } else if ("preset".equals(caller)) {
            model.selectTab(2, selectedFont, true);
        } else {
            // Example: when "preset" was stored and caller is null, tabIndexOf gives 2, so the
            // dialog reopens on the preset page.
            model.selectTab(tabIndexOf(AppDatabase.getInstance().getString("FontManager.Tab", "system")), selectedFont, false);
        }
        int selectedTab = model.getSelectedTab();
        int scrollPosition = model.getScrollPosition();
        int padding = ResourceUtils.dpToPx(activity, 2);
        // Device classes up to 2 get 48dp buttons, and larger classes get 64dp buttons.
        int buttonSize = ResourceUtils.dpToPx(activity, (DeviceInfo.getDeviceClass(activity) <= 2) ? 48 : 64);
        FontPageViews views = new FontPageViews();
        final TabBarLayout tabBarLayout = new TabBarLayout(activity);
        views.tabLayout = tabBarLayout;
        contentLayout.addView(tabBarLayout);
        PageContainer pageContainer = new PageContainer(activity);
        LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f);
        contentLayout.addView(pageContainer, pageParams);
        // Shared by all three adapters. A FontInfo item ends the dialog with a selection. A File
        // item is a folder to open.
        FileListAdapter.ItemListener itemListener = new FileListAdapter.ItemListener() {
            public void onItemSelected(int index, Object item) {
                if (item instanceof FontInfo) {
                    FontInfo font = (FontInfo) item;
                    // The dialog is dismissed before the listener runs, so the dismiss listener
                    // saves state even if the listener throws. Such exceptions are only logged.
                    builder.dismissDialog();
                    if (listener != null) {
                        try {
                            // The tab name comes from the tab bar at the moment of the tap, not
                            // from where the dialog opened.
                            listener.onFontSelected(font, tabName(tabBarLayout.getSelectedItem()));
                        } catch (Exception e) {
                            Log2.error(e);
                        }
                    }
                } else if (item instanceof File) {
                    // In font-manager mode, entering a folder only records its name in searchText
                    // and rescans the same root. Nested entry is ignored once a subfolder is
                    // active. Outside that mode, the folder itself becomes the scanned directory.
                    if (FontLegacyMode.isFontManagerEnabled()) {
                        if (getSearchText().isEmpty()) {
                            setSearchText(((File) item).getName());
                            applyFontDir(activity, model, views, new File(getFontDirPath()));
                        }
                    } else {
                        applyFontDir(activity, model, views, (File) item);
                    }
                }
            }
        };
        // Pages are added to pageContainer in tab order, and each tab is added right after its
        // page, so index i on the tab bar shows page i.
        views.pageViews = new RecyclerView[3];
        FileListAdapter systemAdapter = new FileListAdapter(activity, model, 0);
        systemAdapter.setItemListener(itemListener);
        RecyclerView systemRecyclerView = ViewUtils.createVerticalRecyclerView(activity);
        systemRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        systemRecyclerView.setAdapter(systemAdapter);
        pageContainer.addView(systemRecyclerView);
        tabBarLayout.addTab(ResourceUtils.getString(activity, 318));
        int initialTab = 0;
        // The restored scroll position is applied only to the page of the selected tab. Position 0
        // needs no scroll.
        if (selectedTab == 0 && scrollPosition > 0) {
            ViewUtils.scrollToPositionCentered(systemRecyclerView, scrollPosition);
        }
        views.pageViews[0] = systemRecyclerView;
        // The custom page is a vertical stack of the directory control row above its list. The
        // list alone goes into pageViews so the search scroll works on the list.
        LinearLayout customTab = new LinearLayout(activity);
        customTab.setOrientation(LinearLayout.VERTICAL);
        FrameLayout controlRow = createCustomFontsRow(activity, model, views, padding, buttonSize);
        customTab.addView(controlRow);
        FileListAdapter customAdapter = new FileListAdapter(activity, model, 1);
        customAdapter.setItemListener(itemListener);
        RecyclerView customRecyclerView = ViewUtils.createVerticalRecyclerView(activity);
        customRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        customRecyclerView.setAdapter(customAdapter);
        // When the API 29 flag is set, the custom adapter gets a refresh action. It repeats the
        // clear button's full reset: it clears the search, resets the model and the cache, reloads
        // all fonts in the background, and then refreshes the model and the buttons.
        if (FontLegacyMode.isApi29) {
            customAdapter.setRefreshAction(new Runnable() {
                public void run() {
                    FontManager.updateImportVisibilityAgain(activity, views);
                    views.searchField.setText("");
                    views.searchField.clearFocus();
                    model.resetState();
                    FontCache.getInstance().clear();
                    BusyDialogController busyController = new BusyDialogController(activity);
                    busyController.setDismissCallback(new BusyDialogController.DismissCallback() {
                        public void onDismissed(BusyDialogController bdc) {
                            // Rereads all three lists through the getters, because the reload
                            // refilled the static lists in place.
                            model.setFontSources(getSystemFonts(), getCustomFonts(), getPresetFonts(),
                                    getFontVersion(), isFileReadable());
                            FontManager.updateButtonsAgain(views);
                        }
                    });
                    busyController.runInBackground(new Runnable() {
                        public void run() {
                            FontManager.reloadFontsFor(activity);
                        }
                    });
                }
            });
        }
        customTab.addView(customRecyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f));
        pageContainer.addView(customTab);
        tabBarLayout.addTab(ResourceUtils.getString(activity, 319));
        // initialTab starts at 0 and is raised only when the model selected tab 1 or 2, so any
        // other value opens the system page.
        if (selectedTab == 1) {
            initialTab = 1;
            if (scrollPosition > 0) {
                ViewUtils.scrollToPositionCentered(customRecyclerView, scrollPosition);
            }
        }
        views.pageViews[1] = customRecyclerView;
        FileListAdapter presetAdapter = new FileListAdapter(activity, model, 2);
        presetAdapter.setItemListener(itemListener);
        RecyclerView presetRecyclerView = ViewUtils.createVerticalRecyclerView(activity);
        presetRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        presetRecyclerView.setAdapter(presetAdapter);
        pageContainer.addView(presetRecyclerView);
        tabBarLayout.addTab(ResourceUtils.getString(activity, 695));
        if (selectedTab == 2) {
            if (scrollPosition > 0)
                ViewUtils.scrollToPositionCentered(presetRecyclerView, scrollPosition);
            initialTab = 2;
        }
        views.pageViews[2] = presetRecyclerView;
        // Created after both other builders. It fills views.searchField, views.importButton and
        // views.importHintButton, which the code below and updateButtons need.
        LinearLayout topBar = createSearchBar(activity, model, views, padding, buttonSize);
        contentLayout.addView(topBar);
        // On the preset tab the help button is hidden and the sort button is shown. The other tabs
        // show the reverse. The tab listener below keeps this in step.
        if (initialTab == 2) {
            views.importButton.setVisibility(View.GONE);
            views.importHintButton.setVisibility(View.VISIBLE);
        } else {
            views.importButton.setVisibility(View.VISIBLE);
            views.importHintButton.setVisibility(View.GONE);
        }
        // Each tab change clears the search field, so a query typed on one page never scrolls
        // another.
        tabBarLayout.addOnTabTextListener(new TabBarLayout.OnTabTextListener() {
            public void onTabText(int tab, String text) {
                views.searchField.setText("");
                views.searchField.clearFocus();
                if (tab == 2) {
                    views.importButton.setVisibility(View.GONE);
                    views.importHintButton.setVisibility(View.VISIBLE);
                } else {
                    views.importButton.setVisibility(View.VISIBLE);
                    views.importHintButton.setVisibility(View.GONE);
                }
            }
        });
        // The initial tab is chosen before the tab bar is linked to the pages.
        tabBarLayout.setSelectedItem(initialTab);
        tabBarLayout.setupWithPageLayout(pageContainer);
        // Run once all views exist, because updateButtons touches fields filled by both row
        // builders.
        updateButtons(views);
        String okText = ResourceUtils.getString(activity, 51);
        builder.setButtonText(1, okText);
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder b, int which) {
                b.dismissDialog();
            }
        });
        // Runs on every dismissal, whether by selection or by the button. It saves the model's
        // selection, clears the font cache and stores the current tab name for the next opening.
        builder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder builder) {
                model.saveSelection();
                FontCache.getInstance().clear();
                AppDatabase.getInstance().putString("FontManager.Tab", FontManager.tabNameOf(tabBarLayout.getSelectedItem()));
            }
        });
        builder.setCustomView(contentLayout);
        builder.setMarginMode(0);
        builder.setMaxSize(100, 100);
        builder.show();
        // Consumes a refresh request made while no dialog was showing. The flag is cleared even
        // outside font-manager mode, where no rescan happens.
        if (FontManager.refreshPending) {
            FontManager.setRefreshPending(false);
            if (FontLegacyMode.isFontManagerEnabled()) {
                Log2.info("FontManager", "refresh custom fonts #2");
                if (fontDirPath != null) {
                    applyFontDir(activity, model, views, new java.io.File(fontDirPath));
                }
            }
        }
    }

    /**
     * Rescans a chosen directory in the background and updates the open dialog when the busy
     * dialog closes. A null directory, such as the parent of a filesystem root, is ignored.
     */
    private static void applyFontDirFile(Context context, FileBrowserModel model, FontPageViews views, File dir) {
        if (dir == null) return;
        // The search field and the model search are reset before the rescan. The field searchText
        // is left as it is, so a font-manager subfolder stays active.
        views.searchField.setText("");
        views.searchField.clearFocus();
        model.clearSearch();
        BusyDialogController controller = new BusyDialogController(context);
        // Only the custom and preset lists are refreshed, because loadFontDir does not touch the
        // system fonts.
        controller.setDismissCallback(new BusyDialogController.DismissCallback() {
            public void onDismissed(BusyDialogController bdc) {
                model.refreshSources(getCustomFonts(), getPresetFonts(),
                        getFontVersion(), isFileReadable());
                FontManager.updateButtonsAgain(views);
            }
        });
        controller.runInBackground(new Runnable() {
            public void run() {
                // The absolute path becomes the new fontDirPath. Outside font-manager mode it is
                // also saved as the font directory setting.
                FontManager.loadFontDirForPath(dir.getAbsolutePath());
            }
        });
    }

    /**
     * Builds the bottom bar: a search icon, a single-line query field that takes the spare width
     * through weight 1, a clear/reload button, and the help and sort buttons. Of the help and sort
     * buttons, the tab listeners show only one at a time.
     */
    private static LinearLayout createSearchBar(Context context, FileBrowserModel model, FontPageViews views, int padding, int buttonSize) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(padding, padding, padding, 0);
        AppCompatImageView searchIcon = ViewUtils.createRadioButton(context);
        searchIcon.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        searchIcon.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.searchIcon));
        container.addView(searchIcon);
        EditText searchField = ViewUtils.createEditText(context);
        views.searchField = searchField;
        searchField.setSingleLine(true);
        ViewUtils.setImeAction(searchField, EditorInfo.IME_ACTION_DONE);
        // The query does not filter the lists. It asks the model for the index of a matching item
        // on the current page and scrolls that page to it. A query with no match leaves the scroll
        // unchanged.
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int selectedTab = views.tabLayout.getSelectedItem();
                int matchIndex = model.indexOfItem(selectedTab, s.toString());
                if (matchIndex >= 0) {
                    RecyclerView recyclerView = views.pageViews[selectedTab];
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                        // Example: rows 10 to 19 are visible, so visibleCount is 9. A match at
                        // index 40 scrolls so that row 32 becomes the first one shown. A match
                        // near the top clamps to row 0.
                        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
                        int visibleCount = linearLayoutManager.findLastVisibleItemPosition() - firstVisible;
                        if (visibleCount < 0)
                            visibleCount = 0;
                        // Put the match at the bottom of the visible range
                        linearLayoutManager.scrollToPositionWithOffset(Math.max(matchIndex - visibleCount + 1, 0), 0);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        searchParams.setMarginEnd(padding);
        container.addView(searchField, searchParams);
        // The clear button resets the query and the model, then reloads in the background and
        // refreshes all sources when that finishes.
        AppCompatImageButton clearButton = ViewUtils.createSpinner(context);
        clearButton.setMinimumWidth(buttonSize);
        clearButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.clearIcon));
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (FontLegacyMode.isApi29)
                    FontManager.updateImportVisibilityAgain(context, views);
                views.searchField.setText("");
                views.searchField.clearFocus();
                model.resetState();
                FontCache.getInstance().clear();
                BusyDialogController controller = new BusyDialogController(context);
                controller.setDismissCallback(new BusyDialogController.DismissCallback() {
                    public void onDismissed(BusyDialogController bdc) {
                        model.setFontSources(getSystemFonts(), getCustomFonts(), getPresetFonts(),
                                getFontVersion(), isFileReadable());
                        FontManager.updateButtonsAgain(views);
                    }
                });
                controller.runInBackground(new Runnable() {
                    public void run() {
                        // After the first load, only the list behind the current tab is reloaded:
                        // the system fonts on tab 0 and the directory on tab 1. On the preset tab
                        // nothing is reloaded, but the model still gets all sources again.
                        int selectedTab = views.tabLayout.getSelectedItem();
                        if (!FontManager.isLoaded()) {
                            FontManager.reloadFontsFor(context);
                        } else if (selectedTab == 0) {
                            FontManager.loadSystemFontsAgain();
                        } else if (selectedTab == 1) {
                            FontManager.loadFontDirForPath(FontManager.getFontDirPath());
                        }
                    }
                });
            }
        });
        container.addView(clearButton);
        AppCompatImageButton importHelpButton = ViewUtils.createSpinner(context);
        views.importButton = importHelpButton;
        importHelpButton.setMinimumWidth(buttonSize);
        importHelpButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.helpIcon));
        importHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Android 11 (SDK 30) and later open a different FAQ anchor from older versions.
                String anchor = Build.VERSION.SDK_INT >= 30 ? "custom-font-r" : "custom-font";
                AppLinks2.openFaq(context, anchor);
            }
        });
        container.addView(importHelpButton);
        AppCompatImageButton importSortButton = ViewUtils.createSpinner(context);
        views.importHintButton = importSortButton;
        importSortButton.setMinimumWidth(buttonSize);
        importSortButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.sortIcon));
        importSortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FontManager.showSortDialogAgain(context, model);
            }
        });
        container.addView(importSortButton);
        return container;
    }

    /**
     * Font-manager mode drives the preset row from fontDirPath, searchText and the list sizes.
     * Otherwise the custom row only shows the current path.
     */
    private static void updateButtons(FontPageViews views) {
        if (FontLegacyMode.isFontManagerEnabled()) {
            boolean hasDir = fontDirPath != null;
            // Example: inside subfolder "Serif" the back button is enabled and the new-folder
            // button is disabled. At the top level (empty searchText) the reverse holds. Both need
            // a directory.
            views.presetDeleteButton.setEnabled(hasDir && !searchText.isEmpty());
            views.presetNameText.setText(searchText);
            views.presetAddButton.setEnabled(hasDir && searchText.isEmpty());
            views.presetMoveButton.setEnabled(hasDir);
            // The preset button is enabled only when the last scan produced at least one custom or
            // preset font.
            boolean hasItems = (customFonts.size() + presetFonts.size()) > 0;
            views.presetRemoveButton.setEnabled(hasDir && hasItems);
        } else {
            views.customDirText.setText(fontDirPath);
        }
    }

    /**
     * Both rows share one FrameLayout, so this chooses which one shows. INVISIBLE rather than GONE
     * keeps the hidden row's space in the layout.
     */
    private static void updateImportVisibility(Context context, FontPageViews views) {
        boolean manager = FontLegacyMode.isFontManagerEnabled();
        if (FontLegacyMode.isApi29) {
            // With the API 29 flag set, the directory row also requires the media store permission
            // check to pass, and it is never shown in font-manager mode.
            boolean hasPermission = !manager && MediaStorePermissions.hasMediaStorePermission(context, 9);
            views.customRow.setVisibility(hasPermission ? View.VISIBLE : View.INVISIBLE);
        } else {
            views.customRow.setVisibility(manager ? View.INVISIBLE : View.VISIBLE);
        }
        views.presetRow.setVisibility(manager ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds the control row above the custom list. It has two overlapping rows: one to browse
     * directories outside font-manager mode, and one to manage subfolders, imports and presets in
     * that mode.
     */
    private static FrameLayout createCustomFontsRow(BaseActivity activity, FileBrowserModel model, FontPageViews views, int padding, int buttonSize) {
        FrameLayout buttonFrame = new FrameLayout(activity);
        buttonFrame.setPadding(padding, padding, padding, padding);
        LinearLayout normalButton = new LinearLayout(activity);
        views.customRow = normalButton;
        normalButton.setOrientation(LinearLayout.HORIZONTAL);
        normalButton.setGravity(Gravity.CENTER_VERTICAL);
        buttonFrame.addView(normalButton);
        final LinearLayout presetButton = new LinearLayout(activity);
        views.presetRow = presetButton;
        presetButton.setOrientation(LinearLayout.HORIZONTAL);
        presetButton.setGravity(Gravity.CENTER_VERTICAL);
        buttonFrame.addView(presetButton);
        // Called only after both rows are assigned to views, since it sets the visibility of each.
        updateImportVisibility(activity, views);
        AppCompatImageButton customDirIcon = ViewUtils.createSpinner(activity);
        views.customDirButton = customDirIcon;
        customDirIcon.setMinimumWidth(buttonSize);
        customDirIcon.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.folderIcon));
        // Moves to the parent of the current directory. At the root the parent is null and
        // applyFontDirFile ignores it.
        customDirIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String currentPath = getFontDirPath();
                if (currentPath != null) {
                    File parent = new File(currentPath).getParentFile();
                    applyFontDir(activity, model, views, parent);
                }
            }
        });
        normalButton.addView(customDirIcon);
        TextView customDirText = ViewUtils.createStartAlignedTextView(activity);
        views.customDirText = customDirText;
        customDirText.setSingleLine(true);
        // Ellipsized at the start, so the deepest part of a long path stays readable.
        customDirText.setEllipsize(TextUtils.TruncateAt.START);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        textParams.leftMargin = padding;
        textParams.rightMargin = padding;
        normalButton.addView(customDirText, textParams);
        AppCompatImageButton storageDirIcon = ViewUtils.createSpinner(activity);
        storageDirIcon.setMinimumWidth(buttonSize);
        storageDirIcon.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.storageIcon));
        storageDirIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From SDK 29 the storage root comes from getExternalStoragePath. Older versions
                // call getExternalStoragePathWith(null).
                if (Build.VERSION.SDK_INT >= 29) {
                    applyFontDir(activity, model, views, new File(StorageUtils.getExternalStoragePath()));
                } else {
                    applyFontDir(activity, model, views, new File(StorageUtils.getExternalStoragePathWith(null)));
                }
            }
        });
        normalButton.addView(storageDirIcon);
        // Rescans the current directory, keeping searchText. It is shared by the new-folder,
        // import and preset actions, and it does nothing before a directory is known.
        final Runnable refreshAction = new Runnable() {
            public void run() {
                if (getFontDirPath() != null)
                    applyFontDir(activity, model, views, new File(getFontDirPath()));
            }
        };
        AppCompatImageButton deleteFolderButton = ViewUtils.createSpinner(activity);
        views.presetDeleteButton = deleteFolderButton;
        deleteFolderButton.setMinimumWidth(buttonSize);
        deleteFolderButton.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.folderIcon));
        deleteFolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves the entered subfolder by clearing searchText and rescanning the root. At
                // the top level, or with no directory, it does nothing.
                if (getFontDirPath() == null || getSearchText().isEmpty()) {
                    return;
                }
                setSearchText("");
                applyFontDir(activity, model, views, new File(getFontDirPath()));
            }
        });
        presetButton.addView(deleteFolderButton);
        TextView presetNameText = ViewUtils.createTextViewWithGravity(activity, Gravity.CENTER_HORIZONTAL);
        views.presetNameText = presetNameText;
        presetNameText.setSingleLine(true);
        presetNameText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams presetNameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        presetNameParams.leftMargin = padding;
        presetNameParams.rightMargin = padding;
        presetButton.addView(presetNameText, presetNameParams);
        AppCompatImageButton addFolderButton = ViewUtils.createSpinner(activity);
        views.presetAddButton = addFolderButton;
        addFolderButton.setMinimumWidth(buttonSize);
        addFolderButton.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.reloadIcon));
        // Opens the new-folder dialog on the current root, with refreshAction run after a folder
        // is created.
        addFolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FontManager.showNewFolderDialogAgain(activity, FontManager.getFontDirPath(), refreshAction);
            }
        });
        presetButton.addView(addFolderButton);
        AppCompatImageButton moveFolderButton = ViewUtils.createSpinner(activity);
        views.presetMoveButton = moveFolderButton;
        moveFolderButton.setMinimumWidth(buttonSize);
        moveFolderButton.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.addIcon));
        moveFolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts FontActivity with action "Import". The active subfolder name (empty at
                // the top level) goes in the "dir" extra.
                Intent intent = new Intent(activity, FontActivity.class);
                intent.setAction("Import");
                intent.putExtra("dir", getSearchText());
                activity.startActivityForResultWithCallback(intent, 7000, new BaseActivity.ActivityResultCallback() {
                    public void onResult(int requestCode, Intent data) {
                        // The rescan runs only when the callback reports -1 with non-null data in
                        // font-manager mode. Clearing refreshPending first stops the picker from
                        // scanning a second time for the same import.
                        if (requestCode == -1 && data != null
                                && FontLegacyMode.isFontManagerEnabled()) {
                            setRefreshPending(false);
                            Log2.info("FontManager", "refresh custom fonts #1");
                            refreshAction.run();
                        }
                    }

                    public void onError(Exception e) {
                        ErrorReporter.showError(activity, 20);
                    }
                });
            }
        });
        presetButton.addView(moveFolderButton);
        AppCompatImageButton importDirButton = ViewUtils.createSpinner(activity);
        views.presetRemoveButton = importDirButton;
        importDirButton.setMinimumWidth(buttonSize);
        importDirButton.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.presetIcon));
        importDirButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the live lists, so the picker sees the current scan, and passes
                // refreshAction so it can trigger a rescan.
                PresetPicker.show(activity, getCustomFonts(), getPresetFonts(), refreshAction);
            }
        });
        presetButton.addView(importDirButton);
        return buttonFrame;
    }

    /**
     * Asks for a folder name and creates that folder directly under the given directory. On
     * invalid input or mkdir failure the dialog stays open.
     */
    private static void showNewFolderDialog(Context context, String fontDirPathValue, Runnable refreshAction) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        EditText folderNameField = ViewUtils.createEditText(context);
        folderNameField.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(folderNameField, EditorInfo.IME_ACTION_DONE);
        folderNameField.setSingleLine(true);
        folderNameField.setMinimumWidth(ResourceUtils.dpToPx(context, 260));
        container.addView(folderNameField);
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(ResourceUtils.getString(context, 230));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 48));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder optionDialogBuilder, int item) {
                if (item == 0) {
                    String folderName = folderNameField.getText().toString().trim();
                    // A name is accepted only when it is non-empty after trimming, does not start
                    // with ".", and sanitizeFileName leaves it unchanged. Example: ".fonts" is
                    // rejected, and so is any name the sanitizer alters.
                    if (folderName.isEmpty() || folderName.startsWith(".")
                            || !folderName.equals(StorageUtils.sanitizeFileName(folderName))) {
                        ErrorReporter.showError(context, 231);
                        return;
                    }
                    // The folder is created under the path captured when the dialog opened, not
                    // under a fontDirPath changed since.
                    String folderPath = fontDirPathValue + File.separator + folderName;
                    try {
                        FileUtil.mkdir(folderPath);
                    } catch (LException e) {
                        ErrorReporter.showError(context, 232);
                        return;
                    }
                    // The dialog closes before the refresh. An exception from the refresh is only
                    // logged, so the created folder is kept.
                    optionDialogBuilder.dismissDialog();
                    try {
                        refreshAction.run();
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                } else {
                    optionDialogBuilder.dismissDialog();
                }
            }
        });
        dialog.setCustomView(container);
        dialog.show();
    }

    /**
     * Offers four sort orders. The labels and sortKeys are parallel arrays indexed together.
     */
    private static void showSortDialog(Context context, FileBrowserModel model) {
        int[] labelResIds = new int[]{241, 242, 243, 244};
        String[] sortKeys = new String[]{"name:asc", "name:desc", "time:asc", "time:desc"};
        ArrayList<OptionDialogBuilder.ListItem> listItems = new ArrayList<>();
        String currentSortKey = model.getSortKey();
        // Stays -1 when the stored key matches none of the four options, so no item starts
        // highlighted and any pick counts as a change.
        int selectedIndex = -1;
        for (int i = 0; i < 4; i++) {
            listItems.add(new OptionDialogBuilder.ListItem(ResourceUtils.getString(context, labelResIds[i])));
            if (sortKeys[i].equals(currentSortKey)) {
                selectedIndex = i;
            }
        }
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(ResourceUtils.getString(context, 240));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setItems(listItems, selectedIndex);
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder optionDialogBuilder, int which) {
                optionDialogBuilder.dismissDialog();
            }
        });
        final int initialIndex = selectedIndex;
        dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            public void onItemSelected(OptionDialogBuilder optionDialogBuilder, int item) {
                optionDialogBuilder.dismissDialog();
                // Choosing the option already in use changes nothing. Any other choice updates the
                // model and saves the key that showFontPickerDialog reads back.
                if (item != initialIndex) {
                    String selectedKey = sortKeys[item];
                    model.setSortKey(selectedKey);
                    AppDatabase.getInstance().putString("FontManager.Sort.Preset", selectedKey);
                }
            }
        });
        dialog.show();
    }

    /**
     * Steps to the neighbour of the given font within the list named by tab, wrapping at both
     * ends. For a known tab a missing key falls back to the first entry. For any other tab the
     * system and custom lists are searched, and the first system font, or FontInfo.getDefaultFont
     * when there are none, is the fallback.
     */
    private static synchronized void selectFontByTab(int direction, FontInfo font, String tab, OnFontSelectedListener listener) {
        String key = font.getKey();
        if ("system".equals(tab)) {
            selectSystemFont(direction, key, true, listener);
        } else if ("custom".equals(tab)) {
            selectCustomFont(direction, key, true, listener);
        } else if ("preset".equals(tab)) {
            selectPresetFont(direction, key, true, listener);
        } else {
            if (selectSystemFont(direction, key, false, listener))
                return;
            if (selectCustomFont(direction, key, false, listener))
                return;
            if (systemFonts.size() > 0) {
                listener.onFontSelected(systemFonts.get(0), "system");
            } else {
                listener.onFontSelected(FontInfo.getDefaultFont(), "system");
            }
        }
    }

    /**
     * Finds the key by a linear search and reports its wrapped neighbour. Example: with 5 fonts
     * and a match at index 0, a negative direction selects index 4. A match at index 4 with a
     * forward direction selects index 0. A direction of 0 counts as forward. Returns true whenever
     * the listener was called.
     */
    private static boolean selectCustomFont(int direction, String key, boolean selectMatched, OnFontSelectedListener listener) {
        int count = customFonts.size();
        for (int i = 0; i < count; i++) {
            if (key.equals(customFonts.get(i).getKey())) {
                int newIndex;
                if (direction < 0) {
                    newIndex = i - 1;
                    if (newIndex < 0)
                        newIndex = count - 1;
                } else {
                    newIndex = i + 1;
                    if (newIndex >= count)
                        newIndex = 0;
                }
                listener.onFontSelected(customFonts.get(newIndex), "custom");
                return true;
            }
        }
        // When asked, an unmatched key still selects the first font, as long as the list is
        // non-empty. An empty list always returns false.
        if (selectMatched && count > 0) {
            listener.onFontSelected(customFonts.get(0), "custom");
            return true;
        }
        return false;
    }

    /**
     * Works like the custom case, but walks the preset records stored in AppDatabase under
     * "FontManager". It matches their "path" value against the key and resolves the neighbour with
     * FontInfo.findByKey.
     */
    private static boolean selectPresetFont(int direction, String key, boolean selectMatched, OnFontSelectedListener listener) {
        List<AppDatabase.PresetRecord> presets = AppDatabase.getInstance().getPresets("FontManager");
        int count = presets.size();
        for (int i = 0; i < count; i++) {
            if (key.equals(presets.get(i).getString("path", ""))) {
                int newIndex;
                if (direction < 0) {
                    newIndex = i - 1;
                    if (newIndex < 0)
                        newIndex = count - 1;
                } else {
                    newIndex = i + 1;
                    if (newIndex >= count)
                        newIndex = 0;
                }
                // The neighbour is looked up by its stored path, so the listener gets whatever
                // FontInfo.findByKey returns for that path.
                FontInfo font = FontInfo.findByKey(presets.get(newIndex).getString("path", ""));
                listener.onFontSelected(font, "preset");
                return true;
            }
        }
        if (selectMatched && count > 0) {
            FontInfo font = FontInfo.findByKey(presets.get(0).getString("path", ""));
            listener.onFontSelected(font, "preset");
            return true;
        }
        return false;
    }

    /**
     * Same stepping and fallback rules as selectCustomFont, applied to systemFonts and reported
     * under the "system" tab.
     */
    private static boolean selectSystemFont(int direction, String key, boolean selectMatched, OnFontSelectedListener listener) {
        FontInfo candidate;
        int count = systemFonts.size();
        for (int i = 0; i < count; i++) {
            if (key.equals(systemFonts.get(i).getKey())) {
                int newIndex;
                if (direction < 0) {
                    newIndex = i - 1;
                    if (newIndex < 0)
                        newIndex = count - 1;
                } else {
                    newIndex = i + 1;
                    if (newIndex >= count)
                        newIndex = 0;
                }
                candidate = systemFonts.get(newIndex);
                listener.onFontSelected(candidate, "system");
                return true;
            }
        }
        if (selectMatched && count > 0) {
            candidate = systemFonts.get(0);
            listener.onFontSelected(candidate, "system");
            return true;
        }
        return false;
    }

}
