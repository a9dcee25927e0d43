/*
 * A tool panel for color level curves. A ColorLevelView overlays the photo view for editing, and a
 * native "LColorCurveFilter" filter is rendered to produce the histogram that the curve view
 * displays. Work flows through photo view events in onEvent. Type 1 sets up the overlay, resets
 * the filter and recomputes the histogram, restoring saved curves and a pending file-dialog result
 * when given a RestoreParam. Type 11 with sub-type 0 pushes a color map into the filter and reruns
 * it. Type 7 updates the modified flag, and type 2 removes the overlay. saveState writes the curve
 * data and channel under the keys that the type 1 branch reads back.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

import app.activity2.BaseActivity;
import app.activity2.RestoreParam;
import app.curve.ColorLevelView;
import app.curve.EditEvent;
import app.curve.GraphicObject;
import app.database.AppDatabase;
import app.dialog.DocumentPicker;
import app.dialog.FileSavePicker;
import app.dialog.ItemListDialog;
import nativefilter.NativeFilter;
import filter.BaseFilter;
import app.file.StreamUtil;
import lib.exception.LException;
import lib.widget.BusyDialogController;
import lib.widget.ErrorReporter;
import lib.widget.QuickActionPopup;
import lib.widget.SnackbarHelper;
import lib.widget.ViewGrid;
import lib.widget.ViewUtils;
import log.Log2;
import app.media.StorageUtils;
import stream.StreamOpener;

/**
 * Color levels panel: edits per-channel level curves shown over the image,
 * with presets and import/export of .alv files.
 */
public class LevelsFilterPanel extends BaseCropFragment {

    /**
     * Rendered on activation and again on every color map change; the "histogram" object it
     * produces is fed to the curve view.
     */
    private BaseFilter filter;
    /**
     * Built with request code 6020, the same code onEvent checks when routing a restored activity
     * result to it.
     */
    private FileSavePicker exportDialog;
    /**
     * Built with request code 6030, the same code onEvent checks when routing a restored activity
     * result to it.
     */
    private DocumentPicker importDialog;
    private ImageButton exportButton;
    private ImageButton rgbButton;
    private Button[] channelButtons;
    private ColorLevelView curveController;
    private ViewGrid filterBar;

    // maps channel button index to actual channel constant (3=RGB, 0=R, 1=G, 2=B)
    private final int[] channelOrder = {3, 0, 1, 2};
    /**
     * Parallel to channelOrder: channelButtons[i] shows channelLabels[i] and selects channel
     * channelOrder[i].
     */
    private final String[] channelLabels = {"RGB", "R", "G", "B"};

    public LevelsFilterPanel(TabbedContentLayout host) {
        super(host);
        buildUi(getContext());
    }

    /**
     * Runs the filter to update the histogram while a busy dialog is shown.
     * @param callback optional callback to run when the dialog is dismissed
     */
    private void runWithProgress(final Runnable callback) {
        BusyDialogController busy = new BusyDialogController(getContext());

        // The callback runs on dismissal, after the background render. Its exceptions are logged
        // so the dismiss path still completes.
        busy.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController busy) {
                if (callback != null) {
                    try {
                        callback.run();
                    } catch (Exception e) {
                        Log2.logError(e);
                    }
                }
            }
        });

        busy.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The filter is rendered first so that its histogram object exists before it
                    // is read. The cast relies on the filter storing a long[][] under "histogram".
                    getPhotoView().renderFilter(filter);
                    curveController.setHistogram((long[][]) filter.getObject("histogram"));
                } catch (LException e) {
                    // On a render failure the error is reported and the histogram view keeps its
                    // previous data.
                    ErrorReporter.showErrorWithException(getContext(), 44, e, true);
                }
            }
        });
    }

    /**
     * Create a channel selector toggle button.
     *
     * @param context android context
     * @param label button label (RGB, R, G, B)
     */
    private Button createChannelButton(Context context, String label) {
        Button button = ViewUtils.createAppCompatWidget(context);
        button.setText(label);
        button.setSingleLine(true);
        // Horizontal padding is zeroed, leaving the full button width for the short channel label.
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    /**
     * Create an icon button for the button bar.
     *
     * @param context android context
     * @param drawableId icon drawable resource ID
     * @param tint color state list for tinting
     */
    private ImageButton createIconButton(Context context, int drawableId, ColorStateList tint) {
        ImageButton button = ViewUtils.createSpinner(context);
        button.setImageDrawable(util.ResourceUtils.getTintedDrawable(context, drawableId, tint));
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    private void buildUi(final Context context) {
        addActionButton(res.DrawableIds.ic_apply, util.ResourceUtils.getString(context, 53), new Runnable() {
            @Override
            public void run() {
                apply(null);
            }
        });

        // curve editor shown as overlay on the image
        curveController = new ColorLevelView(getPhotoView());
        String[] channels = {util.ResourceUtils.getString(context, 487), util.ResourceUtils.getString(context, 488),
                util.ResourceUtils.getString(context, 489), util.ResourceUtils.getString(context, 490), util.ResourceUtils.getString(context, 491)};
        curveController.setLabels(channels);

        // filter that computes the histogram
        filter = new NativeFilter(context,
                "LColorCurveFilter",
                "Color Curve");

        ColorStateList tint = util.ResourceUtils.getTintList(context);

        ArrayList<View> views = new ArrayList<>();

        // Channel selector toggle buttons
        channelButtons = new Button[channelOrder.length];
        // Each listener captures its own final copy of i. A click sets the mapped channel on the
        // curve view and then refreshes every button's selected state.
        for (int i = 0; i < channelOrder.length; i++) {
            Button btn = createChannelButton(context, channelLabels[i]);
            final int index = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    curveController.setSelectedChannel(channelOrder[index]);
                    updateChannelButtons();
                }
            });
            channelButtons[i] = btn;
            views.add(btn);
        }

        // curve presets button
        {
            rgbButton = createIconButton(context, res.DrawableIds.ic_presets, tint);
            rgbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Presets are stored under "Filter.Color.Level.Values". The current curves are
                    // exported and handed to the dialog, and a picked record is applied with no
                    // follow-up callback.
                    new ItemListDialog(context, "Filter.Color.Level.Values").showItemPicker(new ItemListDialog.ItemPickListener() {
                        @Override
                        public void onItemPicked(AppDatabase.PresetRecord record) {
                            curveController.applyCurveSet(record, null);
                        }
                    }, curveController.exportCurveSet());
                }
            });
            views.add(rgbButton);
        }

        {
            exportButton = createIconButton(context, res.DrawableIds.ic_menu, tint);
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImportExportMenu();
                }
            });
            views.add(exportButton);
        }

        // The grid holds six views: four channel buttons, the presets button and the menu button.
        filterBar = new ViewGrid(context, views, 1, 2);

        {
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            getContentLayout().addView(filterBar, lllp);
        }

        // This gives keys such as "Filter.Color.Level.ExportFile.LevelsDir", under which the
        // export picker keeps its directory, file name and URI; the default name is levels.alv.
        String prefId = getToolName() + ".ExportFile";

        exportDialog = new FileSavePicker(context, 6020, null, prefId + ".LevelsDir",
                StorageUtils.getExternalStoragePathWith(null),
                prefId + ".Filename",
                "levels.alv",
                prefId + ".LevelsUri",
                "application/octet-stream", ".alv", new FileSavePicker.UriCallback() {
            @Override
            public void onFileChosen(Uri levelsUri, String mime) {
                writeLevelsFile(context, levelsUri);
            }
        });

        // showImportExportMenu reads this same key to start the import picker in the last used
        // directory, so both strings must stay identical.
        String prefId2 = getToolName() + ".ImportFile.LevelsDir";

        importDialog = new DocumentPicker(BaseActivity.requireActivity(getContext()), 6030, "application/*",
                getToolName() + ".LevelsUri", new DocumentPicker.SingleUriCallback() {
            @Override
            public void onUriPicked(Uri levelsUri) {
                // Only a file: URI gives a real directory. Its parent is remembered for the next
                // import, and "/" is used when the file has no parent.
                if("file".equals(levelsUri.getScheme())){
                    String filePath = levelsUri.getPath();
                    File levelsFile = new File(filePath);
                    String name = levelsFile.getName();
                    File parent = levelsFile.getParentFile();
                    String dir = parent != null ? parent.getAbsolutePath() : "/";

                    AppDatabase.getInstance().putString(prefId2, dir);
                }
                else{
                    StorageUtils.getDisplayName(context, levelsUri);
                }
                try {
                    // Import failures are reported through the error reporter, and the current
                    // curves are left as they are.
                    curveController.importCurves(getContext(), levelsUri);
                } catch (LException e) {
                    ErrorReporter.showErrorWithException(getContext(), 44, e, true);
                }
            }
        });

        // These registrations must match the event types handled in onEvent (1, 2, 5, 7, 11);
        // other types are not delivered to this panel.
        getPhotoView().addEventListener(getToolName(), getToolId(), 1, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 2, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 5, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 7, this);
        getPhotoView().addEventListener(getToolName(), getToolId(), 11, this);
    }

    private void writeLevelsFile(final Context context, final Uri levelsUri) {
        // The curves are serialized on the calling thread before the background work starts, so a
        // fixed snapshot is written.
        final byte[] data = curveController.toBytes();

        // A one-element array lets the background runnable hand its error to the dismiss callback,
        // because an anonymous class can capture only final locals.
        final LException[] error = new LException[1];

        BusyDialogController busy = new BusyDialogController(context);

        busy.setDismissCallback(new BusyDialogController.DismissCallback() {
            @Override
            public void onDismissed(BusyDialogController busy) {
                if (error[0] == null) {
                    SnackbarHelper.showText(context,
                            util.ResourceUtils.getString(context, 412), -1);
                } else {
                    ErrorReporter.showErrorWithException(context, 44, error[0], false);
                }
            }
        });

        busy.runInBackground(new Runnable() {
            @Override
            public void run() {
                OutputStream opstr = null;
                try {
                    opstr = StreamOpener.openOutputStream(context, levelsUri);
                    opstr.write(data);
                    // Closing inside the try makes a failed close count as a write error. Nulling
                    // opstr afterwards keeps the finally block from closing it a second time.
                    opstr.close();
                    opstr = null;
                } catch (Exception | OutOfMemoryError e) {
                    error[0] = LException.fromThrowable(e);
                } finally {
                    if (opstr != null) {
                        StreamUtil.closeQuietly(opstr);
                    }
                }
                // The media scan runs only after a successful write, using the file path resolved
                // from the URI.
                if (error[0] == null) {
                    String filePath = StorageUtils.getRealPathLegacy(context, levelsUri);
                    StorageUtils.scanMediaFile(context, filePath, null);
                }
            }
        });
    }

    /** Show popup with reset and import/export actions. */
    private void showImportExportMenu() {
        QuickActionPopup menu = new QuickActionPopup(getContext());
        // The ids 0 to 3 map, in onItemClick, to reset all channels, reset the selected channel,
        // import and export.
        QuickActionPopup.ActionItem[] items = {
                new QuickActionPopup.ActionItem(0, util.ResourceUtils.getString(getContext(), 492)),
                new QuickActionPopup.ActionItem(1, util.ResourceUtils.getString(getContext(), 493)),
                new QuickActionPopup.ActionItem(2, util.ResourceUtils.getString(getContext(), 497)),
                new QuickActionPopup.ActionItem(3, util.ResourceUtils.getString(getContext(), 498))
        };
        menu.buildContent(items, 1, -1, new QuickActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(QuickActionPopup source, int pos) {
                if (pos == 0) {
                    curveController.resetAllChannels();
                } else if (pos == 1) {
                    curveController.resetChannel(curveController.getSelectedChannel());
                } else if (pos == 2) {
                    String prefId2 = getToolName() + ".ImportFile.LevelsDir";
                    String dir = AppDatabase.getInstance().getString(prefId2, StorageUtils.getExternalStoragePathWith(null));
                    // The regex limits the picker to names ending in .alv. It starts in the
                    // remembered import directory, or in the external storage path when none is
                    // stored.
                    importDialog.pickDocument(dir, "\\.alv$");
                } else if (pos == 3) {
                    exportDialog.showPicker(null);
                }
            }
        });
        // Placement depends on layout. A wide panel uses a quick popup on the menu button, a wide
        // tab layout offsets the popup beside it, and otherwise it is positioned from the presets
        // button, raised by three button heights.
        if(isWideLayout()){
            menu.showQuick(exportButton);
        }
        else if (getTabLayout().isWideLayout()) {
            menu.showAt(exportButton, exportButton.getWidth(), -exportButton.getHeight() * 3);
        }
        else {
            menu.showPositioned(rgbButton,  2, 36, 0, -exportButton.getHeight() * 3, true);
        }
    }

    /** Update channel button selected states to match current channel. */
    private void updateChannelButtons() {
        int current = curveController.getSelectedChannel();
        for (int i = 0; i < channelButtons.length; i++) {
            // A button is selected exactly when its mapped channel equals the current one, so
            // channels 0 to 3 each select one button.
            channelButtons[i].setSelected(channelOrder[i] == current);
        }
    }

    @Override
    public boolean canClose() {
        // The panel refuses to close while it has unapplied changes, as tracked by the type 7
        // event.
        return !isModified();
    }

    @Override
    public String getToolName() {
        return "Filter.Color.Level";
    }

    @Override
    public int getToolId() {
        return 4;
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            // Deactivation detaches the curve overlay and cancels any edit in progress.
            case 2:
                getPhotoView().setOverlayController(null);
                curveController.cancel();
                break;
            case 1: {
                setViewOptions(true, true);

                setTitle(util.ResourceUtils.getString(getContext(), 486), getPhotoView().getImageInfo().getDescription());
                getPhotoView().setOverlayController(curveController);

                updateChannelButtons();

                // The modified flag is cleared on activation; type 7 events later set it from
                // filter.hasAdjustments().
                setModified(false);

                // The filter is reset and sized to the current bitmap, and initHistogram is set,
                // before runWithProgress renders it to compute the histogram.
                filter.reset();
                filter.setBitmapSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
                filter.setObject("initHistogram", true);

                Runnable onFinish;
                Object obj = event.argObject;
                // A RestoreParam is present after a state restore; its request code decides which
                // file dialog gets the pending result.
                if (obj instanceof RestoreParam) {
                    final RestoreParam retval = (RestoreParam) obj;
                    if (retval.hasRequestCode(6020)) {
                        onFinish = new Runnable() {
                            @Override
                            public void run() {
                                exportDialog.onActivityResult(
                                        retval.requestCode,
                                        retval.resultCode, retval.data);
                            }
                        };
                    } else if (retval.hasRequestCode(6030)) {
                        onFinish = new Runnable() {
                            @Override
                            public void run() {
                                importDialog.onActivityResult(
                                        retval.requestCode,
                                        retval.resultCode, retval.data);
                            }
                        };
                    } else {
                        onFinish = null;
                    }
                    // restore the curve data, then run the pending result
                    final Runnable chain = onFinish;
                    // The wrapping runnable restores the saved curves first and passes the pending
                    // dialog result to applyCurveSet, then restores the channel selection.
                    onFinish = new Runnable() {
                        @Override
                        public void run() {
                            AppDatabase.PresetRecord record = new AppDatabase.PresetRecord();
                            String prefId = getToolName() + ".Data";
                            record.setData(retval.state.getString(prefId, null));
                            curveController.applyCurveSet(record, chain);
                            prefId = getToolName() + ".Channel";

                            // When no channel was saved, the default 3 selects the combined RGB
                            // channel.
                            int channel = retval.state.getInt(prefId,
                                    3);
                            // restore channel button selection
                            for (int i = 0; i < channelOrder.length; i++) {
                                if (channelOrder[i] == channel) {
                                    // callOnClick reuses the button's listener, which sets the
                                    // channel and refreshes the button states. A saved value that
                                    // matches no button leaves the selection unchanged.
                                    channelButtons[i].callOnClick();
                                    break;
                                }
                            }
                        }
                    };
                } else {
                    onFinish = null;
                }

                // onFinish, when present, runs once the histogram render finishes and the busy
                // dialog is dismissed.
                runWithProgress(onFinish);
                break;
            }
            case 11: {
                // This cast relies on type 11 events always carrying a GraphicObject.Event.
                final GraphicObject.Event cfg = (GraphicObject.Event)event.argObject;
                // Only sub-type 0 rerenders: the filter is reset, given the new color map, and
                // rerun with the Runnable found in the event's extra, if any.
                if (cfg.getType() == 0) {
                    filter.reset();
                    filter.setObject("colorMap", cfg.getData());

                    final Runnable chain;
                    Object obj = cfg.getExtra();
                    if (obj instanceof Runnable) {
                        chain = (Runnable) obj;
                    } else {
                        chain = null;
                    }
                    runWithProgress(chain);
                }
                break;
            }
            case 5:
                setZoom(event.argInt);
                break;
            case 7:
                setModified(filter.hasAdjustments());
                break;
        }
    }

    @Override
    public void saveState(Bundle state) {
        super.saveState(state);
        // Nothing is saved while inactive; a later restore then reads null curve data and falls
        // back to channel 3.
        if (isActive()) {
            String prefId = getToolName() + ".Data";
            state.putString(prefId, curveController.exportCurveSet().getData());

            prefId = getToolName() + ".Channel";

            int channel = curveController.getSelectedChannel();
            state.putInt(prefId, channel);
        }
    }

    @Override
    public void onLayoutChanged(boolean active) {
        super.onLayoutChanged(active);
        filterBar.distribute(active);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both dialogs receive every result; each was built with its own request code, 6020 or
        // 6030.
        super.onActivityResult(requestCode, resultCode, data);
        exportDialog.onActivityResult(requestCode, resultCode, data);
        importDialog.onActivityResult(requestCode, resultCode, data);
    }
}
