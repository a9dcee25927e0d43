// Stand-in for the ad SDK's internal flag set-up (the ad service is not part of this build).
// bb names the "load interstitials on a background thread" flag; a() has nothing to set up.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class kf {
    public static final String bb = "interstitial_load_on_background";

    private kf() {
    }

    public static void a(Context context) {
    }
}
