/*
 * Prepares a Robolectric application the way a device would before the app runs, then runs the app
 * once from its start button. It signs the package with a fixed certificate. With -Dconfig it
 * serves that JSON through a local HTTP proxy, and with -Dobb it copies the OBB into the external
 * obb folder. It then grants storage permission, clicks start on MainActivity, and drives the main
 * looper until another activity is launched. Last, it prints the stored config, the progress texts
 * and the launched component with its data URI. Its static helpers are shared with the other
 * tests.
 */
package com.fenvaVio.earthofProtector;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.fenvaVio.earthofProtector.stubs.ConfigServer;
import com.fenvaVio.earthofProtector.utils.ShareUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part of a phone under Robolectric and runs the app once.
 * mvn -q test -Dtest=Launcher -Dobb=FILE [-Dconfig=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** The certificate that the package is signed with here. */
    static final Signature CERTIFICATE = new Signature("launcher certificate".getBytes());

    /** Gives the package its signing certificate, as the installer does. */
    static void signPackage(Context context) {
        // Robolectric hands back the package's mutable PackageInfo, so later reads of the
        // signatures see this certificate; it must be set before the app derives its hash key from
        // it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{CERTIFICATE};
    }

    /** Runs the main looper until done holds, for at most a minute; tells whether it held. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, and the sleep leaves other threads time to post results
        // back to the main looper.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // idle() runs everything now due on the paused main looper, including posted results.
            // The condition is checked afterwards, so a result delivered by this idle counts.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static boolean configFetched(Context context) {
        // The app's preferences file is named after the package. "allowed" appears once a fetch
        // has stored its answer, even a 404, as SmartUtilsTest shows.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).contains("allowed");
    }

    /** Records each distinct text that the view shows from now on. */
    static Set<String> textsOf(TextView view) {
        // LinkedHashSet keeps first-seen order and drops repeats, so a percentage shown twice is
        // recorded once.
        final Set<String> texts = new LinkedHashSet<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Only afterTextChanged is used, because it sees the whole new text.
                texts.add(s.toString());
            }
        });
        return texts;
    }

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Signing comes first, so that the key the app derives from the certificate matches this
        // certificate.
        signPackage(app);
        String config = System.getProperty("config");
        if (config != null) {
            // Only with -Dconfig is a local server started and made the JVM's HTTP proxy, so the
            // app's config request gets the given file.
            new ConfigServer(new File(config)).useAsProxy();
        }
        String obb = System.getProperty("obb");
        if (obb != null) {
            // The copy lands at Android/obb/<package>/main.1.<package>.obb. Files.copy throws if
            // that file already exists.
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
            dir.mkdirs();
            Files.copy(new File(obb).toPath(), new File(dir, "main.1." + app.getPackageName() + ".obb").toPath());
        }
        // With the permission already granted, the click goes straight on instead of showing the
        // permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The listener is attached before the click, so the first progress text is caught.
        Set<String> progress = textsOf(activity.findViewById(R.id.text_download));
        activity.findViewById(R.id.start).performClick();
        // started is false after a minute without a launch. It is asserted only after the
        // printing, so the output still appears when it fails.
        boolean started = runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        if (config != null) {
            // The wait's result is ignored; whatever has been stored by then is printed.
            runUntil(() -> configFetched(app));
            ShareUtils stored = new ShareUtils(app);
            System.out.println("config: url=" + stored.getUrl() + " zipped=" + stored.getZipped()
                    + " allowed=" + stored.isAllowed());
        }
        System.out.println("progress: " + progress);
        assertTrue("no emulator activity started", started);
        // peek leaves the intent in the queue, so the earlier wait and this read see the same
        // launch.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        System.out.println("started: " + intent.getComponent().getClassName() + " " + intent.getData());
    }
}
