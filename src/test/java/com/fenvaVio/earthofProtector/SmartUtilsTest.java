/*
 * Robolectric tests of SmartUtils' config fetch, the fetch decision in init, the order in which
 * ads are shown, and the SIM check. Each test first replaces Robolectric's AsyncTask executor so
 * that tasks are queued in fetches rather than run. The config test swaps in Runnable::run to run
 * them at once. The ad tests use the library classes under stubs, whose static shown counters are
 * read before and compared after. The config test serves JSON through ConfigServer as the HTTP
 * proxy and reads the answer back through ShareUtils.
 */
package com.fenvaVio.earthofProtector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.fenvaVio.earthofProtector.stubs.ConfigServer;
import com.fenvaVio.earthofProtector.utils.ShareUtils;
import com.fenvaVio.earthofProtector.utils.SmartUtils;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SmartUtilsTest {
    private Application app;
    private final List<Runnable> fetches = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each executed AsyncTask's runnable lands in fetches without running, so a test can count
        // the fetches started.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
    }

    @Test
    public void configFetchStoresTheServersAnswer() throws Exception {
        // Runnable::run does the background work at once on the calling thread; idle() then
        // delivers the result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File json = new File(app.getCacheDir(), "config.json");
        // The value 1 for zipped reads back as true.
        Files.write(json.toPath(), "{\"enable\":1,\"data\":\"http://data.example/game.zip\",\"zipped\":1}".getBytes());
        ConfigServer server = new ConfigServer(json);
        server.useAsProxy();
        try {
            SmartUtils.getConfig(app);
            shadowOf(Looper.getMainLooper()).idle();
            ShareUtils stored = new ShareUtils(app);
            assertEquals("http://data.example/game.zip", stored.getUrl());
            assertTrue(stored.getZipped());
            assertTrue(stored.isAllowed());

            // The preferences are cleared first, so a true configFetched can come only from the
            // second fetch.
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
            // With the file gone the server answers 404.
            json.delete();
            SmartUtils.getConfig(app);
            shadowOf(Looper.getMainLooper()).idle();
            // stored reads the preferences again on each call, so it sees the second fetch's
            // values.
            assertFalse(stored.isAllowed());
            assertTrue(Launcher.configFetched(app));
            assertNull(stored.getUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void initFetchesOnlyWithoutAStoredUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A stored URL means init starts no fetch.
        new ShareUtils(app).setUrl("http://data.example/game.zip");
        SmartUtils.init(activity);
        assertTrue(fetches.isEmpty());

        // An empty URL counts as none, and one fetch task is queued.
        new ShareUtils(app).setUrl("");
        SmartUtils.init(activity);
        assertEquals(1, fetches.size());
    }

    @Test
    public void showAdsShowsOneAdMobInterstitialThenWaits() throws Exception {
        Field oldShow = SmartUtils.class.getDeclaredField("oldShow");
        oldShow.setAccessible(true);
        // The private static last-show time is set to -1 through reflection before the first call.
        oldShow.setLong(null, -1);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SmartUtils.init(activity);
        // The counters are static, so they are read as baselines and only differences are
        // asserted.
        int admob = com.google.android.gms.ads.InterstitialAd.shown;
        int unity = UnityAds.shown;
        int facebook = com.facebook.ads.InterstitialAd.shown;

        SmartUtils.showAds(activity);
        assertEquals(admob + 1, com.google.android.gms.ads.InterstitialAd.shown);
        // A second call right away shows nothing from any of the three libraries.
        SmartUtils.showAds(activity);

        assertEquals(admob + 1, com.google.android.gms.ads.InterstitialAd.shown);
        assertEquals(unity, UnityAds.shown);
        assertEquals(facebook, com.facebook.ads.InterstitialAd.shown);

        Field interstitialAd = SmartUtils.class.getDeclaredField("interstitialAd");
        interstitialAd.setAccessible(true);
        // A fresh AdMob interstitial is not loaded. With it in place and the last-show time 13
        // seconds back, the call goes to UnityAds, which init made ready.
        interstitialAd.set(null, new com.google.android.gms.ads.InterstitialAd(activity));
        oldShow.setLong(null, System.currentTimeMillis() - 13000);
        SmartUtils.showAds(activity);
        assertEquals(unity + 1, UnityAds.shown);
    }

    @Test
    public void hasSimCardOnlyWhenTheSimIsReady() {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // Only SIM_STATE_READY counts; absent and PIN-required both give false.
        assertTrue(SmartUtils.hasSimCard(app));
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(SmartUtils.hasSimCard(app));
        telephony.setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertFalse(SmartUtils.hasSimCard(app));
    }
}
