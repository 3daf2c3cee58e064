/*
 * Maintains a background thread that connects to one Bluetooth device, hands each chunk it reads
 * to the app's data hub as a string, and writes bytes that other threads queue through queueData.
 * The constructor starts the thread only when an enabled default adapter exists. Each pass of the
 * thread closes leftovers, waits out the retry spacing, connects, flushes stale input, registers
 * with the data hub and starts its proxy, then reads and writes until an error, end of stream or
 * stop. After that it deregisters, stops the hub and tries again. outBuffer and pendingLength are
 * shared with queueData under bufferLock, and release stops the thread.
 */
package com.obmeno.trackaddict;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import app.hpt.AppUtils;
import app.hpt.BluetoothSocketHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class NbpBluetoothConnection {
	public static final String[] emptyArray = new String[0];
	
	private Context context = null;
	
	private BluetoothAdapter adapter = null;
	private String deviceName = null;
	private String deviceAddress = null;
	private boolean secure = false;
	private boolean allowFallback = true;

	private AtomicBoolean stopFlag = null;
	private Thread thread = null;
	private volatile BluetoothSocket activeSocket = null;
	
	/**
	 * Seconds from AppUtils.currentTimeSeconds(), set only after a failed connect. Zero lets the first
	 * attempt run at once.
	 */
	private double lastAttemptTime = 0;
	/**
	 * Count of bytes at the front of outBuffer waiting to be written, guarded with outBuffer by
	 * bufferLock because queueData runs on caller threads while the connection thread drains it.
	 */
	private int pendingLength = 0;
	private byte[] outBuffer = new byte[1024];
	private ReentrantLock bufferLock = new ReentrantLock();
	
	/**
	 * With no default adapter, or with one that is disabled, this returns without a thread, so
	 * queueData only fills the buffer and nothing sends it.
	 */
	public NbpBluetoothConnection(Context context, String deviceName, String deviceAddress, boolean secure,
			boolean allowFallback) {
		this.context = context;
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.secure = secure;
		this.allowFallback = allowFallback;
		
		Log.i("HptNbpBt", "Starting for device: '" + this.deviceName + "' (" + this.deviceAddress + ")");
		
		adapter = null;
		try {
			adapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
			Log.w("HptNbpBt", "Exception getting BluetoothAdapter: " + e.toString());
		}
		if (adapter == null) {
			Log.i("HptNbpBt", "No Bluetooth adapter!");
			return;
		}
		if (adapter.isEnabled() == false) {
			Log.i("HptNbpBt", "Bluetooth is not enabled!");
			return;
		}
		
		startThread();
	}

	private void runConnectionLoop() {
		OurApp ourApp = (OurApp)context.getApplicationContext();
		AtomicBoolean flag = stopFlag;
		Thread t = Thread.currentThread();
		InputStream stream = null;
		OutputStream outStream = null;
		BluetoothSocket socket = null;		
		byte[] bytes;
		String str, deviceName;
		int len;

		pendingLength = 0;
		while (t.isInterrupted() == false && (flag == null || flag.get() == false)) {
			// Each outer pass first closes whatever the previous connection left open, so a
			// dropped link is torn down before the next attempt.
			if (stream != null) {
				try { stream.close(); } catch(Exception e) {}
				stream = null;
			}
			if (outStream != null) {
				try { outStream.close(); } catch(Exception e) {}
				outStream = null;
			}
			if (socket != null) {
				BluetoothSocketHelper.closeSocket(socket);
				socket = null;
			}
			
			try { Thread.sleep(100); } catch(Exception e) {}
			if (t.isInterrupted() || (flag != null && flag.get())) break;
			
			// Enforce a minimum time between failed connection attempts
			double minTime = secure ? 45.0 : 15.0;
			// Example: secure, with a failure at 100 s, keeps skipping here every 100 ms until 145
			// s. A failure to get the input stream, or a later disconnect, does not set
			// lastAttemptTime, so those retry after the next 100 ms sleep.
			if (AppUtils.currentTimeSeconds() < lastAttemptTime + minTime) continue;
				
			// Try to connect to the BT device
			try {
				socket = BluetoothSocketHelper.connect(adapter, this.deviceName, this.deviceAddress, this.secure,
						this.allowFallback, flag, emptyArray); 
			} catch (Exception e) {
				Log.w("HptNbpBt", "Exception during Bluetooth connection attempt: " + e.toString());
				socket = null;
			}
			if (socket == null) {
				lastAttemptTime = AppUtils.currentTimeSeconds();
				continue;
			}

			// Published so that stopThread on another thread can close this socket, which ends a
			// read blocked in the inner loop.
			activeSocket = socket;
			// Now we are connected, get the device name
			BluetoothDevice device = socket.getRemoteDevice();
			deviceName = device != null ? device.getName() : null;
			if (deviceName == null) deviceName = "(unknown)";
			
			// Try to get our I/O streams
			stream = null;
			try {
				stream = socket.getInputStream();
				
				//
				// Flush any existing data from the input stream
				//
				Thread.sleep(500);
				// After a 500 ms wait, this skips the bytes already buffered, so only data
				// arriving after the connect reaches the data hub.
				len = stream.available();
				stream.skip(len);
			} catch (Exception e) {}
			if (stream == null) {
				Log.d("HptNbpBt", "Failed to get input stream for Bluetooth device connection");
				continue;
			}
			try {
				outStream = socket.getOutputStream();
			} catch (Exception e) {}
			
			// Main loop while we are connected
			if (t.isInterrupted() || (flag != null && flag.get())) break;
			Log.v("HptNbpBt", "Bluetooth device connected (" + deviceName + ")");
			ourApp.dataHub.mNbpBt = this;
			ourApp.dataHub.nbpStartProxy();
			bytes = new byte[2048];
			while (t.isInterrupted() == false && (flag == null || flag.get() == false)) {
				len = 0;
				try {
					len = stream.read(bytes);
				} catch (SocketTimeoutException e) {
					// Timeout ...no data
				} catch (Exception e) {
					Log.v("HptNbpBt", "Bluetooth device read exception: " + e.toString());
					break;
				}
				if (t.isInterrupted() || (flag != null && flag.get())) break;
				// A negative count means end of stream and is treated like a dropped connection.
				if (len < 0) break;
				if (len > 0) {
					str = new String(bytes, 0, len);
					ourApp.dataHub.nbpProcessData(str);
				} else {
					// No data to process, add a longer delay before we loop
					try { Thread.sleep(10); } catch (Exception e) {}
				}
				
				// Drains the queue once per read. The write-failure path unlocks before break
				// because break skips the unlock below.
				bufferLock.lock();
				if (pendingLength > 0) {
					try {
						outStream.write(outBuffer, 0, pendingLength);
					} catch (Exception e) {
						Log.v("HptNbpBt", "Bluetooth device write exception: " + e.toString());
						bufferLock.unlock();
						break;
					}
					pendingLength = 0;
				}
				bufferLock.unlock();
			}
			Log.v("HptNbpBt", "Bluetooth device disconnect");
			ourApp.dataHub.mNbpBt = null;
			ourApp.dataHub.nbpStop();
		}
		
		if (stream != null) {
			try { stream.close(); } catch(Exception e) {}
		}
		if (outStream != null) {
			try { outStream.close(); } catch(Exception e) {}
		}
		if (socket != null) {
			BluetoothSocketHelper.closeSocket(socket);
		}
	}
	
	private boolean startThread() {
		lastAttemptTime = 0;
		stopFlag = new AtomicBoolean(false);
		thread = new Thread(new Runnable() {
			public void run() { runConnectionLoop(); }
		});
		thread.start();
		return true;
	}
	
	/**
	 * Sets the flag, interrupts, closes the open socket, then polls every 100 ms for up to 3 s. It returns even if the
	 * thread is still alive.
	 */
	private void stopThread() {
		Thread t = thread;
		thread = null;
		if (stopFlag != null) stopFlag.set(true);
		if (t != null && t.isAlive()) t.interrupt();
		BluetoothSocket s = activeSocket;
		activeSocket = null;
		if (s != null) BluetoothSocketHelper.closeSocket(s);
		if (t != null) {
			double deadline = AppUtils.currentTimeSeconds() + 3.0;
			while (t.isAlive() && AppUtils.currentTimeSeconds() < deadline) {
				try { Thread.sleep(100); } catch (Exception e) { break; }
			}
			if (t.isAlive()) Log.w("HptNbpBt", "Timeout waiting for thread shutdown");
		}
	}
	
	public void queueData(String str) {
		byte[] bytes = str.getBytes();
		
		bufferLock.lock();
		// The whole string is rejected if it does not fit and is never partly copied. For example,
		// 1000 bytes pending plus 30 new gives 1030 > 1024, so the 30 bytes are lost. Bytes use
		// the platform default charset.
		if (pendingLength + bytes.length > 1024) {
			Log.e("HptNbpBt", "NBP output buffer full! Unable to queue new data.");
		} else {
			for (int ii = 0; ii < bytes.length; ii++) {
				outBuffer[pendingLength++] = bytes[ii];
			}
		}
		bufferLock.unlock();
	}
	
	/**
	 * A repeated call, such as from finalize after an explicit release, finds both thread and
	 * activeSocket null and only sets the flag again.
	 */
	public void release() {
		stopThread();
		adapter = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
