// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). The consent form. It has no page to show: a() reports the form as dismissed
// at once, without an error and without changing any stored consent.
package K2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class b_2 {
    public interface a_2 {
        void a(e_2 formError);
    }

    b_2() {
    }

    public void a(Activity activity, final a_2 onDismissed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDismissed.a(null);
            }
        });
    }
}
