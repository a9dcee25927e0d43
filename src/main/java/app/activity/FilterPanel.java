package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import app.curve.EditEvent;
import filter.BaseFilter;
import res.DrawableIds;
import app.activity2.RestoreParam;
import util.ResourceUtils;

public class FilterPanel extends BaseCropFragment {

	private final String title;
	private final String filterType;

	private FilterEditor panel;

	public FilterPanel(TabbedContentLayout host, String type) {
		super(host);
		Context c = getContext();
		filterType = type;
		// The type picks both the title and the editor flag. "Filter.Effect2" gives 500 and 1,
		// "Filter.Frame" gives 501 and 2, and any other type gives 499 and 0.
		if(type.equals("Filter.Effect2")) {
			title = ResourceUtils.getString(c, 500);
		} else if(type.equals("Filter.Frame")) {
			title = ResourceUtils.getString(c, 501);
		} else {
			title = ResourceUtils.getString(c, 499);
		}
		initPanel(c);
	}

	private void initPanel(Context c) {
		// The reset action reads panel only when it runs, after initPanel() has assigned it.
		addAction(DrawableIds.ic_reset, ResourceUtils.getString(c, 53), new Runnable() {
				@Override
				public void run() {
					panel.onCancel();
				}
			});

		int flag = 0;
		if(filterType.equals("Filter.Effect2")) {
			flag = 1;
		} else if(filterType.equals("Filter.Frame")) {
			flag = 2;
		}
		panel = new FilterEditor(this, flag);

		// These registrations must match the cases in onCommand(). A command type that is not
		// registered here never reaches this fragment.
		getHost().registerCommand(getFilterKey(), getType(), 1, this);
		getHost().registerCommand(getFilterKey(), getType(), 2, this);
		getHost().registerCommand(getFilterKey(), getType(), 5, this);
		getHost().registerCommand(getFilterKey(), getType(), 7, this);
		getHost().registerCommand(getFilterKey(), getType(), 9, this);
		getHost().registerCommand(getFilterKey(), getType(), 10, this);
		getHost().registerCommand(getFilterKey(), getType(), 12, this);
		getHost().registerCommand(getFilterKey(), getType(), 22, this);
		getHost().registerCommand(getFilterKey(), getType(), 21, this);
	}

	@Override
	public void release() {
		panel.onPause();
	}

	@Override
	public void saveState(Bundle b) {
		super.saveState(b);
		if(isSaveNeeded()) {
			panel.onSaveInstanceState(b);
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		panel.setFullscreen(visible);
	}

	@Override
	public void onCommand(EditEvent e) {
		super.onCommand(e);
		Bitmap image;
		RestoreParam restore;
		switch(e.type) {
			case 1:
				setControlsVisible(true, true);
				setTitleAndInfo(title, getHost().getImageInfo().getSize());
				restore = null;
				// Restore state is optional. Any other argObject opens the editor fresh.
				if(e.argObject instanceof RestoreParam) {
					restore = (RestoreParam)e.argObject;
				}
				image = getHost().getBitmap();
				panel.setBitmap(image, restore);
				// The panel starts non-interactive. Command 7 then sets interactivity to the
				// opposite of the filter's enabled state.
				setInteractive(false);
				break;
			case 2:
				panel.onClear();
				break;
			case 5:
				setSelectedIndex(e.argInt);
				break;
			case 7:
				boolean enable = !((BaseFilter)e.argObject).hasAdjustments();
				setInteractive(!enable);
				break;
			case 9:
				panel.onStop();
				break;
			case 10:
				panel.onResume();
				break;
			case 12:
				panel.updateFromBitmap();
				break;
			case 21:
				panel.onOptionSelected(e.argInt);
				break;
			case 22:
				// argObject must be an int array with at least two values, passed as the two
				// filter offsets.
				int[] val = (int[])e.argObject;
				panel.setFilterOffset(val[0], val[1]);
				break;
		}
	}

	@Override
	public boolean canFinish() {
		// Finishing is blocked while there are unsaved changes.
		return !hasChanges();
	}

	@Override
	public String getFilterKey() {
		return filterType;
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
		super.onResult(requestCode, resultCode, data);
		panel.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onReset() {
		panel.onClear();
	}
}
