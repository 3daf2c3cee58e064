/*
 * Runs a background thread that finds a USB serial GPS device through UsbManager, asks the user
 * for permission to use it, opens it with the chosen baud rate and feeds the bytes it reads into
 * an NmeaParser, which reports fixes to the given FixListener. The constructor builds the parser,
 * registers the permission receiver and starts the thread; close() unregisters the receiver and
 * stops the thread. The worker thread and the permission receiver share lastAttemptTime: the
 * worker stamps it after each failed attempt and the receiver sets it to 0 on a grant, so the next
 * attempt is not held back. pendingDeviceName keeps the worker from asking for the same device
 * twice.
 */
package com.obmeno.trackaddict;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import app.hpt.AppUtils;
import app.hpt.FixListener;
import app.hpt.NmeaParser;
import app.hpt.UsbDeviceInfo;

import usb.serial.driver.UsbInputStream;
import usb.serial.driver.UsbOutputStream;
import usb.serial.driver.UsbSerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * USB GPS reader for devices connecting via the OTG (On-The-Go) USB port
 * compatibility interface.  This works on all (supported) handsets and tablets
 * with Android API level 23+, but requires an OTG cable.
 */
public class UsbGpsReader {

    /**
     * Cleared on the first successful connection, so init data goes out once per reader instance
     * and is not sent again after a reconnect.
     */
    private boolean firstConnect = true;
    /**
     * Hex text, trimmed in the constructor and turned into bytes by AppUtils.hexStringToBytes in
     * sendInitString; null or empty means nothing is sent.
     */
    private String initString = "";
    private Context context;
    private NmeaParser parser;
    private UsbManager usbManager;
    /**
     * Chooses the minimum gap between connection attempts: 30 seconds when true, 8 seconds when
     * false.
     */
    private boolean extendedTimeout;
    /**
     * Made fresh by startThread and set by stopThread; the worker checks it between each blocking
     * step.
     */
    private AtomicBoolean stopFlag;
    private Thread workerThread;
    /**
     * In seconds from AppUtils.currentTimeSeconds; 0 means the next pass may try to connect at
     * once.
     */
    private double lastAttemptTime;
    /**
     * Null or empty means no name is required and a device is picked automatically.
     */
    private String deviceName;
    /**
     * Zero or negative means 115200 baud.
     */
    private int baudRate;
    /**
     * Description of the device whose permission request is still open; it is cleared when a
     * connection is made or when no USB devices are attached.
     */
    private String pendingDeviceName;
    private PendingIntent permissionIntent;

    public UsbGpsReader(Context context, String deviceName, int baudRate, String initString, FixListener listener) {
        this(context, deviceName, baudRate, initString, listener, false);
    }

    public UsbGpsReader(Context context, String deviceName, int baudRate, String initString, FixListener listener, boolean extendedTimeout) {
        this(context, deviceName, baudRate, initString, listener, extendedTimeout, false);
    }

    /**
     * If the OS check fails, this returns with usbManager null, so no receiver is registered and
     * no thread starts.
     */
    public UsbGpsReader(Context context, String deviceName, int baudRate, String initString, FixListener listener, boolean extendedTimeout, boolean QSTARZ_RECEIVER) {
        this.context = null;
        this.parser = null;
        this.usbManager = null;
        this.extendedTimeout = false;
        this.stopFlag = null;
        this.workerThread = null;
        this.lastAttemptTime = 0;
        this.deviceName = null;
        this.baudRate = 0;
        this.pendingDeviceName = null;
        this.permissionIntent = null;
        this.context = context;
        this.deviceName = deviceName;
        this.baudRate = baudRate;
        this.extendedTimeout = extendedTimeout;
        this.initString = initString;
        Log.i("HptGpsUsb", "Starting for device: '" + this.deviceName + "'");
        this.usbManager = null;
        // A null init string stays null, and a string of only spaces becomes empty; sendInitString
        // skips both.
        if (this.initString != null) {
            this.initString = this.initString.trim();
            if (this.initString.length() > 0) {
                Log.i("HptGpsUsb", "Init string: '" + this.initString + "'");
            }
        }
        // The parser is made before the OS check, so it exists even when USB is not used.
        this.parser = new NmeaParser(listener, null);
        if (!checkOsVersion(null)) {
            Log.i("HptGpsUsb", "OS version is below our minimum!");
            return;
        }
        try {
            // "usb" is the same value as Context.USB_SERVICE.
            this.usbManager = (UsbManager) context.getSystemService("usb");
            // The broadcast carries the USB_PERMISSION action, which matches the filter on the
            // next line and the check in usbReceiver.onReceive.
            this.permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter("com.obmeno.gpsusb.USB_PERMISSION");
            // Registered before the thread starts, since only the thread calls requestPermission
            // and the result broadcast needs a receiver already in place.
            context.registerReceiver(this.usbReceiver, filter);
        }
        catch (Exception e) {
            Log.w("HptGpsUsb", "Exception setting up USB services: " + e.toString());
        }
        // The thread starts whenever the manager was obtained, even if registering the receiver
        // threw after that.
        if (this.usbManager != null) {
            startThread();
        } else {
            Log.i("HptGpsUsb", "No USB OTG capability!");
        }
    }

    /**
     * Pass null to skip the user message; returns false below API 23.
     */
    public static boolean checkOsVersion(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            if (context != null) {
                AppUtils.showMessage(context, "Sorry, this USB OTG functionality needs a newer version of Android. Please update your device to Android 6.0 or newer, if possible.");
            }
            return false;
        }
        return true;
    }

    /**
     * The outer loop is one connect cycle. It closes the last connection, sleeps 100 ms, limits
     * how often it tries, picks a device, then either asks for permission or opens the port and
     * reads. The inner loop reads until an error or a stop, then the outer loop reconnects;
     * resources still open when the loop ends are closed after it.
     */
    @TargetApi(23)
    private void runConnectionLoop() {
        // This local copy keeps this thread checking its own flag even if the field is later
        // replaced.
        AtomicBoolean stopFlag = this.stopFlag;
        Thread thr = Thread.currentThread();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        UsbDeviceConnection conn = null;
        UsbSerialPort port = null;

        // Do we still want to be running?...
        while (!thr.isInterrupted() && (stopFlag == null || !stopFlag.get())) {

            // Close any existing connections:
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Exception e) {
                }
                outputStream = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                }
                inputStream = null;
            }
            if (port != null) {
                try {
                    port.close();
                }
                catch (Exception e) {
                }
                port = null;
            }
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception e) {
                }
                conn = null;
            }

            // Don't hog the CPU:
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {
            }
            // An interrupt during sleep throws and clears the interrupt status, so here it is the
            // stop flag, which stopThread sets before interrupting, that ends the loop.
            if (thr.isInterrupted() || stopFlag != null && stopFlag.get()) {
                break;
            }

            // Attempt to connect to a USB device hosting a serial port:
            // (but not more often than every N seconds)
            double minInterval = extendedTimeout ? 30.0 : 8.0;
            // Example: extendedTimeout false and the last failure at 100.0 give a next attempt at
            // 108.0; passes before then go back to the top, so the loop wakes about every 100 ms.
            double nextAttemptTime = (lastAttemptTime + minInterval);
            if (AppUtils.currentTimeSeconds() < nextAttemptTime) {
                continue;
            }
            String deviceDescription = "";
            try {
                UsbDevice targetDevice = null;
                UsbDevice matchedDevice = null;
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                // Only devices that UsbSerialPort supports and whose flags are 0 or have bit 0 set
                // become candidates.
                if (deviceList != null && deviceList.size() > 0) {
                    for (UsbDevice thisDevice : deviceList.values()) {
                        if (!UsbSerialPort.isSupported(thisDevice)) {
                            continue;
                        }
                        UsbDeviceInfo info = new UsbDeviceInfo(thisDevice);
                        boolean isASerialDevice = true;
                        if (info.flags != 0) {
                            isASerialDevice = ((info.flags & 1) != 0);
                        }
                        if (!isASerialDevice) {
                            continue;
                        }
                        // The first candidate is kept as a fallback in case nothing matches.
                        if (targetDevice == null) {
                            targetDevice = thisDevice;
                        }
                        boolean matchFound = false;
                        // With a configured name, only an exact name match counts. Without one,
                        // the first candidate with bit 0 set in non-zero flags matches; a
                        // candidate whose flags are 0 can only be the fallback.
                        if (deviceName != null && deviceName.length() > 0) {
                            matchFound = (info.name.compareTo(deviceName) == 0);
                        } else {
                            matchFound = false;
                            if (info.flags != 0) {
                                matchFound = ((info.flags & 1) != 0);
                            }
                        }
                        if (matchFound) {
                            matchedDevice = thisDevice;
                            break;
                        }
                    }
                    // A requested device that isn't present means no connection; otherwise fall back to the first candidate:
                    if (matchedDevice != null) {
                        targetDevice = matchedDevice;
                    } else if (deviceName != null && deviceName.length() != 0) {
                        targetDevice = null;
                    }
                    if (targetDevice != null) {
                        UsbDeviceInfo infoTarget = new UsbDeviceInfo(targetDevice);
                        deviceDescription = infoTarget.name;
                        // If a request for this same device is still open, the continue skips
                        // stamping lastAttemptTime, so the loop checks hasPermission again about
                        // every 100 ms until it is granted.
                        if (!usbManager.hasPermission(targetDevice)) {
                            String deviceKey = infoTarget.description;
                            if (pendingDeviceName != null && pendingDeviceName.compareTo(deviceKey) == 0) {
                                continue;
                            }
                            pendingDeviceName = deviceKey;
                            Log.i("HptGpsUsb", "Requesting permission to use " + deviceDescription);
                            usbManager.requestPermission(targetDevice, permissionIntent);
                        } else {
                            Log.i("HptGpsUsb", "Connecting to " + deviceDescription);
                            pendingDeviceName = null;
                            // openDevice can return null, which leaves port null and counts as a
                            // failed attempt.
                            conn = usbManager.openDevice(targetDevice);
                            if (conn != null) {
                                String descUpper = deviceDescription.toUpperCase(Locale.US);
                                boolean isBT35Dongle = UsbSerialPort.isBt35Dongle(targetDevice);
                                boolean isQstarz820 = descUpper.contains("QSTARZ") || descUpper.contains("GPS RECEIVER") || isBT35Dongle;
                                // Example: baudRate 0 gives 115200 and logs "automatic"; baudRate
                                // 9600 gives 9600.
                                int connSpeed = (baudRate > 0) ? baudRate : 115200;
                                port = UsbSerialPort.create(targetDevice, conn);
                                if (port.open()) {
                                    // Eight data bits and one stop bit, with 0 passed for parity
                                    // and flow control.
                                    port.setBaudRate(connSpeed);
                                    port.setDataBits(8);
                                    port.setParity(0);
                                    port.setStopBits(1);
                                    port.setFlowControl(0);
                                    String connSpeedDesc = "";
                                    if (baudRate <= 0) {
                                        connSpeedDesc = "automatic, ";
                                    } else if (baudRate != connSpeed) {
                                        connSpeedDesc = "override, ";
                                    }
                                    Log.i("HptGpsUsb", "Serial connection ready (" + connSpeedDesc + String.format(Locale.US, "%d baud", connSpeed) + ")");
                                } else {
                                    Log.i("HptGpsUsb", "Serial connection failed!");
                                    port = null;
                                }
                            } else {
                                Log.i("HptGpsUsb", "Device connection failed!");
                                port = null;
                            }
                        }
                    }
                } else {
                    // With no devices attached the open request is forgotten, so a device plugged
                    // in again gets a new permission request.
                    pendingDeviceName = null;
                }
            }
            catch (Exception e2) {
                Log.w("HptGpsUsb", "Exception during USB connection attempt: " + e2.toString());
            }
            // Every attempt that ends without a port stamps the time: no device, permission asked,
            // open failed or an exception. The next try then waits the full interval.
            if (port == null) {
                lastAttemptTime = AppUtils.currentTimeSeconds();
                continue;
            }
            try {
                // Waits 500 ms for the device to settle, then drops the bytes already buffered so
                // parsing starts on fresh data.
                inputStream = new UsbInputStream(port);
                outputStream = new UsbOutputStream(port);
                Thread.sleep(500);
                inputStream.skip(inputStream.available());
            }
            catch (Exception e3) {
                Log.d("HptGpsUsb", "Exception when setting up USB streams: " + e3.toString());
            }
            // This path does not stamp lastAttemptTime; the port opened above is closed at the top
            // of the next pass.
            if (inputStream == null || outputStream == null) {
                Log.d("HptGpsUsb", "Failed to get stream(s) for device connection");
                continue;
            }
            if (thr.isInterrupted() || stopFlag != null && stopFlag.get()) {
                break;
            }
            // This local shadows the deviceName field. It removes quotes, brackets and line breaks
            // from the description before it goes to the parser and the logs.
            String deviceName = deviceDescription.replace("\"", " ").replace("[", " ").replace("]", " ").replace("\r", "").replace("\n", "");
            // Default 3.0 seconds; a name starting with one of the first group of prefixes gets
            // 2.5, and the second group keeps 3.0.
            float idleTimeout = 3.0f;
            if (deviceName != null) {
                String deviceNameUpper = deviceName.toUpperCase(Locale.US);
                if (deviceNameUpper.startsWith("XGPS160") || deviceNameUpper.startsWith("XGPS150") || deviceNameUpper.startsWith("XGPS") ||
                        deviceNameUpper.startsWith("DUAL ") || deviceNameUpper.startsWith("QSTARZ 818XT") || deviceNameUpper.startsWith("QSTARZ 1000EX") || deviceNameUpper.startsWith("QSTARZ"))
                {
                    idleTimeout = 2.5f;
                } else if (deviceNameUpper.startsWith("GARMIN GLO") || deviceNameUpper.startsWith("GARMIN")) {
                    idleTimeout = 3.0f;
                }
            }
            // The parser gets the cleaned name and timeout before any bytes are fed to it.
            parser.configure(deviceName, idleTimeout);
            if (thr.isInterrupted() || stopFlag != null && stopFlag.get()) {
                break;
            }
            Log.v("HptGpsUsb", "Device connected (" + deviceName + ")");

            // (This is a one-time event)
            if (firstConnect) {

                // Cleared before sending, so if the write fails it is not tried again on later
                // connections.
                firstConnect = false;

                // Send initialization data?...
                if (initString != null && initString.length() > 0) {
                    sendInitString(outputStream, initString);
                } else {
                    if (deviceName != null && deviceName.contains("XGPS150")) {
                        sendStartupCommand(outputStream, true);
                    }
                }
            }

            // The buffer is reused for every read; feed is given the count, so old bytes past it
            // are ignored.
            byte[] readData = new byte[1024];

            while (!thr.isInterrupted() && (stopFlag == null || !stopFlag.get())) {

                int readCount = 0;
                try {
                    // A SocketTimeoutException leaves readCount at 0, which is treated as no data
                    // and followed by a 25 ms sleep. Any other exception ends this connection, and
                    // the outer loop closes it and reconnects.
                    readCount = inputStream.read(readData);
                }
                catch (SocketTimeoutException timeout) {
                }
                catch (Exception readErr) {
                    Log.v("HptGpsUsb", "Device read exception: " + readErr.toString());
                    break;
                }
                if (thr.isInterrupted() || stopFlag != null && stopFlag.get()) {
                    break;
                }
                if (readCount > 0) {
                    parser.feed(readData, readCount);
                } else {
                    // Throttle the loop a bit:
                    try {
                        Thread.sleep(25);
                    }
                    catch (Exception e4) {}
                }
            }
            // lastAttemptTime is not stamped on disconnect, so a reconnect is tried as soon as the
            // interval since the last failure has passed.
            Log.v("HptGpsUsb", "Device disconnect");
        }

        // Runs only when the outer loop ends on a stop or interrupt, closing whatever the last
        // pass left open.
        if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Exception ex2) {}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex2) {}
            }
            if (port != null) {
                try {
                    port.close();
                }
                catch (Exception ex2) {}
            }
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex2) {}
        }

    }

    /**
     * A failed write is only logged; the connection goes on and reading starts anyway.
     */
    private void sendInitString(OutputStream outputStream, String initString) {
        Log.v("HptGpsUsb", "Initializing GPS");
        try {
            byte[] initBytes = AppUtils.hexStringToBytes(initString);
            outputStream.write(initBytes);
        }
        catch (Exception e) {
            Log.w("HptGpsUsb", "Exception when sending GPS init data: " + e.toString());
        }
    }

    private void sendStartupCommand(OutputStream ostream, boolean reset) {
    }

    /**
     * Sets lastAttemptTime to 0 so the first attempt is made at once, and gives each thread a new
     * stop flag; it always returns true.
     */
    private boolean startThread() {
        lastAttemptTime = 0;
        // Set up the control structures:
        stopFlag = new AtomicBoolean(false);
        // Create and start the location receiver thread:
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                runConnectionLoop();
            }
        };
        workerThread = new Thread(runnable);
        workerThread.start();
        return true;
    }

    /**
     * Clears the field, sets the flag, interrupts, then polls every 100 ms for up to 3 seconds. It
     * stops waiting early if the calling thread is interrupted. The worker may still be alive when
     * this returns; it closes its own resources when its loop ends.
     */
    private void stopThread() {
        Thread thr = workerThread;
        workerThread = null;
        AtomicBoolean stopFlag = this.stopFlag;
        if (stopFlag != null) {
            stopFlag.set(true);
        }
        // Hit with a big hammer if it's not done yet:
        if (thr != null && thr.isAlive()) {
            thr.interrupt();
        }
        // Wait until the receiver thread has expired:
        if (thr != null) {
            double maxTime = AppUtils.currentTimeSeconds() + 3.0;
            while (thr.isAlive() && AppUtils.currentTimeSeconds() < maxTime) {
                try {
                    Thread.sleep(100);
                }
                catch (Exception ex) {
                    break;
                }
            }
        }
        // Do a sanity check on the stop:
        if (thr != null && thr.isAlive()) {
            Log.w("HptGpsUsb", "Timeout waiting for thread shutdown");
        }
    }
    /**
     * close() can run twice, once directly and once from here; on the second call context and
     * workerThread are already null, so only the flag is set again.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
    /**
     * The receiver is unregistered and the context dropped before the thread is stopped and the
     * manager released.
     */
    public void close() {
        // Unhook the permission receiver:
        if (context != null) {
            if (usbReceiver != null) {
                try {
                    context.unregisterReceiver(usbReceiver);
                }
                catch (IllegalArgumentException e) {
                    // The receiver was never registered (old OS or failed USB setup).
                }
            }
            // Done with the context:
            context = null;
        }
        stopThread();
        usbManager = null;
    }
    // Create a receiver once for USB permissions:
    private static final String USB_PERMISSION = "com.obmeno.gpsusb.USB_PERMISSION";
    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(23)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeno.gpsusb.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    // "device" and "permission" are the values of UsbManager.EXTRA_DEVICE and
                    // UsbManager.EXTRA_PERMISSION_GRANTED.
                    UsbDevice thisDevice = (UsbDevice) intent.getParcelableExtra("device");
                    UsbDeviceInfo info = new UsbDeviceInfo(thisDevice);
                    boolean granted = intent.getBooleanExtra("permission", false);
                    if (granted) {
                        // Reset the last connection attempt time so the worker thread
                        // connects right away instead of waiting for the next interval.
                        if (thisDevice != null) {
                            Log.i("HptGpsUsb", "Permission granted for device: " + info.name);
                            lastAttemptTime = 0;
                        }
                    } else {
                        // On denial pendingDeviceName stays set, so the worker does not ask again
                        // for that device until the device list empties or another device is
                        // chosen.
                        Log.w("HptGpsUsb", "Permission denied for device: " + info.name);
                    }
                }
            }
        }
    };
}
