/*
 * Runs the UMP consent flow for one activity. It requests a consent info update, loads the consent
 * form, and shows that form only when the activity is resumed and a check has been marked pending.
 * It then turns the IAB TCF strings stored in the app's default shared preferences into a 0–3
 * status, and that status decides whether ads are allowed. Callers get results through
 * LoadListener, first with the cached UMP state and again once the update finishes. Instance flags
 * keep the asynchronous SDK callbacks in step with onResume, onPause and markCheckPending, and an
 * optional back-press callback is kept enabled only while that status allows ads.
 */
package app.consent;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import services.Analytics;
import services.GraphicConfig;

import ads.AdUtils;

import app.activity.MainActivity;

import app.dialog.AppLinks2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.activity.OnBackPressedCallback;

import java.text.SimpleDateFormat;
import java.util.Locale;

import lib.exception.LException;
import lib.widget.ActionRow;
import lib.widget.ErrorReporter;
import lib.widget.OptionDialogBuilder;
import lib.widget.ToastHelper;

import log.Log2;

import res.DrawableIds;

import app.activity2.BaseActivity;

import util.ResourceUtils;

public class UmpConsentManager {
    /**
     * Static, so every instance shares it; reloadIfStale measures staleness from the most recent
     * load in any instance.
     */
    private static long lastLoadTime;
    private final BaseActivity activity;
    /**
     * 0 until this instance first loads; loadConsentInfo stores 1 (load) or 2 (reloadIfStale),
     * after which reloadIfStale does nothing.
     */
    private int loadMode = 0;
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    private OnBackPressedCallback backHandler;
    /**
     * resumed follows the activity lifecycle. checkPending is set by markCheckPending and never
     * cleared. formPending records a form that was ready to show while the activity was not
     * resumed or no check was pending. formLoading makes sure only the first load callback after
     * an info update acts on the form.
     */
    private boolean resumed, formPending, formLoading, checkPending;

    public UmpConsentManager(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Takes a value from getConsentStatus. Status 3 always allows ads, status 2 allows them only
     * when the remote flag "ump_allow_limited_ads" is false, and 0 or 1 returns false.
     */
    public static boolean isAdsAllowed(int status) {
        if (status == 3) {
            return true;
        }
        if (status == 2) {
            return !GraphicConfig.getBoolean("ump_allow_limited_ads");
        }
        return false;
    }

    /**
     * The UMP consent check is part of this app, so consent handling is always on.
     */
    public static boolean isConsentEnabled() {
        return true;
    }

    /**
     * True only when the stored IABTCF_gdprApplies integer is 1; a missing key counts as 0.
     */
    public static boolean isGdprApplied(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return isGdprApplies(preferences);
    }

    private static void onConsentDeclined(Context context) {
    }

    private static boolean isGdprApplies(SharedPreferences preferences) {
        return preferences.getInt("IABTCF_gdprApplies", 0) == 1;
    }

    /**
     * Ids are 1-based positions in a '0'/'1' string, so id 3 reads charAt(2); a string shorter
     * than the id, including an empty one, yields false.
     */
    private static boolean isConsentBitSet(String str, int id) {
        int idx = id - 1;
        return str.length() >= id && str.charAt(idx) == '1';
    }

    /**
     * Returns false as soon as any listed purpose bit is unset; otherwise the result is just b. So
     * a false vendor flag fails the check even when every purpose is set.
     */
    private static boolean allPurposesConsented(int[] purposeIds, String str, boolean b) {
        for (int id : purposeIds) {
            if (!isConsentBitSet(str, id)) {
                return false;
            }
        }
        return b;
    }

    /**
     * Each id passes if its bit is set in str2 with b2 true, or in str with b true. For example,
     * with str "0111", str2 "1000", b false and b2 true, id 1 passes through str2 but id 2 fails
     * both, so the result is false.
     */
    private static boolean allVendorsConsented(int[] vendorIds, String str, String str2, boolean b, boolean b2) {
        for (int id : vendorIds) {
            if ((!isConsentBitSet(str2, id) || !b2) && (!isConsentBitSet(str, id) || !b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns UMP consent status codes into log text; an unknown code becomes an empty string.
     */
    private static String statusName(int status) {
        if (status == 3) {
            return "OBTAINED";
        } else if (status == 2) {
            return "REQUIRED";
        } else if (status == 1) {
            return "NOT_REQUIRED";
        } else if (status == 0) {
            return "UNKNOWN";
        } else {
            return "";
        }
    }

    /**
     * Uses the same "<package>_preferences" file that Android's default shared preferences use,
     * which is where the TCF keys are read from.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static void showPrivacyOptionsDialog(BaseActivity context) {
        // A one-element array lets the click lambda set a flag that the dismiss lambda later
        // reads.
        boolean[] launched = {false};
        final OptionDialogBuilder db = new OptionDialogBuilder(context);
        db.setMessage(ResourceUtils.getString(context, 765));
        final ActionRow ar = new ActionRow(context);
        ar.addTextButton(ResourceUtils.getString(context, 62), DrawableIds.ICON_HELP, v -> AppLinks2.openFaq(context, "ump-minimum-data"));
        // The extra settings button appears only for users with pro access; it closes this dialog
        // before opening purchase settings.
        if (AdUtils.hasProAccess(context)) {
            ar.addTextButton(ResourceUtils.getString(context, 772), DrawableIds.ICON_SETTINGS, v -> {
                db.dismissDialog();
                AdUtils.openPurchaseSettings(context);
            });
        }
        db.setContentViewWithDivider(ar, false);
        db.setButtonText(1, ResourceUtils.getString(context, 52));
        db.setButtonText(0, ResourceUtils.getString(context, 61));
        // Position 0 is the button labelled with string 61; it marks the dialog as launched so
        // that the dismiss listener below skips onConsentDeclined.
        db.setItemClickListener((thisDialog, position) -> {
            if (position == 0) {
                launched[0] = true;
                thisDialog.dismissDialog();
                MainActivity.launch(context);
            } else {
                thisDialog.dismissDialog();
            }
        });
        db.setDismissListener(thisDialog -> {
            if (!launched[0]) {
                onConsentDeclined(context);
            }
        });
        db.show();
    }

    public void load(final LoadListener listener) {
        loadConsentInfo(1, listener);
    }

    /**
     * Reloads in mode 2 only when this instance has never loaded and the remote interval, in
     * milliseconds and above 0, has passed since lastLoadTime. Math.abs also triggers a reload if
     * the clock moved backwards by more than the interval.
     */
    public void reloadIfStale(final LoadListener listener) {
        if (loadMode == 0) {
            long interval = GraphicConfig.getLong("ump_check_interval");
            if (interval > 0) {
                long now = System.currentTimeMillis();
                if (Math.abs(now - lastLoadTime) > interval) {
                    loadConsentInfo(2, listener);
                    // Marks the check pending right away, so a form loaded by this reload is shown
                    // as soon as the activity is resumed.
                    markCheckPending();
                }
            }
        }
    }

    /**
     * Load callbacks that arrive after this see null consent information and only log an error.
     */
    public void reset() {
        consentInformation = null;
        consentForm = null;
    }

    public void onPause() {
        resumed = false;
    }

    /**
     * A form that loaded while the activity was paused is shown here if a check is pending. The
     * back handler is also re-synced, since consent may have changed while the activity was in the
     * background.
     */
    public void onResume() {
        resumed = true;
        if (checkPending && formPending) {
            formPending = false;
            showConsentForm();
        }
        if (backHandler != null) {
            boolean a = AdUtils.isAdsEnabled(activity) && isAdsAllowed(getConsentStatus(activity));
            updateMenuState(a);
        }
    }

    /**
     * If a form is already waiting and the activity is resumed, it is shown at once; otherwise the
     * next form load or onResume will show it.
     */
    public void markCheckPending() {
        checkPending = true;
        if (resumed && formPending) {
            formPending = false;
            showConsentForm();
        }
    }

    /**
     * Does nothing when ads are disabled. A dismissal with an error goes to reportOptionsError,
     * and a clean dismissal re-evaluates the stored TCF status.
     */
    public void showPrivacyOptions() {
        if (!AdUtils.isAdsEnabled(activity)) {
            return;
        }
        UserMessagingPlatform.showPrivacyOptionsForm(activity, new ConsentForm.OnConsentFormDismissedListener() {
            @Override
            public void onConsentFormDismissed(FormError formError) {
                if (formError != null) {
                    final String msg = formError.getMessage() + " (#" + formError.getErrorCode() + ")";
                    reportOptionsError(msg);
                } else {
                    handleConsentStatus();
                }
            }
        });
    }

    /**
     * Idempotent. The callback starts disabled, so back presses behave normally until
     * updateMenuState(true) enables it; it is tied to the activity's lifecycle through
     * addCallback.
     */
    public void registerBackHandler() {
        if (backHandler == null) {
            backHandler = new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    // Disables itself before finishing, so a second back press during finishing is
                    // not captured again.
                    setEnabled(false);
                    activity.finish();
                }
            };
            activity.getOnBackPressedDispatcher().addCallback(activity, backHandler);
        }
    }

    private void loadConsentInfo(int mode, final LoadListener listener) {
        Log2.debug("LUmpConsentManager", "load: loadMode=" + mode + ",listener=" + listener);
        loadMode = mode;
        // The timestamp is stamped before the ads check, so even a skipped load restarts the
        // reloadIfStale interval.
        lastLoadTime = System.currentTimeMillis();
        if (!AdUtils.isAdsEnabled(activity)) {
            // With ads disabled the listener gets a single synchronous (false, false, false), and
            // no UMP request is made.
            if (listener != null) {
                try {
                    listener.onLoaded(false, false, false);
                } catch (Exception e) {
                    Log2.exception(e);
                }
            }
            return;
        }
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // Reports the consent state UMP already holds, with async false, before the network
        // update.
        notifyListenerState(listener, false);
        Log2.debug("LUmpConsentManager", "requestConsentInfoUpdate()");
        consentInformation.requestConsentInfoUpdate(activity, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                Log2.debug("LUmpConsentManager", "onConsentInfoUpdateSuccess()");
                // reset() may have cleared the field while the request was in flight; in that case
                // the result is dropped.
                if (consentInformation == null) {
                    Log2.error("LUmpConsentManager", "onConsentInfoUpdateSuccess(): mConsentInformation == null");
                    return;
                }
                notifyListenerState(listener, true);
                boolean b = consentInformation.isConsentFormAvailable();
                if (b) {
                    // Cleared so that the first form-load callback of this request acts on the
                    // form instead of only storing it.
                    formLoading = false;
                    requestConsentForm(true);
                }
            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                Log2.debug("LUmpConsentManager", "onConsentInfoUpdateFailure(): formError=" + formError.getMessage());
                if (consentInformation == null) {
                    Log2.error("LUmpConsentManager", "onConsentInfoUpdateFailure(): mConsentInformation == null");
                    return;
                }
                notifyListenerState(listener, true);
            }
        });
    }

    /**
     * Any exception thrown here or inside the listener is logged and swallowed. The first flag is
     * true only for UMP status 2, and the second only when privacy options are REQUIRED.
     */
    private void notifyListenerState(final LoadListener listener, boolean async) {
        try {
            int consentStatus = consentInformation.getConsentStatus();
            ConsentInformation.PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus = consentInformation.getPrivacyOptionsRequirementStatus();
            Log2.debug("LUmpConsentManager", "consentStatus=" + statusName(consentStatus) + ",privacyOptionsRequirementStatus=" + privacyOptionsRequirementStatus);
            if (listener != null) {
                listener.onLoaded(consentStatus == 2,
                        privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED, async);
            }
        } catch (Exception e) {
            Log2.exception(e);
        }
    }

    private void requestConsentForm(boolean checkStatus) {
        UserMessagingPlatform.loadConsentForm(activity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consent) {
                Log2.debug("LUmpConsentManager", "onConsentFormLoadSuccess(): consentForm=" + consent);
                // Stored even when the callback then returns early, so the form kept is always the
                // most recently loaded one.
                consentForm = consent;
                // After a dismissal the form is requested again with formLoading still true, so
                // that reload only replaces the stored form and never shows it.
                if (formLoading) {
                    return;
                }
                formLoading = true;
                if (consentInformation == null) {
                    Log2.error("LUmpConsentManager", "onConsentFormLoadSuccess(): mConsentInformation == null");
                    return;
                }
                boolean required = consentInformation.getConsentStatus() == 2;
                // Shown when UMP says consent is required or, for the first load only, when the
                // stored TCF status already allows ads; otherwise onConsentDeclined runs.
                if (required || (checkStatus && UmpConsentManager.isAdsAllowed(UmpConsentManager.getConsentStatus(activity)))) {
                    if (resumed && checkPending) {
                        formPending = false;
                        showConsentForm();
                    } else {
                        formPending = true;
                    }
                } else {
                    onConsentDeclined(activity);
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                Log2.debug("LUmpConsentManager", "onConsentFormLoadFailure(): formError=" + formError.getMessage());
                // Like the success path, only the first outcome after an info update triggers
                // onConsentDeclined.
                if (formLoading) {
                    return;
                }
                formLoading = true;
                onConsentDeclined(activity);
            }
        });
    }

    private void showConsentForm() {
        if (!AdUtils.isAdsEnabled(activity)) {
            return;
        }
        if (consentForm == null) {
            Log2.error("LUmpConsentManager", "showConsentForm(): mConsentForm == null");
            return;
        }
        consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
            @Override
            public void onConsentFormDismissed(FormError formError) {
                if (consentInformation == null) {
                    Log2.error("LUmpConsentManager", "onConsentFormDismissed(): mConsentInformation == null");
                    return;
                }
                if (formError != null) {
                    Log2.debug("LUmpConsentManager", "onConsentFormDismissed(): formError=" + formError.getMessage());
                }
                consentInformation.getConsentStatus();
                // After every dismissal, with or without an error, the TCF status is re-evaluated
                // and a fresh form is loaded so showPrivacyOptions and later flows have one ready.
                handleConsentStatus();
                requestConsentForm(false);
            }
        });
    }

    /**
     * With config "gdpr=toast" and GDPR applying, the message is shown as a toast. If GDPR does
     * not apply, showToastEtc stays false and the error reporter is used instead. Entries without
     * '=' are skipped, and a failure while parsing keeps both flags as already set.
     */
    private void reportOptionsError(String msg) {
        boolean showToastGdpr = false;
        boolean showToastEtc = false;
        // Config format: "gdpr=toast&etc=toast"
        try {
            String value = GraphicConfig.getString("ump_privacy_options_error");
            if (value != null && !value.isEmpty()) {
                String[] items = value.split("&");
                if (items.length > 0) {
                    for (String item : items) {
                        String[] values = item.split("=");
                        if (values.length < 2) {
                            continue;
                        }
                        if ("toast".equals(values[1])) {
                            if ("gdpr".equals(values[0])) {
                                showToastGdpr = true;
                            } else if ("etc".equals(values[0])) {
                                showToastEtc = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.exception(e);
        }
        SharedPreferences preferences = getPreferences(activity);
        if (!isGdprApplies(preferences) ? showToastEtc : showToastGdpr) {
            ToastHelper.showMessage(activity, msg, 0);
            return;
        }
        ErrorReporter.showErrorTextWithException(activity, null, new LException(msg), false);
    }

    /**
     * Uses the TCF-derived status, not UMP's own. If it allows ads, the back handler is enabled
     * and the options dialog opens; otherwise the handler is disabled. Analytics logs one event
     * for statuses 1–3 and none for 0.
     */
    private void handleConsentStatus() {
        int status = getConsentStatus(activity);
        boolean adsAllowed = isAdsAllowed(status);
        if (adsAllowed) {
            updateMenuState(true);
            showPrivacyOptionsDialog(activity);
        } else {
            updateMenuState(false);
            onConsentDeclined(activity);
        }
        if (GraphicConfig.getBoolean("ump_analytics_enabled")) {
            if (status == 3) {
                Analytics.logEvent(activity, "consent-none", true);
            } else if (status == 2) {
                Analytics.logEvent(activity, "consent-limited", true);
            } else if (status == 1) {
                Analytics.logEvent(activity, "consent-npa", true);
            }
        }
    }

    /**
     * Does nothing until registerBackHandler has run; the enabled state is only written when it
     * differs.
     */
    private void updateMenuState(boolean status) {
        if (backHandler == null) {
            return;
        }
        if (backHandler.isEnabled() != status) {
            backHandler.setEnabled(status);
        }
    }

    /**
     * Returns 0 for full consent (or when GDPR does not apply), 1 for non-personalized,
     * 2 for limited and 3 for insufficient consent.
     */
    public static int getConsentStatus(Context context) {
        // Worked example: purposeConsent "1000000000", purposeLeg "0111111111", googleConsent true
        // and googleLeg true. The first tier fails at purpose 3, and purpose 1 alone passes. Ids
        // 2, 7, 9 and 10 pass through the legitimate-interest string, so the result is 1.
        SharedPreferences preferences = getPreferences(context);
        if (!isGdprApplies(preferences)) {
            return 0;
        }
        String purposeConsent = preferences.getString("IABTCF_PurposeConsents", "");
        String vendorConsent = preferences.getString("IABTCF_VendorConsents", "");
        String vendorLeg = preferences.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLeg = preferences.getString("IABTCF_PurposeLegitimateInterests", "");
        boolean googleConsent = isConsentBitSet(vendorConsent, 755);
        boolean googleLeg = isConsentBitSet(vendorLeg, 755);
        // The same second check is repeated in every tier, so any result from 0 to 2 needs it to
        // pass; when it fails, the result is 3 whatever the purpose bits hold.
        if (allPurposesConsented(new int[]{1, 3, 4}, purposeConsent, googleConsent) &&
                allVendorsConsented(new int[]{2, 7, 9, 10}, purposeConsent, purposeLeg, googleConsent, googleLeg)) {
            return 0;
        } else if (allPurposesConsented(new int[]{1}, purposeConsent, googleConsent) &&
                allVendorsConsented(new int[]{2, 7, 9, 10}, purposeConsent, purposeLeg, googleConsent, googleLeg)) {
            return 1;
        } else if (!allPurposesConsented(new int[]{1}, purposeConsent, googleConsent) &&
                allVendorsConsented(new int[]{2, 7, 9, 10}, purposeConsent, purposeLeg, googleConsent, googleLeg)) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Returns "" when GDPR does not apply, when the string is missing or shorter than 7
     * characters, or when formatting throws.
     */
    public static String getConsentDate(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (!isGdprApplies(preferences)) {
            return "";
        }
        final String TC_STRING = "IABTCF_TCString";
        String tcString = preferences.getString(TC_STRING, null);
        if (tcString == null || tcString.length() < 7) {
            return "";
        }
        try {
            // Characters 1..6 of the TC string hold the creation time in deciseconds (base64).
            final String DATE_CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            final String DATE_FORMAT = "yyyy-MM-dd";
            long code = 0;
            // Each character adds 6 bits to the value. For example, alphabet indices 0,0,0,0,1,2
            // give 1×64+2 = 66, and 66×100 = 6600 ms after the epoch. A character not in the
            // alphabet contributes −1.
            for (int i = 1; i < 7; i++) {
                int index = DATE_CODE.indexOf(tcString.charAt(i));
                code = code * 64 + index;
            }
            // SimpleDateFormat uses the device's default time zone, so the calendar date can
            // differ by a day near midnight UTC.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            return sdf.format(code * 100);
        } catch (Exception e) {
            Log2.exception(e);
        }
        return "";
    }

    /**
     * Gets the consent state after a load: requiredValue is true only for UMP status 2,
     * requirementStatus is true when privacy options are REQUIRED, and async is false for the
     * cached or ads-disabled call and true after the network update, whether it succeeded or
     * failed.
     */
    public interface LoadListener {
        void onLoaded(boolean requiredValue, boolean requirementStatus, boolean async);
    }
}
