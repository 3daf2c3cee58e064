package com.obmeno.trackaddict;

import static com.obmeno.trackaddict.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import core.Core;
import core.DataHub;
import core.TrackRecord;

// Recording from the Record screen: GPS fixes in, a timed session on screen and in the session list
@RunWith(RobolectricTestRunner.class)
public class DevicesRecordingTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    static final double LAT = 37.0, LON = -122.0, M = 1 / 111195.0;   // degrees per metre north

    // A circuit whose finish line crosses the road north of (LAT, LON), selected for the Circuit mode
    static void selectTrack() {
        TrackRecord tracks = new TrackRecord(TrackRecord.Type_Circuit);
        tracks.insertNew();
        tracks.setName(0, "Test Loop");
        tracks.setPoint(0, LAT, LON, 0f, 1, TrackRecord.TrackPointID_Finish);
        tracks.save();
        tracks.release();
        app().sessionMode = 0;
        app().circuitId = 0;
    }

    static Location fix(double north) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + north * M);
        l.setLongitude(LON);
        l.setSpeed(20);
        l.setAccuracy(3);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    static void idle(int ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the Record tab and drives `laps` laps northward across the finish line, each fix through feed,
    // until the core has timed them
    static Activity recordLaps(Consumer<Location> feed, int laps) throws Exception {
        Activity record = tap(start(), R.id.image_record_button);
        for (long end = System.currentTimeMillis() + 15000; !app().recording && System.currentTimeMillis() < end; idle(60))
            feed.accept(fix(-60));
        assertTrue("recording started on movement", app().recording);
        for (int lap = 0; lap <= laps; lap++)
            for (double north : new double[] { -30, -10, 10, 30 }) {
                feed.accept(fix(north));
                idle(60);
            }
        waitUntil(() -> app().dataHub.getLapInfo().lapNum == laps + 1);
        return record;
    }

    // Stops from the Record screen, goes to the Sessions tab and opens the session recorded (beside the demo)
    static Activity stopAndOpenSession(Activity record, String title) throws Exception {
        record.findViewById(R.id.layout_status).performClick();
        assertFalse(app().recording);
        Activity sessions = tap(next(record).get(), R.id.image_sessions_button);
        ListView list = sessions.findViewById(R.id.list_sessions);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(title))
                list.performItemClick(null, i, 0);
        return next(sessions).get();
    }

    // The session screen's row that starts with label lists the lap or run time shown on the Record screen
    static void assertLapsListed(Activity file, String label, DataHub.LapInfo shown) {
        String rows = SessionJobsTest.items(file.findViewById(R.id.list_laps)).toString();
        Matcher listed = Pattern.compile(label + ": +([0-9.]+)").matcher(rows);
        assertTrue(rows, listed.find());
        assertEquals(shown.prevLapTime, Double.parseDouble(listed.group(1)), 0.0015);
    }

    @Test
    public void circuitRecordedFromInternalGpsTimesLapsAndIsListed() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        selectTrack();
        app().streamMode = 1;
        LocationManager lm = app().getSystemService(LocationManager.class);
        Activity record = recordLaps(l -> shadowOf(lm).simulateLocation(l), 2);
        assertTrue("live stream on", app().dataHub.getSessionLiveStream());

        // Two laps timed: the last lap's time on the timer, and the lap counter
        DataHub.LapInfo lap = app().dataHub.getLapInfo();
        waitUntil(() -> text(record, R.id.text_laptime).equals(Core.timeSecondsToString(lap.prevLapTime, 2, 2)));
        assertEquals("3", text(record, R.id.text_lapnum));
        assertTrue(text(record, R.id.text_bestlap).startsWith("BEST"));

        assertLapsListed(stopAndOpenSession(record, "Circuit"), "Lap 2", lap);
    }

    // A segment, a drag race (100 m) and a trail run from the Record tab, from a stop northward through a finish
    // 100 m on: the run's time stays on screen under FINISH until a tap stops, and the session lists it
    @Test
    public void finishedRunsShowFinishAndTheirTimeUntilTappedAndAreListedWithIt() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        Activity setup = start();
        String[] titles = { "Segment", "Drag Race", "4x4 Trail" }, rows = { "Segment", "Drag Race", "Trail" };
        for (int mode = 1; mode <= 3; mode++) {
            TrackRecord run = new TrackRecord(mode == 3 ? TrackRecord.Type_Trail : TrackRecord.Type_Segment);
            run.insertNew();
            run.setPoint(0, LAT, LON, 0f, 1, TrackRecord.TrackPointID_Start);
            run.setPoint(0, LAT + 100 * M, LON, 0f, 1, TrackRecord.TrackPointID_Finish);
            run.save();
            run.release();
            app().sessionMode = mode;
            app().segmentId = app().trailId = 0;
            app().dragLength = 100;
            Activity record = tap(setup, R.id.image_record_button);
            for (long end = System.currentTimeMillis() + 15000; !app().recording; idle(60)) {
                assertTrue("recording started at a stop", System.currentTimeMillis() < end);
                Location stopped = fix(-20);
                stopped.setSpeed(0);
                shadowOf(lm).simulateLocation(stopped);
            }
            for (double north = 0; north <= 160; north += 20) {
                shadowOf(lm).simulateLocation(fix(north));
                idle(60);
            }
            waitUntil(() -> app().dataHub.getLapInfo().lapNum == 2);
            DataHub.LapInfo done = app().dataHub.getLapInfo();
            String time = Core.timeSecondsToString(done.prevLapTime, 2, 2);
            waitUntil(() -> text(record, R.id.text_predict).equals("FINISH") && text(record, R.id.text_laptime).equals(time));
            idle(1000);
            assertTrue(app().recording);
            assertEquals(time, text(record, R.id.text_laptime));

            assertLapsListed(stopAndOpenSession(record, titles[mode - 1]), "<b>" + rows[mode - 1], done);
            setup = build(SettingsActivity.class, null).setup().get();
        }
    }

    static String nmea(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum);
    }

    // The GGA and RMC sentences of a fix, 50 ms of receiver time after the previous one (no more than
    // the time between fixes, so the parser keeps the receiver's clock)
    static int hundredths;
    static byte[] sentences(Location l) {
        hundredths += 5;
        String t = String.format(Locale.US, "12%02d%02d.%02d", hundredths / 6000, hundredths / 100 % 60, hundredths % 100);
        String pos = String.format(Locale.US, "%02d%07.4f,N,%03d%07.4f,W", (int) l.getLatitude(), l.getLatitude() % 1 * 60,
                (int) -l.getLongitude(), -l.getLongitude() % 1 * 60);
        return (nmea("GPGGA," + t + "," + pos + ",1,08,0.9,10.0,M,0.0,M,,")
                + nmea("GPRMC," + t + ",A," + pos + "," + l.getSpeed() / 0.5144445f + ",0.0,010124,,")).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void dashSetupKeepsTypedLabelsWhenAChannelIsPickedWithoutItsDefaults() throws Exception {
        Activity dash = tap(tap(start(), R.id.button_options), R.id.button_dashsetup);
        for (int chan : new int[] { R.id.button_chan_a, R.id.button_chan_b }) {
            ((EditText) dash.findViewById(R.id.edit_label_a)).setText("TYPED");
            dash.findViewById(chan).performClick();
            SessionJobsTest.pick("Speed");
            press(DialogInterface.BUTTON_NEGATIVE);
        }
        assertEquals("TYPED", text(dash, R.id.edit_label_a));
    }

    @Test
    public void circuitRecordedFromBluetoothGpsReceiver() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice gps = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(gps).setName("GPS 10");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(gps));
        // As BtSelectActivity and the Options screen leave them
        app().getSharedPreferences("Prefs", 0).edit().putString("GpsBtDeviceName", "GPS 10").putString("GpsBtDeviceAddr", gps.getAddress()).commit();
        app().gpsType = 1;
        selectTrack();

        // The receiver's link: the adapter's one RFCOMM socket, fed once the app has connected it
        BluetoothSocket link = gps.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        OutputStream device = shadowOf(link).getInputStreamFeeder();
        Activity record = recordLaps(l -> {
            try {
                if (link.isConnected()) {
                    device.write(sentences(l));
                    device.flush();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 2);

        DataHub.LapInfo lap = app().dataHub.getLapInfo();
        waitUntil(() -> text(record, R.id.text_laptime).equals(Core.timeSecondsToString(lap.prevLapTime, 2, 2)));
        // The receiver's wall-clock emit times are on the core's clock
        assertEquals(Core.timeGetSeconds(), lap.lapStartTime, 5);
        assertLapsListed(stopAndOpenSession(record, "Circuit"), "Lap 2", lap);
        app().restartServices(0);
    }

    @Test
    public void gpsTileSaysWhetherThereIsAFix() throws Exception {
        Activity setup = start();
        assertEquals("GPS SIGNAL NO PERMISSION", text(setup, R.id.text_iostatus_gps));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app().locationPermissionChanged = true;
        app().applyServiceFlags(0xFD);
        waitUntil(() -> text(setup, R.id.text_iostatus_gps).equals("GPS SIGNAL NO FIX"));

        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(fix(0));
        waitUntil(() -> text(setup, R.id.text_iostatus_gps).equals("GPS SIGNAL GOOD"));
        assertEquals(3, app().getGpsStatus(false).fixQuality);
        Location poor = fix(0);
        poor.setAccuracy(30);
        shadowOf(lm).simulateLocation(poor);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app().getGpsStatus(false).fixQuality);

        // A screen that needs no GPS stops it: no fix reaches the app
        app().applyServiceFlags(0);
        shadowOf(lm).simulateLocation(fix(50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LAT, app().getLastLocation() == null ? LAT : app().getLastLocation().getLatitude(), 1e-9);
        // and a fix more than 3 s old is no fix
        app().applyServiceFlags(253);
        shadowOf(lm).simulateLocation(fix(0));
        idle(0);
        Thread.sleep(3100);
        assertEquals(0, app().getGpsStatus(false).fixQuality);
        assertEquals(-1, app().getGpsStatus(false).statusLevel);
    }

    // The whole app leaving or coming back to the foreground, as the process lifecycle reports it to OurApp
    static void foreground(boolean shown) {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        if (!shown)
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(shown ? Lifecycle.Event.ON_START : Lifecycle.Event.ON_STOP);
    }

    @Test
    public void inputsFollowTheScreenUnlessARecordingNeedsThem() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        Consumer<Double> feed = north -> {
            shadowOf(lm).simulateLocation(fix(north));
            shadowOf(Looper.getMainLooper()).idle();
        };
        // A raw data log from a screen that needs no GPS still gets its fixes, also in the background
        app().applyServiceFlags(0);
        app().startDataRecording(true);
        assertTrue(app().recording && !app().gpsSessionFlag);
        foreground(false);
        feed.accept(10.0);
        assertNotNull(app().getLastLocation());
        app().startDataRecording(false);
        feed.accept(20.0);
        assertNull(app().getLastLocation());

        // In the background without a recording the GPS is off until the app is back in front
        app().applyServiceFlags(253);
        foreground(false);
        feed.accept(30.0);
        assertNull(app().getLastLocation());
        foreground(true);
        feed.accept(40.0);
        assertEquals(LAT + 40 * M, app().getLastLocation().getLatitude(), 1e-9);

        // A documents folder that can't be written: no session starts
        File docs = new File(app().getActiveDocsDir());
        for (File f : docs.listFiles()) f.delete();
        assertTrue(docs.delete() && docs.createNewFile());
        app().startRecordingWithVideo(false);
        app().startRecording(true, false, null);
        assertFalse(app().recording);
    }
}
