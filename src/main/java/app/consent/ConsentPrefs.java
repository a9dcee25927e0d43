/*
 * Reads and writes consent state in the private shared preferences file named consent. getOptOut
 * and setOptOut handle the opt-out string used by ConsentDialogs. getInstance loads optIn,
 * optInDate and the opt-out string into one object, falling back to defaults on any failure.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

import log.Log2;

public class ConsentPrefs {

    public int optIn;
    public long optInDate;
    public String optOut;

    /**
     * Defaults used when loading fails; optOut stays null here.
     */
    protected ConsentPrefs() {
        optIn = 0;
        optInDate = 0;
        optOut = null;
    }

    protected ConsentPrefs(int optIn, long optInDate, String optOut) {
        this.optIn = optIn;
        this.optInDate = optInDate;
        this.optOut = optOut;
    }

    public static String getOptOut(Context c) {
        String optout = null;
        try {
            SharedPreferences pref = c.getSharedPreferences("consent", Context.MODE_PRIVATE);
            optout = pref.getString("optOut", null);
        } catch (Exception e) {
            Log2.logException(e);
        }
        // A missing key and a read failure both become an empty string, so callers can use
        // contains on the result without a null check.
        if (optout == null)
            optout = "";
        return optout;
    }

    public static ConsentPrefs getInstance(Context c) {
        try {
            SharedPreferences pref = c.getSharedPreferences("consent", Context.MODE_PRIVATE);
            int optIn = pref.getInt("optIn", 0);
            long optInDate = pref.getLong("optInDate", 0);
            String optOut = pref.getString("optOut", null);
            // Unlike getOptOut, optOut is null here when the key is absent.
            return new ConsentPrefs(optIn, optInDate, optOut);
        } catch (Throwable e) {
            Log2.logException(e);
            return new ConsentPrefs();
        }
    }

    public static void setOptOut(Context c, String services) {
        Log2.log(ConsentPrefs.class, "setOptOut: " + services);
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("consent", Context.MODE_PRIVATE).edit();
            editor.putString("optOut", services);
            // apply writes asynchronously; an exception is only logged, and the stored value is
            // not updated.
            editor.apply();
        } catch (Exception e) {
            Log2.logException(e);
        }
    }
}
