/*
 * Finds a Bluetooth LE position receiver by scanning for advertisers that list one service UUID
 * and have a name with a fixed seven-character prefix. It then connects over GATT, turns on
 * notifications for one characteristic and decodes each notification of at least 20 bytes into a
 * Location for the FixListener. The constructor starts a thread running connectLoop. That loop
 * scans, waits up to 5 s for the scan and GATT callbacks to set the connected or disconnected
 * flags, holds while the link lasts, and then retries at a throttled rate. The callbacks and the
 * loop share the gatt field and the volatile flags; close stops the thread.
 */
package app.hpt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleGpsReceiver
{
    /**
     * Advertised service UUID that onScanResult must match exactly; after discovery it is also the
     * service looked up on the device.
     */
    public static final UUID uartServiceUUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic in that service whose notifications carry the binary fix frames.
     */
    private static final UUID txCharacteristicUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

	private FixListener listener = null;
	private BluetoothAdapter adapter = null;
    private Context context = null;

    /**
     * Selects 30 s instead of 8 s between reconnect attempts.
     */
    private boolean longTimeout = false;
    /**
     * Created only when the constructor finds an enabled adapter; it stays null otherwise, and
     * stopThread checks for that.
     */
    private AtomicBoolean stopFlag = null;
    private Thread thread = null;
	private double lastAttemptTime = 0.0;

    /**
     * deviceName is the advertised name of the chosen device and becomes the provider of each
     * Location. deviceType is 0 for no match and 1 for frames that parseFrame decodes.
     */
    public String deviceName = ""; private int deviceType = 0;

    /**
     * Arrival time in seconds of the last fix after the timestamp adjustment in parseFrame.
     */
    private double lastFixTime = 0.0;
    /**
     * Receiver time of day in seconds from the last accepted frame, or 0 after a gap of 3 s or
     * more.
     */
    private double lastFixSeconds = 0.0;

    private UUID serviceUUID = null;
    private UUID characteristicUUID = null;
    private BluetoothGatt gatt = null;
    /**
     * Set only at the end of a successful service discovery; connectLoop polls it to end its scan
     * wait.
     */
    private volatile boolean connected = false;
    /**
     * Set by the callbacks on any failed setup step or on link loss, which ends connectLoop's
     * waits.
     */
    private volatile boolean disconnected = false;
    private volatile BluetoothGattCharacteristic txCharacteristic = null;
    /**
     * Set by the first non-empty notification of an attempt; connectLoop uses it to decide whether
     * to record the attempt time.
     */
    private volatile boolean dataReceived = false;

    @TargetApi(21)
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            super.onCharacteristicChanged(g, ch);
 
            if (g != gatt) {
                return;
            }
            // Notifications that arrive before discovery finishes setting up are ignored.
            if (!connected) {
                return;
            }

            if (ch != txCharacteristic) {
                return;
            }

            byte[] data = ch.getValue();
            if (data == null || data.length == 0) return;

            // Counted as received even for device types whose frames are not parsed.
            dataReceived = true;

            if (deviceType == 1) {
                parseFrame(data);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { 
            super.onConnectionStateChange(g, status, newState);

            if (g != gatt) return;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("HptGpsBle", "GATT connected");

                // Service discovery must at least start; if it cannot, the attempt ends through
                // the disconnected flag.
                if (!g.discoverServices()) {
                    Log.e("HptGpsBle", "Failed to discover services");
                    g.disconnect();
                    disconnected = true;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("HptGpsBle", "GATT disconnected");
                disconnected = true;
            } else {
                Log.i("HptGpsBle", "GATT connection state change: " + String.format(Locale.US, "%d", newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { 
            super.onServicesDiscovered(g, status);

            if (g != gatt) return;

            if (status == BluetoothGatt.GATT_SUCCESS) {

                Log.i("HptGpsBle", "GATT service discovery complete");

                // A device that advertised the service but does not expose it after discovery is
                // dropped.
                BluetoothGattService service = g.getService(serviceUUID);
                if (service == null) {
                    Log.e("HptGpsBle", "Failed to get UART service!");
                    g.disconnect();
                    disconnected = true;
                    return;
                }

                txCharacteristic = service.getCharacteristic(characteristicUUID);

                // Enable TX notifications
                if (!g.setCharacteristicNotification(txCharacteristic, true)) {
                    Log.e("HptGpsBle", "Failed to set TX notification!");
                }

                // Notifications need both the local registration above and writing the enable
                // value to this client characteristic configuration descriptor on the device;
                // failures here are only logged.
                UUID cccdUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                BluetoothGattDescriptor d = txCharacteristic.getDescriptor(cccdUUID);
                if (d == null) {
                    Log.e("HptGpsBle", "Failed to get TX client descriptor!");
                } else {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!g.writeDescriptor(d)) {
                        Log.e("HptGpsBle", "Failed to write TX client descriptor value!");
                    }
                }

                // Request faster connection
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The 2M PHY request exists only from API 26, so older systems skip it.
                    gatt.setPreferredPhy(
                        BluetoothDevice.PHY_LE_2M_MASK, 
                        BluetoothDevice.PHY_LE_2M_MASK, 
                        BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }

                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                Log.i("HptGpsBle", String.format(Locale.US, "BLE device type %d connected", deviceType));
                // Set last, so connectLoop sees the link as ready only after the setup requests
                // have been issued.
                connected = true;
            } else {
                Log.e("HptGpsBle", "GATT service discovery failed! Status: " + String.format(Locale.US, "%d", status));
                g.disconnect();
                disconnected = true;
            }
        }
    };

    private boolean scanning = false;
    @TargetApi(21)
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.w("HptGpsBle", "Scan failed with code: " + String.format(Locale.US, "%d", errorCode));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results that arrive after the scan was stopped are ignored.
            if (!scanning) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!result.isConnectable()) return;
            }
            
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            String address = device.getAddress();

            ScanRecord record = result.getScanRecord();
            if (record == null) return;

            List<ParcelUuid> serviceUUIDs = record.getServiceUuids();
            if (serviceUUIDs == null) return;

            // Both are reset for each result, so a non-matching advertiser cannot keep an earlier
            // match.
            serviceUUID = null;
            deviceType = 0;
            for (ParcelUuid pu : serviceUUIDs) {
                UUID uuid = pu.getUuid();

                String sn = pu.toString();

                if (uuid.compareTo(uartServiceUUID) == 0) {

                    // must have name
                    if (name != null && name.length() > 0) {
                        // Matches only when the name has at least 7 characters and the first 7
                        // equal the prefix, ignoring case; a 5-character name keeps deviceType at
                        // 0.
                        if (!((name.length() < 7 || name.substring(0, 7).compareToIgnoreCase("Racebox") != 0))) {
                            deviceType = 1;
                        }
                        if (deviceType != 0) { // found what we're looking for
                            serviceUUID = uuid;
                            characteristicUUID = txCharacteristicUUID;
                        }
                    }
                    else {
                        // skip unnamed devices
                        continue;
                    }
                }
                // Once matched, the scan is stopped before connecting. The flags are cleared so
                // that leftovers from a previous attempt cannot end this one, and autoConnect
                // false asks for a direct connection.
                if (serviceUUID != null) {
                    Log.i("HptGpsBle", "Connecting to device: " + name + " (" + address + ")");

                    deviceName = name;
                    scanning = false;
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);

                    connected = false;
                    disconnected = false;
                    txCharacteristic = null;
                    dataReceived = false;

                    gatt = device.connectGatt(context, false, gattCallback);
                    break;
                }
            }
        }
    };

    /**
     * The thread starts only when a default adapter exists and is enabled. Otherwise the object
     * does nothing, and close still works because stopThread tolerates the null thread and flag.
     */
    public BleGpsReceiver(Context c, boolean longTimeout, FixListener l) {
        context = c;
        this.longTimeout = longTimeout;
        listener = l;
        deviceName = "";
        Log.i("HptGpsBle", "Starting");
        adapter = null;

        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ex) {
            Log.w("HptGpsBle", "Exception getting BluetoothAdapter: " + ex.toString());
        }

        if (adapter == null) {
            Log.i("HptGpsBle", "No Bluetooth adapter!");
        } else if (!adapter.isEnabled()) {
            Log.i("HptGpsBle", "Bluetooth is not enabled!");
        } else {
            lastAttemptTime = 0.0;

            stopFlag = new AtomicBoolean();
            stopFlag.set(false);

            thread = new Thread(new Runnable() { @Override public void run() { connectLoop(); } });
            thread.start();
        }
    }

    /**
     * Clears thread first, then sets the stop flag and interrupts. It polls isAlive every 100 ms
     * for at most 3 s instead of joining, so a stuck thread only causes a warning.
     */
    private void stopThread() {
        Thread t = thread;
        thread = null;
        if (stopFlag != null) stopFlag.set(true);
        if (t != null && t.isAlive()) {
            t.interrupt();
        }

        if (t != null) {
            double t0 = AppUtils.currentTimeSeconds();
            double t1 = t0 + 3.0;
            while (t.isAlive() && AppUtils.currentTimeSeconds() < t1) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    break;
                }
            }
            if (t.isAlive()) {
                Log.w("HptGpsBle", "Timeout waiting for thread shutdown");
            }
        }
    }

    @TargetApi(21)
    private void connectLoop() {
        AtomicBoolean stopFlag1 = stopFlag;
        Thread currentThread = Thread.currentThread();

        while (!currentThread.isInterrupted() && (stopFlag1 == null || !stopFlag1.get())) {
            // Always close previous GATT
            if (gatt != null) {
                try {
                    gatt.disconnect();
                    gatt.close();
                } catch (Exception unused) { }
                gatt = null;
            }
            connected = false;
            txCharacteristic = null;

            // Throttle reconnect attempts
            double retryIntervalSeconds = longTimeout ? 30.0 : 8.0;
            // longTimeout gives 30 s between attempts, otherwise 8 s. lastAttemptTime starts at 0,
            // so the first attempt runs at once.
            if ((AppUtils.currentTimeSeconds() < (lastAttemptTime + retryIntervalSeconds))) {
                // A caught interrupt clears the thread's interrupt status, so the loop then ends
                // through stopFlag, which stopThread sets before interrupting.
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    continue;
                }
                continue;
            }

            connected = false;
            disconnected = false;

            // c1 bounds the scan and connection wait at 5 s from here.
            double c0 = AppUtils.currentTimeSeconds();
            double c1 = c0 + 5.0;

            // Get the LE scanner
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // This pass ends without setting lastAttemptTime, so the throttle still uses the
            // previous attempt time.
            if (scanner == null) {
                Log.e("HptGpsBle", "Failed to get Bluetooth LE scanner instance!");
                continue;
            }

            // Stays true unless connected was seen; a stop or an early disconnect also counts as
            // timed out.
            boolean timedOut = true;
            scanning = true;
            scanner.startScan(scanCallback);

            // Polls every 20 ms and stops on the first of: connected, stop request, the 5 s limit,
            // or disconnected.
            while (true) {
                if (connected) {
                    timedOut = false;
                    break;
                }
                if (currentThread.isInterrupted() || (stopFlag1 != null && stopFlag1.get()))
                    break;
                if (AppUtils.currentTimeSeconds() >= c1)
                    break;
                if (disconnected)
                    break;

                try {
                    Thread.sleep(20);
                } catch (Exception unused) { }
            }

            if (timedOut) {
                scanning = false;
                // stopScan is called again even if onScanResult already stopped the scan on a
                // match.
                scanner.stopScan(scanCallback);
            } else {
                BluetoothDevice device = gatt.getDevice();
                String name = null;
                String addr = null;

                if (device != null) {
                    name = device.getName();
                    addr = device.getAddress();
                } else {
                    name = null;
                    addr = null;
                }

                if (name != null)
                    name = name.replace("\"", " ").replace("[", " ").replace("]", " ").replace("\r", "").replace("\n", "");
                if (addr != null)
                    addr = addr.replace("(", " ").replace(")", " ").replace("[", " ").replace("]", " ").replace("\r", "").replace("\n", "");

                Log.v("HptGpsBle", "Device connected");

                // Holds the connection, checking every 100 ms, until a callback reports loss or a
                // stop is requested.
                while (connected && !disconnected && !currentThread.isInterrupted() &&
                    (stopFlag1 == null || !stopFlag1.get())) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception unused) { }
                }

                Log.v("HptGpsBle", "Device disconnected");
                // After a session that delivered data, lastAttemptTime is not updated, so the
                // throttle uses the time of the last unsuccessful attempt and reconnection is
                // usually immediate.
                if (dataReceived) {
                    continue;
                }
                Log.v("HptGpsBle", "Connection appeared incomplete");
            }

            // Reached after timeouts and after connections that never delivered data, which delays
            // the next pass by the retry interval.
            lastAttemptTime = AppUtils.currentTimeSeconds();
        }

        // Always close GATT
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception unused) { }
            gatt = null;
        }
        connected = false;
        txCharacteristic = null;
    }

    /**
     * Decodes fields from 16-bit little-endian words and two 32-bit little-endian integers in the
     * first 20 bytes; shorter payloads are ignored. Frames with an invalid time, coordinates out
     * of range or a position near 0,0 produce no fix.
     */
    private void parseFrame(byte[] payload) {
        if (payload.length < 20) return;

        int p = 0;

        // Bytes 0-1: the low 5 bits, then 4 status bits, then the top 7 bits as accuracy in
        // tenths, where 0x7f means unknown and becomes 0. For example, 0x0A00 gives status 0 and
        // accuracy 0.5.
        int time = ((payload[p + 1] & 0xff) << 8) | (payload[p + 0] & 0xff);
        int ms = time & 0x1f;
        time >>= 5;

        int fixStatus = time & 0xf;
        time >>= 4;

        float horizontalAccuracy = (time != 0x7f) ? time / 10.0f : 0.0f;

        // Bytes 2-3: seconds in bits 0-4, hour in bits 5-9 and minute in the top 6 bits.
        time = ((payload[p + 3] & 0xff) << 8) | (payload[p + 2] & 0xff);
        int sec = time & 0x1f;
        time >>= 5;

        int hr = time & 0x1f;
        time >>= 5;

        int min = time;

        boolean validTime = true;
        if (hr < 0 || hr > 23) { hr = 0; validTime = false; }
        if (min < 0 || min > 59) { min = 0; validTime = false; }

        int word = ((payload[p + 5] & 0xff) << 8) | (payload[p + 4] & 0xff);

        // Bytes 4-5 replace seconds and milliseconds: the low 6 bits are seconds and the top 10
        // bits are milliseconds. For example, 0x7D0A gives 10 s and 500 ms.
        sec = word & 0x3f;
        ms = word >> 6;

        if (sec < 0 || sec > 59) { sec = 0; validTime = false; }
        if (ms < 0 || ms > 999) { ms = 0; validTime = false; }

        // Heading
        word = ((payload[p + 7] & 0xff) << 8) | (payload[p + 6] & 0xff);
        // The top 12 bits are heading in tenths of a degree; values above 3599 give -1.
        int hd = word >> 4;
        float heading = (hd >= 0 && hd <= 3599) ? (hd / 10f) : -1f;

        // lat/lon
        byte[] le = new byte[4];
        // The bytes are reversed into big-endian order for BigInteger, giving a signed value in
        // units of 1e-7 degrees. Bytes 00 65 CD 1D give 500000000, which is 50.0.
        le[3] = (byte)payload[p + 8];
        le[2] = (byte)payload[p + 9];
        le[1] = (byte)payload[p + 10];
        le[0] = (byte)payload[p + 11];
        double lat = (double)new BigInteger(le).intValue() / 10000000.0;

        le[3] = (byte)payload[p + 12];
        le[2] = (byte)payload[p + 13];
        le[1] = (byte)payload[p + 14];
        le[0] = (byte)payload[p + 15];
        double lon = (double)new BigInteger(le).intValue() / 10000000.0;

        // speed
        int speed = ((payload[p + 17] & 0xff) << 8) | (payload[p + 16] & 0xff);
        // Hundredths of km/h, where 65535 means unavailable and becomes 0. For example, 3600 gives
        // 36.00, which later becomes 10 m/s.
        float sp = (speed < 65535) ? (speed / 100.0f) : 0.0f;

        // altitude
        int altitude = ((payload[p + 19] & 0xff) << 8) | (payload[p + 18] & 0xff);
        // Tenths of a metre offset by -500 m, where 65535 becomes 0. For example, 5500 gives 50.0.
        float alt = (altitude < 65535) ? ((altitude / 10.0f) - 500.0f) : 0.0f;

        if (!validTime) return;
        if ((lat <= -90.0) || (lat >= 90.0) || (lon < -180.0) || (lon >= 180.0)) return;
        if (lat > -0.0001 && lat < 0.0001 && lon > -0.0001 && lon < 0.0001) return;

        // When the previous fix arrived less than 3 s ago, the arrival time is shifted by how much
        // the arrival gap differs from the receiver's own clock gap, but never to before
        // lastFixTime. For example, last fix at 100.0 with receiver time 3600.0, then a frame at
        // 100.35 with 3600.2, gives 100.2. A non-positive clock gap, as across midnight, skips the
        // shift.
        double recvTime = AppUtils.currentTimeSeconds();
        double dt = recvTime - lastFixTime;
        if (dt < 3.0 && dt >= 0.0) {
            double ts = (double)(hr * 60 + min) * 60.0 + (double)sec + (double)ms / 1000.0;
            double dts = ts - lastFixSeconds;
            if (dts < 3.0 && dts > 0) {
                if ((recvTime - (dt - dts)) >= lastFixTime) {
                    recvTime -= (dt - dts);
                }
            }
            lastFixSeconds = ts;
        } else {
            lastFixSeconds = 0.0;
        }
        lastFixTime = recvTime;

        Location loc = new Location(deviceName);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAltitude(alt);
        // Converts km/h to m/s.
        loc.setSpeed(sp * 0.277778f);
        loc.setBearing(heading);

        // Accuracy is floored at 1.0 and then scaled by 2.5, so 0.5 or 0 reports 2.5.
        horizontalAccuracy = Math.max(horizontalAccuracy, 1.0f);
        loc.setAccuracy(horizontalAccuracy * 2.5f);

        if (listener != null)
            listener.onLocation(loc, recvTime);
    }
    
    /**
     * Stops the worker thread if the object is collected without close.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
    
    /**
     * After close the thread is stopped; nothing here restarts it.
     */
    public void close() {
        stopThread();
        adapter = null;
    }
}
