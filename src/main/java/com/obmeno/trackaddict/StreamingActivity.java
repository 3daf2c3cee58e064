/*
 * Lets the user set up live telemetry streaming: the stream mode (off, private or public), whether
 * OBD data is included, and the server-issued private ID, public ID and passcode. Each setting
 * lives as a field on the application object and is copied into the "Prefs" shared preferences
 * whenever it changes, so the two stay in step. ID requests and deletions go through LiveTelemetry
 * on background threads, and results come back to the UI thread through runOnUiThread. While a
 * request runs, the requestInProgress flag blocks overlapping requests and makes refreshIdViews
 * show placeholders. onResume reapplies the stored settings to the buttons each time the screen
 * returns.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import core.LiveTelemetry;

import java.util.Locale;

/**
 * Views are bound once in onCreate, and every private method below assumes onCreate has already
 * run so that the button and text fields are non-null.
 */
public class StreamingActivity extends Activity
{

    // -----------------------------------------------------------------------
    // Views
    // -----------------------------------------------------------------------
    private RelativeLayout headerLayout;
    private TextView titleText;
    private TextView tabTitleText;
    private Button streamOffButton;
    private Button streamPrivateButton;
    private Button streamPublicButton;
    private Button obdOnButton;
    private Button obdOffButton;
    private TextView privateIdText;
    private TextView publicIdText;
    private Button resetButton;
    private TextView passcodeText;
    private Button publicUrlButton;
    private Button accountButton;
    private Button websiteButton;
    private Button deleteButton;

    // -----------------------------------------------------------------------
    // Member Variables
    // -----------------------------------------------------------------------
    private boolean requestInProgress = false;

    // -----------------------------------------------------------------------
    // Private Functions
    // -----------------------------------------------------------------------
    private void requestNewId(int oldID, int oldPasscode)
    {
        OurApp app = (OurApp)getApplicationContext();
        // Passes the current ID and passcode so the server can issue a replacement. If that fails
        // for an existing ID, a second call with 0, 0 asks for a fresh ID instead. When oldID is
        // already 0 there is no retry, so a null result goes straight to the failure message.
        LiveTelemetry.NewID ids = LiveTelemetry.getNewID(oldID, oldPasscode);
        if (ids == null && oldID != 0)
            ids = LiveTelemetry.getNewID(0, 0);

        // Runs on a worker thread, so only the app fields and preferences are written here, and
        // callers refresh the views afterwards on the UI thread.
        if (ids != null) {
            app.streamId = ids.id;
            app.streamPublicId = ids.publicID;
            app.streamPasscode = ids.passcode;

            // Uses the same three keys that the delete path zeroes, so a later launch reads back
            // whichever ID was stored last.
            SharedPreferences prefs = getSharedPreferences("Prefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("StreamID", app.streamId);
                editor.putInt("StreamPublicID", app.streamPublicId);
                editor.putInt("StreamPasscode", app.streamPasscode);
                editor.commit();
            }
        } else
            runOnUiThread(new Runnable() { public void run() { AppUtils.showMessage(StreamingActivity.this, "Failed to get new ID from server. Are you connected to the Internet?"); } });
    }

    /**
     * With showChange true the user is asked to replace the ID with a new one from the server;
     * with false the ID is deleted, streaming is turned off and the screen closes.
     */
    private void showChangeOrDeleteDialog(final boolean showChange)
    {
        // Refuses a second request while one is still running, so two worker threads never race to
        // overwrite the same ID fields.
        if (requestInProgress) {
            AppUtils.showMessage(this, "A new ID request is already in process...");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_DARK);

        builder.setMessage(showChange ?
            "Change ID? This will remove anyone currently following you." :
            "Delete ID? This will clear your data and remove anyone currently following you.");

        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            final OurApp app = (OurApp)getApplicationContext();

                            // Setting the flag before the refresh makes the ID views read
                            // Requesting..., and it makes the web viewer and account buttons
                            // refuse taps until the request ends.
                            requestInProgress = true;
                            refreshIdViews();

                            // Clear the local values immediately.
                            if (!showChange) {
                                // Delete the ID from the server off the UI thread.
                                final int oldId = app.streamId;
                                // The old credentials are copied before the fields are zeroed
                                // below, because the delete thread runs later and would otherwise
                                // read the zeroed values.
                                final int oldPasscode = app.streamPasscode;
                                new Thread(new Runnable() {
                                    public void run() {
                                        LiveTelemetry.deleteID(oldId, oldPasscode);
                                    }
                                }).start();

                                // Zeroing streamId makes refreshIdViews show Not Set, and the next
                                // onCreate treats the app as having no ID and fetches a new one.
                                app.streamId = 0;
                                app.streamPublicId = 0;
                                app.streamPasscode = 0;

                                SharedPreferences prefs = getSharedPreferences("Prefs",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                if (editor != null) {
                                    editor.putInt("StreamID", app.streamId);
                                    editor.putInt("StreamPublicID", app.streamPublicId);
                                    editor.putInt("StreamPasscode", app.streamPasscode);
                                    editor.commit();
                                }
                            }

                            if (showChange) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        // Reads the current ID and passcode on the worker thread.
                                        // requestNewId stores the result in the app fields and
                                        // preferences before the flag is cleared.
                                        requestNewId(app.streamId, app.streamPasscode);
                                        requestInProgress = false;
                                        // The isFinishing check skips touching views once the
                                        // activity is closing.
                                        runOnUiThread(new Runnable() { public void run() { if (isFinishing()) return; refreshIdViews(); } });
                                    }
                                }).start();
                                // Breaking here leaves the flag set until the worker clears it, so
                                // the views keep showing Requesting... until the server answers.
                                break;
                            } else
                                setStreamMode(0);

                            // Only the delete path reaches this point, after the stream mode has
                            // been forced off. The flag is cleared at once because the server
                            // delete runs on its own thread and is not awaited.
                            requestInProgress = false;
                            refreshIdViews();

                            if (!showChange)
                                finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;
                    }
                }
            };

        // Not cancelable, so the dialog closes only through Yes or No, and every path runs through
        // the listener above.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", dialogClickListener);
        builder.setNegativeButton("No", dialogClickListener);
        builder.show();
    }

    /**
     * Picks one of three displays: placeholders while a request runs, the stored values when
     * streamId is positive, and Not Set otherwise, which covers both zero and negative IDs.
     */
    private void refreshIdViews()
    {
        OurApp app = (OurApp)getApplicationContext();
        if (requestInProgress) {
            privateIdText.setText("Requesting...");
            publicIdText.setText("Requesting...");
            passcodeText.setText("Not Set");
            publicUrlButton.setText("Web Viewer: Requesting...");
        } else if (app.streamId > 0) {
            // %09d pads to nine digits with leading zeros, so an ID of 1234 shows as 000001234;
            // the passcode and public ID are padded the same way.
            privateIdText.setText(
                    String.format(Locale.US, "%09d", app.streamId));
            publicIdText.setText(
                    String.format(Locale.US, "%09d", app.streamPublicId));
            passcodeText.setText(
                    String.format(Locale.US, "%09d", app.streamPasscode));
            publicUrlButton.setText("Web Viewer: " + buildViewerUrl(true));
        } else {
            privateIdText.setText("Not Set");
            publicIdText.setText("Not Set");
            passcodeText.setText("Not Set");
            publicUrlButton.setText("Web Viewer: Not Set");
        }
    }

    /**
     * Returns an empty string while a request runs or when no positive ID is stored, so the caller
     * must cope with an empty URL.
     */
    private String buildViewerUrl(boolean includePrefix)
    {
        String url = "";
        OurApp app = (OurApp) getApplicationContext();
        if (!requestInProgress && app.streamId > 0) {

            if (!includePrefix) url += "https://";
            url += String.format(Locale.US,
                    "live.streamview.example/View.php?ID=%09d",
                    app.streamPublicId);
        }
        return url;
    }

    /**
     * Mode 1 lights the private button and mode 2 the public button, matching the click handlers
     * set in onCreate, and exactly one of the three buttons ends up active.
     */
    private void setStreamMode(int mode)
    {
        OurApp app = (OurApp)getApplicationContext();
        app.streamMode = mode;

        if (mode == 1) {
            OurApp.setButtonActive(this, streamOffButton, false);
            OurApp.setButtonActive(this, streamPrivateButton, true);
            OurApp.setButtonActive(this, streamPublicButton, false);
        } else if (mode == 2) {
            OurApp.setButtonActive(this, streamOffButton, false);
            OurApp.setButtonActive(this, streamPrivateButton, false);
            OurApp.setButtonActive(this, streamPublicButton, true);
        } else {
            // Any value other than 1 or 2 is stored as 0, so the saved mode is always 0, 1 or 2,
            // and an unknown saved value shows as off.
            app.streamMode = 0;
            OurApp.setButtonActive(this, streamOffButton, true);
            OurApp.setButtonActive(this, streamPrivateButton, false);
            OurApp.setButtonActive(this, streamPublicButton, false);
        }

        // Written on every call, including calls from restoreSettingsViews, so the preference
        // always matches the app field after this method returns.
        SharedPreferences prefs = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("StreamMode", app.streamMode);
            editor.commit();
        }
    }

    /** Sets whether OBD data is streamed, updates the buttons and saves the setting. */
    private void setObdEnabled(boolean enable)
    {
        OurApp app = (OurApp)getApplicationContext();
        app.streamObd = enable;

        if (enable) {
            OurApp.setButtonActive(this, obdOffButton, false);
            OurApp.setButtonActive(this, obdOnButton, true);
        } else {
            app.streamObd = false;
            OurApp.setButtonActive(this, obdOffButton, true);
            OurApp.setButtonActive(this, obdOnButton, false);
        }

        // Saved under StreamObd on every call, the same way setStreamMode saves the mode.
        SharedPreferences prefs = getSharedPreferences("Prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("StreamObd", app.streamObd);
            editor.commit();
        }
    }

    /**
     * Pushes the app-level values back through the setters, so the button highlights match the
     * stored state. As a side effect it also rewrites those same values to the preferences.
     */
    private void restoreSettingsViews()
    {
        OurApp app = (OurApp)getApplicationContext();
        setStreamMode(app.streamMode);
        setObdEnabled(app.streamObd);
        refreshIdViews();
    }

    // -----------------------------------------------------------------------
    // Overridden Functions 
    // -----------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Do the generated xml stuff first.
        setContentView(R.layout.activity_streaming);

        // The title views sit inside the header layout, so they are looked up from it rather than
        // from the activity root.
        headerLayout = (RelativeLayout)findViewById(R.id.layout_header);
        titleText = (TextView)headerLayout.findViewById(R.id.text_title);
        titleText.setText("SETUP");
        tabTitleText = (TextView)headerLayout.findViewById(R.id.text_tab_title);
        tabTitleText.setText("LIVE\nTELEMETRY");

        streamOffButton = ((Button) findViewById(R.id.button_stream_off));
        streamOffButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setStreamMode(0);
            }
        });
        streamPrivateButton = ((Button) findViewById(R.id.button_stream_private));
        streamPrivateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setStreamMode(1);
            }
        });
        streamPublicButton = ((Button) findViewById(R.id.button_stream_public));
        streamPublicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setStreamMode(2);
            }
        });

        obdOffButton = ((Button) findViewById(R.id.button_obd_off));
        obdOffButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setObdEnabled(false);
            }
        });
        obdOnButton = ((Button) findViewById(R.id.button_obd_on));
        obdOnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setObdEnabled(true);
            }
        });

        privateIdText = (TextView)findViewById(R.id.text_private_id);
        publicIdText = (TextView)findViewById(R.id.text_public_id);

        resetButton = ((Button) findViewById(R.id.button_reset));
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChangeOrDeleteDialog(true);
            }
        });

        passcodeText = (TextView)findViewById(R.id.text_passcode_num);

        publicUrlButton = ((Button) findViewById(R.id.button_publicurl));
        publicUrlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OurApp app = (OurApp)getApplicationContext();
                if (requestInProgress) {
                    AppUtils.showMessage(StreamingActivity.this, "A new ID request is currently in process...");
                    return;
                }
                String url = buildViewerUrl(false);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    // startActivity throws when no installed app can handle the view intent, and
                    // the message then names the site so the user can visit it by hand.
                    AppUtils.showMessage(StreamingActivity.this, "Unable to launch your web browser. \n\nPlease visit live.streamview.example");
                }
            }
        });

        accountButton = ((Button) findViewById(R.id.button_account));
        accountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OurApp app = (OurApp)getApplicationContext();
                if (requestInProgress) {
                    AppUtils.showMessage(StreamingActivity.this, "A new ID request is currently in process...");
                    return;
                }
                // The login URL carries the private ID and a value that LiveTelemetry.loginHash
                // derives from the ID and passcode, both padded to nine digits, rather than the
                // passcode itself.
                int auth = LiveTelemetry.loginHash(app.streamId, app.streamPasscode);
                String url = String.format(Locale.US, "https://live.streamview.example/Login.php?ID=%09d&Auth=%09d",
                        app.streamId, auth);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showMessage(StreamingActivity.this, "Unable to launch your web browser. \n\nPlease visit live.streamview.example and log in with your Private ID and Passcode.");
                }
            }
        });

        websiteButton = ((Button) findViewById(R.id.button_website));
        websiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = "https://live.streamview.example";
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showMessage(StreamingActivity.this, "Unable to launch your web browser. \n\nPlease visit live.streamview.example");
                }
            }
        });

        deleteButton = ((Button) findViewById(R.id.button_delete));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChangeOrDeleteDialog(false);
            }
        });

        // Show a message explaining the feature.
        OurApp app = (OurApp)getApplicationContext();
        // The intro message is shown and an ID is fetched automatically only when no ID is stored
        // and no request is already running.
        if (app.streamId == 0 && !requestInProgress) {

            AppUtils.showMessage(StreamingActivity.this, "This live streaming feature enables you to share your position, speed, lap times, and other telemetry with viewers on live.streamview.example \n\nPlease read and understand the advisories before enabling its use.");

            // Create a new thread to grab the IDs.
            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    // The flag is set on the worker thread, then a UI refresh is posted so the
                    // placeholders show while the network call runs.
                    requestInProgress = true;
                    runOnUiThread( new Runnable(){ public void run() { if (isFinishing()) return; refreshIdViews(); } } );
                    OurApp app = (OurApp)getApplicationContext();
                    // With streamId 0 here, requestNewId makes a single call with 0, 0 and has no
                    // fallback to retry.
                    requestNewId(app.streamId, app.streamPasscode);
                    requestInProgress = false;
                    runOnUiThread( new Runnable(){ public void run() { if (isFinishing()) return; refreshIdViews(); }} );
                }
            });
            t.start();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        OurApp app = (OurApp)getApplicationContext();
        app.attachContext(this);
        app.applyServiceFlags(0);
        // Runs each time the screen comes back to the front, so the settings it shows always
        // reflect the current app-level values.
        restoreSettingsViews();
    }
}
