/*
 * Builds and drives the resize tool panel: a percent slider, a row of width preset buttons, a size
 * history popup, and manual size and interpolation dialogs, all of which send their result to the
 * photo view through setResizeByRatio, setResizeByWidth or setResizeSize. Events from the photo
 * view set the panel up: type 1 configures the view and falls through to type 4, which records the
 * image size, picks the slider range and rebuilds the presets, while type 20 updates the info text
 * and the modified flag. onLayoutChanged picks one of three layout modes, moves the manual and
 * interpolation buttons between rows, and rebuilds the presets when the mode changes. Chosen
 * sizes, ratios, the last dialog tab, the ratio type and the interpolation are kept in AppDatabase
 * under "Resize..." keys or keys built from getToolName(), so later dialogs reopen with them.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.media.DeviceInfo;
import app.dialog.SizeDialogs;
import app.curve.EditEvent;
import lib.image.bitmap.BitmapHolder;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageContainer;
import lib.widget.QuickActionPopup;
import lib.widget.TabBarLayout;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import units.SizeFormat;
import res.DimenIds;
import res.DrawableIds;
import app.database.AppDatabase;
import app.activity2.RestoreParam;
import app.storage.Formats;
import res.AttrIds;
import util.ResourceUtils;

public class ResizePanel extends BaseCropFragment {
    /**
     * Seven reusable buttons are created once in buildControls. refreshPresetButtons relabels,
     * shows and hides them, and 7 is also the largest maxCount it uses.
     */
    private final Button[] presetButtons = new Button[7]; // Support up to 7 presets
    /**
     * Holds the width for each preset button, at the same index as presetButtons. The click
     * listeners read it at click time, so refreshPresetButtons retargets a button just by
     * rewriting its slot, with no new listener.
     */
    private final int[] presetValues = new int[7];
    /**
     * A two-element out buffer {width, height}. computeResizeSize fills it for the slider label
     * and for updateRatioLabel, so one array is reused instead of allocating one per label.
     */
    private final int[] scaledSize = new int[2];
    private LinearLayout topRow;
    private LinearLayout secondRow;
    private LinearLayout.LayoutParams rowParams;
    private ImageButton manualButton;
    private ImageButton interpolationButton;
    private LabeledSlider percentSlider;
    private ImageButton presetsButton;
    private ViewGrid presetBar;
    private Space spacer;
    /**
     * Image size from the last setImageSize. showManualResizeDialog derives the initial height and
     * percent from it, and an imageWidth of 0 makes both fall back to 0.
     */
    private int imageWidth;
    private int imageHeight;
    private long maxResizePixels;
    /**
     * The widest preset allowed: the image width, or twice it when the slider reaches 200 percent.
     * refreshPresetButtons drops every step above it.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Slider bounds in percent. Both percentSlider and the manual dialog's ratio slider use them.
     */
    private int sliderMinPercent;
    private int sliderMaxPercent;
    /**
     * -1 means no layout yet. onLayoutChanged only computes 0, 1 or 2, so its first call always
     * differs from this value and builds the preset bar. Mode 0 means info is drawn on a screen
     * narrower than 600dp, mode 1 means info is drawn on a wider one, and mode 2 is used when
     * resizeDrawInfo is false.
     */
    private int layoutMode = -1;

    public ResizePanel(TabbedContentLayout layout) {
        super(layout);
        // Runs after super(layout) returns, because buildControls adds views to getContentLayout()
        // and registers listeners on getPhotoView().
        buildControls(getContext());
    }

    /**
     * Candidate preset widths in ascending order. refreshPresetButtons relies on that order when
     * it scans down from the end for the last step not above scaledWidth. Mode 0 uses these 11
     * steps; modes 1 and 2 use the 13 WIDE_STEPS.
     */
    private static final int[] NARROW_STEPS = {32, 64, 120, 240, 320, 480, 640, 800, 1024, 2048, 4096};
    private static final int[] WIDE_STEPS = {32, 64, 120, 160, 240, 320, 480, 640, 800, 1024, 1280, 2048, 4096};

    private void buildControls(Context context) {
        // The apply action reads the resize width and height before apply(null). It then stores
        // them as a "w,h" string under "Resize.Size", which showSizePresetsPopup later splits on
        // the comma to rebuild its buttons.
        addActionButton(DrawableIds.apply, ResourceUtils.getString(context, 53), new Runnable() {
            @Override
            public void run() {
                // Save resize size to history
                int width = getPhotoView().getResizeWidth();
                int height = getPhotoView().getResizeHeight();
                apply(null);
                String key2 = "Resize.Size";
                List<AppDatabase.HistoryEntry> entries = AppDatabase.getInstance().getHistory(key2);
                AppDatabase.getInstance().addHistory(key2, entries, width + "," + height, 10);
            }
        });

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(-1, -2);
        int margin = ResourceUtils.getDimensionPixelSize(context, DimenIds.row_padding);
        ColorStateList tint = ResourceUtils.getIconTint(context);

        topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.setPadding(0, 0, 0, margin);
        getContentLayout().addView(topRow, wrap);

        secondRow = new LinearLayout(context);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);
        Space spacer1 = new Space(context);
        // This weighted spacer takes up the free width. When onLayoutChanged inserts manualButton
        // at index 0 and appends interpolationButton, the two sit at opposite ends of the row.
        secondRow.addView(spacer1, new LinearLayout.LayoutParams(0, -1, 1.0f));

        // Layout params used when onLayoutChanged nests secondRow inside a vertical topRow.
        rowParams = new LinearLayout.LayoutParams(-1, -2);

        manualButton = ViewUtils.createImageButton(context);
        manualButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        manualButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.manual_size, tint));
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualResizeDialog();
            }
        });

        interpolationButton = ViewUtils.createImageButton(context);
        interpolationButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        interpolationButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.interpolation, tint));
        interpolationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterpolationDialog();
            }
        });

        percentSlider = new LabeledSlider(context);
        // The range stays empty until setImageSize sets the real bounds once the image size is
        // known.
        percentSlider.setRange(0, 0);
        percentSlider.setProgress(0);
        percentSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LabeledSlider slider, int percent, boolean fromUser) {
                // Only user changes reach the photo view. A programmatic setProgress that reports
                // fromUser as false does not resize the image.
                if (fromUser) {
                    getPhotoView().setResizeByRatio(percent);
                }
            }

            @Override
            public void onTrackingStart(LabeledSlider slider) {
                // beginPreview at drag start and endPreview at drag stop bracket each drag, so the
                // two calls must stay paired.
                getPhotoView().beginPreview(null);
            }

            @Override
            public void onTrackingStop(LabeledSlider slider) {
                getPhotoView().endPreview();
            }

            @Override
            public String formatLabel(int percent) {
                // The label shows the percent plus the pixel size that computeResizeSize derives
                // for it, written into the shared scaledSize buffer.
                getPhotoView().computeResizeSize(percent, scaledSize);
                return Formats.formatPercentHundredthsLong(percent) + " - " + Formats.formatDimensions(scaledSize[0], scaledSize[1]);
            }
        });
        topRow.addView(percentSlider, new LinearLayout.LayoutParams(-1, -2, 1.0f));

        for (int i = 0; i < 7; ++i) {
            // Each listener captures its own index, so it reads its own presetValues slot when
            // clicked.
            final int index = i;
            AppCompatButton button = ViewUtils.createButton(context);
            button.setText("");
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            // Horizontal padding is removed so the numbers get as much of a narrow grid cell as
            // possible before they are ellipsized.
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setResizeByWidth(presetValues[index]);
                }
            });
            presetButtons[i] = button;
        }
        spacer = new Space(context);

        presetsButton = ViewUtils.createImageButton(context);
        presetsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.size_history, tint));
        presetsButton.setPadding(0, presetsButton.getPaddingTop(), 0, presetsButton.getPaddingBottom());
        presetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSizePresetsPopup();
            }
        });
        // The grid starts empty. refreshPresetButtons fills it once a layout mode or an image size
        // is known.
        presetBar = new ViewGrid(context, new View[0], 1, 2);
        getContentLayout().addView(presetBar, wrap);

        // Registers for event types 1, 2, 4 and 20. onEvent handles 1, 4 and 20 itself, after
        // first passing every event to super.onEvent.
        getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 4, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 20, this);
    }

    /**
     * Chooses the slider range from the headroom the photo view's pixel limit leaves. If
     * maxResizePixels is more than five times the image's pixel count, the slider goes up to 200
     * percent and presets may reach double the width. Example: a 1000×1000 image with a limit of
     * 8,000,000 gives a ratio of 8, so the range is 10..200 and scaledWidth is 2000. With a limit
     * of 4,000,000 the ratio is 4, so the range is 10..100 and scaledWidth is 1000.
     */
    private void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        maxResizePixels = getPhotoView().getMaxResizePixels();
        // The product is taken in long to avoid int overflow on large images. The floor of 1 keeps
        // a 0×0 image from dividing by zero below.
        long originalPixels = Math.max((long) width * (long) height, 1L);
        boolean usePixelRatio = originalPixels > 0L
                && (float) maxResizePixels / (float) originalPixels > 5.0f;
        if (usePixelRatio) {
            scaledWidth = width * 2;
            scaledHeight = height * 2;
            sliderMinPercent = 10;
            sliderMaxPercent = 200;
        } else {
            scaledWidth = width;
            scaledHeight = height;
            sliderMinPercent = 10;
            sliderMaxPercent = 100;
        }
        // Manual sizing is only offered when both image dimensions are positive.
        manualButton.setEnabled(width > 0 && height > 0);
        // Enabled only while stored size history exists. showClearSizesDialog disables it again
        // after clearing.
        presetsButton.setEnabled(AppDatabase.getInstance().getHistoryCount("Resize.Size") > 0L);
        percentSlider.setRange(sliderMinPercent, sliderMaxPercent);
        // The slider starts at 100, matching the unscaled image.
        percentSlider.setProgress(100);
    }

    /**
     * Builds a popup of stored sizes from the "Resize.Size" history, laid out in two columns.
     * Tapping a size dismisses the popup and calls setResizeSize with that width and height.
     */
    private void showSizePresetsPopup() {
        Context context = getContext();
        QuickActionPopup popup = new QuickActionPopup(context);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.TOP);
        LinearLayout[] columns = new LinearLayout[2];
        for (int i = 0; i < columns.length; ++i) {
            columns[i] = new LinearLayout(context);
            columns[i].setOrientation(LinearLayout.VERTICAL);
            container.addView(columns[i], new LinearLayout.LayoutParams(-2, -2, 1.0f));
        }
        int buttonMinWidth = ResourceUtils.dpToPx(context, 140);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                Object tag = v.getTag();
                if (tag instanceof Long) {
                    long packed = (Long) tag;
                    // Unpacks the tag built below: the upper 32 bits are the width and the lower
                    // 32 bits are the height.
                    int w = (int) (packed >>> 32);
                    int h = (int) (packed & 0xFFFFFFFFL);
                    getPhotoView().setResizeSize(w, h);
                }
            }
        };
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        int index = 0;
        String key = "Resize.Size";
        final List<AppDatabase.HistoryEntry> presets = AppDatabase.getInstance().getHistory(key);
        for (AppDatabase.HistoryEntry entry : presets) {
            String[] dims = entry.data.split(",");
            // Entries without a comma, or with parts that fail to parse or are not positive, are
            // skipped. A parse failure leaves 0, which the w > 0 && h > 0 test filters out.
            if (dims.length < 2) continue;
            int w = 0;
            try {
                w = Integer.parseInt(dims[0]);
            } catch (Exception ignored) {
            }
            int h = 0;
            try {
                h = Integer.parseInt(dims[1]);
            } catch (Exception ignored) {
            }
            if (w > 0 && h > 0) {
                AppCompatButton button = ViewUtils.createButton(context);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setMinimumWidth(buttonMinWidth);
                // Example: 1920×1080 packs to 1920·2^32 + 1080, and the shared listener recovers
                // 1920 with >>> 32 and 1080 with the 0xFFFFFFFF mask. This works because both
                // values are positive, so the height never sign-extends into the width.
                button.setText(Formats.formatDimensions(w, h));
                // Width in the high 32 bits, height in the low 32 bits
                button.setTag((long) w << 32 | (long) h);
                button.setOnClickListener(listener);
                // Entries alternate between the columns: the first goes to column 0, the second to
                // column 1, and so on.
                columns[index % 2].addView(button, layoutParams);
                ++index;
            }
        }
        AppCompatButton clearButton = ViewUtils.createButton(context);
        clearButton.setSingleLine(true);
        clearButton.setEllipsize(TextUtils.TruncateAt.END);
        clearButton.setMinimumWidth(buttonMinWidth);
        clearButton.setText(ResourceUtils.getString(context, 71));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearSizesDialog(popup, presets);
            }
        });
        // The clear button always ends the second column, even when no valid entries were added.
        columns[1].addView(clearButton, layoutParams);
        popup.setContent(container);
        // In the wide layout the popup opens above the presets button; otherwise it opens below.
        if (isWideLayout()) {
            popup.showAbove(presetsButton);
        } else {
            popup.showBelow(presetsButton);
        }
    }

    /**
     * Clears the stored sizes when button 0 is chosen. It also empties the list the popup was
     * built from, closes the popup, and disables the presets button until setImageSize finds
     * history again.
     */
    private void showClearSizesDialog(QuickActionPopup popup, List<AppDatabase.HistoryEntry> presets) {
        Context context = getContext();
        OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
        dialogBuilder.setMessage(ResourceUtils.getString(context, 77));
        dialogBuilder.addButton(0, ResourceUtils.getString(context, 71));
        dialogBuilder.addButton(1, ResourceUtils.getString(context, 51));
        dialogBuilder.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    String key = "Resize.Size";
                    AppDatabase.getInstance().clearHistory(key);
                    presets.clear();
                    popup.dismiss();
                    presetsButton.setEnabled(false);
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Offers two tabs: an exact width and height, or a ratio slider. Apply stays on the screen
     * until the entered values pass the check, then it sets the size and records it in history.
     * The selected tab and the pixel-ratio box are saved on dismiss and read back here when the
     * dialog next opens.
     */
    private void showManualResizeDialog() {
        OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(getContext());
        Context context = dialogBuilder.getContext();
        int width = getPhotoView().getResizeWidth();
        // Height and percent follow the image aspect from the current resize width. Example: for a
        // 4000×3000 image at width 2000, height is round(3000·2000/4000) = 1500 and percent is
        // 2000·100/4000 = 50, using integer division.
        int height = imageWidth != 0 ? Math.max(Math.round((float) imageHeight * (float) width / (float) imageWidth), 0) : 0;
        int percent = imageWidth != 0 ? width * 100 / imageWidth : 0;
        String lastTabKey = getToolName() + ".Manual.LastTab";
        // Opens on the ratio tab only when "ratio" was saved under the LastTab key by the dismiss
        // listener.
        int lastTab = "ratio".equals(AppDatabase.getInstance().getString(lastTabKey, "")) ? 1 : 0;
        String ratioTypeKey = getToolName() + ".Manual.RatioType";
        boolean isPixelRatio = "pixels".equals(AppDatabase.getInstance().getString(ratioTypeKey, ""));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TabBarLayout tabBar = new TabBarLayout(context);
        root.addView(tabBar);
        PageContainer pager = new PageContainer(context);
        root.addView(pager);
        int smallMargin = ResourceUtils.dpToPx(context, 8);
        int largeMargin = ResourceUtils.dpToPx(context, 16);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 90), -2, 1.0f);
        LinearLayout.LayoutParams rowMargins = new LinearLayout.LayoutParams(-2, -2);
        rowMargins.topMargin = smallMargin;
        rowMargins.leftMargin = smallMargin;
        rowMargins.rightMargin = smallMargin;
        LinearLayout.LayoutParams slideMargins = new LinearLayout.LayoutParams(-1, -2);
        slideMargins.topMargin = largeMargin;
        slideMargins.leftMargin = smallMargin;
        slideMargins.rightMargin = smallMargin;
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        int buttonMinWidth = ResourceUtils.dpToPx(context, 42);
        // Five characters cap each field at 99999.
        InputFilter[] filters = {new InputFilter.LengthFilter(5)};
        ScrollView manualScroll = new ScrollView(context);
        manualScroll.setScrollbarFadingEnabled(false);
        pager.addView(manualScroll);
        tabBar.addTab(ResourceUtils.getString(context, 152));
        LinearLayout manualLayout = new LinearLayout(context);
        manualLayout.setOrientation(LinearLayout.VERTICAL);
        manualLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        manualScroll.addView(manualLayout);
        LinearLayout sizeRow = new LinearLayout(context);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        manualLayout.addView(sizeRow, rowMargins);
        TextInputLayout widthInputLayout = ViewUtils.createTextInputLayout(context);
        widthInputLayout.setHint(ResourceUtils.getString(context, 104));
        sizeRow.addView(widthInputLayout, weightParams);
        EditText widthEdit = widthInputLayout.getEditText();
        // requireNonNull fails at once if the TextInputLayout has no EditText, rather than failing
        // later at first use.
        Objects.requireNonNull(widthEdit);
        widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeOptions(widthEdit, EditorInfo.IME_ACTION_NEXT);
        widthEdit.setFilters(filters);
        widthEdit.setText("" + width);
        ViewUtils.prepareInput(widthEdit);
        TextView separator = ViewUtils.createTextView(context);
        separator.setText(" \u00D7 ");
        sizeRow.addView(separator);
        TextInputLayout heightInputLayout = ViewUtils.createTextInputLayout(context);
        heightInputLayout.setHint(ResourceUtils.getString(context, 105));
        sizeRow.addView(heightInputLayout, weightParams);
        EditText heightEdit = heightInputLayout.getEditText();
        Objects.requireNonNull(heightEdit);
        heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeOptions(heightEdit, EditorInfo.IME_ACTION_DONE);
        heightEdit.setFilters(filters);
        heightEdit.setText("" + height);
        ViewUtils.prepareInput(heightEdit);
        ImageButton pickButton = ViewUtils.createImageButton(context);
        pickButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.pick_size));
        pickButton.setMinimumWidth(buttonMinWidth);
        sizeRow.addView(pickButton, buttonParams);
        ImageButton customButton = ViewUtils.createImageButton(context);
        customButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.custom_size));
        customButton.setMinimumWidth(buttonMinWidth);
        sizeRow.addView(customButton, buttonParams);
        CheckBox keepRatioCheck = ViewUtils.createCheckBox(context);
        keepRatioCheck.setText(ResourceUtils.getString(context, 170));
        keepRatioCheck.setChecked(true);
        manualLayout.addView(keepRatioCheck, rowMargins);
        TextView sizeWarning = ViewUtils.createTextView(context);
        sizeWarning.setTextColor(ResourceUtils.resolveColor(context, ((AttrIds) null).warning_color));
        // Starts as GONE (8). sizeWarning is passed to AspectRatioLinker both when binding and in
        // the apply check.
        sizeWarning.setVisibility(8);
        manualLayout.addView(sizeWarning, rowMargins);
        ChipGroup customChips = ViewUtils.createChipGroup(context);
        manualLayout.addView(customChips, rowMargins);
        ScrollView ratioScroll = new ScrollView(context);
        ratioScroll.setScrollbarFadingEnabled(false);
        pager.addView(ratioScroll);
        tabBar.addTab(ResourceUtils.getString(context, 153));
        LinearLayout ratioLayout = new LinearLayout(context);
        ratioLayout.setOrientation(LinearLayout.VERTICAL);
        ratioLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ratioScroll.addView(ratioLayout);
        TextView ratioLabel = ViewUtils.createTextView(context);
        ratioLayout.addView(ratioLabel, rowMargins);
        LabeledSlider ratioSlider = new LabeledSlider(context);
        ratioSlider.setLabelEnabled(false);
        ratioSlider.setFormatter(null);
        ratioLayout.addView(ratioSlider, slideMargins);
        CheckBox pixelRatioCheck = ViewUtils.createCheckBox(context);
        pixelRatioCheck.setSingleLine(true);
        pixelRatioCheck.setText(ResourceUtils.getString(context, 104) + " \u00D7 " + ResourceUtils.getString(context, 105));
        pixelRatioCheck.setChecked(isPixelRatio);
        ratioLayout.addView(pixelRatioCheck, rowMargins);
        ChipGroup ratioChips = ViewUtils.createChipGroup(context);
        ratioLayout.addView(ratioChips, rowMargins);
        tabBar.setSelectedItem(lastTab);
        tabBar.setupWithPageLayout(pager);
        // The linker gets the image size and the pixel limit, and bindLinkedFields ties the two
        // edit fields, the keep-ratio box and the warning text together.
        AspectRatioLinker ratioLinker = new AspectRatioLinker(imageWidth, imageHeight, maxResizePixels);
        ratioLinker.bindLinkedFields(widthEdit, heightEdit, keepRatioCheck, sizeWarning);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int width = ViewUtils.getInt(widthEdit, 0);
                int height = ViewUtils.getInt(heightEdit, 0);
                SizeDialogs.showSizePicker(context, width, height, 0,
                        new SizeDialogs.OnSizeSelectedListener() {
                            @Override
                            public void onSizeSelected(float width, float height, int mode) {
                                // Aspect lock and the keep-ratio box are cleared before both
                                // fields are filled with the picked width and height.
                                ratioLinker.setAspectLocked(false);
                                keepRatioCheck.setChecked(false);
                                widthEdit.setText(SizeFormat.formatSize(width, mode));
                                heightEdit.setText(SizeFormat.formatSize(height, mode));
                                ViewUtils.refreshInput(widthEdit);
                                ViewUtils.refreshInput(heightEdit);
                            }
                        });
            }
        });
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int width = ViewUtils.getInt(widthEdit, 0);
                int height = ViewUtils.getInt(heightEdit, 0);
                SizeDialogs.showCustomSizeDialog(context, width, height,
                        new SizeDialogs.OnCustomSizeListener() {
                            @Override
                            public void onCustomSizeSelected(int width2, int height2) {
                                ratioLinker.setAspectLocked(false);
                                keepRatioCheck.setChecked(false);
                                widthEdit.setText("" + width2);
                                heightEdit.setText("" + height2);
                                ViewUtils.refreshInput(widthEdit);
                                ViewUtils.refreshInput(heightEdit);
                            }
                        });
            }
        });
        // Chips for earlier manual sizes are built from "Resize.ManualSize", using the same "w,h"
        // parsing and skip rules as the presets popup.
        final List<AppDatabase.HistoryEntry> sizeHistory =
                AppDatabase.getInstance().getHistory("Resize.ManualSize");
        for (AppDatabase.HistoryEntry entry : sizeHistory) {
            String[] dims = entry.data.split(",");
            if (dims.length < 2) continue;
            int w = 0;
            try {
                w = Integer.parseInt(dims[0]);
            } catch (Exception ignored) {
            }
            int h = 0;
            try {
                h = Integer.parseInt(dims[1]);
            } catch (Exception ignored) {
            }
            if (w <= 0 || h <= 0) continue;
            Chip chip = ViewUtils.createChip(context);
            chip.setText(Formats.formatDimensions(w, h));
            final int chipWidth = w;
            final int chipHeight = h;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratioLinker.setAspectLocked(false);
                    keepRatioCheck.setChecked(false);
                    widthEdit.setText("" + chipWidth);
                    if (!keepRatioCheck.isChecked())
                        heightEdit.setText("" + chipHeight);
                    ViewUtils.refreshInput(widthEdit);
                    ViewUtils.refreshInput(heightEdit);
                }
            });
            customChips.addView(chip);
        }
        // A clear chip is added only when at least one valid size chip exists.
        if (customChips.getChildCount() > 0) {
            Chip clearChip = ViewUtils.createChip(context);
            clearChip.setText(ResourceUtils.getString(context, 71));
            clearChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After confirmation, removeAllViews also drops this clear chip along with the
                    // size chips.
                    showClearHistoryDialog("Resize.ManualSize", sizeHistory, customChips);
                }
            });
            customChips.addView(clearChip);
        }
        ratioSlider.setRange(sliderMinPercent, sliderMaxPercent);
        // With pixel ratio on, the slider holds an area percent, which is the square of the linear
        // percent divided by 100. A linear 50 becomes 25.
        ratioSlider.setProgress(pixelRatioCheck.isChecked() ? percent * percent / 100 : percent);
        ratioSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
                updateRatioLabel(progress, pixelRatioCheck.isChecked(), ratioLabel);
            }

            @Override
            public void onTrackingStart(LabeledSlider slider) {
            }

            @Override
            public void onTrackingStop(LabeledSlider slider) {
            }

            @Override
            public String formatLabel(int value) {
                return Formats.formatPercentHundredthsLong(value);
            }
        });
        updateRatioLabel(ratioSlider.getProgress(), pixelRatioCheck.isChecked(), ratioLabel);
        pixelRatioCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRatioLabel(ratioSlider.getProgress(), pixelRatioCheck.isChecked(), ratioLabel);
            }
        });
        final List<AppDatabase.HistoryEntry> ratioHistory =
                AppDatabase.getInstance().getHistory("Resize.ManualRatio");
        for (AppDatabase.HistoryEntry entry : ratioHistory) {
            int ratio = 0;
            try {
                ratio = Integer.parseInt(entry.data);
            } catch (Exception ignored) {
            }
            // Stored ratios outside 1..200 are skipped; 200 is the highest slider maximum
            // setImageSize sets.
            if (ratio <= 0 || ratio > 200) continue;
            Chip chip = ViewUtils.createChip(context);
            chip.setText(Formats.formatPercentHundredthsLong(ratio));
            final int finalRatio = ratio;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratioSlider.setProgress(finalRatio);
                }
            });
            ratioChips.addView(chip);
        }
        if (ratioChips.getChildCount() > 0) {
            Chip clearChip = ViewUtils.createChip(context);
            clearChip.setText(ResourceUtils.getString(context, 71));
            clearChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearHistoryDialog("Resize.ManualRatio", ratioHistory, ratioChips);
                }
            });
            ratioChips.addView(clearChip);
        }
        // The keyboard is hidden whenever the tab bar reports a tab text event, for example after
        // switching away from the size fields.
        TabBarLayout.OnTabTextListener textListener = new TabBarLayout.OnTabTextListener() {
            @Override
            public void onTabText(int index, String text) {
                ViewUtils.hideKeyboard(root);
            }
        };
        tabBar.setOnTabTextListener(textListener);
        // Button 1 only dismisses; button 0 applies the active tab.
        dialogBuilder.addButton(1, ResourceUtils.getString(context, 51));
        dialogBuilder.addButton(0, ResourceUtils.getString(context, 53));
        dialogBuilder.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                if (which == 0) {
                    // On the ratio tab, an area percent is converted back to linear before
                    // resizing. Example: 25 gives sqrt(100·25) = 50. The raw slider value, not the
                    // converted one, is stored in history.
                    if (tabBar.getSelectedItem() == 1) {
                        int ratio = ratioSlider.getProgress();
                        float resizeRatio = pixelRatioCheck.isChecked()
                                ? (float) Math.sqrt(100.0f * (float) ratio) : ratio;
                        getPhotoView().setResizeByRatio(resizeRatio);
                        String key = "Resize.ManualRatio";
                        AppDatabase.getInstance().addHistory(key, ratioHistory, "" + ratio, 5);
                    } else {
                        int width = ViewUtils.getInt(widthEdit, 0);
                        int height = ViewUtils.getInt(heightEdit, 0);
                        // When updateSizeLabel returns false, the return skips dialog.dismiss(),
                        // so the dialog stays open with the entered values.
                        if (!AspectRatioLinker.updateSizeLabel(sizeWarning, width, height, maxResizePixels))
                            return;
                        getPhotoView().setResizeSize(width, height);
                        String key = "Resize.ManualSize";
                        AppDatabase.getInstance().addHistory(key, sizeHistory, width + "," + height, 5);
                    }
                }
                dialog.dismiss();
            }
        });
        // Runs on every dismiss, including cancel, and saves the tab and ratio type that the next
        // opening reads.
        dialogBuilder.setOnDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialog) {
                String key = getToolName() + ".Manual.LastTab";
                AppDatabase.getInstance().putString(key, tabBar.getSelectedItem() == 1 ? "ratio" : "");
                String key2 = getToolName() + ".Manual.RatioType";
                AppDatabase.getInstance().putString(key2, pixelRatioCheck.isChecked() ? "pixels" : "");
            }
        });
        dialogBuilder.setView(root);
        dialogBuilder.setContentPadding(0);
        dialogBuilder.show();
    }

    /**
     * Clears one chip history after confirmation. The in-memory list and the chips are cleared
     * only when clearHistory returns true, so the UI stays in step with what is stored.
     */
    private void showClearHistoryDialog(String key, List<AppDatabase.HistoryEntry> entries, ChipGroup chipGroup) {
        Context context = getContext();
        OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
        dialogBuilder.setMessage(ResourceUtils.getString(context, 77));
        dialogBuilder.addButton(0, ResourceUtils.getString(context, 71));
        dialogBuilder.addButton(1, ResourceUtils.getString(context, 51));
        dialogBuilder.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismiss();
                if (which == 0 && AppDatabase.getInstance().clearHistory(key)) {
                    entries.clear();
                    chipGroup.removeAllViews();
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Offers two interpolation choices. A photo view value of 0 selects item 0, and any other
     * value selects item 1. A selection sets the mode, redraws, and stores the mode's name under
     * getToolName() + ".Interpolation", which onEvent case 1 reads back.
     */
    private void showInterpolationDialog() {
        Context context = getContext();
        OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
        dialogBuilder.setTitle(ResourceUtils.getString(context, 707));
        dialogBuilder.addButton(1, ResourceUtils.getString(context, 51));
        List<OptionDialogBuilder.ListItem> items = new ArrayList<>();
        items.add(new OptionDialogBuilder.ListItem(
                ResourceUtils.getString(context, 708),
                ResourceUtils.getString(context, 709)));
        items.add(new OptionDialogBuilder.ListItem(
                ResourceUtils.getString(context, 710),
                ResourceUtils.getString(context, 711)));
        int current = getPhotoView().getResizeInterpolation() == 0 ? 0 : 1;
        dialogBuilder.setItems(items, current);
        dialogBuilder.setOnItemSelectedCallback(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int which) {
                dialog.dismiss();
                int mode = which == 0 ? 0 : 1;
                getPhotoView().setResizeInterpolation(mode);
                // Redraws the preview with the new interpolation.
                getPhotoView().postInvalidate();
                String key = getToolName() + ".Interpolation";
                AppDatabase.getInstance().putString(key, BitmapHolder.interpolationToName(mode));
            }
        });
        dialogBuilder.setOnItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Shows the largest steps that do not exceed scaledWidth. Modes 1 and 2 show up to 7
     * WIDE_STEPS; mode 0 shows up to 5 NARROW_STEPS. Example: in mode 0 with scaledWidth 1000, the
     * last step not above 1000 is 800 at index 7, so 8 steps are available and startIndex is 3,
     * which gives 240, 320, 480, 640, 800. With scaledWidth 100 only 32 and 64 fit, and slots 2 to
     * 4 become invisible placeholders.
     */
    private void refreshPresetButtons() {
        List<View> buttons = new ArrayList<>();
        int[] steps;
        int maxCount;
        if (layoutMode >= 1) {
            steps = WIDE_STEPS;
            maxCount = 7;
        } else {
            steps = NARROW_STEPS;
            maxCount = 5;
        }
        int stepIndex = steps.length - 1;
        // Walks down from the largest step. stepIndex ends at -1 when even 32 exceeds scaledWidth,
        // which leaves no visible presets.
        while (stepIndex >= 0 && steps[stepIndex] > scaledWidth) {
            --stepIndex;
        }
        int availableCount = stepIndex + 1;
        int visibleCount = Math.min(availableCount, maxCount);
        // Skips the smallest available steps so that the largest ones fill the visible slots.
        int startIndex = Math.max(availableCount - maxCount, 0);
        for (int i = 0; i < 7; ++i) {
            if (i < visibleCount) {
                presetValues[i] = steps[startIndex];
                presetButtons[i].setText("" + presetValues[i]);
                presetButtons[i].setVisibility(View.VISIBLE);
                buttons.add(presetButtons[i]);
            } else if (layoutMode <= 1 && i < maxCount) {
                presetButtons[i].setVisibility(View.INVISIBLE);
                buttons.add(presetButtons[i]);
            }
            // startIndex advances for hidden slots too; only slots below visibleCount read it.
            ++startIndex;
        }
        // In mode 2, a spacer is added when the count is even, so that adding presetsButton always
        // leaves an even total.
        if (layoutMode == 2 && buttons.size() % 2 == 0) {
            buttons.add(spacer);
        }
        buttons.add(presetsButton);
        presetBar.setViewsFromList(buttons);
    }

    /**
     * Converts an area percent to a linear percent when isPixelRatio is set. Example: 25 becomes
     * sqrt(25·100) = 50. The label shows the raw input value, but the pixel size is computed from
     * the converted ratio.
     */
    private void updateRatioLabel(int inputValue, boolean isPixelRatio, TextView label) {
        float ratio = isPixelRatio ? (float) Math.sqrt((float) inputValue * 100.0f) : (float) inputValue;
        getPhotoView().computeResizeSize(ratio, scaledSize);
        String text = Formats.formatPercentHundredthsLong(inputValue);
        label.setText(text + " - " + Formats.formatDimensions(scaledSize[0], scaledSize[1]));
    }

    @Override
    public void saveState(Bundle args) {
        super.saveState(args);
        // Tool state is saved only while the tool is active.
        if (isActive()) {
            getPhotoView().saveToolState(getToolName(), args);
        }
    }

    @Override
    public void onLayoutChanged(boolean resizeDrawInfo) {
        super.onLayoutChanged(resizeDrawInfo);
        int newMode;
        if (resizeDrawInfo) {
            newMode = DeviceInfo.getScreenWidthDp(getContext()) < 600 ? 0 : 1;
        } else {
            newMode = 2;
        }
        if (layoutMode != newMode) {
            layoutMode = newMode;
            refreshPresetButtons();
        }
        // All three views are detached first, because Android's addView throws if a child already
        // has a parent.
        ViewUtils.removeFromParent(secondRow);
        ViewUtils.removeFromParent(manualButton);
        ViewUtils.removeFromParent(interpolationButton);
        if (resizeDrawInfo) {
            topRow.addView(manualButton, 0);
            topRow.addView(interpolationButton, topRow.getChildCount());
            topRow.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            secondRow.addView(manualButton, 0);
            secondRow.addView(interpolationButton, secondRow.getChildCount());
            topRow.addView(secondRow, 0, rowParams);
            topRow.setOrientation(LinearLayout.VERTICAL);
        }
        int padding = ResourceUtils.getDimensionPixelSize(getContext(), DimenIds.slider_padding);
        // Vertical padding is applied only in the stacked layout, where the slider has its own
        // row.
        percentSlider.setPadding(0, resizeDrawInfo ? 0 : padding, 0, resizeDrawInfo ? 0 : padding);
        presetBar.setHorizontal(resizeDrawInfo);
        // The photo view's drawn info follows isInfoVisible() from the base class, not
        // resizeDrawInfo directly.
        getPhotoView().setResizeDrawInfo(isInfoVisible());
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 1:
                // Sets up the view, the resize mode and the saved interpolation. The default is
                // the name of mode 1 when nothing has been stored.
                setViewOptions(false, false);
                setTitle(ResourceUtils.getString(getContext(), 706), getPhotoView().getImageInfo().getDescription());
                getPhotoView().setResizeMode(1);
                String interpolationKey = getToolName() + ".Interpolation";
                String interpolationValue = AppDatabase.getInstance().getString(interpolationKey, BitmapHolder.interpolationToName(1));
                getPhotoView().setResizeInterpolation(BitmapHolder.interpolationFromName(interpolationValue));
                Object param = event.argObject;
                if (param instanceof RestoreParam) {
                    RestoreParam restoreParam = (RestoreParam) param;
                    // post queues the restore to run after the current work on the UI thread,
                    // which includes the fall-through into case 4 below. As a result, the restored
                    // state is applied after setImageSize resets the slider.
                    getPhotoView().post(new Runnable() {
                        @Override
                        public void run() {
                            getPhotoView().restoreToolState(getToolName(), restoreParam.state);
                        }
                    });
                }
            // Reached on type 4 or by fall-through from type 1. It sets the slider range, rebuilds
            // the presets and clears the modified flag.
            case 4:
                setImageSize(event.width, event.height);
                refreshPresetButtons();
                setModified(false);
                break;
            case 20:
                // argObject carries int[]{width, height} for the info text, and a non-zero argInt
                // marks the panel as modified.
                int[] value = (int[]) event.argObject;
                setInfoText(formatSize(value[0], value[1], true));
                setModified(event.argInt != 0);
                break;
        }
    }

    @Override
    public boolean canClose() { return !isModified(); }

    @Override
    public String getToolName() { return "Resize"; }

    @Override
    public int getToolId() { return 1024; }
}
