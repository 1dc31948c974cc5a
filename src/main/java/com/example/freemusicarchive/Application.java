/*
 * Keeps a process-wide context and one interstitial ad, and limits how often that ad appears.
 * onCreate stores the application as the shared context and starts loading the first ad. Whenever
 * an ad is closed, the listener builds and loads a replacement and attaches itself to it, so a
 * fresh ad is ready for later calls. showInterstitialAd can be called on every user action; it
 * decides by itself whether this call actually shows anything.
 */
package com.example.freemusicarchive;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import ss.download.lagu.free.music.R;

public class Application extends android.app.Application {

    /**
     * Assigned in onCreate, so it is null for any code that runs before the application is
     * created.
     */
    private static Context appContext;
    private static InterstitialAd interstitialAd;
    private static int adCounter = 0;

    public static Context getAppContext(){
        return appContext;
    }

    /**
     * The counter cycles 0, 1, 2, 0, and the ad can show only while it reads 2, so on the 3rd,
     * 6th, 9th call and so on. If the ad is not loaded on that call, the turn is lost. The finally
     * block advances the counter even if show throws.
     */
    public static void showInterstitialAd(){
        try {
            if ( adCounter == 2 ) {
                if ( interstitialAd != null && interstitialAd.isLoaded() ) {
                    interstitialAd.show();
                }
            }
        } finally {
            adCounter++;
            if ( adCounter > 2 )
                adCounter = 0;
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_banner_ad_unit_id));
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(adListener);

    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd = new InterstitialAd(appContext);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_banner_ad_unit_id));
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(adListener);
        }
    };
}
