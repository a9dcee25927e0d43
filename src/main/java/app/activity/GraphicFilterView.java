/*
 * The filter and the object must both be set before refresh; otherwise the button row stays empty.
 * refresh lists a "none" button plus one button per BaseFilter from getParamNames, and selects the
 * one whose name matches the object's valid filter state. A click configures a BitmapFilterData
 * through configureNative, serializes it, calls onChanged(true), and then sets that spec on the
 * object in a busy dialog's background run. When the dialog is dismissed, the row is rebuilt and
 * onApply receives the object's bitmap.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import filter.BaseFilter;
import lib.widget.BusyDialogController;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import shape.BitmapFilterData;
import shape.GraphicBitmapObject;
import shape.ImageFilter;
import util.ResourceUtils;

/**
 * The effect panel of a picture object (PanelFactory, panel 9): a row with "none" and one button
 * per filter of the ImageFilter; a click sets that filter on the picture (in the background), and
 * the listener is told before (onChanged) and after (onApply, with the new picture). The close
 * button, when enabled, calls onClose.
 */
public class GraphicFilterView extends LinearLayout {

    public interface Listener {
        void onClose();

        void onApply(Bitmap result);

        void onChanged(boolean backup);
    }

    private final LinearLayout buttonRow;
    /**
     * Shown or hidden through setCloseButtonEnabled. A click reaches the listener only when one is
     * set.
     */
    private final ImageButton closeButton;
    private Listener listener;
    private ImageFilter imageFilter;
    private GraphicBitmapObject filterObject;

    public GraphicFilterView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(HORIZONTAL);
        scroll.addView(buttonRow);
        // Zero width with weight 1 gives the scrolling row all the room left over after the close
        // button.
        addView(scroll, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        closeButton = ViewUtils.createImageButton(context);
        closeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_CLOSE, ResourceUtils.getIconTint(context)));
        ViewUtils.setTooltipText(closeButton, ResourceUtils.getString(context, 52));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        addView(closeButton);
    }

    public void setCloseButtonEnabled(boolean enabled) {
        closeButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setOnEventListener(Listener listener) {
        this.listener = listener;
    }

    public void setGraphicBitmapFilter(ImageFilter filter) {
        this.imageFilter = filter;
    }

    public void setFilterObject(GraphicBitmapObject object) {
        this.filterObject = object;
    }

    /**
     * Rebuilds the buttons from the filter list, the picture's current filter selected.
     */
    public void refresh() {
        // Cleared first, so a refresh with no filter or no object leaves an empty row rather than
        // stale buttons.
        buttonRow.removeAllViews();
        final Context context = getContext();
        if (imageFilter == null || filterObject == null) {
            return;
        }
        final ArrayList filters = imageFilter.getParamNames();
        // Stays null when there is no state or it is invalid, which selects the "none" button.
        String current = null;
        BitmapFilterData state = filterObject.getFilterState();
        if (state != null && state.isValid()) {
            current = state.getName();
        }
        buttonRow.addView(createButton(context, ResourceUtils.getString(context, 521), null, current == null));
        for (int i = 0; i < filters.size(); i++) {
            BaseFilter f = (BaseFilter) filters.get(i);
            // Filters are matched by name, not label. A filter whose name is null is never
            // selected.
            buttonRow.addView(createButton(context, f.getLabel(), f, f.getName() != null && f.getName().equals(current)));
        }
    }

    /**
     * filter is null for the "none" button and is passed to configureNative as such.
     */
    private View createButton(Context context, String label, final BaseFilter filter, boolean selected) {
        Button button = ViewUtils.createAppCompatWidget(context);
        button.setSingleLine(true);
        button.setText(label);
        button.setSelected(selected);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply(filter);
            }
        });
        return button;
    }

    private void apply(BaseFilter filter) {
        // Captured so that both callbacks work on the object of this click, even if
        // setFilterObject is called meanwhile.
        final GraphicBitmapObject object = filterObject;
        if (object == null || imageFilter == null) {
            return;
        }
        BitmapFilterData data = new BitmapFilterData();
        imageFilter.configureNative(filter, data);
        // Serialized on the calling thread, so only the string is handed to the background run.
        final String spec = data.serialize();
        if (listener != null) {
            // Called before the object changes, with true for the backup flag.
            listener.onChanged(true);
        }
        BusyDialogController busy = new BusyDialogController(getContext());
        busy.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController dialog) {
                // refresh reads the object's new filter state, so the clicked filter's button
                // becomes the selected one.
                refresh();
                if (listener != null) {
                    listener.onApply(object.getBitmap());
                }
            }
        });
        busy.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    object.setImageFilter(spec);
                } catch (Exception e) {
                    // A failure is only logged. The dismiss callback still rebuilds the row and
                    // passes whatever bitmap the object then holds.
                    Log2.logException(e);
                }
            }
        });
    }
}
