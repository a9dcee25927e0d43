/*
 * Runs a pixel-editing tool on a ToolCanvasView that the constructor creates in pixel mode. Each
 * start (event 1) puts the view in mode 4, and a tap inside the bitmap (event 22) picks an area
 * and switches to mode 1, which shows the mode, color, brush and scale controls. Back,
 * scaleModeButton, event 4 or the action button return the view to mode 4. buildUi registers this
 * panel for seven event types, and onEvent dispatches each of them: start attaches the view and
 * loads the saved settings, stop detaches it. Brush size, eraser size, color and scale are read
 * from AppDatabase on start and written back by the dialogs and the mode switch. onLayoutChanged
 * decides which buttons sit in toolGroup and which in the collapsible toolsRow.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.curve.EditEvent;
import app.database.AppDatabase;
import grid.ColorGrid;
import lib.widget.BusyDialogController;
import lib.widget.ColorPickerBase;
import lib.widget.IncDecView;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.QuickActionPopup;
import lib.widget.TintImageView;
import lib.widget.ViewGrid;
import app.media.DeviceInfo;
import res.ColorRes;
import res.DrawableIds;
import util.ResourceUtils;

import java.util.ArrayList;

public class PixelToolPanel extends BaseCropFragment
{

  /**
   * Holds toolsRow above toolGroup; hidden in mode 4 and on start, and shown only after
   * applyPixelSelection accepts a tap.
   */
  private LinearLayout mainPanel;
  /**
   * Created empty in buildUi; its child list is filled in onLayoutChanged according to layoutMode.
   */
  private ViewGrid toolGroup;
  private FrameLayout panelContainer;
  private TextView hintText;
  /**
   * Filled only in layout 0, where it holds the three mode buttons, the close button and the
   * spacer; modeButton shows and hides it.
   */
  private LinearLayout toolsRow;
  private ImageButton closeToolsButton;
  private Space spacer;
  /**
   * Placed in toolGroup only in layout 0, where it stands for the three mode buttons;
   * updateModeButtons gives it the icon of the current mode.
   */
  private ImageButton modeButton;
  private TintImageView colorSwatch;
  private ImageButton brushButton;
  private ImageButton scaleButton;
  private ImageButton scaleModeButton;
  private ImageButton undoButton;
  private ImageButton redoButton;
  /**
   * One shared LayoutParams (width 0, match parent height, weight 1), so every child of toolsRow
   * gets an equal share of its width.
   */
  private LinearLayout.LayoutParams weightParams;

  /**
   * Non-null only while a picker's eyedropper is active: enterEyedropper sets it, and
   * exitEyedropper, stop and switchToScaleMode clear it.
   */
  private PickerDialog colorPicker;

  /**
   * Parallel to modeIconIds and modeButtons: the button at index i sets pixel mode modeIds[i] and
   * shows icon modeIconIds[i].
   */
  private final int[] modeIds = {3, 1, 2};
  private final int[] modeIconIds = {DrawableIds.ic_eraser, DrawableIds.ic_draw, DrawableIds.ic_fill};
  private final ImageButton[] modeButtons = new ImageButton[modeIds.length];
  /**
   * -1 means no layout has been chosen yet, so the first onLayoutChanged always builds the button
   * layout; 0 is the narrow layout and 1 the normal one.
   */
  private int layoutMode = -1;

  private final ToolCanvasView canvasView;

  public PixelToolPanel(TabbedContentLayout host)
  {
    super(host);
    // The view must exist before buildUi, which registers event listeners on it and captures it in
    // the click handlers.
    canvasView = new ToolCanvasView(getContext(), getPhotoView(), ToolCanvasView.MODE_PIXEL);
    canvasView.setPanel(getToolName(), this);
    buildUi(getContext());
  }

  /**
   * The surface the pixels are edited on while the tool runs.
   */
  private ToolCanvasView getEditView()
  {
    return canvasView;
  }

  @Override
  public String getToolName()
  {
    return "Pixel";
  }

  /**
   * Returns false while the edit view reports busy, for example while a background undo or redo
   * from the buttons is running.
   */
  public boolean canShowPanel()
  {
    return !getEditView().isBusy();
  }

  /**
   * The edited pixels go to the photo view as the tool's result before the tool ends.
   */
  @Override
  protected void closeTool()
  {
    try {
      getEditView().commitObjects();
    }
    catch (lib.exception.LException e) {
      // On a commit failure the error is reported and the method returns before super.closeTool,
      // so the tool stays open with its edits still in the view.
      lib.widget.ErrorReporter.showErrorWithException(getContext(), 44, e, true);
      return;
    }
    super.closeTool();
  }

  @Override
  public int getToolId()
  {
    // The same id is passed to each addEventListener call in buildUi.
    return 16;
  }

  @Override
  public void onBackPressed()
  {
    // switchToScaleMode returns false only when the view is already in mode 4, so the first Back
    // leaves editing and only a second Back reaches the base class.
    if (!switchToScaleMode())
      super.onBackPressed();
  }

  @Override
  public void onLayoutChanged(boolean forced)
  {
    super.onLayoutChanged(forced);
    // Narrow screens move the mode buttons into the collapsible tools row
    int newMode = 1;
    if (forced && DeviceInfo.getScreenWidthDp(getContext()) < 480)
      newMode = 0;
    // Views are reparented only when the mode really changes; after that, only distribute runs.
    if (layoutMode != newMode) {
      layoutMode = newMode;
      ArrayList<View> views = new ArrayList<>();
      if (layoutMode == 0) {
        // Cleared first so that switching back to layout 0 repeatedly does not add the same
        // children twice.
        toolsRow.removeAllViews();
        for (ImageButton button : modeButtons) {
          // removeFromParent detaches each view first, because Android refuses to add a view that
          // still has a parent.
          toolsRow.addView(lib.widget.ViewUtils.removeFromParent(button), weightParams);
        }
        toolsRow.addView(lib.widget.ViewUtils.removeFromParent(closeToolsButton), weightParams);
        toolsRow.addView(lib.widget.ViewUtils.removeFromParent(spacer), weightParams);
        views.add(modeButton);
        views.add(colorSwatch);
        views.add(brushButton);
        views.add(scaleButton);
        views.add(scaleModeButton);
      }
      else {
        for (ImageButton button : modeButtons) {
          views.add(button);
        }
        views.add(colorSwatch);
        views.add(brushButton);
        views.add(scaleButton);
        views.add(scaleModeButton);
      }
      toolGroup.setViewsFromList(views);
      // Every rebuild starts with toolsRow collapsed.
      setToolsVisible(false);
    }
    // Runs on every call, also when the layout mode stayed the same.
    toolGroup.distribute(forced);
  }

  @Override
  public void onEvent(EditEvent event)
  {
    super.onEvent(event);
    // Only the seven types registered in buildUi reach this switch.
    switch (event.type) {
      case 1:
        setViewOptions(true, true);
        // The view is attached to the overlay before start, and both must happen before the
        // settings below are applied to it.
        getEditView().attach(getOverlayLayout());
        getEditView().start();
        setTitle(ResourceUtils.getString(getContext(), 609), getEditView().getImageInfo().getDisplayName());
        final int defaultBrush = 1;
        final int defaultEraser = 1;
        // Settings live under keys built from getToolName(), such as "Pixel.BrushSize", so renaming
        // the prefix sends every value back to these defaults: brush and eraser 1, white, scale
        // 16.
        int brushSize = AppDatabase.getInstance().getInt(getToolName() + ".BrushSize", defaultBrush);
        int eraserSize = AppDatabase.getInstance().getInt(getToolName() + ".EraserSize", defaultEraser);
        int brushColor = AppDatabase.getInstance().getInt(getToolName() + ".BrushColor", Color.WHITE);
        int scale = AppDatabase.getInstance().getInt(getToolName() + ".Scale", 16);
        getEditView().setPixelBrushSize(brushSize);
        getEditView().setPixelEraserSize(eraserSize);
        getEditView().setPixelColor(brushColor);
        getEditView().setPixelScale(scale);
        // Each start begins in mode 4, so drawing needs a tap that picks an area first.
        getEditView().setPixelMode(4);
        colorSwatch.setColor(brushColor);
        hintText.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.GONE);
        setToolsVisible(false);
        updateUndoButtons();
        break;
      case 2:
        // The open eyedropper picker is dropped with the view so that no event 21 is forwarded
        // after stop.
        getEditView().detach();
        if (colorPicker != null) {
          colorPicker.dismiss();
          colorPicker = null;
        }
        break;
      case 4:
        switchToScaleMode();
        break;
      case 5:
        setZoom(event.argInt);
        break;
      case 21:
        if (colorPicker != null) {
          // Forwards the color sampled on the view into the picker; when no eyedropper is active
          // the event is ignored.
          colorPicker.setPickerColor(event.argInt);
        }
        break;
      case 22:
        // argObject carries the tap as {x, y} in bitmap pixels; applyPixelSelection ignores it
        // unless the view is in mode 4 and the point lies inside the bitmap.
        int[] pt = (int[]) event.argObject;
        applyPixelSelection(pt[0], pt[1]);
        break;
      case 14:
        updateUndoButtons();
        break;
    }
  }

  private void buildUi(Context ctx)
  {
    // Returns to mode 4 first, which saves the scale and re-enables navigation and actions, before
    // apply runs.
    addActionButton(DrawableIds.ic_pixel, ResourceUtils.getString(ctx, 53), new Runnable() {
      @Override
      public void run() {
        switchToScaleMode();
        apply(null);
      }
    });
    ColorStateList tint = ResourceUtils.getIconTint(ctx);
    ColorStateList enabledTintList = ResourceUtils.getColorStateList(ctx, ColorRes.button_tint);
    // 14 + 14 + 14 gives a minimum width of 42 dp for the undo and redo buttons.
    int pad = ResourceUtils.dpToPx(ctx, 14 + 14 + 14);
    LinearLayout panel = getToolbarLayout();
    panel.setOrientation(LinearLayout.HORIZONTAL);
    panel.setGravity(Gravity.BOTTOM);
    LinearLayout quickRow = new LinearLayout(ctx);
    quickRow.setOrientation(LinearLayout.HORIZONTAL);
    quickRow.setGravity(Gravity.END);
    LinearLayout.LayoutParams quickParams = new LinearLayout.LayoutParams(-1, -2);
    panel.addView(quickRow, quickParams);
    undoButton = lib.widget.ViewUtils.createImageButton(ctx);
    undoButton.setMinimumWidth(pad);
    undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_undo, enabledTintList));
    undoButton.setBackgroundResource(DrawableIds.bg_button);
    undoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Undo runs in the background under a busy dialog; the button states are refreshed when
        // event 14 arrives, not here.
        new BusyDialogController(ctx).runInBackground(new Runnable() {
          @Override
          public void run() {
            getEditView().undoPixel();
          }
        });
      }
    });
    quickRow.addView(undoButton);
    redoButton = lib.widget.ViewUtils.createImageButton(ctx);
    redoButton.setMinimumWidth(pad);
    redoButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_redo, enabledTintList));
    redoButton.setBackgroundResource(DrawableIds.bg_button);
    redoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new BusyDialogController(ctx).runInBackground(new Runnable() {
          @Override
          public void run() {
            getEditView().redoPixel();
          }
        });
      }
    });
    quickRow.addView(redoButton);
    panelContainer = new FrameLayout(ctx);
    getContentLayout().addView(panelContainer, new LinearLayout.LayoutParams(-1, -2));
    int hintPad = ResourceUtils.dpToPx(ctx, 8);
    hintText = lib.widget.ViewUtils.createTextView(ctx, Gravity.CENTER);
    hintText.setText(ResourceUtils.getString(ctx, 610));
    hintText.setPadding(hintPad, hintPad, hintPad, hintPad);
    panelContainer.addView(hintText);
    toolsRow = new LinearLayout(ctx);
    toolsRow.setOrientation(LinearLayout.HORIZONTAL);
    toolsRow.setGravity(Gravity.CENTER_VERTICAL);
    weightParams = new LinearLayout.LayoutParams(0, -1, 1);
    closeToolsButton = lib.widget.ViewUtils.createImageButton(ctx);
    closeToolsButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_close, tint));
    closeToolsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setToolsVisible(false);
      }
    });
    spacer = new Space(ctx);
    modeButton = lib.widget.ViewUtils.createImageButton(ctx);
    modeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleToolsVisible();
      }
    });
    // index is copied to a final local so each listener sets its own mode from modeIds.
    for (int i = 0; i < modeIds.length; i++) {
      modeButtons[i] = lib.widget.ViewUtils.createImageButton(ctx);
      modeButtons[i].setImageDrawable(ResourceUtils.getTintedDrawable(ctx, modeIconIds[i], tint));
      final int index = i;
      modeButtons[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          getEditView().setPixelMode(modeIds[index]);
          updateModeButtons();
        }
      });
    }
    colorSwatch = new lib.widget.TintImageView(ctx);
    colorSwatch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showColorPicker();
      }
    });
    brushButton = lib.widget.ViewUtils.createImageButton(ctx);
    brushButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_brush_size, tint));
    brushButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showBrushDialog();
      }
    });
    scaleButton = lib.widget.ViewUtils.createImageButton(ctx);
    scaleButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_scale, tint));
    scaleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showScaleDialog();
      }
    });
    scaleModeButton = lib.widget.ViewUtils.createImageButton(ctx);
    scaleModeButton.setImageDrawable(ResourceUtils.getTintedDrawable(ctx, DrawableIds.ic_close, tint));
    scaleModeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        switchToScaleMode();
      }
    });
    // Starts with no views; onLayoutChanged supplies them.
    toolGroup = new ViewGrid(ctx, new View[0], 1, 2);
    mainPanel = new LinearLayout(ctx);
    mainPanel.setOrientation(LinearLayout.VERTICAL);
    panelContainer.addView(mainPanel);
    mainPanel.addView(toolsRow);
    mainPanel.addView(toolGroup);
    mainPanel.setVisibility(View.GONE);
    // toolsRow starts collapsed; it is filled and shown only in layout 0.
    setToolsVisible(false);
    // Each event type registered here has a matching case in onEvent: 1 start, 2 stop, 4, 5, 14,
    // 22 and 21.
    getEditView().addEventListener(getToolName(), getToolId(), 1, this);
    getEditView().addEventListener(getToolName(), getToolId(), 2, this);
    getEditView().addEventListener(getToolName(), getToolId(), 4, this);
    getEditView().addEventListener(getToolName(), getToolId(), 5, this);
    getEditView().addEventListener(getToolName(), getToolId(), 14, this);
    getEditView().addEventListener(getToolName(), getToolId(), 22, this);
    getEditView().addEventListener(getToolName(), getToolId(), 21, this);
  }

  /**
   * Returns true if it left an editing mode for mode 4, and false if the view was already in mode
   * 4, in which case it changes nothing.
   */
  private boolean switchToScaleMode()
  {
    if (getEditView().getPixelMode() != 4) {
      if (colorPicker != null) {
        colorPicker.dismiss();
        colorPicker = null;
      }
      getEditView().setColorPickEnabled(false, false);
      // The scale is saved only here, not when the scale popup closes.
      AppDatabase.getInstance().putInt(getToolName() + ".Scale", getEditView().getPixelScale());
      getEditView().setPixelMode(4);
      mainPanel.setVisibility(View.GONE);
      hintText.setVisibility(View.VISIBLE);
      updateModeButtons();
      // Navigation and actions, turned off by applyPixelSelection, are turned on again here.
      setNavigationEnabled(true);
      setActionsEnabled(true);
      return true;
    }
    return false;
  }

  private void setToolsVisible(boolean visible)
  {
    if (visible)
      toolsRow.setVisibility(View.VISIBLE);
    else
      toolsRow.setVisibility(View.GONE);
  }

  private void updateUndoButtons()
  {
    int undoCount = getEditView().getPixelUndoCount();
    undoButton.setEnabled(undoCount > 0);
    redoButton.setEnabled(getEditView().getPixelRedoCount() > 0);
    // The modified flag follows the undo count, so undoing every step marks the tool unmodified
    // again.
    setModified(undoCount > 0);
  }

  private void toggleToolsVisible()
  {
    if (toolsRow.getVisibility() == View.VISIBLE)
      toolsRow.setVisibility(View.GONE);
    else
      toolsRow.setVisibility(View.VISIBLE);
  }

  private void updateModeButtons()
  {
    int mode = getEditView().getPixelMode();
    int index;
    // Maps the view's mode to a button index: 1→1, 2→2, anything else (3, and also 4) →0, the
    // first button.
    if (mode == 1)
      index = 1;
    else if (mode == 2)
      index = 2;
    else
      index = 0;
    modeButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), modeIconIds[index]));
    for (int i = 0; i < modeButtons.length; i++) {
      modeButtons[i].setSelected(i == index);
    }
  }

  // A tap inside the bitmap while in mode 4 picks the area to edit and switches to mode 1
  private boolean applyPixelSelection(int sampleX, int sampleY)
  {
    // Bounds are half-open: on a 100×80 bitmap, (99, 79) is accepted and (100, 10) is rejected.
    if (getEditView().getPixelMode() == 4 && sampleX >= 0 && sampleX < getEditView().getBitmapWidth() && sampleY >= 0
            && sampleY < getEditView().getBitmapHeight()) {
      getEditView().setPixelArea(sampleX, sampleY);
      getEditView().setPixelMode(1);
      hintText.setVisibility(View.GONE);
      mainPanel.setVisibility(View.VISIBLE);
      updateModeButtons();
      // Navigation and actions stay off while editing, until switchToScaleMode turns them on
      // again.
      setNavigationEnabled(false);
      setActionsEnabled(false);
      return true;
    }
    return false;
  }

  private void showScaleDialog()
  {
    final Context ctx = getContext();
    QuickActionPopup popup = new QuickActionPopup(ctx);
    int pad = ResourceUtils.dpToPx(ctx, 2 + 2 + 2);
    ColorGrid grid = new ColorGrid(ctx);
    grid.setPadding(pad, pad, pad, pad);
    // The popup is at least as wide as the space the popup reports as available for the edit
    // view's width.
    grid.setMinimumWidth(popup.getAvailableWidth(getEditView().getWidth()));
    final LabeledSlider scaleSlider = new LabeledSlider(ctx);
    // Scale runs from 1 to 512; with the default of 16 the label reads "16x".
    scaleSlider.setRange(1, 512);
    scaleSlider.setProgress(getEditView().getPixelScale());
    final IncDecView scaleValue = new IncDecView(scaleSlider, ctx);
    String initialText = scaleSlider.getProgress() + "x";
    scaleValue.setText(initialText);
    scaleSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
      @Override
      public void onStopTrackingTouch(LabeledSlider slider) {
      }

      @Override
      public void onStartTrackingTouch(LabeledSlider slider) {
      }

      @Override
      public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
        // Each slider move is applied to the view at once.
        getEditView().setPixelScale(value);
      }

      @Override
      public String formatProgress(int value) {
        String text = value + "x";
        // formatProgress also keeps the IncDecView label in step with the slider text.
        scaleValue.setText(text);
        return text;
      }
    });
    ColorGrid.ColorGridParams p0 = new ColorGrid.ColorGridParams(ColorGrid.spec(0), ColorGrid.spec(0));
    grid.addView(scaleValue, p0);
    ColorGrid.ColorGridParams p1 = new ColorGrid.ColorGridParams(ColorGrid.spec(0), ColorGrid.weightedSpec(1, 1));
    p1.width = 0;
    grid.addView(scaleSlider, p1);
    popup.setContentView(grid);
    // Anchor: in layout 0 the popup opens over toolGroup; otherwise a wide layout anchors it to
    // brushButton, and a narrow one positions it from scaleButton.
    if (layoutMode == 0) {
      popup.showQuick(toolGroup);
    }
    else if (isWideLayout()) {
      popup.show(brushButton);
    }
    else {
      popup.showPositioned(scaleButton, 2, 36, 0, 0, true);
    }
  }

  private void showColorPicker()
  {
    // Any earlier picker that is still in eyedropper mode is closed before a new one is built.
    if (colorPicker != null) {
      colorPicker.dismiss();
      colorPicker = null;
    }
    // Color picking on the edit view stays off until enterEyedropper turns it back on.
    getEditView().setColorPickEnabled(false, false);
    ColorPickerBase picker = new ColorPickerBase() {
      @Override
      public int getInitialColor() {
        return getEditView().getPixelColor();
      }

      @Override
      public void onColorSelected(int color) {
        getEditView().setPixelColor(color);
        colorSwatch.setColor(color);
        // Each selected color is written to AppDatabase at once and becomes the start color on the
        // next start.
        AppDatabase.getInstance().putInt(getToolName() + ".BrushColor", color);
      }

      @Override
      public void enterEyedropper() {
        super.enterEyedropper();
        getEditView().setColorPickEnabled(true, false);
        // Storing the picker lets event 21 route sampled colors to it and lets stop and
        // switchToScaleMode dismiss it.
        colorPicker = this;
      }

      @Override
      public void exitEyedropper() {
        colorPicker = null;
        getEditView().setColorPickEnabled(false, false);
        super.exitEyedropper();
      }
    };
    picker.setEyedropperEnabled(true);
    picker.buildView(getContext());
  }

  private void showBrushDialog()
  {
    final Context ctx = getContext();
    QuickActionPopup popup = new QuickActionPopup(ctx);
    int pad = ResourceUtils.dpToPx(ctx, 2 + 2 + 2);
    ColorGrid grid = new ColorGrid(ctx);
    grid.setPadding(pad, pad, pad, pad);
    grid.setMinimumWidth(popup.getAvailableWidth(getEditView().getWidth()));

    final LabeledSlider brushSlider = new LabeledSlider(ctx);
    // Brush and eraser sizes are each limited to 1 to 10 pixels.
    brushSlider.setRange(1, 10);
    brushSlider.setProgress(getEditView().getPixelBrushSize());
    brushSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
      @Override
      public void onStopTrackingTouch(LabeledSlider slider) {
      }

      @Override
      public void onStartTrackingTouch(LabeledSlider slider) {
      }

      @Override
      public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
        // Changes reach the view live; they are saved only when the popup is dismissed.
        getEditView().setPixelBrushSize(value);
      }

      @Override
      public String formatProgress(int value) {
        return value + "px";
      }
    });
    IncDecView brushLabel = new IncDecView(brushSlider, ctx);
    brushLabel.setText(ResourceUtils.getString(ctx, 147));
    ColorGrid.ColorGridParams brushLabelParams = new ColorGrid.ColorGridParams(ColorGrid.spec(0),
            ColorGrid.spec(0));
    grid.addView(brushLabel, brushLabelParams);
    ColorGrid.ColorGridParams brushSliderParams = new ColorGrid.ColorGridParams(ColorGrid.spec(0),
            ColorGrid.weightedSpec(1, 1));
    brushSliderParams.width = 0;
    grid.addView(brushSlider, brushSliderParams);

    final LabeledSlider eraserSlider = new LabeledSlider(ctx);
    eraserSlider.setRange(1, 10);
    eraserSlider.setProgress(getEditView().getPixelEraserSize());
    eraserSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
      @Override
      public void onStopTrackingTouch(LabeledSlider slider) {
      }

      @Override
      public void onStartTrackingTouch(LabeledSlider slider) {
      }

      @Override
      public void onProgressChanged(LabeledSlider slider, int value, boolean fromUser) {
        getEditView().setPixelEraserSize(value);
      }

      @Override
      public String formatProgress(int value) {
        return value + "px";
      }
    });
    IncDecView eraserLabel = new IncDecView(eraserSlider, ctx);
    eraserLabel.setText(ResourceUtils.getString(ctx, 149));
    ColorGrid.ColorGridParams eraserLabelParams = new ColorGrid.ColorGridParams(ColorGrid.spec(1),
            ColorGrid.spec(0));
    grid.addView(eraserLabel, eraserLabelParams);
    ColorGrid.ColorGridParams eraserSliderParams = new ColorGrid.ColorGridParams(ColorGrid.spec(1),
            ColorGrid.weightedSpec(1, 1));
    eraserSliderParams.width = 0;
    grid.addView(eraserSlider, eraserSliderParams);

    popup.setContentView(grid);
    popup.setDismissListener(new QuickActionPopup.DismissListener() {
      @Override
      public void onDismiss(QuickActionPopup popup) {
        // Both sizes are saved when the popup closes, whichever slider was moved.
        AppDatabase.getInstance().putInt(getToolName() + ".BrushSize", getEditView().getPixelBrushSize());
        AppDatabase.getInstance().putInt(getToolName() + ".EraserSize", getEditView().getPixelEraserSize());
      }
    });
    // Uses the same anchor choice as showScaleDialog.
    if (layoutMode == 0) {
      popup.showQuick(toolGroup);
    }
    else if (isWideLayout()) {
      popup.show(brushButton);
    }
    else {
      popup.showPositioned(scaleButton, 2, 36, 0, 0, true);
    }
  }
}
