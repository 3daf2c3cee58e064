/*
 * Runs the about screen, where tapping the logo switches a white color filter on and off and
 * tapping the link text opens a web page through an ACTION_VIEW intent. If no activity can take
 * that intent, a message is shown instead. On each resume the activity attaches itself to the
 * application object and resets the tap counter, so the logo cycle starts over.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.hpt.AppUtils;

/**
 * Handles the about information screen for the user
 */
public class AboutActivity extends Activity
{
	TextView linkView;
	ImageView logoView;
	/**
	 * Counts logo taps since the last onResume, which sets it back to 0.
	 */
	int tapCount;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		// handle the logo click
		logoView = (ImageView) findViewById(R.id.image_logo);
		logoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// toggle a white color filter on the logo with every tap
				tapCount++;
				// Odd counts apply opaque white and even counts apply a fully transparent color,
				// which clears the tint: tap 1 goes white, tap 2 goes back to normal.
				logoView.setColorFilter(tapCount % 2 != 0 ? 0xFFFFFFFF : 0x00000000);
				
				// Fires on taps 5, 10, 15 and so on.
				if (tapCount % 5 == 0)
				{
					AppUtils.showMessage(AboutActivity.this, "I suppose you were expecting some sort of witty secret message here?\n - Alex");	
				}
			}
		});

		// handle the link click
		linkView = (TextView) findViewById(R.id.text_link);
		linkView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Intent intent;

					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
					startActivity(intent);
				}
				catch (Exception e)
				{
					// startActivity throws when nothing can handle the intent, so the catch turns
					// that into a message instead of a crash.
					AppUtils.showMessage(AboutActivity.this, "Unable to launch your web browser!");
				}
			}
		});
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		OurApp app;

		app = (OurApp) getApplicationContext();
		app.attachContext(this);
		app.applyServiceFlags(0);

		tapCount = 0;
	}
}
