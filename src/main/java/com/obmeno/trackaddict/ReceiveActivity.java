/*
 * Shows progress while a race session is received from another device through the app's shared
 * RaceReceiver. onCreate takes the device and session names from saved state or the intent. It
 * then starts a thread that waits half a second and polls the receiver on the UI thread every 100
 * ms until its status leaves 2. The final status decides the ending: 3 calls moveMatchingFiles for
 * files starting with "Log-" plus the session name; 5 or 6 show an error message before finishing;
 * any other value finishes at once.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.hpt.AppUtils;
import core.RaceReceiver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Race session reception window.
 *
 */
public class ReceiveActivity
	extends
		Activity
{
	// Views
	private ProgressBar transferProgress;
	private TextView descText;
	private ProgressBar workingIndicator;

	// Values saved in onSaveInstanceState
	private String deviceName = "";
	/**
	 * These default to empty strings, and are reset to empty if the bundle lacks them, so the
	 * description text never shows "null".
	 */
	private String sessionName = "";


	@Override
	public void onBackPressed()
	{
		OurApp app = (OurApp)getApplicationContext();
		RaceReceiver receiver = app.raceReceiver;
		// Status 2: transfer in progress
		if ((receiver != null) && (receiver.getStatus() == 2))
		{
			// The activity stays open here; the polling thread finishes it once the status leaves
			// 2.
			receiver.cancel();
			return;
		}

		super.onBackPressed();
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Bundle b;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive);
		
		// Extra data
		if (savedInstanceState != null) b = savedInstanceState;
		else b = getIntent().getExtras();
		if (b != null) {
			deviceName = b.getString("DeviceName");
			sessionName = b.getString("SessionName");
		}
		if (deviceName == null) deviceName = "";
		if (sessionName == null) sessionName = "";

		// Objects
		transferProgress = (ProgressBar)findViewById(R.id.progress_transfer);
		descText = (TextView)findViewById(R.id.text_desc);
		workingIndicator = (ProgressBar)findViewById(R.id.progress_working);

		// Flags
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Init controls
		descText.setText("Receiving '" + sessionName + "' from " + deviceName + "...");
		// A maximum of 1000 lets the receiver's progress fraction map to thousandths, so 0.4567 is
		// shown as 457.
		transferProgress.setMax(1000);
		transferProgress.setProgress(0);
		workingIndicator.setVisibility(View.INVISIBLE);
		
		// Keep device awake
		AppUtils.keepAwake(this);

		// Wait for receiving thread to change status
		new Thread(
			new Runnable() {
				public void run()
				{
					// Wait half a second for the transfer to start
					try { Thread.sleep(500); } catch (Exception e) {
						Log.i("TrackAddict", "Exception while waiting for transfer start: " + e.getMessage());
						e.printStackTrace();
					}
					
					// Show processing indicator
					runOnUiThread(
						new Runnable() {
							public void run()
							{
								workingIndicator.setVisibility(View.VISIBLE);
							}
						}
						);

					// Grab context for this activity
					final OurApp app = (OurApp)getApplicationContext();

					// Wait for status to leave 2 (in progress)
					final AtomicInteger statusCode = new AtomicInteger(2);
					// The status starts at 2, so the loop runs at least once. It is atomic because
					// UI-thread runnables write it while this thread reads it, so each check sees
					// a value up to one poll old.
					while ((statusCode.get() == 2) && !isFinishing()) {
						runOnUiThread(
							new Runnable() {
								public void run()
								{
									// Finishing?
									if (isFinishing() == true) return;

									// Failed?
									RaceReceiver receiver = app.raceReceiver;
									if (receiver == null) {
										// A missing receiver is treated as the generic failure
										// status 5.
										statusCode.set(5);
										return;
									}

									float v = receiver.getProgress();
									transferProgress.setProgress(Math.round(v * 1000.0f));
									statusCode.set(receiver.getStatus());
								}
							}
							);
						// Wait a bit
						try { Thread.sleep(100); } catch (Exception e) {
							Log.i("TrackAddict", "Exception while waiting for transfer progress: " + e.getMessage());
							e.printStackTrace();
							// An interrupted sleep ends polling early, and the outcome is then
							// read from the receiver as usual.
							break;
						}
					}

					// Finish activity
					if (isFinishing()) return;
					int finalStatus;
					RaceReceiver receiver = app.raceReceiver;
					// getStatusLast decides the outcome here, and a missing receiver again counts
					// as 5.
					if (receiver != null) finalStatus = receiver.getStatusLast();
					else finalStatus = 5;

					// On success (3), move the received log files
					if (finalStatus == 3)
						app.moveMatchingFiles(app.getActiveDocsDir(), "Log-" + sessionName);

					// Success or failure button should always do this
					Runnable pendingFinish = new Runnable() {
						public void run()
						{
							finish();
						}
					};

					// Happens after dialog or immediately
					if ((finalStatus == 5) || (finalStatus == 6)) {
						// Status 5 keeps the generic text; 6 reports a storage write failure.
						String errorText = "Transfer failed!";
						switch (finalStatus) {
						case 5:
							break;
						case 6:
							errorText = "Failed to write data! Do you have enough free space available?";
							break;
						}
						AppUtils.showMessageThen(ReceiveActivity.this, errorText, pendingFinish);
					}
					else runOnUiThread(pendingFinish);
				}
			}
			).start();
		
		return;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		return;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		OurApp app = (OurApp)getApplicationContext();
		app.attachContext(this);
		app.applyServiceFlags(0);

		return;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("DeviceName", deviceName);
		outState.putString("SessionName", sessionName);
		super.onSaveInstanceState(outState);
		return;
	}
}
