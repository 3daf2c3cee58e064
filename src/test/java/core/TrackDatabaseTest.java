/*
 * Checks the native track lists through TrackRecord and LocationTracks. Most tests build tracks
 * with insertNew, setName and setPoint, save them and release the record, then read them back
 * through the static in-file calls or a new TrackRecord of the same type. Covered are a distance
 * sort that follows the selection, an export that survives the QR character swaps and imports
 * again, edits made straight in the file, offers of predefined points and their application, the
 * predefined search by name and by position, and refusal once a list is full.
 */
package core;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The track database of native-lib behind TrackRecord and LocationTracks; OurApp (from the manifest) has
// started the core with a fresh data folder for each test and copied the predefined tracks there.
// A track added, saved and kept over a restart, the import's refusals (a name that exists, another type,
// not track data) and a search by name are TrackJobsTest's, through the screens.
@RunWith(RobolectricTestRunner.class)
public class TrackDatabaseTest {
    /**
     * Opens the stored list of that type, takes entry 0 and releases the record before returning,
     * so callers rely on the TrackData staying readable after release.
     */
    private static TrackRecord.TrackData first(int type) {
        TrackRecord r = new TrackRecord(type);
        TrackRecord.TrackData d = r.getData(0);
        r.release();
        return d;
    }

    @Test
    public void sortByDistanceKeepsBlankTrackFirstAndFollowsTheIndex() {
        TrackRecord r = new TrackRecord(TrackRecord.Type_Circuit);
        // Each insertNew puts a blank track at index 0 and pushes the earlier ones down, so
        // setName and setPoint on index 0 fill the newest track, and "Far" ends at 3.
        r.insertNew();
        r.setName(0, "Far");
        // The last argument picks the point: -1 is the finish line, as the round trip below reads
        // back through finishLatitude.
        r.setPoint(0, 46.0, 7.0, -1f, 1, -1);
        r.insertNew();
        r.setName(0, "Near");
        r.setPoint(0, 45.0, 7.0, -1f, 1, -1);
        r.insertNew();
        r.setName(0, "Start Only");
        // -2 sets the start point instead, so this track has a start but no finish and still sorts
        // by that position.
        r.setPoint(0, 45.5, 7.0, -1f, 1, -2);
        r.insertNew();
        // The new blank track sits at 0; "Far" (index 3) is the one selected
        assertEquals(3, r.sort(3, 44.9, 7.0));
        // From 44.9 N the gaps are 0.1 degrees for Near, 0.6 for Start Only and 1.1 for Far, so
        // Far keeps 3 and the blank track stays first.
        assertEquals("", r.getData(0).name);
        assertEquals("Near", r.getData(1).name);
        assertEquals("Start Only", r.getData(2).name);
        // From 47 N the order turns round (Far 1.0, Start Only 1.5, Near 2.0), so Far moves to 1
        // while the selected blank track keeps 0.
        assertEquals(0, r.sort(0, 47, 7.0));
        assertEquals("Far", r.getData(1).name);
        // -1, nothing selected, comes back unchanged.
        assertEquals(-1, r.sort(-1, 47, 7.0));
    }

    @Test
    public void sharedTrackComesBackThroughTheQrCharacterMapping() {
        TrackRecord r = new TrackRecord(TrackRecord.Type_Circuit);
        r.insertNew();
        // The name holds '-' and '+', which the QR steps swap, and ';', which separates fields in
        // the import text of the last test.
        String name = "Bathurst-West +=;% 2";
        r.setName(0, name);
        r.setPoint(0, -33.4475, 149.5569, 270f, 3, -1);
        r.setPoint(0, -33.45, 149.56, -1f, 1, 0);
        r.setPoint(0, -33.446, 149.555, -1f, 2, -3);
        r.save();
        String s = r.exportData(0);
        assertNotNull(s);
        // Only one track exists, so index 1 gives no export.
        assertNull(r.exportData(1));

        // TrackActivity builds the QR text, TrackScanActivity turns it into the import text
        String qr = "TRACKADDICT:" + s.replace('-', '+');
        // After both swaps every '-' or '+' in the export has become '=', so the assertions below
        // pass only if the export text survives that mapping.
        String payload = qr.replace("TRACKADDICT:", "").replace('+', '=').trim();

        // The exported track is deleted and an unrelated one saved, so the import meets no
        // existing name and the count of 2 is "Other" plus the import.
        r.delete(0);
        r.insertNew();
        r.setName(0, "Other");
        r.save();
        r.release();

        assertEquals(TrackRecord.Import_Success, TrackRecord.newImportInFile(TrackRecord.Type_Circuit, payload));
        TrackRecord back = new TrackRecord(TrackRecord.Type_Circuit);
        assertEquals(2, back.getCount());
        // The imported track comes back at index 0, ahead of "Other".
        TrackRecord.TrackData d = back.getData(0);
        assertEquals(name, d.name);
        assertEquals(-33.4475, d.finishLatitude, 1e-6);
        assertEquals(270, d.finishHeading, 0.01);
        assertEquals(3, d.finishTolerance);
        assertEquals(-33.45, d.pointLatitude[0], 1e-6);
        assertEquals(-33.446, d.pitEntryLatitude, 1e-6);
        assertEquals(2, d.pitEntryTolerance);
        // Pit exit was never set, so its tolerance stays 0.
        assertEquals(0, d.pitExitTolerance);
    }

    @Test
    public void inFileCallsChangeTheStoredTrack() {
        TrackRecord r = new TrackRecord(TrackRecord.Type_Trail);
        r.insertNew();
        // The blank trail track is saved so the in-file calls below have an entry 0 to change.
        r.save();
        r.release();

        assertTrue(TrackRecord.setNameInFile(0, TrackRecord.Type_Trail, "Rubicon"));
        // Tolerance -1 (set from GPS) gives standard to a new point and keeps a point's own later
        assertTrue(TrackRecord.setPointInFile(0, TrackRecord.Type_Trail, 39.0, -120.3, -1f, -1, -2));
        // Point 4 gets its own tolerance 3 here, so the next call, with -1, moves it and sets
        // heading 45 but keeps the 3.
        TrackRecord.setPointInFile(0, TrackRecord.Type_Trail, 39.01, -120.31, -1f, 3, 4);
        TrackRecord.setPointInFile(0, TrackRecord.Type_Trail, 39.02, -120.32, 45f, -1, 4);
        // autoCustom is the call that sets TrackRecordFlag_Custom, checked below.
        TrackRecord.autoCustom(0, TrackRecord.Type_Trail);
        TrackRecord.TrackData d = TrackRecord.loadFromFile(0, TrackRecord.Type_Trail);
        assertEquals("Rubicon", d.name);
        assertEquals(39.0, d.startLatitude, 1e-6);
        assertEquals(1, d.startTolerance);
        assertEquals(39.02, d.pointLatitude[4], 1e-6);
        assertEquals(45, d.pointHeading[4], 0.01);
        assertEquals(3, d.pointTolerance[4]);
        assertEquals(TrackRecord.TrackRecordFlag_Custom, d.flags & TrackRecord.TrackRecordFlag_Custom);
        // A new record reads the same stored list, so the name set in the file shows there too.
        assertEquals("Rubicon", first(TrackRecord.Type_Trail).name);

        assertNull(TrackRecord.loadFromFile(1, TrackRecord.Type_Trail));
        assertFalse(TrackRecord.setNameInFile(1, TrackRecord.Type_Trail, "x"));
        // The circuit list of this fresh folder is empty, so index 0 under Type_Circuit is
        // refused: each type keeps its own list.
        assertFalse(TrackRecord.setPointInFile(0, TrackRecord.Type_Circuit, 1, 1, -1f, 1, -1));
        assertTrue(TrackRecord.resetBestLapInFile(0, TrackRecord.Type_Trail));
        assertEquals(0, TrackRecord.loadFromFile(0, TrackRecord.Type_Trail).bestLapTime, 0);
    }

    @Test
    public void autoUpdateOffersAndAppliesThePredefinedPoints() {
        TrackRecord r = new TrackRecord(TrackRecord.Type_Circuit);
        r.insertNew();
        r.setName(0, "Laguna Seca Raceway");
        r.insertNew();
        // "Unknown Place" is inserted last, so it sits at 0 and Laguna Seca at 1.
        r.setName(0, "Unknown Place");
        r.save();
        r.release();

        // No predefined track matches "Unknown Place", so nothing is offered.
        assertFalse(TrackRecord.autoUpdate(0, 0, false, false));
        // With both flags false the call only reports an offer; the true, true call then writes
        // the predefined points.
        assertTrue(TrackRecord.autoUpdate(1, 0, false, false));
        assertTrue(TrackRecord.autoUpdate(1, 0, true, true));
        TrackRecord.TrackData d = TrackRecord.loadFromFile(1, 0);
        assertEquals(36.5844, d.finishLatitude, 1e-6);
        assertEquals(36.5872, d.pointLatitude[0], 1e-6);
        assertTrue(d.pitExitTolerance != 0);
        // Once applied, the same track is no longer offered.
        assertFalse(TrackRecord.autoUpdate(1, 0, false, false));

        // A track the user edits keeps its own points (TrackEditActivity's call after a save)
        TrackRecord.setPointInFile(1, 0, 36.6, -121.7, -1f, 1, -1);
        assertTrue(TrackRecord.autoUpdate(1, 0, false, false));
        // The false, true call ends the offer without writing the predefined points, as the finish
        // latitude of 36.6 shows.
        TrackRecord.autoUpdate(1, 0, false, true);
        assertFalse(TrackRecord.autoUpdate(1, 0, false, false));
        assertEquals(36.6, TrackRecord.loadFromFile(1, 0).finishLatitude, 1e-6);
    }

    @Test
    public void predefinedTracksByNameAndNearby() {
        // With a name the position at 0, 0 does not limit the match, and case is ignored, since
        // "LAGUNA" below finds the same track.
        LocationTracks byName = new LocationTracks(0, 0, false, true, "laguna");
        assertEquals(1, byName.getCount());
        LocationTracks.TrackInfo t = byName.getData(0);
        assertEquals("Laguna Seca Raceway", t.name);
        assertEquals(LocationTracks.Track_Circuit, t.type);
        assertEquals(1, t.tolerance);
        // Laguna Seca has two sector lines, so the third tolerance is 0.
        assertTrue(t.sectorTolerance[0] != 0 && t.sectorTolerance[1] != 0 && t.sectorTolerance[2] == 0);
        assertTrue(t.pitEntryTol != 0 && t.pitExitTol != 0);
        // An index past the count gives null.
        assertNull(byName.getData(1));
        byName.release();

        // Segment sessions get circuits without their sectors
        assertEquals(0, new LocationTracks(0, 0, false, false, "LAGUNA").getData(0).sectorTolerance[0]);

        // 1 km north of Silverstone's line: Silverstone, then Brands Hatch (about 110 km)
        LocationTracks near = new LocationTracks(52.0876, -1.0169, false, true, null);
        // Exactly two predefined tracks lie in range of this position.
        assertEquals(2, near.getCount());
        assertEquals("Silverstone Circuit", near.getData(0).name);
        assertEquals(1000, near.getData(0).distance, 5);
        assertEquals("Brands Hatch", near.getData(1).name);

        // At 0 N 30 W no predefined track is near enough.
        assertEquals(0, new LocationTracks(0, -30, false, true, null).getCount());
        // Tolerance codes rank by size: 2 is the smallest, then 1, then 3.
        assertTrue(LocationTracks.getTolMeters(2) < LocationTracks.getTolMeters(1));
        assertTrue(LocationTracks.getTolMeters(1) < LocationTracks.getTolMeters(3));
    }

    @Test
    public void insertNewRefusesWhenTheListIsFull() {
        TrackRecord r = new TrackRecord(TrackRecord.Type_Segment);
        int n = 0;
        while (r.insertNew() && n < 1000) n++;
        assertTrue(n > 0 && n < 1000);
        assertEquals(n, r.getCount());
        r.save();
        // With the segment list full, an import text of TA1, 1, the name "Full" and empty fields
        // is refused.
        assertEquals(TrackRecord.Import_Fail, TrackRecord.newImportInFile(TrackRecord.Type_Segment,
                "TA1;1;Full" + ";".repeat(23)));
    }
}
