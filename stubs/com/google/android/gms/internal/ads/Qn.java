// Stand-in for the ad SDK's internal error reporter (the ad service is not part of this build).
// a() only writes the error to the log.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class Qn {
    private static final Qn INSTANCE = new Qn();

    private Qn() {
    }

    public static Qn c(Context context) {
        return INSTANCE;
    }

    public void a(Throwable error, String tag) {
        Log.w("Ads", tag, error);
    }
}
