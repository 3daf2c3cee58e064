/*
 * Checks Core's parsing of session file names and its export of a small .tad, with two samples one
 * second apart and a lap and a video event between them, to fixed-rate CSV, GPX, KML and VBO.
 * convert writes tad() afresh, exports it to its own file per format and returns the text.
 */
package core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A session's title, date and rename, and an export whose source is no session, are SessionJobsTest's,
// through the screens
@RunWith(RobolectricTestRunner.class)
public class SessionCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void namesThatAreNotSessionsAreUnrecognized() {
        // Each name breaks the pattern differently: no Log- prefix, a dashed date, month 13, no
        // space before the title.
        for (String name : new String[] {"notes.txt", "Log-2024-01-05 x.csv", "Log-20241305-140312 x.csv", "Log-20240105-140312x.csv"}) {
            Core.SessionInfo info = Core.getSessionInfo(name);
            assertTrue(name, info.title.startsWith("Unrecognized") && info.dateLabel.startsWith("Unrecognized"));
        }
        // An unrecognized name is returned unchanged by a rename.
        assertEquals("notes.txt", Core.getSessionRenamed("notes.txt", "x"));
    }

    private String tad() throws Exception {
        File f = new File(tmp.getRoot(), "Log-20240105-140312 T.tad");
        String cols = "Time,UTC Time,Lap,Sector,Predicted Lap Time,Latitude,Longitude,Altitude (m),Speed (km/h),Heading,"
                + "Accuracy (m),Accel X,Accel Y,Accel Z,GPS_Update,RPM (rpm)\n";
        // The ampersand in the title checks escaping in the XML formats; the two rows differ in
        // position, speed, heading and RPM so that interpolation shows.
        Files.write(f.toPath(), ("# Title: T & Co\n# Date: 20240105-140312\n# Mode: 0\n" + cols
                + "0,1704463392,0,1,0,45.1,7.1,100,36,350,5,0,0,1,1,1000\n"
                + "#Lap,0.5\n#Video,0.25\n"
                + "1,1704463393,1,1,0,45.1001,7.1002,102,72,10,5,0,0,1,1,3000\n").getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private String convert(int fmt, boolean imperial, double rate, String video) throws Exception {
        File out = new File(tmp.getRoot(), "out" + fmt);
        assertTrue(Core.tadlConvert(tad(), fmt, out.getPath(), imperial, rate, video));
        String s = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        return s;
    }

    @Test
    public void tadConvertsToEachFormatWithThePoints() throws Exception {
        // At the 10 Hz that the export screen asks for (-1)
        String[] csv = convert(Core.TADL_FileFormat_CSV_FixedRate, true, -1, null).split("\n");
        // A header and eleven rows: 0 to 1 s at 0.1 s steps, both ends included.
        assertEquals(12, csv.length);
        assertTrue(csv[0].startsWith("Time,UTC Time,Lap,Sector,Predicted Lap Time,Latitude,Longitude,Altitude (ft),Speed (MPH)"));
        assertTrue(csv[0].endsWith(",RPM (rpm)"));
        // Midway: position, speed (54 km/h in MPH) and heading (the short way round) interpolated, lap from the sample before
        String[] mid = csv[6].split(",");
        assertEquals(0.5, Double.parseDouble(mid[0]), 1e-9);
        assertEquals("0", mid[2]);
        assertEquals(45.10005, Double.parseDouble(mid[5]), 1e-9);
        // Halfway between 36 and 72 km/h is 54 km/h, which is 33.554 MPH; headings 350 and 10 meet
        // at 0, and RPM 1000 and 3000 at 2000.
        assertEquals(33.554, Double.parseDouble(mid[8]), 0.001);
        assertEquals(0, Double.parseDouble(mid[9]), 1e-6);
        assertEquals(2000, Double.parseDouble(mid[15]), 1e-6);

        String gpx = convert(Core.TADL_FileFormat_GPX, false, -1, null);
        assertTrue(gpx.contains("<name>T &amp; Co</name>"));
        // The UTC seconds of the second row give its time, one second after the session's 14:03:12
        // date.
        assertTrue(gpx.contains("<trkpt lat=\"45.1001000\" lon=\"7.1002000\"><ele>102.0</ele><time>2024-01-05T14:03:13.000Z</time>"));
        String kml = convert(Core.TADL_FileFormat_KML, false, -1, null);
        assertTrue(kml.contains("7.1000000,45.1000000,100.0\n7.1002000,45.1001000,102.0\n"));
        String vbo = convert(Core.TADL_FileFormat_VBO, false, -1, "Log-20240105-140312 T.mp4");
        assertTrue(vbo.contains("[avi]\nLog-20240105-140312 T\nmp4\n"));
        // Coordinates are written in minutes, 45.1001 × 60 = 2706.006 and 7.1002 × 60 = 426.012,
        // the longitude with a minus sign; then 72 km/h, heading 10 and altitude 102.
        assertTrue(vbo.contains("140313.00 +02706.00600 -00426.01200 072.000 010.00 +00102.00 0001 0000000750\n"));
    }
}
