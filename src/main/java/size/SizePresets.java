/*
 * The density buttons of the size dialog. The arrays run in parallel, so entry i is about the same
 * density in each unit: 300 px/in, 118 px/cm, 12 px/mm.
 */
package size;

/**
 * The densities the save panel's size dialog offers as buttons, one group per density kind:
 * A pixels per inch, B pixels per centimetre, C pixels per millimetre (about the same densities in
 * each unit).
 */
public final class SizePresets {

    public static final int[] groupA = {72, 96, 150, 200, 240, 300, 350, 400, 600, 1200};
    public static final int[] groupB = {28, 38, 59, 79, 94, 118, 138, 157, 236, 472};
    public static final int[] groupC = {3, 4, 6, 8, 9, 12, 14, 16, 24, 47};

    private SizePresets() {
    }
}
