/*
 * Loads a picked preset into the open warp dialog: its "data" string replaces the preview's warp,
 * then the page, preview and both panels are resynced to it.
 */
package shape;

import app.database.AppDatabase;
import app.dialog.ItemListDialog;

class SaveWarpCallback implements ItemListDialog.ItemPickListener {
	final SaveWarpClickListener listener;

	SaveWarpCallback(final SaveWarpClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemPicked(final AppDatabase.PresetRecord net) {
		listener.warpView.getWarp().deserialize(net.getString("data", ""));

		listener.container.setCurrentItem(listener.warpView.getWarp().getMode() == 1 ? 1 : 0,false);
		listener.warpView.reloadWarp();
		listener.pointsPanel.refresh();
		listener.optionsPanel.refresh();
	}
}
