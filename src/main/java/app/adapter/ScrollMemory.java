/*
 * Maps a caller-chosen key to the first visible row of a list, saved on leaving and restored by
 * setSelection on return.
 */
package app.adapter;

import android.widget.AbsListView;

import java.util.HashMap;

/**
 * Remembers where a list was scrolled to for each folder, so going back to a folder shows the
 * rows that were on screen before.
 */
public class ScrollMemory {

	private final HashMap<String, Integer> positions = new HashMap<>();

	public void save(AbsListView view, String key) {
		// A second save under the same key replaces the earlier position.
		positions.put(key, view.getFirstVisiblePosition());
	}

	/**
	 * A folder that was never saved starts at the top.
	 */
	public void restore(AbsListView view, String key) {
		Integer position = positions.get(key);
		view.setSelection(position != null ? position : 0);
	}

	/**
	 * Forgets every key, so every later restore starts at row 0.
	 */
	public void reset() {
		positions.clear();
	}
}
