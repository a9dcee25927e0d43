/*
 * Static entry point for loading an interstitial ad, plus the abstract operations a loaded ad
 * exposes. load checks that every argument is non-null and that it runs on the main thread, then
 * calls kf.a with the context. It then either queues a LoadTask on a background executor or passes
 * the request and callback straight to a new ek on the calling thread.
 */
package interstitial;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;

import android.app.Activity;
import android.content.Context;

import checks.Checks;

import com.google.android.gms.internal.ads.ek;
import com.google.android.gms.internal.ads.jg;
import com.google.android.gms.internal.ads.kf;

import flags.FlagRegistry;

import threads.ExecutorHolder;

public abstract class InterstitialAd {
    public static void load(final Context context, final String adUnitId, final AdRequest request, final LoadCallback callback) {
        Checks.checkNotNull(context, "Context cannot be null.");
        Checks.checkNotNull(adUnitId, "AdUnitId cannot be null.");
        Checks.checkNotNull(request, "AdRequest cannot be null.");
        Checks.checkNotNull(callback, "LoadCallback cannot be null.");
        Checks.checkMainThread("#008 Must be called on the main UI thread.");
        kf.a(context);
        // Load on a background executor when both flags are enabled
        if (((Boolean) jg.i.e()).booleanValue() && ((Boolean) FlagRegistry.getInstance().get(kf.bb)).booleanValue()) {
            ExecutorHolder.backgroundExecutor.execute(new LoadTask(context, adUnitId, request, callback));
        } else {
            // On this path the ek call runs on the main thread that load was checked to be on.
            new ek(context, adUnitId).f(request.getInternalRequest(), callback);
        }
    }

    public abstract ResponseInfo getResponseInfo();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void setImmersiveMode(boolean immersive);

    public abstract void show(Activity activity);
}
