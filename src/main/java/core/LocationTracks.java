/*
 * Loads track definitions through native code, starting from a position, and exposes them by index
 * as TrackInfo records through getCount and getData. The constructor calls init with the
 * coordinates, the unit system, the sector flag and a path. release, also called from finalize,
 * frees the native state. TrackInfo fixes every sector array at SectorMax entries, whatever the
 * caller passes.
 */
package core;

public class LocationTracks
{
    public static class TrackInfo
    {

        public TrackInfo(final String name, int type, double lat, double lon, int tol, double distance, 
                double pitEntryLat, double pitEntryLon, int pitEntryTol, double pitExitLat, 
                double pitExitLon, int pitExitTol, final String sectorName[], double sectorLat[],
                double sectorLon[], int sectorTol[])
        {
            this.name = name;
            this.type = type;
            this.latitude = lat;
            this.longitude = lon;
            this.tolerance = tol;
            this.distance = distance;
            this.pitEntryLat = pitEntryLat;
            this.pitEntryLon = pitEntryLon;
            this.pitEntryTol = pitEntryTol;
            this.pitExitLat = pitExitLat;
            this.pitExitLon = pitExitLon;
            this.pitExitTol = pitExitTol;

            // Each array is checked on its own, so null or short inputs never throw. For example,
            // three sector names and a null sectorLat fill name slots 0 to 2, set slots 3 to 15 to
            // "", and leave all 16 latitudes at 0. Entries past index 15 are dropped.
            for (int i = 0; i < TrackInfo.SectorMax; i++)
            {
                this.sectorName[i] = (sectorName != null && i < sectorName.length) ? sectorName[i] : "";
                this.sectorLatitude[i] = (sectorLat != null && i < sectorLat.length) ? sectorLat[i] : 0;
                this.sectorLongitude[i] = (sectorLon != null && i < sectorLon.length) ? sectorLon[i] : 0;
                this.sectorTolerance[i] = (sectorTol != null && i < sectorTol.length) ? sectorTol[i] : 0;
            }
        }

        /**
         * Anything that renders the object through toString shows just the track name.
         */
        @Override
        public String toString()
        {
            return this.name;
        }
    
        public static final int SectorMax = 16;

        public String name;
        public int type;
        public double latitude;
        public double longitude;
        public int tolerance;
        public double distance;
        public double pitEntryLat;
        public double pitEntryLon;
        public int pitEntryTol;
        public double pitExitLat;
        public double pitExitLon;
        public int pitExitTol;
        /**
         * These arrays are allocated by field initialisers, which run before the constructor body,
         * so the loop can write into them directly.
         */
        public String sectorName[] = new String[SectorMax];
        public double sectorLatitude[] = new double[SectorMax];
        public double sectorLongitude[] = new double[SectorMax];
        public int sectorTolerance[] = new int[SectorMax];
    };

    public LocationTracks(double lat, double lon, boolean metric, boolean enableSectors, final String path)
    {
        init(lat, lon, metric, enableSectors, path);
    }


    public static final int Track_None = 0;
    public static final int Track_Facility = 1;
    public static final int Track_Circuit = 2;
    public static final int Track_CircuitF = 3;
    public static final int Track_Segment = 4;

    public static native double getTolMeters(int type);
    private native void init(double latitude, double longitude, boolean metric, boolean calcSectors, final String path);
    public native void release();

    private long mHandle = 0;

    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }
 
    public native int getCount();
    public native TrackInfo getData(int index);
};
