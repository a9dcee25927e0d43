// Stand-in for the Google Mobile Ads init listener (the ad service is not part of this build).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
