/*
 * Drives the left-hand dashboard panel: a video status tile that swaps with a pit-speed tile, plus
 * three configurable data-channel tiles, all views the hosting activity's layout provides.
 * onActivityCreated binds the views and tap handlers, and onResume forces a full video/label
 * refresh before the first value refresh. After that, two timers run while resumed and each posts
 * work to the UI thread: a 500 ms blink toggle that also re-checks video state, and a 100 ms value
 * refresh of the pit and data tiles. The blink flag, the resolved channel indexes and the per-tile
 * flash and mark times are fields shared by these paths. Taps open the camera/resolution dialogs
 * or the dash setup screen when not recording, and on the record screen they mute the pending
 * alert for a tile.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.VideoCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DashLeftFragment extends Fragment {

    // Information about our fragment
    //
    private int dataAChannel, dataBChannel, dataCChannel;

    // UI
    //
    private RelativeLayout videoQualityLayout;
    private ImageView videoQualityImage;
    private ImageView videoQualityCorner;
    private TextView videoQualityText1;
    private TextView videoQualityText2;
    private TextView videoQualityTime;
    private TextView videoCameraText;
    private RelativeLayout pitSpeedLayout;
    private TextView pitSpeedText1;
    private TextView pitSpeedText2;
    private RelativeLayout dataALayout;
    private ImageView dataACorner;
    private TextView dataAText1;
    private TextView dataAText2;
    private RelativeLayout dataBLayout;
    private ImageView dataBCorner;
    private TextView dataBText1;
    private TextView dataBText2;
    private RelativeLayout dataCLayout;
    private ImageView dataCCorner;
    private TextView dataCText1;
    private TextView dataCText2;

    // Timer - used to update our time info twice per second
    //
    private Timer uiTimer = null;
    /**
     * Drives scheduleDataRefresh every 100 ms, making the value tiles refresh ten times per second
     * while resumed.
     */
    private Timer refreshTimer = null;
    /**
     * Flipped on the UI thread by toggleBlink; update methods read it once per pass so a tile
     * alternates red and black with a one-second period.
     */
    private boolean blinkOn = false;

    // State
    //
    private double lastFullRefreshTime = 0;
    /**
     * lastCameraIndex and layoutVersion hold the camera and data-hub layout version last shown, so
     * updateVideoQuality can skip work when neither changed; onResume sets layoutVersion to -1 to
     * defeat that check.
     */
    private int lastCameraIndex = -1, layoutVersion;
    /**
     * Per tile, the flash time is when the current over-threshold period began (-1 when not
     * flashing) and the mark time is when the user last tapped the tile; together they decide
     * whether an alert still plays.
     */
    private double pitFlashTime = -1, pitLastMarkMadeAt = -1;
    private double dataAFlashTime = -1, dataALastMarkMadeAt = -1;
    private double dataBFlashTime = -1, dataBLastMarkMadeAt = -1;
    private double dataCFlashTime = -1, dataCLastMarkMadeAt = -1;

    // =======================================================================================================
    //
    // onCreateView
    //
    // =======================================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated here but only looked up in onActivityCreated, through the activity,
        // so the ids must be unique in the activity's whole view tree.
        return inflater.inflate(R.layout.fragment_dashleft, container, false);
    }

    // =======================================================================================================
    //
    // onActivityCreated
    //
    // =======================================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();


        // Video quality / status
        //
        View.OnClickListener theListenerVQ0 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording() == false) showCameraDialog();
            };
        };

        videoQualityLayout = (RelativeLayout) activity.findViewById(R.id.layout_video_quality);
        videoQualityLayout.setOnClickListener(theListenerVQ0);

        videoQualityImage = (ImageView) activity.findViewById(R.id.image_video_quality);
        videoQualityImage.setOnClickListener(theListenerVQ0);

        videoQualityCorner = (ImageView) activity.findViewById(R.id.image_video_quality_corner);
        videoQualityCorner.setOnClickListener(theListenerVQ0);

        videoQualityText1 = (TextView) activity.findViewById(R.id.text_video_quality_a);
        videoQualityText1.setOnClickListener(theListenerVQ0);

        videoQualityText2 = (TextView) activity.findViewById(R.id.text_video_quality_b);
        videoQualityText2.setOnClickListener(theListenerVQ0);

        videoQualityTime = (TextView) activity.findViewById(R.id.text_video_quality_space);
        videoQualityTime.setOnClickListener(theListenerVQ0);

        videoCameraText = (TextView) activity.findViewById(R.id.text_video_camera);
        videoCameraText.setOnClickListener(theListenerVQ0);


        // Pit speed
        //
        View.OnClickListener theListenerPit0 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecordScreen()) markPitSpeed();
            }
        };

        pitSpeedLayout = (RelativeLayout) activity.findViewById(R.id.layout_pitspeed);
        pitSpeedLayout.setOnClickListener(theListenerPit0);

        pitSpeedText1 = (TextView) activity.findViewById(R.id.text_pitspeed_value);
        pitSpeedText1.setOnClickListener(theListenerPit0);

        pitSpeedText2 = (TextView) activity.findViewById(R.id.text_pitspeed_label);
        pitSpeedText2.setOnClickListener(theListenerPit0);


        // Data Channel A
        //
        View.OnClickListener theListenerDA0 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording() == false)
                    openDashSetup(0);
                else if (isRecordScreen()) markDataChannel(0);
            }
        };

        dataALayout = (RelativeLayout) activity.findViewById(R.id.layout_data_a);
        dataALayout.setOnClickListener(theListenerDA0);

        dataACorner = (ImageView) activity.findViewById(R.id.image_data_a_corner);
        dataACorner.setOnClickListener(theListenerDA0);

        dataAText1 = (TextView) activity.findViewById(R.id.text_data_a_value);
        dataAText1.setOnClickListener(theListenerDA0);

        dataAText2 = (TextView) activity.findViewById(R.id.text_data_a_label);
        dataAText2.setOnClickListener(theListenerDA0);


        // Data Channel B
        //
        View.OnClickListener theListenerDB0 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording() == false)
                    openDashSetup(1);
                else if (isRecordScreen()) markDataChannel(1);
            }
        };

        dataBLayout = (RelativeLayout) activity.findViewById(R.id.layout_data_b);
        dataBLayout.setOnClickListener(theListenerDB0);

        dataBCorner = (ImageView) activity.findViewById(R.id.image_data_b_corner);
        dataBCorner.setOnClickListener(theListenerDB0);

        dataBText1 = (TextView) activity.findViewById(R.id.text_data_b_value);
        dataBText1.setOnClickListener(theListenerDB0);

        dataBText2 = (TextView) activity.findViewById(R.id.text_data_b_label);
        dataBText2.setOnClickListener(theListenerDB0);


        // Data Channel C
        //
        View.OnClickListener theListenerDC0 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording() == false)
                    openDashSetup(2);
                else if (isRecordScreen()) markDataChannel(2);
            }
        };

        dataCLayout = (RelativeLayout) activity.findViewById(R.id.layout_data_c);
        dataCLayout.setOnClickListener(theListenerDC0);

        dataCCorner = (ImageView) activity.findViewById(R.id.image_data_c_corner);
        dataCCorner.setOnClickListener(theListenerDC0);

        dataCText1 = (TextView) activity.findViewById(R.id.text_data_c_value);
        dataCText1.setOnClickListener(theListenerDC0);

        dataCText2 = (TextView) activity.findViewById(R.id.text_data_c_label);
        dataCText2.setOnClickListener(theListenerDC0);
    }

    // =======================================================================================================
    //
    // onResume
    //
    // =======================================================================================================

    @Override
    public void onResume()
    {
        super.onResume();

        // Do our initial refresh
        //
        layoutVersion = -1;
        // Order matters: updateVideoQuality resolves the channel indexes and labels that
        // refreshAll then reads, and passing true bypasses its no-change check.
        updateVideoQuality(true);
        refreshAll();

        // The timers start at delay 0, so a blink toggle and a value refresh are posted right
        // after this initial refresh.
        setTimersRunning(true);
    }

    // =======================================================================================================
    //
    // onPause
    //
    // =======================================================================================================

    @Override
    public void onPause()
    {
        // Timers are cancelled before the superclass pause; a refresh already posted to the UI
        // thread can still run, which the activity checks in each update method tolerate.
        setTimersRunning(false);
        super.onPause();
    }

    // =======================================================================================================
    //
    // refreshAll
    //
    // =======================================================================================================

    void refreshAll()
    {
        // Recording state is read once and handed to all three tiles so they agree within one
        // pass; it only affects the placeholder text of unconfigured tiles.
        boolean notRecording = !isRecording();
        updatePitSpeed();
        updateDataChannel(0, notRecording);
        updateDataChannel(1, notRecording);
        updateDataChannel(2, notRecording);
    }

    // =======================================================================================================
    //
    // Private - setTimersRunning
    //
    // =======================================================================================================

    private void setTimersRunning(boolean isRunning)
    {
        // Create or destroy the timers as requested
        //
        if (isRunning) {
            // The null checks make repeated start calls harmless: an existing timer is kept rather
            // than doubled.
            if (uiTimer == null) {
                uiTimer = new Timer();
                // Timer tasks run on the timer's own background thread, so toggleBlink and
                // scheduleDataRefresh only post work to the UI thread and do no view changes
                // themselves.
                uiTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        toggleBlink();
                    }
                }, 0, 500);
            }

            if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scheduleDataRefresh();
                    }
                }, 0, 100);
            }

        } else {
            if (uiTimer != null) {
                // A cancelled Timer cannot be rescheduled, so the field is cleared and the next
                // start creates a fresh one.
                uiTimer.cancel();
                uiTimer = null;
            }

            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    // =======================================================================================================
    //
    // Private - updatePitSpeed
    //
    // =======================================================================================================

    private void updatePitSpeed()
    {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        final OurApp app = (OurApp)activity.getApplicationContext();

        boolean blinkFlag = blinkOn;

        // Make sure Pit Speed is enabled and we are recording
        //
        int pitStatus = app.alertPitMode == 0 || !isRecording() ? 0 : app.dataHub.sessionGetPitStatus();
        if (pitStatus != 2 && pitStatus != 3) {
            pitFlashTime = -1;
            pitSpeedLayout.setVisibility(View.GONE);
            videoQualityLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Status 3 is the only case that flashes and may alert; status 2 shows the speed on a
        // steady dark green background.
        boolean inPitLane = (pitStatus == 3);

        videoQualityLayout.setVisibility(View.GONE);
        pitSpeedLayout.setVisibility(View.VISIBLE);

        // Select the proper constants
        //
        double metersPerSec = 0;
        String speedUnits = "";

        // Units 0 selects miles per hour; any other value selects kilometres per hour.
        if (app.units == 0) {
            metersPerSec = 0.44704; // (mph * 0.44704 = m/s)
            speedUnits = "MPH";
        } else {
            metersPerSec = 0.277778; // (kph * 0.277778 = m/s)
            speedUnits = "KM/H";
        }

        //... Get the proper value, from GPS if available
        //
        Location loc = app.getLastLocation();

        // Location speed is in metres per second and is divided by the per-unit factor. Example:
        // 20 m/s gives 20 / 0.44704 = 44.7, shown as "45" MPH, or 20 / 0.277778 = 72.0, shown as
        // "72" KM/H. No location shows 0.
        double speed = (loc != null) ? loc.getSpeed() / metersPerSec : 0;
        String pitSpeedStr = String.format(Locale.US, "%.0f", speed);

        pitSpeedText1.setText(pitSpeedStr);
        pitSpeedText2.setText(speedUnits);

        // Check for flashing
        //
        int colorID = R.color.darkgreen;
        if (inPitLane) {
            colorID = blinkFlag ? R.color.red : R.color.black;
            double timeNow = AppUtils.currentTimeSeconds();

            // The flash start is kept across passes, so it marks when pit status 3 first appeared,
            // not the current time.
            if (pitFlashTime <= 0) pitFlashTime = timeNow;
            // A tap counts if it was made at most 30 seconds before the flash began, or any time
            // after. Example: flash starts at 100 s, a mark at 80 s gives 110 >= 100 and mutes the
            // alert; a mark at 60 s gives 90 < 100 and the alert can play.
            boolean flashed = pitLastMarkMadeAt + 30.0 >= pitFlashTime ? true : false;

            // Alerts only play on the record screen, never when pit mode is 1 and never once muted
            // by a tap; the last argument is true only for pit mode 3.
            if (isRecordScreen()) {
                if (app.alertPitMode != 1 && !flashed)
                    AlertPlayer.playAlertIfDue(activity, AlertPlayer.AlertType.Speed, 0, app.alertPitMode == 3);
            }
        } else {
            pitFlashTime = -1;
        }

        // Set the color
        //
        pitSpeedLayout.setBackgroundColor(getResources().getColor(colorID));
    }

    // =======================================================================================================
    //
    // Private - updateDataChannel
    //
    // =======================================================================================================

    private void updateDataChannel(int channel, boolean notRecording)
    {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        final OurApp app = (OurApp)activity.getApplicationContext();

        boolean blinkFlag = blinkOn;

        int label1Color = 0;
        int color = R.color.black;
        double dataValue = 0;

        // Find the proper internal fields and copy to convenience variables
        //
        TextView dcText1, dcText2;
        RelativeLayout dcLayout;
        int dcDataChannel;
        String dcChannelCode;
        boolean dcDecimal;
        double dcFlashTime, dcLastMarkMadeAt, dcTrigger;
        boolean dcTriggerHigh;

        if (channel == 2) {
            dcText1 = dataCText1; dcText2 = dataCText2; dcLayout = dataCLayout; dcDataChannel = dataCChannel; dcLastMarkMadeAt = dataCLastMarkMadeAt;
            dcChannelCode = app.dashDataChanC; dcDecimal = app.dashDataDecimalC; dcTrigger = app.dashDataTriggerC; dcTriggerHigh = app.dashDataTriggerHighC; dcFlashTime = dataCFlashTime;
        } else if (channel == 1) {
            dcText1 = dataBText1; dcText2 = dataBText2; dcLayout = dataBLayout; dcDataChannel = dataBChannel; dcLastMarkMadeAt = dataBLastMarkMadeAt;
            dcChannelCode = app.dashDataChanB; dcDecimal = app.dashDataDecimalB; dcTrigger = app.dashDataTriggerB; dcTriggerHigh = app.dashDataTriggerHighB; dcFlashTime = dataBFlashTime;
        } else {
            dcText1 = dataAText1; dcText2 = dataAText2; dcLayout = dataALayout; dcDataChannel = dataAChannel; dcLastMarkMadeAt = dataALastMarkMadeAt;
            dcChannelCode = app.dashDataChanA; dcDecimal = app.dashDataDecimalA; dcTrigger = app.dashDataTriggerA; dcTriggerHigh = app.dashDataTriggerHighA; dcFlashTime = dataAFlashTime;
        }

        // Get the value / color
        //
        String dcValue = "";
        // A negative index means no channel is configured; otherwise the live value, a dynamic
        // label and a dynamic colour are fetched from the data hub by index.
        if (dcDataChannel >= 0) {
            dataValue = app.dataHub.getDataValue(dcDataChannel);

            // Get dynamic label and color if specified
            //
            String dynLabel = app.dataHub.getDataChannelDynamicDisplayLabel(dcDataChannel);
            // An empty or null dynamic label leaves the label text set by updateVideoQuality
            // unchanged.
            if (dynLabel != null && dynLabel.length() > 0) dcText2.setText(dynLabel);
            label1Color = app.dataHub.getDataChannelDynamicColor(dcDataChannel);

            // Check for flashing
            //
            boolean overTrigger = (dcTriggerHigh ? (dataValue >= dcTrigger) : (dataValue <= dcTrigger));

            if (overTrigger) {
                // Over the trigger, the background blinks between red and the default black in
                // step with blinkOn.
                color = blinkFlag ? R.color.red : color;
                double timeNow = AppUtils.currentTimeSeconds();

                if (dcFlashTime <= 0) dcFlashTime = timeNow;
                // Same 30-second mute rule as the pit tile, using this tile's own flash start and
                // last tap time.
                boolean flashed = dcLastMarkMadeAt + 30.0 >= dcFlashTime ? true : false;

                if (isRecordScreen()) {
                    // Dash mode 0 or 1 never plays an alert; the channel index is passed so the
                    // alert can refer to this channel, and the last argument is true only for mode
                    // 3.
                    if (app.alertDashMode != 0 && app.alertDashMode != 1 && !flashed)
                        AlertPlayer.playAlertIfDue(activity, AlertPlayer.AlertType.Dash, dcDataChannel, app.alertDashMode == 3);
                }
            } else {
                dcFlashTime = -1;
            }

            // Save for next - local vars don't stick!
            //
            if (channel == 2)       dataCFlashTime = dcFlashTime;
            else if (channel == 1)  dataBFlashTime = dcFlashTime;
            else if (channel == 0)  dataAFlashTime = dcFlashTime;

            // Format as string value with data precision
            //
            String fmt = "%.0f";
            // Decimal tiles show two places below 100 and one from 100 up. Example: 7.5 shows
            // "7.50", 150.0 shows "150.0"; non-decimal 7.5 rounds to "8".
            if (dcDecimal) {
                fmt = (dataValue >= 100) ? "%.01f" : "%.02f";
            }
            dcValue = String.format(Locale.US, fmt, dataValue);
        } else {
            // With no index, "--" means a channel code is configured but not resolved, "+" invites
            // setup of an empty slot while not recording, and an empty slot shows nothing while
            // recording.
            dcValue = (dcChannelCode != null && dcChannelCode.length() > 0) ? "--" : (notRecording) ? "+" : "";
        }

        // Assign value text
        //
        dcText1.setText(dcValue);

        // Set background color (will be black unless overridden)
        //
        dcLayout.setBackgroundColor((label1Color != 0) ? label1Color : app.getResources().getColor(color));

    }

    // =======================================================================================================
    //
    // Private - formatMinutes
    //
    // =======================================================================================================

    private String formatMinutes(int minutes)
    {
        // Hard limit
        //
        if (minutes > 999)
            return "999+";

        // Format as plain integer string
        //
        return String.format(Locale.US, "%d", minutes);
    }

    // =======================================================================================================
    //
    // Private - isRecordScreen
    //
    // =======================================================================================================

    private boolean isRecordScreen()
    {
        Activity activity = getActivity();
        if (activity == null) return false;
        // Exact class comparison, so a subclass of RecordActivity does not count as the record
        // screen; with no activity attached it is false.
        return activity.getClass() == RecordActivity.class;
    }

    // =======================================================================================================
    //
    // Private - isRecording
    //
    // =======================================================================================================

    private boolean isRecording()
    {
        Activity activity = getActivity();
        if (activity == null) return false;
        OurApp app = (OurApp) activity.getApplicationContext();
        // Recording state lives on the application object, shared across activities; false when
        // the fragment is detached.
        return app.recording;
    }

    // =======================================================================================================
    //
    // markDataChannel
    //
    // =======================================================================================================

    private void markDataChannel(int dcChannel)
    {
        double nowTime = AppUtils.currentTimeSeconds();
        // Stores the tap time for one tile; a value outside 0 to 2 changes nothing.
        if (dcChannel == 2) dataCLastMarkMadeAt = nowTime;
        else if (dcChannel == 1) dataBLastMarkMadeAt = nowTime;
        else if (dcChannel == 0) dataALastMarkMadeAt = nowTime;
    }

    // =======================================================================================================
    //
    // markPitSpeed
    //
    // =======================================================================================================

    private void markPitSpeed()
    {
        double nowTime = AppUtils.currentTimeSeconds();
        // Any tap time at most 30 seconds before the pit flash began mutes that pit alert.
        pitLastMarkMadeAt = nowTime;
    }

    // =======================================================================================================
    //
    // updateVideoQuality
    //
    // =======================================================================================================

    private void updateVideoQuality(boolean forceRefresh)
    {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        final OurApp app = (OurApp)activity.getApplicationContext();

        // Get current recording / screen state
        //
        boolean isOff = isRecording();
        boolean isRecord = isRecordScreen();

        // Set corner visibility
        //
        int newState = isOff || isRecord ? View.INVISIBLE : View.VISIBLE;
        videoQualityCorner.setVisibility(newState);
        dataACorner.setVisibility(isOff ? View.INVISIBLE : View.VISIBLE);
        dataBCorner.setVisibility(isOff ? View.INVISIBLE : View.VISIBLE);
        dataCCorner.setVisibility(isOff ? View.INVISIBLE : View.VISIBLE);

        int currentLayoutVersion = app.dataHub.getDataChannelLayoutVersion();

        // Corners are always updated above; everything below runs only when forced or when the
        // camera or data layout version changed since the last full pass.
        if (!forceRefresh && lastCameraIndex == app.videoCameraIndex && layoutVersion == currentLayoutVersion) return;

        lastFullRefreshTime = AppUtils.currentTimeSeconds();
        layoutVersion = currentLayoutVersion;

        app.validateNbpConfig();

        lastCameraIndex = app.videoCameraIndex;
        boolean videoOn = (lastCameraIndex >= 0);

        if (videoOn) {
            // Set video resolution
            //
            String res = "", type = "";
            // Quality codes 0 to 4 map to a label and resolution; any other value leaves both
            // texts empty.
            switch(app.videoQuality) {
                case 4: type = "4K";    res = "2160p";  break;
                case 3: type = "HD";    res = "1080p";  break;
                case 2: type = "HD";    res = "720p";   break;
                case 1: type = "SD";    res = "480p";   break;
                case 0: type = "SD";    res = "~360p";  break;
            }
            videoQualityText1.setText(type);
            videoQualityText2.setText(res);
            videoQualityText2.setVisibility(View.VISIBLE);

            // Update free space info
            //
            app.updateFreeSpace();
            OurApp.BitrateInfo br = app.getBitrateInfo();

            // Set text - we also track 'remaining/estimated'
            //
            boolean estimated = br.sampleCount < br.minSamples;
            double freeSeconds = br.freeSeconds;
            String timeTxt = "";
            // Negative free seconds hides the time text altogether.
            if (freeSeconds < 0) {
                videoQualityTime.setVisibility(View.GONE);
            } else {

                // Set time text - but max is 999 minutes
                //
                int minutesLeft = (int) Math.floor(freeSeconds / 60.0);
                if (minutesLeft > 1) {
                    timeTxt = formatMinutes(minutesLeft) + " min";

                    // If estimated, add estimate information followed by remaining space
                    //
                    if (estimated) {
                        timeTxt += "* \n" + formatMinutes((int) Math.floor(br.totalSeconds / 60.0)) + " total";
                    } else {
                        timeTxt += "\n";
                    }
                } else {
                    timeTxt = "Full!\n";
                }

                // Set video time/quality and video remaining text
                //
                videoQualityTime.setText(timeTxt);

                // Set color based on remaining minutes
                //
                int color = R.color.green;
                // Colour thresholds on whole minutes: below 10 red, below 20 orange, below 45
                // yellow, else green. Example: 2699 seconds floors to 44 and shows yellow, 2700
                // gives 45 and shows green.
                if (minutesLeft < 10) color = R.color.red;
                else if (minutesLeft < 20) color = R.color.orange;
                else if (minutesLeft < 45) color = R.color.yellow;
                videoQualityTime.setTextColor(getResources().getColor(color));

                // Show the space info
                //
                videoQualityTime.setVisibility(View.VISIBLE);
            }

            // Set the camera name
            //
            String cameraName = "", fullName;
            int cameraIdx = app.videoCameraIndex;
            VideoCamera.CameraInfo[] caminfo = app.cameraInfos;
            // The camera name is only shown when the index is within the known camera list;
            // otherwise an empty name is set.
            if (caminfo != null && cameraIdx >= 0 && cameraIdx < caminfo.length) {
                fullName = caminfo[cameraIdx].name.toUpperCase(Locale.US);
                cameraName = fullName;
            }
            videoCameraText.setText(cameraName);
            videoCameraText.setVisibility(View.VISIBLE);

        } else {
            videoQualityText1.setText("OFF");
            videoQualityText2.setVisibility(View.INVISIBLE);
            videoQualityTime.setVisibility(View.GONE);
            videoCameraText.setVisibility(View.GONE);
        }

        // Set data info
        //
        String dataALabel = "", dataBLabel = "", dataCLabel = "";
        String dataA2 = app.dashDataChanA;
        // For each tile a non-empty code is resolved to a data-hub index, and the label falls back
        // to the tile's stored label when the channel has no dynamic one. An empty code stores -1,
        // which updateDataChannel treats as unconfigured.
        if (dataA2 != null && dataA2.length() > 0) {
            dataAChannel = app.dataHub.getDataChannelFromLabel(app.dashDataChanA, false, false);
            dataALabel = app.dataHub.getDataChannelDynamicDisplayLabel(dataAChannel);
            if (dataALabel == null || dataALabel.length() == 0) dataALabel = app.dashDataLabelA;
        } else {
            dataAChannel = -1;
        }

        String dataB2 = app.dashDataChanB;
        if (dataB2 != null && dataB2.length() > 0) {
            dataBChannel = app.dataHub.getDataChannelFromLabel(app.dashDataChanB, false, false);
            dataBLabel = app.dataHub.getDataChannelDynamicDisplayLabel(dataBChannel);
            if (dataBLabel == null || dataBLabel.length() == 0) dataBLabel = app.dashDataLabelB;
        } else {
            dataBChannel = -1;
        }

        String dataC2 = app.dashDataChanC;
        if (dataC2 != null && dataC2.length() > 0) {
            dataCChannel = app.dataHub.getDataChannelFromLabel(app.dashDataChanC, false, false);
            dataCLabel = app.dataHub.getDataChannelDynamicDisplayLabel(dataCChannel);
            if (dataCLabel == null || dataCLabel.length() == 0) dataCLabel = app.dashDataLabelC;
        } else {
            dataCChannel = -1;
        }

        // Set the labels
        //
        dataAText2.setText(dataALabel);
        dataBText2.setText(dataBLabel);
        dataCText2.setText(dataCLabel);
    }

    // =======================================================================================================
    //
    // showCameraDialog - lets the user pick the video camera, then moves on to the resolution choice
    //
    // =======================================================================================================

    private void showCameraDialog()
    {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        final OurApp app = (OurApp)activity.getApplicationContext();

        // Cannot change the camera while recording
        //
        if (isRecording()) {
            AppUtils.showMessage(activity, "Please go to the Preview screen to change the video camera options");
            return;
        }

        // Ensure we have some camera info
        //
        final VideoCamera.CameraInfo[] caminfo = app.cameraInfos;
        if (caminfo == null) {
            AppUtils.showMessage(activity, "This device either does not have any video cameras, camera permission has not been granted to this app, or they are in use by another app");
            return;
        }

        // Build our lists
        //
        final List<String> theList = new ArrayList<>();
        final List<Integer> theList2 = new ArrayList<>();
        int defaultCheckedItem = 0;

        // theList holds display names and theList2 the matching camera index at the same position;
        // entry 0 maps to -1 (video off), entry k to camera k - 1.
        theList.add("- OFF -");
        theList2.add(-1);

        // Add all the cameras we have (entry 0 is "OFF")
        //
        int checkedItem = 1, i;
        for (i = 0; i < caminfo.length; i++) {
            theList.add(caminfo[i].name);
            theList2.add(i);

            // Pre-selects the current camera. Example: camera index 1 is list entry 2; a current
            // index of -1 or out of range leaves entry 0, OFF, checked.
            if (i == app.videoCameraIndex) defaultCheckedItem = checkedItem;

            checkedItem++;
        }

        final String[] allCameras = theList.toArray(new String[theList.size()]);

        // For later
        //
        final Activity theActivity = activity;
        final OurApp appContext = app;

        // Create a choice list dialog box
        //
        AlertDialog.Builder builder = new AlertDialog.Builder(theActivity, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Video Camera")
                .setSingleChoiceItems(allCameras, defaultCheckedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Make sure the entry is at least arguably valid
                        //
                        if (which >= 0 && which < theList.size()) {

                            // Do a camera select if something has changed
                            //
                            int prevCameraIndex = appContext.videoCameraIndex;
                            // The choice is stored and saved even when unchanged; only the screen
                            // updates below depend on an actual change.
                            appContext.videoCameraIndex = theList2.get(which);

                            appContext.validateNbpConfig();

                            // Save to prefs
                            //
                            SharedPreferences.Editor editor = theActivity.getSharedPreferences("Prefs", activity.MODE_PRIVATE).edit();
                            if (editor != null) {
                                editor.putInt("VideoCamera", appContext.videoCameraIndex);
                                // Written with commit, so the camera index is on disk before the
                                // resolution dialog opens.
                                editor.commit();
                            }

                            // If selected camera is the same, no need to continue
                            //
                            if (appContext.videoCameraIndex != prevCameraIndex) {

                                // If we are in Camera, update it
                                //
                                if (theActivity.getClass() == CameraActivity.class) {
                                    CameraActivity ca = (CameraActivity) (theActivity);
                                    ca.updateCameraVisibility();
                                }

                                // If we are in Record, update it
                                //
                                if (theActivity.getClass() == RecordActivity.class) {
                                    RecordActivity ra = (RecordActivity) (theActivity);
                                    ra.updateCameraPreview();
                                }
                            }

                            // Move onto resolution
                            //
                            showResolutionDialog();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    // =======================================================================================================
    //
    // showResolutionDialog
    //
    // =======================================================================================================

    private void showResolutionDialog()
    {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        final OurApp app = (OurApp)activity.getApplicationContext();

        // If camera is not specified - leave
        //
        int camera = app.videoCameraIndex;
        if (camera < 0) return;

        // Ensure we have some camera info
        //
        final VideoCamera.CameraInfo[] caminfo = app.cameraInfos;
        // Stops when the stored camera index no longer fits the camera list.
        if (caminfo == null || camera >= caminfo.length) {
            AppUtils.showMessage(activity, "Invalid video device!");
            return;
        }

        // Get CameraInfo
        //
        final VideoCamera.CameraInfo theInfo = caminfo[camera];

        // Build our lists
        //
        final List<String> theList = new ArrayList<>();
        final List<Integer> theList2 = new ArrayList<>();
        // defaultCheckedItem stays -1, meaning nothing pre-selected, if the current quality is not
        // offered for this camera.
        int checkedItem = 0, defaultCheckedItem = -1;

        // Add supported choices in descending order; default is the current video quality
        //
        if (theInfo.has4k && app.videoAllow4k) {
            theList.add("2160p 4K");
            theList2.add(4);
            if (app.videoQuality == 4) defaultCheckedItem = checkedItem;
            checkedItem++;
        }
        if (theInfo.has1080p) {
            theList.add("1080p HD");
            theList2.add(3);
            if (app.videoQuality == 3) defaultCheckedItem = checkedItem;
            checkedItem++;
        }
        if (theInfo.has720p) {
            theList.add("720p HD");
            theList2.add(2);
            if (app.videoQuality == 2) defaultCheckedItem = checkedItem;
            checkedItem++;
        }
        if (theInfo.has480p) {
            theList.add("480p SD");
            theList2.add(1);
            if (app.videoQuality == 1) defaultCheckedItem = checkedItem;
            checkedItem++;
        }

        // The lowest setting is always offered, so the list is never empty.
        theList.add("~360p SD");
        theList2.add(0);
        if (app.videoQuality == 0) defaultCheckedItem = checkedItem;

        final String[] allResolutions = theList.toArray(new String[theList.size()]);

        // For later
        //
        final Activity theActivity = activity;
        final OurApp appContext = app;

        // Create a choice list dialog box
        //
        AlertDialog.Builder builder = new AlertDialog.Builder(theActivity, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Video Resolution")
                .setSingleChoiceItems(allResolutions, defaultCheckedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Make sure the entry is at least arguably valid
                        //
                        if (which >= 0 && which < theList.size()) {
                            appContext.videoQuality = theList2.get(which);
                            appContext.validateNbpConfig();

                            // Save to prefs
                            //
                            SharedPreferences.Editor editor = theActivity.getSharedPreferences("Prefs", activity.MODE_PRIVATE).edit();
                            if (editor != null) {
                                editor.putInt("VideoCameraQuality", appContext.videoQuality);
                                editor.apply();
                            }

                            // Update displayed info
                            //
                            updateVideoQuality(true);

                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    // =======================================================================================================
    //
    // openDashSetup
    //
    // =======================================================================================================

    private void openDashSetup(int channel)
    {
        // Go to setup page - pass the panel number
        //
        Intent intent = new Intent(getActivity(), DashSetupActivity.class );
        // The tile index (0 to 2) is passed as the "Slot" extra so the setup screen knows which
        // tile to configure.
        intent.putExtra("Slot", channel);
        startActivity(intent);

    }


    // =======================================================================================================
    //
    // Private - scheduleDataRefresh
    //
    // =======================================================================================================

    private void scheduleDataRefresh()
    {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        // Runs on the refresh timer's background thread; view updates must happen on the UI
        // thread, so refreshAll is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        });
    }

    // =======================================================================================================
    //
    // Private - toggleBlink
    //
    // =======================================================================================================

    private void toggleBlink()
    {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Toggling on the UI thread keeps blinkOn changes in order with the update methods
                // that read it.
                blinkOn = !blinkOn;
                periodicVideoRefresh();
            }
        });
    }

    // =======================================================================================================
    //
    // Private - periodicVideoRefresh
    //
    // =======================================================================================================

    private void periodicVideoRefresh()
    {
        // Force a full refresh once a minute
        boolean forceRefresh = (AppUtils.currentTimeSeconds() >= lastFullRefreshTime + 60.0);
        updateVideoQuality(forceRefresh);
    }
}
