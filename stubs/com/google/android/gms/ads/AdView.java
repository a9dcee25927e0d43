// Stand-in for the Google Mobile Ads AdView (the ad service is not part of this build).
// It shows nothing: loadAd reports a "no fill" failure to the listener on the main thread, so the
// banner area stays empty and no screen waits for an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loading;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /** Size and unit id would choose the ad; the stand-in loads none, so it keeps neither. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * This stub loads without a size or unit id; the real AdView throws when either was not set
     * before loadAd.
     */
    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                AdListener listener = adListener;
                if (!destroyed && listener != null) {
                    listener.onAdFailedToLoad(LoadAdError.noFill());
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    /** No ad is ever loaded, so there is no response. */
    public ResponseInfo getResponseInfo() {
        return null;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        loading = false;
        adListener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
