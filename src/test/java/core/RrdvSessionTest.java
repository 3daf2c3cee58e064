/*
 * Opens sessions written by session() into RRDV's input slots, 0 for the main session and 1 for a
 * comparison, and checks what RRDV derives from them: laps, fields, statistics, sectors, track
 * points, place sync and rendered images. RRDV is used only through static calls, so each test
 * first brings the slots into a known state: most call openMain, which starts a new project and
 * opens the main session in slot 0. Expected values follow from the circle geometry and the
 * segment speeds, so changing a speed or an event time means recomputing them.
 */
package core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Session analysis and the plain renderer of native-lib (RRDV), fed with session files written here in the
 * recording format: a car going round a 1000 m circle at 45N 7E, anticlockwise, ten samples a second.
 */
@RunWith(RobolectricTestRunner.class)
public class RrdvSessionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * R is the radius of a 1000 m circumference, about 159.15 m; M_PER_DEG is about 111195 m per
     * degree of latitude on a sphere of radius 6371 km.
     */
    static final double R = 1000 / (2 * Math.PI), M_PER_DEG = 6371000 * Math.PI / 180;
    /**
     * A degree of longitude shrinks by cos(latitude): about 78626 m at 45°.
     */
    static final double M_PER_DEG_LON = M_PER_DEG * Math.cos(Math.toRadians(45));

    /**
     * segments: {end time, speed m/s} from time 0 and position 0.1 lap before the line; laps and sectors are the
     * event times (sector n counts within the lap). accel: write the lateral G of the circle, else zeros.
     */
    File session(String name, double[][] segments, double[] laps, double[] sectors, boolean accel) throws IOException {
        File f = new File(folder.getRoot(), name);
        StringBuilder s = new StringBuilder("# Title: Test\n# Date: 20240501-101500\n# Mode: 0\n# Units: metric\n# Vehicle: Red Car\n");
        s.append("Time,UTC Time,Lap,Sector,Predicted Lap Time,Latitude,Longitude,Altitude (m),Speed (km/h),Heading,")
         .append("Accuracy (m),Accel X,Accel Y,Accel Z,GPS_Update\n");
        // p is the distance along the circle; -100 m is 0.1 lap before the line, which lies at p =
        // 0, the circle's east point.
        double p = -100;
        int seg = 0, lap = 0, li = 0, si = 0, sector = 1;
        double end = segments[segments.length - 1][0];
        // The bound is inclusive, so an end of 110 s gives 1101 sample rows.
        for (int k = 0; k <= Math.round(end * 10); k++) {
            double t = k / 10.0;
            // Events are written before the first sample at or after their time, with 1e-9 slack
            // because k / 10.0 is inexact; a lap resets the sector to 1, and each sector event
            // then raises it, so a row's sector is the one under way.
            while (li < laps.length && laps[li] <= t + 1e-9) { s.append(String.format(Locale.US, "#Lap,%.3f\n", laps[li++])); lap++; sector = 1; }
            while (si < sectors.length && sectors[si] <= t + 1e-9) s.append(String.format(Locale.US, "#Sector,%.3f,%d\n", sectors[si++], sector++));
            while (seg < segments.length - 1 && t >= segments[seg][0]) seg++;
            // A sample at a segment's end time already takes the next segment's speed; th grows
            // from east towards north, so travel is anticlockwise and the heading formula gives 0
            // at the east point and 270 at the north.
            double v = segments[seg][1], th = p / R;
            // Columns in order: time, UTC, lap, sector, predicted 0, position, altitude 100, km/h,
            // heading, accuracy 3, Accel X 0, lateral G, Accel Z 1, GPS_Update 1; at 25 m/s the
            // lateral G is 625 / 159.15 / 9.80665, about 0.40.
            s.append(String.format(Locale.US, "%.1f,%.1f,%d,%d,0,%.8f,%.8f,100,%.2f,%.1f,3,0,%.4f,1,1\n", t, 1.7e9 + t, lap, sector,
                    45 + R * Math.sin(th) / M_PER_DEG, 7 + R * Math.cos(th) / M_PER_DEG_LON, v * 3.6,
                    (360 - Math.toDegrees(th) % 360) % 360, accel ? v * v / R / 9.80665 : 0));
            // Each row advances p by the distance covered in 0.1 s.
            p += v * 0.1;
        }
        try (FileWriter w = new FileWriter(f)) { w.write(s.toString()); }
        return f;
    }

    /** Out-lap 10 s, lap 1 at 20 m/s (50 s), lap 2 at 25 m/s (40 s), in-lap 10 s; lap 1 has a quick first sector */
    void openMain() throws IOException {
        // 10 s at 10 m/s covers the 100 m to the line exactly at t 10; lap 1's sector events fall
        // 240 m and 667 m in, lap 2's at a third and two thirds.
        File f = session("Log-20240501-101500 Test.csv", new double[][] {{10, 10}, {60, 20}, {100, 25}, {110, 10}},
                new double[] {10, 60, 100}, new double[] {22, 43.333, 73.333, 86.667}, true);
        RRDV.projectNew();
        // On success the open returns the slot number.
        assertEquals(0, RRDV.inputHandlerOpen(0, f.getPath()));
    }

    @Test
    public void opensASessionWithItsLapsAndFields() throws IOException {
        openMain();
        assertEquals(110, RRDV.inputHandlerGetLength(0), 1e-9);
        // Laps are numbered 0 to 3: the out-lap, two timed laps and the in-lap.
        assertEquals(3, RRDV.inputHandlerGetDataTypeValue(0, 0, RRDV.DFT_TotalLaps), 0);
        double[] starts = {0, 10, 60, 100}, times = {10, 50, 40, 10};
        for (int lap = 0; lap <= 3; lap++) {
            assertEquals(starts[lap], RRDV.inputHandlerGetDataTypeValue(0, lap, RRDV.DFT_LapStartTimeFromNum), 1e-9);
            assertEquals(times[lap], RRDV.inputHandlerGetDataTypeValue(0, lap, RRDV.DFT_LapTimeFromNum), 1e-9);
        }
        // A lap number past the last gives 0.
        assertEquals(0, RRDV.inputHandlerGetDataTypeValue(0, 4, RRDV.DFT_LapStartTimeFromNum), 0);
        assertEquals(2, RRDV.inputHandlerGetDataTypeValue(0, 0, RRDV.DFT_BestLapNum), 0);   // the in-lap is no candidate
        assertEquals(0, RRDV.inputHandlerGetDataTypeValue(0, 0, RRDV.DFT_RR_Mode), 0);

        assertEquals("Time", RRDV.inputHandlerGetDataFieldName(0, 0));
        // Columns run 0 to 14, so 15 has no name.
        assertEquals("", RRDV.inputHandlerGetDataFieldName(0, 15));
        assertEquals("Red Car", RRDV.inputHandlerGetDataFieldName(0, RRDV.DataFieldInfoString));
        assertEquals(8, RRDV.inputHandlerGetDataFieldIndex(0, "Speed (km/h)"));
        assertEquals(-1, RRDV.inputHandlerGetDataFieldIndex(0, "Boost (psi)"));
        int gap = RRDV.inputHandlerGetDataFieldIndex(0, "(Time Gap)");
        assertEquals("(Time Gap)", RRDV.inputHandlerGetDataFieldName(0, gap));
        // At t 80 the car does 25 m/s, 90 km/h in column 8.
        assertEquals(90, RRDV.inputHandlerGetDataFieldValue2(0, 80, 8, true), 1e-6);

        RRDV.DataFeatures features = RRDV.inputHandlerGetDataFeatures(0);
        assertTrue(features.hasLaps && features.hasGps && features.hasGForce);
        assertFalse(features.hasGear || features.hasRpm || features.hasBoost);
    }

    @Test
    public void lapStatsGiveMetresSpeedsInMetresPerSecondAndTheBoundingBox() throws IOException {
        openMain();
        // Lap 2 is one circumference at a steady 25 m/s, so its box is the circle's extent
        // converted to degrees and its worst accuracy is the constant 3 m.
        RRDV.DataLapStats s = RRDV.inputHandlerGetDataLapStats(0, 2, -1, -1);
        assertEquals(40, s.time, 1e-9);
        assertEquals(1000, s.distance, 0.5);
        assertEquals(25, s.speedAvg, 0.02);
        assertEquals(25, s.speedMax, 1e-6);
        assertEquals(25, s.speedStart, 1e-6);
        assertEquals(7 - R / M_PER_DEG_LON, s.minX, 1e-6);
        assertEquals(7 + R / M_PER_DEG_LON, s.maxX, 1e-6);
        assertEquals(45 - R / M_PER_DEG, s.minY, 1e-6);
        assertEquals(45 + R / M_PER_DEG, s.maxY, 1e-6);
        assertEquals(625 / R / 9.80665, s.accelMaxY, 1e-3);
        assertEquals(3, s.gpsWorst, 1e-9);
        assertEquals(40, s.timeTotal, 1e-9);
        // 0.40 G lateral is a turn, not a straight; no longitudinal G: steady turn
        assertEquals(40, s.timeCornerNeutral, 0.2);
        // Lap 2's sector events split it into three equal parts of 13.333 s and 333 m.
        assertEquals(3, s.sectorTime.length);
        assertEquals(40 / 3.0, s.sectorTime[1], 1e-3);
        assertEquals(1000 / 3.0, s.sectorDistance[1], 0.5);

        // A lap outside 0..count (no best lap) gives the whole session; the data field feeds data*
        s = RRDV.inputHandlerGetDataLapStats(0, -1, RRDV.inputHandlerGetDataFieldIndex(0, "Speed (km/h)"), -1);
        assertEquals(110, s.time, 1e-9);
        assertEquals(36, s.dataMin, 1e-6);
        assertEquals(90, s.dataMax, 1e-6);
    }

    @Test
    public void sectorTimesAndTheTheoreticalLap() throws IOException {
        openMain();
        // Lap 1's sectors: 22 − 10, 43.333 − 22 and 60 − 43.333; lap 0 has no sectors and gives an
        // empty text.
        assertEquals("S1: 12.000  S2: 21.333  S3: 16.667", RRDV.inputHandlerGetSectorTimes(0, 1, 3, true, false));
        assertEquals("", RRDV.inputHandlerGetSectorTimes(0, 0, 3, true, false));
        assertTrue(RRDV.inputHandlerGetSectorTimes(0, 2, 3, true, true).startsWith("Split 1: 13.333 @ 90.0 km/h<br>Split 2: 26.667"));
        // best S1 from lap 1, S2 and S3 from lap 2
        assertEquals("38.667", RRDV.inputHandlerGetTheoreticalLapText(0, 3));
        // t 80 is 20 s into lap 2, after its first sector event at 73.333; t 61 is before any
        // sector event of lap 2. The theoretical 38.667 is 12 + 13.333 + 13.333.
        assertEquals(2, RRDV.inputHandlerGetDataTypeValue(0, 80, RRDV.DFT_Sector), 0);
        assertEquals(1, RRDV.inputHandlerGetDataTypeValue(0, 61, RRDV.DFT_Sector), 0);
        assertTrue(RRDV.inputHandlerGetDataSpeedStatsText(0, true).startsWith("Top Speed: 90.0 km/h"));
    }

    @Test
    public void trackPointsMarkersAndProjectUnits() throws IOException {
        openMain();
        RRDV.TrackPoints p = RRDV.inputHandlerGetTrackPoints(0, 60, 100, true, 0, 0, RRDV.DetailMode_Sector, -1, 0, 0, 0, 0, 0, 0, 2, false);
        // 60 to 100 s at ten points a second, both ends included.
        assertEquals(401, p.time.length);
        assertEquals(RRDV.inputHandlerGetColorForSector(2), p.color[200]);
        assertEquals(2, p.lineSize[0]);
        // Point 200 is t 80, half a lap in, where the sine is 0 and the latitude is the centre's.
        assertEquals(45 + R / M_PER_DEG * Math.sin(2 * Math.PI * 0.5), p.latitude[200], 1e-6);
        RRDV.TrackMarkers m = RRDV.inputHandlerGetTrackMarkersForLap(0, 2);
        // Lap 2's two sector events are its last markers.
        assertArrayEquals(new int[] {1, 2}, new int[] {m.sector[m.sector.length - 2], m.sector[m.sector.length - 1]});
        assertEquals(RRDV.TrackMarker_Sector, m.type[m.type.length - 1]);

        RRDV.projectSetUnits(RRDV.Unit_Metric);
        assertEquals(90, RRDV.inputHandlerGetDataTypeValue(0, 80, RRDV.DFT_Speed), 1e-6);
        RRDV.projectSetUnits(RRDV.Unit_Imperial);
        // 90 km/h divided by 1.609344 gives 55.923 mph.
        assertEquals(55.923, RRDV.inputHandlerGetDataTypeValue(0, 80, RRDV.DFT_Speed), 1e-3);
    }

    @Test
    public void comparisonSlotTakesGForcesFromTheGpsAndSyncsByPlace() throws IOException {
        openMain();
        File b = session("Log-20240502-101500 B.csv", new double[][] {{10, 10}, {60, 20}, {70, 10}}, new double[] {10, 60}, new double[0], false);
        // The comparison session has an out-lap, one lap at 20 m/s and an in-lap, no sector events
        // and zeros in its accelerometer columns.
        assertEquals(1, RRDV.inputHandlerOpen(1, b.getPath()));
        assertEquals(2, RRDV.inputHandlerGetDataTypeValue(1, 0, RRDV.DFT_TotalLaps), 0);
        assertEquals(1, RRDV.inputHandlerGetDataTypeValue(1, 0, RRDV.DFT_BestLapNum), 0);
        assertEquals(3, RRDV.inputHandlerGetDataTypeValue(0, 0, RRDV.DFT_TotalLaps), 0);
        // No accelerometer values: lateral G from the track, left positive
        assertEquals(400 / R / 9.80665, RRDV.inputHandlerGetDataTypeValue(1, 30, RRDV.DFT_GForceY), 0.01);
        // Halfway round lap 2 of A (t 80) is 25 s into lap 1 of B
        assertEquals(25, RRDV.inputHandlerSyncToLocation(0, 80, 1, 1), 0.1);
        // Time gap against lap 1 of A at that place: 20 s into lap 2 against 25 s
        RRDV.inputHandlerSetDataRefLap(0, 1);
        // The place reached 20 s into lap 2 took 25 s on the reference lap at 20 m/s, a 20 − 25 =
        // −5 s gap; the lateral G expected above is 400 / R / 9.80665, about 0.26.
        assertEquals(-5, RRDV.inputHandlerGetDataFieldValue2(0, 80, RRDV.inputHandlerGetDataFieldIndex(0, "(Time Gap)"), true), 0.05);
        RRDV.inputHandlerClose(1);
        assertEquals(0, RRDV.inputHandlerGetLength(1), 0);
        // A closed slot has length 0 and can't be synced to.
        assertEquals(-1, RRDV.inputHandlerSyncToLocation(0, 80, 1, 1), 0);
    }

    @Test
    public void aFileThatIsNoSessionFailsToOpen() throws IOException {
        // RRDV is called statically, so slot 1 could still hold a session another test opened.
        RRDV.inputHandlerClose(1);
        assertTrue(RRDV.inputHandlerOpen(1, new File(folder.getRoot(), "missing.csv").getPath()) < 0);
        File header = folder.newFile("header.csv");
        try (FileWriter w = new FileWriter(header)) { w.write("# Title: Empty\nTime,Latitude,Longitude\n"); }
        // A header without sample rows doesn't open either.
        assertTrue(RRDV.inputHandlerOpen(1, header.getPath()) < 0);
        assertNull(RRDV.inputHandlerGetDataFeatures(1));
    }

    @Test
    public void imagesHaveTheRequestedSize() throws IOException {
        openMain();
        RRDV.layoutSetOptions(new RRDV.LayoutOptions(), null);
        RRDV.layoutCreate(320, 180);
        int[] overlay = RRDV.overlayGetBitmap(30, true);
        // Bitmaps come back as width, height and then the pixels, hence the two extra ints.
        assertEquals(320 * 180 + 2, overlay.length);
        assertEquals(320, overlay[0]);
        assertEquals(180, overlay[1]);
        // NV12 is a full Y plane followed by interleaved chroma at half size.
        byte[] nv12 = new byte[320 * 180 * 3 / 2];
        RRDV.overlayCompositeIntoNV12(30, true, nv12, false);
        // 320 * 179 is the first luma byte of the bottom row.
        assertNotEquals(0, nv12[320 * 179]);   // the half-black bottom panel over a Y of 0 gives 8

        assertTrue(RRDV.graphCreate(200, 100, false, 8, -1, 1, 0, -1, -1, 1, 50, 9.99999999E07, -9.99999999E07, 0, 0));
        int[] graph = RRDV.graphGetBitmap(30, 30);
        assertArrayEquals(new int[] {200, 100}, new int[] {graph[0], graph[1]});
        assertEquals(200 * 100 + 2, graph.length);
        // The same call with -1 in place of 8 and both bounds 0 is refused.
        assertFalse(RRDV.graphCreate(200, 100, false, -1, -1, 1, 0, -1, -1, 1, 50, 0, 0, 0, 0));
        assertTrue(RRDV.graphCreateGPlot(120, 120, 2, 0, 2, 40));
        assertEquals(120 * 120 + 2, RRDV.graphGetBitmap(80, 80).length);

        int id = RRDV.genAddSummaryMap(2, 0);
        assertTrue(id >= 0);
        int[] map = RRDV.genRenderObjectBG2(id, 72, 72, 0x70bbf4, 0x3070a0);
        assertEquals(72 * 72 + 2, map.length);
        // Colours given without alpha come back opaque; pixel 0 is background.
        assertEquals(0xff70bbf4, map[2]);
        int line = 0;
        for (int i = 2; i < map.length; i++) if (map[i] == 0xff3070a0) line++;
        // The line colour must cover more than 50 pixels, so a track was drawn.
        assertTrue(line > 50);
        RRDV.dispObjRemove(id, true);

        RRDV.mapCreate(64, 48, true, true);
        assertEquals(64 * 48 + 2, RRDV.overlayGetBitmap(0, true).length);
        RRDV.overlayRelease();
        // Once released, the overlay has no bitmap.
        assertNull(RRDV.overlayGetBitmap(0, true));
    }
}
