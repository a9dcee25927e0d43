/*
 * Toggles a SelectableItem according to whether it is a group item and whether it is resizable,
 * and reports the result through an optional ToggleListener. A resizable group item that is not
 * dragging and has no locked ratio gets a two-choice dialog instead of a direct change.
 */
package app.activity;

import android.content.Context;
import lib.widget.OptionDialogBuilder;
import shape.SelectableItem;
import util.ResourceUtils;

public abstract class ToggleHelper {
	
	/**
	 * Appends a fixed symbol to the resource string when the flag is set.
	 */
	public static String getLabel(Context context, int id, boolean an) {
		if (an) {
			return ResourceUtils.getString(context, id)+" \u24C0";
		}
		return ResourceUtils.getString(context, id);
	}
	
	public static interface ToggleListener {
		void onReset();
		void onChanged(boolean bigger);
	}
	
	private static void showChoiceDialog(Context context, final SelectableItem item,
			final ToggleListener listener) {
		
		OptionDialogBuilder dialog = new OptionDialogBuilder(context);
		String[] array = new String[] {
				getLabel(context, 170, true),
				getLabel(context, 172, false)
		};
		dialog.setItemsArray(array, -1);
		dialog.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
			public void onItemSelected(OptionDialogBuilder dialog, int which) {
				dialog.dismissDialog();
				// Row 0 centers the item, ends its drag and reports onChanged(true). Row 1 locks
				// its ratio and reports onReset. Cancel does neither.
				if (which == 0) {
					item.setCentered(true);
					item.onDragEnd();
					ToggleListener l = listener;
					if (l != null) {
						l.onChanged(true);
					}
					return;
				}
				if (which == 1) {
					item.captureRatio(true);
					ToggleListener l = listener;
					if (l != null) {
						l.onReset();
					}
				}
			}
		});
		dialog.setButtonText(1, ResourceUtils.getString(context, 51));
	    dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
	    	public void onClick(OptionDialogBuilder dialog, int which) {
	    		dialog.dismissDialog();
	    	}
	    });
		dialog.show();
	}
	
	public static void toggle(Context context, SelectableItem item, ToggleListener listener) {
		// Items that are neither group nor resizable are left unchanged and the listener is not
		// called. For a resizable non-group item, the ratio lock flips on each call: locked
		// becomes unlocked and the other way round.
		boolean isGroup = item.isGroupItem();
		boolean resizable = item.isResizable();
		if (isGroup && resizable) {
			if (item.isDragging()) {
				item.setCentered(false);
				item.captureRatio(false);
				ToggleListener l = listener;
				if (l != null) {
					l.onChanged(false);
				}
			} else if (item.hasLockedRatio()) {
				item.captureRatio(false);
				ToggleListener l = listener;
				if (l != null) {
					l.onReset();
				}
			} else {
				showChoiceDialog(context, item, listener);
			}
		} else if (isGroup) {
			if (item.isDragging()) {
				item.setCentered(false);
				item.captureRatio(false);
				ToggleListener l = listener;
				if (l != null) {
					l.onChanged(false);
				}
			} else {
				item.setCentered(true);
				item.onDragEnd();
				ToggleListener l = listener;
				if (l != null) {
					l.onChanged(true);
				}
			}
		} else if (resizable) {
			item.captureRatio(!item.hasLockedRatio());
			ToggleListener l = listener;
			if (l != null) {
				l.onReset();
			}
		}
	}

}
