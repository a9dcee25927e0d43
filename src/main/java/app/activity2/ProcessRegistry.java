/*
 * Keeps a lazily created singleton list of weakly held activities, with every method guarded by a
 * lock. Registration appends; unregistration removes the given activity along with any that have
 * been collected. Closing works from a copy taken under the lock.
 */
package app.activity2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activities of this process that are alive, in creation order. BaseActivity registers in
 * onCreate and unregisters in onDestroy; callers use it to close screens by class or all at once.
 */
public class ProcessRegistry {

    private static ProcessRegistry instance;

    private static final class Entry {
        /**
         * Held weakly so the registry never keeps a destroyed activity in memory; a cleared
         * reference reads as null and is removed later.
         */
        final WeakReference<BaseActivity> activity;
        final boolean restoreSupported;

        Entry(BaseActivity activity, boolean restoreSupported) {
            this.activity = new WeakReference<>(activity);
            this.restoreSupported = restoreSupported;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    private ProcessRegistry() {
    }

    public static synchronized ProcessRegistry getInstance() {
        if (instance == null) {
            instance = new ProcessRegistry();
        }
        return instance;
    }

    public synchronized void register(BaseActivity activity, boolean restoreSupported) {
        log.Log2.info("ProcessRegistry", "register: " + activity.getLocalClassName() +
                ",restoreSupported=" + restoreSupported);
        entries.add(new Entry(activity, restoreSupported));
    }

    /**
     * Also drops entries whose activity is gone.
     */
    public synchronized void unregister(BaseActivity activity) {
        // Walks backwards so removing an entry does not shift the indexes still to be visited;
        // duplicate registrations of the same activity are all removed.
        for (int i = entries.size() - 1; i >= 0; --i) {
            BaseActivity a = entries.get(i).activity.get();
            if (a == null || a == activity) {
                entries.remove(i);
            }
        }
    }

    /**
     * Copies the live activities under the lock so callers can iterate without holding it.
     */
    private synchronized ArrayList<BaseActivity> snapshot() {
        ArrayList<BaseActivity> list = new ArrayList<>();
        for (Entry entry : entries) {
            BaseActivity a = entry.activity.get();
            if (a != null) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * Finishes every registered activity of the given class.
     */
    public void closeActivity(Class<?> activityClass) {
        // Iterates the copy, so finish() runs outside the lock and the list may change in the
        // meantime; activities that are already finishing are skipped.
        for (BaseActivity a : snapshot()) {
            // The class must match exactly, so subclasses of activityClass stay open.
            if (a.getClass() == activityClass && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    /**
     * Drops every registration except keep's (null drops all). The activities themselves stay.
     */
    public synchronized void clearAll(BaseActivity keep) {
        for (int i = entries.size() - 1; i >= 0; --i) {
            BaseActivity a = entries.get(i).activity.get();
            // When keep is null, a != keep holds for every live entry, so every entry is removed.
            if (a == null || a != keep) {
                entries.remove(i);
            }
        }
    }
}
