/*
 * Drives the free-crop filter (a FreeCropFilter) over the photo view. buildLayout creates the trim
 * checkbox, the background-color swatch and toggle, and a FilterShapeBar, then registers for five
 * photo-view event types. An event of type 1 loads saved preferences and calls restoreState, which
 * sets up the photo view's filter and overlay and renders once through applyFilter. applyFilter
 * copies the color choice into the filter and renders it in the background, syncing the shape bar
 * when the busy dialog closes. onLayoutChanged moves the same controls between the toolbar row and
 * the secondary panel, and saveState writes the values a later type 1 event reads back.
 */
package app.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.activity2.RestoreParam;
import crop.FreeCropFilter;
import app.database.AppDatabase;
import app.curve.EditEvent;
import filter.BaseFilter;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ColorLabelView;
import lib.widget.ColorPickerBase;
import lib.widget.ErrorReporter;
import lib.widget.ToastHelper;
import lib.widget.ViewUtils;
import res.DimenIds;
import res.DrawableIds;
import util.ResourceUtils;

public class FilterControlPanel extends ToolPanel {

    private FilterShapeBar shapeView;
    private LinearLayout controlsRow;
    private LinearLayout panelLayout;

    private CheckBox trimCheckBox;
    private ColorLabelView colorSwatch;
    private ImageButton colorToggle;

    /**
     * Vertical toolbar container that holds controlsRow above the shape bar.
     */
    private LinearLayout mainLayout;
    private LinearLayout trimRow;
    private LinearLayout colorRow;
    private LinearLayout colorPanel;

    /**
     * Created once in buildLayout; every render, apply and restore in this panel works on this
     * same filter instance, whose color object is set again before each render.
     */
    private BaseFilter filter;

    /**
     * Each array is indexed by placement: element 0 is used when the controls sit in the toolbar
     * row (layout active) and element 1 when they sit in the secondary panel, as chosen in
     * onLayoutChanged.
     */
    private LinearLayout.LayoutParams[] rowParams;
    private LinearLayout.LayoutParams[] colorRowParams;
    private LinearLayout.LayoutParams[] colorColumnParams;

    public FilterControlPanel(TabbedContentLayout contentLayout) {
        super(contentLayout);
        buildLayout(getContext());
    }

    /**
     * Re-renders after a color change without syncing the shape bar; because syncShape is false,
     * the message flag has no effect and no toast or hint appears.
     */
    private void updateColorState(boolean immediate) {
        applyFilter(false, immediate, true, null);
    }

    /**
     * Renders in the background behind a busy dialog. With syncShape set, the dismiss callback
     * pushes the filter state into the shape bar and shows the filter's message if it has one, or
     * else the shape hint when showMessage is set; onComplete runs last and any exception it
     * throws is logged, not rethrown.
     */
    private void applyFilter(boolean syncShape, boolean reloadMask,
                             boolean showMessage, Runnable onComplete) {

        // With the toggle off, the color object is set to null, so the swatch keeps its color but
        // the filter gets none.
        if (this.colorToggle.isSelected()) {
            this.filter.setObject("color", this.colorSwatch.getColor());
        } else {
            this.filter.setObject("color", null);
        }

        BusyDialogController controller = new BusyDialogController(getContext());
        controller.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController controller) {
                if (syncShape) {
                    shapeView.applyState(filter);
                    String message = filter.getMessage();
                    if (message != null) {
                        ToastHelper.showMessageWithView(getContext(), message,
                                Toast.LENGTH_SHORT, getPhotoView(),
                                Gravity.CENTER, Gravity.CENTER);
                    } else if (showMessage) {
                        shapeView.refreshHint();
                    }
                }
                if (onComplete != null) {
                    try {
                        onComplete.run();
                    } catch (Exception e) {
                        log.Log2.logException(e);
                    }
                }
            }
        });

        controller.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Render errors are caught inside the background runnable and shown through
                    // ErrorReporter instead of escaping the runnable.
                    getPhotoView().renderFilter(filter);
                } catch (LException e) {
                    ErrorReporter.showErrorWithException(getContext(),
                            44, e, true);
                }
            }
        });
    }

    /**
     * Creates every view once; the trim row, swatch and toggle are created here, but only
     * onLayoutChanged places them into a row.
     */
    private void buildLayout(Context context) {

        addActionButton(DrawableIds.iconApply, ResourceUtils.getString(context, 53), new Runnable() {
            @Override
            public void run() {
                // The options string is a comma-terminated list: with the trim box checked it is
                // "FilterFitSize,", otherwise it is empty.
                boolean fitSize = trimCheckBox.isChecked();
                String options = "";
                if (fitSize) {
                    options = options + "FilterFitSize" + ",";
                }
                if (getPhotoView().getPreviewBitmap() != null) {
                    shapeView.syncShapeBounds();
                }
                // On apply, the swatch color is passed only while the toggle is selected.
                filter.setObject("color", colorToggle.isSelected() ? colorSwatch.getColor() : null);
                apply(options);
            }
        });

        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT; the weighted variant uses width
        // 0 and weight 1 so it takes the leftover space in a horizontal row.
        LinearLayout.LayoutParams wrapContent =
                new LinearLayout.LayoutParams(-1, -2);
        LinearLayout.LayoutParams wrapContentWeighted =
                new LinearLayout.LayoutParams(0, -2, 1.0f);

        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        getToolbarLayout().addView(mainLayout, wrapContent);

        controlsRow = new LinearLayout(context);
        controlsRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsRow.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden until onLayoutChanged shows either this row or panelLayout.
        controlsRow.setVisibility(View.GONE);
        int endPad = ResourceUtils.getDimension(context, DimenIds.rowBottomPadding);
        controlsRow.setPadding(0, 0, 0, endPad);
        mainLayout.addView(controlsRow, wrapContent);

        panelLayout = new LinearLayout(context);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout.setVisibility(View.GONE);
        getSecondaryLayout().addView(panelLayout, wrapContent);

        trimRow = new LinearLayout(context);
        trimRow.setOrientation(LinearLayout.HORIZONTAL);

        rowParams = new LinearLayout.LayoutParams[]{wrapContentWeighted, wrapContent};

        trimCheckBox = ViewUtils.createCenteredWidget(context);

        trimCheckBox.setText(ResourceUtils.getString(context, 145));
        trimCheckBox.setSingleLine(true);
        // Each click stores the checkbox state under "Crop.Free.Trim"; an event of type 1 reads it
        // back with a default of true.
        trimCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDatabase.getInstance().putBoolean(getToolName() + ".Trim", trimCheckBox.isChecked());
            }
        });
        trimRow.addView(trimCheckBox);

        // colorRow sits inside controlsRow and receives the swatch and toggle in toolbar
        // placement; colorPanel plays the same role in the secondary panel.
        colorRow = new LinearLayout(context);
        colorRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsRow.addView(colorRow);

        colorPanel = new LinearLayout(context);
        colorPanel.setOrientation(LinearLayout.HORIZONTAL);
        int swatchTopPad = ResourceUtils.getDimension(context, DimenIds.panelTopPadding);
        colorPanel.setPadding(0, swatchTopPad, 0, 0);
        panelLayout.addView(colorPanel, wrapContent);

        // The same object is element 0 of both colorRowParams and colorColumnParams, so in the
        // toolbar both the swatch and the toggle get the 4dp start margin.
        LinearLayout.LayoutParams wrapWithMargin =
                new LinearLayout.LayoutParams(-2, -2);
        wrapWithMargin.setMarginStart(ResourceUtils.dpToPx(context, 4));

        colorSwatch = new ColorLabelView(context);
        // Starting color only; an event of type 1 replaces it with the stored background color,
        // which defaults to 0.
        colorSwatch.setColor(0);

        colorSwatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickColor(colorSwatch);
            }
        });

        colorRowParams = new LinearLayout.LayoutParams[]{wrapWithMargin, wrapContentWeighted};

        colorToggle = ViewUtils.createSpinner(context);
        colorToggle.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.iconColor));
        colorToggle.setMinimumWidth(ResourceUtils.dpToPx(context, 42));

        colorToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle's selected state is the only on/off flag for the background color;
                // flipping it re-renders so the filter takes up or drops the swatch color.
                colorToggle.setSelected(!colorToggle.isSelected());
                updateColorState(false);
            }
        });

        colorColumnParams = new LinearLayout.LayoutParams[]{wrapWithMargin, wrapContentWeighted};

        shapeView = new FilterShapeBar(context, this);
        shapeView.setShapeMaskButtonVisible(false);

        LinearLayout.LayoutParams shapeViewParams =
                new LinearLayout.LayoutParams(-1, -2, 1.0f);
        mainLayout.addView(shapeView, shapeViewParams);

        filter = new FreeCropFilter(context, "LCropFreeFilter",
                "LCropFreeFilter");

        // Registers for event types 1, 2, 5, 8 and 10, the same types that onEvent's switch
        // handles.
        getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 8, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 10, this);
    }

    /**
     * Any undo step in the shape mask marks the tool modified; an undo count of 0 clears the flag,
     * which lets canClose return true.
     */
    private void updateShapeMask(int undoCount) {
        setModified(undoCount > 0);
        shapeView.refreshUndoState();
    }

    /**
     * Order matters here: the shape bar loads and restores its mode before that mode is pushed to
     * the photo view, the filter is prepared before its bitmap size and overlay are set, and the
     * first render comes last.
     */
    private void restoreState(RestoreParam state) {
        shapeView.load(getToolName());

        if (state != null) {
            shapeView.restoreState(state.bundle, getToolName() + ".FilterMode");
        }

        boolean modeChanged = getPhotoView().setFilterMode(
                shapeView.resolveMode(filter));

        // Only a fresh open sets the filter inverted; with saved state, setFilterInverted is not
        // called.
        if (state == null) {
            getPhotoView().setFilterInverted(true);
        }

        getPhotoView().setFilterBrushMode(1);

        // Bit 0x100 of the filter's flags is passed to the photo view as the filter option.
        boolean isFitSize = (this.filter.getFlags() & 0x100) != 0;
        getPhotoView().setFilterOption(isFitSize);

        getPhotoView().resetFilter();

        // Loading state is not a user edit, so the modified flag is cleared before the first
        // render.
        setModified(false);

        // A prepare failure is only logged; the method still sets the bitmap size and overlay and
        // renders.
        try {
            this.filter.prepare();
        } catch (LException e) {
            log.Log2.logException(e);
        }
        this.filter.setBitmapSize(getPhotoView().getBitmapWidth(),
                getPhotoView().getBitmapHeight());
        getPhotoView().setOverlayObject(this.filter.createOverlay(getContext()));

        // The hint can show only on a fresh open where setFilterMode returned true; a restore from
        // a saved bundle never shows it.
        boolean showMessage = (state == null && modeChanged);
        applyFilter(true, false, showMessage, null);
    }

    /**
     * The picker opens with the swatch color and alpha enabled. A picked color updates the swatch
     * and is stored under "Crop.Free.BackgroundColor"; it is re-rendered at once only if the
     * toggle is selected, otherwise it waits until the toggle is turned on.
     */
    private void pickColor(final ColorLabelView swatch) {
        ColorPickerBase picker = new ColorPickerBase() {
            @Override
            public int getInitialColor() {
                return swatch.getColor();
            }

            @Override
            public void onColorSelected(int color) {
                swatch.setColor(color);
                AppDatabase.getInstance().putInt(getToolName() + ".BackgroundColor", color);
                if (colorToggle.isSelected()) {
                    updateColorState(false);
                }
            }
        };
        picker.setAlphaEnabled(true);
        picker.buildView(getContext());
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        // Panel state is saved only while the tool is active; the ".FilterMode" and
        // ".ColorEnabled" keys match the ones read in restoreState and onEvent.
        if (isActive()) {
            shapeView.saveState(bundle, getToolName() + ".FilterMode");
            bundle.putBoolean(this.getToolName() + ".ColorEnabled", colorToggle.isSelected());
        }
    }

    @Override
    public void onLayoutChanged(boolean active) {
        super.onLayoutChanged(active);
        // Each control is detached with removeFromParent before addView, because a view that still
        // has a parent cannot be added to another one.
        if (active) {
            this.panelLayout.setVisibility(View.GONE);
            this.controlsRow.setVisibility(View.VISIBLE);

            ViewUtils.removeFromParent(trimRow);
            ViewUtils.removeFromParent(colorSwatch);
            ViewUtils.removeFromParent(colorToggle);

            // Index 0 puts the trim row before colorRow in the toolbar and at the top of the
            // secondary panel.
            controlsRow.addView(trimRow, 0, rowParams[0]);
            colorRow.addView(colorSwatch, colorRowParams[0]);
            colorRow.addView(colorToggle, colorColumnParams[0]);
        } else {
            this.controlsRow.setVisibility(View.GONE);
            this.panelLayout.setVisibility(View.VISIBLE);

            ViewUtils.removeFromParent(trimRow);
            ViewUtils.removeFromParent(colorSwatch);
            ViewUtils.removeFromParent(colorToggle);

            panelLayout.addView(trimRow, 0, rowParams[1]);
            colorPanel.addView(colorSwatch, colorRowParams[1]);
            colorPanel.addView(colorToggle, colorColumnParams[1]);
        }
    }

    @Override
    public void onEvent(EditEvent param) {
        super.onEvent(param);

        switch (param.type) {
            case 2:
                shapeView.saveLast(this.filter);
                break;
            case 5:
                setZoom(param.argInt);
                break;
            case 10:
                updateShapeMask(param.argInt);
                break;
            case 8:
                // In filter mode 2, any event of this type marks the tool modified; in other
                // modes, only a nonzero brush undo count does.
                if (getPhotoView().getFilterMode() == 2) {
                    setModified(true);
                } else {
                    setModified(getPhotoView().getFilterBrushUndoCount() > 0);
                }
                break;
            case 1: {
                setViewOptions(true, true);
                String title = ResourceUtils.getString(getContext(), 703);
                setTitle(title, getPhotoView().getImageInfo().getDisplayName());

                // Preferences written by the checkbox and the picker are loaded, with defaults
                // true and 0, before restoring.
                this.trimCheckBox.setChecked(
                        AppDatabase.getInstance().getBoolean(getToolName() + ".Trim", true));

                this.colorSwatch.setColor(
                        AppDatabase.getInstance().getInt(getToolName() + ".BackgroundColor", 0));

                RestoreParam restoreParam;
                // A RestoreParam argument carries a bundle written by saveState, so the toggle
                // comes from it (default off); otherwise the toggle starts off and restoreState
                // receives null.
                if (param.argObject instanceof RestoreParam) {
                    restoreParam = (RestoreParam) param.argObject;
                    this.colorToggle.setSelected(
                            restoreParam.bundle.getBoolean(getToolName() + ".ColorEnabled", false));
                } else {
                    restoreParam = null;
                    this.colorToggle.setSelected(false);
                }
                restoreState(restoreParam);
                break;
            }
        }
    }

    @Override
    public boolean canClose() {
        // A modified panel blocks closing.
        return !isModified();
    }

    @Override
    public String getToolName() {
        return "Crop.Free";
    }

    @Override
    public int getToolId() {
        return 4;
    }
}
