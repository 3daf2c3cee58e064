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
        try {
            for (int i = 0; fix.get() == null; i++) {
                assertTrue("no fix in 15 s", i < 150);
                String t = String.format("12%02d%02d.00", 30 + i / 60, i % 60);
                port.supply((DevicesRecordingTest.nmea("GPGGA," + t + ",4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")
                        + DevicesRecordingTest.nmea("GPRMC," + t + ",A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W")).getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(100);
            }
        } finally {
            reader.close();
        }
        assertEquals(48.1173, fix.get().getLatitude(), 1e-4);
        assertEquals(11.5167, fix.get().getLongitude(), 1e-4);
    }
}
