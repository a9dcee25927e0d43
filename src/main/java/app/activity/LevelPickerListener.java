/*
 * Opens a single-choice list of compression levels 0 through 9 when the level button is tapped,
 * preselecting the level held in the shared one-element array. Tapping a row goes to
 * LevelSelectListener, which writes that array and relabels the button. The dialog's button goes
 * to LevelCancelListener, which only closes the list.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import lib.widget.OptionDialogBuilder;
import util.ResourceUtils;

final class LevelPickerListener implements View.OnClickListener {

    final ToolZipActivity activity;
    final int[] levelHolder;
    final Button levelField;

    LevelPickerListener(ToolZipActivity activity, int[] levelHolder, Button levelField) {
        this.activity = activity;
        this.levelHolder = levelHolder;
        this.levelField = levelField;
    }

    @Override
    public void onClick(View v) {
        final OptionDialogBuilder dialog = new OptionDialogBuilder(activity);
        final List<OptionDialogBuilder.ListItem> items = new ArrayList<>();
        for (int i = 0; i <= 9; i++)
            items.add(new OptionDialogBuilder.ListItem(i + "", ToolZipActivity.levelLabelOf(activity, activity, i)));
        // The stored level is used directly as the row index, which works because row i carries
        // level i; a stored level of 6 preselects the seventh row.
        dialog.setItems(items, levelHolder[0]);
        dialog.setButtonText(1, ResourceUtils.getString(activity, 51));
        dialog.setItemSelectedListener(new LevelSelectListener(this));
        dialog.setItemClickListener(new LevelCancelListener(this));
        dialog.show();
    }
}
