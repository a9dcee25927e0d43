/*
 * Keeps a fifteen-bit flag set that selects metadata sections: EXIF, XMP with nine XMP
 * sub-namespaces, GPano, IPTC and two keep options. It also holds an ICC profile id and JPEG
 * density settings, and converts all of these to and from an ampersand-separated key=value string.
 * The create*View methods build checkbox panels whose listeners write straight into flags, and the
 * XMP panel opens a dialog whose FlagAdapter rewrites only the sub-namespace bits. Density lives
 * in two ImageEdit slots: slot 0 is the one written out, and slot 1 holds a custom value that
 * becomes active once it is valid. saveFlags and restoreFlags take and roll back a snapshot of
 * flags, and registered callbacks run when runCallbacks is called.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import lib.widget.ActionRow;
import lib.widget.CheckableListAdapter;
import lib.widget.DividerView;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import app.color.metadata.IccProfile;
import app.color.metadata.ImageEdit;
import res.DrawableIds;
import util.ResourceUtils;

public class MetadataOptions {

    /**
     * Each option is one bit, so a flags value is a plain OR of these constants, using bits 0
     * through 14.
     */
    public static final long EXIF = 1L << 0;
    public static final long EXIF_KEEP = 1L << 1;
    public static final long XMP = 1L << 2;
    public static final long XMP_DC = 1L << 3;
    public static final long XMP_XMPBASIC = 1L << 4;
    public static final long XMP_XMPRIGHTS = 1L << 5;
    public static final long XMP_XMPMEDIA = 1L << 6;
    public static final long XMP_EXIF = 1L << 7;
    public static final long XMP_PHOTOSHOP = 1L << 8;
    public static final long XMP_CAMERARAW = 1L << 9;
    public static final long XMP_IPTC = 1L << 10;
    public static final long XMP_ETC = 1L << 11;
    // Bits of the XMP sub-namespaces, Xmp.Dc through Xmp.EtcAll
    public static final long XMP_MASK = 0xFF8;
    public static final long GOOGLE_PANO = 1L << 12;
    public static final long IPTC = 1L << 13;
    public static final long IPTC_KEEP = 1L << 14;

    public int mode = 1;
    /**
     * 32767 is 2^15 - 1, so every one of the fifteen option bits starts set; parseSettings resets
     * flags to this same value before reading.
     */
    public long flags = 32767L;
    /**
     * ICC profile id, written and read through IccProfile.nameOf and IccProfile.typeFromName.
     */
    public int iccProfile = 0;
    public boolean enabled = true;

    /**
     * Index 0 is the density written by buildSettingsString and used when the source is ignored;
     * index 1 receives setCustomDensity.
     */
    private final ImageEdit[] densityConfigs = new ImageEdit[] { new ImageEdit(), new ImageEdit() };
    /**
     * Slot used by getActiveDensity and applyDensity while densityIgnoreSource is false; it starts
     * at 0 and moves to 1 once setCustomDensity supplies a valid config.
     */
    private int activeIndex = 0;
    public boolean densityIgnoreSource;
    public boolean preserveDensity;
    /**
     * Snapshot taken by saveFlags; it holds 0 until saveFlags is first called, so calling
     * restoreFlags before that clears every option.
     */
    private long savedFlags;

    /**
     * Created on the first addCallback; while it is null, runCallbacks returns at once.
     */
    private ArrayList callbacks;

    /**
     * Listener invoked by runCallbacks.
     */
    public static abstract interface Callback {
        public abstract void onChanged();
    }

    /**
     * Puts slot 0 into the default state that parseSettings also restores when a parsed density is
     * 0; densityIgnoreSource starts off and preserveDensity starts on.
     */
    public MetadataOptions() {
        densityConfigs[0].set(0, 1);
        densityIgnoreSource = false;
        preserveDensity = true;
    }

    public static void setViewText(View view, CharSequence charsequence) {
        ((TextView)view).setText(charsequence);
    }

    /**
     * Duplicates are not filtered, so adding the same callback twice makes it run twice.
     */
    public void addCallback(Callback callback1) {
        if(callbacks == null)
            callbacks = new ArrayList();
        callbacks.add(callback1);
    }

    public void runCallbacks() {
        if(callbacks == null)
            return;
        // Callbacks run in registration order, each inside its own try block, so one that throws
        // is logged and the rest still run.
        for(Iterator iterator = callbacks.iterator(); iterator.hasNext();) {
            Callback callback1 = (Callback)iterator.next();
            try {
                callback1.onChanged();
            } catch(Exception exception) {
                Log2.logError(exception);
            }
        }
    }

    /**
     * Builds the EXIF panel: a section checkbox, a keep checkbox, a divider, and an indented text
     * view stored in views[i] for the caller to fill. Both checkboxes write flags directly through
     * their listeners.
     */
    public View createExifView(final Context context, final View views[], int i) {
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(1);
        final int padding = ResourceUtils.dpToPx(context, 8);
        int indent = ResourceUtils.dpToPx(context, 32);
        // 1 above is LinearLayout.VERTICAL, and -2 here is WRAP_CONTENT for both width and height.
        android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-2, -2);
        AppCompatCheckBox sectionBox = ViewUtils.createCenteredWidget(context);
        sectionBox.setText(ResourceUtils.getString(context, 382));
        linearlayout.addView(sectionBox, layoutparams);
        CheckBox checkbox = ViewUtils.createCenteredWidget(context);
        checkbox.setText(ResourceUtils.getString(context, 467));
        linearlayout.addView(checkbox, layoutparams);
        linearlayout.addView(new DividerView(context));
        TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setLineSpacing(ResourceUtils.dpToPx(context, 6), 1.0F);
        textView.setPaddingRelative(indent, padding, 0, 0);
        // 4 is View.TEXT_DIRECTION_RTL, which forces right-to-left text when the layout is
        // right-to-left.
        if(ResourceUtils.isRtl(context))
            textView.setTextDirection(4);
        linearlayout.addView(textView);
        views[i] = textView;
        boolean sectionEnabled = (flags & EXIF) != 0L;
        boolean keepChecked = (flags & EXIF_KEEP) != 0L;
        // The checked states are set before the listeners are attached, so loading them from flags
        // does not fire the listeners; the matching enabled states are applied by hand below.
        sectionBox.setChecked(sectionEnabled);
        sectionBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                checkbox.setEnabled(isChecked);
                textView.setEnabled(isChecked);
                if(isChecked) {
                    flags |= MetadataOptions.EXIF;
                    return;
                } else {
                    // The mask is ~EXIF, so only bit 0 is cleared and every other option keeps its
                    // value.
                    flags &= 0xfffffffffffffffeL;
                    return;
                }
            }

        });
        // Mirrors what the section listener would do, so a disabled EXIF section greys out the
        // keep option and the text.
        checkbox.setEnabled(sectionEnabled);
        textView.setEnabled(sectionEnabled);
        checkbox.setChecked(keepChecked);
        checkbox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                if(isChecked) {
                    flags |= MetadataOptions.EXIF_KEEP;
                    return;
                } else {
                    // The mask is ~EXIF_KEEP, clearing only bit 1.
                    flags &= 0xfffffffffffffffdL;
                    return;
                }
            }

        });
        return linearlayout;
    }

    /**
     * Same layout and wiring as createExifView, but bound to IPTC and IPTC_KEEP. When editable is
     * false, all three controls are disabled after setup and flags are left as they were.
     */
    public View createIptcView(final Context context, final View views[], int i, boolean editable) {
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(1);
        final int padding = ResourceUtils.dpToPx(context, 8);
        int indent = ResourceUtils.dpToPx(context, 32);
        android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-2, -2);
        AppCompatCheckBox sectionBox = ViewUtils.createCenteredWidget(context);
        sectionBox.setText(ResourceUtils.getString(context, 382));
        linearlayout.addView(sectionBox, layoutparams);
        CheckBox checkbox = ViewUtils.createCenteredWidget(context);
        checkbox.setText(ResourceUtils.getString(context, 467));
        linearlayout.addView(checkbox, layoutparams);
        linearlayout.addView(new DividerView(context));
        final TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setLineSpacing(ResourceUtils.dpToPx(context, 6), 1.0F);
        textView.setPaddingRelative(indent, padding, 0, 0);
        if(ResourceUtils.isRtl(context))
            textView.setTextDirection(4);
        linearlayout.addView(textView);
        views[i] = textView;
        boolean sectionEnabled = (flags & IPTC) != 0L;
        boolean keepChecked = (flags & IPTC_KEEP) != 0L;
        sectionBox.setChecked(sectionEnabled);
        sectionBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                checkbox.setEnabled(isChecked);
                textView.setEnabled(isChecked);
                if(isChecked) {
                    flags |= MetadataOptions.IPTC;
                    return;
                } else {
                    // The mask is ~IPTC, clearing only bit 13.
                    flags &= 0xffffffffffffdfffL;
                    return;
                }
            }

        });
        checkbox.setEnabled(sectionEnabled);
        textView.setEnabled(sectionEnabled);
        checkbox.setChecked(keepChecked);
        checkbox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                if(isChecked) {
                    flags |= MetadataOptions.IPTC_KEEP;
                    return;
                } else {
                    // The mask is ~IPTC_KEEP, clearing only bit 14.
                    flags &= 0xffffffffffffbfffL;
                    return;
                }
            }

        });
        // Runs after the enabled states taken from flags, so it overrides them; a disabled section
        // box cannot be toggled, so it cannot re-enable the other two controls.
        if(!editable) {
            sectionBox.setEnabled(false);
            checkbox.setEnabled(false);
            textView.setEnabled(false);
        }
        return linearlayout;
    }

    /**
     * Builds the XMP panel: a section checkbox, an indented row with a label and a dropdown button
     * that shows how many sub-namespaces are selected, a divider, and a text view stored in
     * views[i]. The section checkbox enables or disables the button and the text.
     */
    public View createXmpView(final Context context, final View views[], int i) {
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(1);
        final int padding = ResourceUtils.dpToPx(context, 8);
        int indent = ResourceUtils.dpToPx(context, 32);
        android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-2, -2);
        AppCompatCheckBox sectionBox = ViewUtils.createCenteredWidget(context);
        sectionBox.setText(ResourceUtils.getString(context, 382));
        linearlayout.addView(sectionBox, layoutparams);
        LinearLayout linearlayout1 = new LinearLayout(context);
        // 0 is HORIZONTAL and 16 is Gravity.CENTER_VERTICAL, so the label and button sit on one
        // vertically centred line.
        linearlayout1.setOrientation(0);
        linearlayout1.setGravity(16);
        linearlayout1.setPaddingRelative(indent, 0, 0, 0);
        linearlayout.addView(linearlayout1, layoutparams);
        TextView textView1 = ViewUtils.createStartAlignedTextView(context);
        textView1.setText(ResourceUtils.getString(context, 467));
        textView1.setPaddingRelative(0, 0, ResourceUtils.dpToPx(context, 8), 0);
        // Weight 1 lets the label take the remaining width, which pushes the button to the end of
        // the row.
        linearlayout1.addView(textView1, new android.widget.LinearLayout.LayoutParams(-2, -2, 1.0F));
        final Button button = ViewUtils.createAppCompatWidget(context);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ResourceUtils.getDrawable(context, DrawableIds.ic_dropdown), null);
        button.setCompoundDrawablePadding(ResourceUtils.dpToPx(context, 4));
        button.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view) {
                openFlagDialog(context, button);
            }

        });
        linearlayout1.addView(button, new android.widget.LinearLayout.LayoutParams(-2, -2));
        // Sets the initial count from the current flags; openFlagDialog refreshes it after the
        // dialog applies a selection.
        updateCountLabel(button);
        linearlayout.addView(new DividerView(context));
        final TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setLineSpacing(ResourceUtils.dpToPx(context, 6), 1.0F);
        textView.setPaddingRelative(indent, padding, 0, 0);
        if(ResourceUtils.isRtl(context))
            textView.setTextDirection(4);
        linearlayout.addView(textView);
        views[i] = textView;
        boolean sectionEnabled = (flags & XMP) != 0L;
        // Set before the listener so the initial state does not fire it; the enabled states are
        // mirrored below.
        sectionBox.setChecked(sectionEnabled);
        sectionBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked) {
                button.setEnabled(isChecked);
                textView.setEnabled(isChecked);
                if(isChecked) {
                    flags |= MetadataOptions.XMP;
                    return;
                } else {
                    // The mask is ~XMP, clearing only bit 2; the sub-namespace bits keep their
                    // values while the section is off.
                    flags &= 0xfffffffffffffffbL;
                    return;
                }
            }

        });
        button.setEnabled(sectionEnabled);
        textView.setEnabled(sectionEnabled);
        return linearlayout;
    }

    /**
     * Produces name=1 or name=0 from a single bit; for example, Exif with 1L gives Exif=1 when bit
     * 0 is set.
     */
    private String formatFlag(String name, long flag) {
        return name + "=" + ((flags & flag) != 0L ? "1" : "0");
    }

    /**
     * Slot 0 when the source density is ignored, otherwise the slot chosen by activeIndex.
     */
    public ImageEdit getActiveDensity() {
        int i = densityIgnoreSource ? 0 : activeIndex;
        return densityConfigs[i];
    }

    /**
     * Writes every option as key=value pairs joined by &, starting with Version=1. The numeric
     * literals are the flag constants EXIF (1) through IPTC_KEEP (16384) in bit order, so the
     * default 32767 writes every flag as 1. Only density slot 0 is written, so a custom density in
     * slot 1 is not saved. parseSettings reads back the same keys.
     */
    public String buildSettingsString() {
        String s = "";
        s += "Version=1";
        s += "&" + formatFlag("Exif", 1L);
        s += "&" + formatFlag("Exif.Keep", 2L);
        s += "&" + formatFlag("Xmp", 4L);
        s += "&" + formatFlag("Xmp.Dc", 8L);
        s += "&" + formatFlag("Xmp.XmpBasic", 16L);
        s += "&" + formatFlag("Xmp.XmpRights", 32L);
        s += "&" + formatFlag("Xmp.XmpMedia", 64L);
        s += "&" + formatFlag("Xmp.Exif", 128L);
        s += "&" + formatFlag("Xmp.Photoshop", 256L);
        s += "&" + formatFlag("Xmp.CameraRaw", 512L);
        s += "&" + formatFlag("Xmp.Iptc", 1024L);
        s += "&" + formatFlag("Xmp.EtcAll", 2048L);
        s += "&" + formatFlag("GPano", 4096L);
        s += "&" + formatFlag("Iptc", 8192L);
        s += "&" + formatFlag("Iptc.Keep", 16384L);
        s += "&" + "IccProfile=" + IccProfile.nameOf(iccProfile);
        s += "&" + "Jpeg.Density=" + densityConfigs[0].toSettingsString();
        s += "&" + "Jpeg.DensityIgnoreSource=" + (densityIgnoreSource ? "1" : "0");
        s += "&" + "Batch.PreserveDensity=" + (preserveDensity ? "1" : "0");
        return s;
    }

    /**
     * Rolls back only flags to the last saveFlags snapshot; the ICC profile and density fields are
     * not part of the snapshot.
     */
    public void restoreFlags() {
        flags = savedFlags;
    }

    public void saveFlags() {
        savedFlags = flags;
    }

    /**
     * Always copies into slot 1, but switches activeIndex to it only when the copy is valid; after
     * an invalid value, activeIndex keeps its previous slot.
     */
    public void setCustomDensity(ImageEdit imageedit) {
        densityConfigs[1].copyFrom(imageedit);
        if(densityConfigs[1].isValid())
            activeIndex = 1;
    }

    /**
     * Resets flags to all fifteen bits set, then applies each key=value part, so missing flag keys
     * leave their bits on. iccProfile and the density fields are not reset and keep earlier values
     * when their keys are absent, and unknown keys are ignored. Example: Exif=0&Xmp.Dc=1 gives
     * 32767 with bit 0 cleared, which is 32766.
     */
    public void parseSettings(String s) {
        flags = 32767L;
        String parts[] = s.split("&");
        int i = parts.length;
        for(int j = 0; j < i; j++) {
            // Each part is trimmed, and blank parts are skipped.
            s = parts[j].trim();
            if(s.length() <= 0)
                continue;
            int separator = s.indexOf("=");
            // Skips parts that have no = or that start with =, which would give an empty key.
            if(separator <= 0)
                continue;
            String key = s.substring(0, separator).trim();
            String value = s.substring(separator + 1).trim();
            // Version is only checked to be an integer; a bad value is logged and parsing
            // continues with the remaining keys.
            if(key.equals("Version"))
                try {
                    Integer.parseInt(value);
                } catch(Exception exception) {
                    Log2.logError(exception);
                }
            if(key.equals("Exif"))
                applyFlag(value, EXIF);
            else
            if(key.equals("Exif.Keep"))
                applyFlag(value, EXIF_KEEP);
            else
            if(key.equals("Xmp"))
                applyFlag(value, XMP);
            else
            if(key.equals("Xmp.Dc"))
                applyFlag(value, XMP_DC);
            else
            if(key.equals("Xmp.XmpBasic"))
                applyFlag(value, XMP_XMPBASIC);
            else
            if(key.equals("Xmp.XmpRights"))
                applyFlag(value, XMP_XMPRIGHTS);
            else
            if(key.equals("Xmp.XmpMedia"))
                applyFlag(value, XMP_XMPMEDIA);
            else
            if(key.equals("Xmp.Exif"))
                applyFlag(value, XMP_EXIF);
            else
            if(key.equals("Xmp.Photoshop"))
                applyFlag(value, XMP_PHOTOSHOP);
            else
            if(key.equals("Xmp.CameraRaw"))
                applyFlag(value, XMP_CAMERARAW);
            else
            if(key.equals("Xmp.Iptc"))
                applyFlag(value, XMP_IPTC);
            else
            if(key.equals("Xmp.EtcAll"))
                applyFlag(value, XMP_ETC);
            else
            if(key.equals("GPano"))
                applyFlag(value, GOOGLE_PANO);
            else
            if(key.equals("Iptc"))
                applyFlag(value, IPTC);
            else
            if(key.equals("Iptc.Keep"))
                applyFlag(value, IPTC_KEEP);
            else
            if(key.equals("IccProfile"))
                iccProfile = IccProfile.typeFromName(value);
            else
            if(key.equals("Jpeg.Density")) {
                // A parsed value of 0 is replaced by the same default the constructor sets.
                densityConfigs[0].parse(value);
                if(densityConfigs[0].getValue() == 0)
                    densityConfigs[0].set(0, 1);
            } else
            if(key.equals("Jpeg.DensityIgnoreSource")) {
                // Only the exact string 1 turns the option on; any other value, including true,
                // turns it off.
                if(value.equals("1"))
                    densityIgnoreSource = true;
                else
                    densityIgnoreSource = false;
            } else
            if(key.equals("Batch.PreserveDensity"))
                if(value.equals("1"))
                    preserveDensity = true;
                else
                    preserveDensity = false;
        }

    }

    /**
     * Exactly 1 sets the bit and any other value clears it; for example, 0 with EXIF clears bit 0
     * and leaves the other bits alone.
     */
    private void applyFlag(String s, long l) {
        if(s.equals("1"))
            flags |= l;
        else
            flags &= ~l;
    }

    /**
     * Stores the density into the slot that getActiveDensity returns under the new ignoreSource
     * setting. When that slot is 1, the value is also copied to slot 0 so that buildSettingsString
     * saves it.
     */
    public void applyDensity(ImageEdit imageedit, boolean ignoreSource) {
        densityIgnoreSource = ignoreSource;
        int i = ignoreSource ? 0 : activeIndex;
        densityConfigs[i].copyFrom(imageedit);
        if(i != 0)
            densityConfigs[0].copyFrom(imageedit);
    }

    /**
     * Shows a checkable list of the nine XMP sub-namespaces, seeded from the current flags. The
     * adapter keeps its own checked states, so flags change only when the dialog reports item
     * index 0; that applies the selection and updates the count label, while any other index just
     * dismisses the dialog.
     */
    private void openFlagDialog(Context context, Button button) {
        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        final FlagAdapter adapter = new FlagAdapter(context, flags);
        RecyclerView recyclerview = ViewUtils.createHorizontalRecyclerView(context);
        recyclerview.setLayoutManager(new LinearLayoutManager(context));
        recyclerview.setAdapter(adapter);
        ActionRow actionRow = new ActionRow(context);
        actionRow.addIconButton(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles everything: if any item is checked, all items are cleared, otherwise all
                // items are checked.
                adapter.setAllChecked(!adapter.hasChecked());
            }
        });
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 53));
        builder.setItemClickListener(new lib.widget.OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialogbuilder, int index) {
                dialogbuilder.dismissDialog();
                if(index == 0) {
                    flags = adapter.applySelection(flags);
                    updateCountLabel(button);
                }
            }
        });
        builder.setCustomView(recyclerview);
        builder.setContentViewWithDivider(actionRow, true);
        builder.setSizePercent(420, 0);
        builder.show();
    }

    /**
     * Counts the set bits in 0xff8, the same mask as XMP_MASK; with the default 32767 the count is
     * 9 and the label reads (9). The selected state marks a nonzero count.
     */
    private void updateCountLabel(Button button) {
        int i = Long.bitCount(flags & 0xff8L);
        button.setText("(" + i + ")");
        button.setSelected(i > 0);
    }

    /**
     * Pairs a display label with the single flag bit it controls.
     */
    private static class FlagItem {
        public String label;
        public long flag;

        public FlagItem(String s, long l) {
            label = s;
            flag = l;
        }
    }

    /**
     * List adapter for the dialog; its items are FlagItem objects, added with their checked state
     * through CheckableListAdapter.addItem.
     */
    private static class FlagAdapter extends CheckableListAdapter {

        protected String getItemLabel(Context context, FlagItem flagitem) {
            return flagitem.label;
        }

        @Override
        protected String getItemText(Context context, Object obj) {
            return getItemLabel(context, (FlagItem)obj);
        }

        // Keeps every bit outside the XMP sub-namespaces and sets the checked ones
        public long applySelection(long flags) {
            // Example: flags 32767 (0x7FFF) with only Dublin Core and EXIF checked gives 0x7007 |
            // 0x8 | 0x80 = 0x708F.
            long l1 = flags & ~MetadataOptions.XMP_MASK;
            long l = l1;
            for(Iterator iterator = getCheckedItems().iterator(); iterator.hasNext();) {
                FlagItem flagitem = (FlagItem)iterator.next();
                l |= flagitem.flag;
            }

            return l;
        }

        /**
         * Adds the nine sub-namespace items in bit order, each checked when its bit is set in l;
         * the last label comes from a string resource.
         */
        public FlagAdapter(Context context, long l) {
            addItem(new FlagItem("Dublin Core - dc", MetadataOptions.XMP_DC), (l & MetadataOptions.XMP_DC) != 0L);
            addItem(new FlagItem("XMP Basic - xmp", MetadataOptions.XMP_XMPBASIC), (l & MetadataOptions.XMP_XMPBASIC) != 0L);
            addItem(new FlagItem("XMP Rights - xmpRights", MetadataOptions.XMP_XMPRIGHTS), (l & MetadataOptions.XMP_XMPRIGHTS) != 0L);
            addItem(new FlagItem("XMP Media - xmpMM", MetadataOptions.XMP_XMPMEDIA), (l & MetadataOptions.XMP_XMPMEDIA) != 0L);
            addItem(new FlagItem("EXIF - exif, tiff", MetadataOptions.XMP_EXIF), (l & MetadataOptions.XMP_EXIF) != 0L);
            addItem(new FlagItem("Photoshop - photoshop", MetadataOptions.XMP_PHOTOSHOP), (l & MetadataOptions.XMP_PHOTOSHOP) != 0L);
            addItem(new FlagItem("Camera Raw - crs", MetadataOptions.XMP_CAMERARAW), (l & MetadataOptions.XMP_CAMERARAW) != 0L);
            addItem(new FlagItem("IPTC - Iptc4xmpCore, Iptc4xmpExt", MetadataOptions.XMP_IPTC), (l & MetadataOptions.XMP_IPTC) != 0L);
            addItem(new FlagItem(ResourceUtils.getString(context, 468), MetadataOptions.XMP_ETC), (l & MetadataOptions.XMP_ETC) != 0L);
        }
    }
}
