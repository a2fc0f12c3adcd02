/*
 * Before SDL starts, copies the files named in the bundled manifest asset into the app's files
 * directory through BundledAssets, then hands off to SDLActivity.onCreate and keeps the window in
 * immersive full screen. Timestamps in nanoseconds are taken around the native library load and
 * the asset install, and each duration is logged in milliseconds. In debuggable builds, a file
 * named "frame-timing" in the files directory makes getArguments pass a timestamped CSV log path
 * to the native code.
 */
package org.alvevex.app;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class AlveVexActivity extends SDLActivity {
    /**
     * Converted from milliseconds to nanoseconds so it shares units with the other timing fields;
     * for example 1500 ms becomes 1,500,000,000.
     */
    public long processStartNs =
            android.os.Process.getStartUptimeMillis() * 1000000L;
    public long activityStartNs;
    public long installBeginNs;
    public long installEndNs;
    public long libraryBeginNs;
    public long libraryEndNs;

    @Override
    public void loadLibraries() {
        libraryBeginNs = System.nanoTime();
        super.loadLibraries();
        libraryEndNs = System.nanoTime();
        // Dividing nanoseconds by 1e6 yields fractional milliseconds; 42,500,000 ns logs as 42.5
        // ms.
        Log.i("AlveVex", "startup: native library load " +
                (libraryEndNs - libraryBeginNs) / 1e6 + " ms");
    }

    @Override
    protected String[] getLibraries() {
        // The two dependency libraries come before the game's own library.
        return new String[] {"SDL3", "fluidsynth", "alvevex"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityStartNs = System.nanoTime();
        installBeginNs = System.nanoTime();
        // Runs before super.onCreate so the files exist on disk before SDL starts native code;
        // onCreate cannot throw checked exceptions, so failures are rethrown unchecked and abort
        // the activity.
        try {
            installBundledFiles();
        } catch (IOException | NoSuchAlgorithmException error) {
            throw new IllegalStateException("Cannot install AlveVex assets", error);
        }
        installEndNs = System.nanoTime();
        Log.i("AlveVex", "startup: bundled-asset install " +
                (installEndNs - installBeginNs) / 1e6 + " ms");
        super.onCreate(savedInstanceState);
        immersive();
    }

    @Override
    protected String[] getArguments() {
        // Both conditions must hold, so a release build ignores the marker file.
        boolean enabled = (getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && new File(getFilesDir(), "frame-timing").isFile();
        if (!enabled) return super.getArguments();
        File logs = new File(getFilesDir(), "logs");
        // Only creates the directory when it is missing; an existing one is left untouched.
        logs.mkdirs();
        // Locale.ROOT keeps the digits ASCII, giving names of the form frames-yyyyMMdd-HHmmss.csv
        // that sort by time.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date());
        // These arguments replace the default ones rather than adding to them.
        return new String[] {"--frame-timing-log",
                new File(logs, "frames-" + stamp + ".csv").getPath()};
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can drop the immersive flags while focus is elsewhere, so they are applied
        // again each time focus returns.
        if (hasFocus) immersive();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void installBundledFiles() throws IOException, NoSuchAlgorithmException {
        byte[] manifest;
        // Read fully into memory because BundledAssets compares these exact bytes with the copy
        // stored by the previous install.
        try (InputStream manifestAsset = getAssets().open("bundled-files.txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = manifestAsset.read(buffer)) != -1;)
                output.write(buffer, 0, count);
            manifest = output.toByteArray();
        }
        BundledAssets.install(getFilesDir(), manifest,
                new BundledAssets.Source() {
                    public InputStream open(String path) throws IOException {
                        return getAssets().open(path);
                    }
                },
                new BundledAssets.DirectorySync() {
                    // Flushing a directory makes renames and deletions inside it durable; it is
                    // opened read-only, and the descriptor is closed in finally even when fsync
                    // fails, with errno failures rewrapped as IOException to fit the interface.
                    public void sync(File directory) throws IOException {
                        try {
                            FileDescriptor descriptor =
                                    Os.open(directory.getPath(),
                                            OsConstants.O_RDONLY, 0);
                            try {
                                Os.fsync(descriptor);
                            } finally {
                                Os.close(descriptor);
                            }
                        } catch (ErrnoException error) {
                            throw new IOException("Cannot sync bundled asset directory",
                                    error);
                        }
                    }
                });
    }
}
