/*
 * A static show builds a scrolling popup with two guide checkboxes and four handle checkboxes, and
 * places a HandleSelectorView right after the resize box. Both settings are comma-terminated token
 * lists that are read and written through the listener. Guides use "edge," and "center,"; disabled
 * handles use the handle keys plus the selector's "resize-xx," tokens. Every change rebuilds the
 * whole list from the widgets' current states, passes the disabled handles to the object's
 * parseHandles, and then changed calls onHandleChanged and invalidates the view.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import shape.SelectableItem;
import util.ResourceUtils;

/**
 * The guides and handles of an object being placed (a shape or emoji over a drawing, the shape of
 * a filter): the alignment guides (edges, centres) and which handles it offers (rotate, rotate by
 * 90°, resize and each resize handle, angle snapping). Each change goes to the listener at once
 * and to the object.
 */
public class GuideDialog {

    /**
     * The place of the object. The callers name some members differently; each name leads to the
     * next, so implementing any one of them is enough.
     */
    public interface GuideListener {
        default View getView() {
            return getAnchorView();
        }

        default View getAnchorView() {
            return getParentView();
        }

        /**
         * End of the view chain. When none of the three is overridden, changed skips the redraw.
         */
        default View getParentView() {
            return null;
        }

        float getScale();

        default SelectableItem getOverlayObject() {
            return getSelectedItem();
        }

        default SelectableItem getSelectedItem() {
            return getShapeObject();
        }

        /**
         * End of the object chain. With null, neither parseHandles nor onHandleChanged is called.
         */
        default SelectableItem getShapeObject() {
            return null;
        }

        void setAlignGuide(String value);

        String getAlignGuide();

        void setDisabledHandles(String value);

        String getDisabledHandles();

        /** The object's handles changed. */
        default void onHandleChanged(SelectableItem item, int index) {
            // onItemChanged does nothing by default, so overriding either of the two is enough.
            onItemChanged(item, index);
        }

        default void onItemChanged(SelectableItem item, int index) {
        }
    }

    /**
     * Parallel to HANDLE_LABELS by index. Index 2, "resize", also controls whether the selector is
     * enabled.
     */
    private static final String[] HANDLE_KEYS = {"rotate", "rotate90", "resize", "snapAngle"};
    private static final int[] HANDLE_LABELS = {621, 622, 623, 624};

    private GuideDialog() {
    }

    /**
     * Tokens must match exactly. For example, "rotate,resize-t," contains "rotate" but not
     * "resize". Trailing empty pieces are dropped by split, and a null list holds nothing.
     */
    private static boolean hasToken(String list, String token) {
        if (list == null) {
            return false;
        }
        for (String t : list.split(",")) {
            if (t.equals(token)) {
                return true;
            }
        }
        return false;
    }

    public static void show(Context context, View anchor, final GuideListener listener) {
        QuickActionPopup popup = new QuickActionPopup(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = ResourceUtils.dpToPx(context, 8);
        panel.setPadding(pad, pad, pad, pad);

        final CheckBox edge = ViewUtils.createCenteredWidget(context);
        edge.setText(ResourceUtils.getString(context, 626));
        edge.setChecked(hasToken(listener.getAlignGuide(), "edge"));
        panel.addView(edge);
        final CheckBox center = ViewUtils.createCenteredWidget(context);
        center.setText(ResourceUtils.getString(context, 627));
        center.setChecked(hasToken(listener.getAlignGuide(), "center"));
        panel.addView(center);
        CompoundButton.OnCheckedChangeListener guideChange = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Rebuilt from both boxes each time, each token followed by a comma. Both
                // unchecked gives "".
                String guides = "";
                if (edge.isChecked()) {
                    guides += "edge,";
                }
                if (center.isChecked()) {
                    guides += "center,";
                }
                listener.setAlignGuide(guides);
                changed(listener);
            }
        };
        edge.setOnCheckedChangeListener(guideChange);
        center.setOnCheckedChangeListener(guideChange);

        String disabled = listener.getDisabledHandles();
        final CheckBox[] boxes = new CheckBox[HANDLE_KEYS.length];
        final HandleSelectorView points = new HandleSelectorView(context);
        // The whole list is passed to the selector, which ignores tokens other than its resize-xx
        // forms.
        points.setDisabledHandles(disabled != null ? disabled.split(",") : new String[0]);
        points.setPaddingRelative(ResourceUtils.dpToPx(context, 32), pad, 0, pad);
        for (int i = 0; i < HANDLE_KEYS.length; i++) {
            boxes[i] = ViewUtils.createCenteredWidget(context);
            boxes[i].setText(ResourceUtils.getString(context, HANDLE_LABELS[i]));
            // Checked means the handle is on, so a box is unchecked when its key is in the
            // disabled list.
            boxes[i].setChecked(!hasToken(disabled, HANDLE_KEYS[i]));
            panel.addView(boxes[i]);
            // Inserted right after the resize box and enabled only while that box is checked.
            if (i == 2) {
                panel.addView(points);
                points.setEnabled(boxes[i].isChecked());
            }
        }
        final Runnable handleChange = new Runnable() {
            @Override
            public void run() {
                // Example: with only rotate90 unchecked and the top-left handle off, the list is
                // "rotate90,resize-tl,".
                String off = "";
                for (int i = 0; i < HANDLE_KEYS.length; i++) {
                    if (!boxes[i].isChecked()) {
                        off += HANDLE_KEYS[i] + ",";
                    }
                }
                off += points.getConfig();
                points.setEnabled(boxes[2].isChecked());
                listener.setDisabledHandles(off);
                SelectableItem item = listener.getOverlayObject();
                if (item != null) {
                    // An empty list is passed as null, meaning no disabled handles.
                    item.parseHandles(off.isEmpty() ? null : off);
                }
                changed(listener);
            }
        };
        for (CheckBox box : boxes) {
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    handleChange.run();
                }
            });
        }
        points.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                    // The touch listener runs before the selector's onTouchEvent toggles the
                    // handle. Posting makes getConfig read the toggled state, and returning false
                    // lets the toggle happen.
                    v.post(handleChange);
                }
                return false;
            }
        });

        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);
        popup.setContentView(scroll);
        popup.show(anchor);
    }

    private static void changed(GuideListener listener) {
        SelectableItem item = listener.getOverlayObject();
        if (item != null) {
            listener.onHandleChanged(item, 0);
        }
        View view = listener.getView();
        if (view != null) {
            view.postInvalidate();
        }
    }
}
