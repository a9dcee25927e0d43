/*
 * Maps names to the colour resource ids used for drawing crop, rotate and flip handles, sliders,
 * grids, labels, snap guides and list rows. All but two are colour resources; the two attribute
 * entries must be resolved against the current theme. The fields are not compile-time constants,
 * so each read sees whatever value was last assigned, and they cannot appear as switch case
 * labels.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Color resource ids. sectionBackground and DISABLED are theme attributes, read with
 * getAttrColor and resolveColor.
 * The fields are not final, as in the other id holders.
 */
public abstract class ColorRes {
    /**
     * The same id is also reachable as the attribute behind disabled colours elsewhere, so
     * reassigning it here changes only readers of this holder.
     */
    public static int DISABLED = R.attr.colorDisabled;
    public static int PREVIEW = R.color.preview;
    public static int accent = R.color.accent;
    public static int borderInner = R.color.border_inner;
    public static int borderOuter = R.color.border_outer;
    public static int bubbleBkg = R.color.bubble_bkg;
    public static int bubbleText = R.color.bubble_text;
    /**
     * This is the same resource as ColorIds.BUTTON_TINT, held under a second name.
     */
    public static int button_tint = R.color.button_tint;
    public static int cropCross = R.color.crop_cross;
    public static int cropOutline = R.color.crop_outline;
    public static int cropOutlineActive = R.color.crop_outline_active;
    public static int divider = R.color.divider;
    public static int file_background = R.color.file_background;
    public static int fixedChannelColor = R.color.fixed_channel_color;
    public static int flipHandleFill = R.color.flip_handle_fill;
    public static int flipHandleStroke = R.color.flip_handle_stroke;
    public static int folder_background = R.color.folder_background;
    public static int gridColor = R.color.grid_color;
    public static int gridShadowColor = R.color.grid_shadow_color;
    public static int guideFill = R.color.guide_fill;
    public static int handleFill = R.color.handle_fill;
    public static int handleStroke = R.color.handle_stroke;
    public static int handle_background = R.color.handle_background;
    public static int info_text = R.color.info_text;
    public static int innerLine = R.color.inner_line;
    public static int innerOutlineColor = R.color.inner_outline_color;
    public static int knobFill = R.color.knob_fill;
    public static int knobStroke = R.color.knob_stroke;
    /**
     * labelBackground and labelBackgroundColor are separate resources, as are labelText and
     * labelTextColor, so changing one of a pair leaves the other untouched.
     */
    public static int labelBackground = R.color.label_background;
    public static int labelBackgroundColor = R.color.label_background_color;
    public static int labelText = R.color.label_text;
    public static int labelTextColor = R.color.label_text_color;
    public static int line = R.color.line;
    public static int lineColorDark = R.color.line_color_dark;
    public static int lineColorLight = R.color.line_color_light;
    public static int outerLine = R.color.outer_line;
    public static int outerOutlineColor = R.color.outer_outline_color;
    public static int overlayBackground = R.color.overlay_background;
    public static int overlayIcon = R.color.overlay_icon;
    public static int overlay_tint = R.color.overlay_tint;
    /**
     * There are four pattern colour sets, a default and three numbered styles, each its own
     * resource.
     */
    public static int patternColorsDefault = R.color.pattern_colors_default;
    public static int patternColorsStyle1 = R.color.pattern_colors_style1;
    public static int patternColorsStyle2 = R.color.pattern_colors_style2;
    public static int patternColorsStyle3 = R.color.pattern_colors_style3;
    public static int pointFillColor = R.color.point_fill_color;
    public static int promoBackground = R.color.promo_background;
    public static int removeBackground = R.color.remove_background;
    public static int rotateArrowStroke = R.color.rotate_arrow_stroke;
    public static int rotateHandleFill = R.color.rotate_handle_fill;
    public static int rotateHandleStroke = R.color.rotate_handle_stroke;
    public static int rowBackground = R.color.row_background;
    public static int sectionBackground = R.attr.sectionBackground;
    public static int shadow = R.color.shadow;
    public static int sliderLabelText = R.color.slider_label_text;
    public static int snackbar_text = R.color.snackbar_text;
    /**
     * Snap guides use three separate resources, for the centre, inner and outer colour.
     */
    public static int snapGuideCenter = R.color.snap_guide_center;
    public static int snapGuideInner = R.color.snap_guide_inner;
    public static int snapGuideOuter = R.color.snap_guide_outer;
    public static int thumbFill = R.color.thumb_fill;
    public static int thumbStroke = R.color.thumb_stroke;
    public static int title_text = R.color.title_text;
    public static int toolbarIconTint = R.color.toolbar_icon_tint;
}
