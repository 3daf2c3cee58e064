package com.obmeno.trackaddict;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;

import app.hpt.AppUtils;
import app.hpt.BleGpsReceiver;
import app.hpt.BleObdProxy;
import app.hpt.BluetoothSocketHelper;
import app.hpt.BtGpsReceiver;
import app.hpt.DeviceInfo;
import app.hpt.FixListener;
import app.hpt.ObdBtProxy;
import app.hpt.PluginResources;
import app.hpt.RateAppHelper;
import app.hpt.StorageUtils;
import app.hpt.VideoCamera;
import core.Core;
import core.DataHub;
import core.ExtCamera;
import core.LocationTracks;
import core.Mpvi2;
import core.OBD;
import core.RRDV;
import core.RaceReceiver;
import core.RaceSender;
import core.TrackRecord;

// The application: holds the settings, the devices and the native core that the screens share
public class OurApp extends Application implements LifecycleObserver
{
    // The native core: created first, since loading it loads native-lib for every other native class
    private Core core;

    // Settings, each loaded from the "Prefs" key that the screen changing it writes
    public int sessionMode = 0;             // -1 data logging, 0 circuit, 1 segment, 2 drag, 3 trail
    public int circuitId = -1;              // selected track of each type; -1 = none selected
    public int segmentId = -1;
    public int trailId = -1;
    public double dragLength = 402.336;     // metres (1/4 mile)
    public int units = 0;                   // 0 imperial, 1 metric
    public int storageLocation = 0;         // 0 internal, 1 external, 2 SD card
    public int alertDashMode = 2;           // 1 silent, 2 normal, 3 urgent
    public int alertLapMode = 2;            // 1 silent, 2 chime, 256 voice
    public int alertPitMode = 0;            // 0 off, 1 silent, 2 normal, 3 urgent
    public double alertPitSpeed = 20.1168;  // metres/second (45 MPH)
    public boolean autoStartAccel;
    public boolean btAllowInsecure;
    public boolean btLongTimeout;
    public int gpsType;                     // 0 internal, 1 Bluetooth, 2 USB, 3 BLE
    public int gpsUsbBaud;                  // 0 automatic
    public String gpsBtCustomInit = "";
    public int obdType;                     // 0 off, 1 WiFi, 2 Bluetooth, 3 USB, 4 BLE
    public int obdUsbBaud;
    public String obdCustomAddress = "";
    public boolean obdDisableAutoProto;
    public boolean obdDisableAdvanced;
    public boolean obdReducePollingRate;
    public int obdHptMode;                  // MPVI2: 0 legacy, 1 motorsports, 2 tuning, 3 custom
    public boolean obdHptStoreLog;
    public long[] obdChannels = new long[8];  // ObdActivity's slots, 0 = empty
    public boolean vehicleSurvey;
    public int nbpType;                     // 0 off, 1 WiFi, 2 Bluetooth, 3 USB
    public int nbpUsbBaud;
    public String nbpCustomAddress;
    public int extCameraMode;               // core.ExtCamera types, 0 off
    public int videoCameraIndex = -1;       // index into cameraInfos, -1 = video off
    public int videoQuality = 2;            // 0 ~360p, 1 480p, 2 720p, 3 1080p, 4 2160p
    public int videoAudioSource;
    public boolean videoAllow4k;
    public boolean videoInfinityFocus;
    public boolean videoSamsungOis;
    public boolean videoStabilize;
    public int dashTimerMode = 1;           // 0 hidden, 1 basic, 2 predict
    public boolean dashMapEnabled = true;
    public String dashDataChanA, dashDataChanB, dashDataChanC;
    public String dashDataLabelA, dashDataLabelB, dashDataLabelC;
    public boolean dashDataDecimalA, dashDataDecimalB, dashDataDecimalC;
    public double dashDataTriggerA = 99999.0, dashDataTriggerB = 99999.0, dashDataTriggerC = 99999.0;  // as DashSetupActivity's channel defaults
    public boolean dashDataTriggerHighA = true, dashDataTriggerHighB = true, dashDataTriggerHighC = true;
    public int streamMode;                  // 0 off, 1 private, 2 public
    public boolean streamObd;
    public int streamId;
    public int streamPublicId;
    public int streamPasscode;

    // Purchases: nothing here turns them on
    public boolean videoOverlayEnabled;
    public boolean telemetryUnlocked;
    public boolean timeStampEnabled;

    // Changes the screens signal to the device services
    public boolean gpsSettingsChanged, obdSettingsChanged, nbpSettingsChanged, obdTypeChanged, obdChannelsChanged;
    public boolean locationPermissionChanged, defaultModeSet;

    // State shared between screens
    public boolean gpsPromptShown;
    public boolean bluetoothNoticePending;
    public String startupMessage;
    public int lastSessionMode = -2;        // mode at the last refreshTrackState; TrackActivity sets -1 to force a change
    private int lastTrackId = -1;
    private final TrackState trackState = new TrackState();
    public int jobCount;
    public LocationTracks locationTracks;
    public RRDV.DataFeatures dataFeatures;
    public String raceAddress;
    public String raceKey;
    public boolean raceSendEnabled;
    public RaceReceiver raceReceiver;
    public RaceSender raceSender;
    public int deviceLevel;                 // the device's likely release year

    // Plug-in resources from the launch intent, and the rating prompt
    public final PluginResources notifier = new PluginResources();
    public RateAppHelper helpClient;

    // Devices, sensors and recording (the device services fill these)
    public DataHub dataHub;
    public final LocationTracker locationTracker = new LocationTracker();
    public VideoCamera.CameraInfo[] cameraInfos;
    public boolean recording;
    public boolean gpsSessionFlag;
    public double lastGpsTime;
    public float lastAccelY, lastAccelZ;

    @Override
    public void onCreate()
    {
        super.onCreate();
        core = new Core();
        core.init(getFilesDir().getPath(), getCacheDir().getPath(), Build.VERSION.RELEASE, Build.MODEL, AppUtils.getIdString(this));
        AppUtils.writeRawResourceToFile(this, R.raw.tracks, new File(getFilesDir(), "tracks.txt"));
        loadSettings();
        deviceLevel = DeviceInfo.getReleaseYear(this);
        dataHub = new DataHub(units != 0);
        helpClient = new RateAppHelper(this, "DetailActivity", 10, true, 28);
        // OurApp_LifecycleAdapter reports the whole app coming to and leaving the foreground
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    // Back in front: the screen's services run again
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveToForeground()
    {
        applyServiceFlags(serviceFlags);
    }

    // No screen is shown: the devices are freed, unless a recording still needs them
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onMoveToBackground()
    {
        if (!recording)
            stopServices(runningServices);
    }

    /*************
     * Settings  *
     *************/

    private void loadSettings()
    {
        SharedPreferences p = getSharedPreferences("Prefs", MODE_PRIVATE);
        sessionMode = p.getInt("SessionMode", sessionMode);
        circuitId = p.getInt("CircuitID", circuitId);
        segmentId = p.getInt("SegmentID", segmentId);
        trailId = p.getInt("TrailID", trailId);
        dragLength = p.getFloat("DragLength", (float) dragLength);
        units = p.getInt("Units", units);
        storageLocation = p.getInt("StorageLoc", storageLocation);
        alertDashMode = p.getInt("AlertDashMode", alertDashMode);
        alertLapMode = p.getInt("AlertLapMode", alertLapMode);
        alertPitMode = p.getInt("AlertPitMode", alertPitMode);
        alertPitSpeed = p.getFloat("AlertPitSpeed", (float) alertPitSpeed);
        autoStartAccel = p.getBoolean("AutoStartAccel", autoStartAccel);
        btAllowInsecure = p.getBoolean("BtAllowInsecure", btAllowInsecure);
        btLongTimeout = p.getBoolean("BtLongTimeout", btLongTimeout);
        gpsType = p.getInt("GpsType", gpsType);
        gpsUsbBaud = p.getInt("GpsUsbBaud", gpsUsbBaud);
        gpsBtCustomInit = p.getString("GpsBtCustomInit", gpsBtCustomInit);
        obdType = p.getInt("ObdType", obdType);
        obdUsbBaud = p.getInt("ObdUsbBaud", obdUsbBaud);
        obdCustomAddress = p.getString("ObdCustomAddress", obdCustomAddress);
        obdDisableAutoProto = p.getBoolean("ObdDisableAutoProto", obdDisableAutoProto);
        obdDisableAdvanced = p.getBoolean("ObdDisableAdvanced", obdDisableAdvanced);
        obdReducePollingRate = p.getBoolean("ObdReducePollingRate", obdReducePollingRate);
        obdHptMode = p.getInt("ObdHptMode", obdHptMode);
        obdHptStoreLog = p.getBoolean("ObdHptStoreLog", obdHptStoreLog);
        vehicleSurvey = p.getBoolean("VehicleSurvey", vehicleSurvey);
        nbpType = p.getInt("NbpType", nbpType);
        nbpUsbBaud = p.getInt("NbpUsbBaud", nbpUsbBaud);
        nbpCustomAddress = p.getString("NbpCustomAddress", nbpCustomAddress);
        extCameraMode = p.getInt("ExtCameraMode", extCameraMode);
        videoCameraIndex = p.getInt("VideoCamera", videoCameraIndex);
        videoQuality = p.getInt("VideoCameraQuality", videoQuality);
        videoAudioSource = p.getInt("VideoAudioSource", videoAudioSource);
        videoAllow4k = p.getBoolean("VideoAllow4k", videoAllow4k);
        videoInfinityFocus = p.getBoolean("VideoInfinityFocus", videoInfinityFocus);
        videoSamsungOis = p.getBoolean("VideoSamsungOis", videoSamsungOis);
        videoStabilize = p.getBoolean("VideoStabilize", videoStabilize);
        dashTimerMode = p.getInt("DashTimerMode", dashTimerMode);
        dashMapEnabled = p.getBoolean("DashMapEnabled", dashMapEnabled);
        dashDataChanA = p.getString("DashDataChanA", dashDataChanA);
        dashDataChanB = p.getString("DashDataChanB", dashDataChanB);
        dashDataChanC = p.getString("DashDataChanC", dashDataChanC);
        dashDataLabelA = p.getString("DashDataLabelA", dashDataLabelA);
        dashDataLabelB = p.getString("DashDataLabelB", dashDataLabelB);
        dashDataLabelC = p.getString("DashDataLabelC", dashDataLabelC);
        dashDataDecimalA = p.getBoolean("DashDataDecimalA", dashDataDecimalA);
        dashDataDecimalB = p.getBoolean("DashDataDecimalB", dashDataDecimalB);
        dashDataDecimalC = p.getBoolean("DashDataDecimalC", dashDataDecimalC);
        dashDataTriggerA = p.getFloat("DashDataTriggerA", (float) dashDataTriggerA);
        dashDataTriggerB = p.getFloat("DashDataTriggerB", (float) dashDataTriggerB);
        dashDataTriggerC = p.getFloat("DashDataTriggerC", (float) dashDataTriggerC);
        dashDataTriggerHighA = p.getBoolean("DashDataTriggerHighA", dashDataTriggerHighA);
        dashDataTriggerHighB = p.getBoolean("DashDataTriggerHighB", dashDataTriggerHighB);
        dashDataTriggerHighC = p.getBoolean("DashDataTriggerHighC", dashDataTriggerHighC);
        streamMode = p.getInt("StreamMode", streamMode);
        streamObd = p.getBoolean("StreamObd", streamObd);
        streamId = p.getInt("StreamID", streamId);
        streamPublicId = p.getInt("StreamPublicID", streamPublicId);
        streamPasscode = p.getInt("StreamPasscode", streamPasscode);
        String channels = p.getString("ObdChannels", null);
        if (channels != null)
        {
            String[] ids = channels.isEmpty() ? new String[0] : channels.split(",");
            obdChannels = new long[ids.length];
            for (int i = 0; i < ids.length; i++)
                obdChannels[i] = Long.parseLong(ids[i]);
        }
    }

    // Stores the setting that no screen stores itself: the OBD channel selection
    public void saveSettings()
    {
        StringBuilder channels = new StringBuilder();
        for (int i = 0; i < obdChannels.length; i++)
            channels.append(i > 0 ? "," : "").append(obdChannels[i]);
        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        editor.putString("ObdChannels", channels.toString());
        editor.commit();
    }

    /***************************
     * Screens and UI helpers  *
     ***************************/

    // An option button of MoreOptionsActivity: blue when it is the chosen one
    public static void setButtonSelected(Activity activity, Button button, boolean selected)
    {
        button.setBackground(activity.getResources().getDrawable(selected ? R.drawable.button_blue : R.drawable.button_black));
    }

    // A toggle button of the other setup screens: white text when on, gray when off
    public static void setButtonActive(Activity activity, Button button, boolean active)
    {
        button.setTextColor(activity.getResources().getColor(active ? R.color.white : R.color.gray));
    }

    // Legacy overlay styles are offered on development builds of Android
    public static boolean isDeveloperDevice()
    {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }

    public static boolean hasCameraPermissions(Activity activity, boolean withAudio)
    {
        return isGranted(activity, Manifest.permission.CAMERA) && (!withAudio || isGranted(activity, Manifest.permission.RECORD_AUDIO));
    }

    public static boolean hasLocationPermission(Activity activity)
    {
        return isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasStoragePermission(Activity activity)
    {
        return isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean isGranted(Context context, String permission)
    {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // The result arrives in the activity's onRequestPermissionsResult (codes 0 and 1 are PermissionHelper's)
    public static void requestPermissions(Activity activity, boolean location, boolean camera, boolean storage)
    {
        ArrayList<String> list = new ArrayList<String>();
        if (location)
        {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (camera)
        {
            list.add(Manifest.permission.CAMERA);
            list.add(Manifest.permission.RECORD_AUDIO);
        }
        if (storage)
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(activity, list.toArray(new String[0]), 2);
    }

    public boolean hasBluetooth()
    {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /****************************
     * Session mode and tracks  *
     ****************************/

    public static class TrackLabel
    {
        public String text = "";
    }

    public static class TrackState
    {
        public int changeCount;
    }

    public String getSessionTitle()
    {
        switch (sessionMode)
        {
        case 0: return "Circuit";
        case 1: return "Segment";
        case 2: return "Drag Race";
        case 3: return "4x4 Trail";
        default: return "Data Logging";
        }
    }

    // Track types 0 circuit, 1 segment, 2 trail for session modes 0, 1, 3; -1 for the modes without a track
    public int getCurrentTrackType()
    {
        return (sessionMode == 0 || sessionMode == 1) ? sessionMode : (sessionMode == 3 ? 2 : -1);
    }

    public int getCurrentTrackId()
    {
        return (sessionMode == 0) ? circuitId : (sessionMode == 1) ? segmentId : (sessionMode == 3) ? trailId : -1;
    }

    private TrackRecord.TrackData getCurrentTrack()
    {
        int type = getCurrentTrackType();
        return (type < 0) ? null : TrackRecord.loadFromFile(getCurrentTrackId(), type);
    }

    // The label is read from the track database each time (both callers pass true)
    public TrackLabel getTrackLabel(boolean unused)
    {
        TrackLabel label = new TrackLabel();
        if (getCurrentTrackType() >= 0)
        {
            TrackRecord.TrackData track = getCurrentTrack();
            label.text = (track != null) ? track.name : "No Track Selected";
        }
        return label;
    }

    // True when the stored selection names a track of the current type
    public boolean isTrackSelectionConfirmed()
    {
        return getCurrentTrack() != null;
    }

    // True when the selected track has the line that timing starts from (finish for circuits, start otherwise)
    public boolean isTrackReady()
    {
        TrackRecord.TrackData track = getCurrentTrack();
        if (track == null)
            return false;
        return (sessionMode == 0) ? (track.finishLatitude != 0 || track.finishLongitude != 0)
                : (track.startLatitude != 0 || track.startLongitude != 0);
    }

    // Counts a change of mode or track since the last refreshTrackState (the one caller passes false)
    public TrackState getTrackState(boolean unused)
    {
        if (sessionMode != lastSessionMode || getCurrentTrackId() != lastTrackId)
            trackState.changeCount++;
        return trackState;
    }

    public void refreshTrackState()
    {
        lastSessionMode = sessionMode;
        lastTrackId = getCurrentTrackId();
        trackState.changeCount = 0;
    }

    /*****************************
     * Storage and session files *
     *****************************/

    // Session folders by storage (StorageUtils codes 1 internal, 2 external, 3 SD card, 4 USB); null = unavailable
    public String getDefaultDocsDir()
    {
        return StorageUtils.getStoragePath(this, 1);
    }

    public String getExternalDocsDir()
    {
        return StorageUtils.getStoragePath(this, 2);
    }

    public String getThirdDocsDir()
    {
        return StorageUtils.getStoragePath(this, 4);
    }

    public String getFourthDocsDir()
    {
        return StorageUtils.getStoragePath(this, 3);
    }

    // Where new recordings and received or imported sessions go
    public String getActiveDocsDir()
    {
        String dir = (storageLocation == 1) ? getExternalDocsDir() : (storageLocation == 2) ? getFourthDocsDir() : null;
        return (dir != null) ? dir : getDefaultDocsDir();
    }

    // Roots that SessionListAdapter sorts sessions by; a missing storage gives ""
    public String getInternalStoragePath()
    {
        return storageRoot(getDefaultDocsDir());
    }

    public String getExternalStoragePath()
    {
        return storageRoot(getExternalDocsDir());
    }

    public String getSdCardStoragePath()
    {
        return storageRoot(getFourthDocsDir());
    }

    public String getAppStoragePath()
    {
        return storageRoot(getApplicationInfo().dataDir);
    }

    private static String storageRoot(String path)
    {
        return (path != null) ? path + "/" : "";
    }

    // The public gallery folder that exported videos and images are copied to
    public static File getVideoDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    // Session data files of all storages, each name ending in the tag of its folder:
    // ";i" default, ";e" external, ";s" third, ";u" fourth
    public String[] listAllFiles()
    {
        ArrayList<String> names = new ArrayList<String>();
        String[] dirs = { getDefaultDocsDir(), getExternalDocsDir(), getThirdDocsDir(), getFourthDocsDir() };
        String[] tags = { ";i", ";e", ";s", ";u" };
        for (int i = 0; i < dirs.length; i++)
        {
            String[] files = (dirs[i] != null) ? new File(dirs[i]).list() : null;
            for (int j = 0; files != null && j < files.length; j++)
            {
                if (files[j].startsWith("Log-") && files[j].endsWith(".csv"))
                    names.add(files[j] + tags[i]);
            }
        }
        return names.toArray(new String[0]);
    }

    // The files of one session in dir: base plus one extension (.csv, .tad, .txt, .mp4),
    // or the video parts base-01.mp4, base-02.mp4, ...
    private static ArrayList<File> sessionFiles(File dir, String fileName, boolean videoOnly)
    {
        ArrayList<File> result = new ArrayList<File>();
        int dot = fileName.lastIndexOf('.');
        String base = (dot > 0) ? fileName.substring(0, dot) : fileName;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            String name = files[i].getName();
            String rest = name.startsWith(base) ? name.substring(base.length()) : "";
            if (rest.matches("(-\\d+)?\\.mp4") || (!videoOnly && rest.matches("\\.[^.]+")))
                result.add(files[i]);
        }
        return result;
    }

    // Deletes a session's files (or only its video); true when every delete succeeded
    public boolean validateRecordingFiles(String dataPath, boolean videoOnly)
    {
        File data = new File(dataPath);
        boolean success = true;
        for (File file : sessionFiles(data.getParentFile(), data.getName(), videoOnly))
            success &= StorageUtils.deleteFileAndRescan(this, file);
        return success;
    }

    // Gives every file of the session oldName in dir the base name of newName
    public void renameRecordingFiles(String dir, String oldName, String newName)
    {
        int oldDot = oldName.lastIndexOf('.'), newDot = newName.lastIndexOf('.');
        String oldBase = (oldDot > 0) ? oldName.substring(0, oldDot) : oldName;
        String newBase = (newDot > 0) ? newName.substring(0, newDot) : newName;
        for (File file : sessionFiles(new File(dir), oldName, false))
            file.renameTo(new File(dir, newBase + file.getName().substring(oldBase.length())));
    }

    // Moves the files starting with prefix from the other session folders into destDir
    public void moveMatchingFiles(String destDir, String prefix)
    {
        String[] dirs = { getDefaultDocsDir(), getExternalDocsDir(), getThirdDocsDir(), getFourthDocsDir() };
        for (String dir : dirs)
        {
            File[] files = (dir != null && !dir.equals(destDir)) ? new File(dir).listFiles() : null;
            for (int i = 0; files != null && i < files.length; i++)
            {
                File dest = new File(destDir, files[i].getName());
                if (files[i].getName().startsWith(prefix) && !files[i].renameTo(dest) && StorageUtils.copyFile(files[i], dest))
                    files[i].delete();
            }
        }
    }

    // A short demo session (res/raw/demo_session.csv) in the default session folder
    public void installDemoData()
    {
        AppUtils.writeRawResourceToFile(this, R.raw.demo_session, new File(getDefaultDocsDir(), "Log-20190107-120000 Demo.csv"));
    }

    /*********************************************
     * Devices, sensors, recording and services *
     *********************************************/

    public static class DisplayState
    {
        public int colorRes = R.color.iostatus_red;
        public int statusLevel;             // <0 error (blinks), 0 idle, >=1 connected
        public String statusText = "Not Connected";
        public String hintText = "";
        public String detailText = "";
        public String title = "Not Connected";
    }

    public static class ObdStatus extends DisplayState
    {
        public int state;                   // <0 failure
    }

    public static class GpsState extends DisplayState
    {
        public int fixQuality;              // >=1 fix
    }

    public static class NbpState extends DisplayState
    {
    }

    public static class ExtCamState extends DisplayState
    {
    }

    public static class BitrateInfo
    {
        public int sampleCount;
        public int minSamples;
        public double freeSeconds = -1;     // <0 hides the free time
        public double totalSeconds;
    }

    public enum ConnectResult
    {
        Success, NotConnected
    }

    // Starts the location updates once the first-run notices are out of the way (SettingsActivity)
    public class LocationTracker
    {
        public void start(Activity activity)
        {
            applyServiceFlags(serviceFlags);
        }
    }

    // Services of applyServiceFlags' flags: the inputs a screen needs (253 = all but the compass)
    private static final int SVC_GPS = 0x01, SVC_COMPASS = 0x02, SVC_SENSORS = 0x04, SVC_OBD = 0x20, SVC_NBP = 0x40;
    private int serviceFlags;               // the current screen's
    private int runningServices;

    // GPS: the internal one through the location service, or one of the external receivers
    private boolean locationListening;
    private BtGpsReceiver btGps;
    private BleGpsReceiver bleGps;
    private UsbGpsReader usbGps;
    private volatile Location lastLocation;
    private final LocationListener locationListener = location -> onFix(location, Core.timeGetSeconds());
    // The receivers' emit time is on the wall clock, the core's on Core.timeGetSeconds
    private final FixListener fixListener = (location, emitTime) -> onFix(location, Core.timeGetSeconds() - (AppUtils.currentTimeSeconds() - emitTime));

    // Sensors: accelerometer and barometer (SVC_SENSORS), rotation for the compass (SVC_COMPASS)
    private final float[] rotation = new float[9], orientation = new float[3];
    private volatile float compassHeading = -1;
    private final SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            float[] v = event.values;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                lastAccelY = v[1] / SensorManager.GRAVITY_EARTH;
                lastAccelZ = v[2] / SensorManager.GRAVITY_EARTH;
                dataHub.accelUpdate(v[0], v[1], v[2]);
            }
            else if (event.sensor.getType() == Sensor.TYPE_PRESSURE)
                dataHub.barometerUpdate(v[0]);
            else
            {
                SensorManager.getRotationMatrixFromVector(rotation, v);
                SensorManager.getOrientation(rotation, orientation);
                compassHeading = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    // OBD: the native client, over the proxy of obdType's link or to the WiFi adapter's address
    private volatile OBD obd;
    private ObdBtProxy obdBtProxy;
    private BleObdProxy obdBleProxy;
    private UsbProxyServer obdUsbProxy;
    private boolean obdReady;               // the vehicle's channels are handed to dataHub
    private final Object obdLock = new Object();
    private Mpvi2 mpvi;                     // runDeviceTask's link, open until the screen using it stops

    // External data input
    private NbpBluetoothConnection nbpBt;
    private NbpUsbConnection nbpUsb;

    private void onFix(Location location, double time)
    {
        lastLocation = location;
        lastGpsTime = time;
        dataHub.gpsUpdate(location, time);
    }

    private String gpsSourceName()
    {
        return (gpsType == 1) ? "Bluetooth GPS" : (gpsType == 2) ? "USB GPS" : (gpsType == 3) ? "Bluetooth LE GPS" : "Internal GPS";
    }

    // A fix of the last 3 seconds counts; its accuracy gives the quality (3 good, 2 fair, 1 poor)
    public GpsState getGpsStatus(boolean compact)
    {
        GpsState state = new GpsState();
        Location location = lastLocation;
        state.detailText = "Source: " + gpsSourceName();
        if (location == null || Core.timeGetSeconds() - lastGpsTime > 3.0)
        {
            boolean denied = (gpsType == 0) && !isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION);
            state.statusText = denied ? "No Permission" : "No Fix";
            state.statusLevel = -1;
            state.hintText = denied ? "Please allow this app to use your location in the Android settings."
                    : (gpsType == 0) ? "Waiting for a GPS fix. Please make sure Location Services (GPS) are on and the device has a clear view of the sky."
                    : "Waiting for a fix from the " + gpsSourceName() + ". Please make sure it is on, paired and has a clear view of the sky.";
            return state;
        }
        float accuracy = location.getAccuracy();
        state.fixQuality = (accuracy <= 5) ? 3 : (accuracy <= 15) ? 2 : 1;
        state.statusLevel = state.fixQuality;
        state.statusText = (state.fixQuality == 3) ? "Good" : (state.fixQuality == 2) ? "Fair" : "Poor";
        state.colorRes = (state.fixQuality >= 2) ? R.color.iostatus_green : R.color.orange;
        state.detailText += String.format(Locale.US, "\nAccuracy: %.0f %s", (units == 0) ? accuracy * 3.28084 : accuracy, (units == 0) ? "ft" : "m");
        return state;
    }

    // The OBD status ladder of core.OBD (Search, device, vehicle, Ready) as the tiles show it
    public ObdStatus getObdStatus()
    {
        ObdStatus status = new ObdStatus();
        OBD o = obd;
        int state = (o != null) ? o.getStatus() : OBD.ObdStat_NoConnect;
        checkObdReady();
        status.state = (state == OBD.ObdStat_NoConnect) ? -1 : state;
        if (obdType == 0)
        {
            status.statusText = "Off";
            status.colorRes = R.color.gray;
            status.state = 0;
        }
        else if (state >= OBD.ObdStat_Ready)
        {
            status.statusText = "Connected";
            status.statusLevel = 1;
            status.colorRes = R.color.iostatus_green;
        }
        else if (state == OBD.ObdStat_NoConnect)
        {
            String error = getObdConnectError(), info = getObdConnectInfo();
            status.statusLevel = -1;
            status.hintText = ((error != null) ? error : "Please make sure the OBD adapter is plugged in and the ignition is on.")
                    + ((info != null && info.length() > 0) ? "\n\n" + info : "");
        }
        else
        {
            status.statusText = (state >= OBD.ObdStat_ConnVehicleA) ? "Connecting to Vehicle" : (state >= OBD.ObdStat_ConnDeviceA) ? "Connecting to Adapter" : "Searching";
            status.colorRes = R.color.iostatus_blue;
        }
        status.title = status.statusText;
        return status;
    }

    // Hands the vehicle's channels to dataHub once the link is ready, and again after each reconnect
    private void checkObdReady()
    {
        synchronized (obdLock)
        {
            OBD o = obd;
            boolean ready = (o != null) && o.getStatus() >= OBD.ObdStat_Ready;
            if (ready && !obdReady)
            {
                long compat = o.getVehicleCompat();
                boolean imperial = (units == 0);
                long[] ids = o.getChans();
                String[] channels = new String[ids.length], chanUnits = new String[ids.length], miniChannels = new String[ids.length];
                for (int i = 0; i < ids.length; i++)
                {
                    channels[i] = o.getChannelName(ids[i], compat);
                    chanUnits[i] = o.getChannelUnit(ids[i], compat, imperial);
                    miniChannels[i] = o.getChannelLabel(ids[i], compat, imperial, false);
                }
                dataHub.obdInit(channels, chanUnits, miniChannels, o.getProtocol(), o.getVehicleVIN(), "", "");
            }
            obdReady = ready;
        }
    }

    public NbpState getNbpStatus()
    {
        NbpState state = new NbpState();
        int status = dataHub.nbpGetStatus();
        if (status == DataHub.InputDeviceStatus_Connected)
        {
            state.statusText = "Connected";
            state.statusLevel = 1;
            state.colorRes = R.color.iostatus_green;
        }
        else if (status == DataHub.InputDeviceStatus_Connecting || status == DataHub.InputDeviceStatus_Searching)
        {
            state.statusText = "Connecting";
            state.colorRes = R.color.iostatus_blue;
        }
        else
        {
            state.statusLevel = -1;
            state.hintText = (nbpType == 1 && nbpAddressPort() < 0) ? "Please set the device's address as IP:Port (NBP Device on the Options screen)."
                    : "Please make sure the data input device is on and connected.";
        }
        return state;
    }

    // The external camera's state for its status tile; blocks up to a second (ExtCamPoller calls it on its thread)
    public ExtCamState getCameraStatus(boolean compact)
    {
        ExtCamState state = new ExtCamState();
        ExtCamera camera = extCamera();
        ExtCamera.Status status = camera.getStatus();
        if (status.code == 1)
        {
            state.statusLevel = 1;
            state.colorRes = R.color.iostatus_green;
            state.statusText = status.isRecording ? "Recording" : "Ready";
            state.detailText = String.format(Locale.US, "Battery: %d%%\nFree: %d min", Math.round(status.batteryLevel * 100), Math.round(status.freeMinutes));
            if (recording)
                camera.enforceStatus();
        }
        else if (status.code < 0)
        {
            state.statusLevel = -1;
            state.hintText = "Join the camera's WiFi network with this device, and turn the camera's WiFi on.";
        }
        return state;
    }

    // Recording time left on the active storage at the bitrate of the selected quality (measured once a video of it was recorded)
    public BitrateInfo getBitrateInfo()
    {
        BitrateInfo info = new BitrateInfo();
        double rate = (bitrateSamples[videoQuality] > 0) ? measuredBitrate[videoQuality] : VIDEO_MODES[videoQuality][2];
        info.sampleCount = bitrateSamples[videoQuality];
        info.minSamples = 1;
        info.totalSeconds = freeBytes * 8.0 / rate;
        info.freeSeconds = Math.max(0, freeBytes - SPACE_RESERVE) * 8.0 / rate;
        return info;
    }

    public Location getLastLocation()
    {
        return lastLocation;
    }

    // Degrees from north; negative until the rotation sensor has reported (TrackSetActivity's flags ask for it)
    public float getCompassHeading()
    {
        return ((runningServices & SVC_COMPASS) != 0) ? compassHeading : -1;
    }

    public OBD getObd()
    {
        return obd;
    }

    public String getObdConnectInfo()
    {
        OBD o = obd;
        return (o != null) ? o.getLastAttemptInfo() : null;
    }

    // What keeps the link from being tried at all
    public String getObdConnectError()
    {
        if (obdType == 1 && obdCustomAddress.length() == 0)
            return "No address is set for the WiFi OBD adapter (Advanced OBD Settings, Custom IP Address).";
        if ((obdType == 2 || obdType == 4) && !BluetoothSocketHelper.isBluetoothEnabled())
            return "Bluetooth is turned off.";
        return null;
    }

    // The OBD Bluetooth device is an MPVI2 (the name DeviceSetupActivity pairs)
    public boolean isMpvi2Bluetooth()
    {
        String name = getSharedPreferences("Prefs", MODE_PRIVATE).getString("ObdBtDeviceName", "");
        return obdType == 2 && name != null && name.toUpperCase(Locale.US).startsWith("HP TUNERS MPVI");
    }

    // Connects to the MPVI2 and hands it to callback.handleMpvi; blocks, so callers run it on a worker thread
    public synchronized ConnectResult runDeviceTask(ResultCallback callback, Activity activity)
    {
        if (mpvi == null)
            mpvi = new Mpvi2(obdType == 3, obdHptStoreLog);
        if (!mpvi.isOpen() && !mpvi.open())
            return ConnectResult.NotConnected;
        callback.handleMpvi(mpvi);
        return ConnectResult.Success;
    }

    public String getConnectResultText(ConnectResult result)
    {
        return (result == ConnectResult.Success) ? "" : "Unable to connect to the MPVI2. Please make sure it is plugged in, powered on and paired with this device.";
    }

    public void attachContext(Activity activity)
    {
    }

    // The screen that ran device tasks has stopped: its MPVI2 link is closed
    public synchronized void activityStopped()
    {
        if (mpvi != null)
        {
            mpvi.close();
            mpvi.release();
            mpvi = null;
        }
    }

    // Starts the services that the screen's flags (and a running recording) need, stops the others;
    // a service whose settings changed starts again
    public void applyServiceFlags(int flags)
    {
        serviceFlags = flags;
        if (gpsSettingsChanged || locationPermissionChanged)
            stopServices(SVC_GPS);
        if (obdSettingsChanged || obdTypeChanged || obdChannelsChanged)
            stopServices(SVC_OBD);
        if (nbpSettingsChanged)
            stopServices(SVC_NBP);
        gpsSettingsChanged = locationPermissionChanged = obdSettingsChanged = obdTypeChanged = obdChannelsChanged = nbpSettingsChanged = false;
        int wanted = recording ? (flags | SVC_GPS | SVC_SENSORS | SVC_OBD | SVC_NBP) : flags;
        stopServices(runningServices & ~wanted);
        wanted &= ~runningServices;
        if ((wanted & SVC_GPS) != 0 && startGps())
            runningServices |= SVC_GPS;
        if ((wanted & (SVC_COMPASS | SVC_SENSORS)) != 0)
            runningServices |= startSensors(wanted & (SVC_COMPASS | SVC_SENSORS));
        if ((wanted & SVC_OBD) != 0 && startObd())
            runningServices |= SVC_OBD;
        if ((wanted & SVC_NBP) != 0 && startNbp())
            runningServices |= SVC_NBP;
    }

    // Starts the services of flags afresh; 0 frees every device
    public void restartServices(int flags)
    {
        stopServices(runningServices);
        applyServiceFlags(flags);
    }

    private void stopServices(int services)
    {
        services &= runningServices;
        if ((services & SVC_GPS) != 0)
        {
            if (locationListening)
                ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListening = false;
            if (btGps != null)
                btGps.close();
            if (bleGps != null)
                bleGps.close();
            if (usbGps != null)
                usbGps.close();
            btGps = null;
            bleGps = null;
            usbGps = null;
            lastLocation = null;
        }
        if ((services & (SVC_COMPASS | SVC_SENSORS)) != 0)
        {
            SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
            if ((services & SVC_COMPASS) != 0)
            {
                sensors.unregisterListener(sensorListener, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
                compassHeading = -1;
            }
            if ((services & SVC_SENSORS) != 0)
            {
                sensors.unregisterListener(sensorListener, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                sensors.unregisterListener(sensorListener, sensors.getDefaultSensor(Sensor.TYPE_PRESSURE));
            }
        }
        if ((services & SVC_OBD) != 0)
            stopObd();
        if ((services & SVC_NBP) != 0)
            stopNbp();
        runningServices &= ~services;
    }

    // False when the internal GPS may not be used yet (no permission): a later update tries again
    private boolean startGps()
    {
        SharedPreferences p = getSharedPreferences("Prefs", MODE_PRIVATE);
        if (gpsType == 1)
            btGps = new BtGpsReceiver(p.getString("GpsBtDeviceName", ""), p.getString("GpsBtDeviceAddr", ""), gpsBtCustomInit, btLongTimeout, btAllowInsecure, true, fixListener);
        else if (gpsType == 2)
            usbGps = new UsbGpsReader(this, "", gpsUsbBaud, gpsBtCustomInit, fixListener, btLongTimeout);
        else if (gpsType == 3)
            bleGps = new BleGpsReceiver(this, btLongTimeout, fixListener);
        else if (isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            locationListening = true;
        }
        else
            return false;
        return true;
    }

    private int startSensors(int services)
    {
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        if ((services & SVC_COMPASS) != 0)
            sensors.registerListener(sensorListener, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        if ((services & SVC_SENSORS) != 0)
        {
            Sensor barometer = sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
            dataHub.barometerInit(barometer != null);
            sensors.registerListener(sensorListener, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            sensors.registerListener(sensorListener, barometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return services;
    }

    // The OBD client: a Bluetooth, USB or BLE adapter through its loopback proxy, or a WiFi adapter at
    // obdCustomAddress ("host:port"); it polls the selected channels into dataHub
    private boolean startObd()
    {
        SharedPreferences p = getSharedPreferences("Prefs", MODE_PRIVATE);
        int devType;
        if (obdType == 1)
            devType = OBD.ObdDev_ElmWifi;
        else if (obdType == 2)
        {
            obdBtProxy = new ObdBtProxy(p.getString("ObdBtDeviceName", ""), p.getString("ObdBtDeviceAddr", ""), btLongTimeout, btAllowInsecure);
            devType = OBD.ObdDev_ElmBt;
        }
        else if (obdType == 3)
        {
            obdUsbProxy = new UsbProxyServer(this, "", obdUsbBaud);
            devType = OBD.ObdDev_ElmUsb;
        }
        else if (obdType == 4)
        {
            obdBleProxy = new BleObdProxy(this, btLongTimeout);
            devType = OBD.ObdDev_ElmBle;
        }
        else
            return false;
        int count = 0;
        for (int i = 0; i < obdChannels.length; i++)
            count += (obdChannels[i] != 0) ? 1 : 0;
        long[] channels = new long[count];
        for (int i = 0, j = 0; j < count; i++)
            if (obdChannels[i] != 0)
                channels[j++] = obdChannels[i];
        obd = new OBD(values -> { checkObdReady(); dataHub.obdUpdate(values); }, devType, channels,
                !obdDisableAutoProto, true, true, true, true, obdDisableAdvanced, (obdType == 1) ? obdCustomAddress : "");
        return true;
    }

    private void stopObd()
    {
        OBD o = obd;
        obd = null;
        if (o != null)
            o.release();
        checkObdReady();
        if (obdBtProxy != null)
            obdBtProxy.release();
        if (obdBleProxy != null)
            obdBleProxy.release();
        if (obdUsbProxy != null)
            obdUsbProxy.shutdown();
        obdBtProxy = null;
        obdBleProxy = null;
        obdUsbProxy = null;
    }

    // The port of nbpCustomAddress "IP:Port", -1 when it has none
    private int nbpAddressPort()
    {
        int colon = (nbpCustomAddress != null) ? nbpCustomAddress.lastIndexOf(':') : -1;
        return (colon > 0) ? AppUtils.parseInt(nbpCustomAddress.substring(colon + 1).trim(), -1) : -1;
    }

    private boolean startNbp()
    {
        SharedPreferences p = getSharedPreferences("Prefs", MODE_PRIVATE);
        if (nbpType == 1 && nbpAddressPort() > 0)
            dataHub.nbpStartTcp(nbpCustomAddress.substring(0, nbpCustomAddress.lastIndexOf(':')).trim(), nbpAddressPort());
        else if (nbpType == 2)
            nbpBt = new NbpBluetoothConnection(this, p.getString("NbpBtDeviceName", ""), p.getString("NbpBtDeviceAddr", ""), btLongTimeout, btAllowInsecure);
        else if (nbpType == 3)
            nbpUsb = new NbpUsbConnection(this, "", nbpUsbBaud);
        else
            return false;
        return true;
    }

    private void stopNbp()
    {
        if (nbpBt != null)
            nbpBt.release();
        if (nbpUsb != null)
            nbpUsb.release();
        nbpBt = null;
        nbpUsb = null;
        dataHub.nbpStop();
    }

    public void setSessionActive(boolean active)
    {
    }

    public void refreshStatus()
    {
    }

    public void onMainScreenResumed()
    {
    }

    // obdType was changed outside the Options screen: the client of the old type stops
    public void applyObdType()
    {
        stopServices(SVC_OBD);
    }

    // The OBD type changed: the client stops and the old vehicle's channels leave the data channels
    public void resetObd()
    {
        stopServices(SVC_OBD);
        dataHub.obdInit(new String[0], new String[0], new String[0], "", "", "", "");
    }

    public void resetNbp()
    {
        stopServices(SVC_NBP);
    }

    // An input type that this Android can't serve is turned off
    public void validateNbpConfig()
    {
        if (nbpType < 0 || nbpType > 3 || (nbpType == 3 && !NbpUsbConnection.isSupported(null)))
            nbpType = 0;
    }

    // Starts (or with start false stops) a session: "Log-YYYYMMDD-HHMMSS <title>" in the active documents
    // folder, timed over the selected track unless dataOnly (raw data logging, no video)
    public void startRecording(boolean start, boolean dataOnly, Surface preview)
    {
        if (!start)
        {
            if (recording)
            {
                if (gpsSessionFlag)
                    stopVideo();
                dataHub.sessionStop();
                recording = false;
                gpsSessionFlag = false;
                applyServiceFlags(serviceFlags);
            }
            return;
        }
        if (recording)
            return;
        boolean timing = !dataOnly && sessionMode != -1;
        File dir = new File(getActiveDocsDir());
        dir.mkdirs();
        String base = new File(dir, "Log-" + Core.timeGetDateTime() + " " + (timing ? getSessionTitle() : "Data Logging")).getPath();
        if (timing)
            getCurrentTrack();                  // the core times laps over the track read last
        dataHub.sessionSetLive(0, (streamMode != 0) ? 1 : 0, false, false);
        if (!dataHub.sessionStart(base, "10", (int) Math.round(alertPitSpeed * 3.6), (units == 1) ? 1 : 0,
                (timing && sessionMode == 2) ? dragLength : 0, true, 0, timing))
            return;
        dataHub.sessionWriteHeader();
        recording = true;
        gpsSessionFlag = !dataOnly;
        applyServiceFlags(serviceFlags);
        if (!dataOnly)
            startVideo(base, preview);
    }

    // A session starts: the action camera records, and the selected camera into base + ".mp4" beside the session's
    // files, shown on preview
    private void startVideo(String base, Surface preview)
    {
        final ExtCamera camera = extCamera();
        new Thread(new Runnable() { public void run() { camera.startCapture(); } }).start();
        VideoCamera.CameraInfo info = selectedCamera();
        if (info != null && videoCamera.camera == null)
            videoCamera.openCamera(info.index);
        if (info == null || videoCamera.camera == null)
            return;
        int[] mode = VIDEO_MODES[videoQuality];
        try
        {
            videoFile = new RandomAccessFile(base + ".mp4", "rw");
            MediaRecorder recorder = videoCamera.recorder = new MediaRecorder();
            recorder.setCamera(videoCamera.camera);
            recorder.setAudioSource(videoAudioSource == 1 ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoFrameRate(30);
            recorder.setVideoSize(mode[0], mode[1]);
            recorder.setVideoEncodingBitRate(mode[2] - 128000);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(videoFile.getFD());
            recorder.setPreviewDisplay(preview);
            recorder.prepare();
            recorder.start();
            videoCamera.recording = true;
            videoStartTime = Core.timeGetSeconds();
            dataHub.sessionMarkVideoStart(0, 0);
        }
        catch (Exception e)
        {
            Log.e("TrackAddict", "Video recording failed to start: " + e);
            closeRecorder();
        }
    }

    private void stopVideo()
    {
        final ExtCamera camera = extCamera();
        new Thread(new Runnable() { public void run() { camera.stopCapture(); } }).start();
        closeRecorder();
    }

    public void startRecordingWithVideo(boolean start)
    {
        startRecording(start, false, null);
    }

    public void startDataRecording(boolean start)
    {
        startRecording(start, true, null);
    }

    // Opens the selected camera; its preview shows on holder (null: once setCameraPreview2 has one)
    public void startCameraPreview(SurfaceHolder holder)
    {
        VideoCamera.CameraInfo info = selectedCamera();
        if (info != null && videoCamera.camera == null)
            videoCamera.openCamera(info.index);
        setCameraPreview2(holder);
    }

    // Shows the preview on holder with the Options screen's camera settings; null stops it
    public void setCameraPreview2(SurfaceHolder holder)
    {
        Camera camera = videoCamera.camera;
        if (camera == null || videoCamera.recording)
            return;
        try
        {
            camera.lock();
            camera.stopPreview();
            if (holder != null)
            {
                Camera.Parameters params = camera.getParameters();
                if (videoStabilize && params.isVideoStabilizationSupported())
                    params.setVideoStabilization(true);
                if (videoInfinityFocus && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                if (videoSamsungOis)
                    params.set("image-stabilizer", "ois");      // Samsung's optical stabilisation key
                camera.setParameters(params);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
            camera.unlock();                                    // for MediaRecorder
        }
        catch (Exception e)
        {
            Log.e("TrackAddict", "Camera preview failed: " + e);
        }
    }

    // The camera is freed and a video ends; a recording's data goes on
    public void stopCameraPreview2()
    {
        closeRecorder();
        videoCamera.releaseCamera();
    }

    // The Record screen's surface: a recording shows on the one that startRecording is given (Camera previews on holders)
    public void setRecordingPreview(Surface surface)
    {
    }

    /****************************************
     * Phone camera video and action camera *
     ****************************************/

    final VideoCamera videoCamera = new VideoCamera();
    private RandomAccessFile videoFile;
    private double videoStartTime;
    private long freeBytes;
    private ExtCamera extCamera;
    private int extCameraOpenMode;

    // Width, height and bitrate (bits/s, 128 kbit/s of it audio) of each videoQuality
    private static final int[][] VIDEO_MODES = { { 640, 360, 1200000 }, { 720, 480, 2500000 }, { 1280, 720, 6000000 },
            { 1920, 1080, 12000000 }, { 3840, 2160, 40000000 } };
    private static final long SPACE_RESERVE = 50000000;        // bytes kept free for the session's data files
    private final double[] measuredBitrate = new double[VIDEO_MODES.length];
    private final int[] bitrateSamples = new int[VIDEO_MODES.length];

    private VideoCamera.CameraInfo selectedCamera()
    {
        return (cameraInfos != null && videoCameraIndex >= 0 && videoCameraIndex < cameraInfos.length) ? cameraInfos[videoCameraIndex] : null;
    }

    // The external camera of extCameraMode, made again when the mode changed
    private synchronized ExtCamera extCamera()
    {
        if (extCamera == null || extCameraOpenMode != extCameraMode)
        {
            if (extCamera != null)
                extCamera.release();
            extCameraOpenMode = extCameraMode;
            extCamera = new ExtCamera(extCameraMode, System.getProperty("extcamera.address", ""));
        }
        return extCamera;
    }

    // Ends the video; its size over its length is a measure of the bitrate of its quality
    private void closeRecorder()
    {
        MediaRecorder recorder = videoCamera.recorder;
        videoCamera.recorder = null;
        try
        {
            if (videoCamera.recording)
                recorder.stop();
        }
        catch (RuntimeException e)
        {
            Log.w("TrackAddict", "Video ended without data: " + e);
        }
        if (recorder != null)
            recorder.release();
        videoCamera.recording = false;
        try
        {
            double seconds = Core.timeGetSeconds() - videoStartTime;
            int n = bitrateSamples[videoQuality];
            if (videoFile != null && videoFile.length() > 0 && seconds > 0)
            {
                measuredBitrate[videoQuality] = (measuredBitrate[videoQuality] * n + videoFile.length() * 8.0 / seconds) / (n + 1);
                bitrateSamples[videoQuality]++;
            }
            if (videoFile != null)
                videoFile.close();
        }
        catch (IOException e)
        {
            Log.w("TrackAddict", "Video file: " + e);
        }
        videoFile = null;
    }

    // Free space of the storage that recordings go to
    public void updateFreeSpace()
    {
        freeBytes = StorageUtils.getAvailableBytes(getActiveDocsDir());
    }

    // Lists the cameras once the camera permission is there, and lowers videoQuality to the best the selected camera
    // films (2160p only while the Options screen allows 4K); getBitrateInfo's rate follows videoQuality
    public void updateVideoRates()
    {
        if (cameraInfos == null && videoCamera.camera == null && isGranted(this, Manifest.permission.CAMERA))
        {
            VideoCamera.CameraInfo[] list = VideoCamera.listCameras(true);
            cameraInfos = (list.length > 0) ? list : null;
        }
        VideoCamera.CameraInfo info = selectedCamera();
        boolean[] films = (info == null) ? null : new boolean[] { true, info.has480p, info.has720p, info.has1080p, info.has4k && videoAllow4k };
        while (films != null && !films[videoQuality])
            videoQuality--;
    }
}
