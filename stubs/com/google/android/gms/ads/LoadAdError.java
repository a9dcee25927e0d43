// Stand-in for the Google Mobile Ads LoadAdError (the ad service is not part of this build).
// The stand-in loaders report every load with NO_FILL.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** Code of a load that found no ad to show. */
    public static final int NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No fill (ads are not part of this build).");
    }
}
