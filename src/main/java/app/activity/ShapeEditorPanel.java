/*
 * Builds a control strip for a MaskEditView that switches the editor among three modes and offers
 * zoom, invert, shape, brush and undo/redo controls. The constructor creates every button and
 * parks them in three stacked layouts inside one FrameLayout. updateModeButtons then shows the
 * layout that matches editor.getMode() and syncs the selection and enabled states. Shape and brush
 * settings are saved under keys that begin with prefix, written by the dialogs and shape picker
 * and read back when setBitmap installs a mask bitmap. The measured width decides whether the
 * brush mode buttons sit in the collapsible brush row or inline with the brush controls.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.curve.MaskEditView;
import app.database.AppDatabase;
import app.media.DeviceInfo;
import grid.ColorGrid;
import lib.widget.QuickActionPopup;
import lib.widget.ToastHelper;
import lib.widget.ViewUtils;
import shape.BrushStroke;
import shape.CircleShape;
import shape.GraphicShapeFactory;
import shape.SelectableItem;
import shape.ShapeObject;

import java.util.ArrayList;
import java.util.Iterator;

public class ShapeEditorPanel extends ColorGrid implements MaskEditView.OnHistoryChangeListener {
    private final MaskEditView editor;
    /**
     * Start of every saved key: with prefix "x", brush size is stored under "x.BrushSize", so
     * panels with different prefixes keep separate settings.
     */
    private final String prefix;

    /**
     * Raw list of ShapeObject filled by the factory; shapeIndex and the shape-picker adapter both
     * index into it.
     */
    private final ArrayList shapeList = new ArrayList();
    /**
     * Parallel to brushIconIds and brushModeButtons: button i sets brush mode brushModes[i], so
     * mode 4 sits at index 0 and modes 1 to 3 sit at their own index, which updateModeButtons
     * relies on when it maps a mode back to a button.
     */
    private final int[] brushModes = {4, 1, 2, 3};
    private final int[] brushIconIds = {
            res.DrawableIds.brushDefault,
            res.DrawableIds.brush,
            res.DrawableIds.lasso,
            res.DrawableIds.eraser,
    };
    /**
     * One layout per editor mode, all stacked in brushContainer: index 0 (left empty) for modes
     * other than 2 and 3, index 1 for the mode 2 shape controls, index 2 for the mode 3 brush
     * controls.
     */
    private final LinearLayout[] modeLayouts = new LinearLayout[3];
    private final ImageButton[] brushModeButtons = new ImageButton[brushModes.length];

    private final ModeToggleButton modeButton;
    private final LinearLayout brushRow;
    private final FrameLayout brushContainer;
    /**
     * Column weight 4 in narrow layouts versus 7 in wide ones; updateWidthLayout swaps between
     * them because the wide form holds the four brush mode buttons inline.
     */
    private final ColorGridParams compactParams;
    private final ColorGridParams wideParams;
    private final ImageButton resetZoomButton;
    private final ImageButton invertButton;
    private final ImageButton shapeButton;
    private final ImageButton handlesButton;
    private final ImageButton shapeHardnessButton;
    private final ImageButton brushPanelButton;
    private final ImageButton brushSettingsButton;
    private final ImageButton undoButton;
    private final ImageButton redoButton;
    /**
     * Width 0 with weight 1, so the buttons in a row split its width equally; this single instance
     * is shared by many buttons, so changing it changes all of them.
     */
    private final LinearLayout.LayoutParams buttonParams;

    /**
     * Width class from the previous updateWidthLayout call; a call with the same class returns
     * early, so repeated layouts do not reshuffle the buttons.
     */
    private int lastWidthClass = -1;
    /**
     * Position in shapeList of the current shape choice.
     */
    private int shapeIndex = 0;
    /**
     * Value returned by addShapes, passed through unchanged to the shape-picker adapter.
     */
    private int shapeTypeCount = 0;
    private final ObjectMenuHelper shapeHelper;

    public ShapeEditorPanel(Context context, MaskEditView maskEditor, String prefix) {
        super(context);
        this.editor = maskEditor;
        this.prefix = prefix;
        this.shapeTypeCount = GraphicShapeFactory.getInstance(context)
                .addShapes(context, shapeList, null, true);
        // Temporary index, the same fallback getLastShapeIndex uses, so the shape button can build
        // its icon before the saved choice is read near the end of the constructor; shapeList must
        // hold more than count() entries or get throws.
        this.shapeIndex = GraphicShapeFactory.count();
        this.shapeHelper = new ObjectMenuHelper(context, maskEditor, null);

        // Each built-in shape reports label events to shapeHelper, and circles get snapping turned
        // off, the same treatment setShapeObject gives to incoming shapes.
        Iterator it = shapeList.iterator();
        while (it.hasNext()) {
            ShapeObject shape = (ShapeObject) it.next();
            shape.setLabelListener(shapeHelper);
            if (shape instanceof CircleShape) {
                shape.setSnapping(false);
            }
        }

        ColorStateList tint = util.ResourceUtils.getIconTint(context);
        LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(-1, -1);
        this.buttonParams = new LinearLayout.LayoutParams(0, -1, 1.0f);

        // Collapsible row holding the close button and, in narrow layouts, the brush mode buttons;
        // it starts hidden and every mode change hides it again.
        this.brushRow = new LinearLayout(context);
        brushRow.setOrientation(LinearLayout.HORIZONTAL);
        brushRow.setGravity(16);
        ColorGrid.ColorGridParams rowParams = new ColorGrid.ColorGridParams(ColorGrid.spec(0), ColorGrid.spec(1, 2, 1.0f));
        rowParams.width = 0;
        addView(brushRow, rowParams);

        AppCompatImageButton closeButton = ViewUtils.createImageButton(context);
        closeButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.close, tint));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                setBrushLayoutVisible(false);
            }
        });
        brushRow.addView(closeButton, buttonParams);

        ModeToggleButton openBrushPanel = new ModeToggleButton(context);
        this.modeButton = openBrushPanel;
        // Cycles the editor mode: 2 becomes 3, 3 becomes 1, and any other value becomes 2, so
        // starting at 1 the taps go 1, 2, 3, 1. After that it redraws, refreshes the buttons,
        // hides the brush row and shows a toast naming the new mode.
        openBrushPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                int currentMode = editor.getMode();
                int nextMode;
                if (currentMode == 2) {
                    nextMode = 3;
                } else if (currentMode == 3) {
                    nextMode = 1;
                } else {
                    nextMode = 2;
                }
                editor.setMode(nextMode);
                editor.postInvalidate();
                updateModeButtons();
                setBrushLayoutVisible(false);

                String message;
                if (nextMode == 2) {
                    message = util.ResourceUtils.getString(context, 516);
                } else if (nextMode == 3) {
                    message = util.ResourceUtils.getString(context, 517);
                } else {
                    message = util.ResourceUtils.getString(context, 515);
                }
                ToastHelper.showMessageWithView(context, message, 1000, ShapeEditorPanel.this, 49, 49);
            }
        });
        ColorGrid.ColorGridParams openParams = new ColorGrid.ColorGridParams(ColorGrid.spec(1), ColorGrid.spec(0, 1.0f));
        openParams.width = 0;
        openParams.setGravity(112);
        addView(openBrushPanel, openParams);

        // Holds the three mode layouts; it begins with the compact column params, and
        // updateWidthLayout swaps them when the width class changes.
        this.brushContainer = new FrameLayout(context);
        ColorGrid.ColorGridParams compact = new ColorGrid.ColorGridParams(ColorGrid.spec(1), ColorGrid.spec(1, 4.0f));
        this.compactParams = compact;
        compact.width = 0;
        compact.setGravity(112);

        ColorGrid.ColorGridParams wide = new ColorGrid.ColorGridParams(ColorGrid.spec(1), ColorGrid.spec(1, 7.0f));
        this.wideParams = wide;
        wide.width = 0;
        wide.setGravity(112);

        addView(brushContainer, compact);

        // Every layout fills the same FrameLayout, so they overlap and only their visibility
        // decides which one is seen.
        int index = 0;
        while (index < modeLayouts.length) {
            modeLayouts[index] = new LinearLayout(context);
            modeLayouts[index].setOrientation(LinearLayout.HORIZONTAL);
            brushContainer.addView(modeLayouts[index], matchParent);
            index++;
        }

        // Zoom-reset and invert share this frame; updateModeButtons shows exactly one of them for
        // each mode.
        FrameLayout toggleGroup = new FrameLayout(context);
        ColorGrid.ColorGridParams toggleParams = new ColorGrid.ColorGridParams(ColorGrid.spec(1), ColorGrid.spec(2, 1.0f));
        toggleParams.width = 0;
        toggleParams.setGravity(112);
        addView(toggleGroup, toggleParams);

        AppCompatImageButton lensButton = ViewUtils.createImageButton(context);
        this.resetZoomButton = lensButton;
        lensButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.zoomFit, tint));
        lensButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                editor.resetZoomToCrop();
            }
        });
        toggleGroup.addView(lensButton);

        ImageButton invert = ViewUtils.createImageButton(context);
        this.invertButton = invert;
        invert.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.invert, tint));
        invert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Refreshing after the toggle makes invertButton's selected state follow
                // editor.getInverted().
                editor.toggleInverted();
                updateModeButtons();
            }
        });
        // Starts hidden; updateModeButtons shows it in modes 2 and 3.
        invert.setVisibility(View.GONE);
        toggleGroup.addView(invert);

        AppCompatImageButton shapeToggleButton = ViewUtils.createImageButton(context);
        this.shapeButton = shapeToggleButton;
        shapeToggleButton.setSelected(true);
        // At this point shapeIndex is still the count() fallback, so this icon comes from that
        // list entry; refreshShapeIcon replaces it once selectShape runs.
        shapeToggleButton.setImageDrawable(util.ResourceUtils.tintDrawable(((ShapeObject) shapeList.get(shapeIndex)).createIcon(context), tint));
        shapeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                showShapeList();
            }
        });
        modeLayouts[1].addView(shapeToggleButton, buttonParams);

        AppCompatImageButton handleButton = ViewUtils.createImageButton(context);
        this.handlesButton = handleButton;
        handleButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.handles, tint));
        handleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                showHandleOverlay();
            }
        });
        modeLayouts[1].addView(handleButton, buttonParams);

        AppCompatImageButton hardnessButton = ViewUtils.createImageButton(context);
        this.shapeHardnessButton = hardnessButton;
        hardnessButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.settings, tint));
        // Opens a one-entry dialog where only the hardness slot is set and the other two are -1.
        // The listener ignores its argument and reads secondValue back from the same param object
        // handed to the dialog. It then applies that value, redraws, and saves it as
        // ShapeHardness, which setBitmap loads later.
        hardnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                int hardness = editor.getShapeHardness();
                BrushDialog.BrushParams param = new BrushDialog.BrushParams(-1, hardness, -1, 155);
                new BrushDialog(context, editor.getScale(), new BrushDialog.BrushParams[]{param}, 0,
                        null, new BrushDialog.BrushChangeListener() {
                    @Override
                    public void onColorChanged(int selection) {
                        editor.setShapeHardness(param.secondValue);
                        editor.postInvalidate();
                        AppDatabase.getInstance().putInt(prefix + ".ShapeHardness", param.secondValue);
                    }
                });
            }
        });
        modeLayouts[1].addView(hardnessButton, buttonParams);

        // No image is set here; updateModeButtons gives it the icon of the selected brush mode,
        // and updateWidthLayout shows it only in narrow layouts.
        AppCompatImageButton brushPanelButtonControl = ViewUtils.createImageButton(context);
        this.brushPanelButton = brushPanelButtonControl;
        brushPanelButtonControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                toggleBrushPanel();
            }
        });
        modeLayouts[2].addView(brushPanelButtonControl, buttonParams);

        int i2 = 0;
        // Creates one button per brush mode but adds none to a parent; updateWidthLayout places
        // them. The final copy modeIndex lets each click listener capture its own index.
        while (i2 < brushModes.length) {
            AppCompatImageButton button = ViewUtils.createImageButton(context);
            button.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, brushIconIds[i2], tint));
            final int modeIndex = i2;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    editor.setBrushMode(brushModes[modeIndex]);
                    updateModeButtons();
                }
            });
            brushModeButtons[i2] = button;
            i2++;
        }

        AppCompatImageButton settingsButton = ViewUtils.createImageButton(context);
        this.brushSettingsButton = settingsButton;
        settingsButton.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.settings, tint));
        // Opens a dialog with brush, lasso and eraser entries; the lasso entry has no size, so its
        // first value is -1.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                int brushSize = editor.getBrushSize();
                int brushHardness = editor.getBrushHardness();
                int eraserSize = editor.getEraserSize();
                int eraserHardness = editor.getEraserHardness();
                int lassoHardness = editor.getLassoHardness();
                
                final BrushDialog.BrushParams brushParam = new BrushDialog.BrushParams(brushSize, brushHardness, -1, 147);
                final BrushDialog.BrushParams lassoParam = new BrushDialog.BrushParams(-1, lassoHardness, -1, 148);
                final BrushDialog.BrushParams eraserParam = new BrushDialog.BrushParams(eraserSize, eraserHardness, -1, 149);
                
                // Brush mode 2 edits the lasso entry, mode 3 the eraser entry, all others the brush entry
                int selectedType = 0;
                int currentMode = editor.getBrushMode();
                if (currentMode == 2) {
                    selectedType = 1;
                } else if (currentMode == 3) {
                    selectedType = 2;
                }

                new BrushDialog(context, editor.getScale(),
                        new BrushDialog.BrushParams[]{brushParam, lassoParam, eraserParam},
                        selectedType, editor.getBrushHandle(), new BrushDialog.BrushChangeListener() {
                    // Writes all five values back whichever entry was edited and saves each under
                    // prefix. The callback argument becomes the brush handle index, and the
                    // handle's state string is saved for setBitmap to restore.
                    @Override
                    public void onColorChanged(int handle) {
                        editor.setBrushSize(brushParam.firstValue);
                        AppDatabase.getInstance().putInt(prefix + ".BrushSize", brushParam.firstValue);
                        
                        editor.setEraserSize(eraserParam.firstValue);
                        AppDatabase.getInstance().putInt(prefix + ".EraserSize", eraserParam.firstValue);
                        
                        editor.setBrushHardness(brushParam.secondValue);
                        AppDatabase.getInstance().putInt(prefix + ".BrushHardness", brushParam.secondValue);
                        
                        editor.setLassoHardness(lassoParam.secondValue);
                        AppDatabase.getInstance().putInt(prefix + ".LassoHardness", lassoParam.secondValue);
                        
                        editor.setEraserHardness(eraserParam.secondValue);
                        AppDatabase.getInstance().putInt(prefix + ".EraserHardness", eraserParam.secondValue);
                        
                        editor.getBrushHandle().setHandleIndex(handle);
                        AppDatabase.getInstance().putString(prefix + ".BrushHandle",
                                editor.getBrushHandle().getHandleState());
                        
                        editor.postInvalidate();
                    }
                });
            }
        });
        modeLayouts[2].addView(settingsButton, buttonParams);

        AppCompatImageButton undoButtonControl = ViewUtils.createImageButton(context);
        this.undoButton = undoButtonControl;
        undoButtonControl.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.undo, tint));
        undoButtonControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Undo and redo enablement is refreshed through onHistoryChanged rather than here.
                editor.undo();
            }
        });
        modeLayouts[2].addView(undoButtonControl, buttonParams);

        AppCompatImageButton redoButtonControl = ViewUtils.createImageButton(context);
        this.redoButton = redoButtonControl;
        redoButtonControl.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, res.DrawableIds.redo, tint));
        redoButtonControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                editor.redo();
            }
        });
        modeLayouts[2].addView(redoButtonControl, buttonParams);

        // Restores the last chosen shape by its saved type name; the shape icon stays unchanged
        // until selectShape runs.
        this.shapeIndex = getLastShapeIndex();
        setBrushLayoutVisible(false);
        // A width of 0 picks the compact arrangement so the brush mode buttons get a parent;
        // onLayout recomputes with the real width once the view is measured.
        updateWidthLayout(0);
    }

    /**
     * Does nothing while the editor has no shape. Otherwise it opens a GuideDialog anchored on
     * handlesButton whose listener forwards every read and write to the editor. Alignment guides
     * are saved in AppDatabase and disabled handles in PreferenceHelper, the same stores setBitmap
     * reads them from.
     */
    private void showHandleOverlay() {
        if (editor.getShapeObject() == null) {
            return;
        }

        GuideDialog.show(this.getContext(), handlesButton,
                new GuideDialog.GuideListener() {
                    @Override
                    public void onHandleChanged(SelectableItem item, int padding) {
                        editor.postInvalidate();
                    }

                    @Override
                    public SelectableItem getShapeObject() {
                        return editor.getShapeObject();
                    }

                    @Override
                    public View getParentView() {
                        return ShapeEditorPanel.this;
                    }

                    @Override
                    public String getAlignGuide() {
                        return editor.getShapeAlignGuide();
                    }

                    @Override
                    public void setAlignGuide(String key) {
                        editor.setShapeAlignGuide(key);
                        AppDatabase.getInstance().putString(prefix + ".AlignmentGuides", key);
                    }

                    @Override
                    public String getDisabledHandles() {
                        return editor.getShapeDisabledHandles();
                    }

                    @Override
                    public void setDisabledHandles(String key) {
                        editor.setShapeDisabledHandles(key);
                        PreferenceHelper.putString(prefix + ".HandleOff", key);
                    }

                    @Override
                    public float getScale() {
                        return editor.getScale();
                    }
                });
    }

    /**
     * Shows the shape list as a four-column grid in a popup. labelSize is 70 when the device class
     * is below 2 and 80 otherwise, so the minimum width is 280 or 320 dp. Picking the current
     * shape only dismisses the popup; any other pick selects the new shape with ratio copying and
     * saves it as the last choice.
     */
    private void showShapeList() {
        final Context context = getContext();
        final QuickActionPopup popup = new QuickActionPopup(context);
        final int labelSize = DeviceInfo.getDeviceClass(context) < 2 ? 70 : 80;

        FilterListAdapter adapter = new FilterListAdapter(context, shapeList, shapeTypeCount, shapeIndex, 4);
        adapter.setOnSelectListener(new FilterListAdapter.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                popup.dismiss();
                if (shapeIndex != position) {
                    shapeIndex = position;
                    selectShape((ShapeObject) shapeList.get(shapeIndex), true, true);
                }
            }
        });

        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setScrollbarFadingEnabled(false);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(adapter);
        recyclerView.setMinimumWidth(util.ResourceUtils.dpToPx(context, 4 * labelSize));
        popup.setContent(recyclerView);
        popup.show(shapeButton);
    }

    private void toggleBrushPanel() {
        // Flips the brush row between VISIBLE and GONE.
        setBrushLayoutVisible(!(brushRow.getVisibility() == VISIBLE));
    }

    /**
     * Mode 2 shows the shape layout, mode 3 shows the brush layout with the active brush
     * highlighted and undo/redo refreshed, and any other mode shows the empty layout 0 plus the
     * zoom button. Visibility 4 (INVISIBLE) keeps a view's space and 8 (GONE) drops it. Invert
     * selection is synced for every mode.
     */
    private void updateModeButtons() {
        int mode = editor.getMode();
        if (mode == 2) {
            modeButton.setMode(1);
            modeLayouts[0].setVisibility(4);
            modeLayouts[1].setVisibility(0);
            modeLayouts[2].setVisibility(4);
            resetZoomButton.setVisibility(8);
            invertButton.setVisibility(0);
        } else if (mode == 3) {
            int selectedIndex;
            modeButton.setMode(2);
            int brushMode = editor.getBrushMode();
            // Maps the brush mode to its position in brushModes, for example mode 3 to index 3;
            // mode 4 or any unknown value gives index 0.
            if (brushMode == 3) {
                selectedIndex = 3;
            } else if (brushMode == 2) {
                selectedIndex = 2;
            } else if (brushMode == 1) {
                selectedIndex = 1;
            } else {
                selectedIndex = 0;
            }

            int i = 0;
            while (i < brushModeButtons.length) {
                brushModeButtons[i].setSelected(i == selectedIndex);
                i++;
            }

            // Uses getDrawable without a tint, unlike the tinted icons set in the constructor.
            brushPanelButton.setImageDrawable(util.ResourceUtils.getDrawable(this.getContext(), brushIconIds[selectedIndex]));
            updateUndoRedo();
            modeLayouts[0].setVisibility(4);
            modeLayouts[1].setVisibility(4);
            modeLayouts[2].setVisibility(0);
            resetZoomButton.setVisibility(8);
            invertButton.setVisibility(0);
        } else {
            modeButton.setMode(0);
            modeLayouts[0].setVisibility(0);
            modeLayouts[1].setVisibility(4);
            modeLayouts[2].setVisibility(4);
            resetZoomButton.setVisibility(0);
            invertButton.setVisibility(8);
        }
        invertButton.setSelected(editor.getInverted());
    }

    /**
     * Returns the first shape whose type name equals the saved ShapeLast value. An unsaved, empty
     * or unmatched name falls back to count(), the same index the constructor starts with.
     */
    private int getLastShapeIndex() {
        String last = AppDatabase.getInstance().getString(prefix + ".ShapeLast", "");
        for (int i = 0; i < shapeList.size(); i++) {
            if (((ShapeObject) shapeList.get(i)).getTypeName().equals(last)) {
                return i;
            }
        }
        return GraphicShapeFactory.count();
    }

    private void refreshShapeIcon() {
        Context context = getContext();
        shapeButton.setImageDrawable(util.ResourceUtils.tintDrawable(((ShapeObject) shapeList.get(shapeIndex)).createIcon(context), util.ResourceUtils.getIconTint(context)));
    }

    private void updateUndoRedo() {
        // Each button is enabled only while the editor reports at least one brush step in that
        // direction.
        undoButton.setEnabled(editor.getBrushUndoCount() > 0);
        redoButton.setEnabled(editor.getBrushRedoCount() > 0);
    }

    private void setBrushLayoutVisible(boolean visible) {
        if (visible) {
            brushRow.setVisibility(VISIBLE);
        } else {
            brushRow.setVisibility(GONE);
        }
    }

    /**
     * Clears listeners only on the shapes in shapeList; a shape passed to setShapeObject from
     * elsewhere keeps shapeHelper until getShapeObjectForEdit detaches it.
     */
    public void clearShapeListeners() {
        for (ShapeObject shape : (ArrayList<ShapeObject>) shapeList) {
            shape.setLabelListener(null);
        }
    }

    @Override
    public void onHistoryChanged(int newIndex) {
        updateUndoRedo();
    }

    /**
     * Copies the editor's shape hardness into the shape so the returned object carries it, and
     * with detach also removes the label listener. The editor must hold a shape, since a null one
     * fails at setHardness.
     */
    public ShapeObject getShapeObjectForEdit(boolean detach) {
        ShapeObject shape = editor.getShapeObject();
        shape.setHardness(editor.getShapeHardness());
        if (detach) {
            shape.setLabelListener(null);
        }
        return shape;
    }

    /**
     * Converts the width to dp and reacts only when that value changes. Below 600, for example
     * 480, it shows brushPanelButton and moves the four mode buttons into brushRow at indices 0 to
     * 3, ahead of the close button. At 600 or more, for example 800, it inserts them into
     * modeLayouts[2] at indices 1 to 4, after the hidden panel button and before settings, undo
     * and redo. Both branches end with the brush row hidden.
     */
    public void updateWidthLayout(int widthPx) {
        int widthClass = util.ResourceUtils.pxToDp(this.getContext(), widthPx);
        if (lastWidthClass == widthClass) {
            return;
        }

        lastWidthClass = widthClass;
        // Narrow layouts move the brush mode buttons into the collapsible brush row
        if (widthClass < 600) {
            brushPanelButton.setVisibility(VISIBLE);
            brushContainer.setLayoutParams(compactParams);
            int insertIndex = 0;
            for (ImageButton button : brushModeButtons) {
                brushRow.addView(ViewUtils.removeFromParent(button), insertIndex, buttonParams);
                insertIndex++;
            }
        } else {
            brushPanelButton.setVisibility(GONE);
            brushContainer.setLayoutParams(wideParams);
            int insertIndex = 1;
            for (ImageButton button : brushModeButtons) {
                modeLayouts[2].addView(ViewUtils.removeFromParent(button), insertIndex, buttonParams);
                insertIndex++;
            }
        }
        setBrushLayoutVisible(false);
    }

    public boolean getInverted() {
        return editor.getInverted();
    }

    public int getMode() {
        return editor.getMode();
    }


    public ArrayList<BrushStroke> getPathItemList() {
        return editor.getPathItemList();
    }

    public Rect getRect() {
        return editor.getRect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real bounds change triggers a width check; updateWidthLayout also skips unchanged
        // width classes.
        if (changed) {
            updateWidthLayout(right - left);
        }
    }

    /**
     * Installs the mask, reselects the current list shape with ratio copying but without saving it
     * as the last choice, and refreshes the buttons. It then loads every saved setting from the
     * prefix keys.
     */
    public void setBitmap(Bitmap bitmap) {
        editor.setMaskBitmap(bitmap, true);
        selectShape((ShapeObject) shapeList.get(shapeIndex), true, false);
        updateModeButtons();

        int shapeHardness = AppDatabase.getInstance().getInt(prefix + ".ShapeHardness", 100);
        // Brush size defaults to 30 dp converted to pixels; when nothing is stored, the eraser
        // size and hardness below fall back to the brush values, so a fresh panel gets an eraser
        // of the same size and hardness.
        int brushSize = AppDatabase.getInstance().getInt(prefix + ".BrushSize", util.ResourceUtils.dpToPx(this.getContext(), 30));
        int brushHardness = AppDatabase.getInstance().getInt(prefix + ".BrushHardness", 100);
        int lassoHardness = AppDatabase.getInstance().getInt(prefix + ".LassoHardness", 100);
        int eraserSize = AppDatabase.getInstance().getInt(prefix + ".EraserSize", brushSize);
        int eraserHardness = AppDatabase.getInstance().getInt(prefix + ".EraserHardness", brushHardness);
        String handle = AppDatabase.getInstance().getString(prefix + ".BrushHandle", "");

        editor.setShapeHardness(shapeHardness);
        editor.setBrushSize(brushSize);
        editor.setBrushHardness(brushHardness);
        editor.setLassoHardness(lassoHardness);
        editor.setEraserSize(eraserSize);
        editor.setEraserHardness(eraserHardness);
        editor.getBrushHandle().setHandleState(handle);
        editor.setShapeAlignGuide(AppDatabase.getInstance().getString(prefix + ".AlignmentGuides", ""));
        // Disabled handles come from PreferenceHelper, matching where the handle overlay saves
        // them.
        editor.setShapeDisabledHandles(PreferenceHelper.getString(prefix + ".HandleOff"));
    }

    public void setInverted(boolean inverted) {
        editor.setInverted(inverted);
        updateModeButtons();
    }

    public void setMode(int mode) {
        editor.setMode(mode);
        updateModeButtons();
        // updateModeButtons runs before the redraw so the controls match the new mode.
        editor.postInvalidate();
    }

    public void setPathItemList(ArrayList<BrushStroke> pathList) {
        editor.setPathItemList(pathList);
        updateModeButtons();
        editor.postInvalidate();
    }

    public void setRect(Rect rect) {
        editor.setRect(rect);
        editor.postInvalidate();
    }

    /**
     * A non-null shape is matched to a list entry by type name to pick shapeIndex, falling back to
     * the saved last choice. It gets the same listener and circle snapping setup as list shapes,
     * and its own hardness is pushed to the editor. It is selected as is, without ratio copying or
     * saving. A null shape restores the saved list shape with copying. Both paths refresh the
     * buttons, hide the brush row and redraw.
     */
    public void setShapeObject(ShapeObject shape) {
        if (shape != null) {
            String className = shape.getTypeName();
            shapeIndex = getLastShapeIndex();
            int count = shapeList.size();
            for (int i = 0; i < count; i++) {
                if (className.equals(((ShapeObject) shapeList.get(i)).getTypeName())) {
                    shapeIndex = i;
                    break;
                }
            }
            shape.setLabelListener(shapeHelper);
            if (shape instanceof CircleShape) {
                shape.setSnapping(false);
            }
            editor.setShapeHardness(shape.getHardness());
            selectShape(shape, false, false);
        } else {
            shapeIndex = getLastShapeIndex();
            selectShape((ShapeObject) shapeList.get(shapeIndex), true, false);
        }
        updateModeButtons();
        setBrushLayoutVisible(false);
        editor.postInvalidate();
    }

    /**
     * With copyFromPrevious the shape first runs captureRatio(false), and the flag is passed on to
     * the editor as well. Only with rememberChoice is the type name saved as ShapeLast, the value
     * getLastShapeIndex looks up; just the shape picker passes true for both.
     */
    private void selectShape(ShapeObject shape, boolean copyFromPrevious, boolean rememberChoice) {
        if (copyFromPrevious && shape != null) {
            shape.captureRatio(false);
        }
        editor.setShapeObject(shape, copyFromPrevious);
        refreshShapeIcon();
        if (rememberChoice && shape != null) {
            AppDatabase.getInstance().putString(prefix + ".ShapeLast", shape.getTypeName());
        }
    }
}
