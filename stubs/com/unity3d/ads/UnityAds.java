package com.unity3d.ads;

import android.app.Activity;

/**
 * Stand-in for the Unity Ads SDK, not the SDK: initialize fills an ad at once without network,
 * and show records that it showed.
 */
public class UnityAds {
    /** Ads shown so far, for the host to read. */
    public static int shown;
    private static boolean ready;

    /**
     * gameId and listener are ignored here.
     */
    public static void initialize(Activity activity, String gameId, Object listener) {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        shown++;
    }
}
