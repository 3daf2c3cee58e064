/*
 * Connects to a classic Bluetooth serial position receiver through BluetoothSocketHelper on a
 * background thread and feeds the bytes it reads into an NmeaParser that reports fixes to the
 * FixListener. readLoop repeats these steps: close the previous streams and socket, throttle after
 * failed connects, connect, configure the parser from the remote name, discard buffered bytes,
 * send an init command on the first connection only, and then read until an error, end of stream
 * or a stop. On connections with keepAlive and mode 1, it writes a zero byte at most every 3 s
 * while reading. close sets the stop flag, interrupts the thread and waits up to 3 s for it.
 */
package app.hpt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtGpsReceiver
{
	/**
	 * Passed to BluetoothSocketHelper.connect on every connection attempt.
	 */
	public static final String[] KNOWN_DEVICE_NAMES = {
		"HAZEGPS",
		"XGPS160",
		"XGPS150",
		"QSTARZ 818XT",
		"QSTARZ 1000EX",
		"Garmin GLO"
	};

	public static final String[] alternateDeviceNames = {
		"XGPS",
		"QSTARZ"
	};

	private NmeaParser parser = null;

	private BluetoothAdapter adapter = null;
	
	/**
	 * Cleared on the first connection that gets an input stream and is never set again, so the
	 * init command is sent once per instance.
	 */
	private boolean needsInit = true;
	private String deviceName = null;
	private String deviceAddress = null;
	/**
	 * Hex text converted to bytes by sendInitCommand; trimmed in the constructor, and null or
	 * empty means no command.
	 */
	private String initCommand = "";
	private boolean longTimeout = false;
	private boolean allowInsecure = true;
	/**
	 * Taken from the xgps argument; together with the per-device mode, it enables the zero-byte
	 * writes.
	 */
	private boolean keepAlive = true;
	private AtomicBoolean stopFlag = null;
    private Thread thread = null;
	private double lastAttemptTime = 0.0;

	/**
	 * The reading thread starts only when a default adapter exists and is enabled; otherwise close
	 * still works because stopThread accepts null values.
	 */
	public BtGpsReceiver(String devName, String devAddr, String init, boolean longTimeout, boolean allowInsecure, boolean xgps, FixListener listener) {
		deviceName = devName;
		deviceAddress = devAddr;
		initCommand = init;
		this.longTimeout = longTimeout;
		this.allowInsecure = allowInsecure;
		keepAlive = xgps;

		Log.i("HptGpsBt", "Starting for device: '" + deviceName + "' (" + deviceAddress + ")");

		if (initCommand != null) {
			initCommand = initCommand.trim();
			if (initCommand.length() > 0) Log.i("HptGpsBt", "Init string: '" + initCommand + "'");
		}

        parser = new NmeaParser(listener, null);

		adapter = null;

		try {
			adapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception ex) {
			Log.w("HptGpsBt", "Exception getting BluetoothAdapter: " + ex.toString());
		}

		if (adapter == null) {
			Log.i("HptGpsBt", "No Bluetooth adapter!");
		} else if (!adapter.isEnabled()) {
			Log.i("HptGpsBt", "Bluetooth is not enabled!");
		} else {
			startThread();
		}
	}

	public void close() {
		stopThread();
		adapter = null;
	}

	/**
	 * Sets the stop flag before interrupting, so readLoop ends even if a caught interrupt clears
	 * its status, and polls for at most 3 s.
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
				Log.w("HptGpsBt", "Timeout waiting for thread shutdown");
			}	
		}
    }

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	private boolean startThread() {
		lastAttemptTime = 0.0;

		stopFlag = new AtomicBoolean();
        stopFlag.set(false);

		thread = new Thread(new Runnable() { @Override public void run() { readLoop(); } });
		thread.start();
		return true;
	}


	private void readLoop() {
        AtomicBoolean stopFlag1 = stopFlag;
		Thread currentThread = Thread.currentThread();

		InputStream inputStream = null;
		OutputStream outputStream = null;
		BluetoothSocket socket = null;

		// Time of the last keep-alive write; it starts at 0, so the first write happens on the
		// first read pass and the time carries over across reconnects.
		double t1 = 0.0;
		
		while (!currentThread.isInterrupted() && (stopFlag1 == null || !stopFlag1.get())) {

			if (inputStream != null) {
			   	try { inputStream.close(); } catch (Exception unused) {}
				inputStream = null;
			}

			if (outputStream != null) {
				try { outputStream.close(); } catch (Exception unused) {}
				outputStream = null;
			}

			if (socket != null) {
				BluetoothSocketHelper.closeSocket(socket);
				socket = null;
			}

			// Spaces passes by 100 ms and gives a stop request a chance to end the loop before
			// another connect.
			try { Thread.sleep(100); } catch (Exception ex) {}

			if (currentThread.isInterrupted() || (stopFlag1 != null && stopFlag1.get())) break;

			// throttle

			double dt = longTimeout ? 30.0 : 8.0;

			// longTimeout gives 30 s between attempts, otherwise 8 s. lastAttemptTime is set only
			// after a failed connect, so a dropped connection is retried without that wait.
			if (AppUtils.currentTimeSeconds() < (lastAttemptTime + dt)) continue;

			try {
                socket = BluetoothSocketHelper.connect(adapter, deviceName, deviceAddress, 
					longTimeout, allowInsecure, stopFlag1, KNOWN_DEVICE_NAMES);
			} catch (Exception ex) {
				Log.w("HptGpsBt", "Exception during Bluetooth connection attempt: " + ex.toString());
	            socket = null;
			}

			// Only failed connects record the attempt time for the throttle above.
			if (socket == null) {
				lastAttemptTime = AppUtils.currentTimeSeconds();
				continue;
			}

			String devName = null;
			BluetoothDevice device = socket.getRemoteDevice();
			if (device != null) devName = device.getName();
			if (devName == null) devName = "(unknown)";

			// Mode 0 turns off the keep-alive write. Names that match no prefix keep mode 1 and a
			// factor of 3.0, and names that match only a generic prefix get the same settings as
			// the specific ones.
			int mode = 1;

			float 
				trailingZeroFactor = 3.0f;

			if (devName != null) { 
				String p = devName.toUpperCase(Locale.US);

				if (p.startsWith("HAZEGPS") 
					|| p.startsWith("XGPS160")) {
					mode = 1;
					trailingZeroFactor = 2.5f;
				}
				else if (p.startsWith("XGPS150")) {
					mode = 1;
					trailingZeroFactor = 2.5f;
				}
				else if (p.startsWith("XGPS")) {
					mode = 1;
					trailingZeroFactor = 2.5f;
				}
				else if (p.startsWith("QSTARZ 818XT") 
					|| p.startsWith("QSTARZ 1000EX")) {
					mode = 0;
					trailingZeroFactor = 2.5f;
				}
				else if (p.startsWith("QSTARZ")) {
					mode = 0;
					trailingZeroFactor = 2.5f;
				}
				else if (p.startsWith("GARMIN GLO")) {
					mode = 1;
				}
				else if (p.startsWith("GARMIN")) {
					mode = 1;
				}
			}

			parser.configure(devName, trailingZeroFactor);

			try {
				inputStream = socket.getInputStream();

				try {
					// Waits 500 ms and skips whatever is already buffered, so parsing starts on
					// fresh data; failures here are ignored.
					Thread.sleep(500);
					int len = inputStream.available();
					inputStream.skip(len);
				} catch (Exception unused2) {
				}
			} 
			catch (Exception ex) {
				inputStream = null;
			}

			// Without an input stream the pass ends and the next one closes the socket before
			// trying again.
			if (inputStream == null) {
				Log.d("HptGpsBt", "Failed to get input stream for Bluetooth device connection");
				continue;
			}

			try {
				outputStream = socket.getOutputStream();
			} catch (Exception unused) {
				// A missing output stream leaves null, which the init write and keep-alive write
				// reach only inside catch blocks.
				outputStream = null;
			}
			
			if (currentThread.isInterrupted() || (stopFlag1 != null && stopFlag1.get())) break;

			Log.v("HptGpsBt", "Bluetooth device connected (" + devName + ")");

			if (needsInit) { // first time device connected
				needsInit = false;

				if (initCommand != null && initCommand.length() > 0) {
					sendInitCommand(outputStream, initCommand);
				}
				else if (devName != null && devName.contains("XGPS150")) {
					configure(outputStream, true /*autoLog*/);
				}
			}

			// read loop
			int sz = 0;
			byte[] buf = new byte[2048];
			while (!currentThread.isInterrupted() && (stopFlag1 == null || !stopFlag1.get())) {

				try {
					// A SocketTimeoutException counts as zero bytes; any other exception, or a
					// negative count, ends the session.
					sz = inputStream.read(buf);
				} 
				catch (SocketTimeoutException ex) {
					// this is normal
					sz = 0;
				}
				catch (Exception ex) {
				   	Log.v("HptGpsBt", "Bluetooth device read exception: " + ex.toString());  
					break;
				}

				if (currentThread.isInterrupted() || (stopFlag1 != null && stopFlag1.get())) break;

				if (sz < 0) break;

				if (sz > 0) {
					parser.feed(buf, sz);
				} 
				else {
					// Sleeps 5 ms when nothing was read so that the loop does not spin.
					try { Thread.sleep(5); } catch (Exception unused) {}
				}
				
				// keep-alive
				if (!keepAlive || mode == 0) continue;

				double t0 = AppUtils.currentTimeSeconds();
				// Sends at most one zero byte every 3 s; write failures are ignored and still
				// reset the timer.
				if (t0 >= t1 + 3.0) {
					try { 
						outputStream.write(new byte[] { 0 }, 0, 1); 
					} catch (Exception unused) {}
					t1 = t0;	
				}
			}
			
			// The outer loop then closes the streams and socket and reconnects without the
			// throttle wait.
			Log.v("HptGpsBt", "Bluetooth device disconnect");
		}

		if (inputStream != null) {
			try { inputStream.close(); } catch (Exception unused) {}
			inputStream = null;
		}

		if (outputStream != null) {
			try { outputStream.close(); } catch (Exception unused) {}
			outputStream = null;
		}

		if (socket != null) {
			BluetoothSocketHelper.closeSocket(socket);
			socket = null;
		}
	}

	/**
	 * The hex text is converted by AppUtils.hexStringToBytes; any failure, including a null
	 * stream, is logged and ignored.
	 */
	private void sendInitCommand(OutputStream os, String s) {
		Log.v("HptGpsBt", "Initializing GPS");

		try {
			os.write(AppUtils.hexStringToBytes(s));
		} catch (Exception ex) {
			Log.w("HptGpsBt", "Exception when sending GPS init data: " + ex.toString());
		}
	}

	private void configure(OutputStream os, boolean autoLog) {
	}
}
