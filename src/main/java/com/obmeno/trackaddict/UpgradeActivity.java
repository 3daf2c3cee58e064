/*
 * Shows the add-on feature screen, with one row per feature and a button that explains the feature
 * and, where it applies, acts on it. onCreate wires the buttons and fixes which rows are visible.
 * onResume re-registers the activity with the application object and then refreshes button colours
 * and check marks from the application's feature flags. refreshButtons also runs after a purchase
 * restore finishes. Feature state lives in the OurApp instance and is read fresh on each refresh,
 * so the screen holds only its views.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.hpt.AppUtils;

//##############################################################################
public class UpgradeActivity extends Activity {
//##############################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        
        // The navigation bar controller is created first because onBackPressed, onPause and
        // onResume all call it.
        navBar = new NavBarController(this, (LinearLayout)findViewById(R.id.layout_navbar));

        obdSpacer = (LinearLayout) findViewById(R.id.layout_spacer_obd);
        obdLayout = (LinearLayout) findViewById(R.id.layout_obd);
        ImageView obdImage = (ImageView) findViewById(R.id.image_obd);
        obdButton = (Button) findViewById(R.id.button_obd);
        obdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int alertMode = AlertDialog.THEME_HOLO_DARK;

                AlertDialog.Builder builder = new AlertDialog.Builder(UpgradeActivity.this, alertMode);
                // One shared listener handles all three buttons of this dialog.
                builder.setMessage("" +
                        "The Acme Motorsport MPVI2 offers Bluetooth data acquisition within this app, and extensive vehicle tuning and scanning capabilities on your Windows computer.\n\n" +
                        "This app currently supports SAE data parameters for most vehicles via CAN, VPW, and PWM protocols, and enhanced parameters with Pro Feature Set.\n\n" +
                        "Visit https://www.acme-motorsport.example to purchase, and for information on tuning support and capabilities.");
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before dispatching, whichever button was
                        // pressed.
                        dialog.dismiss(); // Always dismissed
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // If no activity can handle the web intent, startActivity throws,
                                // and a message giving the address is shown instead.
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acme-motorsport.example"));
                                    startActivity(browserIntent);
                                } catch (Exception e) {
                                    AppUtils.showMessage(UpgradeActivity.this, "Unable to launch your web browser. \n\nPlease visit: \nhttps://www.acme-motorsport.example");
                                }
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                // The neutral button goes to the OBD setup flow of the options
                                // screen.
                                MoreOptionsActivity.startObdSetup(UpgradeActivity.this, true);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Just close
                                break;
                            default:
                                break;
                        }
                    }
                };
                builder.setPositiveButton("Go to Website", listener);
                builder.setNeutralButton("Setup MPVI", listener);
                builder.setNegativeButton("Cancel", listener);
                // Back or a touch outside the dialog also closes it, without calling the listener.
                builder.setCancelable(true);
                builder.show();
            }
        });

        videoSpacer = (LinearLayout) findViewById(R.id.layout_spacer_video);
        videoLayout = (LinearLayout) findViewById(R.id.layout_video);
        videoCheck = (ImageView) findViewById(R.id.image_check_video);
        videoButton = (Button) findViewById(R.id.button_video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "Show off your amazing race videos! \n\nExport your videos with data overlays directly from within this app.";
                // The follow-up runs only after the user dismisses the message.
                AppUtils.showMessageThen(UpgradeActivity.this, message, new Runnable() {
                    @Override
                    public void run() {
                        // Nothing more happens when the export check fails.
                        if (!VideoDataExporter.checkExportSupported(UpgradeActivity.this))
                            return;
                        OurApp context = (OurApp) getApplicationContext();
                        // When the overlay feature is already on, the user is told where to find
                        // it.
                        if (context.videoOverlayEnabled) {
                            AppUtils.showMessage(UpgradeActivity.this, "This feature is already activated. \n\nIt can be accessed by opening a session that has video and pressing the 'Share' button.");
                            return;
                        }
                    }
                });
            }
        });

        final LinearLayout telemetrySpacer = (LinearLayout) findViewById(R.id.layout_spacer_telemetry);
        final LinearLayout telemetryLayout = (LinearLayout) findViewById(R.id.layout_telemetry);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_telemetry);
        telemetryCheck  = (ImageView) findViewById(R.id.image_check_telemetry);
        telemetryButton = (Button) findViewById(R.id.button_telemetry);
        telemetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "Let your friends and pit crew view your telemetry live over the Internet! \n\n" +
                        "Share your track session's GPS telemetry, lap times, and OBD data via https://Live.racedata.example \n\n" +
                        "This requires an active Internet data connection.";
                AppUtils.showMessageThen(UpgradeActivity.this, message, new Runnable() {
                    @Override
                    public void run() {
                        OurApp context = (OurApp) getApplicationContext();
                        // The telemetry feature is tracked by the timeStampEnabled flag; when that
                        // flag is set, the user is sent to setup instead of a trial being started.
                        if (context.timeStampEnabled) {
                            AppUtils.showMessage(UpgradeActivity.this, "This feature is already activated. \n\nPlease go to the 'Setup Options' screen to set it up. \n\nWe've made this feature a free trial while we work on enhancing this service even further!");
                            return;
                        }
                        startTelemetryTrial();
                    }
                });
            }
        });
        
        final LinearLayout thirdPartySpacer = (LinearLayout) findViewById(R.id.layout_spacer_thirdparty);
        final LinearLayout thirdPartyLayout = (LinearLayout) findViewById(R.id.layout_thirdparty);
        thirdPartyButton = (Button) findViewById(R.id.button_thirdparty);
        thirdPartyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Opens the documentation page and falls back to a message when no browser can
                // handle it.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://racedata.example/TrackAddict/docs/Interop.html#GPS"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    AppUtils.showMessage(UpgradeActivity.this, "Unable to launch your web browser. \n\nTo view the User Guide, please visit: \nhttps://racedata.example/TA");
                }
            }
        });

        restoreButton = (Button) findViewById(R.id.button_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback may run on any thread, so it posts to the UI thread before touching
                // views.
                UpgradeActivity.restorePurchases(UpgradeActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        UpgradeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshButtons();
                                AppUtils.showMessage(UpgradeActivity.this, "Any valid purchases have been restored.");
                            }
                        });
                    }
                });
            }
        });
        // INVISIBLE hides the restore button but keeps its space in the layout.
        restoreButton.setVisibility(View.INVISIBLE);

        // The OBD row is shown and the video row removed; this is set once here, and
        // refreshButtons does not change it.
        obdLayout.setVisibility(View.VISIBLE);
        obdSpacer.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.GONE);
        videoSpacer.setVisibility(View.GONE);

        // Runs once per creation, after all views are wired.
        checkPurchases();
    }
    
    @Override
    public void onBackPressed() {
        // Back switches to the settings tab through the navigation bar instead of the default
        // handling.
        navBar.selectTab(SettingsActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    protected void onPause() {
        // Navigation bar refresh stops while the screen is hidden and restarts in onResume.
        navBar.pauseRefresh();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        navBar.resumeRefresh();
        OurApp context = (OurApp)getApplicationContext();
        // Every resume re-attaches this activity as the application's current context and applies
        // service flags 253 before refreshing.
        context.attachContext(this);
        context.applyServiceFlags(253);
        context.startRecordingWithVideo(false);
        // Refreshing on every resume picks up flags that changed while this screen was hidden.
        refreshButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void checkPurchases() {
        final OurApp context = (OurApp)getApplicationContext();
    }

    private void startTelemetryTrial() {
    }

    public static void restorePurchases(Context context, final Runnable callback) {
    }
    
    private void refreshButtons() {
        OurApp context = (OurApp)getApplicationContext();

        // Blue marks an enabled feature and green one not yet enabled; the check mark appears only
        // when the feature is enabled and its button is visible.
        videoButton.setBackground(getResources().getDrawable(context.videoOverlayEnabled ? R.drawable.button_blue : R.drawable.button_green));
        if (context.videoOverlayEnabled && (videoButton.getVisibility() == View.VISIBLE))
             videoCheck.setVisibility(View.VISIBLE);
        else videoCheck.setVisibility(View.INVISIBLE);

        // Same rule for telemetry, driven by the timeStampEnabled flag.
        telemetryButton.setBackground(getResources().getDrawable(context.timeStampEnabled ? R.drawable.button_blue : R.drawable.button_green));
        if (context.timeStampEnabled && (telemetryButton.getVisibility() == View.VISIBLE))
            telemetryCheck.setVisibility(View.VISIBLE);
        else telemetryCheck.setVisibility(View.INVISIBLE);
    }

    //##########################################################################
    private NavBarController navBar;
    
    private Button restoreButton;

    /**
     * Row containers and buttons are looked up once in onCreate and then used by the listeners and
     * refreshButtons.
     */
    private LinearLayout obdSpacer;
    private LinearLayout obdLayout;
    private Button obdButton;
    
    private LinearLayout videoSpacer;
    private LinearLayout videoLayout;
    private ImageView videoCheck;
    private Button videoButton;

    private ImageView telemetryCheck;
    private Button telemetryButton;
    
    private Button thirdPartyButton;
    //##########################################################################
}
//##############################################################################
