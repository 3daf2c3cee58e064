/*
 * Shows a live readout of OBD data channels and vehicle details, and lets the user toggle raw data
 * recording through the application object. onResume attaches this activity to OurApp, paints the
 * screen once and starts two background timers, and onPause cancels them. The 500 ms timer flips
 * blinkOn and repaints the record button and status lines, while the 100 ms timer rebuilds the
 * channel list. Both timer callbacks post their work to the UI thread because views may only be
 * touched there. A record click pins its message on the status line for ten seconds through
 * statusHoldUntil, which the blink repaint respects.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ObdMonActivity extends Activity {
    private RelativeLayout headerLayout;
    private TextView titleText;
    private TextView tabTitleText;
    private Button recordButton;
    private TextView statusText;
    private TextView dataText;
    private TextView vehicleText;
    private TextView vinText;
    private TextView osIdText;
    private TextView cvnText;
    private TextView protocolText;

    /**
     * Both timers are null while paused; a non-null value means that timer is scheduled, which
     * setTimersRunning checks so it never starts a second one.
     */
    private Timer blinkTimer = null;
    private Timer refreshTimer = null;
    /**
     * Flipped on every blink tick; while recording it switches the button between the two record
     * drawables.
     */
    private boolean blinkOn = false;
    /**
     * Time in seconds, from AppUtils.currentTimeSeconds, before which updateStatusViews must not
     * overwrite the status line; the initial 0.0 lets the first repaint write it.
     */
    private double statusHoldUntil = 0.0;

    @Override
    public void onBackPressed() {
        // turn off data logging
        OurApp application = ((OurApp) getApplicationContext());
        // Recording is switched off before the activity finishes.
        application.startDataRecording(false);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obdmon);

        // get references to the header layout and title text item
        headerLayout = findViewById(R.id.layout_header);
        titleText = headerLayout.findViewById(R.id.text_title);
        titleText.setText("RAW DATA");
        tabTitleText = headerLayout.findViewById(R.id.text_tab_title);
        tabTitleText.setText("LIVE\nMONITOR");

        // setup the button handler
        recordButton = findViewById(R.id.button_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle the logging state
                OurApp application = ((OurApp) getApplicationContext());
                String newStatus = null;
                // The recording flag decides which way the toggle goes. The message is then held,
                // e.g. a click at t=100.0 holds it until 110.0, so blink repaints from 100.5 to
                // 109.5 leave it in place.
                if (application.recording) {
                    application.startDataRecording(false);
                    newStatus = "Recording stopped";
                }
                else {
                    application.startDataRecording(true);
                    newStatus = "Recording raw data log... (no lap timing)";
                }
                // keep this message on the status line for 10 seconds
                statusHoldUntil = AppUtils.currentTimeSeconds() + 10.0;
                // statusText is assigned later in onCreate, but this listener only runs on a
                // click, after onCreate has finished.
                statusText.setTextColor(getResources().getColor(R.color.white));
                statusText.setText(newStatus);
            }
        });

        // get references to the other controls
        statusText = findViewById(R.id.text_status);
        dataText = findViewById(R.id.text_data);
        vehicleText = findViewById(R.id.text_vehicle);
        vinText = findViewById(R.id.text_vin);
        osIdText = findViewById(R.id.text_osid);
        cvnText = findViewById(R.id.text_cvns);
        protocolText = findViewById(R.id.text_protocol);

        // make sure the screen doesn't lock up while we're on this screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        // kill the timers which perform the blinking and refreshing
        setTimersRunning(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // grab the app context and set the current activity
        OurApp application = ((OurApp) getApplicationContext());
        // Runs on every resume, so the application is pointed back at this activity when returning
        // from another screen.
        application.attachContext(this);
        application.applyServiceFlags(253);

        // refresh the screen and start the timers
        updateStatusViews();
        updateDataText();
        setTimersRunning(true);

    }

    /**
     * Called from the refresh timer's background thread, so the view update is posted to the UI
     * thread.
     */
    private void refreshDataOnUiThread() {
        // run the update on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDataText();
            }
        });
    }

    private void toggleBlink() {
        // the views are changed, so run on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flip happens inside the UI runnable, so blinkOn is only read and written on
                // the UI thread.
                blinkOn = !blinkOn;
                updateStatusViews();
            }
        });
    }

    private void setTimersRunning(boolean running) {
        if (running) {
            // The null checks make repeated starts harmless; each timer is created once and lives
            // until it is cancelled.
            if (blinkTimer == null) {
                // 500ms blink for the statuses
                blinkTimer = new Timer();
                // Delay 0 fires the first blink at once, then every 500 ms, so a full on/off cycle
                // of the record button takes one second.
                blinkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        toggleBlink();
                    }
                }, 0, 500);
            }
            if (refreshTimer == null) {
                // 100ms = 10 Hz update rate
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // kick off the refresh on the UI thread (screen update, readout of current values)
                        refreshDataOnUiThread();
                    }
                }, 0, 100);
            }
        }
        else {
            if (blinkTimer != null) {
                // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared
                // and the next resume creates a new one.
                blinkTimer.cancel();
                blinkTimer = null;
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    private void updateStatusViews() {
        // set the record button state
        OurApp application = ((OurApp) getApplicationContext());
        // While recording, the drawable depends on blinkOn and changes on each 500 ms tick; when
        // idle it stays the same.
        if (application.recording) {
            recordButton.setBackground(getResources().getDrawable(blinkOn ? R.drawable.record_bluered : R.drawable.record_blue));
        }
        else {
            recordButton.setBackground(getResources().getDrawable(R.drawable.record_red));
        }

        // determine if the system is running or not
        String statusString = null;
        OurApp.ObdStatus status = application.getObdStatus();
        // Below status level 1 no vehicle query is made, and every vehicle line below is hidden.
        boolean shouldFetchVehicleInfo = (status.statusLevel >= 1);

        // if the status can be clobbered, update it
        if (AppUtils.currentTimeSeconds() >= statusHoldUntil) {
            // Skipped while a record-click message is held; once the hold time passes, the next
            // blink tick brings back the OBD status and its colour.
            statusText.setText("OBD: " + status.statusText);
            statusText.setTextColor(getResources().getColor(status.colorRes));
        }

        // get and show the protocol if there is one
        statusString = null;
        if (shouldFetchVehicleInfo) {
            statusString = application.dataHub.getVehicleProtocol();
        }
        // Only null hides the protocol; unlike the other lines, an empty string is still shown.
        if (statusString != null) {
            protocolText.setText(statusString);
            protocolText.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the space of the protocol and vehicle lines, while the VIN, OS ID
            // and CVN lines below use GONE and collapse.
            protocolText.setVisibility(View.INVISIBLE);
        }

        // get and show (or hide) the vehicle description
        statusString = null;
        if (shouldFetchVehicleInfo) {
            statusString = application.dataHub.getVehicleDescription(true, true);
        }
        if (statusString != null && statusString.length() > 0) {
            vehicleText.setText(statusString);
            vehicleText.setVisibility(View.VISIBLE);
        }
        else {
            vehicleText.setVisibility(View.INVISIBLE);
        }

        // get and show (or hide) the vehicle VIN
        statusString = null;
        if (shouldFetchVehicleInfo) {
            statusString = application.dataHub.getVehicleVin();
        }
        if (statusString != null && statusString.length() > 0) {
            vinText.setText("VIN: " + statusString);
            vinText.setVisibility(View.VISIBLE);
        }
        else {
            vinText.setVisibility(View.GONE);
        }

        // get and show (or hide) the vehicle OSIDs
        statusString = null;
        if (shouldFetchVehicleInfo) {
            statusString = application.dataHub.getVehicleOsids();
        }
        if (statusString != null && statusString.length() > 0) {
            osIdText.setText("OS IDs: " + statusString);
            osIdText.setVisibility(View.VISIBLE);
        }
        else {
            osIdText.setVisibility(View.GONE);
        }

        // get and show (or hide) the vehicle CVNs
        statusString = null;
        if (shouldFetchVehicleInfo) {
            statusString = application.dataHub.getVehicleCvns();
        }
        if (statusString != null && statusString.length() > 0) {
            cvnText.setText("Calibration VNs: " + statusString);
            cvnText.setVisibility(View.VISIBLE);
        }
        else {
            cvnText.setVisibility(View.GONE);
        }
    }

    private void updateDataText() {
        // update the data display
        OurApp application = ((OurApp) getApplicationContext());
        String text = "";
        // Labels are read in index order, up to 256 channels; the first null or empty label ends
        // the list, so no channel after a gap is shown.
        for (int channelIndex = 0; channelIndex < 256; channelIndex++) {
            String channelName = application.dataHub.getDataChannelLabel(channelIndex);
            if (channelName == null || channelName.isEmpty()) {
                break;
            }
            // Lower-cased with Locale.US only for the prefix tests, while the original label is
            // what gets displayed; timing, lap, sector, GPS position and update, roll and pitch
            // channels are skipped.
            String name = channelName.toLowerCase(Locale.US);
            if (name.startsWith("time ")) continue;
            else if (name.startsWith("lap")) continue;
            else if (name.startsWith("predicted lap time")) continue;
            else if (name.startsWith("predicted vs best lap")) continue;
            else if (name.startsWith("gps_update")) continue;
            else if (name.startsWith("gps_delay")) continue;
            else if (name.startsWith("latitude")) continue;
            else if (name.startsWith("longitude")) continue;
            else if (name.startsWith("obd_update")) continue;
            else if (name.startsWith("sector")) continue;
            else if (name.startsWith("speed vs")) continue;
            else if (name.startsWith("roll ")) continue;
            else if (name.startsWith("pitch ")) continue;

            // get the channel value and display it
            double channelValue = application.dataHub.getDataValue(channelIndex);
            // Accel channels get a forced sign, e.g. 0.5 shows as +0.50 and -0.25 as -0.25; other
            // channels show two decimals, e.g. 12.3 as 12.30. Every line ends with a newline, the
            // last one included.
            text += channelName + ":  " +
                    String.format(Locale.US, name.startsWith("accel ") ? "%+.02f" : "%.02f", channelValue) + "\n";
        }
        dataText.setText(text);
    }
}
