/*
 * Closes the compression-level list dialog when any of its buttons is clicked, whatever the button
 * index.
 */
package app.activity;

import lib.widget.OptionDialogBuilder;

final class LevelCancelListener implements OptionDialogBuilder.OnItemClickListener {

    final LevelPickerListener picker;

    LevelCancelListener(LevelPickerListener p) {
        picker = p;
    }

    @Override
    public void onClick(OptionDialogBuilder itemListDialog, int which) {
        itemListDialog.dismissDialog();
    }
}
