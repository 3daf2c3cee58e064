/*
 * Runs a numbered, screen-by-screen setup wizard for one of two flows chosen by the "Device"
 * extra: type 1 pages through quick start guide screens, and type 2 pairs a Bluetooth adapter and
 * then activates it. showStep is the one entry point for every screen. It stops any scan, chooses
 * text, images, button labels and listeners for the step, may store the found device name and
 * address in the "Prefs" preferences, draws through showContent and then runs an optional
 * follow-up action. In type 2 those actions, worker threads and discoveryReceiver call showStep
 * again: 0 checks existing bonds, 4 scans and pairs, 800 and 900 save and activate, 999 reports
 * success and -1 offers a retry. onResume redraws the saved step, onPause stops scanning, and step
 * and retryStep are kept across recreation through the saved instance state.
 */
package com.obmeno.trackaddict;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.BitmapUtils;
import app.hpt.BluetoothSocketHelper;
import core.Mpvi2;

import java.util.Locale;
import java.util.Set;

public class DeviceSetupActivity extends Activity
{
    private RelativeLayout header;
    private TextView titleText;
    private TextView tabTitleText;
    private TextView instructionText;
    private ImageView imageItem1;
    private ImageView imageItem2;
    private ImageView imageItem3;
    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;

    private int deviceType = 0;   // 1 = Quick Start, 2 = MPVI
    /**
     * Number of the screen now shown. The guide uses 0 to 6 plus 900 and 999, and the pairing flow
     * uses -1, 0 to 4, 800, 900 and 999. onSaveInstanceState saves it and onResume shows it again.
     */
    private int step = 0;
    /**
     * Step that RETRY on the -1 error screen goes back to. It starts at 1, becomes 2 when the
     * plug-in screen appears and 900 when activation starts. So a failed activation retries only
     * the activation, while an earlier failure repeats from plugging in. The value 900 also
     * selects the sync-failure text on the error screen.
     */
    private int retryStep = 1;
    /**
     * Time in seconds of the last enable-Bluetooth prompt. getEnabledAdapter uses it to show at
     * most one prompt per 10 seconds, and onResume resets it to 0 so a prompt can appear again at
     * once.
     */
    private double lastDialogTime = 0.0;

    /**
     * Set once in onCreate. It stays null when the platform returns no adapter or the lookup
     * throws, and getEnabledAdapter then shows the error message instead.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Number of discovery rounds that ended without pairing starting. startScan resets it, and
     * when it reaches 8 the receiver gives up and shows the error screen.
     */
    private int discoveryAttempts = 0;
    /**
     * Uppercased name prefix the receiver compares found devices against. startScan sets it, and
     * while it is null the receiver ignores found devices.
     */
    private String targetName = null;
    /**
     * Set when the receiver starts bonding a matching device. Repeated found or renamed events and
     * discovery-finished events are then ignored. A BOND_NONE result clears it so the next match
     * may try again.
     */
    private boolean pairingStarted = false;
    /**
     * Tracks whether discoveryReceiver is registered, so startScan and stopScan unregister it only
     * when it really is.
     */
    private boolean receiverRegistered = false;
    /**
     * Name and address of the device being paired. The receiver fills them in; step 0 and each
     * startScan clear them. showStep writes them to the preferences at steps 4 and 999, and step
     * 800 uses the name to pick its path.
     */
    private String deviceName = null;
    private String deviceAddress = null;

    /**
     * Drawables loaded once in onCreate. The animated icon is shown while scanning and pairing,
     * the plain one while unpairing, and the error icon when there is no adapter.
     */
    Drawable animatedWirelessIcon = null;
    Drawable wirelessIcon = null;
    Drawable errorIcon = null;

    /**
     * Fills the screen for newStep. The defaults set below (CONTINUE and CANCEL labels, forward
     * and back listeners, no images) apply unless the selected case changes them. A null listener
     * hides its button and a null message closes the activity. Callers are button listeners,
     * onResume, and the follow-up actions, threads and receiver, which reach it through
     * runOnUiThread.
     */
    final void showStep( int newStep )
    {
        // Kept final because the step 900 worker thread and its callback use the application
        // object.
        final OurApp app = (OurApp)getApplicationContext();
        // True when the same step is shown again, for example when onResume redraws step 4 after
        // the system pairing or enable-Bluetooth screen. Step 4 then checks for a finished bond
        // before it scans again.
        boolean wasSameStep = (step == newStep);
        step = newStep;
        // Every screen change ends discovery and unregisters the receiver first. Step 4 starts a
        // new scan in its follow-up action, after this call.
        stopScan();

        View.OnClickListener onClickButton1 = null;
        View.OnClickListener onClickButton2 = null;
        View.OnClickListener onClickButton3 = null;
        Runnable onDelay = null;

        String message = null;
        String title = "";
        String button1 = "CONTINUE";
        String button2 = "CANCEL";
        String button3 = "";
        Drawable image2 = null;
        // Resource ids for the three image slots. A value of -1 means no image, and showContent
        // then gets null for that slot and hides it.
        int res1 = -1;
        int res2 = -1;
        int res3 = -1;
        // Makes the preference store below run at step 4 even when the name and address fields are
        // both null. Writing null for a key with SharedPreferences.Editor removes that entry, so
        // this can clear the previously remembered device when the scan begins.
        boolean resync = false;
        // Preference keys for the device name and address. Only steps 4 and 999 set them, so no
        // other step touches the stored device.
        String storePrefName = null;
        String storePrefAddr = null;

        // Default forward action. It captures newStep, not the step field, so CONTINUE on screen 3
        // always leads to 4 even if the field changes later.
        onClickButton1 = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            { showStep( newStep + 1 ); }
        };

        // Default back action to the previous number. On guide screen 1 this returns to 0.
        onClickButton2 = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            { showStep( newStep - 1 ); }
        };

        if( newStep == 0 )
        {   // clear any previously set name/address when returning to beginning
            deviceName = null;
            deviceAddress = null;
        }

        if( deviceType == 1 )
        {   // Quick Start Guide
            // Screens after the first get GO BACK. Screen 0 drops the default back listener so it
            // can never lead to step -1; case 0 then sets its own listener that closes the
            // activity.
            if( newStep > 0 )
            {
                button1 = "CONTINUE";
                button2 = "GO BACK";
            }
            else
            {
                button1 = "CONTINUE";
                button2 = "CANCEL";
                onClickButton2 = null;
            }

            // Only the numbers handled below have content. Any other step leaves message null, and
            // the activity closes further down, for example when a "Step" extra of 10 arrives.
            switch( newStep )
            {
                case 0:
                    button1 = "CONTINUE";
                    button2 = "CANCEL";
                    // On the first guide screen CANCEL leaves the activity instead of stepping
                    // back.
                    onClickButton2 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { finish(); }
                    };
                    button3 = "MORE INFO";
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "Recording modes are used to select the type of track and timing. \n\n" +
                            "When doing laps around a course, select Circuit mode. For Point A to Point B " +
                            "courses, such as Autocross or Rally, select Segment or 4x4 Trail. Use Drag " +
                            "mode for 1/4 Mile and other drag racing from a standing start. If you don't want " +
                            "lap or run timing, simply use Raw Data." ); }
                    };
                    // The three images below show the recording modes named in this text, one per
                    // image slot.
                    message = "QUICK START GUIDE \n\n" +
                        "On the main Setup screen, you can swipe left or right to select the recording mode.";
                    res1 = R.drawable.guide_circuit;
                    res2 = R.drawable.guide_segment;
                    res3 = R.drawable.guide_drag;
                    break;

                case 1:
                    button1 = "CONTINUE";
                    button2 = "GO BACK";
                    button3 = "MORE INFO";
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "The selected track is used to set your start, finish, and " +
                            "other timing points. This is required for lap or run timing. \n\n" +
                            "If the track you want is not already in your list, you can " +
                            "tap on 'Add New Track' to choose from pre-defined tracks near " +
                            "your current location." ); }
                    };
                    // One image is enough here, so slots 2 and 3 keep -1 and are hidden.
                    message = "When in Circuit, Segment, or 4x4 Trail modes, tap the 'Select Track' button " +
                        "to choose which track you're going to drive.";
                    res1 = R.drawable.guide_selecttrack;
                    break;

                case 2:
                    button1 = "CONTINUE";
                    button2 = "GO BACK";
                    button3 = "MORE INFO";
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "The Options screen gives you access to various app settings, " +
                            "and can enable the use of compatible external devices, such as " +
                            "OBD-II and enhanced GPS. \n\n" +
                            "Please see this app's User Guide for information on which " +
                            "devices are compatible."); }
                    };
                    message = "Tap the 'i' gear icon on the left side to enter the Options screen, " +
                        "if you wish to change app settings or setup external devices " +
                        "(GPS, OBD-II, etc).";
                    res1 = R.drawable.guide_optionsicon;
                    res2 = R.drawable.guide_optionsbutton;
                    res3 = R.drawable.guide_options;
                    break;

                case 3:
                    button1 = "CONTINUE";
                    button2 = "GO BACK";
                    button3 = "MORE INFO";
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "The Camera Preview screen will enable you to select which camera to use " +
                            "(or turn off video recording entirely), set the recording resolution, and " +
                            "display a live preview. It also includes a preview of the left dashboard " +
                            "panel, which can be configured to show data channels of your choice." ); }
                    };
                    message = "Tap the Camera icon on the navigation bar to enter the Camera Preview screen, " +
                        "and set video recording options.";
                    res1 = R.drawable.guide_cameraicon;
                    res2 = R.drawable.guide_camerapreview;
                    break;

                case 4:
                    button1 = "CONTINUE";
                    button2 = "GO BACK";
                    button3 = "MORE INFO";
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "Good GPS reception is critical! Avoid placing your device in a pocket, " +
                            "cup holder, or anywhere that it could move around or not have a direct " +
                            "line-of-sight to the sky. What seems to work for low-speed testing may " +
                            "not work so well on a race track. \n\n" +
                            "Poor GPS quality causes inaccurate lap/run timing, driving line plots, " +
                            "speed & distance data, etc." ); }
                    };
                    message = "Optimize GPS reception by mounting your device securely to the vehicle, " +
                        "in a place where it has a large unobstructed view to the sky. " +
                        "A sturdy windshield mount tends to work well.";
                    res1 = R.drawable.guide_windshieldmount;
                    res2 = R.drawable.guide_cupholder;
                    res3 = R.drawable.guide_pocket;
                    break;

                case 5:
                    button1 = "CONTINUE";
                    button2 = "GO BACK";
                    button3 = "MORE INFO";
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "When you are ready to record a session, enter " +
                            "the Record screen and follow the on-screen instructions. \n\n" +
                            "In Circuit mode, recording will typically start once you reach " +
                            "10 mph (16 km/h), while other modes will start recording as soon as " +
                            "the vehicle is at a stop."); }
                    };
                    message = "Tap the red Record icon in the middle of the navigation bar when you are " +
                        "ready to record a session. \n\n" +
                        "Avoid putting the app in the background, switching apps, or " +
                        "turning off the screen, while recording.";
                    res1 = R.drawable.guide_recordicon;
                    res2 = R.drawable.guide_record;
                    break;

                case 6:
                    // The last content screen jumps straight to 999, because step 7 has no case
                    // and would close the activity without the completion screen.
                    onClickButton1 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {   // jump to the final guide screen
                            showStep( 999 );
                        }
                    };
                    button2 = "GO BACK";
                    button3 = "MORE INFO";
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "To reduce clutter, the session list may be grouped together " +
                            "by track and date. Tap on a session to open it, or swipe " +
                            "left to delete it. \n\n" +
                            "Once you have opened a session, use the 'Detail' button for " +
                            "data analysis and satellite map view, or the 'Share' button to " +
                            "send/export it. If video was recorded, you can also tap on " +
                            "the checkboxes of the laps that you want to view, and then tap " +
                            "the 'Video' button."); }
                    };
                    message = "Tap the Folder icon on the navigation bar to access the Sessions " +
                        "you have previously recorded.";
                    res1 = R.drawable.guide_sessionsicon;
                    res2 = R.drawable.guide_laps;
                    res3 = R.drawable.guide_lapdetail;
                    break;

                // Steps 900 and 999 share the completion screen. DONE closes the activity and the
                // back listener is removed, so GO BACK is hidden.
                case 900:
                case 999:
                    button1 = "DONE";
                    onClickButton1 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { finish(); }
                    };
                    onClickButton2 = null;
                    message = "Quick Start Complete! \n\n" +
                        "Return to the main Setup screen to get started. \n\n" +
                        "You may revisit this guide, or view the full User Guide, " +
                        "by going to the Options screen and scrolling down to the bottom.";
                    res1 = R.drawable.logo;
                    break;
            }

            // Set after the switch, so every guide screen has the same tab title.
            title = "QUICK START";
        }

        else if( deviceType == 2 )
        {   // MPVI 2 or 3
            switch( newStep )
            {
                // No buttons are shown. Right after drawing, the follow-up action checks existing
                // bonds: it either asks about an already paired device or moves on to retryStep,
                // or to 1 when retryStep is not positive.
                case 0: // beginning step or pairing failed
                    message = "Checking paired devices...";
                    button1 = "CONTINUE";
                    button2 = "CANCEL";
                    title = "HP TUNERS\nMPVI";
                    onClickButton1 = null;
                    onClickButton2 = null;
                    onDelay = new Runnable()
                    {
                        @Override
                        public void run()
                        { checkPairedDevices( "HP Tuners MPVI", "MPVI / RTD" ); }
                    };
                    break;

                case -1:    // error
                    button1 = "RETRY";
                    button2 = "CANCEL";
                    button3 = "HELP & TIPS";
                    // A retryStep of 900 means the failure came during activation, so the text
                    // asks for an Internet connection. Any other retryStep means pairing failed,
                    // so the text asks to unplug the device first.
                    if( retryStep == 900 )
                    {
                        message = "Sync Failed! \n\n"+
                                  "Unable to activate and synchronize the MPVI / RTD with HP Tuners server.\n\n"+
                                  "Please make sure you are connected to the Internet before retrying.";
                    }
                    else
                    {
                        message = "Setup Failed! \n\n"+
                                  "Some devices or situations might need a few tries. \n\n"+
                                  "Please remove the MPVI / RTD from your vehicle's OBD-II port before retrying.";
                    }
                    title = "HP TUNERS\nMPVI";
                    // RETRY goes to retryStep. That is 1 if the plug-in screen was never reached,
                    // 2 after it, and 900 once activation has started.
                    onClickButton1 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { showStep( retryStep ); }
                    };
                    onClickButton2 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { finish(); }
                    };
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "Some devices or situations may be more difficult to setup than others. \n\n" +
                            "If this keeps failing, please try rebooting this device, ensure that you follow " +
                            "all instructions, and are in close proximity to the MPVI / RTD. \n\n" +
                            "You can also try holding the MPVI / RTD button down for 10+ seconds until it flashes " +
                            "very fast, and then repeat the pairing process here. \n\n" +
                            "If problems persist, please visit https://Support.ObmeNo.com" ); }
                    };
                    // Images for this flow always go in the middle slot, so the outer slots stay
                    // hidden.
                    res2 = R.drawable.mpvi2_fail;
                    break;

                case 1:     // intro
                    // CONTINUE keeps the default forward listener and leads to step 2.
                    message = "We'll set up your MPVI or RTD for use on this device. You should only need to complete this process once.";
                    button1 = "CONTINUE";
                    button2 = "CANCEL";
                    title = "HP TUNERS\nMPVI";
                    onClickButton2 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { finish(); }
                    };
                    res2 = R.drawable.mpvi2;
                    break;

                case 2:     // plug in
                    // From here on a failure retries from this plug-in screen, unless activation
                    // at 900 later changes retryStep.
                    retryStep = newStep;
                    message = "Plug it into your vehicle's OBD-II port, and then turn the ignition on or start the engine.";
                    button1 = "CONTINUE";
                    button2 = "CANCEL";
                    button3 = "WHERE'S MY PORT?";
                    title = "HP TUNERS\nMPVI";
                    onClickButton2 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { finish(); }
                    };
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "An OBD-II port should be available on all passenger automobiles manufactured for sale " +
                            "in the USA since 1996, as well as for many other countries starting at a later date. " +
                            "\n\nIt is typically located low under the driver side dashboard / console. Some vehicles " +
                            "may have a removable cover over it, or less commonly it might be on the passenger side." ); }
                    };
                    res2 = R.drawable.mpvi2_plug_in;
                    break;

                case 3:     // power on
                    // The animated image shows the light pattern to wait for before CONTINUE leads
                    // to the scan at step 4.
                    message = "Once the light is solid green, press and hold its button until the 'BT' light starts flashing.";
                    button1 = "CONTINUE";
                    button2 = "CANCEL";
                    button3 = "NO LIGHTS ARE ON";
                    title = "HP TUNERS\nMPVI";
                    onClickButton2 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { finish(); }
                    };
                    onClickButton3 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { AppUtils.showMessage( DeviceSetupActivity.this,
                            "If the light does not turn on after a few seconds of being plugged in, " +
                            "then your OBD-II port probably does not have power. " +
                            "\n\nEnsure that your vehicle's battery has a full charge or the engine is running, " +
                            "check your fuses, and try connecting the MPVI / RTD directly to the OBD-II " +
                            "port instead of using an extension cable. " +
                            "\n\nIf problems persist, please visit https://Support.ObmeNo.com" ); }
                    };
                    res2 = R.drawable.animated_mpvi2_bt;
                    break;

                case 4:     // scan for 1st time
                    // The animated wireless icon is passed as image2, which takes precedence over
                    // any res2 value when the screen is drawn.
                    message = "Scanning for Bluetooth device...";
                    button1 = "CONTINUE";
                    button2 = "CANCEL";
                    storePrefName = "ObdBtDeviceName";
                    storePrefAddr = "ObdBtDeviceAddr";
                    resync = true;
                    title = "HP TUNERS\nMPVI";
                    image2 = animatedWirelessIcon;
                    // Copied into a final local so the follow-up Runnable can read it.
                    final boolean scanAgain = wasSameStep;
                    onDelay = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( scanAgain )
                            {   // same step shown again, so check whether the device got bonded meanwhile
                                // Waits one second, then looks for a bonded device whose name
                                // starts with the target prefix. A hit moves on to the save step
                                // without a new scan.
                                try { Thread.sleep( 1000 ); } catch( Exception ex ) { }
                                BluetoothDevice device = findBondedDevice( "HP Tuners MPVI" );
                                if( device != null )
                                {   // already bonded, so don't scan or pair it again, just continue
                                    stopScan( );
                                    showStep( 800 );
                                    return;
                                }
                            }
                            // Registers discoveryReceiver and starts discovery. Matches, bonding
                            // and timeouts then move the flow on from within the receiver.
                            startScan( "HP Tuners MPVI", "MPVI / RTD" );
                        }
                    };
                    // CONTINUE is hidden, because only receiver events leave this screen forward.
                    // CANCEL opens the error screen, not finish, so the user can retry from there.
                    onClickButton1 = null;
                    onClickButton2 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { showStep( -1 ); }
                    };
                    break;

                case 800:   // save
                {
                    SharedPreferences appPrefs = getApplicationContext().getSharedPreferences( "Prefs", MODE_PRIVATE );
                    // Uses the deviceName field when set, otherwise the stored name. If both are
                    // null, the automatic "Finishing..." path is taken.
                    String prevName = (deviceName != null)? deviceName: ((appPrefs != null)? appPrefs.getString( "ObdBtDeviceName", null ): null);
                    // Devices whose name holds either of these two markers must be replugged, and
                    // the user moves on with CONTINUE. Any other name, or no name, moves on to
                    // activation by itself.
                    if( prevName != null && ( prevName.contains( "MPVI2+" ) || prevName.contains( "MPVI3" ) ) )
                    {   // these devices are replugged before syncing
                        message = "Please remove the MPVI / RTD from the OBD-II port, then plug it back in and wait for the green light.";
                        onClickButton1 = new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            { showStep( 900 ); }
                        };
                        onClickButton2 = null;
                        res2 = R.drawable.mpvi2_plug_in;
                    }
                    else
                    {
                        message = "Finishing...";
                        onClickButton1 = null;
                        onClickButton2 = null;
                        // Runs right after the "Finishing..." text is drawn, so this screen only
                        // flashes before step 900 replaces it.
                        onDelay = new Runnable()
                        {
                            @Override
                            public void run()
                            { showStep( 900 ); }
                        };
                    }
                    button1 = "CONTINUE";
                    button2 = "CANCEL";
                    title = "HP TUNERS\nMPVI";
                    break;
                }

                case 900:   // initialize
                    // Any failure during activation now retries activation alone, and the error
                    // screen shows the sync-failure text.
                    retryStep = newStep;
                    message = "Activating and synchronizing with HP Tuners server... \n\n" +
                        "Please ensure that you are connected to the Internet, and wait for this to complete.";
                    button1 = "CONTINUE";
                    button2 = "CANCEL";
                    title = "HP TUNERS\nMPVI";
                    // Both buttons are hidden, so this screen cannot be left by hand while the
                    // worker thread runs. Only its results change the step.
                    onClickButton1 = null;
                    onClickButton2 = null;
                    image2 = getResources().getDrawable( R.drawable.animated_coin );
                    onDelay = new Runnable()
                    {
                        @Override
                        public void run()
                        {   // talk to the device off the UI thread
                            // Talking to the device runs on a new thread. Every screen change from
                            // it goes back through runOnUiThread.
                            new Thread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // runDeviceTask receives this callback and the activity. A
                                    // status other than Success shows the error screen below.
                                    // Within handleMpvi, the resync result alone decides between
                                    // success and the error screen.
                                    OurApp.ConnectResult status = app.runDeviceTask( new ResultCallback( )
                                    {
                                        @Override
                                        public void handleMpvi( final Mpvi2 mpvi )
                                        {
                                            boolean scanningSupported = mpvi.isScanningSupported( );
                                            // Kept final because the UI-thread Runnable below uses
                                            // it to choose step 999 or -1.
                                            final boolean resync = mpvi.resync( );
                                            if( scanningSupported )
                                            {
                                                Log.d( "TrackAddict", "MPVI2 Enhanced Scanning support detected" );
                                                SharedPreferences prefs = DeviceSetupActivity.this.getSharedPreferences( "Prefs", MODE_PRIVATE );
                                                if( prefs != null )
                                                {
                                                    // The default mode is applied only once, while the
                                                    // ObdHptDefaultModeSet flag is still false. A mode
                                                    // of 0 becomes 1 and is marked as a default. Any
                                                    // other mode is kept. The flag, a notice flag and
                                                    // the mode are then saved, so later runs skip this
                                                    // block and leave the stored mode alone.
                                                    if( prefs.getBoolean( "ObdHptDefaultModeSet", false ) == false )
                                                    {
                                                        Log.d( "TrackAddict", "MPVI2 Enhanced Scanning setting default" );
                                                        if( app.obdHptMode == 0 )
                                                        {
                                                            app.obdHptMode = 1;
                                                            app.defaultModeSet = true;
                                                        }
                                                        SharedPreferences.Editor prefsEditor = prefs.edit( );
                                                        prefsEditor.putBoolean( "ObdHptDefaultModeSet", true );
                                                        prefsEditor.putBoolean( "ObdHptModeShowedNotice20210105a", true );
                                                        prefsEditor.putInt( "ObdHptMode", app.obdHptMode );
                                                        prefsEditor.commit( );
                                                    }
                                                }
                                            }
                                            DeviceSetupActivity.this.runOnUiThread( new Runnable( )
                                            {
                                                @Override
                                                public void run( )
                                                {
                                                    if( resync == true )
                                                        showStep( 999 );
                                                    else
                                                        showStep( -1 );
                                                }
                                            } );
                                        }
                                    }, DeviceSetupActivity.this );

                                    // Checked after runDeviceTask returns. This failure path
                                    // covers the case where the device task did not succeed,
                                    // separate from the resync result handled in the callback.
                                    if( status != OurApp.ConnectResult.Success )
                                    {   // unable to initialize
                                        runOnUiThread( new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            { showStep( -1 ); }
                                        } );
                                    }
                                }
                            } ).start();
                        }
                    };
                    break;

                case 999:   // confirm all done / finished
                    // Setting the keys here saves the paired device again, but only when the name
                    // or address is non-null, because resync stays false at this step.
                    message = "Setup Complete! \n\n" +
                        "Your device is ready to use. Tap 'Select Data Channels' " +
                        "on the Options screen to choose the data that you want to capture.";
                    storePrefName = "ObdBtDeviceName";
                    storePrefAddr = "ObdBtDeviceAddr";
                    title = "HP TUNERS\nMPVI";
                    button1 = "DONE";
                    button2 = "CANCEL";
                    onClickButton1 = new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        { finish(); }
                    };
                    // The CANCEL label is set but its listener is null, so only DONE is visible.
                    onClickButton2 = null;
                    res2 = R.drawable.mpvi2_success;
                    break;

                // Any other number, such as 5, has no message and closes the activity.
                default:
                    title = "HP TUNERS\nMPVI";
                    onClickButton1 = null;
                    onClickButton2 = null;
                    break;
            }
        }

        else
        {
            // Any device type other than 1 or 2 leaves message null, so the activity closes.
            onClickButton1 = null;
            onClickButton2 = null;
        }

        tabTitleText.setText( title );

        // remember last named device for next time
        if( (storePrefName != null) || (storePrefAddr != null) )
        {
            // Writes only when there is something to store or when resync forces it. At step 999
            // with no name or address known, the values stored earlier are kept.
            if( (deviceName != null) || (deviceAddress != null) || (resync == true) )
            {   // store new name/address information, without disturbing other preferences
                SharedPreferences.Editor prefsEditor = getSharedPreferences( "Prefs", MODE_PRIVATE ).edit( );
                if( prefsEditor != null )
                {
                    // A null name or address removes that key instead of storing a value, which is
                    // how step 4 clears the old entry.
                    prefsEditor.putString( storePrefName, deviceName );
                    prefsEditor.putString( storePrefAddr, deviceAddress );
                    prefsEditor.commit( );
                }
            }
        }

        if( message == null )
        {   // nothing left to show
            // finish only asks for the activity to close. The rest of this method still runs and
            // draws the empty screen until it goes.
            finish();
        }

        // The last two button slots are swapped here: showContent's second button, the neutral
        // one, gets button3 (MORE INFO and similar), and its third, the negative one, gets button2
        // (CANCEL or GO BACK). For image2, a drawable set directly, such as the animated icon at
        // step 4, wins over res2.
        showContent(
            message,
            (res1 >= 0)? getResources().getDrawable( res1 ): null,
            (image2 == null && res2 >= 0)? getResources().getDrawable( res2 ): image2,
            (res3 >= 0)? getResources().getDrawable( res3 ): null,
            button1,
            onClickButton1,
            button3,
            onClickButton3,
            button2,
            onClickButton2
        );

        // Runs on the calling thread after the views are filled, so the step's text is in place
        // before bond checks, scans or activation threads start.
        if( onDelay != null )
            onDelay.run();
    }

    /**
     * Returns the first bonded device whose name starts with targetName, ignoring case by
     * uppercasing both in the US locale. For example, prefix "Abc" matches a device named "ABC
     * 12". Returns null when no adapter is on, and the enable prompt may appear in that case. A
     * device with no name is compared as an empty string.
     */
    private BluetoothDevice findBondedDevice( String targetName )
    {
        BluetoothAdapter bAdapter = null;
        targetName = targetName.toUpperCase(Locale.US);
        // Passing true lets this lookup prompt the user to turn Bluetooth on.
        bAdapter = getEnabledAdapter( true );
        if( bAdapter == null )
            return(null);
        Set<BluetoothDevice> pairedDevices = bAdapter.getBondedDevices();
        for( BluetoothDevice device: pairedDevices )
        {
            String devName = device.getName();
            if( devName == null ) devName = "";
            if( devName.toUpperCase(Locale.US).startsWith( targetName ) )
                return( device );
        }
        return( null );
    }

    /**
     * Returns the adapter only when it exists and is on, and null otherwise. With no adapter it
     * replaces the screen with an error message. When the adapter is off and showDialog is true,
     * it prompts at most once per 10 seconds: a prompt at t=100 means calls before t=110 return
     * null without one.
     */
    private BluetoothAdapter getEnabledAdapter( boolean showDialog )
    {
        if( bluetoothAdapter == null )
        {
            showMessage( "Bluetooth interface error!", errorIcon );
            return( null );
        }
        else if( bluetoothAdapter.isEnabled() == false )
        {
            double time = AppUtils.currentTimeSeconds();
            // Repeated calls within the window, for example from the bond check and then the scan,
            // get null without stacking more dialogs.
            if( showDialog && (time > (lastDialogTime + 10.0)) )
            {
                lastDialogTime = time;
                // The dialog cannot be dismissed by tapping outside it, so the user must answer.
                // No closes the activity; Yes opens the system enable-Bluetooth request. When the
                // activity comes back, onResume redraws the current step.
                AlertDialog.Builder builder = new AlertDialog.Builder( this, AlertDialog.THEME_HOLO_DARK );
                builder.setMessage( "Bluetooth is required, but is not enabled. Do you want to enable it now?" );
                DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        dialog.cancel();
                        switch( whichButton )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                finish();
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent enableBTIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
                                startActivityForResult( enableBTIntent, 1 );
                                break;
                        }
                    }
                };
                builder.setCancelable( false );
                builder.setPositiveButton( "Yes", dialogOnClick );
                builder.setNegativeButton( "No", dialogOnClick );
                builder.show();
            }
            return( null );
        }
        return( bluetoothAdapter );
    }

    /**
     * targetName is the name prefix to look for and targetLabel is the text used in the messages.
     * With a bonded match, the user picks a button: Yes unpairs and restarts at step 0, Settings
     * opens the system settings and closes the activity, and No closes it.
     */
    private void checkPairedDevices( String targetName, final String targetLabel )
    {
        // check if we already have a bonded device that matches
        final BluetoothDevice bonded = findBondedDevice( targetName );
        if( bonded != null )
        {   // found already bonded device, so ask the user what to do
            // Replaces the step 0 screen with a status text and no buttons while the dialog is up.
            showMessage( targetLabel + " is already paired", null );
            AlertDialog.Builder builder = new AlertDialog.Builder( this, AlertDialog.THEME_HOLO_DARK );
            builder.setMessage("The " + targetLabel + " appears to already be paired with this device. You should not need to run this setup "  +
                "again unless it's not connecting. \n\n" +
                "Do you want to unpair it and repeat the setup process?");
            DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int whichButton )
                {
                    // The dialog is closed before acting on the choice, because every branch leads
                    // to another screen or to finish.
                    dialog.dismiss();
                    switch( whichButton )
                    {
                        case DialogInterface.BUTTON_NEUTRAL:
                            openBluetoothSettings( targetLabel );
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            unpairDevice( bonded, targetLabel );
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            finish();
                            break;
                    }
                }
            };
            builder.setPositiveButton( "Yes, Repeat", dialogOnClick );
            builder.setNeutralButton( "Settings", dialogOnClick );
            builder.setNegativeButton( "No, Cancel", dialogOnClick );
            builder.setCancelable( false );
            builder.show();
        }
        else
        {   // no bonded device, continue setup for first time
            // Picks up at the retry point after an earlier failed try, for example step 2, and
            // otherwise starts at the intro screen.
            showStep( (retryStep > 0)? retryStep: 1 );
        }
    }

    /**
     * The prefix is uppercased here and stored in the field, so each broadcast can be matched
     * without changing its case again. The method returns without scanning when no enabled adapter
     * is available.
     */
    private void startScan( String targetName, String targetLabel )
    {
        targetName = targetName.toUpperCase(Locale.US);
        BluetoothAdapter bAdapter = getEnabledAdapter( true );
        if( bAdapter == null )
            return;
        
        // register receiver to handle the scanning intents
        if( receiverRegistered )
        {   // drop any receiver left from a previous scan
            receiverRegistered = false;
            unregisterReceiver( discoveryReceiver );
        }

        // Resets per-scan state so each scan counts its own 8 discovery rounds, can start pairing
        // again, and stores only a device found during this scan.
        discoveryAttempts = 0;
        this.targetName = targetName;
        pairingStarted = false;
        deviceName = null;
        deviceAddress = null;
        // Found and renamed events supply candidate devices, bond-state events report pairing
        // progress, and discovery-finished events drive the retry count.
        IntentFilter filter = new IntentFilter( );
        filter.addAction( BluetoothDevice.ACTION_FOUND );
        filter.addAction( BluetoothDevice.ACTION_NAME_CHANGED );
        filter.addAction( BluetoothDevice.ACTION_BOND_STATE_CHANGED );
        filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
        registerReceiver( discoveryReceiver, filter );
        receiverRegistered = true;
        // When discovery cannot start, the error screen is shown. Its showStep call runs stopScan,
        // which unregisters the receiver registered just above.
        if( bAdapter.startDiscovery() == false )
        {
            AppUtils.showMessage( this, "Bluetooth discovery error!");
            showStep( -1 );
        }
    }

    /**
     * Cancels discovery and unregisters the receiver. Discovery is cancelled only when the
     * adapter is present and on. The flag is cleared before unregistering, so a failed unregister
     * is not tried again.
     */
    private void stopScan()
    {
        // Passing false never prompts. With no adapter at all the error message is still drawn,
        // but showStep then replaces it with the step's own content.
        BluetoothAdapter bAdapter = getEnabledAdapter( false );
        if( bAdapter != null )
            bAdapter.cancelDiscovery();

        if( receiverRegistered )
        {   // skip unregistering if it's not registered
            receiverRegistered = false;
            // Any exception from unregistering is ignored, so leaving a step or pausing never
            // fails here.
            try
            { unregisterReceiver( discoveryReceiver ); } catch( Exception ex ) { }
        }
    }

    /**
     * Tries to remove the bond through the helper. On success it waits two seconds on a worker
     * thread and then goes back to step 0, which checks bonded devices again. If the bond is still
     * listed, the unpair prompt appears again. On failure it explains the manual way and opens the
     * system settings.
     */
    private void unpairDevice( final BluetoothDevice bonded, final String targetLabel )
    {
        Log.i("DeviceSetup","Unpairing Bluetooth device");
        // Status text with no buttons, so nothing can be tapped while the bond is being removed.
        showMessage( "Unpairing Bluetooth device...", wirelessIcon );
        if( BluetoothSocketHelper.removeBond( bonded ) == true )
        {
            new Thread( new Runnable( )
            {
                @Override
                public void run( )
                {
                    try
                    { Thread.sleep( 2000 ); } catch( Exception ex ) { }
                    runOnUiThread( new Runnable( )
                    {
                        @Override
                        public void run( )
                        { showStep( 0 ); }
                    } );
                }
            } ).start( );
        }
        else
        {
            AppUtils.showMessageThen( this, "Unable to automatically un-pair the " + targetLabel + ". " +
                "Please use your Settings app, under the Connected Devices / Bluetooth section, to unpair it.",
                new Runnable()
                {
                    @Override
                    public void run()
                    { openBluetoothSettings( targetLabel ); }
                } );
        }
    }

    /**
     * Both paths close the activity: right after the system Bluetooth settings open, or after the
     * explanation that they could not be opened.
     */
    private void openBluetoothSettings( final String targetLabel )
    {
        Runnable done = new Runnable( )
        {
            @Override
            public void run( )
            { finish( ); }
        };
        if( BluetoothSocketHelper.openBluetoothSettings( this ) == false )
        {
            AppUtils.showMessageThen( this, "Unable to open system's Bluetooth settings. " +
                "Please go into your Settings app, under the Connected Devices / Bluetooth section, " +
                "to unpair your " + targetLabel + ".", done );
        }
        else
            done.run( );
    }

    private void showMessage( String message, Drawable image )
    {   // convenience method re-using the same instructions / views
        // Hides all three buttons and the outer image slots, so status screens cannot be left by
        // tapping and show only the text and one optional icon.
        showContent(
            message,
            null,
            image,
            null,
            "",
            null,
            "",
            null,
            "",
            null
        );
    }

    /**
     * Each image slot with a non-null drawable is shown with its animations started, and each
     * empty slot is hidden. Each button always gets its text but is visible only when it has a
     * listener, so an empty label with a null listener removes the button.
     */
    private void showContent(
        String message,
        Drawable image1,
        Drawable image2,
        Drawable image3,
        String button1,
        View.OnClickListener onClickButton1,
        String button2,
        View.OnClickListener onClickButton2,
        String button3,
        View.OnClickListener onClickButton3
    )
    {
        instructionText.setText( message );
        if( image1 != null )
        {
            imageItem1.setImageDrawable( image1 );
            imageItem1.setVisibility( View.VISIBLE );
            BitmapUtils.startAnimations( imageItem1 );
        }
        else
            imageItem1.setVisibility( View.GONE );

        if( image2 != null )
        {
            imageItem2.setImageDrawable( image2 );
            imageItem2.setVisibility( View.VISIBLE );
            BitmapUtils.startAnimations( imageItem2 );
        }
        else
            imageItem2.setVisibility( View.GONE );

        if( image3 != null )
        {
            imageItem3.setImageDrawable( image3 );
            imageItem3.setVisibility( View.VISIBLE );
            BitmapUtils.startAnimations( imageItem3 );
        }
        else
            imageItem3.setVisibility( View.GONE );

        positiveButton.setText( button1 );
        // A hidden button keeps whatever listener it had before, but it cannot be tapped while its
        // visibility is GONE.
        if( onClickButton1 != null )
        {
            positiveButton.setOnClickListener( onClickButton1 );
            positiveButton.setVisibility( View.VISIBLE );
        }
        else
            positiveButton.setVisibility( View.GONE );

        neutralButton.setText( button2 );
        if( onClickButton2 != null )
        {
            neutralButton.setOnClickListener( onClickButton2 );
            neutralButton.setVisibility( View.VISIBLE );
        }
        else
            neutralButton.setVisibility( View.GONE );

        negativeButton.setText( button3 );
        if( onClickButton3 != null )
        {
            negativeButton.setOnClickListener( onClickButton3 );
            negativeButton.setVisibility( View.VISIBLE );
        }
        else
            negativeButton.setVisibility( View.GONE );
    }

    @Override
    public void onBackPressed()
    {
        // Uses the default back behaviour, which closes the activity from any step, even while a
        // scan or activation is running.
        super.onBackPressed();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_devicesetup );

        // On first launch the flow and starting step come from the intent extras. After recreation
        // the saved values win, including retryStep, which the extras never set.
        if( savedInstanceState == null )
        {
            Bundle extras = getIntent().getExtras( );
            if( extras != null )
            {
                deviceType = extras.getInt( "Device", deviceType );
                step = extras.getInt( "Step", step );
            }
        }
        else
        {
            deviceType = savedInstanceState.getInt( "Device", deviceType );
            step = savedInstanceState.getInt( "Step", step );
            retryStep = savedInstanceState.getInt( "RetryStep", retryStep );
        }

        // The title and tab-title views sit inside the header layout, so they are looked up
        // through it.
        header = (RelativeLayout)findViewById( R.id.layout_header );
        titleText = (TextView)header.findViewById( R.id.text_title );
        titleText.setText( "SETUP" );
        tabTitleText = (TextView)header.findViewById( R.id.text_tab_title );
        tabTitleText.setText( "" );

        instructionText = (TextView)findViewById( R.id.text_instruction );
        imageItem1 = (ImageView)findViewById( R.id.image_item1 );
        imageItem2 = (ImageView)findViewById( R.id.image_item2 );
        imageItem3 = (ImageView)findViewById( R.id.image_item3 );

        positiveButton = (Button)findViewById( R.id.button_positive );
        neutralButton = (Button)findViewById( R.id.button_neutral );
        negativeButton = (Button)findViewById( R.id.button_negative );

        // Keeps the screen on for the whole setup, so it does not turn off while scanning, pairing
        // or activating.
        getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        animatedWirelessIcon = getResources().getDrawable( R.drawable.animated_wireless );
        wirelessIcon = getResources().getDrawable( R.drawable.wireless );
        getResources().getDrawable( R.drawable.check );
        errorIcon = getResources().getDrawable( R.drawable.x );

        bluetoothAdapter = null;
        // Any exception from getting the adapter is logged and leaves the field null.
        // getEnabledAdapter then reports the Bluetooth error.
        try
        {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch( Exception ex )
        {
            Log.w("TrackAddict", "Exception getting BluetoothAdapter: "+ex.toString() );
        }
        // Only the pairing flow needs Bluetooth and Location. When either is missing, the user
        // sees a message and the activity closes after it.
        if( deviceType == 2 )
        {
            if( bluetoothAdapter == null )
            {
                Log.i("TrackAddict","No Bluetooth adapter!");
                AppUtils.showMessageThen(this, "Bluetooth is not available on this device!", new Runnable()
                {
                    @Override
                    public void run()
                    { finish(); }
                } );
            }

            // Bluetooth device setup requires the Location permission
            if( OurApp.hasLocationPermission( this ) == false )
            {
                Log.i("TrackAddict","No Location permission!");
                AppUtils.showMessageThen(this, "Unable to setup Bluetooth device without this app being granted Location permissions", new Runnable()
                {
                    @Override
                    public void run()
                    { finish(); }
                } );
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Ends discovery and unregisters the receiver whenever the activity leaves the foreground.
        // onResume then redraws the step, and step 4 scans again.
        stopScan();
        super.onPause();
    }

    @Override
    protected void onResume( )
    {
        super.onResume( );
        // Below API level 19, which is KitKat, the pairing flow closes at once. This matches the
        // KitKat target of the receiver below.
        if( Build.VERSION.SDK_INT < 19 && deviceType == 2 )
        {   // MPVI setup is not supported below Android 4.4
            finish( );
        }
        else
        {
            OurApp app = (OurApp)getApplicationContext();
            app.attachContext( this );
            app.applyServiceFlags( 0 );
            // Clears the prompt throttle, so a prompt can appear as soon as the step is redrawn
            // after returning.
            lastDialogTime = 0.0;
            // Redraws the current step. Steps 0, 4, 800 and 900 rerun their follow-up actions
            // here.
            showStep( step );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        // Keeps the flow, step and retry point, so a recreated activity resumes on the same screen
        // with the same RETRY target.
        savedInstanceState.putInt( "Device", deviceType );
        savedInstanceState.putInt( "Step", step );
        savedInstanceState.putInt( "RetryStep", retryStep );
        super.onSaveInstanceState( savedInstanceState );
    }

    /**
     * Registered by startScan and unregistered by stopScan. It reacts to four broadcasts: found or
     * renamed devices start bonding with the first name match, bond-state changes advance to step
     * 800 or restart discovery, and discovery-finished events retry up to 8 rounds. The KitKat
     * target covers createBond, which needs API level 19.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        @TargetApi( Build.VERSION_CODES.KITKAT )
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            Log.v( "DeviceSetup", "Bluetooth Action: '"+action+"'" );

            // Renamed events are handled too, so a device first found without a name can still
            // match once its name arrives.
            if( BluetoothDevice.ACTION_FOUND.equals( action ) ||
                    BluetoothDevice.ACTION_NAME_CHANGED.equals( action ) )
            {
                final BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
                Log.i( "DeviceSetup", "Bluetooth Device '" + device.getName( ) + "' Found (Addr: " + device.getAddress( ) + ")" );
                if( targetName == null )
                    return; // scan was cancelled already?
                // Both sides are uppercased in the US locale, so a match ignores case. For
                // example, prefix "ABC" matches a device named "abc-2".
                String target = targetName.toUpperCase( Locale.US );
                String deviceName = device.getName( );
                if( deviceName == null )
                    deviceName = "";
                deviceName = deviceName.toUpperCase( Locale.US );
                if( deviceName.startsWith( target ) )
                {
                    if( pairingStarted )
                        return;     // ignore possible duplicate discovery event

                    // Set before bonding starts, so a second matching event that arrives while
                    // pairing is under way is ignored.
                    pairingStarted = true;
                    Log.i( "DeviceSetup", "Pairing Bluetooth device" );
                    // Saved on the activity, not the local variable, so step 800 and the
                    // preference store later see the name and address.
                    DeviceSetupActivity.this.deviceName = device.getName( );
                    DeviceSetupActivity.this.deviceAddress = device.getAddress( );
                    runOnUiThread( new Runnable( )
                    {
                        @Override
                        public void run( )
                        {
                            // Status screen without buttons. From here only bond-state events or a
                            // failure move the flow on.
                            showMessage( "Pairing Bluetooth device...", animatedWirelessIcon );
                        }
                    } );
                    // When bonding cannot even start, the error screen is shown. That screen stops
                    // the scan and unregisters this receiver.
                    if( device.createBond( ) == false )
                    {
                        Log.e( "DeviceSetup", "createBond() failed" );
                        runOnUiThread( new Runnable( )
                        {
                            @Override
                            public void run( )
                            {
                                // show error
                                showStep( -1 );
                            }
                        } );
                    }
                }
            }

            else if( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals( action ) )
            {
                final BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
                // -1 is used when the extra is missing; it matches no case below and is ignored.
                int state = intent.getIntExtra( BluetoothDevice.EXTRA_BOND_STATE, -1 );
                Log.i( "DeviceSetup", "Bluetooth Device '" + device.getName( ) + "'" + String.format( Locale.US, " Bond State: %d", state ) );

                switch( state )
                {
                    case BluetoothDevice.BOND_BONDED:
                        Log.i( "DeviceSetup", "Device pairing complete" );
                        // Recorded again from the bonded device, so the values saved at step 800
                        // and 999 come from the finished bond.
                        DeviceSetupActivity.this.deviceName = device.getName( );
                        DeviceSetupActivity.this.deviceAddress = device.getAddress( );
                        runOnUiThread( new Runnable( )
                        {
                            @Override
                            public void run( )
                            { showStep( 800 ); }
                        } );
                        break;

                    case BluetoothDevice.BOND_NONE:
                        Log.e( "DeviceSetup", "Device pairing failed" );
                        // Pairing failed or was declined. Clearing the flag and starting discovery
                        // again lets the next matching device start a new bond. The attempt count
                        // is left as it is.
                        pairingStarted = false; // enable trying pairing again
                        Log.i( "DeviceSetup", "Trying discovery again..." );
                        final BluetoothAdapter bAdapter = getEnabledAdapter( false );
                        if( bAdapter == null )
                            break;
                        bAdapter.startDiscovery( );
                        break;

                    case BluetoothDevice.BOND_BONDING:
                        break;
                }
            }

            else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) )
            {
                Log.i( "DeviceSetup", "Bluetooth discovery finished" );
                // While a bond is in progress, the end of discovery is expected and does not count
                // as a failed round.
                if( pairingStarted )
                    return;
                ++ discoveryAttempts;
                // The first scan plus seven restarts gives eight rounds: the eighth finished round
                // raises the count to 8, so the flow gives up and shows the error screen.
                if( discoveryAttempts < 8 )
                {   // keep retrying until 8 attempts have been made
                    Log.i( "DeviceSetup", "Trying discovery again..." );
                    final BluetoothAdapter bAdapter = getEnabledAdapter( false );
                    if( bAdapter == null )
                        return;
                    bAdapter.startDiscovery( );
                    return;
                }
                Log.e( "DeviceSetup", String.format( Locale.US, "Giving up after %d discovery attempts", discoveryAttempts ) );
                // The error screen is posted to the UI thread. Its showStep call also stops the
                // scan and unregisters this receiver.
                runOnUiThread( new Runnable( )
                {
                    @Override
                    public void run( )
                    { showStep( -1 ); }
                } );
            }
        }
    };
}
