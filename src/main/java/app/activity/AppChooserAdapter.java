/*
 * Lists share targets for a RecyclerView and keeps the user's removals in the app database under
 * one key, as short component names joined by ';'. loadApps queries the package manager, drops
 * hidden components and rebuilds items. deleteSelected and resetEdit rewrite the stored set and
 * call refresh, which repeats loadApps with the context it saved. Marks live on the items until
 * startEdit clears them or a reload replaces them; setEditMode only changes whether marks show and
 * what a tap does.
 */
package app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.database.AppDatabase;
import lib.widget.ViewUtils;
import log.Log2;
import util.ResourceUtils;

/**
 * The apps the share method offers: those that take ACTION_SEND of the mime type, without the
 * ones the user removed (edit mode: tap to mark, then delete; reset brings all back). Tapping an
 * app outside edit mode hands the share intent for it to the listener.
 */
public class AppChooserAdapter extends RecyclerView.Adapter<AppChooserAdapter.AppHolder> {

    public interface AppSelectListener {
        /**
         * This adapter always passes remember as false and components as null.
         */
        void onAppSelected(String packageName, Intent intent, boolean remember, ComponentName[] components);
    }

    static final class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        AppHolder(View view, ImageView icon, TextView label) {
            super(view);
            this.icon = icon;
            this.label = label;
        }
    }

    private static final class AppItem {
        final ComponentName component;
        final String label;
        final Drawable icon;
        /**
         * Set by taps in edit mode; a reload builds new items, so marks never survive loadApps.
         */
        boolean marked;

        AppItem(ComponentName component, String label, Drawable icon) {
            this.component = component;
            this.label = label;
            this.icon = icon;
        }
    }

    private static final String KEY_HIDDEN = "SaveMethodShare.HiddenApps";

    private final String mimeType;
    private final ArrayList<AppItem> items = new ArrayList<>();
    /**
     * Null until loadApps runs; refresh does nothing before then.
     */
    private Context context;
    private AppSelectListener listener;
    private boolean editMode = false;

    public AppChooserAdapter(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Reads the apps; returns their number.
     */
    public int loadApps(Context context) {
        this.context = context;
        items.clear();
        HashSet<String> hidden = getHidden();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list;
        try {
            // A failed query is logged and treated as no apps, so the list is just empty.
            list = pm.queryIntentActivities(intent, 0);
        } catch (Exception e) {
            Log2.logException(e);
            list = new ArrayList<>();
        }
        for (ResolveInfo ri : list) {
            if (ri.activityInfo == null) {
                continue;
            }
            ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            // The short flattened name is the form stored in the hidden set, so both sides must
            // use the same format.
            if (hidden.contains(cn.flattenToShortString())) {
                continue;
            }
            CharSequence label = ri.loadLabel(pm);
            Drawable icon = null;
            try {
                // An icon that fails to load stays null and the row shows no image.
                icon = ri.loadIcon(pm);
            } catch (Exception e) {
                // No icon
            }
            items.add(new AppItem(cn, label != null ? label.toString() : cn.getPackageName(), icon));
        }
        notifyDataSetChanged();
        return items.size();
    }

    private HashSet<String> getHidden() {
        String s = AppDatabase.getInstance().getString(KEY_HIDDEN, "");
        HashSet<String> set = new HashSet<>();
        if (!s.isEmpty()) {
            // An empty stored value is skipped outright and split drops trailing empty strings, so
            // no empty entry enters the set.
            set.addAll(Arrays.asList(s.split(";")));
        }
        return set;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Setting the same adapter again would make the RecyclerView drop and rebind its views, so
        // it is set only when different.
        if (recyclerView.getAdapter() != this) {
            recyclerView.setAdapter(this);
        }
    }

    public void setOnAppSelectListener(AppSelectListener listener) {
        this.listener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Edit mode starts with nothing marked.
     */
    public void startEdit() {
        for (AppItem item : items) {
            item.marked = false;
        }
        notifyDataSetChanged();
    }

    public void closeEdit() {
        // Leaving edit mode only clears the marks; editMode itself changes only through
        // setEditMode.
        startEdit();
    }

    /**
     * Brings back every removed app.
     */
    public void resetEdit() {
        AppDatabase.getInstance().putString(KEY_HIDDEN, "");
        refresh();
    }

    /**
     * Removes the marked apps from the list (kept in the settings).
     */
    public void deleteSelected() {
        // Starts from the stored set, not the shown items, so apps removed earlier stay removed;
        // the HashSet collapses repeats and leaves the stored order arbitrary.
        HashSet<String> hidden = getHidden();
        for (AppItem item : items) {
            if (item.marked) {
                hidden.add(item.component.flattenToShortString());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String h : hidden) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(h);
        }
        AppDatabase.getInstance().putString(KEY_HIDDEN, sb.toString());
        // The reload drops the newly hidden apps and clears every mark.
        refresh();
    }

    public void refresh() {
        if (context != null) {
            loadApps(context);
        }
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = ResourceUtils.dpToPx(c, 4);
        layout.setPadding(pad, pad, pad, pad);
        ImageView icon = new ImageView(c);
        int size = ResourceUtils.dpToPx(c, 48);
        layout.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView label = ViewUtils.createTextViewWithGravity(c, Gravity.CENTER);
        label.setMaxLines(2);
        layout.addView(label, new LinearLayout.LayoutParams(-1, -2));
        layout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new AppHolder(layout, icon, label);
    }

    @Override
    public void onBindViewHolder(final AppHolder holder, int position) {
        final AppItem item = items.get(position);
        holder.icon.setImageDrawable(item.icon);
        holder.label.setText(item.label);
        // Outside edit mode a marked item looks normal, so earlier marks show again only when edit
        // mode returns.
        holder.itemView.setSelected(editMode && item.marked);
        holder.itemView.setAlpha(editMode && item.marked ? 0.4f : 1f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the bound one can be stale; it is -1
                // while the item is being removed, and the range check also covers a list that has
                // shrunk.
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= items.size()) {
                    return;
                }
                AppItem it = items.get(pos);
                if (editMode) {
                    it.marked = !it.marked;
                    notifyItemChanged(pos);
                } else if (listener != null) {
                    // A fresh explicit ACTION_SEND with the same mime type, aimed at the tapped
                    // component.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType(mimeType);
                    intent.setComponent(it.component);
                    listener.onAppSelected(it.component.getPackageName(), intent, false, null);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
