/*
 * Setup screen that chooses which Wi-Fi camera the app drives during recording, kept as
 * extCameraMode on the application object and in preferences under "ExtCameraMode". Each of the
 * five mode buttons calls setCameraMode, which highlights the matching button, saves the mode, and
 * shows the network button only when a camera is chosen. The four camera buttons first show an
 * explanatory message. While the screen is resumed, a Timer refreshes the network button's label
 * every five seconds on the UI thread, and onPause cancels it.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.WifiHelper;

import java.util.Timer;
import java.util.TimerTask;

public class ExtCameraActivity extends Activity {

    private RelativeLayout layoutHeader = null;
    private TextView textTitle = null;
    private TextView textTabTitle = null;
    Button buttonOff = null;
    Button buttonGoPro = null;
    Button buttonGarmin = null;
    Button buttonFly360 = null;
    Button buttonSjcam = null;
    Button buttonNetwork = null;
    /**
     * Null whenever no refresh is running; setTimerEnabled keeps at most one Timer alive.
     */
    private Timer refreshTimer = null;

    private void postStatusUpdate() {
        // TimerTask runs on the Timer's own thread, so the label change is posted to the UI
        // thread, which view updates require.
        runOnUiThread(new Runnable() {
            public void run() {
                updateNetworkLabel();
            }
        });
    }

    /**
     * Mode 0 is off and modes 1 to 4 match the four camera buttons. A value outside 0 to 4 leaves
     * every button inactive but is still stored and saved. The network button is shown for any
     * nonzero mode.
     */
    private void setCameraMode(int mode) {
        SharedPreferences.Editor editor;
        OurApp appData = (OurApp) getApplicationContext();
        appData.extCameraMode = mode;
        OurApp.setButtonActive(this, buttonOff, appData.extCameraMode == 0);
        OurApp.setButtonActive(this, buttonGoPro, appData.extCameraMode == 1);
        OurApp.setButtonActive(this, buttonGarmin, appData.extCameraMode == 2);
        OurApp.setButtonActive(this, buttonFly360, appData.extCameraMode == 3);
        OurApp.setButtonActive(this, buttonSjcam, appData.extCameraMode == 4);
        editor = getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.putInt("ExtCameraMode", appData.extCameraMode);
            // commit writes before returning, so the saved preference matches extCameraMode before
            // this method ends.
            editor.commit();
        }
        buttonNetwork.setVisibility((appData.extCameraMode != 0) ? View.VISIBLE : View.INVISIBLE);
    }

    private void setTimerEnabled(boolean enable) {
        if (enable) {
            // Creating the Timer only when none exists stops a repeated enable from stacking a
            // second refresh loop. The first run has zero delay, so the label refreshes at once.
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        postStatusUpdate();
                    }
                }, 0, 5000);
            }
        } else if (refreshTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, so the field is cleared and the
            // next enable builds a fresh one.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void showCameraInfo(String cameraName) {
        showCameraDetails(cameraName, null);
    }

    /**
     * A null detail drops the extra paragraph, leaving the shared description and the note on
     * where the video file is stored.
     */
    private void showCameraDetails(String cameraName, String detail) {
        AppUtils.showMessage(this, "This controls a " + cameraName + " camera so that it will " +
            "record while this app is recording a session. " +
            "This feature may not work for all camera models. \n" +
            (detail != null ? "\n" + detail + "\n" : "") +
            "\nThe video file is stored on the camera and is separate " +
            "from any other video features in this app. RaceRender desktop " +
            "software can be used to overlay your data, graphics, and other " +
            "videos onto it.");
    }

    private void updateNetworkLabel() {
        // The button's text reflects the network WifiHelper reports, and the timer refreshes it
        // while the screen is resumed.
        buttonNetwork.setText(WifiHelper.getNetworkLabel(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Allow base setup
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extcamera);

        // Header titles
        layoutHeader = findViewById(R.id.layout_header);
        textTitle = layoutHeader.findViewById(R.id.text_title);
        textTitle.setText("SETUP");
        textTabTitle = layoutHeader.findViewById(R.id.text_tab_title);
        textTabTitle.setText("CAMERA\nCONTROL");

        // Tab buttons
        buttonOff = findViewById(R.id.button_enable_off);
        buttonOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCameraMode(0);
            }
        });
        buttonGoPro = findViewById(R.id.button_enable_gopro);
        buttonGoPro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCameraDetails("WiFi-enabled GoPro 3/4/5/6",
                        "For GoPro 7 and newer, you may have better results " +
                        "using its voice control feature instead.");
                // The message is shown before the mode changes, so both happen on the same tap
                // with the button highlighted behind the dialog.
                setCameraMode(1);
            }
        });
        buttonGarmin = findViewById(R.id.button_enable_garmin);
        buttonGarmin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCameraInfo("WiFi-enabled Garmin VIRB Elite");
                setCameraMode(2);
            }
        });
        buttonFly360 = findViewById(R.id.button_enable_fly360);
        buttonFly360.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCameraInfo("WiFi-enabled 360fly");
                setCameraMode(3);
            }
        });
        buttonSjcam = findViewById(R.id.button_enable_sjcam);
        buttonSjcam.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCameraDetails("WiFi-enabled SJCAM SJ4000/SJ5000",
                        "This does not support the SJ4000 Air 4K or similar models.");
                setCameraMode(4);
            }
        });
        buttonNetwork = findViewById(R.id.button_select_network);
        buttonNetwork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the system Wi-Fi settings so the user can join the camera's network; the
                // timer then picks up the new label.
                WifiHelper.openWifiSettings(ExtCameraActivity.this, true);
            }
        });
    }

    @Override
    protected void onPause() {
        // Stopping the timer before the base pause ensures no label updates are posted while the
        // screen is not in front.
        setTimerEnabled(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Allow base resume
        super.onResume();

        // Detect service flags
        OurApp appData = (OurApp) getApplicationContext();
        appData.attachContext(this);
        appData.applyServiceFlags(0);

        // Update tab buttons
        setCameraMode(appData.extCameraMode);
        updateNetworkLabel();
        setTimerEnabled(true);
    }
}
