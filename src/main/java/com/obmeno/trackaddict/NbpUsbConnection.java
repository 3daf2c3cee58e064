/*
 * Maintains a background thread that finds a supported USB serial device, obtains permission to
 * use it, opens it as a serial port and exchanges data with the app's data hub. Each pass picks a
 * device, opens and configures the port, wraps it in streams and flushes stale input. It then
 * feeds read chunks to the data hub and writes bytes queued by queueData until an error or a stop.
 * Permission requests go out through a broadcast PendingIntent, and the registered receiver resets
 * the retry timer on a grant. outBuffer and pendingLength are shared with queueData under
 * bufferLock, and release unregisters the receiver and stops the thread.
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
import app.hpt.UsbDeviceInfo;

import usb.serial.driver.UsbInputStream;
import usb.serial.driver.UsbOutputStream;
import usb.serial.driver.UsbSerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class NbpUsbConnection {
	private Context context = null;
	
	private UsbManager usbManager = null;
	/**
	 * Sets the retry spacing after a failed attempt: 20 s when true, 6 s otherwise.
	 */
	private boolean longTimeout = false;
	
	private AtomicBoolean stopFlag = null;
	private Thread thread = null;
	
	private double lastAttemptTime = 0;
	private String deviceName = null;
	private int baudRate = 0;
	private int pendingLength = 0;
	private byte[] outBuffer = new byte[1024];
	private ReentrantLock bufferLock = new ReentrantLock();

	/**
	 * Description of the device a permission request was last sent for, so that the request is not
	 * repeated for the same device on every attempt. It is cleared when the device list is empty
	 * or when permission is found.
	 */
	private String lastRequestedDevice = null; 
	private PendingIntent permissionIntent = null;
	/**
	 * On a grant for a non-null device, zeroing lastAttemptTime makes the connection thread retry
	 * on its next pass instead of waiting out the 6 or 20 s spacing.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.M)
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obmeno.nbpusb.USB_PERMISSION".equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					UsbDeviceInfo devInfo = new UsbDeviceInfo(device);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							Log.i("HptNbpUsb", "Permission granted for device: " + devInfo.name);
							lastAttemptTime = 0;
						}
					} else {
						Log.w("HptNbpUsb", "Permission denied for device: " + devInfo.name);
					}
				}
			}
		}
	};
	
	public NbpUsbConnection(Context context, String deviceName, int baudRate) {
		this(context, deviceName, baudRate, false);
	}
	
	/**
	 * Without API level 23 or without a USB manager, this returns with no thread running.
	 */
	public NbpUsbConnection(Context context, String deviceName, int baudRate, boolean longTimeout) {
		this.context = context;
		this.deviceName = deviceName;
		this.baudRate = baudRate;
		this.longTimeout = longTimeout;
		
		Log.i("HptNbpUsb", "Starting for device: '" + this.deviceName + "'");
		
		usbManager = null;
		if (isSupported(null) == false) {
			Log.i("HptNbpUsb", "OS version is below our minimum!");
			return;
		}

		try {
			usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
			permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.obmeno.nbpusb.USB_PERMISSION"), 0);
			context.registerReceiver(permissionReceiver, new IntentFilter("com.obmeno.nbpusb.USB_PERMISSION"));
		} catch (Exception e) {
			Log.w("HptNbpUsb", "Exception setting up USB services: " + e.toString());
		}
		if (usbManager == null) {
			Log.i("HptNbpUsb", "No USB OTG capability!");
			return;
		}

		startThread();
	}
	
	/**
	 * Returns false below API level 23. The message is shown only when a context is given, so the
	 * constructor's call with null stays silent.
	 */
	public static boolean isSupported(Context context) {
		if (Build.VERSION.SDK_INT < 23) {
			if (context != null) {
				AppUtils.showMessage(context, "Sorry, this USB OTG functionality needs a newer version of Android. "+
						"Please update your device to Android 6.0 or newer, if possible.");
			}
			return false;
		}
		return true;
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.M)
	private void runConnectionLoop() {
		OurApp ourApp = (OurApp)context.getApplicationContext();
		AtomicBoolean flag = stopFlag;
		Thread t = Thread.currentThread();
		HashMap<String, UsbDevice> deviceList;
		UsbDeviceInfo devInfo;
		UsbDevice device;
		UsbDeviceConnection connection = null;
		UsbSerialPort serialPort = null;
		String devName;
		InputStream inStream = null;
		OutputStream outStream = null;
		byte[] bytes;
		String str;
		int len;

		// Each outer pass closes the previous output stream, input stream, port and connection, in
		// that order, before trying again.
		while (t.isInterrupted() == false && (flag == null || flag.get() == false)) {
			if (outStream != null) {
				try { outStream.close(); } catch(Exception e) {}
				outStream = null;
			}
			if (inStream != null) {
				try { inStream.close(); } catch(Exception e) {}
				inStream = null;
			}
			if (serialPort != null) {
				try { serialPort.close(); } catch(Exception e) {}
				serialPort = null;
			}
			if (connection != null) {
				try { connection.close(); } catch(Exception e) {}
				connection = null;
			}
			
			try { Thread.sleep(50); } catch(Exception e) {}
			
			// Enforce a minimum time between failed connection attempts
			double minTime = longTimeout ? 20.0 : 6.0;
			// Example: with longTimeout false and a failure at 100 s, passes skip here every 50 ms
			// until 106 s.
			if (AppUtils.currentTimeSeconds() < lastAttemptTime + minTime) continue;

			// Try to connect to the USB device
			devName = "";
			device = null;
			connection = null;
			serialPort = null;
			// Runs once. Each break leaves serialPort null, which the check after the block
			// records as a failed attempt.
			do {
				try {
					deviceList = usbManager.getDeviceList();
					device = null;
					if (deviceList != null && deviceList.size() > 0) {
						UsbDevice firstDevice = null;
						Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
						while (deviceIterator.hasNext()) {
							UsbDevice nextDevice = deviceIterator.next();
							// Devices rejected by UsbSerialPort.isSupported are skipped entirely, including as the
							// fallback first device.
							if (UsbSerialPort.isSupported(nextDevice) == false) continue;
							devInfo = new UsbDeviceInfo(nextDevice);
							if (firstDevice == null) firstDevice = nextDevice;
							
							// Selection order: with a configured name, only an exact match on
							// devInfo.name is taken. Without one, the first device whose flags are
							// nonzero with the two low bits clear is taken, or else the first
							// supported device. A configured name that matches nothing leaves
							// device null.
							boolean matched = false;
							if (this.deviceName != null && this.deviceName.length() > 0) {
								if (devInfo.name.compareTo(this.deviceName) == 0) {
									matched = true;
								}
							} else {
								if (devInfo.flags != 0 && (devInfo.flags & 3) == 0) {
									matched = true;
								}
							}
							if (matched) {
								device = nextDevice;
								break;
							}
						}
						
						if (device == null && (this.deviceName == null || this.deviceName.length() == 0)) {
							// No user-defined device was found, so just use the first supported device
							device = firstDevice;
						}
					} else {
						lastRequestedDevice = null;
					}
					if (device != null) {
						// We have a valid device, prep a connection
						devInfo = new UsbDeviceInfo(device);
						devName = devInfo.name;
						
						if (usbManager.hasPermission(device)) {
							// We have permission to use this device
							Log.i("HptNbpUsb", "Connecting to " + devName);
							lastRequestedDevice = null;
							connection = usbManager.openDevice(device);
						} else {
							// We don't have permission to use this device yet, request it
							if (lastRequestedDevice == null || lastRequestedDevice.compareTo(devInfo.description) != 0) {
								lastRequestedDevice = devInfo.description;
								Log.i("HptNbpUsb", "Requesting permission to use " + devName);
								usbManager.requestPermission(device, permissionIntent);
							}
							break;
						}
					} else {
						break;
					}
					
					if (connection == null) {
						Log.i("HptNbpUsb", "Device connection failed!");
						break;
					}
					
					// We have a connection, so prepare a serial port for the device
					devName.toUpperCase(Locale.US);
					
					UsbSerialPort.isBt35Dongle(device);
					
					// A baud rate of zero or less falls back to 115200 and is logged as automatic.
					int bRate = baudRate > 0 ? baudRate : 115200;
					serialPort = UsbSerialPort.create(device, connection);
					if (serialPort.open()) {
						serialPort.setBaudRate(bRate);
						serialPort.setDataBits(8);
						serialPort.setParity(0);
						serialPort.setStopBits(1);
						serialPort.setFlowControl(0);
						
						String speed;
						if (baudRate <= 0)
							speed = "automatic, ";
						else if (baudRate != bRate)
							speed = "override, ";
						else
							speed = "";
						speed += String.format(Locale.US, "%d baud", bRate);
						Log.i("HptNbpUsb", "Serial connection ready (" + speed + ")");
					} else {
						Log.i("HptNbpUsb", "Serial connection failed!");
						// A port that fails to open is dropped, so the attempt counts as failed.
						// The connection is closed at the start of the next pass.
						serialPort = null;
						break;
					}
				} catch (Exception e) {
					Log.w("HptNbpUsb", "Exception during USB connection attempt: " + e.toString());
					e.printStackTrace();
					// Any exception closes a partly set up port. The connection is left for the
					// next pass to close.
					if (serialPort != null) {
						try { serialPort.close(); } catch(Exception e2) {}
						serialPort = null;
					}
				}
			} while(false);
			if (serialPort == null) {
				lastAttemptTime = AppUtils.currentTimeSeconds();
				continue;
			}
			
			// Try to get our I/O streams
			inStream = null;
			try {
				inStream = new UsbInputStream(serialPort);
				outStream = new UsbOutputStream(serialPort);
				
				// After waiting 500 ms, skips the bytes already buffered so that only data
				// arriving after setup reaches the data hub.
				Thread.sleep(500);
				
				//
				// Flush any existing data from the input stream
				//
				len = inStream.available();
				inStream.skip(len);
			} catch (Exception e) {
				Log.d("HptNbpUsb", "Exception when setting up USB streams: " + e.toString());
			}
			// A stream failure does not set lastAttemptTime, so the next try follows after only
			// the 50 ms sleep.
			if (inStream == null || outStream == null) {
				Log.d("HptNbpUsb", "Failed to get stream(s) for device connection");
				continue;
			}
			
			// Make sure the device name isn't all goofed up
			devName = devName.replace("\"", " ").replace("[", " ").replace("]", " ");
			devName = devName.replace("\r", "").replace("\n", "");
			
			// Main loop while we are connected
			if (t.isInterrupted() || (flag != null && flag.get())) break;
			Log.v("HptNbpUsb", "USB device connected (" + devName + ")");
			// This object is registered as mNbpUsb in the data hub while connected and cleared
			// when the inner loop ends.
			ourApp.dataHub.mNbpUsb = this;
			ourApp.dataHub.nbpStartProxy();
			bytes = new byte[2048];
			while (t.isInterrupted() == false && (flag == null || flag.get() == false)) {
				len = 0;
				try {
					len = inStream.read(bytes);
				} catch (SocketTimeoutException e) {
					// Timeout ...no data
				} catch (Exception e) {
					Log.v("HptNbpUsb", "USB device read exception: " + e.toString());
					break;
				}
				if (t.isInterrupted() || (flag != null && flag.get())) break;
				// A negative read count does not end the connection here. It takes the same 10 ms
				// pause as an empty read.
				if (len > 0) {
					str = new String(bytes, 0, len);
					ourApp.dataHub.nbpProcessData(str);
				} else {
					// No data to process, add a longer delay before we loop
					try { Thread.sleep(10); } catch (Exception e) {}
				}
				
				// Drains the queued bytes once per read. The write-failure path unlocks before
				// break because break skips the unlock below.
				bufferLock.lock();
				if (pendingLength > 0) {
					try {
						outStream.write(outBuffer, 0, pendingLength);
					} catch (Exception e) {
						Log.v("HptNbpUsb", "USB device write exception: " + e.toString());
						bufferLock.unlock();
						break;
					}
					pendingLength = 0;
				}
				bufferLock.unlock();
			}
			Log.v("HptNbpUsb", "USB device disconnect");
			ourApp.dataHub.mNbpUsb = null;
			ourApp.dataHub.nbpStop();
		}
		
		// Closes whatever was still open when the loop exited through a break.
		if (outStream != null) {
			try { outStream.close(); } catch(Exception e) {}
		}
		if (inStream != null) {
			try { inStream.close(); } catch(Exception e) {}
		}
		if (serialPort != null) {
			try { serialPort.close(); } catch(Exception e) {}
		}
		if (connection != null) {
			try { connection.close(); } catch(Exception e) {}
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
	 * Sets the flag, interrupts, then polls every 100 ms for up to 3 s, returning even if the
	 * thread is still alive. Nothing here closes the port, so the thread sees the stop at its next
	 * loop check.
	 */
	private void stopThread() {
		Thread t = thread;
		thread = null;
		if (stopFlag != null) stopFlag.set(true);
		if (t != null && t.isAlive()) t.interrupt();
		if (t != null) {
			double deadline = AppUtils.currentTimeSeconds() + 3.0;
			while (t.isAlive() && AppUtils.currentTimeSeconds() < deadline) {
				try { Thread.sleep(100); } catch (Exception e) { break; }
			}
			if (t.isAlive()) Log.w("HptNbpUsb", "Timeout waiting for thread shutdown");
		}
	}
	
	/**
	 * A string that would push the total past 1024 bytes is dropped whole. Data queued before a
	 * connection is never cleared, so it is written on the first pass after connecting.
	 */
	public void queueData(String str) {
		byte[] bytes = str.getBytes();
		
		bufferLock.lock();
		if (pendingLength + bytes.length > 1024) {
			Log.e("HptNbpUsb", "NBP output buffer full! Unable to queue new data.");
		} else {
			for (int ii = 0; ii < bytes.length; ii++) {
				outBuffer[pendingLength++] = bytes[ii];
			}
		}
		bufferLock.unlock();
	}
	
	/**
	 * IllegalArgumentException from unregistering is ignored, for example when the constructor
	 * returned before registering. Clearing context makes a repeated call from finalize skip the
	 * unregister.
	 */
	public void release() {
		if (context != null) {
			if (permissionReceiver != null) {
				try { context.unregisterReceiver(permissionReceiver); } catch (IllegalArgumentException e) {}
			}
			context = null;
		}
		stopThread();
		usbManager = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
