// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). The consent form. It has no page to show: show() reports the form as dismissed
// at once, without an error and without changing any stored consent.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, final OnConsentFormDismissedListener onDismissed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDismissed.onConsentFormDismissed(null);
            }
        });
    }
}
