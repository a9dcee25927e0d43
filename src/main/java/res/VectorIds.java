package res;

import com.iudesk.android.photo.editos.R;

/**
 * Vector drawables whose paths serve as built-in shapes.
 * The fields are not final, as in the other id holders.
 */
public abstract class VectorIds {
    public static int a = R.drawable.shape_arrow;
    public static int b = R.drawable.shape_double_arrow;
    public static int c = R.drawable.shape_chevron;
    public static int d = R.drawable.shape_cross;
    public static int e = R.drawable.shape_diamond;
    public static int f = R.drawable.shape_speech_bubble;
    public static int g = R.drawable.shape_thought_bubble;
    public static int h = R.drawable.shape_callout;
    public static int i = R.drawable.shape_drop;
    public static int j = R.drawable.shape_moon;
    public static int k = R.drawable.shape_cloud;
    public static int l = R.drawable.shape_star4;
    public static int m = R.drawable.shape_lightning;
    public static int n = R.drawable.shape_bookmark;
    public static int o = R.drawable.shape_octagon;
    public static int p = R.drawable.shape_trapezoid;
    public static int q = R.drawable.shape_parallelogram;
    public static int r = R.drawable.shape_shield;
    public static int s = R.drawable.shape_tag;
    public static int t = R.drawable.shape_banner;
    public static int u = R.drawable.shape_plaque;
}
