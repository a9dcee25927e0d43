/*
 * Shows a dialog for editing an item's perspective in a QuadCropView, with a button row that
 * toggles a background image, opens a popup toolbar for choosing and nudging corner knobs, picks
 * presets and clears the perspective. Button mode 0 calls reset() on the item's perspective and
 * copies it into syncItem when one is given; mode 1 just dismisses. Either way, the dismiss
 * listener detaches the view, releases the renderer and the perspective, and then notifies the
 * listener. The popup toolbar and the crop view share the active knob index: 0 when the popup
 * opens, the tag of a move button when one is clicked, and -1 when the popup closes.
 */
package shape;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatImageButton;

import app.database.AppDatabase;
import app.dialog.AlertDialogs;
import app.dialog.ItemListDialog;
import app.pdf.PageRenderer;
import grid.ColorGrid;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * Perspective editor dialog for selectable items.
 */
public abstract class PerspectiveEditor {

    /**
     * Package-level entry that builds and shows a new knob toolbar each time it is called.
     */
    static void refreshKnobToolbar(final Context context, View root, View anchor, final QuadCropView cropView) {
        buildKnobToolbar(context, root, anchor, cropView);
    }

    /**
     * The item, syncItem, renderer and listener are captured by the button and dialog callbacks,
     * so they stay in use until the dialog is dismissed.
     */
    public static void showPerspectiveDialog(final Context context, final SelectableItem item, final SelectableItem syncItem, final PageRenderer renderer, final ShapeListener listener) {
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);

        final LinearLayout contentRoot = new LinearLayout(context);
        contentRoot.setOrientation(LinearLayout.VERTICAL);

        final QuadCropView cropView = new QuadCropView(context);
        // reset() is called on the perspective before the view receives the item, so editing
        // starts from the state reset() leaves.
        item.getPerspective().reset();
        cropView.setObject(item);
        cropView.setBackgroundBitmapProvider(renderer);

        // Weight 1 with MATCH_PARENT lets the crop view take all the height the button row does
        // not use.
        contentRoot.addView(cropView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setPadding(0, ResourceUtils.dp(context, 4), 0, 0);
        contentRoot.addView(buttonRow);

        final int buttonHeight = ResourceUtils.dp(context, 60);

        // The toggle state lives in the view's selected flag, so the click handler only inverts it
        // and passes it on.
        final ImageButton bgButton = ViewUtils.createSpinner(context);
        bgButton.setMinimumWidth(buttonHeight);
        bgButton.setImageDrawable(ResourceUtils.drawable(context, DrawableIds.ic_background));
        // Read from the app database, so the dialog opens with the choice made last time; the
        // click handler writes each change back under the same key.
        bgButton.setSelected(AppDatabase.getInstance().getBoolean("Perspective.ShowBackgroundImage", false));
        bgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !v.isSelected();
                v.setSelected(selected);
                cropView.setShowBackgroundImage(selected);
                cropView.postInvalidate();
                AppDatabase.getInstance().putBoolean("Perspective.ShowBackgroundImage", selected);
            }
        });
        buttonRow.addView(bgButton);

        // Clicking opens the knob toolbar popup, anchored to the button row.
        AppCompatImageButton refreshButton = ViewUtils.createSpinner(context);
        refreshButton.setMinimumWidth(buttonHeight);
        refreshButton.setImageDrawable(ResourceUtils.drawable(context, DrawableIds.ic_refresh));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshKnobToolbar(context, contentRoot, buttonRow, cropView);
            }
        });
        buttonRow.addView(refreshButton);

        // The weighted, zero-width spacer pushes the preset and reset buttons to the far end of
        // the row.
        Space spacer = new Space(context);
        buttonRow.addView(spacer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        AppCompatImageButton presetsButton = ViewUtils.createSpinner(context);
        presetsButton.setMinimumWidth(buttonHeight);
        presetsButton.setImageDrawable(ResourceUtils.drawable(context, DrawableIds.ic_presets));
        ViewUtils.setTooltipText(presetsButton, ResourceUtils.string(context, 686));
        presetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current perspective is serialized under "data" into a fresh record, which is
                // handed to the picker together with the listener.
                AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
                preset.putString("data", item.getPerspective().toStorageString());
                new ItemListDialog(context, "Object.Text.Perspective").showItemPicker(new ItemListDialog.ItemPickListener() {
                    @Override
                    public void onItemPicked(AppDatabase.PresetRecord selected) {
                        // The chosen record's "data" is parsed back into the perspective, with ""
                        // used when the key is absent. The view is then invalidated to show the
                        // result.
                        item.getPerspective().setFromString(selected.getString("data", ""));
                        cropView.postInvalidate();
                    }
                }, preset);
            }
        });
        buttonRow.addView(presetsButton);

        AppCompatImageButton resetButton = ViewUtils.createSpinner(context);
        resetButton.setMinimumWidth(buttonHeight);
        resetButton.setImageDrawable(ResourceUtils.drawable(context, DrawableIds.ic_reset));
        ViewUtils.setTooltipText(resetButton, ResourceUtils.string(context, 57));
        // Clearing goes through a confirm dialog tagged "Reset.Object.Perspective"; only onAccept
        // changes anything, and dismissing it does nothing.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogs.showConfirmDialog(context, ResourceUtils.string(context, 58), ResourceUtils.string(context, 57),
                        ResourceUtils.string(context, 51), null, new AlertDialogs.ConfirmCallback() {
                            @Override
                            public void onAccept() {
                                item.getPerspective().clear();
                                cropView.postInvalidate();
                            }

                            @Override
                            public void onDismiss() {
                            }
                        }, "Reset.Object.Perspective");
            }
        });
        buttonRow.addView(resetButton);

        // The two dialog buttons report modes 1 and 0 to the item click listener below.
        dialog.setButtonText(1, ResourceUtils.string(context, 51));
        dialog.setButtonText(0, ResourceUtils.string(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder viewBuilder, int mode) {
                // Any mode other than 0 or 1 leaves the dialog open.
                if (mode == 1) {
                    viewBuilder.dismissDialog();
                } else if (mode == 0) {
                    item.getPerspective().reset();
                    if (syncItem != null) {
                        syncItem.getPerspective().copyFrom(item.getPerspective());
                    }
                    viewBuilder.dismissDialog();
                }
            }
        });
        dialog.setCustomView(contentRoot);

        // The saved toggle is applied to the crop view only once the dialog is shown, not when the
        // view is created.
        dialog.setShowListener(new OptionDialogBuilder.OnShowListener() {
            @Override
            public void onShow(OptionDialogBuilder viewBuilder) {
                cropView.setShowBackgroundImage(bgButton.isSelected());
            }
        });
        // Runs for every way the dialog closes. The crop view is detached from the item and the
        // renderer before the renderer is released.
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialogBuilder) {
                cropView.setObject(null);
                cropView.setBackgroundBitmapProvider(null);
                if (renderer != null) {
                    renderer.release();
                }
                item.getPerspective().release();
                // Catching everything keeps an error in the listener from escaping the dismiss
                // callback; the error is only logged.
                try {
                    listener.onShapeChanged(item);
                } catch (Throwable tr) {
                    Log2.logError(tr);
                }
            }
        });

        dialog.setMaxSize(100, 100);
        dialog.show();
    }

    /**
     * Builds a popup holding two grids: four move buttons that choose the active knob, and four
     * nudge buttons that shift that knob one step at a time. Each call creates new views, and the
     * knob index is set to 0 when the popup appears.
     */
    private static void buildKnobToolbar(final Context context, View root, View anchor, final QuadCropView cropView) {
        QuickActionPopup popup = new QuickActionPopup(context);
        int padding = ResourceUtils.dp(context, 4);
        ColorStateList tint = ResourceUtils.colorStateList(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        // The minimum width comes from the popup's available width for the root's current width,
        // so the toolbar spans the dialog.
        layout.setMinimumWidth(popup.getAvailableWidth(root.getWidth()));

        // The same zero-width, weight-1 params are used for both grids, so they split the row
        // equally around the fixed 4dp spacer.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ColorGrid moveGrid = new ColorGrid(context);
        // Forcing left-to-right keeps these position-based buttons from being mirrored in
        // right-to-left locales.
        moveGrid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layout.addView(moveGrid, buttonParams);

        final ImageButton[] moveButtons = new ImageButton[4];
        // Acts like a radio group: the clicked button becomes the only selected one, and its
        // Integer tag becomes the crop view's knob index. A button without an Integer tag changes
        // only the selection.
        View.OnClickListener moveKnobListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < moveButtons.length; i++) {
                    View button = moveButtons[i];
                    if (view == button) {
                        Object tag = view.getTag();
                        if (tag instanceof Integer) {
                            cropView.setMoveKnobIndex(((Integer) tag).intValue());
                        }
                        moveButtons[i].setSelected(true);
                    } else {
                        button.setSelected(false);
                    }
                }
            }
        };

        // Tags 0 to 3 are the knob indices; moveTopLeft and moveTopRight use rowOf(0), while the
        // other two use rowOf(1).
        AppCompatImageButton moveTopLeft = ViewUtils.createSpinner(context);
        moveTopLeft.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ic_move_top_left, tint));
        moveTopLeft.setTag(Integer.valueOf(0));
        moveTopLeft.setOnClickListener(moveKnobListener);
        ColorGrid.ColorGridParams moveTopLeftParams = new ColorGrid.ColorGridParams(
                ColorGrid.rowOf(0),
                ColorGrid.rowWeighted(0, 1, 1));
        moveTopLeftParams.width = 0;
        moveGrid.addView(moveTopLeft, moveTopLeftParams);
        moveButtons[0] = moveTopLeft;

        AppCompatImageButton moveTopRight = ViewUtils.createSpinner(context);
        moveTopRight.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ic_move_top_right, tint));
        moveTopRight.setTag(Integer.valueOf(1));
        moveTopRight.setOnClickListener(moveKnobListener);
        ColorGrid.ColorGridParams moveTopRightParams = new ColorGrid.ColorGridParams(
                ColorGrid.rowOf(0),
                ColorGrid.rowWeighted(1, 1, 1));
        moveTopRightParams.width = 0;
        moveGrid.addView(moveTopRight, moveTopRightParams);
        moveButtons[1] = moveTopRight;

        AppCompatImageButton moveBottomRight = ViewUtils.createSpinner(context);
        moveBottomRight.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ic_move_bottom_right, tint));
        moveBottomRight.setTag(Integer.valueOf(2));
        moveBottomRight.setOnClickListener(moveKnobListener);
        ColorGrid.ColorGridParams moveBottomRightParams = new ColorGrid.ColorGridParams(
                ColorGrid.rowOf(1),
                ColorGrid.rowWeighted(1, 1, 1));
        moveBottomRightParams.width = 0;
        moveGrid.addView(moveBottomRight, moveBottomRightParams);
        moveButtons[2] = moveBottomRight;

        AppCompatImageButton moveBottomLeft = ViewUtils.createSpinner(context);
        moveBottomLeft.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ic_move_bottom_left, tint));
        moveBottomLeft.setTag(Integer.valueOf(3));
        moveBottomLeft.setOnClickListener(moveKnobListener);
        ColorGrid.ColorGridParams moveBottomLeftParams = new ColorGrid.ColorGridParams(
                ColorGrid.rowOf(1),
                ColorGrid.rowWeighted(0, 1, 1));
        moveBottomLeftParams.width = 0;
        moveGrid.addView(moveBottomLeft, moveBottomLeftParams);
        moveButtons[3] = moveBottomLeft;

        // Preselects the first button to match the knob index 0 that is set just before the popup
        // is shown.
        moveButtons[0].setSelected(true);

        Space spacer = new Space(context);
        layout.addView(spacer, new LinearLayout.LayoutParams(ResourceUtils.dp(context, 4), 1));

        ColorGrid nudgeGrid = new ColorGrid(context);
        nudgeGrid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layout.addView(nudgeGrid, buttonParams);

        // Tag: 0 up, 1 down, 2 left, 3 right
        View.OnClickListener nudgeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int index = ((Integer) tag).intValue();
                    int dx = 0;
                    int dy = 0;
                    // Tag 2 reaches the final else and gives dx -1. Any tag outside 0 to 3 leaves
                    // both steps at zero, so moveActiveKnob is not called.
                    if (index == 0) {
                        dy = -1;
                    } else if (index == 1) {
                        dy = 1;
                    } else if (index != 2) {
                        if (index == 3) {
                            dx = 1;
                        }
                    } else {
                        dx = -1;
                    }
                    if (dx != 0 || dy != 0) {
                        cropView.moveActiveKnob(dx, dy);
                    }
                }
            }
        };

        AppCompatImageButton nudgeUp = ViewUtils.createSpinner(context);
        nudgeUp.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ICON_NUDGE_UP, tint));
        nudgeUp.setTag(Integer.valueOf(0));
        // The nudge buttons are registered through setRepeatClickListener, whereas the move
        // buttons use a plain click listener.
        ViewUtils.setRepeatClickListener(nudgeUp, nudgeListener);
        ColorGrid.ColorGridParams nudgeUpParams = new ColorGrid.ColorGridParams(
                ColorGrid.rowOf(0),
                ColorGrid.rowWeighted(1, 1, 1));
        nudgeUpParams.width = 0;
        nudgeGrid.addView(nudgeUp, nudgeUpParams);

        AppCompatImageButton nudgeDown = ViewUtils.createSpinner(context);
        nudgeDown.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ICON_NUDGE_DOWN, tint));
        nudgeDown.setTag(Integer.valueOf(1));
        ViewUtils.setRepeatClickListener(nudgeDown, nudgeListener);
        ColorGrid.ColorGridParams nudgeDownParams = new ColorGrid.ColorGridParams(
                ColorGrid.rowOf(1),
                ColorGrid.rowWeighted(1, 1, 1));
        nudgeDownParams.width = 0;
        nudgeGrid.addView(nudgeDown, nudgeDownParams);

        AppCompatImageButton nudgeLeft = ViewUtils.createSpinner(context);
        nudgeLeft.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ICON_NUDGE_LEFT, tint));
        nudgeLeft.setTag(Integer.valueOf(2));
        ViewUtils.setRepeatClickListener(nudgeLeft, nudgeListener);
        // Left and right use rowSpan(0, 2, ...), set against the rowOf(0) and rowOf(1) of up and
        // down. Their indices 0 and 2 sit on either side of the 1 that up and down use.
        ColorGrid.ColorGridParams nudgeLeftParams = new ColorGrid.ColorGridParams(
                ColorGrid.rowSpan(0, 2, ColorGrid.DEFAULT_ANCHOR),
                ColorGrid.rowWeighted(0, 1, 1));
        nudgeLeftParams.width = 0;
        nudgeGrid.addView(nudgeLeft, nudgeLeftParams);

        AppCompatImageButton nudgeRight = ViewUtils.createSpinner(context);
        nudgeRight.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ICON_NUDGE_RIGHT, tint));
        nudgeRight.setTag(Integer.valueOf(3));
        ViewUtils.setRepeatClickListener(nudgeRight, nudgeListener);
        ColorGrid.ColorGridParams nudgeRightParams = new ColorGrid.ColorGridParams(
                ColorGrid.rowSpan(0, 2, ColorGrid.DEFAULT_ANCHOR),
                ColorGrid.rowWeighted(2, 1, 1));
        nudgeRightParams.width = 0;
        nudgeGrid.addView(nudgeRight, nudgeRightParams);

        popup.setContentView(layout);
        popup.setDismissListener(new QuickActionPopup.DismissListener() {
            @Override
            public void onDismiss(QuickActionPopup quickActionPopup) {
                // Closing the popup sets the knob index to -1, so no corner stays marked as the
                // one being moved.
                cropView.setMoveKnobIndex(-1);
            }
        });
        // Matches the preselected first move button, so nudges act on knob 0 until another move
        // button is chosen.
        cropView.setMoveKnobIndex(0);
        popup.showPositioned(anchor, 2, 9, 0, 0, false);
    }

}
