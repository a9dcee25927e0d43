/*
 * Completes the preset flow that ExifExportListener starts. The picked record goes into that
 * listener's registry with its includeHidden flag, and then the preview is rebuilt.
 */
package app.activity;

import app.database.AppDatabase.PresetRecord;
import app.dialog.ItemListDialog;

/**
 * Applies the picked preset and refreshes the preview of the selected page
 */
class ExifExportCallback implements ItemListDialog.ItemPickListener {
    final ExifExportListener listener;

    ExifExportCallback(ExifExportListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemPicked(PresetRecord pi) {
        listener.registry.savePreset(pi, listener.includeHidden);
        // Subtracting 1 maps the selected tab to its preview slot. On the field tab this gives -1,
        // and nothing is refreshed.
        MetadataEditorPanel.refreshThumbnail(listener.panel, MetadataEditorPanel.getContext(listener.panel),
                listener.views, listener.tabBar.getSelectedItem() - 1, listener.registry, listener.document, listener.includeHidden);
    }
}
