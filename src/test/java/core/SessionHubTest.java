/*
 * Feeds DataHub synthetic GPS fixes, OBD values, accelerometer readings and NBP text, and checks
 * live lap timing, pit status, track rules, manual and drag timing and the recorded .csv and .tad.
 * fix() turns metre offsets from a fixed centre into a Location and steps the hub's clock 0.1 s
 * per fix; loop() places fixes on a circle driven clockwise. circuitTrack saves circuit 0 to file
 * and loads it back before a session starts. JUnit builds a new instance per test, so each test
 * has its own hub, released in tearDown.
 */
package core;

import static org.junit.Assert.*;

import android.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionHubTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * M is about 111195 m.
     */
    static final double LAT = 45.0, LON = 7.0, R = 200.0, M = 6371000.0 * Math.PI / 180;   // M: metres per degree
    /**
     * Advances 0.1 s per fix, so fixes arrive at 10 Hz by this clock.
     */
    double t = Core.timeGetSeconds();   // time of the next fix
    DataHub hub = new DataHub(true);

    @After
    public void tearDown() {
        hub.release();
    }

    // A fix north/east metres from (LAT, LON), 0.1 s after the last
    void fix(double north, double east, double speed, double bearing) {
        Location l = new Location("gps");
        l.setLatitude(LAT + north / M);
        // East metres need the shorter degree of longitude at LAT.
        l.setLongitude(LON + east / (M * Math.cos(Math.toRadians(LAT))));
        l.setSpeed((float) speed);
        // Brings bearings such as −120 into 0..360, here 240.
        l.setBearing((float) ((bearing + 360) % 360));
        l.setAltitude(100);
        // Every fix carries the same wall time; the hub's clock comes from t.
        l.setTime(1704463392000L);
        assertTrue(hub.gpsUpdate(l, t));
        t += 0.1;
    }

    // A fix at angle a (degrees clockwise from north) on a circle of radius r around (LAT, LON), driving clockwise
    void loop(double r, double a, double speed) {
        // Angle a from north gives north r·cos a and east r·sin a; a + 90 is the tangent for
        // clockwise travel, east at the north point.
        fix(r * Math.cos(Math.toRadians(a)), r * Math.sin(Math.toRadians(a)), speed, a + 90);
    }

    // Circuit 0: start/finish at the north of the loop across the clockwise travel, a split at the south across the
    // travel (no heading), pit entry and exit around it
    void circuitTrack(int tolerance) {
        TrackRecord rec = new TrackRecord(TrackRecord.Type_Circuit);
        rec.insertNew();
        rec.setName(0, "Test Ring");
        rec.setPoint(0, LAT + R / M, LON, 90f, tolerance, TrackRecord.TrackPointID_Finish);
        // The south split is crossed at a = 180; the pit points sit at 150° and 210°, so clockwise
        // travel meets entry, split, exit.
        rec.setPoint(0, LAT - R / M, LON, -1f, tolerance, 0);
        double east = R * Math.sin(Math.toRadians(150)) / (M * Math.cos(Math.toRadians(LAT)));
        double north = R * Math.cos(Math.toRadians(150)) / M;
        rec.setPoint(0, LAT + north, LON + east, -1f, tolerance, TrackRecord.TrackPointID_PitEntry);
        rec.setPoint(0, LAT + north, LON - east, -1f, tolerance, TrackRecord.TrackPointID_PitExit);
        rec.save();
        rec.release();
        // The hub works from the circuit loaded from file, so this load must succeed.
        assertNotNull(TrackRecord.loadFromFile(0, TrackRecord.Type_Circuit));
    }

    String base(String title) {
        return new File(tmp.getRoot(), "Log-20240105-140312 " + title).getPath();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static int count(String s, String what) {
        // what is a regex; -1 keeps trailing empty pieces so a match at the end counts.
        return s.split(what, -1).length - 1;
    }

    @Test
    public void circuitLapsAndSectorsAreTimedAndRecorded() throws Exception {
        circuitTrack(1);
        String base = base("Ring");
        // No input can be made before a session starts.
        assertEquals(-1, hub.rrdvCreateInput(true));
        assertTrue(hub.sessionStart(base, "10", 100, 1, 0, true, 0, true));   // pit limit 100 km/h
        // Three laps and a bit: lap 2 at 25 m/s, lap 3 at 20 then 30 m/s, the rest at 20 m/s
        DataHub.LapInfo mid = null;
        int fixes = 0, pitSlow = -1, pitFast = -1, rv = 0;
        // Starts 30° before the finish at 0° and runs to 1110°: laps at 0, 360, 720 and 1080,
        // splits at 180, 540 and 900.
        for (double a = -30; a < 1110; fixes++) {
            double v = a >= 360 && a < 720 ? 25 : a >= 900 && a < 1080 ? 30 : 20;
            loop(R, a, v);
            if (fixes == 100) rv = hub.rrdvCreateInput(true);
            // 540° is the south point of lap 2, between the pit entry and exit, at 25 m/s.
            if (pitSlow < 0 && a >= 540) pitSlow = hub.sessionGetPitStatus();
            // 900° is the south point of lap 3, where the 30 m/s run starts.
            if (mid == null && a >= 900) {
                mid = hub.getLapInfo();
                pitFast = hub.sessionGetPitStatus();
            }
            // Steps the angle by the arc driven in 0.1 s: 20 m/s moves 2 m, 0.573°.
            a += Math.toDegrees(v * 0.1 / R);
        }
        assertEquals(200, rv);   // the first lap
        assertEquals(DataHub.PitStatus_InPit, pitSlow);   // 90 km/h
        assertEquals(DataHub.PitStatus_InPitOverspeed, pitFast);   // 108 km/h
        // The run ends 30° past the finish, out of the pit zone.
        assertEquals(DataHub.PitStatus_Ready, hub.sessionGetPitStatus());
        // Half a lap, about 628.3 m.
        double half = Math.PI * R;
        DataHub.LapInfo li = hub.getLapInfo();
        assertEquals(4, li.lapNum);
        assertEquals(3, li.prevLapNum);
        // Lap 3: 31.42 s at 20 m/s plus 20.94 s at 30 m/s.
        assertEquals(half / 20 + half / 30, li.prevLapTime, 0.02);
        assertEquals(2, li.bestLapNum);
        // Lap 2 takes 50.27 s, under lap 1's 62.83 and lap 3's 52.36.
        assertEquals(2 * half / 25, li.bestLapTime, 0.02);
        assertEquals(half / 25 + half / 30, li.theoreticalBestLapTime, 0.1);   // speeds change at the fix after the split
        // Halfway round lap 3 at 20 m/s against the best lap at 25 m/s
        assertEquals(2 * half / 25 + half / 20 - half / 25, mid.predictLapTime, 0.05);
        // The live map's input is the session so far
        assertEquals(0, hub.rrdvUpdateInput());
        // After the update, slot 0 holds the session so far, the same input RRDV's static calls
        // read.
        assertEquals(4, RRDV.inputHandlerGetDataTypeValue(0, 0, 8), 0);
        hub.sessionStop();
        // After stopping there is no lap to report.
        assertNull(hub.getLapInfo());

        String csv = read(base + ".csv");
        assertTrue(csv.startsWith("# Title: Ring\n# Date: 20240105-140312\n# Mode: 0\n# Units: metric\n# Track: Test Ring\n"));
        assertTrue(csv.contains("\nTime,UTC Time,Lap,Sector,Predicted Lap Time,Latitude,Longitude,Altitude (m),"
                + "Speed (km/h),Heading,Accuracy (m),Accel X,Accel Y,Accel Z,GPS_Update\n"));
        // Four finish crossings and three split crossings.
        assertEquals(4, count(csv, "\n#Lap,"));
        assertEquals(3, count(csv, "\n#Sector,"));
        // Takes the row after the newline that precedes the trailing one: lap 4 at 20 m/s, 72
        // km/h.
        String[] last = csv.substring(csv.lastIndexOf('\n', csv.length() - 2) + 1).trim().split(",");
        assertEquals("4", last[2]);
        assertEquals("72", last[8]);
        assertEquals(fixes, count(csv, "\n") - 7 - 4 - 3);   // a row per fix after the header and the events
        // The .tad beside it holds every point
        File gpx = new File(tmp.getRoot(), "ring.gpx");
        // The GPX from the .tad has one point per fix.
        assertTrue(Core.tadlConvert(base + ".tad", Core.TADL_FileFormat_GPX, gpx.getPath(), false, -1, null));
        assertEquals(fixes, count(read(gpx.getPath()), "<trkpt "));
        // The best lap is stored with the circuit.
        assertEquals(2 * half / 25, TrackRecord.loadFromFile(0, TrackRecord.Type_Circuit).bestLapTime, 0.02);
    }

    @Test
    public void onlyCrossingsOnTheLineInItsDirectionCount() throws Exception {
        circuitTrack(2);
        // A path whose name isn't a session name is refused, and a second start while one runs is
        // refused too.
        assertFalse(hub.sessionStart(new File(tmp.getRoot(), "notes").getPath(), "10", 0, 1, 0, true, 0, true));
        assertTrue(hub.sessionStart(base("Rules"), "10", 0, 1, 0, true, 0, true));
        assertFalse(hub.sessionStart(base("Second"), "10", 0, 1, 0, true, 0, true));
        // Passes the finish point 60 m inside it, beyond tolerance 2.
        for (double a = -30; a < 30; a += 0.5) loop(R - 60, a, 20);       // 60 m inside the finish point
        // On the line but driving anticlockwise, against the finish heading.
        for (double a = 30; a > -30; a -= 0.5) fix(R * Math.cos(Math.toRadians(a)), R * Math.sin(Math.toRadians(a)), 20, a - 90);
        assertEquals(0, hub.getLapInfo().lapNum);
        for (double a = -30; a < 30; a += 0.5) loop(R, a, 20);
        assertEquals(1, hub.getLapInfo().lapNum);
        hub.sessionStop();
        // Without timing: raw data, the line crossed and no lap
        assertTrue(hub.sessionStart(base("Raw"), "10", 0, 1, 0, true, 0, false));
        for (double a = -30; a < 30; a += 0.5) loop(R, a, 20);
        assertEquals(0, hub.getLapInfo().lapNum);
        hub.sessionStop();
        assertTrue(read(base("Raw") + ".csv").contains("# Mode: -1\n"));
    }

    @Test
    public void segmentStartedByHandEndsItsTimingAtItsFinish() {
        TrackRecord rec = new TrackRecord(TrackRecord.Type_Segment);
        rec.insertNew();
        // At the south point clockwise travel heads 270.
        rec.setPoint(0, LAT - R / M, LON, 270f, 1, TrackRecord.TrackPointID_Finish);   // no start line
        rec.save();
        rec.release();
        TrackRecord.loadFromFile(0, TrackRecord.Type_Segment);
        assertTrue(hub.sessionStart(base("Hill"), "10", 0, 1, 0, false, 0, true));
        for (double a = 0; a < 30; a += 0.5) loop(R, a, 20);
        assertEquals(0, hub.getLapInfo().lapNum);   // no start line and no auto start: waits for the tap
        assertTrue(hub.sessionStartTimingManual());
        // Timing is already running, so a second tap is refused.
        assertFalse(hub.sessionStartTimingManual());
        // Crossing the south finish at 180° closes lap 1 and the session keeps running.
        for (double a = 30; a < 200; a += 0.5) loop(R, a, 20);
        assertTrue(hub.sessionIsRunning());
        DataHub.LapInfo li = hub.getLapInfo();
        assertEquals(2, li.lapNum);
        assertEquals(1, li.prevLapNum);
        assertTrue(li.prevLapTime > 0);
    }

    @Test
    public void dragRunEndsItsTimingAtItsLength() throws Exception {
        String base = base("Drag Run - Quarter");
        // 402.336 m is a quarter mile.
        assertTrue(hub.sessionStart(base, "10", 0, 0, 402.336, true, 0, true));
        for (int i = 0; i < 20; i++) fix(0, 0, 0, 0);
        // At 10 Hz, 2.5 · 0.01 · i² is ½ · 5 · (0.1 i)² and 0.5 i is 5 · 0.1 i, so the finish
        // comes at √(2 · 402.336 / 5), about 12.69 s, near i 127.
        for (int i = 1; i < 200; i++) fix(2.5 * 0.01 * i * i, 0, 0.5 * i, 0);   // 5 m/s^2, on past the finish
        assertTrue(hub.sessionIsRunning());
        DataHub.LapInfo li = hub.getLapInfo();
        assertEquals(2, li.lapNum);
        assertEquals(Math.sqrt(2 * 402.336 / 5), li.prevLapTime, 0.01);
        hub.sessionStop();
        String csv = read(base + ".csv");
        assertTrue(csv.contains("# Mode: 2\n# Units: imperial\n"));
        assertTrue(csv.contains(",Altitude (ft),Speed (MPH),"));
        assertEquals(2, count(csv, "\n#Lap,"));
        assertEquals(4, count(csv, "\n#Sector,"));   // 60 ft, 330 ft, 1/8 mile, 1000 ft
    }

    @Test
    public void obdAndAccelerometerValuesAreChannelsAndColumns() throws Exception {
        int layout = hub.getDataChannelLayoutVersion();
        hub.obdInit(new String[] {"RPM", "Coolant"}, new String[] {"rpm", "C"}, null, "ISO 15765-4", "VIN123", "CVN1", "OS1");
        // Adding OBD channels changes the layout version.
        assertTrue(hub.getDataChannelLayoutVersion() != layout);
        assertEquals("VIN123", hub.getVehicleVin());
        assertEquals("ISO 15765-4", hub.getVehicleProtocol());
        assertEquals("Unknown Make/Model", hub.getVehicleDescription(true, true));
        String base = base("Obd");
        assertTrue(hub.sessionStart(base, "10", 0, 1, 0, true, 0, false));
        hub.obdUpdate(new float[] {3000, 90});
        // Lookup finds "RPM (rpm)" by its lower-case unit label.
        int rpm = hub.getDataChannelFromLabel("rpm", false, false);
        assertEquals("RPM (rpm)", hub.getDataChannelLabel(rpm));
        assertEquals(3000, hub.getDataValue(rpm), 1e-6);
        assertEquals(-1, hub.getDataChannelFromLabel("Boost", false, false));
        // Upright in its mount, back camera forward: accelerating and turning right
        hub.accelCalibrate();
        hub.accelUpdate(0, 9.80665f, 0);
        // The reading after calibration adds half a G on x and on −z, showing as −0.5 on both
        // channels.
        hub.accelUpdate(4.903f, 9.80665f, -4.903f);
        assertEquals(-0.5, hub.getDataValue(hub.getDataChannelFromLabel("Accel X", false, false)), 0.001);
        assertEquals(-0.5, hub.getDataValue(hub.getDataChannelFromLabel("Accel Y", false, false)), 0.001);
        hub.obdUpdate(new float[] {3100, 91});   // right after the accelerometer: OBD values still get their row
        hub.sessionStop();
        String[] lines = read(base + ".csv").split("\n");
        assertTrue(lines[6].endsWith(",GPS_Update,RPM (rpm),Coolant (C),OBD_Update"));
        assertTrue(lines[7].endsWith(",0,3000,90,1"));
        // The first and last rows carry the OBD values with OBD_Update 1.
        assertTrue(lines[lines.length - 1].endsWith(",0,3100,91,1"));
    }

    @Test
    public void nbpTextFeedsChannelsFromTheProxy() throws Exception {
        StringBuilder out = new StringBuilder();
        // The default hub is released before being replaced, so tearDown releases the new one.
        hub.release();
        hub = new DataHub(true) {
            @Override
            public void nbpOutputData(String s) {
                out.append(s);
            }
        };
        hub.nbpStartProxy();
        assertEquals(DataHub.InputDeviceStatus_Connected, hub.nbpGetStatus());
        // The value line arrives split across two calls, "9" then "5.5", and is read as 95.5 once
        // the newline comes; the NAME line is answered through nbpOutputData.
        hub.nbpProcessData("NAME,Box 1\r\nOil Temp,C,9");
        hub.nbpProcessData("5.5\nnot a value line\n");
        assertEquals("Box 1", hub.nbpGetName());
        assertEquals("OK,NAME\n", out.toString());
        // Lookup ignores case: "oil temp" finds "Oil Temp (C)".
        int oil = hub.getDataChannelFromLabel("oil temp", false, false);
        assertEquals("Oil Temp (C)", hub.getDataChannelLabel(oil));
        assertEquals(95.5, hub.getDataValue(oil), 1e-9);
        hub.nbpStop();
        assertEquals(DataHub.InputDeviceStatus_NotConnected, hub.nbpGetStatus());
    }
}
