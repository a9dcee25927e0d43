// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). Consent information. The stand-in asks no server: consent is required only
// where the stored IAB TCF data says GDPR applies ("IABTCF_gdprApplies" = 1 in the default
// preferences, where the real SDK stores it); it counts as obtained once a TC string is stored.
// a() is the consent status (0 unknown, 1 not required, 2 required, 3 obtained), b() tells
// whether a form is available, c() the privacy options requirement, d() requests an update.
package K2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class c_2 {
    public interface b_2 {
        void a();
    }

    public interface a_2 {
        void a(e_2 formError);
    }

    public enum c_3 {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    private final Context context;

    c_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    boolean gdprApplies() {
        return preferences().getInt("IABTCF_gdprApplies", 0) == 1;
    }

    public int a() {
        if (!gdprApplies()) {
            return 1;
        }
        String tcString = preferences().getString("IABTCF_TCString", null);
        return tcString != null && !tcString.isEmpty() ? 3 : 2;
    }

    public boolean b() {
        return gdprApplies();
    }

    public c_3 c() {
        return gdprApplies() ? c_3.REQUIRED : c_3.NOT_REQUIRED;
    }

    public void d(Activity activity, d_2 params, final b_2 onSuccess, a_2 onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSuccess.a();
            }
        });
    }
}
