/*
 * Feeds a RecyclerView grid that shows one of two lists: albums, drawn with a cover and an item
 * count, or file entries, headed by a fixed first entry. setPhotos and setEntries switch modes,
 * reset the selection and refresh the grid. Selection is kept as positions into the entry list,
 * only in entry mode, and can be read back or restored as URIs. Clicks and long clicks are
 * resolved to the item and passed to an ItemListener, and the image loader's lifecycle calls are
 * forwarded through the adapter.
 */
package app.dialog;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import app.pdf.ScaleModes;
import image.ImageLoader;
import lib.widget.CheckableItemView;
import lib.widget.SelectableAdapter;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

public class MediaGridAdapter extends SelectableAdapter {
    private final ArrayList photos;
    private final ArrayList entries;
    /**
     * Positions into entries; insertion order is kept, so getSelectedUris returns URIs in the
     * order they were selected.
     */
    private final LinkedHashSet selectedPositions;
    private int itemHeight;
    /**
     * Chooses the active list: photos when true, entries when false.
     */
    private boolean showingPhotos;
    /**
     * Blocks only short clicks; long clicks still reach the listener.
     */
    private boolean clicksDisabled;
    private ImageView.ScaleType scaleType;
    private final ImageLoader imageLoader;
    private ItemListener listener;

    public static class GridViewHolder extends SelectableAdapter.SelectableViewHolder {
        public final CheckableItemView container;
        public final ImageView thumbnail;
        public final TextView caption;

        public GridViewHolder(CheckableItemView checkableView, ImageView imageView, TextView textView) {
            super(checkableView);
            this.container = checkableView;
            this.thumbnail = imageView;
            this.caption = textView;
        }
    }

    public MediaGridAdapter(Context context, int itemHeight) {
        this.itemHeight = itemHeight;
        this.scaleType = ScaleModes.getScaleTypeFromName(AppSettings.getThumbnailScaleMode());
        // Thumbnails are loaded as squares sized to the item height.
        int i = this.itemHeight;
        this.imageLoader = new ImageLoader(context, i, i);
        this.photos = new ArrayList();
        this.entries = new ArrayList();
        this.selectedPositions = new LinkedHashSet();
        this.showingPhotos = true;
        this.clicksDisabled = false;
    }

    /**
     * Reads from the active list and returns null for any position outside it.
     */
    private Object getItem(int position) {
        if (this.showingPhotos) {
            if (position >= 0 && position < this.photos.size()) {
                return this.photos.get(position);
            }
        } else if (position >= 0 && position < this.entries.size()) {
            return this.entries.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindItem((GridViewHolder) holder, pos);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        Context context = parent.getContext();
        CheckableItemView container = new CheckableItemView(context);
        container.setBackgroundResource(DrawableIds.grid_item_background);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, this.itemHeight);
        container.setLayoutParams(params);
        ImageView image = container.addImageView();
        TextView caption = container.addTextView();
        GridViewHolder holder = new GridViewHolder(container, image, caption);
        return (GridViewHolder) attachListeners(holder, true, true, null);
    }

    @Override
    public int getItemCount() {
        // In entry mode the count includes the fixed first entry.
        return (this.showingPhotos ? this.photos : this.entries).size();
    }

    @Override
    public void onItemClick(int position, SelectableAdapter.SelectableViewHolder holder) {
        notifyClick(position, (GridViewHolder) holder);
    }

    @Override
    public boolean onItemLongClick(int position, SelectableAdapter.SelectableViewHolder holder) {
        return notifyLongClick(position, (GridViewHolder) holder);
    }

    /**
     * Chooses the drawing by the item's type; an unknown or null item gets an empty thumbnail and
     * a blank caption.
     */
    public void bindItem(GridViewHolder holder, int position) {
        Object item = getItem(position);
        boolean selected = false;
        if (item instanceof Album) {
            Album album = (Album) item;
            holder.thumbnail.setScaleType(this.scaleType);
            // On API 29 and above images load by URI string, below that by file path; a missing
            // URI or path is passed as an empty string.
            if (Build.VERSION.SDK_INT >= 29) {
                this.imageLoader.load(album.coverUri != null ? album.coverUri.toString() : "", holder.thumbnail);
            } else {
                this.imageLoader.load(album.coverPath != null ? album.coverPath : "", holder.thumbnail);
            }
            // An album titled "Camera" with 12 items shows "Camera (12)" next to its group icon.
            holder.caption.setText(album.title + " (" + album.items.size() + ")");
            holder.caption.setCompoundDrawablesRelativeWithIntrinsicBounds(album.group.createIcon(holder.caption.getContext()), null, null, null);
        } else if (item instanceof FileEntry) {
            FileEntry entry = (FileEntry) item;
            // The first entry in the file list is a fixed item with its own icon
            if (position == 0) {
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                this.imageLoader.setDrawable(holder.thumbnail, ResourceUtils.getDrawable(holder.thumbnail.getContext(), DrawableIds.ic_first_entry));
                holder.caption.setText(" ");
                holder.caption.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            } else {
                holder.thumbnail.setScaleType(this.scaleType);
                if (Build.VERSION.SDK_INT >= 29) {
                    this.imageLoader.load(entry.uri != null ? entry.uri.toString() : "", holder.thumbnail);
                } else {
                    this.imageLoader.load(entry.path != null ? entry.path : "", holder.thumbnail);
                }
                holder.caption.setText(entry.path);
                holder.caption.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                // The check state is looked up only for real entries, so the fixed first entry is
                // never drawn as checked.
                selected = this.selectedPositions.contains(position);
            }
        } else {
            this.imageLoader.setDrawable(holder.thumbnail, null);
            holder.caption.setText(" ");
            holder.caption.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        // The check state is set on every bind, so a recycled view never keeps the check from an
        // earlier item.
        holder.container.setChecked(selected);
    }

    public void bindLoader(Context context) {
        this.imageLoader.setContext(context);
    }

    public void releaseLoader() {
        this.imageLoader.release();
    }

    public void pauseLoader() {
        this.imageLoader.pause();
    }

    public void resumeLoader() {
        this.imageLoader.resume();
    }

    public void unbindLoader() {
        this.imageLoader.stop();
    }

    public interface ItemListener {
        void onItemClick(int i, Object obj, CheckableItemView checkableItemView);

        boolean onItemLongClick(int i, Object obj, CheckableItemView checkableItemView);
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setClicksDisabled(boolean disabled) {
        this.clicksDisabled = disabled;
    }

    /**
     * Disabled clicks are dropped before the listener is looked at; exceptions from the listener
     * are logged, not thrown.
     */
    public void notifyClick(int position, GridViewHolder holder) {
        ItemListener listener = this.listener;
        if (this.clicksDisabled) {
            return;
        }
        if (listener != null) {
            try {
                Object item = getItem(position);
                listener.onItemClick(position, item, holder.container);
            } catch (Exception e) {
                Log2.exception(e);
            }
        }
    }

    /**
     * Returns the listener's answer, or false when there is no listener or it throws.
     */
    public boolean notifyLongClick(int position, GridViewHolder holder) {
        ItemListener listener = this.listener;
        if (listener != null) {
            try {
                Object item = getItem(position);
                return listener.onItemLongClick(position, item, holder.container);
            } catch (Exception e) {
                Log2.exception(e);
            }
        }
        return false;
    }

    /**
     * Switching to photo mode also empties the entry list, clears the selection and enables clicks
     * again.
     */
    public void setPhotos(ArrayList list) {
        this.photos.clear();
        this.entries.clear();
        if (list != null) {
            this.photos.addAll(list);
        }
        this.selectedPositions.clear();
        this.showingPhotos = true;
        this.clicksDisabled = false;
        notifyDataSetChanged();
    }

    public void setEntries(ArrayList list) {
        this.photos.clear();
        this.entries.clear();
        // The fixed entry always sits at index 0, so real entries start at 1: a list of 3 gives a
        // count of 4.
        this.entries.add(new FileEntry());
        if (list != null) {
            this.entries.addAll(list);
        }
        this.selectedPositions.clear();
        this.showingPhotos = false;
        this.clicksDisabled = false;
        notifyDataSetChanged();
    }

    /**
     * In photo mode the selection is already empty, because both setters clear it.
     */
    public void clearSelection() {
        if (!this.showingPhotos) {
            this.selectedPositions.clear();
        }
    }

    public boolean isSelected(int position) {
        return !this.showingPhotos && position >= 0 && position < this.entries.size() && this.selectedPositions.contains(position);
    }

    public void setItemSelected(int position, boolean selected) {
        // Positions outside the entry list are ignored, as are all calls in photo mode.
        if (!this.showingPhotos && position >= 0 && position < this.entries.size()) {
            if (selected) {
                this.selectedPositions.add(position);
            } else {
                this.selectedPositions.remove(position);
            }
        }
    }

    public int getSelectionCount() {
        return this.selectedPositions.size();
    }

    /**
     * Positions beyond the current list size are skipped, so a stale selection cannot index past
     * the end.
     */
    public ArrayList getSelectedUris() {
        ArrayList result = new ArrayList();
        if (!this.showingPhotos) {
            int size = this.entries.size();
            Iterator iter = this.selectedPositions.iterator();
            while (iter.hasNext()) {
                int pos = ((Integer) iter.next()).intValue();
                if (pos >= 0 && pos < size) {
                    result.add(((FileEntry) this.entries.get(pos)).uri);
                }
            }
        }
        return result;
    }

    /**
     * Replaces the selection with the positions whose URI is in the given list and returns how
     * many matched. URIs that are not in the list are skipped, and photo mode always returns 0.
     */
    public int selectUris(ArrayList uris) {
        this.selectedPositions.clear();
        if (!this.showingPhotos) {
            HashMap uriToPos = new HashMap();
            int size = this.entries.size();
            for (int i = 0; i < size; i++) {
                // If two entries share a URI, the later position overwrites the earlier one, so
                // only the later position can be selected.
                uriToPos.put(((FileEntry) this.entries.get(i)).uri, Integer.valueOf(i));
            }
            Iterator iter = uris.iterator();
            while (iter.hasNext()) {
                Uri uri = (Uri) iter.next();
                Integer pos = (Integer) uriToPos.get(uri);
                if (pos != null) {
                    this.selectedPositions.add(pos);
                }
            }
        }
        return this.selectedPositions.size();
    }

    public boolean isShowingPhotos() {
        return this.showingPhotos;
    }

    /**
     * Stores the new height and resizes the loader, returning true only when the height changed;
     * it does not refresh the grid itself.
     */
    public boolean setColumnCount(int height) {
        if (height != this.itemHeight) {
            this.itemHeight = height;
            this.imageLoader.setSize(height, height);
            return true;
        }
        return false;
    }

    /**
     * Counts as a change when the loader reports one after clearing or when the configured scale
     * type differs from the current one. The grid is refreshed only when something changed and
     * notify is true.
     */
    public void updateScaleType(boolean notify) {
        this.imageLoader.clear();
        boolean changed = this.imageLoader.isChanged();
        String spec = AppSettings.getThumbnailScaleMode();
        ImageView.ScaleType type = ScaleModes.getScaleTypeFromName(spec);
        if (type != this.scaleType) {
            this.scaleType = type;
            changed = true;
        }
        if (changed && notify) {
            notifyDataSetChanged();
        }
    }
}
