/*
 * Runnable that carries the four load arguments to a background thread. There it passes the
 * request and callback to a new ek, as InterstitialAd.load does on its direct path.
 */
package interstitial;

import com.google.android.gms.ads.AdRequest;

import android.content.Context;

import com.google.android.gms.internal.ads.Qn;
import com.google.android.gms.internal.ads.ek;

public final class LoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest adRequest;
    public final LoadCallback callback;

    public LoadTask(Context context, String adUnitId, AdRequest adRequest, LoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String str = this.adUnitId;
        AdRequest request = this.adRequest;
        LoadCallback loadCallback = this.callback;
        try {
            new ek(context, str).f(request.getInternalRequest(), loadCallback);
        } catch (IllegalStateException e) {
            Qn.c(context).a(e, "InterstitialAd.load");
        }
    }
}
