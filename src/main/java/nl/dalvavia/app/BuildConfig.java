package nl.dalvavia.app;

/** Automatically generated class.
*/
public final class BuildConfig  {
    public static final boolean DEBUG = Boolean.parseBoolean( "false" );
    public static final String APPLICATION_ID = "com.remote.dalvavia.remotefluid";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.10";
}
