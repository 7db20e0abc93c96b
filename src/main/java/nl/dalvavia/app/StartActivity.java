/*
 * Start screen that ensures storage access, prepares the app's folder tree, then opens
 * MainActivity after a 1.5-second delay. Below Android R it first requests external storage read
 * and write permissions and ends the app if either is refused. FirstRun picks the storage root and
 * stores it in a static field, readable through getStorageDirectory. It copies bundled assets
 * there only when the installed version code exceeds the one recorded in version.txt. The version
 * is recorded only after every copy succeeds, so a failed setup is retried on the next start.
 */
package nl.dalvavia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class StartActivity extends Activity
{
    /**
     * Relative paths appended to the storage root; resources go in a hidden folder beside
     * App_data.
     */
    private static final String pathRoot = "/Visual Productions/Remote/";
    private static final String pathAppData = pathRoot + "App_data/";
    private static final String pathResources = pathRoot + ".Resources/";
    
    /**
     * Request code for the permission dialog; onRequestPermissionsResult does not check it.
     */
    private static final int PERMISSION_ALL = 0;
    
    /**
     * Set by FirstRun; it stays null if FirstRun returns before choosing a root.
     */
    private static File storageDirectory;
    
    private Handler handler;
    private Runnable launchMain;
    
    public static String getStorageDirectory()
    {
        return storageDirectory.toString();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Finishing after the start keeps this screen out of the back stack.
        launchMain = () -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        };
        // From Android R the app-specific documents folder is used, which needs no permission, so
        // the list stays empty and hasPermissions passes at once.
        String[] permissions = {};
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        if(!hasPermissions(this, permissions))
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_ALL);
        else
        {
            FirstRun();
            handler.postDelayed(launchMain, 1500);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results are keyed by permission name. A permission missing from the callback, for
        // example after a cancelled dialog with empty arrays, maps to null and counts as refused.
        Map<String,Integer> res = new HashMap<>();
        int index = 0;
        // For all permissions requested
        for(String permission : permissions)
        {
            res.put(permission, grantResults[index]);
            index++;
        }
        // If all required permissions were granted
        if(Integer.valueOf(PackageManager.PERMISSION_GRANTED).equals(res.get(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            && Integer.valueOf(PackageManager.PERMISSION_GRANTED).equals(res.get(Manifest.permission.READ_EXTERNAL_STORAGE)))
        {
            FirstRun();
            handler.postDelayed(launchMain, 1500);
        }
        else
        {
            Toast.makeText(this, "Permission error", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    private void FirstRun()
    {
        try
        {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            // Below R, the shared external storage root is used only when it is mounted; otherwise
            // setup is skipped entirely.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                storageDirectory = cw.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                storageDirectory = Environment.getExternalStorageDirectory();
            else
                return;
            PackageInfo pInfo = cw.getPackageManager().getPackageInfo(cw.getPackageName(), 0);
            // readVersion yields 0 when no version was recorded, so a fresh install always copies.
            if(PackageInfoCompat.getLongVersionCode(pInfo) > readVersion())
                if(SetDirectory())
                    writeVersion(PackageInfoCompat.getLongVersionCode(pInfo));
        }
        catch(Exception e)
        {
            Log.e("Exception", e.toString());
        }
    }
    
    /**
     * Each target folder is created before copying, because FileOutputStream does not create
     * parent directories. A failure in one folder does not stop the others; it only makes the
     * result false. App_data is created empty and does not affect the result.
     */
    private boolean SetDirectory()
    {
        boolean result = true;
        
        File fontPath = new File(storageDirectory, pathResources + "fonts");
        fontPath.mkdirs();
        if(!copyFileOrDir("fonts"))
            result = false;
        
        File glyphDevPath = new File(storageDirectory, pathResources + "glyphs/device");
        glyphDevPath.mkdirs();
        if(!copyFileOrDir("glyphs/device"))
            result = false;
        
        File glyphDispPath = new File(storageDirectory, pathResources + "glyphs/display");
        glyphDispPath.mkdirs();
        if(!copyFileOrDir("glyphs/display"))
            result = false;
        
        File skinPath = new File(storageDirectory, pathResources + "skin");
        skinPath.mkdirs();
        if(!copyFileOrDir("skin"))
            result = false;
        
        File appDataPath = new File(storageDirectory, pathAppData);
        appDataPath.mkdirs();
        
        return result;
    }
    
    /**
     * Lists one asset folder and copies each entry as a single file into the matching resource
     * folder. An empty or unlistable folder, or any failed copy, gives false.
     */
    private boolean copyFileOrDir(String path)
    {
        boolean result = true;
        AssetManager assetManager = getAssets();
        String assets[] = null;
        try
        {
            assets = assetManager.list(path);
            if(assets.length > 0)
                for(String elem : assets)
                {
                    if(!copyFile(elem, path))
                        result = false;
                }
            else
                result = false;
        }
        catch(Exception e)
        {
            Log.e("Exception", e.toString());
            result = false;
        }
        return result;
    }
    
    private boolean copyFile(String filename, String path)
    {
        boolean result = true;
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open(path + "/"+ filename);
            // For path fonts and file a.ttf, the target is the storage root + pathResources +
            // "fonts/a.ttf".
            String newFileName = storageDirectory.toString() + pathResources + path + "/" + filename;
            out = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            out.flush();
            out.close();
            File newFile = new File(newFileName);
            // Success means the target file exists after the streams are closed.
            result = newFile.exists();
        }
        catch(Exception e)
        {
            Log.e("Exception", e.toString());
            result = false;
        }
        finally
        {
            // After an error above, the streams are still open. Closing twice does nothing.
            try
            {
                if(in != null)
                    in.close();
            }
            catch(Exception e)
            {
                Log.e("Exception", e.toString());
            }
            try
            {
                if(out != null)
                    out.close();
            }
            catch(Exception e)
            {
                Log.e("Exception", e.toString());
            }
        }
        return result;
    }
    
    private Long readVersion()
    {
        Long result = 0L;
        Scanner sc = null;
        try
        {
            // Only the first line is read and parsed as a number. A missing file, empty file or
            // non-numeric text is logged and gives 0, which forces setup to run.
            File inFile = new File(storageDirectory.toString() + pathRoot + "version.txt");
            sc = new Scanner(inFile);
            String line = sc.nextLine();
            result = Long.parseLong(line);
        }
        catch(Exception e)
        {
            Log.e("Exception", e.toString());
        }
        finally
        {
            if(sc != null)
                sc.close();
        }
        return result;
    }
    
    private void writeVersion(Long version)
    {
        try
        {
            // Append is false, so the file is replaced and holds only the latest version code.
            FileWriter file = new FileWriter(new File(storageDirectory.toString() + pathRoot + "version.txt"), false);
            file.write(version.toString());
            file.close();
        }
        catch(Exception e)
        {
            Log.e("Exception", e.toString());
        }
    }
    
    private boolean hasPermissions(Context context, String... permissions)
    {
        // Below Android M, permissions are granted at install, so the check always passes there.
        // An empty list also passes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null)
            for(String permission : permissions)
                if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
        return true;
    }
}
