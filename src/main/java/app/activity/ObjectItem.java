/*
 * Adds one overlay to an image: a text block, a picked picture or a shape, drawn at a chosen
 * alignment with margins, opacity and a blend mode. The mode and settings move between a
 * PresetRecord and the fields through loadParams and saveParams, and from the panel widgets into
 * the fields through validate. The object itself is picked through dialogs that write the same
 * fields. buildView must run after loadParams, because it consumes the saved mode-specific state
 * to rebuild the picked object. onPrepare decodes the picture before processBitmap draws onto a
 * copy of each source bitmap, and release frees that decoded picture.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.textfield.TextInputLayout;
import com.iudesk.android.photo.editos.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.database.AppDatabase;
import app.database.AppDatabase.PresetRecord;
import app.storage.Formats;
import app.storage.Template;
import shape.Alignment;
import shape.BlendModes;
import shape.DatePlaceholders;
import shape.GraphicShapeFactory;
import shape.SettingsStore;
import shape.ShapeObject;
import shape.ShapeObjectModel;
import shape.TextGraphicObject;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.ErrorReporter;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.MediaStorePermissions;
import app.media.StorageUtils;
import app.pdf.PageRenderer;
import clipboard.ClipboardHelper;
import util.ResourceUtils;
import app.activity2.BaseActivity;

/**
 * The host calls loadParams, then buildView, then validate, then onPrepare and processBitmap, then
 * release. The fields are the state these calls share.
 */
public class ObjectItem extends ImageEffect
{
    /**
     * Holds "Text", "Image" or "Shape". processBitmap treats any value other than "Text" or
     * "Image" as a shape. loadParams and buildView treat any value other than "Image" or "Shape"
     * as text.
     */
    private String      mode;
    /**
     * Text size from the panel, defaulting to 32 when loaded. validate rejects zero or negative
     * values before copying it into textObject.
     */
    private int         textSize         = 0;
    /**
     * The confirmed text object. pickText swaps in a fresh copy only on confirm, so a cancelled
     * edit leaves this untouched.
     */
    private TextGraphicObject textObject = null;
    /**
     * validate copies the text from textObject into this field, and processBitmap hands it back
     * with the placeholder values on every render.
     */
    private String      textState        = "";
    /**
     * Copied in validate from textObject.getWrapLength() and passed back to setTextContent as the
     * wrap length.
     */
    private int         textX            = -1;
    /**
     * Copied in validate from textObject.isWrapBreakWord() and passed back to setTextContent.
     */
    private boolean     textY            = false;
    /**
     * Reused on every render. It is cleared and refilled with the request name and the effect's
     * placeholders before the text is laid out.
     */
    private final DatePlaceholders textStyle = new DatePlaceholders();
    /**
     * Box for the picture in Image mode, defaulting to 160 by 120. validate accepts 1 to 4096 on
     * each side. The same box also drives the decode sample size in prepare.
     */
    private int         imageWidth       = 0;
    private int         imageHeight      = 0;
    /**
     * When true, the picture is scaled to fit inside the box. When false, it is stretched to fill
     * the box exactly.
     */
    private boolean     keepImageAspectRatio = true;
    private Uri        imageUri         = null;
    /**
     * Decoded by prepare and recycled by release or by the next prepare call. Null means nothing
     * is drawn in Image mode.
     */
    private Bitmap     imageBitmap     = null;
    /**
     * Target box for the shape, defaulting to 100 by 100. validate requires both sides to be
     * positive.
     */
    private int         shapeWidth       = 0;
    private int         shapeHeight      = 0;
    private boolean     keepShapeAspectRatio = true;
    /**
     * Shape chosen through pickShape, or rebuilt in buildView from the saved state.
     */
    private ShapeObject shapeObject    = null;
    /**
     * Inset from the aligned edge, in pixels. It is ignored on an axis that is centered.
     */
    private int         marginX          = 0;
    private int         marginY          = 0;
    /**
     * Opacity from 0 to 255. The slider in buildView updates it live, and it is pushed into the
     * text or shape object before each draw.
     */
    private int         alpha            = 255;
    /**
     * Blend mode shared by all three modes. It is copied into the drawn object, or applied to the
     * paint when drawing a picture.
     */
    private final BlendModes blendState = new BlendModes();
    /**
     * Alignment whose horizontal and vertical values are read by sign: negative means the start
     * edge, positive means the end edge, and zero means centered.
     */
    private final Alignment  position   = new Alignment(false);
    /**
     * One paint reused for every render. processBitmap resets its alpha and blend mode before each
     * use, so nothing carries over from one render to the next.
     */
    private final Paint paint;

    /**
     * Mode-specific state read by loadParams and consumed once by buildView, which then sets it to
     * null. For Image mode it holds the picture's URI string. For Shape and Text modes it holds
     * snapshot text.
     */
    private String savedState;

    public ObjectItem(Context context, String id, String name)
    {
        super(context, id, name);

        // Anti-aliasing and bitmap filtering smooth the scaled picture drawn by drawBitmapRect.
        // Dithering is turned off.
        final Paint tempPaint1 = new Paint();
        tempPaint1.setAntiAlias(true);
        tempPaint1.setDither(false);
        tempPaint1.setFilterBitmap(true);
        this.paint = tempPaint1;
    }

    /**
     * Opens the shape dialog on the current shape, opacity and blend mode. Both save callbacks
     * replace shapeObject, relabel the button and copy the shape's opacity and blend mode back
     * into the controls. Cancel changes nothing.
     */
    private void pickShape(final OptionPanel panel, final Context context, final Button button)
    {
        final ShapeDialog dialog = new ShapeDialog();
        dialog.setPickerEnabled(false);
        // The picker is disabled and the scale is 1.0. The current shapeObject may be null, and
        // the dialog receives it either way.
        dialog.buildContent(context, this.getTitle(), 1.0f, this.shapeObject, this.alpha, this.blendState.getName(), null, new ShapeDialog.ResultCallback()
        {
            @Override
            public void onSaveNew(ShapeObject obj)
            {
                ObjectItem.this.shapeObject = obj;
                final Context context = panel.getContext();
                button.setText(ResourceUtils.getString(context, 73));
                ObjectItem.this.applyControls(panel, context, ObjectItem.this.shapeObject.getAlpha(), ObjectItem.this.shapeObject.getBlendMode());
            }

            @Override
            public void onUpdate(ShapeObject oldObj, ShapeObject newObj)
            {
                ObjectItem.this.shapeObject = newObj;
                final Context context = panel.getContext();
                button.setText(ResourceUtils.getString(context, 73));
                ObjectItem.this.applyControls(panel, context, ObjectItem.this.shapeObject.getAlpha(), ObjectItem.this.shapeObject.getBlendMode());
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    private void pickText(final OptionPanel panel, final Context context, final Button button)
    {
        final OptionDialogBuilder builder = new OptionDialogBuilder(context);
        final TextGraphicObject graphic = new TextGraphicObject(context);

        // The editor works on a copy, so edits that are later cancelled never touch textObject.
        if(this.textObject != null) graphic.copyFrom(this.textObject);

        // Seeds the copy with the panel's current opacity and blend mode, so the editor opens with
        // the values the controls show.
        graphic.setAlpha(this.alpha);
        graphic.getBlendMode().copyFrom(this.blendState);
        // The host gives the title as the key prefix, returns no style provider and no settings
        // map, and reports advanced mode and the picker as off.
        final TextEditPanel editor = new TextEditPanel(context, graphic, true, new TextEditPanel.TextPanelHost()
        {
            @Override
            public String getKeyPrefix()
            {
                return ObjectItem.this.getTitle();
            }

            @Override
            public PageRenderer getStyleProvider()
            {
                return null;
            }

            @Override
            public Map getSettingsMap()
            {
                return null;
            }

            @Override
            public boolean isAdvancedMode()
            {
                return false;
            }

            @Override
            public boolean isPickerEnabled()
            {
                return false;
            }

        });
        // With no text chosen yet, the editor's history is loaded with the current opacity and
        // blend mode under the keys "Alpha" and "BlendMode".
        if(this.textObject == null)
        {
            final Map<String, String> map = new HashMap<String, String>();
            map.put("Alpha", "" + this.alpha);
            map.put("BlendMode", this.blendState.toStorageString());
            editor.loadHistory(map);
        }

        builder.setButtonText(1, getString(51));
        builder.setButtonText(0, getString(53));
        // Button index 0 confirms. Any other button only dismisses the dialog. An invalid text
        // shows an info message and returns before dismissal, so the dialog stays open for
        // correction.
        builder.setItemClickListener((b, which) -> {
            if(which == 0)
            {
                if (!editor.validateText())
                {
                    ErrorReporter.showInfo(context, 653);

                    return;
                }
                textObject = graphic;
                button.setText(textObject.getText());
                // Adds the confirmed text to the history list under "Object.Text.Text", passing 50
                // as the last argument.
                final List list = AppDatabase.getInstance().getHistory("Object.Text.Text");
                AppDatabase.getInstance().addHistory("Object.Text.Text", list, graphic.getText(), 50);
                ObjectItem.this.applyControls(panel, context, textObject.getAlpha(), textObject.getBlendMode());
            }
            b.dismissDialog();
        });
        // The editor's history is saved whenever the dialog is dismissed, whether the text was
        // confirmed or not.
        builder.setDismissListener(b -> editor.saveHistory());
        builder.setCancelListener(editor);
        builder.setCustomView(editor.getPanel());
        builder.setMarginMode(0);
        builder.setMaxSize(100, 0);
        builder.show();
    }

    /**
     * Pushes an opacity and blend mode chosen in a dialog back into the panel. Group 4 holds the
     * opacity slider, and group 5 holds the blend button, matching the order in which buildView
     * adds its groups.
     */
    private void applyControls(final OptionPanel panel, final Context context, final int alpha, final BlendModes blendModes)
    {
        final View group1 = panel.getView(4);
        final LabeledSlider slider = (LabeledSlider)group1.findViewById(R.id.alpha);
        slider.setProgress(alpha);

        // The blend mode is copied into blendState and not just shown, so the next render uses it.
        this.blendState.copyFrom(blendModes);
        this.blendState.updateLabel((TextView)panel.getView(5).findViewById(R.id.text2));
    }

    /**
     * Records a picked picture URI and shows its display name on the image button. Only the URI is
     * stored here; decoding waits for prepare.
     */
    private void pickImage(final OptionPanel panel, final Uri uri, boolean isExternal)
    {
        // No URI means nothing was picked, so the current picture is kept.
        if(uri == null) return;
        final Context context = panel.getContext();
        if(Lifecycle.isBlocked(context, uri)) return;
        // The URI is stored only inside the permission callback, so the button label and imageUri
        // change together.
        MediaStorePermissions.ensureMediaPermission(context, 0, uri, false, isExternal, new MediaStorePermissions.PermissionCallback()
        {
            @Override
            public void onResult(boolean result)
            {
                ObjectItem.this.imageUri = uri;
                final Button button = (Button)panel.getView(1).findViewById(R.id.image);
                button.setText(ObjectItem.this.imageUri == null ? ResourceUtils.getString(context, 654) : StorageUtils.getDisplayName(context, ObjectItem.this.imageUri));
            }
        });
    }

    /**
     * Handles the result of the image source menu started in buildView with request code 3000.
     * pickUriResult is given the same code to match it.
     */
    @Override
    public void onActivityResult(OptionPanel panel, int requested, int result, Intent intent)
    {
        final Uri uri = ImagePicker.pickUriResult(3000, requested, result, intent);

        this.pickImage(panel, uri, true);
    }

    /**
     * Frees the decoded picture after the base class releases its own resources.
     */
    @Override
    protected void release()
    {
        super.release();
        if(this.imageBitmap != null)
        {
            this.imageBitmap = BitmapUtils.recycle(this.imageBitmap);
        }
    }

    /**
     * Returns a new bitmap the size of src: a full-opacity copy of src with the overlay for the
     * current mode drawn on top. Returns null if the bitmap cannot be allocated.
     */
    @Override
    protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap src)
    {
        // The request size is set to the source size, so the mode branches below can align the
        // overlay against it.
        request.width = src.getWidth();
        request.height = src.getHeight();
        Bitmap dst;

        try
        {
            dst = BitmapUtils.createBitmap(request.width, request.height, src.getConfig());
        }
        catch(LException e)
        {
            // Allocation failure is reported through the effect, and null is returned without
            // drawing anything.
            this.reportError(e,null);
            return null;
        }
        final android.graphics.Canvas canvas1 = new android.graphics.Canvas(dst);
        final android.graphics.Paint paint1 = this.paint;

        // The source copy uses full alpha and no blend mode. Only the overlay below uses the
        // chosen opacity and blend mode.
        paint1.setAlpha(255);
        BlendModes.applyTo(null, paint1);
        BitmapUtils.drawBitmap(canvas1, src, 0, 0, paint1, false);
        if("Text".equals(this.mode))
        {
            if(this.textObject != null)
            {
                // Placeholder values are rebuilt for each request. The request name is set first,
                // and the effect's placeholders are merged in after it.
                this.textStyle.clear();
                this.textStyle.setName(request.name);
                this.textStyle.merge(this.getPlaceholders());
                this.textObject.setAlpha(this.alpha);
                this.textObject.getBlendMode().copyFrom(this.blendState);
                // Restores the text, wrap length and break-word flag captured in validate, with
                // the placeholder values supplied.
                this.textObject.setTextContent(this.textState, this.textStyle.getValues(), this.textX, this.textY);
                // The text is laid out over the whole image. Its own initial position, copied from
                // position in validate, places it inside that area.
                this.textObject.setOrigin(request.width, request.height);
                this.textObject.onLayout(0, 0, request.width, request.height);

                final int horizontalAlign = this.position.getHorizontalAlign();
                final int verticalAlign = this.position.getVerticalAlign();

                // Moves the canvas inward by the margin on each aligned axis. For a left alignment
                // with marginX 8 the shift is +8; for a right alignment it is -8; centered axes
                // are not shifted.
                canvas1.translate(horizontalAlign < 0 ? this.marginX : (horizontalAlign > 0 ? 0 - this.marginX : 0), verticalAlign < 0 ? this.marginY : (verticalAlign > 0 ? 0 - this.marginY : 0));
                this.textObject.draw(canvas1, true, false);
            }
        }
        else if("Image".equals(this.mode))
        {
            // A failed or skipped decode leaves imageBitmap null, and then Image mode draws
            // nothing.
            if(this.imageBitmap != null)
            {
                final int width = this.imageBitmap.getWidth();
                final int height = this.imageBitmap.getHeight();
                int targetWidth = this.imageWidth;
                int targetHeight = this.imageHeight;
                if(this.keepImageAspectRatio)
                {
                    // Example: a box of 160 by 120 and a picture of 800 by 400 give scale =
                    // min(0.2, 0.3) = 0.2, so the picture is drawn at 160 by 80. Math.max(...,1)
                    // avoids dividing by zero, and the later max keeps each side at least 1 pixel.
                    final float scale = Math.min(((float)this.imageWidth) / Math.max(width,1), ((float)this.imageHeight) / Math.max(height,1));

                    targetWidth = Math.max((int)(width * scale), 1);
                    targetHeight = Math.max((int)(height * scale), 1);
                }
                final int horizontalAlign = this.position.getHorizontalAlign();
                final int verticalAlign = this.position.getVerticalAlign();
                final int x;
                final int y;

                // Example: with a width of 1000, marginX 8 and a target width of 160, a right
                // alignment gives x = 1000 - 8 - 160 = 832, and centering gives x = (1000 - 160) /
                // 2 = 420.
                if(horizontalAlign < 0) x = this.marginX;
                else if(horizontalAlign > 0) x = request.width - this.marginX - targetWidth;
                else x = (request.width - targetWidth) / 2;
                if(verticalAlign < 0) y = this.marginY;
                else if(verticalAlign > 0) y = request.height - this.marginY - targetHeight;
                else y = (request.height - targetHeight) / 2;

                // The whole decoded picture is drawn into the destination rectangle and scaled to
                // fit it.
                final Rect srcRect = new Rect(0, 0, width, height);
                final Rect dstRect = new Rect(x, y, x + targetWidth, y + targetHeight);

                // The picture is the only overlay that takes opacity and blend mode from the
                // paint. Text and shapes carry their own copies.
                paint1.setAlpha(this.alpha);
                BlendModes.applyTo(this.blendState, paint1);
                BitmapUtils.drawBitmapRect(canvas1, this.imageBitmap, srcRect, dstRect, paint1, false);
            }
        }
        else
        {
            // Any mode other than Text or Image reaches this branch and draws the shape.
            if(this.shapeObject != null)
            {
                this.shapeObject.setAlpha(this.alpha);
                this.shapeObject.getBlendMode().copyFrom(this.blendState);
                // The scale is reset to 1.0 before layout, so the shape is laid out at the panel
                // size.
                this.shapeObject.setScale(1.0f);
                this.shapeObject.onLayout(0, 0, this.shapeWidth, this.shapeHeight);
                int targetWidth;
                int targetHeight;

                // For this model type, the height comes from the line thickness and the bounds are
                // given a height of zero. The width and margins still apply as for other shapes.
                if(this.shapeObject instanceof ShapeObjectModel)
                {
                    targetWidth = this.shapeWidth;
                    targetHeight = this.shapeObject.getLineThickness();
                    this.shapeObject.setBounds(0, 0, targetWidth, 0);
                }
                else
                {
                    targetWidth = this.shapeWidth;
                    targetHeight = this.shapeHeight;
                    if(this.keepShapeAspectRatio)
                    {
                        final float width = this.shapeObject.getAbsWidth();
                        final float height = this.shapeObject.getAbsHeight();
                        // Example: a 100 by 100 box and a shape of 200 by 50 give scale = min(0.5,
                        // 2.0) = 0.5, so the shape is drawn at 100 by 25.
                        final float scale = Math.min(this.shapeWidth / width, this.shapeHeight / height);

                        targetWidth = Math.max((int)(width * scale), 1);
                        targetHeight = Math.max((int)(height * scale), 1);
                    }
                    this.shapeObject.setBounds(0, 0, targetWidth, targetHeight);
                }
                final int horizontalAlign = this.position.getHorizontalAlign();
                final int verticalAlign = this.position.getVerticalAlign();
                final int x;
                final int y;

                if(horizontalAlign < 0) x = this.marginX;
                else if(horizontalAlign > 0) x = request.width - this.marginX - targetWidth;
                else x = (request.width - targetWidth) / 2;
                if(verticalAlign < 0) y = this.marginY;
                else if(verticalAlign > 0) y = request.height - this.marginY - targetHeight;
                else y = (request.height - targetHeight) / 2;

                // The shape was given bounds starting at 0,0, so moving the canvas to x,y places
                // it at the aligned position.
                canvas1.translate(x, y);
                this.shapeObject.draw(canvas1, true, false);
            }
        }
        // The canvas is released before the bitmap is returned to the caller.
        BitmapUtils.releaseCanvas(canvas1);

        return dst;
    }

    /** Before a run: the image of Image mode is decoded; a failure is shown on the panel. */
    @Override
    public void onPrepare(OptionPanel panel)
    {
        final String[] error = this.prepare(panel);
        if(error != null) panel.setStatus(error[0], true);
    }

    /**
     * Decodes the picture for Image mode and returns null on success or in other modes. On failure
     * it returns a message and a detail string, and onPrepare shows the first of these.
     */
    protected final String[] prepare(OptionPanel panel)
    {
        if("Image".equals(this.mode))
        {
            // The previous picture is recycled first, so a failed decode leaves the field null
            // rather than holding a stale image.
            this.imageBitmap = BitmapUtils.recycle(this.imageBitmap);
            try
            {
                this.imageBitmap = BitmapUtils.decodeUri(panel.getContext(), this.imageUri, Bitmap.Config.ARGB_8888, false, new BitmapUtils.DecodeCallback()
                {
                    @Override
                    public boolean accept(LBitmapCodec.ImageFormat format, int w, int h)
                    {
                        // Every image format and size is accepted. Only the sample size limits the
                        // decoded size.
                        return true;
                    }

                    // Doubles the sample size until the decoded image is not much larger than the target size
                    @Override
                    public int getSampleSize(int w, int h)
                    {
                        if(ObjectItem.this.keepImageAspectRatio)
                        {
                            // Example: with a 160 by 120 box, the limits are 320 by 240. For a
                            // 2000 by 1500 picture the sample size goes 1, 2, 4, 8 and stops at 8,
                            // because 2000 < 2560 and 1500 < 1920. The picture decodes at about
                            // 250 by 187.
                            int inSampleSize = 1;
                            final int limitWidth = ObjectItem.this.imageWidth * 2;
                            final int limitHeight = ObjectItem.this.imageHeight * 2;

                            while((w >= limitWidth * inSampleSize) || (h >= limitHeight * inSampleSize))
                            {
                                inSampleSize *= 2;
                            }
                            return inSampleSize;
                        }
                        else
                        {
                            // Compares pixel counts because the stretch fill does not keep
                            // proportions. Example: a 160 by 120 box gives a limit of 76,800. A
                            // 2000 by 1500 picture has 3,000,000 pixels, and 3,000,000 < 76,800 ×
                            // 64 = 4,915,200, so the loop stops at a sample size of 8.
                            long pixels = w * ((long)h);
                            long limit = ObjectItem.this.imageWidth * ((long)ObjectItem.this.imageHeight);
                            limit *= 4;
                            int inSampleSize1 = 1;
                            while(pixels >= limit * inSampleSize1 * inSampleSize1)
                            {
                                inSampleSize1 *= 2;
                            }
                            return inSampleSize1;
                        }
                    }
                });
            }
            catch(LException e)
            {
                Log2.logError(e);
                // The message combines a resource string, the URI and the exception's display
                // message, and the detail is kept as the second element.
                return new String[]{this.getString(265) + " : " + this.imageUri.toString() + " : " + e.getDisplayMessage(panel.getContext()),e.getDetail()};
            }
        }
        return null;
    }

    /**
     * Reads the settings shared by all modes, with fixed defaults for missing keys. Text mode is
     * the default.
     */
    public void loadSettings(PresetRecord record)
    {
        this.mode = record.getString("ObjectMode", "Text");
        this.textSize = record.getInt("ObjectTextSize", 32);
        this.imageWidth = record.getInt("ObjectImageWidth", 160);
        this.imageHeight = record.getInt("ObjectImageHeight", 120);
        this.keepImageAspectRatio = record.getBoolean("ObjectImageKeepAspectRatio", true);
        this.shapeWidth = record.getInt("ObjectShapeWidth", 100);
        this.shapeHeight = record.getInt("ObjectShapeHeight", 100);
        this.keepShapeAspectRatio = record.getBoolean("ObjectShapeKeepAspectRatio", true);
        this.marginX = record.getInt("ObjectMarginX", 8);
        this.marginY = record.getInt("ObjectMarginY", 8);
        this.alpha = record.getInt("ObjectAlpha", 255);
        // Blend mode and alignment are kept as strings and parsed into the existing objects, not
        // replaced.
        this.blendState.setFromString(record.getString("ObjectBlendMode", ""));
        this.position.parseFrom(record.getString("ObjectPosition", ""));
    }

    /**
     * Adds to loadSettings the one mode-specific state string. It is stored in savedState and
     * rebuilt later by buildView, which has the Context needed to create objects.
     */
    @Override
    public void loadParams(PresetRecord record)
    {
        this.loadSettings(record);
        if("Image".equals(this.mode))
        {
            this.savedState = record.getString("ObjectImageUri", null);
        }
        else if("Shape".equals(this.mode))
        {
            this.savedState = record.getString("ObjectShapeState", null);
        }
        else
        {
            this.savedState = record.getString("ObjectTextState", null);
        }
    }

    /**
     * Writes the same keys loadSettings reads, so a save followed by a load gives back these
     * values.
     */
    public void saveSettings(PresetRecord record)
    {
        record.putString("ObjectMode", this.mode);
        record.putInt("ObjectTextSize", this.textSize);
        record.putInt("ObjectImageWidth", this.imageWidth);
        record.putInt("ObjectImageHeight", this.imageHeight);
        record.putBoolean("ObjectImageKeepAspectRatio", this.keepImageAspectRatio);
        record.putInt("ObjectShapeWidth", this.shapeWidth);
        record.putInt("ObjectShapeHeight", this.shapeHeight);
        record.putBoolean("ObjectShapeKeepAspectRatio", this.keepShapeAspectRatio);
        record.putInt("ObjectMarginX", this.marginX);
        record.putInt("ObjectMarginY", this.marginY);
        record.putInt("ObjectAlpha", this.alpha);
        record.putString("ObjectBlendMode", this.blendState.toStorageString());
        record.putString("ObjectPosition", this.position.toPrefString());
    }

    /**
     * Only the state for the current mode is written. A missing text or shape object writes no
     * state key at all.
     */
    @Override
    public void saveParams(PresetRecord record)
    {
        this.saveSettings(record);
        if("Image".equals(this.mode))
        {
            // A null URI is saved as an empty string, and buildView treats an empty string as
            // nothing to restore.
            record.putString("ObjectImageUri", this.imageUri != null ? this.imageUri.toString() : "");
        }
        else if("Shape".equals(this.mode))
        {
            if(this.shapeObject != null)
            {
                record.putString("ObjectShapeState", this.shapeObject.createSnapshot().toText());
            }
        }
        else
        {
            if(this.textObject != null)
            {
                record.putString("ObjectTextState", this.textObject.createSnapshot().toText());
            }
        }
    }

    /**
     * Copies the panel widgets into the fields and returns an error message, or null when the
     * current mode is ready to render. The margins and the mode are updated before any check, so
     * they change even when an error is returned.
     */
    @Override
    public String validate(OptionPanel panel)
    {
        // Panel group 3 holds the margin fields, group 0 the mode radios and group 2 the size
        // fields, as added in buildView. A blank or unreadable field becomes 0.
        View group1 = panel.getView(3);
        this.marginX = ViewUtils.getIntOrDefault((EditText)group1.findViewById(R.id.x2), 0);
        this.marginY = ViewUtils.getIntOrDefault((EditText)group1.findViewById(R.id.y2), 0);
        group1 = panel.getView(0);
        final RadioButton textRadio = (RadioButton)group1.findViewById(R.id.text);
        final RadioButton imageRadio = (RadioButton)group1.findViewById(R.id.image_radio);
        // When neither the text nor the image radio is checked, Shape mode is chosen.
        if(textRadio.isChecked())
        {
            this.mode = "Text";
            group1 = panel.getView(2);
            this.textSize = ViewUtils.getIntOrDefault((EditText)group1.findViewById(R.id.width), 0);
            // The missing-text check comes before the size check, so an empty selection reports
            // the missing text first.
            if(this.textObject == null) return ResourceUtils.getString(panel.getContext(), 653);
            if(this.textSize <= 0)
            {
                final Template template = new Template(this.getString(261));
                template.putValue("name", this.getString(652));

                return template.render();
            }
            // Pushes size, centering and alignment into the text object, then captures its text
            // and wrap settings so processBitmap can restore them on each render.
            this.textObject.setTextSize(this.textSize);
            this.textObject.setCentered(true);
            this.textObject.getInitialPosition().copyFrom(this.position);
            this.textState = this.textObject.getText();
            this.textX = this.textObject.getWrapLength();
            this.textY = this.textObject.isWrapBreakWord();
        }
        else if(imageRadio.isChecked())
        {
            this.mode = "Image";
            group1 = panel.getView(2);
            this.imageWidth = ViewUtils.getIntOrDefault((EditText)group1.findViewById(R.id.width2), 0);
            this.imageHeight = ViewUtils.getIntOrDefault((EditText)group1.findViewById(R.id.height), 0);
            this.keepImageAspectRatio = ((CheckBox)group1.findViewById(R.id.aspect2)).isChecked();
            // A missing picture is reported before the size. Each side must be from 1 to 4096.
            if(this.imageUri == null) return ResourceUtils.getString(panel.getContext(), 654);
            else if((this.imageWidth <= 0) || (this.imageHeight <= 0) || (this.imageWidth > 4096) || (this.imageHeight > 4096))
            {
                final Template template = new Template(this.getString(203));
                template.putValue("maxSize", Formats.formatDimensions(4096,4096));

                return template.render();
            }
        }
        else
        {
            this.mode = "Shape";
            group1 = panel.getView(2);
            this.shapeWidth = ViewUtils.getIntOrDefault((EditText)group1.findViewById(R.id.shapeWidth), 0);
            this.shapeHeight = ViewUtils.getIntOrDefault((EditText)group1.findViewById(R.id.shapeHeight), 0);
            this.keepShapeAspectRatio = ((CheckBox)group1.findViewById(R.id.aspectShape)).isChecked();
            // A missing shape is reported before the size. Both sides must be positive, and there
            // is no upper limit.
            if(this.shapeObject == null) return ResourceUtils.getString(panel.getContext(), 662);
            if((this.shapeWidth <= 0) || (this.shapeHeight <= 0))
            {
                final Template template = new Template(this.getString(261));
                template.putValue("name", this.getString(152));

                return template.render();
            }
        }

        return null;
    }

    /**
     * Builds six groups in a fixed order: mode radios, picker buttons, size fields, margins,
     * opacity, and blend plus position. Other methods find widgets by these group indices. It then
     * selects the saved mode and rebuilds the saved object from savedState.
     */
    @Override
    public void buildView(final OptionPanel panel, final Context context, boolean ime)
    {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and the weight of 1.0 shares a row evenly.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
        RadioGroup ctrlGroup = new RadioGroup(context);
        ctrlGroup.setOrientation(RadioGroup.HORIZONTAL);
        RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(-1, -2, 1.0f);
        final RadioButton textRadio = ViewUtils.createCenteredCompoundView(context);
        textRadio.setId(R.id.text);
        textRadio.setText(ResourceUtils.getString(context, 617));
        ctrlGroup.addView(textRadio, radioParams);

        final RadioButton imageRadio = ViewUtils.createCenteredCompoundView(context);
        imageRadio.setId(R.id.image_radio);
        imageRadio.setText(ResourceUtils.getString(context, 618));
        ctrlGroup.addView(imageRadio, radioParams);

        AppCompatRadioButton shapeRadio = ViewUtils.createCenteredCompoundView(context);
        shapeRadio.setId(R.id.object_shape);
        shapeRadio.setText(ResourceUtils.getString(context, 619));
        ctrlGroup.addView(shapeRadio, radioParams);

        // Group 0.
        panel.addView(ctrlGroup);

        // Group 1: one picker button per mode, and only the one for the current mode is visible.
        LinearLayout modeGroup = new LinearLayout(context);
        modeGroup.setOrientation(LinearLayout.VERTICAL);
        final Button textView = ViewUtils.createAppCompatWidget(context);
        textView.setId(R.id.text_button);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setText(ResourceUtils.getString(context, 653));
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ObjectItem.this.pickText(panel, context, textView);
            }
        });
        modeGroup.addView(textView, layoutParams);

        final Button imageView = ViewUtils.createAppCompatWidget(context);
        imageView.setId(R.id.image);
        imageView.setSingleLine(true);
        imageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        imageView.setText(ResourceUtils.getString(context, 654));
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request code 3000 must match the code onActivityResult passes to pickUriResult.
                ImagePicker.showImageSourceMenu(BaseActivity.requireActivity(context), 3000, new ClipboardHelper.MediaPickCallback()
                {
                    @Override
                    public void onUrisReceived(ArrayList uriList)
                    {
                        // Only the first URI from the menu is used, and it is passed as not
                        // external.
                        ObjectItem.this.pickImage(panel, (Uri)uriList.get(0), false);
                    }
                }, imageView, false, true);
            }
        });
        modeGroup.addView(imageView, layoutParams);

        final Button shapeView = ViewUtils.createAppCompatWidget(context);
        shapeView.setId(R.id.shape);
        shapeView.setSingleLine(true);
        shapeView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        shapeView.setText(ResourceUtils.getString(context, 662));
        shapeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ObjectItem.this.pickShape(panel, context, shapeView);
            }
        });
        modeGroup.addView(shapeView, layoutParams);
        panel.addView(modeGroup);

        // Group 2: the text size field, the picture box with its aspect check box, and the shape
        // box with its aspect check box. The radio click handler shows only the part for the
        // current mode.
        LinearLayout sizeGroup = new LinearLayout(context);
        sizeGroup.setOrientation(LinearLayout.VERTICAL);
        final TextInputLayout sizeTextgroup = ViewUtils.createTextInputLayout(context);
        sizeTextgroup.setHint(ResourceUtils.getString(context, 652));
        sizeGroup.addView(sizeTextgroup, layoutParams);
        final EditText widthView1 = sizeTextgroup.getEditText();

        widthView1.setId(R.id.width);
        widthView1.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(widthView1, EditorInfo.IME_ACTION_NEXT);
        // Every number field starts from the value held in its field, so loaded settings appear in
        // the panel.
        widthView1.setText("" + this.textSize);
        ViewUtils.moveCursorToEndDeferred(widthView1);

        final LinearLayout imageGroup = new LinearLayout(context);
        imageGroup.setOrientation(LinearLayout.VERTICAL);
        sizeGroup.addView(imageGroup, layoutParams);
        final LinearLayout imageRow = new LinearLayout(context);
        imageRow.setOrientation(LinearLayout.HORIZONTAL);
        imageGroup.addView(imageRow, layoutParams);
        final TextInputLayout widthGroup = ViewUtils.createTextInputLayout(context);
        widthGroup.setHint(ResourceUtils.getString(context, 104));
        imageRow.addView(widthGroup, layoutParams);

        final EditText widthView = widthGroup.getEditText();

        widthView.setId(R.id.width2);
        widthView.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(widthView, EditorInfo.IME_ACTION_NEXT);
        widthView.setText("" + this.imageWidth);
        ViewUtils.moveCursorToEndDeferred(widthView);

        TextView unitView = ViewUtils.createStartAlignedTextView(context);
        unitView.setText(" \u00d7 ");
        imageRow.addView(unitView);
        TextInputLayout heightGroup = ViewUtils.createTextInputLayout(context);
        heightGroup.setHint(ResourceUtils.getString(context, 105));
        imageRow.addView(heightGroup, layoutParams);

        final EditText imageHeight = heightGroup.getEditText();

        imageHeight.setId(R.id.height);
        imageHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(imageHeight, EditorInfo.IME_ACTION_NEXT);
        imageHeight.setText("" + this.imageHeight);
        ViewUtils.moveCursorToEndDeferred(imageHeight);
        final AppCompatCheckBox imageCheckBox = ViewUtils.createCenteredWidget(context);

        imageCheckBox.setId(R.id.aspect2);
        imageCheckBox.setText(ResourceUtils.getString(context, 170));
        imageCheckBox.setChecked(this.keepImageAspectRatio);
        imageGroup.addView(imageCheckBox);

        final LinearLayout shapeGroup = new LinearLayout(context);
        shapeGroup.setOrientation(LinearLayout.VERTICAL);
        sizeGroup.addView(shapeGroup, layoutParams);
        final LinearLayout shapeRow = new LinearLayout(context);
        shapeRow.setOrientation(LinearLayout.HORIZONTAL);
        shapeGroup.addView(shapeRow, layoutParams);

        final TextInputLayout shapeWidthGroup = ViewUtils.createTextInputLayout(context);
        shapeWidthGroup.setHint(ResourceUtils.getString(context, 104));
        shapeRow.addView(shapeWidthGroup, layoutParams);
        final EditText shapeWidth = shapeWidthGroup.getEditText();

        shapeWidth.setId(R.id.shapeWidth);
        shapeWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(shapeWidth, EditorInfo.IME_ACTION_NEXT);
        shapeWidth.setText("" + this.shapeWidth);
        ViewUtils.moveCursorToEndDeferred(shapeWidth);
        TextView shapeUnitView = ViewUtils.createStartAlignedTextView(context);
        shapeUnitView.setText(" \u00d7 ");
        shapeRow.addView(shapeUnitView);
        TextInputLayout shapeHeightGroup = ViewUtils.createTextInputLayout(context);
        shapeHeightGroup.setHint(ResourceUtils.getString(context, 105));
        shapeRow.addView(shapeHeightGroup, layoutParams);
        final EditText shapeHeight = shapeHeightGroup.getEditText();

        shapeHeight.setId(R.id.shapeHeight);
        shapeHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(shapeHeight, EditorInfo.IME_ACTION_NEXT);
        shapeHeight.setText("" + this.shapeHeight);
        ViewUtils.moveCursorToEndDeferred(shapeHeight);
        AppCompatCheckBox shapeCheckBox = ViewUtils.createCenteredWidget(context);

        shapeCheckBox.setId(R.id.aspectShape);
        shapeCheckBox.setText(ResourceUtils.getString(context, 170));
        shapeCheckBox.setChecked(this.keepShapeAspectRatio);
        shapeGroup.addView(shapeCheckBox);
        panel.addView(sizeGroup);

        // Group 3: the X and Y margins, read by validate.
        LinearLayout posGroup = new LinearLayout(context);
        posGroup.setOrientation(LinearLayout.HORIZONTAL);
        final TextInputLayout xGroup = ViewUtils.createTextInputLayout(context);
        xGroup.setHint(ResourceUtils.getString(context, 118) + " (X)");
        posGroup.addView(xGroup, layoutParams);
        EditText xView = xGroup.getEditText();

        xView.setId(R.id.x2);
        xView.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(xView, EditorInfo.IME_ACTION_NEXT);
        xView.setText("" + this.marginX);
        ViewUtils.moveCursorToEndDeferred(xView);
        unitView = ViewUtils.createStartAlignedTextView(context);
        unitView.setText(" \u00d7 ");
        posGroup.addView(unitView);
        final TextInputLayout yGroup = ViewUtils.createTextInputLayout(context);
        yGroup.setHint(ResourceUtils.getString(context, 118) + " (Y)");
        posGroup.addView(yGroup, layoutParams);
        EditText yView = yGroup.getEditText();

        yView.setId(R.id.y2);
        yView.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The last field offers Next when ime is true and Done otherwise.
        ViewUtils.setImeAction(yView, (ime ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
        yView.setText("" + this.marginY);
        ViewUtils.moveCursorToEndDeferred(yView);
        panel.addView(posGroup);

        final LabeledSlider opacitySlider = new LabeledSlider(context);
        opacitySlider.setId(R.id.alpha);
        opacitySlider.setRange(0, 255);
        opacitySlider.setProgress(this.alpha);
        opacitySlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener()
        {
            @Override
            public String formatValue(int position)
            {
                return null;
            }

            @Override
            public void onValueChanged(LabeledSlider slider, int value, boolean fromUser)
            {
                // Opacity is written to the field on every change, so a render uses the slider
                // position even before validate runs.
                ObjectItem.this.alpha = value;
            }

            @Override
            public void onStartTrackingTouch(LabeledSlider slider)
            {
            }

            @Override
            public void onStopTrackingTouch(LabeledSlider slider)
            {
            }

        }
        );
        opacitySlider.addLabelView(ResourceUtils.getString(context, 103));

        // Group 4: the opacity slider, found again by applyControls.
        LinearLayout opacityGroup = new LinearLayout(context);
        opacityGroup.setOrientation(LinearLayout.HORIZONTAL);
        opacityGroup.addView(opacitySlider, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        panel.addView(opacityGroup);

        // Group 5: the blend mode button and the position button. applyControls relabels the blend
        // button through R.id.text2.
        LinearLayout blendPosGroup = new LinearLayout(context);
        blendPosGroup.setOrientation(LinearLayout.HORIZONTAL);
        blendPosGroup.setGravity(Gravity.CENTER_VERTICAL);

        final Button blendButton = ViewUtils.createAppCompatWidget(context);
        blendButton.setId(R.id.text2);
        blendButton.setSingleLine(true);
        blendButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        this.blendState.updateLabel(blendButton);
        blendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ObjectItem.this.blendState.showPicker(context, blendButton, null, null);
            }

        });
        blendPosGroup.addView(blendButton, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        final Button positionButton = ViewUtils.createAppCompatWidget(context);
        positionButton.setSingleLine(true);
        positionButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        positionButton.setText(this.position.getCurrentLabel(context));
        positionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ObjectItem.this.position.showPicker(context, ResourceUtils.getString(context, 117), positionButton);
            }
        });
        blendPosGroup.addView(positionButton, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        panel.addView(blendPosGroup);
        // Shows the picker button and size fields for the checked radio and hides the other two.
        View.OnClickListener onClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(textRadio.isChecked())
                {
                    textView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    shapeView.setVisibility(View.GONE);
                    sizeTextgroup.setVisibility(View.VISIBLE);
                    imageGroup.setVisibility(View.GONE);
                    shapeGroup.setVisibility(View.GONE);
                }
                else if(imageRadio.isChecked())
                {
                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    shapeView.setVisibility(View.GONE);
                    sizeTextgroup.setVisibility(View.GONE);
                    imageGroup.setVisibility(View.VISIBLE);
                    shapeGroup.setVisibility(View.GONE);
                }
                else
                {
                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    shapeView.setVisibility(View.VISIBLE);
                    sizeTextgroup.setVisibility(View.GONE);
                    imageGroup.setVisibility(View.GONE);
                    shapeGroup.setVisibility(View.VISIBLE);
                }
            }

        };
        textRadio.setOnClickListener(onClick);
        imageRadio.setOnClickListener(onClick);
        shapeRadio.setOnClickListener(onClick);
        // setChecked does not fire the click listener, so the handler is called directly to set
        // the visibility for the restored mode.
        if("Image".equals(this.mode))
        {
            imageRadio.setChecked(true);
            onClick.onClick(imageRadio);
            if((this.savedState != null) && (this.savedState.length() > 0))
            {
                try
                {
                    // A parse failure is logged and leaves no picture selected. savedState is
                    // cleared either way, so restoring happens only once.
                    this.imageUri = Uri.parse(this.savedState);
                }
                catch(Exception e)
                {
                    this.imageUri = null;
                    Log2.logError(e);
                }
                this.savedState = null;
                if(this.imageUri != null) imageView.setText(StorageUtils.getDisplayName(context, this.imageUri));
            }
        }
        else if("Shape".equals(this.mode))
        {
            shapeRadio.setChecked(true);
            onClick.onClick(shapeRadio);
            if((this.savedState != null) && (this.savedState.length() > 0))
            {
                final SettingsStore settings = new SettingsStore();

                settings.load(this.savedState);
                this.savedState = null;

                // The shape is rebuilt from the built-in shape whose name equals the saved
                // "shapeType" value. If no name matches, shapeObject is left as it was.
                final ArrayList<GraphicShapeFactory.ShapeEntry> list = GraphicShapeFactory.getInstance(context).getBuiltinShapes(context);
                final int n = list.size();

                for(int i = 0; i < n; i++)
                {
                    final GraphicShapeFactory.ShapeEntry item = list.get(i);

                    if(item.getName().equals(settings.getString("shapeType", "")))
                    {
                        this.shapeObject = item.create(context, null, false);
                        this.shapeObject.restoreFrom(settings);
                        shapeView.setText(ResourceUtils.getString(context, 73));

                        // Returning ends buildView. The restore is the last step in it, so nothing
                        // is skipped.
                        return;
                    }
                }
            }
        }
        else
        {
            // Any mode other than Image or Shape is normalized to Text here, matching how
            // loadParams chose the state key.
            this.mode = "Text";
            textRadio.setChecked(true);
            onClick.onClick(textRadio);
            if((this.savedState != null) && (this.savedState.length() > 0))
            {
                final SettingsStore settings = new SettingsStore();

                settings.load(this.savedState);
                this.savedState = null;
                // A new text object is created and restored from the snapshot, and its text
                // becomes the button label.
                this.textObject = new TextGraphicObject(context);
                this.textObject.restoreFrom(settings);
                textView.setText(this.textObject.getText());
            }
        }
    }

}
