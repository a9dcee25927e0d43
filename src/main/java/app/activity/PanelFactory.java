/*
 * Builds property-editing panels and small option dialogs for the item currently selected on the
 * canvas, and routes every edit back through a PanelListener. buildPropertyPanel stores the panel
 * type and item on a PanelController, picks a branch from the which code and the item's runtime
 * type, and creates widgets whose callbacks write straight into the item and then call
 * onValueChanged. The finished panel is wrapped and handed to the controller, which holds either a
 * FloatingPanel or a QuickActionPopup. Colour pickers hide the controller while the eyedropper
 * runs and show it again afterwards. Position, size and corner edits open dialogs that apply their
 * change only when button 0 is pressed.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.activity2.BaseActivity;
import app.dialog.SizeDialogs;
import app.storage.Formats;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ColorLabelView;
import lib.widget.ColorPickerView;
import lib.widget.ErrorReporter;
import lib.widget.IncDecView;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.PickerDialog;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import shape.BackgroundFill;
import shape.ColorControls;
import shape.ColorFilterParams;
import shape.FontInfo;
import shape.GraphicBitmapObject;
import shape.ImageFilter;
import shape.MaskShapeObject;
import shape.SelectableItem;
import shape.ShapeListener;
import shape.ShapeObject;
import shape.StrokeStyleView;
import shape.TextGraphicObject;
import shape.TriangleShape;
import units.SizeFormat;
import util.ResourceUtils;

/**
 * Factory for building configuration panels and dialogs.
 */
public abstract class PanelFactory {

    /**
     * Wrapper that bundles popup/dialog controller with context state.
     */
    public static class PanelController {
        /**
         * Exactly one of dialog and popup is non-null, and which one depends only on the
         * constructor used. Every method below branches on that choice, so a controller never
         * switches between dialog mode and popup mode once built.
         */
        private final FloatingPanel dialog;
        /**
         * In popup mode nothing can be hidden and brought back: hide and dismiss both dismiss the
         * popup, and show only repositions it.
         */
        private final QuickActionPopup popup;
        /**
         * The item being edited. The nudge, position and size handlers read it at click time
         * through getItem, so a later setItem retargets them without rebuilding the views.
         */
        private SelectableItem item;
        /**
         * Run by setItem after the new item is stored. buildPropertyPanel clears it first and
         * installs a new one only for the move and size panel, where it enables or disables that
         * panel's buttons.
         */
        private ShapeListener itemListener;
        /**
         * Read only by the graphic filter panel, which passes it to GraphicFilterView while
         * building. It stays null unless setCallback was called before buildPropertyPanel.
         */
        private ImageFilter callback;
        /**
         * The which code last passed to buildPropertyPanel, reported back through getKind.
         */
        private int kind;

        /**
         * Dialog mode: isPopupMode returns true, and isActive follows the dialog's own isShowing
         * state.
         */
        public PanelController(FloatingPanel dialog) {
            this.popup = null;
            this.dialog = dialog;
        }

        /**
         * Popup mode: isPopupMode returns false, isActive always returns false, and
         * setOutsideTouchable does nothing.
         */
        public PanelController(QuickActionPopup popup) {
            this.popup = popup;
            this.dialog = null;
        }

        public SelectableItem getItem() {
            return item;
        }

        /**
         * Unlike hide, this dismisses a dialog rather than only marking it not shown. In popup
         * mode hide and dismiss do the same thing.
         */
        public void dismiss() {
            if (popup != null)
                popup.dismiss();
            else if (dialog != null)
                dialog.dismiss();
        }

        /**
         * Colour pickers call this before eyedropper picking starts, so a dialog is only set not
         * shown and show can bring back the same views.
         */
        public void hide() {
            if (popup != null)
                popup.dismiss();
            else if (dialog != null)
                dialog.setShown(false);
        }

        public int getKind() {
            return kind;
        }

        public ImageFilter getCallback() {
            return callback;
        }

        /**
         * Only the dialog is checked, so a controller built around a popup reports false even
         * while that popup is on screen.
         */
        public boolean isActive() {
            return dialog != null && dialog.isShowing();
        }

        /**
         * Set by buildPropertyPanel on every call, before any views are built.
         */
        public void setKind(int kind) {
            this.kind = kind;
        }

        /**
         * Must be set before buildPropertyPanel is called for the filter panel, since that branch
         * reads it once during the build.
         */
        public void setCallback(ImageFilter callback) {
            this.callback = callback;
        }

        /**
         * The item is stored before the listener runs, so the listener can read it back through
         * getItem(). A throwing listener is logged and does not undo the change.
         */
        public void setItem(SelectableItem item) {
            this.item = item;
            if (itemListener != null) {
                try {
                    itemListener.onShapeChanged(item);
                } catch (Exception ex) {
                    Log2.error(ex);
                }
            }
        }

        /**
         * A null listener turns the notification in setItem into a no-op.
         */
        public void setItemListener(ShapeListener itemListener) {
            this.itemListener = itemListener;
        }

        /**
         * Only a dialog can change this setting; in popup mode the call is ignored.
         * buildPropertyPanel offers the toggle button only in dialog mode.
         */
        public void setOutsideTouchable(boolean allow) {
            if (dialog != null)
                dialog.setOutsideTouchable(allow);
        }

        /**
         * buildPropertyPanel calls this as its last step, with the finished panel wrapped in a
         * horizontal layout.
         */
        public void setView(View view) {
            if (popup != null)
                popup.setContentView(view);
            else if (dialog != null)
                dialog.setView(view);
        }

        /**
         * The counterpart of hide: it repositions a popup and makes a dialog visible
         * again.
         */
        public void show() {
            if (popup != null)
                popup.reposition();
            else if (dialog != null)
                dialog.setShown(true);
        }

        /**
         * True only when built around a FloatingPanel.
         */
        public boolean isPopupMode() {
            return dialog != null;
        }
    }

    /**
     * Listener for panel events.
     */
    public interface PanelListener {
        /**
         * Called when picking a colour on the photo ends, just before the panel is shown again.
         */
        void onClosed();
        /**
         * Receives the ColorPickerView that started picking, after the panel has been hidden, so a
         * ColorPickerView is passed where a PickerDialog is expected.
         */
        void onSelected(PickerDialog dialog);
        /**
         * Called after each edit has already been written to the item, with the panel's which
         * code. Every call in buildPropertyPanel and the dialog helpers is wrapped in try/catch
         * and logged, so a failing listener never stops a widget callback.
         */
        void onValueChanged(SelectableItem item, int which);
        /**
         * Only the position and size dialogs call this, right after onValueChanged and only when
         * the entered value differs from the current one.
         */
        void onUpdated(SelectableItem item);
    }

    /**
     * Build a property panel popup/dialog.
     * 
     * @param context       Android context
     * @param pd            Dialog wrapper
     * @param width         Row width in pixels
     * @param titleBar      flag passed to the panel builder; also adds dividers
     * @param shape         the selected item
     * @param gridStep      step for nudge movement
     * @param which         property panel type
     * @param listener      Dialog listener
     * @param addEffectGrid enables the color pickers
     */
    public static void buildPropertyPanel(
            Context context, PanelController pd, int width, boolean titleBar,
            SelectableItem shape, float gridStep, int which, PanelListener listener,
            boolean addEffectGrid) {

        // Recorded so getKind reports which panel type was last built into this controller.
        pd.setKind(which);
        // Cleared before setItem so that a listener left by an earlier panel in the same
        // controller is not fired for the new item against views that are no longer shown.
        pd.setItemListener(null);
        // setKind and setItem run before any views are built. Nudge, position and size handlers
        // read the item back through pd.getItem() when clicked, not through the shape argument.
        pd.setItem(shape);

        // Used as the maximum width of the label column in every label-and-slider row below.
        int spacing = ResourceUtils.dpToPx(context, 120);
        // Each row is preceded by setTitle. addRow(-1, view) is used for views marked full width,
        // while rows 0 and 1 pair a label with its control.
        PanelBuilder panel = new PanelBuilder();
        // Move and size panel. The shape argument must be non-null here, since isMovable and
        // isResizable are called on it directly while building.
        if (which == 4) {

            // The tint applies to the nudge, position and size icons. The hide and close icons
            // further down use untinted drawables.
            ColorStateList tintList = ResourceUtils.getTintList(context);
            // The close/hide row exists only when the controller wraps a FloatingPanel, because
            // isPopupMode tests the dialog reference.
            if (pd.isPopupMode()) {

                // Popup controls row
                LinearLayout.LayoutParams params;
                // Hide/close row, weighted 4:1:1. The Space takes four sixths of the width and
                // pushes the two buttons to the end of the row.
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Uses the same title string as the main row added below.
                panel.setTitle(ResourceUtils.getString(context, 125));
                panel.addRow(-1, row);
                {
                    View space = new Space(context);
                    params = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 4f);
                    row.addView(space, params);

                    // Toggle outside touch
                    ImageButton ibHide = ViewUtils.createSpinner(context);
                    ibHide.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_VISIBILITY));
                    ibHide.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button's selected state is the only record of this setting. It
                            // starts unselected, so the first click allows outside touches and the
                            // next one turns them off again.
                            boolean toggle = !view.isSelected();
                            pd.setOutsideTouchable(toggle);
                            ibHide.setSelected(toggle);
                        }
                    });
                    params = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    row.addView(ibHide, params);

                    // Close popup
                    ImageButton ibClose = ViewUtils.createSpinner(context);
                    ibClose.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_CLOSE));
                    ibClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dismisses rather than hides, so this panel is not brought back by
                            // show.
                            pd.dismiss();
                        }
                    });
                    params = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                    row.addView(ibClose, params);
                }
            }

            // Main (move, size) panel
            LinearLayout row = new LinearLayout(context);
            // Weighted 4:1:1: the four nudge buttons share the nested row's four sixths, and the
            // position and size buttons get one sixth each.
            row.setOrientation(LinearLayout.HORIZONTAL);
            panel.setTitle(ResourceUtils.getString(context, 125));
            panel.addRow(-1, row);

            // Nudge buttons row
            LinearLayout row2 = new LinearLayout(context);
            row2.setOrientation(LinearLayout.HORIZONTAL);
            // Forced left-to-right so the left and right nudge buttons keep their physical order
            // in right-to-left locales, matching the signs used for shiftX.
            row2.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 4f);
            row.addView(row2, params);

            // Nudges
            View.OnClickListener listener2 = new View.OnClickListener() {
                // The button's tag selects the direction: 0 left, 1 right, 2 up, 3 down. A missing
                // or non-Integer tag returns at once, and any other Integer falls through to a
                // zero shift.
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (!(tag instanceof Integer))
                        return;
                    int direct = (Integer) tag;
                    float shiftX = 0, shiftY = 0;
                    // The step is the grid step rounded to whole units, with a floor of 1. For
                    // example, a grid step of 0.4 rounds to 0 and becomes 1, while 2.6 becomes 3.
                    int shift = Math.max(
                            java.lang.Math.round(gridStep), 1);
                    switch (direct) {
                        case 0:
                            shiftX = -shift;
                            break;
                        case 1:
                            shiftX = shift;
                            break;
                        case 2:
                            shiftY = -shift;
                            break;
                        case 3:
                            shiftY = shift;
                            break;
                        default:
                            break;
                    }
                    // A zero shift, from an unknown tag, moves nothing and sends no notification.
                    if (shiftY != 0 || shiftX != 0) {
                        // Read at click time, so nudges act on whatever item the controller holds
                        // now. A null item makes the click a no-op.
                        SelectableItem item = pd.getItem();
                        if (item != null) {
                            // The move is applied first and the listener is told afterwards, as
                            // with every other edit in this class.
                            item.moveBy(shiftX, shiftY);
                            try {
                                listener.onValueChanged(item, which);
                            } catch (Throwable ex) {
                                Log2.error(ex);
                            }
                        }
                    }
                }
            };
            params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            ImageButton ibNudgeLeft = ViewUtils.createSpinner(context);
            ibNudgeLeft.setImageDrawable(ResourceUtils.getTintedDrawable(context,
                    DrawableIds.ICON_NUDGE_LEFT, tintList));
            // Tags 0 to 3 must match the cases of the switch in the nudge listener above.
            ibNudgeLeft.setTag(0);
            ViewUtils.setRepeatClickListener(ibNudgeLeft, listener2);
            row2.addView(ibNudgeLeft, params);

            ImageButton ibNudgeRight = ViewUtils.createSpinner(context);
            ibNudgeRight.setImageDrawable(ResourceUtils.getTintedDrawable(context,
                    DrawableIds.ICON_NUDGE_RIGHT, tintList));
            ibNudgeRight.setTag(1);
            ViewUtils.setRepeatClickListener(ibNudgeRight, listener2);
            row2.addView(ibNudgeRight, params);

            ImageButton ibNudgeUp = ViewUtils.createSpinner(context);
            ibNudgeUp.setImageDrawable(ResourceUtils.getTintedDrawable(context,
                    DrawableIds.ICON_NUDGE_UP, tintList));
            ibNudgeUp.setTag(2);
            ViewUtils.setRepeatClickListener(ibNudgeUp, listener2);
            row2.addView(ibNudgeUp, params);

            ImageButton ibNudgeDown = ViewUtils.createSpinner(context);
            ibNudgeDown.setImageDrawable(ResourceUtils.getTintedDrawable(
                    context, DrawableIds.ICON_NUDGE_DOWN, tintList));
            ibNudgeDown.setTag(3);
            ViewUtils.setRepeatClickListener(ibNudgeDown, listener2);
            row2.addView(ibNudgeDown, params);

            // Position
            params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            ImageButton ibPosition = ViewUtils.createSpinner(context);
            ibPosition.setImageDrawable(ResourceUtils.getTintedDrawable(
                    context, DrawableIds.ICON_POSITION, tintList));
            // Only the starting state. After this, the item listener installed below updates it
            // whenever setItem is called.
            ibPosition.setEnabled(shape.isMovable());
            ibPosition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Takes the item from the controller at click time rather than from the shape
                    // argument the panel was built with.
                    SelectableItem shape = pd.getItem();
                    if (shape != null)
                        showPositionDialog(context, shape, listener, which);
                }
            });
            row.addView(ibPosition, params);

            // Size
            params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            ImageButton ibSize = ViewUtils.createSpinner(context);
            ibSize.setImageDrawable(ResourceUtils.getTintedDrawable(
                    context, DrawableIds.ICON_SIZE, tintList));
            // Starting state only, updated later by the item listener like the position button.
            ibSize.setEnabled(shape.isResizable());
            ibSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectableItem shape = pd.getItem();
                    if (shape != null)
                        showSizeDialog(context, shape, listener, which);
                }
            });
            row.addView(ibSize, params);

            // Installed after all six buttons exist. The setItem call earlier ran with no
            // listener, so the starting state comes from the two setEnabled calls above, with the
            // nudges enabled by default.
            pd.setItemListener(new ShapeListener() {
                @Override
                public void onShapeChanged(SelectableItem shape) {
                    // A null item disables all six buttons. For a non-null item the nudges are
                    // always enabled, while position and size follow isMovable and isResizable.
                    boolean enabled = shape != null;
                    if (enabled) {
                        ibNudgeLeft.setEnabled(true);
                        ibNudgeRight.setEnabled(true);
                        ibNudgeUp.setEnabled(true);
                        ibNudgeDown.setEnabled(true);
                        ibPosition.setEnabled(shape.isMovable());
                        ibSize.setEnabled(shape.isResizable());
                    } else {
                        ibNudgeLeft.setEnabled(false);
                        ibNudgeRight.setEnabled(false);
                        ibNudgeUp.setEnabled(false);
                        ibNudgeDown.setEnabled(false);
                        ibPosition.setEnabled(false);
                        ibSize.setEnabled(false);
                    }
                }
            });
        } else if (which == 6) {

            // Rotation panel
            final float[] st = new float[] { Math.round(shape.getRotation() * 10) / 10f, 1f };
            // A one-element holder, so the fine-step listener, which is created before the slider,
            // can reach the slider once it exists.
            final LabeledSlider[] sb = new LabeledSlider[1];

            // Linear layout
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // This row shows only the value text and the fine buttons, so its title is empty.
            panel.setTitle("");
            panel.addRow(-1, row);
            {
                TextView info = ViewUtils.createTextViewWithGravity(context, 1);
                info.setSingleLine(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                row.addView(info, params);
                // Shows the angle in two forms: value and value minus 360, each rounded to tenths.
                // For example, 12.3 displays as "12.3°   -347.7°".
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        float value = Math.round(st[0] * 10) / 10f;
                        float alt = Math.round((value - 360) * 10) / 10f;
                        info.setText((value) + "°   " + (alt) + "°");
                    }
                };
                // Run once so the text shows the starting rotation before any interaction.
                r.run();

                View.OnClickListener listener2 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();

                        if (!(tag instanceof Integer))
                            return;

                        // A positive tag adds a tenth of a degree, and any other Integer tag
                        // subtracts one.
                        float delta = (Integer) tag > 0 ? 0.1f : -0.1f;
                        // Rounding to tenths again stops float drift from adding up over repeated
                        // clicks. For example, 12.3 + 0.1 gives about 12.400001, which is stored
                        // as 12.4.
                        float value = Math.round((st[0] + delta) * 10) / 10f;
                        // The value is clamped, not wrapped: stepping down from 0 stays at 0, and
                        // stepping up from 359.9 stays at 359.9.
                        if (value < 0)
                            value = 0;
                        if (value > 359.9f)
                            value = 359.9f;

                        // The flag is lowered around setProgress so the slider's own change
                        // callback returns early. Otherwise it would replace st[0] with the whole
                        // degree and rotate the item to it, for example turning 12.4 into 12.
                        st[1] = 0;
                        sb[0].setProgress(java.lang.Math.round(value));
                        st[1] = 1;
                        // Written after the flag is restored, so the tenths survive even though
                        // the slider only shows the nearest whole degree.
                        st[0] = value;
                        r.run();

                        // Rotate, raise event
                        shape.setRotation(value);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                };
                Button button = ViewUtils.createAppCompatWidget(context);
                button.setText("-0.1°");
                button.setTag(-1);
                button.setOnClickListener(listener2);
                row.addView(button);

                button = ViewUtils.createAppCompatWidget(context);
                button.setText("+0.1°");
                button.setTag(1);
                button.setOnClickListener(listener2);
                row.addView(button);

                LabeledSlider sbRotate = new LabeledSlider(context);
                // The slider moves in whole degrees from 0 to 359. Tenths can be reached only with
                // the fine buttons.
                sbRotate.setRange(0, 359);
                sbRotate.setProgress(java.lang.Math.round(st[0]));
                sbRotate.setLabelEnabled(false);
                sbRotate.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        // The flag is 0 only during the programmatic setProgress in the fine-step
                        // listener.
                        if (st[1] == 0)
                            return;
                        // Dragging the slider drops any tenths: a rotation of 12.4 dragged to 13
                        // becomes exactly 13.
                        st[0] = progress;
                        r.run();

                        shape.setRotation(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex2) {
                            Log2.error(ex2);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return null;
                    }
                });
                sb[0] = sbRotate;

                // The label row is built around the slider it describes. The same label-and-slider
                // pattern is repeated for most sliders below.
                IncDecView tvRotate = new IncDecView(sbRotate, context);
                tvRotate.setSingleLine(true);
                tvRotate.setText(ResourceUtils.getString(context, 135));
                tvRotate.setMaxWidth(spacing);
                // The row title is taken from the label, so both show the same text.
                panel.setTitle(tvRotate.getText());
                panel.addRow(0, tvRotate);
                panel.addRow(1, sbRotate);
            }
        } else if (which == 7) {

            // Alpha panel
            LabeledSlider slider = new LabeledSlider(context);
            // Alpha uses the full 0 to 255 range, and each slider step is written to the shape at
            // once.
            slider.setRange(0, 255);
            slider.setProgress(shape.getAlpha());
            slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(LabeledSlider s, int progress, boolean b) {
                    shape.setAlpha(progress);
                    try {
                        listener.onValueChanged(shape, which);
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                }

                @Override
                public void onStartTrackingTouch(LabeledSlider s) {
                }

                @Override
                public void onStopTrackingTouch(LabeledSlider s) {
                }

                @Override
                public String formatProgress(int i) {
                    return null;
                }
            });
            IncDecView text = new IncDecView(slider, context);
            text.setSingleLine(true);
            text.setText(ResourceUtils.getString(context, 103));
            text.setMaxWidth(spacing);
            panel.setTitle(text.getText());
            panel.addRow(0, text);
            panel.addRow(1, slider);
        } else if (which == 8) {

            // Color panels
            if (shape instanceof TextGraphicObject) {
                TextGraphicObject to = (TextGraphicObject) shape;
                ColorPickerView cv1 = new ColorPickerView(context);
                // The addEffectGrid argument controls whether this picker offers on-photo picking.
                // The same flag is passed to every picker in this method.
                cv1.setPickerEnabled(addEffectGrid);
                cv1.setColor(to.getFillColor());
                panel.setTitle(ResourceUtils.getString(
                        context, 617));
                panel.addRow(-1, cv1); // Full panel width
                cv1.setOnEventListener(new ColorPickerView.Listener() {
                    @Override
                    public void onClose(ColorPickerView view) {
                        // Entering the eyedropper hides this panel, so the photo can be tapped. A
                        // dialog is only hidden with setShown(false) so it can come back; a popup
                        // is dismissed.
                        pd.hide();
                        // Called after hide, with the picker itself, so the listener can run the
                        // picking while the panel is out of the way.
                        listener.onSelected(cv1);
                    }

                    @Override
                    public void onOpen(ColorPickerView view) {
                        // The listener is notified before show, so it can finish picking before
                        // the panel reappears.
                        listener.onClosed();
                        pd.show();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView view, BackgroundFill color) {
                        // The new fill is stored first, and then the listener gets shape, which is
                        // the same object as to.
                        to.setFillColor(color);

                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                });
                // The outline and background pickers repeat the hide/notify and notify/show
                // pairing, and differ only in the TextGraphicObject getter and setter they use.
                ColorPickerView cv2 = new ColorPickerView(context);
                cv2.setPickerEnabled(addEffectGrid);
                cv2.setColor(to.getOutlineColor());
                panel.setTitle(ResourceUtils.getString(
                        context, 631));
                panel.addRow(-1, cv2); // Full panel width
                cv2.setOnEventListener(new ColorPickerView.Listener() {
                    @Override
                    public void onClose(ColorPickerView view) {
                        pd.hide();
                        listener.onSelected(cv2);
                    }

                    @Override
                    public void onOpen(ColorPickerView view) {
                        listener.onClosed();
                        pd.show();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView view, BackgroundFill color) {
                        to.setOutlineColor(color);

                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                });
                ColorPickerView cv3 = new ColorPickerView(context);
                cv3.setPickerEnabled(addEffectGrid);
                cv3.setColor(to.getBackgroundColor()); // Start with background color
                panel.setTitle(ResourceUtils.getString(
                        context, 634));
                panel.addRow(-1, cv3); // Full panel width
                cv3.setOnEventListener(new ColorPickerView.Listener() {
                    @Override
                    public void onClose(ColorPickerView view) {
                        pd.hide();
                        listener.onSelected(cv3);
                    }

                    @Override
                    public void onOpen(ColorPickerView view) {
                        listener.onClosed();
                        pd.show();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView view, BackgroundFill color) {
                        to.setBackgroundColor(color);

                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                });
                // The trailing divider is added only when titleBar is set. The colour-filter
                // branch below adds its divider unconditionally.
                if (titleBar)
                    panel.addDivider(context);
            } else if (shape instanceof GraphicBitmapObject) {
                // Colour-filter sliders for bitmap items. Changes are collected in a copy and
                // applied to the object only when a drag ends.
                GraphicBitmapObject go = (GraphicBitmapObject) shape;

                // Color panel
                // Create temporary instance
                final ColorFilterParams cfp = new ColorFilterParams();
                // The sliders edit this copy, not the object's own filter state, so dragging does
                // not touch the object until showLayerDialog applies the copy.
                cfp.copyFrom(go.getColorFilterState());

                // Filter types and their labels
                final int[] types = new int[]{0, 1, 2, 3, 4, 5, 6};
                // Parallel to types: ids[i] is the string resource used as the title of the slider
                // for types[i].
                final int[] ids = new int[]{481, 482, 483, 479, 480, 484, 478};

                // Kept in an array so the reset listener receives the same slider instances that
                // are added to the panel.
                LabeledSlider[] sbs = new LabeledSlider[7];
                for (int i = 0; i < sbs.length; i++) {
                    final int type = types[i];
                    final LabeledSlider slider = sbs[i] = new LabeledSlider(context);
                    // Each slider takes its minimum, maximum and centre from ColorFilterParams for
                    // its filter type, so adding a filter type needs matching entries there.
                    slider.setRangeWithCenter(ColorFilterParams.getMinValue(type),
                            ColorFilterParams.getMaxValue(type),
                            ColorFilterParams.getDefaultValue(type));
                    // Only filter type 4 gets a step base, set here to 200; the other sliders keep
                    // the default.
                    if (type == 4)
                        slider.setStepBase(200);
                    // Starts from the copied state, so the sliders match the object's current
                    // filter.
                    slider.setProgress(cfp.getValue(type));
                    slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                        @Override
                        public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                            // During a drag only the copy changes, so no background work starts
                            // for each intermediate position.
                            cfp.setValue(type, progress);
                        }

                        @Override
                        public void onStartTrackingTouch(LabeledSlider sb) {
                        }

                        @Override
                        public void onStopTrackingTouch(LabeledSlider sb) {
                            // The final position is read again on release, and then the whole copy
                            // is applied. Every release starts a separate background job through
                            // showLayerDialog.
                            cfp.setValue(type, sb.getProgress());
                            // The listener is told only from that job's dismiss callback, not
                            // here.
                            showLayerDialog(context, go, cfp, listener, which);
                        }

                        @Override
                        public String formatProgress(int progress) {
                            return null;
                        }
                    });
                    panel.setTitle(ResourceUtils.getString(context, ids[i]));
                    panel.addRow(-1, slider); // Full panel width
                }

                // Reset button
                panel.setResetListener(new ResetClickListener(
                        context, cfp, sbs, types, go, listener, which));
                // The divider here does not depend on titleBar, unlike the other colour branches.
                panel.addDivider(context);
            } else if (shape instanceof ShapeObject) {
                // Two pickers for shapes, one for the fill gradient and one for the stroke
                // gradient, with the same hide and show pairing as the text pickers.
                ShapeObject mo = (ShapeObject) shape;

                ColorPickerView cv1 = new ColorPickerView(context);
                cv1.setPickerEnabled(addEffectGrid);
                cv1.setColor(mo.getFillGradient());
                panel.setTitle(ResourceUtils.getString(
                        context, 630));
                panel.addRow(-1, cv1); // Full panel width
                cv1.setOnEventListener(new ColorPickerView.Listener() {
                    @Override
                    public void onClose(ColorPickerView view) {
                        pd.hide();
                        listener.onSelected(cv1);
                    }

                    @Override
                    public void onOpen(ColorPickerView view) {
                        listener.onClosed();
                        pd.show();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView view, BackgroundFill color) {
                        mo.setFillGradient(color);

                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                });
                ColorPickerView cv2 = new ColorPickerView(context);
                cv2.setPickerEnabled(addEffectGrid);
                cv2.setColor(mo.getStrokeGradient());
                panel.setTitle(ResourceUtils.getString(
                        context, 631));
                panel.addRow(-1, cv2); // Full panel width
                cv2.setOnEventListener(new ColorPickerView.Listener() {
                    @Override
                    public void onClose(ColorPickerView view) {
                        pd.hide();
                        listener.onSelected(cv2);
                    }

                    @Override
                    public void onOpen(ColorPickerView view) {
                        listener.onClosed();
                        pd.show();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView view, BackgroundFill color) {
                        mo.setStrokeGradient(color);

                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                });
                if (titleBar)
                    panel.addDivider(context);
            } else if (shape instanceof MaskShapeObject) {
                // Mask items get a single fill picker and no trailing divider.
                MaskShapeObject mo = (MaskShapeObject) shape;

                ColorPickerView cv = new ColorPickerView(context);
                cv.setPickerEnabled(addEffectGrid);
                cv.setColor(mo.getFill());
                panel.setTitle(ResourceUtils.getString(
                        context, 630));
                panel.addRow(-1, cv); // Full panel width
                cv.setOnEventListener(new ColorPickerView.Listener() {
                    @Override
                    public void onClose(ColorPickerView view) {
                        pd.hide();
                        listener.onSelected(cv);
                    }

                    @Override
                    public void onOpen(ColorPickerView view) {
                        listener.onClosed();
                        pd.show();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView view, BackgroundFill color) {
                        mo.setFill(color);

                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                });
            }
        } else if (which == 9) {

            // GraphicFilter panel
            if (shape instanceof GraphicBitmapObject) {
                // Graphic filter panel for bitmap items only. Other item types get an empty panel.
                GraphicBitmapObject go = (GraphicBitmapObject) shape;

                GraphicFilterView filterView = new GraphicFilterView(context);
                // With the close button turned off, this listener's onClose can still hide the
                // controller if the view raises it.
                filterView.setCloseButtonEnabled(false);
                filterView.setOnEventListener(new GraphicFilterView.Listener() {
                    @Override
                    public void onClose() {
                        pd.hide();
                    }

                    @Override
                    public void onApply(Bitmap result) {
                        try {
                            // The applied result is not stored here. The listener is only told
                            // that go changed.
                            listener.onValueChanged(go, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onChanged(boolean backup) {
                    }
                });
                // Uses the callback stored on the controller, which must have been set before this
                // build. The filter object is assigned afterwards and refresh runs last.
                filterView.setGraphicBitmapFilter(pd.getCallback());
                filterView.setFilterObject(go);
                filterView.refresh();

                // Full panel
                panel.setTitle(ResourceUtils.getString(context, 644));
                panel.addRow(-1, filterView);
            }
        } else if (which == 10) {

            // Angle panels
            if (shape instanceof TextGraphicObject) {
                // Gradient angle sliders. Each one maps between the stored angle and the slider
                // position with a 180 degree offset.
                TextGraphicObject to = (TextGraphicObject) shape;
                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(0, 359);
                // The slider position is (angle + 180) % 360, and the change callback adds 180
                // again, which reverses it. For example, angle 30 appears at position 210, and
                // position 210 maps back to 390 % 360 = 30.
                slider.setProgress((to.getFillColor().getAngle() + 180) % 360);
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        progress = (progress + 180) % 360; // [180..359, 0..179]
                        to.getFillColor().setAngle(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        // This shows the slider position, not the stored angle, so a stored angle
                        // of 0 is labelled 180°.
                        return progress + "°";
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 617));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                // The outline and background sliders below use the same offset mapping, on
                // getOutlineColor and getBackgroundColor.
                slider = new LabeledSlider(context);
                slider.setRange(0, 359);
                slider.setProgress((to.getOutlineColor().getAngle() + 180) % 360);
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        progress = (progress + 180) % 360; // [180..359, 0..179]
                        to.getOutlineColor().setAngle(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return progress + "°";
                    }
                });
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 631));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                slider = new LabeledSlider(context);
                slider.setRange(0, 359);
                slider.setProgress((to.getBackgroundColor().getAngle() + 180) % 360);
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        progress = (progress + 180) % 360; // [180..359, 0..179]
                        to.getBackgroundColor().setAngle(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return progress + "°";
                    }
                });
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 634));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);
                if (titleBar)
                    panel.addDivider(context);
            } else if (shape instanceof GraphicBitmapObject) {
                // Bitmap items have one angle slider, for their background fill.
                GraphicBitmapObject go = (GraphicBitmapObject) shape;
                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(0, 359);
                // Same 180 degree offset as the text sliders; the angle is changed in place
                // through getBackgroundFill().setAngle.
                slider.setProgress((go.getBackgroundFill().getAngle() + 180) % 360);
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        progress = (progress + 180) % 360; // [180..359, 0..179]
                        go.getBackgroundFill().setAngle(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return progress + "°";
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 634));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);
            } else if (shape instanceof ShapeObject) {
                // Shapes get two offset angle sliders, one for the fill gradient and one for the
                // stroke gradient.
                ShapeObject mo = (ShapeObject) shape;
                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(0, 359);
                slider.setProgress((mo.getFillGradient().getAngle() + 180) % 360);
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        progress = (progress + 180) % 360; // [180..359, 0..179]
                        mo.getFillGradient().setAngle(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return progress + "°";
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 630));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                slider = new LabeledSlider(context);
                slider.setRange(0, 359);
                slider.setProgress((mo.getStrokeGradient().getAngle() + 180) % 360);
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        progress = (progress + 180) % 360; // [180..359, 0..179]
                        mo.getStrokeGradient().setAngle(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return progress + "°";
                    }
                });
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 631));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);
            } else if (shape instanceof MaskShapeObject) {
                // Mask items have a single angle slider, for their fill.
                MaskShapeObject mo = (MaskShapeObject) shape;
                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(0, 359);
                slider.setProgress((mo.getFill().getAngle() + 180) % 360);
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        progress = (progress + 180) % 360; // [180..359, 0..179]
                        mo.getFill().setAngle(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return progress + "°";
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 630));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);
            }
        } else if (which == 11) {

            // Font panel
            if (shape instanceof TextGraphicObject) {
                // Font panel for text items: a font picker with step buttons, then a row with
                // style toggles and alignment buttons.
                TextGraphicObject to = (TextGraphicObject) shape;
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                panel.setTitle(ResourceUtils.getString(context, 317));
                panel.addRow(-1, row);
                {
                    // Created before the font listener so that the listener can update this
                    // button's typeface and label after each selection.
                    final Button button = ViewUtils.createAppCompatWidget(context);
                    final FontManager.OnFontSelectedListener fontSelectedListener =
                            new FontManager.OnFontSelectedListener() {
                                @Override
                                public void onFontSelected(FontInfo info, String path) {
                                    // Save updated font settings
                                    to.setFont(info);
                                    to.setFontSource(path);
                                    // onDragEnd and then refresh follow every layout-affecting
                                    // text edit in this method (font, style, spacing, padding),
                                    // but not the colour or blur edits.
                                    to.onDragEnd();
                                    to.refresh();

                                    // Apply new font to button text, raise listener
                                    button.setTypeface(info.getTypeface(context));
                                    // The button is updated before the listener is told, so it
                                    // already shows the new font when onValueChanged runs.
                                    button.setText(info.getLabelText(context));
                                    try {
                                        listener.onValueChanged(shape, which);
                                    } catch (Throwable ex) {
                                        Log2.error(ex);
                                    }
                                }
                            };
                    // The button starts with the item's current font, drawn in that typeface.
                    FontInfo info = to.getFont();
                    button.setTypeface(info.getTypeface(context));
                    button.setText(info.getLabelText(context));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The current font and source are read at click time, and the shared
                            // listener receives the result.
                            FontManager.showFontPicker(BaseActivity.requireActivity(context),
                                    to.getFont(), to.getFontSource(),
                                    fontSelectedListener);
                        }
                    });
                    // The two step buttons wrap their content. The font button between them takes
                    // the remaining width through its weight.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    {
                        ImageButton ib = ViewUtils.createSpinner(context);
                        ib.setImageDrawable(ResourceUtils.getDrawable(
                                context, DrawableIds.ICON_MINUS));
                        ib.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passes a step of -1 with the current font and source. Whatever
                                // FontManager picks arrives through the same listener as the full
                                // picker.
                                FontManager.selectFontSynced(context, -1, to.getFont(),
                                        to.getFontSource(), fontSelectedListener);
                            }
                        });
                        row.addView(ib, params);

                        // Font button
                        row.addView(button,
                                new LinearLayout.LayoutParams(0,
                                        ViewGroup.LayoutParams.MATCH_PARENT, 1f));

                        ib = ViewUtils.createSpinner(context);
                        ib.setImageDrawable(ResourceUtils.getDrawable(
                                context, DrawableIds.ICON_PLUS));
                        ib.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same as the minus button but with a step of 1.
                                FontManager.selectFontSynced(context, 1, to.getFont(),
                                        to.getFontSource(), fontSelectedListener);
                            }
                        });
                        row.addView(ib, params);
                    }
                }
                {
                    LinearLayout row1 = new LinearLayout(context);
                    row1.setOrientation(LinearLayout.HORIZONTAL);
                    panel.setTitle(ResourceUtils.getString(context, 146));
                    panel.addRow(-1, row1);
                    {
                        // The font style is kept as a bitmask, and the group reports the whole
                        // mask after each change.
                        final ToggleButtonGroup group = new ToggleButtonGroup(context);
                        group.addButtonsTo(row1);
                        // Starts from the item's current style mask.
                        group.setSelectedMask(to.getFontStyle());
                        group.setListener(new ToggleButtonGroup.SelectionListener() {
                            @Override
                            public void onSelectionChanged(int mask) {
                                // The new mask replaces the old one whole; it is not merged bit by
                                // bit.
                                to.setFontStyle(mask);
                                to.onDragEnd();
                                to.refresh();

                                try {
                                    listener.onValueChanged(shape, which);
                                } catch (Throwable ex) {
                                    Log2.error(ex);
                                }
                            }
                        });

                        // The alignment buttons report an index, which is stored through setAlign.
                        final SegmentedButtons sb = new SegmentedButtons(context);
                        sb.addTo(row1);
                        sb.setSelectedValue(to.getAlign());
                        sb.setListener(new SegmentedButtons.OnSelectListener() {
                            @Override
                            public void onSelect(int index) {
                                // Unlike font and style changes, alignment calls neither onDragEnd
                                // nor refresh.
                                to.setAlign(index);
                                try {
                                    listener.onValueChanged(shape, which);
                                } catch (Throwable ex) {
                                    Log2.error(ex);
                                }
                            }
                        });
                    }
                }
            }
        } else if (which == 12) {

            // Text spacing panel
            if (shape instanceof TextGraphicObject) {
                // Spacing panel for text items: line height from 50 to 150 and letter spacing from
                // -25 to 25.
                TextGraphicObject to = (TextGraphicObject) shape;
                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(50, 150);
                slider.setProgress(to.getLineHeight());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        to.setLineHeight(progress);
                        to.onDragEnd();
                        to.refresh();
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 650));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                // The second slider reuses the same variable. The first slider's callback is
                // already bound, so reassigning it does not affect that callback.
                slider = new LabeledSlider(context);
                slider.setRange(-25, 25);
                slider.setProgress(to.getLetterSpacing());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        to.setLetterSpacing(progress);
                        to.onDragEnd();
                        to.refresh();
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 649));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);
            }
        } else if (which == 13) {

            // Line pattern panel
            if (shape instanceof ShapeObject) {
                // Line pattern panel for shapes: a pattern picker button, a line-cap checkbox, and
                // an interval slider.
                ShapeObject mo = (ShapeObject) shape;

                // Row
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                panel.setTitle(ResourceUtils.getString(context, 146));
                panel.addRow(-1, row);
                {
                    // Pattern
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    final ImageButton ib = ViewUtils.createSpinner(context);
                    ib.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The button shows the current pattern; it is not updated here after a new
                    // pattern is picked.
                    ColorControls.applyTint(ib, mo.getLinePattern());
                    row.addView(ib, params);

                    // Pattern picker
                    final ColorControls.PathListener pl = new ColorControls.PathListener() {
                        @Override
                        public void onPathSelected(String pathName) {
                            // The chosen path name is stored as is, and the listener is then told.
                            mo.setLinePattern(pathName);
                            try {
                                listener.onValueChanged(shape, which);
                            } catch (Throwable ex) {
                                Log2.error(ex);
                            }
                        }
                    };
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The current pattern is read at click time, so the picker starts from
                            // the latest value and not from the one seen at build time.
                            ColorControls.pickFile(context, ib,
                                    mo.getLinePattern(), pl);
                        }
                    });

                    // Line cap
                    final CheckBox cb = ViewUtils.createCenteredWidget(context);
                    cb.setSingleLine(true);
                    cb.setText(ResourceUtils.getString(context, 162));
                    cb.setChecked(mo.isLineCap());
                    cb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The click listener runs after the checkbox toggles, so isChecked
                            // already returns the new state.
                            mo.setLineCap(cb.isChecked());
                            try {
                                listener.onValueChanged(shape, which);
                            } catch (Throwable ex) {
                                Log2.error(ex);
                            }
                        }
                    });
                    // Shares its layout params with the pattern button, so the two split the row
                    // equally.
                    row.addView(cb, params);
                }

                // Scale
                LabeledSlider slider = new LabeledSlider(context);
                // Pattern interval runs from 10 to 200.
                slider.setRange(10, 200);
                slider.setProgress(mo.getLinePatternInterval());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        mo.setLinePatternInterval(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 633));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);
            }
        } else if (which == 14) {

            // Stroke panels
            if (shape instanceof TextGraphicObject) {
                // Text outline width, plus a cap-style selector when
                // TextGraphicObject.apiAtLeast30 is set.
                TextGraphicObject to = (TextGraphicObject) shape;

                // Line diameter (thickness)
                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(0, 100);
                slider.setProgress(to.getOutlineSize());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        to.setOutlineSize(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 631));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);
                // When the flag is false, text items get only the size slider.
                if (TextGraphicObject.apiAtLeast30) {
                    StrokeStyleView styleView = new StrokeStyleView(context);
                    styleView.setStrokeStyle(to.getOutlineCap());
                    styleView.setOnStrokeStyleChangedListener(new StrokeStyleView.OnStrokeStyleChangedListener() {
                        @Override
                        public void onStrokeStyleChanged(int style) {
                            to.setOutlineCap(style);
                            try {
                                listener.onValueChanged(shape, which);
                            } catch (Throwable ex) {
                                Log2.error(ex);
                            }
                        }
                    });
                    // The 16dp start padding lines the selector up with the slider above.
                    styleView.setPaddingRelative(
                            ResourceUtils.dpToPx(context, 16), 0, 0, 0);
                    panel.setTitle(ResourceUtils.getString(context, 146));
                    // An empty Space fills the label column, so the selector sits in the control
                    // column below the slider.
                    panel.addRow(0, new Space(context)); // Filler
                    panel.addRow(1, styleView);
                }
            } else if (shape instanceof ShapeObject) {
                // Stroke panel for shapes: thickness, then a pattern and cap row, then the pattern
                // interval.
                ShapeObject mo = (ShapeObject) shape;

                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(0, 100);
                slider.setProgress(mo.getStrokeThickness());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        mo.setStrokeThickness(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        // Thickness is shown as raw pixels, while the text outline size above uses
                        // the percent formatter.
                        return progress + "px";
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 631));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                // Row
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                panel.setTitle(ResourceUtils.getString(context, 146));
                panel.addRow(-1, row);
                {
                    // Pattern
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    // Works like the line pattern picker, but for the stroke pattern getter and
                    // setter.
                    final ImageButton ib = ViewUtils.createSpinner(context);
                    ib.setScaleType(ImageView.ScaleType.FIT_XY);
                    ColorControls.applyTint(ib, mo.getStrokePattern());
                    row.addView(ib, params);

                    // Pattern picker
                    final ColorControls.PathListener pl = new ColorControls.PathListener() {
                        @Override
                        public void onPathSelected(String pathName) {
                            mo.setStrokePattern(pathName);
                            try {
                                listener.onValueChanged(shape, which);
                            } catch (Throwable ex) {
                                Log2.error(ex);
                            }
                        }
                    };
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ColorControls.pickFile(context, ib,
                                    mo.getStrokePattern(), pl);
                        }
                    });

                    // Line cap style
                    StrokeStyleView styleView = new StrokeStyleView(context);
                    // Starts from the current cap and writes each change straight back with
                    // setStrokeCap.
                    styleView.setStrokeStyle(mo.getStrokeCap());
                    styleView.setOnStrokeStyleChangedListener(new StrokeStyleView.OnStrokeStyleChangedListener() {
                        @Override
                        public void onStrokeStyleChanged(int style) {
                            mo.setStrokeCap(style);
                            try {
                                listener.onValueChanged(shape, which);
                            } catch (Throwable ex) {
                                Log2.error(ex);
                            }
                        }
                    });
                    // The pattern button and the cap selector share one set of layout params, so
                    // they split the row equally.
                    row.addView(styleView, params);
                }

                // Scale
                LabeledSlider slider2 = new LabeledSlider(context);
                // Stroke pattern interval, with the same 10 to 200 range as the line pattern
                // interval.
                slider2.setRange(10, 200);
                slider2.setProgress(mo.getStrokePatternInterval());
                slider2.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        mo.setStrokePatternInterval(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                text = new IncDecView(slider2, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 633));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider2);
                // The divider follows only the shape stroke panel; the text stroke panel adds
                // none.
                if (titleBar)
                    panel.addDivider(context);
            }
        } else if (which == 15) {

            // Padding, background panel
            if (shape instanceof TextGraphicObject) {
                // Padding and background panel for text items: X and Y padding, background colour,
                // and a corner row with a radius slider and a button that opens the corner mask
                // dialog.
                TextGraphicObject to = (TextGraphicObject) shape;
                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(0, 100);
                slider.setProgress(to.getPaddingX());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        to.setPaddingX(progress);
                        to.onDragEnd();
                        to.refresh();
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                // The same padding string serves both rows, with " (X)" or " (Y)" appended.
                text.setText(ResourceUtils.getString(context, 119) + " (X)");
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                slider = new LabeledSlider(context);
                slider.setRange(0, 100);
                // The Y slider starts from getPaddingY2, and its changes go through setPaddingY.
                slider.setProgress(to.getPaddingY2());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        to.setPaddingY(progress);
                        to.onDragEnd();
                        to.refresh();
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 119) + " (Y)");
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                // Background color
                final ColorPickerView cv = new ColorPickerView(context);
                // The background picker follows the same hide/notify and notify/show pattern as
                // the colour panel.
                cv.setPickerEnabled(addEffectGrid);
                cv.setColor(to.getBackgroundColor());
                panel.setTitle(ResourceUtils.getString(context, 141));
                panel.addRow(-1, cv); // Full panel width
                cv.setOnEventListener(new ColorPickerView.Listener() {
                    @Override
                    public void onClose(ColorPickerView view) {
                        pd.hide();
                        listener.onSelected(cv);
                    }

                    @Override
                    public void onOpen(ColorPickerView view) {
                        listener.onClosed();
                        pd.show();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView view, BackgroundFill color) {
                        to.setBackgroundColor(color);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                });

                // Round corners row
                LinearLayout row = new LinearLayout(context);
                // The rounding slider and the corner button share this row, and the whole row goes
                // into the control column.
                row.setOrientation(LinearLayout.HORIZONTAL);
                slider = new LabeledSlider(context);
                slider.setRange(0, 100);
                slider.setProgress(to.getBackgroundRound());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        to.setBackgroundRound(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                // The slider takes all the width left over after the button, which only wraps its
                // content.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                row.addView(slider, params);

                // A one-element holder for the corner bitmask, shared by the button and the dialog
                // that edits it.
                final int[] st = new int[1];
                st[0] = to.getBackgroundRoundCorners();

                // Applies the edited mask only when run, which the dialog does only on confirm.
                final Runnable delayedChange = new Runnable() {
                    @Override
                    public void run() {
                        to.setBackgroundRoundCorners(st[0]);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                };
                ImageButton ib = ViewUtils.createSpinner(context);
                ib.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_RESET));
                // The 42dp minimum width keeps the button from being squeezed by the weighted
                // slider.
                ib.setMinimumWidth(ResourceUtils.dpToPx(context, 42));
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read again from the item at each click, because the dialog writes to
                        // st[0] as boxes are ticked, even when it is later cancelled. Without this
                        // step, a cancelled edit would carry into the next dialog.
                        st[0] = to.getBackgroundRoundCorners();
                        // Passes the shared holder, and delayedChange runs only if the user
                        // confirms.
                        showRepeatDaysDialog(context, st, delayedChange);
                    }
                });
                row.addView(ib, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // Add widgets
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 162));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                // The row holding both the slider and the button goes into the control column,
                // next to the label.
                panel.addRow(1, row);
                if (titleBar)
                    panel.addDivider(context);
            } else if (shape instanceof GraphicBitmapObject) {
                // Same layout for bitmap items. Padding changes call onDragEnd but not refresh.
                GraphicBitmapObject go = (GraphicBitmapObject) shape;
                LabeledSlider slider = new LabeledSlider(context);
                slider.setRange(0, 100);
                slider.setProgress(go.getPaddingX());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        go.setPaddingX(progress);
                        // Unlike the text branch, no refresh follows onDragEnd here.
                        go.onDragEnd();
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 119) + " (X)");
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                slider = new LabeledSlider(context);
                slider.setRange(0, 100);
                slider.setProgress(go.getPaddingY3());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        go.setPaddingY(progress);
                        go.onDragEnd();
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 119) + " (Y)");
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                // Background color
                final ColorPickerView cv = new ColorPickerView(context);
                cv.setPickerEnabled(addEffectGrid);
                cv.setColor(go.getBackgroundFill());
                panel.setTitle(ResourceUtils.getString(context, 141));
                panel.addRow(-1, cv); // Full panel width
                cv.setOnEventListener(new ColorPickerView.Listener() {
                    @Override
                    public void onClose(ColorPickerView view) {
                        pd.hide();
                        listener.onSelected(cv);
                    }

                    @Override
                    public void onOpen(ColorPickerView view) {
                        listener.onClosed();
                        pd.show();
                    }

                    @Override
                    public void onColorChanged(ColorPickerView view, BackgroundFill color) {
                        go.setBackgroundFill(color);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                });

                // Round corners row
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                slider = new LabeledSlider(context);
                slider.setRange(0, 100);
                slider.setProgress(go.getBackgroundRound());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean changed) {
                        go.setBackgroundRound(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return Formats.formatPercentHundredthsLong(progress);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                row.addView(slider, params);

                // Same cancel-safe pattern as the text branch: the mask is read again at every
                // click, and delayedChange applies it only on confirm.
                final int[] st = new int[1];
                st[0] = go.getBackgroundRoundCorners();

                final Runnable delayedChange = new Runnable() {
                    @Override
                    public void run() {
                        go.setBackgroundRoundCorners(st[0]);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }
                };
                ImageButton ib = ViewUtils.createSpinner(context);
                ib.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_RESET));
                ib.setMinimumWidth(ResourceUtils.dpToPx(context, 42));
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        st[0] = go.getBackgroundRoundCorners();
                        showRepeatDaysDialog(context, st, delayedChange);
                    }
                });
                row.addView(ib, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // Add widgets
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 162));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, row);
                if (titleBar)
                    panel.addDivider(context);
            }
        } else if (which == 16) {

            // Blur panel
            if (shape instanceof TextGraphicObject) {
                TextGraphicObject to = (TextGraphicObject) shape;
                LabeledSlider slider = new LabeledSlider(context);
                // Text fill and outline blur run from 0 to 50, and background blur from 0 to 100.
                // All three show the plain number.
                slider.setRange(0, 50);
                slider.setProgress(to.getTextBlur());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                        to.setTextBlur(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return String.valueOf(progress);
                    }
                });
                IncDecView text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 617));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                slider = new LabeledSlider(context);
                slider.setRange(0, 50);
                slider.setProgress(to.getOutlineBlur());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                        to.setOutlineBlur(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return String.valueOf(progress);
                    }
                });
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 631));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);

                slider = new LabeledSlider(context);
                // Twice the range of the other two blur sliders.
                slider.setRange(0, 100);
                slider.setProgress(to.getBackgroundBlur());
                slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                        to.setBackgroundBlur(progress);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex) {
                            Log2.error(ex);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(LabeledSlider sb) {
                    }

                    @Override
                    public String formatProgress(int progress) {
                        return String.valueOf(progress);
                    }
                });
                text = new IncDecView(slider, context);
                text.setSingleLine(true);
                text.setText(ResourceUtils.getString(context, 634));
                text.setMaxWidth(spacing);
                panel.setTitle(text.getText());
                panel.addRow(0, text);
                panel.addRow(1, slider);
                if (titleBar)
                    panel.addDivider(context);
            }
        } else if (which == 18) {

            // Effect panel: there is no type check, so any item is edited through the
            // SelectableItem effect methods. The shape argument must be non-null.
            LabeledSlider slider = new LabeledSlider(context);
            slider.setRange(0, 100);
            slider.setProgress(shape.getEffectStrength());
            slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                    shape.setEffectStrength(progress);
                    try {
                        listener.onValueChanged(shape, which);
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                }

                @Override
                public void onStartTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public void onStopTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public String formatProgress(int progress) {
                    return Formats.formatPercentHundredthsLong(progress);
                }
            });
            IncDecView text = new IncDecView(slider, context);
            text.setSingleLine(true);
            text.setText(ResourceUtils.getString(context, 138));
            text.setMaxWidth(spacing);
            panel.setTitle(text.getText());
            panel.addRow(0, text);
            panel.addRow(1, slider);

            slider = new LabeledSlider(context);
            // Effect angle runs from 0 to 360 inclusive, one more than the rotation and gradient
            // sliders.
            slider.setRange(0, 360);
            slider.setProgress(shape.getEffectAngle());
            slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                    shape.setEffectAngle(progress);
                    try {
                        listener.onValueChanged(shape, which);
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                }

                @Override
                public void onStartTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public void onStopTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public String formatProgress(int progress) {
                    return progress + "°";
                }
            });
            text = new IncDecView(slider, context);
            text.setSingleLine(true);
            text.setText(ResourceUtils.getString(context, 135));
            text.setMaxWidth(spacing);
            panel.setTitle(text.getText());
            panel.addRow(0, text);
            panel.addRow(1, slider);

            slider = new LabeledSlider(context);
            slider.setRange(0, 100);
            slider.setProgress(shape.getEffectOpacity());
            slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                    shape.setEffectOpacity(progress);
                    try {
                        listener.onValueChanged(shape, which);
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                }

                @Override
                public void onStartTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public void onStopTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public String formatProgress(int progress) {
                    return Formats.formatPercentHundredthsLong(progress);
                }
            });
            text = new IncDecView(slider, context);
            text.setSingleLine(true);
            text.setText(ResourceUtils.getString(context, 635));
            text.setMaxWidth(spacing);
            panel.setTitle(text.getText());
            panel.addRow(0, text);
            panel.addRow(1, slider);

            // The label button and the colour swatch share one listener below, so tapping either
            // one opens the same colour picker.
            final Button button = ViewUtils.createAppCompatWidget(context);
            button.setSingleLine(true);
            button.setText(ResourceUtils.getString(context, 141));
            button.setMaxWidth(spacing);

            final ColorLabelView lv = new ColorLabelView(context);
            // The swatch starts with the current effect colour.
            lv.setColor(shape.getEffectColor());
            panel.setTitle(ResourceUtils.getString(context, 141));
            panel.addRow(0, button);
            panel.addRow(1, lv);

            // Receives the item, listener, which code, swatch, controller, context and
            // addEffectGrid flag.
            final ColorPickerClickListener listener2 = new ColorPickerClickListener(
                    shape, listener, which, lv, pd, context, addEffectGrid);
            // One listener instance serves both views.
            lv.setOnClickListener(listener2);
            button.setOnClickListener(listener2);
            if (titleBar)
                panel.addDivider(context);
        } else if (which == 19) {

            // Second effect panel: the same layout as the effect panel, using the Second effect
            // accessors and AltColorPickerClickListener.
            LabeledSlider slider = new LabeledSlider(context);
            slider.setRange(0, 100);
            slider.setProgress(shape.getSecondEffectStrength());
            slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                    shape.setSecondEffectStrength(progress);
                    try {
                        listener.onValueChanged(shape, which);
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                }

                @Override
                public void onStartTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public void onStopTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public String formatProgress(int progress) {
                    return Formats.formatPercentHundredthsLong(progress);
                }
            });
            IncDecView text = new IncDecView(slider, context);
            text.setSingleLine(true);
            text.setText(ResourceUtils.getString(context, 138));
            text.setMaxWidth(spacing);
            panel.setTitle(text.getText());
            panel.addRow(0, text);
            panel.addRow(1, slider);

            slider = new LabeledSlider(context);
            slider.setRange(0, 360);
            slider.setProgress(shape.getSecondEffectAngle());
            slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                    shape.setSecondEffectAngle(progress);
                    try {
                        listener.onValueChanged(shape, which);
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                }

                @Override
                public void onStartTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public void onStopTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public String formatProgress(int progress) {
                    return progress + "°";
                }
            });
            text = new IncDecView(slider, context);
            text.setSingleLine(true);
            text.setText(ResourceUtils.getString(context, 135));
            text.setMaxWidth(spacing);
            panel.setTitle(text.getText());
            panel.addRow(0, text);
            panel.addRow(1, slider);

            slider = new LabeledSlider(context);
            slider.setRange(0, 100);
            slider.setProgress(shape.getSecondEffectOpacity());
            slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(LabeledSlider sb, int progress, boolean b) {
                    shape.setSecondEffectOpacity(progress);
                    try {
                        listener.onValueChanged(shape, which);
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                }

                @Override
                public void onStartTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public void onStopTrackingTouch(LabeledSlider sb) {
                }

                @Override
                public String formatProgress(int progress) {
                    return Formats.formatPercentHundredthsLong(progress);
                }
            });
            text = new IncDecView(slider, context);
            text.setSingleLine(true);
            text.setText(ResourceUtils.getString(context, 635));
            text.setMaxWidth(spacing);
            panel.setTitle(text.getText());
            panel.addRow(0, text);
            panel.addRow(1, slider);

            final Button button = ViewUtils.createAppCompatWidget(context);
            button.setSingleLine(true);
            button.setText(ResourceUtils.getString(context, 141));
            button.setMaxWidth(spacing);

            final ColorLabelView lv = new ColorLabelView(context);
            lv.setColor(shape.getSecondEffectColor());
            panel.setTitle(ResourceUtils.getString(context, 141));
            panel.addRow(0, button);
            panel.addRow(1, lv);

            // Same arguments as the first effect panel's colour listener, but for the second
            // effect colour.
            final AltColorPickerClickListener listener2 = new AltColorPickerClickListener(
                    shape, listener, which, lv, pd, context, addEffectGrid);
            lv.setOnClickListener(listener2);
            button.setOnClickListener(listener2);
            if (titleBar)
                panel.addDivider(context);
        }

        // Any which code not handled above still reaches this point and installs an empty panel.
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        // The panel width is fixed by the width argument, and the weight lets it take any extra
        // space in the wrapper.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // titleBar goes to the builder here, after every row has been added.
        ll.addView(panel.build(context, titleBar), params);
        // The view is handed over only once the panel is complete.
        pd.setView(ll);
    }

    /**
     * Apply a color filter state in the background, then notify the listener.
     * 
     * @param context       Android context
     * @param go            target bitmap object
     * @param cfp           ColorFilterParams state
     * @param listener      Dialog listener
     * @param which         property panel
     */
    static void showLayerDialog(Context context, final GraphicBitmapObject go,
            final ColorFilterParams cfp, PanelListener listener, int which) {
        // The listener is told only from the dismiss callback, so it fires after the busy dialog
        // closes and not during the work.
        BusyDialogController busyDialog = new BusyDialogController(context);
        // go and which are captured here, so the notification reports the bitmap object, not the
        // controller's current item.
        busyDialog.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismiss(BusyDialogController d) {
                try {
                    listener.onValueChanged(go, which);
                } catch (Throwable ex) {
                    Log2.error(ex);
                }
            }
        });
        // setColorFilterState is passed as the work to run, while the caller returns at once.
        busyDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A failure is shown to the user rather than thrown. The object keeps whatever
                // state setColorFilterState left behind.
                try {
                    // Apply filter state to object
                    go.setColorFilterState(cfp);
                } catch (RuntimeException ex) {
                    // Only RuntimeException is caught. The error is wrapped and reported through
                    // ErrorReporter with the context.
                    ErrorReporter.showErrorWithException(
                            context, 44, LException.wrap(ex), true);
                }
            }
        });
    }

    /**
     * Prepare panel with shape positioning controls.
     * 
     * @param context  Android context
     * @param shape    source shape
     * @param listener dialog handler
     * @param which    property panel id
     */
    private static void showPositionDialog(Context context, SelectableItem shape,
            final PanelListener listener, final int which) {
        // Position dialog: shows the item's current top-left corner in two signed integer fields,
        // and on confirm moves the item so that corner lands on the entered values.
        OptionDialogBuilder dab = new OptionDialogBuilder(context);
        // Bounds are read once when the dialog opens; later changes to the item are not shown in
        // the fields.
        RectF bounds = new RectF();
        shape.getBounds(bounds);

        // x1 and y1 keep their fractional part, while the fields show them rounded.
        final float x1 = bounds.left;
        final float y1 = bounds.top;
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ResourceUtils.dpToPx(context, 100), ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        TextInputLayout xLayout = ViewUtils.createTextInputLayout(context);
        xLayout.setHint("X");
        ll.addView(xLayout, params);

        final EditText xEditText = Objects.requireNonNull(xLayout.getEditText());
        // Signed input lets the corner be placed left of or above the origin.
        xEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ViewUtils.setImeAction(xEditText, EditorInfo.IME_ACTION_NEXT);
        // Math.round is applied before display, so 10.6 shows as 11.
        xEditText.setText("" + java.lang.Math.round(x1));
        ViewUtils.moveCursorToEndDeferred(xEditText);

        TextView tv = ViewUtils.createStartAlignedTextView(context);
        tv.setText(" \u00D7 ");
        ll.addView(tv);

        TextInputLayout yLayout = ViewUtils.createTextInputLayout(context);
        yLayout.setHint("Y");
        ll.addView(yLayout, params);

        final EditText yEditText = Objects.requireNonNull(yLayout.getEditText());
        yEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ViewUtils.setImeAction(yEditText, EditorInfo.IME_ACTION_DONE);
        yEditText.setText("" + java.lang.Math.round(y1));
        ViewUtils.moveCursorToEndDeferred(yEditText);

        // Dialog buttons
        dab.setButtonText(1, ResourceUtils.getString(context, 51));
        // Button 0 confirms and button 1 cancels; only button 0 applies a change.
        dab.setButtonText(0, ResourceUtils.getString(context, 53));
        dab.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onButtonClick(OptionDialogBuilder d, int which2) {
                // Any other button just closes the dialog.
                if (which2 == 0) {

                    // Get user data
                    int x = ViewUtils.getIntOrDefault(xEditText, 0);
                    // An empty or unreadable field counts as 0 through getIntOrDefault.
                    int y = ViewUtils.getIntOrDefault(yEditText, 0);
                    // Integers are compared with the float origin, so a fractional origin always
                    // counts as changed. For example, left 10.4 shows as 10, and confirming 10
                    // still moves the item by -0.4 onto a whole coordinate.
                    if (x != x1 || y != y1) {

                        // Moving by the difference places the bounds' top-left exactly at the
                        // entered x and y.
                        shape.moveBy(x - x1, y - y1);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex2) {
                            Log2.error(ex2);
                        }
                        try {
                            listener.onUpdated(shape);
                        } catch (Throwable ex2) {
                            Log2.error(ex2);
                        }
                    }
                }
                // The dialog closes for both buttons, after any change has been applied.
                d.dismissDialog();
            }
        });

        dab.setCustomView(ll);
        dab.show();
    }

    /**
     * Show a dialog with four checkboxes editing a bitmask.
     * 
     * @param context Android context
     * @param dayMask bitmask of the checked options
     * @param r       run when the dialog is confirmed
     */
    private static void showRepeatDaysDialog(Context context,
            final int[] dayMask, final Runnable r) {
        // A four-checkbox dialog in a 2x2 grid. Each box toggles one bit of dayMask[0], and r runs
        // only when the user confirms.
        final OptionDialogBuilder dab = new OptionDialogBuilder(context);

        // Option labels
        String[] dayNames = new String[]{
                ResourceUtils.getString(context, 112) + " - " +
                        ResourceUtils.getString(context, 109),
                ResourceUtils.getString(context, 112) + " - " +
                        ResourceUtils.getString(context, 111),
                ResourceUtils.getString(context, 114) + " - " +
                        ResourceUtils.getString(context, 109),
                ResourceUtils.getString(context, 114) + " - " +
                        ResourceUtils.getString(context, 111)
        };
        // One bit per checkbox: 1, 2, 4 and 8, in the same order as the labels above.
        final int[] masks = new int[]{1, 2, 4, 8};
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                // The tag is the box's bit. A view without one is ignored.
                Integer state = (Integer) view.getTag();
                if (state == null)
                    return;
                // Ticking sets the bit and unticking clears it. For example, a mask of 5 with the
                // box for 4 unticked gives 5 & ~4 = 1.
                int selected = dayMask[0];
                boolean b = ((CheckBox) view).isChecked();
                if (b)
                    selected = selected | state;
                else
                    selected = selected & ~(state);
                // The holder is written as each box is clicked, before the dialog is confirmed, so
                // callers must reload it if they want a cancel to be undone.
                dayMask[0] = selected;
            }
        };
        // Only the checkboxes follow the locale's direction. The grid itself stays left to right.
        boolean isRTL = ResourceUtils.isRtl(context);
        LinearLayout ll = new LinearLayout(context); // outer
        // Forced left to right so the 2x2 grid keeps the same box positions in every locale.
        ll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout llh = null;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // A new horizontal row starts whenever llh is null: at the first box and after every
        // second box, which gives two rows of two.
        for (int i = 0; i < 4; i++) {
            if (llh == null) {
                llh = new LinearLayout(context);
                llh.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(llh);
            }
            final CheckBox cb = ViewUtils.createCenteredWidget(context);
            // In right-to-left locales each box and its label are laid out right to left, while
            // the boxes keep their grid positions.
            if (isRTL)
                cb.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            cb.setSingleLine(true);
            cb.setText(dayNames[i]);
            int mask = masks[i];
            cb.setTag(mask);
            // Each box starts checked if its bit is set in the incoming mask.
            cb.setChecked((dayMask[0] & mask) != 0);
            cb.setOnClickListener(listener);
            llh.addView(cb, lp);
            // Clearing llh after boxes 1 and 3 makes the next pass start a new row.
            if (i % 2 == 1)
                llh = null; // Form 2x2 rows
        }

        // Dialog buttons
        dab.setButtonText(1, ResourceUtils.getString(context, 51));
        // As in the other dialogs, button 0 confirms and button 1 cancels.
        dab.setButtonText(0, ResourceUtils.getString(context, 53));
        dab.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onButtonClick(OptionDialogBuilder d, int which) {
                // The dialog closes first, so r runs after it is dismissed.
                d.dismissDialog();
                // Only the confirm button runs r; any exception it throws is logged.
                if (which == 0) {
                    try {
                        r.run();
                    } catch (Exception ex) {
                        Log2.error(ex);
                    }
                }
            }
        });

        dab.setCustomView(ll);
        dab.setSizePercent(420, 0);
        dab.show();
    }

    /**
     * Prepare panel with shape resizing controls.
     * Dispatch changes via the panel listener.
     * 
     * @param context  Android context
     * @param shape    source shape
     * @param listener dialog handler
     * @param which    property panel id
     */
    private static void showSizeDialog(final Context context, final SelectableItem shape,
            final PanelListener listener, final int which) {
        // Size dialog: width and height fields that keep the item's aspect ratio when locked,
        // preset and custom size buttons, and, for triangles, a button that fills in the
        // default-ratio height.
        OptionDialogBuilder dab = new OptionDialogBuilder(context);
        // 0) width 1) height 2) lock aspect
        final int[] st = new int[3];
        // st[0] and st[1] are rounded at open time and then track the fields through the text
        // watchers. The confirm handler reads st, not the fields.
        st[0] = java.lang.Math.round(shape.getWidth());
        st[1] = java.lang.Math.round(shape.getHeight());
        // The lock is read but never changed in this dialog; no control toggles it.
        st[2] = shape.isAspectLocked() ? 1 : 0; // Lock aspect ratio

        // An 8dp bottom padding separates the field row from anything added below it.
        int spacing = ResourceUtils.dpToPx(context, 8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ResourceUtils.dpToPx(context, 90), ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout ll2 = new LinearLayout(context); // Row
        ll2.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(ll2);
        ll2.setPadding(0, 0, 0, spacing);

        // Width, height
        TextInputLayout wLayout = ViewUtils.createTextInputLayout(context);
        wLayout.setHint(ResourceUtils.getString(context, 104));
        ll2.addView(wLayout, params);

        final EditText wEditText = Objects.requireNonNull(wLayout.getEditText());
        // Unsigned input, unlike the position fields: a size cannot be typed as negative.
        wEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(wEditText, EditorInfo.IME_ACTION_NEXT);
        wEditText.setText("" + st[0]);
        ViewUtils.moveCursorToEndDeferred(wEditText);

        TextView tv = ViewUtils.createStartAlignedTextView(context);
        tv.setText(" \u00D7 ");
        ll2.addView(tv);

        TextInputLayout hLayout = ViewUtils.createTextInputLayout(context);
        hLayout.setHint(ResourceUtils.getString(context, 105));
        ll2.addView(hLayout, params);

        final EditText hEditText = Objects.requireNonNull(hLayout.getEditText());
        hEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(hEditText, EditorInfo.IME_ACTION_DONE);
        hEditText.setText("" + st[1]);
        ViewUtils.moveCursorToEndDeferred(hEditText);

        ImageButton ib1 = ViewUtils.createSpinner(context);
        ib1.setImageDrawable(ResourceUtils.getDrawable(
                context, DrawableIds.ICON_PRESET));
        ll2.addView(ib1, params2);

        ImageButton ib2 = ViewUtils.createSpinner(context);
        ib2.setImageDrawable(ResourceUtils.getDrawable(
                context, DrawableIds.ICON_PLUS));
        ll2.addView(ib2, params2);

        // Keep the aspect ratio when locked
        wEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // st[0] is updated before the height field is rewritten. When that rewrite
                // triggers the height watcher, the height it reads already equals st[1], so it
                // does not recompute the width, and the two watchers do not loop.
                int width2 = ViewUtils.getIntOrDefault(wEditText, 0);
                if (width2 != st[0]) {
                    st[0] = width2;
                    if (st[2] != 0) {
                        // scaleWithAspect gets the old height, the new width and true. Its rounded
                        // result becomes the new height.
                        st[1] = java.lang.Math.round(
                                shape.scaleWithAspect(st[1], width2, true));
                        hEditText.setText("" + st[1]);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        hEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror of the width watcher. The equality check against st[1] stops the echo
                // from the width watcher's setText.
                int height = ViewUtils.getIntOrDefault(hEditText, 0);
                if (height != st[1]) {
                    st[1] = height;
                    if (st[2] != 0) {
                        st[0] = java.lang.Math.round(
                                shape.scaleWithAspect(st[0], height, false));
                        // st[0] has already been set, so the width watcher ignores this echo.
                        wEditText.setText("" + st[0]);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Size presets
        ib1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the preset picker with the current field values. The choice comes back as
                // text, which sets off the watchers and keeps st in sync.
                final int width = ViewUtils.getIntOrDefault(wEditText, 0);
                final int height = ViewUtils.getIntOrDefault(hEditText, 0);
                SizeDialogs.showSizePicker(context, width, height, 0,
                        new SizeDialogs.OnSizeSelectedListener() {
                            @Override
                            public void onSizeSelected(float width, float height, int unit) {
                                // SizeFormat builds each value's text in the chosen unit. The
                                // watchers then parse it as an integer, with 0 if it cannot be
                                // read.
                                wEditText.setText(SizeFormat.formatSize(width, unit));
                                hEditText.setText(SizeFormat.formatSize(height, unit));
                                ViewUtils.moveCursorToEnd(wEditText);
                                ViewUtils.moveCursorToEnd(hEditText);
                            }
                        });
            }
        });

        ib2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same round trip as the presets, but whole numbers come back and are written to
                // the fields.
                final int width = ViewUtils.getIntOrDefault(wEditText, 0);
                final int height = ViewUtils.getIntOrDefault(hEditText, 0);
                SizeDialogs.showCustomSizeDialog(context, width, height, new SizeDialogs.OnCustomSizeListener() {
                    @Override
                    public void onCustomSizeSelected(int width2, int height2) {
                        wEditText.setText("" + width2);
                        hEditText.setText("" + height2);
                        ViewUtils.moveCursorToEnd(wEditText);
                        ViewUtils.moveCursorToEnd(hEditText);
                    }
                });
            }
        });

        // The triangle button only fills in the height field. It changes nothing until the dialog
        // is confirmed.
        if (shape instanceof TriangleShape) {
            // Aspect ratio button
            Button button = ViewUtils.createAppCompatWidget(context);
            button.setText(ResourceUtils.getString(context, 661));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Height is width divided by the default ratio, rounded. For example, with a
                    // width of 100 and a ratio of 2 it would be 50.
                    st[1] = java.lang.Math.round(st[0] / TriangleShape.defaultAspectRatio());
                    hEditText.setText("" + st[1]);
                    ViewUtils.moveCursorToEnd(hEditText);
                }
            });
            ll.addView(button);
            // Enabled only when the aspect is not locked. The lock state is fixed while the dialog
            // is open.
            button.setEnabled(st[2] == 0);
        }

        // Dialog buttons
        dab.setButtonText(1, ResourceUtils.getString(context, 51));
        dab.setButtonText(0, ResourceUtils.getString(context, 53));
        dab.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onButtonClick(OptionDialogBuilder d, int which2) {
                if (which2 == 0) {

                    // Taken from st, which the watchers keep equal to the parsed field values.
                    int width = st[0];
                    int height = st[1];
                    // Invalid size keeps the dialog open
                    if (width <= 0 || height <= 0)
                        return;
                    // Integer values are compared with the float size, so a fractional width such
                    // as 100.4 counts as changed even when 100 is confirmed.
                    if (width != shape.getWidth() || height != shape.getHeight()) {

                        // The new size is applied first; then onValueChanged and onUpdated run in
                        // that order, each with its own try/catch.
                        shape.setSize(width, height);
                        try {
                            listener.onValueChanged(shape, which);
                        } catch (Throwable ex2) {
                            Log2.error(ex2);
                        }
                        try {
                            listener.onUpdated(shape);
                        } catch (Throwable ex2) {
                            Log2.error(ex2);
                        }
                    }
                }
                // Reached for the cancel button and for any valid confirm, but not for an invalid
                // size, which returns early and leaves the dialog open.
                d.dismissDialog();
            }
        });

        dab.setCustomView(ll);
        dab.show();
    }
}
