/*
 * Tracks every ImageView a subclass registers with addImageView, so destroy can release the
 * subclass's loader resources and then clear each view's drawable.
 */
package app.adapter;

import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A list adapter whose rows show thumbnails. The image views it makes are registered here, so
 * that destroy can drop their bitmaps together with the loader's resources.
 */
public abstract class ThumbnailAdapter extends BaseAdapter {

	private final ArrayList<ImageView> imageViews = new ArrayList<>();

	protected void addImageView(ImageView view) {
		imageViews.add(view);
	}

	/**
	 * Frees what the thumbnails hold (the loader and its cache).
	 */
	protected abstract void releaseResources();

	public void destroy() {
		// Resources are released before the views are cleared. Once destroy returns, the list is
		// empty and a second call clears nothing.
		releaseResources();
		for (ImageView view : imageViews) {
			view.setImageDrawable(null);
		}
		imageViews.clear();
	}
}
