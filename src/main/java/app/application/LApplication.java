/*
 * Stores the application context in a static field during onCreate, so static code elsewhere can
 * reach a Context.
 */
package app.application;

import android.content.Context;

import app.activity2.BaseApplication;

/**
 * The app's Application (named in the manifest). It keeps the application context for code that
 * has no other context at hand.
 */
public class LApplication extends BaseApplication {

    /**
     * Stays null until onCreate has run. getContext and getAppContext return this same value.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
