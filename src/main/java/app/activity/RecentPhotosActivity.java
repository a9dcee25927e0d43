/*
 * Shows the photos returned by PhotoRepository.loadRecent as a one- or two-span list. Tapping a
 * photo opens it in PhotoViewActivity. A long press starts a selection mode whose commit action
 * deletes the chosen photos after a confirmation dialog. Loading runs in the background under a
 * BusyDialogController; when that dialog is dismissed, a fresh PhotoAdapter is built over the
 * shared photos list and set on the RecyclerView. Selection is kept as adapter positions, and
 * selectionMode drives the ActionModeController and the back callback together through
 * updateSelectionState. Deletion and the top-bar button reload with force set, while onResume
 * reloads only on the first load or after returning from the viewer.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import ads.AdBannerView;
import ads.InterstitialManager;
import app.curve.PhotoRepository;
import image.ImageLoader;
import app.dialog.AlertDialogs;
import app.dialog.AppSettings;
import app.media.DeviceInfo;
import app.pdf.ScaleModes;
import app.resources.ThemeAttrs;
import lib.image.bitmap.BitmapHolder;
import lib.widget.ActionModeController;
import lib.widget.BusyDialogController;
import lib.widget.CheckableItemView;
import lib.widget.CheckableLayout;
import lib.widget.SelectableAdapter;
import lib.widget.ViewUtils;

public class RecentPhotosActivity extends BaseActivity {

	/**
	 * Puts a gap only between the two cells of a row, and only when the layout manager is a
	 * GridLayoutManager whose getSpanCount() returns 2. Every other case leaves all offsets at zero.
	 */
	private static class SpacingDecoration extends RecyclerView.ItemDecoration {
		/**
		 * Gap in pixels added on the inner side of each cell. The activity passes 8dp converted to
		 * pixels, and since both cells of a row get it, the space between them is twice this
		 * value.
		 */
		private final int spacing;

		public SpacingDecoration(int spacing) {
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
				RecyclerView.State state) {
			outRect.set(0, 0, 0, 0);
			RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
			GridLayoutManager grid = null;
			if (layoutManager instanceof GridLayoutManager) {
				grid = (GridLayoutManager) layoutManager;
				// A grid with any other span count is treated like a non-grid layout, so with span
				// count 1 no offsets are added at all.
				if (grid.getSpanCount() != 2) {
					grid = null;
				}
			}
			if (grid == null) {
				return;
			}
			int position = parent.getChildAdapterPosition(view);
			// A view that is being removed or is not yet bound can report NO_POSITION, and then it
			// keeps zero offsets.
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			// With each item one span wide the index alternates, so position 4 gives 0 and
			// position 5 gives 1.
			int spanIndex = grid.getSpanSizeLookup().getSpanIndex(position, 2);
			if (spanIndex == 0) {
				// In right-to-left layout span 0 sits on the right, so its inner side is the left
				// edge; in left-to-right it is the right edge. The second cell mirrors this below.
				if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
					outRect.left = spacing;
				} else {
					outRect.right = spacing;
				}
			} else {
				if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
					outRect.right = spacing;
				} else {
					outRect.left = spacing;
				}
			}
		}
	}

	/**
	 * Title bar with one extra button whose clicks go to a single Listener; the activity uses it
	 * to force a reload.
	 */
	private static class TopBar extends TitleBar {

		public interface Listener {
			void onButtonClick();
		}

		private ImageButton button;
		private TopBar.Listener listener;

		public TopBar(@NonNull Context context) {
			super(context);
		}

		@Override
		protected void addExtraViews(Context context) {
			ColorStateList tint = util.ResourceUtils.getThemeTint(context);
			LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			button = ViewUtils.createSpinner(context);
			button.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.backIcon, tint));
			button.setBackgroundResource(res.DrawableIds.buttonBackground);
			// Clicks are ignored while no listener is set.
			button.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (listener != null) {
						listener.onButtonClick();
					}
				}
			});
			addView(button, buttonLp);
		}

		@Override
		protected void applySizing() {
			super.applySizing();
			// Keeps the button at least as wide as the title bar's minimum button width, after the
			// base class has applied its own sizing.
			int buttonWidth = getMinButtonWidth();
			button.setMinimumWidth(buttonWidth);
		}

		public void setListener(TopBar.Listener listener) {
			this.listener = listener;
		}

		/**
		 * Relies on button having been created by addExtraViews.
		 */
		public void setButtonEnabled(boolean enabled) {
			button.setEnabled(enabled);
		}
	}

	/** Adapter that renders PhotoItem entries with CheckableLayout. */
	private static class PhotoAdapter extends SelectableAdapter {

		/**
		 * Both callbacks receive the row, so the listener can toggle its checked state directly
		 * without a rebind.
		 */
		public interface Listener {
			void onPhotoClick(int position, PhotoRepository.PhotoItem photo, CheckableLayout row);
			boolean onLongClick(int position, PhotoRepository.PhotoItem photo, CheckableLayout row);
		}

		public static class ViewHolder extends SelectableViewHolder {

			public final CheckableLayout row;
			public final ImageView thumb;
			public final TextView nameView;
			public final TextView sizeView;
			public final TextView dateView;
			public final TextView pathView;

			public ViewHolder(
					@NonNull CheckableLayout row,
					@NonNull ImageView thumb,
					@NonNull TextView nameView,
					@NonNull TextView sizeView,
					@NonNull TextView dateView,
					@NonNull TextView pathView
			) {
				super(row);
				this.row = row;
				this.thumb = thumb;
				this.nameView = nameView;
				this.sizeView = sizeView;
				this.dateView = dateView;
				this.pathView = pathView;
			}
		}

		/**
		 * The adapter's own copy of the items, filled once in the constructor; later changes to
		 * the activity's list don't reach it.
		 */
		private final ArrayList<PhotoRepository.PhotoItem> photos = new ArrayList<>();
		/**
		 * Selected positions, not items, kept in the order they were picked; each one indexes into
		 * photos.
		 */
		private final LinkedHashSet<Integer> selected;
		private final ImageLoader thumbLoader;
		/**
		 * Read from the thumbnail scale setting at construction and refreshed in resumeLoader.
		 */
		private ScaleType scaleType;
		private Listener listener;

		public PhotoAdapter(
				@NonNull Context context,
				@NonNull ArrayList<PhotoRepository.PhotoItem> items
		) {
			this.scaleType = ScaleModes.getScaleTypeFromName(AppSettings.getThumbnailScaleMode());
			this.photos.addAll(items);
			selected = new LinkedHashSet<>();
			thumbLoader = new ImageLoader(context);
		}

		@Override
		public int getItemCount() {
			return photos.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindRow((ViewHolder) holder, position);
		}

		@Override
		public void onItemClick(int position, SelectableViewHolder holder) {
			handleClick(position, (ViewHolder) holder);
		}

		@Override
		public boolean onItemLongClick(int position, SelectableViewHolder holder) {
			return handleLongClick(position, (ViewHolder) holder);
		}

		public void bindRow(
				@NonNull ViewHolder holder,
				int position
		) {
			// If the item at this position is null, the views keep what the recycled holder last
			// showed and only the checked state is cleared.
			boolean checked = false;
			PhotoRepository.PhotoItem item = photos.get(position);
			if (item != null) {
				Context context = holder.itemView.getContext();
				holder.thumb.setScaleType(scaleType);
				thumbLoader.load(item.thumbUri, holder.thumb);
				holder.nameView.setText(item.name);
				holder.sizeView.setText(app.storage.Formats.formatSize(item.size));
				String dims = app.storage.Formats.formatDimensions(item.width, item.height);
				// dateView receives the formatted width and height, not a date.
				holder.dateView.setText(dims);
				holder.pathView.setText(item.path);
				// The checked state comes from the selection set, so a recycled row picks up the
				// right state for its new position.
				checked = selected.contains(Integer.valueOf(position));
			}
			holder.row.setChecked(checked);
		}

		@Override
		public @NonNull ViewHolder onCreateViewHolder(
				ViewGroup parent,
				int viewType
		) {
			Context context = parent.getContext();

			// Root row
			CheckableLayout row = new CheckableLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// The row's checkable id is the same id that is given to the thumbnail's
			// CheckableItemView below.
			row.setCheckableId(res.ViewIds.checkableItem);
			row.setBackgroundResource(res.DrawableIds.rowBackground);
			int padding = util.ResourceUtils.dpToPx(context, 4);
			row.setPadding(padding, padding, padding, padding);
			row.setLayoutParams(new RecyclerView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT)
			);

			// Thumbnail
			CheckableItemView checkableItemView = new CheckableItemView(context);
			checkableItemView.setId(res.ViewIds.checkableItem);
			int width = util.ResourceUtils.getDimenPx(context, res.DimenIds.thumbWidth);
			int height = util.ResourceUtils.getDimenPx(context, res.DimenIds.thumbHeight);
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(width, height);
			row.addView(checkableItemView, layoutParams);
			ImageView thumb = checkableItemView.addImageView();

			// Text column
			LinearLayout textColumn = new LinearLayout(context);
			textColumn.setOrientation(LinearLayout.VERTICAL);
			textColumn.setPadding(padding, 0, padding, 0);
			layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			row.addView(textColumn, layoutParams);

			// Name text and size text row
			LinearLayout topLine = new LinearLayout(context);
			topLine.setOrientation(LinearLayout.HORIZONTAL);
			// Height 0 with weight 1 on both this line and bottomLine splits the text column's
			// height evenly between the two lines.
			layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					0,
					1f
			);
			textColumn.addView(topLine, layoutParams);

			// Name text
			TextView nameText = ViewUtils.createTextViewWithGravity(
					context, Gravity.START|Gravity.CENTER_VERTICAL);
			nameText.setSingleLine(true);
			nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			// Width 0 with weight 1 lets the name take whatever width the size text leaves; it is
			// shortened in the middle when it doesn't fit.
			layoutParams = new LinearLayout.LayoutParams(
					0,
					ViewGroup.LayoutParams.MATCH_PARENT,
					1f
			);
			topLine.addView(nameText, layoutParams);

			// Size text
			TextView sizeText = ViewUtils.createTextViewWithGravity(
					context, Gravity.CENTER_VERTICAL);
			sizeText.setSingleLine(true);
			sizeText.setPaddingRelative(padding, 0, 0, 0);
			layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			topLine.addView(sizeText, layoutParams);

			// Dimensions text and path text row
			LinearLayout bottomLine = new LinearLayout(context);
			bottomLine.setOrientation(LinearLayout.HORIZONTAL);
			layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					0,
					1f
			);
			textColumn.addView(bottomLine, layoutParams);

			// Dimensions text
			TextView dimensionsText = ViewUtils.createTextViewWithGravity(
					context, Gravity.CENTER_VERTICAL);
			dimensionsText.setSingleLine(true);
			dimensionsText.setPaddingRelative(0, 0, padding, 0);
			layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);
			bottomLine.addView(dimensionsText, layoutParams);

			// Path text
			TextView path = ViewUtils.createTextViewWithGravity(
					context, Gravity.END|Gravity.CENTER_VERTICAL);
			path.setSingleLine(true);
			// The path takes the width left after the dimensions text and is aligned to the end.
			layoutParams = new LinearLayout.LayoutParams(
					0,
					ViewGroup.LayoutParams.MATCH_PARENT,
					1f
			);
			bottomLine.addView(path, layoutParams);

			return (ViewHolder) attachListeners(new ViewHolder(
					row,
					thumb,
					nameText,
					sizeText,
					dimensionsText,
					path),
					true,
					true,
					null

			);
		}

		/**
		 * Only clears the set; callers must rebind or reset the visible rows themselves, as
		 * exitSelectionMode does with notifyDataSetChanged.
		 */
		public void clearSelection() {
			selected.clear();
		}

		public int getSelectedCount() {
			return selected.size();
		}

		/**
		 * Builds the list in selection order and skips positions that are no longer inside photos;
		 * for example, selecting 3 and then 0 yields items 3 and 0 in that order.
		 */
		public ArrayList<PhotoRepository.PhotoItem> getSelectedPhotos() {
			ArrayList<PhotoRepository.PhotoItem> out = new ArrayList<>();
			int size = photos.size();
			for (Integer pos : selected) {
				int position = pos.intValue();
				if (position >= 0 && position < size) {
					PhotoRepository.PhotoItem item = photos.get(position);
					out.add(item);
				}
			}
			return out;
		}

		public void handleClick(
				int position,
				@NonNull ViewHolder holder
		) {
			if (listener != null) {
				// An exception from the lookup or from the listener is logged instead of
				// propagating.
				try {
					PhotoRepository.PhotoItem photo = photos.get(position);
					listener.onPhotoClick(position, photo, holder.row);
				}
				catch (Exception ex) {
					log.Log2.error(ex);
				}
			}
		}

		public boolean handleLongClick(
				int position,
				@NonNull ViewHolder holder
		) {
			// Returns false when no listener is set or when the listener throws; otherwise it
			// returns whatever the listener returns.
			boolean retval = false;
			if (listener != null) {
				try {
					PhotoRepository.PhotoItem photo = photos.get(position);
					retval = listener.onLongClick(position, photo, holder.row);
				}
				catch (Exception ex) {
					log.Log2.error(ex);
				}
			}
			return retval;
		}

		/**
		 * Out-of-range positions report false rather than throwing.
		 */
		public boolean isSelected(int position) {
			boolean retval = false;
			if (position >= 0 && position < photos.size() ) {
				retval = selected.contains(Integer.valueOf(position));
			}
			return retval;
		}

		public void pauseLoader() {
			thumbLoader.pause();
		}

		public void releaseLoader() {
			thumbLoader.release();
		}

		/**
		 * Rebinds every row when the loader reports a change or when the scale-mode setting
		 * differs from the one last used. For example, changing the setting while this screen is
		 * paused makes the next resume refresh all thumbnails.
		 */
		public void resumeLoader() {
			thumbLoader.resume();
			boolean changed = thumbLoader.isChanged();
			ScaleType newScaleType = ScaleModes.getScaleTypeFromName(AppSettings.getThumbnailScaleMode());
			if (newScaleType != scaleType) {
				changed = true;
				scaleType = newScaleType;
			}
			if (changed) {
				notifyDataSetChanged();
			}
		}

		public void stopLoader() {
			thumbLoader.stop();
		}

		public void setListener(Listener listener) {
			this.listener = listener;
		}

		/**
		 * Positions outside photos are ignored, and adding an already selected position changes
		 * nothing because the set holds no duplicates.
		 */
		public void setSelected(int position, boolean isSelected) {
			if (position >= 0 && position < photos.size()) {
				Integer index = Integer.valueOf(position);
				if (isSelected) {
					selected.add(index);
				} else {
					selected.remove(index);
				}
			}
		}
	}

	/**
	 * Confirm-dialog callback that holds the photos picked for deletion; dismissing the dialog
	 * does nothing.
	 */
	static class DeleteCallback implements AlertDialogs.ConfirmCallback {
		final RecentPhotosActivity activity;
		final ArrayList<PhotoRepository.PhotoItem> items;

		DeleteCallback(RecentPhotosActivity activity, ArrayList<PhotoRepository.PhotoItem> items) {
			this.activity = activity;
			this.items = items;
		}

		@Override
		public void onAccept() {
			// The busy dialog runs DeleteTask in the background. Once the dialog is dismissed,
			// ReloadListener forces a reload so the deleted photos drop out of the list.
			BusyDialogController busy = new BusyDialogController(activity);
			busy.setDismissCallback(new ReloadListener(this));
			busy.runInBackground(new DeleteTask(this));
		}

		@Override public void onDismiss() {}

		static class DeleteTask implements Runnable {
			final DeleteCallback callback;

			DeleteTask(DeleteCallback callback) {
				this.callback = callback;
			}

			@Override public void run() {
				PhotoRepository.getInstance().deletePhotos(callback.activity, callback.items);
			}
		}

		static class ReloadListener implements BusyDialogController.DismissCallback {
			final DeleteCallback callback;

			ReloadListener(DeleteCallback callback) {
				this.callback = callback;
			}

			@Override public void onDismissed(BusyDialogController controller) {
				RecentPhotosActivity.reloadPhotos(callback.activity, true);
			}
		}
	}

	// State
	private RecyclerView recyclerView;
	private GridLayoutManager gridManager;
	/**
	 * Set as soon as a load starts, so later non-forced calls to loadPhotos skip loading.
	 */
	private boolean loaded = false;
	private TopBar topBar;
	private LinearLayout emptyView;
	private InterstitialManager tipDialog;
	private ActionModeController actionBar;
	private AdBannerView bannerView;
	/**
	 * Null until the first load finishes and again after onDestroy; the lifecycle hooks check it
	 * before use.
	 */
	private PhotoAdapter adapter = null;
	/**
	 * Filled by the background load and handed to each new PhotoAdapter, which copies it.
	 */
	private final ArrayList<PhotoRepository.PhotoItem> photos = new ArrayList<>();
	private boolean selectionMode = false;
	/**
	 * Set when a photo is opened in the viewer, and consumed by the next onResume to force a
	 * reload.
	 */
	private boolean pendingReload = false;
	/**
	 * -1 means not yet computed, so the first updateColumns call always sets the span count;
	 * afterwards it holds 0 or 1 as derived there.
	 */
	private int columnCount = -1;
	
	private final PhotoAdapter.Listener photoListener = new PhotoAdapter.Listener() {
		@Override
		public void onPhotoClick(
				int position,
				PhotoRepository.PhotoItem photo,
				CheckableLayout row
		) {
			// In selection mode a tap toggles the photo. When that empties the selection, for
			// example by unchecking the only selected photo, selection mode ends.
			if (selectionMode) {
				boolean checked = !adapter.isSelected(position);
				adapter.setSelected(position, checked);
				row.setChecked(checked);
				updateCountTitle();
				if (adapter.getSelectedCount() <= 0) {
					exitSelectionMode(true);
				}
			}
			else {
				// Reload when returning from viewer
				pendingReload = true;
				Intent intent = new Intent(RecentPhotosActivity.this, PhotoViewActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(photo.uri);
				startActivity(intent);
			}
		}

		@Override
		public boolean onLongClick(
				int position,
				PhotoRepository.PhotoItem photo,
				CheckableLayout row
		) {
			boolean retval = true;
			// A long press starts selection mode with this photo as the only selection and returns
			// true; while already selecting, it returns false and changes nothing.
			if (! selectionMode) {
				selectionMode = true;
				// Clearing first drops any positions left over from an earlier selection.
				adapter.clearSelection();
				updateSelectionState();
				adapter.setSelected(position, true);
				row.setChecked(true);
				updateCountTitle();
			} else {
				retval = false;
			}
			return retval;
		}
	};

	/**
	 * Created disabled; updateSelectionState enables it only while selection mode is on.
	 */
	private final OnBackPressedCallback backCallback =
			new OnBackPressedCallback(false) {
		@Override public void handleOnBackPressed() {
			if (selectionMode) {
				exitSelectionMode(true);
			}
		}
	};

	private final ActionModeController.ActionModeCallback actionListener =
			new ActionModeController.ActionModeCallback() {
				@Override public void finish() {
					exitSelectionMode(true);
				}
				@Override public int getIconRes() {
					return res.DrawableIds.deleteIcon;
				}
				// The action mode's commit action deletes the current selection once the user
				// confirms.
				@Override public void commit() {
					deleteSelected();
				}
			};

	/**
	 * Nothing is deleted unless the user accepts; until then the callback keeps the targets list
	 * it was given.
	 */
	private void confirmDelete(ArrayList<PhotoRepository.PhotoItem> targets) {
		String title = util.ResourceUtils.getString(this, 271);
		String message = util.ResourceUtils.getString(this, 270);
		String confirm = util.ResourceUtils.getString(this, 51);
		AlertDialogs.ConfirmCallback confirmCallback =
				new DeleteCallback(this, targets);

		AlertDialogs.showConfirmDialog(this,
				title,
				message,
				confirm,
				null,
				confirmCallback,
				"Recent.Delete"
		);
	}
	
	private void deleteSelected() {
		// The selection must be read before exitSelectionMode, which clears it; in the reverse
		// order the confirmation would receive an empty list.
		ArrayList<PhotoRepository.PhotoItem> selectedPhotos = adapter.getSelectedPhotos();
		exitSelectionMode(true);
		confirmDelete(selectedPhotos);
	}

	/**
	 * Returns true only if selection mode was on. With updateUi set, every row is rebound so the
	 * check marks disappear.
	 */
	private boolean exitSelectionMode(boolean updateUi) {
		boolean retval = false;
		if (selectionMode) {
			selectionMode = false;
			adapter.clearSelection();
			updateSelectionState();
			if (updateUi) {
				adapter.notifyDataSetChanged();
			}
			retval = true;
		}
		return retval;
	}

	private void loadPhotos(boolean force) {
		// When BitmapHolder reports unavailable for the current undo setting, the list is hidden,
		// the empty view with its settings link is shown, and nothing loads.
		if (! BitmapHolder.isAvailable(AppSettings.getUndoEnabled())) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			topBar.setButtonEnabled(false);
			return;
		}
		recyclerView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		topBar.setButtonEnabled(true);

		// After the first load, non-forced calls only refresh visibility.
		if (!force && loaded) {
			return;
		}
		loaded = true;

		final BusyDialogController busy = new BusyDialogController(this);
		// Runs after the background load: a new adapter replaces any old one, and selection mode
		// is left because the old positions may not match the reloaded list.
		busy.setDismissCallback(new BusyDialogController.DismissCallback() {
			@Override public void onDismissed(BusyDialogController controller) {
				adapter = new PhotoAdapter(RecentPhotosActivity.this, photos);
				adapter.setListener(photoListener);
				recyclerView.setAdapter(adapter);
				topBar.setButtonEnabled(true);
				exitSelectionMode(true);
			}
		});

		// Clears and refills the shared photos list from the repository in the background.
		Runnable r = new Runnable() {
			public void run() {
				photos.clear();
				photos.addAll(
						PhotoRepository.getInstance().loadRecent(RecentPhotosActivity.this)
				);
			}
		};
		busy.runInBackground(r);
	}

	@Override public boolean isSupportedRequest(int id) {
		return ActivityHelper.isSupportedRequest(this, id);
	}

	private void updateColumns() {
		boolean largeScreen = DeviceInfo.getScreenWidthDp(this) >= 720;
		// A width of 720dp or more outside multi-window gives 1, which passes 2 to setSpanCount. For
		// example, 600dp, or multi-window at any width, gives 0, which passes 1.
		int newColumnCount = (largeScreen && !isInMultiWindowMode()) ? 1 : 0;
		// Work happens only on a change, so setSpanCount and a full rebind run once per change.
		if (columnCount != newColumnCount) {
			columnCount = newColumnCount;
			if (columnCount == 0) {
				gridManager.setSpanCount(1);
			}
			else {
				gridManager.setSpanCount(2);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updateCountTitle() {
		actionBar.setTitle(Integer.toString(adapter.getSelectedCount()));
	}

	private void updateSelectionState() {
		// Keeps the action bar and the back callback in step with selectionMode; call this after
		// every change to that flag.
		actionBar.setActive(selectionMode);
		backCallback.setEnabled(selectionMode);
	}

	@Override public List getRequiredPermissions() {
		return ActivityHelper.getRequiredPermissions(this);
	}

	/**
	 * Rechecks the column layout when screen metrics change; for example, entering multi-window
	 * mode switches to one span.
	 */
	@Override
	public void onScreenMetricChanged() {
		super.onScreenMetricChanged();
		updateColumns();
	}

	/**
	 * The banner is returned to the base class as the content view.
	 */
	@Override public View getContentView() {
		return bannerView;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Build UI: a title bar at top and a RecyclerView
		ViewGroup container = getContentLayout();

		// Title
		topBar = new TopBar(this);
		topBar.setListener(new TopBar.Listener() {
			@Override public void onButtonClick() {
				reloadPhotos(RecentPhotosActivity.this, true);
			}
		});
		String string = util.ResourceUtils.getString(this, 216);
		topBar.setTitleText(string);
		setTitleCenterView(topBar);

		actionBar = new ActionModeController(this, actionListener);

		// RecyclerView
		LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				0,
				1f
		);
		// Starts with one span; the updateColumns call at the end of onCreate sets the real count.
		recyclerView = ViewUtils.createHorizontalRecyclerView(this);
		gridManager = new GridLayoutManager(this, 1);
		recyclerView.setLayoutManager(gridManager);
		int spacing = util.ResourceUtils.dpToPx(this, 8);
		recyclerView.addItemDecoration(new SpacingDecoration(spacing));
		container.addView(recyclerView, linearLp);

		// Empty view shown when the undo setting is unavailable
		emptyView = new LinearLayout(this);
		emptyView.setOrientation(LinearLayout.VERTICAL);
		emptyView.setGravity(Gravity.CENTER);
		container.addView(emptyView, linearLp);
		TextView emptyLabel = ViewUtils.createStartAlignedTextView(this);
		CharSequence label = util.ResourceUtils.getString(this, 269);
		emptyLabel.setText(label);
		LinearLayout.LayoutParams emptyLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		emptyView.addView(emptyLabel, emptyLp);
		// This button opens settings at the Undo menu, which is the setting loadPhotos checks
		// before showing the list.
		androidx.appcompat.widget.AppCompatButton appCompatWidget = ViewUtils.createAppCompatWidget(this);
		appCompatWidget.setBackgroundResource(res.DrawableIds.textButtonBackground);
		label = util.ResourceUtils.getString(this, 717);
		appCompatWidget.setText(label);
		int textColor = util.ResourceUtils.getColor(this, ThemeAttrs.secondaryText);
		appCompatWidget.setTextColor(textColor);
		ViewUtils.setUnderline(appCompatWidget, true);
		appCompatWidget.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				Intent intent = new Intent(RecentPhotosActivity.this, SettingsActivity.class);
				intent.putExtra("SettingsActivity.extra.MENU", "Undo");
				startActivity(intent);
			}
		});
		emptyLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		emptyLp.topMargin = util.ResourceUtils.dpToPx(this, 16);
		emptyView.addView(appCompatWidget, emptyLp);
		// Hidden until loadPhotos finds that loading is unavailable.
		emptyView.setVisibility(View.GONE);

		// Ad banner
		bannerView = new AdBannerView(this);
		linearLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		container.addView(bannerView, linearLp);
		attachBanner(bannerView);

		Intent intent = getIntent();
		if (intent != null) {
			// The interstitial is built only when the launching intent sets FROM_MAIN_ACTIVITY to
			// true.
			boolean tipEnabled = false;
			tipEnabled = intent.getBooleanExtra(
					"FROM_MAIN_ACTIVITY",
					tipEnabled
			);
			if (tipEnabled) {
				String title = util.ResourceUtils.getString(this, 216);
				tipDialog = new InterstitialManager(
						this,
						4,
						title,
						null,
						true
				);
			}
		}
		if (tipDialog != null) {
			tipDialog.registerCallbacks();
			tipDialog.registerBackCallback();
		}

		// Registered with this activity as lifecycle owner; it stays disabled until selection mode
		// starts.
		getOnBackPressedDispatcher().addCallback(this, backCallback);

		updateColumns();
	}

	@Override protected void onDestroy() {
		// Releases the thumbnail loader and drops the adapter before the base class tears down.
		if (adapter != null) {
			adapter.releaseLoader();
			adapter = null;
		}
		bannerView.destroyBanner();

		super.onDestroy();
	}

	@Override protected void onPause() {
		if (adapter != null) {
			adapter.pauseLoader();
		}
		bannerView.pauseBanner();
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		// The repository limit is updated from settings before any load that this resume may
		// start.
		PhotoRepository.getInstance().setMaxRecent(AppSettings.getRecentMax());
		bannerView.resumeBanner();
		if (adapter != null) {
			adapter.resumeLoader();
		}
		// When the app isn't ready, pendingReload stays set and waits for a later resume.
		if (isAppReady()) {
			boolean force = pendingReload;
			pendingReload = false;
			loadPhotos(force);
		}
	}

	@Override protected void onStop() {
		if (adapter != null) {
			adapter.stopLoader();
		}
		super.onStop();
	}

	/**
	 * Static entry point used by the top-bar button and by DeleteCallback's ReloadListener.
	 */
	static void reloadPhotos(RecentPhotosActivity activity, boolean force) {
		activity.loadPhotos(force);
	}
}
