/*
 * Builds a horizontal row of export controls: a quality button that opens a slider popup, an
 * optional size button that estimates output size in the background, an optional chroma
 * subsampling picker for JPEG and PDF, and a WebP compression picker added on Android 11 and up.
 * setImageFormat decides which extra controls show and loads their saved values from AppSettings.
 * Changes made in the pickers, and the callbacks from MetadataOptions and
 * ImageBackgroundOptionView, go through cancelOrReset. That method drops a cached or running
 * estimate, so the size button shows "?" again. Estimates run on a worker thread and report back
 * through the WeakHandler, where request ids discard stale results.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.dialog.ImageBackgroundOptionView;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.ActionRow;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.ViewUtils;
import log.Log2;
import app.pdf.Settings2;
import app.storage.Formats;
import app.storage.WeakHandler;
import util.ResourceUtils;

/**
 * Serves as its own WeakHandler listener, with what 0 for spinner ticks and what 1 for estimate
 * results, and as listener for metadata and background option changes, which only invalidate the
 * size estimate.
 */
public class QualityControlView extends LinearLayout implements WeakHandler.MessageListener, MetadataOptions.Callback, ImageBackgroundOptionView.OnOptionChangedListener {
    /**
     * Given by the owner through setSizeCalculator and called on a worker thread with the quality
     * captured when the estimate began; its result is passed to Formats.formatSize, while a
     * negative value or a thrown error leaves the size unknown.
     */
    public interface SizeCalculator {
        int calculateSize(int quality);
    }

    /**
     * The Settings2 target where updateSubsamplingText and updateWebpText record the current
     * choice under format-specific keys.
     */
    private final Settings2 statsLog;

    private final Button qualityButton;
    private final Button sizeButton;
    private final ImageButton subsamplingButton;
    /**
     * Not final: setImageFormat creates it the first time WebP is chosen on Android 11 or later,
     * and it stays null until then.
     */
    private Button compressionButton;

    private final String qualityPrefix;
    private final String sizePrefix;
    private final int colorNormal;
    private final int colorWarning;

    /**
     * After construction, the slider range and the clamp in setQuality keep this between
     * AppSettings.getMinQuality() and 100.
     */
    private int quality = 90; // Selected by user
    private int defaultQuality = 100;
    /**
     * Stored as the digits of the ratio: 444, 422, 420 or 411, matching the four picker entries in
     * order.
     */
    private int subsampling = 444; // Selected by user

    /**
     * Negative means unknown and is shown as "?"; the size button starts a new estimate only while
     * this is negative.
     */
    private int estimateResult = -1; // Cached estimate result
    /**
     * 0 or 1, the index of the chosen entry in showWebpPicker.
     */
    private int webpCompressionType = 0; // Selected by user

    private LBitmapCodec.ImageFormat imageFormat;

    private WeakHandler messageHandler;
    private SizeCalculator sizeCalculator; // For size estimation

    private boolean estimating = false; // Is there a pending estimate request?
    /**
     * Incremented both when a request starts and when finishEstimate ends one, so only the result
     * of the newest running request matches in onMessage.
     */
    private int requestId = 0; // Id of last request being sent

    // Used by loading animation
    private int animationFrame = 0;
    /**
     * Eight frames stepped every 250 ms, so the dot sweeps right and back in two seconds.
     */
    private final String[] spinnerFrames = {
        "●‐‐‐‐", "‐●‐‐‐", "‐‐●‐‐", "‐‐‐●‐",
        "‐‐‐‐●", "‐‐‐●‐", "‐‐●‐‐", "‐●‐‐‐"
    };

    /**
     * Held weakly so this control does not keep the root alive; showQualityPicker falls back to
     * this view when it is unset or cleared.
     */
    private WeakReference overflowRootView;

    /**
     * Builds the row in order: the quality button, then the optional size button, then the
     * optional subsampling button. setImageFormat runs last because it needs those buttons in
     * place and may insert the compression button at index 0, to the left of the others.
     */
    public QualityControlView(Context context, LBitmapCodec.ImageFormat _imageFormat, boolean showSizeButton, boolean showSubsamplingButton, Settings2 _statsLog) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        statsLog = _statsLog;

        qualityPrefix = ResourceUtils.getString(context, 96) + ": ";
        sizePrefix = ResourceUtils.getString(context, 152) + ": ";
        colorNormal = ResourceUtils.getThemeColor(context, android.R.attr.textColorPrimary);
        colorWarning = ResourceUtils.getThemeColor(context, res.AttrIds.colorHighlight);

        // add quality button
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        qualityButton = ViewUtils.createAppCompatWidget(context);
        qualityButton.setSingleLine(true);
        qualityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityPicker(context);
            }
        });
        updateQualityText();
        addView(qualityButton, lp1);

        // add estimate button
        if (showSizeButton) {
            sizeButton = ViewUtils.createAppCompatWidget(context);
            sizeButton.setSingleLine(true);
            sizeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A cached result is kept until something invalidates it, so clicking again
                    // does not rerun the calculation.
                    if (estimateResult < 0) {
                        startEstimate();
                    }
                }
            });
            updateSizeText();
            addView(sizeButton, lp1);

            // Created only together with the size button, since only startEstimate and its spinner
            // send messages.
            messageHandler = new WeakHandler(this);
        }
        else {
            sizeButton = null;
        }

        // add subsampling button
        if (showSubsamplingButton) {
            subsamplingButton = ViewUtils.createSpinner(context);
            subsamplingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubsamplingPicker(context);
                }
            });
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(subsamplingButton, lp2);
        }
        else {
            subsamplingButton = null;
        }

        setImageFormat(_imageFormat);
    }

    private void updateQualityText() {
        qualityButton.setText(qualityPrefix + quality);
        // Values below 80 are drawn in the highlight color: 75 is shown as a warning, while 80
        // uses the normal color.
        qualityButton.setTextColor(quality < 80 ? colorWarning : colorNormal);
    }

    private void updateSizeText() {
        if (sizeButton == null) {
            return;
        }

        // -1 covers both the case of no estimate yet and the case of a failed one.
        if (estimateResult < 0) {
            sizeButton.setText(sizePrefix + "?");
        }
        else {
            sizeButton.setText(Formats.formatSize(estimateResult));
        }
    }

    private void updateSubsamplingText() {
        if (subsamplingButton == null) {
            return;
        }

        Context context = getContext();

        // Tint the icon when chroma is subsampled
        if (subsampling == 422 ||
            subsampling == 420 ||
            subsampling == 411) {
            subsamplingButton.setImageDrawable(
                ResourceUtils.getTintedDrawable(context, res.DrawableIds.ic_subsampling,
                    ColorStateList.valueOf(ResourceUtils.getThemeColor(context, res.AttrIds.colorHighlight))));
        }
        else {
            subsamplingButton.setImageDrawable(
                ResourceUtils.getDrawable(context, res.DrawableIds.ic_subsampling));
        }

        // Only JPEG and PDF have a recorded subsampling key; for other formats nothing is recorded
        // here.
        if (imageFormat == LBitmapCodec.ImageFormat.JPEG) {
            Settings2.putInt(statsLog, "Jpeg:Subsampling", subsampling);
        }
        else if (imageFormat == LBitmapCodec.ImageFormat.PDF) {
            Settings2.putInt(statsLog, "Pdf:Subsampling", subsampling);
        }
    }

    private void updateWebpText() {
        if (compressionButton == null) {
            return;
        }

        Context context = getContext();
        String text;

        // The label order follows the option array in showWebpPicker, so type 1 takes the second
        // string and any other value the first.
        if (webpCompressionType == 1) {
            text = ResourceUtils.getString(context, 210);
        }
        else {
            text = ResourceUtils.getString(context, 209);
        }

        compressionButton.setText(text);
        Settings2.putInt(statsLog, "WebP:CompressionType", webpCompressionType);
    }

    /**
     * Called after each setting change that affects the estimate. A running estimate is ended with
     * -1, which also voids its pending result, and a finished one is cleared; if neither exists,
     * the text already reads "?" and nothing changes.
     */
    private void cancelOrReset() {
        if (estimating) {
            finishEstimate(-1);
        }
        else if (estimateResult >= 0) {
            estimateResult = -1;
            updateSizeText();
        }
    }

    private void showQualityPicker(final Context context) {
        final QuickActionPopup sheet = new QuickActionPopup(context);

        final int padding = ResourceUtils.getPixelSize(context, 6);
        final LinearLayout sheetView = new LinearLayout(context);
        sheetView.setOrientation(HORIZONTAL);
        sheetView.setGravity(Gravity.CENTER_VERTICAL);
        sheetView.setPadding(padding, padding, padding, padding);

        // Size the popup to the overflow root view, or to this view if there is none
        View boundsView = overflowRootView != null
            ? (View)overflowRootView.get() : null;
        if (boundsView == null) {
            boundsView = this;
        }
        // The minimum width comes from sheet.getAvailableWidth applied to the bounds view's width,
        // so the slider spans that area.
        sheetView.setMinimumWidth(sheet.getAvailableWidth(boundsView.getWidth()));

        // add a slider
        final LabeledSlider slider = new LabeledSlider(context);
        // The lower bound matches the minimum that setQuality clamps to, so both paths agree on
        // the valid range.
        slider.setRange(AppSettings.getMinQuality(), 100);
        slider.setProgress(quality);
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LabeledSlider slider, int progress, boolean fromUser) {
                // Each slider step updates quality at once and drops any estimate, because that
                // estimate was computed for the old quality.
                quality = progress;
                updateQualityText();
                cancelOrReset();
            }

            @Override
            public String formatLabel(int progress) {
                return null;
            }

            @Override
            public void onStartTrackingTouch(LabeledSlider slider) {}

            @Override
            public void onStopTrackingTouch(LabeledSlider slider) {}
        });
        slider.addLabelView(null);
        sheetView.addView(slider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

        sheet.setContentView(sheetView);
        sheet.show(boundsView);
    }

    private void showSubsamplingPicker(final Context context) {
        final OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 53));

        //
        // Setup dialog checklist with sampling factors
        //

        ArrayList<OptionDialogBuilder.ListItem> options = new ArrayList<OptionDialogBuilder.ListItem>();
        options.add(new OptionDialogBuilder.ListItem("4:4:4", ResourceUtils.getString(context, 205)));
        options.add(new OptionDialogBuilder.ListItem("4:2:2", ResourceUtils.getString(context, 206)));
        options.add(new OptionDialogBuilder.ListItem("4:2:0", ResourceUtils.getString(context, 207)));
        options.add(new OptionDialogBuilder.ListItem("4:1:1", ResourceUtils.getString(context, 208)));

        // Maps the stored value back to a list index; any value other than 422, 420 or 411 selects
        // the 4:4:4 entry.
        int selectedIndex = 0;

        if (subsampling == 422) {
            selectedIndex = 1;
        }
        else if (subsampling == 420) {
            selectedIndex = 2;
        }
        else if (subsampling == 411) {
            selectedIndex = 3;
        }

        // Use an array here so it can be mutated by an inner class
        final int[] selected = new int[] { subsampling };

        builder.setItemFlag(6L, true);
        builder.setItems(options, selectedIndex);
        // Picking an entry only records the pending choice in selected; nothing is applied until a
        // dialog button is pressed.
        builder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder builder, int index) {
                if (index == 1) {
                    selected[0] = 422;
                }
                else if (index == 2) {
                    selected[0] = 420;
                }
                else if (index == 3) {
                    selected[0] = 411;
                }
                else {
                    selected[0] = 444;
                }
            }
        });

        //
        // Add faq learn more button
        //

        ActionRow actionRow = new ActionRow(context);
        actionRow.addTextButton(ResourceUtils.getString(context, 204), res.DrawableIds.ic_help, new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks2.openFaq(context, "chroma-subsampling");
            }
        });
        builder.setContentViewWithDivider(actionRow, true);

        //
        // Handle dialog button clicks
        //

        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int id) {
                builder.dismissDialog();
                // Only button id 0 applies the choice; any other button, or a choice equal to the
                // current value, just closes the dialog.
                if (id != 0 || selected[0] == subsampling) {
                    return;
                }

                subsampling = selected[0];

                // The choice is saved per format, so JPEG and PDF keep separate values, which
                // setImageFormat loads back.
                if (imageFormat == LBitmapCodec.ImageFormat.JPEG) {
                    AppSettings.setJpegSubsampling(subsampling);
                }
                else if (imageFormat == LBitmapCodec.ImageFormat.PDF) {
                    AppSettings.setPdfSubsampling(subsampling);
                }

                updateSubsamplingText();

                cancelOrReset();
            }
        });

        builder.show();
    }

    private void showWebpPicker(final Context context) {
        final OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setButtonText(1, ResourceUtils.getString(context, 51));

        //
        // Setup dialog checklist with WebP compression types
        //

        String[] options = new String[] {
            ResourceUtils.getString(context, 209),
            ResourceUtils.getString(context, 210)
        };

        // Any type other than 1 preselects the first entry.
        int selectedIndex = webpCompressionType == 1 ? 1 : 0;
        builder.setItemsArray(options, selectedIndex);
        builder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder builder, int index) {
                // Unlike the subsampling picker, a selection here applies at once and closes the
                // dialog; the dialog buttons only dismiss it.
                builder.dismissDialog();

                if (index == webpCompressionType) {
                    return;
                }

                // The list index is stored directly as the type, 0 or 1.
                webpCompressionType = index;
                AppSettings.setWebpCompressionType(index);
                updateWebpText();

                cancelOrReset();
            }
        });
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int id) {
                builder.dismissDialog();
            }
        });

        //
        // Add faq learn more button
        //

        ActionRow actionRow = new ActionRow(context);
        actionRow.addTextButton(ResourceUtils.getString(context, 62), res.DrawableIds.ic_help, new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks2.openFaq(context, "webp-compression-format");
            }
        });
        builder.setContentViewWithDivider(actionRow, true);

        builder.show();
    }

    /**
     * Runs only when a calculator is set and no estimate is running. Message 0 starts the spinner
     * while a new thread computes the size; the result comes back as message 1, with the request
     * id in arg1 and the size in arg2.
     */
    private void startEstimate() {
        if (sizeCalculator == null) {
            return;
        }

        if (estimating) {
            return;
        }

        estimating = true;
        // For example, with requestId at 3 this request gets id 4.
        final int id = ++requestId; // The id of this new request
        final int requestQuality = quality; // Use a local variable since 'quality' can be changed while sizing

        animationFrame = 0;
        messageHandler.sendEmptyMessage(0);

        new Thread() {
            @Override
            public void run() {
                int result;
                try {
                    result = sizeCalculator.calculateSize(requestQuality);
                }
                catch (Throwable t) {
                    Log2.error(t);
                    result = -1;
                }
                // The result goes back through the handler rather than touching views from this
                // worker thread.
                messageHandler.sendMessage(messageHandler.obtainMessage(1, id, result));
            }
        }.start();
    }

    /**
     * Acts only while estimating, so a late call after a cancel does nothing.
     */
    private void finishEstimate(int result) {
        if (!estimating) {
            return;
        }

        estimating = false;
        // Bumping the id here means a result still in flight from a cancelled or superseded
        // request no longer matches in onMessage and is dropped.
        requestId++;
        estimateResult = result;

        // Removes the queued spinner tick so the next frame does not overwrite the size text set
        // below.
        messageHandler.removeMessages(0);

        updateSizeText();
    }

    @Override
    public void onMessage(WeakHandler handler, Message msg) {
        // Ignores messages from any handler other than the current one.
        if (handler != messageHandler) {
            return;
        }

        if (msg.what == 0) {
            // Ticks stop rescheduling once estimating turns false; finishEstimate also removes the
            // tick already queued.
            if (estimating) {
                sizeButton.setText(spinnerFrames[animationFrame]);
                // For example, frame 7 wraps to (7 + 1) % 8 = 0.
                animationFrame = (animationFrame + 1) % spinnerFrames.length;
                messageHandler.sendEmptyMessageDelayed(0, 250);
            }
        }
        else if (msg.what == 1) {
            // Continuing the example, request 4 finishes only while requestId is still 4; if a
            // cancel bumped it to 5, the result is dropped. After it finishes, requestId becomes 5
            // and the next request gets 6.
            if (msg.arg1 == requestId) {
                finishEstimate(msg.arg2);
            }
        }
    }

    @Override
    public void onOptionChanged() {
        cancelOrReset();
    }

    @Override
    public void onChanged() {
        cancelOrReset();
    }

    public int getQuality() {
        return quality;
    }

    public int getSubsampling() {
        return subsampling;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The handler exists only when the size button was built. This reattaches the view as
        // listener after onDetachedFromWindow cleared it, so spinner and result messages reach
        // onMessage again.
        if (messageHandler != null) {
            if (messageHandler.getListener() != this) {
                messageHandler.setListener(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (messageHandler != null) {
            messageHandler.clearListener();
        }
    }

    public void setDefaultQuality(int _defaultQuality) {
        defaultQuality = _defaultQuality;
    }

    /**
     * Switching format reloads the saved subsampling or compression type for that format and
     * toggles which extra buttons are visible.
     */
    public void setImageFormat(LBitmapCodec.ImageFormat _imageFormat) {
        imageFormat = _imageFormat;

        if (imageFormat == LBitmapCodec.ImageFormat.JPEG) {
            // Update chroma subsampling widget
            subsampling = AppSettings.getJpegSubsampling();
            updateSubsamplingText();

            if (subsamplingButton != null) {
                subsamplingButton.setVisibility(VISIBLE);
            }
            if (compressionButton != null) {
                compressionButton.setVisibility(GONE);
            }
        }
        else if (imageFormat == LBitmapCodec.ImageFormat.WEBP) {
            if (subsamplingButton != null) {
                subsamplingButton.setVisibility(GONE);
            }

            // The WebP compression type option is shown on Android 11 and up
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (compressionButton == null) {
                    compressionButton = ViewUtils.createAppCompatWidget(getContext());
                    compressionButton.setSingleLine(true);
                    compressionButton.setEllipsize(TextUtils.TruncateAt.END);
                    compressionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showWebpPicker(getContext());
                        }
                    });
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
                    // Index 0 places the compression button first in the row, ahead of the quality
                    // button.
                    addView(compressionButton, 0, lp1);
                }

                webpCompressionType = AppSettings.getWebpCompressionType();
                updateWebpText();
                compressionButton.setVisibility(VISIBLE);
            }
            // Hide WebP compression button in Android 10 and lower
            else {
                if (compressionButton != null) {
                    compressionButton.setVisibility(GONE);
                }
            }
        }
        else if (imageFormat == LBitmapCodec.ImageFormat.PDF) {
            // Update chroma subsampling widget
            subsampling = AppSettings.getPdfSubsampling();
            updateSubsamplingText();

            if (subsamplingButton != null) {
                subsamplingButton.setVisibility(VISIBLE);
            }
            if (compressionButton != null) {
                compressionButton.setVisibility(GONE);
            }
        }
        else {
            // Other formats show neither the subsampling nor the compression button
            if (subsamplingButton != null) {
                subsamplingButton.setVisibility(GONE);
            }
            if (compressionButton != null) {
                compressionButton.setVisibility(GONE);
            }
        }
    }

    public void setOverflowRootView(View root) {
        // Replaces any earlier reference; the popup reads it only when it opens.
        overflowRootView = new WeakReference(root);
    }

    public void setQuality(int _quality) {
        // Clamps to the slider's range: 150 becomes 100, and a value below the minimum becomes the
        // minimum. Only a cached estimate is cleared here.
        quality = Math.max(Math.min(_quality, 100), AppSettings.getMinQuality());
        updateQualityText();

        if (estimateResult >= 0) {
            estimateResult = -1;
            updateSizeText();
        }
    }

    /**
     * May be set after construction; until then, clicking the size button does nothing.
     */
    public void setSizeCalculator(SizeCalculator _sizeCalculator) {
        sizeCalculator = _sizeCalculator;
    }
}
