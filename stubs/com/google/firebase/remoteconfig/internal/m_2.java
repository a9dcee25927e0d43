// Stand-in for Firebase Remote Config's fetch defaults (remote config is not part of this build).
// j is the default minimum interval between fetches: 12 hours, in seconds.
package com.google.firebase.remoteconfig.internal;

public final class m_2 {
    public static final long j = 12 * 60 * 60;

    private m_2() {
    }
}
