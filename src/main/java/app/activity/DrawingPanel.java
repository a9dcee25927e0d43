/*
 * Runs the drawing tool's panel: it builds the controls, sends each button press to the canvas
 * view, and keeps the brush, color and layout settings in step with it. The canvas view sends this
 * panel numbered events. Event 1 loads saved settings and starts drawing, event 13 refreshes the
 * buttons, and event 21 passes a sampled color to the open picker. Placing a shape or emoji hides
 * the main bar and shows an overlay bar until the edit is finished, kept or discarded. Only one
 * picker control (color picker or shape dialog) is tracked at a time in pickerDialog, and starting
 * another control dismisses it. Settings are saved under keys prefixed with the tool name.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.ArrayList;

import app.activity.BrushDialog.BrushChangeListener;
import app.activity.BrushDialog.BrushParams;
import app.activity.EmojiDialogs.EmojiCallback;
import app.activity.GuideDialog.GuideListener;
import app.curve.EditEvent;
import app.database.AppDatabase;
import app.media.DeviceInfo;
import res.Drawables;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.ColorPickerBase;
import lib.widget.OptionDialogBuilder;
import lib.widget.PickerDialog;
import lib.widget.QuickActionPopup;
import lib.widget.TintImageView;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import shape.BlendModes;
import shape.GraphicEmojiObject;
import shape.SelectableItem;
import shape.ShapeObject;
import shape.ShapeSettings;
import util.ResourceUtils;

public class DrawingPanel extends BaseCropFragment {

    // Drawing mode set by each mode button
    private final int[] modeValues = {4, 1, 2, 3};
    /**
     * Parallel to modeValues: index i holds the icon for mode modeValues[i]. refreshButtons uses
     * the same index to pick the toggle button's icon and the selected mode button.
     */
    private final int[] modeIcons = {Drawables.ic_mode_none, Drawables.ic_mode_brush,
            Drawables.ic_mode_lasso, Drawables.ic_mode_eraser};
    /**
     * Filled in buildControls, one button per entry of modeValues. onLayoutChanged places them
     * either in the collapsible mode row or directly in the tool strip.
     */
    private final ImageButton[] modeButtons = new ImageButton[modeValues.length];

    private ImageButton toggleButton;
    private TintImageView colorSwatch;
    private ImageButton brushButton;
    private ImageButton optionsButton;
    private LinearLayout.LayoutParams rowParams;
    private Space spacer;
    private ImageButton transformButton;
    private ImageButton objectButton;
    private ImageButton blendButton;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton collapseButton;
    private LinearLayout modeRow;
    private ImageButton guideButton;
    private PickerDialog pickerDialog;
    private LinearLayout overlayBar;
    private ViewGrid toolStrip;
    private LinearLayout mainBar;

    /**
     * A single list reused by every shape dialog opened by startTransform, so its contents carry
     * over between dialogs.
     */
    private final ShapeSettings objectList = new ShapeSettings();
    /**
     * Starts at -1, which onLayoutChanged never computes (it yields 0 to 4), so the first layout
     * call always builds the strip.
     */
    private int layoutMode = -1;
    private final ToolCanvasView canvasView;

    /**
     * The canvas view must exist before buildControls runs, because buildControls registers this
     * panel as a listener on it and reads drawing state through getHost.
     */
    public DrawingPanel(TabbedContentLayout tabLayout) {
        super(tabLayout);
        canvasView = new ToolCanvasView(getContext(), getPhotoView(), ToolCanvasView.MODE_DRAWING);
        canvasView.setPanel(getToolName(), this);
        buildControls(getContext());
    }

    /**
     * The surface the drawing is made on while the tool runs.
     */
    private ToolCanvasView getHost() {
        return canvasView;
    }

    /**
     * The panel reports it can be shown whenever the tool is not paused.
     */
    public boolean canShow() {
        return !isPaused();
    }

    @Override
    public String getToolName() {
        return "Drawing";
    }

    @Override
    public int getToolId() {
        return 8;
    }

    /**
     * The drawing goes to the photo view as the tool's result before the tool ends.
     */
    @Override
    protected void closeTool() {
        // The drawing objects must be committed before the base class closes the tool. If the
        // commit throws, an error is shown and the method returns early, so the tool stays open
        // and the drawing is kept.
        try {
            getHost().commitObjects();
        } catch (LException e) {
            ErrorReporter.showErrorWithException(getContext(), 44, e, true);
            return;
        }
        super.closeTool();
    }

    /**
     * Chooses one of five control arrangements from the screen width, then fills the tool strip.
     * The strip is rebuilt only when the arrangement changes, but distribute runs on every call.
     */
    @Override
    public void onLayoutChanged(boolean fullLayout) {
        super.onLayoutChanged(fullLayout);
        int newMode;
        if (fullLayout) {
            int widthDp = DeviceInfo.getScreenWidthDp(getContext());
            // Widths in dp map to modes: under 480 gives 0, 480 to 599 gives 1, 600 to 719 gives
            // 2, and 720 or more gives 3. For example, 540 dp falls in the second range and gives
            // mode 1. A layout that is not full always gives mode 4.
            newMode = widthDp < 480 ? 0 : (widthDp < 600 ? 1 : (widthDp < 720 ? 2 : 3));
        } else {
            newMode = 4;
        }
        if (layoutMode != newMode) {
            layoutMode = newMode;
            ArrayList<View> views = new ArrayList<View>();
            // Narrowest layout: the mode buttons, blend and collapse go into the hidden mode row,
            // which the toggle button opens. The transform and object buttons are left out of the
            // strip and are reached through the options popup. Each view is taken off its current
            // parent first, because an Android view can have only one parent.
            if (layoutMode == 0) {
                modeRow.removeAllViews();
                for (ImageButton b : modeButtons)
                    modeRow.addView(ViewUtils.removeFromParent(b), rowParams);
                modeRow.addView(ViewUtils.removeFromParent(blendButton), rowParams);
                modeRow.addView(ViewUtils.removeFromParent(collapseButton), rowParams);
                views.add(toggleButton);
                views.add(colorSwatch);
                views.add(brushButton);
                views.add(optionsButton);
                views.add(undoButton);
                views.add(redoButton);
            } else if (layoutMode == 1 || layoutMode == 2) {
                modeRow.removeAllViews();
                for (ImageButton b : modeButtons)
                    modeRow.addView(ViewUtils.removeFromParent(b), rowParams);
                modeRow.addView(ViewUtils.removeFromParent(blendButton), rowParams);
                modeRow.addView(ViewUtils.removeFromParent(collapseButton), rowParams);
                modeRow.addView(ViewUtils.removeFromParent(spacer), rowParams);
                views.add(toggleButton);
                views.add(colorSwatch);
                views.add(brushButton);
                views.add(transformButton);
                views.add(objectButton);
                views.add(undoButton);
                views.add(redoButton);
            } else if (layoutMode == 3) {
                for (ImageButton b : modeButtons)
                    views.add(b);
                views.add(colorSwatch);
                views.add(brushButton);
                views.add(blendButton);
                views.add(transformButton);
                views.add(objectButton);
                views.add(undoButton);
                views.add(redoButton);
            } else {
                for (ImageButton b : modeButtons)
                    views.add(b);
                views.add(colorSwatch);
                views.add(brushButton);
                views.add(transformButton);
                views.add(objectButton);
                views.add(undoButton);
                views.add(redoButton);
                views.add(blendButton);
            }
            toolStrip.setViewsFromList(views);
            // After a rebuild the mode row is hidden, so a row left open in the old layout does
            // not stay visible.
            setModeRowVisible(false);
        }
        toolStrip.distribute(fullLayout);
    }

    /**
     * Builds every control once. The two bars are added to the toolbar and content layouts, and
     * this panel is registered with the canvas view for the event types that onEvent handles.
     * Placing the views in the tool strip is left to onLayoutChanged.
     */
    private void buildControls(final Context context) {
        addActionButton(Drawables.ic_cancel, ResourceUtils.getString(context, 53), new Runnable() {
            @Override
            public void run() {
                // Ends any overlay edit and keeps the placed object before apply is called, so the
                // object is not lost when leaving through this action.
                finishOverlayEdit(true);
                apply(null);
            }
        });
        final ColorStateList tints = ResourceUtils.getTintList(context);
        // Shown in place of mainBar while an overlay object is being placed. It starts hidden, and
        // startObjectEdit, startTransform and finishOverlayEdit switch between the two bars.
        overlayBar = new LinearLayout(context);
        overlayBar.setMinimumWidth(ResourceUtils.dpToPx(context, 320));
        overlayBar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams oparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        ImageButton checkButton = ViewUtils.createSpinner(context);
        checkButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_check, tints));
        checkButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Passing false discards the overlay object: finishOverlayEdit hands null to
                // restoreObject.
                finishOverlayEdit(false);
            }
        });
        overlayBar.addView(checkButton, oparams);
        ImageButton editTool = ViewUtils.createSpinner(context);
        editTool.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_edit, tints));
        editTool.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Reopens the matching editor for the object being placed. An overlay object of
                // any other type is ignored.
                SelectableItem item = getHost().getOverlayObject();
                if (item instanceof ShapeObject)
                    startTransform((ShapeObject) item);
                else if (item instanceof GraphicEmojiObject)
                    startObjectEdit((GraphicEmojiObject) item);
            }
        });
        overlayBar.addView(editTool, oparams);
        guideButton = ViewUtils.createSpinner(context);
        guideButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_guide, tints));
        guideButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showHandleGuide();
            }
        });
        overlayBar.addView(guideButton, oparams);
        Button doneButton = ViewUtils.createAppCompatWidget(context);
        doneButton.setText(ResourceUtils.getString(context, 84));
        doneButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Keeps a copy of the placed object by passing true.
                finishOverlayEdit(true);
            }
        });
        overlayBar.addView(doneButton, oparams);
        overlayBar.setVisibility(View.GONE);
        getToolbarLayout().addView(overlayBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        getToolbarLayout().setGravity(Gravity.END);
        modeRow = new LinearLayout(context);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        // One set of params shared by every child of the mode row: weight 1 each, so they split
        // the row evenly.
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        collapseButton = ViewUtils.createSpinner(context);
        collapseButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_check, tints));
        collapseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setModeRowVisible(false);
            }
        });
        spacer = new Space(context);
        // Given no image here. refreshButtons sets its icon to the current mode's icon.
        toggleButton = ViewUtils.createSpinner(context);
        toggleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleModeRow();
            }
        });
        for (int i = 0; i < modeValues.length; i++) {
            // Copied into a final local so each click listener keeps its own index rather than the
            // loop variable.
            final int modeIndex = i;
            modeButtons[i] = ViewUtils.createSpinner(context);
            modeButtons[i].setImageDrawable(ResourceUtils.getTintedDrawable(context, modeIcons[i], tints));
            modeButtons[i].setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    getHost().setDrawingMode(modeValues[modeIndex]);
                    // Refreshes right away so the toggle icon and the selected state follow the
                    // new mode.
                    refreshButtons();
                }
            });
        }
        colorSwatch = new TintImageView(context);
        colorSwatch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showColorPicker();
            }
        });
        brushButton = ViewUtils.createSpinner(context);
        brushButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_brush_settings, tints));
        brushButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Settings shown in the brush dialog
                final BrushParams brushSize = new BrushParams(getHost().getDrawingBrushSize(), getHost().getDrawingBrushHardness(), -1, 147);
                // The lasso entry passes -1 as its size, and the listener below reads back only
                // its hardness.
                final BrushParams lassoSize = new BrushParams(-1, getHost().getDrawingLassoHardness(), -1, 148);
                final BrushParams eraserSize = new BrushParams(getHost().getDrawingEraserSize(), getHost().getDrawingEraserHardness(), -1, 149);
                int drawingMode = getHost().getDrawingMode();
                // The dialog opens on the tab for the current mode. Mode 2 opens tab 1, mode 3
                // opens tab 2, and any other mode, such as 1 or 4, opens tab 0.
                new BrushDialog(context, getHost().getScale(), new BrushParams[]{brushSize, lassoSize, eraserSize}, drawingMode == 2 ? 1 : (drawingMode == 3 ? 2 : 0), getHost().getBrushHandle(), new BrushChangeListener() {
                    @Override
                    public void onColorChanged(int choice) {
                        // Update and save brush settings
                        getHost().setDrawingBrushSize(brushSize.firstValue);
                        AppDatabase.getInstance().putInt(getToolName() + ".BrushSize", brushSize.firstValue);
                        getHost().setDrawingBrushHardness(brushSize.secondValue);
                        AppDatabase.getInstance().putInt(getToolName() + ".BrushHardness", brushSize.secondValue);
                        getHost().setDrawingLassoHardness(lassoSize.secondValue);
                        AppDatabase.getInstance().putInt(getToolName() + ".LassoHardness", lassoSize.secondValue);
                        getHost().setDrawingEraserSize(eraserSize.firstValue);
                        AppDatabase.getInstance().putInt(getToolName() + ".EraserSize", eraserSize.firstValue);
                        getHost().setDrawingEraserHardness(eraserSize.secondValue);
                        AppDatabase.getInstance().putInt(getToolName() + ".EraserHardness", eraserSize.secondValue);
                        getHost().getBrushHandle().setHandleIndex(choice);
                        AppDatabase.getInstance().putString(getToolName() + ".BrushHandle", getHost().getBrushHandle().getHandleState());
                        // Redraws the canvas so the new brush and handle show at once.
                        getHost().postInvalidate();
                    }
                });
            }
        });
        optionsButton = ViewUtils.createSpinner(context);
        optionsButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_options, tints));
        optionsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showOptionsMenu();
            }
        });
        transformButton = ViewUtils.createSpinner(context);
        transformButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_transform, tints));
        transformButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startTransform(null);
            }
        });
        objectButton = ViewUtils.createSpinner(context);
        objectButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_object, tints));
        objectButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startObjectEdit(null);
            }
        });
        blendButton = ViewUtils.createSpinner(context);
        blendButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_blend, tints));
        blendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showBlendDialog();
            }
        });
        undoButton = ViewUtils.createSpinner(context);
        undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_undo, tints));
        undoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The undo runs on a background thread behind a busy dialog. The undo and redo
                // buttons are enabled or disabled only in refreshButtons.
                BusyDialogController busy = new BusyDialogController(context);
                busy.runInBackground(new Runnable() {
                    public void run() {
                        getHost().undoDrawing();
                    }
                });
            }
        });
        redoButton = ViewUtils.createSpinner(context);
        redoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, Drawables.ic_redo, tints));
        redoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                BusyDialogController busy = new BusyDialogController(context);
                busy.runInBackground(new Runnable() {
                    public void run() {
                        getHost().redoDrawing();
                    }
                });
            }
        });
        // Starts with no views. onLayoutChanged fills it for the current layout mode.
        toolStrip = new ViewGrid(context, new View[0], 1, 2);
        mainBar = new LinearLayout(context);
        mainBar.setOrientation(LinearLayout.VERTICAL);
        getContentLayout().addView(mainBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainBar.addView(modeRow);
        mainBar.addView(toolStrip);
        setModeRowVisible(false);
        // These six event types are the ones the switch in onEvent handles.
        getHost().registerListener(getToolName(), getToolId(), 1, this);
        getHost().registerListener(getToolName(), getToolId(), 2, this);
        getHost().registerListener(getToolName(), getToolId(), 4, this);
        getHost().registerListener(getToolName(), getToolId(), 5, this);
        getHost().registerListener(getToolName(), getToolId(), 13, this);
        getHost().registerListener(getToolName(), getToolId(), 21, this);
    }

    /**
     * Opens a color picker for the brush color. Drawing on the canvas stays disabled until the
     * eyedropper is opened.
     */
    private void showColorPicker() {
        // Only one picker control is tracked, so any earlier one is dismissed before the new one
        // is built.
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
        // Disable interactive drawing on the container
        getHost().setInteractive(false, false);
        // Create a picker control
        ColorPickerBase colorPickerControl = new ColorPickerBase() {
            @Override
            public int getInitialColor() {
                // The picker starts from the current brush color.
                return getHost().getDrawingColor();
            }

            // When the eyedropper opens, the container becomes interactive and this control
            // is recorded. Event 21 can then push a sampled color into it, and later tools can
            // dismiss it.
            @Override
            public void enterEyedropper() {
                super.enterEyedropper();
                getHost().setInteractive(true, false);
                pickerDialog = this;
            }

            // Cleared when the eyedropper closes, so dismiss calls and color events skip this
            // control until it opens again.
            @Override
            public void exitEyedropper() {
                pickerDialog = null;
                getHost().setInteractive(false, false);
                super.exitEyedropper();
            }

            @Override
            public void onColorSelected(int color) {
                // Update and save the brush color
                getHost().setDrawingColor(color);
                colorSwatch.setColor(color);
                // Saved under the key that event 1 reads, where opaque white is the default.
                AppDatabase.getInstance().putInt(getToolName() + ".BrushColor", color);
            }
        };
        // With the eyedropper enabled, the enterEyedropper and exitEyedropper overrides above can
        // switch canvas interaction and record the control.
        colorPickerControl.setEyedropperEnabled(true);
        colorPickerControl.buildView(getContext());
    }

    /**
     * Shows a small popup with transform and object buttons. This is how those actions are reached
     * in layout mode 0, where the strip has the options button instead of them.
     */
    private void showOptionsMenu() {
        final Context context = getContext();
        final QuickActionPopup popup = new QuickActionPopup(context);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        int buttonWidth = ResourceUtils.dpToPx(context, 120);
        ColorStateList tints = ResourceUtils.getTintList(context);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int[] buttonIcons = {Drawables.ic_transform, Drawables.ic_object};
        for (int i = 0; i < 2; i++) {
            final ImageButton button = ViewUtils.createSpinner(context);
            button.setImageDrawable(ResourceUtils.getTintedDrawable(context, buttonIcons[i], tints));
            button.setMinimumWidth(buttonWidth);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The popup is dismissed before the editor starts, so it does not stay over
                    // the new dialog.
                    popup.dismiss();
                    if (index == 0)
                        startTransform(null);
                    else
                        startObjectEdit(null);
                }
            });
            container.addView(button, lparams);
        }
        popup.setContentView(container);
        popup.showQuick(optionsButton);
    }

    /**
     * Syncs the mode icons, the undo and redo enablement, and the modified flag with the canvas
     * view. It is called after mode changes and on events 1, 4 and 13.
     */
    private void refreshButtons() {
        int drawingMode = getHost().getDrawingMode();
        int activeIndex = 0;
        // Modes 1 to 3 map to the matching index. Any other value, including mode 4, stays at
        // index 0. For example, mode 4 shows modeIcons[0] and selects the first button.
        if (drawingMode == 1)
            activeIndex = 1;
        else if (drawingMode == 2)
            activeIndex = 2;
        else if (drawingMode == 3)
            activeIndex = 3;
        toggleButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), modeIcons[activeIndex]));
        for (int i = 0; i < modeButtons.length; i++) {
            modeButtons[i].setSelected(i == activeIndex);
        }
        int undoCount = getHost().getDrawingUndoCount();
        undoButton.setEnabled(undoCount > 0);
        redoButton.setEnabled(getHost().getDrawingRedoCount() > 0);
        // The tool counts as modified exactly when there is something to undo.
        setModified(undoCount > 0);
    }

    /**
     * Opens an options dialog for anti-aliasing and blend mode. The blend picker edits a local
     * copy, so closing without choice 0 leaves the canvas view's blend mode unchanged.
     */
    private void showBlendDialog() {
        final Context context = getContext();
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.bottomMargin = ResourceUtils.dpToPx(context, 8);
        final CheckBox brushAntiAlias = ViewUtils.createCenteredWidget(context);
        brushAntiAlias.setText(ResourceUtils.getString(context, 144));
        brushAntiAlias.setChecked(getHost().getDrawingAntialias());
        container.addView(brushAntiAlias, lparams);
        final BlendModes blend = new BlendModes();
        blend.copyFrom(getHost().getDrawingBlendMode());
        final Button modePicker = ViewUtils.createAppCompatWidget(context);
        blend.updateLabel(modePicker);
        modePicker.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                blend.showPicker(context, modePicker, null, null);
            }
        });
        container.addView(modePicker, lparams);
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder instance, int which) {
                // Only choice 0 applies the checkbox and copies the edited blend back. Any other
                // choice just closes the dialog. Only the anti-alias flag is saved, and event 1
                // reloads it.
                if (which == 0) {
                    boolean antiAlias = brushAntiAlias.isChecked();
                    getHost().setDrawingAntialias(antiAlias);
                    getHost().getDrawingBlendMode().copyFrom(blend);
                    AppDatabase.getInstance().putBoolean(getToolName() + ".AntiAlias", antiAlias);
                }
                instance.dismissDialog();
            }
        });
        dialog.setCustomView(container);
        dialog.show();
    }

    /**
     * Hides with GONE rather than INVISIBLE, so the hidden row takes no space in mainBar.
     */
    private void setModeRowVisible(boolean visible) {
        if (visible)
            modeRow.setVisibility(View.VISIBLE);
        else
            modeRow.setVisibility(View.GONE);
    }

    /**
     * Called by the toggle button. Only the collapse button and layout changes hide the row in any
     * other way.
     */
    private void toggleModeRow() {
        if (modeRow.getVisibility() == View.VISIBLE)
            modeRow.setVisibility(View.GONE);
        else
            modeRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEvent(EditEvent event) {
        // The base class handles the event first, and this panel then adds its own handling per
        // type.
        super.onEvent(event);
        switch (event.type) {
            case 13:
                refreshButtons();
                break;
            case 1:
                // Start-up: attaches the canvas view to the overlay layout, restores every saved
                // brush setting, and shows the main bar.
                setViewOptions(true, true);
                getHost().attach(getOverlayLayout());
                getHost().start();
                setTitle(ResourceUtils.getString(getContext(), 606), getHost().getImageInfo().getDisplayName());
                // Defaults when nothing is saved: a 20 dp brush (converted to pixels) and hardness
                // 100. The eraser size and hardness default to the brush's loaded values, so with
                // no saved eraser settings the eraser matches the brush.
                int brushSize = AppDatabase.getInstance().getInt(getToolName() + ".BrushSize", ResourceUtils.dpToPx(getContext(), 20));
                int brushHardness = AppDatabase.getInstance().getInt(getToolName() + ".BrushHardness", 100);
                int lassoHardness = AppDatabase.getInstance().getInt(getToolName() + ".LassoHardness", 100);
                int eraserSize = AppDatabase.getInstance().getInt(getToolName() + ".EraserSize", brushSize);
                int eraserHardness = AppDatabase.getInstance().getInt(getToolName() + ".EraserHardness", brushHardness);
                String brushHandle = AppDatabase.getInstance().getString(getToolName() + ".BrushHandle", "");
                int brushColor = AppDatabase.getInstance().getInt(getToolName() + ".BrushColor", 0xFFFFFFFF);
                boolean brushAntiAlias = AppDatabase.getInstance().getBoolean(getToolName() + ".AntiAlias", true);
                getHost().setDrawingBrushSize(brushSize);
                getHost().setDrawingBrushHardness(brushHardness);
                getHost().setDrawingLassoHardness(lassoHardness);
                getHost().setDrawingEraserSize(eraserSize);
                getHost().setDrawingEraserHardness(eraserHardness);
                getHost().getBrushHandle().setHandleState(brushHandle);
                getHost().setDrawingColor(brushColor);
                // Every start begins in mode 1, whatever mode was last used. The mode is not
                // saved.
                getHost().setDrawingMode(1);
                getHost().setDrawingAntialias(brushAntiAlias);
                colorSwatch.setColor(brushColor);
                overlayBar.setVisibility(View.GONE);
                mainBar.setVisibility(View.VISIBLE);
                // Falls through to refresh the buttons
            case 4:
                refreshButtons();
                setModeRowVisible(false);
                break;
            case 2:
                // Detaches the canvas view and dismisses any open picker or shape dialog, so
                // neither outlives the attachment.
                getHost().detach();
                if (pickerDialog != null) {
                    pickerDialog.dismiss();
                    pickerDialog = null;
                }
                break;
            case 21:
                // A sampled color reaches a control only while one is recorded, that is, while its
                // eyedropper is open or its panel drag is disabled.
                if (pickerDialog != null)
                    pickerDialog.setPickerColor(event.argInt);
                break;
            case 5:
                setZoom(event.argInt);
                break;
        }
    }

    /**
     * Ends an overlay edit. When restore is true, a copy of the overlay object is handed to
     * restoreObject. When it is false, null is handed instead. The copy is made before the overlay
     * is cleared. The guide and disabled-handle settings are reset even if no overlay edit was
     * open.
     */
    private void finishOverlayEdit(boolean restore) {
        if (overlayBar.getVisibility() == View.VISIBLE) {
            SelectableItem item = (restore ? getHost().getOverlayObject() : null);
            if (item != null)
                item = item.createCopy(getContext());
            getHost().setOverlayObject(null);
            getHost().restoreObject(item);
            overlayBar.setVisibility(View.GONE);
            mainBar.setVisibility(View.VISIBLE);
            if (pickerDialog != null) {
                pickerDialog.dismiss();
                pickerDialog = null;
            }
            // Drawing interaction stays off after the edit, just as while the editors were open.
            getHost().setInteractive(false, false);
        }
        getHost().setOverlayObjectAlignGuide(null);
        getHost().setOverlayObjectDisabledHandles("");
        getContentLayout().postInvalidate();
    }

    /**
     * Links the guide dialog to the canvas view's overlay object. Alignment guides are saved in
     * AppDatabase and disabled handles through PreferenceHelper, and startObjectEdit and
     * startTransform reload both.
     */
    private void showHandleGuide() {
        GuideDialog.show(getContext(), guideButton, new GuideListener() {
            @Override
            public View getView() {
                return getHost();
            }

            @Override
            public float getScale() {
                return getHost().getScale();
            }

            @Override
            public SelectableItem getOverlayObject() {
                return getHost().getOverlayObject();
            }

            @Override
            public void setAlignGuide(String value) {
                // Set current value and commit to database
                getHost().setOverlayObjectAlignGuide(value);
                AppDatabase.getInstance().putString(getToolName() + ".AlignmentGuides", value);
            }

            @Override
            public String getAlignGuide() {
                return getHost().getOverlayObjectAlignGuide();
            }

            @Override
            public void setDisabledHandles(String value) {
                getHost().setOverlayObjectDisabledHandles(value);
                PreferenceHelper.putString(getToolName() + ".HandleOff", value);
            }

            @Override
            public String getDisabledHandles() {
                return getHost().getOverlayObjectDisabledHandles();
            }

            @Override
            public void onHandleChanged(SelectableItem item, int index) {
                // Each handle change on the overlay object is committed straight to the canvas
                // view.
                getHost().commitOverlayChange();
            }
        });
    }

    /**
     * Opens the emoji editor. A null item creates a new object, and a non-null item edits that
     * object in place. The saved guide settings are applied and any open picker is dismissed
     * first.
     */
    private void startObjectEdit(final GraphicEmojiObject item) {
        // Apply settings to container
        getHost().setOverlayObjectAlignGuide(AppDatabase.getInstance().getString(getToolName() + ".AlignmentGuides", ""));
        getHost().setOverlayObjectDisabledHandles(PreferenceHelper.getString(getToolName() + ".HandleOff"));
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
        // Disable interactive drawing on the container
        getHost().setInteractive(false, false);
        // Launch dialog
        EmojiDialogs.showEmojiDialog(getContext(), getToolName(), item, new EmojiCallback() {
            @Override
            public void onEditExisting(GraphicEmojiObject value) {
                // Edits to an existing object happen in place, so only a redraw is needed.
                getHost().postInvalidate();
            }

            @Override
            public void onCreateNew(GraphicEmojiObject value) {
                // A new object becomes the overlay object, and the overlay bar replaces the main
                // bar until finishOverlayEdit runs.
                getHost().setOverlayObject(value);
                getHost().refreshOverlay();
                mainBar.setVisibility(View.GONE);
                overlayBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                // No action required
            }
        });
    }

    /**
     * Opens the shape editor for a new shape (item null) or for the given one. Each updated or
     * saved shape gets the same label listener, and a new shape is placed as the overlay object.
     */
    private void startTransform(final ShapeObject item) {
        // Apply settings to container
        getHost().setOverlayObjectAlignGuide(AppDatabase.getInstance().getString(getToolName() + ".AlignmentGuides", ""));
        getHost().setOverlayObjectDisabledHandles(PreferenceHelper.getString(getToolName() + ".HandleOff"));
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
        // Disable interactive drawing on the container
        getHost().setInteractive(false, false);
        // Create control
        ShapeDialog transformTool = new ShapeDialog() {
            // When panel drag is turned off, this dialog turns canvas interaction on and records
            // itself as the tracked control, so event 21 can send it sampled colors.
            // enablePanelDrag clears the record again.
            @Override
            public void disablePanelDrag() {
                super.disablePanelDrag();
                getHost().setInteractive(true, false);
                pickerDialog = this;
            }

            @Override
            public void enablePanelDrag() {
                pickerDialog = null;
                super.enablePanelDrag();
            }
        };
        transformTool.setPickerEnabled(true);
        final ObjectMenuHelper style = new ObjectMenuHelper(getContext(), getHost(), null);
        transformTool.buildContent(getContext(), getToolName(), getHost().getScale(), item, -1, null, objectList, new ShapeDialog.ResultCallback() {
            @Override
            public void onCancel() {
                // No action
            }

            @Override
            public void onUpdate(ShapeObject source, ShapeObject item) {
                // Every updated shape is given the label listener before the canvas view is
                // updated.
                item.setLabelListener(style);
                getHost().updateOverlayObject(item);
                getHost().postInvalidate();
            }

            @Override
            public void onSaveNew(ShapeObject item) {
                // A saved shape becomes the overlay object, and the overlay bar replaces the main
                // bar, as in startObjectEdit.
                item.setLabelListener(style);
                getHost().setOverlayObject(item);
                getHost().refreshOverlay();
                mainBar.setVisibility(View.GONE);
                overlayBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
