/*
 * Shows a horizontal row of background options for an export image format: a color button that
 * opens a color picker, a GIF transparency button that opens a mode dialog, and an info button
 * that explains the options. setImageFormat decides which buttons are visible and loads the saved
 * color and GIF mode from an OptionStore. User edits are written back through the same store and
 * then fire OnOptionChangedListener. The GIF mode lives in gifMode and minOpaqueAlpha. These are
 * serialized as strings like "T:100" and, while the format is GIF, the threshold is also mirrored
 * into Settings2 under "Gif:MinOpaqueAlpha".
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pdf.Settings2;
import app.storage.Template;
import app.ui.drawable.TintedDrawable;
import lib.image.bitmap.LBitmapCodec.ImageFormat;
import lib.widget.ColorLabelView;
import lib.widget.ColorPickerBase;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import res.ColorIds;
import res.DrawableIds;
import util.ResourceUtils;

public class ImageBackgroundOptionView extends LinearLayout {

    /**
     * Persistence hook for the saved background color per format and the serialized GIF mode
     * string; every use checks it for null, and when it is null nothing is loaded or saved.
     */
    public interface OptionStore {
        String getSavedGifMode();
        void saveGifMode(String gifMode);
        int getBackgroundColor(ImageFormat format);
        void setBackgroundColor(ImageFormat format, int color);
    }

    private final Settings2 settings;
    private final OptionStore store;
    private ImageFormat format;
    private final String label;
    private final Template alphaTemplate;
    private final ColorLabelView colorButton;
    private final ColorLabelView alphaButton;
    private final ImageButton formatButton;
    private final LayoutParams wideParams;
    private final LayoutParams wrapParams;

    // 0: opaque ("O"), 1: transparent below minOpaqueAlpha ("T")
    private int gifMode = 0;
    /**
     * Alpha threshold used in transparent mode; setGifColorMode and the dialog slider both keep it
     * within 64..192.
     */
    private int minOpaqueAlpha = 128;
    private OnOptionChangedListener optionListener;

    /**
     * Uses a default store backed by AppSettings: JPEG, PDF and GIF each have their own saved
     * color, any other format reads as black, and writes for other formats are dropped.
     */
    public ImageBackgroundOptionView(Context context, ImageFormat format, Settings2 settings) {
        this(context, format, settings, new OptionStore() {
            @Override
            public String getSavedGifMode() {
                return AppSettings.getGifColorMode();
            }

            @Override
            public void saveGifMode(String mode) {
                AppSettings.setGifColorMode(mode);
            }

            @Override
            public int getBackgroundColor(ImageFormat format) {
                if (format == ImageFormat.JPEG)
                    return AppSettings.getDefaultBackgroundColor();
                if (format == ImageFormat.PDF)
                    return AppSettings.getPdfBackgroundColor();
                if (format == ImageFormat.GIF)
                    return AppSettings.getGifBackgroundColor();
                return Color.BLACK;
            }

            @Override
            public void setBackgroundColor(ImageFormat format, int color) {
                if (format == ImageFormat.JPEG)
                    AppSettings.setDefaultBackgroundColor(color);
                else if (format == ImageFormat.PDF)
                    AppSettings.setPdfBackgroundColor(color);
                else if (format == ImageFormat.GIF)
                    AppSettings.setGifBackgroundColor(color);
            }
        });
    }

    /**
     * Builds the three child views in order (color, GIF alpha, info), then applies the format;
     * store must be assigned before setImageFormat because that method reads it.
     */
    public ImageBackgroundOptionView(Context context, ImageFormat format, Settings2 settings,
                                     OptionStore store) {
        super(context);
        setOrientation(HORIZONTAL);

        this.settings = settings;
        this.store = store;
        label = ResourceUtils.getString(context, 418);
        alphaTemplate = new Template(ResourceUtils.getString(context, 102) + " < {#alpha#}");

        // The color and alpha buttons share these weight-1 params, so they split the free width
        // evenly.
        LayoutParams lparams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        colorButton = new ColorLabelView(context);
        colorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerBase cpb = new ColorPickerBase() {
                    @Override
                    public int getInitialColor() {
                        return colorButton.getColor();
                    }

                    @Override
                    public void onColorSelected(int color) {
                        // The comparison happens before setColor overwrites the old value, so
                        // picking the same color neither persists nor notifies listeners.
                        boolean changed = color != colorButton.getColor();
                        colorButton.setColor(color);
                        if (changed) {
                            if (ImageBackgroundOptionView.this.store != null)
                                ImageBackgroundOptionView.this.store.setBackgroundColor(ImageBackgroundOptionView.this.format, color);
                            if (optionListener != null) {
                                // Listener failures are logged and swallowed so they cannot break
                                // the picker callback.
                                try {
                                    optionListener.onOptionChanged();
                                } catch (Exception e) {Log2.error(e);}
                            }
                        }
                    }
                };
                cpb.setTitle(ResourceUtils.getString(context, 142));
                // Background colors are picked without the alpha channel or the eyedropper.
                cpb.setAlphaEnabled(false);
                cpb.setEyedropperEnabled(false);
                cpb.buildView(context);
            }
        });
        addView(colorButton, lparams);

        alphaButton = new ColorLabelView(context);
        alphaButton.setColor(Color.TRANSPARENT);
        // The real text is filled in by updateLabels once the format and GIF mode are known.
        alphaButton.setText("");
        alphaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showGifOptionsDialog();
            }
        });
        addView(alphaButton, lparams);

        formatButton = ViewUtils.createSpinner(context);
        formatButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.INFO_ICON));
        TintedDrawable d = new TintedDrawable(context);
        d.setRadius(ViewUtils.getTwoDp(context));
        d.setTintList(ResourceUtils.getColorStateList(context, ColorIds.BUTTON_TINT));
        formatButton.setBackground(d);
        formatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFormatInfoDialog();
            }
        });

        // wideParams stretches the info button while the alpha button is hidden; wrapParams
        // shrinks it to its content when the alpha button takes that space.
        wideParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        wrapParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(formatButton, wrapParams);

        // updateLabels runs afterwards so the alpha button gets its label even when the format is
        // not GIF and setGifColorMode is skipped.
        setImageFormat(format);
        updateLabels();
    }

    /**
     * JPEG and PDF show the color and info buttons, GIF also shows the alpha button and restores
     * the saved mode, and any other format hides the whole view. Colors loaded from the store
     * replace the current one without calling the listener.
     */
    public void setImageFormat(ImageFormat format) {
        this.format = format;

        if (this.format == ImageFormat.JPEG) {
            alphaButton.setVisibility(GONE);
            formatButton.setLayoutParams(wideParams);
            setVisibility(VISIBLE);

            if (store != null)
                setImageBackgroundColor(store.getBackgroundColor(this.format));
        } else if (this.format == ImageFormat.PDF) {
            alphaButton.setVisibility(GONE);
            formatButton.setLayoutParams(wideParams);
            setVisibility(VISIBLE);

            if (store != null)
                setImageBackgroundColor(store.getBackgroundColor(this.format));
        } else if (this.format == ImageFormat.GIF) {
            alphaButton.setVisibility(VISIBLE);
            formatButton.setLayoutParams(wrapParams);
            setVisibility(VISIBLE);

            if (store != null) {
                setImageBackgroundColor(store.getBackgroundColor(this.format));
                setGifColorMode(store.getSavedGifMode());
            }
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Builds a read-only help dialog: a bold heading and body text about the background color,
     * plus a second heading and body only when the format is GIF; its single button just
     * dismisses.
     */
    private void showFormatInfoDialog() {
        final Context context = getContext();
        OptionDialogBuilder pwin = new OptionDialogBuilder(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int padding = ResourceUtils.dpToPx(context, 8);
        TextView textView = ViewUtils.createStartAlignedTextView(context);
        textView.setText(ResourceUtils.getString(context, 142));
        textView.setTypeface(null, Typeface.BOLD);
        layout.addView(textView);
        textView = ViewUtils.createStartAlignedTextView(context);
        textView.setText(ResourceUtils.getString(context, 392));
        textView.setPaddingRelative(padding, padding/2, 0, 0);
        layout.addView(textView);
        if (format == ImageFormat.GIF) {
            textView = ViewUtils.createStartAlignedTextView(context);
            textView.setText(ResourceUtils.getString(context, 143));
            textView.setTypeface(null, Typeface.BOLD);
            textView.setPadding(0, padding*2, 0, 0);
            layout.addView(textView);
            textView = ViewUtils.createStartAlignedTextView(context);
            textView.setText(ResourceUtils.getString(context, 393));
            textView.setPaddingRelative(padding, padding/2, 0, 0);
            layout.addView(textView);
        }
        pwin.setButtonText(0,
                ResourceUtils.getString(context, 48));
        pwin.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
            }
        });
        pwin.setCustomView(layout);
        pwin.show();
    }

    /**
     * Edits a working copy of the GIF mode: the two toggle buttons and the slider change only
     * dialog views, and gifMode and minOpaqueAlpha are committed only when button index 0 is
     * pressed.
     */
    private void showGifOptionsDialog() {
        final Context context = getContext();
        OptionDialogBuilder optionDialog = new OptionDialogBuilder(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(bar);
        LayoutParams lparams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        final Button labelOption = ViewUtils.createAppCompatWidget(context);
        labelOption.setText(label);
        labelOption.setSingleLine(true);
        bar.addView(labelOption, lparams);
        final Button alphaOption = ViewUtils.createAppCompatWidget(context);
        // alphaTemplate is shared with updateLabels, which puts its own value before rendering, so
        // slider previews here do not leak into the row label.
        alphaTemplate.putValue("alpha", ""+ minOpaqueAlpha);
        alphaOption.setText(alphaTemplate.render());
        alphaOption.setSingleLine(true);
        bar.addView(alphaOption, lparams);
        LinearLayout bar2 = new LinearLayout(context);
        bar2.setOrientation(LinearLayout.HORIZONTAL);
        bar2.setPadding(0, ResourceUtils.dpToPx(context, 16), 0, 0);
        layout.addView(bar2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        final LabeledSlider slider = new LabeledSlider(context);
        // Same 64..192 bounds that setGifColorMode clamps to, so a restored value always fits the
        // slider.
        slider.setRange(64, 192);
        slider.setProgress(minOpaqueAlpha);
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
                alphaTemplate.putValue("alpha", ""+ progress);
                alphaOption.setText(alphaTemplate.render());
            }
            @Override
            public void onStartTrackingTouch(LabeledSlider slider) {}
            @Override
            public void onStopTrackingTouch(LabeledSlider slider) {}
            @Override
            public String formatLabel(int progress) {return null;}
        });
        slider.addLabelView(null);
        bar2.addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1));

        // INVISIBLE rather than GONE keeps the slider row's space, so toggling modes does not
        // resize the dialog.
        if (gifMode == 1) {
            labelOption.setSelected(false);
            alphaOption.setSelected(true);
            bar2.setVisibility(VISIBLE);
        } else {
            labelOption.setSelected(true);
            alphaOption.setSelected(false);
            bar2.setVisibility(INVISIBLE);
        }
        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == labelOption) {
                    labelOption.setSelected(true);
                    alphaOption.setSelected(false);
                    bar2.setVisibility(INVISIBLE);
                } else if (v == alphaOption) {
                    labelOption.setSelected(false);
                    alphaOption.setSelected(true);
                    bar2.setVisibility(VISIBLE);
                }
            }
        };
        labelOption.setOnClickListener(l);
        alphaOption.setOnClickListener(l);

        optionDialog.setTitle(ResourceUtils.getString(context, 143));
        optionDialog.setButtonText(1,
                ResourceUtils.getString(context, 51));
        optionDialog.setButtonText(0,
                ResourceUtils.getString(context, 53));
        optionDialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
                // Only index 0 applies the edits; any other button just closes the dialog and
                // drops them.
                if (which == 0) {
                    if (alphaOption.isSelected())
                        gifMode = 1;
                    else
                        gifMode = 0;
                    // The slider value is kept even in opaque mode, so getGifColorMode still
                    // encodes it, e.g. "O:96", and the next dialog starts from it.
                    minOpaqueAlpha = slider.getProgress();
                    // updateLabels must run after both fields are set, because it renders the
                    // label and writes the threshold to Settings2.
                    updateLabels();
                    if (store != null)
                        store.saveGifMode(getGifColorMode());
                    if (optionListener != null) {
                        try {
                            optionListener.onOptionChanged();
                        } catch (Exception e) {
                            Log2.error(e);
                        }
                    }
                }
            }
        });
        optionDialog.setCustomView(layout);
        optionDialog.setSizePercent(420, 0);
        optionDialog.show();
    }

    /**
     * In transparent mode renders alphaTemplate with the threshold, so 100 gives text ending in "
     * < 100"; in opaque mode shows the plain label. When the format is GIF it also stores
     * getGifMinOpaqueValue in Settings2, which is 0 for opaque mode.
     */
    private void updateLabels() {
        if (gifMode == 1) {
            alphaTemplate.putValue("alpha", "" + minOpaqueAlpha);
            alphaButton.setText(alphaTemplate.render());
        } else {
            alphaButton.setText(label);
        }
        if (format == ImageFormat.GIF)
            Settings2.putInt(settings, "Gif:MinOpaqueAlpha", getGifMinOpaqueValue());
    }

    /**
     * Serializes the mode for the store: gifMode 1 with threshold 100 gives "T:100", gifMode 0
     * with 128 gives "O:128"; setGifColorMode parses this back.
     */
    public String getGifColorMode() {
        return (gifMode == 0 ? "O" : "T") + ":" + minOpaqueAlpha;
    }

    /**
     * Zero signals no transparency; in transparent mode the threshold itself is returned.
     */
    public int getGifMinOpaqueValue() {
        return gifMode == 1 ? minOpaqueAlpha : 0;
    }

    public int getImageBackgroundColor() {
        return colorButton.getColor();
    }

    /**
     * Parses strings made by getGifColorMode. Null or a string without ':' resets to opaque at
     * 128; a first field other than "T" means opaque; an unparsable number keeps 128; the number
     * is clamped, so "T:300" gives 192 and "T:10" gives 64. Fields after the second are ignored,
     * and the listener is not notified.
     */
    public void setGifColorMode(String mode) {
        int alpha = 128;
        String[] sa = mode == null ? null : mode.split(":");
        if (sa == null || sa.length < 2) {
            gifMode = 0;
            minOpaqueAlpha = alpha;
            updateLabels();
            return;
        }
        if ("T".equals(sa[0]))
            gifMode = 1;
        else
            gifMode = 0;
        try {
            alpha = Integer.parseInt(sa[1]);
        } catch (Exception ignore) {}
        minOpaqueAlpha = Math.min(Math.max(alpha, 64), 192);
        updateLabels();
    }

    /**
     * Only updates the button; unlike a picker choice, it neither writes to the store nor notifies
     * the listener.
     */
    public void setImageBackgroundColor(int color) {
        colorButton.setColor(color);
    }

    public void setOnImageBackgroundOptionChangedListener(OnOptionChangedListener listener) {
        optionListener = listener;
    }

    /**
     * Fired after the user picks a different color or confirms the GIF dialog, once the store has
     * been written.
     */
    public interface OnOptionChangedListener {
        void onOptionChanged();
    }
}
