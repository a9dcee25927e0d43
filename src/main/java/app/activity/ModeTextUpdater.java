/*
 * Copies the crop view's current mode text onto the mode button held by the click listener.
 */
package app.activity;

class ModeTextUpdater implements Runnable {
  final ModeClickListener clickListener;

  ModeTextUpdater(ModeClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void run() {
    clickListener.button.setText(ToolCropPuzzleActivity.getCropView(clickListener.activity).getModeText());
  }
}
