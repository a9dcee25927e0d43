/*
 * Builds the tool bar that controls how a filter is masked on the host's photo view. There are
 * three modes: mode 1, mode 2 (stored as "shape") and mode 3 (stored as "brush"). Button handlers
 * read and write filter state through host.getPhotoView(), then call refreshModeUi so the visible
 * group and the selected buttons match that state. applyState reads the filter's flag bits to
 * decide which modes, rows and hardness controls are offered. Per-filter settings go to
 * AppDatabase under keys starting with keyPrefix, which load sets. saveState and restoreState
 * carry the mode, shape, mask colour and inversion through a Bundle, and onLayout moves the brush
 * mode buttons whenever the width bucket changes.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatButton;
import app.activity.BrushDialog.BrushParams;
import app.database.AppDatabase;
import filter.BaseFilter;
import grid.ColorGrid;
import lib.widget.ColorLabelView;
import lib.widget.QuickActionPopup;
import lib.widget.ToastHelper;
import lib.widget.ViewUtils;
import shape.RoundRectShape;
import shape.SelectableItem;
import shape.ShapeObject;

public class FilterShapeBar extends ColorGrid implements FilterShapeManager.OnItemSelectListener {
    /**
     * Prefix for every AppDatabase and PreferenceHelper key written here; it stays empty until
     * load supplies one.
     */
    private String keyPrefix;
    /**
     * Mode the bar last chose or restored (1, 2 or 3). resolveMode checks it against a filter's
     * flags, and saveLast and saveState persist it.
     */
    private int filterMode = 1;
    /**
     * Stays true until the first mode toast is shown. refreshHint passes it on, so only that first
     * hint can get the longer duration.
     */
    private boolean hintPending = true;
    /**
     * Index into shapeManager of the shape used in mode 2; saveLast and saveState store it as a
     * name, not as this index.
     */
    private int shapeIndex = 0;
    /**
     * Mask colour that load pushes to the photo view; a value of 0 leaves the mask button
     * unselected.
     */
    private int maskColor = 0;
    /**
     * Brush mode values in button order, so index i of brushModes, brushIcons and brushButtons all
     * describe the same button; refreshModeUi maps a mode back to this index.
     */
    private final int[] brushModes = {4, 1, 2, 3};
    private final int[] brushIcons = {res.DrawableIds.iconBrushModeA, res.DrawableIds.iconBrushModeB, res.DrawableIds.iconBrushModeC, res.DrawableIds.iconBrushModeD};
    /**
     * Three rows stacked in brushFrame. refreshModeUi makes one of them visible per mode: index 0
     * for mode 1, index 1 for mode 2 and index 2 for mode 3.
     */
    private final LinearLayout[] groupLayouts = new LinearLayout[3];
    private final ImageButton[] brushButtons = new ImageButton[this.brushModes.length];
    /**
     * Flag bits of the current filter, set by applyState. Bits 1, 2 and 4 mark support for modes
     * 1, 2 and 3, bit 32 turns hardness controls off and bit 128 hides extraRow.
     */
    private int filterFlags = 0;
    /**
     * False when the filter sets flag 32; the brush dialog then shows no hardness, and applyState
     * uses 100 for every hardness.
     */
    private boolean hardnessEnabled = true;
    /**
     * Width bucket of the last layout pass; it lets applyWidthLayout skip rebuilding when the
     * bucket has not changed.
     */
    private int lastWidthBucket = -1;
    private final BaseCropFragment host;
    private final FilterShapeManager shapeManager;
    /**
     * Shared params for equal-share buttons: width 0 with weight 1, so every button in a row gets
     * the same slice.
     */
    private final LinearLayout.LayoutParams weightParams;
    /**
     * Pop-out row shown above the main row. It holds the close button and, on narrow widths, the
     * four brush mode buttons.
     */
    private final LinearLayout brushRow;
    private final ModeToggleButton modeSwitch;
    private final FrameLayout brushFrame;
    /**
     * Weight 4 for the frame when the brush mode buttons live in the pop-out row; wideFrameParams
     * uses weight 7 because those buttons then sit inline in the frame.
     */
    private final ColorGrid.ColorGridParams narrowFrameParams;
    private final ColorGrid.ColorGridParams wideFrameParams;
    private final LinearLayout extraRow;
    private final ImageButton resetButton;
    private ImageButton invertButton;
    private final ImageButton shapePickerButton;
    private final ImageButton handlesButton;
    private final ImageButton maskColorButton;
    private final ImageButton hardnessButton;
    private final ImageButton brushModeButton;
    private final ImageButton brushSizeButton;
    private final ImageButton undoButton;
    private final ImageButton redoButton;

    /**
     * Creates and wires every child view. The bar finishes hidden, with the pop-out row collapsed
     * and the brush buttons placed for width 0 until the first real layout.
     */
    public FilterShapeBar(final Context context, BaseCropFragment baseCropFragment) {
        super(context);
        this.keyPrefix = "";
        this.host = baseCropFragment;
        // The shape manager is tied to the photo view. It supplies shape objects, their icons,
        // their names and the shape picker.
        this.shapeManager = FilterShapeManager.getInstance(context, baseCropFragment.getPhotoView());
        // Starting index until load or restoreState replaces it with one looked up by name.
        this.shapeIndex = this.shapeManager.getFallbackIndex();
        setPadding(0, 0, 0, util.ResourceUtils.getDimensionPx(context, res.DimenIds.barPaddingBottom));
        ColorStateList iconTint = util.ResourceUtils.getIconTint(context);
        // Match-parent params used for the stacked group rows inside brushFrame and for the reset
        // button.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        this.weightParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        this.brushRow = new LinearLayout(context);
        this.brushRow.setOrientation(0);
        this.brushRow.setGravity(16);
        // The first spec is the grid row and the second the column, as in the palette code below.
        // The pop-out row sits in row 0, and the main controls share row 1 in weighted cells.
        ColorGridParams colorGridParams = new ColorGridParams(ColorGrid.single(0), ColorGrid.weightedSpan(1, 2, 1.0f));
        // Zero width lets the column weight decide the actual width.
        colorGridParams.width = 0;
        addView(this.brushRow, colorGridParams);
        AppCompatImageButton createSpinner = ViewUtils.createSpinner(context);
        createSpinner.setImageDrawable(util.ResourceUtils.getIcon(context, res.DrawableIds.iconClose, iconTint));
        createSpinner.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // The close button only collapses the pop-out row; it changes no filter state.
                FilterShapeBar.this.setBrushLayoutVisible(false);
            }
        });
        this.brushRow.addView(createSpinner, this.weightParams);
        this.modeSwitch = new ModeToggleButton(context);
        this.modeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                int i;
                int[] iArr = {1, 2, 3};
                // Records which of the three modes the current filter supports, read from flag
                // bits 1, 2 and 4.
                boolean[] zArr = {(FilterShapeBar.this.filterFlags & 1) != 0, (FilterShapeBar.this.filterFlags & 2) != 0, (FilterShapeBar.this.filterFlags & 4) != 0};
                int filterMode = FilterShapeBar.this.host.getPhotoView().getFilterMode();
                // Converts the photo view's mode into an index into iArr: 2 becomes 1, 3 becomes 2
                // and anything else becomes 0.
                if (filterMode == 2) {
                    i = 1;
                } else if (filterMode == 3) {
                    i = 2;
                } else {
                    i = 0;
                }
                FilterShapeBar.this.filterMode = iArr[i];
                // Cycle to the next mode the current filter supports
                for (int i2 = 0; i2 < 3; i2++) {
                    // Visits indexes i+1, i+2 and finally i, wrapping at 3. For example, with
                    // flags 5 and current mode 1, i is 0, so index 1 (flag 2 unset) is skipped and
                    // index 2 (flag 4 set) selects mode 3. If no flag is set, filterMode stays at
                    // iArr[i].
                    int i3 = (i + i2 + 1) % 3;
                    if (zArr[i3]) {
                        FilterShapeBar.this.filterMode = iArr[i3];
                        break;
                    }
                }
                FilterShapeBar.this.host.getPhotoView().setFilterMode(FilterShapeBar.this.filterMode);
                // Mode 2 needs a shape object installed in the photo view; the other modes only
                // need a redraw.
                if (FilterShapeBar.this.filterMode == 2) {
                    FilterShapeBar.this.setFilterShapeObject(false);
                } else {
                    FilterShapeBar.this.host.getPhotoView().postInvalidate();
                }
                FilterShapeBar.this.refreshModeUi();
                FilterShapeBar.this.setBrushLayoutVisible(false);
                FilterShapeBar filterShapeBar = FilterShapeBar.this;
                // Passing false keeps the toast at the short duration.
                filterShapeBar.showModeToast(filterShapeBar.filterMode, false);
            }
        });
        ColorGridParams colorGridParams2 = new ColorGridParams(ColorGrid.single(1), ColorGrid.weighted(0, 1.0f));
        colorGridParams2.width = 0;
        colorGridParams2.setGravity(112);
        addView(this.modeSwitch, colorGridParams2);
        this.brushFrame = new FrameLayout(context);
        // Both param sets put the frame in row 1, column 1; they differ only in weight, and
        // applyWidthLayout swaps between them.
        this.narrowFrameParams = new ColorGridParams(ColorGrid.single(1), ColorGrid.weighted(1, 4.0f));
        this.narrowFrameParams.width = 0;
        this.narrowFrameParams.setGravity(112);
        this.wideFrameParams = new ColorGridParams(ColorGrid.single(1), ColorGrid.weighted(1, 7.0f));
        this.wideFrameParams.width = 0;
        this.wideFrameParams.setGravity(112);
        addView(this.brushFrame, this.narrowFrameParams);
        // All three group rows fill the same frame. Only their visibility decides which one the
        // user sees.
        for (int i = 0; i < this.groupLayouts.length; i++) {
            this.groupLayouts[i] = new LinearLayout(context);
            this.groupLayouts[i].setOrientation(0);
            this.brushFrame.addView(this.groupLayouts[i], layoutParams);
        }
        this.extraRow = new LinearLayout(context);
        this.extraRow.setOrientation(0);
        ColorGridParams colorGridParams3 = new ColorGridParams(ColorGrid.single(1), ColorGrid.weighted(2, 1.0f));
        colorGridParams3.width = 0;
        colorGridParams3.setGravity(112);
        addView(this.extraRow, colorGridParams3);
        this.resetButton = ViewUtils.createSpinner(context);
        this.resetButton.setImageDrawable(util.ResourceUtils.getIcon(context, res.DrawableIds.iconReset, iconTint));
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // refreshModeUi runs afterwards so the mode switch, the visible group and the
                // selection match whatever state resetFilter leaves.
                FilterShapeBar.this.host.getPhotoView().resetFilter();
                FilterShapeBar.this.refreshModeUi();
            }
        });
        this.extraRow.addView(this.resetButton, layoutParams);
        this.invertButton = this.resetButton;
        this.shapePickerButton = ViewUtils.createSpinner(context);
        this.shapePickerButton.setSelected(true);
        this.shapePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // The picker opens at the current shape index. The choice comes back through
                // onSelect, because this bar is passed as the listener.
                FilterShapeBar.this.shapeManager.showPicker(FilterShapeBar.this.getContext(), FilterShapeBar.this.shapePickerButton, FilterShapeBar.this.shapeIndex, FilterShapeBar.this);
            }
        });
        this.groupLayouts[1].addView(this.shapePickerButton, this.weightParams);
        this.handlesButton = ViewUtils.createSpinner(context);
        this.handlesButton.setImageDrawable(util.ResourceUtils.getIcon(context, res.DrawableIds.iconHandles, iconTint));
        this.handlesButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FilterShapeBar.this.showShapeHandleMenu();
            }
        });
        this.groupLayouts[1].addView(this.handlesButton, this.weightParams);
        this.maskColorButton = ViewUtils.createSpinner(context);
        this.maskColorButton.setImageDrawable(util.ResourceUtils.getIcon(context, res.DrawableIds.iconMaskColor, iconTint));
        this.maskColorButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FilterShapeBar.this.showMaskColorPalette();
            }
        });
        this.groupLayouts[1].addView(this.maskColorButton, this.weightParams);
        this.hardnessButton = ViewUtils.createSpinner(context);
        this.hardnessButton.setImageDrawable(util.ResourceUtils.getIcon(context, res.DrawableIds.iconHardness, iconTint));
        this.hardnessButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Only the second value (shape hardness) is live; the first and third are -1. The
                // listener reads the edited value back from channelSpec.secondValue.
                final BrushParams channelSpec = new BrushParams(-1, FilterShapeBar.this.host.getPhotoView().getFilterShapeHardness(), -1, 155);
                new BrushDialog(context, FilterShapeBar.this.host.getPhotoView().getScale(), new BrushParams[]{channelSpec}, 0, null, new BrushDialog.BrushChangeListener() {
                    @Override // app.activity.BrushDialog.BrushChangeListener
                    public void onColorChanged(int i2) {
                        FilterShapeBar.this.host.getPhotoView().setFilterShapeHardness(channelSpec.secondValue);
                        FilterShapeBar.this.host.getPhotoView().postInvalidate();
                        // Stored under ".ShapeHardness", which applyState reads back the next time
                        // a filter is applied.
                        AppDatabase.getInstance().putInt(FilterShapeBar.this.keyPrefix + ".ShapeHardness", channelSpec.secondValue);
                    }
                });
            }
        });
        this.groupLayouts[1].addView(this.hardnessButton, this.weightParams);
        this.brushModeButton = ViewUtils.createSpinner(context);
        this.brushModeButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FilterShapeBar.this.toggleBrushLayout();
            }
        });
        this.groupLayouts[2].addView(this.brushModeButton, this.weightParams);
        // The four brush mode buttons are created without a parent here; applyWidthLayout inserts
        // them into either brushRow or groupLayouts[2].
        for (int i2 = 0; i2 < this.brushModes.length; i2++) {
            AppCompatImageButton createSpinner2 = ViewUtils.createSpinner(context);
            createSpinner2.setImageDrawable(util.ResourceUtils.getIcon(context, this.brushIcons[i2], iconTint));
            // A final copy of the loop index, so each listener picks its own entry of brushModes.
            final int i3 = i2;
            createSpinner2.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // Sets the brush mode, then refreshModeUi updates the selection, the mode icon
                    // and the undo and redo states.
                    FilterShapeBar.this.host.getPhotoView().setFilterBrushMode(FilterShapeBar.this.brushModes[i3]);
                    FilterShapeBar.this.refreshModeUi();
                }
            });
            this.brushButtons[i2] = createSpinner2;
        }
        this.brushSizeButton = ViewUtils.createSpinner(context);
        this.brushSizeButton.setImageDrawable(util.ResourceUtils.getIcon(context, res.DrawableIds.iconHardness, iconTint));
        this.brushSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Three channels: brush (size and hardness), lasso (hardness only) and eraser
                // (size and hardness). Each hardness becomes -1 when hardness is turned off by
                // flag 32.
                final BrushParams channelSpec = new BrushParams(FilterShapeBar.this.host.getPhotoView().getFilterBrushSize(), FilterShapeBar.this.hardnessEnabled ? FilterShapeBar.this.host.getPhotoView().getFilterBrushHardness() : -1, -1, 147);
                final BrushParams channelSpec2 = new BrushParams(-1, FilterShapeBar.this.hardnessEnabled ? FilterShapeBar.this.host.getPhotoView().getFilterLassoHardness() : -1, -1, 148);
                final BrushParams channelSpec3 = new BrushParams(FilterShapeBar.this.host.getPhotoView().getFilterEraserSize(), FilterShapeBar.this.hardnessEnabled ? FilterShapeBar.this.host.getPhotoView().getFilterEraserHardness() : -1, -1, 149);
                // Selects the dialog's starting channel from the brush mode: 2 selects 1 (lasso),
                // 3 selects 2 (eraser) and any other mode selects 0.
                int filterBrushMode = FilterShapeBar.this.host.getPhotoView().getFilterBrushMode();
                int i4 = 0;
                if (filterBrushMode == 2) {
                    i4 = 1;
                } else if (filterBrushMode == 3) {
                    i4 = 2;
                }
                new BrushDialog(context, FilterShapeBar.this.host.getPhotoView().getScale(), new BrushParams[]{channelSpec, channelSpec2, channelSpec3}, i4, FilterShapeBar.this.host.getPhotoView().getBrushHandle(), new BrushDialog.BrushChangeListener() {
                    @Override // app.activity.BrushDialog.BrushChangeListener
                    public void onColorChanged(int i5) {
                        // Every edited value is written to the photo view and also persisted under
                        // the keys that applyState reads.
                        FilterShapeBar.this.host.getPhotoView().setFilterBrushSize(channelSpec.firstValue);
                        AppDatabase.getInstance().putInt(FilterShapeBar.this.keyPrefix + ".BrushSize", channelSpec.firstValue);
                        FilterShapeBar.this.host.getPhotoView().setFilterEraserSize(channelSpec3.firstValue);
                        AppDatabase.getInstance().putInt(FilterShapeBar.this.keyPrefix + ".EraserSize", channelSpec3.firstValue);
                        // When hardness is turned off, the stored hardness values are left
                        // untouched, so they come back if a later filter allows hardness again.
                        if (FilterShapeBar.this.hardnessEnabled) {
                            FilterShapeBar.this.host.getPhotoView().setFilterBrushHardness(channelSpec.secondValue);
                            AppDatabase.getInstance().putInt(FilterShapeBar.this.keyPrefix + ".BrushHardness", channelSpec.secondValue);
                            FilterShapeBar.this.host.getPhotoView().setFilterLassoHardness(channelSpec2.secondValue);
                            AppDatabase.getInstance().putInt(FilterShapeBar.this.keyPrefix + ".LassoHardness", channelSpec2.secondValue);
                            FilterShapeBar.this.host.getPhotoView().setFilterEraserHardness(channelSpec3.secondValue);
                            AppDatabase.getInstance().putInt(FilterShapeBar.this.keyPrefix + ".EraserHardness", channelSpec3.secondValue);
                        }
                        // i5 is the handle index chosen in the dialog. The handle's full state
                        // string is persisted so applyState can restore it.
                        FilterShapeBar.this.host.getPhotoView().getBrushHandle().setHandleIndex(i5);
                        AppDatabase.getInstance().putString(FilterShapeBar.this.keyPrefix + ".BrushHandle", FilterShapeBar.this.host.getPhotoView().getBrushHandle().getHandleState());
                        FilterShapeBar.this.host.getPhotoView().postInvalidate();
                    }
                });
            }
        });
        this.groupLayouts[2].addView(this.brushSizeButton, this.weightParams);
        this.undoButton = ViewUtils.createSpinner(context);
        this.undoButton.setImageDrawable(util.ResourceUtils.getIcon(context, res.DrawableIds.iconUndo, iconTint));
        this.undoButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Undo and redo do not refresh the buttons' enabled state themselves;
                // refreshUndoState or refreshModeUi does that.
                FilterShapeBar.this.host.getPhotoView().undoBrush();
            }
        });
        this.groupLayouts[2].addView(this.undoButton, this.weightParams);
        this.redoButton = ViewUtils.createSpinner(context);
        this.redoButton.setImageDrawable(util.ResourceUtils.getIcon(context, res.DrawableIds.iconRedo, iconTint));
        this.redoButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FilterShapeBar.this.host.getPhotoView().redoBrush();
            }
        });
        this.groupLayouts[2].addView(this.redoButton, this.weightParams);
        setBrushLayoutVisible(false);
        // The bar starts hidden; applyState shows it only for filters that support mode 2 or mode
        // 3.
        setVisibility(8);
        // Gives the brush mode buttons a parent before the first real layout; onLayout repeats
        // this with the measured width.
        applyWidthLayout(0);
    }

    private void showModeToast(int i, boolean z) {
        Context context = getContext();
        // Chooses the message by mode: 2, 3, or any other value.
        String str = i == 2 ? util.ResourceUtils.getString(context, 516) : i == 3 ? util.ResourceUtils.getString(context, 517) : util.ResourceUtils.getString(context, 515);
        int i2 = 1200;
        // Only the first hint for mode 3 (when z is true) stays up longer: 2500 ms instead of 1200
        // ms.
        if (z && i == 3) {
            i2 = 2500;
        }
        // Cleared on any toast, including those from the mode switch, so later refreshHint calls
        // always use the short duration.
        this.hintPending = false;
        ToastHelper.showMessageWithView(context, str, i2, this, 49, 49);
    }

    /**
     * Returns the lowest supported mode from bits 1, 2 and 4, and 1 when none is set. For example,
     * flags 6 give 2.
     */
    private int filterModeFromFlags(int i) {
        if ((i & 1) != 0) {
            return 1;
        }
        if ((i & 2) != 0) {
            return 2;
        }
        if ((i & 4) != 0) {
            return 3;
        }
        return 1;
    }

    private void showMaskColorPalette() {
        Context context = getContext();
        // The popup's grid is filled with colour swatches plus a text button for no colour; each
        // click dismisses the popup and applies the choice.
        final QuickActionPopup quickActionPopup = new QuickActionPopup(context);
        ColorGrid colorGrid = new ColorGrid(context);
        View.OnClickListener colorClickListener = new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                quickActionPopup.dismiss();
                // The text button is not a ColorLabelView, so it leaves i at 0, which turns the
                // mask off and deselects the button.
                int i = 0;
                if (view instanceof ColorLabelView) {
                    i = ((ColorLabelView) view).getColor();
                }
                FilterShapeBar.this.maskColorButton.setSelected(i != 0);
                FilterShapeBar.this.host.getPhotoView().setFilterShapeMaskColor(i);
                FilterShapeBar.this.host.getPhotoView().postInvalidate();
            }
        };
        int[] iArr = {-2130771968, -2147418113, -2147418368, -2130771713, -2147483393, -2130706688, -2130706433, Integer.MIN_VALUE, 0};
        int i = 0;
        int i2 = 0;
        // Two colors per row; the "none" entry (0) takes a full row
        for (int i3 = 0; i3 < 9; i3++) {
            int i4 = iArr[i3];
            // Starts a fresh row if a colour already occupies column 0 of the current row. The 0
            // entry then spans both columns.
            if (i4 == 0) {
                AppCompatButton createAppCompatWidget = ViewUtils.createAppCompatWidget(context);
                createAppCompatWidget.setText(util.ResourceUtils.getString(context, 89));
                createAppCompatWidget.setOnClickListener(colorClickListener);
                if (i != 0) {
                    i2++;
                    i = 0;
                }
                colorGrid.addView((View) createAppCompatWidget, new ColorGridParams(ColorGrid.single(i2), ColorGrid.span(i, 2, ColorGrid.defaultAlignment)));
            } else {
                ColorLabelView colorLabelView = new ColorLabelView(context);
                colorLabelView.setColor(i4);
                colorLabelView.setOnClickListener(colorClickListener);
                colorGrid.addView((View) colorLabelView, new ColorGridParams(ColorGrid.single(i2), ColorGrid.single(i)));
            }
            // The column goes 0 then 1, and the row advances after every second cell. With eight
            // colours, the 0 entry lands at row 4, column 0 without needing the extra bump.
            i++;
            if (i == 2) {
                i2++;
                i = 0;
            }
        }
        quickActionPopup.setContentView(colorGrid);
        quickActionPopup.showQuick(this.maskColorButton);
    }

    /**
     * Uses VISIBLE (0) and GONE (8), so the row takes no space while collapsed.
     */
    private void setBrushLayoutVisible(boolean z) {
        if (z) {
            this.brushRow.setVisibility(0);
        } else {
            this.brushRow.setVisibility(8);
        }
    }

    private void setFilterShapeObject(boolean z) {
        ShapeObject item = this.shapeManager.getItem(this.shapeIndex);
        // The ratio is captured only when the user picks a new shape (onSelect). Reapplying a
        // shape after a mode change or applyState passes false.
        if (z) {
            item.captureRatio(false);
        }
        this.host.getPhotoView().setFilterShapeObject(item);
        // The picker icon is refreshed so it shows the shape that was just installed.
        updateShapeIcon();
    }

    private void showShapeHandleMenu() {
        // Without a shape object there is nothing to guide or adjust, so no dialog opens.
        if (this.host.getPhotoView().getFilterShapeObject() == null) {
            return;
        }
        // The listener connects the guide dialog to the photo view. Disabled handles are stored
        // under ".HandleOff" and align guides under ".AlignmentGuides", and load reads both back.
        GuideDialog.show(getContext(), this.handlesButton, new GuideDialog.GuideListener() {
            @Override // app.activity.GuideDialog.GuideListener
            public void onItemChanged(SelectableItem selectableItem, int i) {
                FilterShapeBar.this.host.getPhotoView().postInvalidate();
            }

            @Override // app.activity.GuideDialog.GuideListener
            public String getDisabledHandles() {
                return FilterShapeBar.this.host.getPhotoView().getFilterShapeDisabledHandles();
            }

            @Override // app.activity.GuideDialog.GuideListener
            public void setDisabledHandles(String str) {
                FilterShapeBar.this.host.getPhotoView().setFilterShapeDisabledHandles(str);
                PreferenceHelper.putString(FilterShapeBar.this.keyPrefix + ".HandleOff", str);
            }

            @Override // app.activity.GuideDialog.GuideListener
            public View getAnchorView() {
                // The whole bar is used as the anchor view.
                return FilterShapeBar.this;
            }

            @Override // app.activity.GuideDialog.GuideListener
            public float getScale() {
                return FilterShapeBar.this.host.getPhotoView().getScale();
            }

            @Override // app.activity.GuideDialog.GuideListener
            public SelectableItem getSelectedItem() {
                return FilterShapeBar.this.host.getPhotoView().getFilterShapeObject();
            }

            @Override // app.activity.GuideDialog.GuideListener
            public void setAlignGuide(String str) {
                FilterShapeBar.this.host.getPhotoView().setFilterShapeAlignGuide(str);
                AppDatabase.getInstance().putString(FilterShapeBar.this.keyPrefix + ".AlignmentGuides", str);
            }

            @Override // app.activity.GuideDialog.GuideListener
            public String getAlignGuide() {
                return FilterShapeBar.this.host.getPhotoView().getFilterShapeAlignGuide();
            }
        });
    }

    private void toggleBrushLayout() {
        // Flips between VISIBLE and GONE; any state other than VISIBLE counts as hidden.
        setBrushLayoutVisible(this.brushRow.getVisibility() != 0);
    }

    private void refreshModeUi() {
        // Derives all UI state from the photo view rather than from filterMode, so it also follows
        // changes made by resetFilter.
        int filterMode = this.host.getPhotoView().getFilterMode();
        if (filterMode == 2) {
            this.modeSwitch.setMode(1);
            // INVISIBLE (4) hides the unused groups but keeps their space, so the frame does not
            // change size between modes.
            this.groupLayouts[0].setVisibility(4);
            this.groupLayouts[1].setVisibility(0);
            this.groupLayouts[2].setVisibility(4);
            this.invertButton.setVisibility(0);
        } else if (filterMode == 3) {
            this.modeSwitch.setMode(2);
            int filterBrushMode = this.host.getPhotoView().getFilterBrushMode();
            // Map the brush mode to its button index
            int i = 3;
            if (filterBrushMode == 4) {
                i = 0;
            } else if (filterBrushMode == 1) {
                i = 1;
            } else if (filterBrushMode == 2) {
                i = 2;
            } else if (filterBrushMode != 3) {
                i = 0;
            }
            for (int i3 = 0; i3 < this.brushButtons.length; i3++) {
                this.brushButtons[i3].setSelected(i3 == i);
            }
            // The collapsed brush mode button shows the icon of the active brush mode.
            this.brushModeButton.setImageDrawable(util.ResourceUtils.getIcon(getContext(), this.brushIcons[i]));
            updateUndoRedo();
            this.groupLayouts[0].setVisibility(4);
            this.groupLayouts[1].setVisibility(4);
            this.groupLayouts[2].setVisibility(0);
            this.invertButton.setVisibility(0);
        } else {
            this.modeSwitch.setMode(0);
            this.groupLayouts[0].setVisibility(0);
            this.groupLayouts[1].setVisibility(4);
            this.groupLayouts[2].setVisibility(4);
            this.invertButton.setVisibility(4);
        }
        // Selection shows the photo view's inversion state in every mode, even while the button is
        // invisible.
        this.invertButton.setSelected(this.host.getPhotoView().isFilterInverted());
    }

    private void applyWidthLayout(int i) {
        int widthBucket = util.ResourceUtils.getWidthBucket(getContext(), i);
        // Returning early matters because the branches below insert views. Without it, every
        // layout pass would re-add the brush buttons and collapse the pop-out row.
        if (this.lastWidthBucket == widthBucket) {
            return;
        }
        this.lastWidthBucket = widthBucket;
        // Narrow: brush mode buttons go into the pop-out row; wide: inline after the mode button
        if (widthBucket < 600) {
            this.brushModeButton.setVisibility(0);
            this.brushFrame.setLayoutParams(this.narrowFrameParams);
            int i2 = 0;
            for (ImageButton imageButton : this.brushButtons) {
                // removeFromParent detaches the button first, so a view is never added while it
                // still has a parent. Indexes 0 to 3 place the brush buttons before the close
                // button.
                this.brushRow.addView(ViewUtils.removeFromParent(imageButton), i2, this.weightParams);
                i2++;
            }
        } else {
            this.brushModeButton.setVisibility(8);
            this.brushFrame.setLayoutParams(this.wideFrameParams);
            int i3 = 1;
            for (ImageButton imageButton2 : this.brushButtons) {
                // Positions 1 to 4 put the brush buttons after brushModeButton, which is hidden
                // here, and before the size, undo and redo buttons.
                this.groupLayouts[2].addView(ViewUtils.removeFromParent(imageButton2), i3, this.weightParams);
                i3++;
            }
        }
        // Moving the buttons ends with the pop-out row collapsed, whichever side they went to.
        setBrushLayoutVisible(false);
    }

    private void updateShapeIcon() {
        Context context = getContext();
        // Applies the theme icon tint to the shape's drawable.
        this.shapePickerButton.setImageDrawable(util.ResourceUtils.tintDrawable(this.shapeManager.getDrawable(context, this.shapeIndex), util.ResourceUtils.getIconTint(context)));
    }

    private void updateUndoRedo() {
        // Each button is enabled only while the photo view reports at least one step in that
        // direction.
        this.undoButton.setEnabled(this.host.getPhotoView().getFilterBrushUndoCount() > 0);
        this.redoButton.setEnabled(this.host.getPhotoView().getFilterBrushRedoCount() > 0);
    }

    @Override // app.activity.FilterShapeManager.OnItemSelectListener
    public void onSelect(int i) {
        this.shapeIndex = i;
        setFilterShapeObject(true);
    }

    /**
     * Keeps filterMode when the filter's flags support it; otherwise it falls back to the lowest
     * supported mode. For example, filterMode 3 with flags 3 lacks bit 4, so the result is 1.
     */
    public int resolveMode(BaseFilter baseFilter) {
        int flags = baseFilter.getFlags();
        int i = this.filterMode;
        if (i == 2) {
            if ((flags & 2) == 0) {
                return filterModeFromFlags(flags);
            }
        } else if (i == 3) {
            if ((flags & 4) == 0) {
                return filterModeFromFlags(flags);
            }
        } else if ((flags & 1) == 0) {
            return filterModeFromFlags(flags);
        }
        return i;
    }

    /**
     * Snaps a plain shape's bounds through setBoundsRounded. This happens only in mode 2, for a
     * RoundRectShape with no active rounding, an angle that is a multiple of 90 and a hardness of
     * 100.
     */
    public void syncShapeBounds() {
        if (this.host.getPhotoView().getFilterMode() != 2) {
            return;
        }
        SelectableItem filterShapeObject = this.host.getPhotoView().getFilterShapeObject();
        if (filterShapeObject instanceof RoundRectShape) {
            RoundRectShape roundRectShape = (RoundRectShape) filterShapeObject;
            // Any one of these conditions leaves the shape as it is. For example, an angle of 45
            // gives 45 % 90 = 45, which is not 0, so the method returns.
            if ((roundRectShape.getRound() > 0 && roundRectShape.getRoundCorners() != 0) || roundRectShape.getAngle() % 90.0f != 0.0f || this.host.getPhotoView().getFilterShapeHardness() != 100) {
                return;
            }
            RectF rectF = new RectF();
            // Sorted bounds give a left not above right and a top not above bottom before they are
            // rewritten.
            roundRectShape.getSortedBounds(rectF);
            roundRectShape.setBoundsRounded(rectF.left, rectF.top, rectF.right, rectF.bottom);
        }
    }

    public void hide() {
        setVisibility(8);
    }

    /**
     * Sets the key prefix first, because every later lookup here builds its key from it. Then it
     * restores the last mode, guides, handles, mask colour and shape.
     */
    public void load(String str) {
        this.keyPrefix = str;
        String string = AppDatabase.getInstance().getString(this.keyPrefix + ".FilterModeLast", "");
        // An empty or unknown stored value gives mode 1, which matches the empty string that
        // saveLast writes for mode 1.
        boolean equals = "shape".equals(string);
        if (equals) {
            this.filterMode = 2;
        } else if ("brush".equals(string)) {
            this.filterMode = 3;
        } else {
            this.filterMode = 1;
        }
        this.shapeIndex = 0;
        // Resets the shape manager before the stored shape name is looked up.
        this.shapeManager.reset();
        this.host.getPhotoView().setFilterShapeAlignGuide(AppDatabase.getInstance().getString(this.keyPrefix + ".AlignmentGuides", ""));
        this.host.getPhotoView().setFilterShapeDisabledHandles(PreferenceHelper.getString(this.keyPrefix + ".HandleOff"));
        this.host.getPhotoView().setFilterShapeMaskColor(this.maskColor);
        this.maskColorButton.setSelected(this.maskColor != 0);
        String string2 = AppDatabase.getInstance().getString(this.keyPrefix + ".ShapeLast", "");
        // indexOfName turns the stored name back into an index.
        this.shapeIndex = this.shapeManager.indexOfName(string2);
        updateShapeIcon();
    }

    public void refreshUndoState() {
        updateUndoRedo();
    }

    /**
     * Applies a filter's flag bits to the bar, then pushes stored brush and shape settings to the
     * photo view, falling back to the filter's defaults.
     */
    public void applyState(BaseFilter baseFilter) {
        int flags = baseFilter.getFlags();
        this.filterFlags = flags;
        // Counts the supported modes. The mode switch is shown only when there are at least two to
        // cycle through.
        int i = (flags & 1) != 0 ? 1 : 0;
        if ((flags & 2) != 0) {
            i++;
        }
        if ((flags & 4) != 0) {
            i++;
        }
        this.hardnessEnabled = (flags & 32) == 0;
        this.extraRow.setVisibility((flags & 128) == 0 ? 0 : 8);
        this.modeSwitch.setVisibility(i > 1 ? 0 : 8);
        int i2 = this.filterFlags;
        // Mask 6 is bits 2 and 4: the bar appears only when the filter supports mode 2 or mode 3.
        // Flags of just 1 hide it.
        if ((i2 & 6) != 0) {
            setVisibility(0);
            refreshModeUi();
            int shapeHardness = AppDatabase.getInstance().getInt(this.keyPrefix + ".ShapeHardness", baseFilter.getHardness());
            int brushSize = AppDatabase.getInstance().getInt(this.keyPrefix + ".BrushSize", baseFilter.getBrushSize());
            // With hardness turned off, brush, lasso and eraser hardness are forced to 100 instead
            // of their stored values.
            int brushHardness = this.hardnessEnabled ? AppDatabase.getInstance().getInt(this.keyPrefix + ".BrushHardness", baseFilter.getBrushHardness()) : 100;
            int lassoHardness = this.hardnessEnabled ? AppDatabase.getInstance().getInt(this.keyPrefix + ".LassoHardness", baseFilter.getLassoHardness()) : 100;
            // The eraser falls back to the brush's size and hardness when it has no stored values
            // of its own.
            int eraserSize = AppDatabase.getInstance().getInt(this.keyPrefix + ".EraserSize", brushSize);
            int eraserHardness = this.hardnessEnabled ? AppDatabase.getInstance().getInt(this.keyPrefix + ".EraserHardness", brushHardness) : 100;
            String string = AppDatabase.getInstance().getString(this.keyPrefix + ".BrushHandle", "");
            this.host.getPhotoView().setFilterShapeHardness(shapeHardness);
            this.host.getPhotoView().setFilterBrushSize(brushSize);
            this.host.getPhotoView().setFilterBrushHardness(brushHardness);
            this.host.getPhotoView().setFilterLassoHardness(lassoHardness);
            this.host.getPhotoView().setFilterEraserSize(eraserSize);
            this.host.getPhotoView().setFilterEraserHardness(eraserHardness);
            this.host.getPhotoView().getBrushHandle().setHandleState(string);
        } else {
            setVisibility(8);
        }
        // In mode 2 the shape object is reinstalled without a ratio capture.
        if (this.host.getPhotoView().getFilterMode() == 2) {
            setFilterShapeObject(false);
        }
        setBrushLayoutVisible(false);
    }

    public void onReset() {
    }

    public void restoreState(Bundle bundle, String str) {
        boolean z;
        // Mode values other than 2 and 3, including a missing entry, restore as 1.
        int i = bundle.getInt(str + ".Mode", 1);
        if (i == 2) {
            this.filterMode = 2;
        } else if (i == 3) {
            this.filterMode = 3;
        } else {
            this.filterMode = 1;
        }
        String str2 = bundle.getString(str + ".Shape", "");
        // The shape is stored by name and turned back into an index through the manager.
        this.shapeIndex = this.shapeManager.indexOfName(str2);
        updateShapeIcon();
        int i2 = bundle.getInt(str + ".ShapeMaskColor", 0);
        this.host.getPhotoView().setFilterShapeMaskColor(i2);
        ImageButton imageButton = this.maskColorButton;
        // The mask button is shown as selected whenever a non-zero mask colour is restored.
        if (i2 != 0) {
            z = true;
        } else {
            z = false;
        }
        imageButton.setSelected(z);
        boolean z2 = bundle.getBoolean(str + ".Invert", false);
        this.host.getPhotoView().setFilterInverted(z2);
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // The width passed on is right minus left, and it is applied only when the layout actually
        // changed.
        if (z) {
            applyWidthLayout(i3 - i);
        }
    }

    public void saveState(Bundle bundle, String str) {
        // Each key combines the caller's prefix with a fixed suffix, and restoreState reads the
        // same keys.
        bundle.putInt(str + ".Mode", this.filterMode);
        bundle.putString(str + ".Shape", this.shapeManager.getName(this.shapeIndex));
        bundle.putInt(str + ".ShapeMaskColor", this.host.getPhotoView().getFilterShapeMaskColor());
        bundle.putBoolean(str + ".Invert", this.host.getPhotoView().isFilterInverted());
    }

    public void saveLast(BaseFilter baseFilter) {
        boolean saveMode;
        boolean saveShape;
        // With a null filter both values are saved. Otherwise the mode is saved only when at least
        // two modes are supported, and the shape only when mode 2 is supported.
        if (baseFilter != null) {
            int flags = baseFilter.getFlags();
            int count = (flags & 1) != 0 ? 1 : 0;
            if ((flags & 2) != 0) {
                count++;
            }
            if ((flags & 4) != 0) {
                count++;
            }
            saveMode = count > 1;
            saveShape = (flags & 2) != 0;
        } else {
            saveMode = true;
            saveShape = true;
        }
        // Mode 1 is stored as the empty string, which load maps back to 1.
        String str = "";
        if (saveMode) {
            int i = this.filterMode;
            if (i == 2) {
                str = "shape";
            } else if (i == 3) {
                str = "brush";
            }
            AppDatabase.getInstance().putString(this.keyPrefix + ".FilterModeLast", str);
        }
        if (saveShape) {
            AppDatabase.getInstance().putString(this.keyPrefix + ".ShapeLast", this.shapeManager.getName(this.shapeIndex));
        }
    }

    /**
     * Shows a mode hint only for filters with at least two modes. The first such hint can get the
     * longer duration in mode 3.
     */
    public void refreshHint() {
        int i = this.filterFlags;
        int i2 = (i & 1) != 0 ? 1 : 0;
        if ((i & 2) != 0) {
            i2++;
        }
        if ((i & 4) != 0) {
            i2++;
        }
        if (i2 > 1) {
            showModeToast(this.host.getPhotoView().getFilterMode(), this.hintPending);
        }
    }

    public void setShapeMaskButtonVisible(boolean z) {
        // GONE (8) rather than INVISIBLE, so the other buttons in the shape group share its space.
        this.maskColorButton.setVisibility(z ? 0 : 8);
    }
}
