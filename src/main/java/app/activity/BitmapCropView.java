package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import app.database.AppDatabase;
import filter.BaseFilter;
import lib.widget.BusyDialogController;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import shape.BitmapFilterData;
import shape.BrushStroke;
import shape.ColorFilterParams;
import shape.GraphicBitmapObject;
import shape.GraphicShapeFactory;
import shape.ImageFilter;
import shape.ShapeObject;
import util.ResourceUtils;

/**
 * The picture editor of the image object dialog: shows the picture and the part of it the object
 * keeps. Mode 1 keeps a rectangle, mode 2 the inside of a shape, mode 3 what is painted with the
 * brush. All coordinates handed in and out are picture pixels. The picture's alpha, flips and the
 * inversion of the kept part are set here too, as are the picture's effect and colours (through
 * the image object given by setFilterObject).
 */
public class BitmapCropView extends LinearLayout {
    private final String prefix;
    private final LinearLayout modeRow;
    private final LinearLayout brushRow;
    private final LinearLayout toolbar;
    private final CropArea area;
    private final ImageButton[] modeButtons = new ImageButton[3];
    private final ImageButton shapeButton;
    private final ImageButton eraserButton;
    private final ImageButton undoButton;
    private final ImageButton flipXButton;
    private final ImageButton flipYButton;
    private final ImageButton invertButton;
    private final ImageButton filterButton;
    private final ImageButton colorButton;
    private final ImageButton optionButton;
    private final SeekBar alphaBar;
    private final SeekBar brushBar;

    private Object drawingLock = this;
    private ImageFilter graphicBitmapFilter;
    private GraphicBitmapObject filterObject;

    private Bitmap bitmap;
    private int mode = 1;
    private final Rect cropRect = new Rect();
    private ShapeObject shapeObject;
    private final ArrayList<BrushStroke> strokes = new ArrayList<>();
    private int bitmapAlpha = 255;
    private boolean flipX;
    private boolean flipY;
    private boolean inverted;
    private boolean eraser;

    public BitmapCropView(Context context, String name, String prefix) {
        super(context);
        this.prefix = prefix;
        setOrientation(VERTICAL);
        ColorStateList tint = ResourceUtils.getIconTint(context);

        modeRow = new LinearLayout(context);
        modeRow.setOrientation(HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        int[] modeIcons = {DrawableIds.ic_resize, DrawableIds.ic_add_shape, DrawableIds.ic_draw};
        int[] modeTexts = {697, 619, 147};
        for (int i = 0; i < 3; i++) {
            final int newMode = i + 1;
            ImageButton b = ViewUtils.createSpinner(context);
            b.setImageDrawable(ResourceUtils.getTintedDrawable(context, modeIcons[i], tint));
            ViewUtils.setTooltipText(b, ResourceUtils.getString(context, modeTexts[i]));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMode(newMode);
                }
            });
            modeButtons[i] = b;
            modeRow.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        shapeButton = ViewUtils.createSpinner(context);
        shapeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_dropdown, tint));
        ViewUtils.setTooltipText(shapeButton, ResourceUtils.getString(context, 619));
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShapeMenu(v);
            }
        });
        modeRow.addView(shapeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        optionButton = ViewUtils.createSpinner(context);
        optionButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_options, tint));
        ViewUtils.setTooltipText(optionButton, ResourceUtils.getString(context, 70));
        modeRow.addView(optionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(modeRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        area = new CropArea(context);
        area.setMinimumHeight(ResourceUtils.dpToPx(context, 160));
        addView(area, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        brushRow = new LinearLayout(context);
        brushRow.setOrientation(HORIZONTAL);
        brushRow.setGravity(Gravity.CENTER_VERTICAL);
        eraserButton = ViewUtils.createSpinner(context);
        eraserButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_eraser, tint));
        ViewUtils.setTooltipText(eraserButton, ResourceUtils.getString(context, 149));
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eraser = !eraser;
                eraserButton.setSelected(eraser);
            }
        });
        brushRow.addView(eraserButton);
        brushBar = new SeekBar(context);
        brushBar.setMax(200);
        brushBar.setProgress(AppDatabase.getInstance().getInt(prefix + ".BrushSize", 40));
        brushBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    AppDatabase.getInstance().putInt(BitmapCropView.this.prefix + ".BrushSize", Math.max(1, progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        brushRow.addView(brushBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        undoButton = ViewUtils.createSpinner(context);
        undoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_undo, tint));
        ViewUtils.setTooltipText(undoButton, ResourceUtils.getString(context, 85));
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!strokes.isEmpty()) {
                    strokes.remove(strokes.size() - 1);
                    area.invalidate();
                }
            }
        });
        brushRow.addView(undoButton);
        addView(brushRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout alphaRow = new LinearLayout(context);
        alphaRow.setOrientation(HORIZONTAL);
        alphaRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView alphaLabel = new TextView(context);
        alphaLabel.setText(ResourceUtils.getString(context, 102));
        alphaRow.addView(alphaLabel);
        alphaBar = new SeekBar(context);
        alphaBar.setMax(255);
        alphaBar.setProgress(bitmapAlpha);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                bitmapAlpha = progress;
                area.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        alphaRow.addView(alphaBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        flipXButton = createToggle(context, DrawableIds.ic_flip_horizontal, 127, tint);
        alphaRow.addView(flipXButton);
        flipYButton = createToggle(context, DrawableIds.ic_flip_vertical, 128, tint);
        alphaRow.addView(flipYButton);
        invertButton = createToggle(context, DrawableIds.ic_invert, 562, tint);
        alphaRow.addView(invertButton);
        filterButton = ViewUtils.createSpinner(context);
        filterButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_overlay, tint));
        ViewUtils.setTooltipText(filterButton, ResourceUtils.getString(context, 644));
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu(v);
            }
        });
        filterButton.setVisibility(GONE);
        alphaRow.addView(filterButton);
        colorButton = ViewUtils.createSpinner(context);
        colorButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_fill, tint));
        ViewUtils.setTooltipText(colorButton, ResourceUtils.getString(context, 477));
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog();
            }
        });
        colorButton.setVisibility(GONE);
        alphaRow.addView(colorButton);
        addView(alphaRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        toolbar = new LinearLayout(context);
        toolbar.setOrientation(VERTICAL);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateControls();
    }

    private ImageButton createToggle(Context context, int icon, int text, ColorStateList tint) {
        final ImageButton b = ViewUtils.createSpinner(context);
        b.setImageDrawable(ResourceUtils.getTintedDrawable(context, icon, tint));
        ViewUtils.setTooltipText(b, ResourceUtils.getString(context, text));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean on = !b.isSelected();
                if (b == flipXButton) {
                    setFlipX(on);
                } else if (b == flipYButton) {
                    setFlipY(on);
                } else {
                    setInverted(on);
                }
            }
        });
        return b;
    }

    private void updateControls() {
        for (int i = 0; i < 3; i++) {
            modeButtons[i].setSelected(mode == i + 1);
        }
        shapeButton.setVisibility(mode == 2 ? VISIBLE : GONE);
        brushRow.setVisibility(mode == 3 ? VISIBLE : GONE);
        invertButton.setEnabled(mode != 1);
        flipXButton.setSelected(flipX);
        flipYButton.setSelected(flipY);
        invertButton.setSelected(inverted);
        eraserButton.setSelected(eraser);
        boolean filters = filterObject != null && graphicBitmapFilter != null;
        filterButton.setVisibility(filters ? VISIBLE : GONE);
        colorButton.setVisibility(filterObject != null ? VISIBLE : GONE);
        area.invalidate();
    }

    public void setDrawingLockObject(Object lock) {
        drawingLock = lock != null ? lock : this;
    }

    public void setGraphicBitmapFilter(ImageFilter filter) {
        graphicBitmapFilter = filter;
        updateControls();
    }

    public void setFilterObject(GraphicBitmapObject object) {
        filterObject = object;
        updateControls();
    }

    /** A picture of another size resets the rectangle, the shape place and the strokes. */
    public void setBitmap(Bitmap bitmap) {
        Bitmap old = this.bitmap;
        this.bitmap = bitmap;
        int w = bitmap != null ? bitmap.getWidth() : 0;
        int h = bitmap != null ? bitmap.getHeight() : 0;
        if (old == null || old.getWidth() != w || old.getHeight() != h) {
            cropRect.set(0, 0, w, h);
            strokes.clear();
            if (shapeObject != null) {
                placeShape(shapeObject);
            }
        }
        area.invalidate();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = (mode >= 1 && mode <= 3) ? mode : 1;
        if (this.mode == 2 && shapeObject == null) {
            String name = AppDatabase.getInstance().getString(prefix + ".Shape", null);
            setShapeObject(GraphicShapeFactory.getInstance(getContext()).createShape(getContext(), name, null, false));
        }
        area.cancel();
        updateControls();
    }

    public void setShapeObject(ShapeObject shape) {
        if (shape == null) {
            shapeObject = null;
        } else {
            shapeObject = (ShapeObject) shape.createCopy(getContext());
            shapeObject.copyFrom(shape);
            RectF r = new RectF();
            shapeObject.getBoundsCopy(r);
            if (r.width() == 0.0f || r.height() == 0.0f) {
                placeShape(shapeObject);
            }
            shapeObject.setSelected(true);
        }
        area.invalidate();
    }

    /** The shape in picture pixels; with copy, a new object the caller may keep. */
    public ShapeObject getShapeObject(boolean copy) {
        if (shapeObject == null) {
            return null;
        }
        if (!copy) {
            return shapeObject;
        }
        ShapeObject s = (ShapeObject) shapeObject.createCopy(getContext());
        s.copyFrom(shapeObject);
        s.setSelected(false);
        return s;
    }

    private void placeShape(ShapeObject shape) {
        int w = bitmap != null ? bitmap.getWidth() : 100;
        int h = bitmap != null ? bitmap.getHeight() : 100;
        float size = Math.min(w, h) * 0.8f;
        shape.setBounds((w - size) / 2.0f, (h - size) / 2.0f, (w + size) / 2.0f, (h + size) / 2.0f);
    }

    public void setPathItemList(ArrayList list) {
        strokes.clear();
        if (list != null) {
            for (Object o : list) {
                strokes.add(new BrushStroke((BrushStroke) o));
            }
        }
        area.invalidate();
    }

    public ArrayList getPathItemList() {
        return new ArrayList<>(strokes);
    }

    public void setRect(Rect rect) {
        if (rect != null && !rect.isEmpty()) {
            cropRect.set(rect);
        } else if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        area.invalidate();
    }

    public Rect getRect() {
        Rect r = new Rect(cropRect);
        r.sort();
        return r;
    }

    public void setBitmapAlpha(int alpha) {
        bitmapAlpha = Math.max(0, Math.min(255, alpha));
        alphaBar.setProgress(bitmapAlpha);
        area.invalidate();
    }

    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    public void setFlipX(boolean flip) {
        flipX = flip;
        updateControls();
    }

    public boolean getFlipX() {
        return flipX;
    }

    public void setFlipY(boolean flip) {
        flipY = flip;
        updateControls();
    }

    public boolean getFlipY() {
        return flipY;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        updateControls();
    }

    public boolean getInverted() {
        return inverted;
    }

    public void setOptionButtonClickListener(View.OnClickListener listener) {
        optionButton.setOnClickListener(listener);
    }

    public void addToolbar(View view) {
        toolbar.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Drops a stroke or drag in progress. */
    public void cancelEditing() {
        area.cancel();
    }

    public void release() {
        area.cancel();
        bitmap = null;
        strokes.clear();
        shapeObject = null;
        filterObject = null;
    }

    private void showShapeMenu(View anchor) {
        final Context context = getContext();
        final ArrayList entries = GraphicShapeFactory.getInstance(context).getBuiltinShapes(context);
        PopupMenu menu = new PopupMenu(context, anchor);
        for (int i = 0; i < entries.size(); i++) {
            GraphicShapeFactory.ShapeEntry entry = (GraphicShapeFactory.ShapeEntry) entries.get(i);
            menu.getMenu().add(Menu.NONE, i, i, entry.getName());
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                GraphicShapeFactory.ShapeEntry entry = (GraphicShapeFactory.ShapeEntry) entries.get(item.getItemId());
                ShapeObject shape = entry.create(context, null, true);
                if (shapeObject != null) {
                    RectF r = new RectF();
                    shapeObject.getBoundsCopy(r);
                    shape.setBounds(r.left, r.top, r.right, r.bottom);
                } else {
                    placeShape(shape);
                }
                AppDatabase.getInstance().putString(prefix + ".Shape", entry.getName());
                shapeObject = shape;
                shapeObject.setSelected(true);
                area.invalidate();
                return true;
            }
        });
        menu.show();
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
                    bitmap = object.getBitmap();
                    area.invalidate();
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

    /** The picture and the kept part, fitted into the view; touches edit the kept part. */
    private final class CropArea extends View {
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint dimPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF imageRect = new RectF();
        private final float handleSize;
        private float scale = 1.0f;
        private int dragHandle;
        private float lastX;
        private float lastY;
        private boolean shapeDrag;
        private BrushStroke current;

        CropArea(Context context) {
            super(context);
            dimPaint.setAlpha(80);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.WHITE);
            linePaint.setStrokeWidth(ResourceUtils.dpToPx(context, 2));
            maskPaint.setColor(Color.WHITE);
            for (Paint p : new Paint[]{penPaint, eraserPaint}) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
            }
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            handleSize = ResourceUtils.dpToPx(context, 24);
        }

        void cancel() {
            current = null;
            dragHandle = 0;
            if (shapeDrag && shapeObject != null) {
                shapeObject.onTouchUp(scale, 0, 0);
            }
            shapeDrag = false;
            invalidate();
        }

        private boolean layoutImage() {
            Bitmap b = bitmap;
            if (b == null || b.isRecycled() || getWidth() <= 0 || getHeight() <= 0) {
                return false;
            }
            float pad = handleSize / 2.0f;
            float vw = getWidth() - 2 * pad;
            float vh = getHeight() - 2 * pad;
            scale = Math.min(vw / b.getWidth(), vh / b.getHeight());
            float w = b.getWidth() * scale;
            float h = b.getHeight() * scale;
            imageRect.set((getWidth() - w) / 2.0f, (getHeight() - h) / 2.0f, (getWidth() + w) / 2.0f, (getHeight() + h) / 2.0f);
            return true;
        }

        private void drawPicture(Canvas canvas, Bitmap b, Paint paint) {
            canvas.save();
            canvas.scale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f, imageRect.centerX(), imageRect.centerY());
            canvas.drawBitmap(b, null, imageRect, paint);
            canvas.restore();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            synchronized (drawingLock) {
                if (!layoutImage()) {
                    return;
                }
                Bitmap b = bitmap;
                drawPicture(canvas, b, dimPaint);
                bitmapPaint.setAlpha(bitmapAlpha);
                if (mode == 1) {
                    RectF r = viewRect();
                    canvas.save();
                    canvas.clipRect(r);
                    drawPicture(canvas, b, bitmapPaint);
                    canvas.restore();
                    canvas.drawRect(r, linePaint);
                    float hs = handleSize / 4.0f;
                    for (float x : new float[]{r.left, r.right}) {
                        for (float y : new float[]{r.top, r.bottom}) {
                            canvas.drawCircle(x, y, hs, maskPaint);
                        }
                    }
                    return;
                }
                int layer = canvas.saveLayer(imageRect, null);
                canvas.save();
                canvas.translate(imageRect.left, imageRect.top);
                canvas.scale(scale, scale);
                if (mode == 2) {
                    if (shapeObject != null) {
                        Path path = shapeObject.buildTransformedPath(true);
                        canvas.drawPath(path, maskPaint);
                    }
                } else {
                    for (BrushStroke s : strokes) {
                        s.draw(canvas, penPaint, eraserPaint, true);
                    }
                    if (current != null) {
                        current.draw(canvas, penPaint, eraserPaint, true);
                    }
                }
                canvas.restore();
                bitmapPaint.setXfermode(new PorterDuffXfermode(inverted ? PorterDuff.Mode.SRC_OUT : PorterDuff.Mode.SRC_IN));
                drawPicture(canvas, b, bitmapPaint);
                bitmapPaint.setXfermode(null);
                canvas.restoreToCount(layer);
                if (mode == 2 && shapeObject != null) {
                    canvas.save();
                    shapeObject.drawItem(canvas, scale, imageRect.left, imageRect.top, false);
                    canvas.restore();
                }
            }
        }

        private RectF viewRect() {
            Rect c = getRect();
            return new RectF(imageRect.left + c.left * scale, imageRect.top + c.top * scale,
                    imageRect.left + c.right * scale, imageRect.top + c.bottom * scale);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!layoutImage()) {
                return true;
            }
            float vx = event.getX();
            float vy = event.getY();
            float x = (vx - imageRect.left) / scale;
            float y = (vy - imageRect.top) / scale;
            int action = event.getActionMasked();
            getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
            if (action == MotionEvent.ACTION_CANCEL) {
                cancel();
                return true;
            }
            if (mode == 1) {
                touchRect(action, vx, vy);
            } else if (mode == 2) {
                touchShape(action, x, y, vx, vy);
            } else {
                touchBrush(action, x, y);
            }
            invalidate();
            return true;
        }

        /** Corners resize, edges move one side, the inside moves the rectangle. */
        private void touchRect(int action, float vx, float vy) {
            if (action == MotionEvent.ACTION_DOWN) {
                RectF r = viewRect();
                float t = handleSize;
                dragHandle = 0;
                if (Math.abs(vx - r.left) < t) dragHandle |= 1;
                if (Math.abs(vx - r.right) < t && (dragHandle & 1) == 0) dragHandle |= 4;
                if (Math.abs(vy - r.top) < t) dragHandle |= 2;
                if (Math.abs(vy - r.bottom) < t && (dragHandle & 2) == 0) dragHandle |= 8;
                if (dragHandle == 0 && r.contains(vx, vy)) {
                    dragHandle = 16;
                }
                lastX = vx;
                lastY = vy;
                return;
            }
            if (action != MotionEvent.ACTION_MOVE || dragHandle == 0 || bitmap == null) {
                if (action == MotionEvent.ACTION_UP) {
                    cropRect.sort();
                    dragHandle = 0;
                }
                return;
            }
            int dx = Math.round((vx - lastX) / scale);
            int dy = Math.round((vy - lastY) / scale);
            if (dx == 0 && dy == 0) {
                return;
            }
            lastX += dx * scale;
            lastY += dy * scale;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (dragHandle == 16) {
                dx = Math.max(-cropRect.left, Math.min(w - cropRect.right, dx));
                dy = Math.max(-cropRect.top, Math.min(h - cropRect.bottom, dy));
                cropRect.offset(dx, dy);
                return;
            }
            if ((dragHandle & 1) != 0) cropRect.left = clamp(cropRect.left + dx, 0, cropRect.right - 1);
            if ((dragHandle & 4) != 0) cropRect.right = clamp(cropRect.right + dx, cropRect.left + 1, w);
            if ((dragHandle & 2) != 0) cropRect.top = clamp(cropRect.top + dy, 0, cropRect.bottom - 1);
            if ((dragHandle & 8) != 0) cropRect.bottom = clamp(cropRect.bottom + dy, cropRect.top + 1, h);
        }

        private int clamp(int v, int min, int max) {
            return Math.max(min, Math.min(max, v));
        }

        private void touchShape(int action, float x, float y, float vx, float vy) {
            ShapeObject shape = shapeObject;
            if (shape == null) {
                return;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                shapeDrag = shape.hitTest(scale, x, y, vx, vy);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (shapeDrag) {
                    shape.onDrag(scale, x, y);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (shapeDrag) {
                    shape.onTouchUp(scale, x, y);
                }
                shapeDrag = false;
            }
        }

        private void touchBrush(int action, float x, float y) {
            if (action == MotionEvent.ACTION_DOWN) {
                float size = Math.max(1, brushBar.getProgress()) / scale * ResourceUtils.dpToPx(getContext(), 1);
                current = new BrushStroke(getContext(), Color.WHITE, size, 100);
                current.setStyle(1);
                current.startStroke(eraser ? 1 : 0, x, y, Color.WHITE, size, 100);
            } else if (current != null) {
                current.touchMove(x, y);
                if (action == MotionEvent.ACTION_UP) {
                    strokes.add(current);
                    current = null;
                }
            }
        }
    }
}
