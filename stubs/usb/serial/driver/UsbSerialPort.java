// Stand-in for the USB-serial driver library (usb.serial.driver), which is not served. There is
// no serial chip here: every USB device counts as a serial device, and its port is two byte
// queues. supply() gives the bytes the device sends; takeWritten() returns what the app wrote.
// create() hands out one port per device name, so a try or a test reaches the same port as the app.
package usb.serial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public class UsbSerialPort {
    private static final HashMap<String, UsbSerialPort> ports = new HashMap<>();
    private static final long READ_TIMEOUT_MS = 100;

    private final ByteArrayOutputStream fromDevice = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toDevice = new ByteArrayOutputStream();
    private boolean closed = false;

    public static boolean isSupported(UsbDevice device) {
        return true;
    }

    /** No chip is told apart here. */
    public static boolean isBt35Dongle(UsbDevice device) {
        return false;
    }

    public static synchronized UsbSerialPort create(UsbDevice device, UsbDeviceConnection connection) {
        return ports.computeIfAbsent(device.getDeviceName(), name -> new UsbSerialPort());
    }

    public synchronized boolean open() {
        closed = false;
        return true;
    }

    // The line settings mean nothing to the stand-in port.
    public void setBaudRate(int baudRate) {
    }

    public void setDataBits(int dataBits) {
    }

    public void setParity(int parity) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setFlowControl(int flowControl) {
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public synchronized void supply(byte[] bytes) {
        fromDevice.write(bytes, 0, bytes.length);
        notifyAll();
    }

    public synchronized byte[] takeWritten() {
        byte[] bytes = toDevice.toByteArray();
        toDevice.reset();
        return bytes;
    }

    synchronized int available() {
        return fromDevice.size();
    }

    /** Waits up to READ_TIMEOUT_MS for bytes; -1 once closed. */
    synchronized int read(byte[] buffer, int offset, int length) throws SocketTimeoutException {
        long end = System.currentTimeMillis() + READ_TIMEOUT_MS;
        while (!closed && fromDevice.size() == 0) {
            long wait = end - System.currentTimeMillis();
            if (wait <= 0) throw new SocketTimeoutException("no data");
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SocketTimeoutException("interrupted");
            }
        }
        if (closed) return -1;
        byte[] pending = fromDevice.toByteArray();
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, n);
        fromDevice.reset();
        fromDevice.write(pending, n, pending.length - n);
        return n;
    }

    synchronized void write(byte[] buffer, int offset, int length) {
        toDevice.write(buffer, offset, length);
    }
}
