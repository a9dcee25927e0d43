package app.activity;

import android.view.View;

import app.dialog.AlertDialogs;
import app.curve.DocumentInfo;
import lib.widget.TabBarLayout;
import util.ResourceUtils;

/**
 * Listener implementation for reset button click
 * Confirmation dialog shows, then restores default values
 */
class ResetClickListener implements View.OnClickListener {
    final MetadataEditorPanel panel;
    final EntryRegistry registry;
    /**
     * Set from isMultiMode. It is passed to restoreDefaults and to the preview refresh.
     */
    final boolean withToggles;
    final View[] views;
    final TabBarLayout tabBar;
    final DocumentInfo document;

    ResetClickListener(MetadataEditorPanel panel, EntryRegistry registry, boolean withToggles, View[] views, TabBarLayout tabBar, DocumentInfo document) {
        this.panel = panel;
        this.registry = registry;
        this.withToggles = withToggles;
        this.views = views;
        this.tabBar = tabBar;
        this.document = document;
    }

    @Override
    public void onClick(View v) {
        AlertDialogs.showConfirmDialog(MetadataEditorPanel.getContext(panel),
                ResourceUtils.getString(MetadataEditorPanel.getContext(panel), 58),
                ResourceUtils.getString(MetadataEditorPanel.getContext(panel), 57),
                ResourceUtils.getString(MetadataEditorPanel.getContext(panel), 51),
                null, new ResetConfirmListener(this), "Reset.MetadataEditor");
    }
}
