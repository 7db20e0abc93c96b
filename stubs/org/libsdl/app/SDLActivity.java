/*
 * Stand-in for SDL2's Android glue (org.libsdl.app.SDLActivity), which no registry serves. The real
 * class loads the native libraries and runs the native program; no native code runs here, so this
 * one only takes what the subclass gives on creation and logs it. It holds just the members that
 * MainActivity calls or overrides.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity
{
    private static final String TAG = "SDL";

    /**
     * The running activity, as SDL keeps it for the native side's calls.
     */
    protected static SDLActivity mSingleton;

    public static Context getContext()
    {
        return mSingleton;
    }

    protected String[] getLibraries()
    {
        return new String[] {"SDL2", "main"};
    }

    protected String getMainSharedObject()
    {
        return getContext().getApplicationInfo().nativeLibraryDir + "/libmain.so";
    }

    protected String[] getArguments()
    {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        // SDL loads these libraries and calls the main object's SDL_main with the arguments.
        Log.v(TAG, "libraries: " + Arrays.toString(getLibraries()));
        Log.v(TAG, "main object: " + getMainSharedObject());
        Log.v(TAG, "arguments: " + Arrays.toString(getArguments()));
    }
}
