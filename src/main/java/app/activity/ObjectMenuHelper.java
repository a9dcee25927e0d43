/*
 * Takes a handle's label request, posts it to the host view, and builds a popup for PolygonCurve
 * or CurveShape items. Choosing a curve kind applies it directly, while the points entry opens a
 * seek-bar dialog. Both paths end in changed, which finishes the edit on the item, tells the
 * listener and redraws the host. The context, host and listener are fixed at construction and
 * shared by every menu.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import com.iudesk.android.photo.editos.R;

import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import shape.CurveShape;
import shape.PolygonCurve;
import shape.SelectableItem;
import shape.ShapeListener;
import util.ResourceUtils;

/**
 * Answers the labels objects ask for from their handles. "ObjectMenu" (the menu handle of the
 * curve shapes) opens the shape's menu at the touch: the kind of curve and the number of points.
 * After a change the listener, if any, is told.
 */
public class ObjectMenuHelper implements SelectableItem.LabelListener {
    /** The curve kinds of PolygonCurve (its curveType values) in menu order. */
    private static final int[] CURVE_TYPES = {0, 2, 3, 4};
    private static final int[] CURVE_LABELS = {R.string.shape_curve_none, R.string.shape_curve_all,
            R.string.shape_curve_in, R.string.shape_curve_out};
    /**
     * Kept outside 0..3, the indexes used as curve item ids, so the click handler can tell the
     * entries apart.
     */
    private static final int ITEM_POINTS = 100;

    private final Context context;
    private final View host;
    private final ShapeListener listener;

    public ObjectMenuHelper(Context context, View host, ShapeListener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    @Override
    public void drawLabel(final SelectableItem item, final float x, final float y, String text) {
        // Any other label, or a missing host to post to, does nothing.
        if (!"ObjectMenu".equals(text) || host == null) {
            return;
        }
        // the item calls from its touch handling; the menu opens after it
        host.post(new Runnable() {
            @Override
            public void run() {
                showMenu(item, x, y);
            }
        });
    }

    private void showMenu(final SelectableItem item, float x, float y) {
        ArrayList<QuickActionPopup.ActionItem> items = new ArrayList<>();
        // A PolygonCurve gets one item per curve kind, with ids 0..3 as indexes into CURVE_TYPES
        // and its current kind marked. A CurveShape gets only the points item, and any other item
        // shows no menu.
        if (item instanceof PolygonCurve) {
            int current = ((PolygonCurve) item).getCurveType();
            for (int i = 0; i < CURVE_TYPES.length; i++) {
                QuickActionPopup.ActionItem a = new QuickActionPopup.ActionItem(i, context.getString(CURVE_LABELS[i]));
                a.setSelected(CURVE_TYPES[i] == current);
                items.add(a);
            }
        } else if (!(item instanceof CurveShape)) {
            return;
        }
        // The points entry appends the current count in parentheses.
        items.add(new QuickActionPopup.ActionItem(ITEM_POINTS, ResourceUtils.getString(context, 494) + " (" + getPoints(item) + ")"));
        QuickActionPopup popup = new QuickActionPopup(context);
        popup.showList(items.toArray(new QuickActionPopup.ActionItem[0]), new QuickActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(QuickActionPopup widget, int itemId) {
                if (itemId == ITEM_POINTS) {
                    showPointsDialog(item);
                } else if (item instanceof PolygonCurve && itemId >= 0 && itemId < CURVE_TYPES.length) {
                    ((PolygonCurve) item).setCurveType(CURVE_TYPES[itemId]);
                    changed(item);
                }
            }
        });
        // x and y are truncated to whole pixels relative to host.
        popup.showAt(host, (int) x, (int) y);
    }

    private static int getPoints(SelectableItem item) {
        // Casts anything that is not a PolygonCurve to CurveShape, so it must only receive items
        // that showMenu let through.
        return item instanceof PolygonCurve ? ((PolygonCurve) item).getPointCount() : ((CurveShape) item).getNumberOfPoints();
    }

    private void showPointsDialog(final SelectableItem item) {
        // PolygonCurve takes 4..64 in steps of 4, CurveShape 3..31
        final boolean polygon = item instanceof PolygonCurve;
        final int min = polygon ? 4 : 3;
        final int step = polygon ? 4 : 1;
        final int max = polygon ? 64 : 31;
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = ResourceUtils.dpToPx(context, 16);
        panel.setPadding(pad, pad, pad, pad);
        final TextView value = new TextView(context);
        value.setText(String.valueOf(getPoints(item)));
        panel.addView(value);
        final SeekBar bar = new SeekBar(context);
        // The bar counts steps from min. A polygon has (64-4)/4 = 15 steps, so 12 points sit at
        // step 2 and step 5 means 24; a CurveShape has 28 steps of one point.
        bar.setMax((max - min) / step);
        // Integer division puts a count that falls between steps on the step below it.
        bar.setProgress((getPoints(item) - min) / step);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the text follows the bar; the item changes when the dialog is confirmed.
                value.setText(String.valueOf(min + progress * step));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        panel.addView(bar);
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(ResourceUtils.getString(context, 494));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 48));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onButtonClick(OptionDialogBuilder builder, int which) {
                builder.dismissDialog();
                // Button 0 applies the bar's value; button 1 only closes the dialog.
                if (which == 0) {
                    int points = min + bar.getProgress() * step;
                    if (polygon) {
                        ((PolygonCurve) item).setPointCount(points);
                    } else {
                        ((CurveShape) item).setNumberOfPoints(points);
                    }
                    changed(item);
                }
            }
        });
        dialog.setCustomView(panel);
        dialog.show();
    }

    private void changed(SelectableItem item) {
        // Ends the edit as a drag would, before the listener hears of the change.
        item.onDragEnd();
        if (listener != null) {
            listener.onShapeChanged(item);
        }
        if (host != null) {
            // postInvalidate, so the redraw is queued on the host's UI thread.
            host.postInvalidate();
        }
    }
}
