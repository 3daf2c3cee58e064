/*
 * Exposes a Bluetooth device to local TCP clients on the loopback interface. The constructor
 * checks the adapter, then startListening binds a port and starts one worker thread running
 * serveConnections. That loop serves one client at a time: it accepts a client, opens a Bluetooth
 * socket, reports the result as a bracketed status line, then runs two StreamForwarder threads
 * until either one ends. lastFailTime is shared across iterations to hold off retries after a
 * failure. release (also called from finalize) runs stopServer, which stops the loop through
 * stopFlag, an interrupt and closing the server socket.
 */
package app.hpt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObdBtProxy {
    // Device names passed to each Bluetooth connection attempt
    public static final String[] knownDeviceNames = {"HP Tuners MPVI2", "HPT_MPVI2", "OBDLink", "PLXDevices", "Carista", "Veepeak"};
    public static final String[] alternateDeviceNames = { "HP Tuners MPVI2+", "HP Tuners MPVI3", "OBDII", "ELM327" };

    // Bluetooth and networking values
    private BluetoothAdapter adapter = null;
    /**
     * Set by startListening and nulled by stopServer; the worker reads it once into a local, so
     * nulling the field does not disturb a running loop.
     */
    private ServerSocket serverSocket = null;
    /**
     * Passed to the Bluetooth connect call and also stretches the retry hold-off after a failure
     * from 6 to 20 seconds.
     */
    private boolean useExtendedWait = false;
    private boolean allowInsecure = true;
    /**
     * A fresh flag is made on each startListening; the worker captures that instance, so only its
     * own flag stops it.
     */
    private AtomicBoolean stopFlag = null;
    private Thread workerThread = null;
    /**
     * Always overwritten by the constructor (15 or 300 seconds) and handed to both forwarders.
     */
    private double idleTimeout = 10.0;
    /**
     * Seconds, in the units of AppUtils.currentTimeSeconds; 0 means no failure is holding off new
     * attempts.
     */
    private double lastFailTime = 0.0;
    private String deviceName = null;
    private String deviceAddress = null;

    /**
     * Same as the five-argument form with extTimeout false, so forwarders get a 15 second idle
     * timeout.
     */
    public ObdBtProxy(String namePattern, String devicePrefix, boolean longTimeout, boolean allowInsecure) {
        this(namePattern, devicePrefix, longTimeout, allowInsecure, false);
    }

    public ObdBtProxy(String namePattern, String devicePrefix, boolean longTimeout, boolean allowInsecure, boolean extTimeout) {
        deviceName = namePattern;
        deviceAddress = devicePrefix;
        useExtendedWait = longTimeout;
        this.allowInsecure = allowInsecure;
        // extTimeout true gives 300 seconds, false gives 15 seconds.
        idleTimeout = (extTimeout) ? 300.0 : 15.0;

        String logMsg;
        Log.i("HptObdBtProxy",  "Starting for device: '" + deviceName + "' (" + deviceAddress + ")");
        adapter = null;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ex) {
            Log.w("HptObdBtProxy", "Exception getting BluetoothAdapter: " + ex.toString());
        }
        // With no adapter, or a disabled one, nothing is started and every server field stays
        // null; release then finds nothing to stop.
        if (adapter == null) {
            logMsg = "No Bluetooth adapter!";
        } else if (!adapter.isEnabled()) logMsg = "Bluetooth is not enabled!";
        else {
            startListening();
            return;
        }
        Log.i("HptObdBtProxy", logMsg);
    }

    private void serveConnections() {
        // Captured once so that stopServer can null the fields while this loop keeps working on
        // the same socket and flag.
        ServerSocket thisServerSock = serverSocket;
        AtomicBoolean shutdownFlag = stopFlag;
        Thread thisThread = Thread.currentThread();

        BluetoothSocket btSocket = null;
        Socket clientSocket = null;
        InputStream btIn = null;
        InputStream clientIn = null;
        OutputStream btOut = null;
        OutputStream clientOut = null;
        Exception ex;

        while (true) {
            if (thisThread.isInterrupted() || (shutdownFlag != null && shutdownFlag.get())) break;

            // Close the prior device and/or connection (if any exist)
            if (clientOut != null) {
                try { clientOut.close(); } catch (Exception exCli) { }
                clientOut = null;
            }
            if (clientIn != null) {
                try { clientIn.close(); } catch (Exception exCli) { }
                clientIn = null;
            }
            if (clientSocket != null) {
                try { clientSocket.close(); } catch (Exception exCli) { }
                clientSocket = null;
            }
            if (btOut != null) {
                try { btOut.close(); } catch (Exception exCli) { }
                btOut = null;
            }
            if (btIn != null) {
                try { btIn.close(); } catch (Exception exCli) { }
                btIn = null;
            }
            if (btSocket != null) {
                BluetoothSocketHelper.closeSocket(btSocket);
                btSocket = null;
            }

            // Short pause so a loop of quick failures does not spin the CPU.
            try { Thread.sleep(50); } catch (Exception exTime) { }

            // Wait briefly for a client connection
            try {
                // accept waits at most 500 ms (set in startListening) and throws on timeout or
                // after the socket is closed; either way the pass continues and the stop checks
                // run again.
                clientSocket = thisServerSock.accept();
                clientIn = clientSocket.getInputStream();
                clientOut = clientSocket.getOutputStream();
            } catch (Exception exCli) { }
            if (clientSocket == null || clientIn == null || clientOut == null) continue;   // No client yet

            if (thisThread.isInterrupted() || (shutdownFlag != null && shutdownFlag.get())) break;

            // At this point, we have a client connection. Start setting up a BT connection
            try {
                clientSocket.setTcpNoDelay(true);
                // A 250 ms read timeout on the client.
                clientSocket.setSoTimeout(250);
            } catch (Exception exSock) {
                Log.w("HptObdBtProxy", "Exception setting socket options: " + exSock.toString());
            }
            // Example: a failure at t=100 s without extended wait means a client arriving at t=104
            // gets "[BT WAIT]" and is closed on the next pass; one arriving at t=106 is allowed to
            // connect.
            double minFailWaitTime = (useExtendedWait) ? 20.0 : 6.0;    // Min. wait time, in seconds, after a failed connection attempt
            if (AppUtils.currentTimeSeconds() < lastFailTime + minFailWaitTime) {
                try {
                    clientOut.write("[BT WAIT]\r\n".getBytes());
                    Thread.sleep(1000);
                } catch (Exception exOut) { }
                // Client launched too soon after last failed connection
                continue;   // Start over...
            }

            // Try to connect to the MPVI or OBD2 adapter
            try {
                // shutdownFlag is handed to the connect call along with the name filters.
                btSocket = BluetoothSocketHelper.connect(adapter, deviceName, deviceAddress, useExtendedWait, allowInsecure, shutdownFlag, knownDeviceNames);
            } catch (Exception ex2) {
                Log.w("HptObdBtProxy", "Exception during BT connection attempt: " + ex2.toString());
                btSocket = null;
            }
            // A failed connect starts the hold-off window and tells the client "[BT NOT FOUND]"
            // before it is dropped.
            if (btSocket == null) {
                // Connection to BT device isn't established...
                lastFailTime = AppUtils.currentTimeSeconds();
                try {
                    clientOut.write("[BT NOT FOUND]\r\n".getBytes());
                    Thread.sleep(1000);
                } catch (Exception exOut) { }
                continue;   // Start over...
            }
            try {
                btIn = btSocket.getInputStream();
                btOut = btSocket.getOutputStream();
                try {
                    // Sleep a tick to let anything in the data buffer stabilize
                    Thread.sleep(500);

                    // Flush any input buffered prior to the client connection
                    btIn.skip(btIn.available());
                } catch (Exception ex2) {
                    // Problems while draining stale input are only logged; the streams are still
                    // used.
                    Log.d("HptObdBtProxy", "Exception when setting up BT streams: " + ex2.toString());
                }
            } catch (Exception ex2) {
                // Nulling btOut makes the check below fail, and the next pass closes whatever was
                // opened.
                ex = ex2;
                btOut = null;
                Log.d("HptObdBtProxy", "Exception when setting up BT streams: " + ex.toString());
            }
            if (btIn != null && btOut != null) {
                if (thisThread.isInterrupted() || (shutdownFlag != null && shutdownFlag.get())) break;

                // Share the BT connection information with the client
                BluetoothDevice device = btSocket.getRemoteDevice();
                String devAddr = (device != null) ? device.getAddress() : null;
                String devName = (device != null) ? device.getName() : null;
                // Quotes, brackets and line breaks are removed from the name (and parentheses from
                // the address) so they cannot break the framing of the status line sent below.
                if (devName == null) devName = "";
                else {
                    devName = devName.replace("\"", " ");
                    devName = devName.replace("[", " ");
                    devName = devName.replace("]", " ");
                    devName = devName.replace("\r", "");
                    devName = devName.replace("\n", "");
                }
                if (devAddr == null) devAddr = "";
                else {
                    devAddr = devAddr.replace("(", " ");
                    devAddr = devAddr.replace(")", " ");
                    devAddr = devAddr.replace("[", " ");
                    devAddr = devAddr.replace("]", " ");
                    devAddr = devAddr.replace("\r", "");
                    devAddr = devAddr.replace("\n", "");
                }
                try {
                    // Example: address AA:BB:CC:DD:EE:FF and name Adapter give "[BT CONNECT:
                    // (AA:BB:CC:DD:EE:FF) "Adapter"]" followed by CRLF.
                    String connMsg = "[BT CONNECT: (" + devAddr + ") \"" + devName + "\"]" + "\r\n";
                    clientOut.write(connMsg.getBytes());
                } catch (Exception exMsg) {
                    // If the client cannot be written to, the pass restarts and the next pass
                    // closes both connections.
                    continue;   // Start over...
                }

                // Start a worker thread to transfer bytes from the TCP client connection to the BT device
                Log.v("HptObdBtProxy", "Device connected. Starting threads");
                // The client-to-device direction gets a 16 KiB buffer; the device-to-client
                // direction below gets 4 KiB.
                StreamForwarder clientToBt = new StreamForwarder(16*1024, clientIn, btOut, "TCP->BT", idleTimeout);
                Thread workerC2B = new Thread(clientToBt);
                workerC2B.start();

                // Start another worker thread to transfer bytes from the BT device to the TCP client connection
                StreamForwarder btToClient = new StreamForwarder(4*1024, btIn, clientOut, "BT->TCP", idleTimeout);
                Thread workerB2C = new Thread(btToClient);
                workerB2C.start();

                // Watch for both threads to exit. If one exits early, shut down the other
                boolean shutdown = false;
                // Polls every 100 ms. As soon as one forwarder has ended, or a shutdown is
                // requested, the other is stopped and interrupted. The loop then exits without
                // joining either thread.
                while (true) {
                    if (thisThread.isInterrupted() || (shutdownFlag != null && shutdownFlag.get())) shutdown = true;
                    boolean c2b = workerC2B.isAlive();
                    boolean b2c = workerB2C.isAlive();
                    if ((!c2b || shutdown) && b2c) {
                        // C2B worker has terminated - stop the B2C worker
                        btToClient.stop();
                        workerB2C.interrupt();
                    }
                    if ((!b2c || shutdown) && c2b) {
                        // B2C worker has terminated - stop the C2B worker
                        clientToBt.stop();
                        workerC2B.interrupt();
                    }
                    if (!c2b || !b2c || shutdown) break;
                    try { Thread.sleep(100); } catch (Exception ex2) { }
                }

                // At this point, one or both of the workers have termianted
                Log.v("HptObdBtProxy", String.format("Connection ending. shutdown = %b", shutdown));
                // If either direction never wrote anything, the session counts as failed and
                // starts the retry hold-off.
                if (!btToClient.hasWritten() || !clientToBt.hasWritten()) {
                    // Bluetooth connection failed in some way
                    Log.v("HptObdBtProxy", "Connection appeared incomplete");
                    lastFailTime = AppUtils.currentTimeSeconds();
                    continue;
                }
                else if (!btToClient.terminated && !clientToBt.terminated) {
                    // A normal/clean shutdown
                    continue;
                }

                // This point is reached only when both directions wrote and at least one forwarder
                // reports terminated. In that case the hold-off is cleared and the helper's state
                // is reset.
                lastFailTime = 0;
                BluetoothSocketHelper.resetState();
            } else Log.d("HptObdBtProxy", "Failed to get stream(s) for device connection");
        }

        // After a break, the resources of the current pass are still open and are closed here.
        if (clientOut != null) {
            try { clientOut.close(); } catch (Exception ex2) { }
        }
        if (clientIn != null) {
            try { clientIn.close(); } catch (Exception ex2) { }
        }
        if (clientSocket != null) {
            try { clientSocket.close(); } catch (Exception ex2) { }
        }
        if (btOut != null) {
            try { btOut.close(); } catch (Exception ex2) { }
        }
        if (btIn != null) {
            try { btIn.close(); } catch (Exception ex2) { }
        }
        if (btSocket != null) {
            BluetoothSocketHelper.closeSocket(btSocket);
        }
    }

    // Returns TRUE if a server socket was obtained (and the server was started)
    private boolean startListening() {
        ServerSocket newServerSock = null;
        // Tries ports 60089 through 60098 in order and keeps the first that binds. Binding only on
        // loopback keeps the proxy unreachable from other hosts; a backlog of 0 means the platform
        // default.
        for (int ii = 60089; ii < 60099; ii++) {
            try { newServerSock = new ServerSocket(ii, 0, InetAddress.getLoopbackAddress()); } catch (Exception ex) { }
            if (newServerSock != null) break;
        }
        if (newServerSock == null) {
            Log.w("HptObdBtProxy", "Failed to get a server socket");
            return false;
        }

        // The 500 ms accept timeout is what lets the worker loop notice the stop flag between
        // clients.
        try { newServerSock.setSoTimeout(500); } catch (Exception ex) {
            Log.i("HptObdBtProxy", "Failed to set server socket options. Exception: " + ex.toString());
        }

        // Start a background thread which services connections on the server socket
        lastFailTime = 0;
        serverSocket = newServerSock;
        stopFlag = new AtomicBoolean(false);

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serveConnections();
            }
        });
        workerThread.start();

        return true;
    }

    /**
     * Clears the fields first, then sets the flag, interrupts the worker and closes the server
     * socket. Any of these ends the worker loop at its next check.
     */
    private void stopServer() {
        Thread thisWorkerThread = workerThread;
        workerThread = null;
        ServerSocket thisServerSock = serverSocket;
        serverSocket = null;
        AtomicBoolean thisStopFlag = stopFlag;

        if (thisStopFlag != null) thisStopFlag.set(true);
        if (thisWorkerThread != null && thisWorkerThread.isAlive()) {
            thisWorkerThread.interrupt();
        }

        if (thisServerSock != null) {
            try { thisServerSock.close(); } catch (Exception ex) { }
        }

        // Give the worker thread a few seconds to complete
        if (thisWorkerThread != null) {
            // Waits up to 3 seconds in 100 ms steps; if this thread is interrupted, the wait ends
            // early.
            double startTime = AppUtils.currentTimeSeconds();
            double timeLimit = startTime + 3.0;
            while (true) {
                if (!thisWorkerThread.isAlive() || AppUtils.currentTimeSeconds() >= timeLimit) break;
                try { Thread.sleep(100); } catch (Exception ex) { break; }
            }
            if (thisWorkerThread.isAlive()) Log.w("HptObdBtProxy", "Timeout waiting for thread shutdown");
        }
    }

    /**
     * The adapter reference is dropped, so this instance cannot be restarted.
     */
    public void release() {
        stopServer();
        adapter = null;
    }

    @Override
    @SuppressWarnings("all")
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
