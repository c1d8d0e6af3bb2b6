/*
 * Robolectric tests of the small utilities: unzipping with a password, the RandomUtils tap
 * countdown, the package hash key and the two loggers. They reuse MainActivityTest's zip and file
 * helpers and Launcher's signing, so the hash key can be checked against certificateHash().
 */
package com.fenvaVio.earthofProtector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenvaVio.earthofProtector.utils.ExtractAllFilesWithInputStreams;
import com.fenvaVio.earthofProtector.utils.HashKeyUtils;
import com.fenvaVio.earthofProtector.utils.Log;
import com.fenvaVio.earthofProtector.utils.LogUtils;
import com.fenvaVio.earthofProtector.utils.RandomUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unzipExtractsWithThePasswordOnly() throws Exception {
        File first = MainActivityTest.file(app.getCacheDir(), "first.bin", 5000);
        File second = MainActivityTest.file(app.getCacheDir(), "second.bin", 300);
        File archive = new File(app.getCacheDir(), "archive.zip");
        MainActivityTest.zip(archive, "secret", first, second);
        // out/data does not exist yet; the first unzip has to create it.
        File dest = new File(app.getCacheDir(), "out/data");

        assertTrue(ExtractAllFilesWithInputStreams.unzip(archive.getPath(), dest.getPath(), "secret"));
        MainActivityTest.assertExtracted(dest, first, second);
        // The wrong password gives false. dest still holds the first extraction, so only the
        // return value is checked.
        assertFalse(ExtractAllFilesWithInputStreams.unzip(archive.getPath(), dest.getPath(), "wrong"));
    }

    @Test
    public void nextIntFiresOnTheLastTapOfEachCountdown() {
        RandomUtils taps = new RandomUtils(app);
        for (int i = 1; i < 300; i++) {
            // With (5, 10), 299 calls in a row return false.
            assertFalse(taps.nextInt(5, 10));
        }
        // Switching to (10, 5) gives true on the first call.
        assertTrue(taps.nextInt(10, 5));
        int calls = 1;
        // calls counts the calls up to and including the next true, capped at 10. The assertion
        // requires between 5 and 9.
        while (!taps.nextInt(10, 5) && calls < 10) {
            calls++;
        }
        assertTrue("next true on call " + calls, calls >= 5 && calls < 10);
    }

    @Test
    public void hashKeyIsTheCertificatesSha1InBase64() throws Exception {
        Launcher.signPackage(app);
        // Both sides end with the newline that certificateHash() adds.
        assertEquals(MainActivityTest.certificateHash(), HashKeyUtils.getHashKey(app));
    }

    @Test
    public void logUtilsLogsAtInfoAndLogStaysSilent() {
        // A null message is logged as the text "null".
        LogUtils.log(null);
        LogUtils.handlerPause();
        LogUtils.handlerResume();
        LogUtils.handlerTouchBegin();
        LogUtils.handlerTouchCancel();
        LogUtils.handlerTouchEnd();
        Log.d("d");
        Log.i("i");
        Log.e("e");
        Log.w("w");

        List<String> messages = new ArrayList<>();
        // Each LogUtils call logs one INFO entry under this tag, in call order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tag--------")) {
            assertEquals(android.util.Log.INFO, item.type);
            messages.add(item.msg);
        }
        assertEquals(List.of("null", "handler pause", "handler resume", "handler touch begin",
                "handler touch cancel", "handler touch end"), messages);
        // Log.d, i, e and w write nothing under this tag.
        assertTrue(ShadowLog.getLogsForTag("---------------------").isEmpty());
    }
}
