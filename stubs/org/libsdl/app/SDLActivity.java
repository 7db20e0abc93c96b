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
     * The running activity, which the native side's calls go through.
     */
    private static SDLActivity current;

    public static Context getContext()
    {
        return current;
    }

    // The subclass names what is loaded and run
    protected String[] getLibraries()
    {
        return new String[0];
    }

    protected String getMainSharedObject()
    {
        return null;
    }

    protected String[] getArguments()
    {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        current = this;
        // Here the libraries would be loaded in order and the main object run with the arguments
        Log.v(TAG, "libraries: " + Arrays.toString(getLibraries()));
        Log.v(TAG, "main object: " + getMainSharedObject());
        Log.v(TAG, "arguments: " + Arrays.toString(getArguments()));
    }
}
