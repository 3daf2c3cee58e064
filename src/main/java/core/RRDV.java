/*
 * Declares the Java side of a native library: int codes for data fields, G modes, track markers,
 * detail modes and units, plain holder classes with public fields that carry options and results
 * across the boundary, and static native methods whose bodies live outside Java. Inputs, layouts,
 * maps, graphs and display objects are referred to by plain int values (one method returns a long)
 * that are passed in and out of these natives, so this class keeps no state of its own between
 * calls. LayoutOptions and DataFeatures go into layoutSetOptions together, while DataFeatures,
 * TrackPoints, TrackMarkers and DataLapStats come back as return values of inputHandler natives.
 */
package core;

public class RRDV {
    /**
     * Field indices run without gaps from 0 to 37, so an int i names a field exactly when 0 <= i <
     * DFT_Count; the field parameters of the natives are plain ints, so nothing at compile time
     * keeps them in this range.
     */
    public static final int DFT_Time = 0;
    public static final int DFT_PosX = 1;
    public static final int DFT_PosY = 2;
    public static final int DFT_PosZ = 3;
    public static final int DFT_Distance = 4;
    public static final int DFT_GpsGForceX = 5;
    public static final int DFT_GpsAcc = 6;
    public static final int DFT_Lap = 7;
    public static final int DFT_TotalLaps = 8;
    public static final int DFT_LapStartTimeFromNum = 9;
    public static final int DFT_LapTimeFromNum = 10;
    public static final int DFT_LapTime = 11;
    public static final int DFT_LapTimePrev = 12;
    public static final int DFT_BestLapNum = 13;
    public static final int DFT_BestLapTime = 14;
    public static final int DFT_Sector = 15;
    public static final int DFT_SectorIndex = 16;
    public static final int DFT_SectorIndexCount = 17;
    public static final int DFT_SectorHighestNum = 18;
    public static final int DFT_SectorNumFromIndex = 19;
    public static final int DFT_SectorNameFromIndex = 20;
    public static final int DFT_SectorStartTimeFromIndex = 21;
    public static final int DFT_Speed = 22;
    public static final int DFT_SpeedMS = 23;
    public static final int DFT_Heading = 24;
    public static final int DFT_RPM = 25;
    public static final int DFT_Gear = 26;
    public static final int DFT_Throttle = 27;
    public static final int DFT_GForceX = 28;
    public static final int DFT_GForceY = 29;
    public static final int DFT_Roll = 30;
    public static final int DFT_Pitch = 31;
    public static final int DFT_Boost = 32;
    public static final int DFT_RangeX = 33;
    public static final int DFT_RangeY = 34;
    public static final int DFT_TimeGapVsRefLap = 35;
    public static final int DFT_Power = 36;
    public static final int DFT_RR_Mode = 37;
    /**
     * Equals the number of DFT_ constants above (38), so it works as an array length or loop bound
     * over all fields; a new field has to be inserted before it, with this count raised by one.
     */
    public static final int DFT_Count = 38;
    /**
     * A sentinel of -1, below every valid index, so a test of index >= 0 separates real fields
     * from it.
     */
    public static final int DataFieldInvalid = -1;
    /**
     * Lies far outside both 0..37 and -1, so it can never equal a field index or the invalid
     * marker.
     */
    public static final int DataFieldInfoString = 0x70000000;

    /**
     * Off is 0, then four pairs in which each plain value is directly followed by its r variant
     * (200 = 1, 200r = 2, up to 125r = 8), with GMode_Count (9) one past the last code.
     */
    public static final int GMode_Off = 0;
    public static final int GMode_200 = 1;
    public static final int GMode_200r = 2;
    public static final int GMode_175 = 3;
    public static final int GMode_175r = 4;
    public static final int GMode_150 = 5;
    public static final int GMode_150r = 6;
    public static final int GMode_125 = 7;
    public static final int GMode_125r = 8;
    public static final int GMode_Count = 9;

    /**
     * Uses the same -1 sentinel value as DataFieldInvalid.
     */
    public static final int DispObjInvalid = -1;

    /**
     * Marker kinds run from 0 to 5, which all fit in a byte; that matters because TrackMarkers
     * stores its type column as a byte array. Unlike the other groups, this one has no count
     * constant.
     */
    public static final int TrackMarker_Unknown = 0;
    public static final int TrackMarker_SpeedPeak = 1;
    public static final int TrackMarker_SpeedBase = 2;
    public static final int TrackMarker_CornerL = 3;
    public static final int TrackMarker_CornerR = 4;
    public static final int TrackMarker_Sector = 5;

    /**
     * Detail modes run from 0 to 8, with DetailMode_Count (9) one past the last; TrackPoints keeps
     * its detailMode as a plain int, so nothing ties it to this range.
     */
    public static final int DetailMode_None = 0;
    public static final int DetailMode_Simple = 1;
    public static final int DetailMode_Braking = 2;
    public static final int DetailMode_Speed = 3;
    public static final int DetailMode_GForce = 4;
    public static final int DetailMode_Elevation = 5;
    public static final int DetailMode_Sector = 6;
    public static final int DetailMode_Gear = 7;
    public static final int DetailMode_Data = 8;
    public static final int DetailMode_Count = 9;

    /**
     * Units are int codes here, while LayoutOptions tracks the same choice as the boolean
     * imperial; no code in this class links the two forms.
     */
    public static final int Unit_Imperial = 0;
    public static final int Unit_Metric = 1;
    public static final int Unit_Count = 2;

    /**
     * A mutable bag of display choices with public fields and defaults. Nothing validates it, so
     * any int is accepted for the mode fields until the object is handed to layoutSetOptions.
     */
    public static class LayoutOptions {
        public int style = 1;
        public boolean imperial = true;
        public boolean logo = true;
        /**
         * The lap, map, speed, rpm, throttle and gear modes default to 1 or 2, and no constants in
         * this class name their values.
         */
        public int lapMode = 1;
        public int mapMode = 1;
        public int speedMode = 1;
        /**
         * Defaults to GMode_150 (value 5), one of the nine GMode_ codes.
         */
        public int gMode = RRDV.GMode_150;
        public boolean coords = false;
        public int rpmMode = 2;
        public int throttleMode = 2;
        public int gearMode = 1;
        public boolean roll = false;
        public boolean pitch = false;
        public boolean boost = false;
    }

    /**
     * Flags for which kinds of data a source carries. The only constructor takes all nine, so
     * every instance gets each flag from its caller.
     */
    public static class DataFeatures {
        public DataFeatures(boolean hasLaps, boolean hasGps, boolean hasGForce, boolean hasRpm, boolean hasThrottle, boolean hasGear, boolean hasRoll, boolean hasPitch, boolean hasBoost) {
            this.hasLaps = hasLaps;
            this.hasGps = hasGps;
            this.hasGForce = hasGForce;
            this.hasRpm = hasRpm;
            this.hasThrottle = hasThrottle;
            this.hasGear = hasGear;
            this.hasRoll = hasRoll;
            this.hasPitch = hasPitch;
            this.hasBoost = hasBoost;
        }

        /**
         * These false initializers run before the constructor body, and the arguments then
         * overwrite them, so their values never survive construction.
         */
        public boolean hasLaps = false;
        public boolean hasGps = false;
        public boolean hasGForce = false;
        public boolean hasRpm = false;
        public boolean hasThrottle = false;
        public boolean hasGear = false;
        public boolean hasRoll = false;
        public boolean hasPitch = false;
        public boolean hasBoost = false;
    }

    /**
     * Result holder for inputHandlerGetTrackPoints. The constructor stores the five array
     * references without copying them or checking their lengths, so the holder and whoever built
     * the arrays share them.
     */
    public static class TrackPoints {
        public TrackPoints(double[] time, double[] latitude, double[] longitude, int[] lineSize, int[] color, int detailMode) {
            this.time = time;
            this.latitude = latitude;
            this.longitude = longitude;
            this.lineSize = lineSize;
            this.color = color;
            this.detailMode = detailMode;
        }

        public double[] time;
        public double[] latitude;
        public double[] longitude;
        public int[] lineSize;
        public int[] color;
        public int detailMode;
    }

    /**
     * Stores each array reference as given, with no length check across the six arrays. The type
     * entries are bytes, so they must lie within -128 to 127, which holds for the TrackMarker_
     * codes 0 to 5.
     */
    public static class TrackMarkers {
        public TrackMarkers(double[] latitude, double[] longitude, float[] speed, float[] lateralG, int [] sector, byte[] type) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
            this.lateralG = lateralG;
            this.sector = sector;
            this.type = type;
        }

        public double[] latitude;
        public double[] longitude;
        public float[] speed;
        public float[] lateralG;
        public int[] sector;
        public byte[] type;
    }

    /**
     * Per-lap statistics as returned by inputHandlerGetDataLapStats. The constructor only assigns
     * its arguments in order, and the seven sector arrays are kept by reference, with nothing
     * checking that they share a length.
     */
    public static class DataLapStats {
        public DataLapStats(double time, double distance, double speedStart, double speedEnd, double speedAvg, double speedMin, double speedMax, double minX, double minY, double maxX, double maxY,
                            double altStart, double altEnd, double altMin, double altMax, double altAscent, double altDescent,
                            double gpsAvg, double gpsWorst,
                            double accelMinX, double accelMaxX, double accelMinY, double accelMaxY,
                            double dataAvg, double dataMin, double dataMax, double data2Avg, double data2Min, double data2Max,
                            double timeStraightAccel, double timeStraightDecel, double timeStraightNeutral, double timeCornerAccel, double timeCornerDecel, double timeCornerNeutral,
                            int gearChanges, double timeGear1, double timeGear2, double timeGear3, double timeGear4,
                            double timeTotal,
                            double[] sectorTime, double[] sectorDistance,
                            double[] sectorSpeedStart, double[] sectorSpeedEnd, double[] sectorSpeedAvg, double[] sectorSpeedMin, double[] sectorSpeedMax) {
            this.time = time;
            this.distance = distance;
            this.speedStart = speedStart;
            this.speedEnd = speedEnd;
            this.speedAvg = speedAvg;
            this.speedMin = speedMin;
            this.speedMax = speedMax;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.altStart = altStart;
            this.altEnd = altEnd;
            this.altMin = altMin;
            this.altMax = altMax;
            this.altAscent = altAscent;
            this.altDescent = altDescent;
            this.gpsAvg = gpsAvg;
            this.gpsWorst = gpsWorst;
            this.accelMinX = accelMinX;
            this.accelMaxX = accelMaxX;
            this.accelMinY = accelMinY;
            this.accelMaxY = accelMaxY;
            this.dataAvg = dataAvg;
            this.dataMin = dataMin;
            this.dataMax = dataMax;
            this.data2Avg = data2Avg;
            this.data2Min = data2Min;
            this.data2Max = data2Max;
            this.timeStraightAccel = timeStraightAccel;
            this.timeStraightDecel = timeStraightDecel;
            this.timeStraightNeutral = timeStraightNeutral;
            this.timeCornerAccel = timeCornerAccel;
            this.timeCornerDecel = timeCornerDecel;
            this.timeCornerNeutral = timeCornerNeutral;
            this.gearChanges = gearChanges;
            this.timeGear1 = timeGear1;
            this.timeGear2 = timeGear2;
            this.timeGear3 = timeGear3;
            this.timeGear4 = timeGear4;
            this.timeTotal = timeTotal;
            this.sectorTime = sectorTime;
            this.sectorDistance = sectorDistance;
            this.sectorSpeedStart = sectorSpeedStart;
            this.sectorSpeedEnd = sectorSpeedEnd;
            this.sectorSpeedAvg = sectorSpeedAvg;
            this.sectorSpeedMin = sectorSpeedMin;
            this.sectorSpeedMax = sectorSpeedMax;
        }

        public double time;
        public double distance;
        public double speedStart;
        public double speedEnd;
        public double speedAvg;
        public double speedMin;
        public double speedMax;
        public double minX;
        public double minY;
        public double maxX;
        public double maxY;
        public double altStart;
        public double altEnd;
        public double altMin;
        public double altMax;
        public double altAscent;
        public double altDescent;
        public double gpsAvg;
        public double gpsWorst;
        public double accelMinX;
        public double accelMaxX;
        public double accelMinY;
        public double accelMaxY;
        public double dataAvg;
        public double dataMin;
        public double dataMax;
        public double data2Avg;
        public double data2Min;
        public double data2Max;
        public double timeStraightAccel;
        public double timeStraightDecel;
        public double timeStraightNeutral;
        public double timeCornerAccel;
        public double timeCornerDecel;
        public double timeCornerNeutral;
        public int gearChanges;
        public double timeGear1;
        public double timeGear2;
        public double timeGear3;
        public double timeGear4;
        public double timeTotal;
        public double[] sectorTime;
        public double[] sectorDistance;
        public double[] sectorSpeedStart;
        public double[] sectorSpeedEnd;
        public double[] sectorSpeedAvg;
        public double[] sectorSpeedMin;
        public double[] sectorSpeedMax;
    }

    /**
     * The three render-object generators differ only in how many colour arguments they take: one
     * colour, then an added background colour, then a second colour as well; each returns an int
     * array filled on the native side.
     */
    public static native int[] genRenderObject(int width, int height, int colorRGB);

    public static native int[] genRenderObjectBG(int width, int height, int color, int colorBGRGB);

    public static native int[] genRenderObjectBG2(int width, int height, int color, int colorBGRGB, int color2RGB);

    /**
     * The layout, map, graph and overlay creators each take an int first and return a boolean,
     * leaving it to the caller to act on a false result.
     */
    public static native boolean layoutCreate(int gLayout, int color);

    /**
     * Both holders are passed whole, so every field, including defaults left untouched, is handed
     * to the native side in a single call.
     */
    public static native void layoutSetOptions(LayoutOptions options, DataFeatures features);

    public static native boolean mapCreate(int gMap, int style, boolean showSectors, boolean padV);

    public static native boolean graphCreate(int gGraphG, int style, boolean logPlot, int size_x, int size_y, int size_per_x, int size_per_y, int color1, int color2, int lineWidth, double minScale_x, double minScale_y, double minSpeed, double minSpeedLine, double minSpeedLineStepSize);

    public static native boolean graphCreateGPlot(int gGraphG, int style, int size_x, int size_y, int lineWidth, double minValue);

    public static native int genAddSummaryMap(int style, int color);

    public static native int[] graphGetBitmap(double time, double arrowAngleDeg);

    public static native void renderFrameStartThreads();

    public static native void renderFrameEndThreads();

    public static native double inputHandlerSyncToLocation(int inputHandler, double latitude, int lap, int rowAtFineSR);

    public static native int inputHandlerGetDataRow(int inputHandler, double timeOffset);

    public static native double inputHandlerGetDataFieldValue(int inputHandler, double timeOffset, int field);

    public static native double inputHandlerGetDataFieldValue2(int inputHandler, double timeOffset, int field, boolean loop);

    /**
     * The two lookups work in opposite directions: a name yields an int field index, and an index
     * yields a String name.
     */
    public static native int inputHandlerGetDataFieldIndex(int inputHandler, String fieldName);

    public static native String inputHandlerGetDataFieldName(int inputHandler, int field);

    /**
     * There are two variants for the same handler, offset and field: one returns a double, and the
     * one ending in S returns a String.
     */
    public static native double inputHandlerGetDataTypeValue(int inputHandler, double timeOffset, int dataField);

    public static native String inputHandlerGetDataTypeValueS(int inputHandler, double timeOffset, int dataField);

    public static native double inputHandlerGetDataRowTime(int inputHandler, int row);

    public static native int inputHandlerGetDataNextGpsRow(int inputHandler, int skipDistance, boolean preferFinest);

    public static native long mapGetDispObj();

    public static native int inputHandlerGetColorForSector(int sector);

    public static native DataFeatures inputHandlerGetDataFeatures(int inputHandler);

    public static native TrackPoints inputHandlerGetTrackPoints(int inputHandler, double timeOffsetStart, double timeOffsetEnd, boolean finalPointTTClean, double addPointAtLatitude, double addPointAtLongitude, int addPointColorIndex, int timePointSkipTime, double forceRangeMinX, double forceRangeMinY, double forceRangeMaxX, double forceRangeMaxY, double lineOff, double colorScale, int sectorDetail, boolean heatmap);

    public static native TrackMarkers inputHandlerGetTrackMarkersForLap(int inputHandler, int lap);

    public static native String inputHandlerGetDataSpeedStatsText(int inputHandler, boolean minimal);

    public static native DataLapStats inputHandlerGetDataLapStats(int inputHandler, int lap, int row1, int row2);

    public static native String inputHandlerGetTheoreticalLapText(int inputHandler, int lap);

    public static native String inputHandlerGetSectorTimes(int inputHandler, int lapRef, int lapCompare, boolean includeDeltaTime, boolean includeCurrentTime);

    public static native String inputHandlerGetTurnAnalysisText(int inputHandler, double latitude, double longitude, double length, boolean miImperial);

    public static native double inputHandlerGetLength(int inputHandler);

    public static native void inputHandlerSetDataRefLap(int inputHandler, int lap);

    public static native void dispObjRemoveAll();

    public static native void dispObjRemove(int dispObject, boolean andCache);

    public static native void dispObjUpdateInput(int dispObject);

    /**
     * The int it returns is all that Java keeps for the opened input. Pairing it with
     * inputHandlerClose is up to the caller, because nothing in this class tracks open handles.
     */
    public static native int inputHandlerOpen(int dataStore, String inputOverrideLang);

    public static native void inputHandlerClose(int inputHandler);

    public static native void projectNew();

    public static native void projectClose();

    /**
     * Takes a plain int; Unit_Imperial (0) and Unit_Metric (1) are the unit codes declared in this
     * class.
     */
    public static native void projectSetUnits(int unit);

    public static native void projectSetSpeedType(int speedType);

    public static native void projectSetGearAdjust(int gearAdjust);

    public static native void overlayPrepareBitmap();

    public static native int[] overlayGetBitmap(double timeOffset, boolean forcePositive);

    public static native void overlayRelease();

    public static native boolean overlayCreate(int gOverlay, int style);

    /**
     * Takes two packed int colours and a float weight for the first colour; the blend itself is
     * computed natively.
     */
    public static native int blendColorsRGB(int color1, int color2, float ratio1);

    /**
     * Writes into a byte array supplied by the caller. In the NV12 layout a W by H frame takes W*H
     * luma bytes followed by W*H/2 interleaved chroma bytes, so for example 1920 by 1080 needs
     * 3,110,400 bytes.
     */
    public static native void overlayCompositeIntoNV12(double timeOffset, boolean forcePositive, byte[] outNV12, boolean debugToBMP);
}
