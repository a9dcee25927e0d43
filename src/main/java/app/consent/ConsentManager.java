/*
 * Starts one consent check for each request that gets through. It creates a UmpConsentManager,
 * ties the manager's onResume, onPause and reset calls to the activity's lifecycle events, and
 * then calls load and markCheckPending.
 */
package app.consent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.activity2.BaseActivity;

import common.Throttle;

/**
 * Starts the ad consent check of the home screen through UmpConsentManager. The check follows the
 * activity's lifecycle, so a consent form is shown only while the activity is resumed.
 */
public abstract class ConsentManager {

    /**
     * Implemented by the screen that asks for consent.
     */
    public interface ConsentListener {
    }

    /**
     * A user with pro access sees no ads, so there is no ad consent to ask for. The throttle keeps
     * a recreated home screen from starting a second check within its interval.
     */
    public static void requestConsent(BaseActivity activity, Throttle throttle, boolean proAccess,
            ConsentListener listener) {
        // Returning here creates no manager and adds no observer. Because of the short-circuit,
        // the throttle is consulted only when proAccess is false.
        if (proAccess || !throttle.tryAcquire()) {
            return;
        }
        final UmpConsentManager manager = new UmpConsentManager(activity);
        manager.registerBackHandler();
        // An observer added to an already resumed activity is brought up to date at once, so
        // onResume can run before the load call below.
        activity.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_RESUME) {
                    manager.onResume();
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    manager.onPause();
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    manager.reset();
                }
            }
        });
        manager.load(null);
        manager.markCheckPending();
    }
}
