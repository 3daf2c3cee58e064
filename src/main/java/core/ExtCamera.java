/*
 * Wraps a native controller for an external camera, picked by one of the Camera_ type codes plus a
 * config string. The constructor calls init at once, and release, also called from finalize, frees
 * it. The camera is driven through on and off and through startCapture and stopCapture, and
 * getStatus returns a Status snapshot.
 */
package core;

public class ExtCamera
{
    public static final int Camera_Off = 0;
    public static final int Camera_GoPro = 1;
    public static final int Camera_Garmin = 2;
    public static final int Camera_Fly360 = 3;
    public static final int Camera_Sjcam = 4;

    public static class Status
    {
        /**
         * The fwSupported argument is stored as isDetected, so the field and the parameter don't
         * share a name.
         */
        public Status(int code, boolean fwSupported, boolean ready, boolean recording, double batteryLevel, double freeMinutes)
        {
            this.code = code;
            this.isDetected = fwSupported;
            this.isReady = ready;
            this.isRecording = recording;
            this.batteryLevel = batteryLevel;
            this.freeMinutes = freeMinutes;
        }

        public int code;
        public boolean isDetected;
        public boolean isReady;
        public boolean isRecording;
        public double batteryLevel;
        public double freeMinutes;
    }
    
    public ExtCamera(int type, final String config)
    {
       init(type, config);
    }

    private native void init(int type, final String config);
    public native void release();

    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    public native void on();
    public native void off();
    public native Status getStatus();
    public native void enforceStatus();
    public native double startCapture();
    public native void stopCapture();

    /**
     * Private, starts at 0, and is never touched by Java code here.
     */
    private long mHandle = 0;

};
