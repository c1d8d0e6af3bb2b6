package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK's interstitial, not the SDK: a load fills at once without network,
 * and a shown ad is used up until it is loaded again.
 */
public class InterstitialAd {
    /** Interstitials shown so far, for the host to read. */
    public static int shown;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * onAdLoaded runs before returning, unlike the SDK, which calls back later.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad; the user closes it at once. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shown++;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
