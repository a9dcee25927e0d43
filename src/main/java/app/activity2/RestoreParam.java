/*
 * Carries what a recreated activity needs once it is restored: the saved Bundle and at most one
 * activity result. The Bundle is fixed at construction. onActivityResult fills the result fields.
 * isRequest and its aliases then let a caller ask whether that result answers a given request base
 * code.
 */
package app.activity2;

import android.content.Intent;
import android.os.Bundle;

/**
 * State handed to an activity recreated by the system: the saved instance state and, when one
 * arrived right after the restore, the first activity result. BaseActivity creates it in
 * onRestoreInstanceState and forwards that result through onActivityResult.
 *
 * Request codes are a base (a multiple of 10) plus a small offset that tells the variant of the
 * request apart; isRequest and its other names compare bases.
 */
public class RestoreParam {

    /** The saved instance state, under the names its readers use. */
    public final Bundle bundle;
    /**
     * The three Bundle fields all hold the same reference passed to the constructor, so a change
     * made through one is seen through the others.
     */
    public final Bundle state;
    public final Bundle savedState;

    /** Whether a result arrived (also as active), and that result (data also as resultData). */
    public boolean hasResult = false;
    /**
     * The paired fields are always set together in onActivityResult and never diverge. The
     * defaults stand until then: no result, codes 0, data null.
     */
    public boolean active = false;
    public int requestCode = 0;
    public int resultCode = 0;
    public Intent data = null;
    public Intent resultData = null;

    public RestoreParam(Bundle savedInstanceState) {
        this.bundle = savedInstanceState;
        this.state = savedInstanceState;
        this.savedState = savedInstanceState;
    }

    /**
     * Reduces a request code to its base, dropping the offset: 1002 gives 1000, 7023 gives 7020.
     */
    public static int getErrorType(int requestCode) {
        // The % operator keeps the sign of requestCode, so a negative code also reduces toward
        // zero: -7 % 10 is -7, and -7 - (-7) gives 0.
        return requestCode - (requestCode % 10);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each call overwrites the previous values, so only the latest result is kept.
        this.hasResult = true;
        this.active = true;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
        this.resultData = data;
    }

    /**
     * True when a result arrived for a request with the given base code.
     */
    public boolean isRequest(int baseCode) {
        // The hasResult test matters because requestCode defaults to 0: without it, isRequest(0)
        // would be true before any result arrived.
        return hasResult && getErrorType(requestCode) == baseCode;
    }

    /**
     * matches, isRequestCode and hasRequestCode are other names for isRequest with the same
     * result.
     */
    public boolean matches(int baseCode) {
        return isRequest(baseCode);
    }

    public boolean isRequestCode(int baseCode) {
        return isRequest(baseCode);
    }

    public boolean hasRequestCode(int baseCode) {
        return isRequest(baseCode);
    }

    @Override
    public String toString() {
        return "RestoreParam{hasResult=" + hasResult + ",requestCode=" + requestCode +
                ",resultCode=" + resultCode + ",data=" + data + "}";
    }
}
