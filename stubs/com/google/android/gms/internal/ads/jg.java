// Stand-in for an ad SDK internal switch (the ad service is not part of this build).
// i is the "background loading allowed" switch; e() reads it and it is always off here.
package com.google.android.gms.internal.ads;

public final class jg {
    public static final jg i = new jg(Boolean.FALSE);

    private final Object value;

    private jg(Object value) {
        this.value = value;
    }

    public Object e() {
        return value;
    }
}
