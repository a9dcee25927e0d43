/*
 * Handles the preset button that WarpDialogs wires to it. A click serializes the preview's current
 * warp into the "data" string of a new record and opens the item picker for the "Object.Text.Warp"
 * list with that record. It passes itself to SaveWarpCallback so that, when an entry is picked,
 * the callback can reach the preview, pager and both panels.
 */
package shape;

import android.content.Context;
import android.view.View;

import app.database.AppDatabase;
import app.dialog.ItemListDialog;
import lib.widget.PageContainer;

class SaveWarpClickListener implements View.OnClickListener {
	final WarpTextView warpView;
	final Context context;
	final PageContainer container;
	final WarpDialogs.PointsPanel pointsPanel;
	final WarpDialogs.WarpOptionsPanel optionsPanel;

	SaveWarpClickListener(final WarpTextView warpView, final Context context, final PageContainer container,
			final WarpDialogs.PointsPanel pointsPanel, final WarpDialogs.WarpOptionsPanel optionsPanel) {
		this.warpView = warpView;
		this.context = context;
		this.container = container;
		this.pointsPanel = pointsPanel;
		this.optionsPanel = optionsPanel;
	}

	@Override
	public void onClick(final View source) {
		final AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
		preset.putString("data", warpView.getWarp().serialize());

		new ItemListDialog(
				context,"Object.Text.Warp")
				.showItemPicker(new SaveWarpCallback(this),preset);
	}
}
