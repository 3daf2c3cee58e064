/*
 * Lets the user send a recorded session file, and optionally its video, to another device found on
 * the WiFi network. A RaceSender kept on the application object scans for peers; its device list
 * is copied into parallel arrays that back the list view. A tap on a peer starts two threads: one
 * runs the blocking send and reports the result on the UI thread, and one polls progress every 100
 * ms while the shared transferring flag stays true. onResume creates the sender and scans only
 * when none exists; otherwise it reuses the existing list. Back cancels a running transfer, and
 * back when idle or a successful send releases the sender.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.WifiHelper;

import core.RaceSender;

import java.util.Locale;

public class TransferActivity extends Activity
{
    private RelativeLayout headerLayout;
    private TextView titleView;
    private TextView tabTitleView;
    private ProgressBar progressBar;
    private TextView subtitleText;
    private Button refreshButton;
    private ProgressBar workingProgress;
    private RelativeLayout videoLayout;
    private Button videoOffButton;
    private Button videoOnButton;
    private TextView statusText;
    private ListView peerList;

    /**
     * Paths come from the intent or saved state, and onCreate turns null into an empty string so
     * later code never sees null.
     */
    private String filePath = null;
    private boolean hasVideo = false;
    private String videoFilePath = null;
    /**
     * The user's video toggle; a video is sent only when hasVideo is also true.
     */
    private boolean sendVideo = true;

    /**
     * Parallel arrays share one index with the sender's device list and with the list view row, so
     * row n uses deviceIps[n] and devicePorts[n].
     */
    private int deviceCount = 0;
    private String[] deviceNames = null;
    private String[] deviceApps = null;
    private String[] deviceIps = null;
    private int[] devicePorts = null;
    private String[] peerLabels = null;

    /**
     * Set on the UI thread and read by the progress thread; clearing it ends the polling loop.
     * transferCancelled is set by back and suppresses the result message.
     */
    private boolean transferring = false;
    private boolean transferCancelled = false;

    private void showPeerList()
    {
        // Passing false shows the device count rather than "SCANNING".
        updateStatus(false);

        try
        {
            TextListAdapter adapter = new TextListAdapter(this, peerLabels, null, null);
            peerList.setAdapter(adapter);
        }
        catch(Exception e)
        {
            Log.e("TrackAddict", "Exception when setting up TextListAdapter: " + e.toString());
        }
    }

    /**
     * Synchronized because it runs both on the scan thread and on the UI thread in onResume. With
     * no sender it builds empty arrays, so the list shows nothing.
     */
    private synchronized void loadDevices()
    {
        OurApp app = (OurApp)getApplicationContext();

        // Load the list of peers
        int i;

        deviceCount = 0;
        if(app.raceSender != null)
            deviceCount = app.raceSender.getDeviceCount();

        deviceNames = new String[deviceCount];
        deviceApps = new String[deviceCount];
        deviceIps = new String[deviceCount];
        devicePorts = new int[deviceCount];
        peerLabels = new String[deviceCount];
        for(i = 0; i < deviceCount; i++)
        {
            deviceNames[i] = app.raceSender.getDeviceName(i);
            deviceApps[i] = app.raceSender.getDeviceApp(i);
            deviceIps[i] = app.raceSender.getDeviceIP(i);
            devicePorts[i] = app.raceSender.getDevicePort(i);
            // Row label is the name, a line break, then the IP and app separated by " - ".
            peerLabels[i] = deviceNames[i] + " \n" + deviceIps[i] + " - " + deviceApps[i];
        }
    }

    private void scanDevices()
    {
        OurApp app = (OurApp)getApplicationContext();

        if(app.raceSender == null)
            return;

        // List and refresh button are hidden during the scan so neither can be used until the
        // background thread restores them.
        refreshButton.setVisibility(View.INVISIBLE);
        peerList.setVisibility(View.INVISIBLE);
        workingProgress.setVisibility(View.VISIBLE);

        updateStatus(true);

        // Cleared on the UI thread before the thread starts, so updateStatus sees the scan as
        // incomplete from this point.
        app.raceSender.resetScan();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                OurApp app = (OurApp)getApplicationContext();

                // Checked again because onBackPressed can release the sender and set it to null
                // while this thread runs.
                if(app.raceSender != null)
                {
                    // Scan for devices
                    app.raceSender.scan();
                }

                loadDevices();

                // View changes must happen on the UI thread, so the rebuilt list is shown from
                // there.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showPeerList();
                        workingProgress.setVisibility(View.INVISIBLE);
                        peerList.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    private void startTransfer(int deviceIndex)
    {
        // Ignores extra taps while a send is running, so only one transfer thread runs at a time.
        if(transferring)
            return;

        // Guards against a row position that no longer matches the arrays, such as after they were
        // rebuilt with fewer devices.
        if(deviceIndex < 0 || deviceIndex >= deviceCount)
            return;

        transferring = true;
        transferCancelled = false;
        AppUtils.hideKeyboard(this);
        refreshButton.setVisibility(View.INVISIBLE);
        workingProgress.setVisibility(View.VISIBLE);
        peerList.setEnabled(false);
        videoOffButton.setEnabled(false);
        videoOnButton.setEnabled(false);
        subtitleText.setVisibility(View.INVISIBLE);
        // Progress uses 0 to 1000, so a sender progress of 0.25 becomes 250.
        progressBar.setMax(1000);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // IP and port are copied before the thread starts, so a later loadDevices that swaps the
        // arrays cannot change the target.
        final String ip = deviceIps[deviceIndex];
        final int port = devicePorts[deviceIndex];

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                OurApp app = (OurApp)getApplicationContext();

                // Blocks this worker thread until the send ends or is cancelled; the video path is
                // always passed, but video is requested only when both flags are true.
                final int result = app.raceSender.sendSession(ip, port, filePath, hasVideo && sendVideo,
                        videoFilePath);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                        subtitleText.setVisibility(View.VISIBLE);
                        workingProgress.setVisibility(View.INVISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        peerList.setEnabled(true);
                        videoOffButton.setEnabled(true);
                        videoOnButton.setEnabled(true);
                        // Clearing the flag here ends the polling loop and re-enables taps on the
                        // list.
                        transferring = false;

                        // A transfer cancelled with back shows no message, so the user can pick
                        // another device or press back again.
                        if(transferCancelled)
                            return;

                        String message = null;

                        // Only Result_Success and Result_NoChunks count as finished; any other
                        // result shows the failure text and keeps the screen open for another try.
                        if(result == RaceSender.Result_Success)
                            message = "Transfer Complete!";
                        else if(result == RaceSender.Result_NoChunks)
                            message = "Transfer completed, but the recipient was not able to accept the full length of video.";

                        if(message != null)
                            AppUtils.showMessageThen(TransferActivity.this, message, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    OurApp app;

                                    app = (OurApp)getApplicationContext();

                                    // After the user dismisses the message, the sender is released
                                    // and cleared so the next visit creates a new one and rescans.
                                    if (app.raceSender != null)
                                    {
                                        app.raceSender.release();
                                        app.raceSender = null;
                                    }

                                    finish();
                                }
                            });
                        else
                            AppUtils.showMessage(TransferActivity.this, "Transfer Failed! \n\nPlease make sure that the recipient device has enough storage space available, " +
                                        "its software is updated to the latest version, and that your WiFi connectivity is reliable.");
                    }
                });
            }
        }).start();

        // Update the progress bar while the transfer goes on
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each pass posts one read of the sender's progress to the UI thread, then sleeps
                // 100 ms.
                while(transferring)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            OurApp app = (OurApp)getApplicationContext();

                            if(app.raceSender != null)
                            {
                                float progress = app.raceSender.getProgress();
                                progressBar.setProgress(Math.round(progress * 1000.0f));
                            }
                        }
                    });

                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {
                        // An interrupted sleep ends polling even if the transfer is still running.
                        Log.i("TrackAddict", "Exception while waiting for transfer progress: " + e.getMessage());
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }).start();
    }

    private void updateStatus(boolean scanning)
    {
        OurApp app = (OurApp)getApplicationContext();

        String status, ssid;

        // The SSID is read on every call; when it is null or empty the status names no network.
        ssid = WifiHelper.getSsid(this);

        if(app.raceSender == null)
            status = "INITIALIZING...";
        else if(scanning || !app.raceSender.isScanComplete())
        {
            status = "SCANNING";
            if(ssid != null && ssid.length() > 0)
                status += " '" + ssid.toUpperCase() + "'";
            status += "...";
        }
        else
        {
            // Example: three devices on a network named home show " 3 DEVICES ON 'HOME'"; the
            // no-WiFi note is added only when nothing was found and no SSID is known.
            if(deviceCount == 0)
                status = "NO DEVICES FOUND";
            else if(deviceCount == 1)
                status = "1 DEVICE";
            else
                status = String.format(Locale.US, "%d DEVICES", deviceCount);

            if(ssid != null && ssid.length() > 0)
                status += " ON '" + ssid.toUpperCase() + "'";
            else if(deviceCount == 0 && !WifiHelper.isWifiConnected(this))
                status += " (no WiFi connection)";
        }

        statusText.setText(" " + status);
    }

    /**
     * The two buttons are lit opposite each other to match the flag.
     */
    private void setSendVideo(boolean send)
    {
        sendVideo = send;
        OurApp.setButtonActive(this, videoOffButton, !sendVideo);
        OurApp.setButtonActive(this, videoOnButton, sendVideo);
    }

    @Override
    public void onBackPressed()
    {
        OurApp app = (OurApp)getApplicationContext();

        // Cleanly release the raceSender
        if(app.raceSender != null)
        {
            // The first back press during a transfer only cancels it and stays on this screen; a
            // later press, with transferring false, releases the sender and leaves.
            if (transferring)
            {
                transferring = false;
                transferCancelled = true;
                app.raceSender.cancel();
                return;
            }

            app.raceSender.release();
            app.raceSender = null;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        if(savedInstanceState != null)
        {
            filePath = savedInstanceState.getString("FilePath");
            hasVideo = savedInstanceState.getBoolean("HasVideo", false);
            videoFilePath = savedInstanceState.getString("VideoFilePath");
            sendVideo = savedInstanceState.getBoolean("SendVideo", true);
        }
        else
        {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null)
            {
                filePath = bundle.getString("FilePath");
                hasVideo = bundle.getBoolean("HasVideo", false);
                videoFilePath = bundle.getString("VideoFilePath");
                sendVideo = bundle.getBoolean("SendVideo", true);
            }
        }

        // Null paths become empty strings, and an empty video path forces hasVideo false, so the
        // video toggle is hidden whenever no video file is named.
        if(filePath == null)
            filePath = "";

        if(videoFilePath == null)
            videoFilePath = "";

        if(videoFilePath.length() <= 0)
            hasVideo = false;

        headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
        titleView = (TextView) headerLayout.findViewById(R.id.text_title);
        titleView.setText("SHARE");
        tabTitleView = (TextView) headerLayout.findViewById(R.id.text_tab_title);
        tabTitleView.setText("WIFI\nTRANSFER");

        subtitleText = (TextView) findViewById(R.id.text_subtitle);

        progressBar = (ProgressBar) findViewById(R.id.progress_transfer);

        refreshButton = (Button) findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (transferring)
                    return;

                scanDevices();
            }
        });

        workingProgress = (ProgressBar) findViewById(R.id.progress_working);

        videoLayout = (RelativeLayout) findViewById(R.id.layout_video);

        // INVISIBLE keeps the hidden toggle's space in the layout.
        if(hasVideo)
            videoLayout.setVisibility(View.VISIBLE);
        else
            videoLayout.setVisibility(View.INVISIBLE);

        videoOffButton = (Button) findViewById(R.id.button_video_off);
        videoOffButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSendVideo(false);
            }
        });
        videoOnButton = (Button) findViewById(R.id.button_video_on);
        videoOnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSendVideo(true);
            }
        });

        statusText = (TextView) findViewById(R.id.text_peers);

        peerList = (ListView) findViewById(R.id.list_peers);
        peerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position is used directly as the device index, which startTransfer
                // range-checks.
                startTransfer(position);
            }
        });

        // Keep the screen awake
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lights the video buttons to match the restored or default toggle.
        setSendVideo(sendVideo);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        OurApp app = (OurApp)getApplicationContext();
        app.attachContext(this);
        // Each resume attaches this activity to the app object before the sender is touched.
        app.applyServiceFlags(0);

        // The sender lives on the app object, so a recreated activity reuses its found devices
        // instead of scanning again.
        if(app.raceSender == null)
        {
            // Create RaceSender instance
            app.raceSender = new RaceSender();
            scanDevices();
        }
        else
        {
            // Load the list of peers
            loadDevices();
            showPeerList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only paths and the video toggle are saved; the device list is rebuilt from the sender in
        // onResume.
        savedInstanceState.putString("FilePath", filePath);
        savedInstanceState.putBoolean("HasVideo", hasVideo);
        savedInstanceState.putString("VideoFilePath", videoFilePath);
        savedInstanceState.putBoolean("SendVideo", sendVideo);

        super.onSaveInstanceState(savedInstanceState);
    }
}
