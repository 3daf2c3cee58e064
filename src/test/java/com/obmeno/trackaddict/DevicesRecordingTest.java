package com.obmeno.trackaddict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.Core;
import core.DataHub;
import core.TrackRecord;

// Recording from the Record screen: GPS fixes in, a timed session on screen and in the session list
@RunWith(RobolectricTestRunner.class)
public class DevicesRecordingTest {
    static final double LAT = 37.0, LON = -122.0, M = 1 / 111195.0;   // degrees per metre north

    static OurApp app() {
        return (OurApp) RuntimeEnvironment.getApplication();
    }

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

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Opens the Record tab and drives `laps` laps northward across the finish line, each fix through feed
    static Activity recordLaps(Consumer<Location> feed, int laps) throws Exception {
        Activity setup = AppStartTest.start();
        setup.findViewById(R.id.image_record_button).performClick();
        Activity record = AppStartTest.open(shadowOf(setup).getNextStartedActivity());
        for (int i = 0; i < 20 && !app().recording; i++) {
            feed.accept(fix(-60));
            idle(60);
        }
        assertTrue("recording started on movement", app().recording);
        for (int lap = 0; lap <= laps; lap++)
            for (double north : new double[] { -30, -10, 10, 30 }) {
                feed.accept(fix(north));
                idle(60);
            }
        idle(150);
        return record;
    }

    // Stops from the Record screen, goes to the Sessions tab and opens the session recorded (beside the demo)
    static Activity stopAndOpenSession(Activity record) throws Exception {
        record.findViewById(R.id.layout_status).performClick();
        assertFalse(app().recording);
        Activity stopped = AppStartTest.open(shadowOf(record).getNextStartedActivity());
        stopped.findViewById(R.id.image_sessions_button).performClick();
        Activity sessions = AppStartTest.open(shadowOf(stopped).getNextStartedActivity());
        ListView list = sessions.findViewById(R.id.list_sessions);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith("Circuit"))
                list.performItemClick(null, i, 0);
        return AppStartTest.open(shadowOf(sessions).getNextStartedActivity());
    }

    static void assertLapsListed(Activity file, DataHub.LapInfo shown) {
        ListView laps = file.findViewById(R.id.list_laps);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < laps.getAdapter().getCount(); i++)
            rows.add(String.valueOf(laps.getAdapter().getItem(i)));
        assertTrue(rows.toString(), rows.toString().replaceAll(" +", " ").contains("Lap 2: " + Core.timeSecondsToString(shown.prevLapTime, 3, 1)));
    }

    @Test
    public void circuitRecordedFromInternalGpsTimesLapsAndIsListed() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        selectTrack();
        LocationManager lm = app().getSystemService(LocationManager.class);
        Activity record = recordLaps(l -> shadowOf(lm).simulateLocation(l), 2);

        // Two laps timed: the lap counter and the last lap's time on the timer
        DataHub.LapInfo lap = app().dataHub.getLapInfo();
        assertEquals(3, lap.lapNum);
        assertEquals("3", text(record, R.id.text_lapnum));
        assertEquals(Core.timeSecondsToString(lap.prevLapTime, 2, 2), text(record, R.id.text_laptime));
        assertTrue(text(record, R.id.text_bestlap).startsWith("BEST"));

        assertLapsListed(stopAndOpenSession(record), lap);
    }
}
