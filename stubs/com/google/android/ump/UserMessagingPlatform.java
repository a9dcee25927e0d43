// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). Entry points: getConsentInformation() gives the consent information, loadConsentForm() loads the consent form,
// showPrivacyOptionsForm() shows the privacy options form. Answers arrive on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * onFailure is never called, while the real SDK calls it when no form can be loaded.
     */
    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener onLoaded, OnConsentFormLoadFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onLoaded.onConsentFormLoadSuccess(new ConsentForm());
            }
        });
    }

    /** With no privacy options required the form cannot be shown, which is reported as an error. */
    public static void showPrivacyOptionsForm(Activity activity, final ConsentForm.OnConsentFormDismissedListener onDismissed) {
        final boolean required = new ConsentInformation(activity).gdprApplies();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDismissed.onConsentFormDismissed(required ? null : new FormError(3, "Privacy options form is not required."));
            }
        });
    }
}
