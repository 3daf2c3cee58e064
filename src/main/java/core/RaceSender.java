/*
 * A thin wrapper over a native sender: the constructor calls init, finalize calls release, and the
 * remaining natives are called either by device index or by address and port.
 */
package core;

public class RaceSender {
    /**
     * sendSession returns an int, and these give three distinct codes to compare it against: -1, 0
     * and 1.
     */
    public static int Result_Failure = -1;
    public static int Result_Success = 0;
    public static int Result_NoChunks = 1;

    private long mHandle = 0;

    public RaceSender() {
        init();
    }

    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private native boolean init();
    public native void cancel();
    public native int getDeviceCount();
    public native String getDeviceIP(int index);
    public native int getDevicePort(int index);
    public native String getDeviceName(int index);
    public native String getDeviceApp(int index);
    public native float getProgress();
    public native boolean isScanComplete();
    public native void release();
    public native boolean scan();
    public native void resetScan();
    public native int sendSession(String ipAddress, int port, String sessionID, boolean compress, String notes);
}
