/*
 * Opens RFCOMM client sockets to already paired Bluetooth devices and offers small adapter status
 * helpers. connect filters the bonded devices by name, address or name prefix and hands each match
 * to connectDevice2, which enforces a process-wide gap between connection starts through
 * nextConnectTime and tries up to three ways of creating a socket. Each socket goes to
 * connectOrClose2, which runs the blocking connect on a worker thread and waits with a timeout,
 * closing failures through closeSocket. A cancel flag and the caller's interrupt status are
 * checked at each stage, so another thread can abort a connection in progress.
 */
package app.hpt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class BluetoothSocketHelper
{
    /**
     * Earliest wall-clock time in milliseconds at which connectDevice2 may start; shared by all
     * threads, it starts at 0 so the first call is never throttled.
     */
    private static AtomicLong nextConnectTime = new AtomicLong();


    public static void resetState() {
        // Setting the gate to now lets the next connectDevice2 call proceed immediately.
        nextConnectTime.set((long)(AppUtils.currentTimeSeconds()*1000.0));
    }



    public static void closeSocket(BluetoothSocket socket)
    {
        if (socket != null) {
            // Workaround for a BluetoothSocket close bug, applied on API levels 17 to 20 only:
            // shuts down and releases the internal socket and file descriptor before closing
            if ((Build.VERSION.SDK_INT >= 17) && (Build.VERSION.SDK_INT <= 20)) {
                try {
                    fixSocketCloseBug(socket);
                } catch (Exception ex) {
                    Log.d("HptBtConnect", "Exception during BluetoothSocket close bug fix: " + ex.toString());
                }
            }
            // close socket
            try {
                // Exceptions from close, like those from the workaround above, are dropped, so
                // callers never see an exception from this method.
                socket.close();
            } catch (Exception ex) {}
        }
    }

    private static void fixSocketCloseBug(BluetoothSocket socket) throws IOException
    {
        // Locks the socket while its private mSocket and mPfd fields are read by reflection, shut
        // down, closed and set to null, so the later close finds nothing left to release. A
        // missing field is only logged; an IOException from shutdown or close propagates to
        // closeSocket, which logs it.
        synchronized (socket) {
            LocalSocket mSocket = null;
            Field fieldSocket = null;
            try {
                fieldSocket = socket.getClass().getDeclaredField("mSocket");
                fieldSocket.setAccessible(true);
                mSocket = (LocalSocket)fieldSocket.get(socket);
            } catch (Exception e) {
                Log.d("HptBtConnect", "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }
            if (mSocket != null) {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                try {
                    fieldSocket.set(socket, null);
                } catch (Exception e) {
                    Log.d("HptBtConnect", "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }
            ParcelFileDescriptor mPfd = null;
            Field fieldPfd = null;
            try {
                fieldPfd = socket.getClass().getDeclaredField("mPfd");
                fieldPfd.setAccessible(true);
                mPfd = (ParcelFileDescriptor)fieldPfd.get(socket);
            } catch (Exception e) {
                Log.d("HptBtConnect", "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }
            if (mPfd != null) {
                mPfd.close();
                try {
                    fieldPfd.set(socket, null);
                } catch (Exception e) {
                    Log.d("HptBtConnect", "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }


    public static BluetoothSocket connectDevice2(BluetoothAdapter adapter, BluetoothDevice device, UUID serviceGuid, boolean longTimeout, boolean allowInsecure, boolean reflectionConnect, AtomicBoolean cancel)
    {
        if ((adapter == null) || (device == null)) {
            Log.e("HptBtConnect", "Null adapter or device in connectDevice()");
            return null;
        }

        // delay required between making connections
        double now = AppUtils.currentTimeSeconds();
        // Each call that passes the gate pushes it to now plus the connect timeout plus one
        // second: a short-timeout call at 100.0 s sets it to 106000 ms, and any call before then
        // returns null without trying.
        long timeNowMillis = (long)(now * 1000.0);
        if (timeNowMillis < nextConnectTime.get()) {
            Log.v("HptBtConnect", "Wait required before making another connection attempt");
            return null;
        }
        double connectTimeout = (longTimeout ? 15.0 : 5.0);
        nextConnectTime.set((long)((now + connectTimeout + 1.0) * 1000.0));

        // The caller's thread is checked for interruption before each attempt, alongside the
        // cancel flag.
        Thread currentThread = Thread.currentThread();

        int maxAttempts = 3;
        // Socket creation methods are tried in order and the first socket that connects is
        // returned; connectOrClose2 closes each socket that fails.
        for (int attempt = 0; attempt < maxAttempts; attempt++) {

            // check abort/cancel
            if (currentThread.isInterrupted() || ((cancel != null) && cancel.get()))
                return null;

            // Discovery is cancelled before each attempt because an ongoing scan slows down
            // connections.
            adapter.cancelDiscovery();
            BluetoothSocket socket = null;

            switch(attempt)
            {
                case 0: // default
                    try {
                        // This continue skips the rest of the loop body for attempt 0, connect
                        // step included, so with reflectionConnect false the first real try is
                        // attempt 1.
                        if (!reflectionConnect)
                            continue;

                        Class<?> clazz = device.getClass();
                        Class<?>[] paramTypes = new Class<?>[] {Integer.TYPE};
                        // Invokes the non-public createRfcommSocket(int) by reflection with
                        // channel 1, connecting to a fixed channel instead of one found from a
                        // service UUID.
                        java.lang.reflect.Method m = clazz.getMethod("createRfcommSocket", paramTypes);

                        if (m == null)
                            continue;
                        Object[] params = new Object[] { Integer.valueOf(1) };
                        socket = (BluetoothSocket)m.invoke(device, params);
                    } catch (Exception ex) {}
                    break;

                case 1: // default without reflection
                    try {
                        // Without a service UUID, attempts 1 and 2 create no socket and are passed
                        // over.
                        socket = ((serviceGuid != null) ? device.createRfcommSocketToServiceRecord(serviceGuid) : null);
                    } catch (Exception ex) {}

                    break;

                case 2: // insecure
                    try {
                        // The insecure variant runs only when allowInsecure is set.
                        socket = ((allowInsecure && (serviceGuid != null)) ? device.createInsecureRfcommSocketToServiceRecord(serviceGuid) : null);
                    } catch (Exception ex) {}

                    break;
            }

            // try connect using socket
            if ((socket != null) && BluetoothSocketHelper.connectOrClose2(socket, longTimeout ? 15.0 : 5.0, cancel)) {
                Log.v("HptBtConnect", String.format("Bluetooth socket connected using method #%d", attempt));
                return socket;
            }
        } // for (method #) ...
        return null;
    }


    public static boolean connectOrClose2(BluetoothSocket socket, double timeout, AtomicBoolean cancel)
    {
        if (socket == null) {
            Log.e("HptBtConnect", "Null socket in connectOrClose()");
            return false;
        }

        if (timeout <= 0.0)
            return false; // a timeout of zero or less is invalid


        // Connection is attempted on a separate Thread because
        // BluetoothSocket.connect() doesn't support a timeout or cancellation

        double endTime = AppUtils.currentTimeSeconds() + timeout;

        // Set by the worker thread and read here only after the worker has finished, so a connect
        // that completes after the deadline is not counted.
        final AtomicBoolean connected = new AtomicBoolean(false);

        // run a thread to try connecting the socket
        final BluetoothSocket bluetoothSocket = socket;
        final Thread socketThread =
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            bluetoothSocket.connect();
                            connected.set(true);
                        } catch (Exception ex) {}
                    }
                });

        // wait on the thread
        socketThread.start();

        final Thread currentThread = Thread.currentThread();

        // Polls every 100 ms until the worker ends, the deadline passes, the caller is interrupted
        // or cancel is set; an interrupted sleep restores the flag so the loop condition sees it
        // and exits.
        while (socketThread.isAlive() &&
                (AppUtils.currentTimeSeconds() < endTime) &&
                (!currentThread.isInterrupted()) &&
                ((cancel == null) || (!cancel.get())))
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                currentThread.interrupt();
            }
        }

        boolean result = false;

        // A worker still alive means timeout, interruption or cancel; it is interrupted, the
        // result stays false, and closing the socket below is what aborts its blocked connect().
        if (socketThread.isAlive())
            socketThread.interrupt();
        else
            result = connected.get();

        if (!result)
            BluetoothSocketHelper.closeSocket(socket);

        return result;
    }


    public static BluetoothSocket connect(BluetoothAdapter adapter, String deviceName, String remoteAddress, boolean longTimeout, boolean allowInsecure, AtomicBoolean cancel, String[] deviceNamePrefixes)
    {
        // A missing or disabled adapter returns null before any device is examined.
        if ((adapter == null) || (!adapter.isEnabled()))
            return null;

        // Empty strings count as absent, so an empty name falls through to address or prefix
        // matching.
        if ((deviceName != null) && (deviceName.length() == 0))
            deviceName = null;
        if ((remoteAddress != null) && (remoteAddress.length() == 0))
            remoteAddress = null;

        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if ((bondedDevices != null) && (bondedDevices.size() > 0)) {
            Thread currentThread = Thread.currentThread();
            for (BluetoothDevice device : bondedDevices) {
                // check abort/cancel
                if (currentThread.isInterrupted() || ((cancel != null) && cancel.get()))
                    break;

                // try to connect to device
                String bondedDeviceName = device.getName();
                if (bondedDeviceName == null)
                    bondedDeviceName = "";
                boolean nameMatched = false;
                // A given deviceName must match exactly, ignoring case; with neither name nor
                // address, a device qualifies only if its name starts with a non-empty prefix,
                // e.g. prefix 'ABC' matches 'abc-1'; with only an address every name passes. With
                // no name, address or prefixes nothing matches.
                if (deviceName != null)
                    nameMatched = (bondedDeviceName.compareToIgnoreCase(deviceName) == 0);
                else if (remoteAddress == null) {
                    // maybe include devices having names with this prefix string
                    if ((deviceNamePrefixes != null) && (deviceNamePrefixes.length > 0)) {
                        for (String m : deviceNamePrefixes) {
                            if ((m != null) && (m.length() > 0)) {
                                int length = m.length();
                                if (bondedDeviceName.length() >= length)
                                    if (bondedDeviceName.substring(0, length).compareToIgnoreCase(m) == 0) {
                                        nameMatched = true;
                                        break;
                                    }
                            }
                        }
                    }
                }
                else
                    nameMatched = true; // only the address selects the device
                if (!nameMatched)
                    continue;
                // check paired device's address
                String bondedAddress = device.getAddress();
                if (bondedAddress == null)
                    bondedAddress = "";
                // A given address must also match, ignoring case, even when the name already
                // matched.
                if ((remoteAddress != null) && (bondedAddress.compareToIgnoreCase(remoteAddress) != 0))
                    continue;

                Log.v("HptBtConnect", String.format("Attempting connection to '%s' (%s), LongTimeout: %b, AllowInsecure: %b", bondedDeviceName, bondedAddress, longTimeout, allowInsecure));
                // abort here?
                if (currentThread.isInterrupted() || ((cancel != null) && cancel.get()))
                    return null;

                // Reflection attempt 0 is turned off, so each device gets at most the secure and,
                // if allowed, the insecure attempt on the fixed service UUID; a throttled or
                // failed device moves the loop on to the next bonded device.
                BluetoothSocket socket = connectDevice2(
                        adapter,
                        device,
                        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"),
                        longTimeout,
                        allowInsecure,
                        false,
                        cancel);

                if (socket != null)
                    return socket;
            }
        }
        return null;
    }


    // can call isBluetoothEnabled() instead to return boolean result
    // returns -1 if Bluetooth is NOT enabled
    public static int getBondedDeviceCount()
    {
        Set<BluetoothDevice> pairedDevices = BluetoothSocketHelper.getEnabledBondedDevices();
        if (pairedDevices != null)
            return pairedDevices.size();
        else
            return -1;
    }


    // returns null if everything is okay
    public static String getBluetoothStatusMessage()
    {
        int pairedDeviceCount = BluetoothSocketHelper.getBondedDeviceCount();
        // A count of -1 maps to the disabled message and 0 to the no-pairing message.
        return (pairedDeviceCount < 0 ? "Bluetooth is not enabled on this device!" : (pairedDeviceCount == 0 ? "No Bluetooth devices are paired!" : null));
    }


    public static Set<BluetoothDevice> getEnabledBondedDevices() {
        BluetoothAdapter adapter = null;
        try {
            // An exception from getDefaultAdapter is treated the same as having no adapter.
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ex) {}
        if ((adapter == null) || !adapter.isEnabled())
            // no adapter or adapter is not enabled
            return null;
        else
            return adapter.getBondedDevices();
    }


    public static boolean isBluetoothEnabled()
    {
        BluetoothAdapter adapter = null;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ex) {}
        if ((adapter == null) || !adapter.isEnabled())
            return false;
        else
            return true;
    }


    public static boolean isDevicePaired(String deviceName, String remoteAddress)
    {
        // A name is required and compared ignoring case; the address is checked only when
        // supplied, a device with a null name never matches, and disabled Bluetooth returns false.
        if (deviceName == null)
            return false;
        Set<BluetoothDevice> pairedDevices = getEnabledBondedDevices();
        if (pairedDevices == null)
            return false;
        for (BluetoothDevice d : pairedDevices) {
            String n = d.getName();
            String a = d.getAddress();
            if (n == null)
                continue;
            if (!n.equalsIgnoreCase(deviceName))
                continue;
            // if remote address supplied, must have matching address
            if ((remoteAddress != null) && ((a == null) || (!a.equalsIgnoreCase(remoteAddress))))
                continue;
            return true;
        }
        return false;
    }


    public static boolean openBluetoothSettings(Context context)
    {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            // Returns false when no activity handles the settings intent or the start fails for
            // any other reason.
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean removeBond(BluetoothDevice d) {
        try {
            // removeBond is not public API, so it is found and invoked by reflection; true only
            // means the call did not throw, as its own return value is ignored.
            Method removeBond = d.getClass().getMethod("removeBond");
            removeBond.invoke(d);
            return true;
        } catch (Exception ex) {
            Log.w("HptBtConnect", "removeBond() failed");
            return false;
        }
    }

}
