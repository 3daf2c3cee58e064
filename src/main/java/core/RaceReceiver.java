/*
 * Wraps a native receiver whose state lives outside Java. The constructor stores the delegate and
 * then calls init, native code calls back into onConnection, and finalize calls release when the
 * object is collected.
 */
package core;

public class RaceReceiver {
    private long mHandle = 0;
    private IRaceReceiver mDelegate = null;
    public static final int sRaceReceive_Stopped = 0;
    public static final int sRaceReceive_Listen = 1;
    public static final int sRaceReceive_Transfer = 2;
    public static final int sRaceReceive_Complete = 3;
    public static final int sRaceReceive_Cancel = 4;
    public static final int sRaceReceive_Error = 5;
    public static final int sRaceReceive_ErrorWrite = 6;

    public RaceReceiver(IRaceReceiver delegate) {
        // Set before init, so a callback that arrives during or after init already finds the
        // delegate.
        mDelegate = delegate;
        init();
    }

    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    // called by C code
    private boolean onConnection(String title, String location) {
        // With no delegate set, the connection is answered with false.
        if (mDelegate != null) {
            return mDelegate.onConnection(title, location);
        }

        return false;
    }

    private native boolean init();
    public native void cancel();
    public native int getStatus();
    public native int getStatusLast();
    public native float getProgress();
    public native void release();
    public native boolean start(String network);
    public native void stop();
}
