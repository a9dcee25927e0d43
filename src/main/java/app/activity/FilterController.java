/*
 * Runs the filter tool of an editing tab and ties a filter list, a parameter panel and the host
 * photo view together. The constructor builds two groups of views. A vertical strip in the toolbar
 * holds the filter selector, the mode panel and the action bar. A frame in the content area holds
 * the thumbnail list and a side column of buttons. setBitmap renders thumbnails and filter 0 in
 * the background. Taps, parameter edits and flag bits from the filter go through
 * applyFilterWithDialog, which re-renders. onSaveInstanceState writes the name, parameters and
 * mode under tool-name keys that restoreFilter and applyFilter read back.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.database.AppDatabase;
import filter.BaseFilter;
import filter.ColorParameter;
import filter.FilterParam;
import filter.IntParameter;
import filter.ParamCodec;
import lib.exception.LException;
import lib.widget.ErrorReporter;
import lib.widget.ProgressAction;
import lib.widget.ToastHelper;
import lib.widget.ViewUtils;
import log.Log2;
import res.DrawableIds;
import app.activity2.RestoreParam;
import util.ResourceUtils;

/**
 * Drives the filter tool of a tab. It builds the control strip and the filter list, applies
 * the selected filter to the host image view, and keeps each filter's color and int parameters in
 * AppDatabase history. The history key is made from the host name, the filter name and the
 * parameter name.
 */
public class FilterController implements FilterAdapter.FilterListener {
    private final FilterPanelBar actionBar;
    private final LinearLayout controlsLayout;
    /**
     * Filter shown on the photo view; null after resetFilter until setBitmap's background task or
     * a selection sets it.
     */
    private BaseFilter currentFilter;
    private final Context context;
    private final FilterShapeBar modePanel;
    private final FrameLayout canvasFrame;
    private final RecyclerView filterList;
    private final GridLayoutManager layoutManager;
    private final ImageButton lockButton;
    private final LinearLayout sideLayout;
    /**
     * Kept so setFullscreen can switch the side column's height between MATCH_PARENT and
     * WRAP_CONTENT.
     */
    private final FrameLayout.LayoutParams sideParams;
    private final FilterAdapter filterAdapter;
    private final DialogRegistry filterSelector;
    private final BaseCropFragment host;
    private final ImageButton modeButton;
    /**
     * Scroll position of the list saved by onPause; the next setBitmap restores it once and then
     * clears it.
     */
    private Parcelable savedState;

    public FilterController(BaseCropFragment parent, int containerId) {
        this.host = parent;
        Context context = parent.getContext();
        this.context = context;
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and content or full height.
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(-1, -1);
        ColorStateList tintColor = ResourceUtils.getTintList(context);
        LinearLayout linearLayout = new LinearLayout(context);
        this.controlsLayout = linearLayout;
        linearLayout.setOrientation(1);
        parent.getToolbarLayout().addView(linearLayout, wrapParams);
        this.filterSelector = new DialogRegistry(context, new DialogRegistry.SelectListener() {
            @Override
            public void onSelect(int i) {
                // The selector's chosen action goes to the current filter, and the flag bits it
                // returns decide what applyFlags refreshes.
                applyFlags(FilterController.this.currentFilter.performAction(i));
            }
        });
        linearLayout.addView(filterSelector);
        this.modePanel = new FilterShapeBar(context, parent);
        linearLayout.addView(modePanel, wrapParams);
        this.actionBar = new FilterPanelBar(context, new FilterPanelBar.ChangeListener() {
            @Override
            public void onChanged(boolean withFlag) {
                // Parameters are written to history before the re-render, so the stored values
                // match what is about to be drawn.
                FilterController.this.storeParameters(FilterController.this.currentFilter);
                FilterController.this.refreshFilter(withFlag);
            }

            @Override
            public void onChangedWithFlag(boolean withZoom, boolean withFlag) {
                FilterController.this.host.getPhotoView().setPickerActive(withZoom, withFlag);
            }
        });
        linearLayout.addView(actionBar, wrapParams);
        FrameLayout frameLayout = new FrameLayout(context);
        this.canvasFrame = frameLayout;
        parent.getContentLayout().addView(frameLayout, fillParams);
        this.filterAdapter = new FilterAdapter(context, containerId, parent.getToolName());
        this.filterAdapter.setListener(this);
        this.filterList = ViewUtils.createHorizontalRecyclerView(context);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
        this.layoutManager = gridLayoutManager;
        gridLayoutManager.setOrientation(0);
        filterList.setLayoutManager(gridLayoutManager);
        filterList.setScrollbarFadingEnabled(false);
        filterList.addItemDecoration(new PreviewItemView.SpacingDecoration(context));
        filterList.setAdapter(filterAdapter);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-1, -1);
        frameParams.topMargin = ResourceUtils.dpToPx(context, 1);
        // The end margin matches the minimum width of the side column, which sits at the end of
        // the same frame.
        frameParams.setMarginEnd(ViewUtils.getMinWidth(context));
        frameLayout.addView(filterList, frameParams);
        this.sideLayout = new LinearLayout(context);
        sideLayout.setOrientation(1);
        FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(-2, -1);
        this.sideParams = para;
        para.gravity = 8388613;
        frameLayout.addView(sideLayout, para);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-2, -1, 1.0f);
        ImageButton createSpinner = ViewUtils.createSpinner(context);
        this.modeButton = createSpinner;
        createSpinner.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_filter_order, tintColor));
        createSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterAdapter.editFilterOrder(FilterController.this.context);
            }
        });
        sideLayout.addView(createSpinner, btnParams);
        ImageButton createSpinner2 = ViewUtils.createSpinner(context);
        this.lockButton = createSpinner2;
        createSpinner2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Icons update only when the adapter reports that the visibility really changed.
                if (filterAdapter.setThumbnailVisible(!filterAdapter.isThumbnailVisible())) {
                    updateButtons();
                }
            }
        });
        sideLayout.addView(createSpinner2, btnParams);
        updateButtons();
    }

    /**
     * Does nothing when the adapter returns null, or the filter that is already current with no
     * params to restore, so tapping the current thumbnail again does not re-render. The old filter
     * is reset before the switch.
     * The new one is reset, sized to the bitmap and given its overlay before its parameters load.
     */
    private void applyFilter(final int index, final RestoreParam params) {
        BaseFilter filter = this.filterAdapter.selectFilter(index);
        if (filter == null || (filter == this.currentFilter && params == null)) {
            return;
        }
        BaseFilter baseFilter = this.currentFilter;
        if (baseFilter != null) {
            baseFilter.reset();
        }
        this.currentFilter = filter;
        // Bit 256 of the filter's own flags sets the photo view's filter option; applyFlags
        // re-reads it when bit 64 comes back.
        this.host.getPhotoView().setFilterOption((this.currentFilter.getFlags() & 256) != 0);
        this.currentFilter.reset();
        this.currentFilter.setBitmapSize(this.host.getPhotoView().getBitmapWidth(), this.host.getPhotoView().getBitmapHeight());
        this.host.getPhotoView().setOverlayObject(this.currentFilter.createOverlay(this.context));
        this.host.getPhotoView().setOverlayObjectEnabled(true);
        // History values load first, so values from a restore bundle below override them.
        loadParameters(this.currentFilter);
        Runnable runnable = null;
        if (params != null) {
            this.modePanel.restoreState(params.bundle, this.host.getToolName() + ".FilterMode");
            String string = params.bundle.getString(this.host.getToolName() + ".Parameters", null);
            if (string != null) {
                AppDatabase.PresetRecord sub_data = new AppDatabase.PresetRecord();
                sub_data.setData(string);
                for (FilterParam colorParameter : (List<FilterParam>) this.currentFilter.getParameters()) {
                    ParamCodec.read(sub_data, colorParameter);
                }
            }
            // Only when the restore carries request code 2030 is the saved activity result
            // replayed to the action bar before the list scrolls back to the filter.
            boolean hasResult = params.isRequestCode(2030);
            if (hasResult) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        onActivityResult(params.requestCode, params.resultCode, params.data);
                        layoutManager.scrollToPositionWithOffset(index, 0);
                    }
                };
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        layoutManager.scrollToPositionWithOffset(index, 0);
                    }
                };
            }
        }
        // A restore passes addHistory false, so only a user tap can lead to the mode panel's hint
        // after the render.
        applyFilterWithDialog(true, false, params == null, runnable);
    }

    /**
     * Picks one of three paths. With removeUndo, the filter mode is set and a full render runs
     * under a progress dialog. With refreshHint alone, the filter is prepared and the preview
     * refreshed at once, with no dialog. With neither, the progress render runs with modeChanged
     * false.
     */
    private void applyFilterWithDialog(final boolean removeUndo, final boolean refreshHint, final boolean addHistory, final Runnable onComplete) {
        final boolean modeChanged;
        if (removeUndo) {
            // modeChanged records whether the photo view's mode changed; the hint is refreshed
            // only if it did.
            modeChanged = this.host.getPhotoView().setFilterMode(this.modePanel.resolveMode(this.currentFilter));
        } else {
            if (refreshHint) {
                // quick path: apply without the progress dialog
                try {
                    this.currentFilter.prepare();
                } catch (LException e) {
                    Log2.error(e);
                }
                this.actionBar.showItems(this.host.getToolName(), this.currentFilter, removeUndo);
                this.filterSelector.setImageFilter(this.currentFilter);
                this.host.getPhotoView().refreshPreview();
                if (onComplete != null) {
                    try {
                        onComplete.run();
                    } catch (Exception e2) {
                        Log2.error(e2);
                    }
                }
                return;
            }
            modeChanged = false;
        }
        // The render runs in the background, and UI updates and onComplete wait for the dismiss
        // callback so they see the rendered filter.
        ProgressAction progressAction = new ProgressAction(this.context);
        progressAction.setDismissCallback(new ProgressAction.Action() {
            @Override
            public void onDismissed(ProgressAction action) {
                FilterController.this.actionBar.showItems(FilterController.this.host.getToolName(), FilterController.this.currentFilter, removeUndo);
                FilterController.this.filterSelector.setImageFilter(FilterController.this.currentFilter);
                // The mode panel state, toast and hint are handled only on the full path used when
                // a filter is switched or restored.
                if (removeUndo) {
                    FilterController.this.modePanel.applyState(FilterController.this.currentFilter);
                    String message = FilterController.this.currentFilter.getMessage();
                    if (message != null) {
                        // A filter message takes priority, so the mode hint is not shown when a
                        // message is.
                        ToastHelper.showMessageWithView(FilterController.this.context, message, 0, FilterController.this.host.getPhotoView(), 17, 17);
                    } else if (addHistory && modeChanged) {
                        FilterController.this.modePanel.refreshHint();
                    }
                }
                Runnable runnable = onComplete;
                if (runnable != null) {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                }
            }
        });
        progressAction.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    FilterController.this.host.getPhotoView().renderFilter(FilterController.this.currentFilter);
                } catch (LException e) {
                    ErrorReporter.showError(FilterController.this.host.getContext(), 44, e, true);
                }
            }
        });
    }

    // the filter returns flag bits telling what has to be refreshed
    private void applyFlags(int item) {
        // Bits are tested independently except two pairs: 16 wins over 32, and 2 wins over 8. For
        // example, 6 (2|4) calls refreshFilter(true), and 10 (8|2) calls refreshFilter(false) with
        // bit 8 ignored.
        if ((item & 64) != 0) {
            this.host.getPhotoView().setFilterOption((this.currentFilter.getFlags() & 256) != 0);
        }
        if ((item & 16) != 0) {
            this.host.getPhotoView().setOverlayObjectEnabled(true);
        } else if ((item & 32) != 0) {
            this.host.getPhotoView().setOverlayObjectEnabled(false);
        }
        if ((item & 1) != 0) {
            filterSelector.setImageFilter(this.currentFilter);
        }
        if ((item & 2) != 0) {
            refreshFilter((item & 4) != 0);
        } else if ((item & 8) != 0) {
            this.host.getPhotoView().refreshPreview();
        }
    }

    private void loadParameters(BaseFilter filter) {
        if (filter == null) {
            return;
        }
        // Only ColorParameter and IntParameter values are kept. With tool name T, filter F and
        // parameter P, the key is "T.F.Parameter.P".
        for (int index = 0; index < filter.getParameterCount(); index++) {
            FilterParam param = filter.getParameter(index);
            if (param instanceof ColorParameter) {
                String name = this.host.getToolName() + "." + filter.getName() + ".Parameter." + param.getName();
                List<AppDatabase.HistoryEntry> entries = AppDatabase.getInstance().getHistory(name);
                // Only the first history entry is used; with no entry the parameter keeps the
                // value from reset.
                if (entries.size() > 0) {
                    try {
                        // A value that fails to parse is logged, and the parameter keeps its
                        // current value.
                        int value = Integer.parseInt(entries.get(0).data);
                        ((ColorParameter) param).setColor(value);
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                }
            } else if (param instanceof IntParameter) {
                String name2 = this.host.getToolName() + "." + filter.getName() + ".Parameter." + param.getName();
                List<AppDatabase.HistoryEntry> entries2 = AppDatabase.getInstance().getHistory(name2);
                if (entries2.size() > 0) {
                    try {
                        int value = Integer.parseInt(entries2.get(0).data);
                        ((IntParameter) param).setValue(value);
                    } catch (Exception e) {
                        Log2.error(e);
                    }
                }
            }
        }
    }

    private void refreshFilter(boolean addHistory) {
        // Passes the flag as refreshHint. true takes the quick path without a dialog; false runs
        // the progress render without changing the mode.
        applyFilterWithDialog(false, addHistory, true, null);
    }

    private void resetFilter() {
        // After this, currentFilter is null until setBitmap's background task or a selection sets
        // it again.
        this.filterAdapter.release();
        this.currentFilter = null;
        this.actionBar.hidePanels();
    }

    public void restoreFilter(RestoreParam param) {
        // Reads the key that onSaveInstanceState writes; an unknown or missing name gives index
        // -1, and nothing is applied.
        String name = param.bundle.getString(this.host.getToolName() + ".Name", null);
        Log2.debug(this, "restoreFilter: " + name);
        int index = this.filterAdapter.indexOfFilter(name);
        if (index >= 0) {
            applyFilter(index, param);
        }
    }

    private void storeParameters(BaseFilter filter) {
        if (filter == null) {
            return;
        }
        for (int index = 0; index < filter.getParameterCount(); index++) {
            FilterParam param = filter.getParameter(index);
            if (param instanceof ColorParameter) {
                String name = this.host.getToolName() + "." + filter.getName() + ".Parameter." + param.getName();
                List history = AppDatabase.getInstance().getHistory(name);
                int color = ((ColorParameter) param).getColor();
                // Saves the value as its decimal string, which loadParameters reads back with
                // Integer.parseInt.
                AppDatabase.getInstance().addHistory(name, history, "" + color, 1);
            } else if (param instanceof IntParameter) {
                String name2 = this.host.getToolName() + "." + filter.getName() + ".Parameter." + param.getName();
                List history2 = AppDatabase.getInstance().getHistory(name2);
                int value = ((IntParameter) param).getValue();
                AppDatabase.getInstance().addHistory(name2, history2, "" + value, 1);
            }
        }
    }

    private void updateButtons() {
        boolean visible = this.filterAdapter.isThumbnailVisible();
        lockButton.setImageDrawable(ResourceUtils.getDrawable(context, visible ? DrawableIds.ic_thumbnails_shown : DrawableIds.ic_thumbnails_hidden));
        // In the wide layout the order button (GONE is 8) is hidden together with the thumbnails;
        // otherwise it stays visible.
        if (host.isWideLayout()) {
            modeButton.setVisibility(visible ? 0 : 8);
        } else {
            modeButton.setVisibility(View.VISIBLE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.actionBar.onActivityResult(requestCode, resultCode, data);
    }

    public void onClear() {
        resetFilter();
    }

    public void close() {
        host.apply(null);
    }

    @Override
    public void onFilterClick(int index) {
        applyFilter(index, null);
    }

    @Override
    public void onFilterOrderChanged() {
        ViewUtils.scrollToPositionSmart(filterList, filterAdapter.getSelectedIndex());
    }

    public void onPause() {
        // Consumed by the next setBitmap, which restores the list's scroll position.
        savedState = layoutManager.onSaveInstanceState();
        filterAdapter.setShowThumbnails(false);
        actionBar.hidePanels();
        modePanel.hide();
        modePanel.saveLast(null);
    }

    public void onResume() {
        modePanel.refreshUndoState();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (currentFilter != null) {
            // Nothing is saved when there is no current filter, so a later restore finds no name
            // and does nothing.
            outState.putString(host.getToolName() + ".Name", currentFilter.getName());
            AppDatabase.PresetRecord sub_data = new AppDatabase.PresetRecord();
            for (FilterParam colorParameter : (List<FilterParam>) currentFilter.getParameters()) {
                ParamCodec.write(sub_data, colorParameter);
            }
            outState.putString(host.getToolName() + ".Parameters", sub_data.getData());
            modePanel.saveState(outState, host.getToolName() + ".FilterMode");
        }
    }

    public void onOptionSelected(int option) {
        actionBar.setPanelStyle(option);
    }

    public void onStop() {
        modePanel.onReset();
    }

    public void setBitmap(final Bitmap bitmap, final RestoreParam params) {
        // Every new bitmap starts with no current filter and released adapter state.
        resetFilter();
        if (savedState != null) {
            layoutManager.onRestoreInstanceState(savedState);
            savedState = null;
        }
        Runnable runnable = null;
        if (params != null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    FilterController.this.restoreFilter(params);
                }
            };
        }
        // A null or recycled bitmap skips rendering; thumbnails are switched back on, and the
        // restore runs at once.
        if (bitmap != null && !bitmap.isRecycled()) {
            this.filterSelector.setImageFilter(null);
            this.modePanel.load(this.host.getToolName());
            // The mode is resolved for filter 0, the filter that the background task below makes
            // current.
            this.host.getPhotoView().setFilterMode(this.modePanel.resolveMode(this.filterAdapter.getFilter(0)));
            this.host.getPhotoView().setFilterBrushMode(1);
            ProgressAction progressAction = new ProgressAction(this.context);
            progressAction.setMessage(ResourceUtils.getString(this.context, 502));
            final Runnable finalCallback = runnable;
            progressAction.setDismissCallback(new ProgressAction.Action() {
                @Override
                public void onDismissed(ProgressAction dialog) {
                    FilterController.this.filterAdapter.setShowThumbnails(true);
                    FilterController.this.actionBar.showItems(FilterController.this.host.getToolName(), FilterController.this.currentFilter, true);
                    FilterController.this.modePanel.applyState(FilterController.this.currentFilter);
                    if (finalCallback != null) {
                        try {
                            finalCallback.run();
                        } catch (Exception e) {
                            Log2.error(e);
                        }
                    }
                }
            });
            progressAction.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Thumbnails and the first render both come from this bitmap. The dismiss
                    // callback then shows items for filter 0 before any restore switches to the
                    // saved filter.
                    FilterController.this.filterAdapter.updateThumbnails(bitmap);
                    FilterController.this.currentFilter = FilterController.this.filterAdapter.getFilter(0);
                    try {
                        FilterController.this.host.getPhotoView().renderFilter(FilterController.this.currentFilter);
                    } catch (LException e) {
                        ErrorReporter.showError(FilterController.this.host.getContext(), 44, e, true);
                    }
                }
            });
            return;
        }
        this.filterAdapter.setShowThumbnails(true);
        if (runnable != null) {
            try {
                runnable.run();
            } catch (Exception e) {
                Log2.error(e);
            }
        }
    }

    public void setFilterOffset(int x, int y) {
        BaseFilter baseFilter = this.currentFilter;
        // Only filters that use a touch point react; the refresh takes the progress render path.
        if (baseFilter != null && baseFilter.usesTouchPoint()) {
            this.currentFilter.setTouchPoint(new int[]{x, y});
            refreshFilter(false);
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // Fullscreen shows a single horizontal row of thumbnails; otherwise a three-column
            // vertical grid with a shorter side column.
            this.modeButton.setVisibility(this.filterAdapter.isThumbnailVisible() ? 0 : 8);
            FrameLayout.LayoutParams para = this.sideParams;
            para.height = -1;
            this.sideLayout.setLayoutParams(para);
            this.layoutManager.setOrientation(0);
            this.layoutManager.setSpanCount(1);
            this.filterList.setHorizontalScrollBarEnabled(true);
            this.filterList.setVerticalScrollBarEnabled(false);
        } else {
            this.modeButton.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams para2 = this.sideParams;
            para2.height = -2;
            this.sideLayout.setLayoutParams(para2);
            this.layoutManager.setOrientation(1);
            this.layoutManager.setSpanCount(3);
            this.filterList.setVerticalScrollBarEnabled(true);
            this.filterList.setHorizontalScrollBarEnabled(false);
        }
        this.filterAdapter.updateLayoutMode(this.context);
    }

    public void updateFromBitmap() {
        Bitmap bitmap = this.host.getPhotoView().getBitmap();
        // Requires a current filter. The flag bits from syncing with the overlay go through the
        // same refresh handling as selector actions.
        applyFlags(this.currentFilter.syncFromOverlay(bitmap.getWidth(), bitmap.getHeight()));
    }

}
