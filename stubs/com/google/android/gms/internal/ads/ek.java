// Stand-in for the ad SDK's internal interstitial loader (the ad service is not part of this
// build). f() loads nothing and reports "no fill" to the callback on the main thread.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public final class ek {
    /** The unit id would choose the ad; the stand-in loads none. */
    public ek(Context context, String adUnitId) {
    }

    public void f(AdRequest request, final AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }
}
