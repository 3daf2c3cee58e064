/*
 * Bridges one local TCP client at a time to a Bluetooth LE OBD adapter. The constructor binds a
 * loopback server socket and starts two threads. runBridge accepts a client, scans for a matching
 * device, connects GATT and reports status lines such as [BT CONNECT: ...] to the client, then
 * forwards client bytes to the write characteristic in MTU-sized chunks. runTcpWriter drains the
 * receive buffer that notification callbacks fill through onBleData and writes it to the client.
 * The GATT and scan callbacks publish state through shared fields (gatt, servicesReady,
 * disconnected, writeDone, mtu), and writeDone acts as a single permit so writeToBle waits for
 * each data write to complete before issuing the next.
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work begins inside the constructor. servicesReady becomes true only after the characteristics
 * are looked up and the device mode is set, and runBridge polls it, so bridging never starts
 * before that setup.
 */
public class BleObdProxy {
    /**
     * Byte pattern a TCP client sends to end the BLE session: 11 visible characters plus a
     * trailing NUL, 12 in all. runBridge matches it incrementally in closeCounter. Each chunk is
     * written to BLE before it is checked, so the device also receives these bytes.
     */
    public static String closeSequence = "+++CLOSE###" + (char)0;

    // MPVI devices and type A service
    public static final UUID mpviServiceUuid = UUID.fromString("00653a0f-2c64-4708-8ad8-172bfa282e01");
    /**
     * The notify and write UUIDs for device type 1 are equal, so one characteristic carries both
     * directions.
     */
    private static final UUID mpviNotifyUuid = UUID.fromString("f6f559e4-ff5d-40ff-a945-14aef3cdd50c");
    private static final UUID mpviWriteUuid = UUID.fromString("f6f559e4-ff5d-40ff-a945-14aef3cdd50c");
    /**
     * A device advertising this service is handled exactly like type B: deviceType 2 with the type
     * B notify and write characteristics.
     */
    public static final UUID typeAServiceUuid = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");

    // Type B devices
    public static final UUID typeBServiceUuid = UUID.fromString("e47c8027-cca1-4e3b-981f-bdc47abeb5b5");
    private static final UUID typeBNotifyUuid = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
    private static final UUID typeBWriteUuid = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    /**
     * Mode-control characteristic on type 2 services. onServicesDiscovered writes 3 to it before
     * the setup text and 1 after it.
     */
    private static final UUID commandCharUuid = UUID.fromString("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");

    // UART like devices (Carista, Veepeak, etc)
    public static final UUID uartServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Used only when the advertised UART service comes with one of the name prefixes checked in
     * onScanResult; the service UUID alone doesn't select a device.
     */
    private static final UUID uartNotifyUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID uartWriteUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter = null;
    private Context context = null;
    private ServerSocket serverSocket = null;
    /**
     * Chooses the hold-off after a failed or incomplete session: 25 instead of 7, compared against
     * AppUtils.currentTimeSeconds before a new scan is allowed.
     */
    private boolean extendedWait = false;
    /**
     * On API 26 and later, true passes a null Handler to connectGatt instead of the GattHandler
     * thread's. The two-argument constructor sets it below API 28.
     */
    private boolean alternateMode = false;
    /**
     * Shared stop flag. runBridge, runTcpWriter and writeToBle poll it, and stop() sets it before
     * interrupting the threads.
     */
    private AtomicBoolean stopRequested = new AtomicBoolean(false);
    private Thread connectionThread = null;
    /**
     * Time of the last failed scan or incomplete session. While the clock is within bleDelay of
     * it, new clients get [BT WAIT] instead of a scan. It is reset to 0 after a clean close so the
     * next client isn't held off.
     */
    private double noDeviceTime = 0;
    /**
     * Optional scan filters, null when not given or empty. When set, a result must match them
     * ignoring case before its services are checked.
     */
    private String deviceName = null;
    private String deviceAddress = null;

    // Receive buffer. Data from bluetooth is copied here
    // and written to TCP by the writer thread
    private int deviceType = 0;
    /**
     * Guards receiveBuffer and receiveCount, which the notification callback fills and
     * runTcpWriter empties.
     */
    private Object bufferLock = new Object();
    /**
     * Holds BLE data not yet sent to TCP, 16384 bytes. onBleData drops a whole notification rather
     * than part of it when it wouldn't fit.
     */
    private byte[] receiveBuffer = new byte[16*1024];
    /**
     * Number of valid bytes at the start of receiveBuffer. runTcpWriter resets it to 0 each time
     * it takes the data.
     */
    private int receiveCount = 0;
    private Thread tcpWriterThread = null;

    // stuff related to bluetooth service
    private UUID serviceUuid = null;
    /**
     * Set by onScanResult for the chosen device and read by onServicesDiscovered to look up the
     * characteristics.
     */
    private UUID notifyCharUuid = null;
    private UUID writeCharUuid = null;
    /**
     * Current connection. Each GATT callback compares its gatt argument to this field to drop
     * events from connections already closed or replaced. Whichever side tears the connection down
     * sets it to null.
     */
    private BluetoothGatt gatt = null;
    private HandlerThread gattHandlerThread = null;
    private Handler gattHandler = null;
    /**
     * True once onServicesDiscovered finishes setup. runBridge waits on it after starting a scan,
     * and notifications are ignored until it is set.
     */
    private final AtomicBoolean servicesReady = new AtomicBoolean(false);
    /**
     * Set by the callbacks on disconnect, on a failed data write or a setup failure, and by
     * runTcpWriter on a TCP write failure. It ends runBridge's wait and bridging loops and any
     * writeToBle wait.
     */
    private boolean disconnected = false;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Single write permit: true means a data write may be issued. writeToBle takes it with
     * compareAndSet(true, false), and a successful onCharacteristicWrite on the data
     * characteristic returns it.
     */
    private final AtomicBoolean writeDone = new AtomicBoolean(false);
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    /**
     * Set on the first non-empty notification. runBridge pairs it with dataSent to judge whether
     * the session carried data both ways.
     */
    private boolean receivedData = false;
    /**
     * Chunk size for runBridge's TCP reads. It is set by onMtuChanged or fixed at 230 for device
     * type 1; 0 means use 20.
     */
    private int mtu = 0;

    // stuff related to tcp service
    private OutputStream tcpOutput = null;
    /**
     * Guards tcpOutput so runBridge can't swap or clear it while runTcpWriter is mid-write.
     */
    private final Object tcpLock = new Object();

    /**
     * Callbacks arrive on a thread other than runBridge and runTcpWriter. In normal mode on API 26
     * and later that is the GattHandler thread; otherwise the platform chooses it.
     */
    @TargetApi(21)
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Forwards each notification into receiveBuffer through onBleData. The characteristic is
        // compared by identity with the object found in onServicesDiscovered, so notifications
        // from other characteristics are dropped.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // ignore events for old/inactive connections
            // and ignore events while services are still being detected
            if ((gatt != BleObdProxy.this.gatt) || (!servicesReady.get())) { return; }

            if (characteristic == BleObdProxy.this.notifyCharacteristic) {
                byte[] raw = characteristic.getValue();
                if ((raw == null) || (raw.length == 0)) { return; }
                // Marks the session as having carried device-to-client data, which runBridge uses
                // to decide on the hold-off.
                receivedData = true;
                onBleData(raw, raw.length);
            }
        }

        // Completes writes issued by writeToBle and by the type 2 mode commands. The command
        // characteristic writes don't match writeCharacteristic, so they never touch writeDone.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // ignore events for old/inactive connections
            if (gatt != BleObdProxy.this.gatt) { return; }

            // Only writes to the data characteristic release writeToBle, and a failed status ends
            // the session instead of releasing the next write.
            if (characteristic == BleObdProxy.this.writeCharacteristic) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    synchronized (writeDone) {
                        writeDone.set(true);
                        writeDone.notifyAll();
                    }
                } else {
                    disconnected = true;
                }
            }
        }

        // Every path except a successful connect with discovery started ends in disconnected =
        // true, which stops runBridge's scan wait or bridging loop.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // ignore events for old/inactive connections
            if (gatt != BleObdProxy.this.gatt) { return; }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i("HptObdBleProxy", "GATT connected");
                // Setup continues in onServicesDiscovered. Only a refused discovery request tears
                // the connection down here, then falls through to mark it disconnected.
                if (!gatt.discoverServices()) {
                    Log.e("HptObdBleProxy", "Failed to discover services");
                    gatt.disconnect();
                    gatt.close();
                    BleObdProxy.this.gatt = null;
                } else {
                    return;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i("HptObdBleProxy", "GATT disconnected" + String.format(Locale.US, " (status: %d)", status));
            } else {
                Log.i("HptObdBleProxy", "GATT connection state change: " + String.format(Locale.US, "%d (status: %d)", newState, status));
            }

            disconnected = true;
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            // ignore events for old/inactive connections
            if (gatt != BleObdProxy.this.gatt) { return; }

            // Stored whatever the status is. The next TCP read in runBridge uses it as its chunk
            // size, so a reported 185 gives reads of up to 185 bytes.
            BleObdProxy.this.mtu = mtu;

            Log.d("HptObdBleProxy", String.format(Locale.US, "GATT MTU changed to status: %d, size: %d", status, mtu));
        }

        // Finishes setup for the chosen device. It looks up the chosen characteristics, enables
        // notifications, asks for the 2M PHY and high priority, and puts type 2 devices into
        // streaming mode. It then sets servicesReady and releases the first write permit. A
        // missing service or a failed discovery closes the connection and sets disconnected.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // ignore events for old/inactive connections
            if (gatt != BleObdProxy.this.gatt) { return; }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("HptObdBleProxy", "GATT service discovery complete");

                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service != null) {
                    // get the characteristic objects
                    notifyCharacteristic = service.getCharacteristic(notifyCharUuid);
                    writeCharacteristic = service.getCharacteristic(writeCharUuid);

                    // Type 1 gets write-without-response and a fixed 230-byte chunk for
                    // runBridge's TCP reads.
                    if (deviceType == 1) {
                        // MPVI: write without response and use a fixed MTU size
                        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                        mtu = 230;
                    }


                    // enable notification of the TX characteristic
                    if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                        Log.e("HptObdBleProxy", "Failed to set TX notification!");
                    }

                    // write to the TX Client Descriptor to enable push mode
                    UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                    // The device pushes notifications only after this client configuration
                    // descriptor is written. setCharacteristicNotification alone only enables
                    // delivery on the phone side.
                    BluetoothGattDescriptor desc = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

                    if (desc == null) {
                        Log.e("HptObdBleProxy", "Failed to get TX client descriptor!");
                    } else {
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        if (!gatt.writeDescriptor(desc)) {
                            Log.e("HptObdBleProxy", "Failed to write TX client descriptor value!");
                        }
                    }

                    // request the 2M PHY
                    if (Build.VERSION.SDK_INT >= 26) {
                        // Available from API 26; below that the default PHY stays.
                        BleObdProxy.this.gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                    }

                    // request high connection priority
                    BleObdProxy.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                    // for Type B devices, switch the device to streaming mode
                    if (deviceType == 2) {
                        // Once one step fails, error skips the remaining steps, but the 250 ms
                        // sleep still runs.
                        boolean error = false;

                        BluetoothGattCharacteristic commandChar = service.getCharacteristic(commandCharUuid);

                        if (commandChar == null) {
                            error = true;
                        }

                        if (!error) {
                            commandChar.setValue(new byte[]{3});

                            if (!BleObdProxy.this.gatt.writeCharacteristic(commandChar)) {
                                Log.w("HptObdBleProxy", "BLE write failure when setting command mode");
                                error = true;
                            }
                        }

                        // send the setup command while in command mode
                        if (!error) {
                            // The permit is granted early because the normal release further down
                            // hasn't happened yet, and writeToBle would otherwise wait. The
                            // completion of this write returns the permit through
                            // onCharacteristicWrite.
                            writeDone.set(true);
                            sendText("set sy c e 0\r\n");
                        }

                        if (!error) {
                            commandChar.setValue(new byte[]{1});

                            if (!BleObdProxy.this.gatt.writeCharacteristic(commandChar)) {
                                Log.w("HptObdBleProxy", "BLE write failure when setting stream mode");
                            }
                        }

                        // give the device time to finish setting mode
                        try { Thread.sleep(250); } catch (Exception ignored) { }
                    }

                    Log.i("HptObdBleProxy", String.format(Locale.US, "BLE device type %d connected", deviceType));

                    // Set before the permit is released, so notifications are accepted and
                    // runBridge's wait ends only after the characteristics and mode are in place.
                    servicesReady.set(true);

                    // allow the first write
                    synchronized (writeDone) {
                        writeDone.set(true);
                        writeDone.notifyAll();
                    }

                    return;
                } else {
                    Log.e("HptObdBleProxy", "Failed to get UART service!");
                }
            } else {
                Log.e("HptObdBleProxy", "GATT service discovery failed! Status: " + String.format(Locale.US, "%d", status));
            }

            // if we get here, there was an error. Disconnect
            gatt.disconnect();
            // Closing here and nulling the field makes later callbacks from this connection fail
            // the gatt identity check.
            gatt.close();
            BleObdProxy.this.gatt = null;
            disconnected = true;
        }
    };

    // --- Scanning --------------

    private boolean scanning = false;

    /**
     * Chooses a device from scan results. It applies the optional name and address filters, then
     * picks the device type and characteristic UUIDs from the filter name or the advertised
     * services. On the first usable result it stops the scan and starts connectGatt.
     */
    @TargetApi(21)
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            Log.w("HptObdBleProxy", "Scan failed with code: " + String.format(Locale.US, "%d", errorCode));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results delivered after the scan was stopped, or after a device was already chosen,
            // are ignored.
            if (!scanning) { return; }

            // in API 26 we can filter on isConnectable
            if (Build.VERSION.SDK_INT >= 26) {
                if (!result.isConnectable()) { return; }
            }

            BluetoothDevice device = result.getDevice();
            String devName = device.getName();
            String devAddress = device.getAddress();
            String filterName = BleObdProxy.this.deviceName;
            String filterAddress = BleObdProxy.this.deviceAddress;

            // check address filters
            boolean deviceMatched = false;

            // With filters set, a device is rejected unless each given filter equals its name or
            // address ignoring case. A missing name or address compares as empty, and filters are
            // never empty, so it can't match.
            if ((filterName != null) || (filterAddress != null)) {
                if (filterName != null) {
                    if ((devName == null ? "" : devName).compareToIgnoreCase(filterName) != 0) {
                        return;
                    }
                }

                if (filterAddress != null) {
                    if ((devAddress == null ? "" : devAddress).compareToIgnoreCase(filterAddress) != 0) {
                        return;
                    }
                }

                deviceMatched = true;
            }

            // see if this is an OBD device
            List<ParcelUuid> services = null;
            ScanRecord rec = result.getScanRecord();
            if (rec != null) {
                services = rec.getServiceUuids();
            }

            // Selection state is reset for each result so a rejected device leaves nothing behind.
            // notifyCharUuid and writeCharUuid are read only when serviceUuid is set.
            serviceUuid = null;
            deviceType = 0;

            // check the filter name for MPVI devices
            if (deviceMatched && (filterName != null)) {
                // A name filter containing one of these markers selects type 1 before the
                // advertised services are looked at.
                if (filterName.contains("MPVI2+") || filterName.contains("MPVI3") || filterName.contains("RTD+")) {
                    deviceType = 1;
                    serviceUuid = BleObdProxy.mpviServiceUuid;
                    notifyCharUuid = BleObdProxy.mpviNotifyUuid;
                    writeCharUuid = BleObdProxy.mpviWriteUuid;
                }
            }

            // run through advertised services to see if we find one we like
            if (services != null) {
                // The loop stops at the first service that leaves serviceUuid set. With a type 1
                // pick already in place, that happens after the first advertised service.
                for (ParcelUuid pId : services) {
                    UUID serviceId = pId.getUuid();
                    pId.toString();

                    // Type A and type B services both map to deviceType 2 and override a type 1
                    // pick.
                    if ((serviceId.compareTo(BleObdProxy.typeAServiceUuid) == 0) || (serviceId.compareTo(BleObdProxy.typeBServiceUuid) == 0)) {
                        // type A or type B device found, select it
                        deviceType = 2;
                        serviceUuid = serviceId;
                        notifyCharUuid = BleObdProxy.typeBNotifyUuid;
                        writeCharUuid = BleObdProxy.typeBWriteUuid;
                    } else if (serviceId.compareTo(BleObdProxy.uartServiceUuid) == 0) {
                        // some kind of UART like device is found, check the name
                        if ((devName != null) && (devName.length() > 0)) {
                            // The length checks keep substring from throwing on short names. A
                            // name whose first 7, 4 or 10 characters equal one of the prefixes
                            // ignoring case becomes type 3. A 3-character name fails every check
                            // and stays unusable.
                            if (((devName.length() >= 7) && (devName.substring(0, 7).compareToIgnoreCase("Carista") == 0)) ||
                                ((devName.length() >= 7) && (devName.substring(0, 7).compareToIgnoreCase("Veepeak") == 0)) ||
                                ((devName.length() >= 4) && (devName.substring(0, 4).compareToIgnoreCase("CYEL") == 0)) ||
                                ((devName.length() >= 10) && (devName.substring(0, 10).compareToIgnoreCase("OBDLink CX") == 0))) {
                                // known UART device name
                                deviceType = 3;
                            }

                            if (deviceType != 0) {
                                // we found the UUID of a device we care about
                                serviceUuid = serviceId;
                                notifyCharUuid = BleObdProxy.uartNotifyUuid;
                                writeCharUuid = BleObdProxy.uartWriteUuid;
                            }
                        }
                    }

                    if (serviceUuid != null) { break; }
                }
            }

            // now decide if we want to connect this device or not
            if (serviceUuid == null) {
                // not a usable device, keep looking for devices
                return;
            }

            Log.i("HptObdBleProxy", "Connecting to device: " + devName + " (" + devAddress + ")");
            Log.i("HptObdBleProxy", "BLE Mode: " + (alternateMode ? "Alternate" : "Normal"));

            // stop the scan
            scanning = false;
            // Stopping the scan keeps another result from starting a second connection; scanning =
            // false covers results already queued.
            bluetoothAdapter.getBluetoothLeScanner().stopScan(BleObdProxy.this.scanCallback);

            // start connecting and discovering services
            servicesReady.set(false);
            // Per-connection state is reset before connectGatt so callbacks from the new
            // connection start clean. writeDone false holds writes until onServicesDiscovered
            // releases the permit.
            disconnected = false;
            writeCharacteristic = null;
            writeDone.set(false);
            notifyCharacteristic = null;
            receivedData = false;

            // Uses the richest connectGatt overload the platform has: API 26 adds the PHY and a
            // Handler, and API 23 forces LE transport.
            if (Build.VERSION.SDK_INT >= 26) {
                // in alternate mode, don't use a handler thread
                if (alternateMode) {
                    gattHandler = null;
                } else {
                    // in normal mode, start a handler thread to service the GATT callback events
                    if (gattHandlerThread == null) {
                        // The handler thread is created once and reused across connections; stop()
                        // quits it.
                        gattHandlerThread = new HandlerThread("GattHandler");
                        gattHandlerThread.start();
                    }

                    if (gattHandler == null) {
                        gattHandler = new Handler(gattHandlerThread.getLooper());
                    }
                }

                // autoConnect is false, so the phone connects directly instead of waiting in the
                // background for the device to appear.
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_2M_MASK, gattHandler);
            } else if (Build.VERSION.SDK_INT >= 23) {
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, gattCallback);
            }
        }
    };



    // allow the caller to override the device name and address to use for the BLE connection
    public BleObdProxy(Context context, String deviceName, String deviceAddress, boolean extendedWait, boolean alternateMode) {
        // Empty strings become null so they count as no filter in onScanResult.
        if ((deviceName != null) && (deviceName.length() == 0)) { deviceName = null; }
        if ((deviceAddress != null) && (deviceAddress.length() == 0)) { deviceAddress = null; }

        this.context = context;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.extendedWait = extendedWait;
        this.alternateMode = alternateMode;

        Log.i("HptObdBleProxy", "Starting for device: '" + this.deviceName + "' (" + this.deviceAddress + ")");

        // try to initialize the bluetooth adapter object
        // getDefaultAdapter might throw on some devices
        bluetoothAdapter = null;
        try { bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); }
        catch (Exception err) {
            Log.w("HptObdBleProxy", "Exception getting BluetoothAdapter: " + err.toString());
        }

        // Without an adapter, or with Bluetooth off, no server or threads start and the object
        // stays idle.
        if (bluetoothAdapter == null) {
            Log.i("HptObdBleProxy", "No Bluetooth adapter!");
        } else if (!bluetoothAdapter.isEnabled()) {
            Log.i("HptObdBleProxy", "Bluetooth is not enabled!");
        } else {
            // bluetooth acquired and ready to use. Start the proxy
            startServer();
        }
    }

    public BleObdProxy(Context context, boolean extendedWait) {
        // Uses no filters and alternate mode below API 28.
        this(context, null, null, extendedWait, (Build.VERSION.SDK_INT < 28) ? true : false);
    }


    /**
     * Binds a loopback listener on the first free port from 60089 to 60098 and starts the writer
     * and bridge threads. It returns false and starts nothing when all ten ports fail.
     */
    private boolean startServer() {
        ServerSocket server = null;

        // A bind failure is swallowed so the next port is tried; server stays null until one
        // succeeds.
        for (int port = 60089; port < 60099; port++) {
            try {
                server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (Exception ignored) {
            }

            if (server != null) { break; }
        }

        if (server == null) {
            Log.w("HptObdBleProxy", "Failed to get a server socket");
            return false;
        }

        try {
            // The accept timeout lets runBridge check the stop flag every 500 ms instead of
            // blocking indefinitely.
            server.setSoTimeout(500);
        } catch (Exception err) {
            Log.w("HptObdBleProxy", "Failed to set server socket options. Exception: " + err.toString());
        }

        noDeviceTime = 0;
        serverSocket = server;

        // spawn the needed threads
        stopRequested.set(false);
        // Clears leftover bytes before either thread runs.
        clearBuffer();

        // start the TCP writer thread
        tcpWriterThread = new Thread(new Runnable() {
            public void run() {
                BleObdProxy.this.runTcpWriter();
            }
        });

        tcpWriterThread.start();

        // start the connection manager bridge thread
        connectionThread = new Thread(new Runnable() {
            public void run() {
                BleObdProxy.this.runBridge();
            }
        });

        connectionThread.start();

        return true;
    }

    // does a graceful stop
    private void stop() {
        // clear the pointers to our threads so exiting threads can't re-start what we're stopping
        Thread twt = tcpWriterThread;
        tcpWriterThread = null;
        Thread ct = connectionThread;
        connectionThread = null;
        ServerSocket ss = serverSocket;
        serverSocket = null;
        // runBridge holds its own reference to this same flag object, so setting it reaches both
        // loops.
        AtomicBoolean sr = stopRequested;

        // tell threads we want to stop
        if (sr != null) { sr.set(true); }

        // interrupt the threads if they are blocked
        if ((twt != null) && (twt.isAlive())) { twt.interrupt(); }
        if ((ct != null) && (ct.isAlive())) { ct.interrupt(); }
        // Closing the server socket also unblocks a pending accept in runBridge.
        if (ss != null) { try { ss.close(); } catch (Exception ignored) { } }

        // now wait for the thread to exit gracefully
        if ((twt != null) || (ct != null)) {
            // Polls every 100 ms until both threads finish, giving up at 3 past the current
            // AppUtils.currentTimeSeconds value. An interrupt of this sleep ends the wait early.
            double timeout = AppUtils.currentTimeSeconds() + 3;
            while (((twt.isAlive()) || (ct.isAlive())) && (AppUtils.currentTimeSeconds() < timeout)) {
                try {
                    Thread.sleep(100); }
                catch (Exception err) {
                    break;
                }
            }

            if ((twt.isAlive()) || (ct.isAlive())) {
                Log.w("HptObdBleProxy", "Timeout waiting for thread shutdown");
            }
        }

        // stop the GATT handler thread
        HandlerThread ht = gattHandlerThread;
        // quitSafely lets GATT callbacks already queued run before the looper stops.
        gattHandlerThread = null;
        gattHandler = null;

        if (ht != null) {
            ht.quitSafely();
        }
    }

    /**
     * Encodes text as UTF-8 and sends it as one BLE write. It returns false on an encoding or
     * write failure.
     */
    private boolean sendText(String text) {
        try {
            byte[] raw = text.getBytes("UTF-8");
            return writeToBle(raw, raw.length);
        } catch (Exception ignored) { }

        return false;
     }

    /**
     * Waits for the write permit, then issues one characteristic write from a private copy of the
     * data, so the caller may reuse buff at once. It returns false when stopped, disconnected or
     * refused by GATT, and runBridge treats false as the end of the session.
     */
    @TargetApi(21)
    private boolean writeToBle(byte[] buff, int count) {
        // make a copy of the data

        byte[] copy = new byte[count];
        System.arraycopy(buff, 0, copy, 0, count);

        // wait for the last write callback
        Thread currentThread = Thread.currentThread();
        AtomicBoolean stopReq = stopRequested;
        boolean shutdown = false;

        synchronized (writeDone) {
            // compareAndSet takes the permit atomically, so two callers can't both see true and
            // write together.
            while (!writeDone.compareAndSet(true, false)) {
                // A stop request, an interrupt or a disconnect ends the wait, and the call returns
                // false without writing. The wait polls every 50 ms so these are seen promptly.
                if ((currentThread.isInterrupted()) || ((stopReq != null) && (stopReq.get())) || disconnected) { shutdown = true; }

                if (shutdown) {
                    break;
                }

                try { writeDone.wait(50); } catch (Exception ignored) { }
            }
        }

        if (shutdown) {
            return false;
        }

        // now write the data
        writeCharacteristic.setValue(copy);

        // gatt is read once into a local because runTcpWriter or a callback may set the field to
        // null meanwhile.
        BluetoothGatt bleGatt = gatt;
        if ((bleGatt == null) || !bleGatt.writeCharacteristic(writeCharacteristic)) {
            Log.v("HptObdBleProxy", "BLE write failure. Terminating connection...");
            return false;
        }

        return true;
    }

    /**
     * Owns the TCP side. Each outer pass tears down the previous client and GATT connection and
     * accepts one client. It then tells the client to wait, reports a failed scan, or connects and
     * forwards client bytes to BLE until the session ends. Device replies reach the client through
     * runTcpWriter once tcpOutput is set.
     */
    @TargetApi(21)
    private void runBridge() {
        ServerSocket ss = serverSocket;
        AtomicBoolean stopRequested = this.stopRequested;
        Thread myThread = Thread.currentThread();

        // stuff related to TCP socket
        Socket clientSocket = null;
        InputStream input = null;
        OutputStream output = null;

        // One pass per client session until interrupted or stopped. Every early exit comes back
        // here through continue or the inner loop's break.
        while ((!myThread.isInterrupted()) && ((stopRequested == null) || (!stopRequested.get()))) {
            // clear the receive buffer and close the previous connection

            clearBuffer();

            // Cleared under tcpLock first so runTcpWriter stops writing to a stream that is about
            // to be closed.
            synchronized (tcpLock) {
                tcpOutput = null;
            }

            if (output != null) { try { output.close(); } catch (Exception ignored) { } }
            output = null;

            if (input != null) { try { input.close(); } catch (Exception ignored) {} }
            input = null;

            if (clientSocket != null) { try { clientSocket.close(); } catch (Exception ignored) { } }
            clientSocket = null;

            if (gatt != null) {
                try {
                    gatt.disconnect();
                    gatt.close();
                } catch (Exception ignored) { }
            }

            gatt = null;
            servicesReady.set(false);
            notifyCharacteristic = null;
            writeCharacteristic = null;

            // pause a bit before accepting a TCP connection
            try { Thread.sleep(50); } catch (Exception ignored) { }

            // wait up to 0.5 seconds for a client to be acquired or socket error
            try {
                // A timeout after 500 ms throws and is swallowed, leaving clientSocket null, so
                // the loop restarts and rechecks the stop flag.
                clientSocket = ss.accept();
                input = clientSocket.getInputStream();
                output = clientSocket.getOutputStream();
            } catch (Exception ignored) { }

            if ((clientSocket == null) || (input == null) || (output == null)) {
                continue;
            }

            // A client accepted just as a stop was requested is dropped here; the cleanup after
            // the loop closes it.
            if ((myThread.isInterrupted()) || ((stopRequested != null) && (stopRequested.get()))) {
                break;
            }

            // set the socket options
            try {
                clientSocket.setTcpNoDelay(true);
                // The 250 ms read timeout lets the bridging loop notice disconnects and stop
                // requests while the client is silent.
                clientSocket.setSoTimeout(250);
            } catch (Exception err) {
                Log.w("HptObdBleProxy", "Exception setting socket options: " + err.toString());
            }

            // if no device was found recently, tell the client to wait
            double bleDelay = extendedWait ? 25 : 7;
            // Example with extendedWait false: if the last failure was at 100, a client arriving
            // at 104 gets [BT WAIT] and is closed on the next pass, while one arriving at 107
            // starts a scan.
            if (AppUtils.currentTimeSeconds() < (noDeviceTime + bleDelay)) {
                try {
                    output.write("[BT WAIT]\r\n".getBytes());
                    Thread.sleep(1000);
                } catch (Exception ignored) { }

                continue;
            }

            // reset the connection state
            servicesReady.set(false);
            // Stale flags from the previous session would otherwise end the scan wait at once.
            disconnected = false;

            // scan and connect for up to 5 seconds

            double endTime = AppUtils.currentTimeSeconds() + 5;
            boolean error = false;
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

            // The scanner is null when Bluetooth is off. The client is then closed on the next
            // pass without a message.
            if (scanner == null) {
                Log.e("HptObdBleProxy", "Failed to get Bluetooth LE scanner instance!");
                continue;
            }

            // activate the scan
            ScanSettings.Builder ssb = new ScanSettings.Builder();
            ssb.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ssb.setReportDelay(0);

            ScanFilter.Builder scb = new ScanFilter.Builder();

            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            // An empty filter matches every device, so onScanResult does all the selection. A
            // report delay of 0 delivers each result as it is seen.
            filters.add(scb.build());

            scanning = true;
            scanner.startScan(filters, ssb.build(), scanCallback);

            // onScanResult and the GATT callbacks do the work. This loop only polls every 20 ms
            // until servicesReady, a stop, disconnected or the deadline.
            while (!servicesReady.get()) {
                if ((myThread.isInterrupted()) || ((stopRequested != null) && (stopRequested.get()))) { error = true; }
                if (error) { break; }
                if (AppUtils.currentTimeSeconds() >= endTime) { error = true; break; }
                if (disconnected) { error = true; break; }

                try { Thread.sleep(20); } catch (Exception ignored) { }
            }

            if (error) {
                scanning = false;
                scanner.stopScan(scanCallback);

                // A failed attempt starts the hold-off that sends [BT WAIT] to the next clients.
                noDeviceTime = AppUtils.currentTimeSeconds();

                try {
                    output.write("[BT NOT FOUND]\r\n".getBytes());
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }

                continue;
            }

            // give the connection time to settle
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
            }

            // now get the device name and address
            String objName = null;
            String objAddress = null;

            BluetoothDevice device = gatt.getDevice();

            if (device != null) {
                objName = device.getName();
                objAddress = device.getAddress();
            }

            // Quotes, brackets and parentheses are blanked and line breaks removed so the name and
            // address can't break the bracketed status line. For example, brackets around v2 in a
            // name become spaces, leaving v2 with a space on each side.
            if (objName == null) {
                objName = "";
            } else {
                // clean name for display
                objName = objName.replace("\"", " ");
                objName = objName.replace("[", " ");
                objName = objName.replace("]", " ");
                objName = objName.replace("\r", "");
                objName = objName.replace("\n", "");
            }

            if (objAddress == null) {
                objAddress = "";
            } else {
                // clean address for display
                objAddress = objAddress.replace("(", " ");
                objAddress = objAddress.replace(")", " ");
                objAddress = objAddress.replace("[", " ");
                objAddress = objAddress.replace("]", " ");
                objAddress = objAddress.replace("\r", "");
                objAddress = objAddress.replace("\n", "");
            }

            // send the connection message to the TCP socket
            String btInfo = "[BT CONNECT: (" + objAddress + ") \"" + objName + "\"]\r\n";
            // If the client is already gone, the loop restarts and its top closes the GATT
            // connection.
            try {
                output.write(btInfo.getBytes());
            } catch (Exception ignored) {
                continue;
            }

            Log.v("HptObdBleProxy", "Device connected");

            // write data to BLE as it arrives from TCP
            synchronized (tcpLock) { tcpOutput = output; }

            byte[] buff = new byte[1024];
            boolean dataSent = false;
            // closeCounter persists across reads, so the close sequence may arrive split over
            // several chunks.
            boolean closeCatcher = false;
            int closeCounter = 0;

            while (true) {
                // make sure we are still good
                boolean shutdown = (myThread.isInterrupted()) || ((stopRequested != null) && (stopRequested.get()));
                if (disconnected || shutdown) {
                    Log.v("HptObdBleProxy", String.format("Connection ending. shutdown = %b", shutdown));
                    break;
                }

                // read a chunk from TCP
                int mtuSize = mtu;
                // Example: mtu 0 gives 20-byte reads, mtu 230 gives 230, and anything over 1024 is
                // capped at the buffer size.
                if (mtuSize <= 0) { mtuSize = 20; }
                int readSize = Math.min(mtuSize, buff.length);
                int numRead = 0;



                // A SocketTimeoutException only means no client data arrived within 250 ms; any
                // other error ends the session.
                try {
                    numRead = input.read(buff, 0, readSize);
                } catch (SocketTimeoutException err) {
                    numRead = 0;
                } catch (Exception err) {
                    Log.v("HptObdBleProxy", "TCP read failure. Terminating connection...");
                    break;
                }

                // -1 means the client closed its side.
                if (numRead < 0) { break; }

                if (numRead > 0) {
                    dataSent = true;
                    // dataSent is already true even if this write then fails, and a failed write
                    // ends the session.
                    if (writeToBle(buff, numRead)) {
                        // check for the close sequence
                        for (int i = 0; i < numRead; i++) {
                            // On a mismatch, StreamForwarder.fallbackIndex gives the new match
                            // position from the sequence, the current count and the byte just
                            // seen.
                            if (buff[i] != closeSequence.charAt(closeCounter)) { closeCounter = StreamForwarder.fallbackIndex(closeSequence, closeCounter, buff[i]); }
                            else {
                                closeCounter++;
                                if (closeCounter >= closeSequence.length()) {
                                    Log.d("HptObdBleProxy", "Terminate sequence received");
                                    closeCatcher = true;
                                    break;
                                }
                            }
                        }

                        // Bytes after the sequence in the same chunk were already written to BLE
                        // with it.
                        if (closeCatcher) { break; }
                    } else {
                        break;
                    }
                } else {
                    // pause a bit if nothing read
                    try { Thread.sleep(5); } catch (Exception ignored) { }
                }
            }

            Log.v("HptObdBleProxy", "TCP->BLE loop exited");

            // the close sequence clears the wait time;
            // a connection without data in both directions delays the next attempt
            if ((dataSent) && (receivedData)) {
                // Only a session that carried data both ways and ended with the close sequence
                // clears the hold-off. A two-way session without it leaves noDeviceTime unchanged.
                if (closeCatcher) {
                    noDeviceTime = 0;
                }
            } else {
                Log.v("HptObdBleProxy", "Connection appeared incomplete");
                noDeviceTime = AppUtils.currentTimeSeconds();
            }
        }

        // Final teardown mirrors the top of the loop, once the stop flag or an interrupt has ended
        // it.
        synchronized (tcpLock) {
            tcpOutput = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) { }
        }

        if (input != null) {
            try {
                input.close();
            } catch (Exception ignored) { }
        }

        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (Exception ignored) { }
        }

        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception ignored) { }
        }

        gatt = null;
        servicesReady.set(false);
        notifyCharacteristic = null;
        writeCharacteristic = null;
    }

    /**
     * Appends a notification payload to receiveBuffer; nothing is written to TCP here. Example:
     * with 16380 bytes pending, a 20-byte notification would need 16400 > 16384, so it is dropped
     * whole.
     */
    public void onBleData(byte[] data, int count) {
        if ((data == null) || (count <= 0)) { return; }

        synchronized (bufferLock) {
            if ((receiveCount + count) > receiveBuffer.length) {
                Log.e("HptObdBleProxy", "Recv Buffer Overflow! New data has been discarded.");
                return;
            }

            System.arraycopy(data, 0, receiveBuffer, receiveCount, count);
            receiveCount += count;
        }
    }

    /**
     * Drops pending BLE data. runBridge calls it before each session so old replies aren't sent to
     * a new client.
     */
    public void clearBuffer() {
        synchronized (bufferLock) {
            receiveCount = 0;
        }
    }

    /**
     * Polls receiveBuffer about once a millisecond, moves its contents into a private copy under
     * bufferLock, and writes them to the current client under tcpLock. Data taken while no client
     * is attached is dropped. A TCP write failure closes the GATT connection and sets disconnected
     * so runBridge ends the session.
     */
    public void runTcpWriter() {
        Thread myThread = Thread.currentThread();
        // Same size as receiveBuffer, so any count taken under the lock fits.
        byte[] copy = new byte[receiveBuffer.length];

        while (!myThread.isInterrupted() && (!stopRequested.get())) {
            int count = 0;

            // get a copy of data in the buffer (once a millisecond)
            synchronized (bufferLock) {
                // The count is taken and reset inside bufferLock, so onBleData can append again
                // while the copy is written without the two overlapping.
                count = receiveCount;
                receiveCount = 0;

                if (count > 0) {
                    System.arraycopy(receiveBuffer, 0, copy, 0, count);
                }
            }

            if (count <= 0) {
                try { Thread.sleep(1); } catch (Exception ignored) { }
                continue;
            }

            // attempt a TCP write
            synchronized (tcpLock) {
                // tcpOutput is null between sessions, and the copied bytes are then discarded.
                if (tcpOutput != null) {
                    boolean shutdown = false;

                    try {
                        tcpOutput.write(copy, 0, count);
                    } catch (Exception err) {
                        // write failure terminates TCP connection
                        Log.i("HptObdBleProxy", "TCP write failure. Terminating connection...");
                        shutdown = true;
                    }

                    if (shutdown) {
                        BluetoothGatt gatt = BleObdProxy.this.gatt;
                        // The field is nulled before closing so later callbacks from this
                        // connection fail their gatt check.
                        BleObdProxy.this.gatt = null;
                        if (gatt != null) {
                            gatt.disconnect();
                            gatt.close();
                        }

                        disconnected = true;
                    }
                }
            }
        }
    }

    // resets everything. After this is called, BleObdProxy is no longer usable
    public void release() {
        stop();
        bluetoothAdapter = null;
    }

    /**
     * Calls release() when the object is garbage collected without an explicit release.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
