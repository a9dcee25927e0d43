/*
 * Maps names to dimension resource ids, plus one field that holds a plain number. Several
 * resources appear under two spellings that point to the same id: barPaddingBottom and
 * bar_padding_bottom, dialogPadding and dialog_padding, listItemMinHeight and
 * list_item_min_height, listItemPadding and list_item_padding. Because the fields are not final,
 * they are not compile-time constants, so each read fetches the current value and none can be a
 * switch case label.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Dimension resource ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class DimenIds {
    public static int HISTOGRAM_HEIGHT = R.dimen.histogram_height;
    public static int HISTOGRAM_WIDTH = R.dimen.histogram_width;
    public static int barPaddingBottom = R.dimen.bar_padding_bottom;
    /**
     * This is the same resource as barPaddingBottom above; reassigning one name does not change
     * the other.
     */
    public static int bar_padding_bottom = R.dimen.bar_padding_bottom;
    public static int control_row_padding = R.dimen.control_row_padding;
    public static int control_spacing = R.dimen.control_spacing;
    public static int dialogLabelPadding = R.dimen.dialog_label_padding;
    public static int dialogPadding = R.dimen.dialog_padding;
    public static int dialogPaddingWide = R.dimen.dialog_padding_wide;
    /**
     * This is the same resource as dialogPadding; dialogPaddingWide is a separate one.
     */
    public static int dialog_padding = R.dimen.dialog_padding;
    public static int dragSlop = R.dimen.drag_slop;
    public static int general_dimen_4 = R.dimen.general_dimen_4;
    public static int gridItemSpacing = R.dimen.grid_item_spacing;
    public static int handleMargin = R.dimen.handle_margin;
    public static int handleSize = R.dimen.handle_size;
    public static int itemMinHeight = R.dimen.item_min_height;
    public static int itemPadding = R.dimen.item_padding;
    public static int knobRadius = R.dimen.knob_radius;
    public static int listItemMinHeight = R.dimen.list_item_min_height;
    public static int listItemPadding = R.dimen.list_item_padding;
    public static int listItemSpacing = R.dimen.list_item_spacing;
    public static int listPaddingHorizontal = R.dimen.list_padding_horizontal;
    /**
     * This is the same resource as listItemMinHeight above and as Dimens.listItemMinHeight.
     */
    public static int list_item_min_height = R.dimen.list_item_min_height;
    public static int list_item_padding = R.dimen.list_item_padding;
    public static int loadingPadding = R.dimen.loading_padding;
    public static int margin_normal = R.dimen.margin_normal;
    public static int margin_small = R.dimen.margin_small;
    public static int options_button_margin = R.dimen.options_button_margin;
    public static int paddingStart = R.dimen.padding_start;
    public static int panelTopPadding = R.dimen.panel_top_padding;
    public static int panelWidth = R.dimen.panel_width;
    public static int pinchSlop = R.dimen.pinch_slop;
    /**
     * This is the same resource as Dimens.pointRadius.
     */
    public static int pointRadius = R.dimen.point_radius;
    public static int popup_item_height = R.dimen.popup_item_height;
    public static int popup_item_padding = R.dimen.popup_item_padding;
    public static int primaryColumnWidth = R.dimen.primary_column_width;
    public static int rowBottomPadding = R.dimen.row_bottom_padding;
    public static int row_padding = R.dimen.row_padding;
    /**
     * selHandleSize is a separate resource from handleSize, so the two sizes can differ.
     */
    public static int selHandleSize = R.dimen.sel_handle_size;
    public static int slider_padding = R.dimen.slider_padding;
    public static int smallItemPadding = R.dimen.small_item_padding;
    public static int standardPadding = R.dimen.standard_padding;
    public static int thickInset = R.dimen.thick_inset;
    public static int thinInset = R.dimen.thin_inset;
    public static int thumbHeight = R.dimen.thumb_height;
    public static int thumbRadius = R.dimen.thumb_radius;
    public static int thumbWidth = R.dimen.thumb_width;
    public static int thumbnail_height = R.dimen.thumbnail_height;
    public static int thumbnail_width = R.dimen.thumbnail_width;
    /**
     * A text size in dp, not a resource id: ViewUtils.setTextSizeDp takes the size itself.
     */
    public static int titleTextSize = 20;
    /**
     * From here on the values are resource ids again, unlike titleTextSize just above.
     */
    public static int tool_tree_height = R.dimen.tool_tree_height;
    public static int toolbar_padding = R.dimen.toolbar_padding;
    public static int viewPadding = R.dimen.view_padding;
}
