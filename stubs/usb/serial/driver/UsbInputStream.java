// Stand-in for the USB-serial driver library (usb.serial.driver), which is not served: the bytes
// the device sends, read from its stand-in port. A read with nothing to read for a while throws
// SocketTimeoutException, which the callers take as "no data".
package usb.serial.driver;

import java.io.IOException;
import java.io.InputStream;

public class UsbInputStream extends InputStream {
    private final UsbSerialPort port;

    public UsbInputStream(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return (read(one, 0, 1) == 1) ? (one[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return port.read(buffer, offset, length);
    }

    @Override
    public int available() {
        return port.available();
    }
}
