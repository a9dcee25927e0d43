/*
 * Models one crop ratio preset and the helpers that keep the user's order of presets. Each
 * instance holds its sides sorted short then long, plus a mutable portrait flag. Its id, the
 * landscape label without spaces, is what joinOrder writes and applyOrder matches when turning the
 * saved comma list back into instances. The two dialogs only collect choices: reset clears the
 * stored order and tells its listener, while reorder hands a new array to its listener, and
 * applying it is the caller's job.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.AppDatabase;
import app.storage.Formats;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * A crop ratio preset, such as 4 : 3. getRatioA is the short side and getRatioB the long one; the
 * preset shows (and applies) either orientation, portrait (A : B) or landscape (B : A), and toggle
 * switches it. The crop tab shows the first six of its ordered presets as buttons and the rest in
 * its ratio popup; the order is kept as the ids joined by commas.
 */
public class AspectRatio {

    public interface OnResetListener {
        void onReset();
    }

    public interface OnOrderListener {
        void onOrderChanged(AspectRatio[] newOrder);
    }

    private final String id;
    private final float ratioA;
    private final float ratioB;
    /**
     * Per instance and starting in landscape; lists that share an instance share its orientation.
     */
    private boolean portrait = false;

    public AspectRatio(float shortSide, float longSide) {
        // Sorting the sides makes argument order irrelevant: (3, 4) and (4, 3) both give A = 3, B
        // = 4.
        this.ratioA = Math.min(shortSide, longSide);
        this.ratioB = Math.max(shortSide, longSide);
        // The id is the landscape label with spaces removed, e.g. "4 : 3" becomes "4:3".
        this.id = Formats.formatFloatRatio(ratioB, ratioA).replace(" ", "");
    }

    /**
     * The six presets of the crop buttons.
     */
    public static List<AspectRatio> getDefaultRatios() {
        // Each call builds new instances in a new mutable list, so no orientation or edits carry
        // over between calls.
        return new ArrayList<>(Arrays.asList(
                new AspectRatio(1, 1),
                new AspectRatio(3, 4),
                new AspectRatio(2, 3),
                new AspectRatio(9, 16),
                new AspectRatio(4, 5),
                new AspectRatio(5, 7)));
    }

    /**
     * The further presets of the ratio popup.
     */
    public static List<AspectRatio> getExtraRatios() {
        return new ArrayList<>(Arrays.asList(
                new AspectRatio(1, 2),
                new AspectRatio(10, 16),
                new AspectRatio(3, 5),
                new AspectRatio(9, 21),
                new AspectRatio(1, 3),
                new AspectRatio(8.5f, 11),
                new AspectRatio(1, 1.414f),
                new AspectRatio(1, 1.618f)));
    }

    public String getId() {
        return id;
    }

    public float getRatioA() {
        return ratioA;
    }

    public float getRatioB() {
        return ratioB;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void toggle() {
        portrait = !portrait;
    }

    /**
     * Back to landscape, as when the crop tool starts.
     */
    public void refresh() {
        portrait = false;
    }

    /**
     * "3 : 4" in portrait, "4 : 3" in landscape.
     */
    public String getLabel(Context context, boolean portrait) {
        // The orientation comes from the argument, not from the instance's own flag.
        return portrait ? Formats.formatFloatRatio(ratioA, ratioB) : Formats.formatFloatRatio(ratioB, ratioA);
    }

    public static String joinOrder(AspectRatio[] ratios) {
        StringBuilder sb = new StringBuilder();
        for (AspectRatio r : ratios) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Ids are joined by bare commas; an empty array gives an empty string.
            sb.append(r.id);
        }
        return sb.toString();
    }

    /**
     * Fills out with the ratios of all in the saved order; ratios the order does not name follow
     * in their own order. An empty order keeps the given one. defaultCount is the number of
     * built-in presets at the start of all, the ones an empty order shows first.
     */
    public static void applyOrder(String order, AspectRatio[] all, AspectRatio[] out, int defaultCount) {
        ArrayList<AspectRatio> result = new ArrayList<>();
        // Each saved id takes the first instance with that id not yet placed; ids that match
        // nothing are skipped.
        if (order != null && !order.isEmpty()) {
            for (String id : order.split(",")) {
                for (AspectRatio r : all) {
                    // contains compares by identity, since this class does not override equals, so
                    // two instances with the same id are both kept.
                    if (r.id.equals(id.trim()) && !result.contains(r)) {
                        result.add(r);
                        break;
                    }
                }
            }
        }
        // Every instance missing from the saved order follows in its own position: with all = [A,
        // B, C] and order "C,X", X matches nothing and the result is [C, A, B].
        for (AspectRatio r : all) {
            if (!result.contains(r)) {
                result.add(r);
            }
        }
        // Copies at most out.length entries; if out is longer than the result, its remaining slots
        // keep what they held.
        for (int i = 0; i < out.length && i < result.size(); i++) {
            out[i] = result.get(i);
        }
    }

    /**
     * Asks whether to go back to the built-in order, then forgets the saved one.
     */
    public static void showResetDialog(Context context, final OnResetListener listener) {
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setMessage(ResourceUtils.getString(context, 58));
        dialog.setButtonText(0, ResourceUtils.getString(context, 57));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder d, int which) {
                // Every button closes the dialog; only button 0 clears the stored order.
                d.dismissDialog();
                if (which == 0) {
                    // An empty string is what applyOrder reads as no saved order, so the built-in
                    // order returns on its next use.
                    AppDatabase.getInstance().putString("Crop.CropRatioOrder", "");
                    if (listener != null) {
                        listener.onReset();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Lists the ratios in their current order with buttons to move each up or down; OK hands the
     * new order to the listener.
     */
    public static void showReorderDialog(Context context, AspectRatio[] all, AspectRatio[] current,
                                         final OnOrderListener listener) {
        // Works on a copy of current, topped up with any ratio of all it lacks, so the caller's
        // array is not changed by the moves.
        final ArrayList<AspectRatio> order = new ArrayList<>(Arrays.asList(current));
        for (AspectRatio r : all) {
            if (!order.contains(r)) {
                order.add(r);
            }
        }
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        final Context c = dialog.getWrapperContext();
        final LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        fillReorderList(c, list, order);

        ScrollView scrollView = new ScrollView(c);
        scrollView.addView(list);
        dialog.setCustomView(scrollView);
        dialog.setButtonText(0, ResourceUtils.getString(c, 48));
        dialog.setButtonText(1, ResourceUtils.getString(c, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder d, int which) {
                d.dismissDialog();
                if (which == 0 && listener != null) {
                    // OK passes the list as it stands after the moves; cancel drops them.
                    listener.onOrderChanged(order.toArray(new AspectRatio[0]));
                }
            }
        });
        dialog.show();
    }

    private static void fillReorderList(final Context c, final LinearLayout list,
                                        final ArrayList<AspectRatio> order) {
        // Every move rebuilds all rows, because each row's listeners capture its index and its
        // buttons' enabled state depends on that index.
        list.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            final int index = i;
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = ViewUtils.createTextView(c);
            // Rows always show the landscape label, whatever each ratio's orientation.
            label.setText(order.get(i).getLabel(c, false));
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
            ImageButton up = ViewUtils.createImageButton(c);
            up.setImageDrawable(ResourceUtils.getDrawable(c, DrawableIds.ICON_NUDGE_UP));
            // The first row cannot move up and the last cannot move down, which keeps index - 1
            // and index + 1 inside the list.
            up.setEnabled(i > 0);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AspectRatio r = order.remove(index);
                    order.add(index - 1, r);
                    fillReorderList(c, list, order);
                }
            });
            row.addView(up);
            ImageButton down = ViewUtils.createImageButton(c);
            down.setImageDrawable(ResourceUtils.getDrawable(c, DrawableIds.ICON_NUDGE_DOWN));
            down.setEnabled(i < order.size() - 1);
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AspectRatio r = order.remove(index);
                    order.add(index + 1, r);
                    fillReorderList(c, list, order);
                }
            });
            row.addView(down);
            list.addView(row);
        }
    }
}
