/*
 * Keeps the shape objects offered by filter shape pickers, with one instance per activity stored
 * under the "FilterShapeManager" extra. The constructor fills the list from GraphicShapeFactory
 * and sets each shape's label listener. Lookups by index or by type name fall back to
 * fallbackIndex or an empty result, and showPicker lays the list out in a four-column popup grid
 * through FilterListAdapter.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import app.activity2.BaseActivity;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import app.media.DeviceInfo;
import shape.CircleShape;
import shape.GraphicShapeFactory;
import shape.ShapeObject;
import util.ResourceUtils;

public class FilterShapeManager {

    public interface OnItemSelectListener {
        void onSelect(int position);
    }

    private final ArrayList filterItems = new ArrayList();
    /**
     * Value returned by addShapes; showPicker passes it to the adapter as the item that must start
     * a new grid row.
     */
    private final int selectedIndex;
    /**
     * Set to GraphicShapeFactory.count(); indexOfName returns it for an unknown name, and getItem
     * uses it for an out-of-range index.
     */
    private final int fallbackIndex;

    protected FilterShapeManager(Context context, View toastHost) {
        selectedIndex = GraphicShapeFactory.getInstance(context).addShapes(context, this.filterItems, null, false);
        this.fallbackIndex = GraphicShapeFactory.count();

        ObjectMenuHelper menuHelper = new ObjectMenuHelper(context, toastHost, null);
        Iterator shapeItems = this.filterItems.iterator();
        while (shapeItems.hasNext()) {
            ShapeObject shape = (ShapeObject) shapeItems.next();
            shape.setLabelListener(menuHelper);
            // All shapes share one ObjectMenuHelper as their label listener, and circle shapes
            // also have snapping turned off.
            if (shape instanceof CircleShape) {
                shape.setSnapping(false);
            }
        }
    }

    /**
     * Returns the manager stored on the activity so every caller there shares the same shapes;
     * when the context has no BaseActivity, an error is logged and a new, unshared manager is
     * built on each call.
     */
    public static FilterShapeManager getInstance(Context context, View toastHost) {
        BaseActivity baseActivity = BaseActivity.findActivity(context);
        if (baseActivity == null) {
            log.Log2.logError(FilterShapeManager.class, "context != LCoreActivity: " + context);
            return new FilterShapeManager(context, toastHost);
        }
        FilterShapeManager existing = (FilterShapeManager) baseActivity.getExtra("FilterShapeManager");
        if (existing != null) {
            return existing;
        }
        FilterShapeManager manager = new FilterShapeManager(context, toastHost);
        baseActivity.putExtra("FilterShapeManager", manager);
        return manager;
    }

    /**
     * Linear search by shape type; the first match wins.
     */
    public int indexOfName(String name) {
        for (int i = 0; i < this.filterItems.size(); i++) {
            if (((ShapeObject) this.filterItems.get(i)).getShapeType().equals(name)) {
                return i;
            }
        }
        return this.fallbackIndex;
    }

    public int getFallbackIndex() {
        return this.fallbackIndex;
    }

    /**
     * Out-of-range indexes give null here, while getItem gives the fallback item and getName gives
     * an empty string.
     */
    public Drawable getDrawable(Context context, int index) {
        if (index < 0 || index >= this.filterItems.size()) {
            return null;
        }
        return ((ShapeObject) this.filterItems.get(index)).createIcon(context);
    }

    public ShapeObject getItem(int index) {
        if (index < 0 || index >= this.filterItems.size()) {
            return (ShapeObject) this.filterItems.get(this.fallbackIndex);
        }
        return (ShapeObject) this.filterItems.get(index);
    }

    public String getName(int index) {
        if (index < 0 || index >= this.filterItems.size()) {
            return "";
        }
        return ((ShapeObject) this.filterItems.get(index)).getShapeType();
    }

    /**
     * Sets angle 0 and clears both flips on every shape, calling onAttach first and
     * captureRatio(false) after.
     */
    public void reset() {
        for (int i = 0; i < this.filterItems.size(); i++) {
            ShapeObject shape = (ShapeObject) this.filterItems.get(i);
            shape.onAttach();
            shape.setAngle(0.0f);
            shape.setFlipX(false);
            shape.setFlipY(false);
            shape.captureRatio(false);
        }
    }

    public void showPicker(Context context, View anchorView, int currentIndex,
                           final OnItemSelectListener listener) {

        final QuickActionPopup popup = new QuickActionPopup(context);
        int spanCount = 4;
        int deviceClass = DeviceInfo.getDeviceClass(context);
        // Cells are 70dp on device classes below 2 and 80dp otherwise, so the four-column grid has
        // a minimum width of 280dp or 320dp.
        int cellSize = deviceClass < 2 ? 70 : 80;

        FilterListAdapter adapter = new FilterListAdapter(
            context, this.filterItems, this.selectedIndex, currentIndex, spanCount);

        adapter.setOnSelectListener(new FilterListAdapter.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                popup.dismiss();
                // The popup always closes on a pick, but the listener is called only when a
                // different item was chosen.
                if (currentIndex != position) {
                    listener.onSelect(position);
                }
            }
        });

        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setScrollbarFadingEnabled(false);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        recyclerView.setAdapter(adapter);
        recyclerView.setMinimumWidth(ResourceUtils.dpToPx(context, spanCount * cellSize));

        popup.setContentView(recyclerView);
        popup.showQuick(anchorView);
    }
}
