package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import app.curve.MaskEditView;
import app.dialog.AppSettings;
import filter.BaseFilter;
import lib.widget.BusyDialogController;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import shape.BitmapFilterData;
import shape.ColorFilterParams;
import shape.GraphicBitmapObject;
import shape.ImageFilter;
import shape.ShapeObject;
import util.ResourceUtils;

/**
 * The picture editor of the image object dialog: the picture in a MaskEditView, which keeps a
 * rectangle of it (mode 1), the inside of a shape (mode 2) or what is painted with the brush
 * (mode 3), with a ShapeEditorPanel for the modes' controls. Below them the picture's alpha, its
 * flips, its effect and colours (through the image object given by setFilterObject), the option
 * button and the caller's toolbar. All coordinates are picture pixels.
 */
public class BitmapCropView extends LinearLayout {
    private final MaskEditView editor;
    private final ShapeEditorPanel panel;
    private final LinearLayout toolbar;
    private final LinearLayout controlRow;
    private final SeekBar alphaBar;
    private final ImageButton flipXButton;
    private final ImageButton flipYButton;
    private final ImageButton filterButton;
    private final ImageButton colorButton;
    private final ImageButton optionButton;

    private ImageFilter graphicBitmapFilter;
    private GraphicBitmapObject filterObject;

    public BitmapCropView(Context context, String name, String prefix) {
        super(context);
        setOrientation(VERTICAL);
        ColorStateList tint = ResourceUtils.getIconTint(context);

        editor = new MaskEditView(context);
        // The magnifier shows at the chosen size in the tools the settings list.
        editor.getMagnifier().setSize(AppSettings.getMagnifierSize(), AppSettings.isInMagnifierList(name));
        editor.setMinimumHeight(ResourceUtils.dpToPx(context, 160));
        addView(editor, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        panel = new ShapeEditorPanel(context, editor, prefix);
        editor.setEventListener(panel);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        controlRow = row;
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView alphaLabel = new TextView(context);
        alphaLabel.setText(ResourceUtils.getString(context, 102));
        row.addView(alphaLabel);
        alphaBar = new SeekBar(context);
        alphaBar.setMax(255);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    editor.setBitmapAlpha(progress);
                    editor.postInvalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        row.addView(alphaBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        flipXButton = createButton(context, DrawableIds.ic_flip_horizontal, 127, tint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFlipX(!getFlipX());
            }
        });
        row.addView(flipXButton);
        flipYButton = createButton(context, DrawableIds.ic_flip_vertical, 128, tint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFlipY(!getFlipY());
            }
        });
        row.addView(flipYButton);
        filterButton = createButton(context, DrawableIds.ic_overlay, 644, tint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu(v);
            }
        });
        row.addView(filterButton);
        colorButton = createButton(context, DrawableIds.ic_fill, 477, tint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog();
            }
        });
        row.addView(colorButton);
        optionButton = createButton(context, DrawableIds.ic_options, 70, tint, null);
        row.addView(optionButton);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        toolbar = new LinearLayout(context);
        toolbar.setOrientation(VERTICAL);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateButtons();
    }

    private ImageButton createButton(Context context, int icon, int text, ColorStateList tint, View.OnClickListener listener) {
        ImageButton b = ViewUtils.createSpinner(context);
        b.setImageDrawable(ResourceUtils.getTintedDrawable(context, icon, tint));
        ViewUtils.setTooltipText(b, ResourceUtils.getString(context, text));
        b.setOnClickListener(listener);
        return b;
    }

    private void updateButtons() {
        flipXButton.setSelected(editor.getFlipX());
        flipYButton.setSelected(editor.getFlipY());
        alphaBar.setProgress(editor.getBitmapAlpha());
        filterButton.setVisibility(filterObject != null && graphicBitmapFilter != null ? VISIBLE : GONE);
        colorButton.setVisibility(filterObject != null ? VISIBLE : GONE);
    }

    /** Whether the mode, alpha, flip and colour controls are shown (off: a plain crop view). */
    public void setControlViewEnabled(boolean enabled) {
        panel.setVisibility(enabled ? VISIBLE : GONE);
        controlRow.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setDrawingLockObject(Object lock) {
        editor.setDrawingLockObject(lock);
    }

    public void setGraphicBitmapFilter(ImageFilter filter) {
        graphicBitmapFilter = filter;
        updateButtons();
    }

    public void setFilterObject(GraphicBitmapObject object) {
        filterObject = object;
        updateButtons();
    }

    /** A new picture: the modes start over on it. */
    public void setBitmap(Bitmap bitmap) {
        panel.setBitmap(copyOf(bitmap));
        editor.postInvalidate();
    }

    /** The editor owns (and recycles) what it shows, so it is given a copy of the picture. */
    private static Bitmap copyOf(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
        } catch (OutOfMemoryError e) {
            Log2.logException(e);
            return null;
        }
    }

    public int getMode() {
        return panel.getMode();
    }

    public void setMode(int mode) {
        panel.setMode(mode);
    }

    /** A copy of the shape is edited. */
    public void setShapeObject(ShapeObject shape) {
        ShapeObject copy = null;
        if (shape != null) {
            copy = (ShapeObject) shape.createCopy(getContext());
            copy.copyFrom(shape);
        }
        panel.setShapeObject(copy);
    }

    /** The shape in picture pixels; with detach it leaves the editor for the caller. */
    public ShapeObject getShapeObject(boolean detach) {
        return panel.getShapeObjectForEdit(detach);
    }

    public void setPathItemList(ArrayList list) {
        panel.setPathItemList(list != null ? list : new ArrayList());
    }

    public ArrayList getPathItemList() {
        return panel.getPathItemList();
    }

    public void setRect(Rect rect) {
        panel.setRect(rect);
    }

    public Rect getRect() {
        return panel.getRect();
    }

    public void setBitmapAlpha(int alpha) {
        editor.setBitmapAlpha(alpha);
        updateButtons();
        editor.postInvalidate();
    }

    public int getBitmapAlpha() {
        return editor.getBitmapAlpha();
    }

    public void setFlipX(boolean flip) {
        editor.setFlipX(flip);
        updateButtons();
        editor.postInvalidate();
    }

    public boolean getFlipX() {
        return editor.getFlipX();
    }

    public void setFlipY(boolean flip) {
        editor.setFlipY(flip);
        updateButtons();
        editor.postInvalidate();
    }

    public boolean getFlipY() {
        return editor.getFlipY();
    }

    public void setInverted(boolean inverted) {
        panel.setInverted(inverted);
    }

    public boolean getInverted() {
        return panel.getInverted();
    }

    public void setOptionButtonClickListener(View.OnClickListener listener) {
        optionButton.setOnClickListener(listener);
    }

    public void addToolbar(View view) {
        toolbar.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Ends a touch in progress. */
    public void cancelEditing() {
        editor.endTouchHold();
    }

    public void release() {
        panel.clearShapeListeners();
        editor.clear();
        filterObject = null;
    }

    private void showFilterMenu(View anchor) {
        final Context context = getContext();
        final ImageFilter provider = graphicBitmapFilter;
        if (provider == null || filterObject == null) {
            return;
        }
        final ArrayList filters = provider.getParamNames();
        PopupMenu menu = new PopupMenu(context, anchor);
        menu.getMenu().add(Menu.NONE, 0, 0, ResourceUtils.getString(context, 521));
        for (int i = 0; i < filters.size(); i++) {
            BaseFilter f = (BaseFilter) filters.get(i);
            menu.getMenu().add(Menu.NONE, i + 1, i + 1, f.getLabel());
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                int index = item.getItemId() - 1;
                BitmapFilterData data = new BitmapFilterData();
                provider.configureNative(index >= 0 ? (BaseFilter) filters.get(index) : null, data);
                final String spec = data.serialize();
                runFilterChange(new Runnable() {
                    @Override
                    public void run() {
                        filterObject.setImageFilter(spec);
                    }
                });
                return true;
            }
        });
        menu.show();
    }

    private void showColorDialog() {
        final Context context = getContext();
        if (filterObject == null) {
            return;
        }
        final ColorFilterParams params = new ColorFilterParams();
        params.copyFrom(filterObject.getColorFilterState());
        int[] labels = {481, 482, 483, 479, 480, 484, 478};
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        int pad = ResourceUtils.dpToPx(context, 8);
        panel.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < ColorFilterParams.COUNT; i++) {
            final int index = i;
            final int min = ColorFilterParams.getMinValue(i);
            final TextView label = new TextView(context);
            final String name = ResourceUtils.getString(context, labels[i]);
            label.setText(name + ": " + params.getValue(i));
            panel.addView(label);
            SeekBar bar = new SeekBar(context);
            bar.setMax(ColorFilterParams.getMaxValue(i) - min);
            bar.setProgress(params.getValue(i) - min);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    params.setValue(index, progress + min);
                    label.setText(name + ": " + params.getValue(index));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            panel.addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        dialog.setTitle(ResourceUtils.getString(context, 477));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onButtonClick(OptionDialogBuilder builder, int which) {
                builder.dismissDialog();
                if (which == 0) {
                    runFilterChange(new Runnable() {
                        @Override
                        public void run() {
                            filterObject.setColorFilterState(params);
                        }
                    });
                }
            }
        });
        dialog.setCustomView(panel);
        dialog.show();
    }

    /** Runs a change of the picture's filters in the background and shows the new picture. */
    private void runFilterChange(final Runnable change) {
        final GraphicBitmapObject object = filterObject;
        BusyDialogController busy = new BusyDialogController(getContext());
        busy.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController dialog) {
                if (object != null && object == filterObject) {
                    // the same picture with new colours: the kept part stays
                    editor.setMaskBitmap(copyOf(object.getBitmap()), false);
                    editor.postInvalidate();
                }
            }
        });
        busy.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    change.run();
                } catch (Exception e) {
                    Log2.logException(e);
                }
            }
        });
    }

}
