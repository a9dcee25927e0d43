// Stand-in for the Google Mobile Ads AdRequest (the ad service is not part of this build).
// It carries nothing: the stand-in loaders never send a request anywhere.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /** The stand-in loaders take the request itself as the internal form. */
    public AdRequest getInternalRequest() {
        return this;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
