package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import core.Mpvi2;

/*
 * ObdDtcActivity is an Activity-derived class that performs the following
 * functions:
 *    -Displays information to the user in the content web area
 *    -Allows the user to access diagnostic trouble codes (DTCs)
 */
public class ObdDtcActivity extends Activity {
	private RelativeLayout headerLayout;
	private TextView titleText;
	private TextView tabTitleText;

	// Shown while DTCs are being read or cleared
	private ProgressBar progressBar;

	// Depending on what is to be displayed to the user, their screen will
	// either be a scrollView or a webView. By default, the scrollView is
	// activated.
	private ScrollView scrollView;
	private TextView contentText;
	private WebView contentWebView;

	// Last result of reading or clearing the DTCs
	String dtcResults = null;

	// Button for reading active and historical DTCs
	private Button readButton;
	// Button for clearing all non-permanent DTCs
	private Button clearButton;

	// Return a string to be displayed to user
	private String getDefaultText() {
		return "Extended Diagnostics with HP Tuners Device\n\n"
				+ "This screen will query your vehicle for Diagnostic Trouble Codes "
				+ "(DTCs) and emissions readiness monitor statuses.\n\n"
				+ "Tap 'Read Codes' to start.";
	}

	// Button handler for clearing DTCs
	void clearDtcs() {
		final OurApp app = (OurApp) this.getApplicationContext();
		showContent("Clearing Diagnostic Data...");
		setBusy(true);
		// Cleared first, so a resume before the task finishes shows the default text rather than
		// the previous result.
		this.dtcResults = null;

		// The device task runs off the UI thread. Every display change is posted back to it.
		Thread resultThread = new Thread(new Runnable() {
			public void run() {
				// Run the task on the user's device
				OurApp.ConnectResult connectResult = app.runDeviceTask(
						new ResultCallback() {
							public void handleMpvi(Mpvi2 mpvi) {
								final String message = mpvi.clearDTCs();

								dtcResults = message;
								ObdDtcActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										// The activity may finish before the device answers. Its
										// views are then left alone.
										if (ObdDtcActivity.this.isFinishing()) {
											return;
										}
										showContent(message);
										setBusy(false);
									}
								});
							}
						}, ObdDtcActivity.this);

				// Ensure a connection exists
				if (connectResult != OurApp.ConnectResult.Success) {
					ObdDtcActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							if (ObdDtcActivity.this.isFinishing()) {
								return;
							}
							showContent(app
									.getConnectResultText(connectResult));
							setBusy(false);
						}
					});
				}
			}
		});

		resultThread.start();
	}

	// Button handler for reading DTCs
	void readDtcs() {
		final OurApp app = (OurApp) this.getApplicationContext();
		showContent("Reading Diagnostic Data...");
		setBusy(true);
		this.dtcResults = null;

		Thread resultThread = new Thread(new Runnable() {
			public void run() {
				// Run the task on the user's device
				OurApp.ConnectResult connectResult = app.runDeviceTask(
						new ResultCallback() {
							public void handleMpvi(Mpvi2 mpvi) {
								// Reading passes app.vehicleSurvey to the device query. Clearing
								// takes no arguments.
								final String message = mpvi.getDTCs(app.vehicleSurvey);

								dtcResults = message;
								ObdDtcActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										if (ObdDtcActivity.this.isFinishing()) {
											return;
										}
										showContent(message);
										setBusy(false);
									}
								});
							}
						}, ObdDtcActivity.this);

				// Ensure a user device is connected
				if (connectResult != OurApp.ConnectResult.Success) {
					ObdDtcActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							if (ObdDtcActivity.this.isFinishing()) {
								return;
							}
							showContent(app
									.getConnectResultText(connectResult));
							setBusy(false);
						}
					});
				}
			}
		});
		resultThread.start();
	}

	// Show the progress bar and keep the screen on while the task runs
	void setBusy(boolean working) {
		final boolean working_final = working;
		runOnUiThread(new Runnable() {
			public void run() {
				if (ObdDtcActivity.this.isFinishing()) {
					return;
				}
				progressBar.setVisibility(working_final ? View.VISIBLE
						: View.INVISIBLE);
				if (working_final)
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	// show old or new content depending on whether it is plain text or HTML
	void showContent(String content) {
		// Callers invoke this on the UI thread, either from onResume or from a posted runnable.
		if (ObdDtcActivity.this.isFinishing()) {
			return;
		}

		// Any content containing "<html>" goes to the web view. Everything else is shown as plain
		// text.
		if (content.contains("<html>")) {
			scrollView.setVisibility(View.GONE);
			contentWebView.setVisibility(View.VISIBLE);
			contentWebView.getSettings().setTextZoom(80);

			// Base64 data keeps loadData from reading characters such as '#' or '%' in the HTML as
			// URL syntax. getBytes() uses the platform default charset.
			String encoding = Base64
					.encodeToString(content.getBytes(), Base64.NO_PADDING);
			contentWebView.loadData(encoding, "text/html", "base64");
		} else {
			contentWebView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			contentText.setText(content);
		}
	}

	// This method is called if the user presses the phone "back" button
	@Override
	public void onBackPressed() {
		// Return to the Settings activity in a new, cleared task
		final Intent intent = new Intent(ObdDtcActivity.this,
				SettingsActivity.class);
		// The Settings screen opens in a new, cleared task, so Back does not return to the OBD
		// screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		// A 0, 0 transition suppresses the activity change animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_obddtc);

		if (savedInstanceState != null) {
			// Restores the last results after recreation. If none were saved, the field stays
			// null.
			dtcResults = savedInstanceState.getString("DtcResults",
					dtcResults);
		}

		headerLayout = ((RelativeLayout) findViewById(R.id.layout_header));
		titleText = ((TextView) headerLayout.findViewById(R.id.text_title));
		titleText.setText("OBD");
		tabTitleText = ((TextView) headerLayout
				.findViewById(R.id.text_tab_title));
		tabTitleText.setText("DTC &\nSTATUS");

		progressBar = (ProgressBar) findViewById(R.id.progress_busy);
		scrollView = (ScrollView) findViewById(R.id.scroll_content);
		contentText = (TextView) findViewById(R.id.text_content);
		contentWebView = (WebView) findViewById(R.id.web_content);

		readButton = (Button) findViewById(R.id.button_read);
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scan the vehicle for DTCs
				readDtcs();
			}
		});

		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ObdDtcActivity.this, AlertDialog.THEME_HOLO_DARK);
				builder.setMessage("Clear trouble codes and reset diagnostic "
						+ "monitors and data? \n\nAny permanent codes cannot be cleared.");

				// Create an event listener to control what happens when the YES
				// or NO buttons are clicked
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The dialog is closed before clearing starts. clearDtcs shows its own
							// progress.
							dialog.cancel();
							clearDtcs();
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
		});
	}

	// Clear and pause the web view
	@Override
	protected void onPause() {
		// Loading a blank page drops the shown content. onResume rebuilds it from dtcResults.
		contentWebView.loadUrl("about:blank");
		contentWebView.onPause();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		contentWebView.onResume();

		OurApp app = (OurApp) this.getApplicationContext();
		app.attachContext(this);
		app.applyServiceFlags(221);

		// Shows the last read or clear result if there is one, otherwise the instructions.
		String content = dtcResults != null ? dtcResults : this
				.getDefaultText();
		showContent(content);
	}

	/* Keep the DTC results when the activity is recreated */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("DtcResults", this.dtcResults);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		OurApp app = (OurApp) this.getApplicationContext();
		app.activityStopped();
		super.onStop();
	}

}
