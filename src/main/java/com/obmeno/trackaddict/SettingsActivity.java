/*
 * Runs the main mode-selection screen. The user picks a session mode from -1 to 3 by swiping or
 * tapping the page control. The screen shows that mode's text and images, plus either the track
 * selection or the drag length. Most shared state lives on the application object (session mode,
 * drag length, OBD type and prompt flags), and choices are also written to the "Prefs" shared
 * preferences. onCreate only finds views and wires listeners. onResume binds the fragments,
 * applies the stored mode, runs the once-only startup checks, starts a half-second refresh timer,
 * sizes the swipe threshold and applies the launch intent once. onPause stops the timer again.
 */
package com.obmeno.trackaddict;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.Core;

import app.hpt.AppUtils;
import app.hpt.BluetoothSocketHelper;
import app.hpt.UsbDeviceInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import permissions.util.PermissionRequest;

public class SettingsActivity extends Activity {
    /**
     * Each mode has a six-entry text row read by getModeText. setSessionMode uses index 0 as the
     * mode name and indexes 3, 4 and 5 as the three description lines. The rows belong to modes -1
     * (data), 0 (circuit), 1 (segment), 2 (drag) and 3 (trail).
     */
    private static final String[] DATA_MODE_TEXTS = new String[] {
            "RAW DATA",
            "Basic Data Logging",
            "No Run or Lap Timing",
            "Basic Data Logging",
            "No Run or Lap Timing",
            ""
    };
    private static final String[] CIRCUIT_MODE_TEXTS = new String[] {
            "CIRCUIT",
            "Road Course, etc.",
            "Continuous Lapping",
            "Road Course, Oval, etc.",
            "Continuous Lapping",
            "Single Point for Start / Finish"
    };
    private static final String[] SEGMENT_MODE_TEXTS = new String[] {
            "SEGMENT",
            "AutoX, Rally, etc.",
            "Point A to Point B",
            "Autocross, Rally, etc.",
            "Point A to Point B",
            "Separate Start & Finish Points"
    };
    private static final String[] DRAG_MODE_TEXTS = new String[] {
            "DRAG RACE",
            "1/4 Mile, etc.",
            "Straight-Line Run",
            "1/4 Mile and Other Lengths",
            "Straight-Line Run",
            "Accelerating From a Stop"
    };
    private static final String[] TRAIL_MODE_TEXTS = new String[] {
            "4x4 TRAIL",
            "4x4 Low / Crawling",
            "Roll & Pitch Measurement",
            "Low Speed Off-Road & Crawling",
            "Measures Roll and Pitch Angles",
            "Point A to Point B"
    };

    private NavBarController navBar;
    private ImageView backgroundImage;
    private TextView versionText;
    private ImageView pluginImage;
    private LinearLayout modeLayout;
    private ImageView modeImage;
    private TextView modeNameText;
    private TextView modeDescText;
    private TextView modeDescText2;
    private TextView modeDescText3;
    private TextView trackText;
    private Button trackButton;
    private LinearLayout optionsButtonLayout;
    private Button optionsButton;
    private TextView specialInfoText;

	/**
	 * Page indexes are the session mode plus one, so pages 0 to 4 map to modes -1 to 3.
	 */
	private PageControlFragment pageControl;
    private DragLengthFragment dragLengthFragment;

	/**
	 * Held from onCreate until the next onResume applies it, then cleared so it is acted on only
	 * once.
	 */
	private Intent launchIntent = null;
	
	/**
	 * Time in seconds of the last permission request, used to throttle repeats. It is kept across
	 * recreation through the instance state. Starting at 0 lets the first request through.
	 */
	private double permissionsRequestTime = 0.0;

    /**
     * Null whenever the timer is stopped; setRefreshTimerEnabled relies on this to avoid creating
     * a second timer.
     */
    private Timer refreshTimer = null;
	/**
	 * Flipped on the UI thread on every refresh tick.
	 */
	private boolean blinkState = false;

    /**
     * Horizontal travel in pixels a touch must exceed to count as a swipe. The default of 100 is
     * recomputed from the screen width in onResume.
     */
    private float swipeThreshold = 100;
    /**
     * A value of -1 means no touch is in progress. The two swipe flags allow at most one mode step
     * per direction within one gesture.
     */
    private float touchStartX = -1;
    private boolean swipedForward = false;
    private boolean swipedBackward = false;

	/**
	 * The background image is always reloaded. If the notifier can load a plug-in header image, it
	 * replaces the version text; otherwise the version text is shown and the plug-in image hidden.
	 */
	private void refreshHeaderImage() {
    	boolean useDefault = true;
    	
    	OurApp mainApp = (OurApp)getApplicationContext();

        mainApp.notifier.loadImage(backgroundImage, "background.jpg");

    	// If the plug-in has a header image, use it
    	if( mainApp.notifier.loadImage(pluginImage, "header.png") ) {
    		pluginImage.setVisibility(View.VISIBLE);
    		versionText.setVisibility(View.GONE);
    		
    		useDefault = false;
    	}

    	if( useDefault ) {
    		pluginImage.setVisibility(View.GONE);
    		versionText.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must answer. "Yes"
     * opens the system location source settings screen.
     */
    private void showLocationDisabledDialog() {
    	AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    	
		final String messageText = "Location Services (GPS) appears to be turned off. Do you want to enable it now?";
		alertDlg.setMessage(messageText);
		
		alertDlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    	
		        // Open the system location settings screen
		        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        startActivity(intent);
		    }
		});

		alertDlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		
		alertDlg.setCancelable(false);
		
		alertDlg.show();
    }

    /**
     * Calling this repeatedly with the same value is harmless. Enabling runs the first tick at
     * once, then every 500 ms on the Timer's own thread. A cancelled java.util.Timer cannot be
     * scheduled again, so the field is nulled and the next enable creates a new Timer.
     */
    private void setRefreshTimerEnabled( boolean enabled ) {
    	if( enabled ) {
    		// Start the timer
        	if( refreshTimer == null ) {
        		refreshTimer = new Timer();

				refreshTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						onRefreshTick();
					}
				}, 0, 500);
        	}
    	} else {
    		// Stop the timer
    		if( refreshTimer != null ) {
    			refreshTimer.cancel();
    			refreshTimer = null;
    		}
    	}
    }

	/**
	 * Wraps a pending permission request in a dialog: "Allow" calls proceed and "Deny" calls
	 * cancel on the request before closing the dialog.
	 */
	private void showBluetoothRationaleDialog(final PermissionRequest request) {
	    AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

		final String messageText = "Bluetooth permissions is needed to connect Bluetooth/MPVI devices.";
		alertDlg.setMessage(messageText);

		alertDlg.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				request.proceed();
				dialog.cancel();
			}
		});

		 alertDlg.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
		 	public void onClick(DialogInterface dialog, int which) {
		 		request.cancel();
		 		dialog.cancel();
		 	}
		 });

		alertDlg.show();
	}

    /**
     * Opens the device setup screen with the integer extra "Device" set to 1.
     */
    private void openDeviceSetup() {
    	Intent tIntent = new Intent(this, DeviceSetupActivity.class);
		tIntent.putExtra("Device", 1);
		startActivity(tIntent);
    }

    /** Sets the current session type and updates the text, image, and background. */
    private void applyCurrentMode() {
	    OurApp mainApp = (OurApp)getApplicationContext();

	    // Re-applying the stored mode also re-saves it to preferences and refreshes every
	    // mode-dependent view.
	    setSessionMode( mainApp.sessionMode );
    }

    /**
     * Called on each refresh tick and from onResume, so it must stay cheap.
     */
    private void maybeShowPendingDialogs() {
    	// Don't show dialogs as we're finishing, or coming back from
    	// a screen rotation
    	if( isFinishing() || isChangingConfigurations() ) return;
    	
    	// Only queried; no action depends on the result
    	if( AppUtils.getDeviceType(this) == 1 ) {
    	}
    	
        OurApp mainApp = (OurApp)getApplicationContext();

        // Restyles the track button only when the track state reports at least one change, so the
        // button colour follows the confirmation state without a full relabel.
        if (mainApp.getTrackState(false).changeCount > 0)
        	updateTrackButtonStyle();
    }

    /**
     * Chooses what sits under the mode display. Mode 2 shows the drag length selector, preset from
     * the stored length. Modes 0, 1 and 3 show the track label and button. Any other mode, such as
     * -1, hides both.
     */
    private void refreshDeviceLabels() {
        OurApp app = (OurApp) getApplicationContext();

        switch( app.sessionMode ) {
        case 2:
            // Drag mode: show the drag length selector instead of the track
            trackText.setVisibility(View.INVISIBLE);
            trackButton.setVisibility(View.INVISIBLE);
            dragLengthFragment.setDistanceMeters(app.dragLength);
            dragLengthFragment.show();
            break;
        case 0:
        case 1:
        case 3:
            dragLengthFragment.hide();
            updateTrackText();
            trackText.setVisibility(View.VISIBLE);
            trackButton.setVisibility(View.VISIBLE);
            break;
        default:
            dragLengthFragment.hide();
            trackText.setVisibility(View.INVISIBLE);
            trackButton.setVisibility(View.INVISIBLE);
            break;
        }
    }

    /**
     * Views may only be touched on the main thread, so the work is posted to it. blinkState is
     * therefore only written on the UI thread.
     */
    private void onRefreshTick() {
    	// This will be called by the timer, from outside the main thread
    	// But we need to make any UI changes on the main thread
    	// So use it like an event, running on UI thread
    	runOnUiThread(new Runnable() {
    		public void run() {
    	    	blinkState = !blinkState;

    	    	maybeShowPendingDialogs();
    		}
    	});
    }

    /**
     * Clamps out-of-range modes rather than wrapping them: -5 becomes -1 and 7 becomes 3. The
     * clamped value is stored on the app and saved under "SessionMode". The name, description and
     * images are then refreshed, followed by the page control and the track or drag views.
     */
    private void setSessionMode(int mode) {
        OurApp app = (OurApp) getApplicationContext();

        if( mode < -1 )
            mode = -1;
        else if( mode >= 4 )
            mode = 3;

        app.sessionMode = mode;

        SharedPreferences prefs;
        int modePrev = mode - 1;
        int modeNext = mode + 1;

        // Save the session mode
        prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        if (null != prefs) {
            Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putInt("SessionMode", app.sessionMode);
                prefsEditor.commit();
            }
        }

        modeNameText.setText(getModeText(mode, 0));
        modeDescText.setText(getModeText(mode, 3));
        modeDescText2.setText(getModeText(mode, 4));
        modeDescText3.setText(getModeText(mode, 5));
        modeImage.setImageDrawable(getModeDrawable(mode, false));
        // Passing true selects the full-screen background image; false selects the smaller mode
        // picture.
        backgroundImage.setImageDrawable(getModeDrawable(mode, true));

        // Mode -1 maps to page 0 and mode 3 to page 4, matching the five pages set in onResume.
        pageControl.setCurrentPage(app.sessionMode + 1);

        refreshDeviceLabels();
    }

    /**
     * Wraps around at both ends, unlike setSessionMode which clamps. Stepping +1 from 3 gives 4,
     * which wraps to -1. Stepping -1 from -1 gives -2, which wraps to 3. A step of 0 re-applies
     * the current mode.
     */
    private void stepSessionMode(int step) {
        OurApp app = (OurApp) getApplicationContext();
        int mode = app.sessionMode;

        if( step > 0 ) {
            mode++;
            if( mode >= 4 )
                mode = -1;
        } else if( step < 0 ) {
            mode--;
            if( mode < -1 )
                mode = 3;
        }

        setSessionMode(mode);
    }

    /**
     * Parses the first eight characters of the core date-time string as an int, falling back to 0.
     * It stores that value under "VP" and restores purchases when it differs from the stored one.
     * With no stored value the default 0 is compared, so the first run restores unless the parse
     * also gives 0.
     */
    private void checkUpgrade() {
		// Restore purchases whenever the date part of the current time
		// differs from the stored VP value
		String dateTime = Core.timeGetDateTime();
		int versionPrev = 0;
		int versionCurrent = AppUtils.parseInt(dateTime.substring(0, 8), 0);
		SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		if( prefs != null ) {
			// Get the previous VP value, if available
			versionPrev = prefs.getInt("VP", 0);
			// Save the current VP value
			Editor prefsEditor = prefs.edit();
			if( prefsEditor != null ) {
				prefsEditor.putInt("VP", versionCurrent);
				prefsEditor.commit();
			}
		}
		if( versionPrev != versionCurrent )
			UpgradeActivity.restorePurchases(this, null);
    }

    /**
     * Runs on every resume, but each flag is read and then set at once, so each one-time step
     * happens only on the first pass. The welcome notice and demo data are one-time steps.
     * Permission prompts are throttled. The GPS prompt is limited to once per application process.
     * The Bluetooth notice is cleared only once a message is actually shown.
     */
    private void runStartupChecks() {
        OurApp mainApp = (OurApp) getApplicationContext();

        SharedPreferences prefs;
        int flag = 0;

	    prefs = getSharedPreferences( "Prefs", MODE_PRIVATE );
	    if( prefs != null ) {
	    	// Read before the flag is written, so this pass still sees whether the notice was
	    	// shown earlier.
	    	boolean welcomeShown = prefs.getBoolean("WelcomeNotice20181108", false);

			prefs.edit().putBoolean("WelcomeNotice20181108", true).commit();

			if (!welcomeShown) {

            	String welcomeMessage = "Thanks for downloading TrackAddict by Redline Instruments. \n\n"
            			+ "This app is intended for use only in a controlled environment. "
            			+ "Always drive safely. \n\n"
            			+ "We have made most of this app's features available to you for free. \n\n"
            			+ "We've also enabled the Online Telemetry option as a free trial while we work on enhancing it even further! \n\n"
            			+ "Enjoy!";

				// The Runnable passed here requests Bluetooth permissions through
				// PermissionHelper, with this activity as context.
				AppUtils.showMessageThen( this,
						welcomeMessage,
						new Runnable() {
							@Override
							public void run() {
								if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.S) {
									PermissionHelper.requestBluetoothPermissions(SettingsActivity.this);
								} else {
									PermissionHelper.requestBluetoothPermissions(SettingsActivity.this);
								}
							}
						});

				// Marks that the welcome message was just shown, so the permission request block
				// below is skipped on this pass.
				flag = 1;
			} else {
				// Welcome notice already shown: start location updates
				mainApp.locationTracker.start( this );
			}
		}

	    // Set up demo data only once.
	    prefs = getSharedPreferences( "Prefs", MODE_PRIVATE );
	    if( prefs != null ) {
	    	boolean demoDataClipsShown = prefs.getBoolean("DemoData20190107", false);

			prefs.edit().putBoolean("DemoData20190107", true).commit();

			if (!demoDataClipsShown) {
				// Installed only when the demo-data flag was unset before this pass.
				mainApp.installDemoData();
			}
		}

	    // Don't show if welcome message was just shown
	    if( flag == 0 ) {
			boolean prompted = false;
	        prefs = getSharedPreferences( "Prefs", MODE_PRIVATE );
	        if( prefs != null ) {
	        	prompted = prefs.getBoolean("FirstTimePermissions20181108", false);

	        	prefs.edit().putBoolean("FirstTimePermissions20181108", true).commit();
	        }
	        if( !prompted ) {
	        	// If we haven't prompted yet for permissions, prompt for all permission types.
	        	// Throttle repeated requests using the saved request time
	        	if( AppUtils.currentTimeSeconds() > permissionsRequestTime + 15 * 60 ) {
					permissionsRequestTime = AppUtils.currentTimeSeconds();
		        	// First prompt asks for every permission group. Later passes pass false for
		        	// the second and third groups and ask only for the first.
		        	OurApp.requestPermissions(this, true, true, true);
	        	}
	        } else {
	        	// If we've already prompted once for permissions, make a narrower request.
	        	// Throttle repeated requests using the saved request time
	        	if( AppUtils.currentTimeSeconds() > permissionsRequestTime + 15 * 60 ) {
					permissionsRequestTime = AppUtils.currentTimeSeconds();
		        	OurApp.requestPermissions(this, true, false, false);
	        	}
	        }
	    }
	    
    	// The flag lives on the application object, so the prompt appears at most once while the
    	// process lives, even across activity recreation.
    	if( !mainApp.gpsPromptShown ) {
    		LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
    		if( ( manager != null ) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
    			List<String> providers = manager.getAllProviders();
    			// Prompts only when the device has a GPS provider that is currently disabled;
    			// devices without GPS are never asked.
    			if( ( providers != null ) && providers.contains(LocationManager.GPS_PROVIDER) ) {
    				mainApp.gpsPromptShown = true;
    				
        			showLocationDisabledDialog();    				
    			}
    		}
    	}

    	if( mainApp.bluetoothNoticePending ) {
        	// Show the pending Bluetooth notice once, if there is one
    		String noticeText = BluetoothSocketHelper.getBluetoothStatusMessage();
        	if( noticeText != null ) {
        		mainApp.bluetoothNoticePending = false;
        		AppUtils.showMessage( this, noticeText );
        	}
    	}
    }

	/**
	 * Returns null when getModeDrawableId gives 0 for an unknown mode, which clears the image
	 * view.
	 */
	private Drawable getModeDrawable(int mode, boolean overlay) {
		int id = getModeDrawableId(mode, overlay);

		return ( id != 0 ) ? getResources().getDrawable(id) : null;
	}

	/**
	 * The overlay flag picks the bg_ background image, otherwise the map_ mode image. Any mode
	 * outside -1 to 3 yields 0.
	 */
	private int getModeDrawableId(int mode, boolean overlay) {
		int drawable = 0;
		
		switch( mode ) {
		default:
			// Do nothing
			break;
		case -1:
			// Data Logging mode:
	    	drawable = overlay ? R.drawable.bg_data : R.drawable.map_data;
			break;
		case 0:
			// Circuit mode:
	    	drawable = overlay ? R.drawable.bg_circuit : R.drawable.map_circuit;
			break;
		case 1:
			// Segment mode:
	    	drawable= overlay ? R.drawable.bg_segment : R.drawable.map_segment;
			break;
		case 2:
			// Drag mode:
	    	drawable = overlay ? R.drawable.bg_drag : R.drawable.map_drag;
			break;
		case 3:
			// Trail mode:
			drawable = overlay ? R.drawable.bg_trail : R.drawable.map_trail;
			break;
		}
		
		return drawable;
	}

	/**
	 * An unknown mode yields the empty string. index must be 0 to 5, or the array access throws.
	 */
	private String getModeText(int mode, int index) {
		String text = "";
		
		switch( mode ) {
		default:
			// Do nothing
			break;
		case -1:
			// Data mode:
			text = DATA_MODE_TEXTS[index];
			break;
		case 0:
			// Circuit mode:
			text = CIRCUIT_MODE_TEXTS[index];
			break;
		case 1:
			// Segment mode:
			text = SEGMENT_MODE_TEXTS[index];
			break;
		case 2:
			// Drag mode:
			text = DRAG_MODE_TEXTS[index];
			break;
		case 3:
			// Trail mode:
			text = TRAIL_MODE_TEXTS[index];
			break;
		}
		
		return text;
	}

	/**
	 * Acts only on a USB device attached intent, compared without regard to case. When the device
	 * info has flag bit value 2 set, it switches the OBD type to 3 and applies it. The type is
	 * saved under "ObdType", marked as changed, and the service flags are reapplied with the same
	 * mask onResume uses.
	 */
	private void applyLaunchIntent(Intent intent) {
		if (null == intent) return;

		OurApp mainApp = (OurApp) getApplicationContext();

		String action = intent.getAction();
		if ((null != action) && (0 == action.compareToIgnoreCase(UsbManager.ACTION_USB_DEVICE_ATTACHED))) {
			// Launched for an attached USB device
			UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (null == dev) {
				Log.w("TrackAddict", "Launched for USB OTG device, but device was null!");
			} else {
				UsbDeviceInfo devInfo = new UsbDeviceInfo(dev);

				Log.i("TrackAddict", "Launched for USB OTG device: " + devInfo.name);

				if (0 != (devInfo.flags & 2)) {
					mainApp.obdType = 3;
					mainApp.applyObdType();

					SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
					if (null != prefs) {
						Editor prefsEditor = prefs.edit();
						if (null != prefsEditor) {
							prefsEditor.putInt("ObdType", mainApp.obdType);
							prefsEditor.commit();
						}
					}

					mainApp.obdTypeChanged = true;
					mainApp.applyServiceFlags(0xFD);
				}
			}
		}
	}

	/**
	 * The label comes from the app with argument true. The app then refreshes its track state so
	 * that updateTrackButtonStyle reads the current confirmation state.
	 */
	public void updateTrackText() {
		OurApp mainApp = (OurApp)getApplicationContext();
		
		// Display the current track label
		OurApp.TrackLabel trackLabel = mainApp.getTrackLabel(true);
		trackText.setText(trackLabel.text);

		mainApp.refreshTrackState();
		
		updateTrackButtonStyle();
	}

	/**
	 * The retry variants below show the same text as their first-time counterparts.
	 */
	void notifyBluetoothDenied() {
		AppUtils.showMessage( this, "Bluetooth permission was denied. Please consider granting it in order to access Bluetooth/MPVI devices" );
	}

	void notifyBluetoothDeniedRetry() {
		AppUtils.showMessage( this, "Bluetooth permission was denied. Please consider granting it in order to access Bluetooth/MPVI devices" );
	}

	void notifyBluetoothDeniedForever() {
		AppUtils.showMessage( this, "Bluetooth permission was denied with never ask again. Please consider granting it from System Settings in order to access Bluetooth/MPVI devices" );
	}

	void notifyBluetoothDeniedForeverRetry() {
		AppUtils.showMessage( this, "Bluetooth permission was denied with never ask again. Please consider granting it from System Settings in order to access Bluetooth/MPVI devices" );
	}

	/**
	 * Styles only in modes 0, 1 and 3, where the track views are shown. A confirmed track gets the
	 * plain round button and cyan text; an unconfirmed one gets the yellow button and yellow text.
	 */
	public void updateTrackButtonStyle() {
		OurApp mainApp = (OurApp)getApplicationContext();
		
		// Color the track button and text by the track selection state
		switch ( mainApp.sessionMode ) {
	    case 0:
	    case 1:
		case 3:
			boolean selectedTrackWasSelected = mainApp.isTrackSelectionConfirmed();
			
			Drawable bg = getResources().getDrawable( selectedTrackWasSelected ? R.drawable.button_round : R.drawable.button_round_yellow );
			trackButton.setBackground(bg);
			trackText.setTextColor( selectedTrackWasSelected ? getResources().getColor(R.color.cyan) : getResources().getColor(R.color.yellow) );
	    	break;
	    default:
	    	break;
		}
	}

    /**
     * Both rationale entry points show the same dialog.
     */
    void showBluetoothRationale(final PermissionRequest request) {
		showBluetoothRationaleDialog(request);
	}

	void showBluetoothRationaleAgain(final PermissionRequest request) {
		showBluetoothRationaleDialog(request);
	}

	/**
	 * Both entry points open the same device setup screen.
	 */
	void openDeviceSetupFromMenu() {
		openDeviceSetup();
	}

	void openDeviceSetupAgain() {
		openDeviceSetup();
	}

    /**
     * Replaces the default back behaviour with a confirmation. The activity finishes only on
     * "Yes". Because the dialog is cancelable, back or an outside tap just closes it.
     */
    @Override
    public void onBackPressed() {
	    AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	    alertDlg.setTitle("Leave this app?");

	    alertDlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			    // If "Yes", finish this activity
			    dialog.dismiss();
			    finish();
		    }
	    });

	    alertDlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
		    }
	    });

	    alertDlg.setCancelable(true);

	    alertDlg.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Restores the permission throttle time so that recreating the activity, as on rotation,
		// does not reset it and re-prompt at once.
		if (null != savedInstanceState)
			permissionsRequestTime = savedInstanceState.getDouble("PermissionsRequestTime");

		final OurApp mainApp = (OurApp) getApplicationContext();

		navBar = new NavBarController(this, (LinearLayout) findViewById(R.id.layout_navbar));

		versionText = (TextView) findViewById(R.id.text_version);
		versionText.setText("");
		// If the package info lookup fails, the exception is swallowed and the version text stays
		// blank.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			if (null != pi) {
				versionText.setText("v" + pi.versionName);
			}
		} catch (Exception ignored) {
		}
		
	    pluginImage = (ImageView)findViewById(R.id.image_plugin);
    	// Tapping the plug-in header offers to close the plug-in. Confirming ends the whole
    	// process through System.exit(0).
    	pluginImage.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
		    	String pluginName = mainApp.notifier.getName();
		    	
		        AlertDialog.Builder alertDlg = new AlertDialog.Builder(SettingsActivity.this, AlertDialog.THEME_HOLO_DARK);
		        
				final String messageText = "This app is currently operating with a plug-in ("
						+ pluginName + "). \n\n"
						+ "Do you want to close the plug-in and exit?";
				alertDlg.setMessage(messageText);
				
				alertDlg.setPositiveButton("Close Plug-in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						System.exit(0);
						finish();
					}
				});

				alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				alertDlg.setCancelable(true);
				
				alertDlg.show();
    		}
        });

        // The swipe handler is shared by all mode views. ACTION_DOWN records the start and clears
        // both flags, and returning true is what makes Android deliver the later MOVE and UP
        // events. A move left past the threshold steps forward once and a move right steps back
        // once. Reversing within the same gesture is allowed because each direction clears the
        // other's flag.
        final View.OnTouchListener swipeHandler = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Example with a threshold of 100: start at 500, move to 390 and the mode steps
                // forward once. Moving on to 350 does nothing more. Moving back to 610 steps
                // backward once.
                float x = event.getX() * event.getXPrecision();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = x;
                        swipedForward = false;
                        swipedBackward = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // A negative start means this gesture's ACTION_DOWN was not seen, so the
                        // move is ignored.
                        if (touchStartX < 0) return false;
                        if (x < touchStartX - swipeThreshold) {
                            if (!swipedForward) {
                                swipedForward = true;
                                swipedBackward = false;
                                stepSessionMode(1);
                            }
                            return true;
                        }
                        if (x > touchStartX + swipeThreshold) {
                            if (!swipedBackward) {
                                swipedBackward = true;
                                swipedForward = false;
                                stepSessionMode(-1);
                            }
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        float startX = touchStartX;
                        touchStartX = -1;
                        // A touch that never crossed the threshold is treated as a tap and passed
                        // to the view's click listener.
                        if (!swipedForward && !swipedBackward) {
                            v.callOnClick();
                        }
                        return true;
                }
                return false;
            }
        };
        // A no-op click listener makes the view clickable. callOnClick after a plain tap then does
        // nothing instead of falling through.
        final View.OnClickListener consumeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume
            }
        };

        backgroundImage = (ImageView) findViewById(R.id.image_background);
        backgroundImage.setOnTouchListener(swipeHandler);
        modeLayout = (LinearLayout) findViewById(R.id.layout_mode);
        modeLayout.setOnClickListener(consumeClick);
        modeLayout.setOnTouchListener(swipeHandler);
        modeNameText = (TextView) findViewById(R.id.text_mode_current_name);
        modeNameText.setOnClickListener(consumeClick);
        modeNameText.setOnTouchListener(swipeHandler);
        modeDescText = (TextView) findViewById(R.id.text_mode_current_desc);
        modeDescText.setOnClickListener(consumeClick);
        modeDescText.setOnTouchListener(swipeHandler);
        modeDescText2 = (TextView) findViewById(R.id.text_mode_current_desc2);
        modeDescText2.setOnClickListener(consumeClick);
        modeDescText2.setOnTouchListener(swipeHandler);
        modeDescText3 = (TextView) findViewById(R.id.text_mode_current_desc3);
        modeDescText3.setOnClickListener(consumeClick);
        modeDescText3.setOnTouchListener(swipeHandler);
        modeImage = (ImageView) findViewById(R.id.image_mode_current);
        modeImage.setOnClickListener(consumeClick);
        modeImage.setOnTouchListener(swipeHandler);
        trackText = (TextView) findViewById(R.id.text_track);
        trackText.setOnClickListener(consumeClick);
        trackText.setOnTouchListener(swipeHandler);

        trackButton = (Button) findViewById(R.id.button_track);
    	trackButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View view) {
            	Intent tInt = new Intent(SettingsActivity.this, TrackActivity.class);
            	startActivity(tInt);
    		}
        });

        optionsButton = (Button) findViewById(R.id.button_options);
    	optionsButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View view) {
    	    	Intent optionsInt = new Intent(SettingsActivity.this, MoreOptionsActivity.class);
    	    	startActivity(optionsInt);
    		}
        });

        optionsButtonLayout = (LinearLayout) findViewById(R.id.layout_options_button);
        // Forwards taps on the surrounding layout, so the whole area behaves like the options
        // button.
        optionsButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsButton.callOnClick();
            }
        });

        specialInfoText = (TextView) findViewById(R.id.text_specialinfo);
    	specialInfoText.setVisibility(View.GONE);

        // Both fragments come from the layout. They are configured in onResume and used by
        // setSessionMode and refreshDeviceLabels, so they must exist before the first resume.
        dragLengthFragment = (DragLengthFragment) getFragmentManager().findFragmentById(R.id.fragment_draglength);

    	pageControl = (PageControlFragment) getFragmentManager().findFragmentById(R.id.fragment_pagecontrol);

    	// Keep the screen on while this activity is shown
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	// Show any startup message
    	if( ( mainApp.startupMessage != null ) && !mainApp.startupMessage.isEmpty() ) {
    		specialInfoText.setText( mainApp.startupMessage );
    		specialInfoText.setVisibility(View.VISIBLE);
    	}

    	// Set the initial background
    	refreshHeaderImage();

		launchIntent = getIntent();
		// The launch intent is applied in onResume, so do nothing here
    }
    
    /**
     * The hardware menu key opens the same options screen as the button and is consumed. Every
     * other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch( keyCode ) {
		case KeyEvent.KEYCODE_MENU:
			optionsButton.callOnClick();
			return true;
		default:
			break;
    	}
	    return super.onKeyDown(keyCode, event);   
    }

    /**
     * Undoes what onResume started, stopping the nav bar refresh and the tick timer before the
     * superclass call.
     */
    @Override
    protected void onPause() {
        navBar.pauseRefresh();
        
        setRefreshTimerEnabled( false );

        super.onPause();
    }

    /**
     * Checks which permissions were requested, not whether they were granted. A location request
     * marks the change and reapplies the service flags. Any of the four Bluetooth permissions
     * hands the grant results to PermissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		OurApp mainApp = (OurApp)getApplicationContext();

		if( Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION ) )
		{
			mainApp.locationPermissionChanged = true;

			mainApp.applyServiceFlags(0xFD);
		}

		if( Arrays.asList(permissions).contains(Manifest.permission.BLUETOOTH_CONNECT ) ||
			Arrays.asList(permissions).contains(Manifest.permission.BLUETOOTH_SCAN ) ||
			Arrays.asList(permissions).contains(Manifest.permission.BLUETOOTH ) ||
			Arrays.asList(permissions).contains(Manifest.permission.BLUETOOTH_ADMIN ) ) {
			PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
		}
    }

    /**
     * Order matters. The app gets this context and its status before the mode is applied. The
     * fragments are configured before applyCurrentMode calls into them. The launch intent is
     * applied last, after the startup checks.
     */
    @Override
    protected void onResume() {
		super.onResume();

		navBar.resumeRefresh();

	    final OurApp mainApp = (OurApp) getApplicationContext();

	    mainApp.attachContext(this);

	    mainApp.applyServiceFlags(0xFD);

	    mainApp.setSessionActive(false);

	    mainApp.refreshStatus();

    	// Five pages, one for each mode from -1 to 3; a page tap selects mode page − 1, so page 0
    	// is data logging.
    	pageControl.setPageCount(5); // Number of Session Modes
	    pageControl.setOnPageClickListener(new Runnable() {
	    	public void run() {
		        setSessionMode(pageControl.getCurrentPage() - 1);
	    	}
		});

        // Any non-zero units setting makes the drag length selector show imperial lengths.
        dragLengthFragment.setImperial(mainApp.units != 0);
        dragLengthFragment.setSelectionListener(new Runnable() {
            public void run() {
                // The length is stored on the app in meters and saved as a float under
                // "DragLength". The labels are then refreshed so the fragment shows the new value.
                mainApp.dragLength = dragLengthFragment.getDistanceMeters();
                SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putFloat("DragLength", (float) mainApp.dragLength);
                    prefsEditor.commit();
                }
                refreshDeviceLabels();
            }
        });

	    // Refresh the track button state
        maybeShowPendingDialogs();
        
        applyCurrentMode();

	    runStartupChecks();

	    mainApp.onMainScreenResumed();

		// Restore purchases when the date has changed
		checkUpgrade();

		setRefreshTimerEnabled( true );

        // Init the swipe threshold based on the display size.
        final Configuration config = getResources().getConfiguration();
        // Sets the threshold to 18% of the screen width, using 60% of the width in landscape
        // first. A 1080 px portrait width gives 194.4 px. A 2340 px landscape width gives 1404,
        // then 252.72 px. If the size lookup throws, the threshold stays 100.
        int x = 100;
        swipeThreshold = x;
        try {
            Point screenSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(screenSize);
            x = screenSize.x;
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                x = x * 60 / 100;
            }
            swipeThreshold = x * 0.18F;
        } catch (Exception e) {
            Log.e("TrackAddict", "Exception getting display size: " + e.toString());
        }

		// Now check for a launch intent that we want to take action on (e.g. USB device added)
		applyLaunchIntent(launchIntent);
		// Cleared so later resumes do not re-apply the same USB launch.
		launchIntent = null;
    }

    /**
     * Saves the permission throttle time so onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putDouble("PermissionsRequestTime", permissionsRequestTime);

        super.onSaveInstanceState(savedInstanceState);
    }    
}
