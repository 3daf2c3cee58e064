package com.obmeno.trackaddict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import usb.serial.driver.UsbSerialPort;

@RunWith(RobolectricTestRunner.class)
public class UsbGpsStandInTest {
    private static String nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum);
    }

    @Test
    public void usbGpsSentencesBecomeFixes() throws Exception {
        // A USB GPS is a device the stand-in port feeds; UsbGpsReader parses what it sends.
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        AtomicReference<Location> fix = new AtomicReference<>();
        UsbGpsReader reader = new UsbGpsReader(context, "", 0, "", (location, time) -> fix.set(location));
        UsbSerialPort port = UsbSerialPort.create(device, null);
        for (int i = 0; i < 50 && fix.get() == null; i++) {
            String t = String.format("1235%02d.00", i);
            port.supply((nmea("GPGGA," + t + ",4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")
                    + nmea("GPRMC," + t + ",A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W")).getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(100);
        }
        reader.close();
        assertNotNull(fix.get());
        assertEquals(48.1173, fix.get().getLatitude(), 1e-4);
        assertEquals(11.5167, fix.get().getLongitude(), 1e-4);
    }
}
