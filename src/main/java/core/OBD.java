/*
 * Java side of a native OBD connection. The constructor stores the delegate before it calls start.
 * Readings come back through the private onObdUpdate, which no Java code calls, and are forwarded
 * to the IOBD delegate. The other methods query status, channels, trouble codes and vehicle
 * identity, and release stops the connection.
 */
package core;

public class OBD
{
    /**
     * Ready is 99, set apart from the 0 to 7 codes for searching and connection steps.
     */
    public static final int ObdStat_NoConnect = 0;
    public static final int ObdStat_Search = 1;
    public static final int ObdStat_ConnDeviceA = 2;
    public static final int ObdStat_ConnDeviceB = 3;
    public static final int ObdStat_ConnVehicleA = 4;
    public static final int ObdStat_ConnVehicleB = 5;
    public static final int ObdStat_ConnVehicleC = 6;
    public static final int ObdStat_ConnVehicleD = 7;
    public static final int ObdStat_Ready = 99;

    public static final int ObdDev_None           = 0;
    public static final int ObdDev_ElmWifi        = 1;
    public static final int ObdDev_GoPoint        = 2;
    public static final int ObdDev_ElmBt          = 3;
    public static final int ObdDev_ElmBle         = 4;
    public static final int ObdDev_ElmUsb         = 5;
    public static final int ObdDev_MpviBle        = 6;
    /**
     * Count is 7, one more than the highest device code, which matches the seven codes from None
     * to MpviBle.
     */
    public static final int ObdDev_Count          = 7;

    public static class DtcReturn
    {
        public DtcReturn(String codes, String desc) {this.codes = codes; this.desc = desc;}
        public String codes;
        public String desc;
    };

    public static class DataReturn
    {
        public DataReturn(boolean success, float val) {this.success = success; this.value = val;}
        public boolean success;
        public float value;
    };
    


    public OBD(IOBD delegate, int deviceType, long[] exFunc, boolean allProt, boolean kwp, boolean iso, boolean canHS, boolean canFast, boolean passive, String devId)
    {
        // The delegate is stored before start runs, so callbacks made during startup already find
        // it.
        mDelegate = delegate;

        start(deviceType, exFunc, allProt, kwp, iso, canHS, canFast, passive, devId);
    }

    private native boolean start(int deviceType, long[] exFunc, boolean allProt, boolean kwp, boolean iso, boolean canHS, boolean canFast, boolean passive, String devId);

    private void onObdUpdate(float[] data)
    {
        // Without a delegate, updates are dropped silently.
        if (mDelegate != null)
            mDelegate.onObdUpdate(data);
    }

    public native int getStatus();
    public native float getRate();
    public native DtcReturn getDTC();
    public native boolean resetDTC();

    /**
     * value is only meaningful when success is true; check the flag first.
     */
    public native DataReturn getData(long chan);

    public native String getLastAttemptInfo();
    public native String getChannelName(long chanMode, long chanPid);
    public native String getChannelUnit (long chanMode, long chanPid, boolean metric);
    public native String getChannelLabel(long chanMode, long chanPid, boolean format, boolean metric);
    public native long[] getChans();

    public native long getVehicleCompat();
    public native boolean isSaePidSupported(long chanPid);
    public native String getVehicleVIN();
    public native String getVehicleCVNs();
    public native String getVehicleOSIDs();
    public native String getProtocol();
    public native int countDTC();
    public native long[] getExtendedIDs();
    public native String getLastAttemptID();

    /**
     * release just calls the private native stop.
     */
    public void release()
    {
        stop();
    }

    private native void stop();

    private long mHandle = 0;
    private IOBD mDelegate = null;

};
