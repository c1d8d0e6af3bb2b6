/*
 * Sets up interstitial ads from three networks, fetches a JSON config, and picks which ad to show.
 * init loads all three ads, then starts getConfig when the allowed check fails or no URL is
 * stored. getConfig saves the config's data and zipped fields through ShareUtils and stores its
 * enable field as the allowed flag. showAds picks the first network whose ad is ready and whose
 * spacing check passes. The three spacing checks share one timestamp, so a show from any network
 * restarts the wait for all of them.
 */
package com.fenvaVio.earthofProtector.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SmartUtils {
    private static final String URL_ALLOW = "http://appconfig.example/p/our-privacy.html";
    /**
     * Minimum gap in milliseconds before each network may show again, measured from the last show
     * by any network.
     */
    private static final long BETWEEN_DURATION_ADMOB = 12000;
    private static final long BETWEEN_DURATION_UNITY = 8000;
    private static final long BETWEEN_DURATION_FACEBOOK = 6000;
    private static com.google.android.gms.ads.InterstitialAd interstitialAd;
    private static InterstitialAd facebookInterstitialAd;

    /**
     * Epoch milliseconds, compared with the current time in checkGameEnable.
     */
    private static final long GAME_ENABLE = 1483393728512L;

    private static final String ADMOB_INTERSTITIAL_ADS = "ca-app-pub-0000000000000000/0000000000";
    private static final String FACEBOOK_INTERSTITIAL_ADS = "";
    private static final String UNITY_INTERSTITIAL_ADS = "UNITY_GAME_ID";


    public static void init(Context activity) {
        initAds(activity);
        // The fetch repeats on every start until the allowed check passes and a URL is stored. For
        // example, after a config with enable 1 and non-empty data, later starts skip the request.
        if (!checkGameEnable(activity) || !StringUtils.valid(new ShareUtils(activity).getUrl())) {
            getConfig(activity);
        }
    }

    public static void getConfig(final Context activity) {
        // Runs in the background, and the allowed flag is written only when the task finishes, so
        // a checkGameEnable call right after init still sees the old value.
        AsyncTaskExecutor.executeConcurrently(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                boolean allowed = false;
                try {
                    String data = getContent(URL_ALLOW, 15000);
                    if (data != null) {
                        JSONObject obj = new JSONObject(data);

                        if (activity != null) {
                            // optString and optInt read a missing field as an empty string or 0,
                            // so a missing data field clears the stored URL and a missing zipped
                            // field stores false.
                            new ShareUtils(activity).setUrl(obj.optString("data"));
                            new ShareUtils(activity).setZipped(obj.optInt("zipped") == 1);
                        }
                        // Only the exact value 1 enables. A network, HTTP or parse error gives
                        // false, and onPostExecute stores that false even over an earlier true.
                        allowed = obj.optInt("enable") == 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    allowed = false;
                }
                return allowed;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (activity != null) {
                    new ShareUtils(activity).setAllowed(aBoolean);
                }
            }
        });
    }

    public static boolean checkGameEnable(Context activity) {
        // True once the clock passes GAME_ENABLE, whatever the stored flag says; before that it
        // depends on the last config result.
        return System.currentTimeMillis() > GAME_ENABLE || new ShareUtils(activity).isAllowed();
    }


    /**
     * Returns the body with a newline after each line for 200 and 201, or null for any other
     * status, a bad URL or an I/O error, including a connect or read timeout after maxTime
     * milliseconds. The connection is disconnected in the finally block whenever it was opened.
     */
    private static String getContent(String surl, int maxTime) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(surl);
            urlConnection = (HttpURLConnection) url.openConnection();

            /*Prepare connection*/
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-length", "0");
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setConnectTimeout(maxTime);
            urlConnection.setReadTimeout(maxTime);

            /*REQUEST*/
            urlConnection.connect();

            int status = urlConnection.getResponseCode();

            String line;
            StringBuilder builder;
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    builder = new StringBuilder();

                    while ((line = bReader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    bReader.close();
                    return builder.toString();

            }

        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    /**
     * True only for SIM_STATE_READY. Absent, PIN- or PUK-locked, unknown and any unlisted state
     * give false.
     */
    public static boolean hasSimCard(Context activity) {
        TelephonyManager telMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        boolean result = false;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // no sim card available
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                result = false; // لطفا پین را وارد کنید
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                result = false; // لطفا پین را وارد کنید
                break;
            case TelephonyManager.SIM_STATE_READY:
                result = true;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        return result;
    }

    public static void initAds(Context activity) {
        initUnity(activity);
        initAdmob(activity);
        initFacebookAds(activity);
    }

    private static void initUnity(Context activity) {
        // The cast means init must receive an Activity; the null listener means no Unity ad events
        // reach this class.
        UnityAds.initialize((Activity) activity, UNITY_INTERSTITIAL_ADS, null);
    }

    public static void initFacebookAds(Context activity) {
        facebookInterstitialAd = new InterstitialAd(activity, FACEBOOK_INTERSTITIAL_ADS);
        facebookInterstitialAd.loadAd();
    }

    /**
     * Time of the last show, shared by all three spacing checks; -1 means no ad has been shown
     * yet.
     */
    private static long oldShow = -1;

    /**
     * The first call after start records the time and allows a show. Later calls allow one only
     * after 12 seconds, then restart the clock. Example: a show at 0, then a check at 10 s fails
     * and one at 13 s passes.
     */
    private static boolean admobEnable() {
        boolean enable = true;
        if (oldShow == -1) {
            oldShow = System.currentTimeMillis();
        } else {
            enable = System.currentTimeMillis() - oldShow >= BETWEEN_DURATION_ADMOB;
            if (enable) {
                oldShow = System.currentTimeMillis();
            }
        }
        return enable;
    }


    /**
     * Same scheme with an 8 second gap. Because oldShow is shared, after an AdMob show at 0, Unity
     * may show at 8 s, while AdMob must wait until 12 s.
     */
    private static boolean unityEnable() {
        boolean enable = true;
        if (oldShow == -1) {
            oldShow = System.currentTimeMillis();
        } else {
            enable = System.currentTimeMillis() - oldShow >= BETWEEN_DURATION_UNITY;
            if (enable) {
                oldShow = System.currentTimeMillis();
            }
        }
        return enable;
    }

    /**
     * Same scheme with a 6 second gap.
     */
    private static boolean facebookEnable() {
        boolean enable = true;
        if (oldShow == -1) {
            oldShow = System.currentTimeMillis();
        } else {
            enable = System.currentTimeMillis() - oldShow >= BETWEEN_DURATION_FACEBOOK;
            if (enable) {
                oldShow = System.currentTimeMillis();
            }
        }
        return enable;
    }


    private static void initAdmob(Context activity) {
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
        interstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_ADS);
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads a new AdMob interstitial after each close, so the next showAds can find one ready; the
     * other callbacks only call the parent method.
     */
    private static AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    };

    /**
     * Tries AdMob, then Unity, then Facebook, and shows at most one ad.
     */
    public static void showAds(Context activity) {
        // Each spacing check runs, and resets the clock on success, only after its network's ready
        // test passes. Example: after a show at 0, at 9 s a ready AdMob ad fails its 12 s check,
        // and a ready Unity ad then passes its 8 s check and shows.
        if (interstitialAd != null && interstitialAd.isLoaded() && admobEnable()) {
            interstitialAd.show();
        } else if (UnityAds.isReady() && unityEnable()) {
            UnityAds.show((Activity) activity);
        } else if (facebookInterstitialAd.isAdLoaded() && facebookEnable()) {
            facebookInterstitialAd.show();
        }
    }

    /**
     * Shows only a Unity ad, under the same shared spacing as showAds.
     */
    public static void showUnityAds(Context activity){
        if (UnityAds.isReady() && unityEnable()) {
            UnityAds.show((Activity) activity);
        }
    }
}
