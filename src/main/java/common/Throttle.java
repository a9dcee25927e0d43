/*
 * Rate-limits an action with a monotonic clock: callers ask tryAcquire and act only on true, and
 * the shared last-success time is guarded by synchronization.
 */
package common;

import android.os.SystemClock;

/**
 * A minimum spacing in time: tryAcquire answers true at most once per interval.
 */
public class Throttle {

    private final long intervalMillis;
    private long lastTime = Long.MIN_VALUE;

    public Throttle(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public long getInterval() {
        return intervalMillis;
    }

    /**
     * True (and the interval restarts) when at least the interval has passed since the last true.
     */
    public synchronized boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        // The sentinel is tested first because now minus Long.MIN_VALUE would overflow.
        if (lastTime == Long.MIN_VALUE || now - lastTime >= intervalMillis) {
            lastTime = now;
            return true;
        }
        return false;
    }
}
