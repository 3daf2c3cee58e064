/*
 * Stores one track point (a start, finish or numbered split) in the track file, either at the
 * current GPS location or at a spot offset from it by a heading and distance. A Timer runs from
 * onResume until onPause and fires every 100 ms; each tick copies the app's compass heading into
 * the angle box through the UI thread while the compass toggle is on. Touching the box or pressing
 * the off button stops that. Both set buttons reject missing or inaccurate fixes, call
 * TrackRecord.setPointInFile and close the activity. Track id, type, point index and the compass
 * toggle come from the launching intent and are kept across recreation.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.hpt.AppUtils;

import core.Core;
import core.TrackRecord;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TrackSetActivity extends Activity
{
    /**
     * Track identity handed in by the launching intent; -1 stays when the extra is absent.
     */
    private int trackId = -1;
    /**
     * Track type; onResume labels a point of -1 as START/FINISH when this is 0 and as FINISH
     * otherwise.
     */
    private int trackType = 0;
    /**
     * Point to set: -2 is labelled START, -1 START/FINISH or FINISH, and 0 and up is a split whose
     * label is one higher, so 2 reads "SPLIT 3".
     */
    private int trackPoint = -1;

    private RelativeLayout headerLayout;
    private TextView titleView;
    private TextView tabTitleView;

    private Button setHereButton;

    private EditText nearAngleEdit;
    private TextView nearAngleLabel;
    private TextView nearCompassText;
    private Button compassOffButton;
    private Button compassOnButton;
    private SeekBar distanceBar;
    private TextView distanceText;
    private Button setNearButton;

    /**
     * When true, each timer tick overwrites the angle box with the compass heading; it is restored
     * from saved state so a rotation keeps the user's choice.
     */
    private boolean compassEnabled = true;
    private Timer updateTimer = null;
    /**
     * Becomes true on the first non-negative compass heading and then stays true, so the compass
     * controls are shown once and never hidden again until onCreate runs.
     */
    private boolean gotGpsFix = false;

    /**
     * Work done on the UI thread for each timer tick, because refreshFromGps writes to views.
     */
    private Runnable updateTask = new Runnable()
    {
        @Override
        public void run()
        {
            refreshFromGps();
        }
    };

    /**
     * Called from the Timer's background thread; hands the refresh to the UI thread rather than
     * touching views directly.
     */
    private void postUpdate()
    {
        runOnUiThread(updateTask);
    }

    /**
     * Highlights the off or on button to match the new state, then records it so the next
     * refreshFromGps knows whether to write the heading.
     */
    private void setCompassEnabled(boolean enabled)
    {
        OurApp app = (OurApp)getApplicationContext();

        if(enabled)
        {
            OurApp.setButtonActive(this, compassOffButton, false);
            OurApp.setButtonActive(this, compassOnButton, true);
        }
        else
        {
            OurApp.setButtonActive(this, compassOffButton, true);
            OurApp.setButtonActive(this, compassOnButton, false);
        }

        compassEnabled = enabled;
    }

    private void updateCompassVisibility()
    {
        // INVISIBLE rather than GONE, so the hidden compass controls keep their space and the
        // layout does not shift when the first heading arrives.
        int vis = (gotGpsFix ? View.VISIBLE : View.INVISIBLE);
        nearCompassText.setVisibility(vis);
        compassOffButton.setVisibility(vis);
        compassOnButton.setVisibility(vis);
    }

    private void setUpdatesRunning(boolean run)
    {
        // The null check keeps a second onResume from starting a second timer while one already
        // runs.
        if(run && (updateTimer == null))
        {
            updateTimer = new Timer();
            updateTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    postUpdate();
                }
            }, 0, 100);	// run 10 times/second
        }
        else if(!run)
        {
            // Cancelling stops the ticks while paused; nulling lets the next onResume create a
            // fresh Timer, since a cancelled one can't be scheduled again.
            if(updateTimer != null)
            {
                updateTimer.cancel();
                updateTimer = null;
            }
        }
    }

    private void updateHeadingText()
    {
        // Read the heading angle in the edit box
        String text = nearAngleEdit.getText().toString();
        // An empty or unparseable box gives -1, the same value used elsewhere in this activity to
        // mean no heading.
        float gpsHeading = AppUtils.parseFloat(text, -1);

        nearAngleLabel.setText(Core.gpsHeadingToString(gpsHeading, false));
    }

    private void refreshFromGps()
    {
        OurApp app = (OurApp)getApplicationContext();

        // A negative heading is treated as no reading: the box and visibility are left unchanged
        // and only the label is refreshed.
        float compassHeading = app.getCompassHeading();
        if(compassHeading >= 0)
        {
            if(!gotGpsFix)
            {
                gotGpsFix = true;
                updateCompassVisibility();
            }

            // Skipped once the user has touched the box or chosen off, so typed angles are not
            // overwritten ten times a second.
            if(compassEnabled)
                nearAngleEdit.setText(String.format(Locale.US, "%d", Math.round(compassHeading)));
        }

        updateHeadingText();
    }

    private void updateDistanceText()
    {
        OurApp app = (OurApp)getApplicationContext();
        // The bar position is treated as meters; with English units it is divided by 0.3048, so a
        // position of 30 shows "30.0 meters" or rounds 98.4 to "98 feet".
        double dist = distanceBar.getProgress();
        String text;

        if(app.units == 1)
        {
            // Metric
            text = String.format(Locale.US, "%.01f meters", dist);
        }
        else
        {
            // English
            dist = dist / 0.3048;
            text = String.format(Locale.US, "%d feet", (int)Math.round(dist));
        }

        distanceText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackset);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A fresh start reads the intent; a recreation reads saved state instead, which also holds
        // the compass toggle that the intent never carries.
        if(savedInstanceState == null)
        {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null)
            {
                trackId = bundle.getInt("TrackID", trackId);
                trackType = bundle.getInt("TrackType", trackType);
                trackPoint = bundle.getInt("TrackPoint", trackPoint);
            }
        }
        else
        {
            trackId = savedInstanceState.getInt("TrackID", trackId);
            trackType = savedInstanceState.getInt("TrackType", trackType);
            trackPoint = savedInstanceState.getInt("TrackPoint", trackPoint);
            compassEnabled = savedInstanceState.getBoolean("CompassEnabled", compassEnabled);
        }

        headerLayout = (RelativeLayout)findViewById(R.id.layout_header);
        titleView = (TextView)headerLayout.findViewById(R.id.text_title);
        tabTitleView = (TextView)headerLayout.findViewById(R.id.text_tab_title);
        tabTitleView.setText("SET\nPOINT");

        setHereButton = (Button)findViewById(R.id.button_set_here);
        setHereButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OurApp app = (OurApp)getApplicationContext();

                // A fix whose accuracy radius is 20 meters or more is refused, so the stored point
                // is not placed from a poor reading.
                Location location = app.getLastLocation();
                if(location == null)
                {
                    AppUtils.showMessage(TrackSetActivity.this, "No GPS signal. Unable to set point!");
                    return;
                }
                else if(location.getAccuracy() >= 20)
                {
                    AppUtils.showMessage(TrackSetActivity.this, "Poor GPS signal. Unable to set point!");
                    return;
                }

                double lat = location.getLatitude();
                double lon = location.getLongitude();

                // The location is written unchanged, with no heading or distance offset.
                TrackRecord.setPointInFile(trackId, trackType, lat, lon, -1, -1, trackPoint);

                finish();
            }
        });

        nearAngleEdit = (EditText)findViewById(R.id.edit_set_near_angle);
        nearAngleEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Turn off compass updates
                setCompassEnabled(false);

                // The event is still passed to the view so the box keeps its normal focus and
                // cursor behaviour after the compass is switched off.
                return v.onTouchEvent(event);
            }
        });

        nearAngleLabel = (TextView)findViewById(R.id.text_set_near_angle_label);

        nearCompassText = (TextView)findViewById(R.id.text_set_near_compass);
        compassOffButton = (Button)findViewById(R.id.button_set_near_compass_off);
        compassOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setCompassEnabled(false);
            }
        });

        compassOnButton = (Button)findViewById(R.id.button_set_near_compass_on);
        compassOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setCompassEnabled(true);
            }
        });

        distanceBar = (SeekBar)findViewById(R.id.bar_set_near_dist);
        distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags refresh the text here; the initial text is written by onResume.
                if (fromUser)
                    updateDistanceText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        distanceText = (TextView)findViewById(R.id.text_set_near_dist);

        setNearButton = (Button)findViewById(R.id.button_set_near);
        setNearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OurApp app = (OurApp)getApplicationContext();

                Location location = app.getLastLocation();
                if(location == null)
                {
                    AppUtils.showMessage(TrackSetActivity.this, "No GPS signal. Unable to set point!");
                    return;
                }
                else if(location.getAccuracy() >= 20)
                {
                    AppUtils.showMessage(TrackSetActivity.this, "Poor GPS signal. Unable to set point!");
                    return;
                }

                double lat = location.getLatitude();
                double lon = location.getLongitude();

                // Read the heading angle in the edit box
                String angleText = nearAngleEdit.getText().toString();
                // Read separately from the label path; an empty or invalid box yields -1, which
                // skips the offset below.
                double gpsHeading = AppUtils.parseDouble(angleText, -1);

                // Read the distance from the progress bar
                double gpsDist = distanceBar.getProgress();

                // With a zero distance or no heading the point falls back to the current location,
                // like the set-here button.
                if(gpsDist > 0 && gpsHeading >= 0)
                {
                    // Degrees to radians
                    double gpsX = gpsDist * Math.sin(gpsHeading * 0.0174532925);
                    // Heading is measured from north: sin gives the east offset and cos the north
                    // offset, so 90 degrees at 10 meters gives x=10, y=0 and moves the point due
                    // east.
                    double gpsY = gpsDist * Math.cos(gpsHeading * 0.0174532925);
                    // The meter offsets, together with the current latitude, are passed to Core to
                    // get degree deltas, which are then added to the fix.
                    double dlon = Core.gpsGetLonDegrees(gpsX, lat);
                    double dlat = Core.gpsGetLatDegrees(gpsY, lat);
                    lat += dlat;
                    lon += dlon;
                }

                TrackRecord.setPointInFile(trackId, trackType, lat, lon, -1, -1, trackPoint);

                finish();
            }
        });

        // Keep the screen awake
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts hidden until refreshFromGps sees a heading, and reapplies the possibly restored
        // compass state to the two buttons.
        gotGpsFix = false;
        updateCompassVisibility();
        setCompassEnabled(compassEnabled);
    }

    @Override
    protected void onPause()
    {
        // Stops the ticks so no refresh is posted while the activity is in the background.
        setUpdatesRunning(false);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        OurApp app = (OurApp)getApplicationContext();
        app.attachContext(this);
        // Runs before the title is read and the timer started; every resume re-attaches this
        // activity to the app object.
        app.applyServiceFlags(3);

        String title = app.getSessionTitle();
        titleView.setText(title.toUpperCase());

        String subTitle;
        if(trackPoint == -2)
            subTitle = "SET\nSTART";
        else if(trackPoint == -1)
        {
            if(trackType == 0)
                subTitle = "SET\nSTART/FINISH";
            else
                subTitle = "SET\nFINISH";
        }
        else
            subTitle = String.format(Locale.US, "SET\nSPLIT %d", trackPoint + 1);

        tabTitleView.setText(subTitle);

        // Refreshes at once so the screen is current before the first timer tick, then shows the
        // distance text and starts the 100 ms updates.
        refreshFromGps();
        updateDistanceText();
        setUpdatesRunning(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Track fields and the compass toggle are saved under the same keys that onCreate reads
        // back.
        savedInstanceState.putInt("TrackID", trackId);
        savedInstanceState.putInt("TrackType", trackType);
        savedInstanceState.putInt("TrackPoint", trackPoint);
        savedInstanceState.putBoolean("CompassEnabled", compassEnabled);

        super.onSaveInstanceState(savedInstanceState);
    }
}
