/*
 * Tracks which image formats the user has switched off, as a bit mask keyed by small integer ids,
 * and lets that mask be stored as text, edited in a dialog and applied to MIME types. The
 * constructor registers JPEG, PNG, GIF and WebP, adds DNG and HEIF from Android Q and AVIF from
 * Upside Down Cake, and finally adds the catch-all id 7. Each registration fills three lookups in
 * step: id to key and name, key to id, and MIME type to id. parseSelection and serialize convert
 * between the mask and a comma list of key=0 or key=1 pairs, showDialog edits the mask through
 * check boxes, and createIcon tints its grid icon by whether anything is disabled.
 */
package app.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashMap;

import androidx.core.util.Pair;
import app.ui.drawable.PathIconDrawable;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.ColumnLayout;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import util.ResourceUtils;

public class CodecFilter {

    /**
     * Maps id to (key, display name). SparseArray keeps ids sorted, so serialize and showDialog
     * walk the formats in ascending id order.
     */
    private final SparseArray<Pair> codecs = new SparseArray<>();
    /**
     * Maps the key written by serialize back to its id; parseSelection reads it.
     */
    private final HashMap<String, Integer> idByName = new HashMap<>();
    /**
     * Maps a MIME type to its id. The catch-all has no MIME type and so no entry here; idFor falls
     * back to 7 instead.
     */
    private final HashMap<String, Integer> idByKey = new HashMap<>();
    private final ColorStateList enabledTint;
    private final ColorStateList disabledTint;

    /**
     * Bit (1 << id) set means that format is disabled. Ids stay within 0..7, so an int holds them
     * all, and zero means everything is enabled.
     */
    private int disabledMask = 0;

    public CodecFilter(Context context) {
        addCodec(0, LBitmapCodec.ImageFormat.JPEG);
        addCodec(1, LBitmapCodec.ImageFormat.PNG);
        addCodec(2, LBitmapCodec.ImageFormat.GIF);
        addCodec(3, LBitmapCodec.ImageFormat.WEBP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            addCodec(4, LBitmapCodec.ImageFormat.DNG);
            addCodec(5, LBitmapCodec.ImageFormat.HEIF);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            addCodec(6, LBitmapCodec.ImageFormat.AVIF);
        }
        // The catch-all must be registered because idFor and parseSelection both use id 7 as their
        // default.
        addCodec(7, null);
        enabledTint = ResourceUtils.getAccentTint(context);
        disabledTint = ResourceUtils.getMutedTint(context);
    }

    private void addCodec(int id, LBitmapCodec.ImageFormat format) {
        String key;
        String name;
        if (format == null) {
            key = "_ETC";
            name = "ETC";
        } else {
            key = LBitmapCodec.constantName(format);
            name = LBitmapCodec.displayName(format);
            idByKey.put(LBitmapCodec.mimeType(format), id);
            // HEIC shares the HEIF id, so both MIME types follow one check box.
            if (format == LBitmapCodec.ImageFormat.HEIF) {
                idByKey.put(LBitmapCodec.mimeType(LBitmapCodec.ImageFormat.HEIC), id);
            }
        }
        codecs.put(id, Pair.create(key, name));
        idByName.put(key, id);
    }

    public Drawable createIcon(Context context) {
        final int size = ResourceUtils.dpToPx(context, 20);
        final float dot = ResourceUtils.dpToPx(context, 1);
        final Path path = new Path();
        // Three squares of 4w plus two gaps of 2w span 16w, which is exactly the area inside a
        // one-dot margin. For size 20 and dot 1, w is 1.125 and each square is 4.5 pixels.
        final float w = (size - dot - dot) / 16f, w4 = 4 * w, w2 = 2 * w;
        // 3x3 격자 아이콘
        for (int q = 0; q < 3; q++)
            for (int p = 0; p < 3; p++) {
                float x = dot + p * (w4 + w2), y = dot + q * (w4 + w2);
                path.addRect(x, y, x + w4, y + w4, Path.Direction.CW);
            }
        final PathIconDrawable pathIcon = new PathIconDrawable(size, size);
        pathIcon.addFill(path);
        // The accent tint is used only when no bit is set, so the icon changes as soon as any
        // format is filtered out.
        return ResourceUtils.applyTint(pathIcon, (disabledMask == 0 ? enabledTint : disabledTint));
    }

    public int idFor(String ext) {
        final Integer idInt = idByKey.get(ext);
        // Any type without an entry, null included, counts as the catch-all id 7.
        return (idInt != null ? idInt : 7);
    }

    public int getDisabledMask() {
        return disabledMask;
    }

    /**
     * Unknown keys and parts without '=' are skipped. A later pair for the same key replaces an
     * earlier one.
     */
    public void parseSelection(String code) {
        // Resetting first means a null or empty string leaves every format enabled.
        disabledMask = 0;
        if (code == null || code.isEmpty())
            return;
        // 형식: "이름=값,..." ; 값이 "0"이면 비활성
        final SparseArray<String> array = new SparseArray<>();
        for (String part : code.split(",")) {
            final String[] item = part.split("=");
            if (item.length < 2)
                continue;
            Integer id = idByName.get(item[0].trim());
            if (id != null) array.put(id, item[1].trim());
        }
        // The catch-all value is also the default for formats the string leaves out. So "_ETC=0"
        // alone sets the bit of every registered id, while one key set to "0" with no catch-all
        // pair disables just that format.
        String other = array.get(7);
        if (other == null) {
            other = "1";
            array.put(7, other);
        }
        for (int j = 0, n = codecs.size(); j < n; j++) {
            int id = codecs.keyAt(j);
            String v = array.get(id);
            if (v == null) v = other;
            // Only the exact value "0" disables; any other value enables.
            if ("0".equals(v)) disabledMask |= (1 << id);
        }
    }

    /**
     * Writes each registered id as key=0 or key=1 in ascending id order, which parseSelection
     * reads back to the same mask. For example, a mask of 1 writes 0 for id 0 and 1 for the rest.
     */
    public String serialize() {
        final StringBuilder sb = new StringBuilder();
        for (int j = 0, n = codecs.size(); j < n; j++) {
            final int id = codecs.keyAt(j);
            final Pair codec = codecs.valueAt(j);
            if (sb.length() > 0) sb.append(',');
            sb.append((String) codec.first).append('=');
            sb.append((1 << id & disabledMask) != 0 ? '0' : '1');
        }
        return sb.toString();
    }

    public void showDialog(Context baseContext, Runnable onChanged) {
        final OptionDialogBuilder dialog = new OptionDialogBuilder(baseContext);
        final int m6 = ResourceUtils.dpToPx(baseContext, 6);
        final ColumnLayout layout = new ColumnLayout(baseContext);
        layout.setColumnCount(3);
        layout.setSpacing(m6, m6);
        final int numCodecs = codecs.size();
        final CheckBox[] checkBoxes = new CheckBox[numCodecs];
        // The confirm button (index 0) is enabled only while at least one box is checked, so the
        // dialog cannot save a mask that disables all formats.
        final Runnable updateButtons = new Runnable() {
            @Override
            public void run() {
                boolean checked = false;
                for (int j = 0; j < numCodecs; j++) {
                    if (checkBoxes[j].isChecked()) {
                        checked = true;
                        break;
                    }
                }
                dialog.setButtonEnabled(0, checked);
            }
        };
        final CompoundButton.OnCheckedChangeListener onChange = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                updateButtons.run();
            }
        };
        for (int j = 0; j < numCodecs; j++) {
            final int id = codecs.keyAt(j);
            final Pair codec = codecs.valueAt(j);
            final CheckBox checkBox = ViewUtils.createCenteredWidget(baseContext);
            checkBox.setText((CharSequence) codec.second);
            // A box is checked when its id's bit is clear, meaning the format is enabled.
            checkBox.setChecked((1 << id & disabledMask) == 0);
            checkBox.setOnCheckedChangeListener(onChange);
            layout.addView(checkBox);
            checkBoxes[j] = checkBox;
        }
        // Sets the initial button state, since the listener fires only on later changes.
        updateButtons.run();
        dialog.setButtonText(1, ResourceUtils.getString(baseContext, 51));
        dialog.setButtonText(0, ResourceUtils.getString(baseContext, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
                // Only the confirm button applies the change; the other button just closes the
                // dialog.
                if (which == 0) {
                    int mask = 0;
                    // checkBoxes[j] was built from codecs.keyAt(j), so the same index gives its
                    // id.
                    for (int j = 0; j < numCodecs; j++)
                        if (!checkBoxes[j].isChecked())
                            mask |= (1 << codecs.keyAt(j));
                    // onChanged runs only when the mask actually differs, so confirming without
                    // edits triggers nothing.
                    if (mask != disabledMask) {
                        disabledMask = mask;
                        onChanged.run();
                    }
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

}
