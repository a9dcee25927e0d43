package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import filter.BaseFilter;
import filter.FilterParam;
import filter.ParamCodec;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import log.Log2;
import shape.DatePlaceholders;
import app.storage.Template;
import util.ResourceUtils;

/**
 *-------------------------------------------------------
 * Base class for image effects that apply a selectable filter.
 *-------------------------------------------------------
 */

abstract public class FilterItemView extends ImageEffect {
    /*-----------------------
     * Member variables
     *-----------------------*/

    private final ArrayList<BaseFilter> filters;      //list of supported filters
    /**
     * Cleared and refilled on every processBitmap call with the request name plus
     * getPlaceholders(), then handed to the filter as "textMap".
     */
    private final DatePlaceholders filterParams;      //placeholders passed to the filter
    private final Paint paint;                          //image draw paint

    /**
     * Index into filters, the flag-filtered list, not into the constructor's filterList. It is
     * used without a bounds check, so at least one filter must pass the 0x1000 check.
     */
    private int selectedIndex;                          //current filter index
    private AppDatabase.PresetRecord selectedPreset;    //current preset


    /*-------------------------------
     * Constructor
     *-------------------------------*/

    /**
     * Constructor for the FilterItemView class.
     *
     * @param filterSet the type of filter options set
     * @param menuText the localized text used for the menu item
     * @param filterList the array of filters supported, ordered from top to bottom
     */
    public FilterItemView(Context context, String filterSet, String menuText, BaseFilter[] filterList) {
        super(context, filterSet, menuText);

        /*
         * Create an array list of supported filters
         */
        filters = new ArrayList<BaseFilter>();

        // The saved order is stored under filterSet + ".FilterOrder"; the empty default applies
        // when nothing was saved.
        String orderString = AppDatabase.getInstance().getString(filterSet + ".FilterOrder", "");
        // Same length as filterList; FilterOrder.sort fills it, and the loop below walks it to
        // that length.
        BaseFilter[] ordered = new BaseFilter[filterList.length];
        FilterOrder.sort(orderString, filterList, ordered);

        for (int i = 0; i < filterList.length; i++) {
            BaseFilter filter = ordered[i];

            //keep only the filters that have the 0x1000 flag
            if ((filter.getFlags() & 0x1000) != 0) {
                filters.add(filter);
            }
        }

        /*
         * Create the placeholder map that is passed to the filter.
         */
        filterParams = new DatePlaceholders();

        /*
         * Create paint object for image drawing
         */
        paint = new Paint();
        // Bitmap filtering smooths the drawing of the cropped image into its new bitmap.
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);

        /*
         * Initialize default state.
         */
        selectedIndex = 0;
        // A null preset means none is chosen; validate rejects that for filters that have
        // parameters.
        selectedPreset = null;
    }

    /*---------------------------------
     * Implementation
     *---------------------------------*/

    @Override
    protected Bitmap processBitmap(Context context, ImageRequest request, Bitmap bmp) {
        /*
         * Setup our working bitmap and create our destination bitmap
         */
        request.width = bmp.getWidth();
        // Set to the input size here and overwritten with the crop size if the filter crops.
        request.height = bmp.getHeight();

        final Bitmap src = bmp;
        final Bitmap dest;
        try {
            // The destination matches the source in size and config.
            dest = BitmapUtils.createBitmap(request.width, request.height, bmp.getConfig());
        } catch (LException e) {
            // If allocation fails, src is not recycled, so the caller still owns bmp.
            reportError(e, null);
            return null;
        }

        /*
         * Apply the filter.
         */
        final BaseFilter f = filters.get(selectedIndex);
        // The filter is sized to this input before prepare and apply run.
        f.setBitmapSize(bmp.getWidth(), bmp.getHeight());
        try {
            f.prepare();
        } catch (LException e) {
            reportError(e, null);
            BitmapUtils.recycle(dest);
            return null;
        }

        /*
         * Set the filter options from the selected preset.
         */
        if(selectedPreset != null) {
            // Without a preset nothing is loaded, so the parameters keep whatever values they
            // already hold.
            final List<FilterParam> paramList = f.getParameters();

            for (FilterParam p : paramList) {
                ParamCodec.read(selectedPreset, p);
            }
        }

        /*
         * Setup the input placeholder map.
         */
        filterParams.clear();
        filterParams.setName(request.name);
        filterParams.merge(getPlaceholders());
        f.setObject("textMap", filterParams.copy());

        /*
         * Apply filter for image editing.
         *
         * Note: If the filter returns a NULL crop rect,
         * then the destination bitmap is used as it is.
         */
        Rect crop = null;
        try {
            // A failure here is reported, dest is recycled and nothing is returned.
            crop = f.apply(src, dest, false);
        } catch (LException e) {
            reportError(e, null);
            BitmapUtils.recycle(dest);
            return null;
        }
        if (crop != null) {
            /*
             * The filter cropped part of the source image.
             * Release source image memory and then create/draw the
             * cropped image.
             */
            BitmapUtils.recycle(src);
            // For example, a crop of (10,20)-(110,70) gives a 100x50 bitmap.
            final int width = crop.width();
            final int height = crop.height();

            final Bitmap dest2;
            try {
                dest2 = BitmapUtils.createBitmap(width, height, dest.getConfig());
            } catch (LException e) {
                // src was already recycled above, so dest is recycled too and nothing is returned.
                reportError(e, null);
                BitmapUtils.recycle(dest);

                return null;
            }
            final Canvas canvas = new Canvas(dest2);

            // The negative offset puts the crop's top-left at (0,0) of dest2; a crop at left 10,
            // top 20 draws dest at (-10,-20).
            BitmapUtils.drawBitmap(canvas, dest, -crop.left, -crop.top, paint, false);
            BitmapUtils.releaseCanvas(canvas);
            // Only dest2 survives this path; both the input and the full-size result are released.
            BitmapUtils.recycle(dest);

            request.width = dest2.getWidth();
            request.height = dest2.getHeight();
            return dest2;
        }

        // Without a crop, dest is full size and the caller's bmp is left unrecycled.
        return dest;
    }

    @Override
    public void loadParams(AppDatabase.PresetRecord settings) {
        String filterName;
        int index;

        /*
         * Get our filter name and preset ID
         */
        selectedIndex = 0;
        // Reset first so a missing or unknown name falls back to the first filter with no preset.
        selectedPreset = null;

        filterName = settings.getString("FilterName", null);
        if (filterName != null) {
            /*
             * Find the filter corresponding to the name
             */
            for (index = 0; index < filters.size(); index++) {
                if (filters.get(index).getName().equals(filterName)) {
                    selectedIndex = index;

                    /*
                     * Find the selected preset
                     */
                    String presetId = settings.getString("FilterPresetId", "");
                    // saveParams writes an empty id when no preset was chosen.
                    if (!presetId.isEmpty()) {
                        // Same key that showPresetMenu uses: this effect's name, a dot, then the
                        // filter name.
                        List<AppDatabase.PresetRecord> presets = AppDatabase.getInstance().getPresets(getName() + "." + filters.get(selectedIndex).getName());

                        for (AppDatabase.PresetRecord preset : presets) {
                            // If no uid matches, selectedPreset stays null.
                            if (preset.uid.equals(presetId)) {
                                selectedPreset = preset;
                                break;
                            }
                        }
                    }
                    // Stop at the first filter whose name matches.
                    break;
                }
            }
        }
    }

    @Override
    public void saveParams(AppDatabase.PresetRecord settings) {
        // Stored by name rather than index, so loadParams can find the filter even if the saved
        // order changes the positions.
        settings.putString("FilterName", filters.get(selectedIndex).getName());
        settings.putString("FilterPresetId", selectedPreset != null ? selectedPreset.uid : "");
    }

    @Override
    public String validate(OptionPanel panel) {
        BaseFilter filter = filters.get(selectedIndex);

        // Filters with flag 0x400 pass validation whether or not a preset is chosen.
        if ((filter.getFlags() & 0x400) != 0) {
            return null;
        }

        // A filter with parameters needs a preset. A non-null return is the error text and null
        // means valid.
        if (filter.getParameterCount() > 0 && selectedPreset == null) {
            return ResourceUtils.getString(panel.getContext(), 263);
        }

        return null;
    }

    /*---------------------------------
     * Buttons binding
     *---------------------------------*/

    /**
     * Builds the filter and preset buttons of our option panel.
     *
     * @param panel option panel
     * @param ctx context
     */
    @Override
    public void buildView(OptionPanel panel, Context ctx, boolean isFree) {
        /*
         * Build select filter button
         */
        final Button filterButton = ViewUtils.createAppCompatWidget(ctx);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterMenu(panel, ctx);
            }
        });
        panel.addView(filterButton);

        /*
         * Build select preset button
         */
        final Button presetButton = ViewUtils.createAppCompatWidget(ctx);
        presetButton.setText("");
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresetMenu(panel, ctx);
            }
        });
        panel.addView(presetButton);

        /*
         * Bind option panel.
         */
        bindRow(panel, selectedIndex, false);
    }

    /**
     * Bind the buttons
     */
    private void bindRow(OptionPanel panel, int position, boolean resetPreset) {
        // Controls 0 and 1 are the filter and preset buttons, in the order buildView adds
        // them.
        final Button filterButton = (Button)panel.getView(0);
        final Button presetButton = (Button)panel.getView(1);

        selectedIndex = position;

        /*
         * Reset the preset
         */
        if (resetPreset) {
            // Presets are looked up per filter name, so a preset from the previous filter is
            // dropped.
            selectedPreset = null;
        }

        /*
         * Update button text
         */
        final BaseFilter f = filters.get(position);
        final boolean hasPresets = f.getParameterCount() > 0;

        filterButton.setText(f.getLabel());
        // Filters without parameters hide the preset button.
        presetButton.setVisibility(hasPresets ? View.VISIBLE : View.GONE);
        presetButton.setText(selectedPreset != null ? selectedPreset.name : ResourceUtils.getString(panel.getContext(), 263));
    }

    /**
     * Show the filter selection menu
     *
     * @param panel the option panel
     * @param ctx the dialog context
     */
    private void showFilterMenu(OptionPanel panel, Context ctx) {
        /*
         * Create the filter's option dialog
         */
        final OptionDialogBuilder dlgBuilder = new OptionDialogBuilder(ctx);
        dlgBuilder.setTitle(getTitle());
        dlgBuilder.setButtonText(1, ResourceUtils.getString(ctx, 51));

        /*
         * Create the list of items
         */
        final List<OptionDialogBuilder.ListItem> list = new ArrayList<OptionDialogBuilder.ListItem>();
        final int total = filters.size();

        for (int i = 0; i < total; i++) {
            list.add(new OptionDialogBuilder.ListItem(filters.get(i).getLabel()));
        }

        dlgBuilder.setItems(list, selectedIndex);

        /*
         * Bind the button
         */
        dlgBuilder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int position) {
                dialog.dismissDialog();
                // Choosing a different filter clears the preset.
                bindRow(panel, position, true);
            }
        });
        dlgBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int position) {
                dialog.dismissDialog();
            }
        });

        /*
         * Show the dialog
         */
        dlgBuilder.show();
    }

    /**
     * Show the preset selection menu
     *
     * @param panel the option panel
     * @param ctx the dialog context
     */
    private void showPresetMenu(OptionPanel panel, Context ctx) {
        /*
         * Get list of presets.
         */
        final List<AppDatabase.PresetRecord> presets;
        // Same key format loadState uses to find presets.
        final String filterId = getName() + "." + filters.get(selectedIndex).getName();

        presets = AppDatabase.getInstance().getPresets(filterId);

        /*
         * Make sure we have at least one preset.
         */
        if (presets.size() <= 0) {
            // With no presets for this filter, an error naming the effect and filter is shown and
            // no dialog opens.
            Template tpl = new Template(ResourceUtils.getString(panel.getContext(), 264));
            tpl.putValue("functionPath", getTitle() + " > " + filters.get(selectedIndex).getLabel());

            LException e = new LException();
            e.setErrorCode("batch-preset-error");

            ErrorReporter.showErrorTextWithException(ctx, tpl.render(), e, false);
            return;
        }

        /*
         * Create the filter's option dialog
         */
        final OptionDialogBuilder dlgBuilder = new OptionDialogBuilder(ctx);
        dlgBuilder.setTitle(getString(686));
        dlgBuilder.setButtonText(1, ResourceUtils.getString(ctx, 51));

        /*
         * Create the list of items
         */
        final List<OptionDialogBuilder.ListItem> list = new ArrayList<OptionDialogBuilder.ListItem>();
        final int total = presets.size();

        for (int i = 0; i < total; i++) {
            list.add(new OptionDialogBuilder.ListItem(presets.get(i).name));
        }

        // -1 leaves no item preselected.
        dlgBuilder.setItems(list, -1);

        /*
         * Bind the button
         */
        dlgBuilder.setItemSelectedListener(new OptionDialogBuilder.OnItemSelectedCallback() {
            @Override
            public void onItemSelected(OptionDialogBuilder dialog, int position) {
                dialog.dismissDialog();

                final Button presetButton = (Button)panel.getView(1);
                // Indexes the list fetched when the menu was opened.
                selectedPreset = presets.get(position);
                presetButton.setText(selectedPreset.name);
            }
        });
        dlgBuilder.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder dialog, int position) {
                dialog.dismissDialog();
            }
        });

        /*
         * Show the dialog
         */
        dlgBuilder.show();
    }
}

/* end-of-file */
