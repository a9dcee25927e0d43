package app.activity;

import android.content.Context;
import android.view.View;

import app.curve.DocumentInfo;
import app.dialog.AlertDialogs;
import lib.widget.LabeledSlider;
import lib.widget.TabBarLayout;
import shape.ColorFilterParams;
import shape.GraphicBitmapObject;
import util.ResourceUtils;

/**
 * Asks for confirmation before a reset. Built for the bitmap color filter, it resets the filter:
 * the fields are read by ResetConfirmCallback, and defaults needs at least as many entries as
 * sliders, because slider i uses defaults[i]. Built for the metadata editor (panel set), it
 * restores the default values through ResetConfirmListener.
 */
class ResetClickListener implements View.OnClickListener {
	final Context context;
	final ColorFilterParams filterParams;
	final LabeledSlider[] sliders;
	final int[] defaults;
	final GraphicBitmapObject target;
	final PanelFactory.PanelListener listener;
	final int kind;

	final MetadataEditorPanel panel;
	final EntryRegistry registry;
	/**
	 * Set from isMultiMode. It is passed to restoreDefaults and to the preview refresh.
	 */
	final boolean withToggles;
	final View[] views;
	final TabBarLayout tabBar;
	final DocumentInfo document;

	ResetClickListener(final Context context, final ColorFilterParams filterParams, final LabeledSlider[] sliders, final int[] defaults, final GraphicBitmapObject target, final PanelFactory.PanelListener listener, final int kind) {
		this.context = context;
		this.filterParams = filterParams;
		this.sliders = sliders;
		this.defaults = defaults;
		this.target = target;
		this.listener = listener;
		this.kind = kind;
		this.panel = null;
		this.registry = null;
		this.withToggles = false;
		this.views = null;
		this.tabBar = null;
		this.document = null;
	}

	ResetClickListener(MetadataEditorPanel panel, EntryRegistry registry, boolean withToggles, View[] views, TabBarLayout tabBar, DocumentInfo document) {
		this.context = MetadataEditorPanel.getContext(panel);
		this.filterParams = null;
		this.sliders = null;
		this.defaults = null;
		this.target = null;
		this.listener = null;
		this.kind = 0;
		this.panel = panel;
		this.registry = registry;
		this.withToggles = withToggles;
		this.views = views;
		this.tabBar = tabBar;
		this.document = document;
	}

	@Override
	public void onClick(final View v) {
		if (panel != null) {
			AlertDialogs.showConfirmDialog(context,
				ResourceUtils.getString(context, 58),
				ResourceUtils.getString(context, 57),
				ResourceUtils.getString(context, 51),
				null, new ResetConfirmListener(this), "Reset.MetadataEditor");
			return;
		}
		AlertDialogs.showConfirmDialog(
			context,
			ResourceUtils.getString(context, 58),
			ResourceUtils.getString(context, 57),
			ResourceUtils.getString(context, 51),
			null,
			new ResetConfirmCallback(this),
			"Reset.Object.Bitmap.Color");
	}
}
