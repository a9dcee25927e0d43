/*
 * Adapts a set of image filters from FilterFactory to a RecyclerView, one preview item per filter,
 * with optional thumbnails made by running each filter on a scaled copy of a source image. Display
 * order is held in filterItems, which FilterOrder restores from and edits against a string saved
 * in AppDatabase under settingsPrefix. Positions and selectedIndex refer to filterItems, while
 * filters keeps the factory order. Item clicks reach the FilterListener through notifyFilterClick,
 * and selectFilter moves the highlight. Thumbnails reach the views only after
 * setShowThumbnails(true), and release frees every thumbnail and filter.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.database.AppDatabase;
import filter.FilterFactory;
import filter.BaseFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.SelectableAdapter;
import log.Log2;
import app.media.DeviceInfo;

public class FilterAdapter extends SelectableAdapter {
    /**
     * RGB_565 stores two bytes per pixel instead of four for ARGB_8888 and drops alpha, halving
     * thumbnail memory.
     */
    private static final Bitmap.Config THUMBNAIL_CONFIG = Bitmap.Config.RGB_565;

    private final BaseFilter[] filters;
    private final Size thumbnailSize;
    private final FilterItem[] filterItems;
    private final String settingsPrefix;
    /**
     * Gates whether thumbnails are handed to views and is not persisted; thumbnailVisible is the
     * stored preference passed to each view's bind.
     */
    private boolean showThumbnails = false;
    private boolean thumbnailVisible;
    private int selectedIndex = 0;
    private FilterListener listener;
    /**
     * -1 never equals a mode returned by getLayoutMode, so the first updateLayoutMode call always
     * sets the mode and refreshes.
     */
    private int layoutMode = -1;

    public interface FilterListener {
        void onFilterClick(int filterIndex);

        void onFilterOrderChanged();
    }

    public FilterAdapter(Context context, int filterSet, String settingsPrefix) {
        // Fixed at construction from the layout mode at that time; updateLayoutMode does not
        // resize it.
        thumbnailSize = PreviewItemView.itemSize(context, getLayoutMode(context));
        filters = FilterFactory.createFilters(context, filterSet);
        filterItems = new FilterItem[filters.length];
        for (int i = 0; i < filters.length; ++i) {
            FilterItem item = new FilterItem();
            item.filter = filters[i];
            filterItems[i] = item;
        }
        this.settingsPrefix = settingsPrefix;
        FilterOrder.restore(
                AppDatabase.getInstance().getString(settingsPrefix + ".FilterOrder", ""),
                filters, filterItems);
        thumbnailVisible = AppDatabase.getInstance().getBoolean(settingsPrefix + ".FilterThumbnailVisible", true);
    }

    private static int getLayoutMode(Context context) {
        // Device class below 2 gives mode 0, anything else mode 1.
        return DeviceInfo.getDeviceClass(context) < 2 ? 0 : 1;
    }

    public static long estimateMemory(Context context) {
        long area = PreviewItemView.itemArea(context, getLayoutMode(context));
        long base = 8L * area;
        // Eight units per pixel of item area as a base plus two per pixel for each filter; e.g.
        // area 10000 and 20 filters give 80000 + 400000 = 480000.
        return base + FilterFactory.getFilterCount() * area * 2L;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindFilterView((FilterViewHolder) holder);
    }

    @Override
    public void onItemClick(int position, SelectableViewHolder holder) {
        notifyFilterClick(position, (FilterViewHolder) holder);
    }

    public void release() {
        for (FilterItem filterItem : filterItems) {
            // The thumbnail field takes the value returned by recycle.
            filterItem.thumbnail = BitmapUtils.recycle(filterItem.thumbnail);
            filterItem.filter.release();
        }
        selectedIndex = 0;
    }

    public int indexOfFilter(String filterName) {
        if (filterName != null) {
            // Returns a display position, or -1 for a null or unknown name.
            for (int i = 0; i < filterItems.length; ++i) {
                if (filterName.equals(filterItems[i].filter.getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public BaseFilter getFilter(int index) {
        return 0 <= index && index < filterItems.length ? filterItems[index].filter : null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isThumbnailVisible() {
        return thumbnailVisible;
    }

    /**
     * The source is scaled once and one scratch bitmap receives each filter's output before being
     * copied into that item's thumbnail. A failing filter, including an UnsatisfiedLinkError, is
     * logged and its item keeps its previous thumbnail. A failure while scaling or allocating
     * leaves every thumbnail unchanged. The selection is reset to 0 without notifying the views.
     */
    public void updateThumbnails(Bitmap sourceBitmap) {
        Bitmap scaledSource = null;
        Bitmap filteredBitmap = null;
        selectedIndex = 0;
        try {
            scaledSource = BitmapUtils.scale(sourceBitmap, thumbnailSize.getWidth(), thumbnailSize.getHeight());
            filteredBitmap = BitmapUtils.createBitmap(scaledSource.getWidth(), scaledSource.getHeight(), scaledSource.getConfig());
            for (FilterItem filterItem : filterItems) {
                try {
                    filterItem.filter.apply(scaledSource, filteredBitmap, true);
                    filterItem.thumbnail = BitmapUtils.copy(filteredBitmap, THUMBNAIL_CONFIG, true);
                } catch (LException | UnsatisfiedLinkError e) {
                    Log2.logError(e);
                }
            }
        } catch (LException e2) {
            Log2.logError(e2);
        } finally {
            // Both scratch bitmaps are freed on every path; only the per-filter copies outlive
            // this call.
            BitmapUtils.recycle(scaledSource);
            BitmapUtils.recycle(filteredBitmap);
        }
    }

    public void bindFilterView(FilterViewHolder holder, int position) {
        FilterItem item = filterItems[position];
        BaseFilter filter = item.filter;
        PreviewItemView itemView = (PreviewItemView) holder.itemView;
        itemView.setLabel(filter.getLabel());
        itemView.setChecked((filter.getFlags() & 0x10) != 0);
        // Views get no bitmap until thumbnails are enabled, even if they have been rendered.
        itemView.setBitmap(showThumbnails ? item.thumbnail : null);
        itemView.bind(layoutMode, thumbnailVisible);
        itemView.setSelected(position == selectedIndex);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        PreviewItemView itemView = new PreviewItemView(context);
        // -2 is WRAP_CONTENT for both width and height.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(-2, -2));
        return (FilterViewHolder) attachListeners(new FilterViewHolder(itemView), true, false, null);
    }

    public void notifyFilterClick(int position, FilterViewHolder holder) {
        FilterListener listener = this.listener;
        if (listener != null) {
            try {
                listener.onFilterClick(position);
            } catch (Exception e) {
                Log2.logError(e);
            }
        }
    }

    /**
     * Clearing the bitmap keeps recycled views from holding a thumbnail.
     */
    public void unbindFilterView(FilterViewHolder holder) {
        ((PreviewItemView) holder.itemView).setBitmap(null);
    }

    /**
     * An out-of-range index returns null and keeps the selection; reselecting the current index
     * returns its filter without a refresh.
     */
    public BaseFilter selectFilter(int index) {
        BaseFilter filter = null;
        if (0 <= index && index < filterItems.length) {
            if (selectedIndex != index) {
                int prev = selectedIndex;
                selectedIndex = index;
                // Both the old and new positions are refreshed so the highlight moves.
                notifyItemChanged(prev);
                notifyItemChanged(selectedIndex);
            }
            filter = filterItems[selectedIndex].filter;
        }
        return filter;
    }

    public void setShowThumbnails(boolean visible) {
        if (visible != this.showThumbnails) {
            this.showThumbnails = visible;
            notifyDataSetChanged();
        }
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filterItems.length;
    }

    /**
     * Returns true only when the value changed, which also refreshes every view and persists the
     * choice.
     */
    public boolean setThumbnailVisible(boolean visible) {
        if (visible != this.thumbnailVisible) {
            this.thumbnailVisible = visible;
            notifyDataSetChanged();
            AppDatabase.getInstance().putBoolean(settingsPrefix + ".FilterThumbnailVisible", this.thumbnailVisible);
            return true;
        }
        return false;
    }

    public void editFilterOrder(Context context) {
        // Captured by reference before the editor rearranges filterItems, so the callback can find
        // it by identity.
        final BaseFilter selectedFilter = filterItems[selectedIndex].filter;
        FilterOrder.showEditor(
                context,
                filters,
                filterItems,
                new Runnable() {
                    @Override
                    public void run() {
                        // Keep the previously selected filter selected at its new position.
                        for (int i = 0; i < filterItems.length; ++i) {
                            if (filterItems[i].filter == selectedFilter) {
                                selectedIndex = i;
                                break;
                            }
                        }
                        notifyDataSetChanged();
                        // Saved under the same key the constructor reads, so the new order
                        // survives a restart.
                        String order = FilterOrder.toOrderString(filterItems);
                        AppDatabase.getInstance().putString(settingsPrefix + ".FilterOrder", order);
                        if (listener != null) {
                            try {
                                listener.onFilterOrderChanged();
                            } catch (Exception e) {
                                Log2.logError(e);
                            }
                        }
                    }
                });
    }

    public void updateLayoutMode(Context context) {
        int mode = getLayoutMode(context);
        if (layoutMode != mode) {
            layoutMode = mode;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFilterView((FilterViewHolder) holder, position);
    }

    public static class FilterViewHolder extends SelectableViewHolder {
        public FilterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
