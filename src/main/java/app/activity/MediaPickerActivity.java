/*
 * Shows a grid of picked media items and lets the user add them from pickers, the share intent or
 * the clipboard, then reorder, select, tag and delete them. URIs from onPickerResult, parseIntent
 * or the clipboard callback go into MediaAdapter.pickItems. It resolves them to MediaItem paths,
 * filters duplicates and hands them to PickerHooks; after info loading and persisting, they are
 * appended to the list. MediaAdapter owns the item list, the thumbnail loader and the
 * StateDataStorage, while the activity owns the button bar and re-runs refreshRunnable after each
 * change to sync button and back-press state. Saved state goes into the Bundle through saveItems
 * and is reloaded at most once per instance by handleRestore on the first ready onResume.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdBannerView;
import ads.InterstitialManager;
import app.activity2.RestoreParam;
import app.dialog.AlertDialogs;
import app.dialog.AppSettings;
import app.media.DeviceInfo;
import app.media.MediaStorePermissions;
import app.media.StorageUtils;
import app.pdf.ScaleModes;
import app.res.R_ColorRes;
import app.res.R_DrawableIds;
import app.resources.ThemeAttrs;
import app.storage.StateDataStorage;
import clipboard.ClipboardHelper;
import compat.BundleUtil;
import geom.AngleUtils;
import image.ImageLoader;
import log.Log2;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lib.widget.BusyDialogController;
import lib.widget.CheckableItemView;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.SelectableAdapter;
import lib.widget.ViewUtils;

/**
 * Abstract base whose onCreate, onDestroy, onPause, onResume, onStop and onActivityResult are
 * final, so subclasses customise through the hook methods, onSaveState, onRestoreState and the
 * create methods instead.
 */
public abstract class MediaPickerActivity extends BaseActivity {

    /**
     * Upper bound for a thumbnail edge in dp; computeThumbSize caps at this after dividing the
     * smallest screen width.
     */
    private static final int MAX_THUMB_DP = 160;
    /**
     * The smallest screen width in dp is divided by this, so roughly three thumbnails span the
     * narrow side; 360 dp gives 112 dp.
     */
    private static final float THUMB_DIVISOR = 3.2f;
    /**
     * Minimum width and height in dp of each row's drag-handle icon.
     */
    private static final int BUTTON_BAR_SIZE_DP = 42;
    /**
     * Padding in dp on all sides of each row's label view.
     */
    private static final int BUTTON_BAR_ICON_PADDING_DP = 2;

    /**
     * Supplies per-item labels and colours keyed by MediaItem.tag, while getMaxCount is passed
     * into every MediaItem created from a URI. With a null style no label is ever shown.
     */
    public static abstract class ItemStyle {
        public abstract int getMaxCount();
        public abstract String getLabel(int tag);
        /**
         * Background drawn behind a non-empty label, translucent white unless overridden.
         */
        public int getOverlayColor(int tag) { return 0xAAFFFFFF; }
        public int getTextColor(int tag) { return 0xFF000000; }
    }

    /**
     * Extension points around adding items; the defaults add each item unchanged, do no
     * preparation, ask for images and allow copying.
     */
    public static class PickerHooks {
        /**
         * Runs inside copyItemsAsync's background work after loadInfo, once per source item; an
         * override may add zero, one or several items to target, and only what lands in target is
         * persisted and shown.
         */
        public void addItem(Context context, ArrayList<MediaItem> target, MediaItem item) {
            target.add(item);
        }

        /**
         * Called before copying; onDone must be run for the batch to be loaded and added,
         * otherwise the batch is dropped.
         */
        public void handleItems(Context context, ArrayList<MediaItem> items, Runnable onDone) {
            onDone.run();
        }

        public String getMimeType() { return "image/*"; }

        /**
         * Called after selection toggles, deletions and successful restores so the subclass can
         * refresh its own state.
         */
        public void onItemsChanged() { /* default no-op */ }

        /**
         * When false, adding a batch first clears the existing list, and the value is also
         * forwarded to every picker launch.
         */
        public boolean canCopy() { return true; }
    }

    // --- Internal adapter ---

    private static final class MediaAdapter extends SelectableAdapter {

        /**
         * Backing list in display order; RecyclerView positions index straight into it.
         */
        private final ArrayList<MediaItem> items = new ArrayList<>();
        /**
         * Holds each item's full state string, written during adds and read back on restore; each
         * MediaItem records the stateId returned for it.
         */
        private final StateDataStorage persistedState;
        private final ImageLoader thumbLoader;
        private final PickerHooks hooks;
        private final ItemStyle style;
        /**
         * Edge length in px, used both as the loaded thumbnail size and as the fixed height of
         * each row.
         */
        private int thumbSize;
        /**
         * Parsed from the thumbnail scale setting; resumeThumbs compares it with the current
         * setting.
         */
        private int scaleMode;
        /**
         * While false, addUris drops URIs whose resolved key already exists in the list.
         */
        private boolean allowDuplicates = false;

        public MediaAdapter(Context context, String stateKey, int thumbSize,
                            ItemStyle style, PickerHooks hooks) {
            // Storage is keyed by the subclass's getStateKey, so pickers with different keys do
            // not share saved item data.
            this.persistedState = new StateDataStorage(context, stateKey);
            this.thumbSize = thumbSize;
            this.scaleMode = ScaleModes.parseMode(AppSettings.getThumbnailScaleMode());
            this.thumbLoader = new ImageLoader(context, thumbSize, thumbSize);
            this.style = style;
            this.hooks = hooks;
        }

        // --- Selectable ---

        @Override
        public void onItemClick(int position, SelectableAdapter.SelectableViewHolder holder) {
            // A tap toggles the item's selection rather than opening it.
            toggleItem(position, (ItemHolder) holder);
        }

        // --- Copy / add ---

        private void copyItemsAsync(final Context context, final ArrayList<MediaItem> source,
                                    final Runnable onComplete) {
            // Receives what hooks.addItem produces, which can differ in size from source.
            final ArrayList<MediaItem> copied = new ArrayList<>(source.size());
            final BusyDialogController busy = new BusyDialogController(context);
            // Runs after the background work finishes; the shared items list is touched only here,
            // and the insert notification starts at the old size. With 5 items and 3 copied, it
            // reports 3 insertions at position 5.
            busy.setDismissCallback(new BusyDialogController.DismissCallback() {
                @Override
                public void onDismissed(BusyDialogController d) {
                    int s = items.size(), e = copied.size();
                    items.addAll(copied);
                    // The batch is no longer needed once its references are in items.
                    copied.clear();
                    copied.trimToSize();
                    notifyItemRangeInserted(s, e);
                    onComplete.run();
                }
            });
            busy.runInBackground(new Runnable() {
                @Override
                public void run() {
                    Locale loc = ResourceUtils.getLocale(context);
                    // Info is loaded before addItem so the hook sees populated items.
                    for (MediaItem i : source) {
                        i.loadInfo(context, loc);
                        hooks.addItem(context, copied, i);
                    }
                    // The caller's list is emptied here; it must not be reused afterwards.
                    source.clear();
                    source.trimToSize();
                    // Every surviving item's state string is appended to one opened file, and the
                    // returned id is kept on the item so restoreItems can read it back.
                    StateDataStorage.StateFile file = persistedState.open();
                    for (MediaItem i : copied) {
                        i.stateId = persistedState.writeString(file, i.toStateString());
                    }
                    persistedState.closeFile(file);
                }
            });
        }

        // --- File/URI resolution ---

        private void addUris(final Context context, final ArrayList<Uri> uris,
                              final Runnable onComplete) {
            // A null list returns without running onComplete.
            if (uris == null) return;
            final ArrayList<MediaItem> newItems = new ArrayList<>();
            // Collects each resolved key; keys still present after existing paths are removed mark
            // the items to keep.
            final HashMap<String, Boolean> uniqueMap = new HashMap<String, Boolean>();
            for (Uri u : uris) {
                // Null URIs and URIs without a scheme are skipped, as is any scheme other than
                // file and content.
                String scheme = u != null ? u.getScheme() : null;
                if (scheme == null)
                    continue;
                boolean fromFilePicker = scheme.equals("file");
                boolean fromSAFOrPhotoPicker = scheme.equals("content");
                if (fromFilePicker) {
                    String path = u.getPath();
                    if (path != null) {
                        // file URIs are keyed by their path and carry no Uri.
                        newItems.add(new MediaItem(path, null, style != null ? style.getMaxCount() : 0));
                        uniqueMap.put(path, true);
                    }
                } else if (fromSAFOrPhotoPicker) {
                    // content URIs are resolved to a real path when possible; a null or
                    // non-absolute result falls back to the URI string as the key and keeps the
                    // Uri on the item.
                    String filePath = StorageUtils.getRealPathLegacy(context, u);
                    if (filePath == null || !filePath.startsWith("/")) {
                        String uriPath = u.toString();
                        if (uriPath != null) {
                            newItems.add(new MediaItem(uriPath, u, style != null ? style.getMaxCount() : 0));
                            uniqueMap.put(uriPath, true);
                        }
                    } else {
                        newItems.add(new MediaItem(filePath, null, style != null ? style.getMaxCount() : 0));
                        uniqueMap.put(filePath, true);
                    }
                }
            }
            // An empty batch stops here, so onComplete is not run.
            if (allowDuplicates) {
                if (newItems.size() > 0) {
                    addItemsChecked(context, newItems, onComplete);
                }
            } else {
                // Removing keys already in the list leaves only new ones. Existing [a] with
                // incoming [a, b, b] leaves {b}, and both b items pass, because repeats within one
                // batch share a single key.
                for (MediaItem item : items) {
                    uniqueMap.remove(item.path);
                }
                ArrayList<MediaItem> filtered = new ArrayList<>();
                for (MediaItem item : newItems) {
                    if (uniqueMap.containsKey(item.path)) {
                        filtered.add(item);
                    }
                }
                newItems.clear();
                if (filtered.size() > 0) {
                    addItemsChecked(context, filtered, onComplete);
                }
            }
        }

        private void addItemsChecked(final Context context, final ArrayList<MediaItem> newItems,
                                     final Runnable onComplete) {
            // With copying disallowed the new batch replaces the list: existing items and cached
            // thumbnails are dropped before the hook runs.
            if (!hooks.canCopy()) {
                items.clear();
                thumbLoader.cancelAll();
                thumbLoader.clear();
                notifyDataSetChanged();
            }
            // The hook sees the batch first; copying starts only from its callback.
            hooks.handleItems(context, newItems, new Runnable() {
                @Override
                public void run() {
                    copyItemsAsync(context, newItems, onComplete);
                }
            });
        }

        // --- Public API ---

        public void pickItems(final Context context, final ArrayList<Uri> uris,
                              final Runnable onComplete) {
            // UriListGuard can veto the whole list before any permission request.
            if (UriListGuard.shouldSkip(context, uris)) return;
            // Media permissions are checked against the raw URIs before resolution; addUris runs
            // from the callback.
            MediaStorePermissions.ensureMediaPermissions(context, 0, uris, true, true, new MediaStorePermissions.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    addUris(context, uris, onComplete);
                }
            });
        }

        /**
         * Rebinds the loader to the current context after a metrics change.
         */
        public void bindThumbLoader(Context context) {
            thumbLoader.setContext(context);
        }

        /**
         * Counts by scanning the model, so it reflects toggles that only touched the views and the
         * model.
         */
        public int countSelected() {
            int count = 0;
            for (MediaItem item : items) {
                if (item.selected)
                    count++;
            }
            return count;
        }

        public ArrayList<MediaItem> getSelectedItems() {
            ArrayList<MediaItem> selected = new ArrayList<MediaItem>();
            for (MediaItem item : items) {
                if (item.selected) {
                    selected.add(item);
                }
            }
            return selected;
        }

        /**
         * Returns the tag of the first selected item in list order, or 0 when nothing is selected.
         */
        public int getSelectedTag() {
            for (MediaItem item : items) {
                if (item.selected) {
                    return item.tag;
                }
            }
            return 0;
        }

        @Override
        public boolean onItemMove(int from, int to) {
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(from, to);
            return true;
        }

        /**
         * Shallow copy: the list is new but the MediaItem objects are shared with the adapter.
         */
        public ArrayList<MediaItem> copyItems() {
            return new ArrayList<>(items);
        }

        public boolean hasSelected() {
            for (MediaItem item : items) {
                if (item.selected)
                    return true;
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        /**
         * Every view field of a recycled holder is reset here, including hiding the label, because
         * holders are reused across positions.
         */
        public void bindItem(ItemHolder holder, int position) {
            MediaItem item = items.get(position);
            holder.checkBox.setChecked(item.selected);
            holder.rotatableImage.setRotationDegrees(item.rotation);
            holder.rotatableImage.setScaleMode(scaleMode);
            // Loads by path at the loader's current size, which follows thumbSize.
            thumbLoader.load(item.path, holder.rotatableImage);
            holder.titleView.setText(item.displayName);
            // The drag handle is shown only while selection mode is on.
            holder.iconView.setVisibility(isSelectionEnabled() ? View.VISIBLE : View.GONE);
            if (style != null) {
                String text = style.getLabel(item.tag);
                // A null or empty label hides the label view.
                if (text != null && text.length() > 0) {
                    holder.countView.setText(text);
                    holder.countView.setTextColor(style.getTextColor(item.tag));
                    holder.countView.setBackgroundColor(style.getOverlayColor(item.tag));
                    holder.countView.setVisibility(View.VISIBLE);
                } else {
                    holder.countView.setVisibility(View.GONE);
                }
            } else {
                holder.countView.setVisibility(View.GONE);
            }
        }

        protected void releaseThumbs() {
            thumbLoader.release();
        }

        public void pauseThumbs() {
            thumbLoader.pause();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Rows are built in code; the row height is fixed from thumbSize at creation, which is
            // why a size change needs the adapter reattached.
            CheckableItemView itemView = new CheckableItemView(context);
            itemView.setBackgroundResource(R_DrawableIds.item_background);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbSize));

            RotatableImageView thumb = new RotatableImageView(context);
            itemView.setThumbView(thumb);

            TextView title = itemView.getTitleView();

            AppCompatImageView icon = ViewUtils.createRadioButton(context);
            // The handle background is a black colour drawable tinted by a colour state list, so
            // its look follows the view state.
            Drawable bgND = ResourceUtils.tint(new ColorDrawable(0xFF000000), ResourceUtils.getColorStateList(context, R_ColorRes.handle_background));
            icon.setBackground(bgND);
            icon.setImageDrawable(ResourceUtils.getTintedDrawable(context, R_DrawableIds.ic_drag_handle, ResourceUtils.getColorStateList(context, R_ColorRes.handle_icon)));
            icon.setScaleType(ImageView.ScaleType.CENTER);
            int px = ResourceUtils.dpToPx(context, BUTTON_BAR_SIZE_DP);
            icon.setMinimumWidth(px);
            icon.setMinimumHeight(px);
            itemView.addHandle(icon);

            TextView buttonIcon = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
            int pad = ResourceUtils.dpToPx(context, BUTTON_BAR_ICON_PADDING_DP);
            buttonIcon.setPadding(pad, pad, pad, pad);
            itemView.addLabel(buttonIcon);

            ItemHolder h = new ItemHolder(itemView, thumb, title, icon, buttonIcon);
            return (ItemHolder) attachListeners(h, true, false, icon);
        }

        /**
         * Resumes loading and forces a full rebind if the loader reports a change or the scale
         * setting differs from the one in use.
         */
        public void resumeThumbs() {
            thumbLoader.resume();
            boolean dirty = thumbLoader.isChanged();
            int scaleMode = ScaleModes.parseMode(AppSettings.getThumbnailScaleMode());
            if (scaleMode != this.scaleMode) {
                this.scaleMode = scaleMode;
                dirty = true;
            }
            if (dirty)
                notifyDataSetChanged();
        }

        /**
         * Stored item data and the item list go into the same Bundle so restoreItems can rebuild
         * both.
         */
        public void saveItems(Bundle outState) {
            persistedState.save(outState);
            outState.putParcelable(STATE_KEY_ITEMS, new ItemList(items));
        }

        public void stopThumbs() {
            thumbLoader.stop();
        }

        public void deleteSelected(Runnable onDeleted) {
            // Walks from the end so removing an element never shifts positions still to be
            // visited.
            int deleteCount = 0, pos = items.size() - 1;
            while (pos >= 0) {
                MediaItem item = items.get(pos);
                if (item.selected) {
                    items.remove(pos);
                    deleteCount++;
                }
                pos--;
            }
            // With nothing selected no notification or callback runs.
            if (deleteCount > 0) {
                notifyDataSetChanged();
                onDeleted.run();
                hooks.onItemsChanged();
            }
        }

        /**
         * Removal matches by path, so every list item sharing a path with any entry in toRemove
         * goes, not only the same objects.
         */
        public void removeItems(ArrayList<MediaItem> toRemove, Runnable onDeleted) {
            HashMap<String, Boolean> pathMap = new HashMap<String, Boolean>();
            for (MediaItem item : toRemove) {
                pathMap.put(item.path, true);
            }
            // Iterates backwards for the same reason as deleteSelected, keeping unvisited indices
            // stable.
            int deleteCount = 0, pos = items.size() - 1;
            while (pos >= 0) {
                MediaItem item = items.get(pos);
                if (pathMap.containsKey(item.path)) {
                    items.remove(pos);
                    deleteCount++;
                }
                pos--;
            }
            if (deleteCount > 0) {
                notifyDataSetChanged();
                onDeleted.run();
                hooks.onItemsChanged();
            }
        }

        /**
         * Returns true only when the size changed; the caller then reattaches the adapter so rows
         * are recreated at the new height.
         */
        public boolean setColumns(int thumbSize) {
            if (thumbSize != this.thumbSize) {
                this.thumbSize = thumbSize;
                thumbLoader.setSize(thumbSize, thumbSize);
                return true;
            }
            return false;
        }

        /**
         * Changes the model only; a caller must trigger a rebind, such as refreshAdapter, for new
         * labels to appear.
         */
        public void applyTag(boolean onlySelected, int tag) {
            if (onlySelected) {
                for (MediaItem item : items) {
                    if (item.selected)
                        item.tag = tag;
                }
            } else {
                for (MediaItem item : items) {
                    item.tag = tag;
                }
            }
        }

        public void applyColorFilter(boolean onlySelected, int value, boolean relative) {
            if (onlySelected) {
                for (MediaItem item : items) {
                    if (item.selected) {
                        item.rotation = AngleUtils.normalizeDegrees(relative ? item.rotation + value : value);
                    }
                }
            } else {
                for (MediaItem item : items) {
                    item.rotation = AngleUtils.normalizeDegrees(relative ? item.rotation + value : value);
                }
            }
        }

        public void setAllowDuplicates(boolean allow) {
            allowDuplicates = allow;
        }

        /**
         * Reorders by a MediaItemComparator built from the format string and rebinds all rows.
         */
        public void sortItems(String sortFormat) {
            items.sort(new MediaItemComparator(sortFormat));
            notifyDataSetChanged();
        }

        /**
         * The row's checked state is toggled first and then copied into the model, so the row
         * needs no rebind.
         */
        public void toggleItem(int position, ItemHolder holder) {
            holder.checkBox.toggle();
            items.get(position).selected = holder.checkBox.isChecked();
            hooks.onItemsChanged();
        }

        /**
         * If any item is selected all are cleared, otherwise all are selected; an empty list stays
         * empty. The caller must notify the adapter.
         */
        public void toggleSelectAll() {
            boolean toCheck = true;
            for (MediaItem item : items) {
                if (item.selected) {
                    toCheck = false;
                    break;
                }
            }
            for (MediaItem item : items) {
                item.selected = toCheck;
            }
            hooks.onItemsChanged();
        }

        /**
         * Clears the list first; a missing or unreadable saved list leaves the adapter empty and
         * still calls onDone.
         */
        public void restoreItems(final Context context, Bundle inState, final Runnable onDone) {
            items.clear();
            ItemList tmpItems = null;
            try {
                persistedState.restore(inState);
                // The bundle's class loader is set to this class's loader so ItemList can be
                // unparcelled.
                inState.setClassLoader(getClass().getClassLoader());
                tmpItems = BundleUtil.getParcelable(inState, STATE_KEY_ITEMS, ItemList.class);
            } catch (Exception e) {
                Log2.logException(e);
            }
            if (tmpItems != null) {
                final ArrayList<MediaItem> restored = tmpItems.items;
                BusyDialogController busy = new BusyDialogController(context);
                busy.setDismissCallback(new BusyDialogController.DismissCallback() {
                    @Override
                    public void onDismissed(BusyDialogController d) {
                        // Items are published only after their state has been read back in the
                        // background step.
                        items.addAll(restored);
                        notifyDataSetChanged();
                        onDone.run();
                        hooks.onItemsChanged();
                    }
                });
                // Each item reloads its full state from the string stored under its stateId by
                // copyItemsAsync.
                busy.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        StateDataStorage.StateFile in = persistedState.open();
                        Locale loc = ResourceUtils.getLocale(context);
                        for (MediaItem item : restored) {
                            item.fromStateString(persistedState.readString(in, item.stateId), loc);
                        }
                        persistedState.closeFile(in);
                    }
                });
            } else {
                // onItemsChanged is not called on this path.
                notifyDataSetChanged();
                onDone.run();
            }
        }

        // --- Inner ViewHolder ---

        static class ItemHolder extends SelectableAdapter.SelectableViewHolder {

            /**
             * The row view itself, which carries the checked state.
             */
            final CheckableItemView checkBox;
            final RotatableImageView rotatableImage;
            /**
             * countView shows the style label and titleView the display name.
             */
            final TextView countView, titleView;
            /**
             * The drag-handle icon, whose visibility follows selection mode.
             */
            final ImageView iconView;

            ItemHolder(CheckableItemView itemView, RotatableImageView rotatableImage,
                       TextView titleView, ImageView iconView, TextView countView) {
                super(itemView);
                this.checkBox = itemView;
                this.rotatableImage = rotatableImage;
                this.titleView = titleView;
                this.iconView = iconView;
                this.countView = countView;
            }

            @Override
            public void onDragStart() {
                itemView.setBackgroundResource(R_DrawableIds.item_background);
                iconView.setSelected(false);
            }

            @Override
            public void onDragEnd() {
                View view = itemView;
                view.setBackgroundColor(ResourceUtils.getColor(view.getContext(), ThemeAttrs.colorItemDragged));
                iconView.setSelected(true);
            }
        }
    }

    // --- RotatableImageView ---

    private static class RotatableImageView extends AppCompatImageView {

        /**
         * Quarter turns, from 0 to 3.
         */
        private int rotation = 0;
        // 0 fits, 2 stretches, any other mode fills
        private int scaleMode = 1;

        public RotatableImageView(Context context) {
            super(context);
        }

        /**
         * Normalises any degree value to a quarter-turn count: -90 becomes 270 and so 3, -450 also
         * becomes 270, 450 gives 1, and values between quarters round down, so 100 gives 1. It
         * redraws only when the count changes.
         */
        public final void setRotationDegrees(int degrees) {
            if (degrees < 0) {
                degrees += 360 - (degrees / 360) * 360;
            }
            degrees %= 360;
            int newRotation = degrees / 90;
            if (newRotation != rotation) {
                rotation = newRotation;
                postInvalidate();
            }
        }

        public final void setScaleMode(int mode) {
            if (mode != scaleMode) {
                scaleMode = mode;
                postInvalidate();
            }
        }

        /**
         * Draws the drawable itself instead of calling super, so the ImageView scale type plays no
         * part; the image is centred, rotated and scaled according to scaleMode.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            Drawable drawable = super.getDrawable();
            if (drawable == null)
                return;
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // Drawables without an intrinsic size, such as plain colour drawables, draw nothing.
            if (width <= 0 || height <= 0)
                return;
            drawable.setBounds(0, 0, width, height);

            // Get the view's dimensions
            int vw = getWidth();
            int vh = getHeight();

            int dw = vw, dh = vh;

            // A quarter or three-quarter turn swaps the target box, so a 200x100 view fits a
            // rotated image into 100x200.
            if (rotation == 1 || rotation == 3) {
                // If rotated, swap width and height
                dw = vh;
                dh = vw;
            }

            // Calculate scales
            float scaleX = (float) dw / width;
            float scaleY = (float) dh / height;

            // Fit uses the smaller scale, fill the larger one, stretch keeps both
            if (scaleMode == 0) {
                // For a 400x300 image in that 100x200 box the scales are 0.25 and about 0.67; fit
                // uses 0.25, fill uses 0.67 and stretch keeps both.
                float scale = scaleX < scaleY ? scaleX : scaleY;
                scaleX = scale;
                scaleY = scale;
            } else if (scaleMode != 2) {
                float scale = scaleX > scaleY ? scaleX : scaleY;
                scaleX = scale;
                scaleY = scale;
            }

            // Set up the transformation matrix:
            // Translate to the center of the view.
            canvas.translate(vw * 0.5f, vh * 0.5f);

            if (rotation != 0)
                canvas.rotate(rotation * 90);

            // Scale the canvas by the chosen factors.
            canvas.scale(scaleX, scaleY);

            // Translate so that the image is centered.
            canvas.translate(-(width * 0.5f), -(height * 0.5f));
            drawable.draw(canvas);
        }
    }

    // --- State constants and buttons ---

    private static final String STATE_KEY_ITEMS = "ItemList";
    /**
     * Both are enabled only while the list is non-empty; deleteButton's state also gates the back
     * callback.
     */
    private ImageButton deleteButton, selectAllButton;
    /**
     * Holds the action buttons and is returned as the content view.
     */
    private LinearLayout buttonBar;
    private LAutoFitGridLayoutManager gridLayoutManager;
    private MediaAdapter adapter;
    private PickerHooks hooks;

    /**
     * Passed to every picker launch, to pickUrisResultWithTag and to the exit-dialog check.
     */
    protected abstract String getTag();

    /**
     * Null means no per-item labels.
     */
    protected ItemStyle createItemStyle() {
        return null;
    }

    protected PickerHooks createHooks() {
        return new PickerHooks();
    }

    /**
     * Null skips status-view callback registration and lets an accepted exit dialog finish
     * directly.
     */
    protected InterstitialManager createStatusView() {
        return null;
    }

    /**
     * A 360 dp smallest width gives 112 dp; 600 dp gives 187 dp, which is capped to 160, and the
     * result is converted to px.
     */
    private int computeThumbSize(Context context) {
        int maxDp = (int) (DeviceInfo.getSmallestScreenWidthDp(context) / THUMB_DIVISOR);
        maxDp = Math.min(maxDp, MAX_THUMB_DP);
        return ResourceUtils.dpToPx(context, maxDp);
    }

    @Override
    public boolean isSupportedRequest(int option) {
        return ActivityHelper.isSupportedRequest(this, option);
    }

    @Override
    public List getRequiredPermissions() {
        return ActivityHelper.getRequiredPermissions(this);
    }

    /**
     * Recomputes the thumbnail size for new metrics; the grid column width always follows, but the
     * adapter is reattached only when the size changed, so rows are rebuilt at the new height.
     */
    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        int thumbSize = computeThumbSize(this);
        gridLayoutManager.setColumnWidth(thumbSize);
        gridLayoutManager.requestLayout();
        if (adapter != null) {
            adapter.bindThumbLoader(this);
            if (adapter.setColumns(thumbSize)) {
                recyclerView.setAdapter(adapter);
                adapter.attachToRecyclerView(recyclerView);
            }
        }
    }

    /**
     * Returns the button bar, not the grid.
     */
    @Override
    public View getContentView() {
        return buttonBar;
    }

    // Back press support

    private final OnBackPressedCallback backCallback =
            new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    AlertDialogs.showMenuDialog(MediaPickerActivity.this, getTitleText(), false, new AlertDialogs.ConfirmCallback() {
                        @Override
                        public void onAccept() {
                            // The status view may consume the exit; otherwise the activity
                            // finishes.
                            if (statusView != null && statusView.onBackPressed()) {
                                return;
                            }
                            MediaPickerActivity.this.finish();
                        }

                        @Override
                        public void onDismiss() {}
                    }, getTag());
                }
            };

    /**
     * Toggles the callback only on a change, reading deleteButton's current enabled state.
     */
    private void updateBackCallback() {
        boolean enabled = deleteButton.isEnabled() && AlertDialogs.shouldShowDialog(getTag());
        if (enabled != backCallback.isEnabled()) {
            backCallback.setEnabled(enabled);
        }
    }

    // UI refresh

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            final boolean enabled = adapter.getItemCount() > 0;
            deleteButton.setEnabled(enabled);
            selectAllButton.setEnabled(enabled);
            onSelectionChanged();
            updateBackCallback();
        }
    };

    private void deleteSelected() {
        adapter.deleteSelected(refreshRunnable);
    }

    /**
     * toggleSelectAll changes only the model, so all rows are rebound here.
     */
    private void selectAll() {
        adapter.toggleSelectAll();
        adapter.notifyDataSetChanged();
    }

    // Selection helpers

    protected final int getSelectedCount() {
        return adapter.countSelected();
    }

    /**
     * The wrappers below that check adapter return empty defaults after onDestroy nulls it.
     */
    protected ArrayList getSelectedItems() {
        return adapter != null ? adapter.getSelectedItems() : new ArrayList<MediaItem>();
    }

    protected final int getItemCount() {
        return adapter.getItemCount();
    }

    protected ArrayList getAllItems() {
        return adapter != null ? adapter.copyItems() : new ArrayList<MediaItem>();
    }

    protected int getSelectedValue() {
        return adapter != null ? adapter.getSelectedTag() : 0;
    }

    protected boolean hasSelection() {
        return adapter != null ? adapter.hasSelected() : false;
    }

    /**
     * Needed after applyTagToItems and similar calls, which change items without notifying.
     */
    protected void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    // Abstract hooks for subclasses

    protected abstract void onSelectionChanged();

    /**
     * Called after a restored picker result has been replayed and before error handling.
     */
    protected void onRestoreParams(RestoreParam params) {}

    protected abstract void onOtherResult(int requestCode, int resultCode, Intent data);

    protected void onPauseHook() {}

    protected void onRestoreState(Bundle inState) {}

    protected void onResumeHook() {}

    protected void onSaveState(Bundle outState) {}

    protected abstract String getTitleText();

    protected abstract String getStateKey();

    protected abstract void initViews();

    /**
     * Called first in onDestroy, before thumbnails are released.
     */
    protected abstract void releaseResources();

    // Protected action API

    protected void addItems(ArrayList<MediaItem> items) {
        if (adapter != null) {
            adapter.removeItems(items, refreshRunnable);
        }
    }

    protected void applyTagToItems(boolean selected, int tag) {
        if (adapter != null) {
            adapter.applyTag(selected, tag);
        }
    }

    protected void applyColorFilter(boolean selected, int value, boolean accumulate) {
        if (adapter != null) {
            adapter.applyColorFilter(selected, value, accumulate);
        }
    }

    /**
     * Forwards to the adapter's selection mode, which bindItem reads through isSelectionEnabled to
     * show or hide drag handles.
     */
    public void setSelectAll(boolean flag) {
        adapter.setSelectionEnabled(flag);
    }

    /**
     * Affects only later adds; items already in the list are untouched.
     */
    protected void setAllowDuplicates(boolean allow) {
        if (adapter != null) {
            adapter.setAllowDuplicates(allow);
        }
    }

    protected void setSortOrder(String format) {
        if (adapter != null) {
            adapter.sortItems(format);
        }
    }

    // --- Core ---

    private InterstitialManager statusView;
    private RecyclerView recyclerView;
    private AdBannerView bottomBar;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same size sets the row height, the loader size and the grid column width.
        int thumbHeight = computeThumbSize(this);
        ColorStateList tintColor = ResourceUtils.getIconTint(this);
        ViewGroup rootLayout = getContentLayout();
        getAppBar().bindTitle(getTitleText());

        // Create hooks (subclass overrides createHooks and createItemStyle)
        hooks = createHooks();

        // Hooks are created before the adapter so the adapter and the button handlers share one
        // instance.
        adapter = new MediaAdapter(this, getStateKey(), thumbHeight, createItemStyle(), hooks);
        gridLayoutManager = new LAutoFitGridLayoutManager(this, thumbHeight);
        recyclerView = ViewUtils.createVerticalRecyclerView(this);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.attachToRecyclerView(recyclerView);

        // Zero height with weight 1 lets the grid take all space left by the button bar and
        // banner.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1.0f);
        rootLayout.addView(recyclerView, lp);

        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(buttonBar);

        // Buttons are added left to right in creation order and share the bar width equally.
        ImageButton addButton = addButton(ResourceUtils.getTintedDrawable(this, R_DrawableIds.ic_add, tintColor));
        String desc = ResourceUtils.getString(this, 211);
        addButton.setContentDescription(desc);
        ViewUtils.setTooltipText(addButton, desc);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 90 is used for every picker launch here and matched again in
                // onPickerResult.
                if (AppSettings.isSafEnabled()) {
                    ImagePicker.startSafImagePicker(MediaPickerActivity.this, 90, hooks.getMimeType(), hooks.canCopy(), getTag());
                } else {
                    ImagePicker.launchGetContent(MediaPickerActivity.this, 90, hooks.getMimeType(), hooks.canCopy(), getTag());
                }
            }
        });

        // Android 10 and later get a photo grid button; older versions get a file browser button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ImageButton addPhotoButton = addButton(ResourceUtils.getTintedDrawable(this, R_DrawableIds.ic_photo, tintColor));
            desc = ResourceUtils.getString(this, 212);
            addPhotoButton.setContentDescription(desc);
            ViewUtils.setTooltipText(addPhotoButton, desc);
            addPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImagePicker.showPhotoGridSheet(MediaPickerActivity.this, 90, hooks.getMimeType(), hooks.canCopy(), getTag());
                }
            });
        } else {
            ImageButton addFileButton = addButton(ResourceUtils.getTintedDrawable(this, R_DrawableIds.ic_folder, tintColor));
            desc = ResourceUtils.getString(this, 214);
            addFileButton.setContentDescription(desc);
            ViewUtils.setTooltipText(addFileButton, desc);
            addFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When copying is allowed the multi-file browser opens; otherwise the single
                    // typed browser is used.
                    if (hooks.canCopy()) {
                        ImagePicker.launchMultiFileBrowser(MediaPickerActivity.this, 90, hooks.getMimeType(), getTag());
                    } else {
                        ImagePicker.launchFileBrowserWithType(MediaPickerActivity.this, 90, hooks.getMimeType(), false, getTag());
                    }
                }
            });
        }

        deleteButton = addButton(ResourceUtils.getTintedDrawable(this, R_DrawableIds.ic_delete, tintColor));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });

        selectAllButton = addButton(ResourceUtils.getTintedDrawable(this, R_DrawableIds.ic_select_all, tintColor));
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll();
            }
        });

        // initViews runs once the button bar and its buttons exist and before the first refresh
        // sets their enabled state.
        initViews();
        refreshRunnable.run();

        // The banner is added last, so it sits below the button bar.
        bottomBar = new AdBannerView(this);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(bottomBar, lp);
        attachBanner(bottomBar);

        statusView = createStatusView();
        if (statusView != null) {
            statusView.registerCallbacks();
        }
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        if (statusView != null) {
            statusView.registerBackCallback();
        }

        // Clipboard content of the hook's MIME type enters through the same pickItems path as
        // picker results; empty lists are ignored.
        ClipboardHelper.register(this, recyclerView, new String[]{hooks.getMimeType()}, new ClipboardHelper.MediaPickCallback() {
            @Override
            public void onUrisReceived(ArrayList uris) {
                if (uris.size() > 0) {
                    adapter.pickItems(MediaPickerActivity.this, uris, refreshRunnable);
                }
            }
        });
    }

    @Override
    protected final void onDestroy() {
        // Subclass resources are released first, then thumbnails; the adapter is nulled so later
        // lifecycle calls skip it.
        releaseResources();
        if (adapter != null) {
            adapter.releaseThumbs();
            adapter = null;
        }
        bottomBar.destroyBanner();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for which consumeRestoreFlag reports true is not processed here.
        if (consumeRestoreFlag()) {
            return;
        }
        onPickerResult(requestCode, resultCode, data);
    }

    private void onPickerResult(int requestCode, int resultCode, Intent data) {
        // A non-empty URI list is added to the grid; a null or empty one, from any request, goes
        // to onOtherResult.
        ArrayList<Uri> uris = ImagePicker.pickUrisResultWithTag(90, requestCode, resultCode, data, getTag());
        if (uris != null && uris.size() > 0) {
            adapter.pickItems(this, uris, refreshRunnable);
        } else {
            onOtherResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final void onPause() {
        onPauseHook();
        if (adapter != null) {
            adapter.pauseThumbs();
        }
        // Banner pausing follows the thumbnail pause, and the superclass runs last.
        bottomBar.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onRestoreState(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Restore and intent handling wait until isAppReady reports true, then run on the first
        // such resume only.
        boolean needsRefresh = isAppReady();
        if (needsRefresh) {
            handleRestore();
        }
        // Back handling is re-evaluated on every resume.
        updateBackCallback();
        if (adapter != null) {
            adapter.resumeThumbs();
        }
        onResumeHook();
        bottomBar.resumeBanner();
    }

    /**
     * Guards handleRestore so restoring or intent parsing happens at most once per activity
     * instance.
     */
    private boolean restoreStarted = false;

    private void handleRestore() {
        if (restoreStarted) return;
        restoreStarted = true;
        // With a restore parameter, items are reloaded from its state first; afterwards a stored
        // result is replayed or the launch intent is parsed.
        final RestoreParam param = getRestoreParam();
        if (param != null) {
            Log2.log(this, "parseIntent: restoreParam=" + param);
            Runnable afterLoad = new Runnable() {
                @Override
                public void run() {
                    refreshRunnable.run();
                    if (param.hasResult) {
                        // Replayed only after items are restored, so the picked URIs join the
                        // restored list, subject to the same duplicate and copy rules.
                        onPickerResult(param.requestCode, param.resultCode, param.data);
                        onRestoreParams(param);
                        // handleImagePickerError runs only when handleErrorCode reports that it
                        // did not handle the request code.
                        if (!ErrorHelper.handleErrorCode(MediaPickerActivity.this, param.requestCode)) {
                            ErrorHelper.handleImagePickerError(MediaPickerActivity.this, param.requestCode);
                        }
                    } else {
                        parseIntent();
                    }
                }
            };
            if (adapter != null) {
                adapter.restoreItems(this, param.state, afterLoad);
            } else {
                afterLoad.run();
            }
        } else {
            parseIntent();
        }
    }

    /**
     * Only ACTION_SEND_MULTIPLE with a non-empty EXTRA_STREAM list is handled; any other action
     * adds nothing.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        Log2.log(this, "parseIntent: action=" + action);
        if (action != null) {
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    ArrayList<Uri> streamList = BundleUtil.getParcelableArrayList(extras, Intent.EXTRA_STREAM, Uri.class);
                    if (streamList != null && streamList.size() > 0) {
                        adapter.pickItems(this, streamList, refreshRunnable);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            adapter.saveItems(outState);
        }
        // Subclass state is written after the adapter's, into the same Bundle.
        onSaveState(outState);
    }

    @Override
    protected final void onStop() {
        // Thumbnail loading is stopped before the superclass stops.
        if (adapter != null) {
            adapter.stopThumbs();
        }
        super.onStop();
    }

    /**
     * Each button gets weight 1 and full height, so all buttons share the bar width equally.
     */
    protected ImageButton addButton(Drawable icon) {
        Context context = this;
        AppCompatImageButton actionMenu = ViewUtils.createSpinner(context);
        actionMenu.setImageDrawable(icon);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        buttonBar.addView(actionMenu, lp);
        return actionMenu;
    }
}
