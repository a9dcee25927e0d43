/*
 * Runs a correction tool that holds a fixed array of filters from FilterRegistry, shows a button
 * grid for every filter after the first, and applies the selected filter to the photo view.
 * selectFilter is the central path. It resets and remembers the previous filter, sets the photo
 * view's mode, overlay and bitmap size for the new one, optionally restores saved parameters, then
 * renders through applyFilterInternal in profile mode. Photo view events reach onEvent, and
 * parameter changes from FilterPanelBar or DialogRegistry re-render through applyFilter or
 * applyUpdateFlags. currentFilter is the state these methods share. saveState writes it so that
 * event type 1 can select it again.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

import app.activity2.RestoreParam;
import app.curve.EditEvent;
import app.database.AppDatabase;
import app.dialog.AlertDialogs;
import filter.BaseFilter;
import filter.FilterParam;
import filter.ParamCodec;
import imagefilter.FilterRegistry;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.ToastHelper;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

public class CorrectionActivity extends BaseCropFragment {

///////////////////////////////////////////////////////////////////////////////

	private DialogRegistry filterView;

	/**
	 * Vertical container that stacks the filter list above the parameter panel in the content
	 * layout.
	 */
	private LinearLayout filterContainer;

	private FilterShapeBar filterList;
	private FilterPanelBar filterParams;

	/**
	 * buttonGrid is placed in this row or in hiddenLayout, never both, as onLayoutChanged decides.
	 */
	private LinearLayout parametersLayout;
	private LinearLayout parametersContent;

	private LinearLayout hiddenLayout;

	private ViewGrid buttonGrid;
	/**
	 * Index 0 is the default filter, selected on activation and by onBackPressed; filterButtons[i
	 * - 1] selects filterItems[i].
	 */
	private BaseFilter[] filterItems;
	private Button[] filterButtons;

	/**
	 * Null until the first selection and again after event type 2, so the next selectFilter call
	 * skips reset and saveLast.
	 */
	private BaseFilter currentFilter;

	/**
	 * Posted 100 ms after a profile render when the filter's flags contain 0x200, so the scale
	 * reset runs after the new image is shown.
	 */
	private final Runnable scaleResetTask = new Runnable() {
	
		@Override
		public void run() {
	
			getPhotoView().setScale(0f);
		}
	};

///////////////////////////////////////////////////////////////////////////////

	public CorrectionActivity(TabbedContentLayout host) {
		// The base constructor must run first, because buildLayout adds views to its content and
		// secondary layouts and registers with its photo view.
		super(host);

		Context context = getContext();

		buildLayout(context);
	}

///////////////////////////////////////////////////////////////////////////////

	@Override
	public void release() {

		// Hides the parameter panels and the filter list when the tool is released.
		filterParams.hidePanels();
		filterList.hide();
	}

///////////////////////////////////////////////////////////////////////////////

	@Override
	public void saveState(Bundle data) {
		super.saveState(data);

		// Keys written here ("Filter.Correction.Name", ".Parameters", ".FilterMode") are the ones
		// read back in onEvent and selectFilter, so they must change together.
		if (isActive() && currentFilter != null) {
			// State is written only while the tool is active with a filter selected, so an
			// inactive tool leaves these keys absent.
			data.putString(getToolName() + ".Name", currentFilter.getName());

			AppDatabase.PresetRecord record = new AppDatabase.PresetRecord();
			List<FilterParam> params = currentFilter.getParameters();
			for  (FilterParam param : params) {
				// Each parameter is encoded into one record, in getParameters order, and flattened
				// to a single string; selectFilter decodes it with ParamCodec.read in the same
				// order.
				ParamCodec.write(record, param);
			}
			data.putString(getToolName() + ".Parameters", record.getData());

			filterList.saveState(data, getToolName() + ".FilterMode");
		}
	}

	@Override
	public void onLayoutChanged(boolean visible) {
		super.onLayoutChanged(visible);

		// Detaching first is required because an Android view can have only one parent; adding it
		// to the other container while still attached would throw.
		ViewUtils.removeFromParent(buttonGrid);
		if (visible) {
			parametersLayout.setVisibility(View.VISIBLE);
			hiddenLayout.setVisibility(View.GONE);
			parametersContent.addView(buttonGrid);
		} else {
			parametersLayout.setVisibility(View.GONE);
			hiddenLayout.setVisibility(View.VISIBLE);
			hiddenLayout.addView(buttonGrid);
		}

		// The grid lays its buttons out again for the visible or hidden arrangement.
		buttonGrid.distribute(visible);
	}

///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onEvent(EditEvent event) {
		super.onEvent(event);

		switch (event.type) {

		case 1:
			if (true) {
				setViewOptions(true, true);

				Context context = getContext();
				int resid = 591;
				// The title combines a string resource with the display name of the current image.
				setTitle(ResourceUtils.getString(context, resid), getPhotoView().getImageInfo().getDisplayName());

				filterParams.hidePanels();

				RestoreParam restore = null;
				int index = 0;
				Object data = event.argObject;
				if (data instanceof RestoreParam) {
					restore = (RestoreParam)data;

					// When the saved name matches no filter, or is missing, index stays 0.
					String name = restore.bundle.getString(getToolName() + ".Name", null);

					Log2.log(this, "restoreFilter: " + name);

					for (int i = 0; i < filterItems.length; ++i) {
						if (filterItems[i].getName().equals(name)) {
							index = i;
							break;
						}
					}
				}

				// The restore data is passed only for index > 0. For example, a saved name that
				// matches filterItems[3] gives selectFilter(3, restore), while a default or
				// unknown name gives selectFilter(0, null) with no saved parameters or mode.
				selectFilter(index, index > 0 ? restore : null);
			}
			break;

		case 2:
			// The filter's last settings are saved before the reference is cleared.
			filterList.saveLast(currentFilter);
			currentFilter = null;
			break;

		case 5:
			setZoom(event.argInt);
			break;

		case 10:
			if (true) {
				int count = event.argInt;
				onFilterCountChanged(count);
			}
			break;

		case 12:
			if (true) {
				Bitmap bitmap = getPhotoView().getBitmap();
				// The filter reads its state back from the overlay for the current bitmap size and
				// returns update flags, which applyUpdateFlags interprets.
				int update = currentFilter.syncFromOverlay(bitmap.getWidth(), bitmap.getHeight());
				applyUpdateFlags(update);
			}
			break;

		case 22:
			// Touch points go only to filters that use them, and the result is rendered as a full,
			// non-draft pass.
			if (currentFilter != null && currentFilter.usesTouchPoint()) {
				currentFilter.setTouchPoint((int[])event.argObject);

				applyFilter(false);
			}
			break;

		case 7:
			refreshFilterState();
			break;
		}
	}

///////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean canClose() {

		return true;
	}

	@Override
	public String getToolName() {

		// This name prefixes every saved state key, the per-filter list key and the event
		// registrations.
		return "Filter.Correction";
	}

	@Override
	public int getToolId() {

		return 4;
	}

///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {

		// Back leaves the tool only when no filter is selected or the filter has no adjustments;
		// otherwise it returns to the default filter at index 0.
		if (currentFilter == null || !currentFilter.hasAdjustments()) {
			super.onBackPressed();
		} else {
			if (isModified()) {
				// When there are unsaved changes, a confirmation dialog keyed by tool and filter
				// name must be accepted before switching back to the default filter.
				AlertDialogs.showMenuDialog(getContext(), currentFilter.getLabel(), true, new AlertDialogs.ConfirmCallback() {
	
					@Override
					public void onAccept() {
						selectFilter(0, null);
					}

					@Override
					public void onDismiss() {
					}

				}, getToolName() + "." + currentFilter.getName());
			} else {
				selectFilter(0, null);
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////

	private void buildLayout(Context context) {

		Runnable exec = new Runnable() {
		
			@Override
			public void run() {
		
				// The apply button runs the base class apply with no callback.
				apply(null);
			}
		};
	
		addActionButton(DrawableIds.ic_apply, ResourceUtils.getString(context, 53), exec);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			  ViewGroup.LayoutParams.MATCH_PARENT
			, ViewGroup.LayoutParams.WRAP_CONTENT
			);

		filterView = new DialogRegistry(context, new DialogRegistry.SelectListener() {

			@Override
			public void onSelect(int index) {

				// A selection in the dialog view is run as an action on the current filter, and
				// its returned flags are applied like any other update.
				applyUpdateFlags(currentFilter.performAction(index));
			}
		});
		getContentLayout().addView(filterView, layoutParams);

		filterContainer = new LinearLayout(context);
		filterContainer.setOrientation(LinearLayout.VERTICAL);
		getContentLayout().addView(filterContainer, layoutParams);

		filterList = new FilterShapeBar(context, this);
		filterContainer.addView(filterList, layoutParams);

		filterParams = new FilterPanelBar(context, new FilterPanelBar.ChangeListener() {

			@Override
			public void onChanged(boolean draft) {

				// Slider changes report draft as true for quick previews and false for the final
				// value, which chooses the path in applyFilterInternal.
				applyFilter(draft);
			}

			@Override
			public void onChangedWithFlag(boolean draft, boolean revert) {

				getPhotoView().setPickerActive(draft, revert);
			}
		});
		filterContainer.addView(filterParams, layoutParams);

		parametersLayout = new LinearLayout(context);
		parametersLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Starts hidden until onLayoutChanged reports a visible layout.
		parametersLayout.setVisibility(View.GONE);
		getSecondaryLayout().addView(parametersLayout, layoutParams);

		hiddenLayout = new LinearLayout(context);
		hiddenLayout.setVisibility(View.GONE);
		getSecondaryLayout().addView(hiddenLayout, layoutParams);

		parametersContent = new LinearLayout(context);
		parametersContent.setOrientation(LinearLayout.HORIZONTAL);
		parametersLayout.addView(parametersContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		filterItems = FilterRegistry.createFilters(context);
		// the first filter is the default one and gets no button
		filterButtons = new Button[filterItems.length - 1];

		// Starts at 1 because the default filter at index 0 has no button.
		for (int i = 1; i < filterItems.length; ++i) {
			String label = filterItems[i].getLabel();
			// A final copy of i is captured, so each click selects its own filter.
			final int index = i;

			AppCompatButton button = ViewUtils.createAppCompatWidget(context);
			button.setText(label);
			button.setSingleLine(true);
			button.setEllipsize(TextUtils.TruncateAt.END);
			// Removing horizontal padding leaves the full width to the ellipsized single-line
			// label.
			button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());

			button.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View view) {
			
					selectFilter(index, null);
				}
			});

			ViewUtils.setAutoFitText(button, label);
			filterButtons[i - 1] = button;
		}

		buttonGrid = new ViewGrid(context, filterButtons, 2, 2);
		LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 lets the grid take the remaining width of its row.
		gridParams.weight = 1f;
		buttonGrid.setLayoutParams(gridParams);

		// Registers the event types handled in onEvent; a new case there needs a matching
		// registration here.
		getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 7, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 10, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 12, this);
		getPhotoView().addEventListener(getToolName(), getToolId(), 22, this);
	}

	private void applyFilter(boolean draft) {

		// A plain parameter change: no profile work, refresh allowed, no completion callback.
		applyFilterInternal(false, draft, true, null);
	}

	/**
	 * Two paths. A profile or non-draft call renders in the background under a busy dialog and
	 * updates the UI in its dismiss callback. A draft call prepares the filter and refreshes the
	 * preview synchronously. For example, applyFilter(true) takes the quick path, while
	 * applyFilter(false) and every selectFilter call take the background path.
	 */
	private void applyFilterInternal(final boolean profile, final boolean draft, final boolean refresh, final Runnable done) {

		if (profile || !draft) {
			final BusyDialogController busyDialog = new BusyDialogController(getContext());
			busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {

				@Override
				public void onDismissed(BusyDialogController busy) {

					filterParams.showItems(getToolName(), currentFilter, profile);
					filterView.setImageFilter(currentFilter);

					if (profile) {
						// The filter button grid is shown only while the selected filter has no
						// adjustments.
						boolean contentVisible = !currentFilter.hasAdjustments();
						parametersContent.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
						parametersContent.postInvalidate();

						filterList.applyState(currentFilter);

						String message = currentFilter.getMessage();
						// A filter message is shown as a toast and takes priority over the hint,
						// which is refreshed only when the caller asked for it.
						if (message != null) {
							ToastHelper.show(getContext(), message, 0, getPhotoView(), 17, 17);
						} else {
							if (refresh) {
								filterList.refreshHint();
							}
						}

						int update = currentFilter.getFlags();
						if ((update & 0x200) != 0) {
							getPhotoView().postDelayed(scaleResetTask, 100);
						}
					}

					if (done != null) {
						// Exceptions from the completion callback are logged so that they cannot
						// escape the dismiss handler.
						try {
							done.run();
						} catch (Exception e) {
							Log2.logException(e);
						}
					}
				}
			});

			busyDialog.runInBackground(new Runnable() {

				@Override
				public void run() {
					try {
						// A render failure is reported to the user with an error dialog instead of
						// being thrown from the background task.
						getPhotoView().renderFilter(currentFilter);
					} catch (LException e) {
						ErrorReporter.showError(getContext(), 44, e, true);
					}
				}
			});
		} else {
			try {
				// A failed prepare is only logged; the panel and preview still update with the
				// previous state.
				currentFilter.prepare();
			} catch (LException e) {
// ignore this error
				Log2.logException(e);
			}

			filterParams.showItems(getToolName(), currentFilter, profile);

			filterView.setImageFilter(currentFilter);

			getPhotoView().refreshPreview();

			if (done != null) {
				try {
					done.run();
				} catch (Exception e2) {
					Log2.logException(e2);
				}
			}
		}
	}

	/**
	 * Decodes the update bits a filter returns. 0x40 re-reads the filter option, 0x10 enables the
	 * overlay and otherwise 0x20 disables it, 1 refreshes the dialog view, and 2 re-renders and
	 * marks the tool modified, using draft mode when 4 is also set. For example, 0x06 gives
	 * applyFilter(true) plus setModified(true), while 0x0A re-renders and ignores 8.
	 */
	private void applyUpdateFlags(int update) {
		if ((update & 0x40) != 0) {
			getPhotoView().setFilterOption((currentFilter.getFlags() & 0x100) != 0);
		}

		if ((update & 0x10) != 0) {
			getPhotoView().setOverlayObjectEnabled(true);
		} else {
			if ((update & 0x20) != 0) {
				getPhotoView().setOverlayObjectEnabled(false);
			}
		}

		if ((update & 1) != 0) {
			filterView.setImageFilter(currentFilter);
		}

		if ((update & 2) != 0) {
			boolean draft = (update & 4) != 0;

			applyFilter(draft);

			setModified(true);
		} else {
			// Bit 8 only repaints the preview, and only when no re-render was requested.
			if ((update & 8) != 0) {
				getPhotoView().refreshPreview();
			}
		}
	}

	private void refreshFilterState() {
		// Only filters with flag bit 1 tie the modified state to canApply.
		if ((currentFilter.getFlags() & 1) != 0) {
			boolean draft = currentFilter.canApply();
			setModified(draft);
		}
	}

	private void onFilterCountChanged(int count) {
		// For filters with flag bit 4, the tool counts as modified while count is above zero; a
		// count of 0 clears it.
		if ((currentFilter.getFlags() & 4) != 0) {
			boolean blend = count > 0;
			setModified(blend);
			filterList.refreshUndoState();
		}
	}

	private void selectFilter(int index, RestoreParam restore) {
		// index must lie within filterItems; selecting the filter that is already current does
		// nothing.
		final BaseFilter selected = filterItems[index];
		if (selected == currentFilter) {
			return;
		}

		if (currentFilter != null) {
			// The outgoing filter is reset and its last settings saved before it is replaced.
			currentFilter.reset();

			filterList.saveLast(currentFilter);
		}

		currentFilter = selected;

		filterList.load(getToolName() + "." + currentFilter.getName());

		if (restore != null) {
			// The saved mode is restored after load, so it overrides the mode loaded for this
			// filter.
			filterList.restoreState(restore.bundle, getToolName() + ".FilterMode");
		}

		// The boolean from setFilterMode is kept to decide later whether the hint is refreshed.
		final boolean enhance = getPhotoView().setFilterMode(filterList.resolveMode(currentFilter));
		getPhotoView().setFilterBrushMode(1);
		getPhotoView().setFilterOption((currentFilter.getFlags() & 0x100) != 0);

		if ((currentFilter.getFlags() & 0x200) != 0) {
			getPhotoView().setScale(0f);
		}

		getPhotoView().resetFilter();

		boolean standardMode = getPhotoView().getFilterMode() == 2;
		// A new selection starts modified only when the photo view's filter mode is 2.
		setModified(standardMode);

		// The filter is reset after the mode is set and before it learns the bitmap size, so
		// parameters read below are not cleared afterwards.
		currentFilter.reset();
		currentFilter.setBitmapSize(
			  getPhotoView().getBitmapWidth()
			, getPhotoView().getBitmapHeight()
			);

		// Each selection creates a new overlay for the filter and enables it.
		getPhotoView().setOverlayObject(currentFilter.createOverlay(getContext()));
		getPhotoView().setOverlayObjectEnabled(true);

		if (restore != null) {
			Bundle data = restore.bundle;

			String value = data.getString(getToolName() + ".Parameters", null);
			if (value != null) {
				AppDatabase.PresetRecord record = new AppDatabase.PresetRecord();
				record.setData(value);

				List<FilterParam> params_ = currentFilter.getParameters();
				for (FilterParam param : params_) {
					ParamCodec.read(record, param);
				}
			}
		}

		boolean upProfile = true;

		// The hint is refreshed only for fresh selections where setFilterMode returned true, not
		// when restoring state.
		boolean upRefresh = restore == null && enhance;

		// Always a background, profile render, so the panels, grid visibility and scale reset are
		// all rebuilt for the new filter.
		applyFilterInternal(upProfile, false, upRefresh, null);
	}

///////////////////////////////////////////////////////////////////////////////

}
