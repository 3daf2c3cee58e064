/*
 * Bridges one local TCP client at a time to a USB serial device. The constructor checks the
 * Android version, registers a receiver for USB permission results and starts a thread that
 * listens on the first free loopback port from 60089 to 60098. For each client, runProxyLoop picks
 * a device, requests permission or opens the device as a serial port, writes a bracketed status
 * line to the client, and then lets two StreamForwarder threads copy bytes each way until either
 * one ends. lastAttemptTime is shared with the permission receiver and makes clients wait after a
 * failed or incomplete attempt. shutdown unregisters the receiver and stops the thread.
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
import app.hpt.StreamForwarder;
import app.hpt.UsbDeviceInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbProxyServer {
    private final static String TAG = "HptObdUsbProxy";
    private final static boolean LOGV = true;
    /**
     * The PendingIntent and the IntentFilter both use this action, so grants and denials are
     * delivered to permissionReceiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.obmeno.obdusbproxy.USB_PERMISSION";

    private Context context = null;
    /**
     * Left null when the OS is below API 23 or the USB service could not be obtained; in that case
     * no server thread is started.
     */
    private UsbManager usbManager = null;
    private ServerSocket serverSocket = null;
    /**
     * Sets the retry window after a failure to 20 instead of 6, in currentTimeSeconds units.
     */
    private boolean longWait = false;
    /**
     * Created anew by each startServer call. The loop thread keeps its own reference, so setting
     * this flag stops that loop even after stopServer clears the field.
     */
    private AtomicBoolean stopFlag = null;
    /**
     * Kept so that stopServer can interrupt the thread and wait for it to end.
     */
    private Thread serverThread = null;
    /**
     * Passed to both StreamForwarders. Every constructor sets it to 15, or to 300 with
     * fatalityMode, so the initial 10 is never used.
     */
    private double timeout = 10;
    /**
     * Time of the last failed or incomplete attempt, in AppUtils.currentTimeSeconds() units. Clients that
     * arrive within the wait window after it get "[USB WAIT]".
     */
    private double lastAttemptTime = 0;
    /**
     * When non-empty, only a device whose name equals this value is used. When null or empty,
     * device flags decide the choice.
     */
    private String deviceName = null;
    /**
     * A positive value replaces the automatically chosen baud rate, except for the one device name
     * that forces 3000000.
     */
    private int baudOverride = 0;
    /**
     * Description of the device whose permission request is still unanswered. It is written from
     * both the loop thread and the receiver. While it matches the chosen device, new clients are
     * dropped without a status line instead of triggering another request.
     */
    private volatile String pendingPermissionDevice = null;
    /**
     * Built once in the constructor and reused for every permission request.
     */
    private PendingIntent permissionIntent = null;
    /**
     * On a grant, lastAttemptTime is cleared so the next client tries at once. A denial clears the
     * pending request, so a new request is made once the normal wait window has passed.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    UsbDeviceInfo info = new UsbDeviceInfo(device);
                    boolean permitted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permitted) {
                        // A grant resets the wait window only when the intent carries a device.
                        if (device != null) {
                            Log.i(TAG, "Permission granted for device: " + info.name);

                            // Allow the next attempt right away
                            lastAttemptTime = 0;
                        }
                    }
                    else {
                        Log.w(TAG, "Permission denied for device: " + info.name);
                        pendingPermissionDevice = null;
                    }
                }
            }
        }
    };

    /**
     * Delegates with waitVeryLong and fatalityMode both false; every constructor ends in the
     * five-argument one.
     */
    public UsbProxyServer(final Context ctx, final String devName, final int baud) {
        this(ctx, devName, baud, false);
    }

    public UsbProxyServer(final Context ctx, final String devName, final int baud, final boolean waitVeryLong) {
        this(ctx, devName, baud, waitVeryLong, false);
    }

    /**
     * All setup runs here. Below API 23, no receiver is registered and no server runs. If
     * registering the receiver throws after usbManager was set, the server still starts without a
     * receiver.
     */
    public UsbProxyServer(final Context ctx, final String devName, final int baud, final boolean waitVeryLong, boolean fatalityMode) {
        context = ctx;
        deviceName = devName;
        baudOverride = baud;
        longWait = waitVeryLong;
        timeout = fatalityMode ? 300 : 15;

        if (LOGV) {
            Log.i(TAG, "Starting for device: '" + deviceName + "'");
        }

        usbManager = null;

        // With a null context only the version check runs and no message is shown.
        boolean success = checkOtgSupport(null);
        if (!success) {
            if (LOGV) {
                Log.i(TAG, "OS version is below our minimum!");
            }
        }
        else {
            try {
                usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

                // Prepare the broadcast for USB permission requests
                permissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                ctx.registerReceiver(permissionReceiver, filter);
            }
            catch (Exception e) {
                Log.w(TAG, "Exception setting up USB services: " + e.toString());
            }

            if (usbManager == null) {
                if (LOGV) {
                    Log.i(TAG, "No USB OTG capability!");
                }
            }

            if (usbManager != null) {
                // The result of startServer is ignored, so when no port is free the object is left
                // with no server thread.
                startServer();
            }
        }
    }

    /**
     * Body of the server thread. Fields are copied into locals on entry, so stopServer clearing
     * them does not disturb a running loop. Each pass first closes whatever the previous client
     * left open and then waits for a new client, so every continue below leads back to that
     * cleanup.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void runProxyLoop() {
        final ServerSocket serverSocket = this.serverSocket;
        final AtomicBoolean stopFlag = this.stopFlag;

        final Thread thisThread = Thread.currentThread();
        Socket socket = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        InputStream usbInputStream = null;
        OutputStream usbOutputStream = null;
        usb.serial.driver.UsbSerialPort usbSerialPort = null;
        UsbDeviceConnection connection = null;

        // The interrupt and stop flag are checked again after accept and inside the forwarding
        // loop.
        while ((!thisThread.isInterrupted()) && ((stopFlag == null) || (!stopFlag.get()))) {
            // Closing runs from the client side toward the device: streams before their socket,
            // and the serial port before the UsbDeviceConnection it was built on. Close errors are
            // ignored, so one failed close does not skip the rest.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
                outputStream = null;
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
                inputStream = null;
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
                socket = null;
            }

            if (usbOutputStream != null) {
                try {
                    usbOutputStream.close();
                } catch (Exception ignored) {
                }
                usbOutputStream = null;
            }

            if (usbInputStream != null) {
                try {
                    usbInputStream.close();
                } catch (Exception ignored) {
                }
                usbInputStream = null;
            }

            if (usbSerialPort != null) {
                try {
                    usbSerialPort.close();
                }
                catch (Exception ignored) {
                }
                usbSerialPort = null;
            }

            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ignored) {
                }
                connection = null;
            }

            // Wait for a connection
            try {
                // Together with the 500 ms accept timeout, this pause means the stop conditions
                // are checked about every 550 ms while no client connects.
                Thread.sleep(50);
            }
            catch (Exception ignored) {
            }

            try {
                // accept throws on its timeout or when stopServer closes the socket. The exception
                // is swallowed and socket stays null, so the pass ends and the loop condition is
                // checked again.
                socket = serverSocket.accept();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            }
            catch (Exception ignored) {
            }

            if ((socket != null) && (inputStream != null) && (outputStream != null)) {
                // We need a connection now...
                if ((thisThread.isInterrupted()) || ((stopFlag != null) && (stopFlag.get()) )) {
                    continue;
                }

                try {
                    socket.setTcpNoDelay(true);
                    // The 250 ms read timeout applies to the client input that the TCP->USB
                    // forwarder reads.
                    socket.setSoTimeout(250); // 250ms
                }
                catch (Exception e) {
                    Log.w(TAG, "Exception setting socket options: " + e.toString());
                }

                // Example: after a failure recorded at time 100 with longWait false, clients
                // arriving before 106 get "[USB WAIT]". Each is held for 1 second and then closed
                // at the start of the next pass.
                double waitTime = longWait ? 20 : 6;
                if (AppUtils.currentTimeSeconds() < (lastAttemptTime + waitTime)) {
                    // Let's not try too fast after a failure
                    String msg = "[USB WAIT]\r\n";
                    try {
                        outputStream.write(msg.getBytes());
                        Thread.sleep(1000);
                    }
                    catch (Exception ignored) {
                    }
                    continue;
                }

                boolean gotConnection = false;
                String portName = "";
                try {
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    if ((deviceList != null) && (deviceList.size() > 0)) {
                        UsbDevice targetDevice = null;
                        boolean done = false;

                        // Candidates are devices UsbSerialPort.isSupported accepts whose flags are 0 or include
                        // value 2. The first candidate is kept as a fallback. A device is an
                        // explicit match when its name equals deviceName, or, with no name given,
                        // when it has flag 2.
                        for (UsbDevice device : deviceList.values()) {
                            if (!usb.serial.driver.UsbSerialPort.isSupported(device)) {
                                continue;
                            }
                            UsbDeviceInfo deviceInfo = new UsbDeviceInfo(device);

                            boolean vpiFlag = false;
                            if ((deviceInfo.flags & 2) != 0) {
                                vpiFlag = true;
                            }

                            // Skips devices that have any flag set unless bit 2 is among them.
                            if ((deviceInfo.flags != 0) && (!vpiFlag)) {
                                continue;
                            }

                            // The first candidate becomes the fallback.
                            if (targetDevice == null) {
                                targetDevice = device;
                            }

                            // After the check above, a candidate with nonzero flags always has bit
                            // 2, so with no name given the match test reduces to flags != 0.
                            // Example: no name, devices A (flags 0) and B (flags 2) gives B; with
                            // only A present, A is used as the fallback.
                            if (((deviceName == null) || (deviceName.length() <= 0)) &&
                                ((deviceInfo.flags == 0) || (!vpiFlag)))
                            {
                                // No device name given, and not a VPI2: not an explicit match
                            }
                            else if ((deviceName != null) && (deviceName.length() > 0) && (deviceInfo.name.compareTo(deviceName) != 0)) {
                                // User specified a name and this isn't it
                            }
                            else {
                                targetDevice = device;
                                done = true;
                            }

                            if (done) {
                                break;
                            }
                        }

                        // As a result, the fallback is used only when no name is given. A named
                        // device that is absent leads to "[USB NOT FOUND]".
                        if ((!done) && ((deviceName != null) && (deviceName.length() != 0))) {
                            // Drop the fallback device if a device name was specified but was not found
                            targetDevice = null;
                        }

                        if (targetDevice != null) {
                            UsbDeviceInfo targetInfo = new UsbDeviceInfo(targetDevice);
                            portName = targetInfo.name;
                            // A new permission request leaves gotConnection false, so this client
                            // gets "[USB NOT FOUND]" and lastAttemptTime is set. A grant then
                            // clears lastAttemptTime in permissionReceiver, so the next client
                            // tries at once. While the same request is pending, continue drops the
                            // client with no message and no new timestamp.
                            if (!usbManager.hasPermission(targetDevice)) {
                                String name = targetInfo.description;
                                if ((pendingPermissionDevice == null) || (pendingPermissionDevice.compareTo(name) != 0)) {
                                    // New device permission request to be made
                                    pendingPermissionDevice = name;
                                    if (LOGV) {
                                        Log.i(TAG, "Requesting permission to use " + portName);
                                    }
                                    usbManager.requestPermission(targetDevice, permissionIntent);
                                }
                                else {
                                    // Still waiting for a response
                                    continue;
                                }
                            }
                            else {
                                // Have permission! Attempt the connection
                                if (LOGV) {
                                    Log.i(TAG, "Connecting to " + portName);
                                }
                                // Permission is held, so any earlier pending request counts as
                                // settled.
                                pendingPermissionDevice = null;

                                // A null connection leaves gotConnection false and is reported to
                                // the client as not found.
                                connection = usbManager.openDevice(targetDevice);
                                if (connection != null) {
                                    int baudRate;

                                    // Try to auto-detect OBDLink MX
                                    baudRate = usb.serial.driver.UsbSerialPort.isBt35Dongle(targetDevice) ? 115200 : 38400;
                                    if (portName.toUpperCase(Locale.US).contains("OBDLINK")) {
                                        // Assume OBDLink MX
                                        baudRate = 115200;
                                    }

                                    if (baudOverride > 0) {
                                        baudRate = baudOverride;
                                    }

                                    boolean is2 = false;
                                    if (portName.toUpperCase(Locale.US).contains("HP TUNERS MPVI2")) {
                                        is2 = true;
                                        baudRate = 3000000;
                                    }

                                    // If open fails, usbSerialPort is dropped but connection stays
                                    // set, so the device connection is closed at the next pass.
                                    usbSerialPort = usb.serial.driver.UsbSerialPort.create(targetDevice, connection);
                                    boolean isOpen = usbSerialPort.open();
                                    if (isOpen) {
                                        usbSerialPort.setBaudRate(baudRate);
                                        usbSerialPort.setDataBits(8);
                                        usbSerialPort.setParity(0);
                                        usbSerialPort.setStopBits(1);
                                        usbSerialPort.setFlowControl(0);

                                        if (LOGV) {
                                            String baudMsg = "";
                                            if (!is2) {
                                                if (baudOverride <= 0) {
                                                    baudMsg = "automatic, ";
                                                }
                                                else {
                                                    if (baudOverride != baudRate) {
                                                        baudMsg = "override, ";
                                                    }
                                                }
                                                baudMsg += String.format(Locale.US, "%d baud", baudRate);
                                            }
                                            else {
                                                baudMsg = "MPVI2";
                                            }
                                            Log.i(TAG, "Serial connection ready (" + baudMsg + ")");
                                        }

                                        gotConnection = true;
                                    }
                                    else {
                                        if (LOGV) {
                                            Log.i(TAG, "Serial connection failed!");
                                        }
                                        usbSerialPort = null;
                                    }
                                }
                                else {
                                    if (LOGV) {
                                        Log.i(TAG, "Device connection failed!");
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // With no USB devices attached, any pending request is forgotten, so a
                        // device attached later triggers a fresh request.
                        pendingPermissionDevice = null;
                    }
                }
                catch (Exception e) {
                    Log.w(TAG, "Exception during USB connection attempt: " + e.toString());
                    // A serial port that was already created is still used
                    gotConnection = (usbSerialPort != null);
                }

                if (gotConnection) {
                    // Setup the streams
                    usbInputStream = null;
                    try {
                        // If either constructor throws, the missing stream makes the check below
                        // fail. The client is then closed on the next pass without a status line
                        // or a new timestamp.
                        usbInputStream = new usb.serial.driver.UsbInputStream(usbSerialPort);
                        usbOutputStream = new usb.serial.driver.UsbOutputStream(usbSerialPort);

                        // Clean up old data
                        Thread.sleep(500);
                        // After a 500 ms settle, bytes already buffered from the device are
                        // skipped, so stale device output is not forwarded to the new client.
                        usbInputStream.skip(usbInputStream.available());

                    }
                    catch (Exception e) {
                        Log.d(TAG, "Exception when setting up USB streams: " + e.toString());
                    }
                    if ((usbInputStream != null) && (usbOutputStream != null)) {
                        // Connected
                        if ((!thisThread.isInterrupted()) && ((stopFlag == null) || (!stopFlag.get()) )) {
                            // Quotes, brackets and line breaks are removed, so the name cannot end
                            // the quoted field or the bracketed line early.
                            String connString = portName.replace("\"", " ").replace("[", " ").replace("]", " ");
                            connString = connString.replace("\r", "").replace("\n", "");

                            String msg = "[USB CONNECT: \"" + connString + "\"]\r\n";
                            // Send connection message
                            try {
                                outputStream.write(msg.getBytes());
                            }
                            catch (Exception e) {
                                // If the client is already gone, no forwarders start; the pass
                                // ends and cleanup runs.
                                continue; // drop out!
                            }

                            if (LOGV) {
                                Log.v(TAG, "Device connected. Starting threads");
                            }

                            // Init the threads
                            StreamForwarder tcpToUsb = new StreamForwarder(4096, inputStream, usbOutputStream, "TCP->USB", timeout);
                            Thread tcpToUsbThread = new Thread(tcpToUsb);
                            tcpToUsbThread.start();

                            StreamForwarder usbToTcp = new StreamForwarder(512, usbInputStream, outputStream, "USB->TCP", timeout);
                            Thread usbToTcpThread = new Thread(usbToTcp);
                            usbToTcpThread.start();

                            // Loop until threads "end"
                            boolean shutdown = false;
                            // Polls every 100 ms. When one forwarder has ended, or on shutdown,
                            // the other forwarder is stopped and interrupted, and the loop exits
                            // at once without waiting for that thread to finish.
                            while (true) {
                                if ((thisThread.isInterrupted()) || ((stopFlag != null) && (stopFlag.get()) )) {
                                    shutdown = true;
                                }

                                boolean tcpOk = tcpToUsbThread.isAlive();
                                boolean usbOk = usbToTcpThread.isAlive();

                                // end conditions
                                if (((!tcpOk) || (shutdown)) && usbOk) {
                                    usbToTcp.stop();
                                    usbToTcpThread.interrupt();
                                }

                                if (((!usbOk) || (shutdown)) && tcpOk) {
                                    tcpToUsb.stop();
                                    tcpToUsbThread.interrupt();
                                }

                                if ((tcpOk && usbOk) && !shutdown) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception ignored) {
                                    }
                                }
                                else {
                                    break;
                                }
                            }

                            if (LOGV) {
                                Log.v(TAG, String.format("Connection ending. shutdown = %b", shutdown));
                            }

                            // If either direction never wrote anything, the session counts as
                            // failed and starts the wait window. A session that moved data both
                            // ways leaves lastAttemptTime unchanged.
                            if (!usbToTcp.hasWritten() || (!tcpToUsb.hasWritten())) {
                                if (LOGV) {
                                    Log.v(TAG, "Connection appeared incomplete");
                                }
                                lastAttemptTime = AppUtils.currentTimeSeconds();
                            }
                        }
                    }
                    else {
                        if (LOGV) {
                            Log.d(TAG, "Failed to get stream(s) for device connection");
                        }
                    }
                }
                else {
                    // "Not found" situation
                    lastAttemptTime = AppUtils.currentTimeSeconds();

                    // Send error
                    String msg = "[USB NOT FOUND]\r\n";
                    // The 1 second sleep holds the client after the error line until the next pass
                    // closes it; if the write fails, the sleep is skipped.
                    try {
                        outputStream.write(msg.getBytes());
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                        // Allow error cycle
                    }
                }
            }
        }
        // Same cleanup as at the top of the loop, for whatever the last pass left open.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }

        if (usbOutputStream != null) {
            try {
                usbOutputStream.close();
            } catch (Exception ignored) {
            }
        }

        if (usbInputStream != null) {
            try {
                usbInputStream.close();
            } catch (Exception ignored) {
            }
        }

        if (usbSerialPort != null) {
            try {
                usbSerialPort.close();
            }
            catch (Exception ignored) {
            }
        }

        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Minimum is API level 23. With a non-null context, a too-low level also shows a message to
     * the user.
     */
    public static boolean checkOtgSupport(Context cx) {
        boolean success = true;
        if (android.os.Build.VERSION.SDK_INT < 23) {
            success = false;
            if (cx != null) {
                String message = "Sorry, this USB OTG functionality needs a newer version of Android. Please update your device to Android 6.0 or newer, if possible.";
                AppUtils.showMessage(cx, message);
            }
        }
        return success;
    }

    private boolean startServer() {
        // Open the server socket
        ServerSocket s = null;

        // Uses the first port from 60089 to 60098 that binds on the loopback address, so only
        // local clients can connect.
        for (int port = 60089; port < 60099; port++) {
            s = null;
            try {
                s = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
            } catch (Exception ex) {
                // Failed to open socket on this port
            }
            if (s != null) {
                break;
            }
        }

        if (s == null) {
            Log.w(TAG, "Failed to get a server socket");
            return false;
        }

        try {
            // This accept timeout is what lets the loop notice the stop flag while no client
            // connects.
            s.setSoTimeout(500); // 500ms timeout on socket accepts
        } catch (Exception ex) {
            if (LOGV) {
                Log.i(TAG, "Failed to set server socket options. Exception: " + ex.toString());
            }
        }

        // Both fields are set before the thread starts, because runProxyLoop copies serverSocket
        // and stopFlag into locals on entry.
        lastAttemptTime = 0;
        serverSocket = s;
        stopFlag = new AtomicBoolean(false);

        // Start the server thread
        serverThread = new Thread(new Runnable() {
            public void run() {
                runProxyLoop();
            }
        });
        serverThread.start();

        return true;
    }

    /**
     * Clears the fields, sets the flag and interrupts the thread, then closes the socket so a
     * blocked accept returns at once. It then waits up to about 3 currentTimeSeconds units,
     * polling every 100 ms, and only logs if the thread is still alive. An interrupt of the caller
     * ends the wait early.
     */
    private void stopServer() {
        Thread thread = serverThread;
        serverThread = null;

        ServerSocket s = serverSocket;
        serverSocket = null;

        AtomicBoolean stopTrigger = stopFlag;

        if (stopTrigger != null) {
            stopTrigger.set(true);
        }

        if (thread != null) {
            if (thread.isAlive()) {
                thread.interrupt();
            }
        }

        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
            }
        }

        if (thread != null) {
            double start = AppUtils.currentTimeSeconds();
            double elapsed = 0;
            while ((thread.isAlive()) && (elapsed < (start + 3))) {
                try {
                    Thread.sleep(100);
                    elapsed = AppUtils.currentTimeSeconds();
                } catch (Exception e) {
                    break;
                }
            }

            if (thread.isAlive()) {
                Log.w(TAG, "Timeout waiting for thread shutdown");
            }
        }
    }

    /**
     * A second call skips unregistering because context is already null, and stopServer finds the
     * fields already cleared. Unregistering throws IllegalArgumentException when the receiver was
     * never registered, as on an old OS or a failed setup; that case is only logged.
     */
    public void shutdown() {
        if (context != null) {
            if (permissionReceiver != null) {
                try {
                    context.unregisterReceiver(permissionReceiver);
                }
                catch (IllegalArgumentException e) {
                    Log.w(TAG, "Receiver was not registered: " + e.toString());
                }
            }

            context = null;
        }
        stopServer();
        usbManager = null;
    }

    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }
}
