/*
 * Runs a color-choosing dialog in which four tool panes and a preset page sit stacked in one
 * frame, with only one visible at a time. Above them are a header that switches tools and a swatch
 * row with preview, add, hex-edit and eyedropper buttons. Every control reads and writes the one
 * color field. Whole new colors go through applyColor, which pushes them to every tool, the alpha
 * slider and the preview, while edits from a tool go through applyTabColor, which keeps the
 * current alpha and skips the sending tool. The chosen tool, whether presets are showing and the
 * preview position are stored in AppDatabase and restored when the view is built, and the setters
 * must run before buildView or show.
 */
package lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import clipboard.ClipboardHelper;
import app.database.AppDatabase;
import lib.exception.LException;
import log.Log2;
import app.resources.ThemeAttrs;
import util.ResourceUtils;

public abstract class ColorPickerBase implements PickerDialog {

    /**
     * Tool panes in the order buildView adds them. That order gives the indices used by
     * selectedTab, the popup row tags and the restore loop, and the preset page is never in this
     * list.
     */
    private final ArrayList<PickerTool> tabs = new ArrayList<>();
    /**
     * Shows the current color and is refreshed on every change path; clicking it opens the preview
     * position menu.
     */
    private ColorLabelView preview;
    /**
     * Kept apart from tabs, so applyColor sends it no colors, while applyTabColor recognizes it as
     * a source by identity.
     */
    private PresetPage presetTab;

    /**
     * Read only in buildView.
     */
    private String title;
    /**
     * Current ARGB value. With alpha disabled, applyColor keeps it opaque.
     */
    private int color;
    /**
     * Last chosen tool index into tabs. It is kept while the preset page is shown so the header
     * can return to it.
     */
    private int selectedTab = 0;
    private boolean eyedropperEnabled = false;
    private boolean alphaEnabled = true;
    /**
     * Its listener writes the alpha byte into color directly and does not tell the tools.
     */
    private LabeledSlider alphaSlider;
    /**
     * While the preview sits at the top, the position menu passes this row to dialog.setAnchorView
     * when copying.
     */
    private LinearLayout sliderLayout;
    /**
     * Created by buildView. dismiss, enterEyedropper and exitEyedropper all use it, so buildView
     * must have run before them.
     */
    private OptionDialogBuilder dialog;

    /**
     * A row holding the title, a tool button and an expand button. presetButton and swatchButton
     * sit on top of each other in one FrameLayout, and bindTab shows only one of them.
     */
    private static class TabHeader extends LinearLayout {
        final TextView titleView;
        final FrameLayout buttonHolder;
        final Button presetButton;
        final ImageButton swatchButton;
        final Button expandButton;

        public TabHeader(Context ctx) {
            super(ctx);
            setOrientation(HORIZONTAL);

            titleView = ViewUtils.createTextViewWithGravity(ctx, Gravity.CENTER);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            // The title takes the width the buttons leave, ellipsized to one line.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
            tlp.weight = 1;
            tlp.gravity = Gravity.CENTER_VERTICAL;
            addView(titleView, tlp);

            // All three buttons get the same 80dp minimum, so the two stacked buttons and the
            // expand button keep a common width.
            int buttonMinWidth = ResourceUtils.dpToPx(ctx, 80);

            buttonHolder = new FrameLayout(ctx);
            addView(buttonHolder);

            // Shows the tool's subtitle as text, for tools that have no icon.
            presetButton = ViewUtils.createAppCompatWidget(ctx);
            presetButton.setMinimumWidth(buttonMinWidth);
            buttonHolder.addView(presetButton);

            // Shows the tool's icon, for tools that have one.
            swatchButton = ViewUtils.createSpinner(ctx);
            swatchButton.setMinimumWidth(buttonMinWidth);
            buttonHolder.addView(swatchButton);

            expandButton = ViewUtils.createAppCompatWidget(ctx);
            expandButton.setText(ResourceUtils.getString(ctx, 695));
            expandButton.setMinimumWidth(buttonMinWidth);
            addView(expandButton);
        }

        /**
         * The style popup anchors to the holder, so it opens under whichever stacked button is
         * showing.
         */
        public View getButtonHolder() {
            return buttonHolder;
        }

        public void setExpandClickListener(View.OnClickListener listener) {
            expandButton.setOnClickListener(listener);
        }

        public void setSwatchClickListener(View.OnClickListener listener) {
            // Both overlapping buttons share the listener, so the click behaves the same whichever
            // one is showing.
            presetButton.setOnClickListener(listener);
            swatchButton.setOnClickListener(listener);
        }

        public void bindTab(PickerTool tool) {
            Drawable icon = tool.getIcon();
            if (icon != null) {
                // INVISIBLE rather than GONE keeps the holder sized by both buttons, so the header
                // does not shift when the tool changes.
                presetButton.setVisibility(INVISIBLE);

                swatchButton.setImageDrawable(icon);
                swatchButton.setVisibility(VISIBLE);
            } else {
                presetButton.setText(tool.getSubtitle());
                presetButton.setVisibility(VISIBLE);

                swatchButton.setVisibility(INVISIBLE);
            }
        }

        public void setExpandSelected(boolean selectedStyle, boolean selectedExpand) {
            expandButton.setSelected(selectedExpand);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }
    }

    /* **************************************** Tab Selection **************************************** */

    private void selectTabView(int position, TabHeader header, boolean save) {
        // A negative position shows the preset page; any other position shows that tool and hides
        // every other pane and the preset page. Panes are reached through createView, which this
        // code treats as returning the same view that buildView added to the content frame.
        boolean expanded = false;
        if (position < 0) {
            // Show the preset page and hide every tool tab
            for (PickerTool tab : tabs) {
                View child = tab.createView();
                child.setVisibility(View.INVISIBLE);
            }
            View presetView = presetTab.createView();
            presetView.setVisibility(View.VISIBLE);
            // Only the pane being shown is activated; hidden panes are left as they are.
            presetTab.activate();
        }
        else {
            int tabCount = tabs.size();
            // An index past the end falls back to the default tool, e.g. 4 with four tools shows
            // tool 0.
            if (position >= tabCount) position = 0;

            // Update all tab visibility states
            for (int i = 0; i < tabCount; i++) {
                PickerTool tab = (PickerTool) tabs.get(i);
                if (i == position) {
                    tab.createView().setVisibility(View.VISIBLE);
                    tab.activate();
                } else {
                    tab.createView().setVisibility(View.INVISIBLE);
                }
            }

            View presetView = presetTab.createView();
            presetView.setVisibility(View.INVISIBLE);
        }

        // The expand button shows as selected only while the preset page is up.
        header.setExpandSelected(position == this.selectedTab, position < 0 || expanded);

        // Only the preset/tool choice is stored here. The tool itself is stored under
        // ColorPicker.Style in showStylePicker. buildView passes false so restoring the saved
        // state does not write it again.
        if (save) {
            AppDatabase adb = AppDatabase.getInstance();
            // The empty string stands for a tool, which buildView reopens for any value but
            // "preset".
            adb.putString("ColorPicker.Tab", position < 0 ? "preset" : "");
        }
    }

    /* **************************************** Color Application **************************************** */

    private int resolveOutputColor() {
        // With alpha disabled the output is forced opaque and keeps the RGB bits, e.g. 0x80123456
        // becomes 0xFF123456.
        return alphaEnabled ? color : (color & 0xFF_FF_FF) | 0xFF_00_00_00;
    }

    /**
     * Central path for a whole new color from the initial value, the preset page, the hex editor
     * or setPickerColor. The field must be set before the tabs are told, and all of them, with no
     * source excluded, receive the value.
     */
    private void applyColor(int newColor) {
        // Without alpha editing, a translucent color is premultiplied to an opaque one
        if (!alphaEnabled) {
            int a = Color.alpha(newColor);
            if (a != 0xff) {
                int r = Color.red(newColor);
                int g = Color.green(newColor);
                int b = Color.blue(newColor);
                // Each channel is scaled by alpha/255 with integer division, e.g. 0x80FF0000 has a
                // = 128, so red becomes 255 * 128 / 255 = 128, giving 0xFF800000.
                newColor = Color.argb(
                        0xff,
                        (r * a / 0xff),
                        (g * a / 0xff),
                        (b * a / 0xff)
                );
            }
        }

        color = newColor;
        // The preset page is not in tabs, so it is not updated here.
        for (PickerTool tool : tabs) tool.performAction(color);
        if (alphaEnabled) {
            // The shift binds tighter than the mask, and the mask drops the sign extension, e.g.
            // 0x80FF0000 >> 24 is 0xFFFFFF80, masked to 0x80.
            alphaSlider.setProgress(color >> 24 & 0xFF);
        }
        preview.setColor(color);
    }

    /**
     * The first tool pane that is VISIBLE wins. With none visible this returns the preset page,
     * which relies on selectTabView showing at most one pane.
     */
    private PickerTool getVisibleTab() {
        for (PickerTool type : tabs) {
            View pane = type.createView();
            if (pane.getVisibility() == View.VISIBLE) return type;
        }
        return presetTab;
    }

    /**
     * Only the exact string "bottom" counts; a missing or any other value keeps the preview row
     * under the header.
     */
    private boolean isPreviewBottom() {
        return "bottom".equals(AppDatabase.getInstance().getString("ColorPicker.PreviewPosition", ""));
    }

    /* **************************************** Public **************************************** */

    /**
     * Sets whether the alpha slider is visible. When false, alpha is fixed at 0xFF and hidden.
     * Must be called before {@link #buildView}.
     *
     * @param enabled true to show and use alpha, false to force opaque.
     */
    public void setAlphaEnabled(boolean enabled) {
        alphaEnabled = enabled;
    }

    /**
     * Controls visibility of the eyedropper button.
     * Must be called before {@link #buildView}.
     */
    public void setEyedropperEnabled(boolean enabled) {
        eyedropperEnabled = enabled;
    }

    /**
     * Sets a custom title for the dialog. When null (default), uses the app default
     * title (resource 141). Must be called before {@link #buildView}.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds a new dialog and view tree on every call and shows it at the end. The steps depend on
     * order: the tabs must exist before the saved tool is restored, and the preview, tools and
     * alpha slider must all exist before applyColor runs with the initial color. tabs is cleared
     * first, so a second call does not keep panes from an earlier build.
     */
    public void buildView(Context context) {
        dialog = new OptionDialogBuilder(context);

        // One tint list serves the three swatch-row icons.
        final ColorStateList tint = ResourceUtils.getIconTintList(context);

        // Root vertical layout
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Header: title, style button and expand button
        TabHeader headerView = new TabHeader(context);

        // Title
        String text = (title != null) ? title : ResourceUtils.getString(context, 141); // app default
        headerView.setTitle(text);

        layout.addView(headerView);
        headerView.setSwatchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button does two jobs. While presets are shown it returns to the last
                // chosen tool; otherwise it opens the tool list.
                if (getVisibleTab() == presetTab) {
                    // Exit preset tab
                    selectTabView(selectedTab, headerView, true);
                } else {
                    // Show style selection popup
                    showStylePicker(context, headerView);
                }
            }
        });
        headerView.setExpandClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the preset page and stores that choice. selectedTab is left as it was, so
                // the header button can return to it.
                selectTabView(-1, headerView, true);
            }
        });

        // Header | Tab divider
        DividerView dividerView = new DividerView(context);
        dividerView.setDividerColor(ResourceUtils.getAttrColor(context, ThemeAttrs.dividerColor));
        dividerView.setPadding(0, ResourceUtils.dpToPx(context, 4), 0, 0);
        layout.addView(dividerView);

        int padding = ResourceUtils.dpToPx(context, 8);
        LinearLayout swatchRow = new LinearLayout(context);
        swatchRow.setOrientation(LinearLayout.HORIZONTAL);
        swatchRow.setPadding(0, padding, 0, 0);
        layout.addView(swatchRow);

        // Single color preview
        preview = new ColorLabelView(context);
        LinearLayout.LayoutParams ilp;
        // Zero width with weight 1 lets the preview take whatever width the three buttons leave.
        ilp = new LinearLayout.LayoutParams(0, -1);
        ilp.weight = 1;
        swatchRow.addView(preview, ilp);

        // Adds the current color to the presets
        LinearLayout.LayoutParams slp;
        AppCompatImageButton addItemButton = ViewUtils.createSpinner(context);
        addItemButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, res.DrawableIds.ic_add, tint));
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preset stores the color as it would be returned, so it is opaque when alpha
                // is disabled. The view switches to presets only when addColor reports true.
                if (presetTab.addColor(resolveOutputColor())) {
                    // Go to preset tab, save setting
                    selectTabView(-1, headerView, true);
                }
            }
        });
        // One LayoutParams object serves all three buttons: wrap-content width, full row height
        // and a 2dp start margin.
        slp = new LinearLayout.LayoutParams(-2, -1);
        slp.setMarginStart(ResourceUtils.dpToPx(context, 2));
        swatchRow.addView(addItemButton, slp);

        // Opens the hex color editor
        AppCompatImageButton editItemButton = ViewUtils.createSpinner(context);
        editItemButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, res.DrawableIds.ic_edit, tint));
        editItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHexEditor(context);
            }
        });
        swatchRow.addView(editItemButton, slp);

        // Eyedropper button
        AppCompatImageButton dropperButton = ViewUtils.createSpinner(context);
        dropperButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, res.DrawableIds.ic_eyedropper, tint));
        dropperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This hides the dialog. setPickerColor brings it back after a color is picked.
                enterEyedropper();
            }
        });
        swatchRow.addView(dropperButton, slp);
        // GONE rather than INVISIBLE, so when the eyedropper is off the row gives its space to the
        // preview.
        dropperButton.setVisibility(eyedropperEnabled ? View.VISIBLE : View.GONE);

        FrameLayout content = new FrameLayout(context);
        // Full width, and weight 1 gives the stacked panes all the height the rows above and below
        // leave.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -1);
        clp.weight = 1;
        clp.topMargin = padding;
        layout.addView(content, clp);

        // Every pane, the preset page included, reports through this one listener. The source
        // argument is what lets applyTabColor tell presets from tools.
        PickerTool.ToolListener toolListener = new PickerTool.ToolListener() {
            @Override
            public void onToolAction(int color, PickerTool source) {
                // Apply color from the controls of the tab
                applyTabColor(color, source);
            }
        };

        // The order of additions fixes the indices used by selectedTab, the popup tags and the
        // restore loop. Index 0 is the default tool.
        tabs.clear();
        // Each pane starts INVISIBLE, and selectTabView later shows exactly one.
        ColorSvPanel sv_view = new ColorSvPanel(context);
        sv_view.createView().setVisibility(View.INVISIBLE);
        sv_view.setListener(toolListener);
        tabs.add(sv_view);
        content.addView(sv_view.createView());

        HsvColorPicker hsv_view = new HsvColorPicker(context);
        hsv_view.createView().setVisibility(View.INVISIBLE);
        hsv_view.setListener(toolListener);
        tabs.add(hsv_view);
        content.addView(hsv_view.createView());

        RgbPage rgb_view = new RgbPage(context);
        rgb_view.createView().setVisibility(View.INVISIBLE);
        rgb_view.setListener(toolListener);
        tabs.add(rgb_view);
        content.addView(rgb_view.createView());

        ColorSliderPanel sliders_view = new ColorSliderPanel(context);
        sliders_view.createView().setVisibility(View.INVISIBLE);
        sliders_view.setListener(toolListener);
        tabs.add(sliders_view);
        content.addView(sliders_view.createView());

        // The preset page is kept out of tabs, so applyColor never pushes colors into it, and
        // getVisibleTab returns it as the fallback.
        presetTab = new PresetPage(context);
        presetTab.createView().setVisibility(View.INVISIBLE);
        presetTab.setListener(toolListener);
        content.addView(presetTab.createView());

        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 2 is the swatch row's slot under the header (0) and divider (1). Once it
                // is removed, index + 1 = 3 puts it after the content frame and before the alpha
                // slider row.
                showPreviewPositionMenu(context, layout, swatchRow, 2, sliderLayout);
            }
        });
        // This runs before sliderLayout is added, so appending puts the swatch row between the
        // content frame and the slider row. That matches where the position menu puts it.
        if (isPreviewBottom()) {
            // Reorder views
            ViewUtils.removeFromParent(swatchRow);
            layout.addView(swatchRow);
        }

        // Alpha seekbar + label
        sliderLayout = new LinearLayout(context);
        sliderLayout.setOrientation(LinearLayout.HORIZONTAL);
        sliderLayout.setGravity(Gravity.CENTER_VERTICAL);
        sliderLayout.setPadding(0, padding, 0, 0);
        layout.addView(sliderLayout);

        alphaSlider = new LabeledSlider(context);
        // The range matches the eight-bit alpha channel, so a value maps straight into the top
        // byte.
        alphaSlider.setRange(0, 255);
        alphaSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onValueChanged(LabeledSlider view, int value, boolean fromUser) {
                // Update the alpha channel in the current color
                int newColor = value << 24 | (color & 0x00FF_FFFF);
                color = newColor;
                preview.setColor(newColor);
            }

            @Override
            public void onStartTrackingTouch(LabeledSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(LabeledSlider slider) {
            }

            @Override
            public String formatValue(int value) {
                return null;
            }
        });
        alphaSlider.addLabelView(ResourceUtils.getString(context, 103));
        LinearLayout.LayoutParams akp = new LinearLayout.LayoutParams(-1, -2);
        akp.weight = 1;
        sliderLayout.addView(alphaSlider, akp);
        // When alpha is off the row is hidden, and applyColor then also skips setting its
        // progress.
        sliderLayout.setVisibility(alphaEnabled ? View.VISIBLE : View.GONE);

        // Initialize tab states from saved settings
        AppDatabase adb = AppDatabase.getInstance();
        // Holds the title of the tool chosen in showStylePicker, or empty if none has been chosen.
        String style = adb.getString("ColorPicker.Style", "");

        // The search starts at 1 because 0 is already the default. A missing or unmatched saved
        // title leaves tab 0. Matching uses getTitle, the same value showStylePicker saves.
        selectedTab = 0;
        int tabCount = tabs.size();
        for (int i = 1; i < tabCount; i++) {
            PickerTool tab = (PickerTool) tabs.get(i);

            // Use the title of the tabs
            if (tab.getTitle().equals(style)) {
                selectedTab = i;
                break;
            }
        }

        // The header shows the chosen tool's icon or subtitle even when the preset page opens, so
        // its button can return to that tool.
        PickerTool selectedTool = tabs.get(selectedTab);
        headerView.bindTab(selectedTool);

        String tabVal = adb.getString("ColorPicker.Tab", "");
        // Any stored value other than "preset", including none, opens the selected tool.
        if (!"preset".equals(tabVal)) {
            selectTabView(selectedTab, headerView, false);
        } else {
            selectTabView(-1, headerView, false);
        }

        // This must run after the tabs, preview and slider exist, because applyColor updates all
        // of them. With alpha disabled, a translucent initial color is converted to opaque here.
        color = getInitialColor();
        applyColor(color);

        // Set up the dialog view
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        // Button 0 is the one whose action reports the color in the listener below.
        dialog.setButtonText(0, ResourceUtils.getString(context, 48));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int action) {
                // The dialog closes on either button. Only action 0 reports a color, and it is
                // made opaque when alpha is disabled.
                builder.dismissDialog();
                if (action == 0) {
                    onColorSelected(resolveOutputColor());
                }
            }
        });
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder builder) {
                // Runs on dismiss whichever button closed the dialog, so presets added during the
                // session are saved.
                presetTab.save();
            }
        });
        dialog.setCustomView(layout);
        dialog.setMaxSize(100, 100);

        // Show dialog
        dialog.show();
    }

    public void show(Context context) {
        // show is buildView under another name, so each call builds and shows a fresh dialog.
        buildView(context);
    }

    @Override
    public void dismiss() {
        // dialog stays null until buildView runs, so buildView must come first.
        dialog.dismissDialog();
    }

    /* **************************************** Private **************************************** */

    private void showStylePicker(Context context, final TabHeader headerView) {
        // Lists every tool in a popup under the header's button holder, one row per tool in tabs
        // order. Each row shows an icon or a subtitle, chosen the same way bindTab chooses.
        QuickActionPopup popup = new QuickActionPopup(context);
        int dp7 = ResourceUtils.getDimensionPixelSize(context, res.DimenIds.popup_item_padding);
        final View anchorView = headerView.getButtonHolder();

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // The minimum width comes from the popup's available width for the anchor, so the rows
        // line up under it.
        mainLayout.setMinimumWidth(popup.getAvailableWidth(anchorView.getWidth()));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                popup.dismiss();
                Object tag=v.getTag();
                // Tags are the tool indices set when the rows are built. Other views are ignored.
                if (!(tag instanceof Integer)) return;

                // selectedTab is set before selectTabView, so the header, the shown pane and a
                // later return from presets all use this tool.
                selectedTab = (int) tag;
                PickerTool tool = (PickerTool) tabs.get(selectedTab);
                headerView.bindTab(tool);
                selectTabView(selectedTab, headerView, true);

                AppDatabase adb = AppDatabase.getInstance();
                // The title is saved, not the index. buildView restores it by matching titles.
                adb.putString("ColorPicker.Style", tool.getTitle());
            }
        };

        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-1,
                ResourceUtils.getDimensionPixelSize(context, res.DimenIds.popup_item_height)
        );

        int toolCount = tabs.size();
        for (int toolId = 0; toolId < toolCount; toolId++) {
            PickerTool tool = (PickerTool) tabs.get(toolId);

            Drawable iconDrawable = tool.getIcon();
            if (iconDrawable != null) {
                AppCompatImageView button = ViewUtils.createRadioButton(context);
                // The index is autoboxed to Integer, which is the type the click listener checks
                // for.
                button.setTag(toolId);
                button.setImageDrawable(iconDrawable);
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setBackgroundResource(res.DrawableIds.item_background);

                button.setPadding(dp7, 0, dp7, 0);
                button.setOnClickListener(onClickListener);

                mainLayout.addView(button, vlp);
            } else {
                AppCompatTextView button = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
                button.setTag(toolId);
                button.setSingleLine(true);
                button.setText(tool.getSubtitle());
                button.setBackgroundResource(res.DrawableIds.item_background);

                button.setPadding(dp7, 0, dp7, 0);
                button.setOnClickListener(onClickListener);

                mainLayout.addView(button, vlp);
            }
        }

        popup.setContentView(mainLayout);
        popup.show(anchorView);
    }

    /**
     * Preset colors replace the whole value, alpha included, through applyColor. Other tabs only
     * supply RGB and the current alpha is kept.
     */
    private void applyTabColor(int newColor, PickerTool source) {
        // The comparison is by identity, so only the preset page object counts as a preset source.
        if (source == presetTab) {
            // Instantly apply color on click
            applyColor(newColor);
        }
        else {
            // Replace the RGB while preserving the alpha channel
            int newVal = color & 0xFF_000000 | newColor & 0x00_FF_FF_FF;
            color = newVal;
            for (PickerTool tool : tabs) {
                // The source tab is skipped so its own value is not pushed back into it while the
                // user drags.
                if (source != tool) tool.performAction(color);
            }
            preview.setColor(color);
        }
    }

    /**
     * Lets the user put the swatch row above or below the content frame, and copy the current
     * color code. content is the row to move and index is its top slot in layout. linkedControl is
     * passed to dialog.setAnchorView while the row is on top.
     */
    private void showPreviewPositionMenu(Context context, ViewGroup layout, View content, int index, View linkedControl) {
        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setButtonText(1, ResourceUtils.getString(context, 52));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int which) {
                // The only button just closes the menu; choices take effect from the option
                // clicks.
                builder.dismissDialog();
            }
        });

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp;

        lp = new LinearLayout.LayoutParams(-2, -2);
        lp.bottomMargin = ResourceUtils.dpToPx(context, 8);
        TextView label = ViewUtils.createStartAlignedTextView(context);
        label.setText(ResourceUtils.getString(context, 117));
        mainLayout.addView(label, lp);

        // Reusable LayoutParams for nested children
        lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(ResourceUtils.dpToPx(context, 32));

        // The two options are plain RadioButtons outside a RadioGroup. Their checked state is set
        // here from the stored position, and a click on either one closes the menu.
        RadioButton opt1 = ViewUtils.createCenteredCompoundView(context);
        opt1.setText(ResourceUtils.getString(context, 112));
        mainLayout.addView(opt1, lp);

        RadioButton opt2 = ViewUtils.createCenteredCompoundView(context);
        opt2.setText(ResourceUtils.getString(context, 114));
        mainLayout.addView(opt2, lp);

        if (isPreviewBottom()) {
            opt1.setChecked(false);
            opt2.setChecked(true);
        } else {
            opt1.setChecked(true);
            opt2.setChecked(false);
        }

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismissDialog();

                // opt2 is the "bottom" choice. The stored string is "bottom" or empty, the same
                // values isPreviewBottom reads.
                boolean bottomView = view == opt2;

                // Removing the row first shifts later children up by one, so index 2 restores the
                // top slot whichever slot the row held before.
                ViewUtils.removeFromParent(content);
                if (bottomView) {
                    layout.addView(content, index + 1);
                } else {
                    layout.addView(content, index);
                }

                AppDatabase adb = AppDatabase.getInstance();
                adb.putString("ColorPicker.PreviewPosition", bottomView ? "bottom" : "");
            }
        };
        opt1.setOnClickListener(onClick);
        opt2.setOnClickListener(onClick);

        mainLayout.addView(new Space(context), new LinearLayout.LayoutParams(
                -1, ResourceUtils.dpToPx(context, 16))
        );

        // Color code with copy button
        LinearLayout linkLayout = new LinearLayout(context);
        linkLayout.setOrientation(LinearLayout.HORIZONTAL);
        linkLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.addView(linkLayout, new LinearLayout.LayoutParams(-1, -2));

        TextView text = ViewUtils.createStartAlignedTextView(context);
        // Java formats a negative int as unsigned hex, e.g. 0x80FF0000 gives "#80FF0000", or
        // "#FF0000" with alpha disabled. Locale.US keeps ASCII digits.
        String colorText = alphaEnabled ?
                String.format(Locale.US, "#%08X", color) :
                String.format(Locale.US, "#%06X", color & 0xFFFFFF);
        text.setText(colorText);
        linkLayout.addView(text);

        AppCompatButton button = ViewUtils.createAppCompatWidget(context);
        button.setText(ResourceUtils.getString(context, 330));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismissDialog();
                // The anchor follows the chosen preview position, and the text copied is the one
                // captured when this menu opened.
                dialog.setAnchorView(opt2.isChecked() ? content : linkedControl);
                ClipboardHelper.copyText(dialog.getWrapperContext(), "color", colorText);
            }
        });

        // Weight 1 lets the copy button take the width the code text leaves.
        lp = new LinearLayout.LayoutParams(-2, -2, 1);
        lp.setMarginStart(ResourceUtils.dpToPx(context, 8));
        linkLayout.addView(button, lp);

        builder.setCustomView(mainLayout);
        builder.show();
    }

    /**
     * Edits the color as text in a one-line field with a paste button. The confirming action
     * parses the text and applies it, and bad input leaves the dialog open.
     */
    private void showHexEditor(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);

        TextInputLayout layout = ViewUtils.createTextInputLayout(context);
        LinearLayout.LayoutParams llp;
        llp = new LinearLayout.LayoutParams(0, -2, 1);
        content.addView(layout, llp);

        final EditText editText = layout.getEditText();
        // Fails at once if the input layout has no edit text, rather than later inside a listener.
        Objects.requireNonNull(editText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(true);
        String text;
        // Same formats as the position menu: eight hex digits with alpha, six without.
        if (alphaEnabled) {
            text = String.format(Locale.US, "#%08X", color);
        } else {
            text = String.format(Locale.US, "#%06X", color & 0xFFFFFF);
        }
        editText.setText(text);
        ViewUtils.moveCursorToEndDeferred(editText);

        AppCompatImageButton pasteButton = ViewUtils.createSpinner(context);
        pasteButton.setImageDrawable(ResourceUtils.getIcon(context, res.DrawableIds.ic_paste));
        ViewUtils.setTooltipText(pasteButton, ResourceUtils.getString(context, 332));
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String text = ClipboardHelper.getText(context);
                    // An empty clipboard clears the field instead of putting "null" into it.
                    editText.setText(text != null ? text : "");
                } catch (LException e) {
                    ErrorReporter.showErrorWithException(context, 0x2c, e, true);
                }
            }
        });
        content.addView(pasteButton);

        OptionDialogBuilder builder = new OptionDialogBuilder(context);
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setButtonText(0, ResourceUtils.getString(context, 53));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int action) {
                // Bad input keeps the editor open with a format hint. Valid input goes through
                // applyColor, so it is made opaque when alpha is disabled. Any other action just
                // closes.
                if (action == 0) {
                    try {
                        // trim drops any spaces around the code, such as those a paste may bring.
                        String text = editText.getText().toString().trim();
                        int color = ColorUtils.parseColor(text);
                        applyColor(color);
                    } catch (Exception e) {
                        Log2.logException(e);
                        layout.setError("#AARRGGBB / #RRGGBB");
                        return;
                    }
                }
                builder.dismissDialog();
            }
        });

        builder.setCustomView(content);
        builder.setSizePercent(300, 0);
        builder.show();
    }

    /* **************************************** Abstract **************************************** */

    /**
     * Pickers name the initial colour and the result under two names each; each default passes
     * the call on to the other name, so whichever one a picker overrides is used.
     */
    public int getInitialColor() {
        return getCurrentColor();
    }

    public int getCurrentColor() {
        // If neither method is overridden, the initial color is opaque black.
        return 0xff000000;
    }

    public void enterEyedropper() {
        // Only hides the dialog, so all picker state stays and setPickerColor can show it again
        // unchanged.
        dialog.setShown(false);
    }

    public void exitEyedropper() {
        dialog.setShown(true);
    }

    public void onColorSelected(int color) {
        onColorPicked(color);
    }

    /**
     * Does nothing by default; a subclass overrides this or onColorSelected to receive the result.
     */
    public void onColorPicked(int color) {
    }

    /**
     * Applies the picked color, then shows the dialog again.
     */
    @Override
    public void setPickerColor(int pickedColor) {
        // The color goes through applyColor, so a translucent pick is made opaque when alpha is
        // off and every tool follows it.
        applyColor(pickedColor);
        exitEyedropper();
    }

}
