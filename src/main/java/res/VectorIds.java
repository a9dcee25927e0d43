/*
 * Maps each built-in shape to the generated id of the vector drawable whose path defines it. Every
 * field is a plain int copied from the generated R class when this class is first initialised, so
 * reading one is only a static field access. The order of the fields has no effect on the ids.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Vector drawables whose paths serve as built-in shapes.
 * The fields are not final, as in the other id holders.
 */
public abstract class VectorIds {
    /**
     * Field names match the drawable names exactly, in snake_case, unlike the camelCase fields of
     * ViewIds.
     */
    public static int shape_arrow = R.drawable.shape_arrow;
    public static int shape_double_arrow = R.drawable.shape_double_arrow;
    public static int shape_chevron = R.drawable.shape_chevron;
    public static int shape_cross = R.drawable.shape_cross;
    public static int shape_diamond = R.drawable.shape_diamond;
    public static int shape_speech_bubble = R.drawable.shape_speech_bubble;
    public static int shape_thought_bubble = R.drawable.shape_thought_bubble;
    public static int shape_callout = R.drawable.shape_callout;
    public static int shape_drop = R.drawable.shape_drop;
    public static int shape_moon = R.drawable.shape_moon;
    public static int shape_cloud = R.drawable.shape_cloud;
    public static int shape_star4 = R.drawable.shape_star4;
    public static int shape_lightning = R.drawable.shape_lightning;
    public static int shape_bookmark = R.drawable.shape_bookmark;
    public static int shape_octagon = R.drawable.shape_octagon;
    public static int shape_trapezoid = R.drawable.shape_trapezoid;
    public static int shape_parallelogram = R.drawable.shape_parallelogram;
    public static int shape_shield = R.drawable.shape_shield;
    public static int shape_tag = R.drawable.shape_tag;
    public static int shape_banner = R.drawable.shape_banner;
    public static int shape_plaque = R.drawable.shape_plaque;
}
