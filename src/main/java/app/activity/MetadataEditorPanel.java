/*
 * Builds the metadata editing dialogs. showMetadataEditor lays out one grid row per tag entry,
 * with clear, picker or text-edit buttons and, in multi mode, a hide toggle, followed by EXIF,
 * IPTC and XMP preview pages behind a tab bar. showMetadataPanel builds the same rows on a single
 * scrolling page. Each row is registered in an EntryRegistry, which the preset, reset and preview
 * actions read or update; a page's preview is rebuilt through updateThumbnail when its tab is
 * selected. Static accessors let listener classes in this package reach the private members.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import app.database.AppDatabase.PresetRecord;
import app.dialog.AlertDialogs;
import app.dialog.ItemListDialog;
import app.curve.DocumentInfo;
import grid.ColorGrid;
import lib.widget.ActionRow;
import lib.widget.DividerView;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageContainer;
import lib.widget.TabBarLayout;
import lib.widget.ViewUtils;
import metadata.TagTable;
import metadata.TagTable.TagEntry;
import app.color.metadata.TimeTokens;
import res.DrawableIds;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds only the Context. Each dialog call builds its own views and its own registry.
 */
public class MetadataEditorPanel {

    private final Context context;

    public MetadataEditorPanel(Context context) {
        this.context = context;
    }

    /**
     * Saves the option flags before anything changes, so that a later restoreFlags can return them
     * to this state. Tab i (1..3) shows preview slot i-1; tab 0 holds the field grid.
     */
    public void showMetadataEditor(
            TagTable exif, MetadataOptions mainOptions,
            boolean isDarkTheme, DocumentInfo documentInfo, boolean isMultiMode) {

        mainOptions.saveFlags();

        // 8 dp of padding around each page, and 4 dp as the smallest bottom margin between grid
        // rows.
        int padding = ResourceUtils.dpToPx(context, 8),
                lMin = ResourceUtils.dpToPx(context, 4);
        // Suffix appended to each entry title for the multi-mode label.
        String colonStr = " - " + ResourceUtils.getString(context, 420);

        LinearLayout ll1 = new LinearLayout(context);
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setFocusableInTouchMode(true);

        // tab bar
        TabBarLayout tabBar = new TabBarLayout(context);
        ll1.addView(tabBar);

        // 1. Field editor panel (first page) - using ColorGrid
        PageContainer pageContainer = new PageContainer(context);
        ll1.addView(pageContainer);

        ScrollView sv1 = new ScrollView(context);
        pageContainer.addView(sv1);

        tabBar.addTab(ResourceUtils.getString(context, 73));

        ColorGrid cg1 = new ColorGrid(context);
        cg1.setPadding(padding, padding, padding, padding);

        // Next free grid row. One entry can use up to three rows (its own row, the editor's extra
        // content and the GPS group), so this differs from the registry index.
        int indexSection = 0;

        EditText et1;
        TextInputLayout til1;

        // Tint for the row button icons
        ColorStateList tintColor = ResourceUtils.getIconTint(context);

        // Registry of the editable rows
        EntryRegistry entryRegistry = new EntryRegistry();
        // Stays -1 when no entry is named Gps. Otherwise it holds the registry index right after
        // that entry.
        int gpsGroupStartIndex = -1;

        // The unchecked cast assumes every element is a TagEntry; any other element throws
        // ClassCastException inside the loop.
        for (TagEntry section : (List<TagEntry>) exif.getEntries()) {

            String titleStr = section.getDescription(context);

            til1 = ViewUtils.createTextInputLayout(context);
            til1.setHint(titleStr);

            et1 = til1.getEditText();
            Objects.requireNonNull(et1).setText(section.getValue());

            // Bit 0 of the order makes a three-line input. For example, order 1 or 3 gives three
            // lines, while order 2 stays single line.
            if ((section.getOrder() & 1) != 0) {
                et1.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
                et1.setGravity(Gravity.TOP);
                et1.setLines(3);
            }else {
                et1.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                et1.setSingleLine(true);
            }

            // When the factory returns an editor, its root view becomes the row content in place
            // of til1, and its optional content view gets a full-width row of its own. When it
            // returns null, the plain text field is used.
            FieldEditorFactory.FieldEditor editor = FieldEditorFactory.createEditor(context, til1, section, documentInfo);

            View content1 = (editor != null ? editor.getRootView() : til1),
                    content2 = (editor != null ? editor.getContentView() : null);
            // No bottom margin when an extra content row follows, so the two read as one. With
            // content2, the main row gets 0 and the content row gets lMin.
            int lGrid = (content2 != null ? 0 : lMin);


            // Create parent layout for buttons (vertically centered, horizontal arrangement)
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setGravity(Gravity.CENTER_VERTICAL);

            EditorRow editorRow;
            // In multi mode the label and the content share one FrameLayout cell, so hiding swaps
            // which one shows without moving the grid. The label starts GONE, and setActive below
            // sets its real state.
            if (isMultiMode) {
                FrameLayout frameLayout = new FrameLayout(context);
                TextView lableTv = ViewUtils.createTitleTextView(context);
                ViewUtils.setRtlAwareGravity(lableTv, Gravity.CENTER_VERTICAL);
                ViewUtils.setTextSizePx(lableTv, ResourceUtils.getLabelTextSize(context));
                lableTv.setSingleLine(true);
                lableTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                lableTv.setText(titleStr + colonStr);
                lableTv.setVisibility(View.GONE);
                frameLayout.addView(lableTv);
                frameLayout.addView(content1);

                editorRow = new EditorRow(frameLayout, buttonLayout);
                editorRow.label = lableTv;
                editorRow.contentView = content1;
            } else {
                editorRow = new EditorRow(content1, buttonLayout);
            }
            // Column 0 stretches with the content and column 1 holds the buttons, both on row
            // indexSection.
            cg1.addView(editorRow.primaryView, createCellParams(indexSection, 0, lGrid));
            cg1.addView(editorRow.secondaryView, createCellParams(indexSection, 1, lGrid));

            // registerRow returns this entry's registry index, which the picker and the GPS start
            // index both use.
            final int finalIndex = entryRegistry.registerRow(section, til1, editorRow);

            // Copied into a final local because et1 is reassigned on every pass, and anonymous
            // listeners can only capture effectively final variables.
            EditText finalEt1 = et1;

            AppCompatImageButton spinner2 = ViewUtils.createSpinner(context);
            spinner2.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.CLEAR, tintColor));
            spinner2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalEt1.setText("");
                }
            });
            buttonLayout.addView(spinner2);

            // Picker button, or a text edit button for fields that allow it
            AppCompatImageButton spinnerPick = null;
            // A picker from the editor takes precedence over the text-edit button. Its button
            // becomes the editor's anchor, and the picker works on registry row finalIndex.
            if (editor != null && editor.hasPicker()) {
                spinnerPick = ViewUtils.createSpinner(context);
                spinnerPick.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.EDIT, tintColor));
                final FieldEditorFactory.FieldEditor fieldEditor = editor;
                spinnerPick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fieldEditor.openPicker(context, entryRegistry, finalIndex);
                    }
                });
                buttonLayout.addView(spinnerPick);
                editor.setAnchor(spinnerPick);
            } else if ((section.getOrder() & 3) != 0) {
                spinnerPick = ViewUtils.createSpinner(context);
                spinnerPick.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.EDIT, tintColor));

                spinnerPick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.requestFocusSafely(finalEt1);
                        // Always opened in hold mode, so the dialog input is multi-line even for
                        // single-line fields.
                        openTextEditDialog(MetadataEditorPanel.this, titleStr, finalEt1, true);
                    }
                });
                buttonLayout.addView(spinnerPick);
            }

            // Hide toggle, only in multi mode
            AppCompatImageButton spinner3 = null;
            if (isMultiMode) {
                spinner3 = ViewUtils.createSpinner(context);
                EditorRow finalEditorData = editorRow;
                spinner3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the entry's hidden flag and mirrors the new value into the row, so
                        // the flag and the row's look stay in step.
                        boolean isRemoved = !section.isHidden();
                        section.setHidden(isRemoved);
                        finalEditorData.setActive(isRemoved);
                    }
                });
                // Toggle goes first in the button row
                buttonLayout.addView(spinner3, 0);
                // The row keeps its buttons so setActive can disable clear and edit while the
                // entry is hidden. extraButton is null when no picker or edit button was made.
                editorRow.clearButton = spinner2;
                editorRow.extraButton = spinnerPick;
                editorRow.lockButton = spinner3;
                // Applies the stored hidden state at build time. Without this call, a hidden entry
                // would show its content until it was toggled.
                editorRow.setActive(section.isHidden());
            }

            if (content2 != null) {
                // The extra content takes the next grid row and spans both columns.
                cg1.addView(content2, createCellParams(++indexSection, -1, lMin));
            }

            // Add GPS editor button for GPS field
            if ("Gps".equals(section.getName())) {
                // Only an entry named exactly Gps gets the map group. If several did, the last one
                // would set the start index.
                gpsGroupStartIndex = finalIndex + 1; // GPS starts at finalIndex+1

                // Vertical group added to the ColorGrid
                LinearLayout gpsButtonLayout = new LinearLayout(context);
                gpsButtonLayout.setOrientation(LinearLayout.VERTICAL);

                // Divider line
                gpsButtonLayout.addView(new DividerView(context));

                LinearLayout.LayoutParams gpsLlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Shared by the title row and the hint, so both end with the 4 dp margin.
                gpsLlp.bottomMargin = lMin;

                // GPS title row
                LinearLayout gpsTitleContainer = new LinearLayout(context);
                gpsTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
                gpsButtonLayout.addView(gpsTitleContainer, gpsLlp);

                // GPS group header
                TextView gpsGroupTitle = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
                gpsGroupTitle.setText(ResourceUtils.getString(context, 465));
                gpsGroupTitle.setTypeface(null, Typeface.BOLD);
                // Width 0 with weight 1 lets the title take all the space to the left of the map
                // button.
                LinearLayout.LayoutParams gpsTitleContainerLlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                gpsTitleContainer.addView(gpsGroupTitle, gpsTitleContainerLlp);

                AppCompatImageButton spinnerMap = ViewUtils.createSpinner(context);
                spinnerMap.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.MAP));
                spinnerMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        entryRegistry.showGpsEditor(context, isMultiMode);
                    }
                });
                // -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height, so the button is as
                // tall as the title row.
                gpsTitleContainer.addView(spinnerMap, new LinearLayout.LayoutParams(-2, -1));

                // Registry keeps the GPS editor button
                entryRegistry.attachGpsButton(spinnerMap);

                // Hint text
                TextView gpsHintTex = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_HORIZONTAL);
                gpsHintTex.setText(ResourceUtils.getString(context, 466));
                ViewUtils.setTextSizePx(gpsHintTex, ResourceUtils.getSmallTextSize(context));
                gpsButtonLayout.addView(gpsHintTex, gpsLlp);

                // The group spans the full width of the ColorGrid
                cg1.addView(gpsButtonLayout, createCellParams(++indexSection, -1, lGrid));
            }

            // Moves past the last row this entry used. For example, an entry on row 4 with extra
            // content leaves indexSection at 6.
            indexSection += 1;
        }
        // Called once, after every row is registered, with the GPS start index found above.
        entryRegistry.saveHiddenKeys("MetadataEditor.HiddenKeys", gpsGroupStartIndex, isMultiMode);

        sv1.addView(cg1);

        // Preview views of the EXIF, IPTC and XMP pages
        View[] exifViews = new View[3];

        // 2. EXIF panel (second page)
        ScrollView sv2 = new ScrollView(context);
        pageContainer.addView(sv2);

        tabBar.addTab("EXIF");

        // Pages are added to the container in the same order as the tabs: fields, EXIF, IPTC, XMP.
        View pane2 = mainOptions.createExifView(context, exifViews, 0);
        pane2.setPadding(padding, padding, padding, padding);
        sv2.addView(pane2);

        // 3. IPTC panel (third page)
        ScrollView sv3 = new ScrollView(context);
        pageContainer.addView(sv3);

        tabBar.addTab("IPTC");

        View pane3 = mainOptions.createIptcView(context, exifViews, 1, isDarkTheme);
        pane3.setPadding(padding, padding, padding, padding);
        sv3.addView(pane3);

        // 4. XMP panel (fourth page)
        ScrollView sv4 = new ScrollView(context);
        pageContainer.addView(sv4);

        tabBar.addTab("XMP");

        View pane4 = mainOptions.createXmpView(context, exifViews, 2);
        pane4.setPadding(padding, padding, padding, padding);
        sv4.addView(pane4);

        // Linked only after all four tabs and pages exist.
        tabBar.setupWithPageLayout(pageContainer);

        // Refresh the preview when the tab changes
        tabBar.addOnTabTextListener(new TabBarLayout.OnTabTextListener() {
            @Override
            public void onTabText(int index, String label) {
                MetadataEditorPanel panel = MetadataEditorPanel.this;
                // Subtracting 1 maps tabs 1..3 to slots 0..2; the field tab gives -1, which
                // updateThumbnail ignores. The keyboard is hidden on every tab change.
                refreshThumbnail(panel, getContext(panel), exifViews, index - 1, entryRegistry, documentInfo, isMultiMode);

                ViewUtils.hideKeyboard(ll1);
            }
        });

        ActionRow buttonRow = new ActionRow(context);
        // Both actions get the same registry, mode, preview views, tab bar and document, so each
        // can refresh the selected tab's preview after changing values.
        buttonRow.addTextButton(ResourceUtils.getString(context, 686), DrawableIds.PRESET, new ExifExportListener(this, entryRegistry, isMultiMode, exifViews, tabBar, documentInfo));
        buttonRow.addTextButton(ResourceUtils.getString(context, 57), DrawableIds.RESET, new ResetClickListener(this, entryRegistry, isMultiMode, exifViews, tabBar, documentInfo));

        OptionDialogBuilder dlg1 = new OptionDialogBuilder(context);

        dlg1.setButtonText(1, ResourceUtils.getString(context, 51));
        dlg1.setButtonText(0, ResourceUtils.getString(context, 53));
        dlg1.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dlgMot, int index) {
                // Button 0 calls clearAll on the registry, and any other index restores the flags
                // saved at the start. Either way, the dialog then closes.
                if (index == 0) {
                    entryRegistry.clearAll();
                }  else {
                    mainOptions.restoreFlags();
                }

                dlgMot.dismissDialog();
            }
        });

        dlg1.setCustomView(ll1);
        dlg1.setMarginMode(0);
        dlg1.setContentViewWithDivider(buttonRow, true);
        dlg1.setMaxSize(100, 0);
        dlg1.show();
    }
    ///////////////////////////////////////////////////////////////////////////



    public void showMetadataPanel(
            app.color.metadata.DocumentInfo documentInfo,
            Runnable confirmCallback) {

        // Single-page variant: same row layout, but no tabs, previews or hide toggles, and presets
        // are kept under a separate list key.
        int padding = ResourceUtils.dpToPx(context, 8),
                lMin = ResourceUtils.dpToPx(context, 4);

        LinearLayout ll1 = new LinearLayout(context);
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setFocusableInTouchMode(true);

        EditText et1;
        TextInputLayout til1;

        // Create ScrollView for metadata content
        ScrollView scrollView = new ScrollView(context);
        // -1, -2 and 1 mean MATCH_PARENT width, WRAP_CONTENT height and weight 1, so the scroll
        // area takes the height left in the column.
        ll1.addView(scrollView, new LinearLayout.LayoutParams(-1,-2,1));

        ColorGrid cg1 = new ColorGrid(context);
        cg1.setPadding(padding, padding, padding, padding);

        // Tint for the row button icons
        ColorStateList tintColor = ResourceUtils.getIconTint(context);

        // Registry of the editable rows
        EntryRegistry entryRegistry = new EntryRegistry();

        // Grid row counter. An entry with extra content uses two rows.
        int line = 0;
        for (TagEntry tag : (ArrayList<TagEntry>) documentInfo.getEntries()) {
            // Titles come from getLabel here, not getDescription as in the tabbed editor.
            String titleStr = tag.getLabel(context);

            til1 = ViewUtils.createTextInputLayout(context);
            til1.setHint(titleStr);

            et1 = til1.getEditText();
            Objects.requireNonNull(et1).setText(tag.getValue());

            if ((tag.getOrder() & 1) != 0) {
                et1.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
                et1.setGravity(Gravity.TOP);
                et1.setLines(3);
            }else {
                et1.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                et1.setSingleLine(true);
            }

            // No document is passed, so the factory gets null here.
            FieldEditorFactory.FieldEditor editor = FieldEditorFactory.createEditor(context, til1, tag, null);

            View content1 = (editor != null ? editor.getRootView() : til1),
                    content2 = (editor != null ? editor.getContentView() : null);
            int lGrid = (content2 != null ? 0 : lMin);


            // Create parent layout for buttons (vertically centered, horizontal arrangement)
            LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setGravity(Gravity.CENTER_VERTICAL);

            // Kept as the base type. No label is set, so setActive on this row does nothing.
            EntryRegistry.RowHolder rowHolder = new EditorRow(content1, buttonLayout);
            cg1.addView(rowHolder.primaryView, createCellParams(line, 0, lGrid));
            cg1.addView(rowHolder.secondaryView, createCellParams(line, 1, lGrid));

            final int finalIndex = entryRegistry.registerRow(tag, til1, rowHolder);

            EditText finalEt1 = et1;

            AppCompatImageButton spinner2 = ViewUtils.createSpinner(context);
            spinner2.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.CLEAR, tintColor));
            spinner2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalEt1.setText("");
                }
            });
            buttonLayout.addView(spinner2);

            // Picker button, or a text edit button for fields that allow it
            AppCompatImageButton spinnerPick = null;
            if (editor != null && editor.hasPicker()) {
                spinnerPick = ViewUtils.createSpinner(context);
                spinnerPick.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.EDIT, tintColor));
                final FieldEditorFactory.FieldEditor editorRef = editor;
                spinnerPick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editorRef.openPicker(context, entryRegistry, finalIndex);
                    }
                });
                buttonLayout.addView(spinnerPick);
                editor.setAnchor(spinnerPick);
            } else if ((tag.getOrder() & 3) != 0) {
                spinnerPick = ViewUtils.createSpinner(context);
                spinnerPick.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.EDIT, tintColor));

                spinnerPick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtils.requestFocusSafely(finalEt1);
                        openTextEditDialog(MetadataEditorPanel.this, titleStr, finalEt1, true);
                    }
                });
                buttonLayout.addView(spinnerPick);
            }

            if (content2 != null) {
                cg1.addView(content2, createCellParams(++line, -1, lMin));
            }

            line += 1;
        }

        scrollView.addView(cg1);


        ActionRow buttonRow = new ActionRow(context);
        // Fills a fresh record from the current rows and opens the picker under its own key,
        // keeping these presets apart from the tabbed editor's. A pick is only written back, since
        // there is no preview to refresh.
        buttonRow.addTextButton(ResourceUtils.getString(context, 686), DrawableIds.PRESET, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PresetRecord presetRecord = new PresetRecord();
                entryRegistry.loadPreset(context, presetRecord, false);
                ItemListDialog prefMot = new ItemListDialog(context, "ExifEditor.Pdf");
                prefMot.showItemPicker(new ItemListDialog.ItemPickListener() {
                    @Override
                    public void onItemPicked(PresetRecord item) {
                        entryRegistry.savePreset(item, false);
                    }
                }, presetRecord);
            }
        });
        buttonRow.addTextButton(ResourceUtils.getString(context, 57), DrawableIds.RESET, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset needs confirmation. Only onAccept restores the defaults; dismissing does
                // nothing.
                AlertDialogs.showConfirmDialog(context,
                        ResourceUtils.getString(context, 58),
                        ResourceUtils.getString(context, 57),
                        ResourceUtils.getString(context, 51),
                        null, new AlertDialogs.ConfirmCallback() {
                            @Override
                            public void onDismiss() {
                                // noop
                            }

                            @Override
                            public void onAccept() {
                                // false matches the single mode used for every registry call in
                                // this method.
                                entryRegistry.restoreDefaults(false);
                            }
                        }, "Reset.MetadataEditor");
            }
        });

        OptionDialogBuilder dlg1 = new OptionDialogBuilder(context);

        dlg1.setButtonText(1, ResourceUtils.getString(context, 51));
        dlg1.setButtonText(0, ResourceUtils.getString(context, 53));
        dlg1.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dlgMot, int index) {
                // Unlike the tabbed editor, the other button has no flags to restore and only
                // closes the dialog.
                if (index == 0) {
                    entryRegistry.clearAll();
                }

                dlgMot.dismissDialog();
            }
        });


        // confirmCallback runs from the dismiss listener rather than from a button, so it is not
        // tied to which button closed the dialog.
        dlg1.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder builder) {
                confirmCallback.run();
            }
        });

        dlg1.setCustomView(ll1);
        dlg1.setMarginMode(0);
        dlg1.setContentViewWithDivider(buttonRow, true);
        dlg1.setMaxSize(100, 0);
        dlg1.show();
    }


    /**
     * Text edit dialog
     * @param titleStr dialog title
     * @param et source EditText
     */
    private void showTextEditDialog(String titleStr, EditText et, boolean holdMode) {
        // Edits a copy of the field's text. Only button 0 writes it back, so any other choice
        // leaves the original field unchanged.
        OptionDialogBuilder dlg2 = new OptionDialogBuilder(context);
        dlg2.setTitle(titleStr);
        dlg2.setButtonText(1, ResourceUtils.getString(context, 51));
        dlg2.setButtonText(0, ResourceUtils.getString(context, 48));

        // Content view creation
        EditText et3 = ViewUtils.createEditText(context);
        // The text is copied once when the dialog opens.
        et3.setText(et.getText().toString());
        if (holdMode) {
            et3.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            et3.setInputType(EditorInfo.TYPE_CLASS_TEXT);
            // The two calls below must follow setSingleLine(true), which sets one line and turns
            // on horizontal scrolling; placed after it, they undo both.
            et3.setSingleLine(true);
            // Wrap long text instead of scrolling it sideways
            et3.setHorizontallyScrolling(false);
            et3.setMaxLines(Integer.MAX_VALUE);
        }
        et3.setGravity(Gravity.TOP);
        dlg2.setCustomView(et3);

        dlg2.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dlg, int which) {
                // The keyboard is hidden from the dialog's field before the dialog closes.
                ViewUtils.hideKeyboard(et3);
                dlg.dismissDialog();
                if (which == 0) {
                    et.setText(et3.getText().toString());
                }
            }
        });


        dlg2.setMaxSize(100, -1);

        dlg2.show();
    }

    /**
     * Updates the preview text of the EXIF, IPTC or XMP page
     * @param context Context
     * @param exifViews View array
     * @param tabIndex Tab index
     * @param entryRegistry Entry registry
     * @param documentInfo Source of the file time
     * @param isMultiMode Multi mode
     */
    private void updateThumbnail(Context context, View[] exifViews, int tabIndex, EntryRegistry entryRegistry, DocumentInfo documentInfo, boolean isMultiMode) {
        // Only the three metadata pages have a preview
        if (tabIndex < 0 || tabIndex >= 3) {
            return;
        }

        // TimeTokens object creation and initialization
        TimeTokens tt = new TimeTokens();
        // The current time is captured first. The file time comes from documentInfo, or 0 when
        // documentInfo is null.
        tt.captureCurrentTime();
        // Set file time
        tt.setFileTime(documentInfo != null ? documentInfo.getDateModified() : 0L);

        // The result depends on the page (0 EXIF, 1 IPTC, 2 XMP) and on the mode.
        String thumbnailText = entryRegistry.computeThumbnailText(context, tabIndex, tt, isMultiMode);

        // Writes into the view that the matching create*View call stored in this slot.
        MetadataOptions.setViewText(exifViews[tabIndex], thumbnailText);
    }


    /**
     * Editor row: content view and button row; in multi mode the row can be hidden
     */
    private static class EditorRow extends EntryRegistry.RowHolder {
        public View label;                 // title TextView (null in single mode)
        public View contentView;           // content view shown when not hidden
        public ImageButton clearButton;    // clear button
        public ImageButton extraButton;    // picker or text edit button (nullable)
        public ImageButton lockButton;     // hide toggle button

        /**
         * primaryView goes into the content column and secondaryView into the button column.
         */
        public EditorRow(View primaryView, View secondaryView) {
            super(primaryView, secondaryView);
        }

        /**
         * active means hidden: the label replaces the content, clear and edit are disabled, and
         * the toggle shows the hidden icon. INVISIBLE rather than GONE keeps the row's height
         * during the swap.
         */
        @Override
        public void setActive(boolean active) {
            if (label == null) return; // Single mode, no hide toggle
            label.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            contentView.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
            clearButton.setEnabled(!active);
            if (extraButton != null) {
                extraButton.setEnabled(!active);
            }
            lockButton.setImageDrawable(ResourceUtils.getDrawable(lockButton.getContext(), active ? DrawableIds.HIDDEN : DrawableIds.SHOWN));
        }
    }

    /**
     * Position 0 is the weighted content column, 1 is the button column, and any other value (-1
     * here) is a full-width cell across both. For example, (3, 1, 4 dp) puts a cell in column 1 of
     * row 3 with a 4 dp bottom margin.
     */
    private ColorGrid.ColorGridParams createCellParams(int index, int position, int bottomMargin) {
        ColorGrid.ColorGridParams cgp;

        if (position == 0) {
            // Stretching content column
            cgp = new ColorGrid.ColorGridParams(ColorGrid.specAligned(index, ColorGrid.ROW_ALIGNMENT), ColorGrid.specWeighted(0, 1.0F));
            // Width 0 lets the weight alone decide the column width.
            cgp.width = 0;
        } else if (position == 1) {
            // Button column
            cgp = new ColorGrid.ColorGridParams(ColorGrid.specAligned(index, ColorGrid.ROW_ALIGNMENT), ColorGrid.specAt(1));
        } else {
            // Full width, spanning both columns
            cgp = new ColorGrid.ColorGridParams(ColorGrid.specAligned(index, ColorGrid.ROW_ALIGNMENT), ColorGrid.specSpan(0, 2, ColorGrid.SPAN_ALIGNMENT));
        }
        cgp.bottomMargin = bottomMargin;
        return cgp;
    }

    /**
     * Package-level bridges to private members, for the listener classes in this package.
     */
    static void refreshThumbnail(MetadataEditorPanel owner, Context context, View[] exifViews, int tabIndex, EntryRegistry entryRegistry, DocumentInfo documentInfo, boolean isMultiMode) {
        owner.updateThumbnail(context, exifViews, tabIndex, entryRegistry, documentInfo, isMultiMode);
    }

    static void openTextEditDialog(MetadataEditorPanel owner, String titleStr, EditText et, boolean holdMode) {
        owner.showTextEditDialog(titleStr, et, holdMode);
    }

    static Context getContext(MetadataEditorPanel owner) {
        return owner.context;
    }

}
