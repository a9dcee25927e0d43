/*
 * Builds and shows a tabbed save dialog with one page per output format (JPEG, PNG, GIF, WebP, PDF
 * and an extra page). Each page holds format controls plus a grid of save-method writers. The host
 * supplies the bitmap, document options and callbacks through SaveHost; writers reach the host
 * only through the Provider built in createMethodCallback. Every page registers Runnables in
 * pendingTasks that persist its settings when the dialog is dismissed. onImageChanged decides
 * whether the image counts as transparent, which controls whether background-colour options are
 * built, and then rebuilds the dialog. saveState and restorePendingState carry the active writer's
 * state across process death.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.pdf.Settings2;
import app.database.AppDatabase;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.BusyDialogController;
import lib.widget.OptionDialogBuilder;
import lib.widget.PageContainer;
import lib.widget.ScaleModeView;
import lib.widget.TabBarLayout;
import lib.widget.ViewUtils;
import log.Log2;
import app.color.metadata.DocumentInfo;
import app.color.metadata.ExifHandler;
import metadata.TagTable;
import app.color.metadata.IccProfile;
import app.color.metadata.ImageEdit;
import app.dialog.AppSettings;
import app.dialog.ImageBackgroundOptionView;
import res.DrawableIds;
import app.activity2.RestoreParam;
import util.ResourceUtils;

public class ImageSavePanel {

    /**
     * Callbacks the panel needs from its owner. Only getBitmap, getOptions and getPath must be
     * implemented; the other methods default to doing nothing or returning false or null.
     */
    public interface SaveHost {
        /**
         * May return null; onImageChanged treats a null bitmap as having no image and builds the
         * dialog without transparency options.
         */
        Bitmap getBitmap();

        default boolean hasPendingEdit() {
            return false;
        }
        default void applyEdit(ImageEdit edit) {
        }

        default boolean supportsTransparency() {
            return false;
        }

        default String getSettingValue(String key) {
            return null;
        }

        default void putSetting(String key, String value) {
        }

        default void runTask(ImageItemInfo task) {
        }

        default android.view.View.OnClickListener getMenuListener() {
            return null;
        }

        /**
         * Called repeatedly while pages are built and on every grid click, so the name, format and
         * EXIF handler are read fresh each time rather than cached.
         */
        app.curve.DocumentInfo getOptions();

        /** Identifies the current image; used to detect when the image has changed. */
        String getPath();
    }

    private final Context context;
    private final SaveHost host;
    /**
     * Decides whether each format page gets an ImageBackgroundOptionView; set only in
     * onImageChanged, possibly updated later by a background scan.
     */
    private boolean transparent;
    private String lastImagePath; // 변경 감지 (null이면 비교기준 초기값)
    /**
     * Caches the transparency result for lastImagePath, so rebuilding for the same path skips the
     * pixel scan.
     */
    private boolean alphaDefault;
    /**
     * Runnables that persist page settings, filled while pages are built and run then cleared on
     * dismiss; holds only Runnable instances, which the dismiss listener casts back.
     */
    private final ArrayList pendingTasks = new ArrayList();
    /**
     * The writer most recently started from the grid; saveState reads it, and dismissing the
     * dialog resets it to null.
     */
    private BaseImageWriter currentMethod;
    /**
     * Restore data handed over by setPendingState and consumed at most once by
     * restorePendingState.
     */
    private RestoreParam pendingState;

    /**
     * Only stores its arguments; nothing is shown until onImageChanged calls rebuildPanel.
     */
    public ImageSavePanel(Context context, SaveHost host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Builds the save format/method panel.
     */
    private void rebuildPanel() {
        // Tasks from a previous build refer to that build's views, so they are dropped before the
        // new pages register their own.
        this.pendingTasks.clear();
        int padding = ResourceUtils.dpToPx(this.context, 8);
        int margin = ResourceUtils.dpToPx(this.context, 6);
        // Clicking any item or button just dismisses the dialog; the settings are saved by the
        // dismiss listener, not here.
        final OptionDialogBuilder dialog = new OptionDialogBuilder(this.context);
        dialog.setButtonText(0, ResourceUtils.getString(this.context, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialogBuilder, int i) {
                dialogBuilder.dismissDialog();
            }
        });
        LinearLayout viewLayout = new LinearLayout(this.context);
        viewLayout.setOrientation(1);
        // One Settings2 instance is shared by every page's controls and writers, so every tab's
        // options feed the same settings object.
        final Settings2 methodSettings = new Settings2();
        // Order must match the order the pages and tabs are added below and the indices of
        // formatSettingViews; the stored "Home.Save.Format" value is matched against these names.
        final String[] formatConstants = {
                LBitmapCodec.constantName(LBitmapCodec.ImageFormat.JPEG),
                LBitmapCodec.constantName(LBitmapCodec.ImageFormat.PNG),
                LBitmapCodec.constantName(LBitmapCodec.ImageFormat.GIF),
                LBitmapCodec.constantName(LBitmapCodec.ImageFormat.WEBP),
                LBitmapCodec.constantName(LBitmapCodec.ImageFormat.PDF),
                "ETC"
        };
        // Only JPEG (0), PNG (1) and WebP (3) get a format view; GIF, PDF and ETC slots stay null,
        // which is why every refresh first checks for null.
        final ImageFormatView[] formatSettingViews = new ImageFormatView[formatConstants.length];
        final TabBarLayout tabBar = new TabBarLayout(this.context);
        tabBar.setAutoMode(true);
        viewLayout.addView(tabBar);
        final PageContainer pageContainer = new PageContainer(this.context);
        viewLayout.addView(pageContainer);
        final MetadataOptions metadataOptions = new MetadataOptions();
        // Metadata options start from the stored string and are written back by the dismiss task
        // registered below.
        metadataOptions.parseSettings(AppDatabase.getInstance().getString("Home.Save.ExifOptions", ""));
        app.curve.DocumentInfo optionsDocInfo = this.host.getOptions();
        final ExifHandler exifHandler = optionsDocInfo.getExifHandler();
        final TagTable tagTable = exifHandler.getTagTable();
        final DocumentInfo docInfo = optionsDocInfo.getDocumentInfo();
        metadataOptions.setCustomDensity(exifHandler.getFileDensity());
        // When the image already carries metadata, the write mode comes from the global stored
        // setting; otherwise it comes from this document's "createExifMode" override, where "1"
        // maps to mode 0 and anything else, including a missing value, maps to mode 3.
        final boolean writeMetadata = exifHandler.hasMetadata();
        boolean hasTagTable;
        if (writeMetadata) {
            metadataOptions.mode = ExifHandler.parseWriteMode(AppDatabase.getInstance().getString("Home.Save.ExifMode", ""), false);
            hasTagTable = true;
        } else {
            if ("1".equals(exifHandler.getOverride("createExifMode"))) {
                metadataOptions.mode = 0;
            } else {
                metadataOptions.mode = 3;
            }
            hasTagTable = false;
        }
        // All three format views share the same tagTable, metadataOptions and document options;
        // hasTagTable selects the first constructor argument (1 with metadata, 0 without).
        formatSettingViews[0] = new ImageFormatView(this.context, hasTagTable ? 1 : 0, false, tagTable, metadataOptions, optionsDocInfo);
        formatSettingViews[0].setImageFormat(LBitmapCodec.ImageFormat.JPEG);
        formatSettingViews[1] = new ImageFormatView(this.context, hasTagTable ? 1 : 0, false, tagTable, metadataOptions, optionsDocInfo);
        formatSettingViews[1].setImageFormat(LBitmapCodec.ImageFormat.PNG);
        formatSettingViews[3] = new ImageFormatView(this.context, hasTagTable ? 1 : 0, false, tagTable, metadataOptions, optionsDocInfo);
        formatSettingViews[3].setImageFormat(LBitmapCodec.ImageFormat.WEBP);
        final ImageFormatView[] finalViews = formatSettingViews;
        final PageContainer finalPageContainer = pageContainer;
        // Writes the metadata mode back to the same place it was read from: the global setting
        // when metadata existed, otherwise the document override, storing "1" only for mode 0 so
        // the next build maps it back to mode 0.
        this.pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                AppDatabase.getInstance().putString("Home.Save.ExifOptions", metadataOptions.buildSettingsString());
                if (writeMetadata) {
                    AppDatabase.getInstance().putString("Home.Save.ExifMode",
                            ExifHandler.formatWriteMode(metadataOptions.mode, false));
                } else {
                    exifHandler.putOverride("createExifMode", metadataOptions.mode == 0 ? "1" : "0");
                }
            }
        });
        // Each page is added right before its tab, so tab index i and page index i both equal the
        // formatConstants index i.
        pageContainer.addView(createJpegView(dialog, padding, margin, methodSettings, metadataOptions, formatSettingViews[0]));
        tabBar.addTab(LBitmapCodec.displayName(LBitmapCodec.ImageFormat.JPEG));
        pageContainer.addView(createPngView(dialog, padding, margin, methodSettings, metadataOptions, formatSettingViews[1]));
        tabBar.addTab(LBitmapCodec.displayName(LBitmapCodec.ImageFormat.PNG));
        pageContainer.addView(createGifView(dialog, padding, margin, methodSettings));
        tabBar.addTab(LBitmapCodec.displayName(LBitmapCodec.ImageFormat.GIF));
        pageContainer.addView(createWebpView(dialog, padding, margin, methodSettings, metadataOptions, formatSettingViews[3]));
        tabBar.addTab(LBitmapCodec.displayName(LBitmapCodec.ImageFormat.WEBP));
        pageContainer.addView(createPdfView(dialog, padding, margin, methodSettings, metadataOptions, docInfo));
        tabBar.addTab(LBitmapCodec.displayName(LBitmapCodec.ImageFormat.PDF));
        pageContainer.addView(createPrintView(dialog, padding, margin, methodSettings));
        tabBar.addTab("ETC");
        // If the stored name matches no entry, selectedIndex stays 0 and JPEG opens; a stored
        // "ETC" selects index 5, the print page.
        String savedFormat = AppDatabase.getInstance().getString("Home.Save.Format", formatConstants[0]);
        int selectedIndex = 0;
        for (int i = 0; i < formatConstants.length; i++) {
            if (savedFormat.equals(formatConstants[i])) {
                selectedIndex = i;
                break;
            }
        }
        tabBar.setSelectedItem(selectedIndex);
        // The tab is selected before the pager link is set up; the selected format view is then
        // refreshed by hand below.
        tabBar.setupWithPager(pageContainer, true);
        // Refresh failures are only logged so a broken format view cannot stop the dialog from
        // opening.
        if (finalViews[selectedIndex] != null) {
            try {
                finalViews[selectedIndex].refresh();
            } catch (Exception e2) {
                Log2.logException(e2);
            }
        }
        // Refreshes a format view each time its tab is reported, so it shows current values; slots
        // without a view are skipped.
        tabBar.addOnTabTextListener(new TabBarLayout.OnTabTextListener() {
            @Override
            public void onTabText(int index, String tag) {
                if (finalViews[index] != null) {
                    try {
                        finalViews[index].refresh();
                    } catch (Exception e2) {
                        Log2.logException(e2);
                    }
                }
            }
        });
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialogBuilder) {
                // Math.max guards a negative selection: an index of -1 saves formatConstants[0].
                AppDatabase.getInstance().putString("Home.Save.Format", formatConstants[Math.max(tabBar.getSelectedItem(), 0)]);
                // Each task runs in its own try block, so one failing page still lets the
                // remaining settings be saved.
                Iterator it = pendingTasks.iterator();
                while (it.hasNext()) {
                    try {
                        ((Runnable) it.next()).run();
                    } catch (Exception e2) {
                        Log2.logException(e2);
                    }
                }
                pendingTasks.clear();
                // Cleared so saveState writes nothing once the dialog is gone.
                currentMethod = null;
            }
        });
        dialog.setCustomView(viewLayout);
        dialog.setMarginMode(0);
        dialog.setSizePercent(420, 0);
        dialog.show();
    }

    /**
     * The extra page: a single print writer shown beside a scale-mode selector, with stretch mode
     * turned off.
     */
    private View createPrintView(OptionDialogBuilder dialog, int padding, int margin, final Settings2 settings) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        final ScaleModeView scaleModeView = new ScaleModeView(this.context);
        scaleModeView.setStretchEnabled(false);
        scaleModeView.setOnScaleModeChangedListener(new ScaleModeView.ScaleModeListener() {
            @Override
            public void onScaleModeChanged(int i) {
                // Each change is recorded twice: by index in the shared settings for the writer,
                // and by name in the database for the next dialog.
                Settings2.putInt(settings,"SaveMethodPrint:ScaleMode", i);
                AppDatabase.getInstance().putString("Home.Save.Print.Fit", scaleModeView.getScaleModeName());
            }
        });
        linearLayout.addView(scaleModeView, new LayoutParams(-1, LayoutParams.WRAP_CONTENT));
        scaleModeView.setScaleModeByName(AppDatabase.getInstance().getString("Home.Save.Print.Fit", ""));
        // Seeds the settings with the restored mode directly, so the writer gets a value whether
        // or not the listener fired during the restore.
        Settings2.putInt(settings,"SaveMethodPrint:ScaleMode", scaleModeView.getScaleMode());
        // Format UNKNOWN and null quality, background and metadata mean a click passes quality 0,
        // the fixed fallback colour and the metadata defaults used by createMethodGrid.
        View methodGrid = createMethodGrid(
                new BaseImageWriter[]{new PrintSaveOption(this.context)},
                new View[]{linearLayout},
                LBitmapCodec.ImageFormat.UNKNOWN, null, null, null, settings, dialog);
        methodGrid.setPadding(padding, padding, padding, padding);
        return wrapInScroll(methodGrid, null);
    }

    /**
     * GIF page: no quality or metadata controls, only the writer grid and, for transparent images,
     * a background option.
     */
    private View createGifView(OptionDialogBuilder dialog, int padding, int margin, Settings2 settings) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(padding, padding, padding, padding);
        ImageBackgroundOptionView imageBackgroundOptionView = transparent
                ? new ImageBackgroundOptionView(this.context, LBitmapCodec.ImageFormat.GIF, settings) : null;
        // Null entries are skipped by createMethodGrid: storage appears only when SAF is enabled,
        // and overwrite only when the host supports transparency and the document is already GIF.
        linearLayout.addView(createMethodGrid(
                new BaseImageWriter[]{
                        new GallerySaveOption(this.context),
                        new SaveShareAction(this.context),
                        new AsSaveOption(this.context),
                        AppSettings.isSafEnabled() ? new StorageSaveOption(this.context) : null,
                        host.supportsTransparency() && host.getOptions().getFormat() == LBitmapCodec.ImageFormat.GIF
                                ? new OverwriteSaveMethod(this.context) : null,
                        new PreviewOption(this.context)},
                null, LBitmapCodec.ImageFormat.GIF, null,
                imageBackgroundOptionView, null, settings, dialog));
        return wrapInScroll(linearLayout, imageBackgroundOptionView);
    }

    /**
     * JPEG page: quality slider, shared format view, optional background option and the writer
     * grid, the only grid here that offers a wallpaper writer.
     */
    private View createJpegView(OptionDialogBuilder dialog, int padding, int margin,
                                 Settings2 settings, MetadataOptions metadataOptions,
                                 ImageFormatView formatSettingsView) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(padding, padding, padding, padding);
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        layoutParams.bottomMargin = margin;
        // The stored JPEG quality becomes the slider value; 95 is registered as its default, and
        // the slider's final value is saved back on dismiss.
        final int quality = AppSettings.getJpegQuality();
        final QualityControlView qualityControlView = new QualityControlView(
                this.context, LBitmapCodec.ImageFormat.JPEG, true, true, settings);
        qualityControlView.setQuality(quality);
        qualityControlView.setDefaultQuality(95);
        linearLayout.addView(qualityControlView, layoutParams);
        linearLayout.addView(formatSettingsView, layoutParams);
        // The quality view is registered as a metadata callback, so it is notified when metadata
        // options change.
        metadataOptions.addCallback(qualityControlView);
        this.pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                AppSettings.setJpegQuality(qualityControlView.getQuality());
            }
        });
        final ImageBackgroundOptionView imageBackgroundOptionView =
                transparent ? new ImageBackgroundOptionView(
                        this.context, LBitmapCodec.ImageFormat.JPEG, settings) : null;
        if (imageBackgroundOptionView != null) {
            // Lets background colour changes reach the quality view as well.
            imageBackgroundOptionView.setOnImageBackgroundOptionChangedListener(qualityControlView);
        }
        // Estimates output size for a candidate quality by encoding the current bitmap with the
        // slider's subsampling, the chosen background colour and the encoded ICC profile; on
        // LException it logs and returns -1.
        qualityControlView.setSizeCalculator(new QualityControlView.SizeCalculator() {
            @Override
            public int calculateSize(int i) {
                try {
                    // Without a background option the estimate uses the same fixed fallback colour
                    // that grid clicks use.
                    int color = imageBackgroundOptionView != null
                            ? imageBackgroundOptionView.getImageBackgroundColor() : -16777216;
                    return LBitmapCodec.calculateJpegSize(host.getBitmap(), i,
                            qualityControlView.getSubsampling(), color,
                            IccProfile.encodedProfile(metadataOptions.iccProfile));
                } catch (LException e2) {
                    Log2.logException(e2);
                    return -1;
                }
            }
        });
        linearLayout.addView(createMethodGrid(
                new BaseImageWriter[]{
                        new GallerySaveOption(this.context),
                        new SaveShareAction(this.context),
                        new WallpaperSaveOption(this.context),
                        new AsSaveOption(this.context),
                        AppSettings.isSafEnabled() ? new StorageSaveOption(this.context) : null,
                        host.supportsTransparency() && host.getOptions().getFormat() == LBitmapCodec.ImageFormat.JPEG
                                ? new OverwriteSaveMethod(this.context) : null,
                        new PreviewOption(this.context)},
                null, LBitmapCodec.ImageFormat.JPEG,
                qualityControlView, imageBackgroundOptionView, metadataOptions, settings, dialog));
        return wrapInScroll(linearLayout, imageBackgroundOptionView);
    }

    /**
     * PDF page: quality slider, PDF options, a print layout option and a writer grid without
     * gallery or wallpaper writers.
     */
    private View createPdfView(OptionDialogBuilder dialog, int padding, int margin,
                                final Settings2 settings, final MetadataOptions metadataOptions,
                                DocumentInfo documentInfo) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(padding, padding, padding, padding);
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        layoutParams.bottomMargin = margin;
        final int quality = AppSettings.getPdfQuality();
        final QualityControlView qualityControlView = new QualityControlView(
                this.context, LBitmapCodec.ImageFormat.PDF, false, true, settings);
        qualityControlView.setQuality(quality);
        qualityControlView.setDefaultQuality(95);
        linearLayout.addView(qualityControlView, layoutParams);
        final PdfOptionsView pdfOptionsView = new PdfOptionsView(this.context, null, settings);
        linearLayout.addView(pdfOptionsView, layoutParams);
        // The layout option receives metadataOptions, but the grid below gets null, so PDF clicks
        // pass metadata mode 1, flags 0, profile 0 and no density.
        linearLayout.addView(new PrintLayoutOption(this.context, metadataOptions, documentInfo, settings), layoutParams);
        final QualityControlView finalQualityControl = qualityControlView;
        final PdfOptionsView finalPdfOptions = pdfOptionsView;
        // On dismiss, stores the PDF quality and asks the options view to persist its own state.
        this.pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                AppSettings.setPdfQuality(finalQualityControl.getQuality());
                finalPdfOptions.saveState();
            }
        });
        final ImageBackgroundOptionView imageBackgroundOptionView =
                transparent ? new ImageBackgroundOptionView(this.context, LBitmapCodec.ImageFormat.PDF, settings) : null;
        linearLayout.addView(createMethodGrid(
                new BaseImageWriter[]{
                        new SaveShareAction(this.context),
                        new AsSaveOption(this.context),
                        AppSettings.isSafEnabled() ? new StorageSaveOption(this.context) : null,
                        host.supportsTransparency() && host.getOptions().getFormat() == LBitmapCodec.ImageFormat.PDF
                                ? new OverwriteSaveMethod(this.context) : null,
                        new PreviewOption(this.context)},
                null, LBitmapCodec.ImageFormat.PDF, qualityControlView, imageBackgroundOptionView, null, settings, dialog));
        return wrapInScroll(linearLayout, imageBackgroundOptionView);
    }

    /**
     * PNG page: shared format view and writer grid with no quality slider, so clicks pass quality
     * 0; no background option is built even for transparent images.
     */
    private View createPngView(OptionDialogBuilder dialog, int padding, int margin,
                                Settings2 settings, MetadataOptions metadataOptions,
                                ImageFormatView formatSettingsView) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(padding, padding, padding, padding);
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        layoutParams.bottomMargin = margin;
        linearLayout.addView(formatSettingsView, layoutParams);
        linearLayout.addView(createMethodGrid(
                new BaseImageWriter[]{
                        new GallerySaveOption(this.context),
                        new SaveShareAction(this.context),
                        new AsSaveOption(this.context),
                        AppSettings.isSafEnabled() ? new StorageSaveOption(this.context) : null,
                        host.supportsTransparency() && host.getOptions().getFormat() == LBitmapCodec.ImageFormat.PNG
                                ? new OverwriteSaveMethod(this.context) : null,
                        new PreviewOption(this.context)},
                null, LBitmapCodec.ImageFormat.PNG, null, null, metadataOptions, settings, dialog));
        return wrapInScroll(linearLayout, null);
    }

    /**
     * Builds the grid of save-method options (icon + label, 3-column layout).
     * Clicking an option configures the writer and starts writing.
     */
    private View createMethodGrid(
            final BaseImageWriter[] methods,
            final View[] detailViews,
            final LBitmapCodec.ImageFormat format,
            final QualityControlView qualityControl,
            final ImageBackgroundOptionView bgOption,
            final MetadataOptions metadataOptions,
            final Settings2 settings,
            final OptionDialogBuilder dialog) {
        LinearLayout outerLayout = new LinearLayout(this.context);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        // One Provider is shared by every writer in this grid and is bound to the dialog so
        // writers can dismiss it.
        BaseImageWriter.Provider provider = createMethodCallback(dialog);
        int padding = ResourceUtils.dpToPx(this.context, 4);
        int minTouchSize = ResourceUtils.dpToPx(this.context, 64);
        // Icons are fixed 64dp squares; a column's nominal width is that plus 4dp of padding on
        // each side, which also sizes spacers and detail views.
        LayoutParams iconParams = new LayoutParams(minTouchSize, minTouchSize);
        LayoutParams textParams = new LayoutParams(-1, -2, 1.0f);
        LayoutParams detailParams = new LayoutParams(-2, -1, 1.0f);
        int columnsUsed = 0;
        LinearLayout rowLayout = null;
        for (int i = 0; i < methods.length; i++) {
            final BaseImageWriter method = methods[i];
            // Null entries are disabled writers and take no column.
            if (method != null) {
                View detailView = detailViews != null ? detailViews[i] : null;
                // A writer with a detail view needs a full row, so a partly filled row is padded
                // with a spacer and closed first; for one used column the spacer has weight 2 and
                // twice the column width.
                if (detailView != null && rowLayout != null && columnsUsed > 0) {
                    rowLayout.addView(new Space(this.context),
                            new LayoutParams((minTouchSize + padding * 2) * (3 - columnsUsed), -1, 3 - columnsUsed));
                    columnsUsed = 0;
                    rowLayout = null;
                }
                LinearLayout methodLayout = new LinearLayout(this.context);
                methodLayout.setOrientation(1);
                methodLayout.setGravity(1);
                methodLayout.setPadding(padding, padding, padding, padding);
                methodLayout.setBackgroundResource(DrawableIds.itemBackground);

                ImageView imageView = ViewUtils.createRadioButton(this.context);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(ResourceUtils.getDrawable(this.context, method.getIconId()));
                methodLayout.addView(imageView, iconParams);

                TextView textView = ViewUtils.createTextViewWithGravity(this.context, 1);
                ViewUtils.setTextSizePx(textView, ResourceUtils.getTextSize(this.context));
                ViewUtils.setBreakStrategySafe(textView, 2);
                textView.setMaxLines(3);
                textView.setText(method.getLabel());
                methodLayout.addView(textView, textParams);

                // The Provider is set when the grid is built, so it is in place before the writer
                // is configured and started.
                method.setProvider(provider);
                methodLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Quality and background colour are read at click time, so the writer gets
                        // the current slider and colour values, not those at build time.
                        int quality = qualityControl != null ? qualityControl.getQuality() : 0;
                        int bgColor = bgOption != null ? bgOption.getImageBackgroundColor() : -16777216;
                        method.setExifInfo(settings);
                        // Without metadata options the writer receives mode 1, flags 0, profile 0
                        // and a null density.
                        method.configure(host.getOptions().getName(),
                                format, quality, bgColor,
                                metadataOptions != null ? metadataOptions.mode : 1,
                                metadataOptions != null ? metadataOptions.flags : 0L,
                                metadataOptions != null ? metadataOptions.iccProfile : 0,
                                metadataOptions != null ? metadataOptions.getActiveDensity() : null);
                        method.logOutputName();
                        method.write();
                        // Recorded only after write returns, so saveState can capture this
                        // writer's state.
                        currentMethod = method;
                    }
                });

                if (rowLayout == null) {
                    rowLayout = new LinearLayout(this.context);
                    rowLayout.setOrientation(0);
                    outerLayout.addView(rowLayout);
                }
                rowLayout.addView(methodLayout, detailParams);
                columnsUsed++;
                // Detail views take weight 2, filling the row to three columns so it closes
                // immediately.
                if (detailView != null) {
                    rowLayout.addView(detailView, new LayoutParams((padding * 2 + minTouchSize) * 2, -1, 2.0f));
                    columnsUsed += 2;
                }
                if (columnsUsed >= 3) {
                    columnsUsed = 0;
                    rowLayout = null;
                }
            }
        }
        // Pads the last partial row so its cells keep the same width as cells in full rows.
        if (rowLayout != null && columnsUsed > 0) {
            rowLayout.addView(new Space(this.context),
                    new LayoutParams((minTouchSize + padding * 2) * (3 - columnsUsed), -1, 3 - columnsUsed));
        }
        return outerLayout;
    }

    /**
     * Forwards each writer request to the host. runTask failures are only logged, and
     * dismissDialog does nothing when dialog is null, which is what restorePendingState passes.
     */
    private BaseImageWriter.Provider createMethodCallback(final OptionDialogBuilder dialog) {
        return new BaseImageWriter.Provider() {
            public void applyEdit(ImageEdit dataEdit) {
                host.applyEdit(dataEdit);
            }

            public boolean hasPendingEdit() {
                return host.hasPendingEdit();
            }

            public Bitmap getBitmap() {
                return host.getBitmap();
            }

            public void putSetting(String key, String value) {
                host.putSetting(key, value);
            }

            public app.curve.DocumentInfo getOptions() {
                return host.getOptions();
            }

            public android.view.View.OnClickListener getMenuListener() {
                return host.getMenuListener();
            }

            public String getSettingValue(String key) {
                return host.getSettingValue(key);
            }

            public void runTask(ImageItemInfo task) {
                try {
                    host.runTask(task);
                } catch (Exception e2) {
                    Log2.logException(e2);
                }
            }

            public void dismissDialog() {
                if (dialog != null) {
                    dialog.dismissDialog();
                }
            }
        };
    }

    private View createWebpView(OptionDialogBuilder dialog, int padding, int margin,
                                 Settings2 settings, MetadataOptions metadataOptions,
                                 ImageFormatView formatSettingsView) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(padding, padding, padding, padding);
        LayoutParams layoutParams = new LayoutParams(-1, -2);
        layoutParams.bottomMargin = margin;
        final int quality = AppSettings.getWebpQuality();
        final QualityControlView qualityControlView = new QualityControlView(
                this.context, LBitmapCodec.ImageFormat.WEBP, false, false, settings);
        qualityControlView.setQuality(quality);
        qualityControlView.setDefaultQuality(100);
        linearLayout.addView(qualityControlView, layoutParams);
        linearLayout.addView(formatSettingsView, layoutParams);
        this.pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                AppSettings.setWebpQuality(qualityControlView.getQuality());
            }
        });
        linearLayout.addView(createMethodGrid(
                new BaseImageWriter[]{
                        new GallerySaveOption(this.context),
                        new SaveShareAction(this.context),
                        new AsSaveOption(this.context),
                        AppSettings.isSafEnabled() ? new StorageSaveOption(this.context) : null,
                        host.supportsTransparency() && host.getOptions().getFormat() == LBitmapCodec.ImageFormat.WEBP
                                ? new OverwriteSaveMethod(this.context) : null,
                        new PreviewOption(this.context)},
                null, LBitmapCodec.ImageFormat.WEBP, qualityControlView, null, metadataOptions, settings, dialog));
        return wrapInScroll(linearLayout, null);
    }

    /**
     * A background option is placed below the scroll area instead of inside it, so it stays
     * visible while the page scrolls; the scroll area takes the remaining height through weight 1.
     */
    private View wrapInScroll(View view, ImageBackgroundOptionView backgroundOption) {
        ScrollView scrollView = new ScrollView(this.context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(view);
        if (backgroundOption != null) {
            LinearLayout linearLayout = new LinearLayout(this.context);
            linearLayout.setOrientation(1);
            linearLayout.addView(scrollView, new LayoutParams(-1, -1, 1.0f));
            linearLayout.addView(backgroundOption, new LayoutParams(-1, -2));
            return linearLayout;
        }
        return scrollView;
    }

    /** 시스템 강제종료 후 저장방법 상태 복원 */
    public void restorePendingState() {
        // Cleared before use so the same restore data is never replayed twice.
        RestoreParam param = pendingState;
        if (param != null) {
            pendingState = null;
            String methodTag = param.savedState.getString("SaveMethod");
            Bundle stateBundle = param.savedState.getBundle("SaveMethodState");
            // Restores only when both the writer tag and its state bundle were saved; otherwise
            // the data is dropped.
            if (methodTag != null && stateBundle != null) {
                if ("SaveMethodStorage".equals(methodTag)) {
                    // A storage writer resumes only for request code 2040: a new writer gets the
                    // saved state and a dialog-less Provider, then receives the pick result. Other
                    // codes discard the state.
                    if (param.isRequestCode(2040)) {
                        StorageSaveOption task = new StorageSaveOption(context);
                        task.restoreState(stateBundle);
                        task.setProvider(createMethodCallback(null));
                        task.onPickResult(param.resultCode, param.resultData);
                        return;
                    }
                    return;
                }
                // As and Gallery writers restore through their own static helpers; any other tag
                // is ignored.
                if ("SaveMethodAs".equals(methodTag)) {
                    AsSaveOption.restoreSave(context, param);
                    return;
                } else if ("SaveMethodGallery".equals(methodTag)) {
                    GallerySaveOption.restoreSave(context, param);
                    return;
                } else {
                    return;
                }
            }
            return;
        }
    }

    /** 시스템 강제종료 대비 현재 저장방법 상태 저장 */
    public void saveState(Bundle savedInstanceState) {
        // Writes the tag and state bundle under the keys restorePendingState reads; the tag comes
        // from getLogTag and is compared there against fixed tag strings. Nothing is written when
        // no writer is active.
        if (currentMethod != null) {
            String methodTag = currentMethod.getLogTag();
            Bundle methodState = currentMethod.saveState();
            savedInstanceState.putString("SaveMethod", methodTag);
            savedInstanceState.putBundle("SaveMethodState", methodState);
        }
    }

    /** 시스템 강제종료 복원 시 저장방법 상태 설정 */
    public void setPendingState(RestoreParam param) {
        // Only stores the data; nothing happens until restorePendingState is called.
        pendingState = param;
    }

    /** 이미지 변경 시 저장메뉴 재빌드 */
    public void onImageChanged() {
        // Three cases: no bitmap, the same path as before, or a new image. Only a new image with
        // an alpha channel triggers a pixel scan.
        Bitmap bmp = host.getBitmap();
        if (bmp == null) {
            // Without an image, transparency is off and the cached path is reset, so the next
            // image is treated as new.
            transparent = false;
            lastImagePath = null;
            alphaDefault = transparent;
            rebuildPanel();
            return;
        }
        String currentPath = host.getPath();
        boolean hasAlpha = bmp.hasAlpha();
        // Same path: reuse the cached transparency result and rebuild without rescanning.
        if (lastImagePath != null && lastImagePath.equals(currentPath)) {
            transparent = alphaDefault;
            rebuildPanel();
            return;
        }
        // An alpha channel alone sets transparent true for now; the background scan below may
        // change it before the rebuild.
        transparent = hasAlpha;
        lastImagePath = currentPath;
        alphaDefault = hasAlpha;
        if (hasAlpha) {
            // The pixel check runs in the background behind a busy dialog; only its dismiss
            // callback caches the result and rebuilds, so the panel is built once, after the scan.
            BusyDialogController busyDlg = new BusyDialogController(context);
            busyDlg.setDismissCallback(new BusyDialogController.DismissCallback() {
                @Override
                public void onDismissed(BusyDialogController busyDlg) {
                    alphaDefault = transparent;
                    rebuildPanel();
                }
            });
            busyDlg.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Checks the host's current bitmap with the threshold 254 and overwrites the
                    // provisional value set from hasAlpha.
                    transparent = BitmapUtils.hasTransparency(host.getBitmap(), 254);
                }
            });
        } else {
            // A bitmap without an alpha channel is treated as opaque, so the dialog is built at
            // once without a scan.
            rebuildPanel();
        }
    }
}
