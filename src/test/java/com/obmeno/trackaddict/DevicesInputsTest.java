package com.obmeno.trackaddict;

import static com.obmeno.trackaddict.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import core.OBD;
import core.ObdClientTest;

// The inputs beside GPS: the OBD adapter (WiFi), external data input (NBP over WiFi), the sensors
@RunWith(RobolectricTestRunner.class)
public class DevicesInputsTest {
    // The adapter of the test, if any: ObdClientTest's, on a loopback port
    ObdClientTest.Elm elm;

    @After
    public void closeScreens() throws IOException {
        closeAll();
        if (elm != null) elm.server.close();
    }

    static final long RPM = 0x100000CL;

    @Test
    public void wifiObdAdapterConnectsListsMonitorsClearsCodesAndIsLogged() throws Exception {
        elm = new ObdClientTest.Elm(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()));
        app().obdType = 1;
        app().obdCustomAddress = "127.0.0.1:" + elm.server.getLocalPort();
        Activity setup = start();
        assertTrue(tile(setup, R.id.text_iostatus_obd, "OBD Status: Connected").startsWith("OBD Status: Connected"));

        // The tile's dialog opens the channel screen: the supported PIDs and the trouble codes
        press(DialogInterface.BUTTON_NEUTRAL);
        ActivityController<ObdActivity> channels = next(setup);
        ObdActivity obd = channels.get();
        waitUntil(() -> text(obd, R.id.text_dtc).equals("P0301, P0420"));
        assertEquals("AVAILABLE CHANNELS (4)", text(obd, R.id.text_channels));
        obd.findViewById(R.id.button_dtc_clear).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> text(obd, R.id.text_dtc).equals("No Trouble Codes"));

        // The channel chosen is kept when the screen is left (once its polling has ended)
        waitUntil(() -> !((Thread) ReflectionHelpers.getField(obd, "pollingThread")).isAlive());
        ListView list = obd.findViewById(R.id.list_channels);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            row = list.getAdapter().getItem(i).equals(RPM) ? i : row;
        CheckBox rpm = list.getAdapter().getView(row, null, list).findViewById(android.R.id.checkbox);
        assertEquals("Engine RPM (RPM)", rpm.getText().toString());
        rpm.performClick();
        channels.pause();
        assertEquals(RPM, app().obdChannels[0]);

        // The monitor shows the chosen channel live once the client polls it, and records it
        obd.findViewById(R.id.button_monitor).performClick();
        Activity monitor = next(obd).get();
        waitUntil(() -> text(monitor, R.id.text_data).contains("Engine RPM (RPM):  1726.00"));
        assertEquals("ISO 15765-4 (CAN 11/500)", text(monitor, R.id.text_protocol));
        monitor.findViewById(R.id.button_record).performClick();
        assertTrue(app().recording);
        int polls = elm.asked("010C");
        waitUntil(() -> elm.asked("010C") >= polls + 2);     // a value answered and logged since
        monitor.findViewById(R.id.button_record).performClick();
        assertFalse(app().recording);

        File[] logs = new File(app().getActiveDocsDir()).listFiles((d, n) -> n.endsWith(" Data Logging.csv"));
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath());
        lines.removeIf(l -> l.startsWith("#"));
        int column = Arrays.asList(lines.get(0).split(",")).indexOf("Engine RPM (RPM)");
        assertTrue(lines.get(0), column > 0);
        assertEquals("1726", lines.get(lines.size() - 1).split(",")[column]);

        // No screen needs it: the adapter is free again
        app().restartServices(0);
        assertNull(app().getObd());
    }

    // The channel that a ninth one drops from the 8 slots is shown unchecked
    @Test
    public void checkingAChannelWithEverySlotTakenUnchecksTheOldestOnTheList() throws Exception {
        elm = new ObdClientTest.Elm(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()));
        elm.supported = "41001FFF8000";     // PIDs 04 to 11: 14 channels for 8 slots
        app().obdType = 1;
        app().obdCustomAddress = "127.0.0.1:" + elm.server.getLocalPort();
        Activity setup = start();
        tile(setup, R.id.text_iostatus_obd, "OBD Status: Connected");
        press(DialogInterface.BUTTON_NEUTRAL);
        ObdActivity obd = (ObdActivity) next(setup).get();
        waitUntil(() -> text(obd, R.id.text_channels).equals("AVAILABLE CHANNELS (14)"));
        ListView list = obd.findViewById(R.id.list_channels);
        list.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        for (int i = 1; i < 9; i++)
            list.getAdapter().getView(i, null, list).findViewById(android.R.id.checkbox).performClick();
        shadowOf(obd.getMainLooper()).idle();
        assertFalse(list.getChildAt(0).<CheckBox>findViewById(android.R.id.checkbox).isChecked());
    }

    @Test
    public void obdTileWithoutAnAdapterSaysNotConnected() throws Exception {
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        app().obdType = 1;
        app().obdCustomAddress = "127.0.0.1:" + gone.getLocalPort();
        Activity setup = start();
        waitUntil(() -> app().getObdStatus().state < 0);
        String info = tile(setup, R.id.text_iostatus_obd, "WiFi 127.0.0.1:" + gone.getLocalPort() + ": no connection");
        assertTrue(info, info.startsWith("OBD Status: Not Connected"));
        // and its client reads and clears no codes and has no values
        OBD client = app().getObd();
        assertNull(client.getDTC());
        assertFalse(client.resetDTC());
        assertFalse(client.getData(RPM).success);

        // Without an address nothing is tried, and the hint says why
        app().obdCustomAddress = "";
        app().obdSettingsChanged = true;
        app().applyServiceFlags(253);
        assertTrue(app().getObdStatus().hintText.startsWith("No address is set"));
        // The DTC screen's flags leave the link to the MPVI2 path, which answers not connected
        app().applyServiceFlags(221);
        assertNull(app().getObd());
        OurApp.ConnectResult result = app().runDeviceTask(new ResultCallback(), setup);
        assertEquals(OurApp.ConnectResult.NotConnected, result);
        assertTrue(app().getConnectResultText(result).startsWith("Unable to connect"));
    }

    @Test
    public void wifiDataInputReachesABoxSwitchedOnLaterAndItsChannelsGoWithTheLink() throws Exception {
        int port;
        try (ServerSocket off = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = off.getLocalPort();
        }
        app().nbpType = 1;
        app().nbpCustomAddress = "127.0.0.1:" + port;
        Activity setup = start();
        waitUntil(() -> app().getNbpStatus().statusLevel < 0);
        // The box is switched on after the app: the link tries again and reaches it
        try (ServerSocket box = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            box.setSoTimeout(15000);
            Socket s = box.accept();
            s.getOutputStream().write("NAME,Test Box\nOil Temp,F,210.5\n".getBytes("US-ASCII"));
            waitUntil(() -> app().dataHub.getDataChannelFromLabel("Oil Temp (F)", true, false) >= 0);
            assertEquals(210.5, app().dataHub.getDataValue(app().dataHub.getDataChannelFromLabel("Oil Temp (F)", true, false)), 1e-9);
            assertEquals("NBP Status: Connected\nDevice: Test Box", tile(setup, R.id.text_iostatus_nbp, "Device: Test Box"));

            // An address without a port is not tried; the stopped link's channels go with it
            app().nbpCustomAddress = "127.0.0.1";
            app().resetNbp();
            app().applyServiceFlags(253);
            assertTrue(app().getNbpStatus().hintText.startsWith("Please set the device's address"));
            assertEquals(-1, app().dataHub.getDataChannelFromLabel("Oil Temp (F)", true, false));
            s.close();
        }
    }

    @Test
    public void sensorsReachTheCoreAndTheCompassRunsOnlyWhenAsked() throws Exception {
        SensorManager sensors = app().getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(rotation);
        app().applyServiceFlags(253);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 0, 4.903325f, 9.80665f }).build());
        // The level indicator's g, and the core's calibrated vertical from m/s^2
        assertEquals(0.5, app().lastAccelY, 1e-6);
        assertEquals(1.0, app().lastAccelZ, 1e-6);
        assertEquals(Math.sqrt(1.25), app().dataHub.getDataValue(app().dataHub.getDataChannelFromLabel("Accel Z", false, false)), 1e-4);

        // Facing east: a quarter turn about the vertical
        float[] east = { 0, 0, (float) -Math.sqrt(0.5), (float) Math.sqrt(0.5) };
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, east).build());
        assertEquals(-1, app().getCompassHeading(), 0);
        app().applyServiceFlags(3);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, east).build());
        assertEquals(90, app().getCompassHeading(), 0.5);
        app().applyServiceFlags(0);
        assertEquals(-1, app().getCompassHeading(), 0);
    }
}
