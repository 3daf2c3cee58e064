// Stand-in for the USB-serial driver library (usb.serial.driver), which is not served: the bytes
// the app sends to the device, written to its stand-in port.
package usb.serial.driver;

import java.io.OutputStream;

public class UsbOutputStream extends OutputStream {
    private final UsbSerialPort port;

    public UsbOutputStream(UsbSerialPort port) {
        this.port = port;
    }

    @Override
    public void write(int b) {
        port.write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) {
        port.write(buffer, offset, length);
    }
}
