/*
 * Builds the dialog that composes or edits a GraphicEmojiObject from picked emoji, plus the small
 * popups it opens. showEmojiDialog works on a private copy of the object. A preview view collects
 * emoji from a category grid, a long-press variant list or a typed-text editor. Side popups change
 * the preview's hue, alpha and spacing, and the copy's keep-aspect and blend settings. On confirm
 * the preview's values go into the copy, which is either passed to onCreateNew or copied back into
 * the caller's object for onEditExisting. Grid state, alpha and spacing are saved to AppDatabase
 * on every dismiss and read back when a new emoji is started.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AppDatabase;
import app.ui.drawable.PatternFillDrawable;
import grid.EmojiCategory;
import grid.EmojiGridAdapter;
import grid.EmojiItem;
import app.grid.LetterGridAdapter;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.LabeledSlider;
import lib.widget.OptionDialogBuilder;
import lib.widget.QuickActionPopup;
import lib.widget.SpanGridLayout;
import lib.widget.ViewUtils;
import res.DrawableIds;
import shape.GraphicEmojiObject;
import app.storage.Formats;
import util.ResourceUtils;

/**
 * Abstract and holding only static methods, so it acts purely as a namespace for the dialog
 * builders.
 */
public abstract class EmojiDialogs {

    /**
     * Receives the outcome of showEmojiDialog: each press of the confirm or cancel button calls
     * one of these, and any exception thrown from them is caught and dropped by the dialog.
     */
    public interface EmojiCallback {
        /**
         * Gets the dialog's own working object, not one supplied by the caller.
         */
        void onCreateNew(GraphicEmojiObject result);
        /**
         * Gets the caller's original object after the edited values have been copied into it.
         */
        void onEditExisting(GraphicEmojiObject edited);
        void onCancel();
    }

    /**
     * A null initialData selects create mode, otherwise edit mode. prefsPrefix namespaces the
     * saved alpha, spacing and keep-aspect keys, so a prefix "P" reads and writes
     * "P.AddEmoji.Alpha". The grid state key "Emoji.States" is shared by every prefix.
     */
    public static void showEmojiDialog(Context context, String prefsPrefix,
                                        GraphicEmojiObject initialData, EmojiCallback callback) {
        OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        // Captured once because the confirm handler uses it to choose between onCreateNew and
        // onEditExisting.
        final boolean isNew = initialData == null;
        // All editing happens on this copy, so cancelling leaves initialData untouched.
        final GraphicEmojiObject emoji = new GraphicEmojiObject(context);

        if (initialData != null) {
            emoji.copyFrom(initialData);
        } else {
            // A new emoji starts from the alpha, spacing and keep-aspect values saved by earlier
            // dialogs. Hue is always reset to the default because it is never saved on dismiss.
            emoji.setAlpha(AppDatabase.getInstance().getInt(prefsPrefix + ".AddEmoji.Alpha", emoji.getAlpha()));
            emoji.setHue(GraphicEmojiObject.DEFAULT_HUE);
            emoji.setSpacing(AppDatabase.getInstance().getInt(prefsPrefix + ".AddEmoji.Spacing", emoji.getSpacing()));
            // The saved keep-aspect flag is applied through setCentered, with isKeepAspectRatio as
            // the default when nothing is stored yet.
            emoji.setCentered(AppDatabase.getInstance().getBoolean(prefsPrefix + ".AddEmoji.KeepAspectRatio", emoji.isKeepAspectRatio()));
        }

        int smallSpacing = ResourceUtils.dimenPx(context, 6);
        ColorStateList headerTint = ResourceUtils.tintList(context);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.addView(topRow);

        LinearLayout.LayoutParams spinnerWeight = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Until confirm, the preview holds the in-progress emoji list, alpha, hue and spacing. The
        // grid, text editor and sliders all change the preview rather than the emoji.
        EmojiPreviewView preview = new EmojiPreviewView(context);
        preview.setEmojiList(emoji.getEmojiList());
        preview.setEmojiAlpha(emoji.getAlpha());
        preview.setHue(emoji.getHue());
        preview.setSpacing(emoji.getSpacing());
        preview.setBackground(PatternFillDrawable.create(context, 0));
        topRow.addView(preview, new LinearLayout.LayoutParams(0,
                ResourceUtils.dimenPx(context, 48), 1.0f));

        int minFabSize = ResourceUtils.dimenPx(context, 42);
        AppCompatImageButton addButton = ViewUtils.createSpinner(context);
        addButton.setImageDrawable(ResourceUtils.drawable(context, DrawableIds.ICON_ADD));
        addButton.setMinimumWidth(minFabSize);
        addButton.setOnClickListener(v -> openTextEditor(context, dialog, preview));
        topRow.addView(addButton, spinnerWeight);

        AppCompatImageButton clearButton = ViewUtils.createSpinner(context);
        clearButton.setImageDrawable(ResourceUtils.drawable(context, DrawableIds.ICON_CLEAR));
        clearButton.setMinimumWidth(minFabSize);
        clearButton.setOnClickListener(v -> {
            // After clearing, the confirm button (index 0) is re-evaluated, so it becomes disabled
            // because the count is zero.
            preview.clear();
            dialog.setButtonEnabled(0, preview.getCount() > 0);
        });
        topRow.addView(clearButton, spinnerWeight);

        SpanGridLayout flipLayout = new SpanGridLayout(context);
        flipLayout.setPadding(0, smallSpacing, 0, smallSpacing);
        rootLayout.addView(flipLayout);

        final EmojiGridAdapter gridAdapter = new EmojiGridAdapter();

        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setScrollbarFadingEnabled(false);
        rootLayout.addView(recyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        // When the list is detached, the first visible position is saved into the adapter. It then
        // becomes part of getStateString and survives into the next dialog.
        LAutoFitGridLayoutManager layoutManager = new LAutoFitGridLayoutManager(context,
                gridAdapter.calculateSpanCount(context)) {
            @Override
            public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler) {
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter instanceof EmojiGridAdapter) {
                    ((EmojiGridAdapter) adapter).saveScrollPosition(findFirstVisibleItemPosition());
                }
                super.onDetachedFromWindow(rv, recycler);
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(gridAdapter);

        EmojiCategory[] categories = gridAdapter.getCategories();
        int catCount = categories.length;
        final ImageButton[] categoryButtons = new ImageButton[catCount];
        // A one-element array lets the lambdas below change the flag. Category taps are ignored
        // until onLoaded sets it.
        final boolean[] gridReady = {false};

        // A category tap first stores the current scroll position. It then scrolls so the first
        // item of that category sits at the top. For example, tag 2 scrolls to
        // findCategoryIndex(2). Finally it highlights only the tapped button.
        View.OnClickListener catClickListener = v -> {
            if (!gridReady[0]) return;
            Object idTag = v.getTag();
            if (idTag instanceof Integer) {
                gridAdapter.saveScrollPosition(layoutManager.findFirstCompletelyVisibleItemPosition());
                int position = gridAdapter.findCategoryIndex((Integer) idTag);
                layoutManager.scrollToPositionWithOffset(position, 0);
            }
            for (ImageButton btn : categoryButtons) {
                btn.setSelected(v == btn);
            }
        };

        // Lays out the category buttons in a 5 by 2 grid.
        flipLayout.setGridSize(5, 2);
        for (int i = 0; i < catCount; i++) {
            EmojiCategory category = categories[i];
            AppCompatImageButton button = ViewUtils.createSpinner(context);
            // The tag is the button's index in categories, which the click listener turns back
            // into a grid position.
            button.setTag(Integer.valueOf(i));
            button.setImageDrawable(ResourceUtils.tintedDrawable(context, category.iconId, headerTint));
            button.setOnClickListener(catClickListener);
            flipLayout.addView(button);
            categoryButtons[i] = button;
        }

        gridAdapter.setListener(new EmojiGridAdapter.Listener() {
            @Override
            public void onEmojiClicked(EmojiGridAdapter adapter, EmojiItem item) {
                // A grid tap adds the emoji to the preview (which holds at most ten). The confirm
                // state and the grid selection change only when it was actually added.
                if (preview.appendEmoji(item.name)) {
                    dialog.setButtonEnabled(0, preview.getCount() > 0);
                    adapter.deselect(item.name);
                }
            }

            @Override
            public boolean onEmojiLongClicked(EmojiGridAdapter adapter, EmojiItem item) {
                // Only items that have variants open the variant list. Returning false reports the
                // long press as not handled.
                String[] variants = item.variants;
                if (variants != null) {
                    // Passing this listener means a picked variant goes through the same
                    // onEmojiClicked path as a grid tap.
                    openFilterList(context, variants, adapter, this);
                    return true;
                }
                return false;
            }

            @Override
            public void onLoaded(EmojiGridAdapter adapter) {
                // Once the grid is loaded, the state string saved on the last dismiss is restored.
                // The grid scrolls back to its saved position, and the button of the adapter's
                // selected category is highlighted.
                gridReady[0] = true;
                adapter.restoreState(AppDatabase.getInstance().getString("Emoji.States", ""));
                layoutManager.scrollToPositionWithOffset(adapter.getScrollPosition(), 0);
                int activeCategory = adapter.getSelectedIndex();
                for (int i = 0; i < catCount; i++) {
                    categoryButtons[i].setSelected(i == activeCategory);
                }
            }
        });
        // Called after setListener so that the onLoaded callback has a listener to reach.
        gridAdapter.initialize(context);

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setPadding(0, smallSpacing, 0, 0);
        rootLayout.addView(bottomRow);

        // Equal weights split the bottom row evenly among its four controls.
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

        AppCompatButton alphaLabel = ViewUtils.createAppCompatWidget(context);
        alphaLabel.setSingleLine(true);
        alphaLabel.setEllipsize(TextUtils.TruncateAt.END);
        alphaLabel.setText(ResourceUtils.getString(context, 478));
        // The handler called here, openAlphaSlider, changes the preview's hue over the HUE_MIN to
        // HUE_MAX range.
        alphaLabel.setOnClickListener(v -> openAlphaSlider(context, preview, bottomRow));
        bottomRow.addView(alphaLabel, bottomParams);

        AppCompatButton hueLabel = ViewUtils.createAppCompatWidget(context);
        hueLabel.setSingleLine(true);
        hueLabel.setEllipsize(TextUtils.TruncateAt.END);
        hueLabel.setText(ResourceUtils.getString(context, 103));
        // The handler called here, openOpacitySlider, changes the preview's alpha over 0 to 255.
        hueLabel.setOnClickListener(v -> openOpacitySlider(context, preview, bottomRow));
        bottomRow.addView(hueLabel, bottomParams);

        AppCompatButton spacingLabel = ViewUtils.createAppCompatWidget(context);
        spacingLabel.setSingleLine(true);
        spacingLabel.setEllipsize(TextUtils.TruncateAt.END);
        spacingLabel.setText(ResourceUtils.getString(context, 169));
        // Opens the 0 to 100 spacing slider, whose label is formatted as a percentage.
        spacingLabel.setOnClickListener(v -> openSizeSlider(context, preview, bottomRow));
        bottomRow.addView(spacingLabel, bottomParams);

        ImageButton settingsButton = ViewUtils.createSpinner(context);
        settingsButton.setImageDrawable(ResourceUtils.tintedDrawable(context, DrawableIds.ICON_SETTINGS, headerTint));
        // The settings popup edits the working emoji directly, not the preview, and saves its
        // keep-aspect choice under the prefix.
        settingsButton.setOnClickListener(v -> openKeepAspectDialog(context, prefsPrefix, emoji, settingsButton));
        bottomRow.addView(settingsButton, bottomParams);

        String cancelText = ResourceUtils.getString(context, 51);
        // Button index 1 is cancel and index 0 is confirm; setButtonEnabled(0, ...) elsewhere
        // refers to this confirm button.
        dialog.setButtonText(1, cancelText);
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builder, int position) {
                // The dialog is closed before the result is dispatched, so the dismiss listener
                // has already saved state when the callbacks run.
                builder.dismissDialog();
                if (position == 0) {
                    // Only the preview-held values are copied here. Keep-aspect and blend mode
                    // were already set on emoji by the settings popup.
                    emoji.setEmojiList(preview.getEmojiList());
                    emoji.setAlpha(preview.getEmojiAlpha());
                    emoji.setHue(preview.getHue());
                    emoji.setSpacing(preview.getSpacing());
                    if (isNew) {
                        if (callback != null) {
                            // Exceptions thrown by the caller's callback are swallowed so they
                            // cannot escape the click handler.
                            try {
                                callback.onCreateNew(emoji);
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        // In edit mode the changes are copied back into the caller's object, and
                        // onDragEnd is called on it before onEditExisting.
                        initialData.copyFrom(emoji);
                        initialData.onDragEnd();
                        if (callback != null) {
                            try {
                                callback.onEditExisting(initialData);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else {
                    // Any position other than 0 is treated as a cancel.
                    try {
                        callback.onCancel();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder builder) {
                // Runs on every dismissal, confirm or cancel. It keeps the grid state, alpha and
                // spacing, but not hue or the emoji list.
                AppDatabase.getInstance().putString("Emoji.States", gridAdapter.getStateString());
                AppDatabase.getInstance().putInt(prefsPrefix + ".AddEmoji.Alpha", preview.getEmojiAlpha());
                AppDatabase.getInstance().putInt(prefsPrefix + ".AddEmoji.Spacing", preview.getSpacing());
            }
        });

        // In edit mode with existing emoji, confirm starts enabled. A new emoji starts with it
        // disabled until something is added.
        dialog.setButtonEnabled(0, preview.getCount() > 0);
        dialog.setCustomView(rootLayout);
        dialog.setMaxSize(100, 100);
        dialog.show();
    }

    /**
     * Entry point for the hue slider popup; it simply forwards to showAlphaSlider.
     */
    static void openAlphaSlider(Context context, EmojiPreviewView preview, View anchor) {
        showAlphaSlider(context, preview, anchor);
    }

    /**
     * Shows a popup slider over HUE_MIN to HUE_MAX that starts at the preview's hue and writes
     * each new value straight into the preview. The popup is at least as wide as getAvailableWidth
     * reports for the anchor's width.
     */
    private static void showAlphaSlider(Context context, EmojiPreviewView preview, View anchor) {
        QuickActionPopup popup = new QuickActionPopup(context);
        int smallSpacing = ResourceUtils.dimenPx(context, 6);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);
        wrapper.setGravity(Gravity.CENTER_VERTICAL);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setMinimumWidth(popup.getAvailableWidth(anchor.getWidth()));

        LabeledSlider slider = new LabeledSlider(context);
        slider.setRange(GraphicEmojiObject.HUE_MIN, GraphicEmojiObject.HUE_MAX);
        slider.setProgress(preview.getHue());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onStartTracking(LabeledSlider s) { }

            @Override
            public void onProgressChanged(LabeledSlider s, int value, boolean fromUser) {
                // Applied on every change, whether or not fromUser is set, so the preview updates
                // live while dragging.
                preview.setHue(value);
            }

            @Override
            public void onStopTracking(LabeledSlider s) { }

            @Override
            public String formatLabel(int value) {
                // Returns null for every value, unlike the spacing slider, which formats a
                // percentage.
                return null;
            }
        });
        slider.addLabelView(null);
        wrapper.addView(slider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        popup.setContentView(wrapper);
        popup.showQuick(anchor);
    }

    /**
     * Entry point for the alpha slider popup; it forwards to showOpacitySlider.
     */
    static void openOpacitySlider(Context context, EmojiPreviewView preview, View anchor) {
        showOpacitySlider(context, preview, anchor);
    }

    /**
     * Same layout as the hue popup, but the slider covers 0 to 255 and drives the preview's alpha.
     */
    private static void showOpacitySlider(Context context, EmojiPreviewView preview, View anchor) {
        QuickActionPopup popup = new QuickActionPopup(context);
        int smallSpacing = ResourceUtils.dimenPx(context, 6);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);
        wrapper.setGravity(Gravity.CENTER_VERTICAL);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setMinimumWidth(popup.getAvailableWidth(anchor.getWidth()));

        LabeledSlider slider = new LabeledSlider(context);
        slider.setRange(0, 255);
        slider.setProgress(preview.getEmojiAlpha());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onStartTracking(LabeledSlider s) { }

            @Override
            public void onProgressChanged(LabeledSlider s, int value, boolean fromUser) {
                // Writes alpha into the preview immediately, and the dismiss listener later
                // persists it under the prefix.
                preview.setEmojiAlpha(value);
            }

            @Override
            public void onStopTracking(LabeledSlider s) { }

            @Override
            public String formatLabel(int value) {
                return null;
            }
        });
        slider.addLabelView(null);
        wrapper.addView(slider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        popup.setContentView(wrapper);
        popup.showQuick(anchor);
    }

    /**
     * Entry point for the settings popup; it forwards to showKeepAspectDialog.
     */
    static void openKeepAspectDialog(Context context, String prefsPrefix,
                                      GraphicEmojiObject emoji, View anchor) {
        showKeepAspectDialog(context, prefsPrefix, emoji, anchor);
    }

    /**
     * Popup holding a keep-aspect checkbox and a blend-mode button, both working on the emoji
     * passed in rather than on the preview.
     */
    private static void showKeepAspectDialog(Context context, String prefsPrefix,
                                              GraphicEmojiObject emoji, View anchor) {
        QuickActionPopup popup = new QuickActionPopup(context);
        int smallSpacing = ResourceUtils.dimenPx(context, 8);
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // setMinimumWidth takes pixels, so this constant is not scaled the way the dimenPx
        // spacings are.
        contentLayout.setMinimumWidth(KEEP_ASPECT_LAYOUT_MIN_WIDTH);
        contentLayout.setPadding(smallSpacing, smallSpacing, smallSpacing, 0);

        LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        entryParams.bottomMargin = smallSpacing;

        CheckBox keepAspectCheckBox = ViewUtils.createCenteredWidget(context);
        keepAspectCheckBox.setText(ResourceUtils.getString(context, 170));
        keepAspectCheckBox.setChecked(emoji.isKeepAspectRatio());
        contentLayout.addView(keepAspectCheckBox, entryParams);

        Button filterButton = ViewUtils.createAppCompatWidget(context);
        // The button's label and picker both come from the emoji's blend mode, so a pick changes
        // the emoji as soon as it is made.
        emoji.getBlendMode().updateLabel(filterButton);
        filterButton.setOnClickListener(v -> emoji.getBlendMode().showPicker(context, filterButton, null, null));
        contentLayout.addView(filterButton, entryParams);

        // The checkbox is read only when the popup closes. The stored value is the one that seeds
        // a new emoji in showEmojiDialog.
        popup.setDismissListener(new QuickActionPopup.DismissListener() {
            @Override
            public void onDismiss3(QuickActionPopup popup) {
                boolean keepAspect = keepAspectCheckBox.isChecked();
                emoji.setCentered(keepAspect);
                AppDatabase.getInstance().putBoolean(prefsPrefix + ".AddEmoji.KeepAspectRatio", keepAspect);
            }
        });

        popup.setContentView(contentLayout);
        popup.showQuickAt(anchor, 2, 12);
    }

    static void openSizeSlider(Context context, EmojiPreviewView preview, View anchor) {
        showSizeSlider(context, preview, anchor);
    }

    /**
     * Spacing slider over 0 to 100 that writes into the preview on every change.
     */
    private static void showSizeSlider(Context context, EmojiPreviewView preview, View anchor) {
        QuickActionPopup popup = new QuickActionPopup(context);
        int smallSpacing = ResourceUtils.dimenPx(context, 6);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);
        wrapper.setGravity(Gravity.CENTER_VERTICAL);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setMinimumWidth(popup.getAvailableWidth(anchor.getWidth()));

        LabeledSlider slider = new LabeledSlider(context);
        slider.setRange(0, 100);
        slider.setProgress(preview.getSpacing());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onStartTracking(LabeledSlider s) { }

            @Override
            public void onProgressChanged(LabeledSlider s, int value, boolean fromUser) {
                preview.setSpacing(value);
            }

            @Override
            public void onStopTracking(LabeledSlider s) { }

            @Override
            public String formatLabel(int value) {
                // Unlike the other two sliders, this one shows a label, produced by
                // Formats.formatPercentHundredthsLong.
                return Formats.formatPercentHundredthsLong(value);
            }
        });
        slider.addLabelView(null);
        wrapper.addView(slider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        popup.setContentView(wrapper);
        popup.showQuick(anchor);
    }

    private static final int KEEP_ASPECT_LAYOUT_MIN_WIDTH = 280;

    /**
     * Entry point for the variant list opened by a long press on a grid item.
     */
    static void openFilterList(Context context, String[] names, EmojiGridAdapter gridAdapter,
                                EmojiGridAdapter.Listener gridListener) {
        showFilterList(context, names, gridAdapter, gridListener);
    }

    /**
     * Entry point for the text editor opened by the add button.
     */
    static void openTextEditor(Context context, OptionDialogBuilder dialog,
                                EmojiPreviewView preview) {
        showTextEditor(context, dialog, preview);
    }

    /**
     * Lists the given variant names in a dialog. A tap closes it and hands the grid listener an
     * EmojiItem that has no variants, so the pick follows the normal tap path and cannot reopen
     * this list.
     */
    private static void showFilterList(Context context, String[] emojiList,
                                        EmojiGridAdapter gridAdapter, EmojiGridAdapter.Listener gridListener) {
        final OptionDialogBuilder builder = new OptionDialogBuilder(context);

        LetterGridAdapter letterAdapter = new LetterGridAdapter(emojiList);

        RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setScrollbarFadingEnabled(false);
        recyclerView.setLayoutManager(letterAdapter.createLayoutManager(context));
        recyclerView.setAdapter(letterAdapter);

        letterAdapter.setListener(new LetterGridAdapter.OnLetterClickListener() {
            @Override
            public void onLetterClicked(LetterGridAdapter adapter, String letter) {
                builder.dismissDialog();
                gridListener.onEmojiClicked(gridAdapter, new EmojiItem(letter, null));
            }
        });

        // Only a cancel button is set, and any button press just closes the dialog.
        builder.setButtonText(1, ResourceUtils.getString(context, 51));
        builder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builderRef, int item) {
                builderRef.dismissDialog();
            }
        });
        builder.setCustomView(recyclerView);
        builder.show();
    }

    /**
     * Lets the user type emoji text and adds it to the preview on confirm, then refreshes the main
     * dialog's confirm button.
     */
    private static void showTextEditor(Context context, OptionDialogBuilder dialog,
                                        EmojiPreviewView preview) {
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        final EditText editText = ViewUtils.createEditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(true);
        // Prefilled with the current list's string form, with the cursor moved to the end after
        // layout.
        editText.setText(preview.getEmojiList().toString());
        ViewUtils.moveCursorToEndDeferred(editText);
        contentLayout.addView(editText);

        final OptionDialogBuilder editTextDialog = new OptionDialogBuilder(context);
        editTextDialog.setButtonText(1, ResourceUtils.getString(context, 51));
        editTextDialog.setButtonText(0, ResourceUtils.getString(context, 53));
        editTextDialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder builderRef, int item) {
                if (item == 0) {
                    // Adds the typed text through the preview, then re-evaluates the main dialog's
                    // confirm button, since the count may have changed.
                    preview.addEmoji(context, editText.getText(), false);
                    dialog.setButtonEnabled(0, preview.getCount() > 0);
                }
                // Closes the editor for both buttons, after the confirm branch above has run.
                builderRef.dismissDialog();
            }
        });
        editTextDialog.setCustomView(contentLayout);
        editTextDialog.setSizePercent(240, 0);
        editTextDialog.show();
    }
}
