/*
 * Displays one recorded driving session lap by lap: a map with coloured track polylines and
 * position markers, a switchable top panel (lap statistics, turn analysis, G-force plot,
 * data-versus-time or -distance graph, raw channel values), lap selectors and a play/seek
 * timeline. Lap A always comes from session 0, and lap B comes from the session index in
 * compareSession; B is drawn beside A only while comparing is set and the two laps differ.
 * computeLapCounts clamps the lap numbers, reloadLapStats fetches per-lap statistics through RRDV,
 * and updateStatsText and updateMapView render them on the UI thread. Map overlays are built on a
 * background thread started by startMapRedraw, which posts each map change back to the UI thread,
 * while a 25 ms timer drives playback and retries deferred graph builds. Modes and chosen channels
 * persist in the "Prefs" shared preferences, and lap and comparison state survive recreation
 * through the saved instance Bundle.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.hpt.AppUtils;
import app.hpt.BitmapUtils;
import core.Core;
import core.RRDV;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps all working state in instance fields that are read by the UI thread, the map-building
 * thread, the graph-rendering thread and the timer thread. Worker-thread methods copy the fields
 * they need into locals at entry, so a later change on the UI thread does not alter a build
 * already in progress.
 */
public class DetailActivity extends Activity {
    ///////////////////////////////////////////////
    // Constants
    ///

    private static final String TAG = "TrackAddict";

    /**
     * Top panel modes. Values 0 to 4 form the cycle of TOPMODE_COUNT entries that swipe navigation
     * steps through, while the two negative modes sit outside it. applyTopMode turns anything
     * below -2 into -2 and anything of 5 or more back into 0.
     */
    private static final int TOPMODE_HIDDEN = -2;
    private static final int TOPMODE_TURN = -1;
    private static final int TOPMODE_STATS = 0;
    private static final int TOPMODE_GPLOT = 1;
    private static final int TOPMODE_DATATIME = 2;
    private static final int TOPMODE_DATADIST = 3;
    private static final int TOPMODE_RAWDATA = 4;
    private static final int TOPMODE_COUNT = 5;

    /**
     * Map colouring modes. They are stored under "DetailMapMode", matched against the entries of
     * the map mode dialog, and passed as the mode argument to RRDV.inputHandlerGetTrackPoints. The
     * dialog handler accepts only values below 9.
     */
    private static final int MAPMODE_SIMPLE = 1;
    private static final int MAPMODE_BRAKEACCEL = 2;
    private static final int MAPMODE_SPEED = 3;
    private static final int MAPMODE_TURNS = 4;
    private static final int MAPMODE_ELEV = 5;
    private static final int MAPMODE_SECTORS = 6;
    private static final int MAPMODE_GEARS = 7;
    private static final int MAPMODE_DATA = 8;

    /**
     * Chooses which five labels and values updateStatsText fills. It is derived from mapMode on
     * every call and never stored.
     */
    private static final int STATSTYPE_GENERIC = 0;
    private static final int STATSTYPE_TURNS = 1;
    private static final int STATSTYPE_BRAKEACCEL = 2;
    private static final int STATSTYPE_ELEVATION = 3;
    private static final int STATSTYPE_GEARS = 4;
    private static final int STATSTYPE_SECTORS = 5;

    /**
     * Data type ids passed as the third argument of RRDV.inputHandlerGetDataTypeValue. The first
     * argument is a session index. For positional types such as DATA_LAT the calls here pass a
     * session time in seconds as the second argument, while for DATA_LAP_TIME and
     * DATA_LAP_TIME_LAP they pass a lap number.
     */
    private static final int DATA_LON = 1;
    private static final int DATA_LAT = 2;
    private static final int DATA_LAP_COUNT = 8;
    private static final int DATA_LAP_TIME = 9;
    private static final int DATA_LAP_TIME_LAP = 10;
    private static final int DATA_LAP_BEST = 13;
    private static final int DATA_SECTOR = 15;
    private static final int DATA_SPEED = 22;
    private static final int DATA_HEADING = 24;
    private static final int DATA_GEAR = 26;
    private static final int DATA_ACCEL_X = 28;
    private static final int DATA_ACCEL_Y = 29;
    private static final int DATA_SESSION_TYPE = 37;

    /**
     * Sentinel lap number. computeLapCounts replaces it with the session's DATA_LAP_BEST value, so
     * assigning it asks for the best lap of whichever session is current.
     */
    private static final int LAP_UNDEFINED = -100;

    /**
     * Passed to RRDV.graphCreate in place of the lap minimum and maximum when the plotted
     * channel's name contains "SPEED". The minimum is a huge positive number and the maximum a
     * huge negative one, so the pair forms an inverted range.
     */
    private static final double IGNORE_MIN = 9.99999999E07;
    private static final double IGNORE_MAX = -9.99999999E07;

    ///////////////////////////////////////////////
    // View references
    ///

    private RelativeLayout topContentLayout;

    /**
     * Expanded control strip. onResume always hides it, expandControlsButton toggles it, and
     * updateExpandButton derives the button icon from this layout's visibility.
     */
    private LinearLayout topControlsLayout;

    private Button expandControlsButton;

    /**
     * Labels read "LAP nn / time", with a trailing asterisk for lap 0 and the last lap, and are
     * set by updateStatsText. A tap opens showLapDialog for the matching side.
     */
    private Button lapAButton;
    private Button lapBButton;

    private Button hiddenModeButton;
    private Button statsModeButton;
    private Button turnModeButton;
    private Button plotModeButton;
    private Button dataTimeModeButton;
    private Button dataDistModeButton;
    private Button rawDataModeButton;

    private LinearLayout statsLayout;

    /**
     * Five label rows plus an A column and a B column. updateStatsText rewrites the labels for
     * each stats type and hides the B column unless two different laps are compared.
     */
    private TextView stats1Label;
    private TextView stats1A;
    private TextView stats1B;
    private TextView stats2Label;
    private TextView stats2A;
    private TextView stats2B;
    private TextView stats3Label;
    private TextView stats3A;
    private TextView stats3B;
    private TextView stats4Label;
    private TextView stats4A;
    private TextView stats4B;
    private TextView stats5Label;
    private TextView stats5A;
    private TextView stats5B;
    /**
     * Worst and average GPS accuracy for each lap, coloured green up to 15, yellow up to 30 and
     * red above that.
     */
    private TextView gpsQualA;
    private TextView gpsQualB;

    private LinearLayout turnLayout;

    private Button turnInButton;
    private Button turnApexButton;
    private Button turnOutButton;
    private Button turnClearButton;

    private TextView turnInstructionText;
    private TextView turnDataText;

    private RelativeLayout dataLayout;

    /**
     * Receives graph bitmaps from the graph thread. Its measured size decides whether
     * updateDataDisplay can create a graph yet.
     */
    private ImageView dataImage;
    private Button dataLargeButton;

    private RelativeLayout rawDataLayout;
    private TextView rawDataText;

    private TextView previewTimeText;

    private TextView dataValueA;
    private TextView dataValueB;

    private Button restartButton;
    private Button pauseButton;
    private Button playButton;

    /**
     * Its maximum is the lap duration in hundredths of a second, set by startMapRedraw. Progress
     * maps back to timeIntoLap in the change listener.
     */
    private SeekBar seekBar;

    private RelativeLayout dataModeLayout;

    private Button modeButton;
    private Button dataSettingsButton;
    private Button dataButton;
    private TextView dataModeText;
    private Button data2Button;

    /**
     * False from onCreate until the end of onResume. handleMapReady checks it to decide whether
     * the first map redraw may start immediately or must wait.
     */
    private boolean initialized = false;
    /**
     * Bit 1 asks for marker A's info window and bit 2 for marker B's, while 0 shows neither.
     * updateMapView refreshes it from whichever window is open, and it is kept in the saved
     * instance state.
     */
    private int showPosLabel = 1;

    private RelativeLayout mapModeLayout;
    private Button mapSettingsButton;
    private TextView mapModeText;

    private MapFragment mapFragment;

    private GoogleMap googleMap;
    private ProgressBar mapProgress;

    /**
     * Visible only while two different laps are overlaid. Its text switches to "RACE FROM START"
     * while a sync offset is active.
     */
    private Button raceSyncButton;

    /**
     * Decided in onResume from the configuration orientation.
     */
    private boolean portrait = false;
    /**
     * True in landscape when the screen is under 450 dp tall. It forces the hidden top mode and
     * the 1X panel height.
     */
    private boolean compactLayout = false;

    /**
     * Horizontal distance a drag must cover to count as a swipe. onResume sets it to a quarter of
     * the display width, and 100 applies only if that lookup throws.
     */
    private float swipeThreshold = 100;

    /**
     * A value of -1 means no touch sequence is active, so move events without a preceding down are
     * ignored. The two flags ensure one drag switches the mode at most once in each direction.
     */
    private float touchStartX = -1;
    private boolean swipedNext = false;
    private boolean swipedPrevious = false;

    ///////////////////////////////////////////////
    // State variables

    // -2 = hidden, -1 = turn, 0 = stats, 1 = plot, 2 = data/time, 3 = data/dist, 4 = raw data
    private int topMode = TOPMODE_STATS;

    // 0 = normal sized, 1 = 2X, 2 = 3X
    private int dataZoomMode = 0;

    // 1 = simple, 2 = brake/accel, 3 = speed, 4 = turns, 5 = elevation/climb, 6 = sectors, 7 = gears, 8 = data
    private int mapMode = MAPMODE_SPEED;

    // true = show satellite image, false = display solid background
    private boolean satelliteVisible = true;

    // primary data column; < 0 if not selected
    private int primaryDataField = -1;
    /**
     * Index of the primary channel's name in the comparison session, recomputed by
     * resolveFieldIndexes. It is -1 when nothing is selected or the name cannot be resolved.
     */
    private int primaryDataFieldB = -1;

    // secondary data column; < 0 if not selected
    private int secondaryDataField = -1;
    /**
     * Same mapping for the secondary channel.
     */
    private int secondaryDataFieldB = -1;

    /**
     * Set when a graph was wanted but dataImage had no size yet, or after the zoom level changed.
     * While it stays set, each timer tick posts another updateDataDisplay, and updateDataLabels
     * starts no render.
     */
    private boolean graphDirty = false;
    /**
     * Only one render thread may hold graphBusy at a time. It is taken with compareAndSet and
     * released on the UI thread once the bitmap is shown, or on the thread itself when rendering
     * yields nothing.
     */
    private Thread graphThread = null;
    private AtomicBoolean graphBusy = new AtomicBoolean();

    /**
     * Non-null only between setUpdateTimer(true) in onResume and setUpdateTimer(false) in onPause.
     */
    private Timer updateTimer = null;

    ///////////////////////////////////////////////
    // Other variables

    private int lapCountA = 0;
    /**
     * Lap counts of session 0 and of the comparison session, refreshed by computeLapCounts.
     */
    private int lapCountB = 0;
    /**
     * Selected lap numbers, kept within 0..lap count by computeLapCounts. LAP_UNDEFINED means use
     * the best lap.
     */
    private int lapA = LAP_UNDEFINED;
    private int lapB = LAP_UNDEFINED;

    /**
     * When comparing is false, lap B mirrors lap A in every view.
     */
    private boolean comparing = false;
    /**
     * 0 compares within the primary session. 1 uses the session loaded either through the
     * application's raceKey or from the session picker.
     */
    private int compareSession = 0;
    /**
     * Seconds added to lap B's start time so its marker, graph and raw values line up with lap A.
     * Race sync sets it, and choosing a lap or session resets it to 0.
     */
    private double compareOffset = 0;

    /**
     * Ensures the session type and location mismatch warning appears once per comparison choice.
     * openSessionPicker clears it, and it is saved across recreation.
     */
    private boolean mismatchChecked = false;

    /**
     * Statistics for the selected laps. lapStatsB refers to the same object as lapStatsA whenever
     * the same lap is chosen twice or comparison is off.
     */
    private RRDV.DataLapStats lapStatsA = null;
    private RRDV.DataLapStats lapStatsB = null;

    /**
     * Session times at which laps A and B begin, refreshed by startMapRedraw before each overlay
     * build. Adding timeIntoLap gives the sample time that every position lookup uses.
     */
    private double lapStartA = 0;
    private double lapStartB = 0;

    /**
     * mapRunning is the cooperative stop flag. The map thread and its helpers check it together
     * with the thread's interrupt status between steps.
     */
    private Thread mapThread = null;
    private boolean mapRunning = false;

    /**
     * Playback position in seconds from the start of the lap, shared by the seek bar, the markers,
     * the graphs and turn marking.
     */
    private double timeIntoLap = 0;

    /**
     * Recreated on the next updateMapView after buildMapOverlays clears the map and sets these to
     * null.
     */
    private Marker markerA = null;
    private Marker markerB = null;

    /**
     * Longest lap shown, in seconds. It is the end point of playback and the scale of the seek
     * bar.
     */
    private double lapDuration = 0;

    /**
     * True while the user drags the seek bar. Together with playing, it lets updateDataLabels skip
     * graph frames instead of queueing them.
     */
    private boolean scrubbing = false;
    /**
     * Clock reading minus timeIntoLap at the moment playback starts, so each tick computes
     * timeIntoLap as now minus playStartTime.
     */
    private double playStartTime = 0;
    private boolean playing = false;

    ///////////////////////////////////////////////
    // Turn analysis variables

    private double turnInTime = -1;
    /**
     * Times into lap A marked by the three turn buttons. A value of -1 means unmarked, and the
     * Clear button resets all three.
     */
    private double turnApexTime = -1;
    private double turnOutTime = -1;

    ///////////////////////////////////////////////
    // Helper functions
    ///

    private void drawPositionMarkers() {
        // Runs on the map thread. It snapshots the shared fields first and adds markers only
        // through runOnUiThread, because map objects are changed on the UI thread.
        final GoogleMap m = googleMap;

        int mapMode2 = mapMode;
        RRDV.DataLapStats a = lapStatsA;
        int lapA2 = lapA;
        double markTime = lapStartA;
        Thread thisThread = Thread.currentThread();

        // Returns early when a newer redraw or onPause has cancelled this build.
        if((m == null) || !mapRunning || thisThread.isInterrupted()) return;

        boolean showStart;

        // Session type 0 is treated as a circuit, 1 to 3 as the non-circuit kinds named in
        // sessionTypeName, and -1 as raw data.
        int sessionType = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, DATA_SESSION_TYPE));
        // Example: with lapStartA at 0 and lap 0 lasting 95.2 s, the checker marker is placed at
        // session time 95.2.
        if(sessionType == 0) {
            // Circuit: with no lap selected, mark the end of lap 0
            if(a != null && lapA2 == 0)
                markTime += a.time;
            showStart = true;
        } else if(lapA2 >= 2) {
            markTime = 0;
            showStart = false;
        } else {
            // Otherwise the start marker sits at the value returned for DATA_LAP_TIME of lap 1.
            markTime = RRDV.inputHandlerGetDataTypeValue(0, 1.0, DATA_LAP_TIME);
            showStart = true;
        }

        if(showStart) {
            final MarkerOptions options = new MarkerOptions();

            options.position(new LatLng(
                    RRDV.inputHandlerGetDataTypeValue(0, markTime, DATA_LAT),
                    RRDV.inputHandlerGetDataTypeValue(0, markTime, DATA_LON)));

            options.rotation((float)RRDV.inputHandlerGetDataTypeValue(0, markTime, DATA_HEADING));
            options.flat(true);

            // Circuits always use the checker image. Other session types use white for the turns,
            // sectors, gears and data maps, green for the simple map and blue for the rest.
            int resourceId = R.drawable.line_checker;

            if(sessionType != 0) {
                if(mapMode2 == MAPMODE_TURNS || mapMode2 == MAPMODE_SECTORS || mapMode2 == MAPMODE_GEARS || mapMode2 == MAPMODE_DATA)
                    resourceId = R.drawable.line_white;
                else if(mapMode2 == MAPMODE_SIMPLE)
                    resourceId = R.drawable.line_green;
                else
                    resourceId = R.drawable.line_blue;
            }

            options.icon(BitmapDescriptorFactory.fromResource(resourceId));
            // Centring the anchor places the middle of the rotated line image on the sampled
            // position, and the heading sets its angle.
            options.anchor(0.5f, 0.5f);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m.addMarker(options);
                }
            });
        }

        // Session types 1 to 3 also mark the finish at the DATA_LAP_TIME of lap 2, but only when
        // that time is positive.
        if(sessionType == 1 || sessionType == 2 || sessionType == 3) {
            // Non-circuit displays finish
            double time = RRDV.inputHandlerGetDataTypeValue(0, 2.0, DATA_LAP_TIME);

            if(time > 0) {
                final MarkerOptions options = new MarkerOptions();

                options.position(new LatLng(
                        RRDV.inputHandlerGetDataTypeValue(0, time, DATA_LAT),
                        RRDV.inputHandlerGetDataTypeValue(0, time, DATA_LON)));

                options.rotation((float)RRDV.inputHandlerGetDataTypeValue(0, time, DATA_HEADING));
                options.flat(true);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.line_checker));
                options.anchor(0.5f, 0.5f);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m.addMarker(options);
                    }
                });
            }
        }
    }

    /**
     * Compares the lower-cased name, so "Time" and "TIME" are both excluded. The raw data view
     * passes graphing=false, and the channel dialog passes true to also drop UTC time, predicted
     * lap time, latitude and longitude.
     */
    private boolean isSelectableDataField(String name, boolean graphing) {
        name = name.toLowerCase(Locale.US);

        if(name.equals("time")) return false;
        if(name.equals("lap")) return false;
        if(name.equals("gps_update")) return false;
        if(name.equals("gps_delay")) return false;
        if(name.equals("obd_update")) return false;

        if (graphing) {
            // Fields excluded from graphing
            if (name.equals("utc time")) return false;
            if (name.equals("predicted lap time")) return false;
            if (name.equals("latitude")) return false;
            if (name.equals("longitude")) return false;
        }

        return true;
    }

    /**
     * Chooses the printf pattern for raw data values from the lower-cased name. For example,
     * "Latitude" gives seven decimals, any name starting with "accel" gives three, and unknown
     * names give two.
     */
    private String formatForField(String name) {
        String s;

        name = name.toLowerCase(Locale.US);

        if (name.equals("lap"))
            s = "%.0f";
        else if (name.equals("sector"))
            s = "%.0f";
        else if (name.equals("utc time"))
            s = "%.03f";
        else if (name.startsWith("accel"))
            s = "%.03f";
        else if (name.equals("latitude"))
            s = "%.07f";
        else if (name.equals("longitude"))
            s = "%.07f";
        else if (name.equals("altitude (ft)"))
            s = "%.0f";
        else if (name.equals("altitude (m)"))
            s = "%.01f";
        else if (name.equals("heading"))
            s = "%.01f";
        else
            s = "%.02f";

        return s;
    }

    /**
     * Used only to build the session type mismatch message in reloadLapStats. Unknown codes become
     * "Undefined".
     */
    private String sessionTypeName(int type) {
        String name;

        switch(type) {
            case 0:
                name = "Circuit";
                break;

            case 1:
                name = "Segment";
                break;

            case 2:
                name = "Drag Race";
                break;

            case 3:
                name = "4x4 Trail";
                break;

            case -1:
                name = "Raw Data";
                break;

            default:
                name = "Undefined";
        }

        return name;
    }

    /**
     * Full refresh of the data panel followed by the stats text and map view.
     */
    private void refreshStats() {
        updateDataDisplay(false);
    }

    /**
     * Rebuilds the top data panel. It refreshes both channel button labels, then in a graph mode
     * asks RRDV to create a graph sized to dataImage; the pixels are fetched later by
     * updateDataLabels' render thread. With quiet false it also refreshes the stats text and the
     * map view.
     */
    private void updateDataDisplay(boolean quiet) {
        int w, h;

        // The B-side field indexes must match the current compareSession before graphCreate uses
        // them.
        resolveFieldIndexes();

        dataValueA.setText("");
        dataValueB.setText("");

        String plotValue = null;

        // A negative index shows the "- NO SELECTION -" label instead of a channel name.
        if (primaryDataField >= 0)
            plotValue = RRDV.inputHandlerGetDataFieldName(0, primaryDataField);

        if (plotValue == null || plotValue.length() == 0) {
            plotValue = "- NO SELECTION -";
        }

        dataButton.setText("DATA PLOT 1: " + plotValue);

        String plotValue2 = null;

        if (secondaryDataField >= 0)
            plotValue2 = RRDV.inputHandlerGetDataFieldName(0, secondaryDataField);

        if (plotValue2 == null || plotValue2.length() == 0) {
            plotValue2 = "- NO SELECTION -";
        }

        data2Button.setText("DATA PLOT 2: " + plotValue2);

        // The up-and-down arrow appears only when the stats panel is shown and the map does not
        // colour by data channel.
        boolean arrowUpDown = topMode == TOPMODE_STATS && mapMode != MAPMODE_DATA;
        mapSettingsButton.setBackground(getResources().getDrawable(arrowUpDown ?
                R.drawable.button_arrow_updown : R.drawable.button_arrow_down));

        // Without lap A statistics only the labels are updated, so a call made before any stats
        // have loaded is harmless.
        RRDV.DataLapStats a = lapStatsA;
        if (a == null) return;

        RRDV.DataLapStats b = lapStatsB;
        // Writing the fallback back to the field means later readers also see lap A's statistics
        // as lap B.
        if (b == null) {
            lapStatsB = a;
            b = a;
        }

        int layoutVisibility = View.VISIBLE;

        if (isDataTopMode()) {
            w = dataImage.getWidth();
            h = dataImage.getHeight();

            // Before the first layout pass the image measures 0 by 0. graphDirty makes the timer
            // retry once a size exists.
            if (w > 0 && h > 0) {
                Log.d(TAG, String.format(Locale.US, "Create graph: %d x %d", w, h));
                graphDirty = false;

                // Picks the lap drawn as the second trace. Without comparison it is lap A of
                // session 0 again, which the maxTime check below recognises.
                int dispLapId = lapB;
                int dispLapSession = compareSession;

                if (!comparing) {
                    // No second lap
                    dispLapId = lapA;
                    dispLapSession = 0;
                }

                // The time axis must fit the longer of the two laps. Example: lap A 92.1 s against
                // a different lap B of 95.4 s gives 95.4, while a second trace equal to lap A
                // keeps 92.1.
                double maxTime = a.time;
                if (!(dispLapId == lapA && dispLapSession == 0) && b.time > maxTime) {
                    maxTime = b.time;
                }

                boolean valid;

                if (topMode == TOPMODE_GPLOT) {
                    dataModeText.setText("G-Force Plot");

                    dataSettingsButton.setBackground(getResources().getDrawable(R.drawable.button_arrow_up));

                    valid = RRDV.graphCreateGPlot(w, h, lapA, dispLapSession, dispLapId, maxTime);
                    if (!valid)
                        Log.w(TAG, "RRDV.graphCreateGPlot() failed!");
                } else {
                    // data/time or data/dist
                    boolean dist = topMode == TOPMODE_DATADIST;

                    if (dist) {
                        dataModeText.setText(plotValue + " vs Distance");
                    } else {
                        dataModeText.setText(plotValue + " vs Time");
                    }

                    dataSettingsButton.setBackground(getResources().getDrawable(mapMode == MAPMODE_DATA ?
                            R.drawable.button_arrow_updown : R.drawable.button_arrow_up));

                    // With no channel chosen the graph counts as invalid, so its image is hidden.
                    if (primaryDataField < 0 && secondaryDataField < 0) {
                        // no data fields
                        valid = false;
                    } else {
                        double dataMinA;
                        double dataMaxA;
                        double alt2MinA;
                        double alt2MaxA;

                        // Both laps share one vertical range so their traces are comparable.
                        // Example: mins of 40 and 35 with maxes of 120 and 118 give a range of 35
                        // to 120. Speed channels pass the IGNORE pair instead.
                        if (!plotValue.toUpperCase(Locale.US).contains("SPEED")) {
                            dataMinA = Math.min(lapStatsA.dataMin, lapStatsB.dataMin);
                            dataMaxA = Math.max(lapStatsA.dataMax, lapStatsB.dataMax);
                        } else {
                            dataMinA = IGNORE_MIN;
                            dataMaxA = IGNORE_MAX;
                        }

                        if (!plotValue2.toUpperCase(Locale.US).contains("SPEED")) {
                            alt2MinA = Math.min(lapStatsA.data2Min, lapStatsB.data2Min);
                            alt2MaxA = Math.max(lapStatsA.data2Max, lapStatsB.data2Max);
                        } else {
                            alt2MinA = IGNORE_MIN;
                            alt2MaxA = IGNORE_MAX;
                        }

                        valid = RRDV.graphCreate(
                                w, h,
                                dist,
                                primaryDataField, secondaryDataField,
                                lapA, dispLapSession,                                   // primary lap
                                primaryDataFieldB, secondaryDataFieldB,
                                dispLapId, maxTime,                                     // secondary lap
                                dataMinA, dataMaxA,
                                alt2MinA, alt2MaxA);

                        if (!valid)
                            Log.w(TAG, "RRDV.graphCreate() failed!");
                    }
                }

                // A failed build clears RRDV's display objects and hides the stale image rather
                // than leaving an old graph on screen.
                if(!valid) {
                    RRDV.dispObjRemoveAll();
                    if(dataImage.getVisibility() == View.VISIBLE)
                        dataImage.setVisibility(View.INVISIBLE);
                }
            } else {
                // Image not sized yet
                graphDirty = true;
            }
        } else {
            // not a graph mode
            graphDirty = false;

            // Outside the graph modes, the data row stays visible only when the map colours by
            // data channel.
            if (mapMode == MAPMODE_DATA) {
                dataModeText.setText(plotValue);
                dataSettingsButton.setBackground(getResources().getDrawable(R.drawable.button_arrow_down));
            } else {
                dataModeText.setText("");
                layoutVisibility = View.INVISIBLE;
            }
        }

        dataModeLayout.setVisibility(layoutVisibility);

        // In quiet mode the caller refreshes the stats text and the map itself.
        if (!quiet) {
            updateStatsText();
            updateMapView(true);
        }
    }

    /**
     * Looks the selected channels up by name in the comparison session rather than reusing session
     * 0's indexes, so the comparison session's own column order is used.
     */
    private void resolveFieldIndexes() {
        // Field indexes in the comparison session
        String name = null;
        if (primaryDataField >= 0) {
            name = RRDV.inputHandlerGetDataFieldName(0, primaryDataField);
        }
        if (name != null) primaryDataFieldB = RRDV.inputHandlerGetDataFieldIndex(compareSession, name);
        else primaryDataFieldB = -1;

        name = null;
        if (secondaryDataField >= 0) {
            name = RRDV.inputHandlerGetDataFieldName(0, secondaryDataField);
        }
        if (name != null) secondaryDataFieldB = RRDV.inputHandlerGetDataFieldIndex(compareSession, name);
        else secondaryDataFieldB = -1;
    }

    /**
     * Stops playback, makes mapMode valid, labels it, recomputes lap counts and reloads both laps'
     * statistics. quiet skips the stats text and map redraw; onResume passes true because it
     * performs those steps itself.
     */
    private void applyMapMode(boolean quiet) {
        OurApp app;
        String name;

        // Playback stops because the overlays and statistics are about to change.
        playing = false;
        updatePlayButtons();

        app = (OurApp)getApplicationContext();

        Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, DATA_SESSION_TYPE));

        // The gear map needs gear data. Without it the mode falls back to Simple, which is also
        // used for an unset value of 0.
        if (mapMode == MAPMODE_GEARS) {
            // Does the data have gear info?
            RRDV.DataFeatures features = app.dataFeatures;
            if (features == null || !features.hasGear)
                mapMode = MAPMODE_SIMPLE;
        }

        if (mapMode == 0)
            mapMode = MAPMODE_SIMPLE;

        switch(mapMode) {
            case MAPMODE_SIMPLE:
                name = "Simple";
                break;

            case MAPMODE_BRAKEACCEL:
                name = "Brake / Accel";
                break;

            case MAPMODE_SPEED:
                name = "Speed";
                break;

            case MAPMODE_TURNS:
                name = "Turns";
                break;

            case MAPMODE_ELEV:
                name = "Elevation";
                break;

            case MAPMODE_SECTORS:
                name = "Sectors";
                break;

            case MAPMODE_GEARS:
                name = "Gears";
                break;

            case MAPMODE_DATA:
                name = "Data Channel";
                break;

            default:
                name = "";
        }

        mapModeText.setText(name);
        modeButton.setText("MAP & STATS: " + name);

        // Lap counts come first so the stats load for lap numbers that are already clamped.
        computeLapCounts();
        reloadLapStats(3);

        if(!quiet) {
            updateStatsText();
            redrawMap();
            refreshMapView();
        }
    }

    /**
     * True for the three modes whose panel is a rendered bitmap in dataImage.
     */
    private boolean isDataTopMode() {
        return topMode == TOPMODE_DATATIME || topMode == TOPMODE_DATADIST || topMode == TOPMODE_GPLOT;
    }

    /**
     * Reads both sessions' lap counts, resolves LAP_UNDEFINED to the best lap and clamps. Example:
     * with 5 laps and a best lap of 0, lapA becomes 1; a stored lapA of 9 becomes 5; -3 becomes 0.
     */
    private void computeLapCounts() {
        lapCountA = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, DATA_LAP_COUNT));
        lapCountB = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(compareSession, 0, DATA_LAP_COUNT));

        // A best lap of 0 means lap 0 was reported as best. It is moved to lap 1 whenever at least
        // one lap exists.
        if(lapA == LAP_UNDEFINED) {
            lapA = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, DATA_LAP_BEST));
            if(lapA == 0 && lapCountA > 0) lapA = 1;
        }

        if(lapA > lapCountA)
            lapA = lapCountA;
        else if(lapA < 0)
            lapA = 0;

        // Lap B follows the same rules against the comparison session's count.
        if(lapB == LAP_UNDEFINED) {
            lapB = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(compareSession, 0, DATA_LAP_BEST));
            if(lapB == 0 && lapCountB > 0) lapB = 1;
        }

        if(lapB > lapCountB)
            lapB = lapCountB;
        else if(lapB < 0)
            lapB = 0;
    }

    /**
     * Keeps the screen on only while playing. Exactly one of the two buttons shows its active
     * image.
     */
    private void updatePlayButtons() {
        if(playing) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playButton.setBackground(getResources().getDrawable(R.drawable.button_play_active));
            pauseButton.setBackground(getResources().getDrawable(R.drawable.button_pause));
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playButton.setBackground(getResources().getDrawable(R.drawable.button_play));
            pauseButton.setBackground(getResources().getDrawable(R.drawable.button_pause_active));
        }
    }

    /**
     * Converts timeIntoLap into a progress step. Example: 45.5 s of a 91.0 s lap with a maximum of
     * 9100 gives 4550. A lapDuration of 0 makes the ratio non-finite, and the clamps then leave 0.
     */
    private void updateSeekBar() {
        int i, count = seekBar.getMax();

        double ratio = timeIntoLap / lapDuration;
        i = (int)Math.round(ratio * (double)count);

        if(i > count) i = count;
        else if(i < 0) i = 0;

        seekBar.setProgress(i);
    }

    /**
     * Bit 1 of mask reloads lap A and bit 2 reloads lap B. B simply refers to A's object when
     * comparison is off or the same lap is chosen twice. The graph is then rebuilt quietly with
     * the new ranges.
     */
    private void reloadLapStats(int mask) {
        // Both project settings are set to 0 before the statistics are requested.
        RRDV.projectSetGearAdjust(0);
        RRDV.projectSetSpeedType(0);

        resolveFieldIndexes();

        if ((mask & 1) != 0) {
            int ii, i1 = primaryDataField;

            // Any negative index is passed as -1 for "no channel".
            if (i1 < 0) i1 = -1;

            ii = secondaryDataField;
            if (ii < 0) ii = -1;

            lapStatsA = RRDV.inputHandlerGetDataLapStats(0, lapA, i1, ii);
        }

        if ((lapB == lapA && compareSession == 0) || !comparing) {
            lapStatsB = lapStatsA;
        } else if ((mask & 2) != 0) {
            int ii, i1 = primaryDataFieldB;

            if (i1 < 0) i1 = -1;

            ii = secondaryDataFieldB;
            if (ii < 0) ii = -1;

            lapStatsB = RRDV.inputHandlerGetDataLapStats(compareSession, lapB, i1, ii);
        }

        // Rebuilds the graph with the new statistics. The stats text and map are left to the
        // callers.
        updateDataDisplay(true);

        // Runs once per comparison session choice, and only for a separate session. It warns when
        // the session types differ, or otherwise when the first samples of both sessions are far
        // apart.
        if (comparing && compareSession != 0 && !mismatchChecked) {
            mismatchChecked = true;

            int typeA = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, DATA_SESSION_TYPE));
            int typeB = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(compareSession, 0, DATA_SESSION_TYPE));
            String message = null;

            if (typeA != typeB) {
                String a = sessionTypeName(typeA);
                String b = sessionTypeName(typeB);

                message = "You have selected a " + b + " session file to be compared to this " + a +
                        " session. \n\nFor best results, please select sessions that are of the same type and at the same track.";
            } else {
                // gpsCalcDist2D's result is divided by 1000 before the check, so it is treated as
                // metres. Starts more than about 3.2 km apart trigger the location warning.
                final double maxDistanceKm = 3.21869;
                double lat0 = RRDV.inputHandlerGetDataTypeValue(0, 0, DATA_LAT);
                double lon0 = RRDV.inputHandlerGetDataTypeValue(0, 0, DATA_LON);
                double lat1 = RRDV.inputHandlerGetDataTypeValue(compareSession, 0, DATA_LAT);
                double lon1 = RRDV.inputHandlerGetDataTypeValue(compareSession, 0, DATA_LON);
                double dist = Core.gpsCalcDist2D(
                        lat0, lon0,
                        lat1, lon1);

                if ((dist / 1000.0) > maxDistanceKm) {
                    message = "You have selected a session file for comparison that may be at a different location" +
                            ". \n\nFor best results, please select a session recorded at the same track.";
                }
            }

            if (message != null) {
                AppUtils.showMessage(DetailActivity.this, message);
            }
        }
    }

    /**
     * Idempotent in both directions. The timer thread calls onTimerTick every 25 ms, and that
     * method posts its UI work to the main thread.
     */
    private void setUpdateTimer(boolean value) {
        if(value) {
            if(updateTimer == null) {
                updateTimer = new Timer();
                updateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onTimerTick();
                    }
                }, 0, 25);  // 25 millisecond cycle (40 Hz)
            }
        } else {
            if(updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;
            }
        }
    }

    private void selectTopMode(int newMode) {
        selectTopModeQuiet(newMode, false);
    }

    private void selectTopModeQuiet(int newMode, boolean quiet) {
        applyTopMode(newMode, quiet, false);
    }

    /**
     * Clamps the mode, highlights its button and shows or hides the panel. preserve skips saving
     * to preferences; onResume passes true so a hidden mode forced by the compact layout does not
     * overwrite the user's stored choice.
     */
    private void applyTopMode(int newMode, boolean quiet, boolean preserve) {
        if (newMode < -2)
            newMode = -2;
        else if (newMode >= 5)
            newMode = 0;

        topMode = newMode;

        hiddenModeButton.setBackground(getResources().getDrawable(
                topMode == TOPMODE_HIDDEN ? R.drawable.button_blue : R.drawable.button_black));
        turnModeButton.setBackground(getResources().getDrawable(
                topMode == TOPMODE_TURN ? R.drawable.button_blue : R.drawable.button_black));
        statsModeButton.setBackground(getResources().getDrawable(
                topMode == TOPMODE_STATS ? R.drawable.button_blue : R.drawable.button_black));
        plotModeButton.setBackground(getResources().getDrawable(
                topMode == TOPMODE_GPLOT ? R.drawable.button_blue : R.drawable.button_black));
        dataTimeModeButton.setBackground(getResources().getDrawable(
                topMode == TOPMODE_DATATIME ? R.drawable.button_blue : R.drawable.button_black));
        dataDistModeButton.setBackground(getResources().getDrawable(
                topMode == TOPMODE_DATADIST ? R.drawable.button_blue : R.drawable.button_black));
        rawDataModeButton.setBackground(getResources().getDrawable(
                topMode == TOPMODE_RAWDATA ? R.drawable.button_blue : R.drawable.button_black));

        // Only the hidden mode removes the panel. The other modes choose their content in
        // updateStatsText.
        topContentLayout.setVisibility(topMode == TOPMODE_HIDDEN ? View.GONE : View.VISIBLE);

        if (!quiet)
            refreshStats();

        if (!preserve) {
            SharedPreferences.Editor editor = getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
            if (editor != null) {
                editor.putInt("DetailTopMode", topMode);
                editor.commit();
            }
        }

        // Reapplied because the effective panel height depends on the new top mode.
        applyZoomLevel(dataZoomMode);
    }

    /**
     * Stores the requested level but derives the height from the mode. Raw data always uses 2X,
     * non-graph modes and the compact layout use 1X. Example: level 2 in a graph mode gives 240
     * dp, which is 480 px at density 2.0.
     */
    private void applyZoomLevel(int mode) {
        dataZoomMode = mode;

        int target = mode;

        if (topMode == TOPMODE_RAWDATA)
            target = 1;
        else if (!isDataTopMode())
            target = 0;

        if (compactLayout)
            target = 0;

        int height;

        switch (target) {
            case 2:
                height = 240;
                dataLargeButton.setText("3X");
                break;

            case 1:
                height = 180;
                dataLargeButton.setText("2X");
                break;

            default:
                height = 120;
                dataLargeButton.setText("1X");
        }

        Resources r = getResources();

        // applyDimension converts the dp height into pixels for the current display density.
        topContentLayout.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, r.getDisplayMetrics());
        topContentLayout.requestLayout();
        dataImage.requestLayout();
        rawDataText.requestLayout();
    }

    /**
     * Configures the map on the UI thread. If onResume has not finished yet, this method polls
     * initialized every 25 ms and then starts the first overview redraw, so the redraw sees loaded
     * lap statistics.
     */
    private void handleMapReady(final GoogleMap m) {
        // Captured once, so exactly one of the two paths below starts the initial redraw.
        final boolean alive = initialized;

        Log.v(TAG, "Detail map ready");
        googleMap = m;

        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing())
                    return;

                if (m != null) {
                    // The SecurityException that disabling the location layer can raise is
                    // ignored.
                    try {
                        m.setMyLocationEnabled(false);
                    } catch (SecurityException e) {
                        // caught silently
                    }
                    m.setTrafficEnabled(false);
                    m.setBuildingsEnabled(false);
                    m.setIndoorEnabled(false);

                    UiSettings s = m.getUiSettings();
                    if (s != null) {
                        s.setAllGesturesEnabled(true);
                        s.setTiltGesturesEnabled(false);
                        s.setCompassEnabled(false);
                        s.setIndoorLevelPickerEnabled(false);
                        s.setMapToolbarEnabled(false);
                        s.setMyLocationButtonEnabled(false);
                    }

                    if(alive)
                        startMapRedraw(true);
                }
                else {
                    // With no map only the progress spinner is removed.
                    mapProgress.setVisibility(View.INVISIBLE);
                }
            }
        });

        if(!alive) {
            Log.v(TAG, "Waiting for init to complete before updating map");

            while (true) {
                if (initialized)
                    break;
                try {
                    Thread.sleep(25);
                } catch (Exception e) {
                    ;
                }
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    if (isFinishing())
                        return;

                    if (m != null) {
                        startMapRedraw(true);
                    }
                }
            });
        }
    }

    /**
     * Sets comparing at once, before a choice is made. Item 0 compares within the primary session,
     * item 1 is the loaded comparison session when raceKey exists, and the last item opens the
     * session picker.
     */
    private void showCompareSessionDialog() {
        comparing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                                                              AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Session for Comparison");

        OurApp app = (OurApp) getApplicationContext();
        final String primaryKey = app.raceKey;

        CharSequence[] items;

        int currentItem = 0;

        if (primaryKey != null) {
            items = new CharSequence[] {
                    "Primary Session",
                    primaryKey,
                    "Select Another Session"};

            // The loaded session is preselected whenever it is already the comparison source.
            if (compareSession != 0) currentItem = 1;
        } else {
            items = new CharSequence[] {
                    "Primary Session",
                    "Select Another Session"};
        }

        builder.setSingleChoiceItems(items, currentItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int index) {
                di.dismiss();

                if(index == 0) {
                    // Primary
                    compareSession = 0;
                } else if((index == 1) && (primaryKey != null)) {
                    // Load via key
                    compareSession = 1;
                } else {
                    // Launch session picker and finish
                    openSessionPicker();
                    return;
                }

                // Undefined makes computeLapCounts choose the best lap of the newly chosen
                // session.
                lapB = LAP_UNDEFINED;
                applyMapMode(false);

                // -1 keeps the lap just resolved while reloading lap B's statistics and redrawing.
                selectLap(-1, true);
                compareOffset = 0;  // comparison time offset
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int index) {
                di.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Lists "- OFF -", the pseudo-channels "(Time Gap)", "(Boost)" and "(Accel XY)" (the last two
     * only when the data has them), and then every graphable channel. The choice is stored as a
     * name, and the data chart is shown if needed.
     */
    private void showDataChannelDialog(final boolean second) {
        final OurApp app = (OurApp) getApplicationContext();

        int count = 0;

        final String[] special = new String[256];

        // currentItem indexes this array, so the dialog check position is one higher because "-
        // OFF -" comes first. Example: with all three pseudo-entries, the third graphable channel
        // sits at index 5 and is shown checked at item 6.
        special[count++] = "(Time Gap)";

        RRDV.DataFeatures features = app.dataFeatures;

        if(features != null && features.hasBoost)     special[count++] = "(Boost)";
        if(features != null && features.hasGForce)    special[count++] = "(Accel XY)";

        int currentItem = -1;

        // Channel names are read until the first null or empty one.
        for (int fieldId = 0; fieldId < 256; ++fieldId) {
            String name = RRDV.inputHandlerGetDataFieldName(0, fieldId);
            if (name == null || name.isEmpty())
                break;

            if (isSelectableDataField(name, true)) {
                if (second) {
                    if (secondaryDataField == fieldId) currentItem = count;
                } else {
                    if (primaryDataField == fieldId) currentItem = count;
                }
                special[count++] = name;
            }
        }

        String[] items = new String[count + 1];

        int i = 0;
        items[i++] = "- OFF -";

        for (int j = 0; j < count; ++j, ++i) {
            items[i] = special[j];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                                                              AlertDialog.THEME_HOLO_DARK);

        builder.setTitle(second ? "Select Secondary Data Channel" : "Select Primary Data Channel");

        final String[] auxList = items;

        builder.setSingleChoiceItems(items, currentItem + 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int index) {
                String name = null;

                di.dismiss();

                // Index 0, "- OFF -", leaves name null and the field -1. Any other name is
                // resolved to an index in session 0, and a result of -1 also leaves the field -1.
                if (index > 0 && index < auxList.length)
                    name = auxList[index];

                int tempField = -1;

                if (name != null) {
                    int fieldIndex = RRDV.inputHandlerGetDataFieldIndex(0, name);
                    if (fieldIndex != -1) tempField = fieldIndex;
                }

                if (second) {
                    secondaryDataField = tempField;
                } else {
                    primaryDataField = tempField;
                }

                // Storing null for OFF removes the preference. For the primary channel, onCreate
                // then falls back to the first channel whose name starts with SPEED.
                SharedPreferences.Editor editor = getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();

                if (editor != null) {
                    editor.putString(second ? "DetailDataField2" : "DetailDataField", name);
                    editor.commit();
                }

                // Statistics are reloaded only when a real channel was selected.
                if ((!second && primaryDataField >= 0) || (second && secondaryDataField >= 0)) {
                    reloadLapStats(3);
                }

                // When no data chart is visible, the panel switches quietly to data versus
                // distance so the new channel appears, and refreshStats then draws it.
                boolean isDataChart = (!second && mapMode == MAPMODE_DATA) ||
                        topMode == TOPMODE_DATATIME || topMode == TOPMODE_DATADIST;

                if (!isDataChart)
                    selectTopModeQuiet(TOPMODE_DATADIST, true);

                refreshStats();

                // A data-coloured map is rebuilt for the new primary channel.
                if (!second && mapMode == MAPMODE_DATA)
                    applyMapMode(false);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);

        builder.show();
    }

    /**
     * Builds parallel arrays of labels and mode values. Turns needs G-force data and Gears needs
     * gear data, and the value -1 marks the satellite toggle. If mapMode is not among the entries,
     * currentItem stays -1 and no item is checked.
     */
    private void showMapModeDialog() {
        OurApp app = (OurApp)getApplicationContext();

        int[] list = new int[32];
        String[] special = new String[list.length];
        String prefix;
        int count = 0;
        int currentItem = -1;

        Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, DATA_SESSION_TYPE));

        if(satelliteVisible)
            prefix = "Hide Satellite Map Image";
        else
            prefix = "Show Satellite Map Image";

        special[count] = "Simple Map";
        list[count++] = MAPMODE_SIMPLE;

        special[count] = "Braking & Acceleration";
        list[count++] = MAPMODE_BRAKEACCEL;

        special[count] = "Speed Zones";
        list[count++] = MAPMODE_SPEED;

        RRDV.DataFeatures features = app.dataFeatures;

        if(features != null && features.hasGForce) {
            special[count] = "Turns & G-Forces";
            list[count++] = MAPMODE_TURNS;
        }

        special[count] = "Elevation & Climb";
        list[count++] = MAPMODE_ELEV;
        special[count] = "Sectors";
        list[count++] = MAPMODE_SECTORS;

        if(features != null && features.hasGear) {
            special[count] = "Gear Shifts";
            list[count++] = MAPMODE_GEARS;
        }

        // A negative index, or a name lookup that returns null, shows "(no selection)".
        String dataName = null;
        if (primaryDataField >= 0)
            dataName = RRDV.inputHandlerGetDataFieldName(0, primaryDataField);

        if (dataName == null)
            dataName = "(no selection)";

        special[count] = "Data Map: " + dataName;
        list[count++] = MAPMODE_DATA;

        // -1 marks the satellite toggle
        special[count] = prefix;
        list[count++] = -1;

        String[] items = new String[count];

        for(int i = 0; i < count; ++i) {
            items[i] = special[i];
            if(list[i] == mapMode) currentItem = i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                                                              AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Map & Statistics Mode");

        final int[] auxList = list;

        builder.setSingleChoiceItems(items, currentItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int index) {
                SharedPreferences.Editor editor;

                di.dismiss();

                // The chosen index is translated back into a mode value through the list.
                if(index < 0 || index >= auxList.length) return;

                index = auxList[index];

                if(index < 0) {
                    // signal for satellite toggle
                    satelliteVisible = !satelliteVisible;
                    // Toggling the satellite view only rebuilds the overlays, and buildMapOverlays
                    // applies the map type.
                    redrawMap();

                    editor = getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
                    if(editor == null) return;

                    editor.putBoolean("DetailSatellite", satelliteVisible);
                } else {
                    // Values of 9 or more are ignored without saving.
                    if(index >= 9) return;
                    mapMode = index;
                    applyMapMode(false);

                    editor = getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
                    if(editor == null) return;

                    editor.putInt("DetailMapMode", mapMode);
                }

                // Both branches reach this commit unless the editor is null.
                editor.commit();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);

        builder.show();
    }

    /**
     * Selects the label set from mapMode, shows and hides the panels for topMode, picks units from
     * app.units and fills five rows for each lap. Percentages are taken of timeTotal. Returns
     * without changes until lap A statistics exist.
     */
    private void updateStatsText() {
        RRDV.DataLapStats a, b;

        // Tells RRDV which lap of session 0 is the reference before any values are read.
        RRDV.inputHandlerSetDataRefLap(0, lapA);

        a = lapStatsA;
        if(a == null) return;

        b = lapStatsB;
        if(b == null) {
            lapStatsB = a;
            b = a;
        }

        int topSectorId = 0;
        boolean sameLap = false;

        // The same lap of the same session counts as no comparison, so the B column stays hidden.
        if(lapA == lapB && compareSession == 0)
            sameLap = true;

        int newType = STATSTYPE_GENERIC;

        if(mapMode == MAPMODE_TURNS)
            newType = STATSTYPE_TURNS;
        else if(mapMode == MAPMODE_BRAKEACCEL)
            newType = STATSTYPE_BRAKEACCEL;
        else if(mapMode == MAPMODE_ELEV)
            newType = STATSTYPE_ELEVATION;
        else if(mapMode == MAPMODE_GEARS)
            newType = STATSTYPE_GEARS;
        else if(mapMode == MAPMODE_SECTORS)
            newType = STATSTYPE_SECTORS;

        stats1Label.setTextColor(Color.WHITE);

        if (newType == STATSTYPE_TURNS) {
            stats1Label.setText("Straight <0.4G:");
            stats2Label.setText("Turn + Accel:");
            stats3Label.setText("Turn + Brake:");
            stats4Label.setText("Steady Turn:");
            stats5Label.setText("Left / Right:");
        } else if (newType == STATSTYPE_BRAKEACCEL) {
            stats1Label.setText("Acceleration:");
            stats2Label.setText("Braking:");
            stats3Label.setText("Coasting:");
            stats4Label.setText("Steady Turn:");
            stats5Label.setText("Accel / Brake:");
        } else if (newType == STATSTYPE_ELEVATION) {
            stats1Label.setText("Lowest:");
            stats2Label.setText("Highest:");
            stats3Label.setText("Uphill:");
            stats4Label.setText("Downhill:");
            stats5Label.setText("Start / End:");
        } else if (newType == STATSTYPE_GEARS) {
            stats1Label.setText("1st Gear:");
            stats2Label.setText("2nd Gear:");
            stats3Label.setText("3rd Gear:");
            stats4Label.setText("4th Gear:");
            stats5Label.setText("Gear Shifts:");
        } else if (newType == STATSTYPE_SECTORS) {
            // Find the sector we are in
            double lapStartTime = RRDV.inputHandlerGetDataTypeValue(0, lapA, DATA_LAP_TIME);
            // Finds the sector at the playback position. Example: lap start 120.0, timeIntoLap
            // 30.5 and next lap start 210.0 give a sample at 150.5; a position beyond the lap is
            // pulled back to 209.99.
            double nextLapTime = RRDV.inputHandlerGetDataTypeValue(0, lapA + 1, DATA_LAP_TIME);
            double sectorSampleTime = lapStartTime + timeIntoLap;
            // Keep the sample inside the current lap
            if (sectorSampleTime >= nextLapTime) sectorSampleTime = nextLapTime - 0.01;
            int sectorNumber = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, sectorSampleTime, DATA_SECTOR));
            // Sector numbers are 1-based. A number outside the stored sectors uses index 0 for the
            // values, while the label still shows the number read.
            if (sectorNumber > 0 && sectorNumber <= lapStatsA.sectorTime.length)
                topSectorId = sectorNumber - 1;
            else
                topSectorId = 0;

            stats1Label.setText(String.format(Locale.US, "Sector %d:", sectorNumber));

            int sectorColor = RRDV.inputHandlerGetColorForSector(sectorNumber);
            // The alpha byte is forced to opaque, so a plain RGB sector colour becomes visible.
            stats1Label.setTextColor(sectorColor | 0xff000000);

            stats2Label.setText("Distance:");
            stats3Label.setText("Average:");
            stats4Label.setText("Min / Max:");
            stats5Label.setText("Start / End:");
        } else {
            stats1Label.setText("Distance:");
            stats2Label.setText("Average:");
            stats3Label.setText("Slowest:");
            stats4Label.setText("Fastest:");
            stats5Label.setText("Start / End:");
        }

        if(!isDataTopMode()) {
            // Not data mode, so hide
            dataLayout.setVisibility(View.GONE);
        } else {
            // Data mode
            dataLayout.setVisibility(View.VISIBLE);
            // The second value line is shown when a different lap is compared or when a primary
            // channel exists, because in that case it carries lap A's range.
            if((comparing && !sameLap) || primaryDataField >= 0)
                dataValueB.setVisibility(View.VISIBLE);
            else
                dataValueB.setVisibility(View.GONE);
        }

        // Turn mode layout
        turnLayout.setVisibility(topMode == TOPMODE_TURN ? View.VISIBLE : View.GONE);

        if(topMode != TOPMODE_STATS) {
            // Not stats mode, so hide
            statsLayout.setVisibility(View.GONE);
        } else {
            // Stats mode
            statsLayout.setVisibility(View.VISIBLE);

            int vis = View.INVISIBLE;

            // The B column is hidden with INVISIBLE rather than GONE, so the A column keeps its
            // position.
            if(comparing && !sameLap)
                vis = View.VISIBLE;

            stats1B.setVisibility(vis);
            stats2B.setVisibility(vis);
            stats3B.setVisibility(vis);
            stats4B.setVisibility(vis);
            stats5B.setVisibility(vis);

            gpsQualB.setVisibility(vis);
        }

        String unitsDist;
        String unitsSpeed;
        String unitsAlt;
        double valueDist;
        double valueSpeed;
        double valueAlt;
        String formatDist;
        String formatAlt;

        OurApp app = (OurApp)getApplicationContext();

        // Lap distances are in metres. Either lap reaching 10000 switches both to km or miles with
        // one decimal. Example: 12,345 m shows "12.3 km" in metric and "7.7 miles" in imperial.
        boolean longDist = a.distance >= 10000 || b.distance >= 10000;

        // app.units 1 selects metric. The factors convert metres and metres per second into the
        // displayed units.
        if(app.units == 1) {
            if(longDist) {
                unitsDist = "km";
                valueDist = 0.001;
            } else {
                unitsDist = "m";
                valueDist = 1.0;
            }

            unitsSpeed = "km/h";
            valueSpeed = 3.5999971200023038;
            unitsAlt = "m";
            valueAlt = 1.0;
            formatAlt = "%.01f ";
        } else {
            if(longDist) {
                unitsDist = "miles";
                valueDist = 0.0006213727366498068;
            } else {
                unitsDist = "ft";
                valueDist = 3.280839895013123;
            }

            unitsSpeed = "mph";
            valueSpeed = 2.2369362920544025;
            unitsAlt = "ft";
            valueAlt = 3.28084;
            formatAlt = "%.0f ";
        }

        if(longDist)
            formatDist = "%.01f ";
        else
            formatDist = "%.0f ";

        // The precision argument passed to Core.timeSecondsToString is 3 below 600 s, 2 below 3600
        // s and 1 from then on.
        int precision = a.time >= 3600.0 ? 1 : (a.time >= 600.0 ? 2 : 3);

        String keyA1 = String.format("LAP %02d / ", lapA) + Core.timeSecondsToString(a.time, precision, 1);

        // Lap 0 and the last lap are flagged with an asterisk, as in showLapDialog.
        if(lapA <= 0 || lapA >= lapCountA)
            keyA1 += "*";

        lapAButton.setText(keyA1);

        String keyB1;

        if(comparing) {
            precision = b.time >= 3600.0 ? 1 : (b.time >= 600.0 ? 2 : 3);

            keyB1 = String.format(Locale.US, "LAP %02d / ", lapB) + Core.timeSecondsToString(b.time, precision, 1);

            if(lapB <= 0 || lapB >= lapCountB)
                keyB1 += "*";
        } else {
            keyB1 = "- TAP TO COMPARE -";
        }

        lapBButton.setText(keyB1);

        // Each time row shows seconds and a share of timeTotal. Example: 12.3 s out of 92.0 s
        // displays "12.3 s (13%)".
        if (newType == STATSTYPE_TURNS) {
            double a1 = a.timeStraightAccel + a.timeStraightDecel + a.timeStraightNeutral;
            double b1 = b.timeStraightAccel + b.timeStraightDecel + b.timeStraightNeutral;

            stats1A.setText(String.format(Locale.US, "%.01f s (%d%%)", a1, (int)Math.round((a1 * 100.0) / a.timeTotal)));
            stats1B.setText(String.format(Locale.US, "%.01f s (%d%%)", b1, (int)Math.round((b1 * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_BRAKEACCEL) {
            double a1 = a.timeStraightAccel + a.timeCornerAccel;
            double b1 = b.timeStraightAccel + b.timeCornerAccel;

            stats1A.setText(String.format(Locale.US, "%.01f s (%d%%)", a1, (int)Math.round((a1 * 100.0) / a.timeTotal)));
            stats1B.setText(String.format(Locale.US, "%.01f s (%d%%)", b1, (int)Math.round((b1 * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_ELEVATION) {
            stats1A.setText(String.format(Locale.US, formatAlt, a.altMin * valueAlt) + unitsAlt);
            stats1B.setText(String.format(Locale.US, formatAlt, b.altMin * valueAlt) + unitsAlt);
        } else if (newType == STATSTYPE_GEARS) {
            stats1A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeGear1, (int)Math.round((a.timeGear1 * 100.0) / a.timeTotal)));
            stats1B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeGear1, (int)Math.round((b.timeGear1 * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_SECTORS) {
            stats1A.setText(Core.timeSecondsToString(a.sectorTime[topSectorId], 3, 2));
            stats1B.setText(Core.timeSecondsToString(b.sectorTime[topSectorId], 3, 2));
        } else {
            stats1A.setText(String.format(Locale.US, formatDist, a.distance * valueDist) + unitsDist);
            stats1B.setText(String.format(Locale.US, formatDist, b.distance * valueDist) + unitsDist);
        }

        if (newType == STATSTYPE_TURNS) {
            stats2A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeCornerAccel, (int)Math.round((a.timeCornerAccel * 100.0) / a.timeTotal)));
            stats2B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeCornerAccel, (int)Math.round((b.timeCornerAccel * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_BRAKEACCEL) {
            double a1 = a.timeStraightDecel + a.timeCornerDecel;
            double b1 = b.timeStraightDecel + b.timeCornerDecel;

            stats2A.setText(String.format(Locale.US, "%.01f s (%d%%)", a1, (int)Math.round((a1 * 100.0) / a.timeTotal)));
            stats2B.setText(String.format(Locale.US, "%.01f s (%d%%)", b1, (int)Math.round((b1 * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_ELEVATION) {
            stats2A.setText(String.format(Locale.US, formatAlt, a.altMax * valueAlt) + unitsAlt);
            stats2B.setText(String.format(Locale.US, formatAlt, b.altMax * valueAlt) + unitsAlt);
        } else if (newType == STATSTYPE_GEARS) {
            stats2A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeGear2, (int)Math.round((a.timeGear2 * 100.0) / a.timeTotal)));
            stats2B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeGear2, (int)Math.round((b.timeGear2 * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_SECTORS) {
            stats2A.setText(String.format(Locale.US, formatDist, a.sectorDistance[topSectorId] * valueDist) + unitsDist);
            stats2B.setText(String.format(Locale.US, formatDist, b.sectorDistance[topSectorId] * valueDist) + unitsDist);
        } else {
            stats2A.setText(String.format(Locale.US, "%.01f ", a.speedAvg * valueSpeed) + unitsSpeed);
            stats2B.setText(String.format(Locale.US, "%.01f ", b.speedAvg * valueSpeed) + unitsSpeed);
        }

        if (newType == STATSTYPE_TURNS) {
            stats3A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeCornerDecel, (int)Math.round((a.timeCornerDecel * 100.0) / a.timeTotal)));
            stats3B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeCornerDecel, (int)Math.round((b.timeCornerDecel * 100.0) / b.timeTotal)));
            stats4A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeCornerNeutral, (int)Math.round((a.timeCornerNeutral * 100.0) / a.timeTotal)));
            stats4B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeCornerNeutral, (int)Math.round((b.timeCornerNeutral * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_BRAKEACCEL) {
            stats3A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeStraightNeutral, (int)Math.round((a.timeStraightNeutral * 100.0) / a.timeTotal)));
            stats3B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeStraightNeutral, (int)Math.round((b.timeStraightNeutral * 100.0) / b.timeTotal)));
            stats4A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeCornerNeutral, (int)Math.round((a.timeCornerNeutral * 100.0) / a.timeTotal)));
            stats4B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeCornerNeutral, (int)Math.round((b.timeCornerNeutral * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_ELEVATION) {
            stats3A.setText(String.format(Locale.US, formatAlt, a.altAscent * valueAlt) + unitsAlt);
            stats3B.setText(String.format(Locale.US, formatAlt, b.altAscent * valueAlt) + unitsAlt);
            stats4A.setText(String.format(Locale.US, formatAlt, a.altDescent * valueAlt) + unitsAlt);
            stats4B.setText(String.format(Locale.US, formatAlt, b.altDescent * valueAlt) + unitsAlt);
        } else if (newType == STATSTYPE_GEARS) {
            stats3A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeGear3, (int)Math.round((a.timeGear3 * 100.0) / a.timeTotal)));
            stats3B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeGear3, (int)Math.round((b.timeGear3 * 100.0) / b.timeTotal)));
            stats4A.setText(String.format(Locale.US, "%.01f s (%d%%)", a.timeGear4, (int)Math.round((a.timeGear4 * 100.0) / a.timeTotal)));
            stats4B.setText(String.format(Locale.US, "%.01f s (%d%%)", b.timeGear4, (int)Math.round((b.timeGear4 * 100.0) / b.timeTotal)));
        } else if (newType == STATSTYPE_SECTORS) {
            // Sector rows index their arrays with topSectorId, the sector at the playback
            // position.
            stats3A.setText(String.format(Locale.US, "%.01f ", a.sectorSpeedAvg[topSectorId] * valueSpeed) + unitsSpeed);
            stats3B.setText(String.format(Locale.US, "%.01f ", b.sectorSpeedAvg[topSectorId] * valueSpeed) + unitsSpeed);
            stats4A.setText(String.format(Locale.US, "%.01f / %.01f ", a.sectorSpeedMin[topSectorId] * valueSpeed, a.sectorSpeedMax[topSectorId] * valueSpeed));
            stats4B.setText(String.format(Locale.US, "%.01f / %.01f ", b.sectorSpeedMin[topSectorId] * valueSpeed, b.sectorSpeedMax[topSectorId] * valueSpeed));
        } else {
            stats3A.setText(String.format(Locale.US, "%.01f ", a.speedMin * valueSpeed) + unitsSpeed);
            stats3B.setText(String.format(Locale.US, "%.01f ", b.speedMin * valueSpeed) + unitsSpeed);
            stats4A.setText(String.format(Locale.US, "%.01f ", a.speedMax * valueSpeed) + unitsSpeed);
            stats4B.setText(String.format(Locale.US, "%.01f ", b.speedMax * valueSpeed) + unitsSpeed);
        }

        if (newType == STATSTYPE_TURNS) {
            // Positive lateral G is shown first under "Left", matching updateMapView, where
            // positive DATA_ACCEL_Y is labelled Left.
            stats5A.setText(String.format(Locale.US, "%.02f / %.02f G", a.accelMaxY, -a.accelMinY));
            stats5B.setText(String.format(Locale.US, "%.02f / %.02f G", b.accelMaxY, -b.accelMinY));
        } else if (newType == STATSTYPE_BRAKEACCEL) {
            // The most negative longitudinal G is shown as acceleration and the largest positive
            // as braking, matching the Brake label for positive DATA_ACCEL_X.
            stats5A.setText(String.format(Locale.US, "%.02f / %.02f G", -a.accelMinX, a.accelMaxX));
            stats5B.setText(String.format(Locale.US, "%.02f / %.02f G", -b.accelMinX, b.accelMaxX));
        } else if (newType == STATSTYPE_ELEVATION) {
            // formatAlt is used twice around "/ " so both altitudes share one format.
            stats5A.setText(String.format(Locale.US, formatAlt + "/ " + formatAlt, a.altStart * valueAlt, a.altEnd * valueAlt) + unitsAlt);
            stats5B.setText(String.format(Locale.US, formatAlt + "/ " + formatAlt, b.altStart * valueAlt, b.altEnd * valueAlt) + unitsAlt);
        } else if (newType == STATSTYPE_GEARS) {
            stats5A.setText(String.format(Locale.US, "%d", a.gearChanges));
            stats5B.setText(String.format(Locale.US, "%d", b.gearChanges));
        } else if (newType == STATSTYPE_SECTORS) {
            stats5A.setText(String.format(Locale.US, "%.01f / %.01f ", a.sectorSpeedStart[topSectorId] * valueSpeed, a.sectorSpeedEnd[topSectorId] * valueSpeed) + unitsSpeed);
            stats5B.setText(String.format(Locale.US, "%.01f / %.01f ", b.sectorSpeedStart[topSectorId] * valueSpeed, b.sectorSpeedEnd[topSectorId] * valueSpeed) + unitsSpeed);
        } else {
            stats5A.setText(String.format(Locale.US, "%.01f / %.01f ", a.speedStart * valueSpeed, a.speedEnd * valueSpeed) + unitsSpeed);
            stats5B.setText(String.format(Locale.US, "%.01f / %.01f ", b.speedStart * valueSpeed, b.speedEnd * valueSpeed) + unitsSpeed);
        }

        gpsQualA.setText(String.format(Locale.US, "%.01f m / %.01f m (avg)", a.gpsWorst, a.gpsAvg));
        gpsQualB.setText(String.format(Locale.US, "%.01f m / %.01f m (avg)", b.gpsWorst, b.gpsAvg));

        {
            int valueId;

            // Worst GPS accuracy of 15 or less is green, up to 30 is yellow and anything above is
            // red.
            valueId = a.gpsWorst <= 15.0 ? R.color.green : (a.gpsWorst <= 30.0 ? R.color.yellow : R.color.red);

            gpsQualA.setTextColor(getResources().getColor(valueId));

            valueId = b.gpsWorst <= 15.0 ? R.color.green : (b.gpsWorst <= 30.0 ? R.color.yellow : R.color.red);

            gpsQualB.setTextColor(getResources().getColor(valueId));
        }
    }

    private void refreshMapView()
    {
        updateMapView(false);
    }

    /**
     * Runs on the UI thread for every position change. It clamps timeIntoLap, computes both laps'
     * sample times, builds the marker labels, moves or hides the markers, and pans the camera
     * unless quiet. It then refreshes the raw data text and the data labels.
     */
    private void updateMapView(boolean quiet) {
        // Sector statistics depend on the playback position, so they are refreshed on each update.
        if(mapMode == MAPMODE_SECTORS && topMode == TOPMODE_STATS) {
            updateStatsText();
        }

        GoogleMap m = googleMap;
        int mapMode2 = mapMode;
        RRDV.DataLapStats a = lapStatsA;
        RRDV.DataLapStats b = lapStatsB;
        int lapA2 = lapA;
        int lapB2 = lapB;
        int compareSession2 = compareSession;
        double lapStartA2 = lapStartA;
        double offset2 = compareOffset;
        double doubleTimeIntoLap = timeIntoLap;
        // Lap B's sample times include the sync offset, so both markers share one timeline.
        double lapStartB2 = lapStartB + offset2;   // includes comparison time offset
        boolean multiLap = comparing;

        // Nothing can be placed until both the map and lap A's statistics exist.
        if(m == null) return;
        if(a == null) return;

        if(b == null)
            b = a;

        // The same lap of the same session is drawn as a single lap.
        if(lapA2 == lapB2 && compareSession2 == 0)
            multiLap = false;

        // Display or hide race sync button
        raceSyncButton.setText(offset2 != 0 ? "RACE FROM START" : "RACE FROM HERE");
        raceSyncButton.setVisibility(multiLap ? View.VISIBLE : View.GONE);

        boolean turnMode = mapMode2 == MAPMODE_TURNS;
        boolean zoneMode = mapMode2 == MAPMODE_BRAKEACCEL;

        // Clamps the position to the longest lap shown and writes it back. Example: lap A 90 s,
        // lap B 95 s and a position of 97 s give 95 when comparing, or 90 when not.
        if(doubleTimeIntoLap > a.time) {
            if(!multiLap)
                doubleTimeIntoLap = a.time;
            else if(doubleTimeIntoLap > b.time)
                doubleTimeIntoLap = (a.time >= b.time ? a.time : b.time);

            timeIntoLap = doubleTimeIntoLap;
        }

        double timeA2 = lapStartA2 + doubleTimeIntoLap;
        double timeB2 = lapStartB2 + doubleTimeIntoLap;

        previewTimeText.setText(Core.timeSecondsToString(doubleTimeIntoLap, 2, 1));

        String unitsSpeed;

        OurApp app = (OurApp)getApplicationContext();
        // The unit setting is pushed to RRDV here as well as being chosen for the label text.
        if(app.units == 1) {
            // metric
            RRDV.projectSetUnits(1);
            unitsSpeed = "km/h";
        } else {
            // imperial
            RRDV.projectSetUnits(0);
            unitsSpeed = "mph";
        }

        boolean hasGear = false;
        RRDV.DataFeatures features = app.dataFeatures;
        if(features != null && features.hasGear) hasGear = true;

        String graphKeyA1 = null;
        String graphKeyA2 = null;
        String graphKeyA3 = null;
        String graphKeyB1 = null;
        String graphKeyB2 = null;
        String graphKeyB3 = null;

        int gear;
        double accel;
        float level;

        // Lap A's labels are built only while the position is inside lap A.
        if(doubleTimeIntoLap <= a.time) {
            graphKeyA1 = String.format(Locale.US, "%.01f ", RRDV.inputHandlerGetDataTypeValue(0, timeA2, DATA_SPEED)) + unitsSpeed;

            if(hasGear) {
                gear = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, timeA2, DATA_GEAR));

                if(gear > 0)
                    graphKeyA1 += String.format(Locale.US, " / %d", gear);
                else
                    graphKeyA1 += " / N";
            }

            if(turnMode) {
                accel = RRDV.inputHandlerGetDataTypeValue(0, timeA2, DATA_ACCEL_Y);
                graphKeyA2 = String.format(Locale.US, "%.01f G", Math.abs(accel));

                // Inside plus or minus 0.1 G the direction text is empty. Positive lateral G reads
                // Left and negative reads Right.
                if(accel > -0.1 && accel < 0.1) {
                    graphKeyA3 = "";
                } else if(accel > 0) {
                    graphKeyA3 = "Left";
                } else {
                    graphKeyA3 = "Right";
                }

                // +/- 1.5 g-forces range
                level = (float)accel;
                // Maps plus or minus 1.5 G onto 0 to 1. Example: 0.75 G gives (0.75 + 1.5) / 3 =
                // 0.75, and -2.0 G clamps to -1.5 and gives 0.
                if(level < -1.5f)
                    level = -1.5f;
                else if(level > 1.5f)
                    level = 1.5f;

                level = (level + 1.5f) / 3;

                RRDV.blendColorsRGB(0x00d000, 0x0000f4, level);
            } else if(zoneMode) {
                accel = RRDV.inputHandlerGetDataTypeValue(0, timeA2, DATA_ACCEL_X);
                graphKeyA2 = String.format(Locale.US, "%.01f G", Math.abs(accel));

                if(accel > 0)
                    graphKeyA3 = "Brake";
                else
                    graphKeyA3 = "Accel";

                // Multiply by 2 if braking
                level = (float)accel;
                // Negative values are doubled before clamping to plus or minus 1 and mapping onto
                // 0 to 1. Example: -0.3 becomes -0.6 and then 0.2, while 0.5 becomes 0.75.
                if(level < 0) level *= 2;

                // +/- 1.0 g-forces range
                if(level < -1)
                    level = -1;
                else if(level > 1)
                    level = 1;

                level = (level + 1) / 2;

                // Green/red
                RRDV.blendColorsRGB(0x00ff00, 0xff0000, level);
            }
        }

        // Lap B's labels are built while the position is inside lap B, judged either without or
        // with the sync offset.
        if(multiLap && (doubleTimeIntoLap <= b.time || doubleTimeIntoLap + compareOffset <= b.time)) {
            graphKeyB1 = String.format(Locale.US, "%.01f ", RRDV.inputHandlerGetDataTypeValue(compareSession, timeB2, DATA_SPEED)) + unitsSpeed;

            if(hasGear) {
                gear = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(compareSession, timeB2, DATA_GEAR));

                if(gear > 0)
                    graphKeyB1 += String.format(Locale.US, " / %d", gear);
                else
                    graphKeyB1 += " / N";
            }

            if(turnMode) {
                accel = RRDV.inputHandlerGetDataTypeValue(compareSession, timeB2, DATA_ACCEL_Y);
                graphKeyB2 = String.format(Locale.US, "%.01f G", Math.abs(accel));

                if(accel > -0.1 && accel < 0.1) {
                    graphKeyB3 = "";
                } else if(accel > 0) {
                    graphKeyB3 = "Left";
                } else {
                    graphKeyB3 = "Right";
                }

                // +/- 1.5 g-forces range
                level = (float)accel;
                if(level < -1.5f)
                    level = -1.5f;
                else if(level > 1.5f)
                    level = 1.5f;

                level = (level + 1.5f) / 3;

                RRDV.blendColorsRGB(0x00d000, 0x0000f4, level);
            } else if(zoneMode) {
                accel = RRDV.inputHandlerGetDataTypeValue(compareSession, timeB2, DATA_ACCEL_X);
                graphKeyB2 = String.format(Locale.US, "%.01f G", Math.abs(accel));

                if(accel > 0)
                    graphKeyB3 = "Brake";
                else
                    graphKeyB3 = "Accel";

                // Multiply by 2 if braking
                level = (float)accel;
                if(level < 0) level *= 2;

                // +/- 1.0 g-forces range
                if(level < -1)
                    level = -1;
                else if(level > 1)
                    level = 1;

                level = (level + 1) / 2;

                // green/red
                RRDV.blendColorsRGB(0x00ff00, 0xff0000, level);
            }
        }

        // Remember which marker had its info window open
        if(markerA != null) {
            // Reads which info window is open before the markers move, so the marker the user was
            // watching keeps its label after it is rewritten.
            if(markerA.isInfoWindowShown())
                showPosLabel = 1;
            else if(markerB != null && markerB.isInfoWindowShown())
                showPosLabel = 2;
            else
                showPosLabel = 0;
        }

        // Uses the same lap B visibility test as the labels above.
        boolean posB = multiLap && (doubleTimeIntoLap <= b.time || doubleTimeIntoLap + compareOffset <= b.time);
        if(posB) {
            // second marker
            LatLng latLngB = new LatLng(
                    RRDV.inputHandlerGetDataTypeValue(compareSession, timeB2, DATA_LAT),
                    RRDV.inputHandlerGetDataTypeValue(compareSession, timeB2, DATA_LON));

            // After buildMapOverlays clears the map, both markers are null and are created again
            // here.
            if(markerB == null) {
                // Marker doesn't exist, create it
                MarkerOptions options = new MarkerOptions();
                options.flat(true);
                options.position(latLngB);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_blue));
                options.anchor(0.5f, 0.5f);
                markerB = m.addMarker(options);
            } else {
                // Marker exists, update it
                markerB.setPosition(latLngB);
            }

            markerB.setVisible(true);
        } else {
            if(markerB != null) markerB.setVisible(false);
        }

        // Past the end of lap A its marker is hidden rather than removed.
        boolean posA = doubleTimeIntoLap <= a.time;

        if(posA) {
            // first/primary marker
            LatLng latLngA = new LatLng(
                    RRDV.inputHandlerGetDataTypeValue(0, timeA2, DATA_LAT),
                    RRDV.inputHandlerGetDataTypeValue(0, timeA2, DATA_LON));

            if(markerA == null) {
                // Marker doesn't exist, create it
                MarkerOptions options = new MarkerOptions();
                options.flat(true);
                options.position(latLngA);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_white));
                options.anchor(0.5f, 0.5f);
                markerA = m.addMarker(options);
            } else {
                // Marker exists, update it
                markerA.setPosition(latLngA);
            }

            markerA.setVisible(true);

            if(!quiet) {
                // The camera moves only when part of the lap's bounds or the marker has left the
                // visible region, and it recentres on marker A at the current zoom.
                LatLngBounds latLngBounds = m.getProjection().getVisibleRegion().latLngBounds;
                boolean lapInView;

                // An empty or degenerate lap box counts as in view, so only the marker test can
                // pan the camera.
                if(a.minY < a.maxY && a.minX < a.maxX) {
                    LatLng min = new LatLng(a.minY, a.minX);
                    LatLng max = new LatLng(a.maxY, a.maxX);
                    LatLngBounds lapBounds = new LatLngBounds(min, max);
                    lapInView = latLngBounds.contains(lapBounds.northeast) && latLngBounds.contains(lapBounds.southwest);
                } else {
                    lapInView = true;
                }

                boolean markerInView = latLngBounds.contains(latLngA);

                // Keep the entire lap range and the marker in view
                if(!lapInView || !markerInView) {
                    m.moveCamera(CameraUpdateFactory.newLatLng(latLngA));
                }
            }
        } else {
            if(markerA != null) markerA.setVisible(false);
        }

        // Both title and snippet are set before the window is shown, so it opens with the current
        // values.
        if(posB && (showPosLabel & 2) > 0) {
            // update B label
            String snippet = graphKeyB2;
            if(snippet != null && graphKeyB3 != null && graphKeyB3.length() > 0) {
                snippet += " " + graphKeyB3;
            }

            markerB.setTitle(graphKeyB1);
            markerB.setSnippet(snippet);

            markerB.showInfoWindow();
        }

        if(posA && (showPosLabel & 1) > 0) {
            // update A label
            String snippet = graphKeyA2;
            if(snippet != null && graphKeyA3 != null && graphKeyA3.length() > 0) {
                snippet += " " + graphKeyA3;
            }

            markerA.setTitle(graphKeyA1);
            markerA.setSnippet(snippet);

            markerA.showInfoWindow();
        }

        // Both helpers receive lap B's start with the offset already added.
        updateRawDataText(doubleTimeIntoLap, lapStartA2, lapStartB2);

        updateDataLabels(doubleTimeIntoLap, lapStartA2, lapStartB2);
    }

    /**
     * Writes the value lines under the graph, then renders the graph bitmap on a new thread.
     * Rendering is skipped while graphDirty is set and while a previous render is still running
     * during playback or scrubbing.
     */
    private void updateDataLabels(double doubleTimeIntoLap, double lapStartA2, double lapStartB2) {
        // Outside the graph modes, or with no channel in the data graphs, both lines are cleared
        // and nothing is rendered.
        if (!isDataTopMode() || (topMode != TOPMODE_GPLOT && primaryDataField < 0 && secondaryDataField < 0)) {
            dataValueA.setText("");
            dataValueB.setText("");
            return;
        }

        RRDV.DataLapStats a = lapStatsA;
        RRDV.DataLapStats b = lapStatsB;

        if (a == null)
            return;

        if (b == null) b = a;

        // Each lap's position is clamped to its own length. Example: with b.time 95 and an offset
        // of 2, lap B stops at 93 s into the timeline.
        double timeIntoLapA = doubleTimeIntoLap > a.time ? a.time : doubleTimeIntoLap;

        double doubleTimeB = b.time;
        double offset2 = compareOffset;
        double timeIntoLapB = doubleTimeIntoLap > (doubleTimeB - offset2) ? (doubleTimeB - offset2) : doubleTimeIntoLap;

        final double timeA2 = lapStartA2 + timeIntoLapA;
        final double timeB2 = lapStartB2 + timeIntoLapB;   // includes comparison time offset

        if (topMode == TOPMODE_GPLOT) {
            double accelLon = RRDV.inputHandlerGetDataTypeValue(0, timeA2, DATA_ACCEL_X);
            // Negative longitudinal G reads Accel and positive reads Brake. Negative lateral G
            // reads R and positive reads L.
            String valuea = accelLon < 0 ? "Accel" : "Brake";
            double accelLat = RRDV.inputHandlerGetDataTypeValue(0, timeA2, DATA_ACCEL_Y);
            String valueb = accelLat < 0 ? "R" : "L";

            dataValueA.setText(String.format(Locale.US,
                    "%.02f " + valuea + ", "
                    + "%.02f " + valueb,
                    Math.abs(accelLon),
                    Math.abs(accelLat)
                    ));

            if (comparing && !(lapA == lapB && compareSession == 0))
            {
                accelLon = RRDV.inputHandlerGetDataTypeValue(compareSession, timeB2, DATA_ACCEL_X);
                valuea = accelLon < 0 ? "Accel" : "Brake";
                accelLat = RRDV.inputHandlerGetDataTypeValue(compareSession, timeB2, DATA_ACCEL_Y);
                valueb = accelLat < 0 ? "R" : "L";

                dataValueB.setText(String.format(Locale.US,
                                                 "%.02f " + valuea + ", "
                                                         + "%.02f " + valueb,
                                                 Math.abs(accelLon),
                                                 Math.abs(accelLat)
                ));

                dataValueB.setTextColor(getResources().getColor(R.color.detail_secondary));
            } else {
                // Without a second lap, the second line shows lap A's peak acceleration, braking
                // and the larger absolute lateral G.
                double max = Math.max(Math.abs(a.accelMinY), Math.abs(a.accelMaxY));

                dataValueB.setText(String.format(Locale.US,
                        "%.02f A, %.02f B, %.02f L/R",
                        -a.accelMinX,
                        a.accelMaxX,
                        max
                ));

                dataValueB.setTextColor(getResources().getColor(R.color.detail_primary_range));
            }
        } else {
            // The sample comes from the primary channel at lap A's time, and the average comes
            // from the lap statistics.
            double sample = RRDV.inputHandlerGetDataFieldValue2(0, timeA2, primaryDataField, true);

            dataValueA.setText(
                String.format(Locale.US, "%.02f  Avg:\u00a0%.01f", sample, lapStatsA.dataAvg));

            if (comparing && !(lapA == lapB && compareSession == 0))
            {
                sample = RRDV.inputHandlerGetDataFieldValue2(compareSession, timeB2, primaryDataFieldB, true);

                dataValueB.setText(
                    String.format(Locale.US, "%.02f  Avg:\u00a0%.01f", sample, lapStatsB.dataAvg));

                dataValueB.setTextColor(getResources().getColor(R.color.detail_secondary));
            } else if (primaryDataField >= 0) {
                dataValueB.setText(
                    String.format(Locale.US, "%.02f - %.02f", a.dataMin, a.dataMax));

                dataValueB.setTextColor(getResources().getColor(R.color.detail_primary_range));
            }
        }

        // The graph has not been created at the current size, so there is nothing to fetch yet.
        if(graphDirty) return;

        // During playback or scrubbing, frames are dropped while a render is pending. Otherwise a
        // new thread still starts and waits for its turn.
        if((graphThread != null && graphThread.isAlive()) || graphBusy.get()) {
            if(playing || scrubbing) return;
        }

        graphThread = new Thread(new Runnable() {
            public void run() {
                Thread thisThread = Thread.currentThread();

                // The flag is acquired atomically. A thread that cannot get it returns at once
                // during playback or scrubbing, and otherwise retries every 50 ms for up to 3 s
                // before giving up without drawing.
                if(!graphBusy.compareAndSet(false, true)) {
                    if(playing || scrubbing) return;

                    double giveupTime = AppUtils.currentTimeSeconds() + 3.0;

                    while(!graphBusy.compareAndSet(false, true)) {
                        if(AppUtils.currentTimeSeconds() >= giveupTime) {
                            return;
                        }
                        try {
                            Thread.sleep(50);   // Try again in 50 ms
                        } catch(Exception e) {
                            return;
                        }
                    }
                }

                // The bitmap is drawn for both laps' current sample times.
                final Bitmap bmp = BitmapUtils.createBitmapFromArgb(RRDV.graphGetBitmap(timeA2, timeB2));

                // The flag is released here because no UI task will run to release it.
                if(bmp == null || thisThread.isInterrupted()) {
                    graphBusy.set(false);
                    return;
                }

                runOnUiThread(new Runnable() {
                    private ImageView imageview = dataImage;
                    private Bitmap b = bmp;

                    public void run() {
                        if (imageview != null && b != null && !isFinishing()) {
                            imageview.setImageBitmap(b);
                            imageview.setVisibility(View.VISIBLE);
                        }

                        // Released on the UI thread even when the activity is finishing, so later
                        // renders are not blocked.
                        graphBusy.set(false);
                    }
                });
            }
        });

        graphThread.start();
    }

    /**
     * Lists each non-excluded channel of session 0 as "name:  value", adding "  vs  " and lap B's
     * value when a different lap is compared. Channels that lap B's session cannot resolve show
     * "---".
     */
    private void updateRawDataText(double doubleTimeIntoLap, double lapStartA2, double lapStartB2) {
        String text = "";

        // Any mode other than raw data clears the text and hides the layout.
        if(topMode != TOPMODE_RAWDATA) {
            rawDataText.setText("");
            rawDataLayout.setVisibility(View.GONE);
            return;
        }

        boolean sameLap = lapA == lapB && compareSession == 0;

        RRDV.DataLapStats a = lapStatsA;
        RRDV.DataLapStats b = lapStatsB;

        if(a == null) return;
        if(b == null) b = a;

        // Each lap's time is clamped to its own length, as in updateDataLabels.
        double timeIntoLapA = doubleTimeIntoLap > a.time ? a.time : doubleTimeIntoLap;

        double doubleTimeB = b.time;
        double offset2 = compareOffset;
        double timeIntoLapB = doubleTimeIntoLap > (doubleTimeB - offset2) ? (doubleTimeB - offset2) : doubleTimeIntoLap;

        final double timeA = lapStartA2 + timeIntoLapA;
        final double timeB = lapStartB2 + timeIntoLapB;    // includes comparison time offset

        // Channel names are read until the first null or empty one.
        for(int dataId = 0; dataId < 256; ++dataId) {
            String name = RRDV.inputHandlerGetDataFieldName(0, dataId);

            if(name == null || name.isEmpty()) break;

            if(!isSelectableDataField(name, false)) continue;

            String format = formatForField(name);

            String line = text + name + ":  " + String.format(Locale.US, format, RRDV.inputHandlerGetDataFieldValue2(0, timeA, dataId, true));

            if(comparing && !sameLap) {
                line += "  vs  ";

                int dataId2;
                // Within the primary session the same index applies. A separate session resolves
                // the index by name.
                if (compareSession == 0) dataId2 = dataId;
                else dataId2 = RRDV.inputHandlerGetDataFieldIndex(compareSession, name);

                if (dataId2 >= 0 && dataId2 != -1) {
                    line += String.format(Locale.US, format, RRDV.inputHandlerGetDataFieldValue2(compareSession, timeB, dataId2, true));
                } else {
                    line += "---";
                }
            }

            // Every line ends with a newline, including the last.
            text = line + "\n";
        }

        rawDataText.setText(text);
        rawDataLayout.setVisibility(View.VISIBLE);
    }

    private void redrawMap() {
        startMapRedraw(false);
    }

    /**
     * Cancels the running overlay build, refreshes both lap start times and the seek bar range,
     * waits up to 3 s on the calling thread for the old build to end, then starts a new one.
     * newView zooms the camera to the lap.
     */
    private void startMapRedraw(boolean newView) {
        double time;
        int count;

        final boolean initialView = newView;

        if (googleMap == null)
            return;

        // Clearing mapRunning and interrupting both stop the old build, because every loop there
        // checks both.
        if (mapThread != null) {
            mapRunning = false;
            if (mapThread.isAlive()) mapThread.interrupt();
        }

        mapProgress.setVisibility(View.VISIBLE);

        // These must be set before the new thread starts, since the polyline and marker code reads
        // them.
        lapStartA = RRDV.inputHandlerGetDataTypeValue(0, lapA, DATA_LAP_TIME);
        lapStartB = RRDV.inputHandlerGetDataTypeValue(compareSession, lapB, DATA_LAP_TIME);

        // The default of 1.0 applies when no lap statistics exist. Comparison extends the duration
        // to the longer lap.
        time = 1.0;

        if (lapStatsA != null) {
            time = lapStatsA.time;
            RRDV.DataLapStats c = lapStatsB;

            if (comparing && c != null && c.time > time)
                time = c.time;
        }

        // Seek resolution is one hundredth of a second. Example: a 92.34 s lap gives 9234 steps.
        count = (int)(time * 100);
        seekBar.setMax(count);
        lapDuration = time;
        updateSeekBar();

        if (mapThread != null && mapThread.isAlive()) {
            Log.w(TAG, "Waiting for map thread to shut down in DetailActivity");
            double timeGiveUp;

            timeGiveUp = Core.timeGetSeconds() + 3.0;

            while(true) {
                if(!mapThread.isAlive()) break;
                if(Core.timeGetSeconds() >= timeGiveUp) break;
                try {
                    Thread.sleep(50);   // try again in 50 ms
                } catch(Exception e) {
                    ;
                }
            }

            if(mapThread.isAlive())
                Log.w(TAG, "Map thread shutdown timeout in DetailActivity!");
        }

        // The flag is set again only after the old thread ended or the wait timed out.
        mapRunning = true;

        mapThread = new Thread(new Runnable() {
            public void run() {
                buildMapOverlays(initialView);
            }
        });

        mapThread.start();
    }

    /**
     * Runs on the map thread. It computes the bounds of both laps, clears the map and sets its
     * type on the UI thread, then draws polylines, start and finish lines and labels, and finally
     * refreshes the marker view.
     */
    private void buildMapOverlays(final boolean firstView) {
        double minX;
        double minY;
        double maxX;
        double maxY;

        // Bounds are the union of lap A's and lap B's boxes, in degrees of latitude (Y) and
        // longitude (X).
        final RRDV.DataLapStats f = lapStatsA;

        if (f != null) {
            minY = f.minY;
            minX = f.minX;
            maxY = f.maxY;
            maxX = f.maxX;

            // Expand range if comparison lap is beyond it
            RRDV.DataLapStats b = lapStatsB;
            if (b != null) {
                if (b.minY < minY) minY = b.minY;
                if (b.minX < minX) minX = b.minX;
                if (b.maxY > maxY) maxY = b.maxY;
                if (b.maxX > maxX) maxX = b.maxX;
            }
        } else {
            minX = 0;
            minY = 0;
            maxX = 0;
            maxY = 0;
        }

        // Handle empty values
        if (minY > maxY || minX > maxX) {
            minX = 0;
            minY = 0;
            maxX = 0;
            maxY = 0;
        }

        // If the range is too tight, spread it out
        double minSize = 0.002;

        // Each side is widened to at least 0.002 degrees around its centre. Example: a width of
        // 0.0008 grows by 0.0006 on each side.
        if ((maxX - minX) < minSize) {
            double growX = (minSize - (maxX - minX)) * 0.5;
            minX -= growX;
            maxX += growX;
        }

        if ((maxY - minY) < minSize) {
            double growY = (minSize - (maxY - minY)) * 0.5;
            minY -= growY;
            maxY += growY;
        }

        final LatLng southWest = new LatLng(minY, minX);
        final LatLng northEast = new LatLng(maxY, maxX);
        final LatLngBounds bounds = new LatLngBounds(southWest, northEast);

        runOnUiThread(new Runnable() {
            // Captured when the runnable is created on the map thread, not when it runs.
            GoogleMap map = googleMap;
            boolean satellite = satelliteVisible;

            public void run() {
                if(map == null || isFinishing()) return;

                // clear removes every overlay, including both position markers, so their
                // references are dropped.
                map.clear();
                markerB = null;
                markerA = null;

                // Only an initial view zooms to the lap, using 20 dp of padding.
                if(bounds != null && firstView) {
                    // zoom to overview
                    int pad = Math.round(getResources().getDisplayMetrics().density * 20);

                    // newLatLngBounds throws before the map view has been laid out. The fallback
                    // centres on lap A's box at zoom level 15.
                    try {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, pad));
                    } catch(Exception e) {
                        // fallback
                        try {
                            if (f != null) {
                                LatLng target = new LatLng((f.minY + f.maxY) / 2, (f.minX + f.maxX) / 2);

                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
                            }
                        } catch(Exception e2) {
                            ;
                        }
                    }
                }

                int mapType = map.getMapType();

                int desiredType;
                if (satellite) desiredType = GoogleMap.MAP_TYPE_SATELLITE;
                else desiredType = GoogleMap.MAP_TYPE_NORMAL;

                if (mapType != desiredType) {
                    map.setMapType(desiredType);
                }
            }
        });

        // The three drawing steps run in this order on the map thread, and each returns early once
        // the build is cancelled.
        drawTrackPolylines();

        drawPositionMarkers();

        drawTrackMarkers();

        // Posted after the drawing steps, so it recreates the cleared markers and hides the
        // spinner last.
        runOnUiThread(new Runnable() {
            public void run() {
                if(isFinishing()) return;

                refreshMapView();

                mapProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Highlights each marked turn point. Once all three are set it shows RRDV's turn analysis text
     * for lap A, converting the marks to session times by adding the lap's start.
     */
    private void updateTurnButtons() {
        turnInButton.setBackground(getResources().getDrawable(
                turnInTime >= 0 ? R.drawable.button_blue : R.drawable.button_black));
        turnApexButton.setBackground(getResources().getDrawable(
                turnApexTime >= 0 ? R.drawable.button_blue : R.drawable.button_black));
        turnOutButton.setBackground(getResources().getDrawable(
                turnOutTime >= 0 ? R.drawable.button_blue : R.drawable.button_black));

        if(turnInTime >= 0 && turnApexTime >= 0 && turnOutTime >= 0) {
            turnInstructionText.setVisibility(View.GONE);

            OurApp app = (OurApp)getApplicationContext();

            double lapOffset = RRDV.inputHandlerGetDataTypeValue(0, lapA, DATA_LAP_TIME);

            // The last argument is true for metric units.
            String s = RRDV.inputHandlerGetTurnAnalysisText(0, turnInTime + lapOffset, turnApexTime + lapOffset, turnOutTime + lapOffset, (app.units == 1));
            turnDataText.setText(s);
            turnDataText.setVisibility(View.VISIBLE);
        } else {
            turnDataText.setVisibility(View.GONE);
            turnInstructionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the timer thread every 25 ms, so every UI change is posted. A pending graph build is
     * retried, and playback advances from the clock.
     */
    private void onTimerTick() {
        // Handle graph updates
        if(graphDirty) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(!isFinishing() && graphDirty)
                        updateDataDisplay(false);
                }
            });
        }

        if(!playing) return;

        // Handle play mode
        runOnUiThread(new Runnable() {
            public void run() {
                if(isFinishing()) return;

                if(playing) {
                    // Example: playback started at clock 100.0 with timeIntoLap 10 sets
                    // playStartTime to 90, so at 125.5 the position is 35.5 s.
                    timeIntoLap = Core.timeGetSeconds() - playStartTime;

                    // At the end of the lap, playback stops on the final frame.
                    if(timeIntoLap >= lapDuration) {
                        timeIntoLap = lapDuration;
                        playing = false;
                        updatePlayButtons();
                    }

                    updateSeekBar();
                    refreshMapView();
                }
            }
        });
    }

    /**
     * Resets the comparison state before opening the picker, so the chosen session is compared
     * from its best lap with no offset and is checked once for mismatch.
     */
    private void openSessionPicker() {
        comparing = true;
        compareSession = 1;
        lapB = LAP_UNDEFINED;
        compareOffset = 0;
        mismatchChecked = false;
        startActivity(new Intent(this, DetailSessionsActivity.class));
    }

    /**
     * Lists laps 0 through lapCount, capped at 500 entries and labelled by session type. For the
     * comparison side, two fixed entries come first, so item indexes are shifted by two. The
     * chosen lap is passed to selectLap.
     */
    private void showLapDialog(final boolean second) {
        final OurApp app = (OurApp)getApplicationContext();

        int session = 0;

        if(second) session = compareSession;

        int lapCount = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(session, 0, DATA_LAP_COUNT));
        int count = lapCount + 1;
        if(count > 500) count = 500;

        int addCount = 0;

        if(second) addCount = 2;

        String[] items = new String[count + addCount];

        int ourLap;

        if(second) ourLap = lapB;
        else ourLap = lapA;

        // A lap beyond the list gives a negative check index, so no item is checked.
        if(ourLap >= count) ourLap = -99;

        int bestLap = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(session, 0, DATA_LAP_BEST));
        int sessionType = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(session, 0, DATA_SESSION_TYPE));

        if(second) {
            items[0] = "- None / Single Lap Mode -";
            items[1] = "- Select Another Session -";
            // Without comparison, the check index becomes 0, which selects "- None / Single Lap
            // Mode -".
            if(!comparing) ourLap = -addCount;
        }

        boolean nonCircuit = sessionType == 1 || sessionType == 2 || sessionType == 3;

        for(int i = 0; i < count; ++i) {
            double timeLap = RRDV.inputHandlerGetDataTypeValue(session, i, DATA_LAP_TIME_LAP);

            String timeText;
            if(timeLap > 0)
                timeText = Core.timeSecondsToString(timeLap, 3, 1);
            else
                timeText = "";

            String keyB1 = "";

            // Index 0 names the whole recording when no laps exist, and the start segment
            // otherwise.
            if(i == 0) {
                if(i == lapCount) {
                    if(nonCircuit)
                        keyB1 = "[No Start]";
                    else if(sessionType == 0)
                        keyB1 = "[No Laps]";
                    else
                        keyB1 = "Raw Data";
                } else {
                    if(nonCircuit)
                        keyB1 = "Staging";
                    else if(sessionType == 0)
                        keyB1 = "Out-Lap";
                }
            } else if(i == lapCount && i >= 2) {
                if(nonCircuit)
                    keyB1 = "End";
                else if(sessionType == 0)
                    keyB1 = "In-Lap";
            } else {
                if(sessionType == 1)    // segment
                    keyB1 = "Segment";
                else if(sessionType == 2) // drag
                {
                    if(i == lapCount)
                        keyB1 = "Incomplete";
                    else
                        keyB1 = "Drag Race";
                }
                else if(sessionType == 3) // trail
                    keyB1 = "Trail";
                else
                    keyB1 = String.format(Locale.US, "Lap %d", i);
            }

            if(timeText != null && timeText.length() > 0)
                keyB1 += ":  " + timeText;

            // Raw data sessions get no markers. Others mark the first and last entries, and
            // circuits also mark the best lap.
            if(sessionType != -1) {
                if(i == 0 || i == lapCount)
                    keyB1 += "*";
                else if(i == bestLap && sessionType == 0)
                    keyB1 += "  (Best)";
            }

            items[addCount + i] = keyB1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                                                              AlertDialog.THEME_HOLO_DARK);

        String title;

        if(!second) {
            // primary
            title = "Select Primary Lap";
        } else {
            // secondary
            title = "Select Comparison Lap";

            if(compareSession != 0) {
                String s = app.raceKey;
                if(s != null && s.length() > 0)
                    title += " \n(" + s + ")";
            }
        }

        builder.setTitle(title);
        builder.setSingleChoiceItems(items, ourLap + addCount, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int index) {
                di.dismiss();

                if(second) {
                    if(index == 0) {
                        comparing = false;
                    }
                    else if(index == 1) {
                        comparing = true;
                        if(compareSession == 0)
                            openSessionPicker();
                        else
                            showCompareSessionDialog();
                        return;
                    } else {
                        comparing = true;
                    }

                    // Removes the two fixed entries, so index is a lap number again.
                    index -= 2;
                }

                selectLap(index, second);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int index) {
                di.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * A negative which keeps the current lap while still reloading. Changing lap A reloads only
     * its statistics and clears the turn marks; lap B reloads only its own.
     */
    private void selectLap(int which, boolean second) {
        if(!second)
        {
            if(which >= 0) lapA = which;
            computeLapCounts();
            reloadLapStats(1);
            turnClearButton.callOnClick(); // turn marks belong to the previous lap
        } else {
            if(which >= 0) lapB = which;
            computeLapCounts();
            reloadLapStats(2);
        }

        // An offset measured against the previous lap pair no longer applies.
        compareOffset = 0;

        updateStatsText();
        redrawMap();
        refreshMapView();
    }

    /**
     * Runs on the map thread. It turns lap A's track markers into text-label bitmaps: marker types
     * 3 and 4 in the turns map, 1 and 2 in the speed map and 5 in the sectors map. Every other
     * type and mode draws nothing.
     */
    private void drawTrackMarkers() {
        int j;

        final GoogleMap m = googleMap;

        int mapMode2 = mapMode;
        int lapA2 = lapA;
        final Thread thisThread = Thread.currentThread();

        if((m == null) || !mapRunning || thisThread.isInterrupted()) return;
        // The simple map has no labels.
        if(mapMode2 == MAPMODE_SIMPLE) return;

        double multiplier;

        OurApp app = (OurApp)getApplicationContext();
        if(app.units == 1) {
            multiplier = 3.5999971200023038;   // m/s to km/h
        } else {
            multiplier = 2.2369362920544025;   // m/s to mph
        }

        final RRDV.TrackMarkers markers = RRDV.inputHandlerGetTrackMarkersForLap(0, lapA2);

        if(markers == null) return;

        // names stays null for markers the current mode does not label, and the drawing loop skips
        // those.
        int[] bgColors = new int[markers.type.length];
        String[] names = new String[bgColors.length];

        for(j = 0; j < bgColors.length; ++j) {
            names[j] = null;
            bgColors[j] = Color.rgb(255, 255, 255);

            if(mapMode2 == MAPMODE_TURNS) {
                if(markers.type[j] == 3) {
                    names[j] = String.format(Locale.US, "%.02f G", Float.valueOf(markers.lateralG[j]));
                    bgColors[j] = Color.rgb(51, 127, 255);
                } else if(markers.type[j] == 4) {
                    names[j] = String.format(Locale.US, "%.02f G", Float.valueOf(markers.lateralG[j]));
                    bgColors[j] = Color.rgb(51, 255, 127);
                }
            } else if(mapMode2 == MAPMODE_SPEED) {
                if(markers.type[j] == 1) {
                    names[j] = String.format(Locale.US, "%.01f", markers.speed[j] * multiplier);
                    bgColors[j] = Color.rgb(0, 255, 0);
                } else if(markers.type[j] == 2) {
                    names[j] = String.format(Locale.US, "%.01f", markers.speed[j] * multiplier);
                    bgColors[j] = Color.rgb(255, 0, 0);
                }
            } else if(mapMode2 == MAPMODE_SECTORS) {
                if(markers.type[j] == 5) {  // sector line
                    names[j] = String.format(Locale.US, "S %d", markers.sector[j]);
                    bgColors[j] = Color.rgb(255, 255, 255);
                }
            }
        }

        for(j = 0; j < bgColors.length; ++j) {
            if(names[j] == null)
                continue;

            final MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(markers.latitude[j], markers.longitude[j]));
            options.rotation(0);
            options.flat(true);

            // Create text label bitmap
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Label size is measured from the paint. The width is the text plus 8.5 px, leaving a
            // 4 px left margin, and the height is ascent plus descent rounded up.
            paint.setTextSize(38);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.LEFT);

            float baseline = -paint.ascent();
            int width = (int)(paint.measureText(names[j]) + 8.5f);

            int height = (int)(paint.descent() + baseline + 1.5f);

            Bitmap text = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(text);

            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);

            // 166 of 255 makes the background roughly two-thirds opaque.
            int alpha = 166;
            bgPaint.setColor(bgColors[j]);
            bgPaint.setAlpha(alpha);

            canvas.drawRect(0, 0, (float)width, (float)height, bgPaint);
            canvas.drawText(names[j], 4, baseline, paint);

            options.icon(BitmapDescriptorFactory.fromBitmap(text));
            options.anchor(0.5f, 0.5f);

            runOnUiThread(new Runnable() {
                public void run() {
                    m.addMarker(options);
                }
            });
        }
    }

    /**
     * Runs on the map thread. It requests colour-coded track points for lap A, and for lap B when
     * overlaying, splits them into polylines wherever colour or width changes, and queues each
     * polyline on the UI thread with at most 10 pending. It then waits up to 2 s for the queue to
     * drain.
     */
    private void drawTrackPolylines() {
        final GoogleMap m = googleMap;

        int mapMode2 = mapMode;
        int dataField = primaryDataField;
        RRDV.DataLapStats a = lapStatsA;
        RRDV.DataLapStats b = lapStatsB;
        int lapA2 = lapA;
        int lapB2 = lapB;
        int compareSession2 = compareSession;
        double lapStartA2 = lapStartA;
        double lapStartB2 = lapStartB;
        final Thread thisThread = Thread.currentThread();

        if((m == null) || a == null || !mapRunning || thisThread.isInterrupted()) return;

        if(b == null) b = a;

        // Number of polylines queued on the UI thread
        final AtomicInteger busyCount = new AtomicInteger(0);

        // Higher deviceLevel values select smaller spacing. In the data map the spacing is capped
        // at 1.0; for example a levelSpacing of 1.5 becomes 1.0 there.
        int deviceLevel = ((OurApp)getApplicationContext()).deviceLevel;

        double colorSpacing = 0.5;
        double spacing = 1.0;
        double levelSpacing;

        if(deviceLevel >= 2017)
            levelSpacing = 0.5;
        else if(deviceLevel >= 2016)
            levelSpacing = 0.6;
        else if(deviceLevel >= 2014)
            levelSpacing = 0.75;
        else if(deviceLevel >= 2013)
            levelSpacing = 1.0;
        else if(deviceLevel >= 2012)
            levelSpacing = 1.25;
        else
            levelSpacing = 1.5;

        // Data mode spacing is limited to 1.0
        if(mapMode2 != MAPMODE_DATA || !(levelSpacing > 1.0))
            spacing = levelSpacing;

        // Lap 0 covers the whole recording, so every map except Simple uses three times the
        // spacing.
        if(lapA2 == 0 && mapMode2 != MAPMODE_SIMPLE)
            spacing *= 3.0;

        // The brake and acceleration map keeps colour changes every 0.5 s. The other maps use the
        // point spacing.
        if(mapMode2 != MAPMODE_BRAKEACCEL)
            colorSpacing = spacing;

        double length0 = RRDV.inputHandlerGetLength(0);
        double length1 = RRDV.inputHandlerGetLength(compareSession2);

        // Limits scale with the lap length. Example: a 90 s lap allows a colour change at most
        // every 0.09 s and a point every 0.009 s.
        double timeDivisor = a.time;
        if(lapA2 == 0)
            timeDivisor = length0;

        // At least 0.1% of the lap between color changes
        if(colorSpacing < timeDivisor / 1000.0)
            colorSpacing = timeDivisor / 1000.0;

        // At least 0.01% of the lap between points
        double pointSpacing = timeDivisor / 10000.0;

        // The overlay is drawn only for a different lap or session, and the larger of the two
        // laps' limits wins.
        boolean overlay = comparing && (lapA2 != lapB2 || compareSession2 != 0);

        if(overlay) {
            // apply same limits to the comparison lap
            timeDivisor = b.time;

            if(lapB2 == 0)
                timeDivisor = length1;

            if(colorSpacing < timeDivisor / 1000.0)
                colorSpacing = timeDivisor / 1000.0;

            if(pointSpacing < timeDivisor / 10000.0)
                pointSpacing = timeDivisor / 10000.0;
        }

        // Each polyline holds up to 2400 points. A full buffer is drawn and continued from its
        // last point.
        LatLng[] latlngTemp = new LatLng[2400];

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // When overlaying, pass 1 draws lap B first and pass 0 then draws lap A. Overlay lines are
        // drawn one unit thick and a single lap two units.
        for(int pass = overlay ? 1 : 0; pass >= 0 && mapRunning && !thisThread.isInterrupted(); --pass) {
            int lineSize = overlay ? 1 : 2;

            int session;
            double startTime;
            double endTime;

            if(pass != 0) {
                session = compareSession2;

                if(lapB2 == 0) {
                    startTime = 0;
                    endTime = length1;
                } else {
                    // Each lap starts 0.1 s early so its first point is included. Lap 0 spans the
                    // whole recording.
                    startTime = lapStartB2 - 0.1;
                    endTime = b.time + lapStartB2;
                }
            } else {
                session = 0;

                if(lapA2 == 0) {
                    startTime = 0;
                    endTime = length0;
                } else {
                    endTime = a.time + lapStartA2;
                    startTime = lapStartA2 - 0.1;
                }
            }

            RRDV.TrackPoints points = RRDV.inputHandlerGetTrackPoints(
                    session,
                    startTime,
                    endTime,
                    true,
                    pointSpacing, colorSpacing,
                    mapMode2,
                    dataField,
                    a.dataMin, a.dataMax,
                    a.speedMin, a.speedMax,
                    a.altMin, a.altMax,
                    lineSize,
                    pass != 0);

            int length = 0;
            if(points != null && points.time != null)
                length = points.time.length;

            int index = 0;
            int count = 0;
            int color = 0;
            int width = lineSize;
            double lastPointTime = 0;
            double lastColorTime = 0;

            // Each outer iteration produces one polyline, ending at a colour or width change, a
            // full buffer or the end of the points.
            while(index < length && mapRunning && !thisThread.isInterrupted()) {
                int added = 0;

                // Collect points until the color or width changes or the buffer is full
                while(index < length && count < latlngTemp.length && mapRunning && !thisThread.isInterrupted()) {
                    double t = points.time[index];

                    // Points closer than pointSpacing to the last kept one are skipped, but the
                    // first point of a line is always kept.
                    if(t >= lastPointTime + pointSpacing || added == 0) {
                        latlngTemp[count++] = new LatLng(points.latitude[index], points.longitude[index]);

                        // Colour and width are read only at colour-spacing steps, so short
                        // flickers do not split the line.
                        if(t >= lastColorTime + colorSpacing || added == 0) {
                            int c = points.color[index];
                            int w = points.lineSize[index];

                            // Overlay lines ignore per-point widths.
                            if(overlay) w = lineSize;

                            // The first kept point sets the line's style. A point with a new style
                            // ends the line; because index is not advanced, that point is read
                            // again as the start of the next line.
                            if(added == 0) {
                                color = c;
                                width = w;
                            } else if(w != width || c != color) {
                                // this point also starts the next line
                                break;
                            }

                            lastColorTime = t;
                        }

                        added++;
                        lastPointTime = t;
                    }

                    ++index;
                }

                if(count > 0) {
                    // A single leftover point is not drawn, but it remains as the start of the
                    // next line.
                    if(count > 1) {
                        // We have at least two points, draw as line
                        final PolylineOptions options = new PolylineOptions();

                        // The returned colour is RGB, so full alpha is added. Width is scaled by
                        // twice the display density.
                        options.color(0xff000000 | color);
                        options.width(width * 2.0f * displayMetrics.density);

                        for(int k = 0; k < count; ++k) {
                            options.add(latlngTemp[k]);
                        }

                        // Waits while 10 polylines are queued, so the UI thread is not flooded.
                        while(mapRunning && !thisThread.isInterrupted() && busyCount.get() >= 10) {
                            // Keep UI thread from getting too busy
                            try {
                                Thread.sleep(10);   // 10 millisecond test interval
                            } catch(Exception e) {
                                ;
                            }
                        }

                        if(!mapRunning || thisThread.isInterrupted()) break;

                        // Increment busy count and queue request
                        busyCount.incrementAndGet();

                        runOnUiThread(new Runnable() {
                            public void run() {
                                m.addPolyline(options);

                                // Decrement busy count and clean up
                                busyCount.decrementAndGet();
                            }
                        });
                    }

                    // The last point starts the next line
                    latlngTemp[0] = latlngTemp[count - 1];
                    // Keeps consecutive polylines joined without a gap.
                    count = 1;
                }
            }
        }

        // Wait for remaining tasks to complete
        {
            // The wait is bounded to 2 s and also ends on cancellation.
            double dt = Core.timeGetSeconds() + 2.0;

            while(mapRunning && !thisThread.isInterrupted() && busyCount.get() > 0) {
                if(Core.timeGetSeconds() >= dt) {
                    Log.w(TAG, "Timeout waiting for map plotting to complete");
                    break;
                }
                try {
                    Thread.sleep(10);   // 10 millisecond test interval
                } catch(Exception e) {
                    ;
                }
            }
        }
    }

    /**
     * The blue icon shows while the expanded controls are visible.
     */
    void updateExpandButton() {
        boolean alive = false;

        if(topControlsLayout.getVisibility() == View.VISIBLE)
            alive = true;

        expandControlsButton.setBackground(getResources().getDrawable(
                alive ? R.drawable.button_info_blue : R.drawable.button_info));
    }

    ///////////////////////////////////////////////
    // Lifecycle callbacks

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores lap and comparison state, finds the views and wires their listeners, loads
        // saved modes and channel names from preferences, and requests the map. Lap statistics and
        // drawing wait for onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // A fresh start takes lap A from the "LapA" extra and compares it with itself in session
        // 0.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Get lap A and auto assign to session 0
                lapB = lapA = extras.getInt("LapA", lapA);
                compareSession = 0;

                compareOffset = 0;
            }
        } else {
            // Restore the working state of the activity
            lapA = savedInstanceState.getInt("LapA", lapA);
            // Keys match those written in onSaveInstanceState. Each stored default is the field's
            // current value.
            lapB = savedInstanceState.getInt("LapB", lapB);

            comparing = savedInstanceState.getBoolean("LapCompare", comparing);
            compareSession = savedInstanceState.getInt("LapInputB", compareSession);
            compareOffset = savedInstanceState.getDouble("LapOffsetTimeB", compareOffset);
            mismatchChecked = savedInstanceState.getBoolean("InputMismatchChecked", mismatchChecked);

            showPosLabel = savedInstanceState.getInt("ShowPosLabel", showPosLabel);
            timeIntoLap = savedInstanceState.getDouble("TimeIntoLap", timeIntoLap);

            turnInTime = savedInstanceState.getDouble("TurnInTime", turnInTime);
            turnApexTime = savedInstanceState.getDouble("TurnApexTime", turnApexTime);
            turnOutTime = savedInstanceState.getDouble("TurnOutTime", turnOutTime);
        }

        RelativeLayout mainLayout = findViewById(R.id.layout_activity);

        topControlsLayout = findViewById(R.id.layout_top_controls_expanded);

        modeButton = findViewById(R.id.button_mode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMapModeDialog();
            }
        });

        dataButton = findViewById(R.id.button_data);
        dataButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDataChannelDialog(false);
            }
        });

        data2Button = findViewById(R.id.button_data2);
        data2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDataChannelDialog(true);
            }
        });

        hiddenModeButton = findViewById(R.id.button_topmode_hidden);
        hiddenModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTopMode(TOPMODE_HIDDEN);
            }
        });
        turnModeButton = findViewById(R.id.button_topmode_turn);
        turnModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTopMode(TOPMODE_TURN);
            }
        });
        statsModeButton = findViewById(R.id.button_topmode_stats);
        statsModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTopMode(TOPMODE_STATS);
            }
        });
        plotModeButton = findViewById(R.id.button_topmode_gplot);
        plotModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTopMode(TOPMODE_GPLOT);
            }
        });
        dataTimeModeButton = findViewById(R.id.button_topmode_datatime);
        dataTimeModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTopMode(TOPMODE_DATATIME);
            }
        });
        dataDistModeButton = findViewById(R.id.button_topmode_datadist);
        dataDistModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTopMode(TOPMODE_DATADIST);
            }
        });
        rawDataModeButton = findViewById(R.id.button_topmode_rawdata);
        rawDataModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTopMode(TOPMODE_RAWDATA);
            }
        });

        expandControlsButton = findViewById(R.id.button_expand_controls);
        expandControlsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean alive = false;

                if(topControlsLayout.getVisibility() == View.VISIBLE)
                    alive = true;

                topControlsLayout.setVisibility(alive ? View.GONE: View.VISIBLE);
                updateExpandButton();
            }
        });

        lapAButton = findViewById(R.id.button_lap_a);
        lapAButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLapDialog(false);
            }
        });

        lapBButton = findViewById(R.id.button_lap_b);
        lapBButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLapDialog(true);
            }
        });

        // Handles both swipes and taps on the top panel. A horizontal drag beyond swipeThreshold
        // steps the top mode once, and a release without a swipe is passed on as a click.
        View.OnTouchListener touchlistener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                boolean alive = false;
                float f;

                // Multiplying by the X precision gives the position in device units.
                f = e.getX() * e.getXPrecision();

                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = f;
                        swipedNext = false;
                        swipedPrevious = false;
                        alive = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Move events that arrive without a recorded down are declined.
                        if(touchStartX < 0) return false;

                        if(f < (touchStartX - swipeThreshold)) {
                            if(!swipedNext) {
                                swipedNext = true;
                                swipedPrevious = false;
                                // From a negative mode the next mode is stats, because -1 + 1 is
                                // 0. Example: with a 1080 px display the threshold is 270, so a
                                // drag from 600 to 320 steps forward.
                                if(topMode < 0) topMode = -1;
                                selectTopMode((topMode + 1) % TOPMODE_COUNT);
                            }

                            alive = true;
                        } else if(f > (touchStartX + swipeThreshold)) {
                            if(!swipedPrevious) {
                                swipedPrevious = true;
                                swipedNext = false;
                                // From a negative mode the previous mode is raw data, because (0 +
                                // 5 - 1) % 5 is 4.
                                if(topMode < 0) topMode = 0;
                                selectTopMode((topMode + TOPMODE_COUNT - 1) % TOPMODE_COUNT);
                            }

                            alive = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        alive = true;

                        touchStartX = -1;

                        // A touch that did not swipe counts as a click, which toggles the expanded
                        // controls.
                        if(!swipedNext && !swipedPrevious) {
                            view.callOnClick();
                        }
                        break;
                }

                return alive;
            }
        };

        topContentLayout = findViewById(R.id.layout_topcontent_data);
        topContentLayout.setOnTouchListener(touchlistener);
        topContentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                expandControlsButton.callOnClick();
            }
        });

        statsLayout = findViewById(R.id.layout_stats);
        stats1Label = findViewById(R.id.text_stats1_label);
        stats1A = findViewById(R.id.text_stats1_a);
        stats1B = findViewById(R.id.text_stats1_b);
        stats2Label = findViewById(R.id.text_stats2_label);
        stats2A = findViewById(R.id.text_stats2_a);
        stats2B = findViewById(R.id.text_stats2_b);
        stats3Label = findViewById(R.id.text_stats3_label);
        stats3A = findViewById(R.id.text_stats3_a);
        stats3B = findViewById(R.id.text_stats3_b);
        stats4Label = findViewById(R.id.text_stats4_label);
        stats4A = findViewById(R.id.text_stats4_a);
        stats4B = findViewById(R.id.text_stats4_b);
        stats5Label = findViewById(R.id.text_stats5_label);
        stats5A = findViewById(R.id.text_stats5_a);
        stats5B = findViewById(R.id.text_stats5_b);

        TextView gpsQualLabel = findViewById(R.id.text_gpsqual_label);
        gpsQualA = findViewById(R.id.text_gpsqual_a);
        gpsQualB = findViewById(R.id.text_gpsqual_b);

        turnLayout = findViewById(R.id.layout_turn);

        turnInButton = findViewById(R.id.button_turn_in);
        turnInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each mark records the current playback position into lap A.
                turnInTime = timeIntoLap;

                updateTurnButtons();
            }
        });

        turnApexButton = findViewById(R.id.button_turn_apex);
        turnApexButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnApexTime = timeIntoLap;

                updateTurnButtons();
            }
        });

        turnOutButton = findViewById(R.id.button_turn_out);
        turnOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnOutTime = timeIntoLap;

                updateTurnButtons();
            }
        });

        turnClearButton = findViewById(R.id.button_turn_clear);
        turnClearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnOutTime = -1;
                turnApexTime = -1;
                turnInTime = -1;

                updateTurnButtons();
            }
        });

        turnInstructionText = findViewById(R.id.text_turn_instruction);
        turnDataText = findViewById(R.id.text_turn_data);

        dataLayout = findViewById(R.id.layout_data);

        dataImage = findViewById(R.id.image_data);

        dataLargeButton = findViewById(R.id.button_data_large);
        dataLargeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Zoom cycles through 1X, 2X and 3X. The graph is marked dirty so the timer
                // rebuilds it at the new height.
                applyZoomLevel((dataZoomMode + 1) % 3);

                graphDirty = true;
            }
        });

        rawDataLayout = findViewById(R.id.layout_rawdata);
        rawDataText = findViewById(R.id.text_rawdata);

        dataModeLayout = findViewById(R.id.layout_mode_data);
        dataModeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dataSettingsButton.callOnClick();
            }
        });

        dataSettingsButton = findViewById(R.id.button_data_settings);
        dataSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The G-force plot has no channel settings. The data graphs and the data map open
                // the primary channel dialog.
                if(topMode == TOPMODE_GPLOT) {
                    // no settings defined
                } else if(topMode == TOPMODE_DATATIME || topMode == TOPMODE_DATADIST || mapMode == MAPMODE_DATA) {
                    showDataChannelDialog(false);
                }
            }
        });

        dataModeText = findViewById(R.id.text_data_mode);
        dataModeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dataSettingsButton.callOnClick();
            }
        });

        mapModeLayout = findViewById(R.id.layout_mode_map);
        mapModeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapSettingsButton.callOnClick();
            }
        });

        mapSettingsButton = findViewById(R.id.button_map_settings);
        mapSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMapModeDialog();
            }
        });

        mapModeText = findViewById(R.id.text_map_mode);
        mapModeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapSettingsButton.callOnClick();
            }
        });

        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        // Stays null until handleMapReady receives the map.
        googleMap = null;
        mapProgress = findViewById(R.id.progress_map);
        mapProgress.setVisibility(View.VISIBLE);

        restartButton = findViewById(R.id.button_restart);
        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Restarting keeps playback running by rebasing playStartTime. When paused, the
                // view is redrawn directly.
                timeIntoLap = 0;
                playStartTime = Core.timeGetSeconds() - timeIntoLap;

                updateSeekBar();
                if(!playing) refreshMapView();
            }
        });

        pauseButton = findViewById(R.id.button_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(playing) {
                    playing = false;
                    updatePlayButtons();
                }
            }
        });

        playButton = findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!playing) {
                    // Start or restart playback
                    if((timeIntoLap + 1.0) >= lapDuration)
                        timeIntoLap = 0;

                    // Rebasing the start time lets playback resume from the current position. A
                    // position within 1 s of the end restarts from 0.
                    playStartTime = Core.timeGetSeconds() - timeIntoLap;
                    playing = true;
                    updatePlayButtons();
                }
            }
        });

        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double value;

                // Changes made by updateSeekBar are ignored, so only user drags move the position.
                if(!fromUser) return;

                // Playback is paused during this refresh so updateDataLabels waits for a running
                // render instead of skipping it, and the previous state is restored afterwards.
                boolean runSave = playing;
                playing = false;

                int max = seekBar.getMax();
                if(max > 0) {
                    value = progress;
                    value /= max;
                    value *= lapDuration;
                    timeIntoLap = value;
                }
                else {
                    timeIntoLap = 0;
                }

                // While playing, the start time is rebased so playback continues from the dragged
                // position.
                if(runSave)
                    playStartTime = Core.timeGetSeconds() - timeIntoLap;

                refreshMapView();

                playing = runSave;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                scrubbing = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                scrubbing = false;
            }
        });

        previewTimeText = findViewById(R.id.text_previewtime);

        dataValueA = findViewById(R.id.text_data_value_a);
        dataValueB = findViewById(R.id.text_data_value_b);

        raceSyncButton = findViewById(R.id.button_racesync);
        raceSyncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles race sync. RRDV returns a time that lines lap B up with lap A's current
                // location. Example: at 30.0 s into lap A a result of 31.2 gives an offset of 1.2.
                // A negative result means no match.
                if(compareOffset != 0) {
                    compareOffset = 0;
                } else {
                    double b;
                    b = RRDV.inputHandlerSyncToLocation(
                            0,
                            lapStartA + timeIntoLap,
                            compareSession,
                            lapB);

                    if (b < 0) {
                        compareOffset = 0;
                        AppUtils.showMessage(DetailActivity.this, "Suitable sync point not found in compare lap. Please choose a different point and try again.");
                    }
                    else
                        compareOffset = b - timeIntoLap;
                }

                refreshMapView();
            }
        });

        OurApp app = (OurApp)getApplicationContext();

        // Held false until onResume finishes, so an early map callback waits.
        initialized = false;

        playing = false;
        updatePlayButtons();

        SharedPreferences prefs;
        prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        if(prefs != null) {
            // Saved modes and the satellite setting override the defaults. onResume validates the
            // map mode through applyMapMode.
            topMode = prefs.getInt("DetailTopMode", topMode);
            mapMode = prefs.getInt("DetailMapMode", mapMode);
            satelliteVisible = prefs.getBoolean("DetailSatellite", satelliteVisible);

            String name = prefs.getString("DetailDataField", null);
            // Without a saved name, the first session 0 channel whose name starts with SPEED
            // becomes the primary channel.
            if (name == null) {
                // find the speed parameter
                for (int j = 0; j < 256; ++j) {
                    String s = RRDV.inputHandlerGetDataFieldName(0, j);
                    if (s == null || s.isEmpty())
                        break;
                    if (s.toUpperCase().startsWith("SPEED")) {
                        primaryDataField = j;
                        break;
                    }
                }
            } else {
                // find the parameter by name
                primaryDataField = RRDV.inputHandlerGetDataFieldIndex(0, name);
            }

            // A saved secondary name is resolved by index. Without one, no secondary channel is
            // plotted.
            name = prefs.getString("DetailDataField2", null);

            if (name != null)
                secondaryDataField = RRDV.inputHandlerGetDataFieldIndex(0, name);
            else
                secondaryDataField = -1;
        }

        // The map arrives asynchronously. handleMapReady starts the first redraw.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(final GoogleMap m) {
                handleMapReady(m);
            }
        });

        app.helpClient.onActivityCreate(this, false);
    }

    @Override
    protected void onPause() {
        // Stops the overlay build, playback and the timer, then waits up to 3 s for the map thread
        // before pausing.
        if(mapThread != null) {
            mapRunning = false;
            if(mapThread.isAlive()) mapThread.interrupt();
        }

        playing = false;
        updatePlayButtons();

        setUpdateTimer(false);

        if(mapThread != null) {
            double timeGiveUp = Core.timeGetSeconds() + 3.0;

            while(true) {
                if(!mapThread.isAlive()) break;
                if(Core.timeGetSeconds() >= timeGiveUp) break;
                try {
                    Thread.sleep(50);   // try again in 50 ms
                } catch(Exception e) {
                    ;
                }
            }

            if(mapThread.isAlive())
                Log.w(TAG, "Map thread shutdown timeout in DetailActivity's onPause()!");

            // The thread reference is dropped even if it is still alive after the wait.
            mapThread = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        OurApp app;

        app = (OurApp)getApplicationContext();
        app.attachContext(this);
        app.applyServiceFlags(0);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen height in dp, which decides the compact layout.
        int heightDp = Math.round(metrics.heightPixels / metrics.density);

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            portrait = true;
        else
            portrait = false;

        compactLayout = !portrait && heightDp < 450;

        // Without a loaded comparison session, comparison falls back to the primary session.
        if(app.raceKey == null && compareSession != 0) {
            compareSession = 0;
            lapB = lapA;
            compareOffset = 0;
        }

        // Update UI
        computeLapCounts();

        // The expanded controls start hidden on every resume.
        topControlsLayout.setVisibility(View.GONE);
        updateExpandButton();

        applyZoomLevel(dataZoomMode);

        // The compact layout forces the hidden panel for this display only, because preserve skips
        // saving it.
        applyTopMode(compactLayout ? TOPMODE_HIDDEN : topMode, true, true);
        updateTurnButtons();
        // Validates the map mode and loads both laps' statistics without drawing. The following
        // calls draw once.
        applyMapMode(true);

        updateStatsText();
        updateMapView(true);

        // Rebuilds the overlays for the current laps, keeping the current camera.
        redrawMap();

        // prepare cached swipe values
        swipeThreshold = 100;

        try {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // A swipe must cover a quarter of the display width.
            swipeThreshold = size.x * 0.25f;
        } catch(Exception e) {
            Log.e(TAG, "Exception getting display size: " + e.toString());
        }

        // Resume the timer
        setUpdateTimer(true);

        // Releases a map callback that is waiting in handleMapReady.
        initialized = true;

        // A session length under 0.0001 is treated as no data, so the session list is opened.
        if (RRDV.inputHandlerGetLength(0) < 0.0001) {
            startActivity(new Intent(this, SessionsActivity.class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save working state of the activity
        savedInstanceState.putInt("LapA", lapA);
        // Only lap, comparison, playback and turn state is saved here. Modes and channels persist
        // in preferences.
        savedInstanceState.putInt("LapB", lapB);

        savedInstanceState.putBoolean("LapCompare", comparing);
        savedInstanceState.putInt("LapInputB", compareSession);
        savedInstanceState.putDouble("LapOffsetTimeB", compareOffset);
        savedInstanceState.putBoolean("InputMismatchChecked", mismatchChecked);

        savedInstanceState.putInt("ShowPosLabel", showPosLabel);
        savedInstanceState.putDouble("TimeIntoLap", timeIntoLap);

        savedInstanceState.putDouble("TurnInTime", turnInTime);
        savedInstanceState.putDouble("TurnApexTime", turnApexTime);
        savedInstanceState.putDouble("TurnOutTime", turnOutTime);

        super.onSaveInstanceState(savedInstanceState);
    }
}
