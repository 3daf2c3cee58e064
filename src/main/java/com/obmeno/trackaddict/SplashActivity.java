package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	OurApp mainApp = (OurApp)getApplicationContext();

		// Hand the launch intent to the application
		mainApp.notifier.applyLaunchIntent(getIntent());

		// Then start the main activity
        Intent intent = new Intent(this, SettingsActivity.class);

        startActivity(intent);
        // Finished so Back from the main screen doesn't return here.
        finish();
	}
}
