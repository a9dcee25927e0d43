// Stand-in for Google Play Billing (the billing service is not part of this build).
// b() turns on pending one-time purchases; the stand-in keeps no pending purchases either way.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder b() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
