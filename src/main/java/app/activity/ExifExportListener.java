/*
 * Click handler that carries the editor state it needs. Each click fills a new PresetRecord
 * through the registry and opens the item picker under the ExifEditor key. It passes itself to an
 * ExifExportCallback, so the pick reaches the same registry, views and tab bar.
 */
package app.activity;

import android.view.View;

import app.database.AppDatabase.PresetRecord;
import app.dialog.ItemListDialog;
import app.curve.DocumentInfo;
import lib.widget.TabBarLayout;

/**
 * Listener for the preset button of the metadata editor.
 * Fills a preset from the current values and shows the preset picker.
 */
class ExifExportListener implements View.OnClickListener {
    /**
     * All fields are set once in the constructor and read later by ExifExportCallback.
     */
    final MetadataEditorPanel panel;
    final EntryRegistry registry;
    final boolean includeHidden;
    final View[] views;
    final TabBarLayout tabBar;
    final DocumentInfo document;

    ExifExportListener(MetadataEditorPanel panel, EntryRegistry registry, boolean includeHidden, View[] views, TabBarLayout tabBar, DocumentInfo document) {
        this.panel = panel;
        this.registry = registry;
        this.includeHidden = includeHidden;
        this.views = views;
        this.tabBar = tabBar;
        this.document = document;
    }

    @Override
    public void onClick(View v) {
        PresetRecord pr = new PresetRecord();
        registry.loadPreset(MetadataEditorPanel.getContext(panel), pr, includeHidden);
        ItemListDialog prefMot = new ItemListDialog(MetadataEditorPanel.getContext(panel), "ExifEditor");
        prefMot.showItemPicker(new ExifExportCallback(this), pr);
    }
}
