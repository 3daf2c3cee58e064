/*
 * Java front end for a native library that is loaded once, when the class initialises. Static
 * native methods cover session metadata, time formatting, device details, log file conversion and
 * GPS math. An instance owns native state that init sets up and the private end tears down.
 * release is the public route to end, and finalize also calls release.
 */
package core;

public class Core
{
    static
    {
        // Runs before any method of this class can be called, so every native declared below
        // resolves against this library; if it can't be loaded, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Value holder returned by getSessionInfo; both fields are public and can be changed after
     * construction.
     */
    public static class SessionInfo
    {
        public SessionInfo(String title, String dateLabel)
        {
            this.title = title;
            this.dateLabel = dateLabel;
        }

        public String title;
        public String dateLabel;
    };

    public static native SessionInfo getSessionInfo(String path);
    public static native String getSessionRenamed(String oldName, String title);

    public Core()
    {
    }

    public native void init(String dataPath, String tempPath, String androidVersion, String androidModel, String deviceId);
    private native void end();

    /**
     * Callers never call end directly; the teardown goes through here, and finalize runs the same
     * path.
     */
    public void release()
    {
        end();
    }

    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    /**************
     * Time Utils *
     **************/

    public static final int TimeFormat_Hours = 0;
    public static final int TimeFormat_Minutes = 1;
    public static final int TimeFormat_Seconds = 2;

    public static native double timeGetSeconds();
    public static native String timeGetDateTime();
    public static native String timeSecondsToString(double seconds, int format, int precision);
    public static native String timeFormatDateTime(String dateTime, boolean include24HR);

    /**************
     * Misc Utils *
     **************/

    public static native String getDeviceModel();
    public static native int getCpuBits();

    /*************
     * TADL Util *
     *************/

    public static final int TADL_FileFormat_CSV_FixedRate = 0;
    /**
     * tadlConvert takes its format as a plain int, so these constants are the named values
     * available for fileFmt; nothing checks the range on the Java side.
     */
    public static final int TADL_FileFormat_GPX           = 1;
    public static final int TADL_FileFormat_KML           = 2;
    public static final int TADL_FileFormat_VBO           = 3;

    public static native boolean tadlConvert(String srcPath, int fileFmt, String destPath, boolean addDateTime, double rateHz, String title);

    /**************
     * Gps Utils *
     **************/

    public static native double gpsCalcDist2D(double lat1, double lon1, double lat2, double lon2);
    public static native double gpsGetLatDegrees(double lat, double dist);
    public static native double gpsGetLonDegrees(double lon, double dist);
    public static native String gpsHeadingToString(float headingDeg, boolean allowSharp);
}
