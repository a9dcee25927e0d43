/*
 * Builds the crop tool's button panel and its dialogs, and keeps them in step with the photo
 * view's crop state. The constructor lays out six ratio text buttons and four icon buttons in one
 * grid, and registers for four event types. onEvent then records the image size and crop
 * rectangle, refreshes the buttons and sets the modified flag. The ratios array holds AspectRatio
 * entries in the user's order: its first six entries label the grid buttons and the rest fill the
 * ratio popup. The manual dialog reads a ratio or a pixel size through ManualCropInput, checks it,
 * applies it to the photo view with the matching lock and records it in AppDatabase history. Ratio
 * order, alignment guide and the last manual tab are stored under keys that start with the tool
 * name.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;

import app.database.AppDatabase;
import app.dialog.PaperSizeView;
import app.dialog.SizeDialogs;
import app.curve.EditEvent;
import app.storage.Formats;
import app.storage.Template;
import grid.ColorGrid;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageContainer;
import lib.widget.QuickActionPopup;
import lib.widget.TabBarLayout;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import res.AttrIds;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Crop tool page. Its fields cache the last image size and crop rectangle that onEvent reports.
 * The two ratio arrays drive the grid labels and the ratio popup, and the icon buttons open
 * dialogs or pass actions to the photo view.
 */
public class CropFragment extends BaseCropFragment {
    // Holds the values of the ratio page (mode 0) and the size page (mode 1) of the manual dialog
    private static class ManualCropInput {
        /**
         * Starts at -1 so the first setMode call never returns early. Under -1, readFields and
         * writeFields do nothing, so that first call copies the constructor values into the fields
         * of the chosen page.
         */
        private int mode = -1;
        /**
         * Index 0 pairs with the first field (ratio A or width) and index 1 with the second, in
         * all four arrays.
         */
        private final float[] ratioValues = new float[2];
        private final int[] sizeValues = new int[2];
        private final EditText[] ratioFields = new EditText[2];
        private final EditText[] sizeFields = new EditText[2];

        /**
         * Only stores values and field references. No text reaches the EditTexts until setMode
         * picks a page and calls writeFields.
         */
        public ManualCropInput(int width, int height,
                               float ratioA, float ratioB,
                               EditText ratioEdit0, EditText ratioEdit1,
                               EditText sizeEdit0, EditText sizeEdit1) {
            ratioValues[0] = ratioA;
            ratioValues[1] = ratioB;
            sizeValues[0] = width;
            sizeValues[1] = height;

            ratioFields[0] = ratioEdit0;
            ratioFields[1] = ratioEdit1;
            sizeFields[0] = sizeEdit0;
            sizeFields[1] = sizeEdit1;
        }

        /**
         * Copies only the visible page's fields back into the stored values, passing 0 as the
         * default. A width field that reads as 0 then gives sizeValues[0] = 0, which the size
         * check in showManualDialog rejects.
         */
        private void readFields() {
            if (mode == 0) {
                ratioValues[0] = ViewUtils.getFloatOrDefault(ratioFields[0], 0);
                ratioValues[1] = ViewUtils.getFloatOrDefault(ratioFields[1], 0);
            } else if (mode == 1) {
                sizeValues[0] = ViewUtils.getIntOrDefault(sizeFields[0], 0);
                sizeValues[1] = ViewUtils.getIntOrDefault(sizeFields[1], 0);
            }
        }

        /**
         * Writes the visible page's stored values into its fields by string concatenation, so a
         * float 16 shows as "16.0". It then moves the cursor after the text so further typing
         * appends.
         */
        private void writeFields() {
            if (mode == 0) {
                ratioFields[0].setText("" + ratioValues[0]);
                ratioFields[1].setText("" + ratioValues[1]);
                ViewUtils.moveCursorToEnd(ratioFields[0]);
                ViewUtils.moveCursorToEnd(ratioFields[1]);
            } else if (mode == 1) {
                sizeFields[0].setText("" + sizeValues[0]);
                sizeFields[1].setText("" + sizeValues[1]);
                ViewUtils.moveCursorToEnd(sizeFields[0]);
                ViewUtils.moveCursorToEnd(sizeFields[1]);
            }
        }

        /**
         * Stays -1 until the first setMode; after that it is 0 for the ratio page and 1 for the
         * size page.
         */
        public int getMode() {
            return mode;
        }

        /**
         * Reads the ratio fields first only while the ratio page is current; otherwise it returns
         * the last stored ratio. The internal array is returned, so a later read overwrites it.
         */
        public float[] getRatio() {
            readFields();
            return ratioValues;
        }

        /**
         * Same as getRatio for the size page. While the ratio page is current, it returns the
         * stored size untouched.
         */
        public int[] getSize() {
            readFields();
            return sizeValues;
        }

        /**
         * Saves the page being left (readFields still runs under the old mode) before switching,
         * so typed values survive a trip between tabs. It then fills the new page from its stored
         * values.
         */
        public void setMode(int mode) {
            if (this.mode == mode) return;
            readFields();
            this.mode = mode;
            writeFields();
        }

        /**
         * Used by the history chips. The fields change only when the ratio page is current, since
         * writeFields checks the mode.
         */
        public void setRatio(float ratioA, float ratioB) {
            ratioValues[0] = ratioA;
            ratioValues[1] = ratioB;
            writeFields();
        }

        public void setSize(int width, int height) {
            sizeValues[0] = width;
            sizeValues[1] = height;
            writeFields();
        }

        /**
         * Exchanges the two stored ratio values and rewrites the fields, so 16 : 9 becomes 9 : 16.
         */
        public void swapRatio() {
            float tmp = ratioValues[0];
            ratioValues[0] = ratioValues[1];
            ratioValues[1] = tmp;
            writeFields();
        }

        /**
         * Same as swapRatio for width and height: 1920 × 1080 becomes 1080 × 1920.
         */
        public void swapSize() {
            int tmp = sizeValues[0];
            sizeValues[0] = sizeValues[1];
            sizeValues[1] = tmp;
            writeFields();
        }
    }

    /**
     * Icon buttons of the grid. updateLockButton keeps lockButton's look in step with the photo
     * view's locks, and both popups anchor to ratioButton.
     */
    private ImageButton ratioButton;
    private ImageButton manualButton;
    private ImageButton rotateButton;
    private ImageButton lockButton;
    private ViewGrid buttonGrid;

    /**
     * Text buttons for the first six entries of ratios; updateButtonLabels relies on this exact
     * count.
     */
    private final Button[] gridButtons = new Button[6];

    /**
     * Set by events of type 1 and 4, and used as the upper bound for manual sizes.
     */
    private int imageWidth, imageHeight;
    /**
     * Local copy of the crop rectangle. Its width and height seed the manual size page and decide
     * whether the manual button is enabled.
     */
    private final Rect cropRect = new Rect();
    /**
     * allRatios holds every known ratio in catalogue order, and ratios holds the same entries in
     * the user's order. ratios needs at least six entries, because the grid buttons index into it.
     */
    private AspectRatio[] ratios, allRatios;

    /**
     * ratios starts as a separate array with the default order, so rewriting its slots later
     * leaves allRatios untouched.
     */
    public CropFragment(TabbedContentLayout contentLayout) {
        super(contentLayout);

        List<AspectRatio> list0 = AspectRatio.getDefaultRatios();
        allRatios = list0.toArray(new AspectRatio[list0.size()]);
        ratios = new AspectRatio[allRatios.length];
        for (int i = 0; i < ratios.length; i++) {
            ratios[i] = allRatios[i];
        }

        initButtons(getContext());
    }

    /**
     * Confirmation for clearing one history list. Button 0 clears the stored history under
     * prefKey. Only if the database reports success are the in-memory list and every chip removed,
     * the clear chip included; otherwise the chips stay as they were.
     */
    private void showChooser(final String prefKey,
            final List<AppDatabase.HistoryEntry> history, final ChipGroup chipGroup) {
        Context context = getContext();
        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setMessage(ResourceUtils.getString(context, 77));
        builder.setButtonText(0, ResourceUtils.getString(context, 71));
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int buttonIndex) {
                dialog.dismissDialog();
                if (buttonIndex == 0 && AppDatabase.getInstance().clearHistory(prefKey)) {
                    history.clear();
                    chipGroup.removeAllViews();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds the panel once. It adds an apply action, six ratio text buttons, then the ratio,
     * manual, rotate and lock icon buttons, all ten placed in one ViewGrid in that order. It ends
     * by registering the event listeners.
     */
    private void initButtons(final Context context) {
        addActionButton(res.DrawableIds.ICON_ACTION, ResourceUtils.getString(context, 53),
                new Runnable() {
                    @Override
                    public void run() {
                        apply(null);
                    }
                });

        // One tint list is shared by all four icon drawables.
        ColorStateList tintList = ResourceUtils.getTintList(context);

        List<View> list = new ArrayList<>();
        // The buttons start without text. They get labels only when refresh reaches
        // updateButtonLabels through loadRatioOrder after the first image event.
        for (int i = 0; i < 6; i++) {
            final Button button = ViewUtils.createAppCompatWidget(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            // Side padding is removed so longer labels get more room before they are ellipsized.
            button.setPadding(0, button.getPaddingTop(),
                    0, button.getPaddingBottom());
            // The index is copied into a final local so each listener keeps its own slot.
            // ratios[index] is read at click time, so reordering changes what a button applies.
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AspectRatio ratio = ratios[index];

                    // Orientation picks the argument order: portrait passes (A, B), otherwise (B,
                    // A).
                    if (ratio.isPortrait()) {
                        getPhotoView().setCropRatio(ratio.getRatioA(), ratio.getRatioB());
                    } else {
                        getPhotoView().setCropRatio(ratio.getRatioB(), ratio.getRatioA());
                    }

                    // Turns the ratio lock on and the size lock off so the crop frame keeps the
                    // chosen shape, then redraws the lock icon.
                    getPhotoView().setCropLocks(true, false);
                    updateLockButton();
                    // After applying, the entry is toggled and the label is rebuilt from
                    // isPortrait(). That is the same state the next tap on this button will read.
                    ratio.toggle();
                    button.setText(ratio.getLabel(context, ratio.isPortrait()));
                }
            });

            gridButtons[i] = button;
            list.add(button);
        }

        ratioButton = ViewUtils.createSpinner(context);
        ratioButton.setImageDrawable(ResourceUtils.getTintedDrawable(context,
                res.DrawableIds.ICON_RATIO, tintList));
        ratioButton.setPadding(0, ratioButton.getPaddingTop(),
                0, ratioButton.getPaddingBottom());
        ratioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRatioDialog();
            }
        });
        list.add(ratioButton);

        manualButton = ViewUtils.createSpinner(context);
        manualButton.setImageDrawable(ResourceUtils.getTintedDrawable(context,
                res.DrawableIds.ICON_MANUAL, tintList));
        manualButton.setPadding(0, manualButton.getPaddingTop(),
                0, manualButton.getPaddingBottom());
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showManualDialog();
            }
        });
        list.add(manualButton);

        rotateButton = ViewUtils.createSpinner(context);
        rotateButton.setImageDrawable(ResourceUtils.getTintedDrawable(context,
                res.DrawableIds.ICON_ROTATE, tintList));
        rotateButton.setPadding(0, rotateButton.getPaddingTop(),
                0, rotateButton.getPaddingBottom());
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotation is left to the photo view; no local state changes here.
                getPhotoView().rotateCrop();
            }
        });
        list.add(rotateButton);

        lockButton = ViewUtils.createSpinner(context);
        lockButton.setImageDrawable(ResourceUtils.getTintedDrawable(context,
                res.DrawableIds.ICON_LOCK, tintList));
        lockButton.setPadding(0, lockButton.getPaddingTop(),
                0, lockButton.getPaddingBottom());
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lock is toggled inside the photo view, and the icon is redrawn from the
                // view's lock state afterwards.
                getPhotoView().toggleCropLock();
                updateLockButton();
            }
        });
        list.add(lockButton);

        buttonGrid = new ViewGrid(context, list, 2, 2);
        buttonGrid.setFillCellFirstPortrait(true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the grid spans the full width and wraps
        // its height.
        getContentLayout().addView(buttonGrid,
                new LinearLayout.LayoutParams(-1, -2));

        // Subscribes to the four event types that onEvent handles. Any other type that reaches
        // onEvent is only passed to the base class.
        getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 4, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 19, this);
    }

    /**
     * Refreshes the current ratio entries, then enables manual entry only for a non-empty crop
     * rectangle (0 × 300 disables it). It syncs the lock icon and then rebuilds both ratio arrays
     * from storage. The entries refreshed are those in ratios before loadRatioOrder replaces that
     * array.
     */
    private void refresh() {
        for (AspectRatio ratio : ratios) {
            ratio.refresh();
        }

        manualButton.setEnabled(cropRect.width() > 0 && cropRect.height() > 0);
        updateLockButton();
        loadRatioOrder();
    }

    /**
     * Two-page dialog, ratio and size, sharing one ManualCropInput. OK checks the visible page,
     * applies it to the photo view with the matching lock and records it in history. An
     * out-of-range value shows an error and keeps the dialog open.
     */
    private void showManualDialog() {
        final OptionDialogBuilder builder = new OptionDialogBuilder(getContext());
        final Context context = builder.getWrapperContext();

        // The starting tab is the saved last tab unless a lock is active. A ratio lock forces page
        // 0 and a size lock forces page 1; the ratio lock wins if both are on.
        String lastTab = AppDatabase.getInstance().getString(getToolName() + ".Manual.LastTab", "");
        int tabIndex = "size".equals(lastTab) ? 1 : 0;

        if (getPhotoView().getCropRatioLock()) {
            tabIndex = 0;
        } else if (getPhotoView().getCropSizeLock()) {
            tabIndex = 1;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TabBarLayout tabBar = new TabBarLayout(context);
        layout.addView(tabBar, new LinearLayout.LayoutParams(-1, -2));

        PageContainer pageContainer = new PageContainer(context);
        layout.addView(pageContainer, new LinearLayout.LayoutParams(-1, -1, 1f));

        // 8 dp in pixels, used as the top and side margin of every row.
        int dp = ResourceUtils.dpToPx(context, 8);
        // Each field gets a 90 dp base width and weight 1, so the two inputs of a row share its
        // space equally.
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                ResourceUtils.dpToPx(context, 90), -2, 1f);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2, -2);
        rowParams.topMargin = rowParams.leftMargin = rowParams.rightMargin = dp;

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        final int minButtonWidth = ResourceUtils.dpToPx(context, 42);

        // One shared filter array caps all four fields at six characters, so 1234567 cannot be
        // typed.
        final InputFilter[] sizeFilters = new InputFilter[] { new InputFilter.LengthFilter(6) };

        // Ratio
        ScrollView scrollView = new ScrollView(context);
        // The ratio page is added first, so it is page 0; that matches mode 0 of ManualCropInput
        // and tab index 0.
        scrollView.setScrollbarFadingEnabled(false);
        pageContainer.addView(scrollView);

        tabBar.addTab(ResourceUtils.getString(context, 153));

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(contentLayout);

        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(rowLayout, rowParams);

        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 104));
        rowLayout.addView(inputLayout, fieldParams);

        // requireNonNull makes the dialog fail at once if the input layout has no EditText,
        // instead of failing later in a listener.
        final EditText ratioEdit0 = inputLayout.getEditText();
        Objects.requireNonNull(ratioEdit0);
        // The ratio page allows decimals, such as 1.85 : 1. The size page below accepts whole
        // numbers only.
        ratioEdit0.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Next on the first field moves focus to the second field, which offers Done.
        ViewUtils.setImeAction(ratioEdit0, EditorInfo.IME_ACTION_NEXT);
        ratioEdit0.setFilters(sizeFilters);

        TextView sepView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
        sepView.setText(" : ");
        rowLayout.addView(sepView);

        inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 105));
        rowLayout.addView(inputLayout, fieldParams);

        final EditText ratioEdit1 = inputLayout.getEditText();
        Objects.requireNonNull(ratioEdit1);
        ratioEdit1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ViewUtils.setImeAction(ratioEdit1, EditorInfo.IME_ACTION_DONE);
        ratioEdit1.setFilters(sizeFilters);

        final AppCompatImageButton swapButton = ViewUtils.createSpinner(context);
        swapButton.setImageDrawable(ResourceUtils.getDrawable(
                context, res.DrawableIds.ICON_SWAP));
        swapButton.setMinimumWidth(minButtonWidth);
        rowLayout.addView(swapButton, buttonParams);

        AppCompatImageButton ratioPickerButton = ViewUtils.createSpinner(context);
        ratioPickerButton.setImageDrawable(ResourceUtils.getDrawable(
                context, res.DrawableIds.ICON_PICKER));
        ratioPickerButton.setMinimumWidth(minButtonWidth);
        ratioPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OptionDialogBuilder dialogBuilder = new OptionDialogBuilder(context);
                // The paper picker writes straight into the ratio fields. ManualCropInput picks
                // these values up on its next readFields, which getRatio or a tab change triggers.
                final PaperSizeView paperSizeView = new PaperSizeView(context, false, false);
                paperSizeView.setOnEventListener(new PaperSizeView.SelectionListener() {
                    @Override
                    public void onOrientationChanged(int paperOrientation) {}

                    @Override
                    public void onSizeChanged(String title, float poWidth, float poHeight) {
                        // With poWidth 210 and poHeight 297, portrait fills 297 : 210 and
                        // landscape fills 210 : 297.
                        if (paperSizeView.getPaperOrientation() ==
                                android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                            ratioEdit0.setText("" + poHeight);
                            ratioEdit1.setText("" + poWidth);
                        } else {
                            ratioEdit0.setText("" + poWidth);
                            ratioEdit1.setText("" + poHeight);
                        }

                        ViewUtils.moveCursorToEnd(ratioEdit0);
                        ViewUtils.moveCursorToEnd(ratioEdit1);
                        // Picking a size closes the picker; button 1 closes it without changes.
                        dialogBuilder.dismissDialog();
                    }
                });

                dialogBuilder.setButtonText(1, ResourceUtils.getString(context, 51));
                dialogBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
                    @Override
                    public void onItemClick(OptionDialogBuilder dialog, int buttonIndex) {
                        dialog.dismissDialog();
                    }
                });

                ScrollView scrollView = new ScrollView(context);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.addView(paperSizeView);
                dialogBuilder.setCustomView(scrollView);
                dialogBuilder.setSizePercent(420, 0);
                dialogBuilder.show();
            }
        });
        rowLayout.addView(ratioPickerButton, buttonParams);

        // Hidden until the ratio range check fails on OK.
        final TextView ratioErrorView = ViewUtils.createStartAlignedTextView(context);
        ratioErrorView.setTextColor(ResourceUtils.getColor(context, AttrIds.ERROR_COLOR));
        ratioErrorView.setVisibility(View.GONE);
        contentLayout.addView(ratioErrorView, rowParams);

        // Filled below from the stored ratio history: one chip for each valid entry, plus a
        // trailing clear chip.
        ChipGroup recentRatios = ViewUtils.createChipGroup(context);
        contentLayout.addView(recentRatios, rowParams);

        // Size
        scrollView = new ScrollView(context);
        // The size page is added second, so it is page 1 and matches mode 1.
        scrollView.setScrollbarFadingEnabled(false);
        pageContainer.addView(scrollView);

        tabBar.addTab(ResourceUtils.getString(context, 152));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(contentLayout);

        rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(rowLayout, rowParams);

        inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 104));
        rowLayout.addView(inputLayout, fieldParams);

        final EditText sizeEdit0 = inputLayout.getEditText();
        Objects.requireNonNull(sizeEdit0);
        // Whole numbers only, read through getIntOrDefault with 0 as the default.
        sizeEdit0.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(sizeEdit0, EditorInfo.IME_ACTION_NEXT);
        sizeEdit0.setFilters(sizeFilters);

        sepView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
        sepView.setText(" \u00D7 ");
        rowLayout.addView(sepView);

        inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 105));
        rowLayout.addView(inputLayout, fieldParams);

        final EditText sizeEdit1 = inputLayout.getEditText();
        Objects.requireNonNull(sizeEdit1);
        sizeEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(sizeEdit1, EditorInfo.IME_ACTION_DONE);
        sizeEdit1.setFilters(sizeFilters);

        final AppCompatImageButton swapButton2 = ViewUtils.createSpinner(context);
        swapButton2.setImageDrawable(ResourceUtils.getDrawable(
                context, res.DrawableIds.ICON_SWAP));
        swapButton2.setMinimumWidth(minButtonWidth);
        rowLayout.addView(swapButton2, buttonParams);

        AppCompatImageButton sizePickerButton = ViewUtils.createSpinner(context);
        sizePickerButton.setImageDrawable(ResourceUtils.getDrawable(
                context, res.DrawableIds.ICON_PICKER));
        sizePickerButton.setMinimumWidth(minButtonWidth);
        sizePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeds the custom size dialog with the current field values (0 as the default)
                // and writes the chosen width and height back into the fields.
                SizeDialogs.showCustomSizeDialog(context,
                        ViewUtils.getIntOrDefault(sizeEdit0, 0),
                        ViewUtils.getIntOrDefault(sizeEdit1, 0),
                        new SizeDialogs.OnCustomSizeListener() {
                            @Override
                            public void onCustomSizeSelected(int width, int height) {
                                sizeEdit0.setText("" + width);
                                sizeEdit1.setText("" + height);
                                ViewUtils.moveCursorToEnd(sizeEdit0);
                                ViewUtils.moveCursorToEnd(sizeEdit1);
                            }
                        });
            }
        });
        rowLayout.addView(sizePickerButton, buttonParams);

        final TextView sizeErrorView = ViewUtils.createStartAlignedTextView(context);
        sizeErrorView.setTextColor(ResourceUtils.getColor(context, AttrIds.ERROR_COLOR));
        sizeErrorView.setVisibility(View.GONE);
        contentLayout.addView(sizeErrorView, rowParams);

        ChipGroup recentSizes = ViewUtils.createChipGroup(context);
        contentLayout.addView(recentSizes, rowParams);

        // Finish layout
        tabBar.setSelectedItem(tabIndex);
        tabBar.setupWithPageLayout(pageContainer);

        // The photo view's current crop ratio seeds the ratio page, and the crop rectangle's size
        // seeds the size page.
        float[] ratio = new float[2];
        getPhotoView().getCropRatio(ratio);

        final ManualCropInput manualCropInput = new ManualCropInput(cropRect.width(), cropRect.height(),
                ratio[0], ratio[1], ratioEdit0, ratioEdit1, sizeEdit0, sizeEdit1);
        // This first setMode fills the starting page's fields, because mode was still -1.
        manualCropInput.setMode(tabIndex);

        tabBar.addOnTabTextListener(new TabBarLayout.OnTabTextListener() {
            @Override
            public void onTabText(int position, String title) {
                // Any tab other than 0 counts as the size page, and the keyboard is hidden on each
                // switch.
                manualCropInput.setMode(position == 0 ? 0 : 1);
                ViewUtils.hideKeyboard(layout);
            }
        });

        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualCropInput.swapRatio();
            }
        });

        swapButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualCropInput.swapSize();
            }
        });

        // Entries are stored as "a,b" strings, and split(",") yields the two numbers.
        final List<AppDatabase.HistoryEntry> ratioHistory =
                AppDatabase.getInstance().getHistory("Crop.ManualRatio");

        for (AppDatabase.HistoryEntry entry : ratioHistory) {
            String[] parts = entry.data.split(",");
            if (parts.length >= 2) {
                // A part that fails to parse stays 0, and the positive check then skips the entry,
                // so "abc,9" yields no chip. An entry with fewer than two parts is skipped as
                // well.
                float ratioA = 0, ratioB = 0;
                try {
                    ratioA = Float.parseFloat(parts[0]);
                } catch (Exception e) {
                    // Ignore
                }
                try {
                    ratioB = Float.parseFloat(parts[1]);
                } catch (Exception e) {
                    // Ignore
                }

                if (ratioA > 0 && ratioB > 0) {
                    final Chip chip = ViewUtils.createChip(context);
                    chip.setText(Formats.formatFloatRatio(ratioA, ratioB));
                    // Copied into finals for the click listener. Tapping a chip only fills the
                    // ratio fields; nothing is applied until OK.
                    final float finalRatioA = ratioA, finalRatioB = ratioB;

                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            manualCropInput.setRatio(finalRatioA, finalRatioB);
                        }
                    });
                    recentRatios.addView(chip);
                }
            }
        }

        // The clear chip is added last, and only when at least one valid entry produced a chip.
        if (recentRatios.getChildCount() > 0) {
            final ChipGroup finalRecentRatios = recentRatios;
            Chip chip = ViewUtils.createChip(context);
            chip.setText(ResourceUtils.getString(context, 71));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChooser("Crop.ManualRatio", ratioHistory, finalRecentRatios);
                }
            });
            recentRatios.addView(chip);
        }

        final List<AppDatabase.HistoryEntry> sizeHistory =
                AppDatabase.getInstance().getHistory("Crop.ManualSize");

        // Same parsing as the ratio history but with integers, so "1920,1080" gives a 1920 × 1080
        // chip.
        for (AppDatabase.HistoryEntry entry : sizeHistory) {
            String[] parts = entry.data.split(",");
            if (parts.length >= 2) {
                int width = 0, height = 0;
                try {
                    width = Integer.parseInt(parts[0]);
                } catch (Exception e) {
                    // Ignore
                }
                try {
                    height = Integer.parseInt(parts[1]);
                } catch (Exception e) {
                    // Ignore
                }

                if (width > 0 & height > 0) {
                    final Chip chip = ViewUtils.createChip(context);
                    chip.setText(Formats.formatDimensions(width, height));
                    final int finalWidth = width, finalHeight = height;

                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Fills the size fields only; the crop is applied on OK.
                            manualCropInput.setSize(finalWidth, finalHeight);
                        }
                    });
                    recentSizes.addView(chip);
                }
            }
        }

        if (recentSizes.getChildCount() > 0) {
            final ChipGroup finalRecentSizes = recentSizes;
            Chip chip = ViewUtils.createChip(context);
            chip.setText(ResourceUtils.getString(context, 71));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChooser("Crop.ManualSize", sizeHistory, finalRecentSizes);
                }
            });
            recentSizes.addView(chip);
        }

        // One template serves both pages' range messages, filled with minRatio and maxRatio values
        // before each render.
        final Template rangeMessage = new Template(ResourceUtils.getString(context, 700));

        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 53));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int buttonIndex) {
                // Only button 0 checks and applies; any other button falls through to
                // dismissDialog.
                if (buttonIndex == 0) {
                    if (manualCropInput.getMode() == 0) { // Ratio
                        // getRatio reads the fields, so the checked values are what is typed on
                        // the visible page.
                        float[] ratio = manualCropInput.getRatio();
                        float ratioA = ratio[0];
                        float ratioB = ratio[1];

                        // Each side must lie in 0.1 to 100000 inclusive, so 0.05 : 1 fails and 0.1
                        // : 1 passes. The return skips dismissDialog, so the user can correct the
                        // value.
                        if (ratioA < 0.1f || ratioA > 100000.0f ||
                                ratioB < 0.1f || ratioB > 100000.0f) {
                            rangeMessage.putValue("minRatio", "0.1");
                            rangeMessage.putValue("maxRatio", "100000.0");
                            ratioErrorView.setText(rangeMessage.render());
                            ratioErrorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Applies the ratio with the ratio lock on and the size lock off, then
                        // redraws the lock icon.
                        getPhotoView().setCropRatio(ratioA, ratioB);
                        getPhotoView().setCropLocks(true, false);
                        updateLockButton();

                        // Stored as float text such as "16.0,9.0", which the history parsing above
                        // reads back.
                        AppDatabase.getInstance().addHistory("Crop.ManualRatio", ratioHistory,
                                ratioA + "," + ratioB, 5);
                    } else { // Size
                        int[] size = manualCropInput.getSize();
                        int width = size[0];
                        int height = size[1];

                        // Width must lie in 1..imageWidth and height in 1..imageHeight. On a 4000
                        // × 3000 image, 4000 × 3000 passes, while 4001 × 10 and a field read as 0
                        // both fail.
                        if (width <= 0 || width > imageWidth ||
                                height <= 0 || height > imageHeight) {
                            // The template keys are still minRatio and maxRatio but hold dimension
                            // text, from 1 × 1 up to the image size.
                            rangeMessage.putValue("minRatio", Formats.formatDimensions(1, 1));
                            rangeMessage.putValue("maxRatio", Formats.formatDimensions(imageWidth, imageHeight));
                            sizeErrorView.setText(rangeMessage.render());
                            sizeErrorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Applies the exact pixel size with the size lock on and the ratio lock
                        // off.
                        getPhotoView().setCropSize(width, height);
                        getPhotoView().setCropLocks(false, true);
                        updateLockButton();

                        AppDatabase.getInstance().addHistory("Crop.ManualSize", sizeHistory,
                                width + "," + height, 5);
                    }
                }

                // Reached after a successful apply or for any button other than 0.
                dialog.dismissDialog();
            }
        });
        // On dismiss, stores "size" when tab 1 is selected and an empty string otherwise. The
        // empty string maps back to tab 0 on the next open.
        builder.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialog) {
                AppDatabase.getInstance().putString(getToolName() + ".Manual.LastTab",
                        tabBar.getSelectedItem() == 1 ? "size" : "");
            }
        });
        builder.setCustomView(layout);
        builder.setMarginMode(0);
        builder.show();
    }

    /**
     * Popup listing every ratio beyond the first six, one row per entry: landscape in column 0 and
     * portrait in column 1. A bottom row holds the reset, reorder, alignment and touch-scale
     * buttons.
     */
    private void showRatioDialog() {
        final Context context = getContext();
        final QuickActionPopup popup = new QuickActionPopup(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final ColorGrid panel = new ColorGrid(context);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(panel);
        layout.addView(scrollView, new LinearLayout.LayoutParams(-1, -2, 1f));

        int minButtonWidth = ResourceUtils.dpToPx(context, 120);
        int row = 0;
        // Starts at 6 because the first six entries already sit on the grid buttons; ten ratios
        // give rows 0 to 3.
        for (int offset = 6; offset < ratios.length; offset += 1) {
            final AspectRatio ratio = ratios[offset];
            for (int column = 0; column < 2; column++) {
                boolean portrait = column == 1;
                // The local names take (B, A), and the portrait branch swaps them back. Column 0
                // therefore applies (B, A) and column 1 applies (A, B).
                final float ratioA = ratio.getRatioB();
                final float ratioB = ratio.getRatioA();
                // A square ratio gets only the column 0 button, because both columns would apply
                // the same shape. The row counter still advances.
                if (portrait && (ratioA == ratioB)) break;

                final AppCompatButton button = ViewUtils.createAppCompatWidget(context);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setMinimumWidth(minButtonWidth);
                button.setText(ratio.getLabel(context, portrait));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        if (portrait) {
                            getPhotoView().setCropRatio(ratioB, ratioA);
                        } else {
                            getPhotoView().setCropRatio(ratioA, ratioB);
                        }
                        getPhotoView().setCropLocks(true, false);
                        updateLockButton();
                    }
                });
                panel.addView(button, new ColorGrid.ColorGridParams(
                        ColorGrid.rowSpec(row),
                        ColorGrid.columnSpec(column, ColorGrid.defaultSpan)));
            }
            row++;
        }

        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(rowLayout);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                0, -1, 1f);

        AppCompatImageButton menuButton = ViewUtils.createSpinner(context);
        menuButton.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.ICON_MORE));
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();

                // After a reset the order is reloaded from storage, and loadRatioOrder also
                // relabels the grid buttons.
                AspectRatio.showResetDialog(context, new AspectRatio.OnResetListener() {
                    @Override
                    public void onReset() {
                        loadRatioOrder();
                    }
                });
            }
        });
        rowLayout.addView(menuButton, buttonParams);

        AppCompatImageButton reorderButton = ViewUtils.createSpinner(context);
        reorderButton.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.ICON_REORDER));
        reorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();

                // The reorder dialog gets both arrays. Its result is copied into ratios slot by
                // slot, so newOrder must hold at least ratios.length entries, and ratios stays the
                // same array object.
                AspectRatio.showReorderDialog(context, allRatios, ratios, new AspectRatio.OnOrderListener() {
                    @Override
                    public void onOrderChanged(AspectRatio[] newOrder) {
                        for (int i = 0, count = ratios.length; i < count; i++) {
                            ratios[i] = newOrder[i];
                        }
                        updateButtonLabels();
                        // Persists the joined order under "Crop.CropRatioOrder", the same key that
                        // loadRatioOrder reads.
                        AppDatabase.getInstance().putString(getToolName() + ".CropRatioOrder",
                                AspectRatio.joinOrder(ratios));
                    }
                });
            }
        });
        rowLayout.addView(reorderButton, buttonParams);

        AppCompatImageButton guideButton = ViewUtils.createSpinner(context);
        guideButton.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.ICON_RESET));
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                showAlignmentDialog();
            }
        });
        rowLayout.addView(guideButton, buttonParams);

        AppCompatButton scaleTextView = ViewUtils.createAppCompatWidget(context);
        scaleTextView.setSingleLine(true);
        // Shows the current touch scale-down as "1/n" and marks the button selected when n is
        // above 1.
        final int scale = getPhotoView().getCropTouchScaleDown();
        scaleTextView.setText("1/" + scale);
        scaleTextView.setSelected(scale > 1);

        scaleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                showScaleDialog();
            }
        });
        rowLayout.addView(scaleTextView, buttonParams);

        popup.setContentView(layout);
        // Wide layouts use the quick anchor. Otherwise the popup gets the button's width and minus
        // three times its height as offsets.
        if (isWideLayout()) {
            popup.showQuick(ratioButton);
        } else {
            popup.showAt(ratioButton, ratioButton.getWidth(), -ratioButton.getHeight() * 3);
        }
    }

    /**
     * Single checkbox for the center guide. It starts checked when the current guide string
     * contains "center". OK writes "center" or an empty string to the photo view and stores the
     * same value under "Crop.AlignmentGuides", which onEvent reloads on event type 1.
     */
    private void showAlignmentDialog() {
        Context context = getContext();

        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final CheckBox alignCheck = ViewUtils.createCenteredWidget(context);
        alignCheck.setText(ResourceUtils.getString(context, 627));
        alignCheck.setChecked(getPhotoView().getCropAlignGuide().contains("center"));
        layout.addView(alignCheck);

        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 53));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int buttonIndex) {
                dialog.dismissDialog();
                if (buttonIndex == 0) {
                    String result = alignCheck.isChecked() ? "center" : "";
                    getPhotoView().setCropAlignGuide(result);
                    AppDatabase.getInstance().putString(getToolName() + ".AlignmentGuides", result);
                }
            }
        });
        builder.setCustomView(layout);
        builder.show();
    }

    /**
     * Popup of touch scale-down choices. Tapping one sets it on the photo view and closes the
     * popup, and the current value is highlighted.
     */
    private void showScaleDialog() {
        final Context context = getContext();
        final QuickActionPopup popup = new QuickActionPopup(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = ViewUtils.createStartAlignedTextView(context);
        int padding = ResourceUtils.dpToPx(context, 8);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(ResourceUtils.getString(getContext(), 699));
        layout.addView(textView);

        // A reported value below 1 is treated as 1, so the 1/1 button is highlighted in that case.
        int scale = Math.max(getPhotoView().getCropTouchScaleDown(), 1);
        int minButtonWidth = ResourceUtils.dpToPx(context, 120);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1f);

        // Scales 1, 2, 4, 6, ... 16, two per row
        int tmpScale = 1;
        // The bound is tested once per row, and each row always takes two buttons. The step is +1
        // after 1 and +2 after that, so the rows run (1, 2), (4, 6), (8, 10) and so on.
        while (tmpScale <= 16) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(rowLayout);

            for (int n = 0; n < 2; n++) {
                // A final copy, so each button's listener applies its own value.
                final int newScale = tmpScale;
                AppCompatButton button = ViewUtils.createAppCompatWidget(context);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setMinimumWidth(minButtonWidth);
                button.setText("1/" + newScale);
                button.setSelected(newScale == scale);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        getPhotoView().setCropTouchScaleDown(newScale);
                    }
                });
                rowLayout.addView(button, buttonParams);

                if (tmpScale == 1) {
                    tmpScale++;
                } else {
                    tmpScale += 2;
                }
            }
        }

        popup.setContentView(layout);
        if (isWideLayout()) {
            popup.showQuick(ratioButton);
        } else {
            popup.showAt(ratioButton, ratioButton.getWidth(), -ratioButton.getHeight() * 3);
        }
    }

    /**
     * The lock icon shows closed and selected while either the ratio lock or the size lock is on,
     * and open otherwise.
     */
    private void updateLockButton() {
        boolean activated = getPhotoView().getCropRatioLock() ||
                getPhotoView().getCropSizeLock();
        lockButton.setSelected(activated);
        lockButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), activated ?
                res.DrawableIds.ICON_LOCK_CLOSED : res.DrawableIds.ICON_LOCK));
    }

    /**
     * Labels the six grid buttons from the first six entries of ratios, each in its current
     * orientation.
     */
    private void updateButtonLabels() {
        Context context = getContext();
        for (int i = 0; i < 6; i++) {
            gridButtons[i].setText(ratios[i].getLabel(context, ratios[i].isPortrait()));
        }
    }

    /**
     * Rebuilds allRatios as the default ratios followed by the extra ones. applyOrder then fills a
     * same-length array from the saved order string, which is empty when none is saved;
     * defaultCount tells it where the defaults end. ratios is replaced by the new array, so any
     * reference to the old one goes stale.
     */
    private void loadRatioOrder() {
        List<AspectRatio> list = new ArrayList<>();
        list.addAll(AspectRatio.getDefaultRatios());
        int defaultCount = list.size();
        list.addAll(AspectRatio.getExtraRatios());
        int newCount = list.size();
        allRatios = list.toArray(new AspectRatio[newCount]);

        AspectRatio[] ordered = new AspectRatio[newCount];
        AspectRatio.applyOrder(AppDatabase.getInstance().getString(
                getToolName() + ".CropRatioOrder", ""), allRatios, ordered, defaultCount);
        ratios = ordered;

        updateButtonLabels();
    }

    /**
     * Closing is allowed only while no crop change is pending.
     */
    @Override
    public boolean canClose() {
        return !isModified();
    }

    @Override
    public String getToolName() {
        // Also the prefix of every stored key, as in "Crop.Manual.LastTab".
        return "Crop";
    }

    @Override
    public int getToolId() {
        return 512;
    }

    /**
     * Zoom changes re-sync the lock icon.
     */
    @Override
    public void onScale(float zoom) {
        updateLockButton();
    }

    /**
     * After the base class handles the change, the grid redistributes its cells.
     */
    @Override
    public void onLayoutChanged(boolean realVisible) {
        super.onLayoutChanged(realVisible);
        buttonGrid.distribute(realVisible);
    }

    /**
     * The base class handles each event first; then the four registered types update local state.
     */
    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);

        switch (event.type) {
            case 5: {
                // Type 5 passes a zoom value in argInt.
                setZoom(event.argInt);
                break;
            }
            case 19: {
                // Type 19 carries the new crop rectangle in argObject, and its values are copied
                // into cropRect. A non-zero argInt marks the crop as modified.
                cropRect.set((Rect) event.argObject);
                setModified(event.argInt != 0);
                break;
            }
            case 1:
            case 4: {
                // Type 1 also sets the view options and the title with the image description, and
                // restores the saved alignment guide. Type 4 skips these steps.
                if (event.type == 1) {
                    setViewOptions(true, false);
                    setTitle(ResourceUtils.getString(getContext(), 697),
                            getPhotoView().getImageInfo().getDescription());
                    AppDatabase db = AppDatabase.getInstance();
                    getPhotoView().setCropAlignGuide(db.getString(getToolName()
                            + ".AlignmentGuides", ""));
                }

                // Both types take the image size from the event and re-read the crop rectangle
                // before refresh, which needs cropRect to set the manual button state.
                imageWidth = event.width;
                imageHeight = event.height;
                cropRect.set(getPhotoView().getCroppingRect());

                refresh();
                // The modified flag follows whether the photo view reports an active crop.
                setModified(getPhotoView().isCropActive());
                break;
            }
        }
    }
}
