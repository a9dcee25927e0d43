/*
 * Handles clicks on the mode button by opening the crop view's grid-size dialog with a
 * ModeTextUpdater that can relabel this button.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

class ModeClickListener implements View.OnClickListener {
  final ToolCropPuzzleActivity activity;
  final Button button;

  ModeClickListener(ToolCropPuzzleActivity activity, Button button) {
    this.activity = activity;
    this.button = button;
  }

  @Override
  public void onClick(View v) {
    ToolCropPuzzleActivity.getCropView(activity).setGridSizesDialog(new ModeTextUpdater(this));
  }
}
