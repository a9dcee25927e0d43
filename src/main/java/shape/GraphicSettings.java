/*
 * Works out once per process how many pixels an image may hold, based on the device's large-heap
 * memory class. init picks one of six memory tiers. It takes the larger of the GraphicConfig value
 * for that tier's key and a fixed floor, then logs the result. getMaxPixels may only be called
 * after init has run at least once.
 */
package shape;

import android.app.ActivityManager;
import android.content.Context;

import services.GraphicConfig;
import log.Log2;

public abstract class GraphicSettings {

    private static long maxPixels;
    /**
     * Set by the first init call and never cleared, so later init calls cannot change maxPixels.
     */
    private static boolean initialized;

    public static long getMaxPixels() {
        // Throws an unchecked exception instead of returning the unset zero, so init must run
        // first.
        if (!initialized) throw new RuntimeException("LGraphicSetting.init() not called");
        return maxPixels;
    }

    public static void init(Context ctx) {
        // The flag is set before the memory class is read, so only the first Context passed in has
        // any effect.
        if (initialized) return;
        initialized = true;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Return the approximate per-application memory class of the current device when an
        // application is running with a large heap.
        int memClass = am.getLargeMemoryClass();
        // Tiers are tested from highest to lowest, and the first one met wins. For example,
        // memClass 300 lands in the 256 tier and gets at least 6*1024*1024 = 6291456 pixels. The
        // 512 tier's floor is 2048*2048*2 = 8388608.
        if (memClass >= 512) {
            maxPixels = Math.max(GraphicConfig.getLong("graphic_max_pixels_512"), 2048 * 2048 * 2L);
        } else if (memClass >= 384) {
            maxPixels = Math.max(GraphicConfig.getLong("graphic_max_pixels_384"), 7 * 1024 * 1024L);
        } else if (memClass >= 256) {
            maxPixels = Math.max(GraphicConfig.getLong("graphic_max_pixels_256"), 6 * 1024 * 1024L);
        } else if (memClass >= 192) {
            maxPixels = Math.max(GraphicConfig.getLong("graphic_max_pixels_192"), 4 * 1024 * 1024L);
        } else if (memClass >= 128) {
            maxPixels = Math.max(GraphicConfig.getLong("graphic_max_pixels_128"), 1024 * 1024 * 2L);
        } else {
            maxPixels = Math.max(GraphicConfig.getLong("graphic_max_pixels_000"), 1024 * 1024L);
        }
        Log2.log(GraphicSettings.class, "init: largeMemoryClass=" + memClass
                + ",mMaxPixels=" + maxPixels);

    }
}
