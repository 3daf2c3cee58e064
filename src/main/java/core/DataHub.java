/*
 * Bridge between the app's sensor, OBD, lap-timing, session-logging and console code and a native
 * data hub. The constructor calls init straight away with notifications on and the chosen unit
 * system, and release, also called from finalize, frees the native side. Readings go in through
 * the update methods (GPS, accelerometer, barometer, OBD values), and results come back as channel
 * values, labels, lap info and pit status. nbpOutputData hands console text to whichever Bluetooth
 * or USB connection objects are set in the public fields.
 */
package core;

import android.location.Location;

import com.obmeno.trackaddict.NbpBluetoothConnection;
import com.obmeno.trackaddict.NbpUsbConnection;

public class DataHub
{
    // Input device status codes
    public static final int InputDeviceStatus_NotSupported = -1;
    /**
     * Invalid sits at -999, far from NotSupported at -1 and from the 0 to 4 steps that run from
     * Initializing to Connected.
     */
    public static final int InputDeviceStatus_Invalid = -999;
    public static final int InputDeviceStatus_Initializing = 0;
    public static final int InputDeviceStatus_NotConnected = 1;
    public static final int InputDeviceStatus_Searching = 2;
    public static final int InputDeviceStatus_Connecting = 3;
    public static final int InputDeviceStatus_Connected = 4;

    /**
     * wantsNotifications is fixed to true here, so callers only choose the unit system; setUnits
     * can change the units later without recreating the hub.
     */
    public DataHub(boolean metric)
    {
        init(true, metric);
    }

    private native void init(boolean wantsNotifications, boolean metric);

    public native void release();

    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    public static final int PitStatus_NotAvailable = 0;
    public static final int PitStatus_Ready = 1;
    public static final int PitStatus_InPit = 2;
    public static final int PitStatus_InPitOverspeed = 3;

    /**
     * Returns a bare int; the PitStatus_ constants above name the values 0 to 3.
     */
    public native int sessionGetPitStatus();
    public native void sessionResetPitTrigger();

    // Obd
    public native void obdInit(String[] channels, String[] units, String[] miniChannels, String protocol, String vin, String connectedCVNs, String connectedOSIDs);
    public native void obdUpdate(float[] values);

    // Internal Input
    public native void setUnits(boolean metric);
    public native void barometerInit(boolean pressureAvailable);
    public native void barometerUpdate(double pressure);
    /**
     * The fix arrives as an Android Location, with the local time passed separately as a double
     * rather than taken from the Location.
     */
    public native boolean gpsUpdate(Location location, double localTime);
    public native void accelCalibrate();
    public native boolean accelUpdate(float accelX, float accelY, float accelZ);

    public native LapInfo getLapInfo();

    /**
     * Snapshot returned by getLapInfo. Some constructor parameters don't share names with the
     * fields they fill: splitCrossed fills prevSplitCurLap, predTime fills predictLapTime and
     * theoTime fills theoreticalBestLapTime. When editing, match arguments to fields by position,
     * not by name.
     */
    public static class LapInfo
    {
        public LapInfo(int lapNumber, double lapStart, double lapDist, int splitNumber,
            double splitStart, boolean splitCrossed, int prevSplit, double prevSplitTime,
            int prevLap, double prevLapTime, int bestLap, double bestLapTime,
            double predTime, double theoTime)
        {
            this.lapNum = lapNumber;
            this.lapStartTime = lapStart;
            this.lapDistance = lapDist;
            this.splitNum = splitNumber;
            this.splitStartTime = splitStart;
            this.prevSplitCurLap = splitCrossed;
            this.prevSplitNum = prevSplit;
            this.prevSplitTime = prevSplitTime;
            this.prevLapNum = prevLap;
            this.prevLapTime = prevLapTime;
            this.bestLapNum = bestLap;
            this.bestLapTime = bestLapTime;
            this.predictLapTime = predTime;
            this.theoreticalBestLapTime = theoTime;
        }

        public int lapNum;
        public double lapStartTime;
        public double lapDistance;
        public int splitNum;
        public double splitStartTime;
        public boolean prevSplitCurLap;
        public int prevSplitNum;
        public double prevSplitTime;
        public int prevLapNum;
        public double prevLapTime;
        public int bestLapNum;
        public double bestLapTime;
        public double predictLapTime;
        public double theoreticalBestLapTime;
    }

    // Data Channels
    public native int getDataChannelFromLabel(String label, boolean isSensor, boolean exactMatch);
    public native int getDataChannelLayoutVersion();
    public native String getDataChannelLabel(int channel);
    public native String getDataChannelDynamicDisplayLabel(int channel);
    public native boolean getSessionLiveStreamIsConnected();
    public native boolean getSessionLiveStream();
    public native int getDataChannelDynamicColor(int channel);
    public native double getDataValue(int channel);

    // Dev/Ble Console
    public void nbpOutputData(String output) 
    {
        NbpBluetoothConnection nbpBtDelegate = mNbpBt;
        NbpUsbConnection nbpUsbDelegate = mNbpUsb;

        // Push output to bluetooth/usb console buffer, as needed
        if (nbpBtDelegate != null)
            nbpBtDelegate.queueData(output);

        if (nbpUsbDelegate != null)
            nbpUsbDelegate.queueData(output);
    }

    public native void nbpStartProxy();
    public native void nbpStartTcp(String host, int port);
    public native void nbpStop();
    public native int nbpGetStatus();
    public native String nbpGetName();
    public native void nbpProcessData(String data);

    /**
     * Returns a boolean for whether the session started; the distance units and time format are
     * passed as bare ints.
     */
    public native boolean sessionStart(String sessionName, String logRateStr, int timeFormat,
            int distUnits, double startDist, boolean autoStart, double tol, boolean timingEnabled);
    public native boolean sessionIsRunning();
    public native void sessionStop();
    public native void sessionWriteHeader();
    public native void sessionLogComment(String comment);
    public native void sessionSetLive(int delay, int rate, boolean stopOnDropDuringConnect, boolean altWriteFrequency);
    public native void sessionMarkVideoStart(int milliSeconds, int delaySeconds);
    public native boolean sessionStartTimingManual();

    // Replay
    public native boolean replayIsRunning();
    public native boolean replayStart(String replayPath, String logPath);
    public native void replayStop();

    // OBD In
    public native void hptObdStart(int port, boolean initPort, boolean autoInit);
    public native void hptObdStop();
    public native int hptObdGetStatus();

    // RRDV In
    public native int rrdvCreateInput(boolean enableGPS);
    public native int rrdvUpdateInput();

    // Map Data Input 
    public native void rrdvUpdateMapTelemetry(long telemetry);

    public native String getVehicleVin();
    public native String getVehicleCvns();
    public native String getVehicleOsids();
    public native String getVehicleProtocol();
    public native String getVehicleDescription(boolean metric, boolean timeSliceSupport);

    /**
     * Private long fields that start at 0; no Java code in this class reads or writes them, so
     * only the native methods can give them meaning.
     */
    private long mHandle = 0;
    private long mNbpOutput = 0;
    /**
     * Public so that connection objects can be attached and detached from outside; null means no
     * console of that kind, and nbpOutputData skips it.
     */
    public NbpBluetoothConnection mNbpBt = null;
    public NbpUsbConnection mNbpUsb = null;

};
