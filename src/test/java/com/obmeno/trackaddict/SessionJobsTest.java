/*
 * Robolectric tests that drive the session screens the way a user would, with AppStartTest's
 * helpers (start, tap, next, dialog, message, press, texts) imported statically. Each test first
 * writes its sessions with session(), which lays samples on a 60 m circle. The test then opens
 * screens through the list helpers here and checks row texts, files on disk, map lines read by
 * reflection, and the bytes of shared or rendered files. Work done on background threads is
 * awaited through finish(), which reads each screen's thread field by name. After every test,
 * closeScreens hands cleanup to AppStartTest.closeAll.
 */
package com.obmeno.trackaddict;

import static com.obmeno.trackaddict.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import app.hpt.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// The session jobs from the start: the Sessions tab's list, a session's laps, the lap screen and its map,
// comparing, the overlay preview, a bad file; the session files' export, rename, delete, import and move
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    @After
    public void closeScreens() {
        // JUnit runs @After methods even when a test fails, so this cleanup runs after every test.
        closeAll();
    }

    // The demo session's circle: 60 m round this centre
    static final double LAT = 40.0, LON = -104.99965, RAD = 60, M = 6371000 * Math.PI / 180;
    /**
     * session() cuts this name apart: substring(4, 19) gives "20240502-093000" for the Date
     * header, and substring(20) gives "Club Day" for the Title. Any base passed in must keep the
     * same "Log-" + 15-character stamp + space layout.
     */
    static final String CLUB = "Log-20240502-093000 Club Day";

    // Latitude and longitude t seconds into a session driven at speed m/s, as the session file holds them
    static double[] at(double speed, int t) {
        // The angle in radians is the arc length divided by the radius: at 15 m/s and t = 10 the
        // angle is 150 / 60 = 2.5.
        double a = speed * t / RAD;
        // M is metres per degree of latitude, about 111195. Longitude is also divided by cos(40°)
        // because its degrees are shorter. At t = 0 the point is due east, at about -104.998946.
        // Both values are rounded to 7 decimals, as the file's %.7f writes them, so the export
        // test can match the text exactly.
        return new double[] { Math.round((LAT + RAD * Math.sin(a) / M) * 1e7) / 1e7,
                Math.round((LON + RAD * Math.cos(a) / M / Math.cos(Math.toRadians(LAT))) * 1e7) / 1e7 };
    }

    // A session as recording leaves it: the .csv and its .tad source (the same layout, metric); `laps` timed laps
    // at speed m/s round the circle, one sample a second, the line crossed half a lap in
    static File session(String dir, String base, double speed, int laps) throws IOException {
        // Seconds per lap, from circumference over speed: 2π·60 / 15 = 25.133 at 15 m/s, 18.85 at
        // 20 m/s and 12.566 at 30 m/s.
        double lap = 2 * Math.PI * RAD / speed;
        StringBuilder s = new StringBuilder("# Title: " + base.substring(20) + "\n# Date: " + base.substring(4, 19)
                + "\n# Mode: 0\n# Units: metric\nTime,UTC Time,Lap,Sector,Predicted Lap Time,Latitude,Longitude,"
                + "Altitude (m),Speed (km/h),Heading,Accuracy (m),Accel X,Accel Y,Accel Z,GPS_Update\n");
        // Count of line crossings written so far; it is also the value of each sample's Lap
        // column.
        int done = 0;
        // Whole seconds up to lap·(laps + 1). At 15 m/s with 2 laps that is 75.4, so rows run for
        // t = 0..75, the range the export test checks.
        for (int t = 0; t <= lap * (laps + 1); t++) {
            // Writes a #Lap marker before the first sample at or after each crossing at (done +
            // 0.5)·lap. At 15 m/s the crossings are 12.566, 37.699 and 62.832, which gives an
            // out-lap of 12.566, two laps of 25.133 and an in-lap of 75 − 62.832 = 12.168.
            for (; (done + 0.5) * lap <= t; done++) s.append(String.format(Locale.US, "#Lap,%.3f\n", (done + 0.5) * lap));
            // Columns in order: elapsed t, a fixed UTC base plus t, lap, sector 1, predicted time
            // 0, position, 1600 m altitude, then speed in km/h (15 m/s gives 54.0). The row ends
            // with fixed heading, accuracy, acceleration and GPS-update values.
            s.append(String.format(Locale.US, "%d,%d,%d,1,0,%.7f,%.7f,1600,%.1f,0,3,0,0,1,1\n", t, 1714642200 + t, done,
                    at(speed, t)[0], at(speed, t)[1], speed * 3.6));
        }
        // The .csv and the .tad are written as separate copies, so a test can break one without
        // touching the other.
        for (String ext : new String[] { ".csv", ".tad" })
            try (FileWriter w = new FileWriter(new File(dir, base + ext))) {
                w.write(s.toString());
            }
        // The .csv is returned so callers can derive sibling names such as the .mp4, or rename the
        // file.
        return new File(dir, base + ".csv");
    }

    // The Sessions tab, reached from the start by its nav tab
    static Activity sessionsTab() throws Exception {
        return tap(start(), R.id.image_sessions_button);
    }

    /**
     * Each row's text comes from String.valueOf of its adapter item, for example "Club Day \nMay
     * 2, 2024 09:30". The tests compare these strings exactly or with indexOf.
     */
    static List<String> items(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    // Taps the session row that starts with text; the activity that started, or null
    static Activity tapRow(Activity a, String text) throws Exception {
        // Scans the rows in order, so the first row whose text starts with the given prefix is
        // clicked.
        ListView list = a.findViewById(R.id.list_sessions);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (String.valueOf(adapter.getItem(i)).startsWith(text)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                // When the click starts no activity, as when a picker returns its choice, this
                // returns null instead of calling next.
                return shadowOf(a).peekNextStartedActivity() == null ? null : next(a).get();
            }
        // The error lists every row, so a failing test shows what the list held.
        throw new AssertionError(text + " not in " + items(list));
    }

    // The row's own button (Delete on a session row, View on a lap row)
    static void tapRowButton(ListView list, String row) {
        // The row view is built fresh from the adapter at the row's position, and the button is
        // found in that view.
        list.getAdapter().getView(items(list).indexOf(row), null, list).findViewById(android.R.id.button1).performClick();
    }

    // Swipes the session list left: edit mode, each row with its Delete button
    static void swipeLeft(ListView list) {
        // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState). DOWN is at x =
        // 450 and MOVE and UP at x = 10, all at y = 300, which makes a 440-pixel leftward drag.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 450 : 10, 300, 0));
    }

    /**
     * Each call opens a new Sessions tab from the start screen before tapping the row.
     */
    static FileActivity openSession(String title) throws Exception {
        return (FileActivity) tapRow(sessionsTab(), title);
    }

    // Picks the item of the latest list dialog that starts with text
    static void pick(String text) {
        // Uses the latest dialog's item list and clicks the first item whose text starts with the
        // given prefix.
        ShadowAlertDialog d = shadowOf(dialog());
        CharSequence[] items = d.getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(text)) {
                d.clickOnItem(i);
                return;
            }
        fail(text + " not in " + Arrays.toString(items));
    }

    // Types text into the latest dialog's box (null: none) and presses its first button
    static void answer(String text) {
        // The dialog's custom view is assumed to be the EditText itself.
        if (text != null) ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static List<String> files(String dir) {
        return Arrays.asList(new File(dir).list());
    }

    // Runs the UI thread until the worker has ended and what it posted has run
    static void finish(Object worker) throws Exception {
        // The worker is an Object because it is read by reflection. A null means no thread was
        // started, and the wait ends at once. Idling the main looper afterwards runs whatever the
        // thread posted back.
        waitUntil(() -> worker == null || !((Thread) worker).isAlive());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sessionOpensFromTheListTitledAndDatedWithItsLapsAndTimes() throws Exception {
        session(app().getDefaultDocsDir(), CLUB, 15, 2);
        Activity list = sessionsTab();
        // A row holds the title, a space and newline, then the date and time taken from the name's
        // stamp.
        assertTrue(items((ListView) list.findViewById(R.id.list_sessions)).contains("Club Day \nMay 2, 2024 09:30"));
        FileActivity file = (FileActivity) tapRow(list, "Club Day");
        assertTrue(texts(file).containsAll(Arrays.asList("Club Day", "May 2, 2024 09:30", "LAPS")));
        List<String> laps = new ArrayList<String>();
        // Only the first line of each lap row is kept for comparison.
        for (String row : items((ListView) file.findViewById(R.id.list_laps))) laps.add(row.split("\n")[0]);
        // subList(1, 5) skips the first row. The times are those traced in session(): 12.566 out,
        // 25.133 twice, and 12.168 in.
        assertEquals(Arrays.asList("Out-Lap:  12.566*", "<b>Lap 1:   25.133</b>", "Lap 2:   25.133", "In-Lap:   12.168*"), laps.subList(1, 5));
    }

    // The lap screen of lap 1, from the View button of its row, with its map drawn
    static ActivityController<DetailActivity> lapScreen(FileActivity file) throws Exception {
        ListView laps = file.findViewById(R.id.list_laps);
        // Index 2 is the row after the out-lap at index 1, that is, Lap 1.
        tapRowButton(laps, items(laps).get(2));
        ActivityController<DetailActivity> c = next(file);
        mapDrawn(c);
        return c;
    }

    static void mapDrawn(ActivityController<DetailActivity> c) throws Exception {
        // The looper is idled first so the screen's queued work has run before mapThread is read;
        // the map thread is then awaited.
        ShadowLooper.idleMainLooper();
        finish(ReflectionHelpers.getField(c.get(), "mapThread"));
    }

    // The lines on the map stand-in
    static List<List<LatLng>> lines(DetailActivity detail) {
        List<List<LatLng>> out = new ArrayList<List<LatLng>>();
        // Reads the map object's polylines list and each line's points field.
        for (Object line : (List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(detail, "googleMap"), "polylines"))
            out.add(ReflectionHelpers.<List<LatLng>>getField(line, "points"));
        return out;
    }

    @Test
    public void lapScreenShowsTheLapsStatisticsAndItsLineOnTheMap() throws Exception {
        session(app().getDefaultDocsDir(), CLUB, 15, 2);
        DetailActivity detail = lapScreen(openSession("Club Day")).get();
        // 33.5 mph is 15 m/s (54 km/h) converted.
        assertTrue(texts(detail).containsAll(Arrays.asList("LAP 01 / 25.133", "1234 ft", "33.5 mph", "33.6 / 33.6 mph")));
        List<List<LatLng>> lines = lines(detail);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).size() >= 25);                  // a point a second round the 25 s lap
        for (LatLng p : lines.get(0))
            assertEquals(RAD, Math.hypot(p.latitude - LAT, (p.longitude - LON) * Math.cos(Math.toRadians(LAT))) * M, 0.5);
    }

    // Compares the lap screen's lap with the session titled title, picked on the screen it opens for that
    static Activity compareWith(ActivityController<DetailActivity> c, String title) throws Exception {
        // The B-lap button opens a list; its first item leads to the session picker.
        c.get().findViewById(R.id.button_lap_b).performClick();
        pick("- Select Another Session -");
        if (shadowOf(c.get()).peekNextStartedActivity() == null)
            pick("Select Another Session");                     // already comparing: the session choice comes first
        // The picker is the activity that was started. Tapping a row there starts nothing, so
        // tapRow must return null.
        Activity picker = next(c.get()).get();
        assertNull(tapRow(picker, title));
        // Pausing and resuming the lap screen, as returning from the picker does, lets it act on
        // the choice. The map thread is then awaited again.
        mapDrawn(c.pause().resume());
        return picker;
    }

    @Test
    public void comparingWithASecondSessionShowsBothLaps() throws Exception {
        session(app().getDefaultDocsDir(), CLUB, 15, 2);
        session(app().getDefaultDocsDir(), "Log-20240503-100000 Fast Day", 20, 1);
        ActivityController<DetailActivity> c = lapScreen(openSession("Club Day"));
        Activity picker = compareWith(c, "Fast Day");
        // Two rows remain: the demo session and Fast Day.
        assertEquals(2, ((ListView) picker.findViewById(R.id.list_sessions)).getCount());   // the open one isn't offered
        assertTrue(picker.isFinishing());
        // 18.849 and 44.5 mph are from the 20 m/s session: 2π·60 / 20 s, and 72 km/h.
        assertTrue(texts(c.get()).containsAll(Arrays.asList("LAP 01 / 25.133", "LAP 01 / 18.849", "33.5 mph", "44.5 mph")));
        List<Integer> sizes = new ArrayList<Integer>();
        for (List<LatLng> line : lines(c.get())) sizes.add(line.size());
        // 19 points cover the 18.85 s lap at one sample a second.
        assertEquals(Arrays.asList(19, 25), sizes);              // the compared lap first, then the lap itself
    }

    @Test
    public void comparingWithAnotherKindOfSessionWarns() throws Exception {
        // Only the .csv gets Mode 2; its .tad keeps Mode 0.
        File drag = session(app().getDefaultDocsDir(), "Log-20240503-100000 Drag Day", 20, 1);
        String text = new String(java.nio.file.Files.readAllBytes(drag.toPath()), "UTF-8");
        try (FileWriter w = new FileWriter(drag)) {
            w.write(text.replace("# Mode: 0", "# Mode: 2"));
        }
        session(app().getDefaultDocsDir(), CLUB, 15, 2);
        ActivityController<DetailActivity> c = lapScreen(openSession("Club Day"));
        compareWith(c, "Demo");                                  // a circuit session at the same place: no warning
        // 25.140 is the demo session's lap, not one written by session().
        assertTrue(texts(c.get()).contains("LAP 01 / 25.140"));
        assertFalse(message().startsWith("You have selected"));
        compareWith(c, "Drag Day");
        assertTrue(message().startsWith("You have selected a Drag Race session file to be compared to this Circuit session."));
    }

    @Test
    public void overlayPreviewShowsAnImage() throws Exception {
        // An empty .mp4 with the session's base name sits beside the .csv.
        assertTrue(new File(session(app().getDefaultDocsDir(), CLUB, 15, 2).getPath().replace(".csv", ".mp4")).createNewFile());
        FileActivity file = openSession("Club Day");
        file.findViewById(R.id.button_video).performClick();
        OutputActivity output = (OutputActivity) next(file).get();
        finish(ReflectionHelpers.getField(output, "previewThread"));
        ImageView overlay = output.findViewById(R.id.image_preview_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Bitmap image = ((BitmapDrawable) overlay.getDrawable()).getBitmap();   // the track in white, the car in red
        // The overlay is 16:9.
        assertEquals(16 * image.getHeight(), 9 * image.getWidth());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // Opaque white and opaque red, as ARGB ints.
        assertTrue(Arrays.stream(pixels).anyMatch(c -> c == 0xffffffff) && Arrays.stream(pixels).anyMatch(c -> c == 0xffff3030));
        assertTrue(texts(output).containsAll(Arrays.asList("PLAY VIDEO", "All Laps")));
    }

    @Test
    public void videoDataExportIsSharedOnlyWithAVideoBehindItsUpgradeAndRendersTheVideo() throws Exception {
        // The session's video: one black 16x16 frame at 0 s (Robolectric's extractor, as KeyFrameExtractor leaves
        // it, and pass-through codecs stand for the media stack); at 30 m/s lap 1 starts within 8 s, so the export's
        // range starts at 0 s
        File video = new File(session(app().getDefaultDocsDir(), CLUB, 30, 2).getPath().replace(".csv", ".mp4"));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
        // 16·16·3/2 = 384 bytes is one 16x16 frame at 12 bits per pixel, the size of a 4:2:0
        // frame. The track is registered under the video's path before the file exists.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[16 * 16 * 3 / 2]);
        assertTrue(video.createNewFile());
        Activity list = sessionsTab();
        // The demo session has no .mp4 beside it.
        FileActivity file = (FileActivity) tapRow(list, "Demo");        // no video
        file.findViewById(R.id.button_share).performClick();
        assertFalse(Arrays.toString(shadowOf(dialog()).getItems()).contains("Video+Data Export"));
        file = (FileActivity) tapRow(list, "Club Day");
        file.findViewById(R.id.button_share).performClick();
        pick("Video+Data Export");
        assertTrue(message().startsWith("The Video+Data Export feature requires an upgrade"));
        // The upgrade dialog's positive button leads to UpgradeActivity.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(next(file).get() instanceof UpgradeActivity);

        app().videoOverlayEnabled = true;       // bought: only a test sets it
        file.findViewById(R.id.button_share).performClick();
        pick("Video+Data Export");
        OutputActivity output = (OutputActivity) next(file).get();
        // The preview thread must end before the render button is pressed.
        finish(ReflectionHelpers.getField(output, "previewThread"));
        assertEquals("RENDER VIDEO", text(output, R.id.button_playvideo));
        output.findViewById(R.id.button_playvideo).performClick();
        finish(ReflectionHelpers.getField(output, "exportWorkerThread"));
        assertEquals("Success! The video has been rendered and should now appear in your gallery.", message());
        File[] rendered = OurApp.getVideoDirectory().listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, rendered.length);
        // The black frame, encoded with the data overlay drawn into it
        byte[] frame = Files.readAllBytes(rendered[0].toPath());
        // The pass-through codecs leave the output the size of the single source frame.
        assertEquals(16 * 16 * 3 / 2, frame.length);
        // The source frame was all zero bytes, so any nonzero byte comes from the overlay drawn
        // into it.
        assertFalse(Arrays.equals(new byte[frame.length], frame));
    }

    @Test
    public void aBadSessionFileIsReportedAndTheListComesBack() throws Exception {
        session(app().getDefaultDocsDir(), CLUB, 15, 2);
        try (FileWriter w = new FileWriter(new File(app().getDefaultDocsDir(), "Log-20240504-080000 Broken.csv"))) {
            w.write("not,a\nsession\n");
        }
        Activity list = sessionsTab();
        tapRow(list, "Club Day");
        FileActivity file = (FileActivity) tapRow(list, "Broken");
        // After the error, the next screen started is SessionsActivity.
        assertEquals("Error reading data file!", message());
        assertEquals(SessionsActivity.class.getName(), shadowOf(file).getNextStartedActivity().getComponent().getClassName());
    }

    // The file a share intent carries, read through the app's provider
    static String sharedFile(Intent chooser) throws IOException {
        // The chooser wraps the send intent in EXTRA_INTENT, and the send intent carries the
        // file's Uri in EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app().getContentResolver().openInputStream(uri);
             Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            byte[] bytes = in.readAllBytes();
            // What a share target asks first: the file's name and size
            assertTrue(c.moveToFirst());
            // Columns 0 and 1 must be the display name, equal to the Uri's last segment, and the
            // byte count actually read.
            assertEquals(uri.getLastPathSegment() + " " + bytes.length, c.getString(0) + " " + c.getLong(1));
            return new String(bytes, "UTF-8");
        }
    }

    static String num(double v) {
        // Formats to 7 decimals, then drops trailing zeros: 40.0 becomes "40", and -104.9989456 is
        // unchanged.
        return new BigDecimal(String.format(Locale.US, "%.7f", v)).stripTrailingZeros().toPlainString();
    }

    @Test
    public void exportWritesCsvGpxKmlAndVboHoldingTheSessionsPoints() throws Exception {
        session(app().getDefaultDocsDir(), CLUB, 15, 2);
        FileActivity file = openSession("Club Day");
        String[] formats = { "Interpolated CSV", "GPS eXchange .GPX", "Google Earth .KML", ".VBO" };
        for (int f = 0; f < formats.length; f++) {
            file.findViewById(R.id.button_share).performClick();
            pick("Send Data File \n(CSV / GPX / KML / VBO)");
            pick(formats[f]);
            String text = sharedFile(shadowOf(file).getNextStartedActivity());
            // Every sample second the session wrote, t = 0..75, must appear in each export.
            for (int t = 0; t <= 75; t++) {
                double[] p = at(15, t);
                // The expected point text for each format. CSV has the bare numbers between
                // commas. GPX uses lat and lon attributes. KML uses lon,lat,altitude. VBO uses
                // signed minutes, degrees × 60, with longitude negated, followed by the speed,
                // 054.000 for 54 km/h.
                String point = f == 0 ? "," + num(p[0]) + "," + num(p[1]) + ","
                        : f == 1 ? String.format(Locale.US, "lat=\"%.7f\" lon=\"%.7f\"", p[0], p[1])
                        : f == 2 ? String.format(Locale.US, "%.7f,%.7f,1600.0", p[1], p[0])
                        : String.format(Locale.US, "%+012.5f %+012.5f 054.000", p[0] * 60, -p[1] * 60);
                assertTrue(formats[f] + " at " + t + ": " + point, text.contains(point));
            }
        }
    }

    @Test
    public void renameRenamesTheSessionsFiles() throws Exception {
        String dir = app().getDefaultDocsDir();
        session(dir, CLUB, 15, 2);
        FileActivity file = openSession("Club Day");
        file.findViewById(R.id.button_file).performClick();
        pick("Rename Session");
        // The assertions show ':' becoming '.' and '/' becoming '_'.
        answer("Track Night 7:30/B");       // no ':' or '/' in a file name
        // Both the .csv and the .tad are renamed; the stamp stays and only the title changes.
        assertTrue(files(dir).containsAll(Arrays.asList("Log-20240502-093000 Track Night 7.30_B.csv", "Log-20240502-093000 Track Night 7.30_B.tad")));
        assertFalse(files(dir).contains(CLUB + ".csv") || files(dir).contains(CLUB + ".tad"));
        assertTrue(texts(file).contains("Track Night 7.30_B"));
    }

    @Test
    public void deletingOneSessionFromTheListDeletesItsFiles() throws Exception {
        String dir = app().getDefaultDocsDir();
        session(dir, CLUB, 15, 2);
        ListView list = sessionsTab().findViewById(R.id.list_sessions);
        // Swiping first is what puts a Delete button on each row.
        swipeLeft(list);
        tapRowButton(list, "Club Day \nMay 2, 2024 09:30");
        assertTrue(message().startsWith("Are you sure you want to delete this entire session?"));
        // A null text presses the confirmation's positive button without typing anything.
        answer(null);
        assertFalse(files(dir).contains(CLUB + ".csv") || files(dir).contains(CLUB + ".tad"));
        assertTrue(files(dir).contains("Log-20190107-120000 Demo.csv"));
        // The deleted row's view, reused for the Demo's row as the list does on a scroll, shows and deletes it
        ListAdapter rows = list.getAdapter();
        int club = items(list).indexOf("Club Day \nMay 2, 2024 09:30");
        // With two rows, 1 − club is the other row's position. The view first built for the Club
        // Day row is passed as convertView for it.
        View reused = rows.getView(1 - club, rows.getView(club, null, list), list);
        assertEquals(View.VISIBLE, reused.findViewById(android.R.id.text1).getVisibility());
        reused.findViewById(android.R.id.button1).performClick();
        answer(null);
        assertFalse(files(dir).contains("Log-20190107-120000 Demo.csv"));
    }

    @Test
    public void deletingAGroupAfterTypingYesDeletesAllItsSessions() throws Exception {
        String dir = app().getDefaultDocsDir();
        session(dir, CLUB, 15, 2);
        session(dir, "Log-20240502-140000 Club Day", 20, 1);
        ListView list = sessionsTab().findViewById(R.id.list_sessions);
        swipeLeft(list);
        // Two sessions with the same title on the same day form one group row, showing the date
        // without a time.
        tapRowButton(list, "Club Day \nMay 2, 2024");
        assertEquals("Are you sure you want to delete all 2 sessions in this group?", shadowOf(dialog()).getTitle());
        // Any text other than yes leaves every file in place.
        answer("no");
        assertEquals("Confirmation text mismatch. No files deleted.", message());
        assertTrue(files(dir).containsAll(Arrays.asList(CLUB + ".csv", "Log-20240502-140000 Club Day.csv")));
        tapRowButton(list, "Club Day \nMay 2, 2024");
        // Spaces around the word are accepted.
        answer(" yes ");
        for (String name : files(dir)) assertFalse(name, name.startsWith("Log-20240502"));
        assertTrue(files(dir).contains("Log-20190107-120000 Demo.csv"));
    }

    @Test
    public void deleteAllAfterTypingYesDeletesEverySessionAlsoThoseOfAGroupRow() throws Exception {
        String dir = app().getDefaultDocsDir();
        session(dir, CLUB, 15, 2);
        session(dir, "Log-20240502-140000 Club Day", 20, 1);
        Activity sessions = sessionsTab();
        ListView list = sessions.findViewById(R.id.list_sessions);
        assertTrue(items(list).toString(), items(list).contains("Club Day \nMay 2, 2024"));
        swipeLeft(list);
        assertEquals(View.VISIBLE, sessions.findViewById(R.id.layout_sessions_deleteall).getVisibility());
        for (String word : new String[] { "no", "YES" }) {
            sessions.findViewById(R.id.button_sessions_deleteall).performClick();
            assertEquals("Delete ALL recorded session data and video?", message());
            // Two dialogs in a row: the first asks for confirmation, the second takes the typed
            // word, and "no" keeps the files.
            answer(null);
            answer(word);
            assertEquals(word.equals("no"), files(dir).contains(CLUB + ".csv"));
        }
        // The demo session is deleted too, so no Log- file remains and the list is empty.
        for (String name : files(dir)) assertFalse(name, name.startsWith("Log-"));
        assertEquals(0, list.getCount());
    }

    // A file opened with the app from elsewhere (a VIEW intent that the manifest routes to the Sessions screen)
    static Activity openFile(File file) throws Exception {
        // resolveActivity finds the activity in this package that the manifest registers for VIEW
        // of text/csv. Its name makes the intent explicit for open().
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/csv").setPackage(app().getPackageName());
        view.setClassName(app(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return open(view);
    }

    @Test
    public void importingASharedSessionFileCopiesAndOpensIt() throws Exception {
        // The file is written in the cache folder, outside the session storage.
        File shared = session(app().getCacheDir().getPath(), "Log-20240505-101500 Shared", 15, 1);
        start();
        Activity sessions = openFile(shared);
        assertEquals("File imported successfully", message());
        answer(null);
        assertTrue(files(app().getDefaultDocsDir()).contains(shared.getName()));
        assertTrue(next(sessions).get() instanceof FileActivity);
    }

    @Test
    public void movingStorageMovesTheFilesToTheExternalFolder() throws Exception {
        String dir = app().getDefaultDocsDir(), ext = app().getExternalDocsDir();
        session(dir, CLUB, 15, 2);
        // registerStats(path, blockCount, freeBlocks, availableBlocks) gives the external folder
        // free space, so the move can proceed.
        ShadowStatFs.registerStats(ext, 1000, 1000, 1000);
        FileActivity file = openSession("Club Day");
        file.findViewById(R.id.button_file).performClick();
        pick("Move Storage Location");
        pick("Move to External");
        Activity mover = next(file).get();
        // The files are moved on the screen's moveThread; the result message comes only after the
        // thread ends and its posted work runs.
        finish(ReflectionHelpers.getField(mover, "moveThread"));
        assertEquals("File move completed successfully!", message());
        assertTrue(files(ext).containsAll(Arrays.asList(CLUB + ".csv", CLUB + ".tad")));
        assertFalse(files(dir).contains(CLUB + ".csv") || files(dir).contains(CLUB + ".tad"));
    }

    @Test
    public void importTakesOnlyRawSessionFilesThatKeepTheirNames() throws Exception {
        String cache = app().getCacheDir().getPath();
        start();
        // The name a raw export is sent under comes back to the session file's name
        File sent = new File(cache, AppUtils.getAppName(app()) + " Data- 20240505-101500 Shared.csv");
        assertTrue(session(cache, "Log-20240505-101500 Shared", 15, 1).renameTo(sent));
        openFile(sent);
        answer(null);
        assertTrue(files(app().getDefaultDocsDir()).contains("Log-20240505-101500 Shared.csv"));

        // notes.csv has no session name. The " - Interpolated" file has a session name but is
        // refused all the same.
        File notes = new File(cache, "notes.csv"), interpolated = new File(cache, "Log-20240505-101500 Shared - Interpolated.csv");
        assertTrue(notes.createNewFile() && interpolated.createNewFile());
        // Same name as the file already imported, but written at 20 m/s, so its contents differ.
        File changed = session(cache, "Log-20240505-101500 Shared", 20, 1);
        String[] reasons = { "The file needs to have been created by this app's 'Send Raw Data File' feature",
                "The file needs to have been created by this app's 'Send Raw Data File' feature",
                "A different version of this file already exists within this app's storage space." };
        File[] refused = { notes, interpolated, changed };
        for (int i = 0; i < refused.length; i++) {
            Activity sessions = openFile(refused[i]);
            assertTrue(message(), message().startsWith("Unable to import file: " + reasons[i]));
            answer(null);
            // After each refusal and its OK, the Sessions screen finishes.
            assertTrue(sessions.isFinishing());
        }
    }

    @Test
    public void fileOperationsSayWhatTheyCantDo() throws Exception {
        String dir = app().getDefaultDocsDir();
        session(dir, CLUB, 15, 2);
        FileActivity file = openSession("Club Day");
        file.findViewById(R.id.button_file).performClick();
        pick("Rename Session");
        // An empty name is refused.
        answer("");
        assertEquals("Invalid name entered", message());

        // Only the .tad is broken, and the GPX export then fails, so the export reads the .tad and
        // not the .csv.
        try (FileWriter w = new FileWriter(new File(dir, CLUB + ".tad"))) {
            w.write("# Title: Club Day\nbroken\n");
        }
        file.findViewById(R.id.button_share).performClick();
        pick("Send Data File");
        pick("GPS eXchange .GPX");
        assertEquals("File export failed!", message());
        assertNull(shadowOf(file).getNextStartedActivity());

        // The external folder has no free room (Robolectric's storage reports none until told)
        file.findViewById(R.id.button_file).performClick();
        pick("Move Storage Location");
        pick("Move to External");
        // The mover screen starts, but it reports the lack of space and both files stay where they
        // were.
        next(file);
        assertEquals("There is not enough free storage space available in the selected destination!", message());
        assertTrue(files(dir).containsAll(Arrays.asList(CLUB + ".csv", CLUB + ".tad")));
    }
}
