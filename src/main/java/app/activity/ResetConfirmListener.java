/*
 * Reset confirmation: accepting restores the registry defaults using the wrapped listener's
 * withToggles flag, then rebuilds the selected tab's preview.
 */
package app.activity;

import app.dialog.AlertDialogs;

/**
 * Reset confirmation callback
 */
class ResetConfirmListener implements AlertDialogs.ConfirmCallback {
    final ResetClickListener listener;

    ResetConfirmListener(ResetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {
        // noop
    }

    @Override
    public void onAccept() {
        listener.registry.restoreDefaults(listener.withToggles);
        // Runs after the restore so the preview shows default values. On the field tab the index
        // is -1, and nothing is refreshed.
        MetadataEditorPanel.refreshThumbnail(listener.panel, MetadataEditorPanel.getContext(listener.panel),
                listener.views, listener.tabBar.getSelectedItem() - 1, listener.registry, listener.document, listener.withToggles);
    }
}
