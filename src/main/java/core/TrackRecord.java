/*
 * Wraps native track storage. Static natives address a database by int together with an entry
 * index, while instance natives act on the object the constructor set up by calling init with a
 * type, and finalize calls release when the object is collected. TrackData brings one track back
 * into Java: a name and best lap, the finish, start and pit points, and up to 16 further labelled
 * points. The int constants give track types, negative point IDs, a flag bit and import result
 * codes.
 */
package core;

public class TrackRecord {
    public static final int Type_Circuit = 0;
    public static final int Type_Segment = 1;
    public static final int Type_Trail = 2;
    public static final int Type_Count = 3;

    /**
     * Point IDs are negative, from -1 to -4, so they can never equal a position 0 to 15 in the
     * 16-entry point arrays.
     */
    public static final int TrackPointID_Finish = -1;
    public static final int TrackPointID_Start = -2;
    public static final int TrackPointID_PitEntry = -3;
    public static final int TrackPointID_PitExit = -4;

    public static final int TrackRecordFlag_None = 0;
    /**
     * A single bit, so it can be combined with other flags using | and tested with (flags &
     * TrackRecordFlag_Custom) != 0; None is 0, meaning no bit is set.
     */
    public static final int TrackRecordFlag_Custom = (1 << 0);

    /**
     * Success is 0 and every failure code is negative, so any result below 0 means the import did
     * not succeed.
     */
    public static final int Import_Fail = -1;
    public static final int Import_Success = 0;
    public static final int Import_DataTypeVer = -2;
    public static final int Import_TrackType = -3;
    public static final int Import_Exists = -4;

    private long mHandle = 0;

    public TrackRecord(int type) {
        init(type);
    }

    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    public static class TrackData {
        /**
         * Scalar fields are assigned as given. The five point arrays are copied element by element
         * into fixed 16-entry arrays, so the caller's arrays are not shared and entries past index
         * 15 are dropped. A null or short input is padded with an empty label, 0.0 coordinates and
         * heading, and tolerance 0. For example, a pointLabel of length 3 fills slots 0 to 2 and
         * leaves 13 empty strings.
         */
        public TrackData(
                String name,
                double bestLapTime, String bestLapTimestamp, int flags,
                double finishLatitude, double finishLongitude, double finishHeading, int finishTolerance,
                double startLatitude, double startLongitude, double startHeading, int startTolerance,
                double pitEntryLatitude, double pitEntryLongitude, int pitEntryTolerance,
                double pitExitLatitude, double pitExitLongitude, int pitExitTolerance,
                String[] pointLabel, double[] pointLatitude, double[] pointLongitude, double[] pointHeading, int[] pointTolerance) {
            this.name = name;
            this.bestLapTime = bestLapTime;
            this.bestLapTimestamp = bestLapTimestamp;
            this.flags = flags;
            this.finishLatitude = finishLatitude;
            this.finishLongitude = finishLongitude;
            this.finishHeading = finishHeading;
            this.finishTolerance = finishTolerance;
            this.startLatitude = startLatitude;
            this.startLongitude = startLongitude;
            this.startHeading = startHeading;
            this.startTolerance = startTolerance;
            this.pitEntryLatitude = pitEntryLatitude;
            this.pitEntryLongitude = pitEntryLongitude;
            this.pitEntryTolerance = pitEntryTolerance;
            this.pitExitLatitude = pitExitLatitude;
            this.pitExitLongitude = pitExitLongitude;
            this.pitExitTolerance = pitExitTolerance;

            // The target arrays already exist here because field initializers run before the
            // constructor body; each input is checked on its own, so arrays of different lengths
            // are padded independently.
            for (int i = 0; i < SectorMax;  i++) {
                if (pointLabel != null && i < pointLabel.length) {
                    this.pointLabel[i] = pointLabel[i];
                } else {
                    this.pointLabel[i] = "";
                }

                if (pointLatitude != null && i < pointLatitude.length) {
                    this.pointLatitude[i] = pointLatitude[i];
                } else {
                    this.pointLatitude[i] = 0.0;
                }

                if (pointLongitude != null && i < pointLongitude.length) {
                    this.pointLongitude[i] = pointLongitude[i];
                } else {
                    this.pointLongitude[i] = 0.0;
                }

                if (pointHeading != null && i < pointHeading.length) {
                    this.pointHeading[i] = pointHeading[i];
                } else {
                    this.pointHeading[i] = 0.0;
                }

                if (pointTolerance != null && i < pointTolerance.length) {
                    this.pointTolerance[i] = pointTolerance[i];
                } else {
                    this.pointTolerance[i] = 0;
                }
            }
        }

        /**
         * Returns name as it is, null included, so anything that turns the object into text shows
         * the track name.
         */
        public String toString() {
            return name;
        }

        /**
         * Fixes the length of every point array at 16, which is the bound the constructor loop
         * copies up to.
         */
        public final static int SectorMax = 16;
        public String name;
        public double bestLapTime;
        public String bestLapTimestamp;
        public int flags;
        public double finishLatitude;
        public double finishLongitude;
        public double finishHeading;
        public int finishTolerance;
        public double startLatitude;
        public double startLongitude;
        public double startHeading;
        public int startTolerance;
        public double pitEntryLatitude;
        public double pitEntryLongitude;
        public int pitEntryTolerance;
        public double pitExitLatitude;
        public double pitExitLongitude;
        public int pitExitTolerance;
        /**
         * Each array holds exactly SectorMax entries after construction, and the slots not
         * supplied carry the padding values.
         */
        public String[] pointLabel = new String[SectorMax];
        public double[] pointLatitude = new double[SectorMax];
        public double[] pointLongitude = new double[SectorMax];
        public double[] pointHeading = new double[SectorMax];
        public int[] pointTolerance = new int[SectorMax];
    }

    /**
     * These static natives take a database int plus an entry index, whereas the instance natives
     * below take no database argument.
     */
    public static native TrackData loadFromFile(int database, int index);
    public static native boolean setNameInFile(int database, int index, String name);
    public static native boolean resetBestLapInFile(int database, int index);
    public static native void autoCustom(int database, int mode);
    public static native int autoAdd(int database, String pictureFolder, boolean keepOpen, boolean destroyManual);
    public static native boolean autoUpdate(int database, int index, boolean showCamera, boolean showProgress);
    /**
     * The heading is passed as a float here, although TrackData holds it as a double, so a value
     * read from TrackData is narrowed when it is written back.
     */
    public static native boolean setPointInFile(int database, int index, double latitude, double longitude, float heading, int tolerance, int segment);
    public static native int newImportInFile(int database, String path);

    private native void init(int type);
    public native void clear(int type);
    public native void delete(int index);
    public native String exportData(int index);
    public native int getCount();
    public native TrackData getData(int index);
    public native int importData(String path);
    public native boolean insertNew();
    public native boolean isPointSet(int type, boolean nearEnd);
    public native void release();
    public native void save();
    public native void setFlags(int index, int flags);
    public native void setName(int index, String name);
    public native void setPoint(int index, double latitude, double longitude, float heading, int tolerance, int segment);
    public native int sort(int dataIndex, double latitude, double longitude);
}
