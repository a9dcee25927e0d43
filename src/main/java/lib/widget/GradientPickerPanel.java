/*
 * Builds a bottom-sheet gradient editor with two tabs: one edits the gradient's color stops, the
 * other manages a persisted list of up to 100 saved gradients. createContent assembles all views
 * and shows the sheet. GradientStopsView stop events open a ColorPickerBase, whose chosen color
 * adds or recolors a stop. Saved presets live in PresetAdapter as serialized strings, written to
 * AppDatabase in batches and when the sheet closes. Pressing the sheet's button id 0 passes the
 * edited stops to the subclass through onGradientApplied. saveState must run before createContent
 * to seed the editor, and most other methods need the views that createContent creates.
 */
package lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AppDatabase;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import log.Log2;
import res.DrawableIds;
import app.storage.Template;
import app.resources.ThemeAttrs;
import util.ResourceUtils;

/**
 * Subclasses only supply onGradientApplied. The panel is both the stops view's change listener and
 * a PickerDialog that forwards color and dismiss calls to its nested color picker.
 */
public abstract class GradientPickerPanel implements PickerDialog, GradientStopsView.OnStopsChangedListener {
	
	private final Context context;
	private GradientStopsView gradientView;
	private GradientStrip previewView;
	/**
	 * Host sheet created in createContent; lockSheet, unlockSheet and dismiss need it to be
	 * non-null.
	 */
	private OptionDialogBuilder sheet;
	private PresetAdapter presetAdapter;
	private RecyclerView presetRecycler;
	private LAutoFitGridLayoutManager presetLayoutManager;
	private boolean alphaEnabled;
	private boolean eyedropperEnabled;
	private ImageButton resetButton;
	/**
	 * At most one color picker is open at a time; showPicker and dismiss clear this before
	 * replacing or closing it.
	 */
	private PickerDialog pickerDialog;
	/**
	 * Copies made by saveState, read once by createContent to seed the stops view.
	 */
	private float[] initialPositions;
	private int[] initialColors;
	
	public GradientPickerPanel(Context ctx) {
		context = ctx;
		eyedropperEnabled = false;
		alphaEnabled = true;
	}
	/**
	 * Receives copies of the stop arrays read from the stops view when the sheet's button id 0 is
	 * pressed.
	 */
	public abstract void onGradientApplied(int[] colors, float[] positions);
	@Override
	public void onStopsChanged(int index, boolean canDelete) {
		resetButton.setEnabled(canDelete);
	}
	@Override
	public void onStopColorChanged(int index, int color) {
		showPicker(index, color);
	}
	/**
	 * Forwards a color into the open picker, if any; it does nothing when no picker is showing.
	 */
	@Override
	public void setPickerColor(int color) {
		if (pickerDialog != null) {
			pickerDialog.setPickerColor(color);
		}
	}
	// A negative stopIndex adds a new stop instead of recoloring an existing one
	private void showPicker(final int stopIndex, final int initialColor) {
		// Closes any earlier picker first, so a second stop tap replaces the dialog instead of
		// stacking another one.
		if (pickerDialog != null) {
			pickerDialog.dismiss();
			pickerDialog = null;
		}
		final ColorPickerBase picker = new ColorPickerBase() {
			@Override
			public int getInitialColor() {
				return initialColor;
			}
			@Override
			public void enterEyedropper() {
				super.enterEyedropper();
				lockSheet();
			}
			@Override
			public void exitEyedropper() {
				unlockSheet();
				super.exitEyedropper();
			}
			@Override
			public void onColorSelected(int selectedColor) {
				// Either branch changes the stops view, which then reports the change back through
				// onStopsChanged.
				if (stopIndex < 0) {
					gradientView.addStop(selectedColor);
				} else {
					gradientView.setStopColor(stopIndex, selectedColor);
				}
			}
		};
		picker.setTitle(null);
		picker.setEyedropperEnabled(eyedropperEnabled);
		picker.setAlphaEnabled(alphaEnabled);
		picker.buildView(context);
		pickerDialog = picker;
	}
	/**
	 * Opens a deletion dialog over a working copy of the presets, where tapping an item removes it
	 * from the copy only. Button id 0 copies the result into the parent adapter, which persists it
	 * right away; any other button drops the edits.
	 */
	private static void buildPresetPicker(final Context ctx, final LAutoFitGridLayoutManager layoutManager, final PresetAdapter parentAdapter) {
		final PresetAdapter tempAdapter = new PresetAdapter(parentAdapter, false);
		tempAdapter.setSelectionListener(new PresetAdapter.PresetSelectionListener(){
				@Override
				public void onPresetSelected(int position, String serialized) {
					// save is false because the copy is never persisted itself; restoreFrom on the
					// parent performs the save.
					tempAdapter.removePreset(position, false);
				}
			});
		RecyclerView rv = ViewUtils.createHorizontalRecyclerView(ctx);
		rv.setLayoutManager(new LAutoFitGridLayoutManager(ctx, ResourceUtils.dpToPx(ctx, 70)));
		rv.setAdapter(tempAdapter);
		final OptionDialogBuilder picker = new OptionDialogBuilder(ctx);
		picker.setTitle(ResourceUtils.getString(ctx, 74));
		picker.setButtonText(1, ResourceUtils.getString(ctx, 51));
		picker.setButtonText(0, ResourceUtils.getString(ctx, 53));
		picker.setItemClickListener(new OptionDialogBuilder.OnItemClickListener(){
				@Override
				public void onItemClick(final OptionDialogBuilder builder, int id) {
					if (id == 0) {
						parentAdapter.restoreFrom(tempAdapter);
						// Returns the main list to its first item, since its contents were
						// replaced.
						layoutManager.scrollToPositionWithOffset(0, 0);
					}
					builder.dismissDialog();
				}
			});
		picker.setCustomView(rv);
		picker.setMaxSize(100, 0);
		picker.show();
	}
	/**
	 * Opens a dialog for reordering presets in a working copy. Button id 0 commits the new order
	 * to the parent adapter and persists it; any other button discards it.
	 */
	private static void buildPresetEditor(final Context ctx, final LAutoFitGridLayoutManager adp, final PresetAdapter parentAdp) {
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = ViewUtils.createStartAlignedTextView(ctx);
		tv.setText(ResourceUtils.getString(ctx, 178));
		tv.setPadding(0, 0, 0, ResourceUtils.dpToPx(ctx, 8));
		ll.addView(tv);
		// Passing true selects the item layout that includes a drag-handle image.
		final PresetAdapter adapter = new PresetAdapter(parentAdp, true);
		// With selection enabled, onPresetClicked returns early, so taps here never load a
		// gradient into the editor.
		adapter.setSelectionEnabled(true);
		RecyclerView rv = ViewUtils.createHorizontalRecyclerView(ctx);
		rv.setLayoutManager(new LAutoFitGridLayoutManager(ctx, ResourceUtils.dpToPx(ctx, 70)));
		rv.setAdapter(adapter);
		adapter.attachToRecyclerView(rv);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
		ll.addView(rv, lp);
		final OptionDialogBuilder picker = new OptionDialogBuilder(ctx);
		picker.setButtonText(1, ResourceUtils.getString(ctx, 51));
		picker.setButtonText(0, ResourceUtils.getString(ctx, 53));
		picker.setItemClickListener(new OptionDialogBuilder.OnItemClickListener(){
				@Override
				public void onItemClick(final OptionDialogBuilder builder, int id) {
					if (id == 0) {
						parentAdp.restoreFrom(adapter);
						adp.scrollToPositionWithOffset(0, 0);
					}
					builder.dismissDialog();
				}
			});
		picker.setCustomView(ll);
		picker.setMaxSize(100, 0);
		picker.show();
	}
	/**
	 * Returns false without changing anything when the gradient is new and the list already holds
	 * 100 presets; the error text is a template filled with "max" = 100.
	 */
	public boolean applyGradient(int[] colors, float[] positions) {
		if (!presetAdapter.addOrSelectPreset(colors, positions)) {
			Template template = new Template(ResourceUtils.getString(context, 696));
			template.putValue("max", "100");
			ErrorReporter.showErrorText(context, template.render());
			return false;
		}
		// New and re-selected presets always end up at index 0, so the list scrolls back to the
		// start to show it.
		presetLayoutManager.scrollToPositionWithOffset(0, 0);
		return true;
	}
	public void lockSheet() {
		sheet.setShown(false);
	}
	public void unlockSheet() {
		sheet.setShown(true);
	}
	public void setAlphaEnabled(boolean enable) {
		alphaEnabled = enable;
	}
	public void setEyedropperEnabled(boolean enable) {
		eyedropperEnabled = enable;
	}
	/**
	 * Copies both arrays, so later changes to the caller's arrays do not affect the seeded stops;
	 * call this before createContent.
	 */
	public void saveState(int[] colors, float[] positions) {
		initialColors = new int[colors.length];
		System.arraycopy(colors, 0, initialColors, 0, colors.length);
		initialPositions = new float[positions.length];
		System.arraycopy(positions, 0, initialPositions, 0, positions.length);
	}
	@Override
	public void dismiss() {
		if (pickerDialog != null) {
			pickerDialog.dismiss();
			pickerDialog = null;
		}
		sheet.dismissDialog();
	}
	/**
	 * Restores the last tab from AppDatabase: the stored value "preset" selects tab 1 and any
	 * other value selects tab 0. Tabs are added in the same order as their pages (edit = 0,
	 * presets = 1), so tab indexes match page indexes.
	 */
	public void createContent(Context ctx) {
		sheet = new OptionDialogBuilder(ctx);
		final int pad8 = ResourceUtils.dpToPx(ctx, 8);
		String lastTab = AppDatabase.getInstance().getString("GradientPicker.Tab", "");
		int selectedTab = "preset".equals(lastTab) ? 1: 0;
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		TabBarLayout tabBar = new TabBarLayout(ctx);
		root.addView(tabBar);
		PageContainer pageContainer = new PageContainer(ctx);
		root.addView(pageContainer);
		LinearLayout editPage = new LinearLayout(ctx);
		editPage.setOrientation(LinearLayout.VERTICAL);
		pageContainer.addView(editPage);
		tabBar.addTab(ResourceUtils.getString(ctx, 150));
		LinearLayout presetPage = new LinearLayout(ctx);
		presetPage.setOrientation(LinearLayout.VERTICAL);
		pageContainer.addView(presetPage);
		tabBar.addTab(ResourceUtils.getString(ctx, 695));
		LinearLayout gradientBarContainer = new LinearLayout(ctx);
		gradientBarContainer.setOrientation(LinearLayout.HORIZONTAL);
		gradientBarContainer.setPadding(0, pad8, 0, pad8);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
		p.gravity = Gravity.END;
		editPage.addView(gradientBarContainer, p);
		ViewGroup.MarginLayoutParams mlParams = new LinearLayout.LayoutParams(-2, -1);
		mlParams.setMarginStart(ResourceUtils.dpToPx(ctx, 2));
		final AppCompatImageButton btnInsert = ViewUtils.createSpinner(ctx);
		btnInsert.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.ic_save_preset));
		// Saves the current stops as a preset and switches to the presets tab only if saving
		// succeeded.
		btnInsert.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (applyGradient(gradientView.getColors(), gradientView.getPositions())) {
						tabBar.setSelectedItem(1);
					}
				}
			});
		gradientBarContainer.addView(btnInsert, mlParams);
		resetButton = ViewUtils.createSpinner(ctx);
		resetButton.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.ic_add_stop));
		resetButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A stop index of -1 makes the picker add a new stop; -1 is also passed as the
					// picker's starting color.
					showPicker(-1, -1);
				}
			});
		gradientBarContainer.addView(resetButton, mlParams);
		gradientView = new GradientStopsView(ctx);
		gradientView.setOnStopsChangedListener(this);
		// Without an earlier saveState call, the stops view keeps whatever stops it starts with.
		if (initialColors != null) {
			gradientView.setStops(initialColors, initialPositions);
		}
		editPage.addView(gradientView);
		LinearLayout presetBarContainer = new LinearLayout(ctx);
		presetBarContainer.setOrientation(LinearLayout.HORIZONTAL);
		presetBarContainer.setPadding(0, pad8, 0, pad8);
		presetPage.addView(presetBarContainer);
		previewView = new GradientStrip(ctx);
		presetBarContainer.addView(previewView, new LinearLayout.LayoutParams(0, -1, 1.0F));
		mlParams = new LinearLayout.LayoutParams(-2, -1);
		mlParams.setMarginStart(ResourceUtils.dpToPx(ctx, 2));
		final AppCompatImageButton btnAdd = ViewUtils.createSpinner(ctx);
		btnAdd.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.ic_save_preset));
		// Same save as the edit tab's button, but the presets tab stays open.
		btnAdd.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					applyGradient(gradientView.getColors(), gradientView.getPositions());
				}
			});
		presetBarContainer.addView(btnAdd, mlParams);
		// The no-argument constructor loads the stored list; only this instance is persisted,
		// while the dialogs work on copies of it.
		presetAdapter = new PresetAdapter();
		presetAdapter.setSelectionListener(new PresetAdapter.PresetSelectionListener() {
				@Override
				public void onPresetSelected(int position, String serialized) {
					GradientData data = new GradientData();
					// A malformed preset string makes parse return false, and the editor and
					// preview stay unchanged.
					if (data.parse(serialized)) {
						gradientView.setStops(data.getColors(), data.getPositions());
						previewView.setStops(data.getColors(), data.getPositions());
					}
				}
			});
		presetRecycler = ViewUtils.createHorizontalRecyclerView(ctx);
		presetLayoutManager = new LAutoFitGridLayoutManager(ctx, ResourceUtils.dpToPx(ctx, 70));
		presetRecycler.setLayoutManager(presetLayoutManager);
		presetRecycler.setAdapter(presetAdapter);
		presetPage.addView(presetRecycler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
		LinearLayout bottomBarContainer = new LinearLayout(ctx);
		bottomBarContainer.setOrientation(LinearLayout.HORIZONTAL);
		bottomBarContainer.setPadding(0, ResourceUtils.dpToPx(ctx, 4), 0, 0);
		presetPage.addView(bottomBarContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Space spaceView = new Space(ctx);
		bottomBarContainer.addView(spaceView, new LinearLayout.LayoutParams(0, 1, 1.0F));
		final int minButtonWidth = ResourceUtils.dpToPx(ctx, 64);
		
		AppCompatImageButton btnEdit = ViewUtils.createSpinner(ctx);
		btnEdit.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.ic_edit));
		btnEdit.setMinimumWidth(minButtonWidth);
		btnEdit.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buildPresetEditor(ctx, presetLayoutManager, presetAdapter);
				}
			});
		bottomBarContainer.addView(btnEdit);
		AppCompatImageButton btnDelete = ViewUtils.createSpinner(ctx);
		btnDelete.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.ic_delete));
		btnDelete.setMinimumWidth(minButtonWidth);
		btnDelete.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buildPresetPicker(ctx, presetLayoutManager, presetAdapter);
				}
			});
		bottomBarContainer.addView(btnDelete);
		// The preview takes its stops from the editor's state after seeding, so it matches the
		// editor when the sheet opens.
		previewView.setStops(gradientView.getColors(), gradientView.getPositions());
		tabBar.setSelectedItem(selectedTab);
		tabBar.setupWithPageLayout(pageContainer);
		tabBar.addOnTabTextListener(new TabBarLayout.OnTabTextListener() {
				@Override
				public void onTabText(int index, String text) {
					// When the listener reports index 1, the preview is refreshed from the editor,
					// so stop edits made on the other tab appear there.
					switch (index) {
						case 1: {
							previewView.setStops(gradientView.getColors(), gradientView.getPositions());
						}
						break;
					}
				}
			});
		sheet.setButtonText(1, ResourceUtils.getString(ctx, 51));
		sheet.setButtonText(0, ResourceUtils.getString(ctx, 53));
		sheet.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
				@Override
				public void onItemClick(OptionDialogBuilder builder, int id) {
					// The sheet closes before the callback runs; only button id 0 applies the
					// gradient, and any other id just closes it.
					builder.dismissDialog();
					if (id == 0) {
						final int[] colors = gradientView.getColors();
						final float[] positions = gradientView.getPositions();
						onGradientApplied(colors, positions);
					}
				}
			});
		sheet.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
				@Override
				public void onDismiss(OptionDialogBuilder optionDialogBuilder) {
					// Pending preset changes and the current tab are written every time the sheet
					// is closed.
					presetAdapter.saveToSettings();
					// Stores an empty string for tab 0, which createContent reads back as the
					// default first tab.
					AppDatabase.getInstance().putString("GradientPicker.Tab", tabBar.getSelectedItem() == 0 ? "": "preset");
				}
			});
		sheet.setCustomView(root);
		sheet.setMaxSize(100, 0);
		sheet.show();
	}
	/**
	 * Converts between stop arrays and the "color:position,..." preset string, reusing its own
	 * arrays between calls.
	 */
	private static class GradientData {
		private int[] colors;
		private float[] positions;
		
		public GradientData() {}
		
		/**
		 * Returns false and clears both arrays for null input or input with fewer than two
		 * comma-separated stops. Example: "255:0.0,65280:1.0" gives colors {255, 65280} and
		 * positions {0.0, 1.0}.
		 */
		public boolean parse(String serialized) {
			if (serialized == null) {
				this.colors = null;
				this.positions = null;
				return false;
			}
			String[] parts = serialized.split(",");
			int length = parts.length;
			if (length >= 2) {
				// The existing arrays are refilled in place when the stop count is unchanged; new
				// arrays are made only when it differs.
				if (this.colors == null || this.colors.length != length) {
					this.colors = new int[length];
					this.positions = new float[length];
				}
				for (int i = 0; i < length; i++) {
					String[] toks = parts[i].split(":");
					try {
						this.colors[i] = Integer.parseInt(toks[0]);
					} catch (Throwable thr) {
						// A color that cannot be parsed falls back to one value for the first stop
						// and another value for every later stop.
						colors[i] = (i == 0) ? -1: -16777216;
					}
					try {
						// A stop without a ":" part throws when toks[1] is read; that exception is
						// caught here, so the position becomes 0.
						this.positions[i] = Float.parseFloat(toks[1]);
					} catch (Throwable thr) {
						this.positions[i] = 0.0F;
					}
				}
				return true;
			} else {
				this.colors = null;
				this.positions = null;
				return false;
			}
		}
		/**
		 * Returns "" when no gradient is held, for example after setGradient rejected its input.
		 * Otherwise the output is the format parse reads, such as colors {255, 65280} with
		 * positions {0.0f, 1.0f} giving "255:0.0,65280:1.0".
		 */
		public String serialize() {
			if (colors == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			int i = 0, length = colors.length;
			while (i < length) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(colors[i]);
				sb.append(":");
				sb.append(positions[i]);
				i++;
			}
			return sb.toString();
		}
		/**
		 * Rejects null arrays, arrays of different lengths, and gradients with fewer than two
		 * stops by clearing its state. Valid input is copied, not kept by reference.
		 */
		public void setGradient(int[] colors, float[] positions) {
			if (colors == null || positions == null || colors.length != positions.length || colors.length < 2) {
				this.colors = null;
				this.positions = null;
				return;
			}
			if (this.colors == null || this.colors.length != colors.length) {
				this.colors = new int[colors.length];
				this.positions = new float[colors.length];
			}
			System.arraycopy(colors, 0, this.colors, 0, colors.length);
			System.arraycopy(positions, 0, this.positions, 0, positions.length);
		}
		public int[] getColors() {
			return colors;
		}
		public float[] getPositions() {
			return positions;
		}
	}
	/**
	 * Holds the preset strings, tracks unsaved edits, and builds each row as a gradient strip,
	 * with or without a drag handle.
	 */
	private static class PresetAdapter extends SelectableAdapter {
		/**
		 * Each preset is "color:position,color:position,..."; presets are stored joined by "|".
		 */
		private final List<String> presets = new LinkedList<String>();
		private final GradientData gradientData = new GradientData();
		private final boolean readOnly;
		private PresetSelectionListener selectionListener;
		/**
		 * The stored record the presets came from; when it is null, saveToSettings inserts a new
		 * record instead of updating one.
		 */
		AppDatabase.PresetRecord section;
		/**
		 * Count of edits not yet written; saveToSettings writes only when it is above zero, then
		 * resets it.
		 */
		private int pendingChanges;

		public PresetAdapter() {
			readOnly = false;
			// Uses the first record in the "GradientPicker" group named "PRESET" and splits its
			// "gradients" value on "|".
			for (AppDatabase.PresetRecord rec : (List<AppDatabase.PresetRecord>) AppDatabase.getInstance().getPresets("GradientPicker")) {
				if (!rec.name.equals("PRESET")) {
					continue;
				}
				this.section = rec;
				String val = rec.getString("gradients", "");
				String[] arr = val.split("\\|");
				for (String s: arr) {
					presets.add(s);
				}
				break;
			}
		}
		/**
		 * Copies only the preset list; the copy has no stored record, no listener and no pending
		 * changes, so it serves only as a working list.
		 */
		public PresetAdapter(PresetAdapter other, boolean readOnly) {
			this.readOnly = readOnly;
			presets.addAll(other.presets);
		}
		public void setSelectionListener(PresetSelectionListener listener) {
			this.selectionListener = listener;
		}
		public void removePreset(int index, boolean save) {
			presets.remove(index);
			notifyItemRemoved(index);
			if (save) {
				markChanged();
			}
		}
		public void onPresetClicked(int index, PresetViewHolder holder) {
			// When selection mode is on, taps are ignored. Listener exceptions are logged, so a
			// bad preset cannot crash the click handler.
			if (isSelectionEnabled()) {
				return;
			}
			if (selectionListener != null) {
				try {
					final String gradient = presets.get(index);
					selectionListener.onPresetSelected(index, gradient);
				} catch (Exception e) {
					Log2.logException(e);
				}
			}
		}
		/**
		 * Compares the serialized string with each stored string exactly, so the same gradient
		 * with a different float format counts as a new preset.
		 */
		public boolean addOrSelectPreset(int[] colors, float[] positions) {
			gradientData.setGradient(colors, positions);
			final String gradient = gradientData.serialize();
			for (int i = 0, iz = presets.size(); i < iz; ++i) {
				if (presets.get(i).equals(gradient)) {
					// A match already at index 0 changes nothing; a match elsewhere is moved to
					// the front and counts as one change.
					if (i != 0) {
						presets.remove(i);
						presets.add(0, gradient);
						notifyItemMoved(i, 0);
						markChanged();
					}
					return true;
				}
			}
			if (presets.size() < 100) {
				presets.add(0, gradient);
				notifyItemInserted(0);
				markChanged();
				return true;
			}
			return false;
		}
		/**
		 * Writes each preset followed by "|". On load, split drops the final empty piece, so the
		 * list round-trips.
		 */
		public void saveToSettings() {
			if (pendingChanges > 0) {
				StringBuilder sb = new StringBuilder();
				for (final String preset: presets) {
					sb.append("").append(preset).append("|");
				}
				if (section == null) {
					section = new AppDatabase.PresetRecord();
					section.name = "PRESET";
					section.putString("gradients", sb.toString());
					AppDatabase.getInstance().insertPreset("GradientPicker", section);
				} else {
					section.putString("gradients", sb.toString());
					AppDatabase.getInstance().updatePreset(section);
				}
				pendingChanges = 0;
			}
		}
		/**
		 * Counts the replacement as a change and saves immediately instead of waiting for three
		 * changes.
		 */
		public void restoreFrom(final PresetAdapter copy) {
			presets.clear();
			presets.addAll(copy.presets);
			notifyDataSetChanged();
			pendingChanges++;
			saveToSettings();
		}
		// Persists after every third unsaved change
		private void markChanged() {
			if (++pendingChanges >= 3) {
				saveToSettings();
			}
		}
		// OVERRIDES
		@Override
		public PresetViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			final var ctx = parent.getContext();
			// readOnly rows wrap the strip in a background layout with a handle image, which is
			// passed to attachListeners; other rows use the strip itself as the item view.
			if (readOnly) {
				LinearLayout view = new LinearLayout(ctx);
				view.setOrientation(LinearLayout.VERTICAL);
				view.setBackgroundResource(DrawableIds.bg_preset_item);
				RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
				lp.bottomMargin = ResourceUtils.dpToPx(ctx, 8);
				view.setLayoutParams(lp);
				GradientStrip gs = new GradientStrip(ctx);
				gs.setMinimumHeight(ResourceUtils.dpToPx(ctx, 48));
				view.addView(gs);
				
				androidx.appcompat.widget.AppCompatImageView img = ViewUtils.createRadioButton(ctx);
				img.setScaleType(android.widget.ImageView.ScaleType.CENTER);
				img.setBackgroundColor(ResourceUtils.getColor(ctx, res.ColorRes.handle_background));
				img.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.ic_drag_handle));
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, ViewUtils.getMinHeight(ctx));
				int m2 = ViewUtils.getTwoDp(ctx);
				llp.leftMargin = llp.rightMargin = llp.bottomMargin = m2;
				view.addView(img, llp);
				PresetViewHolder holder = new PresetViewHolder(view, gs);
				return (PresetViewHolder) attachListeners(holder, false, false, img);
			} else {
				GradientStrip gs = new GradientStrip(ctx);
				gs.setMinimumHeight(ResourceUtils.dpToPx(ctx, 48));
				PresetViewHolder holder = new PresetViewHolder(gs, gs);
				return (PresetViewHolder) attachListeners(holder, true, false, null);
			}
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final PresetViewHolder h = (PresetViewHolder) holder;
			bindPreset(h, position);
		}
		public void bindPreset(PresetViewHolder holder, int index) {
			// Reuses the adapter's shared GradientData, so each bind refills the same arrays
			// whenever the stop count matches.
			gradientData.parse(presets.get(index));
			holder.preview.setStops(gradientData.getColors(), gradientData.getPositions());
		}
		@Override
		public boolean onItemMove(int fromIndex, int toIndex) {
			// Moves the item one place at a time with adjacent swaps. Example: moving 0 to 2 swaps
			// (0,1) then (1,2), so the first item ends at index 2 and the two items after it each
			// move up one place.
			if (fromIndex < toIndex) {
				for (int i = fromIndex; i < toIndex; i++) {
					Collections.swap(presets, i, i + 1);
				}
			} else {
				for (int i = fromIndex; i > toIndex; i--) {
					Collections.swap(presets, i, i - 1);
				}
			}
			notifyItemMoved(fromIndex, toIndex);
			return true;
		}
		@Override
		public int getItemCount() {
			return presets.size();
		}
		@Override
		public void onItemClick(int pos, SelectableViewHolder holder) {
			onPresetClicked(pos, (PresetViewHolder) holder);
		}

		public interface PresetSelectionListener {
			void onPresetSelected(int position, String serialized);
		}

		public static class PresetViewHolder extends SelectableViewHolder {
			public final GradientStrip preview;

			public PresetViewHolder(View view, GradientStrip preview) {
				super(view);
				this.preview = preview;
			}
			@Override
			public void onDragStart() {
				itemView.setBackgroundResource(DrawableIds.bg_preset_item);
			}
			@Override
			public void onDragEnd() {
				itemView.setBackgroundColor(ResourceUtils.getThemeColor(itemView.getContext(), ThemeAttrs.itemBackgroundColor));
			}
		}
	}
}
