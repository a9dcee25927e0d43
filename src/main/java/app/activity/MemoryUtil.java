/*
 * Derives every value from Runtime.maxMemory, the process heap limit.
 */
package app.activity;

import android.content.Context;

/**
 * The memory the app may use, from which the tools derive their decode and pixel limits.
 */
public class MemoryUtil {

    /**
     * The heap limit of the process in bytes.
     */
    public static long getMaxMemory(Context context) {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * The heap limit, but never less than minimum.
     */
    public static long getMemoryBudget(Context context, long minimum) {
        // Example: a 64 MB limit with a 128 MB minimum gives 128 MB.
        return Math.max(getMaxMemory(context), minimum);
    }

    /**
     * The pixel count one rendered image may have: an eighth of the heap limit.
     */
    public static long getMaxPixels(Context context) {
        // Example: a 256 MB limit allows 33,554,432 pixels.
        return getMaxMemory(context) / 8L;
    }

    /**
     * The heap limit in megabytes.
     */
    public static int getMaxMemoryMb(Context context) {
        // Integer division rounds down, so 268,435,456 bytes give 256.
        return (int) (getMaxMemory(context) / (1024L * 1024L));
    }
}
