/*
 * Shows colored status labels for GPS, OBD, NBP, an external camera and live telemetry, opening a
 * detail dialog on tap. onResume refreshes all labels and starts a 500 ms timer that flips blinkOn
 * and refreshes again on the UI thread, so rows with a negative status level flash black. Each
 * update method reads a state from OurApp, hides its row when that source is off, sets text and
 * color, and caches the dialog text. The camera state is polled on a worker thread, one poll at a
 * time, and onPause stops the timer and waits for that poll.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.BluetoothSocketHelper;
import app.hpt.ConflictDetector;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IoStatusFragment extends Fragment {
    /**
     * Created in setBlinkTimer(true) only when null and nulled when cancelled, so at most one
     * timer exists at a time.
     */
    private Timer blinkTimer = null;
    /**
     * Flipped on every timer tick; while true, any row with a negative status level, or telemetry
     * when offline, is painted black. ExtCamUiUpdate reads it too.
     */
    boolean blinkOn = false;
    /**
     * Set when a camera poll starts and cleared by ExtCamPoller after it posts its update; while
     * set, updateExtCam starts no new poll and onPause keeps waiting.
     */
    boolean extCamBusy = false;
    /**
     * Counts rows drawn in the current refresh, GPS included; isCompactMode reads the value left
     * by the previous refresh.
     */
    private int updateCount = 0;

    /**
     * Detail texts cached by the update methods and shown by the tap handlers, so they reflect the
     * latest refresh rather than a fresh read.
     */
    private String gpsInfo = "";
    private String obdInfo = "";
    private String nbpInfo = "";
    String extCamInfo = "";
    private String telemetryInfo = "";

    private TextView gpsText;
    private LinearLayout obdSpacer;
    private TextView obdText;
    private LinearLayout nbpSpacer;
    private TextView nbpText;
    /**
     * Package-private because ExtCamUiUpdate sets these views and extCamInfo from its UI-thread
     * task.
     */
    LinearLayout extCamSpacer;
    TextView extCamText;
    private LinearLayout telemetrySpacer;
    private TextView telemetryText;

    /**
     * Any orientation other than landscape, including undefined or square, counts as portrait
     * here.
     */
    private boolean isPortrait() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    // Dialogs are not shown while the app reports itself busy
    private boolean isAppBusy() {
        Activity activity = getActivity();
        // Busy means the OurApp recording flag is set; with no activity attached it reports not
        // busy.
        return activity != null && ((OurApp) activity.getApplicationContext()).recording;
    }

    private void refreshStatus() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        // Compact mode is decided before the reset below, so it uses the row count of the previous
        // refresh.
        boolean compactMode = isCompactMode();
        updateCount = 0;      // Reset
        updateGps(compactMode);
        updateObd(compactMode);
        updateNbp(compactMode);
        // This one does its main work in a worker thread
        updateExtCam(compactMode);
        updateTelemetry(compactMode);
    }

    private boolean isCompactMode() {
        // Example: if the previous refresh drew GPS and OBD, updateCount is 2 and portrait labels
        // become short; GPS alone gives 1 and full labels. A new fragment starts at 0, so its
        // first refresh uses full labels.
        return (updateCount > 1 && isPortrait());
    }

    private void updateGps(boolean compactMode) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        OurApp appState = (OurApp) activity.getApplicationContext();
        // GPS has no hidden case, so every refresh that gets past the activity check counts it.
        updateCount++;

        // compactMode is passed on to OurApp; here it only chooses between the short and long
        // label prefix.
        OurApp.GpsState gpsState = appState.getGpsStatus(compactMode);
        int colorRes = gpsState.colorRes;
        // A negative status level marks a fault; on alternate blink ticks the background turns
        // black so the row flashes.
        if (blinkOn && (gpsState.statusLevel < 0)) colorRes = R.color.black;

        String label = compactMode? "GPS" : "GPS SIGNAL";
        gpsText.setText(label + " " + gpsState.statusText.toUpperCase(Locale.US));
        gpsText.setBackgroundColor(activity.getResources().getColor(colorRes));

        gpsInfo = "GPS Signal: " + gpsState.statusText + "\n" + gpsState.detailText;
        // Trim removes the trailing newline left when detailText is empty, so no stray blank line
        // comes before the hint.
        gpsInfo = gpsInfo.trim();
        if (gpsState.hintText.length() > 0) {
            gpsInfo += "\n\n" + gpsState.hintText;
        }

    }

    private void updateObd(boolean compactMode) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        OurApp appState = (OurApp) activity.getApplicationContext();
        // Type 0 hides the row and its spacer and leaves it uncounted, so it does not push the
        // layout into compact mode.
        if (appState.obdType == 0) {
            obdSpacer.setVisibility(View.GONE);
            obdText.setVisibility(View.GONE);
            return;
        }
        updateCount++;

        OurApp.DisplayState obdState = appState.getObdStatus();
        int colorRes = obdState.colorRes;
        if (blinkOn && (obdState.statusLevel < 0)) colorRes = R.color.black;

        // Example: MPVI2 Bluetooth with obdHptMode 1 and status level 1 labels the row "OBD+"; at
        // level 0 or below it stays "OBD".
        boolean hptMode = appState.isMpvi2Bluetooth() && appState.obdHptMode != 0;
        String labelString;
        if (hptMode && obdState.statusLevel >= 1)
            labelString = "OBD+";
        else
            labelString = "OBD";
        // Non-compact labels use the state's title, while statusText goes into the dialog text
        // instead.
        String statusString = compactMode? labelString : (labelString + " " + obdState.title.toUpperCase(Locale.US));
        obdText.setText(statusString);
        obdText.setBackgroundColor(activity.getResources().getColor(colorRes));
        obdSpacer.setVisibility(View.VISIBLE);
        obdText.setVisibility(View.VISIBLE);

        // Unlike GPS, no detail line is added here and nothing is trimmed.
        obdInfo = "OBD Status: " + obdState.statusText;
        if (obdState.hintText.length() > 0) {
            obdInfo += "\n\n" + obdState.hintText;
        }

    }

    private void updateNbp(boolean compactMode) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        OurApp appState = (OurApp) activity.getApplicationContext();
        // Type 0 hides the NBP row and leaves it uncounted.
        if (appState.nbpType == 0) {
            nbpSpacer.setVisibility(View.GONE);
            nbpText.setVisibility(View.GONE);
            return;
        }
        updateCount++;

        OurApp.NbpState nbpState = appState.getNbpStatus();
        int colorRes = nbpState.colorRes;
        if (blinkOn && (nbpState.statusLevel < 0)) colorRes = R.color.black;

        String statusText = compactMode? "NBP" : ("NBP " + nbpState.statusText.toUpperCase(Locale.US));
        nbpText.setText(statusText);
        nbpText.setBackgroundColor(activity.getResources().getColor(colorRes));
        nbpSpacer.setVisibility(View.VISIBLE);
        nbpText.setVisibility(View.VISIBLE);

        nbpInfo = "NBP Status: " + nbpState.statusText;
        // The device name is asked of dataHub only when the status level is 1 or more.
        if (nbpState.statusLevel >= 1) {
            nbpInfo += "\nDevice: " + appState.dataHub.nbpGetName();
        }
        if (nbpState.hintText.length() > 0) {
            nbpInfo += "\n\n" + nbpState.hintText;
        }
    }

    private void updateExtCam(boolean compactMode) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        OurApp appState = (OurApp) activity.getApplicationContext();
        // Camera mode 0 hides the row without starting a poll.
        if (appState.extCameraMode == 0) {
            extCamSpacer.setVisibility(View.GONE);
            extCamText.setVisibility(View.GONE);
            return;
        }
        // Counted even when the poll below is skipped, so compact mode still sees this row.
        updateCount++;

        // The status is fetched on a worker thread and presented on the UI thread.
        // Only one poll runs at a time.
        synchronized (this) {
            // While an earlier poll is outstanding its UI update is still pending, so the label
            // keeps its previous text until that lands.
            if (extCamBusy) return;
            extCamBusy = true;
        }
        ExtCamPoller poller = new ExtCamPoller(this, appState, compactMode);
        // A fresh thread is started per poll, so with the timer running a new poll can begin about
        // every 500 ms once the previous one has cleared extCamBusy.
        new Thread(poller).start();
    }

    private void updateTelemetry(boolean compactMode) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        OurApp appState = (OurApp) activity.getApplicationContext();
        // The row appears only while the session live stream is on; then connection state alone
        // picks green Online or red Offline.
        if (!appState.dataHub.getSessionLiveStream()) {
            telemetrySpacer.setVisibility(View.GONE);
            telemetryText.setVisibility(View.GONE);
            return;
        }
        updateCount++;

        // Are we connected?
        String statusText = "";
        // hintAlso marks the offline case and is the only trigger for blinking this row.
        int colorRes, hintAlso=0;
        String hintText = "";
        if (appState.dataHub.getSessionLiveStreamIsConnected()) {
            colorRes = R.color.iostatus_green;
            statusText = "Online";
        } else {
            colorRes = R.color.iostatus_red;
            statusText = "Offline";
            hintText = "Please ensure that your data connection is working";
            hintAlso = 1;
        }

        // Blink if disconnected
        if (blinkOn && (hintAlso > 0)) colorRes = R.color.black;
        String label = compactMode? "TELEMETRY" : ("TELEMETRY " + statusText.toUpperCase(Locale.US));
        telemetryText.setText(label);
        telemetryText.setBackgroundColor(activity.getResources().getColor(colorRes));
        telemetrySpacer.setVisibility(View.VISIBLE);
        telemetryText.setVisibility(View.VISIBLE);

        // Telemetry builds its state locally rather than from OurApp, so its detail text is just
        // the status plus the offline hint.
        telemetryInfo = "Live Telemetry: " + statusText;
        if (hintText.length() > 0) {
            telemetryInfo += "\n\n" + hintText;
        }

    }

    // Do the actual blinkage operation on the UI thread, changing status colors, etc
    private void toggleBlink() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        // The timer thread calls this, so the flip and all view updates are posted to the UI
        // thread, where views may be touched.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                blinkOn = !blinkOn;
                // Each tick refreshes every row, so statuses are re-read every 500 ms, not only
                // the blink color.
                refreshStatus();
            }
        });
    }

    /**
     * Passing true creates a timer only if none exists, so repeated resumes add no second timer;
     * false cancels and clears it so the next resume makes a new one.
     */
    private void setBlinkTimer(boolean on) {
        if (on) {
            if (blinkTimer == null) {
                blinkTimer = new Timer();
                blinkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread; toggleBlink posts to the UI thread
                        toggleBlink();
                        return;
                    }
                }, 0l, 500l);
            }
        } else {
            if (blinkTimer != null) {
                blinkTimer.cancel();
                blinkTimer = null;
            }
        }
    }

    private void showGpsDialog() {
        Activity activity = getActivity();
        if (activity == null) return;
        OurApp appState = (OurApp) activity.getApplicationContext();
        if (isAppBusy()) return;

        boolean conflictUsed = false;

        // The non-compact state is read only for its status level; the message text comes from
        // gpsInfo cached at the last refresh.
        OurApp.GpsState gpsState = appState.getGpsStatus(false);
        String infoText = gpsInfo;
        // For gpsType 1 the Bluetooth status message is appended when one exists and, further
        // down, a Bluetooth Setup button is added.
        if (appState.gpsType == 1) {
            String desc = BluetoothSocketHelper.getBluetoothStatusMessage();
            if (desc != null) {
                conflictUsed = true;
                infoText += " \n\n" + desc;
            }
        }

        // Check if another app might be hogging the GPS receiver
        if ((gpsState.statusLevel < 0) && (appState.gpsType == 1) && !conflictUsed) {
            String conflictList = ConflictDetector.getConflictingApps(activity, 2);
            if (conflictList != null) {
                infoText += " \n\nThese apps *may* be using the GPS device: " + conflictList;
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        dialog.setMessage(infoText);
        // The title is the application's label resource; the null check falls back to an empty
        // title.
        String title = activity.getString(activity.getApplicationInfo().labelRes);
        dialog.setTitle(title != null? title : "");
        // Every button cancels the dialog before any further action, and setCancelable below also
        // lets back dismiss it.
        dialog.setPositiveButton("OK\n", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (appState.gpsType == 1) {
            dialog.setNeutralButton("Bluetooth\nSetup", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // activity is captured from the enclosing method, and the setup screen is
                    // launched from it after the dialog closes.
                    MoreOptionsActivity.startGpsBluetoothSetup(activity);
                }
            });
        }
        dialog.setCancelable(true);
        dialog.show();

    }

    private void showObdDialog() {
        Activity activity = getActivity();
        if (activity == null) return;
        OurApp appState = (OurApp) activity.getApplicationContext();
        if (isAppBusy()) return;
        OurApp.DisplayState obdState = appState.getObdStatus();
        String infoText = obdInfo;
        boolean conflictUsed = false;
        // A failing status adds a reason, a connected status (level 1 or more) adds the vehicle
        // description, and level 0 adds nothing.
        if (obdState.statusLevel < 0) {
            // obdType 2 gets the Bluetooth status message; the conflict list below is shown only
            // when that message was absent.
            if (appState.obdType == 2) {
                String desc = BluetoothSocketHelper.getBluetoothStatusMessage();
                if (desc != null) {
                    conflictUsed = true;
                    infoText += " \n\n" + desc;
                }
            }

            // Check if another app might be hogging the OBD dongle
            if (!conflictUsed) {
                // Unlike the GPS dialog, this conflict lookup runs for any OBD type once no
                // Bluetooth message was added.
                String conflictList = ConflictDetector.getConflictingApps(activity, 1);
                if (conflictList != null) {
                    infoText += " \n\nThese apps *may* be using the OBD device: " + conflictList;
                }
            }
        } else if (obdState.statusLevel >= 1) {
            // Connected: append vehicle identification info
            String desc = appState.dataHub.getVehicleDescription(true, true);
            if ((desc != null) && (desc.length() > 0)) {
                infoText += " \n\n" + desc;
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        dialog.setMessage(infoText);
        String title = activity.getString(activity.getApplicationInfo().labelRes);
        dialog.setTitle(title != null? title : "");
        dialog.setPositiveButton("OK\n", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Always offered, whatever the OBD state, and opens ObdActivity from this fragment.
        dialog.setNeutralButton("Data Channels\n& Codes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent obdIntent = new Intent(activity, ObdActivity.class);
                startActivity(obdIntent);
            }
        });
        // With the positive and neutral slots taken, Bluetooth Setup uses the negative button for
        // obdType 2.
        if (appState.obdType == 2) {
            dialog.setNegativeButton("Bluetooth\nSetup", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    MoreOptionsActivity.startObdBluetoothSetup(activity);
                }
            });
        }
        dialog.setCancelable(true);
        dialog.show();

    }

    private void showNbpDialog() {
        Activity activity = getActivity();
        if (activity == null) return;
        OurApp appState = (OurApp) activity.getApplicationContext();
        if (isAppBusy()) return;

        String infoText = nbpInfo;
        // The Bluetooth message for nbpType 2 is appended whatever the status level, and no
        // conflict check is made.
        if (appState.nbpType == 2) {
            String desc = BluetoothSocketHelper.getBluetoothStatusMessage();
            if (desc != null) {
                infoText += " \n\n" + desc;
            }
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        dialog.setMessage(infoText);
        String title = activity.getString(activity.getApplicationInfo().labelRes);
        dialog.setTitle(title != null? title : "");
        dialog.setPositiveButton("OK\n", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (appState.nbpType == 2) {
            dialog.setNeutralButton("Bluetooth\nSetup", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    MoreOptionsActivity.startNbpBluetoothSetup(activity);
                }
            });
        }

        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_iostatus, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        OurApp appState = (OurApp) activity.getApplicationContext();

        // Views are found through the activity, so the fragment layout must already be in its
        // hierarchy; these fields must be set before onResume calls refreshStatus.
        gpsText= (TextView)(activity.findViewById(R.id.text_iostatus_gps));
        gpsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGpsDialog();
            }
        });
        obdSpacer = (LinearLayout)(activity.findViewById(R.id.layout_iostatus_obd_spacer));
        obdText = (TextView) (activity.findViewById(R.id.text_iostatus_obd));
        obdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showObdDialog();
            }
        });
        nbpSpacer = (LinearLayout)(activity.findViewById(R.id.layout_iostatus_nbp_spacer));
        nbpText = (TextView)(activity.findViewById(R.id.text_iostatus_nbp));
        nbpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNbpDialog();
            }
        });
        extCamSpacer = (LinearLayout)(activity.findViewById(R.id.layout_iostatus_extcam_spacer));
        extCamText = (TextView)(activity.findViewById(R.id.text_iostatus_extcam));
        // Camera and telemetry taps show their cached text through AppUtils.showMessage instead of
        // a custom dialog, still skipped while busy.
        extCamText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAppBusy()) return;
                AppUtils.showMessage(activity, extCamInfo);
            }
        });
        telemetrySpacer = (LinearLayout)(activity.findViewById(R.id.layout_iostatus_telemetry_spacer));
        telemetryText = (TextView)(activity.findViewById(R.id.text_iostatus_telemetry));
        telemetryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAppBusy()) return;
                AppUtils.showMessage(activity, telemetryInfo);
            }
        });

    }

    @Override
    public void onPause() {
        // Stopping the timer first keeps further ticks from queueing refreshes while the wait
        // below runs.
        setBlinkTimer(false);
        try {
            // Blocks the calling thread in 50 ms steps until the worker poll clears extCamBusy; an
            // interrupt ends the wait early.
            while (extCamBusy) {
                Thread.sleep(50);
            }
        } catch (Exception ignore) {}
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing first fills the labels right away; the timer's immediate first tick then
        // flips blinkOn and refreshes again.
        refreshStatus();
        setBlinkTimer(true);
    }

}
