/*
 * Launches AlveVexActivity under Robolectric and checks what its start does: installing bundled
 * assets, loading native libraries, choosing native main arguments and setting immersive window
 * flags. Launches within one test share the application's files directory and ApplicationInfo, so
 * a later launch sees the files, marker and flags that an earlier step left. Timing is checked
 * only through INFO lines that ShadowLog captured under the AlveVex tag.
 */
package org.alvevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlveVexActivityTest {
    /**
     * The tests change this context's files directory and ApplicationInfo before a launch and
     * expect the activity to see those changes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static AlveVexActivity launch() {
        // setup() takes the activity through create, start and resume, so onCreate's work has
        // finished by the time this returns.
        return Robolectric.buildActivity(AlveVexActivity.class).setup().get();
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream input = context.getAssets().open(path)) {
            return input.readAllBytes();
        }
    }

    /**
     * Only the prefix and the trailing " ms" are checked, so "startup: native library load 7 ms"
     * passes whatever the duration.
     */
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlveVex"))
            if (item.type == Log.INFO && item.msg.startsWith(start) && item.msg.endsWith(" ms"))
                return true;
        return false;
    }

    @Test
    public void launchInstallsBundledFilesOnce() throws Exception {
        AlveVexActivity activity = launch();
        assertTrue(logged("startup: bundled-asset install "));
        assertEquals("AlveVex", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        assertNotNull(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        File files = activity.getFilesDir();
        File stored = new File(files, ".bundled-assets");
        assertArrayEquals(asset("bundled-files.txt"), Files.readAllBytes(stored.toPath()));
        String[] listed = {"gb_maps/placeholder.txt", "text/placeholder.txt",
                "soundfonts/placeholder.txt"};
        for (String path : listed)
            assertArrayEquals(asset(path), Files.readAllBytes(new File(files, path).toPath()));

        // Backdating the manifest and every installed file to 1000 ms lets the second launch prove
        // it rewrote nothing, because any write would move these times.
        stored.setLastModified(1000);
        for (String path : listed) new File(files, path).setLastModified(1000);
        launch();
        assertEquals(1000, stored.lastModified());
        for (String path : listed) assertEquals(1000, new File(files, path).lastModified());
    }

    @Test
    public void failedInstallAbortsTheStart() throws Exception {
        File outside = new File(context.getCacheDir(), "outside");
        outside.mkdirs();
        // A link named text points from the files directory to a cache folder, so installing
        // through it would write outside; the start must fail and leave that folder empty.
        Files.createSymbolicLink(new File(context.getFilesDir(), "text").toPath(), outside.toPath());
        try {
            launch();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Cannot install AlveVex assets", expected.getMessage());
        }
        assertEquals(0, outside.list().length);
    }

    @Test
    public void nativeLibrariesLoadInOrder() {
        AlveVexActivity activity = launch();
        // The list is compared in order, so loading the same libraries in another order fails.
        assertEquals(Arrays.asList("SDL3", "fluidsynth", "alvevex"), activity.loadedLibraries);
        assertTrue(logged("startup: native library load "));
    }

    @Test
    public void frameTimingLogOnlyInDebuggableBuildWithMarker() throws Exception {
        new File(context.getFilesDir(), "frame-timing").createNewFile();
        // The marker alone is not enough: the build is not yet debuggable, so there are no
        // arguments.
        assertArrayEquals(new String[0], launch().mainArguments);

        // This changes the shared ApplicationInfo, so every later launch in this test is
        // debuggable.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String[] arguments = launch().mainArguments;
        assertEquals(2, arguments.length);
        assertEquals("--frame-timing-log", arguments[0]);
        File logs = new File(context.getFilesDir(), "logs");
        assertTrue(logs.isDirectory());
        assertEquals(logs.getPath(), new File(arguments[1]).getParent());
        // The name must be frames-, eight digits, a dash, six digits and .csv; the path itself is
        // the failure message.
        assertTrue(arguments[1], new File(arguments[1]).getName()
                .matches("frames-[0-9]{8}-[0-9]{6}\\.csv"));

        new File(context.getFilesDir(), "frame-timing").delete();
        assertArrayEquals(new String[0], launch().mainArguments);
    }

    @Test
    public void immersiveFlagsAtStartAndWhenFocusReturns() {
        AlveVexActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        assertEquals(0x1706, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // Losing focus leaves the flags as they are; only regaining focus restores the full set.
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(0x1706, decor.getSystemUiVisibility());
    }
}
