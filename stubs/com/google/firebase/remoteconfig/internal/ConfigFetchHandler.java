// Stand-in for Firebase Remote Config's fetch defaults (remote config is not part of this build).
// DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS is the default minimum interval between fetches: 12 hours, in seconds.
package com.google.firebase.remoteconfig.internal;

public final class ConfigFetchHandler {
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 12 * 60 * 60;

    private ConfigFetchHandler() {
    }
}
