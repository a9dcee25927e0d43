// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). Entry points: a() gives the consent information, b() loads the consent form,
// c() shows the privacy options form. Answers arrive on the main thread.
package K2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class f_2 {
    public interface b_2 {
        void a(K2.b_2 form);
    }

    public interface a_2 {
        void b(e_2 formError);
    }

    private f_2() {
    }

    public static c_2 a(Context context) {
        return new c_2(context);
    }

    public static void b(Context context, final b_2 onLoaded, a_2 onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onLoaded.a(new K2.b_2());
            }
        });
    }

    /** With no privacy options required the form cannot be shown, which is reported as an error. */
    public static void c(Activity activity, final K2.b_2.a_2 onDismissed) {
        final boolean required = new c_2(activity).gdprApplies();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDismissed.a(required ? null : new e_2(3, "Privacy options form is not required."));
            }
        });
    }
}
