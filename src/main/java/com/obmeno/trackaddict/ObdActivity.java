package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import core.Core;
import core.OBD;

/*
 * ObdActivity is an Activity-derived class that performs the following
 * functions:
 *    -Displays information about the HP Tuners Enhanced Mode device
 *    -Lists currently-available vehicle channels
 *    -Allows clearing diagnostic data and setting currently-monitored channels
 */
public class ObdActivity extends Activity {
	/**
	 * The views below are bound once in onCreate and touched only on the UI thread; the worker
	 * threads post to them through runOnUiThread.
	 */
	private RelativeLayout headerLayout;
	private TextView titleText;
	private TextView tabTitleText;
	private RelativeLayout topLayout;
	private Button dtcHptButton;
	private Button monitorButton;
	private TextView dtcText;
	private Button dtcInfoButton;
	private Button dtcClearButton;
	private RelativeLayout enhancedModeLayout;
	private RelativeLayout channelsLayout;
	private TextView channelsText;
	private ListView channelsList;
	private TextView vehicleText;
	private ChannelAdapter channelAdapter = null;
	private Thread pollingThread = null;
	private Thread resetThread = null;
	/**
	 * The polling loop runs while this is true. onPause clears it, and so does the loop itself
	 * once the connection reports statusLevel >= 1.
	 */
	private boolean polling = false;
	/**
	 * Set only when codes were found. While it is null, the info button does nothing.
	 */
	private String dtcDescription = null;
	private ProgressBar progressBar;

	/*
	 * The runnable and method below wrap up showing the alert dialog and
	 * clearing diagnostic data.
	 */
	private void showResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_DARK);
		builder.setMessage("Reset trouble codes and diagnostic data?"
				+ "\n\n(Any permanent DTCs cannot be cleared)");
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final OurApp app = (OurApp) ObdActivity.this
							.getApplicationContext();
					// Update the display to reflect that the DTCs are being
					// reset
					// and disable button clicks until activity completes.
					dtcText.setText("Clearing Diagnostics Data...");
					dtcText.setTextColor(getResources().getColor(R.color.cyan));
					// Hide the action buttons while the reset runs so another reset or the monitor
					// screen cannot start from here until the DTC rescan shows them again.
					dtcClearButton.setVisibility(View.INVISIBLE);
					dtcInfoButton.setVisibility(View.INVISIBLE);
					monitorButton.setVisibility(View.INVISIBLE);
					final Thread resetThread = new Thread(new Runnable() {
						public void run() {
							final Thread self = Thread.currentThread();
							OBD obd = app.getObd();
							if (obd != null) {
								obd.resetDTC();
							}

							// If this thread was interrupted, leave the display as it is and do
							// not start another polling pass.
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							// Views may only be changed on the UI thread, so the progress bar
							// update is posted there.
							ObdActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									// A reset that outlived a pause of this screen leaves
									// polling to onResume.
									if (ObdActivity.this.resetThread != self) {
										return;
									}
									ObdActivity.this.resetThread = null;
									progressBar.setVisibility(View.VISIBLE);
									// Force another DTC refresh
									ObdActivity.this.startPolling();
								}
							});
						}
					});
					ObdActivity.this.resetThread = resetThread;
					resetThread.start();
					dialog.cancel();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				}
			}
		};
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", dialogClickListener);
		builder.setNegativeButton("No", dialogClickListener);
		builder.show();
	}

	/*
	 * This method is called to refresh the DTC status display as well as
	 * controlling the visibility of the 'clear DTC' button.
	 */
	private void refreshDtcStatus() {
		final OurApp app = (OurApp) this.getApplicationContext();

		// If in enhanced mode, the DTCs are not read here
		if (app.isMpvi2Bluetooth()) {
			dtcText.setVisibility(View.INVISIBLE);
			dtcClearButton.setVisibility(View.INVISIBLE);
			dtcInfoButton.setVisibility(View.INVISIBLE);
			// In enhanced mode the inline DTC display is replaced by the button that opens
			// ObdDtcActivity.
			dtcHptButton.setVisibility(View.VISIBLE);
			monitorButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			return;
		}

		// GONE rather than INVISIBLE, so the button takes no layout space outside enhanced mode.
		dtcHptButton.setVisibility(View.GONE);
		// If a connection with the OBD interface does not exist, the DTC API
		// cannot be called
		if (app.getObdStatus().statusLevel >= 1) {
			dtcText.setText("Scanning DTCs...");
			dtcText.setTextColor(getResources().getColor(R.color.cyan));
			dtcClearButton.setVisibility(View.INVISIBLE);
			dtcInfoButton.setVisibility(View.INVISIBLE);
			monitorButton.setVisibility(View.INVISIBLE);

			// The DTC read talks to the interface, so it runs off the UI thread. Only the result
			// is posted back.
			Thread dtcCheck = new Thread(new Runnable() {
				public void run() {
					// Read the vehicle's trouble codes
					final OBD.DtcReturn result;
					OBD obd = app.getObd();
					result = (obd != null) ? obd.getDTC() : null;

					// An interrupted read posts no display update.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}

					ObdActivity.this.runOnUiThread(new Runnable() {
						private OBD.DtcReturn dtcResult = result;

						public void run() {
							// The activity may be closing by the time the read finishes. Its views
							// are then left alone.
							if (ObdActivity.this.isFinishing()) {
								return;
							}
							// A null result means there was no OBD object or the read failed. An
							// empty codes string means the read succeeded with no codes.
							if (dtcResult == null) {
								dtcDescription = null;
								dtcText.setText("Failed to Get Trouble Codes");
								dtcText.setTextColor(getResources().getColor(
										R.color.red));
							} else if (dtcResult.codes != null
									&& dtcResult.codes.length() > 0) {
								dtcDescription = dtcResult.desc;
								dtcText.setText(dtcResult.codes);
								dtcText.setTextColor(getResources().getColor(
										R.color.yellow));
								dtcClearButton.setVisibility(View.VISIBLE);
								dtcInfoButton.setVisibility(View.VISIBLE);
							} else {
								dtcDescription = null;
								dtcText.setText("No Trouble Codes");
								dtcText.setTextColor(getResources().getColor(
										R.color.green));
							}
							// The monitor button comes back whatever the scan outcome. The clear
							// and info buttons return only when codes exist.
							monitorButton.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			dtcCheck.start();
		} else {
			dtcDescription = null;
			dtcText.setText("CHECK CONNECTION!");
			dtcText.setTextColor(getResources().getColor(R.color.yellow));
			dtcClearButton.setVisibility(View.INVISIBLE);
			dtcInfoButton.setVisibility(View.INVISIBLE);
			monitorButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	// True when an OBD mode is set and the MPVI2 Bluetooth device is in use
	private boolean isConnectedReady() {
		OurApp app = (OurApp) this.getApplicationContext();
		return app.obdHptMode != 0 && app.isMpvi2Bluetooth();
	}

	/*
	 * The polling is used to verify the existence of the connection as well as
	 * for letting the user know when a device connection is established
	 */
	private void startPolling() {
		// Set before the thread starts, so the loop makes at least one check.
		polling = true;

		pollingThread = new Thread(new Runnable() {
			public void run() {
				final OurApp app = (OurApp) ObdActivity.this
						.getApplicationContext();
				// The same runnable reports both the "connecting" state and the "connected" state.
				// It reads the current status each time it runs.
				final Runnable updateStatus = new Runnable() {
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
						OurApp.DisplayState state = ((OurApp) ObdActivity.this
								.getApplicationContext()).getObdStatus();
						dtcText.setText(state.statusText);
						dtcText.setTextColor(getResources().getColor(
								state.colorRes));
						dtcText.setVisibility(View.VISIBLE);
					}
				};

				// Poll until the connection is ready or polling is stopped
				while (polling) {
					// While isConnectedReady() is false and the status is not -999, show
					// "Reinitializing..." and recheck every 100 ms without reaching the
					// statusLevel test.
					if (!isConnectedReady() && app.dataHub.hptObdGetStatus() != -999) {
						ObdActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								dtcText.setText("Reinitializing...");
								dtcText.setTextColor(getResources().getColor(
										R.color.iostatus_blue));
								dtcText.setVisibility(View.VISIBLE);
							}
						});

						try {
							Thread.sleep(100);
						} catch (Exception ex) {
						}
						// This skips the 250 ms sleep below, so this state is checked every 100
						// ms.
						continue;
					}

					if (app.getObdStatus().statusLevel >= 1) {
						// Clearing the flag ends the loop after this pass, so channels load and
						// DTCs are scanned once per connection.
						polling = false;
						// Update the display to reflect that the device is
						// connected
						ObdActivity.this.runOnUiThread(updateStatus);

						// Update the OBD channels list to include all
						// available channels
						ObdActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								ObdActivity.this.loadChannels();
								ObdActivity.this.refreshDtcStatus();
							}
						});
					} else {
						// While not connected, update the display to indicate
						// that it is in the process of connecting
						ObdActivity.this.runOnUiThread(updateStatus);
					}

					// The connection status is checked every 250 ms. An interrupt from onPause
					// cuts the sleep short, and the loop then sees polling cleared.
					try {
						Thread.sleep(250);
					} catch (Exception ex) {
					}
				}
			}
		});

		pollingThread.start();
	}

	/*
	 * This method loads the monitor channels Check all selectable channels,
	 * including SAE and MFR Extended PIDs
	 */
	private void loadChannels() {
		// With an enhanced-mode connection no channel list is built. onResume shows the enhanced
		// mode layout instead.
		if (isConnectedReady()) {
			return;
		}

		topLayout.setVisibility(View.VISIBLE);

		OurApp app = (OurApp) this.getApplicationContext();

		// Create unit-specific channel IDs list, scan for data
		boolean imperial;
		// Room for 256 channels in total. SAE and extended channels share this limit.
		long channelIDs[] = new long[256];
		// -1 means no usable OBD object, which shows "NO CONNECTION". 0 means connected but no
		// channels found.
		int channelCount = -1;
		OBD obd = app.getObd();
		// Channel support and labels are queried only once the OBD status is at least 99.
		if (obd != null && obd.getStatus() >= 99) {
			long vinMask = obd.getVehicleCompat();
			imperial = (app.units == 0);

			// Populate the listed channels with the available SAE channels
			channelCount = 0;
			// The SAE channel IDs are 0 to 255. The loop stops early once the array is full.
			for (int channel = 0; channel < 256 && channelCount < 256; channel++) {
				long channelID = channel;

				if (obd.isSaePidSupported(channelID)) {
					// Mark the ID as an SAE channel
					channelID |= 0x1000000L;
					String label = obd.getChannelLabel(channelID, vinMask,
							imperial, true);

					// A channel without a label is not listed.
					if (label != null && label.length() > 0) {
						channelIDs[channelCount++] = channelID;
					}
				}
			}

			// After adding the SAE PIDs, add any manufacturer extended PIDs
			long extendedIDs[] = obd.getExtendedIDs();
			if (extendedIDs != null) {
				for (int i = 0; i < extendedIDs.length
						&& channelCount < 256; i++)
					if (extendedIDs[i] != 0 && extendedIDs[i] != -1) {
						long channelID = extendedIDs[i];
						String label = obd.getChannelLabel(channelID, vinMask,
								imperial, true);
						if (label != null && label.length() > 0) {
							channelIDs[channelCount++] = channelID;
						}
					}
			}
		}

		// Limit the contents of the channelIDs array to the current channels
		// only
		long channelsFinal[] = new long[channelCount < 0 ? 0 : channelCount];
		for (int i = 0; i < channelCount; i++)
			channelsFinal[i] = channelIDs[i];

		// Update the channels title bar text to display the number of
		// discovered channels
		if (channelCount < 0)
			this.channelsText.setText("NO CONNECTION");
		else
			this.channelsText.setText(String.format("AVAILABLE CHANNELS (%d)",
					channelCount));

		String vinDescription = null;
		if (obd != null) {
			vinDescription = app.dataHub.getVehicleDescription(true, false);
		}
		// The vehicle line is hidden when there is no description or it is the "Unknown
		// Make/Model" placeholder.
		if (vinDescription != null
				&& vinDescription.compareTo("Unknown Make/Model") != 0) {
			vehicleText.setText(vinDescription);
			vehicleText.setVisibility(View.VISIBLE);
		} else {
			vehicleText.setVisibility(View.GONE);
		}

		// The adapter pairs the discovered IDs with the saved selection. onPause reads the
		// selection back from it.
		this.channelAdapter = new ChannelAdapter(ObdActivity.this,
				channelsFinal, app.obdChannels);
		channelsList.setAdapter(this.channelAdapter);

		ObdActivity.this.channelsLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_obd);

		headerLayout = ((RelativeLayout) findViewById(R.id.layout_header));
		titleText = ((TextView) headerLayout.findViewById(R.id.text_title));
		titleText.setText("SETUP");
		tabTitleText = ((TextView) headerLayout
				.findViewById(R.id.text_tab_title));
		tabTitleText.setText("OBD\nCHANNELS");
		topLayout = ((RelativeLayout) findViewById(R.id.layout_top));

		// DTC via HP Tuners button sends user to ObdDtcActivty.java to scan for
		// trouble codes
		dtcHptButton = (Button) findViewById(R.id.button_dtc_hpt);
		dtcHptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(ObdActivity.this,
						ObdDtcActivity.class);
				startActivity(intent);
			}
		});

		// Monitor button takes user directly to the view data page
		monitorButton = (Button) findViewById(R.id.button_monitor);
		monitorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(ObdActivity.this,
						ObdMonActivity.class);
				startActivity(intent);
			}
		});

		// A popup displays additional on-demand information about the DTC
		dtcText = (TextView) findViewById(R.id.text_dtc);

		dtcInfoButton = (Button) findViewById(R.id.button_dtc_info);
		dtcInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dtcDescription != null) {
					AppUtils.showMessage(ObdActivity.this, dtcDescription);
				}
			}
		});

		// Button to clear diagnostic data
		dtcClearButton = (Button) findViewById(R.id.button_dtc_clear);
		dtcClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ObdActivity.this.showResetDialog();
			}
		});

		enhancedModeLayout = (RelativeLayout) findViewById(R.id.layout_enhancedmode);
		channelsLayout = (RelativeLayout) findViewById(R.id.layout_channels);
		channelsText = (TextView) findViewById(R.id.text_channels);
		channelsList = (ListView) findViewById(R.id.list_channels);
		vehicleText = (TextView) findViewById(R.id.text_vehicle);

		progressBar = (ProgressBar) findViewById(R.id.progress_working);
	}

	@Override
	protected void onPause() {
		OurApp app = (OurApp) this.getApplicationContext();

		// True while the polling thread is still running. Channel selections are saved only when
		// that thread has already finished.
		boolean startPoll = (pollingThread != null) ? pollingThread.isAlive()
				: false;

		// The flag is cleared before the interrupt so the woken loop exits instead of polling
		// again.
		polling = false;
		if (startPoll) {
			pollingThread.interrupt();

			// Wait up to 3 seconds for startup thread to complete, so closing
			// this activity does not interrupt a new one
			double endTime = Core.timeGetSeconds() + 3;
			while (pollingThread.isAlive()) {
				if (Core.timeGetSeconds() >= endTime) {
					break;
				}

				try {
					Thread.sleep(20);
				} catch (Exception ex) {
				}
			}
			if (pollingThread.isAlive()) {
				Log.i("TrackAddict",
						"Timeout waiting for ObdActivity startup thread to complete!");
			}
		} else {
			// The selection is saved only when its length matches the stored array, at least one
			// entry is nonzero, and at least one entry differs. An all-zero selection is never
			// saved.
			long channels[] = (this.channelAdapter != null) ? this.channelAdapter
					.getSelectedChannels() : null;
			if (channels != null
					&& (app.obdChannels != null && channels.length == app.obdChannels.length)) {
				boolean atLeastOneEnabled = false;
				boolean anyChange = false;
				for (int i = 0; i < channels.length; i++) {
					if (channels[i] != 0)
						atLeastOneEnabled = true;
					if (channels[i] != app.obdChannels[i])
						anyChange = true;
				}

				if (atLeastOneEnabled && anyChange) {
					// Save the updated channels array
					app.obdChannels = channels;
					app.saveSettings();
					app.obdChannelsChanged = true;
				}
			}
		}
		// startPolling creates a new thread on the next resume.
		pollingThread = null;
		resetThread = null;

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		OurApp app = (OurApp) this.getApplicationContext();
		app.attachContext(ObdActivity.this);
		app.applyServiceFlags(253);

		// Default to disabling users from using activity until device is ready

		enhancedModeLayout.setVisibility(isConnectedReady() ? View.VISIBLE
				: View.GONE);
		topLayout.setVisibility(isConnectedReady() ? View.INVISIBLE
				: View.VISIBLE);
		// All DTC controls stay hidden until polling reports the connection and refreshDtcStatus
		// decides which ones to show.
		channelsLayout.setVisibility(View.INVISIBLE);

		dtcText.setVisibility(View.INVISIBLE);
		dtcClearButton.setVisibility(View.INVISIBLE);
		dtcInfoButton.setVisibility(View.INVISIBLE);
		dtcHptButton.setVisibility(View.INVISIBLE);
		monitorButton.setVisibility(View.INVISIBLE);

		// Polling restarts on every resume and is stopped in onPause.
		startPolling();
	}
}
