/*
 * Keeps a reference to its activity until onDestroy clears it, and provides empty lifecycle hooks
 * plus default answers that subclasses override.
 */
package app.activity2;

import android.content.Context;
import android.content.Intent;

/**
 * Work bound to one activity's lifecycle, made by BaseActivity.createDelegate and driven from its
 * onResume, onPause, onActivityResult and onDestroy. The base keeps no licence: onBackPressed
 * (the pro-access check, see AdUtils.hasProAccess) answers false and billing is unsupported until
 * a subclass says otherwise.
 */
public abstract class LifecycleDelegate {

    private BaseActivity activity;

    public LifecycleDelegate(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Null once onDestroy has run.
     */
    public BaseActivity getActivity() {
        return activity;
    }

    public String getTag() {
        // Uses the runtime subclass's simple name, so each delegate logs under its own tag.
        return getClass().getSimpleName();
    }

    public void log(String text) {
        log.Log2.info(getTag(), text);
    }

    public boolean isSupported(Context context) {
        return false;
    }

    public boolean onBackPressed(BaseActivity activity) {
        return false;
    }

    public void requestBillingLicense(String productId) {
        log.Log2.info(getTag(), "requestBillingLicense: not supported: " + productId);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        // Releasing the activity here is what makes getActivity return null afterwards; an
        // override must call super to keep that.
        activity = null;
    }
}
