/*
 * Handles the settings dialog's buttons. It reads the two switch states from the shared flags
 * array, closes the dialog and, on button 0, passes the choice to ConsentDialogs.confirmThen. The
 * Runnable it hands over, ConsentApplyAction, saves and applies the choice once confirmed.
 */
package app.consent;

import android.content.Context;

import lib.widget.OptionDialogBuilder;

class ConsentListener implements OptionDialogBuilder.OnItemClickListener {

    final boolean[] flags;
    final Context context;
    final boolean initialAnalytics;

    ConsentListener(boolean[] flags, Context context, boolean initialAnalytics) {
        this.flags = flags;
        this.context = context;
        this.initialAnalytics = initialAnalytics;
    }

    @Override
    public void onItemClick(OptionDialogBuilder b, int buttonOrItem) {
        // Read at click time, so these hold the switches' last positions: index 0 is analytics,
        // index 1 is crash report.
        boolean analytics = flags[0];
        boolean crash = flags[1];
        b.dismissDialog();
        if (buttonOrItem == 0) {
            // 確認後に適用（変更有無を渡す）
            ConsentDialogs.confirmThen(context, new ConsentApplyAction(this, analytics, crash),
                    analytics, crash);
        }
    }
    
    class ConsentApplyAction implements Runnable {
        final ConsentListener listener;
        final boolean analytics;
        final boolean crash;

        ConsentApplyAction(ConsentListener listener, boolean analytics, boolean crash) {
            this.listener = listener;
            this.analytics = analytics;
            this.crash = crash;
        }

        @Override
        public void run() {
            ConsentListener consent = listener;
            // changed compares only the analytics choice with its value when the dialog opened, so
            // a change to crash reporting alone passes false.
            ConsentDialogs.applyConsent(consent.context, analytics, crash,
                    (analytics != consent.initialAnalytics));
        }
    }
}
