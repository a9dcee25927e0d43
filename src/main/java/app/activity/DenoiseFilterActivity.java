/*
 * Builds a denoise tool screen that shows each preset as a button in a grid, keeps one preset
 * selected and renders it onto the photo view. The constructor builds the layout and registers for
 * photo-view events 1, 2, 5, 7 and 10. Event 1 activates the tool and can restore the preset name,
 * its parameters and the panel state from a Bundle written by saveState. selectFilter switches
 * presets, clears the photo view's filter state and then calls showApplyDialog. showApplyDialog
 * either renders inside a busy dialog or refreshes the preview directly. presetPanel,
 * strengthPanel and selectedPreset are shared by all of these paths, and selectedPreset is null
 * after event 2 until the next selection.
 */
package app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

import app.activity2.RestoreParam;
import app.database.AppDatabase;
import app.curve.EditEvent;
import filter.BaseFilter;
import filter.FilterParam;
import filter.ParamCodec;
import filters.DenoiseFilters;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.ToastHelper;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * Hosts the denoise presets: one button per entry of filterPresets, and the selected preset drives
 * the photo view. Every saved key starts with "Denoise", the value of getToolName.
 */
public class DenoiseFilterActivity extends BaseCropFragment {

    /**
     * Vertical holder added to the toolbar layout, with presetPanel above strengthPanel.
     */
    private LinearLayout filterContainer;
    private FilterShapeBar presetPanel;
    private FilterPanelBar strengthPanel;

    /**
     * Built once in buildLayout and index-aligned with filterButtons, so button i always selects
     * filterPresets[i].
     */
    private BaseFilter[] filterPresets;

    /**
     * Null before the first selection and after event 2; selectFilter compares presets by identity
     * against this field.
     */
    private BaseFilter selectedPreset;
    private Button[] filterButtons;

    private LinearLayout buttonContainer;
    private ViewGrid buttonGrid;

    public DenoiseFilterActivity(TabbedContentLayout contentLayout) {
        super(contentLayout);
        // The layout is built in the constructor, so the presets, buttons and event registrations
        // exist before any event arrives.
        buildLayout(getContext());
    }

    @Override
    public int getToolId() {
        return 4;
    }

    @Override
    public String getToolName() {
        return "Denoise";
    }

    /**
     * Called from the strength panel's onChanged, whose flag becomes manualMode here: true takes
     * the quick prepare-and-refresh path, false renders in a busy dialog. reset is passed as
     * false, so the preset panel is not reapplied.
     */
    private void applyCurrentFilter(final boolean manualMode) {
        showApplyDialog(false, manualMode, true, null);
    }

    /**
     * A reset or non-manual call renders selectedPreset through the dialog's execute and does its
     * UI updates in the dismiss callback. A manual call without reset prepares the preset in place
     * and refreshes the preview. On both paths completionMethod runs last, and any exception it
     * throws is logged and swallowed.
     */
    private void showApplyDialog(final boolean reset, final boolean manualMode, final boolean showHint, final Runnable completionMethod) {
        if (reset || !manualMode) {
            BusyDialogController dialog = new BusyDialogController(getContext());
            dialog.setCallback(new BusyDialogController.DismissCallback() {
                @Override
                public void onDismiss(BusyDialogController controller) {
                    // The strength items are rebuilt after rendering, so they reflect the preset's
                    // current state.
                    strengthPanel.showItems(getToolName(), selectedPreset, reset);
                    // Only a preset switch (reset) reapplies the shape panel. The preset's own
                    // message takes priority, and refreshHint runs only when the preset has no
                    // message and showHint is set.
                    if (reset) {
                        presetPanel.applyState(selectedPreset);
                        String hint = selectedPreset.getMessage();
                        if (hint != null) {
                            ToastHelper.showMessageWithView(getContext(), hint, Gravity.NO_GRAVITY, getPhotoView(), Gravity.CENTER, Gravity.CENTER);
                        } else if (showHint) {
                            presetPanel.refreshHint();
                        }
                    }
                    if (completionMethod != null) {
                        try {
                            completionMethod.run();
                        } catch (Exception e) {
                            Log2.error(e);
                        }
                    }
                }
            });
            dialog.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        getPhotoView().renderFilter(selectedPreset);
                    } catch (LException e) {
                        // A render failure is shown to the user here instead of propagating out of
                        // the runnable.
                        ErrorReporter.showErrorWithException(getContext(), 44, e, true);
                    }
                }
            });
        } else {
            try {
                // A prepare failure is only logged, and the preview is still refreshed with
                // whatever state the preset holds.
                selectedPreset.prepare();
            } catch (LException e) {
                Log2.error(e);
            }

            strengthPanel.showItems(getToolName(), selectedPreset, reset);
            getPhotoView().refreshPreview();

            if (completionMethod != null) {
                try {
                    completionMethod.run();
                } catch (Exception e) {
                    Log2.error(e);
                }
            }
        }
    }

    private void buildLayout(Context context) {
        addActionButton(DrawableIds.ic_denoise, ResourceUtils.getString(context, 53), new Runnable() {
            @Override
            public void run() {
                apply(null);
            }
        });

        filterContainer = new LinearLayout(context);
        filterContainer.setOrientation(LinearLayout.VERTICAL);
        getToolbarLayout().addView(filterContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        presetPanel = new FilterShapeBar(context, this);
        filterContainer.addView(presetPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // onChanged feeds the flag into applyCurrentFilter, while onChangedWithFlag bypasses
        // rendering and only toggles the photo view's picker.
        strengthPanel = new FilterPanelBar(context, new FilterPanelBar.ChangeListener() {
            @Override
            public void onChanged(boolean reset) {
                applyCurrentFilter(reset);
            }

            @Override
            public void onChangedWithFlag(boolean shift, boolean reset) {
                getPhotoView().setPickerActive(shift, reset);
            }
        });
        filterContainer.addView(strengthPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The number of presets fixes the number of buttons created below.
        filterPresets = DenoiseFilters.create(context);

        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        getContentLayout().addView(buttonContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        filterButtons = new Button[filterPresets.length];
        for (int i = 0; i < filterPresets.length; i++) {
            // Copied into a final local so that each click listener selects its own preset and not
            // the final loop value.
            final int index = i;

            AppCompatButton button = ViewUtils.createAppCompatWidget(context);
            button.setText(filterPresets[i].getLabel());
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            // Horizontal padding is removed so the single-line, end-ellipsized label gets the full
            // cell width.
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter(index, null);
                }
            });
            filterButtons[i] = button;
        }

        buttonGrid = new ViewGrid(context, filterButtons, 1, 1);
        buttonContainer.addView(buttonGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // These are the same event types that onEvent handles.
        getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 7, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 10, this);
    }

    private void selectFilter(int index, RestoreParam restore) {
        // The index must be valid for filterPresets. Picking the preset that is already selected
        // returns at once, with no reset and no re-render.
        BaseFilter preset = filterPresets[index];
        if (preset == selectedPreset) {
            return;
        }

        // The outgoing preset is reset and its panel state saved before the switch, so coming back
        // to it later can reload that state.
        if (selectedPreset != null) {
            selectedPreset.reset();
            presetPanel.saveLast(selectedPreset);
        }
        selectedPreset = preset;

        for (int i = 0; i < filterButtons.length; i++) {
            filterButtons[i].setSelected(i == index);
        }

        // Loads the panel state under a key of the form "Denoise.<preset name>". Restore data
        // applied next overrides it.
        presetPanel.load(getToolName() + "." + selectedPreset.getName());
        if (restore != null) {
            presetPanel.restoreState(restore.state, getToolName() + ".FilterMode");
        }

        // The return value later decides whether a fresh selection shows the hint.
        boolean showCenter = getPhotoView().setFilterMode(presetPanel.resolveMode(selectedPreset));
        getPhotoView().setFilterBrushMode(1);
        getPhotoView().setFilterOption((selectedPreset.getFlags() & 0x100) != 0);
        // The photo view's filter is cleared and the modified flag dropped, so canClose returns
        // true until event 7 reports adjustments.
        getPhotoView().resetFilter();
        setModified(false);

        // The preset is reset to defaults. Its bitmap size is set before createOverlay runs, so
        // the overlay is built for the current bitmap dimensions.
        selectedPreset.reset();
        selectedPreset.setBitmapSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
        getPhotoView().setOverlayObject(selectedPreset.createOverlay(getContext()));

        if (restore != null) {
            // Reads the string written by saveState and decodes one value per parameter with
            // ParamCodec.read, in getParameters order. Because this runs after the reset, saved
            // values replace the defaults. A missing string leaves the defaults in place.
            String spec = restore.state.getString(getToolName() + ".Parameters", null);
            if (spec != null) {
                AppDatabase.PresetRecord restoration = new AppDatabase.PresetRecord();
                restoration.setData(spec);
                List<FilterParam> props = selectedPreset.getParameters();
                for (FilterParam prop : props) {
                    ParamCodec.read(restoration, prop);
                }
            }
        }

        boolean appliedEffect = false;
        // A restore never shows the hint. A fresh selection shows it only when setFilterMode
        // returned true.
        if (restore == null) {
            appliedEffect = showCenter;
        }

        // reset is true, which always takes the busy-dialog render path.
        showApplyDialog(true, false, appliedEffect, null);
    }

    @Override
    public boolean canClose() {
        return !isModified();
    }

    @Override
    public void onDeactivate() {
        strengthPanel.hidePanels();
        presetPanel.hide();
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);

        switch (event.type) {
            // Activation. The saved name is matched against the preset names, and the restore data
            // is passed on only when a preset matches. No match selects the first preset with
            // default values.
            case 1: {
                setViewOptions(true, true);
                setTitle(ResourceUtils.getString(getContext(), 601), getPhotoView().getImageInfo().getDescription());
                strengthPanel.hidePanels();

                RestoreParam restore = null;
                int index = -1;
                if (event.argObject instanceof RestoreParam) {
                    restore = (RestoreParam) event.argObject;
                    String preset = restore.state.getString(getToolName() + ".Name", null);
                    Log2.debug(this, "restoreFilter: " + preset);
                    for (int i = 0; i < filterPresets.length; i++) {
                        if (filterPresets[i].getName().equals(preset)) {
                            index = i;
                            break;
                        }
                    }
                }

                selectFilter(Math.max(index, 0), index >= 0 ? restore : null);
                break;
            }
            // Saves the current preset's panel state and clears the selection. As a result, the
            // next activation's selectFilter never returns early, even when it picks the same
            // preset again.
            case 2: {
                presetPanel.saveLast(selectedPreset);
                selectedPreset = null;
                break;
            }
            case 5: {
                setZoom(event.argInt);
                break;
            }
            case 7: {
                // Expects a preset to be selected. The modified flag mirrors whether that preset
                // has adjustments, and canClose reads this flag.
                setModified(selectedPreset.hasAdjustments());
                break;
            }
            case 10: {
                presetPanel.refreshUndoState();
                break;
            }
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);

        // Writes three keys only while active with a preset selected: Name, Parameters and
        // FilterMode. Event 1 and selectFilter read back exactly these keys.
        if (isActive()) {
            if (selectedPreset != null) {
                savedInstanceState.putString(getToolName() + ".Name", selectedPreset.getName());

                // Each parameter is encoded into one record and serialized as a single string,
                // which selectFilter decodes in the same order.
                AppDatabase.PresetRecord saving = new AppDatabase.PresetRecord();
                List<FilterParam> props = selectedPreset.getParameters();
                for (FilterParam prop : props) {
                    ParamCodec.write(saving, prop);
                }
                savedInstanceState.putString(getToolName() + ".Parameters", saving.getData());
                presetPanel.saveState(savedInstanceState, getToolName() + ".FilterMode");
            }
        }
    }

    @Override
    public void onLayoutChanged(boolean animated) {
        super.onLayoutChanged(animated);
        // Re-spreads the preset buttons across the grid after each layout change.
        buttonGrid.distribute(animated);
    }
}
