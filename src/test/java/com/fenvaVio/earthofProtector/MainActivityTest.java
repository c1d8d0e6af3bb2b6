/*
 * Robolectric tests of MainActivity's start screen, built on Launcher's helpers and the file
 * helpers here. Each test starts from a signed package and places files under the app's
 * directories or the external obb folder. It then starts the activity, clicks start and checks the
 * launched intent, the extracted files, the progress texts, dialogs or toasts. OBBs are zip4j
 * archives encrypted with certificateHash() as the password. An archive with another password
 * leaves nothing extracted and start clickable again. UtilsTest reuses zip, file and
 * assertExtracted.
 */
package com.fenvaVio.earthofProtector;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvaVio.earthofProtector.stubs.ConfigServer;
import com.fenvaVio.earthofProtector.utils.ShareUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Signing runs before every test, so any hash key the app reads comes from
        // Launcher.CERTIFICATE.
        Launcher.signPackage(app);
    }

    /** Base64 of the SHA-1 of the launcher's certificate, with Base64.DEFAULT's newline. */
    static String certificateHash() throws Exception {
        // The SHA-1 is 20 bytes, which Base64 turns into 28 characters ending in one '='.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Launcher.CERTIFICATE.toByteArray());
        // java.util.Base64 adds no line break, so the newline is appended here for an exact match
        // with the app's key, 29 characters in all.
        return Base64.getEncoder().encodeToString(sha1) + "\n";
    }

    /** Zips the files into archive, encrypted when a password is given. */
    static void zip(File archive, String password, File... files) throws Exception {
        ZipParameters parameters = new ZipParameters();
        // With a null password the archive is written unencrypted.
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(password);
        }
        // The archive's folder is created first so that zip4j can write the archive there.
        archive.getParentFile().mkdirs();
        // zip4j's addFiles takes an ArrayList. Each file is stored under its bare name.
        new ZipFile(archive).addFiles(new ArrayList<>(Arrays.asList(files)), parameters);
    }

    static File file(File dir, String name, int size) throws Exception {
        // The bytes are random but seeded with the size, so equal sizes give equal contents. For
        // example, file(dir, "a", 100) and file(dir, "b", 100) hold the same 100 bytes.
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Asserts that each file stands in dir with the same bytes. */
    static void assertExtracted(File dir, File... files) throws Exception {
        for (File file : files) {
            // Files were zipped by bare name, so each is looked up directly under dir and compared
            // byte for byte.
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(dir, file.getName()).toPath()));
        }
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensTheStartScreenAndFetchesTheConfig() throws Exception {
        File json = new File(app.getCacheDir(), "config.json");
        Files.write(json.toPath(), "{\"enable\":1,\"data\":\"http://data.example/game.zip\"}".getBytes());
        ConfigServer server = new ConfigServer(json);
        server.useAsProxy();
        try {
            MainActivity activity = start();

            assertTrue(activity.findViewById(R.id.start).hasOnClickListeners());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
            // Other window flags may also be set, so only the keep-screen-on bit is tested.
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            // The fetch answers off the main thread, so the test waits for the stored result.
            assertTrue(Launcher.runUntil(() -> Launcher.configFetched(app)));
            assertEquals("http://data.example/game.zip", new ShareUtils(app).getUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void startPlaysAnExtractedGame() throws Exception {
        // An existing data/game.iso, even an empty one, makes start launch the game directly: no
        // permission is granted and there is no OBB.
        File game = new File(app.getFilesDir(), "data/game.iso");
        game.getParentFile().mkdirs();
        game.createNewFile();
        MainActivity activity = start();

        activity.findViewById(R.id.start).performClick();

        // getNextStartedActivity removes the intent it returns.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.ppsspp.ppsspp.PpssppActivity", intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(game), intent.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startExtractsAnEncryptedObbThenPlaysIt() throws Exception {
        // 4 << 20 is 4,194,304 bytes, alongside a 100-byte file.
        File game = file(app.getCacheDir(), "game.iso", 4 << 20);
        File notes = file(app.getCacheDir(), "notes.txt", 100);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        // The password is the certificate's hash key, so the app's own key opens it.
        zip(new File(obbDir, "main.1.obb"), certificateHash(), game, notes);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        final MainActivity activity = start();
        Set<String> progress = Launcher.textsOf(activity.findViewById(R.id.text_download));
        ImageView startButton = activity.findViewById(R.id.start);

        startButton.performClick();

        // While extracting, start cannot be clicked and shows the unzip image.
        assertFalse(startButton.isClickable());
        assertEquals(R.drawable.unzip, shadowOf(startButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        assertTrue(Launcher.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        File data = new File(app.getFilesDir(), "data");
        assertExtracted(data, game, notes);
        assertEquals(Uri.fromFile(new File(data, "game.iso")), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(progress.isEmpty());
        String last = null;
        for (String text : progress) {
            // Every text is one or two digits and a percent sign, so "100%" never shows.
            assertTrue(text, text.matches("\\d{1,2}%"));
            last = text;
        }
        ProgressBar bar = activity.findViewById(R.id.downloading);
        // The last recorded text equals the bar's final value, so the label and the bar moved
        // together.
        assertEquals(last, bar.getProgress() + "%");
    }

    @Test
    public void anObbForAnotherKeyUnlocksStartInsteadOfPlaying() throws Exception {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main.1.obb");
        // The password "another key" differs from the certificate hash, so extraction must fail.
        zip(obb, "another key", file(app.getCacheDir(), "game.iso", 1 << 20));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        View startButton = activity.findViewById(R.id.start);

        startButton.performClick();

        // Start becoming clickable again marks the end of the failed extraction.
        assertTrue(Launcher.runUntil(startButton::isClickable));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        // No game file is left behind.
        assertFalse(new File(app.getFilesDir(), "data/game.iso").exists());
    }

    @Test
    public void storagePermissionIsAskedForAndItsAnswerHandled() {
        // No storage permission is granted in this test, so the click shows the explanation
        // dialog.
        MainActivity activity = start();
        View startButton = activity.findViewById(R.id.start);
        String denied = app.getString(R.string.permission_storage_denied);

        startButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.request_permission_storage_message), shadowOf(dialog).getMessage());
        // The negative button finishes the activity once the looper runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // The finishing activity still takes clicks here, so the dialog is shown again and this
        // time accepted.
        startButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        // Only storage write access is requested.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // A denial and an empty result both show the denied toast, which gives two toasts. An
        // empty result is what Android delivers for a cancelled request.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_download).getVisibility());

        // A grant shows the download layout and disables start, as a click with permission does.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        assertFalse(startButton.isClickable());
    }
}
