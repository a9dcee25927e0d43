/*
 * Holds a choice from a fixed table of blend modes as an index into that table, and turns it into
 * paint and canvas settings. A static block builds the table once: android.graphics.BlendMode
 * entries from Android Q onward, and PorterDuff modes with prebuilt Xfermodes on older releases,
 * so one index can name different modes on different releases. Most static helpers accept a null
 * instance and treat it as the first, normal entry, and copyOf returns null for normal. The choice
 * is saved and restored by entry name, and showPicker lets the user change it in a list dialog
 * that then updates a label and notifies a listener.
 */
package shape;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import app.dialog.AppLinks2;
import lib.widget.ActionRow;
import lib.widget.OptionDialogBuilder;
import androidx.core.util.Pair;
import log.Log2;
import util.ResourceUtils;

import java.util.ArrayList;

/**
 * Blend-modes list; click picker to show list dialog
 */
public final class BlendModes {

    /**
     * Chosen once at class load: API 29 (Q) and later use Paint.setBlendMode, earlier releases use
     * Xfermode, and every method below branches on it.
     */
    private static final boolean useBlendMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * An instance stores only an index into this list, so the order of the additions below decides
     * which mode each index means. Index 0 is normal in both branches; it is the default and the
     * fallback for unknown names.
     */
    private static final ArrayList MODES = new ArrayList();

    static {
        if (useBlendMode) {
            // Normal carries a null BlendMode, which applyTo passes to setBlendMode to clear any
            // mode and which fillCanvas turns into SRC_OVER.
            MODES.add(new BlendModeEntry("normal", 335, null));
            MODES.add(new BlendModeEntry("sourceatop", 336, BlendMode.SRC_ATOP));
            MODES.add(new BlendModeEntry("darken", 337, BlendMode.DARKEN));
            MODES.add(new BlendModeEntry("multiply", 338, BlendMode.MULTIPLY));
            // Each index is taken right after its add, so it follows the table order: multiply is
            // 3 and modulate is 4.
            multiplyIndex = MODES.size() - 1;
            MODES.add(new BlendModeEntry("modulate", 339, BlendMode.MODULATE));
            modulateIndex = MODES.size() - 1;
            MODES.add(new BlendModeEntry("colorburn", 341, BlendMode.COLOR_BURN));
            MODES.add(new BlendModeEntry("lighten", 342, BlendMode.LIGHTEN));
            MODES.add(new BlendModeEntry("screen", 343, BlendMode.SCREEN));
            MODES.add(new BlendModeEntry("colordodge", 344, BlendMode.COLOR_DODGE));
            MODES.add(new BlendModeEntry("plus", 345, BlendMode.PLUS));
            MODES.add(new BlendModeEntry("overlay", 346, BlendMode.OVERLAY));
            MODES.add(new BlendModeEntry("softlight", 347, BlendMode.SOFT_LIGHT));
            MODES.add(new BlendModeEntry("hardlight", 348, BlendMode.HARD_LIGHT));
            MODES.add(new BlendModeEntry("difference", 349, BlendMode.DIFFERENCE));
            MODES.add(new BlendModeEntry("exclusion", 350, BlendMode.EXCLUSION));
            MODES.add(new BlendModeEntry("hue", 351, BlendMode.HUE));
            MODES.add(new BlendModeEntry("saturation", 352, BlendMode.SATURATION));
            MODES.add(new BlendModeEntry("color", 353, BlendMode.COLOR));
            MODES.add(new BlendModeEntry("luminosity", 354, BlendMode.LUMINOSITY));
        } else {

            // Older releases get a shorter list; normal keeps SRC_OVER for fillCanvas but has a
            // null Xfermode, so painting uses the default.
            MODES.add(new BlendModeEntry("normal", 335, PorterDuff.Mode.SRC_OVER, null));
            MODES.add(new BlendModeEntry("sourceatop", 336, PorterDuff.Mode.SRC_ATOP, new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)));

            MODES.add(new BlendModeEntry("screen", 343, PorterDuff.Mode.SCREEN, new PorterDuffXfermode(PorterDuff.Mode.SCREEN)));
            MODES.add(new BlendModeEntry("multiply", 338, PorterDuff.Mode.MULTIPLY, new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)));

            // There is no modulate entry here, so both indexes point at multiply (3), and
            // isModulate is true for multiply on these releases.
            multiplyIndex = MODES.size() - 1;
            modulateIndex = MODES.size() - 1;

            MODES.add(new BlendModeEntry("darken", 337, PorterDuff.Mode.DARKEN, new PorterDuffXfermode(PorterDuff.Mode.DARKEN)));
            MODES.add(new BlendModeEntry("lighten", 342, PorterDuff.Mode.LIGHTEN, new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)));
            MODES.add(new BlendModeEntry("overlay", 346, PorterDuff.Mode.OVERLAY, new PorterDuffXfermode(PorterDuff.Mode.OVERLAY)));
            // Stored under the name plus although it uses ADD, so a saved "v2:plus" selects it on
            // either release.
            MODES.add(new BlendModeEntry("plus", 345, PorterDuff.Mode.ADD, new PorterDuffXfermode(PorterDuff.Mode.ADD)));
        }
    }

    /**
     * Assigned only in the static block above; Java allows this before the declaration, and with
     * no initializer nothing overwrites the values.
     */
    private static int modulateIndex;
    private static int multiplyIndex;

    /**
     * Index into MODES, 0 meaning normal. It is not range-checked, so callers of setMode must pass
     * a valid index.
     */
    private int mode = 0;

    static void setMode(BlendModes instance, int mode) {
        instance.mode = mode;
    }

    /**
     * Sets or clears the paint's mode for the current release. A null instance clears it, which
     * gives the same result as normal, since normal's BlendMode and Xfermode are both null.
     */
    public static void applyTo(BlendModes instance, Paint paint) {
        if (instance != null) {
            BlendModeEntry entry = (BlendModeEntry) MODES.get(instance.mode);

            if (useBlendMode) {
                paint.setBlendMode((BlendMode) BlendModeEntry.getBlendMode(entry));
            } else {
                paint.setXfermode(BlendModeEntry.getXfermode(entry));
            }
        } else {
            if (useBlendMode) {
                paint.setBlendMode(null);
            } else {
                paint.setXfermode(null);
            }
        }
    }

    /**
     * Works like applyTo, except that on Q and later modulate is swapped: to multiply when jpg is
     * true, otherwise to normal (index 0). On older releases the stored index is used as it is.
     */
    public static void applyWithFallback(BlendModes instance, Paint paint, boolean jpg) {
        if (instance != null) {
            if (useBlendMode) {
                int mode = instance.mode;
                if (mode == modulateIndex) {
                    if (jpg) {
                        mode = multiplyIndex;
                    } else {
                        mode = 0;
                    }
                }
                BlendModeEntry entry = (BlendModeEntry) MODES.get(mode);
                paint.setBlendMode((BlendMode) BlendModeEntry.getBlendMode(entry));
            } else {
                BlendModeEntry entry = (BlendModeEntry) MODES.get(instance.mode);
                paint.setXfermode(BlendModeEntry.getXfermode(entry));
            }
        } else {
            if (useBlendMode) {
                paint.setBlendMode(null);
            } else {
                paint.setXfermode(null);
            }
        }
    }

    /**
     * Returns a separate instance only when there is a non-normal mode to keep; null or normal
     * gives null, which the static helpers treat as normal.
     */
    public static BlendModes copyOf(BlendModes src) {
        if (src != null && src.mode != 0) {
            BlendModes d = new BlendModes();
            d.copyFrom(src);
            return d;
        }
        return null;
    }

    public static void fillCanvas(BlendModes instance, Canvas canvas, int color) {
        BlendModeEntry entry = (BlendModeEntry) MODES.get(instance != null ? instance.mode : 0);

        if (useBlendMode) {
            // Normal's null BlendMode is replaced by SRC_OVER, so a plain fill is drawn.
            canvas.drawColor(color, BlendModeEntry.getBlendMode(entry) != null ? (BlendMode) BlendModeEntry.getBlendMode(entry) : BlendMode.SRC_OVER);
        } else {
            // Uses the stored PorterDuff.Mode rather than the Xfermode, so normal draws with
            // SRC_OVER here.
            canvas.drawColor(color, BlendModeEntry.getPorterDuffMode(entry));
        }
    }

    /**
     * Pairs each entry's stored name with its localized label in table order, so a list position
     * equals a mode index.
     */
    public static ArrayList buildLabels(Context context) {
        final ArrayList labels = new ArrayList();
        for (Object m : MODES) {
            BlendModeEntry entry = (BlendModeEntry) m;
            labels.add(Pair.create(BlendModeEntry.getName(entry), entry.getLabel(context)));
        }
        return labels;
    }

    /**
     * True only for the modulate index; on older releases that index is also multiply's.
     */
    public static boolean isModulate(BlendModes instance) {
        return instance != null && instance.mode == modulateIndex;
    }

    public void copyFrom(BlendModes src) {
        mode = src.mode;
    }

    public String getLabel(Context context) {
        return ((BlendModeEntry) MODES.get(mode)).getLabel(context);
    }

    public String getName() {
        return BlendModeEntry.getName((BlendModeEntry) MODES.get(mode));
    }

    /**
     * Only strings with the v2: prefix are read; anything else goes through an empty name, which
     * matches no entry and gives normal. For example, "v2:add" becomes plus: index 9 on Q and
     * later, 7 before.
     */
    public void setFromString(String s) {
        if (s.startsWith("v2:")) {
            setByName(s.substring(3));
        } else {
            setByName("");
        }
    }

    /**
     * Saves the name, not the index, because the indexes differ between the two tables; screen,
     * for example, is 7 on Q and later but 2 before.
     */
    public String toStorageString() {
        return "v2:" + BlendModeEntry.getName((BlendModeEntry) MODES.get(mode));
    }

    /**
     * Linear search by name after the aliases are mapped; a name missing from this release's
     * table, such as hue before Q, sets normal.
     */
    public void setByName(String name) {
        // Aliases:
        //   multiply2 -> multiply
        //   add -> plus
        //
        if ("multiply2".equals(name)) {
            name = "multiply";
        } else if ("add".equals(name)) {
            name = "plus";
        }

        for (int i = 0; i < MODES.size(); i++) {
            if (BlendModeEntry.getName((BlendModeEntry) MODES.get(i)).equals(name)) {
                mode = i;
                return;
            }
        }

        mode = 0;
    }

    /**
     * Lists every entry with the current mode preselected. List positions match MODES indexes, so
     * the chosen position is stored directly as the new mode.
     */
    public void showPicker(Context context, TextView picker, ShapeListener listener, SelectableItem item) {
        final OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setButtonText(1, ResourceUtils.getString(context, 51));

        final ArrayList listItems = new ArrayList();

        for (int i = 0, size = MODES.size(); i < size; i++) {
            String text = ((BlendModeEntry) MODES.get(i)).getLabel(context);

            // The modulate row gets extra secondary text, and only on Q and later, where modulate
            // has its own entry.
            if (useBlendMode && i == modulateIndex) {
                OptionDialogBuilder.ListItem listItem = new OptionDialogBuilder.ListItem(text, ResourceUtils.getString(context, 340));
                listItems.add(listItem);
            } else {
                listItems.add(new OptionDialogBuilder.ListItem(text));
            }
        }

        builder.setItems(listItems, mode);
        builder.setItemFlag(4L, true);
        builder.setItemFlag(2L, true);
        builder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder d, int which) {
                d.dismissDialog();
                // The mode is set before the label update and the listener call, so both see the
                // new value.
                setMode(BlendModes.this, which);

                if (picker != null) {
                    updateLabel(picker);
                }
                if (listener != null) {
                    // A failing listener is logged rather than thrown out of the dialog callback,
                    // and the mode stays changed.
                    try {
                        listener.onShapeChanged(item);
                    } catch (Throwable e) {
                        Log2.logError(e);
                    }
                }
            }
        });

        final ActionRow actionRow = new ActionRow(context);
        // A help button under the list opens the FAQ topic on blend modes.
        actionRow.addTextButton(ResourceUtils.getString(context, 334), res.DrawableIds.ic_help, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks2.openFaq(context, "blend-modes");
            }
        });

        builder.setContentViewWithDivider(actionRow, true);
        // This click handler only dismisses the dialog; changing the mode is left to the selection
        // callback above.
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
            }
        });
        builder.show();
    }

    /**
     * Shows the current label, including a sub-label in parentheses where the entry has one.
     */
    public void updateLabel(TextView picker) {
        picker.setText(getLabel(picker.getContext()));
    }

    /**
     * One table row: the stored name, the label resource, and either a BlendMode (Q and later) or
     * a PorterDuff mode with its Xfermode (older releases), with the other side left null.
     */
    private static class BlendModeEntry {

        private final String name;
        private final int labelRes;
        private final int subLabelRes;

        private final PorterDuff.Mode porterDuffMode;
        private final PorterDuffXfermode xfermode;

        /**
         * Typed Object; callers cast it to BlendMode only inside useBlendMode branches.
         */
        private final Object blendMode;

        public BlendModeEntry(String name, int label, BlendMode blendMode) {
            this.name = name;
            this.labelRes = label;
            this.subLabelRes = 0;
            this.porterDuffMode = null;
            this.xfermode = null;
            this.blendMode = blendMode;
        }

        public BlendModeEntry(String name, int label, PorterDuff.Mode porterDuffMode, PorterDuffXfermode xfermode) {
            this.name = name;
            this.labelRes = label;
            // On older releases the multiply entry (label 338) gets sub-label 339, the label
            // number that the Q table uses for modulate.
            this.subLabelRes = labelRes == 338 ? 339 : 0;
            this.porterDuffMode = porterDuffMode;
            this.xfermode = xfermode;
            this.blendMode = null;
        }

        static Object getBlendMode(BlendModeEntry e) {
            return e.blendMode;
        }

        static PorterDuff.Mode getPorterDuffMode(BlendModeEntry e) {
            return e.porterDuffMode;
        }

        static String getName(BlendModeEntry e) {
            return e.name;
        }

        static PorterDuffXfermode getXfermode(BlendModeEntry e) {
            return e.xfermode;
        }

        /**
         * With no sub-label this returns the plain label; otherwise it appends the sub-label in
         * parentheses, as in "label (sub-label)".
         */
        public String getLabel(Context context) {
            if (subLabelRes == 0) {
                return ResourceUtils.getString(context, labelRes);
            } else {
                return ResourceUtils.getString(context, labelRes) + " (" + ResourceUtils.getString(context, subLabelRes) + ")";
            }
        }
    }

}
