/*
 * Robolectric tests of MainActivity's side facing the native program: the libraries, main object
 * and screen argument it hands over, how importFile copies a file picked through a chooser into a
 * folder, and how exportFile offers a file through the FileProvider. Each test starts from
 * startApp, which runs StartActivity first so the storage folder and its App_data exist, then
 * builds MainActivity. picked writes a source file into App_data and turns it into a content URI,
 * importAnswered drives one request and chooser answer, and imported reads the copy back from
 * destination.
 */
package nl.dalvavia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Both picked and the export check use this authority, so it has to match a provider the app
     * declares, or getUriForFile throws.
     */
    private static final String AUTHORITY = "com.remote.dalvavia.remotefluid.fileprovider";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Source folder for picked files, inside the tree StartActivity prepares.
     */
    private File appData;
    /**
     * Not final: a test may point it elsewhere before calling importAnswered, which reads it at
     * call time.
     */
    private File destination;

    /**
     * The program's own order: StartActivity sets the storage folder, then MainActivity runs.
     */
    @Before
    public void startApp()
    {
        // FileProvider keeps the roots of its first call, and each test has a new storage folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Built first so that getStorageDirectory and App_data are ready before picked writes into
        // them.
        Robolectric.buildActivity(StartActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        appData = new File(StartActivity.getStorageDirectory(), "Visual Productions/Remote/App_data");
        // Not created here; the cancelled-chooser case relies on it not existing beforehand.
        destination = new File(app.getFilesDir(), "imported/show");
    }

    /**
     * A picked file, as a content URI with a display name.
     */
    private Uri picked(String name, String text) throws Exception
    {
        File file = new File(appData, name);
        // Overwrites any earlier file of that name, so a second call with the same name yields the
        // same URI with new content.
        Files.writeString(file.toPath(), text);
        return FileProvider.getUriForFile(app, AUTHORITY, file);
    }

    /**
     * The native program asks for an import, and the chooser answers.
     */
    private Intent importAnswered(int resultCode, Uri uri)
    {
        main.importFile(destination.getPath());
        // importFile starts the chooser for a result; this takes that request so the answer can go
        // back to it.
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled answer still carries an Intent, with null data when uri is null.
        shadowOf(main).receiveResult(chooser.intent, resultCode, new Intent().setData(uri));
        // Runs whatever the result posted on the main thread (copy, dialog or toast) before the
        // caller checks.
        ShadowLooper.idleMainLooper();
        return chooser.intent;
    }

    private String imported(String name) throws Exception
    {
        // Throws if the import wrote no file of that name.
        return Files.readString(new File(destination, name).toPath());
    }

    @Test
    public void nativeProgramGetsItsLibrariesAndScreenArgument()
    {
        String[] libraries = main.getLibraries();
        // Only the last entry is pinned, so libraries loaded before main-lib may change.
        assertEquals("main-lib", libraries[libraries.length - 1]);
        // "main-lib" maps to the file libmain-lib.so by the usual lib prefix and .so suffix.
        assertTrue(main.getMainSharedObject().endsWith("/libmain-lib.so"));
        // The default qualifiers give a phone-sized screen.
        assertArrayEquals(new String[] {"devPhone"}, main.getArguments());
        // 600x960 dp at 160 dpi is a 7 inch diagonal
        RuntimeEnvironment.setQualifiers("w600dp-h960dp-mdpi");
        // A new activity is built because the qualifiers apply to activities created after the
        // change; sqrt(600² + 960²) ≈ 1132 dp, and 1132 / 160 ≈ 7.08 inches.
        assertArrayEquals(new String[] {"devTablet"}, Robolectric.buildActivity(MainActivity.class).setup().get().getArguments());
    }

    @Test
    public void importCopiesThePickedFileIntoTheFolder() throws Exception
    {
        Intent chooser = importAnswered(Activity.RESULT_OK, picked("cue.txt", "scene 1"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Select a file", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("*/*", getContent.getType());
        assertEquals("scene 1", imported("cue.txt"));
        // isOpen scans this process's open descriptors, so this shows the source stream was closed
        // after copying.
        assertFalse(StartActivityTest.isOpen(new File(appData, "cue.txt")));
    }

    @Test
    public void importAsksBeforeReplacingAndRefusesOtherFolders() throws Exception
    {
        importAnswered(Activity.RESULT_OK, picked("cue.txt", "old"));
        Uri newer = picked("cue.txt", "new");

        // The name already exists in destination, so the copy waits on the dialog instead of
        // running.
        importAnswered(Activity.RESULT_OK, newer);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("File exists!\nOverwrite existing file?\n", shadowOf(dialog).getMessage().toString());
        // Declining keeps the first copy's content.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("old", imported("cue.txt"));

        importAnswered(Activity.RESULT_OK, newer);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("new", imported("cue.txt"));

        // ".." names the folder's parent
        String[] before = destination.getParentFile().list();
        // A file URI whose last segment is "..", checked by both a failure toast and an unchanged
        // listing of destination's parent.
        importAnswered(Activity.RESULT_OK, Uri.fromFile(new File(appData, "..")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed"));
        assertArrayEquals(before, destination.getParentFile().list());

        // A cancelled chooser leaves the folder as it is
        destination = new File(app.getFilesDir(), "imported/other");
        // RESULT_CANCELED with null data must neither copy nor create the folder.
        importAnswered(Activity.RESULT_CANCELED, null);
        assertFalse(destination.exists());
    }

    @Test
    public void exportOffersTheFileThroughTheProvider() throws Exception
    {
        File show = new File(appData, "show.txt");
        Files.writeString(show.toPath(), "scene 1");
        main.exportFile(show.getPath());
        // Export starts the chooser directly, not for a result.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Export to...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(AUTHORITY, stream.getAuthority());
        try(InputStream in = app.getContentResolver().openInputStream(stream))
        {
            // Reading through the content resolver shows the URI resolves back to the exported
            // file's bytes.
            assertEquals("scene 1", new String(in.readAllBytes()));
        }

        // A file in internal files lies outside the provider's roots, so getUriForFile's
        // IllegalArgumentException reaches the caller of exportFile.
        assertThrows(IllegalArgumentException.class, () -> main.exportFile(new File(app.getFilesDir(), "show.txt").getPath()));
    }
}
