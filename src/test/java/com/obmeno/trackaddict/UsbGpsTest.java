/*
 * One Robolectric test with a fake USB device added to the UsbManager shadow with permission
 * granted. The app's settings choose the device and an init string before the Setup screen starts.
 * NMEA-style sentences for a known fix are then fed to the device's serial port every 100 ms until
 * the app reports a location. The test checks that this location matches the fix and that the init
 * bytes were written to the port.
 */
package com.obmeno.trackaddict;

import static com.obmeno.trackaddict.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import usb.serial.driver.UsbSerialPort;

// A USB GPS chosen as the GPS source: it is sent the init string; the sentences its port sends become the app's fix
@RunWith(RobolectricTestRunner.class)
public class UsbGpsTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void usbGpsSentencesBecomeTheAppsFix() throws Exception {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // The device is found by this name.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        shadowOf(app().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app().gpsType = 2;
        app().gpsBtCustomInit = "B56206";       // as typed under Advanced GPS
        start();
        UsbSerialPort port = UsbSerialPort.create(device, null);
        Location at = DevicesRecordingTest.fix(0);
        // Sentences are supplied every 100 ms, up to 150 times, about 15 s, until the app has a
        // fix.
        for (int i = 0; app().getLastLocation() == null; i++) {
            assertTrue("no fix in 15 s", i < 150);
            port.supply(DevicesRecordingTest.sentences(at));
            DevicesRecordingTest.idle(100);
        }
        assertEquals(at.getLatitude(), app().getLastLocation().getLatitude(), 1e-6);
        assertEquals(at.getLongitude(), app().getLastLocation().getLongitude(), 1e-6);
        // The hex text "B56206" reaches the port as the three bytes B5 62 06.
        assertArrayEquals(new byte[] { (byte) 0xB5, 0x62, 0x06 }, port.takeWritten());
        app().restartServices(0);
    }
}
