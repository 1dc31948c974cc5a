/*
 * Stand-in for Google's ads SDK (an ad service, not rebuilt here): the one callback the app
 * overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
