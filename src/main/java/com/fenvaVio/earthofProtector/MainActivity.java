/*
 * Shows a start button that, on first use, extracts a game archive from the app's OBB folder into
 * internal storage, then opens the extracted ISO in the PPSSPP activity. Progress is tracked on
 * disk: preparing looks for a file ending in iso under filesDir/data and, if one exists, skips
 * straight to launching. Extraction runs on a zip4j worker thread while an AsyncTask polls its
 * progress monitor and drives the progress bar. Success launches the game; failure goes through
 * extractionFailed, which deletes the partial ISO and unlocks the button. The signing-certificate
 * hash read in onCreate is the archive password.
 */
package com.fenvaVio.earthofProtector;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvaVio.earthofProtector.utils.AsyncTaskExecutor;
import com.fenvaVio.earthofProtector.utils.HashKeyUtils;
import com.fenvaVio.earthofProtector.utils.SmartUtils;

import java.io.File;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Request code linking the request sent from the dialog's OK button to
     * onRequestPermissionsResult.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 101;
    private ImageView startBtn;
    private LinearLayout layoutDownload;
    private ProgressBar downloading;
    private TextView downloadingText;

    /**
     * Base64 SHA digest of the app's first signing certificate, used as the zip password; it stays
     * null if the lookup failed.
     */
    private String hashKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hashKey = HashKeyUtils.getHashKey(this);
        // Keeps the screen awake through a possibly long extraction; playGame clears the flag
        // before leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Loads the ad networks and may start the remote config fetch; it must receive an
        // Activity, because the Unity setup casts the context.
        SmartUtils.init(this);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init() {
        startBtn = findViewById(R.id.start);
        startBtn.setOnClickListener(this);

        layoutDownload = findViewById(R.id.layout_download);
        // INVISIBLE rather than GONE, so the progress area keeps its space in the layout until
        // extracting() shows it.
        layoutDownload.setVisibility(View.INVISIBLE);
        downloading = findViewById(R.id.downloading);
        downloading.setProgress(0);
        downloadingText = findViewById(R.id.text_download);

        // Built once here but shown from checkStoragePermission, which sets the OK button each
        // time; cancel finishes the activity, since nothing can be extracted without storage
        // access.
        warningStoragePermission = new AlertDialog.Builder(this);
        warningStoragePermission.setCancelable(false);
        warningStoragePermission.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        warningStoragePermission.setMessage(getString(R.string.request_permission_storage_message));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start:
                preparing();
                break;
        }
    }

    private void preparing() {
        // An existing ISO means an earlier extraction finished, so no permission is needed.
        // Otherwise extraction starts only if permission is already held; if not,
        // onRequestPermissionsResult starts it after a grant.
        if (getFileGame() != null) {
            playGame();
        } else if (checkStoragePermission()) {
            extracting();
        }
    }

    /**
     * Returns the first file in filesDir/data whose path ends in iso, or null when the folder is
     * missing or has no match. Only the suffix is tested, so both game.iso and gameiso match.
     */
    private String getFileGame() {
        File f = new File(getFilesDir(), "data");
        if (f.exists()) {
            for (File file : f.listFiles()) {
                if (file.getAbsolutePath().endsWith("iso")) {
                    return file.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Locks the button and shows an indeterminate bar, then unzips the first file ending in .obb
     * found in this package's folder under Android/obb on external storage; the break stops the
     * scan after that file.
     */
    private void extracting() {
        layoutDownload.setVisibility(View.VISIBLE);
        startBtn.setImageResource(R.drawable.unzip);
        startBtn.setClickable(false);
        downloading.setIndeterminate(true);

        File f = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + getPackageName());
        if (f.exists() && f.list().length > 0) {
            for (File file : f.listFiles()) {
                if (file.getAbsolutePath().endsWith(".obb")) {
                    unzip(file.getAbsolutePath());
                    break;
                }
            }
        }
    }

    /**
     * Shows at most one interstitial, then opens the ISO in the emulator activity and finishes
     * this one, so Back does not return here. The emulator class is looked up by name at run time;
     * if it is missing, the stack trace is printed and this screen stays open.
     */
    private void playGame() {
        SmartUtils.showAds(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.fromFile(new File(getFileGame())), this,
                    Class.forName("org.ppsspp.ppsspp.PpssppActivity"));
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * One shared dialog builder; each permission check replaces its positive button.
     */
    private AlertDialog.Builder warningStoragePermission;

    /**
     * Returns true only when writing to external storage is already allowed, which is always the
     * case below API 23, where permissions are granted at install. Otherwise it shows the dialog
     * and returns false; the OK button requests the permission, and the answer arrives in
     * onRequestPermissionsResult. Both rationale branches set up the same button.
     */
    @TargetApi(23)
    private boolean checkStoragePermission() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hasPermission = true;
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                warningStoragePermission.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION);
                    }
                });
                warningStoragePermission.show();
            } else {
                warningStoragePermission.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION);
                    }
                });
                warningStoragePermission.show();
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION: {
                // An empty grantResults means the request was interrupted, so it counts as a
                // denial. A grant resumes the extraction that preparing could not start.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    extracting();
                } else {
                    // After a denial the start button stays active, so another tap asks again.
                    Toast.makeText(this, getString(R.string.permission_storage_denied), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Starts zip4j extraction on its own thread into filesDir/data, then polls its progress
     * monitor from an AsyncTask. It launches the game when extraction succeeds; otherwise it
     * unlocks the start button again.
     */
    private void unzip(String file) {
        try {
            final ZipFile zipFile = new ZipFile(file);
            // With run-in-thread set, extractAll returns at once and the work continues on zip4j's
            // own thread; the AsyncTask below watches it through the progress monitor.
            zipFile.setRunInThread(true);

            if (zipFile.isEncrypted()) {
                // Plain archives need no password; encrypted ones are opened with the certificate
                // hash, so the key depends on how the app was signed.
                zipFile.setPassword(hashKey);
            }

            // This is the folder getFileGame searches, which is how a later start finds the ISO.
            File f = new File(getFilesDir(), "data");
            // zip4j leaves the result at success while it works and marks a failure only after
            // the state goes back to READY, so WORKING stands until it records how it ended.
            zipFile.getProgressMonitor().setResult(ProgressMonitor.RESULT_WORKING);
            zipFile.extractAll(f.getAbsolutePath());

            AsyncTaskExecutor.executeConcurrently(new AsyncTask<ProgressMonitor, Integer, Boolean>() {
                private boolean running = true;

                @Override
                protected Boolean doInBackground(ProgressMonitor... params) {
                    ProgressMonitor progressMonitor = params[0];

                    // Poll the extraction that zip4j runs on its own thread
                    while (running) {
                        try {
                            // READY with a result means done, successfully or not, BUSY means
                            // still running, and any other state ends the loop as a failure. The
                            // loop has no sleep, so it spins until the result is recorded.
                            switch (progressMonitor.getState()) {
                                case ProgressMonitor.STATE_READY:
                                    if (progressMonitor.getResult() == ProgressMonitor.RESULT_WORKING) {
                                        break;
                                    }
                                    running = false;
                                    // Example: a finished extraction ends at READY with
                                    // RESULT_SUCCESS and returns true, while an error ends at
                                    // READY with RESULT_ERROR and returns false.
                                    return progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
                                case ProgressMonitor.STATE_BUSY:
                                    // Every pass through BUSY posts the current percentage, so the
                                    // UI may receive the same value many times.
                                    publishProgress(progressMonitor.getPercentDone());
                                    break;
                                default:
                                    running = false;
                                    return false;
                            }
                        } catch (Exception e) {
                            running = false;
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                protected void onProgressUpdate(final Integer... values) {
                    super.onProgressUpdate(values);
                    final int percent = values[0];

                    // At 100 the bar goes back to indeterminate while the task waits for READY.
                    // Below that it shows the number, e.g. 42 sets the bar to 42 and the text to
                    // 42%.
                    if (percent >= 100) {
                        downloading.setIndeterminate(true);
                    } else {
                        downloading.setIndeterminate(false);
                        downloading.setProgress(percent);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadingText.setText(String.format(Locale.ENGLISH, "%d%%", percent));
                            }
                        });
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    downloading.setIndeterminate(true);
                    startBtn.setImageResource(R.drawable.unzip);
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    if (!aBoolean) {
                        extractionFailed();
                    } else if (getApplicationContext() != null) {
                        playGame();
                    }
                }
            }, zipFile.getProgressMonitor());
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while opening the archive or starting the extraction end here, so the
            // button is unlocked again.
            extractionFailed();
        }
    }

    /** Removes the game file that a failed extraction left and unlocks the start button. */
    private void extractionFailed() {
        String game = getFileGame();
        if (game != null) {
            // Deleting the ISO makes the next tap extract again instead of launching a partial
            // file.
            new File(game).delete();
        }
        layoutDownload.setVisibility(View.INVISIBLE);
        startBtn.setImageResource(R.drawable.start);
        startBtn.setClickable(true);
    }
}
