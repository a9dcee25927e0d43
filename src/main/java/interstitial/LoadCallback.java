package interstitial;

import ads.AdLoadCallback;

/**
 * Callback type required by InterstitialAd.load; it adds nothing to AdLoadCallback.
 */
public abstract class LoadCallback extends AdLoadCallback {
}
