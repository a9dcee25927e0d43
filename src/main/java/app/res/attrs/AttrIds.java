/*
 * Public static, non-final ints and int arrays that other code reads by name; any caller may
 * reassign them or change the array elements. baseMode and noneMode share the value 0, and
 * enabledMode and fillMode share 1, so comparisons cannot tell those pairs apart.
 */
package app.res.attrs;

public abstract class AttrIds {
    public static int baseMode = 0;
    public static int[] colorAttrs = new int[]{2130969166, 2130969565};
    public static int enabledMode = 1;
    public static int fillMode = 1;
    public static int fiveMode = 5;
    public static int fourMode = 4;
    public static int noneMode = 0;
    public static int sixMode = 6;
    public static int threeMode = 3;
    public static int twoMode = 2;
    public static int[] themeAttrs = new int[]{16842931, 2130969178, 2130969179, 2130969180, 2130969228, 2130969238, 2130969239};
}
