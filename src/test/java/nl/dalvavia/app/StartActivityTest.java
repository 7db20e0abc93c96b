/*
 * Robolectric tests of start-up: the launcher's activity picks a storage folder, copies bundled
 * assets under Remote/.Resources, makes App_data, writes version.txt, and after a delay starts
 * MainActivity and finishes. launch reproduces a launcher start and advances the main looper,
 * remote maps a path under the Remote folder, and isOpen, also used by MainActivityTest, looks for
 * handles left open. Tests cover the default path, copying again only when the stored version is
 * older or empty, and the permission answers below API 30.
 */
package nl.dalvavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
    /**
     * A sample of the packaged assets, each compared byte for byte with its copy.
     */
    private static final String[] ASSETS = {
        "fonts/DejaVuSans.ttf", "glyphs/device/device.png", "glyphs/display/display.png", "skin/skin.png"
    };
    /**
     * Order matters: assertArrayEquals compares the requested permissions position by position.
     */
    private static final String[] STORAGE_PERMISSIONS = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the app as a launcher does: the MAIN/LAUNCHER activity of the packaged app, then lets
     * its 1.5 s pass.
     */
    private Activity launch() throws Exception
    {
        // Resolving the launch intent from the manifest means the test fails if no MAIN/LAUNCHER
        // activity is declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's class is loaded by name and given the launch intent, as a real launch
        // would.
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Only work posted with a delay of up to 1500 ms runs; a longer delay would leave no
        // started activity to find.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return start;
    }

    private static File remote(String path)
    {
        return new File(StartActivity.getStorageDirectory(), "Visual Productions/Remote/" + path);
    }

    /**
     * Whether this process still holds the file open, as Linux lists it under /proc/self/fd.
     */
    static boolean isOpen(File file) throws IOException
    {
        // Each entry is a link to an open file; getCanonicalFile follows it to the target, which
        // is then compared with the canonical form of file.
        for(File handle : new File("/proc/self/fd").listFiles())
            if(handle.getCanonicalFile().equals(file.getCanonicalFile()))
                return true;
        return false;
    }

    @Test
    public void launcherLeadsToMainActivity() throws Exception
    {
        Activity start = launch();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // StartActivity finishes itself after handing over to MainActivity.
        assertTrue(start.isFinishing());

        // Without the SDK override the storage folder is the app's external Documents folder,
        // which needs no permission.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString(), StartActivity.getStorageDirectory());
        for(String asset : ASSETS)
            try(InputStream in = app.getAssets().open(asset))
            {
                assertArrayEquals(asset, in.readAllBytes(), Files.readAllBytes(remote(".Resources/" + asset).toPath()));
            }
        assertTrue(remote("App_data").isDirectory());
        // The version written after copying; copiesAgainOnlyForANewerVersion compares against it.
        assertEquals("25", Files.readString(remote("version.txt").toPath()));

        Robolectric.buildActivity(MainActivity.class, next).setup();
        // SDLActivity logs the arguments in onCreate under tag "SDL", so the phone argument must
        // reach the native side's start.
        assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(log -> log.msg.equals("arguments: [devPhone]")));
    }

    @Test
    public void copiesAgainOnlyForANewerVersion() throws Exception
    {
        launch();
        File font = remote(".Resources/fonts/DejaVuSans.ttf");
        long size = font.length();
        // A one-byte font marks whether the next launch copies it again.
        Files.write(font.toPath(), new byte[] {1});
        launch();
        // Same version "25", so the assets are not copied.
        assertEquals(1, font.length());
        // An older stored version, 24 < 25, forces the copy, restoring the original size and
        // writing "25" back.
        Files.writeString(remote("version.txt").toPath(), "24");
        launch();
        assertEquals(size, font.length());
        assertEquals("25", Files.readString(remote("version.txt").toPath()));

        // An empty version file counts as version 0
        Files.write(font.toPath(), new byte[] {1});
        Files.writeString(remote("version.txt").toPath(), "");
        launch();
        assertEquals(size, font.length());
        // The version file must be closed after being read.
        assertFalse(isOpen(remote("version.txt")));
    }

    /**
     * Below API 30 StartActivity asks for storage permission, and Android delivers the answer to
     * onRequestPermissionsResult.
     */
    @Test
    public void permissionResultDecidesTheStart()
    {
        // Forces the pre-API 30 path, which asks for storage permissions.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        // Mounted storage is set so the external storage root is usable once permission is
        // granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int granted = PackageManager.PERMISSION_GRANTED;
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertArrayEquals(STORAGE_PERMISSIONS, shadowOf(start).getLastRequestedPermission().requestedPermissions);
        start.onRequestPermissionsResult(0, STORAGE_PERMISSIONS, new int[] {granted, granted});
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // On this path the storage folder becomes the external storage root instead of the app's
        // own folder.
        assertEquals(Environment.getExternalStorageDirectory().toString(), StartActivity.getStorageDirectory());
        assertTrue(remote("version.txt").exists());

        // One denied, then an interrupted request
        String[][] asked = {STORAGE_PERMISSIONS, {}};
        // The second case sends empty arrays, as Android does when a request is interrupted.
        int[][] answers = {{granted, PackageManager.PERMISSION_DENIED}, {}};
        for(int i = 0; i < asked.length; i++)
        {
            start = Robolectric.buildActivity(StartActivity.class).setup().get();
            start.onRequestPermissionsResult(0, asked[i], answers[i]);
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            // Each failed round adds one toast, so after round i the count is i + 1.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("Permission error", ShadowToast.getTextOfLatestToast());
            assertTrue(start.isFinishing());
            // The last started is the permission request itself, not MainActivity
            assertNull(shadowOf(start).getNextStartedActivity().getComponent());
        }
    }
}
