/*
 * Groups public static int fields, each set to a fixed integer value. They are not final, so they
 * are not compile-time constants; they are read at run time and any code can reassign them.
 */
package resources.ids;

public abstract class ResourceIds {

    public static int resId7f110039 = 2131820601;
    public static int resId7f11003a = 2131820602;
    public static int resId7f11003b = 2131820603;
    public static int resId7f11003c = 2131820604;
    public static int resId7f11003d = 2131820605;
    public static int resId7f11003e = 2131820606;
    public static int resId7f11003f = 2131820607;
    public static int resId7f110040 = 2131820608;
    public static int resId7f110042 = 2131820610;
    public static int resId7f110043 = 2131820611;
    public static int resId7f110044 = 2131820612;
    public static int resId7f110045 = 2131820613;
    public static int resId7f110046 = 2131820614;
    public static int resId7f110047 = 2131820615;
    public static int resId7f110048 = 2131820616;
}
