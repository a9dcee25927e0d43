// Stand-in for the Google Mobile Ads InitializationStatus (the ad service is not part of this build).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
