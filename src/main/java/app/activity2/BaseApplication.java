/*
 * Application base that only adds logging of its own creation.
 */
package app.activity2;

import android.app.Application;

public abstract class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        log.Log2.info(this, "onCreate");
    }

}
