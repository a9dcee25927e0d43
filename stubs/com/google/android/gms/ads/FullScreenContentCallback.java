// Stand-in for the Google Mobile Ads FullScreenContentCallback (the ad service is not part of
// this build; no full-screen ad is ever shown, so nothing calls these).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
