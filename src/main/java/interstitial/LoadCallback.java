/*
 * Callback type for InterstitialAd.load: an AdLoadCallback fixed to InterstitialAd that adds
 * nothing.
 */
package interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class LoadCallback extends AdLoadCallback<InterstitialAd> {
}
