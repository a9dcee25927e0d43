/*
 * Loads the built-in shapes from GraphicShapeFactory once, in the constructor; the starting
 * selection is the first entry whose name equals selectedId. Each bound icon is tinted and marked
 * selected when its position matches. A tap moves the selection, rebinds the old and new cells so
 * that only one is marked, and then passes the shape's name to the listener.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import shape.GraphicShapeFactory;
import util.ResourceUtils;

/**
 * The shapes of the shape dialog as a grid of icons; the selected one is marked, and a tap tells
 * the listener the shape's type name.
 */
public class ShapeListAdapter extends RecyclerView.Adapter<ShapeListAdapter.ShapeHolder> {

    public interface ShapeSelectListener {
        void onShapeSelected(String shapeId);
    }

    private final Context context;
    /**
     * Holds ShapeEntry items, which are cast where they are read.
     */
    private final ArrayList entries;
    /**
     * -1 when nothing is selected, as when selectedId matches no entry or is null.
     */
    private int selected;
    private ShapeSelectListener listener;

    public ShapeListAdapter(Context context, String selectedId) {
        this.context = context;
        this.entries = GraphicShapeFactory.getInstance(context).getBuiltinShapes(context);
        this.selected = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (((GraphicShapeFactory.ShapeEntry) entries.get(i)).getName().equals(selectedId)) {
                selected = i;
                break;
            }
        }
    }

    public void setShapeSelectListener(ShapeSelectListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selected;
    }

    @Override
    public ShapeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        int pad = ResourceUtils.dpToPx(context, 8);
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundResource(res.DrawableIds.bg_tool_button);
        // Each cell fills its column's width and is 56 dp tall.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx(context, 56)));
        return new ShapeHolder(view);
    }

    @Override
    public void onBindViewHolder(final ShapeHolder holder, int position) {
        GraphicShapeFactory.ShapeEntry entry = (GraphicShapeFactory.ShapeEntry) entries.get(position);
        Drawable icon = entry.createIcon(context);
        // The icon is tinted only when the entry has one; a null icon clears the image.
        if (icon != null) {
            icon.setTintList(ResourceUtils.getIconTint(context));
        }
        holder.image.setImageDrawable(icon);
        holder.image.setContentDescription(entry.getName());
        holder.image.setSelected(position == selected);
        holder.image.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The position is read at click time, because the holder may have been rebound or
                // moved since onBindViewHolder.
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the adapter's data is being updated, so the tap is dropped.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                int old = selected;
                selected = pos;
                // There is no old cell to unmark when the selection was -1.
                if (old >= 0) {
                    notifyItemChanged(old);
                }
                notifyItemChanged(pos);
                // Tapping the cell that is already selected still notifies the listener.
                if (listener != null) {
                    listener.onShapeSelected(((GraphicShapeFactory.ShapeEntry) entries.get(pos)).getName());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static final class ShapeHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ShapeHolder(ImageView view) {
            super(view);
            this.image = view;
        }
    }
}
