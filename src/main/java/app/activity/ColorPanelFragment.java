/*
 * Builds a color-adjustment panel whose sliders drive the photo view's color tuner, and keeps a
 * bounded undo/redo history of slider values. Each slider change is pushed to the tuner at once;
 * when a drag ends, the preview is committed and recordHistory takes a snapshot. The panel lays
 * out either as one scrolling list or as a paged grid of two to four items per page, padded with
 * invisible placeholder slots. Snapshot int arrays cycle between freePool, undoHistory and
 * redoHistory, so they are reused. Photo-view events of types 1, 2, 4, 5 and 6 reset state,
 * restore saved values, scroll, zoom or recompute the modified flag.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.activity2.RestoreParam;
import app.curve.CurveHostView;
import app.curve.EditEvent;
import app.database.AppDatabase;
import app.dialog.ItemListDialog;
import app.dialog.RangeInputDialog;
import grid.ColorGrid;
import res.ColorRes;
import res.DimenIds;
import res.DrawableIds;
import lib.widget.IncDecView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import shape.ColorFilterParams;
import util.ResourceUtils;

import java.util.ArrayList;

public class ColorPanelFragment extends BaseCropFragment implements CurveHostView.ColorPanelCallback {

    /**
     * One adjustment: its tuner channel (index), its string resource, its preference key, its
     * range and default, and the label, slider, stepper and spacer views that buildUi creates and
     * stores here.
     */
    public static class ColorParam {
        public int index;
        public int titleRes;
        public String key;
        public int minValue;
        public int maxValue;
        public int defaultValue;
        public int stepBase;
        public Button labelView;
        public LabeledSlider slider;
        public IncDecView stepper;
        public Space spacer;

        /**
         * Used only for the placeholder slots: empty key, range 0..100 and default 0; its views
         * are still filled in by buildUi.
         */
        public ColorParam() {
            index = 0;
            titleRes = 0;
            key = "";
            minValue = 0;
            maxValue = 100;
            defaultValue = 0;
            stepBase = 0;
            labelView = null;
            slider = null;
            stepper = null;
            spacer = null;
        }

        public ColorParam(int index, int titleRes, String key, int minValue, int maxValue, int defaultValue, int stepBase) {
            this.index = index;
            this.titleRes = titleRes;
            this.key = key;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.defaultValue = defaultValue;
            this.stepBase = stepBase;
            this.labelView = null;
            this.slider = null;
            this.stepper = null;
            this.spacer = null;
        }
    }
    /**
     * The fixed set of adjustments in their own order; sliders holds the display order. For
     * example, temperature runs 3000..17000 with a centre of 6500 and a step base of 200, while
     * saturation runs 0..200 centred on 100.
     */
    final ColorParam[] adjustments = new ColorParam[]{
       new ColorParam(0, 481, "exposure", -127, 127, 0, 0),
       new ColorParam(1, 482, "brightness", -127, 127, 0, 0),
        new ColorParam(2, 483, "contrast", -127, 127, 0, 0),
       new ColorParam(3, 479, "saturation", 0, 200, 100, 0),
        new ColorParam(4, 480, "temperature", 3000, 17000, 6500, 200),
        new ColorParam(5, 484, "tintGreen", -100, 100, 0, 0),
       new ColorParam(6, 478, "hue", -180, 180, 0, 0)
    };

    /**
     * Padding slots for the last grid page. With 7 sliders, 3 per page gives 9 slots and needs
     * both placeholders, while 2 or 4 per page gives 8 slots and needs one.
     */
    private final ColorParam[] placeholders = new ColorParam[]{
        new ColorParam(),
        new ColorParam()
    };
    /**
     * Starts with all entries null; buildUi hands it to FilterOrderHelper with the stored order
     * string before its loop reads every entry.
     */
    final ColorParam[] sliders = new ColorParam[adjustments.length];

    /**
     * How many items one page shows; in list mode it equals sliders.length, so a single page holds
     * everything.
     */
    private int itemsPerPage = 2;
    /**
     * Index of the first item on the current page; navigate and updateLayout keep it a multiple of
     * itemsPerPage.
     */
    private int pageOffset = 0;
    /**
     * Slot count including placeholders, rounded up to a whole number of pages in grid mode.
     */
    private int totalItems = sliders.length;
    /**
     * Newest snapshot first; index 0 always mirrors the current slider values, so a real undo is
     * possible only when the list holds more than one entry. Trimmed to 11 entries.
     */
    private final ArrayList undoHistory = new ArrayList(12);
    /**
     * Snapshots removed by undo, most recent first; cleared back into freePool whenever a new
     * change is recorded.
     */
    private final ArrayList redoHistory = new ArrayList(12);
    // pool of reusable snapshot arrays for the undo/redo history
    private final ArrayList freePool = new ArrayList(12);
    /**
     * Column count of the last built layout (0 means list mode); -1 means no layout has been built
     * yet, so the first updateLayout call always builds.
     */
    private int layoutMode = -1;
    private LinearLayout mainPanel;
    private LinearLayout toolbarRow;
    private ImageButton prevPageButton;
    private TextView pageLabel;
    private ImageButton nextPageButton;
    private ImageButton orderButton;
    private ImageButton valuesButton;
    private ImageButton advancedToggle;
    private ImageButton menuButton;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ColorGrid gridLayout;
    private ScrollView scrollView;
    private LinearLayout.LayoutParams wrapParams;
    private FrameLayout.LayoutParams frameParams;

    /**
     * Copies every slider's progress into a pooled array. If it matches the head of undoHistory,
     * the array goes back to the pool and nothing changes, so a drag that ends on the same values
     * adds no entry. The 12 pooled arrays are split among the three lists; because undo is capped
     * at 11 and redo entries are only moved from undo, at least one array is free whenever this
     * runs.
     */
    private void recordHistory() {
        int[] snapshot = (int[]) freePool.remove(0);
        for (int i = 0; i < sliders.length; i++) {
            snapshot[i] = sliders[i].slider.getProgress();
        }
        // An empty history means this snapshot is the baseline, so it is stored without
        // comparison.
        if (undoHistory.size() > 0) {
            int[] last = (int[]) undoHistory.get(0);
            int j = 0;
            while (true) {
                if (j >= snapshot.length) {
                    freePool.add(snapshot);
                    break;
                }
                if (snapshot[j] == last[j]) {
                    j++;
                } else {
                    undoHistory.add(0, snapshot);
                    // Keep indices 0..10, returning older snapshots to the pool.
                    for (int i2 = undoHistory.size() - 1; i2 >= 11; i2--) {
                        freePool.add((int[]) undoHistory.remove(i2));
                    }
                    // A new change makes the redo branch unreachable, so its arrays go back to the
                    // pool.
                    freePool.addAll(redoHistory);
                    redoHistory.clear();
                    break;
                }
            }
        } else {
            undoHistory.add(snapshot);
        }
        undoButton.setEnabled(undoHistory.size() > 1);
        redoButton.setEnabled(redoHistory.size() > 0);
    }

    /**
     * Called for every progress change, including changes from setProgress during undo, redo,
     * reset and restore, so the tuner follows the sliders.
     */
    private void setTunerValue(int index, int value) {
        getPhotoView().getColorTuner().setValue(index, value);
    }



    /**
     * In list mode (scroll view VISIBLE) this scrolls by item; in grid mode it cycles pages.
     * Example: 8 slots at 2 per page, offset 0, delta -1 gives -2, and (-2 + 8) % 8 = 6, the last
     * page. Adding totalItems first keeps the result non-negative, because Java's % keeps the
     * dividend's sign.
     */
    private void navigate(int delta) {
        if (scrollView.getVisibility() == 0) {
            int h = scrollView.getHeight();
            int y = scrollView.getScrollY();
            int y2 = y + h;
            int margin = ResourceUtils.getDimenPx(getContext(), DimenIds.listItemSpacing);
            // Forward: scan from the bottom for the lowest label that starts at or above the
            // viewport's bottom edge, and scroll it to the top.
            if (delta > 0) {
                for (int i = sliders.length - 1; i >= 0; i--) {
                    ColorParam a = sliders[i];
                    if (a.labelView.getTop() - margin <= y2) {
                        scrollView.smoothScrollTo(0, a.labelView.getTop() - margin);
                        return;
                    }
                }
                return;
            }
            // Backward: find the first slider whose bottom reaches the viewport's top edge, and
            // scroll so that slider ends at the bottom of the view.
            for (int i2 = 0; i2 < sliders.length; i2++) {
                ColorParam a2 = sliders[i2];
                if (a2.slider.getBottom() + margin >= y) {
                    scrollView.smoothScrollTo(0, (a2.slider.getBottom() + margin) - h);
                    return;
                }
            }
            return;
        }
        if (delta < 0) {
            pageOffset -= itemsPerPage;
            int i3 = pageOffset;
            int i4 = totalItems;
            pageOffset = (i3 + i4) % i4;
        } else {
            pageOffset += itemsPerPage;
            pageOffset %= totalItems;
        }
        updatePage();
    }

    /**
     * Creates every view once and is called from the constructor. freePool must be filled before
     * any event calls recordHistory.
     */
    private void buildUi(Context context) {
        addActionButton(DrawableIds.ic_apply, ResourceUtils.getString(context, 53), new Runnable() {
            @Override
            public final void run() {
                apply(null);
            }
        });
        final String settingsKey = getToolName();
        // Saved display order, stored by SaveFilterOrderRunnable under the same key; it defaults
        // to an empty string.
        String filterOrder = AppDatabase.getInstance().getString(settingsKey + ".FilterOrder", "");
        FilterOrderHelper.showNamedDialog(filterOrder, adjustments, sliders);
        final int maxSlots = sliders.length;
        // 12 arrays, each sized to the slider count, form the whole snapshot supply for undo and
        // redo.
        for (int i = 0; i < 12; i++) {
            freePool.add(new int[maxSlots]);
        }
        ColorStateList defaultTint = ResourceUtils.getDefaultTint(context);
        ColorStateList applyTint = ResourceUtils.getColorStateList(context, ColorRes.toolbarIconTint);
        int tintedIcons = ResourceUtils.getDimenPixels(context, 42);
        LinearLayout rightToolbar = getOverlayLayout();
        rightToolbar.setOrientation(LinearLayout.HORIZONTAL);
        rightToolbar.setGravity(Gravity.BOTTOM);
        LinearLayout rightToolbar2 = new LinearLayout(context);
        rightToolbar2.setOrientation(LinearLayout.HORIZONTAL);
        rightToolbar2.setGravity(Gravity.END);
        rightToolbar.addView(rightToolbar2, new LinearLayout.LayoutParams(-1, -2));
        menuButton = ViewUtils.createSpinner(context);
        menuButton.setMinimumWidth(tintedIcons);
        menuButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.resetIcon, applyTint));
        menuButton.setBackgroundResource(DrawableIds.toolbarButtonBackground);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showMenu(context);
            }
        });
        rightToolbar2.addView(menuButton);
        undoButton = ViewUtils.createSpinner(context);
        undoButton.setMinimumWidth(tintedIcons);
        undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.undoIcon, applyTint));
        undoButton.setBackgroundResource(DrawableIds.toolbarButtonBackground);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                undoStep();
            }
        });
        rightToolbar2.addView(undoButton);
        redoButton = ViewUtils.createSpinner(context);
        redoButton.setMinimumWidth(tintedIcons);
        redoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.redoIcon, applyTint));
        redoButton.setBackgroundResource(DrawableIds.toolbarButtonBackground);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                redoStep();
            }
        });
        rightToolbar2.addView(redoButton);
        mainPanel = new LinearLayout(context);
        mainPanel.setOrientation(LinearLayout.VERTICAL);
        getContentLayout().addView(mainPanel, new LinearLayout.LayoutParams(-1, -2));
        toolbarRow = new LinearLayout(context);

        toolbarRow.setOrientation(LinearLayout.HORIZONTAL);
        toolbarRow.setGravity(Gravity.CENTER_VERTICAL);
        mainPanel.addView(toolbarRow, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams pageBtnParams = new LinearLayout.LayoutParams(-2, -1);
        prevPageButton = ViewUtils.createSpinner(context);
        prevPageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.prevIcon, defaultTint));
        prevPageButton.setMinimumWidth(ResourceUtils.getDimenPixels(context, 48));
        prevPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                navigate(-1);
            }
        });
        toolbarRow.addView(prevPageButton, pageBtnParams);
        nextPageButton = ViewUtils.createSpinner(context);
        nextPageButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.nextIcon, defaultTint));
        nextPageButton.setMinimumWidth(ResourceUtils.getDimenPixels(context, 48));
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                navigate(1);
            }
        });
        toolbarRow.addView(nextPageButton, pageBtnParams);
        pageLabel = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
        pageLabel.setSingleLine(true);
        toolbarRow.addView(pageLabel, new LinearLayout.LayoutParams(0, -1, 1.0f));
        orderButton = ViewUtils.createSpinner(context);
        orderButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.orderIcon, defaultTint));
        OrderDialogClickListener listener = new OrderDialogClickListener(this, context);
        orderButton.setOnClickListener(listener);
        toolbarRow.addView(orderButton);
        valuesButton = ViewUtils.createSpinner(context);
        valuesButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.valuesIcon, defaultTint));
        valuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Gathers every slider's current value into a preset under its key, then opens the
                // "Color.Values" picker with it.
                AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
                int j = 0;
                while (true) {
                    if (j >= sliders.length) {
                        new ItemListDialog(context, "Color.Values").showItemPicker(new ItemListDialog.ItemPickListener() {
                            @Override
                            public void onItemPicked(AppDatabase.PresetRecord item) {
                                for (int idx = 0; idx < sliders.length; idx++) {
                                    ColorParam param = sliders[idx];
                                    // The current progress is passed as the fallback for each key
                                    // the picked preset is read with.
                                    int val = item.getInt(param.key, param.slider.getProgress());
                                    param.slider.setProgress(val);
                                }
                                getPhotoView().commitPreview();
                                // One history entry covers the whole preset load.
                                recordHistory();
                            }
                        }, preset);
                        return;
                    } else {
                        ColorParam param = sliders[j];
                        preset.putInt(param.key, param.slider.getProgress());
                        j++;
                    }
                }
            }
        });
        toolbarRow.addView(valuesButton);
        advancedToggle = ViewUtils.createSpinner(context);
        advancedToggle.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.stepperToggleIcon, defaultTint));
        advancedToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The selected state is the single flag that updatePage and updateIncDec read to
                // show or hide the steppers.
                advancedToggle.setSelected(!advancedToggle.isSelected());
                updateIncDec();
            }
        });
        toolbarRow.addView(advancedToggle);
        // Views are also built for the placeholders so grid pages can be padded; placeholders get
        // the label "A" but are never shown as VISIBLE.
        int gridCount = sliders.length + placeholders.length;
        for (int i2 = 0; i2 < gridCount; i2++) {
            String result;
            ColorParam param;
            if (i2 < sliders.length) {
                param = sliders[i2];
            } else {
                param = placeholders[i2 - sliders.length];
            }
            if (i2 < sliders.length) {
                result = ResourceUtils.getString(context, param.titleRes);
            } else {
                result = "A";
            }
            AppCompatButton labelView = ViewUtils.createAppCompatWidget(context);
            labelView.setText(result);
            labelView.setSingleLine(true);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            final ColorParam target = param;
            final String rangeTitle = result;
            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Typing a value in the range dialog goes through the same commit-and-record
                    // path as a finished drag.
                    RangeInputDialog.showRangeDialog(context, rangeTitle, new RangeInputDialog.RangeModel() {
                        @Override
                        public int getDefaultValue() {
                            return target.defaultValue;
                        }

                        @Override
                        public String formatValue(int value) {
                            return "" + value;
                        }

                        @Override
                        public int getMin() {
                            return target.slider.getMin();
                        }

                        @Override
                        public int getMax() {
                            return target.slider.getMax();
                        }

                        @Override
                        public void setValue(int value) {
                            target.slider.setProgress(value);
                            getPhotoView().commitPreview();
                            recordHistory();
                        }

                        @Override
                        public int getValue() {
                            return target.slider.getProgress();
                        }
                    });
                }
            });
            param.labelView = labelView;
            LabeledSlider labeledSlider = new LabeledSlider(context);
            // Centred on the default, e.g. saturation 0, 100, 200.
            labeledSlider.setRangeWithCenter(param.minValue, param.defaultValue, param.maxValue);
            labeledSlider.setProgress(param.defaultValue);
            labeledSlider.setStepBase(param.stepBase);
            labeledSlider.setLabelPrefix(result);
            labeledSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public final void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
                    setTunerValue(target.index, progress);
                }

                @Override
                public final void onStartTrackingTouch(LabeledSlider slider) {
                    // The preview is cleared when a drag starts and committed when it stops, so
                    // one drag makes one history entry whatever the intermediate values were.
                    getPhotoView().setPreview(null);
                }

                @Override
                public final void onStopTrackingTouch(LabeledSlider slider) {
                    getPhotoView().commitPreview();
                    recordHistory();
                }

                @Override
                public final String formatLabel(int value) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(value > 0 ? "+" : "");
                    sb.append(value);
                    return sb.toString();
                }
            });
            param.slider = labeledSlider;
            IncDecView incDecView = new IncDecView(context);
            incDecView.setIncDecAlwaysVisible(true);
            incDecView.setSlider(labeledSlider);
            incDecView.setVisibility(View.GONE);
            param.stepper = incDecView;
            param.spacer = new Space(context);
        }
        gridLayout = new ColorGrid(context);
        scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setVisibility(View.GONE);
        mainPanel.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
        wrapParams = new LinearLayout.LayoutParams(-1, -2);
        frameParams = new FrameLayout.LayoutParams(-1, -2);
        // Subscribes to the event types handled in onEvent.
        getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 4, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 6, this);
    }

    /**
     * Moves the newest undone snapshot back to the head of undoHistory, where it becomes the
     * current state, and applies it; setProgress triggers setTunerValue for each slider.
     */
    private void redoStep() {
        if (redoHistory.size() > 0) {
            int[] redoState = (int[]) redoHistory.remove(0);
            undoHistory.add(0, redoState);
            for (int i = 0; i < sliders.length; i++) {
                sliders[i].slider.setProgress(redoState[i]);
            }
            getPhotoView().commitPreview();
            undoButton.setEnabled(undoHistory.size() > 1);
            redoButton.setEnabled(redoHistory.size() > 0);
        }
    }

    /**
     * Confirmation dialog: button 0 resets every slider to its default and records that as one
     * history entry; the other button only dismisses.
     */
    private void showMenu(Context context) {
        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setMessage(ResourceUtils.getString(context, 58));
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 57));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public final void onButtonClick(OptionDialogBuilder dlg, int which) {
                dlg.dismissDialog();
                if (which == 0) {
                    for (int i = 0; i < sliders.length; i++) {
                        ColorParam param = sliders[i];
                        param.slider.setProgress(param.defaultValue);
                    }
                    getPhotoView().commitPreview();
                    recordHistory();
                }
            }
        });
        builder.show();
    }

    /**
     * The head is the current state, so it moves to redo and the next entry is applied. The size >
     * 1 check keeps the baseline in place.
     */
    private void undoStep() {
        if (undoHistory.size() > 1) {
            redoHistory.add(0, (int[]) undoHistory.remove(0));
            int[] undoState = (int[]) undoHistory.get(0);
            for (int i = 0; i < sliders.length; i++) {
                sliders[i].slider.setProgress(undoState[i]);
            }
            getPhotoView().commitPreview();
            undoButton.setEnabled(undoHistory.size() > 1);
            redoButton.setEnabled(redoHistory.size() > 0);
        }
    }

    /**
     * wideMode false selects list mode (0); otherwise the width thresholds pick 2, 3 or 4 columns.
     * If the count is unchanged the rebuild is skipped unless forceUpdate is set, which a reorder
     * needs because the views must be re-added in the new order.
     */
    void updateLayout(Context context, boolean wideMode, boolean forceUpdate) {
        int columnCount;
        if (!wideMode) {
            columnCount = 0;
        } else {
            int width = getWidthPx();
            if (width < ResourceUtils.getDimenPixels(context, 600)) {
                columnCount = 2;
            } else if (width < ResourceUtils.getDimenPixels(context, 720)) {
                columnCount = 3;
            } else {
                columnCount = 4;
            }
        }
        if (layoutMode == columnCount && !forceUpdate) {
            return;
        }
        layoutMode = columnCount;
        if (columnCount == 0) {
            itemsPerPage = sliders.length;
            pageOffset = 0;
            totalItems = sliders.length;
            // List mode: each item uses two grid lines. Line r holds label, weighted spacer and
            // stepper in cells 0 to 2, and line r+1 holds the slider across all three cells, hence
            // r += 2.
            int itemMargin = ResourceUtils.getDimenPx(context, DimenIds.listItemSpacing);
            gridLayout.removeAllViews();
            int r = 0;
            for (int i = 0; i < totalItems; i++) {
                ColorParam param;
                if (i < sliders.length) {
                    param = sliders[i];
                } else {
                    param = placeholders[i - sliders.length];
                }
                ColorGrid.ColorGridRow column = ColorGrid.track(r, ColorGrid.COLUMN);
                ColorGrid.ColorGridRow row = ColorGrid.track(0, ColorGrid.ROW);
                ColorGrid.ColorGridParams params = new ColorGrid.ColorGridParams(column, row);
                params.topMargin = itemMargin;
                // Each view is detached first because it may still sit in the grid from an earlier
                // build, and Android throws if a view with a parent is added again.
                gridLayout.addView(ViewUtils.removeFromParent(param.labelView), params);
                ColorGrid.ColorGridRow r4 = ColorGrid.weighted(1, 1.0f);
                params = new ColorGrid.ColorGridParams(column, r4);
                params.width = 0;
                params.topMargin = itemMargin;
                gridLayout.addView(ViewUtils.removeFromParent(param.spacer), params);
                ColorGrid.ColorGridRow row2 = ColorGrid.track(2, ColorGrid.ROW);
                params = new ColorGrid.ColorGridParams(column, row2);
                params.topMargin = itemMargin;
                gridLayout.addView(ViewUtils.removeFromParent(param.stepper), params);
                // the slider gets its own line spanning all three cells
                ColorGrid.ColorGridRow row3 = ColorGrid.trackSpan(0, 3, ColorGrid.ROW);
                ColorGrid.ColorGridRow c2 = ColorGrid.track(r + 1, ColorGrid.COLUMN);
                params = new ColorGrid.ColorGridParams(c2, row3);
                params.topMargin = itemMargin;
                params.bottomMargin = itemMargin;
                gridLayout.addView(ViewUtils.removeFromParent(param.slider), params);
                param.slider.setLabelGravity(49);
                r += 2;
            }
            // In list mode the grid lives inside the scroll view, and the page label is hidden
            // because there is only one page.
            scrollView.addView(ViewUtils.removeFromParent(gridLayout), frameParams);
            scrollView.setVisibility(View.VISIBLE);
            pageLabel.setVisibility(View.INVISIBLE);
        } else {
            if (columnCount == 2) {
                itemsPerPage = 2;
            } else if (columnCount == 3) {
                itemsPerPage = 3;
            } else {
                itemsPerPage = 4;
            }
            pageOffset = 0;
            // Round up to whole pages, e.g. 7 sliders at 3 per page: (2 + 1) * 3 = 9 slots, filled
            // by two placeholders.
            totalItems = (sliders.length / itemsPerPage + (sliders.length % itemsPerPage != 0 ? 1 : 0)) * itemsPerPage;
            int itemMargin2 = ResourceUtils.getDimenPx(context, DimenIds.gridItemSpacing);
            gridLayout.removeAllViews();
            int r2 = 0;
            // Grid mode: one line per item with label, weighted slider and stepper, so the slider
            // takes the spacer's place and the spacer is left unattached.
            for (int i2 = 0; i2 < totalItems; i2++) {
                ColorParam param2;
                if (i2 < sliders.length) {
                    param2 = sliders[i2];
                } else {
                    param2 = placeholders[i2 - sliders.length];
                }
                ColorGrid.ColorGridRow column = ColorGrid.track(r2, ColorGrid.COLUMN);
                ColorGrid.ColorGridRow row = ColorGrid.track(0, ColorGrid.ROW);
                ColorGrid.ColorGridParams params = new ColorGrid.ColorGridParams(column, row);
                params.topMargin = itemMargin2;
                gridLayout.addView(ViewUtils.removeFromParent(param2.labelView), params);
                ColorGrid.ColorGridRow r4 = ColorGrid.weighted(1, 1.0f);
                params = new ColorGrid.ColorGridParams(column, r4);
                params.width = 0;
                params.topMargin = itemMargin2;
                gridLayout.addView(ViewUtils.removeFromParent(param2.slider), params);
                ColorGrid.ColorGridRow row2 = ColorGrid.track(2, ColorGrid.ROW);
                params = new ColorGrid.ColorGridParams(column, row2);
                params.topMargin = itemMargin2;
                gridLayout.addView(ViewUtils.removeFromParent(param2.stepper), params);
                param2.slider.setLabelGravity(48);
                r2++;
            }
            // In grid mode the grid hangs directly in mainPanel and the scroll view is hidden.
            mainPanel.addView(ViewUtils.removeFromParent(gridLayout), wrapParams);
            scrollView.setVisibility(View.GONE);
            pageLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Items in [pageOffset, pageOffset + itemsPerPage) are shown. Placeholder slots in that range
     * are INVISIBLE so they still take space and keep columns aligned, and all other slots are
     * GONE.
     */
    void updatePage() {
        boolean advanced = advancedToggle.isSelected();
        for (int i = 0; i < totalItems; i++) {
            ColorParam slot;
            if (i < sliders.length) {
                slot = sliders[i];
            } else {
                slot = placeholders[i - sliders.length];
            }
            int visibility;
            if (i >= pageOffset && i < pageOffset + itemsPerPage) {
                if (i < sliders.length) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
            } else {
                visibility = View.GONE;
            }
            slot.labelView.setVisibility(visibility);
            slot.slider.setVisibility(visibility);
            // Steppers appear only for visible slots while the advanced toggle is selected.
            slot.stepper.setVisibility(visibility == View.VISIBLE && advanced ? View.VISIBLE : View.GONE);
            slot.spacer.setVisibility(visibility);
        }
        // Example: offset 6, 2 per page, 8 slots gives "4/4".
        pageLabel.setText((pageOffset / itemsPerPage + 1) + "/" + (totalItems / itemsPerPage));
    }

    /**
     * Uses each slider's current visibility, so only steppers on the current page are shown.
     */
    private void updateIncDec() {
        boolean advanced = advancedToggle.isSelected();
        for (int i = 0; i < sliders.length; i++) {
            ColorParam param = sliders[i];
            param.stepper.setVisibility(param.slider.getVisibility() == View.VISIBLE && advanced ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onReset() {
        advancedToggle.setSelected(false);
        updateIncDec();
    }
    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (isModified()) {
            outState.putString(getToolName() + ".Color", getPhotoView().getColorTuner().toStateString(false));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // forceUpdate is false here, so the grid is rebuilt only if the column count changed; the
        // page is refreshed every time.
        updateLayout(getContext(), isWideLayout(), false);
        updatePage();
    }

    @Override
    public void onLayoutChanged(boolean wideMode) {
        super.onLayoutChanged(wideMode);
        updateLayout(getContext(), wideMode, false);
        updatePage();
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        // Used only by case 6.
        boolean atDefaults = true;
        switch (event.type) {
            case 1:
                setViewOptions(true, true);
                setTitle(ResourceUtils.getString(getContext(), 477), getPhotoView().getImageInfo().getDescription());
                // The restore runs through post, so it runs after the case 4 reset below has set
                // defaults and a fresh baseline, and its values are not overwritten.
                if (event.argObject instanceof RestoreParam) {
                    final RestoreParam restore = (RestoreParam) event.argObject;
                    getPhotoView().post(new Runnable() {
                        @Override
                        public final void run() {
                            ColorFilterParams filter = new ColorFilterParams();
                            filter.setFromString(restore.bundle.getString(getToolName() + ".Color"), false);
                            boolean modified = false;
                            for (ColorParam param : sliders) {
                                int value = filter.getValue(param.index);
                                param.slider.setProgress(value);
                                if (value != param.defaultValue) {
                                    modified = true;
                                }
                            }
                            // The restored values get a history entry only when they differ from
                            // the defaults; otherwise the baseline already matches them.
                            if (modified) {
                                recordHistory();
                            }
                            setModified(modified);
                        }
                    });
                }
                // falls through to the reset below
            case 4:
                // Reset: first page, steppers hidden, every slider at its default.
                pageOffset = 0;
                updatePage();
                advancedToggle.setSelected(false);
                updateIncDec();
                for (ColorParam param : sliders) {
                    param.slider.setProgress(param.defaultValue);
                }
                // All snapshots return to the pool before recording, so the defaults become the
                // only, baseline entry rather than being compared with stale history.
                freePool.addAll(undoHistory);
                freePool.addAll(redoHistory);
                undoHistory.clear();
                redoHistory.clear();
                recordHistory();
                setModified(false);
                break;
            case 5:
                setZoom(event.argInt);
                break;
            case 2:
                scrollView.scrollTo(0, 0);
                break;
            case 6:
                // Modified exactly when any slider differs from its default.
                ColorParam[] colorParamArr = sliders;
                int length = colorParamArr.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    } else if (colorParamArr[i].slider.getProgress() != colorParamArr[i].defaultValue) {
                        atDefaults = false;
                        break;
                    } else {
                        i++;
                    }
                }
                setModified(!atDefaults);
                break;
        }
    }

    @Override
    public boolean canClose() {
        // Closing is allowed only when no adjustment is pending.
        return !isModified();
    }

    @Override
    public String getToolName() {
        return "Color";
    }

    @Override
    public int getToolId() {
        return 2;
    }

    /**
     * The UI is built at construction, so the views exist before any lifecycle or event callback
     * uses them.
     */
    public ColorPanelFragment(TabbedContentLayout layout) {
        super(layout);
        buildUi(getContext());
    }
}
