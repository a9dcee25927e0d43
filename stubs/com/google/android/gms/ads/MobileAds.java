// Stand-in for the Google Mobile Ads MobileAds entry point (the ad service is not part of this
// build). initialize reports completion at once; a() is the SDK version text of the device report.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The listener runs at once here; the real SDK calls it later, when initialization
        // finishes.
        if (listener != null) {
            listener.onInitializationComplete(new InitializationStatus() {});
        }
    }

    /** No ad ever plays, so there is no volume to apply. */
    public static void setAppVolume(float volume) {
    }

    /** Version text shown in the device report. */
    public static String a() {
        return "stand-in (no ads)";
    }
}
