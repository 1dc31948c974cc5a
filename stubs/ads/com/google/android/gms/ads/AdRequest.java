/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt here): a request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
