/*
 * Lets the user edit one stored track: its name, its personal best, a start line, up to 14 sector
 * splits, a finish line and the pit lane entry and exit triggers. Each point is a row of views
 * whose widgets sit in 18-slot arrays reached through toIndex, so a point code is used everywhere
 * instead of a slot number. onResume calls loadTrack to pick the track from the application's
 * session mode and fill every row, then refresh to set labels and which rows show. Edits live only
 * in the widgets until saveTrack reads them back and writes a TrackRecord, which happens on pause,
 * before opening the map screen and before a personal best reset.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import core.Core;
import core.TrackRecord;

import java.util.Locale;

/**
 * The session mode held by OurApp decides the layout: mode 0 shows a combined start/finish row
 * plus pit triggers, and any other mode shows separate start and finish rows with pit rows hidden.
 */
public class TrackEditActivity extends Activity
{
    private RelativeLayout headerLayout;
    private TextView headerTitle;
    private TextView tabTitle;

    private EditText trackName;
    private LinearLayout personalBestLayout;
    private TextView personalBestText;
    private Button personalBestResetButton;

    private LinearLayout startPointLayout;   // a/k/a start/finish
    private ImageView addSplitSpacer;
    private Button addSplitButton;
    private LinearLayout finishPointLayout;
    private LinearLayout pitEntryLayout;
    private LinearLayout pitExitLayout;
    /**
     * One row layout per sector split, indexed 0 to 13 by split number.
     */
    private LinearLayout[] pointLayouts = new LinearLayout[14];

    /**
     * Slots 0 to 13 are splits and slots 14 to 17 are start, finish, pit entry and pit exit, as
     * mapped by toIndex.
     */
    private TextView[] labelTexts = new TextView[18];
    private Button[] deleteButtons = new Button[18];
    private EditText[] latitudeEdits = new EditText[18];
    private EditText[] longitudeEdits = new EditText[18];
    private EditText[] headingEdits = new EditText[18];
    private Button[] setPointButtons = new Button[18];
    private Button[] narrowToleranceButtons = new Button[18];
    private Button[] standardToleranceButtons = new Button[18];
    private Button[] wideToleranceButtons = new Button[18];

    /**
     * Selected tolerance per slot, kept as 1, 2 or 3 by setTolerance; the buttons only show it and
     * saveTrack reads it from here.
     */
    private int[] toleranceTypes = new int[18];

    /**
     * Both stay -1 until loadTrack finds a track and go back to -1 when loading fails.
     */
    private int trackType = -1;
    private int trackId = -1;
    /**
     * Number of leading splits in use; rows at or past this count are hidden and saved as cleared.
     */
    private int pointCount = 0;

    /**
     * Set when loading fails so the save run by onPause while the activity finishes writes
     * nothing.
     */
    private boolean loadFailed = false;


    /**
     * Maps a point code to an array slot: -2 gives 14, -1 gives 15, -3 gives 16, -4 gives 17,
     * splits 0 to 13 keep their value, and any other code falls back to slot 0.
     */
    private int toIndex (int point)
    {
        switch (point)
        {
            case -2:
                return pointLayouts.length;
            case -1:
                return pointLayouts.length + 1;
            case -3:
                return pointLayouts.length + 2;
            case -4:
                return pointLayouts.length + 3;
        }
        if ((point < 0) || (point >= 14))
            return 0;

        return point;
    }


    /**
     * Reads the row's text and passes 0.0 as the default to AppUtils.parseDouble, the same value
     * setPoint treats as an unset coordinate.
     */
    private double getLatitude (int point)
    {
        String dataString = latitudeEdits[toIndex(point)].getText().toString();
        return AppUtils.parseDouble(dataString, 0.0);
    }


    private double getLongitude (int point)
    {
        String dataString = longitudeEdits[toIndex(point)].getText().toString();
        return AppUtils.parseDouble(dataString, 0.0);
    }


    /**
     * Passes -1.0 as the default, the same negative value that setPoint shows as auto heading and
     * saveTrack writes for a cleared split.
     */
    private double getHeading (int point)
    {
        String dataString = headingEdits[toIndex(point)].getText().toString();
        return AppUtils.parseDouble(dataString, -1.0);
    }


    private int getTolerance (int point)
    {
        return toleranceTypes[toIndex(point)];
    }


    /**
     * Fills one row's coordinate, heading and tolerance widgets from stored values, turning unset
     * values into placeholder text.
     */
    private void setPoint (int point, double latitude, double longitude, String autoStartString, double heading, int tolerance)
    {
        int index = toIndex(point);
        String latitudeString;
        String longitudeString;
        // A point counts as set when either coordinate is at least 0.0001 away from zero; for
        // example 0.00005 and 0.0 both fall inside, so both fields get autoStartString instead of
        // digits.
        if ((latitude >= 0.0001) || (latitude <= -0.0001) || (longitude >= 0.0001) || (longitude <= -0.0001))
        {
            latitudeString = String.format(Locale.US, "%.7f", latitude);
            longitudeString = String.format(Locale.US, "%.7f", longitude);
        }
        else
        {
            latitudeString = autoStartString;
            longitudeString = autoStartString;
        }
        latitudeEdits[index].setText(latitudeString);
        longitudeEdits[index].setText(longitudeString);

        String headingString;
        // Any non-negative heading is rounded to whole degrees, so 87.6 shows as 88, while a
        // negative one shows the auto heading placeholder.
        if (heading >= 0)
            headingString = String.format(Locale.US, "%d", (int)Math.round(heading));
        else
            headingString = "auto heading";
        headingEdits[index].setText(headingString);

        setTolerance(point, tolerance);
    }


    /**
     * Highlights exactly one of the three tolerance buttons and records the choice; 2 is narrow, 3
     * is wide and any other value, such as a stored 0, is stored and shown as 1, standard.
     */
    private void setTolerance (int point, int tolerance)
    {
        point = toIndex(point);

        if (tolerance==2)
        {
            OurApp.setButtonActive(this, narrowToleranceButtons[point], true);
            OurApp.setButtonActive(this, standardToleranceButtons[point], false);
            OurApp.setButtonActive(this, wideToleranceButtons[point], false);
        }
        else if (tolerance==3)
        {
            OurApp.setButtonActive(this, narrowToleranceButtons[point], false);
            OurApp.setButtonActive(this, standardToleranceButtons[point], false);
            OurApp.setButtonActive(this, wideToleranceButtons[point], true);
        }
        else
        {
            tolerance = 1;
            OurApp.setButtonActive(this, narrowToleranceButtons[point], false);
            OurApp.setButtonActive(this, standardToleranceButtons[point], true);
            OurApp.setButtonActive(this, wideToleranceButtons[point], false);
        }

        toleranceTypes[point] = tolerance;
    }


    /**
     * Both steps read the session mode and pointCount, so this must run after loadTrack or any
     * change to pointCount.
     */
    private void refresh ()
    {
        updateLabels();
        updateVisibility();
    }


    private void setPointLabel (int point, String label)
    {
        labelTexts[toIndex(point)].setText(label);
    }


    private void updateLabels ()
    {
        OurApp app = (OurApp) getApplicationContext();

        String label = app.sessionMode == 0 ? "START/FINISH LINE" : "START LINE";
        setPointLabel(-2, label);
        // Split labels are numbered from 1, so split slot 0 reads SECTOR SPLIT 1.
        for (int i=0; i<14; i++)
            setPointLabel(i, String.format(Locale.US, "SECTOR SPLIT %d", i+1));
        setPointLabel(-1, "FINISH LINE");
        setPointLabel(-3, "PIT LANE ENTRY");
        setPointLabel(-4, "PIT LANE EXIT");
    }


    private void updateVisibility ()
    {
        OurApp app = (OurApp) getApplicationContext();

        startPointLayout.setVisibility(View.VISIBLE);
        for (int i=0; i<14; i++)
            pointLayouts[i].setVisibility(i<pointCount ? View.VISIBLE : View.GONE);

        // At 14 splits every row is already shown, so the add button and its spacer are hidden.
        if (pointCount < 14)
        {
            addSplitSpacer.setVisibility(View.VISIBLE);
            addSplitButton.setVisibility(View.VISIBLE);
        }
        else
        {
            addSplitSpacer.setVisibility(View.GONE);
            addSplitButton.setVisibility(View.GONE);
        }

        if (app.sessionMode != 0)
        {
            finishPointLayout.setVisibility(View.VISIBLE);
            pitEntryLayout.setVisibility(View.GONE);
            pitExitLayout.setVisibility(View.GONE);
        }
        else
        {
            finishPointLayout.setVisibility(View.GONE);
            pitEntryLayout.setVisibility(View.VISIBLE);
            pitExitLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Asks for confirmation, then clears the point; for a split it also closes the gap by moving
     * later splits down one place.
     */
    private void confirmDelete (int point)
    {
        OurApp app = (OurApp) getApplicationContext();

        boolean isStart = (point == -2);
        boolean isFinish = (point == -1);
        boolean isPit = (point == -3) || (point == -4);
        boolean isSplit = !isStart && !isFinish && !isPit;
        // A shift is only needed when a split after this one is in use; deleting the last visible
        // split just hides it.
        boolean needShift = isSplit && ((point + 1) < pointCount);
        String dialogText;
        String positiveButtonText;

        if (isStart)
        {
            if (app.sessionMode != 0)
            {
                dialogText = "Are you sure you want to clear the start point? \n\nThis will default to auto-start mode.";
                positiveButtonText = "Yes, Clear Start";
            }
            else
            {
                dialogText = "Are you sure you want to clear the start/finish point? \n\nLap timing will not function for this track until you set this point again.";
                positiveButtonText = "Yes, Clear Start/Finish";
            }
        }
        else if (isFinish)
        {
            dialogText = "Are you sure you want to clear the finish point? \n\nRun timing will not end automatically unless you set this point again.";
            positiveButtonText = "Yes, Clear Finish";
        }
        else if (isPit)
        {
            dialogText = "Are you sure you want to clear this pit lane trigger? \n\nPit lane speed monitoring will not work unless you set this point again.";
            positiveButtonText = "Yes, Clear Pit Trigger";
        }
        else
        {
            dialogText = "Are you sure you want to remove this sector split?";
            positiveButtonText = "Yes, Delete Sector";
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        dialog.setMessage(dialogText);
        dialog.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                // Only a cleared start in a non-zero session mode shows auto start; every other
                // cleared field, including shifted splits, gets empty text.
                String autoStartString = (isStart && (app.sessionMode != 0)) ? "auto start" : "";
                setPoint(point, 0, 0, autoStartString, -1, 1);
                if (isSplit)
                {
                    if (needShift)
                    {
                        // With pointCount 4 and point 1, split 2 is copied into 1 and split 3 into
                        // 2, then pointCount drops to 3 and row 3 is hidden.
                        for (int j = point;(j+1) < pointCount; j++)
                            setPoint(j, getLatitude(j+1), getLongitude(j+1), autoStartString, getHeading(j+1), getTolerance(j+1));
                    }
                    // Non-split points keep their row visible after clearing, so only splits
                    // change pointCount and visibility.
                    pointCount--;
                    updateVisibility();
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("No, Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Looks up the views of one point's row, stores them in the slot from toIndex and wires its
     * delete, set point and tolerance buttons.
     */
    private void bindPoint (int point)
    {
        OurApp app = (OurApp) getApplicationContext();
        int index = toIndex(point);
        boolean isPit = (point == -3) || (point == -4);

        // The matching layout field must already be assigned before this runs; onCreate does that
        // for each row just before calling bindPoint.
        LinearLayout parentLayout = null;
        switch (point)
        {
            case -2:
                parentLayout = startPointLayout;
                break;
            case -1:
                parentLayout = finishPointLayout;
                break;
            case -3:
                parentLayout = pitEntryLayout;
                break;
            case -4:
                parentLayout = pitExitLayout;
                break;
            default:
                if ((point >= 0) && (point < pointLayouts.length))
                    parentLayout = pointLayouts[point];
                break;
        }

        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange (View v, boolean hasFocus)
            {
                // On focus, any text that is not a plain signed decimal, such as the auto start or
                // auto heading placeholders, is cleared so the user types into an empty field.
                if (hasFocus)
                {
                    EditText editText = (EditText) v;
                    String text = editText.getText().toString().replace(',', '.');   // account for alternative locales and non-US keypads
                    if (!text.matches("-?\\d+(\\.\\d+)?"))
                        editText.setText("");
                }
            }
        };

        labelTexts[index] = parentLayout.findViewById(R.id.text_label);

        deleteButtons[index] = parentLayout.findViewById(R.id.button_delete);
        deleteButtons[index].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                confirmDelete(point);
            }
        });

        latitudeEdits[index] = parentLayout.findViewById(R.id.edit_latitude);
        latitudeEdits[index].setOnFocusChangeListener(onFocusChangeListener);

        longitudeEdits[index] = parentLayout.findViewById(R.id.edit_longitude);
        longitudeEdits[index].setOnFocusChangeListener(onFocusChangeListener);

        headingEdits[index] = parentLayout.findViewById(R.id.edit_heading);
        // Pit triggers have no heading field in use, so it is hidden and never gets the focus
        // listener.
        if (isPit)
            headingEdits[index].setVisibility(View.GONE);
        else
        {
            headingEdits[index].setVisibility(View.VISIBLE);
            headingEdits[index].setOnFocusChangeListener(onFocusChangeListener);
        }

        setPointButtons[index] = parentLayout.findViewById(R.id.button_setpoint);
        setPointButtons[index].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Saves first so the current edits are in the track file before the map screen
                // opens.
                saveTrack();

                int trackPoint = point;
                // In mode 0 the start row holds the combined start/finish point, which loadTrack
                // reads from the finish fields and saveTrack writes as point -1, so the map screen
                // is sent -1.
                if ((app.sessionMode == 0) && (point == -2))
                    trackPoint = -1;

                Intent intent = new Intent(TrackEditActivity.this, TrackMapActivity.class);
                intent.putExtra("TrackID", trackId);
                intent.putExtra("TrackType", trackType);
                intent.putExtra("TrackPoint", trackPoint);

                // ask for a new point when no position has been set yet
                double tempLatitude = getLatitude(point);
                double tempLongitude = getLongitude(point);
                intent.putExtra("SetNewPoint", !((tempLatitude >= 0.0001) || (tempLatitude <= -0.0001) || (tempLongitude >= 0.0001) || (tempLongitude <= -0.0001)));

                startActivity(intent);
            }
        });

        narrowToleranceButtons[index] = parentLayout.findViewById(R.id.button_tolerance_narrow);
        narrowToleranceButtons[index].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                setTolerance(point, 2);
            }
        });

        standardToleranceButtons[index] = parentLayout.findViewById(R.id.button_tolerance_standard);
        standardToleranceButtons[index].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                setTolerance(point, 1);
            }
        });

        wideToleranceButtons[index] = parentLayout.findViewById(R.id.button_tolerance_wide);
        wideToleranceButtons[index].setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                setTolerance(point, 3);
            }
        });

        // Every row starts at standard tolerance until loadTrack fills in stored values.
        setTolerance(point, 1);
    }


    /**
     * Picks the track type and id from the session mode, loads its data and fills every row; on
     * failure it closes the activity instead.
     */
    private void loadTrack ()
    {
        OurApp app = (OurApp) getApplicationContext();

        // Mode 0 maps to type 0 with the circuit id, mode 1 to type 1 with the segment id and mode
        // 3 to type 2 with the trail id; any other mode leaves both at -1 so nothing is loaded.
        switch (app.sessionMode)
        {
            case 0:
                trackType = 0;
                trackId = app.circuitId;
                break;
            case 1:
                trackType = 1;
                trackId = app.segmentId;
                break;
            case 3:
                trackType = 2;
                trackId = app.trailId;
                break;
            default:
                trackType = -1;
                trackId = -1;
                break;
        }

        TrackRecord.TrackData trackData = null;
        if ((trackType >= 0) && (trackId >= 0))
            trackData = TrackRecord.loadFromFile(trackId, trackType);

        if (trackData == null)
        {
            Log.e("TrackAddict", String.format(Locale.US,"Failed to load track data for track # %d (type %d)!", trackId, trackType));
            loadFailed = true;
            trackType = -1;
            trackId = -1;
            // Returning right after finish leaves the rows as they were, and loadFailed stops the
            // following onPause from saving over the file.
            finish();
            return;
        }

        trackName.setText(trackData.name);

        // A best lap time of 0.0001 seconds or less counts as none, so the personal best panel is
        // hidden.
        if (trackData.bestLapTime > 0.0001)
        {
            personalBestText.setText("Personal Best: " + Core.timeSecondsToString(trackData.bestLapTime, 3, 2) + " on " + trackData.bestLapTimestamp);
            personalBestLayout.setVisibility(View.VISIBLE);
        }
        else
            personalBestLayout.setVisibility(View.GONE);

        double latitude, longitude, heading;
        int tolerance;
        String autoStartString;
        // The start row shows the stored start point in non-zero modes but the stored finish point
        // in mode 0, where one line serves as both.
        if (app.sessionMode != 0)
        {
            autoStartString = "auto start";
            latitude = trackData.startLatitude;
            longitude = trackData.startLongitude;
            heading = trackData.startHeading;
            tolerance = trackData.startTolerance;
        }
        else
        {
            autoStartString = "";
            latitude = trackData.finishLatitude;
            longitude = trackData.finishLongitude;
            heading = trackData.finishHeading;
            tolerance = trackData.finishTolerance;
        }
        setPoint(-2, latitude, longitude, autoStartString, heading, tolerance);

        pointCount = 0;
        // All 14 rows are filled even when unused, but pointCount only counts leading set splits;
        // with splits set, set, unset, set the count stops at 2 because pointCount no longer
        // equals i at index 3.
        for (int i=0; i<14; i++)
        {
            setPoint(i, trackData.pointLatitude[i], trackData.pointLongitude[i], "", trackData.pointHeading[i], trackData.pointTolerance[i]);
            if ((pointCount == i) && ((trackData.pointLatitude[i] >= 0.0001) || (trackData.pointLatitude[i] <= -0.0001) || (trackData.pointLongitude[i] >= 0.0001) || (trackData.pointLongitude[i] <= -0.0001)))
                pointCount++;
        }

        if (app.sessionMode != 0)
            setPoint(-1, trackData.finishLatitude, trackData.finishLongitude, "", trackData.finishHeading, trackData.finishTolerance);

        // Pit rows always get -1 as heading, so their hidden heading field holds the auto heading
        // text.
        setPoint(-3, trackData.pitEntryLatitude, trackData.pitEntryLongitude, "", -1, trackData.pitEntryTolerance);
        setPoint(-4, trackData.pitExitLatitude, trackData.pitExitLongitude, "", -1, trackData.pitExitTolerance);
    }


    /**
     * Reads every row back from the widgets and writes the whole track, so any unsaved change in
     * the fields is persisted on each call.
     */
    private void saveTrack ()
    {
        if (loadFailed)
            return;

        OurApp app = (OurApp) getApplicationContext();

        TrackRecord trackRecord = new TrackRecord(trackType);
        trackRecord.setName(trackId, trackName.getText().toString());
        // The start row is stored as the finish point -1 in mode 0 and as the start point -2
        // otherwise, matching how loadTrack filled it.
        trackRecord.setPoint(trackId, getLatitude(-2), getLongitude(-2), (float)getHeading(-2), getTolerance(-2), app.sessionMode == 0 ? -1 : -2);

        // unused split slots are written as cleared points
        for (int i = 0; i < 16; i++)
        {
            double latitude, longitude;
            int tolerance;
            float heading;
            // Indices 14 and 15 are never below pointCount, whose maximum is 14, so they are
            // always written as cleared.
            if (i < pointCount)
            {
                latitude = getLatitude(i);
                longitude = getLongitude(i);
                heading = (float)getHeading(i);
                tolerance = getTolerance(i);
            }
            else
            {
                latitude = 0;
                longitude = 0;
                heading = -1f;
                tolerance = 0;
            }
            trackRecord.setPoint(trackId, latitude, longitude, heading, tolerance, i);
        }

        // The finish row exists only outside mode 0, so writing it in mode 0 would overwrite the
        // combined start/finish just saved as -1.
        if (app.sessionMode != 0)
            trackRecord.setPoint(trackId, getLatitude(-1), getLongitude(-1), (float)getHeading(-1), getTolerance(-1), -1);

        trackRecord.setPoint(trackId, getLatitude(-3), getLongitude(-3), (float)getHeading(-3), getTolerance(-3), -3);
        trackRecord.setPoint(trackId, getLatitude(-4), getLongitude(-4), (float)getHeading(-4), getTolerance(-4), -4);

        trackRecord.save();

        TrackRecord.autoUpdate(trackId, trackType, false, true);
    }


    /**
     * Builds the view hierarchy and binds every row once; track data is loaded later in onResume
     * so it is re-read on every return to this screen.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackedit);

        headerLayout = findViewById(R.id.layout_header);
        headerTitle = headerLayout.findViewById(R.id.text_title);

        tabTitle = headerLayout.findViewById(R.id.text_tab_title);
        tabTitle.setText("EDIT\nTRACK");

        trackName = findViewById(R.id.edit_name);
        personalBestLayout = findViewById(R.id.layout_personalbest);
        personalBestText = findViewById(R.id.text_personalbest);

        personalBestResetButton = findViewById(R.id.button_personalbest_reset);
        personalBestResetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(TrackEditActivity.this, AlertDialog.THEME_HOLO_DARK);
                dialog.setMessage("Clear personal best lap data?");
                dialog.setPositiveButton("Yes, Reset It", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Saving before the reset keeps the user's edits, since loadTrack then
                        // rereads every row from the file.
                        saveTrack();
                        TrackRecord.resetBestLapInFile(trackId, trackType);
                        loadTrack();
                        refresh();
                    }
                });
                dialog.setNegativeButton("No, Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            }
        });
        
        startPointLayout = findViewById(R.id.layout_trackpoint_start);
        bindPoint(-2);

        pointLayouts[0] = findViewById(R.id.layout_trackpoint_a);
        pointLayouts[1] = findViewById(R.id.layout_trackpoint_b);
        pointLayouts[2] = findViewById(R.id.layout_trackpoint_c);
        pointLayouts[3] = findViewById(R.id.layout_trackpoint_d);
        pointLayouts[4] = findViewById(R.id.layout_trackpoint_e);
        pointLayouts[5] = findViewById(R.id.layout_trackpoint_f);
        pointLayouts[6] = findViewById(R.id.layout_trackpoint_g);
        pointLayouts[7] = findViewById(R.id.layout_trackpoint_h);
        pointLayouts[8] = findViewById(R.id.layout_trackpoint_i);
        pointLayouts[9] = findViewById(R.id.layout_trackpoint_j);
        pointLayouts[10] = findViewById(R.id.layout_trackpoint_k);
        pointLayouts[11] = findViewById(R.id.layout_trackpoint_l);
        pointLayouts[12] = findViewById(R.id.layout_trackpoint_m);
        pointLayouts[13] = findViewById(R.id.layout_trackpoint_n);
        for (int i=0; i<14; i++)
            bindPoint(i);

        addSplitSpacer = findViewById(R.id.image_addsplit_spacer);
        addSplitButton = findViewById(R.id.button_addsplit);
        addSplitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Capped at 14, the number of split rows; the newly shown row keeps whatever text
                // loadTrack last put in it.
                pointCount = Math.min(pointCount + 1, 14);
                refresh();
            }
        });

        finishPointLayout = findViewById(R.id.layout_trackpoint_finish);
        bindPoint(-1);

        pitEntryLayout = findViewById(R.id.layout_trackpoint_pit_entry);
        bindPoint(-3);
        pitExitLayout = findViewById(R.id.layout_trackpoint_pit_exit);
        bindPoint(-4);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The real count comes from loadTrack in onResume.
        pointCount = 0;
    }


    /**
     * Saves whenever the activity leaves the foreground, including on the way to the map screen
     * and after a failed load, where loadFailed makes this a no-op.
     */
    @Override
    protected void onPause ()
    {
        saveTrack();
        super.onPause();
    }


    @Override
    protected void onResume ()
    {
        super.onResume();

        OurApp app = (OurApp) getApplicationContext();
        app.attachContext(this);
        app.applyServiceFlags(253);

        headerTitle.setText(app.getSessionTitle().toUpperCase());

        // Cleared before each load so a track that loads after an earlier failure can be saved
        // again.
        loadFailed = false;

        // loadTrack must run before refresh because updateVisibility depends on the pointCount it
        // computes.
        loadTrack();
        refresh();
    }
}
