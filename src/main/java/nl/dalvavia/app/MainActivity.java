/*
 * Runs the SDL-based native program and carries out its file import and export through Android
 * system pickers. The native program's start arguments include a phone or tablet flag derived from
 * the screen's physical diagonal. An import is a chain over two static fields. importFile stores
 * the destination folder and opens a picker. onActivityResult stores the picked URI and calls
 * openFile. openFile may ask before overwriting, then calls saveFile, which streams the content
 * into the destination. exportFile instead hands a local file to a share chooser through a
 * FileProvider URI.
 */
package nl.dalvavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity
{
    // Import constants
    final int c_requestImport = 1;
    /**
     * URI chosen in the picker; set by onActivityResult and read by openFile and saveFile.
     */
    static Uri i_importSource;
    /**
     * Folder passed to importFile; every imported file must resolve inside it.
     */
    static String i_importDestination;
    
    // Set the libraries used
    protected String[] getLibraries()
    {
        // The native program's library comes after the SDL libraries it links against.
        return new String[] {
            "SDL2",
            "SDL2_image",
            "SDL2_mixer",
            "SDL2_net",
            "SDL2_ttf",
            "main-lib" // This is the actual C program built at compile time
        };
    }
    
    /**
     * Builds the full path from the app's native library folder plus the platform's lib-prefix and
     * .so naming for the last entry of getLibraries.
     */
    protected String getMainSharedObject()
    {
        // Full path of the main native library
        return getContext().getApplicationInfo().nativeLibraryDir + "/libmain-lib.so";
    }

    // Arguments passed to the native program, used to set the operative environment
    @Override
    protected String[] getArguments()
    {
        // Determine if device is phone or a tablet
        DisplayMetrics dm = new DisplayMetrics();
        // Physical size comes from pixels divided by dots per inch on each axis. For example, 1080
        // by 2340 pixels at 400 dpi gives 2.7 and 5.85 inches.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float x = dm.widthPixels/dm.xdpi;
        float y = dm.heightPixels/dm.ydpi;
        // Pythagoras gives the diagonal: with the numbers above, sqrt(7.29 + 34.22) is about 6.44
        // inches.
        double screenInches = Math.sqrt(x*x+y*y);
        // The native program gets exactly one argument; 6.44 is below 6.5, so that example yields
        // devPhone.
        return new String[]{screenInches >= 6.5 ? "devTablet" : "devPhone"};
    }

    public void importFile(String destination)
    {
        i_importDestination = destination;
        // The chooser is started on the UI thread, so the method can be called from any thread.
        // Its result arrives in onActivityResult under c_requestImport.
        runOnUiThread(() -> startActivityForResult(Intent.createChooser(new Intent().setAction(Intent.ACTION_GET_CONTENT).setType("*/*"),
                "Select a file"), c_requestImport));
    }
    
    public void exportFile(String f)
    {
        runOnUiThread(() -> {
            File file = new File(f);
            // Turns the path into a content URI under the app's provider authority. The file must
            // lie in a folder configured for that provider, or FileProvider throws
            // IllegalArgumentException.
            Uri data = FileProvider.getUriForFile(getContext(), "com.remote.dalvavia.remotefluid.fileprovider", file);
            String mime = "*/*";
            // The grant flags let whichever app the user picks open the shared URI without storage
            // permission of its own.
            Intent intent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, data.normalizeScheme())
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .setType(mime);
            startActivity(Intent.createChooser(intent, "Export to..."));
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch(requestCode)
        {
            // A cancelled or failed pick leaves both import fields unchanged and does nothing.
            case c_requestImport:
                if(resultCode == Activity.RESULT_OK)
                {
                    i_importSource = resultData.getData();
                    openFile();
                }
                break;
        }
    }
    
    /**
     * If the destination cannot be created or is not a directory, the import is dropped without a
     * message. Any exception, including an invalid name from resolveInDestination, is logged and
     * shown as a toast.
     */
    private void openFile()
    {
        try
        {
            String filename = getFileName(i_importSource);
            File dir = new File(i_importDestination);
            if((dir.exists() || dir.mkdirs()) && dir.isDirectory())
            {
                File target = resolveInDestination(filename);
                if(target.exists())
                    runOnUiThread(() -> {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder
                            .setMessage("File exists!\nOverwrite existing file?\n")
                            .setCancelable(false)
                            .setPositiveButton("Ok",(dialog, id) -> {
                                // The old file is removed first, so saveFile writes into a fresh
                                // file; if the delete fails, nothing is copied.
                                if(target.delete())
                                    saveFile();
                                else
                                    Toast.makeText(this, "Delete failed", Toast.LENGTH_LONG).show();
                            })
                            .setNegativeButton("Cancel",(dialog, id) -> {})
                            .setOnCancelListener(dialog -> {});
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    });
                else
                    saveFile();
            }
        }
        catch(Exception e)
        {
            Log.e("Exception", e.toString());
            runOnUiThread(() -> Toast.makeText(this, "Failed\n" + e.toString(), Toast.LENGTH_SHORT).show());
        }
    }
    
    /**
     * Copies the picked content byte for byte into the destination under its display name, in
     * 1024-byte chunks. Streams are flushed and closed in finally whether or not the copy
     * succeeded.
     */
    private void saveFile()
    {
        InputStream in = null;
        BufferedInputStream bin;
        BufferedOutputStream bos = null;
        try
        {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            String filename = getFileName(i_importSource);
            // A virtual document has no byte stream of its own, so it is opened as a typed stream
            // chosen from its file extension's MIME type.
            if(isVirtualFile(cw, i_importSource))
                in = getInputStreamForVirtualFile(cw, i_importSource, getMimeType(filename));
            else
                in = cw.getContentResolver().openInputStream(i_importSource);
            bin = new BufferedInputStream(in);
            bos = new BufferedOutputStream(new FileOutputStream(resolveInDestination(filename)));
            byte[] buf = new byte[1024];
            int read;
            while((read = bin.read(buf)) != -1)
                bos.write(buf, 0, read);
        }
        catch(Exception e)
        {
            Log.e("Exception", e.toString());
            runOnUiThread(() -> Toast.makeText(this, "Failed\n" + e.toString(), Toast.LENGTH_SHORT).show());
        }
        finally
        {
            if(bos != null)
            {
                try
                {
                    bos.flush();
                    bos.close();
                }
                catch (Exception e)
                {
                    Log.e("Exception", e.toString());
                }
            }
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    Log.e("Exception", e.toString());
                }
            }
        }
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links. With destination /x/data, the name ../a
     * becomes /x/a, which lacks the /x/data/ prefix and throws. The appended separator also stops
     * a sibling such as /x/data2 from passing.
     */
    private static File resolveInDestination(String filename) throws IOException
    {
        File dir = new File(i_importDestination).getCanonicalFile();
        File target = new File(dir, filename).getCanonicalFile();
        if(!target.getPath().startsWith(dir.getPath() + File.separator))
            throw new IOException("Invalid file name: " + filename);
        return target;
    }
    
    private static boolean isVirtualFile(Context context, Uri uri)
    {
        // Virtual documents only exist from Android N onward, so older systems always report
        // false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return false;
        }
        else
        {
            if(!DocumentsContract.isDocumentUri(context, uri))
                return false;
            int flags = 0;
            Cursor cursor = context.getContentResolver().query(uri, new String[] {DocumentsContract.Document.COLUMN_FLAGS}, null, null, null);
            if(cursor.moveToFirst())
                flags = cursor.getInt(0);
            cursor.close();
            // The document's flags column is tested for the virtual bit; without a row, flags stay
            // 0 and the result is false.
            return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        }
    }
    
    private static InputStream getInputStreamForVirtualFile(Context context, Uri uri, String mimeTypeFilter) throws IOException
    {
        ContentResolver resolver = context.getContentResolver();
        // Asks the provider which stream types it can serve that match the filter, then opens the
        // first of them.
        String[] openableMimeTypes = resolver.getStreamTypes(uri, mimeTypeFilter);
        if (openableMimeTypes == null || openableMimeTypes.length < 1)
            throw new FileNotFoundException();
        return resolver.openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null).createInputStream();
    }
    
    private static String getMimeType(String url)
    {
        String type = null;
        // The type is looked up from the extension, so "show.png" gives image/png.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if(extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }
    
    /**
     * For content URIs, the provider's display name is tried first. Otherwise, or without a row,
     * the part after the last slash of the URI path is used: /Download/show.xml gives show.xml.
     */
    private String getFileName(Uri uri)
    {
        String result = null;
        if(uri.getScheme().equals("content"))
        {
            try(Cursor cursor = getContentResolver().query(uri, null, null, null, null))
            {
                if(cursor != null && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        if(result == null)
        {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if(cut != -1)
                result = result.substring(cut + 1);
        }
        return result;
    }
}
