/*
 * A process-wide registry of activities held through weak references, so an activity that was
 * never unregistered can still be garbage-collected. getInstance creates the single instance
 * lazily, and every method synchronizes on it, so all threads see one list. Entries whose activity
 * has been collected stay in the list until unregister sweeps them. isRegistered skips those
 * entries and any activity that is finishing.
 */
package ui;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The editor activities that are in use: an editor registers when it resumes and unregisters when
 * it finishes or is destroyed, so the app can tell whether a photo editor is open.
 */
public class ActivityRegistry {

    private static ActivityRegistry instance;

    private final ArrayList<WeakReference<Activity>> activities = new ArrayList<>();

    private ActivityRegistry() {
    }

    public static synchronized ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    /**
     * Registering an activity twice keeps one entry.
     */
    public synchronized void register(Activity activity) {
        for (WeakReference<Activity> ref : activities) {
            if (ref.get() == activity) {
                return;
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    /**
     * Also drops entries whose activity is gone.
     */
    public synchronized void unregister(Activity activity) {
        // The loop walks backward so that removing index i does not shift the entries still to be
        // visited.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a == activity) {
                activities.remove(i);
            }
        }
    }

    public synchronized boolean isRegistered(Class<?> activityClass) {
        for (WeakReference<Activity> ref : activities) {
            Activity a = ref.get();
            // The class must match exactly; an instance of a subclass of activityClass does not
            // count.
            if (a != null && a.getClass() == activityClass && !a.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
