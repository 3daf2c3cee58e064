/*
 * Robolectric tests that start on the Setup screen and drive the track screens. They cover adding
 * a track from a location fix, from a name search or from a scanned QR picture, and sharing and
 * deleting a track. They also check the Options rate button and a message whose follow-up waits
 * for OK. The local helpers click views and drain the main looper, read list rows, open the track
 * screen and add dialog, and put pictures into the media store. Each activity's lifecycle is
 * stepped by hand through its ActivityController so results arrive in Android's order.
 */
package com.obmeno.trackaddict;

import static com.obmeno.trackaddict.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import bits.QrCode;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import core.TrackRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;

// The track screens and the helper/outside-library jobs, reached from the app's start by its own buttons
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    static void idle() {
        // Runs everything queued on the main looper, so posted work such as dialogs and list
        // updates has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        // performClick returns true only when a click listener is set, so clicking a view with no
        // handler fails the test instead of passing silently.
        assertTrue(v.performClick());
        idle();
    }

    static View row(Activity a, int i) {
        ListView list = a.findViewById(R.id.list_tracks);
        // Makes the ListView create its adapter's row views in Robolectric; without this
        // getChildAt can find no child and return null.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    static List<String> rowTexts(Activity a, int i) {
        return texts(row(a, i), new ArrayList<String>());
    }

    // The Setup screen's track button, then the "SELECT TRACK" screen past its first-use help
    static ActivityController<TrackActivity> trackScreen() throws Exception {
        // Opens the track screen from a freshly started Setup screen and checks for the first-use
        // help, so every test using this helper starts with that dialog already dismissed.
        Activity setup = start();
        click(setup.findViewById(R.id.button_track));
        ActivityController<TrackActivity> tc = next(setup);
        assertTrue(message().startsWith("Use this screen to select a track"));
        press(BUTTON_POSITIVE);
        return tc;
    }

    // "Add" and the n-th way of the add dialog
    static void add(TrackActivity tracks, int item) {
        click(tracks.findViewById(R.id.button_new));
        // The add dialog's item order is used as a number by the tests: 0 searches nearby, 1
        // searches by name and 2 scans a QR code.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    // A picture in the gallery (the media store)
    static Uri gallery(String name, byte[] bytes) throws Exception {
        // Inserting a media store row with only a display name makes the store give it a file path
        // in its DATA column. The bytes are written to that path, so opening the returned URI
        // reads them.
        ContentResolver cr = app().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (Cursor c = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
            c.moveToFirst();
            File f = new File(c.getString(0));
            // The store's directory may not exist yet in the test file system, and Files.write
            // would fail without it.
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
        }
        return uri;
    }

    static byte[] qrPng(String text) {
        // With text, the QR symbol is rendered with medium error correction. With null, a 200x200
        // picture is made that holds no code at all.
        Bitmap b = text != null ? QrCode.encode(text, QrCode.ErrorCorrection.MEDIUM).toBitmap(4, 4)
                : Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is fully transparent, so it is painted opaque white to make a
        // plain blank picture.
        if (text == null) b.eraseColor(0xFFFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the QR modules stay exact.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // The scan screen's gallery button, answered with that picture
    static void pick(ActivityController<TrackScanActivity> sc, Uri picture) {
        TrackScanActivity scan = sc.get();
        click(scan.findViewById(R.id.button_gallery));
        // Takes the intent the gallery button started, which is then answered as if a picture had
        // been chosen.
        Intent pickIntent = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // As Android does on the way back: restarted, the result, then resumed
        sc.pause().stop().restart();
        shadowOf(scan).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(picture));
        sc.resume();
        idle();
    }

    @Test
    public void newCircuitNearHereWithItsFinishSetOnTheMapIsSelectedAndKept() throws Exception {
        // Without this permission the nearby search could not read the simulated fix.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<TrackActivity> tc = trackScreen();
        TrackActivity tracks = tc.get();
        // 1 km north of Silverstone's line
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.0876);
        here.setLongitude(-1.0169);
        here.setAccuracy(3);
        // Hands the fix to the shadow LocationManager, so the nearby search run by add sees this
        // position.
        shadowOf(tracks.getSystemService(LocationManager.class)).simulateLocation(here);
        add(tracks, 0);
        tc.pause().stop();
        ActivityController<TrackNewActivity> nc = next(tracks);
        // Worked number: 1 km is about 0.62 miles, so the row shows 0.6 miles.
        assertEquals(Arrays.asList("Silverstone Circuit", "0.6 miles away          Start/Finish"), rowTexts(nc.get(), 0));
        // Another track: a custom one, without a finish, so the editor opens
        click(nc.get().findViewById(R.id.button_other));
        nc.pause().stop().destroy();
        // Answers the new-track screen's own start intent with OK and no data. Resuming the track
        // screen afterwards makes it open the editor for the finish-less custom track.
        shadowOf(tracks).receiveResult(nc.getIntent(), Activity.RESULT_OK, null);
        tc.restart().resume().pause().stop();
        ActivityController<TrackEditActivity> ec = next(tracks);
        ((EditText) ec.get().findViewById(R.id.edit_name)).setText("Home Kart");
        // With empty coordinate fields, the set-point button leads to the map.
        click(ec.get().findViewById(R.id.layout_trackpoint_start).findViewById(R.id.button_setpoint));
        ec.pause().stop();
        // No point yet: the map asks for one here at once
        ActivityController<TrackMapActivity> mc = next(ec.get());
        mc.pause().stop();
        ActivityController<TrackSetActivity> hc = next(mc.get());
        // Sets the point at the current fix, and the ask screen finishes itself after that.
        click(hc.get().findViewById(R.id.button_set_here));
        assertTrue(hc.get().isFinishing());
        hc.pause().stop().destroy();
        // The map resumes only after the ask screen is destroyed, in the same order Android uses
        // on return.
        mc.restart().resume();
        idle();

        // A long press right of and above the point moves it there (north-east of here)
        View map = mc.get().getFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // Screen y grows downwards, so +100 px in x and -100 px in y from the centre lands east
        // and north of the point just set.
        float x = map.getWidth() / 2f + 100, y = map.getHeight() / 2f - 100;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for 1 s passes the long-press timeout, so the up event ends a long
        // press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        mc.pause().stop().destroy();
        // The new custom track is the first circuit, index 0, and its finish has already been
        // saved by the time the map is destroyed.
        TrackRecord.TrackData d = TrackRecord.loadFromFile(0, TrackRecord.Type_Circuit);
        assertTrue(d.finishLatitude > 52.0876 && d.finishLatitude < 52.09 && d.finishLongitude > -1.0169 && d.finishLongitude < -1.01);

        ec.restart().resume().pause().stop().destroy();
        tc.restart().resume();
        // The track's name shows with a trailing space in its row, and the second line marks it as
        // customized.
        assertEquals(Arrays.asList("Home Kart ", "Start/Finish Defined, Customized"), rowTexts(tracks, 0));
        // Back on the Setup screen, and in the app started again
        assertTrue(texts(build(SettingsActivity.class, null).setup().get()).contains("Home Kart"));
        // A new app instance must still select the track by name and id and load the same finish,
        // which shows the choice was saved.
        OurApp again = OurAppTest.restart();
        assertEquals("Home Kart", again.getTrackLabel(true).text);
        assertEquals(d.finishLongitude, TrackRecord.loadFromFile(again.circuitId, TrackRecord.Type_Circuit).finishLongitude, 0);
    }

    @Test
    public void searchByNameFindsAPredefinedTrackAndTakesItsPoints() throws Exception {
        ActivityController<TrackActivity> tc = trackScreen();
        TrackActivity tracks = tc.get();
        // Way 1 shows a dialog whose view is the EditText for the search text.
        add(tracks, 1);
        ((EditText) shadowOf(dialog()).getView()).setText("laguna");
        press(BUTTON_POSITIVE);
        tc.pause().stop();
        ActivityController<TrackNewActivity> nc = next(tracks);
        TrackNewActivity found = nc.get();
        assertTrue(texts(found).contains("1 LOCATION\nFOUND"));
        // Tapping the result's first text asks whether to take the track's default points, and the
        // search screen finishes after OK.
        click(row(found, 0).findViewById(android.R.id.text1));
        assertTrue(message().startsWith("Do you want to use the default start/finish and sector points for 'Laguna Seca Raceway'?"));
        press(BUTTON_POSITIVE);
        assertTrue(found.isFinishing());
        nc.pause().stop().destroy();
        shadowOf(tracks).receiveResult(nc.getIntent(), Activity.RESULT_OK, null);
        tc.restart().resume();
        assertEquals(Arrays.asList("Laguna Seca Raceway ", "Start/Finish + 3 Sectors Defined"), rowTexts(tracks, 0));
        // It has its finish, so no editor opens
        assertNull(shadowOf(tracks).getNextStartedActivity());
    }

    @Test
    public void searchTooShortOrUnknownAddsNothing() throws Exception {
        TrackActivity tracks = trackScreen().get();
        add(tracks, 1);
        ((EditText) shadowOf(dialog()).getView()).setText(" ab ");
        press(BUTTON_POSITIVE);
        assertEquals("Search text must be at least 3 characters long", message());
        press(BUTTON_POSITIVE);

        add(tracks, 1);
        ((EditText) shadowOf(dialog()).getView()).setText("no such track");
        press(BUTTON_POSITIVE);
        assertTrue(message().startsWith("No tracks found."));
        assertTrue(texts(tracks).contains("MY TRACKS (0)"));
        // OK opens the search again
        press(BUTTON_POSITIVE);
        assertTrue(shadowOf(dialog()).getView() instanceof EditText);
        assertNull(shadowOf(tracks).getNextStartedActivity());
    }

    @Test
    public void sharedQrCodeShowsAndItsSavedImageImportsTheTrackBack() throws Exception {
        // Saves a circuit directly through TrackRecord, so the track screen lists one track with a
        // finish to share. Release is called once save has run.
        TrackRecord r = new TrackRecord(TrackRecord.Type_Circuit);
        r.insertNew();
        r.setName(0, "Home Kart");
        r.setPoint(0, 45.5, -73.25, 90f, 1, TrackRecord.TrackPointID_Finish);
        r.save();
        r.release();
        ActivityController<TrackActivity> tc = trackScreen();
        TrackActivity tracks = tc.get();
        ListView list = tracks.findViewById(R.id.list_tracks);
        // Selecting the row makes it the track that the share button acts on.
        list.performItemClick(row(tracks, 0), 0, 0);
        click(tracks.findViewById(R.id.button_share));
        assertEquals("Share Track QR Code", shadowOf(dialog()).getTitle().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) shadowOf(dialog()).getView()).getDrawable()).getBitmap();
        BarcodeDetector detector = new BarcodeDetector.Builder(tracks).setBarcodeFormats(Barcode.QR_CODE).build();
        // Decodes the bitmap the share dialog shows, so the test checks a real, readable QR code
        // and not just that an image appears.
        SparseArray<Barcode> codes = detector.detect(new Frame.Builder().setBitmap(shown).build());
        assertEquals(1, codes.size());
        assertTrue(codes.valueAt(0).displayValue.startsWith("TRACKADDICT:"));
        press(BUTTON_NEGATIVE);

        // Deleted (swipe left, the row's delete button, yes), then scanned back from the saved picture
        SessionJobsTest.swipeLeft(list);
        click(row(tracks, 0).findViewById(android.R.id.button1));
        assertEquals("Delete 'Home Kart'?", message());
        press(BUTTON_POSITIVE);
        // The list header counts the tracks, so 0 confirms the delete before the import.
        assertTrue(texts(tracks).contains("MY TRACKS (0)"));

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        add(tracks, 2);
        tc.pause().stop();
        ActivityController<TrackScanActivity> sc = next(tracks);
        // The share step has left share.jpg in the app's files directory, and its bytes are put in
        // the gallery so the scan screen reads that saved picture.
        pick(sc, gallery("share.jpg", Files.readAllBytes(new File(tracks.getFilesDir(), "share.jpg").toPath())));
        assertTrue(sc.get().isFinishing());
        tc.restart().resume();
        assertEquals("Home Kart ", rowTexts(tracks, 0).get(0));
        assertEquals(45.5, TrackRecord.loadFromFile(0, TrackRecord.Type_Circuit).finishLatitude, 1e-6);
    }

    @Test
    public void importTellsWhyAPictureGivesNoTrack() throws Exception {
        TrackActivity tracks = trackScreen().get();
        add(tracks, 2);
        ActivityController<TrackScanActivity> sc = next(tracks);
        // Without the camera permission the scan screen says so, and it finishes after OK.
        assertEquals("Camera permission has not been granted to this app!", message());
        press(BUTTON_POSITIVE);
        assertTrue(sc.get().isFinishing());

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        add(tracks, 2);
        sc = next(tracks);
        // Non-image bytes fail at loading, before any QR search is made.
        pick(sc, gallery("none.png", "not a picture".getBytes()));
        assertEquals("Failed to load image!", message());
        press(BUTTON_POSITIVE);
        // A readable but blank picture gives the "no scannable code" message.
        pick(sc, gallery("blank.png", qrPng(null)));
        assertTrue(message().startsWith("The selected image does not appear to contain a scannable TrackAddict QR code."));
        press(BUTTON_POSITIVE);
        // A code with the app's prefix but a body that is not track data is refused with its own
        // message.
        pick(sc, gallery("other.png", qrPng("TRACKADDICT:not a track")));
        assertTrue(message().endsWith("This appears to either not be track data, or is a newer version that requires an app update."));
        press(BUTTON_POSITIVE);

        // A segment scanned in circuit mode: refused while a segment of that name exists, then taken
        // and the mode changed
        TrackRecord seg = new TrackRecord(TrackRecord.Type_Segment);
        seg.insertNew();
        seg.setName(0, "Hill Run");
        seg.setPoint(0, 45.6, -73.3, -1f, 1, TrackRecord.TrackPointID_Finish);
        seg.save();
        // The segment's exported data is put in a QR picture while the segment still exists on the
        // device, so the first pick meets the name clash.
        Uri code = gallery("seg.png", qrPng("TRACKADDICT:" + seg.exportData(0).replace('-', '+')));
        pick(sc, code);
        assertTrue(message().endsWith("A track by this name already exists on this device under Segment Track mode. You must delete it first if you want to replace it with this one."));
        press(BUTTON_POSITIVE);
        // Deleting and saving removes the clashing segment, so the same picture is taken on the
        // next pick.
        seg.delete(0);
        seg.save();
        seg.release();
        pick(sc, code);
        assertEquals("You have scanned a Segment Track, so the mode will be changed to that.", message());
        // The scan screen stays open until this message's OK, and only then finishes.
        assertFalse(sc.get().isFinishing());
        press(BUTTON_POSITIVE);
        assertTrue(sc.get().isFinishing());
        OurApp app = (OurApp) tracks.getApplication();
        // After the import the session mode is 1 here, and the segment id selects the imported
        // "Hill Run".
        assertEquals(1, app.sessionMode);
        assertEquals("Hill Run", TrackRecord.loadFromFile(app.segmentId, TrackRecord.Type_Segment).name);
    }

    @Test
    public void rateButtonFallsBackToTheStorePage() throws Exception {
        Activity setup = start();
        click(setup.findViewById(R.id.button_options));
        Activity options = next(setup).get();
        View rate = options.findViewById(R.id.button_rate);
        assertEquals(View.VISIBLE, rate.getVisibility());
        click(rate);
        // The rate button starts a VIEW intent for the app's store page through a market: URI.
        Intent store = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obmeno.trackaddict", store.getDataString());
    }

    @Test
    public void messageFollowUpRunsOnlyAfterOk() throws Exception {
        // No fix and no name: "nearby" finds nothing, and OK leads on to the editor of the new track
        TrackActivity tracks = trackScreen().get();
        add(tracks, 0);
        // With no fix, the nearby search finds nothing, and no screen starts while the message is
        // still open.
        assertEquals("No nearby tracks found. You can instead create a custom track.", message());
        assertNull(shadowOf(tracks).getNextStartedActivity());
        press(BUTTON_POSITIVE);
        // Only pressing OK starts the editor for a new custom track.
        Intent editor = shadowOf(tracks).getNextStartedActivity();
        assertEquals(TrackEditActivity.class.getName(), editor.getComponent().getClassName());

        // A point typed near the equator is set: its map button shows it and asks for no new one
        Activity edit = open(editor);
        View start = edit.findViewById(R.id.layout_trackpoint_start);
        ((EditText) start.findViewById(R.id.edit_latitude)).setText("0.00002");
        ((EditText) start.findViewById(R.id.edit_longitude)).setText("32.5");
        click(start.findViewById(R.id.button_setpoint));
        Activity map = next(edit).get();
        idle();
        // No ask screen is started, so the map took the typed point as set.
        assertNull(shadowOf(map).getNextStartedActivity());
        // Reads the map object's markers list by reflection to check where the point's marker was
        // placed.
        List<?> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "googleMap"), "markers");
        assertEquals(32.5, ((Marker) markers.get(0)).getPosition().longitude, 1e-9);
    }
}
