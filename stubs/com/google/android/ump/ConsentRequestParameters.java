// Stand-in for the User Messaging Platform consent SDK (the consent service is not part of this
// build). Consent request parameters; the builder Builder takes the "under the age of
// consent" tag through setTagForUnderAgeOfConsent() and builds with build(). The stand-in sends no request, so it keeps nothing.
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
