// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). Consent information. The stand-in asks no server: consent is required only
// where the stored IAB TCF data says GDPR applies ("IABTCF_gdprApplies" = 1 in the default
// preferences, where the real SDK stores it); it counts as obtained once a TC string is stored.
// getConsentStatus() is the consent status (0 unknown, 1 not required, 2 required, 3 obtained), isConsentFormAvailable() tells
// whether a form is available, getPrivacyOptionsRequirementStatus() the privacy options requirement, requestConsentInfoUpdate() requests an update.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    boolean gdprApplies() {
        return preferences().getInt("IABTCF_gdprApplies", 0) == 1;
    }

    public int getConsentStatus() {
        if (!gdprApplies()) {
            return 1;
        }
        String tcString = preferences().getString("IABTCF_TCString", null);
        return tcString != null && !tcString.isEmpty() ? 3 : 2;
    }

    public boolean isConsentFormAvailable() {
        return gdprApplies();
    }

    /**
     * Never UNKNOWN here, while the real SDK answers UNKNOWN until an update has run.
     */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return gdprApplies() ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /**
     * Params and onFailure are ignored and success is always posted, while the real SDK calls
     * onFailure when the update fails.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, final OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }
}
