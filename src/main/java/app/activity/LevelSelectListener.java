/*
 * Handles a tap in the level list: stores the row index as the new level in the picker's shared
 * array, shows the level summary on the level button, then closes the list.
 */
package app.activity;

import lib.widget.OptionDialogBuilder;

final class LevelSelectListener implements OptionDialogBuilder.OnItemSelectedCallback {

    final LevelPickerListener picker;

    LevelSelectListener(LevelPickerListener p) {
        picker = p;
    }

    @Override
    public void onItemSelected(OptionDialogBuilder itemListDialog, int which) {
        picker.levelHolder[0] = which;
        picker.levelField.setText(ToolZipActivity.levelSummaryOf(picker.activity, picker.activity, which));
        itemListDialog.dismissDialog();
    }
}
