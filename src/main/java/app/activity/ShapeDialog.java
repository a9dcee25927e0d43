/*
 * Builds and shows an option dialog that edits a ShapeObject, or creates one when none is given,
 * through a ColorPanel preview that every control writes into. buildContent lays out the panel
 * above four tabbed pages: a shape grid, a primary color page, a secondary color page with a width
 * slider, and an advanced page of opacity, hue and saturation sliders with a color label. Button 0
 * builds a shape from the panel, tags it with the selected tab index and passes it to
 * ResultCallback; any other button reports a cancel. When a page picker closes, or the advanced
 * picker enters eyedropper mode, that picker becomes the target of setPickerColor and the sheet is
 * set not shown; opening the picker or leaving eyedropper mode reverses both. AlphaRow and
 * GridSpacingDecoration are helpers for the color pages and the shape grid.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.DeviceInfo;
import app.ui.drawable.PatternFillDrawable;
import app.storage.Formats;
import grid.ColorGrid;
import res.DrawableIds;
import shape.BackgroundFill;
import shape.ColorControls;
import shape.ShapeObject;
import shape.ShapeSettings;
import util.ResourceUtils;

/**
 * Implements PickerDialog so a host can forward sampled colors and dismiss it; the sheet field
 * holds only the dialog from the most recent buildContent call.
 */
public class ShapeDialog implements lib.widget.PickerDialog {

    /**
     * onSaveNew is called when no source shape was given, onUpdate with the source and the rebuilt
     * shape otherwise, and onCancel for any other button; the dialog catches and drops exceptions
     * thrown from all three.
     */
    public interface ResultCallback {
        void onSaveNew(ShapeObject shape);
        void onUpdate(ShapeObject srcShape, ShapeObject updateShape);
        void onCancel();
    }

    /**
     * This is the target of setPickerColor. It is cleared when a picker opens or leaves its
     * eyedropper, and set again when that picker closes or enters it. So a forwarded color only
     * reaches a picker whose dialog is hidden.
     */
    private lib.widget.PickerDialog dialog;
    /**
     * Assigned only after show at the end of buildContent, so dismiss and the two drag toggles
     * expect buildContent to have run first.
     */
    private lib.widget.OptionDialogBuilder sheet;
    /**
     * Read when the two page ColorPickerViews are created and again on each click of the advanced
     * color label, so a change after buildContent reaches only the advanced picker.
     */
    private boolean pickerEnabled = false;

    @Override
    public void dismiss() {
        // The forwarding target is dismissed and cleared first so no later setPickerColor call can
        // reach it, then the sheet itself is closed.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        sheet.dismissDialog();
    }

    /**
     * Passes false to the sheet's setShown; called when a page picker closes or the advanced
     * picker enters eyedropper mode, next to making that picker the forwarding target.
     */
    public void disablePanelDrag() {
        sheet.setShown(false);
    }

    /**
     * Passes true to setShown; called when a page picker opens or the advanced picker leaves
     * eyedropper mode, next to clearing the forwarding target.
     */
    public void enablePanelDrag() {
        sheet.setShown(true);
    }

    @Override
    public void setPickerColor(int color) {
        // With no target, as while a page picker is open or before any has closed, the color is
        // simply dropped.
        if (dialog != null) {
            dialog.setPickerColor(color);
        }
    }

    /**
     * Call this before buildContent if it should affect the two page pickers, which copy the flag
     * only when they are created.
     */
    public void setPickerEnabled(boolean enabled) {
        this.pickerEnabled = enabled;
    }

    /**
     * Delegates to ColorPanel's static helper with the same arguments; no instance state of this
     * dialog is involved.
     */
    public static void persistShape(String object, ShapeObject shape, int rectWidth) {
        ColorPanel.persistShape(object, shape, rectWidth);
    }

    /**
     * shape may be null to create a new shape; object goes to the panel's setup and again to
     * onShown on dismiss, and rectWidth and wheelType are used only by the panel setup.
     */
    public void buildContent(final Context context, String object, float density, final ShapeObject shape, final int rectWidth, String wheelType, final ShapeSettings settings, final ResultCallback callback) {
        // A new shape is created when no shape is given
        boolean addOption = shape == null;

        // Pixel sizes are computed once for the current density and reused as padding, spacing and
        // margins across all pages.
        int px4 = ResourceUtils.dpToPx(context, 4);
        int px8 = ResourceUtils.dpToPx(context, 8);
        int px3 = ResourceUtils.dpToPx(context, 3);
        final ColorStateList tint = ResourceUtils.getIconTint(context);
        // These LayoutParams objects are shared by several child views, so mutating one would
        // change every view that uses it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpWeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        LinearLayout.LayoutParams lpWeightVert = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        LinearLayout.LayoutParams lpWeightHorz = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        // Root content view
        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setPaddingRelative(px4, px4, px4, 0);

        // Color panel
        final ColorPanel panel = new ColorPanel(context);
        panel.setBackground(PatternFillDrawable.create(context, 0));
        // Settings and scale are applied before setup, which receives the possibly null shape and
        // prepares the panel state that all later getters read.
        panel.setSettings(settings);
        panel.setScale(density);
        panel.setup(object, shape, rectWidth, wheelType);
        rootView.addView(panel, lp);

        // The same listener sizes the panel now and is later registered as the dialog's cancel
        // listener, so each cancel reapplies the height from the device class.
        lib.widget.OptionDialogBuilder.OnCancelListener cancelListener = new lib.widget.OptionDialogBuilder.OnCancelListener() {
            @Override
            public void onCancel() {
                // Set the height of the color panel
                int iType = DeviceInfo.getDeviceClass(context);
                // Device classes below 2 get a 100dp panel and the rest 160dp; for example class 1
                // gives 100dp, which dpToPx turns into pixels for this density.
                int iHeight = iType < 2 ? 100 : 160;
                panel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx(context, iHeight)));
                // The preview is refreshed after the new layout params are set, so it follows the
                // new height.
                panel.refreshPreview();
            }
        };
        // Called once directly so the panel has its height before the dialog is built.
        cancelListener.onCancel();

        // Tab bar container
        lib.widget.TabBarLayout tabBar = new lib.widget.TabBarLayout(context);
        tabBar.setAutoMode(true);

        rootView.addView(tabBar, lp);

        // Page for tabs control
        lib.widget.PageContainer container = new lib.widget.PageContainer(context);
        // Weight 1 lets the page container take the leftover height, so the panel and tab bar keep
        // their own sizes.
        rootView.addView(container, lpWeightVert);

        // Indexed by tab position: 0 for the shape grid and 3 for the advanced page stay null, 1
        // and 2 hold the AlphaRows of the primary and secondary pages, so a tab index looks up its
        // row directly.
        final AlphaRow[] updateRows = new AlphaRow[4];

        // Shape palette page
        final ShapeListAdapter shapeAdapter = new ShapeListAdapter(context, panel.getShapeId());
        // Set shape click action
        shapeAdapter.setShapeSelectListener(new ShapeListAdapter.ShapeSelectListener() {
            @Override
            public void onShapeSelected(String shapeFilePath) {
                // After the panel takes the new shape id, the AlphaRow of the currently selected
                // tab refreshes its swatch; the bounds and null checks skip tabs 0 and 3, which
                // have no row.
                panel.setShapeId(shapeFilePath);
                int selectedIndex = tabBar.getSelectedItem();
                if ((selectedIndex >= 0) && (selectedIndex < updateRows.length)) {
                    AlphaRow row = updateRows[selectedIndex];
                    if (row != null) {
                        row.updateSwatch();
                    }
                }
            }
        });
        RecyclerView recyclerView = lib.widget.ViewUtils.createRecyclerView(context);
        // No item animator, so selection changes in the grid redraw without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new GridSpacingDecoration(px8));
        // Four columns; GridSpacingDecoration reads this span count to decide which items form the
        // first row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(shapeAdapter);
        recyclerView.setScrollbarFadingEnabled(false);
        container.addView(recyclerView);
        // Tabs are added in the same order as pages are added to the container, so tab index i
        // matches page i and updateRows[i].
        tabBar.addTab(ResourceUtils.getString(context, 619));

        // Current item scroll into view
        int index = shapeAdapter.getSelectedPosition();
        // Position 0 is already in view and a negative result is skipped, so only later positions
        // trigger a scroll.
        if (index > 0) {
            lib.widget.ViewUtils.scrollToPosition(recyclerView, index);
        }
        // Set explicitly to show that the shape page has no AlphaRow.
        updateRows[0] = null;

        // Primary color page
        ScrollView colorPageScroll = new ScrollView(context);
        colorPageScroll.setScrollbarFadingEnabled(false);
        // Fill viewport stretches the page to the scroll view's height, so the Space filler can
        // push the divider and alpha row to the bottom when content is short.
        colorPageScroll.setFillViewport(true);
        container.addView(colorPageScroll);
        tabBar.addTab(ResourceUtils.getString(context, 630));
        LinearLayout colorPage = new LinearLayout(context);
        colorPage.setOrientation(LinearLayout.VERTICAL);
        colorPage.setPadding(0, px8, 0, 0);
        colorPageScroll.addView(colorPage);

        // Primary color picker
        final lib.widget.ColorPickerView colorPickerView = new lib.widget.ColorPickerView(context);
        // Copied once here; later setPickerEnabled calls do not change this picker.
        colorPickerView.setPickerEnabled(pickerEnabled);

        // Starts from the panel's fill color; the hue popup also pushes colors back into this
        // view.
        colorPickerView.setColor(panel.getFillColor());
        colorPickerView.setOnEventListener(new lib.widget.ColorPickerView.Listener() {
            @Override
            public void onOpen(lib.widget.ColorPickerView pickerView) {
                // While the picker is open there is no forwarding target, so setPickerColor does
                // nothing.
                dialog = null;
                enablePanelDrag();
            }

            @Override
            public void onClose(lib.widget.ColorPickerView pickerView) {
                // The sheet is set not shown first, then this picker becomes the target for
                // forwarded colors until it opens again.
                disablePanelDrag();
                dialog = pickerView;
            }

            @Override
            public void onColorChanged(lib.widget.ColorPickerView pickerView, BackgroundFill bgColor) {
                // Color changed on color picker view
                panel.setFillColor(bgColor);
            }
        });
        colorPage.addView(colorPickerView, lp);

        // Primary color control view
        final LinearLayout columnLayout = new LinearLayout(context);
        columnLayout.setOrientation(LinearLayout.HORIZONTAL);
        columnLayout.setGravity(Gravity.CENTER_VERTICAL);
        columnLayout.setPadding(0, px8, 0, 0);
        colorPage.addView(columnLayout, lp);

        // Visibility check button
        final Button visibilityCheck = lib.widget.ViewUtils.createButton(context);
        // Each of the three buttons in this row gets weight 1, so they share the row width
        // equally.
        columnLayout.addView(visibilityCheck, lpWeightVert);

        // Quick hue popup button
        final ImageButton hueButton = lib.widget.ViewUtils.createImageButton(context);
        hueButton.setImageResource(DrawableIds.exp_dots_vertical);
        hueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true selects the fill color; the popup also passes the new color into
                // colorPickerView so it stays in sync.
                showHuePopup(context, panel, colorPickerView, hueButton, true);
            }
        });
        columnLayout.addView(hueButton, lpWeightVert);

        // Quick color popup button
        final AppCompatImageButton fillButton = lib.widget.ViewUtils.createImageButton(context);
        fillButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.el_quicksettings, tint));
        fillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The array has a single entry. BrushDialog writes the chosen style into
                // brushParams[0].secondValue, which the listener reads back. The idx argument is not
                // needed because there is only one entry. The 630 matches the primary tab's title
                // string.
                final BrushDialog.BrushParams[] brushParams = new BrushDialog.BrushParams[]{
                        new BrushDialog.BrushParams(-1, panel.getFillStyle(), -1, 630)};
                // BrushDialog gets the single-entry array and index 0; the listener copies
                // secondValue into the panel's fill style on every change.
                new BrushDialog(context, density, brushParams, 0, null, new BrushDialog.BrushChangeListener() {
                    @Override
                    public void onColorChanged(int idx) {
                        panel.setFillStyle(brushParams[0].secondValue);
                    }
                });
            }
        });
        columnLayout.addView(fillButton, lpWeightVert);

        // Click action
        visibilityCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state is the fill-enabled flag: toggling it enables or disables
                // both the picker and the button row, swaps the button text, and writes the flag
                // to the panel.
                boolean bAdd = !visibilityCheck.isSelected();
                visibilityCheck.setSelected(bAdd);
                if (bAdd) {
                    lib.widget.ViewUtils.setViewEnabled(colorPickerView, true, visibilityCheck);
                    lib.widget.ViewUtils.setViewEnabled(columnLayout, true, visibilityCheck);
                    visibilityCheck.setText(ResourceUtils.getString(context, 88));
                } else {
                    lib.widget.ViewUtils.setViewEnabled(colorPickerView, false, visibilityCheck);
                    lib.widget.ViewUtils.setViewEnabled(columnLayout, false, visibilityCheck);
                    visibilityCheck.setText(ResourceUtils.getString(context, 89));
                }
                panel.setFillEnabled(bAdd);
            }
        });

        // The initial state repeats the click handler's two branches but reads the flag from the
        // panel and does not write it back.
        visibilityCheck.setSelected(panel.isFillEnabled());
        if (visibilityCheck.isSelected()) {
            lib.widget.ViewUtils.setViewEnabled(colorPickerView, true, visibilityCheck);
            lib.widget.ViewUtils.setViewEnabled(columnLayout, true, visibilityCheck);
            visibilityCheck.setText(ResourceUtils.getString(context, 88));
        } else {
            lib.widget.ViewUtils.setViewEnabled(colorPickerView, false, visibilityCheck);
            lib.widget.ViewUtils.setViewEnabled(columnLayout, false, visibilityCheck);
            visibilityCheck.setText(ResourceUtils.getString(context, 89));
        }

        // Filler
        Space space = new Space(context);
        // Zero height with weight 1 lets this Space take any spare height, keeping the divider and
        // alpha row at the bottom of the page.
        colorPage.addView(space, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Horizontal divider
        lib.widget.DividerView dividerView = new lib.widget.DividerView(context);
        dividerView.setPadding(0, px8, 0, px3);
        colorPage.addView(dividerView, lp);

        // Alpha row
        updateRows[1] = new AlphaRow(context, panel);
        // Stored at index 1 to match the primary tab, so tab text events and shape selection can
        // refresh it.
        colorPage.addView(updateRows[1], lp);

        // Secondary color page
        ScrollView colorPageScroll1 = new ScrollView(context);
        colorPageScroll1.setScrollbarFadingEnabled(false);
        colorPageScroll1.setFillViewport(true);
        container.addView(colorPageScroll1);
        tabBar.addTab(ResourceUtils.getString(context, 631));
        LinearLayout colorPage1 = new LinearLayout(context);
        colorPage1.setOrientation(LinearLayout.VERTICAL);
        colorPage1.setPadding(0, px8, 0, 0);
        colorPageScroll1.addView(colorPage1);

        // Secondary color picker
        final lib.widget.ColorPickerView colorPickerView1 = new lib.widget.ColorPickerView(context);
        // Same picker wiring and forwarding-target handling as the primary page, but bound to the
        // stroke color.
        colorPickerView1.setPickerEnabled(pickerEnabled);
        colorPickerView1.setColor(panel.getStrokeColor());
        colorPickerView1.setOnEventListener(new lib.widget.ColorPickerView.Listener() {
            @Override
            public void onOpen(lib.widget.ColorPickerView pickerView) {
                dialog = null;
                enablePanelDrag();
            }

            @Override
            public void onClose(lib.widget.ColorPickerView pickerView) {
                disablePanelDrag();
                dialog = pickerView;
            }

            @Override
            public void onColorChanged(lib.widget.ColorPickerView pickerView, BackgroundFill bgColor) {
                // Color changed on color picker view
                panel.setStrokeColor(bgColor);
            }
        });
        colorPage1.addView(colorPickerView1, lp);

        // Secondary color control view
        final LinearLayout columnLayout1 = new LinearLayout(context);
        columnLayout1.setOrientation(LinearLayout.HORIZONTAL);
        columnLayout1.setGravity(Gravity.CENTER_VERTICAL);
        columnLayout1.setPadding(0, px8, 0, 0);
        colorPage1.addView(columnLayout1, lp);

        // Color view widget
        final ImageButton colorView1 = lib.widget.ViewUtils.createImageButton(context);
        colorView1.setScaleType(ImageView.ScaleType.FIT_XY);
        // Binds the stroke mode controls to the panel; setMode also refreshes colorView1's icon,
        // and setExtra casts to Integer, so any other type throws ClassCastException.
        final ColorControls.ColorBinding borderBind = new ColorControls.ColorBinding() {
            @Override
            public void setLevel(int i) {
                panel.setStrokeModeLevel(i);
            }

            @Override
            public String getMode() {
                return panel.getStrokeMode();
            }

            @Override
            public int getLevel() {
                return panel.getStrokeModeLevel();
            }

            @Override
            public void setMode(String object) {
                panel.setStrokeMode(object);
                ColorControls.updateButton(colorView1, object, tint);
            }

            @Override
            public void setExtra(Object object) {
                applyExtra((Integer) object);
            }

            // Nothing is applied here, unlike AlphaRow's binding, whose onApplied calls applyMode
            // on the panel.
            @Override
            public void onApplied() {
            }

            @Override
            public Integer getExtra() {
                return panel.getStrokeModeExtra();
            }

            public void applyExtra(Integer integer) {
                panel.setStrokeModeExtra(integer);
            }
        };
        // Click
        colorView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorControls.showChooser(context, colorView1, borderBind);
            }
        });
        // Shows the current stroke mode on the button before any click.
        ColorControls.updateButton(colorView1, panel.getStrokeMode(), tint);
        columnLayout1.addView(colorView1, lpWeightVert);

        // Color hue button
        final ImageButton hueButton1 = lib.widget.ViewUtils.createImageButton(context);
        hueButton1.setImageResource(DrawableIds.exp_dots_vertical);

        hueButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false selects the stroke color and its picker.
                showHuePopup(context, panel, colorPickerView1, hueButton1, false);
            }
        });
        columnLayout1.addView(hueButton1, lpWeightVert);

        // Color fill button
        final AppCompatImageButton fillButton1 = lib.widget.ViewUtils.createImageButton(context);
        fillButton1.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.el_quicksettings, tint));
        fillButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BrushDialog.BrushParams[] brushParams = new BrushDialog.BrushParams[]{
                        new BrushDialog.BrushParams(-1, panel.getStrokeStyle(), -1, 631)};
                // Same single-entry pattern as the primary button, writing the chosen value into
                // the stroke style instead.
                new BrushDialog(context, density, brushParams, 0, null, new BrushDialog.BrushChangeListener() {
                    @Override
                    public void onColorChanged(int idx) {
                        panel.setStrokeStyle(brushParams[0].secondValue);
                    }
                });
            }
        });
        columnLayout1.addView(fillButton1, lpWeightVert);

        // Line width slider
        LinearLayout rowLayout1 = new LinearLayout(context);
        rowLayout1.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout1.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout1.setPadding(0, px8, 0, 0);
        colorPage1.addView(rowLayout1, lp);

        lib.widget.LabeledSlider lineWidth = new lib.widget.LabeledSlider(context);
        // Width runs 0 to 100 and is shown with a px suffix; every progress change, from the user
        // or not, is written to the panel.
        lineWidth.setRange(0, 100);
        lineWidth.setProgress(panel.getStrokeWidth());
        lineWidth.setOnSliderChangeListener(new lib.widget.LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(lib.widget.LabeledSlider slider, int value, boolean fromUser) {
                panel.setStrokeWidth(value);
            }

            @Override
            public void onStartTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public void onStopTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public String formatValue(int value) {
                return value + "px";
            }
        });
        lineWidth.addLabelView(ResourceUtils.getString(context, 157));
        rowLayout1.addView(lineWidth, lpWeight);

        // Filler
        Space space2 = new Space(context);
        colorPage1.addView(space2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Horizontal divider
        lib.widget.DividerView dividerView2 = new lib.widget.DividerView(context);
        dividerView2.setPadding(0, px8, 0, px3);
        colorPage1.addView(dividerView2, lp);

        // Alpha row
        updateRows[2] = new AlphaRow(context, panel);
        colorPage1.addView(updateRows[2], lp);

        // Advanced page
        ScrollView advPageScroll = new ScrollView(context);
        advPageScroll.setScrollbarFadingEnabled(false);
        // No fill viewport here, unlike the color pages, since the grid has no filler to push
        // down.
        container.addView(advPageScroll);
        tabBar.addTab(ResourceUtils.getString(context, 636));
        final ColorGrid grid = new ColorGrid(context);
        // Grid rows: 0 opacity, 1 hue, 2 saturation, each a label in column 0 and a slider in
        // column 1, then row 3 spanning both columns with the color label and reset button.
        advPageScroll.addView(grid);

        // Caps the width of each IncDecView label so the weighted slider column keeps the rest of
        // the row.
        int px120 = ResourceUtils.dpToPx(context, 120);

        // Init fill opacity level slider
        lib.widget.LabeledSlider opacitySlider = new lib.widget.LabeledSlider(context);
        // Opacity and saturation run 0 to 100 and share the same percent formatter; each change is
        // written straight to the panel.
        opacitySlider.setRange(0, 100);
        opacitySlider.setProgress(panel.getAdvancedOpacity());
        opacitySlider.setOnSliderChangeListener(new lib.widget.LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(lib.widget.LabeledSlider slider, int value, boolean fromUser) {
                panel.setAdvancedOpacity(value);
            }

            @Override
            public void onStartTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public void onStopTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public String formatValue(int value) {
                return Formats.formatPercentHundredthsLong(value);
            }
        });
        lib.widget.IncDecView desc0 = new lib.widget.IncDecView(context);
        desc0.setMaxWidth(px120);
        desc0.setText(ResourceUtils.getString(context, 138));
        desc0.setSlider(opacitySlider);
        grid.addView(desc0, createGridParams(0, 0, px8));
        grid.addView(opacitySlider, createGridParams(0, 1, px8));

        // Init hue slider
        lib.widget.LabeledSlider hueSlider = new lib.widget.LabeledSlider(context);
        // This hue slider runs 0 to 360 inclusive, unlike the popup's 0 to 359.
        hueSlider.setRange(0, 360);
        hueSlider.setProgress(panel.getAdvancedHue());
        hueSlider.setOnSliderChangeListener(new lib.widget.LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(lib.widget.LabeledSlider slider, int value, boolean fromUser) {
                panel.setAdvancedHue(value);
            }

            @Override
            public void onStartTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public void onStopTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public String formatValue(int value) {
                return value + "°";
            }
        });
        lib.widget.IncDecView desc1 = new lib.widget.IncDecView(context);
        desc1.setMaxWidth(px120);
        desc1.setText(ResourceUtils.getString(context, 135));
        desc1.setSlider(hueSlider);
        grid.addView(desc1, createGridParams(1, 0, px8));
        grid.addView(hueSlider, createGridParams(1, 1, px8));

        // Init saturation slider
        lib.widget.LabeledSlider saturationSlider = new lib.widget.LabeledSlider(context);
        saturationSlider.setRange(0, 100);
        saturationSlider.setProgress(panel.getAdvancedSaturation());
        saturationSlider.setOnSliderChangeListener(new lib.widget.LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(lib.widget.LabeledSlider slider, int value, boolean fromUser) {
                panel.setAdvancedSaturation(value);
            }

            @Override
            public void onStartTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public void onStopTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public String formatValue(int value) {
                return Formats.formatPercentHundredthsLong(value);
            }
        });
        lib.widget.IncDecView desc2 = new lib.widget.IncDecView(context);
        desc2.setMaxWidth(px120);
        desc2.setText(ResourceUtils.getString(context, 635));
        desc2.setSlider(saturationSlider);
        grid.addView(desc2, createGridParams(2, 0, px8));
        grid.addView(saturationSlider, createGridParams(2, 1, px8));

        LinearLayout colorLayout = new LinearLayout(context);
        colorLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Column -1 makes createGridParams span both columns for this row.
        grid.addView(colorLayout, createGridParams(3, -1, px8));

        // Init color label
        final lib.widget.ColorLabelView colorLabel = new lib.widget.ColorLabelView(context);
        colorLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new picker is built on every click, starting from the panel's advanced color
                // and reading pickerEnabled at that moment.
                final lib.widget.ColorPickerBase colorPickerBase = new lib.widget.ColorPickerBase() {
                    @Override
                    public int getInitialColor() {
                        return panel.getAdvancedColor();
                    }

                    // The base enters first, and only then does this picker become the target of
                    // setPickerColor.
                    @Override
                    public void enterEyedropper() {
                        super.enterEyedropper();
                        ShapeDialog.this.disablePanelDrag();
                        ShapeDialog.this.dialog = this;
                    }

                    @Override
                    public void exitEyedropper() {
                        // The target is cleared before the base leaves eyedropper mode. Colors
                        // forwarded after that therefore do not reach this picker.
                        ShapeDialog.this.dialog = null;
                        ShapeDialog.this.enablePanelDrag();
                        super.exitEyedropper();
                    }

                    @Override
                    public void onColorSelected(int iColor) {
                        // The chosen color goes to both the panel and the label so the two stay in
                        // sync.
                        panel.setAdvancedColor(iColor);
                        colorLabel.setColor(iColor);
                    }
                };
                colorPickerBase.setTitle(ResourceUtils.getString(context, 636));
                colorPickerBase.setEyedropperEnabled(pickerEnabled);
                colorPickerBase.buildView(context);
            }
        });
        colorLabel.setColor(panel.getAdvancedColor());
        colorLayout.addView(colorLabel, lpWeightHorz);

        // Init color reset button
        final AppCompatImageButton colorReset = lib.widget.ViewUtils.createImageButton(context);
        colorReset.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.color_reset, tint));
        colorReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opacity and saturation are zeroed; the hue slider and the advanced color
                // keep their values.
                opacitySlider.setProgress(0);
                saturationSlider.setProgress(0);
            }
        });
        colorLayout.addView(colorReset, lpWeightHorz);

        // Set explicitly to show that the advanced page has no AlphaRow.
        updateRows[3] = null;

        // Get selected tab
        int tabIndex = 0;
        // The last used tab is kept as a string property on the shape. A new shape or a missing
        // value gives 0, a parse failure leaves 0, and an index outside the tab range falls back
        // to 0; for example "7" with four tabs gives 0.
        if (shape != null) {
            String key = "ShapeTabIndex";
            String value = (String) shape.getProperty(key);
            if (value != null) {
                try {
                    tabIndex = Integer.parseInt(value);
                } catch (Exception ex) {
                }
                if (tabIndex < 0 || tabIndex >= tabBar.getTabCount()) {
                    tabIndex = 0;
                }
            }
        }
        tabBar.setSelectedItem(tabIndex);

        // Set tab control
        tabBar.setupWithPageLayout(container);
        // The reported index picks an AlphaRow to refresh its swatch, label and reset label;
        // indexes 0 and 3 and any index out of range do nothing.
        tabBar.addOnTabTextListener(new lib.widget.TabBarLayout.OnTabTextListener() {
            @Override
            public void onTabText(int index, String text) {
                if ((index >= 0) && (index < updateRows.length)) {
                    AlphaRow row = updateRows[index];
                    if (row != null) {
                        row.refresh();
                    }
                }
            }
        });

        // Init and show dialog
        final lib.widget.OptionDialogBuilder dialogBuilder = new lib.widget.OptionDialogBuilder(context);
        // In the click handler below, button 0 leads to the save or update path and any other
        // button to onCancel.
        dialogBuilder.setButtonText(1, ResourceUtils.getString(context, 51));
        dialogBuilder.setButtonText(0, ResourceUtils.getString(context, 53));
        dialogBuilder.setItemClickListener(new lib.widget.OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(lib.widget.OptionDialogBuilder dialogBuilder, int which) {
                // The sheet is dismissed before any result is built or delivered.
                dialogBuilder.dismissDialog();
                if (which == 0) {
                    // Add path: buildShape(null) yields a new shape, tagged with the selected tab
                    // index so the next edit of it opens on that tab.
                    if (addOption) {
                        if (callback != null) {
                            try {
                                ShapeObject newShape = panel.buildShape(null);
                                newShape.setProperty("ShapeTabIndex", "" + tabBar.getSelectedItem());
                                callback.onSaveNew(newShape);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // Update path: the shape is rebuilt from the source and tagged with the
                        // tab index; if isSameShape is false, the result is marked uninitialized
                        // and reset before onUpdate sees it.
                        ShapeObject newShape = panel.buildShape(shape);
                        newShape.setProperty("ShapeTabIndex", "" + tabBar.getSelectedItem());
                        boolean isSame = panel.isSameShape(shape);
                        if (!isSame) {
                            newShape.setInitialized(false);
                            newShape.reset();
                        }
                        try {
                            callback.onUpdate(shape, newShape);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    try {
                        callback.onCancel();
                    } catch (Exception e) {
                    }
                }
            }
        });

        dialogBuilder.setDismissListener(new lib.widget.OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(lib.widget.OptionDialogBuilder dialogBuilder) {
                // Runs on each dismiss and passes object back to the panel.
                panel.onShown(object);
            }
        });

        // Reuses the sizing listener, so a cancel recomputes the panel height for the device
        // class.
        dialogBuilder.setCancelListener(cancelListener);
        dialogBuilder.setCustomView(rootView);
        dialogBuilder.setMarginMode(0);
        dialogBuilder.setMaxSize(100, 0);
        dialogBuilder.show();
        // Any earlier sheet reference is replaced, so dismiss and the drag toggles act only on the
        // latest dialog.
        sheet = dialogBuilder;
    }

    private void showHuePopup(final Context context, final ColorPanel panel, final lib.widget.ColorPickerView pickerView, final ImageButton hueButton, final boolean isPrimary) {
        // The popup is anchored to the button's parent row when there is one, so its width follows
        // that row; a button without a parent anchors to itself.
        View anchorView = (View) hueButton.getParent();
        if (anchorView == null) {
            anchorView = hueButton;
        }

        final lib.widget.QuickActionPopup popup = new lib.widget.QuickActionPopup(context);
        int px6 = ResourceUtils.dpToPx(context, 6);
        LinearLayout popupLayout = new LinearLayout(context);
        popupLayout.setPadding(px6, px6, px6, px6);
        popupLayout.setGravity(Gravity.CENTER_VERTICAL);
        popupLayout.setOrientation(LinearLayout.HORIZONTAL);
        popupLayout.setMinimumWidth(popup.getAvailableWidth(anchorView.getWidth()));

        lib.widget.LabeledSlider hueSlider = new lib.widget.LabeledSlider(context);
        // Range 0 to 359 keeps every slider value inside the modulo 360 used below.
        hueSlider.setRange(0, 359);
        int currentHue = 0;
        if (isPrimary) {
            currentHue = panel.getFillColor().getHue();
        } else {
            currentHue = panel.getStrokeColor().getHue();
        }
        // The slider shows the hue turned by 180 degrees: a fill hue of 30 starts the slider at
        // 210, and moving it to 210 maps back through (210 + 180) % 360 = 30, so the two mappings
        // undo each other.
        currentHue += 180;
        currentHue = currentHue % 360;
        hueSlider.setProgress(currentHue);
        hueSlider.setOnSliderChangeListener(new lib.widget.LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(lib.widget.LabeledSlider slider, int value, boolean fromUser) {
                // Reverse mapping, for example slider 0 gives hue 180 and 359 gives 179; the
                // picker is then given the panel's updated color so the page picker matches.
                int hue = value + 180;
                hue = hue % 360;
                if (isPrimary) {
                    panel.setFillHue(hue);
                    pickerView.setColor(panel.getFillColor());
                } else {
                    panel.setStrokeHue(hue);
                    pickerView.setColor(panel.getStrokeColor());
                }
            }

            @Override
            public void onStartTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public void onStopTracking(lib.widget.LabeledSlider slider) {
            }

            @Override
            public String formatValue(int value) {
                // The label shows the slider value, which is the turned hue rather than the
                // panel's hue.
                return value + "°";
            }
        });
        hueSlider.addLabelView(ResourceUtils.getString(context, 150));
        popupLayout.addView(hueSlider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        popup.setContentView(popupLayout);
        popup.show(anchorView);
    }

    /**
     * Column 0 is fixed width; column 1 is weighted with width 0 so it takes the remaining space;
     * any other value spans columns 0 and 1, and every cell gets the same top margin.
     */
    private ColorGrid.ColorGridParams createGridParams(int rowIndex, int columnIndex, int margin) {
        ColorGrid.ColorGridParams lp;
        if (columnIndex == 0) {
            lp = new ColorGrid.ColorGridParams(ColorGrid.rowSpec(rowIndex, ColorGrid.ROW_ALIGNMENT), ColorGrid.fixedColumnSpec(0));
        } else if (columnIndex == 1) {
            lp = new ColorGrid.ColorGridParams(ColorGrid.rowSpec(rowIndex, ColorGrid.ROW_ALIGNMENT), ColorGrid.weightedColumnSpec(1, 1f));
            lp.width = 0;
        } else {
            // Spans both columns
            lp = new ColorGrid.ColorGridParams(ColorGrid.rowSpec(rowIndex, ColorGrid.ROW_ALIGNMENT), ColorGrid.spanColumnSpec(0, 2, ColorGrid.SPAN_ALIGNMENT));
        }
        lp.topMargin = margin;
        return lp;
    }

    /**
     * A row of three equally weighted buttons bound to a ColorPanel: a mode swatch, a value button
     * that opens an alpha slider, and a button whose label and picker come from the panel's
     * options.
     */
    private static class AlphaRow extends LinearLayout {
        private final ImageButton swatch;
        private final Button valueText;
        private final Button resetButton;
        private final ColorStateList tint;
        private final String label;
        private final ColorPanel model;

        public AlphaRow(final Context context, ColorPanel target) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            tint = ResourceUtils.getIconTint(context);
            label = ResourceUtils.getString(context, 103);
            model = target;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
            swatch = lib.widget.ViewUtils.createImageButton(context);
            swatch.setScaleType(ImageView.ScaleType.FIT_XY);
            // Binds the mode controls to the model; setExtra casts to Boolean, so any other type
            // throws, and onApplied tells the model to apply the chosen mode.
            final ColorControls.AlphaBinding hBind = new ColorControls.AlphaBinding() {
                @Override
                public void setLevel(int i) {
                    model.setModeLevel(i);
                }

                @Override
                public String getMode() {
                    return model.getMode();
                }

                @Override
                public int getLevel() {
                    return model.getModeLevel();
                }

                @Override
                public void setMode(String object) {
                    model.setMode(object);
                    ColorControls.updateButton(swatch, object, tint);
                }

                @Override
                public void setExtra(Object object) {
                    applyExtra((Boolean) object);
                }

                @Override
                public void onApplied() {
                    model.applyMode();
                }

                @Override
                public Boolean getExtra() {
                    return model.getModeExtra();
                }

                public void applyExtra(Boolean bool) {
                    model.setModeExtra(bool);
                }
            };
            // Click action
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColorControls.showChooser(context, swatch, hBind);
                }
            });
            addView(swatch, lp);
            // Called before valueText and resetButton are created; this works because updateSwatch
            // touches only swatch and the model.
            updateSwatch();

            valueText = lib.widget.ViewUtils.createButton(context);
            valueText.setSingleLine(true);
            valueText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            valueText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlphaPopup(context);
                }
            });
            addView(valueText, lp);
            updateLabel();

            // Add reset button
            resetButton = lib.widget.ViewUtils.createButton(context);
            resetButton.setSingleLine(true);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    model.getOptions().showPicker(context, resetButton, null, null);
                }
            });
            addView(resetButton, lp);

            // Bind reset button
            bindReset();
        }

        /**
         * Builds a fresh popup on each click, holding one slider for the model's shape alpha.
         */
        private void showAlphaPopup(final Context context) {
            final lib.widget.QuickActionPopup popup = new lib.widget.QuickActionPopup(context);
            int px6 = ResourceUtils.dpToPx(context, 6);

            LinearLayout popupLayout = new LinearLayout(context);
            popupLayout.setPadding(px6, px6, px6, px6);
            popupLayout.setGravity(Gravity.CENTER_VERTICAL);
            popupLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The minimum width comes from this row's current width, so the popup follows the
            // row's laid-out size.
            popupLayout.setMinimumWidth(popup.getAvailableWidth(getWidth()));
            lib.widget.LabeledSlider slider = new lib.widget.LabeledSlider(context);
            // Alpha runs 0 to 255; each change writes the alpha to the model and rewrites the
            // value text, for example 128 gives the label text followed by " - 128".
            slider.setRange(0, 255);
            slider.setProgress(model.getShapeAlpha());
            slider.setOnSliderChangeListener(new lib.widget.LabeledSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(lib.widget.LabeledSlider slider, int progress, boolean byUser) {
                    model.setShapeAlpha(progress);
                    updateLabel();
                }

                @Override
                public void onStartTracking(lib.widget.LabeledSlider slider) {
                }

                @Override
                public void onStopTracking(lib.widget.LabeledSlider slider) {
                }

                @Override
                public String formatValue(int progress) {
                    // Returns null for the value text, and addLabelView below also receives null.
                    return null;
                }
            });
            slider.addLabelView(null);
            popupLayout.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            popup.setContentView(popupLayout);
            popup.show(this);
        }

        /**
         * The reset button's label is written by the panel's options object, the same one that
         * shows the picker on click.
         */
        public void bindReset() {
            model.getOptions().updateLabel(resetButton);
        }

        /**
         * Re-reads swatch, value text and reset label from the model, so edits made on other tabs
         * appear when this row's tab reports its text.
         */
        public void refresh() {
            updateSwatch();
            updateLabel();
            bindReset();
        }

        /**
         * The swatch becomes GONE when the model reports its mode unavailable, and the row's
         * remaining two buttons then share the width.
         */
        public void updateSwatch() {
            swatch.setVisibility(model.isModeAvailable() ? VISIBLE : GONE);
            ColorControls.updateButton(swatch, model.getMode(), tint);
        }

        /**
         * Text is the label, a spaced dash and the alpha number; for example alpha 255 gives the
         * label followed by " - 255".
         */
        public void updateLabel() {
            StringBuilder sb = new StringBuilder();
            sb.append(label);
            sb.append(" - ");
            sb.append(model.getShapeAlpha());
            valueText.setText(sb.toString());
        }
    }

    /**
     * Adds top spacing to the first row of a GridLayoutManager and no other offsets.
     */
    private static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public GridSpacingDecoration(int spacingPx) {
            this.spacing = spacingPx;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The Rect is cleared first because only its top side is set below, and only for some
            // items.
            outRect.set(0, 0, 0, 0);
            int position = parent.getChildAdapterPosition(view);
            // A view with no adapter position gets no offset.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Only the first row gets top spacing
            RecyclerView.LayoutManager manager = parent.getLayoutManager();
            // With the 4 spans used for the shape grid, positions 0 to 3 get the spacing and
            // position 5 gets none; other layout managers get no spacing at all.
            if (manager instanceof GridLayoutManager) {
                GridLayoutManager gridLayout = (GridLayoutManager) manager;
                if (position < gridLayout.getSpanCount()) {
                    outRect.top = spacing;
                }
            }
        }
    }
}
