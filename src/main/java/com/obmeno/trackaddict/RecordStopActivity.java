/*
 * Screen shown after recording stops. It has three buttons that switch tabs through
 * NavBarController: view the session, with auto-open enabled, settings, or record again. onResume
 * attaches this activity to the app and applies service flags 253.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class RecordStopActivity
	extends
		Activity
{
	// Views
	private NavBarController navBar = null;
	Button viewButton;
	Button setupButton;
	Button restartButton;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordstop);
		
		// Nav Bar
		navBar = new NavBarController(this, (LinearLayout)findViewById(R.id.layout_navbar));
		
		// Buttons
		viewButton = (Button) findViewById(R.id.button_view);
		viewButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v)
				{
					// The auto-open flag is set before the tab switch, so it is already in place
					// when the sessions tab is selected.
					navBar.setAutoOpenSession(true);
					navBar.selectTab(SessionsActivity.class);
					return;
				}
			}
			);
		
		setupButton = (Button) findViewById(R.id.button_setup);
		setupButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v)
				{
					navBar.selectTab(SettingsActivity.class);
					return;
				}
			}
			);
		
		restartButton = (Button) findViewById(R.id.button_restart);
		restartButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v)
				{
					navBar.selectTab(RecordActivity.class);
					return;
				}
			}
			);
		
		// Don't sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		return;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		OurApp app = (OurApp)getApplicationContext();
		app.attachContext(this);
		// This screen passes 253 to applyServiceFlags, whose meaning is defined in OurApp.
		app.applyServiceFlags(253);

		return;
	}
}
