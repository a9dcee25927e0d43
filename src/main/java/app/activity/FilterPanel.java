/*
 * Hosts a filter editing panel for one of three filter kinds inside a crop-style fragment,
 * forwarding editor events from the photo view to a FilterController. The constructor picks the
 * title from the type. initPanel then adds an apply button, maps the type to a controller flag,
 * and registers the fragment for nine event types, each handled by a case in onEvent. Whether the
 * panel counts as modified follows the filter's adjustments and decides whether the panel may
 * close.
 */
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

	private FilterController panel;

	public FilterPanel(TabbedContentLayout host, String type) {
		super(host);
		Context c = getContext();
		filterType = type;
		// Filter.Effect2 and Filter.Frame get their own titles; any other type, including an
		// unknown one, uses the default title.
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
		// The apply action reads panel only when it runs, after initPanel() has assigned it.
		addActionButton(DrawableIds.ic_apply, ResourceUtils.getString(c, 53), new Runnable() {
				@Override
				public void run() {
					panel.close();
				}
			});

		// Uses the same mapping as the title: Filter.Effect2 gives 1, Filter.Frame gives 2, and
		// anything else gives 0.
		int flag = 0;
		if(filterType.equals("Filter.Effect2")) {
			flag = 1;
		} else if(filterType.equals("Filter.Frame")) {
			flag = 2;
		}
		panel = new FilterController(this, flag);

		// Each event type registered here needs a matching case in onEvent, or it would reach only
		// super.onEvent.
		getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 7, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 9, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 10, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 12, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 22, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 21, this);
	}

	@Override
	public void release() {
		// Release only pauses the controller; the panel field is kept.
		panel.onPause();
	}

	@Override
	public void saveState(Bundle b) {
		super.saveState(b);
		// Controller state is saved only while this panel is active.
		if(isActive()) {
			panel.onSaveInstanceState(b);
		}
	}

	@Override
	public void onLayoutChanged(boolean wide) {
		super.onLayoutChanged(wide);
		panel.setFullscreen(wide);
	}

	@Override
	public void onEvent(EditEvent e) {
		super.onEvent(e);
		Bitmap image;
		RestoreParam restore;
		switch(e.type) {
			case 1:
				setViewOptions(true, true);
				setTitle(title, getPhotoView().getImageInfo().getDescription());
				restore = null;
				// The restore parameter is optional; any other argObject, or none, starts the
				// controller with null.
				if(e.argObject instanceof RestoreParam) {
					restore = (RestoreParam)e.argObject;
				}
				image = getPhotoView().getBitmap();
				panel.setBitmap(image, restore);
				// The panel starts unmodified. Command 7 then sets it to whether the filter changes
				// the photo.
				setModified(false);
				break;
			case 2:
				panel.onClear();
				break;
			case 5:
				setZoom(e.argInt);
				break;
			case 7:
				// For example, a filter with adjustments gives enable false, so setModified(true)
				// is called and canClose returns false.
				boolean enable = !((BaseFilter)e.argObject).hasAdjustments();
				setModified(!enable);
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
				// argObject must be an int array with at least two values, which become the two
				// offset arguments.
				int[] val = (int[])e.argObject;
				panel.setFilterOffset(val[0], val[1]);
				break;
		}
	}

	@Override
	public boolean canClose() {
		// Closing is allowed only while case 7 has not marked the panel as modified.
		return !isModified();
	}

	@Override
	public String getToolName() {
		return filterType;
	}

	@Override
	public int getToolId() {
		return 4;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		panel.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onReset() {
		// Reset clears the controller the same way event 2 does.
		panel.onClear();
	}
}
