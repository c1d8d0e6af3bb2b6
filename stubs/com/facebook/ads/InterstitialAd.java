package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network interstitial, not the SDK: a load fills at once
 * without network, and a shown ad is used up until it is loaded again.
 */
public class InterstitialAd {
    /** Interstitials shown so far, for the host to read. */
    public static int shown;
    private boolean loaded;

    /**
     * Context and placement ID are ignored here.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            shown++;
        }
    }
}
