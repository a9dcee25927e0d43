/*
 * Manages one optional overlay, either a text object or a picked image, that a host paints onto
 * its canvas. Its settings are kept in AppDatabase under keys built from a caller-given prefix.
 * createTypeToggleView builds the on/off and edit buttons, and showDialog edits mode, sizes,
 * margins, alpha, blend mode and position, validating them on OK and saving them on every
 * dismissal. Image choices arrive through ImagePickClickListener and ImagePickCallback or through
 * onActivityResult, and loadImage records the uri after the media permission step. renderImage
 * must be called with the canvas size before draw: it lays out the text or decodes the image that
 * draw then paints.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.database.AppDatabase;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.DividerView;
import lib.widget.ErrorReporter;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.MediaStorePermissions;
import app.media.StorageUtils;
import app.pdf.PageRenderer;
import shape.Alignment;
import shape.BlendModes;
import shape.DatePlaceholders;
import shape.TextGraphicObject;
import app.storage.Formats;
import app.storage.Template;
import util.ResourceUtils;

public class ObjectEditor {
    /**
     * Namespace for every AppDatabase key this editor reads and writes, and the key prefix handed
     * to the text edit panel.
     */
    private final String prefix;
    /**
     * Paint used only for image mode; draw resets its alpha and blend mode before each use.
     */
    private final Paint paint;

    /**
     * Either "Text" or "Image"; showDialog rewrites any other stored value to "Text", and draw and
     * renderImage do nothing for other values.
     */
    private String mode;
    /**
     * Whether the overlay is drawn; it is set when the settings dialog dismisses or cleared by the
     * toggle button, and it is never persisted.
     */
    private boolean enabled;

    private int textSize = 0;
    private TextGraphicObject textObject = null;
    /**
     * textValue, layer and mirrored are captured from the text object when the dialog's OK passes
     * validation, and renderImage passes them back to it through setTextContent.
     */
    private String textValue = "";
    private int layer = -1;
    private boolean mirrored = false;
    /**
     * Cleared at each text render; its values are passed to setTextContent alongside textValue.
     */
    private final DatePlaceholders renderer = new DatePlaceholders();

    private int imageWidth = 0;
    private int imageHeight = 0;
    private boolean keepAspectRatio = true;
    /**
     * Set by loadImage's permission callback; renderImage decodes from it, and showDialog requires
     * it in image mode.
     */
    private Uri imageUri = null;
    private String imageName = null;
    /**
     * Bitmap decoded by renderImage and painted by draw; it is replaced on every image-mode render
     * and released by copyImage.
     */
    private Bitmap image = null;

    /**
     * Offset in pixels from the aligned edge; on an axis whose alignment is centered it is
     * ignored.
     */
    private int marginX = 0;
    private int marginY = 0;

    /**
     * Ranges 0 to 255, like the dialog slider; it is applied to the paint in image mode and to the
     * text object in renderImage.
     */
    private int alpha = 255;
    private final BlendModes blendMode = new BlendModes();
    private final Alignment position = new Alignment(false);

    /**
     * Canvas size recorded by renderImage; draw positions images from these values, so renderImage
     * must run first.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Button waiting for the name of the next loaded image; ImagePickClickListener sets it and
     * loadImage clears it after one use.
     */
    private Button textButton;

    /**
     * Builds the paint with anti-aliasing and bitmap filtering, then restores the stored settings
     * for this prefix.
     */
    public ObjectEditor(String prefix) {
        this.prefix = prefix;

        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        paint = p;

        loadSettings();
    }

    // Used by the image picker listener to remember which button shows the picked image name.
    static void setTextButton(ObjectEditor editor, Button button) {
        editor.textButton = button;
    }

    /**
     * Entry point for ImagePickCallback; allowDuplicate is passed through unchanged to the
     * permission step.
     */
    static void loadImageFrom(ObjectEditor editor, Context context, Uri uri, boolean allowDuplicate) {
        editor.loadImage(context, uri, allowDuplicate);
    }

    /**
     * Missing keys fall back to Text mode, text size 32, image 160×120 with aspect kept, margins 8
     * and alpha 255; blend mode and position are parsed from empty strings when unset. The enabled
     * state, text content and image uri are not stored, so a new editor starts disabled and with
     * no source.
     */
    private void loadSettings() {
        mode = AppDatabase.getInstance().getString(prefix + ".Object.Mode", "Text");
        textSize = AppDatabase.getInstance().getInt(prefix + ".Object.Text.Size", 32);
        imageWidth = AppDatabase.getInstance().getInt(prefix + ".Object.Image.Width", 160);
        imageHeight = AppDatabase.getInstance().getInt(prefix + ".Object.Image.Height", 120);
        keepAspectRatio = AppDatabase.getInstance().getBoolean(prefix + ".Object.Image.KeepAspectRatio", true);
        marginX = AppDatabase.getInstance().getInt(prefix + ".Object.MarginX", 8);
        marginY = AppDatabase.getInstance().getInt(prefix + ".Object.MarginY", 8);
        alpha = AppDatabase.getInstance().getInt(prefix + ".Object.Alpha", 255);
        blendMode.setFromString(AppDatabase.getInstance().getString(prefix + ".Object.BlendMode", ""));
        position.parseFrom(AppDatabase.getInstance().getString(prefix + ".Object.Position", ""));
    }

    /**
     * Writes the same keys that loadSettings reads; a new setting must be added to both, with
     * matching key strings and value formats.
     */
    private void saveSettings() {
        AppDatabase.getInstance().putString(prefix + ".Object.Mode", mode);
        AppDatabase.getInstance().putInt(prefix + ".Object.Text.Size", textSize);
        AppDatabase.getInstance().putInt(prefix + ".Object.Image.Width", imageWidth);
        AppDatabase.getInstance().putInt(prefix + ".Object.Image.Height", imageHeight);
        AppDatabase.getInstance().putBoolean(prefix + ".Object.Image.KeepAspectRatio", keepAspectRatio);
        AppDatabase.getInstance().putInt(prefix + ".Object.MarginX", marginX);
        AppDatabase.getInstance().putInt(prefix + ".Object.MarginY", marginY);
        AppDatabase.getInstance().putInt(prefix + ".Object.Alpha", alpha);
        AppDatabase.getInstance().putString(prefix + ".Object.BlendMode", blendMode.toStorageString());
        AppDatabase.getInstance().putString(prefix + ".Object.Position", position.toPrefString());
    }

    /**
     * Builds a divider above a row of two equal-width buttons. The first button always opens the
     * settings dialog, and the second shows and toggles the enabled state.
     */
    public LinearLayout createTypeToggleView(Context context) {
        LinearLayout pane = new LinearLayout(context);
        pane.setOrientation(LinearLayout.VERTICAL);

        final View divider = new DividerView(context);
        final int height = ResourceUtils.dpToPx(context, 8);
        divider.setPadding(0, height, 0, height);
        pane.addView(divider);

        final LinearLayout buttonsPane = new LinearLayout(context);
        buttonsPane.setOrientation(LinearLayout.HORIZONTAL);
        buttonsPane.setGravity(Gravity.CENTER_VERTICAL);
        pane.addView(buttonsPane);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
        final Button editButton = ViewUtils.createAppCompatWidget(context);
        editButton.setSingleLine(true);
        editButton.setText(ResourceUtils.getString(context, 616));
        buttonsPane.addView(editButton, lp);

        final Button toggleButton = ViewUtils.createAppCompatWidget(context);
        toggleButton.setSingleLine(true);
        buttonsPane.addView(toggleButton, lp);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(context, toggleButton);
            }
        });

        // Turning off is immediate, but turning on always goes through the dialog so its
        // validation runs; the dialog's dismissal decides the final state.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (enabled) {
                    enabled = false;
                    updateToggleButton(context, toggleButton);
                } else {
                    showDialog(context, toggleButton);
                }
            }
        });

        // Sets the initial label and selected state from enabled.
        updateToggleButton(context, toggleButton);

        return pane;
    }

    /**
     * Called after every change to enabled, so the button's selected state and text always match
     * it.
     */
    private void updateToggleButton(Context context, Button toggleButton) {
        toggleButton.setSelected(enabled);
        toggleButton.setText(ResourceUtils.getString(context, enabled ? 88 : 89));
    }

    /**
     * Builds a scrollable form prefilled from the fields and wires each control. On OK it
     * validates the active mode before enabling the overlay. A failed check shows an error and
     * keeps the dialog open, and the dismiss listener then commits enabled and saves the settings.
     */
    private void showDialog(Context context, Button toggleButton) {
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);

        final ScrollView scrollView = new ScrollView(context);

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setFocusableInTouchMode(true);
        scrollView.addView(container);

        // mode toggle
        final LinearLayout.LayoutParams wrapLpX = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapLpX.bottomMargin = ResourceUtils.dpToPx(context, 8);
        final LinearLayout.LayoutParams wrapLpWX = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The text and image radio buttons share one horizontal group, so once the initial sync
        // below runs, exactly one of them is checked.
        final RadioGroup modeGroup = new RadioGroup(context);
        modeGroup.setOrientation(RadioGroup.HORIZONTAL);
        container.addView(modeGroup, wrapLpX);

        RadioButton textMode = ViewUtils.createCenteredCompoundView(context);
        textMode.setText(ResourceUtils.getString(context, 617));
        modeGroup.addView(textMode, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        RadioButton imageMode = ViewUtils.createCenteredCompoundView(context);
        imageMode.setText(ResourceUtils.getString(context, 618));
        modeGroup.addView(imageMode, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // text/image sources
        final LinearLayout sourcesPane = new LinearLayout(context);
        sourcesPane.setOrientation(LinearLayout.VERTICAL);
        container.addView(sourcesPane, wrapLpX);

        final Button textSource = ViewUtils.createAppCompatWidget(context);
        textSource.setSingleLine(true);
        textSource.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textSource.setText(ResourceUtils.getString(context, 653));
        sourcesPane.addView(textSource, wrapLpWX);

        final Button imageSource = ViewUtils.createAppCompatWidget(context);
        imageSource.setSingleLine(true);
        imageSource.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        imageSource.setText(ResourceUtils.getString(context, 654));
        sourcesPane.addView(imageSource, wrapLpWX);

        // text settings
        final LinearLayout textPane = new LinearLayout(context);
        textPane.setOrientation(LinearLayout.VERTICAL);
        container.addView(textPane, wrapLpX);

        final TextInputLayout textSizeLayout = ViewUtils.createTextInputLayout(context);
        textSizeLayout.setHint(ResourceUtils.getString(context, 652));
        textPane.addView(textSizeLayout);

        final EditText textSizeEditText = textSizeLayout.getEditText();
        Objects.requireNonNull(textSizeEditText);
        textSizeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(textSizeEditText, EditorInfo.IME_ACTION_NEXT);
        textSizeEditText.setText("" + textSize);
        ViewUtils.moveCursorToEndDeferred(textSizeEditText);

        // image settings
        final LinearLayout imagePane = new LinearLayout(context);
        imagePane.setOrientation(LinearLayout.VERTICAL);
        // The image pane sits inside the text pane; mode switching hides textSizeLayout or
        // imagePane individually rather than the whole text pane.
        textPane.addView(imagePane, wrapLpWX);

        final LinearLayout imagePane2 = new LinearLayout(context);
        imagePane2.setOrientation(LinearLayout.HORIZONTAL);
        imagePane.addView(imagePane2, wrapLpWX);

        final TextInputLayout imageSize1Layout = ViewUtils.createTextInputLayout(context);
        imageSize1Layout.setHint(ResourceUtils.getString(context, 104));
        imagePane2.addView(imageSize1Layout, wrapLpWX);

        final EditText imageSize1EditText = imageSize1Layout.getEditText();
        Objects.requireNonNull(imageSize1EditText);
        imageSize1EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(imageSize1EditText, EditorInfo.IME_ACTION_NEXT);
        imageSize1EditText.setText("" + imageWidth);
        ViewUtils.moveCursorToEndDeferred(imageSize1EditText);

        TextView imageSizeXText = ViewUtils.createStartAlignedTextView(context);
        imageSizeXText.setText(" × ");
        imagePane2.addView(imageSizeXText);

        final TextInputLayout imageSize2Layout = ViewUtils.createTextInputLayout(context);
        imageSize2Layout.setHint(ResourceUtils.getString(context, 105));
        imagePane2.addView(imageSize2Layout, wrapLpWX);

        final EditText imageSize2EditText = imageSize2Layout.getEditText();
        Objects.requireNonNull(imageSize2EditText);
        imageSize2EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(imageSize2EditText, EditorInfo.IME_ACTION_NEXT);
        imageSize2EditText.setText("" + imageHeight);
        ViewUtils.moveCursorToEndDeferred(imageSize2EditText);

        // Read only on OK in image mode. It chooses between fit-inside scaling and exact
        // stretching in draw, and between the two sampling rules in renderImage.
        final CheckBox imageSizeCheckBox = ViewUtils.createCenteredWidget(context);
        imageSizeCheckBox.setText(ResourceUtils.getString(context, 170));
        imageSizeCheckBox.setChecked(keepAspectRatio);
        imagePane.addView(imageSizeCheckBox);

        // margins
        final LinearLayout marginsPane = new LinearLayout(context);
        marginsPane.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(marginsPane, wrapLpX);

        final TextInputLayout marginX1Layout = ViewUtils.createTextInputLayout(context);
        marginX1Layout.setHint(ResourceUtils.getString(context, 118) + " (X)");
        marginsPane.addView(marginX1Layout, wrapLpWX);

        final EditText marginX1EditText = marginX1Layout.getEditText();
        Objects.requireNonNull(marginX1EditText);
        marginX1EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(marginX1EditText, EditorInfo.IME_ACTION_NEXT);
        marginX1EditText.setText("" + marginX);
        ViewUtils.moveCursorToEndDeferred(marginX1EditText);

        TextView marginXText = ViewUtils.createStartAlignedTextView(context);
        marginXText.setText(" × ");
        marginsPane.addView(marginXText);

        final TextInputLayout marginX2Layout = ViewUtils.createTextInputLayout(context);
        marginX2Layout.setHint(ResourceUtils.getString(context, 118) + " (Y)");
        marginsPane.addView(marginX2Layout, wrapLpWX);

        final EditText marginX2EditText = marginX2Layout.getEditText();
        Objects.requireNonNull(marginX2EditText);
        marginX2EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(marginX2EditText, EditorInfo.IME_ACTION_DONE);
        marginX2EditText.setText("" + marginY);
        ViewUtils.moveCursorToEndDeferred(marginX2EditText);

        // alpha slider
        LabeledSlider alphaSlider = new LabeledSlider(context);
        alphaSlider.setRange(0, 255);
        alphaSlider.setProgress(alpha);
        alphaSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onStartTracking(LabeledSlider slider) {
            }

            @Override
            public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
                // Written straight to the field as the slider moves, so the new alpha remains even
                // when the dialog is cancelled, and saveSettings stores it on dismissal.
                alpha = progress;
            }

            @Override
            public void onStopTracking(LabeledSlider slider) {
            }

            @Override
            public String formatLabel(int progress) {
                return null;
            }
        });
        alphaSlider.addLabelView(ResourceUtils.getString(context, 103));
        container.addView(alphaSlider, wrapLpX);

        // bottom row
        final LinearLayout bottomPane = new LinearLayout(context);
        bottomPane.setOrientation(LinearLayout.HORIZONTAL);
        bottomPane.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(bottomPane, wrapLpX);

        final Button blendModeButton = ViewUtils.createAppCompatWidget(context);
        blendModeButton.setSingleLine(true);
        blendModeButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // The label comes from the current blendMode, and the picker below is given this button.
        blendMode.updateLabel(blendModeButton);
        blendModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blendMode.showPicker(context, blendModeButton, null, null);
            }
        });
        bottomPane.addView(blendModeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final Button positionButton = ViewUtils.createAppCompatWidget(context);
        positionButton.setSingleLine(true);
        positionButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        positionButton.setText(position.getCurrentLabel(context));
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                position.showPicker(context, ResourceUtils.getString(context, 117), positionButton);
            }
        });
        bottomPane.addView(positionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // init
        if (textObject != null) {
            // Each source button shows the current text or image name when one exists; otherwise
            // it keeps the default label set above.
            textSource.setText(textObject.getText());
        }
        if (imageUri != null) {
            imageSource.setText(imageName);
        }

        textSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextEditor(context, textSource, alphaSlider, blendModeButton);
            }
        });
        // The listener records imageSource as the button to relabel once a picked image loads.
        imageSource.setOnClickListener(new ImagePickClickListener(this, imageSource, context));

        // Switches mode and swaps which source button and which settings block are visible; mode
        // is written immediately, not only on OK.
        final View.OnClickListener modeChangeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageMode.isChecked()) {
                    mode = "Image";
                    textSource.setVisibility(View.GONE);
                    imageSource.setVisibility(View.VISIBLE);
                    textSizeLayout.setVisibility(View.GONE);
                    imagePane.setVisibility(View.VISIBLE);
                } else {
                    mode = "Text";
                    textSource.setVisibility(View.VISIBLE);
                    imageSource.setVisibility(View.GONE);
                    textSizeLayout.setVisibility(View.VISIBLE);
                    imagePane.setVisibility(View.GONE);
                }
            }
        };
        textMode.setOnClickListener(modeChangeListener);
        imageMode.setOnClickListener(modeChangeListener);

        // Syncs the controls to the stored mode by calling the listener directly, because
        // setChecked does not fire click listeners; any value other than "Image" becomes "Text".
        if ("Image".equals(mode)) {
            imageMode.setChecked(true);
            modeChangeListener.onClick(imageMode);
        } else {
            mode = "Text";
            textMode.setChecked(true);
            modeChangeListener.onClick(textMode);
        }

        // show dialog
        final boolean[] enabled = new boolean[]{false};

        // The one-element enabled array above lets the anonymous listeners write a result. It
        // starts false, so any dismissal without a successful OK, including Cancel, leaves the
        // overlay disabled even if it was on before.
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder alertDialog, int button) {
                // Only button 0 validates and may enable the overlay; any other button dismisses
                // at once.
                if (button == 0) {
                    // An empty or unparseable margin field becomes 0; the margins are kept in the
                    // fields even when a later check fails.
                    marginX = ViewUtils.getIntOrDefault(marginX1EditText, 0);
                    marginY = ViewUtils.getIntOrDefault(marginX2EditText, 0);

                    if (textMode.isChecked()) {
                        textSize = ViewUtils.getIntOrDefault(textSizeEditText, 0);

                        // Returning without dismissing keeps the dialog open so the input can be
                        // corrected; the same applies to the other checks below.
                        if (textObject == null) {
                            ErrorReporter.showError(context, 653);
                            return;
                        }

                        // A size of zero or below is rejected, and an empty field reads as 0, so
                        // it fails here.
                        if (textSize <= 0) {
                            final Template template = new Template(ResourceUtils.getString(context, 261));
                            template.putValue("name", ResourceUtils.getString(context, 652));
                            ErrorReporter.showErrorText(context, template.render());
                            return;
                        }

                        // Applies the chosen size, centering and current position to the text
                        // object before its values are captured.
                        textObject.setTextSize(textSize);
                        textObject.setCentered(true);
                        textObject.getInitialPosition().copyFrom(position);

                        // Captures the text and the wrap values that renderImage later passes back
                        // to setTextContent.
                        textValue = textObject.getText();
                        layer = textObject.getWrapLength();
                        mirrored = textObject.isWrapBreakWord();
                        enabled[0] = true;
                    } else if (imageMode.isChecked()) {
                        imageWidth = ViewUtils.getIntOrDefault(imageSize1EditText, 0);
                        imageHeight = ViewUtils.getIntOrDefault(imageSize2EditText, 0);
                        keepAspectRatio = imageSizeCheckBox.isChecked();

                        if (imageUri == null) {
                            ErrorReporter.showError(context, 654);
                            return;
                        }
                        // Both sides must lie in 1..2048: 160×120 passes, while 0×120 or 3000×120
                        // shows the maximum-size error.
                        if (imageWidth <= 0 || imageHeight <= 0 || imageWidth > 2048 || imageHeight > 2048) {
                            final Template template = new Template(ResourceUtils.getString(context, 203));
                            template.putValue("maxSize", Formats.formatDimensions(2048, 2048));
                            ErrorReporter.showErrorText(context, template.render());
                            return;
                        }

                        enabled[0] = true;
                    }
                }

                alertDialog.dismissDialog();
            }
        });
        // Runs on every dismissal, whichever button closed the dialog: it commits the result,
        // refreshes the toggle and persists all settings.
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder alertDialog) {
                ObjectEditor.this.enabled = enabled[0];
                updateToggleButton(context, toggleButton);
                saveSettings();
            }
        });
        dialog.setCustomView(scrollView);
        dialog.setSizePercent(420, 0);
        dialog.show();
    }

    /**
     * Edits a copy of the current text object, so cancelling leaves textObject untouched. On OK
     * the copy replaces it, and its alpha and blend mode flow back into the outer dialog's
     * controls.
     */
    private void showTextEditor(Context context, Button textSource, LabeledSlider alphaSlider, Button blendModeButton) {
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);

        final TextGraphicObject textObject2 = new TextGraphicObject(context);
        if (textObject != null) {
            textObject2.copyFrom(textObject);
        }
        // Seeds the copy with the outer dialog's current alpha and blend mode, so the editor
        // starts from them.
        textObject2.setAlpha(alpha);
        textObject2.getBlendMode().copyFrom(blendMode);

        // The host supplies this editor's prefix and returns null or false for the style provider,
        // the settings map and both feature switches.
        final TextEditPanel panel = new TextEditPanel(context, textObject2, true, new TextEditPanel.TextPanelHost() {
            @Override
            public String getKeyPrefix() {
                return prefix;
            }

            @Override
            public PageRenderer getStyleProvider() {
                return null;
            }

            @Override
            public Map getSettingsMap() {
                return null;
            }

            @Override
            public boolean isAdvancedMode() {
                return false;
            }

            @Override
            public boolean isPickerEnabled() {
                return false;
            }
        });

        // When there is no earlier text object, the panel's history is loaded from a map holding
        // only Alpha and BlendMode, in the same string forms used for storage.
        if (textObject == null) {
            final HashMap map = new HashMap<>();
            map.put("Alpha", "" + alpha);
            map.put("BlendMode", blendMode.toStorageString());
            panel.loadHistory(map);
        }

        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder alertDialog, int button) {
                if (button == 0) {
                    // Invalid text keeps the editor open and shows an info message.
                    if (!panel.validateText()) {
                        ErrorReporter.showInfo(context, 653);
                        return;
                    }

                    ObjectEditor.this.textObject = textObject2;
                    textSource.setText(ObjectEditor.this.textObject.getText());

                    // Adds the accepted text to the shared "Object.Text.Text" history, which
                    // carries no prefix, with 50 as the limit argument.
                    List history = AppDatabase.getInstance().getHistory("Object.Text.Text");
                    AppDatabase.getInstance().addHistory("Object.Text.Text", history, textObject2.getText(), 50);

                    // Copies the edited alpha and blend mode back, so the outer dialog and later
                    // renders use them.
                    alphaSlider.setProgress(ObjectEditor.this.textObject.getAlpha());
                    blendMode.copyFrom(ObjectEditor.this.textObject.getBlendMode());
                    blendMode.updateLabel(blendModeButton);
                }

                alertDialog.dismissDialog();
            }
        });
        // History is saved on every dismissal, OK or not.
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder alertDialog) {
                panel.saveHistory();
            }
        });
        // The panel itself handles cancellation.
        dialog.setCancelListener(panel);
        dialog.setCustomView(panel.getPanel());
        dialog.setMarginMode(0);
        dialog.setMaxSize(100, 0);
        dialog.show();
    }

    /**
     * Paints the overlay laid out by the last renderImage call. It does nothing when the overlay
     * is disabled, when the mode has no source, or in text mode when textSize is not positive.
     */
    public void draw(Canvas canvas) {
        if (enabled) {
            if ("Text".equals(mode)) {
                if (textObject != null && textSize > 0) {
                    final int horizontalAlign = position.getHorizontalAlign();
                    final int verticalAlign = position.getVerticalAlign();
                    // Margins push inward from the aligned edge: left or top alignment shifts by
                    // +margin, right or bottom by -margin, and centered by 0. With marginX 8 and
                    // right alignment, the text moves 8 pixels left.
                    final int x = horizontalAlign < 0 ? marginX : horizontalAlign > 0 ? -marginX : 0;
                    final int y = verticalAlign < 0 ? marginY : verticalAlign > 0 ? -marginY : 0;

                    // save and restore keep the translation from affecting later drawing on the
                    // same canvas.
                    canvas.save();
                    canvas.translate(x, y);
                    textObject.draw(canvas, true, false);
                    canvas.restore();
                }
            } else if ("Image".equals(mode)) {
                if (image != null) {
                    final int imageW = image.getWidth();
                    final int imageH = image.getHeight();
                    final int drawWidth;
                    final int drawHeight;

                    if (keepAspectRatio) {
                        // Fits the bitmap inside the target box. A 400×600 bitmap fitted into
                        // 160×120 gives scale min(0.4, 0.2) = 0.2 and draws at 80×120. The
                        // Math.max calls keep a zero-sized bitmap from dividing by zero and keep
                        // the result at least 1×1.
                        float scale = Math.min(imageWidth / (float) Math.max(imageW, 1), imageHeight / (float) Math.max(imageH, 1));
                        drawWidth = Math.max((int) (imageW * scale), 1);
                        drawHeight = Math.max((int) (imageH * scale), 1);
                    } else {
                        // Without aspect kept, the bitmap is stretched to exactly the target size.
                        drawWidth = imageWidth;
                        drawHeight = imageHeight;
                    }

                    final int horizontalAlign = position.getHorizontalAlign();
                    final int verticalAlign = position.getVerticalAlign();
                    // Left or top alignment uses the margin; right or bottom places the far edge
                    // margin pixels from the view edge; centered ignores the margin. With
                    // viewWidth 1000, drawWidth 80 and marginX 8, right alignment gives dstX 912
                    // and centered gives 460.
                    final int dstX = horizontalAlign < 0 ? marginX : horizontalAlign > 0 ? viewWidth - marginX - drawWidth : (viewWidth - drawWidth) / 2;
                    final int dstY = verticalAlign < 0 ? marginY : verticalAlign > 0 ? viewHeight - marginY - drawHeight : (viewHeight - drawHeight) / 2;

                    Rect src = new Rect(0, 0, imageW, imageH);
                    Rect dst = new Rect(dstX, dstY, dstX + drawWidth, dstY + drawHeight);
                    // Alpha and blend mode are set again on each call because the paint is shared.
                    paint.setAlpha(alpha);
                    BlendModes.applyTo(blendMode, paint);
                    BitmapUtils.drawBitmap(canvas, image, src, dst, paint, false);
                }
            }
        }
    }

    /**
     * Hands a chosen uri to the media permission step and, in its callback, makes it the current
     * image source; a null uri, or one that Lifecycle.isBlocked reports, changes nothing.
     */
    private void loadImage(Context context, Uri uri, boolean allowDuplicate) {
        if (uri == null) {
            return;
        }

        if (Lifecycle.isBlocked(context, uri)) {
            return;
        }

        MediaStorePermissions.ensureMediaPermission(context,
                0,
                uri,
                false,
                allowDuplicate,
                new MediaStorePermissions.PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        // Records the uri and looks up its display name for the image source
                        // button.
                        imageUri = uri;
                        imageName = imageUri != null ? StorageUtils.getDisplayName(context, imageUri) : null;
                        // Relabels the button that started the pick once and then forgets it, so
                        // later loads do not touch a stale button.
                        if (textButton != null) {
                            textButton.setText(imageUri != null ? imageName : ResourceUtils.getString(context, 654));
                            textButton = null;
                        }
                    }
                });
    }

    /**
     * Result path for pickers that return through the activity; pickUriResult gets the same 3000
     * used in ImagePickClickListener, and loadImage ignores a null result.
     */
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        final Uri uri2 = ImagePicker.pickUriResult(3000, requestCode, resultCode, data);
        loadImage(context, uri2, true);
    }

    /**
     * Releases the decoded bitmap and keeps whatever BitmapUtils.recycle returns; renderImage
     * decodes again on the next image-mode call.
     */
    public void copyImage() {
        if (image != null) {
            image = BitmapUtils.recycle(image);
        }
    }

    /**
     * Prepares the overlay for a canvas of cw×ch and must run before draw. It returns null when
     * there is nothing to do or preparation succeeds, and returns a two-element array of message
     * and detail when image decoding fails.
     */
    public final String[] renderImage(Context context, int cw, int ch) {
        viewWidth = cw;
        viewHeight = ch;

        if (enabled) {
            if ("Text".equals(mode)) {
                if (textObject != null && textSize > 0) {
                    // Rebuilds the text from the captured content with the current alpha and blend
                    // mode, then sets its origin and lays it out over the full cw×ch area.
                    renderer.clear();
                    textObject.setAlpha(alpha);
                    textObject.getBlendMode().copyFrom(blendMode);
                    textObject.setTextContent(textValue, renderer.getValues(), layer, mirrored);
                    textObject.setOrigin(viewWidth, viewHeight);
                    textObject.onLayout(0, 0, viewWidth, viewHeight);
                }
            } else if ("Image".equals(mode)) {
                if (imageUri != null) {
                    // The previous bitmap is released before decoding, so the image is decoded
                    // again from the uri on every call.
                    image = BitmapUtils.recycle(image);
                    try {
                        image = BitmapUtils.decodeUri(
                                context,
                                imageUri,
                                Bitmap.Config.ARGB_8888,
                                false,
                                new BitmapUtils.DecodeCallback() {
                                    // Every format and size is accepted; only the sample size is
                                    // chosen.
                                    @Override
                                    public boolean accept(LBitmapCodec.ImageFormat format, int width, int height) {
                                        return true;
                                    }

                                    /**
                                     * Picks a power-of-two sample size that keeps the decoded image
                                     * larger than the target size.
                                     */
                                    @Override
                                    public int getSampleSize(int imageWidth, int imageHeight) {
                                        if (keepAspectRatio) {
                                            // keep each side at least twice the target side
                                            int sampleSize = 1;
                                            // Doubles until both sides fall below twice the target
                                            // times the sample. For a 4000×3000 image with target
                                            // 160×120, the limits at 8 are 2560×1920, which are
                                            // still reached; at 16 they are 5120×3840, so 16 is
                                            // returned and the decoded image is about 250×187.
                                            while (imageWidth >= (ObjectEditor.this.imageWidth * 2) * sampleSize
                                                    || imageHeight >= (ObjectEditor.this.imageHeight * 2) * sampleSize) {
                                                sampleSize *= 2;
                                            }
                                            return sampleSize;
                                        } else {
                                            // keep the pixel count at least four times the target area
                                            long imagePixels = (long) imageWidth * imageHeight;
                                            // Long arithmetic keeps large pixel counts from
                                            // overflowing int. For 4000×3000 (12,000,000 pixels)
                                            // and target 160×120, the limit is 76,800 × s²: at 8
                                            // it is 4,915,200, which is still reached, and at 16
                                            // it is 19,660,800, which is not, so 16 is returned.
                                            long targetPixels = 4 * (long) ObjectEditor.this.imageWidth * ObjectEditor.this.imageHeight;

                                            int sampleSize = 1;
                                            while (imagePixels >= targetPixels * sampleSize * sampleSize) {
                                                sampleSize *= 2;
                                            }
                                            return sampleSize;
                                        }
                                    }
                                });
                    } catch (LException e) {
                        // The exception is logged, and the returned pair holds a user message
                        // naming the uri, followed by the exception's detail text.
                        final String[] errors = new String[2];
                        Log2.logException(e);
                        errors[0] = ResourceUtils.getString(context, 265) + " : " + imageUri.toString() + " : " + e.getErrorMessage(context);
                        errors[1] = e.getErrorDetail();
                        return errors;
                    }
                }
            }
        }

        // Null means no error to report.
        return null;
    }
}
