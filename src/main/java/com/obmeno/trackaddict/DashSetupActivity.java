/*
 * Lets the user configure a dashboard display: a timer mode, a map on/off choice, and up to three
 * data channel slots (A, B, C), each with a label, a one-decimal display flag, a trigger value and
 * a trigger direction. The shared OurApp application object holds all of these settings; this
 * activity's widgets are only a view of them. updateViews copies OurApp into the widgets, the
 * button handlers write choices straight into OurApp, and savePrefs copies the typed text fields
 * back and commits everything to the "Prefs" shared preferences. Choosing a channel goes through
 * showChannelPicker, then chooseChannel, then optionally applyChannelDefaults, which guesses
 * per-slot settings from the channel name.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class DashSetupActivity extends Activity
{
	private RelativeLayout layoutHeader;
	private TextView textTitle;
	private TextView textTabTitle;
	private Button buttonTimerHidden;
	private Button buttonTimerBasic;
	private Button buttonTimerPredict;
	private Button buttonMapOff;
	private Button buttonMapOn;
	/**
	 * Each slot repeats the same widget group: a container layout used for focusing, a channel
	 * button, and the decimal, label and trigger widgets, which are hidden while the slot has no
	 * channel.
	 */
	private RelativeLayout layoutChanA;
	private Button buttonChanA;
	private CheckBox checkDecimalA;
	private EditText editLabelA;
	private TextView textTriggerA;
	private Button buttonTriggerBelowA;
	private Button buttonTriggerAboveA;
	private EditText editTriggerA;
	private RelativeLayout layoutChanB;
	private Button buttonChanB;
	private CheckBox checkDecimalB;
	private EditText editLabelB;
	private TextView textTriggerB;
	private Button buttonTriggerBelowB;
	private Button buttonTriggerAboveB;
	private EditText editTriggerB;
	private RelativeLayout layoutChanC;
	private Button buttonChanC;
	private CheckBox checkDecimalC;
	private EditText editLabelC;
	private TextView textTriggerC;
	private Button buttonTriggerBelowC;
	private Button buttonTriggerAboveC;
	private EditText editTriggerC;

	/**
	 * Slot index (0 to 2) whose container gets focus on resume; -1 means none. It is read from the
	 * launching intent or saved state and cleared once the user picks a channel.
	 */
	private int slot = -1;

	/**
	 * Only the decimal, label and trigger-value fields are copied from widgets here, because the
	 * channel, trigger direction, timer mode and map flag are written into OurApp as soon as they
	 * are tapped. The method then writes every setting to preferences.
	 */
	private void savePrefs()
	{
		OurApp me = (OurApp)getApplicationContext();

		me.dashDataDecimalA = checkDecimalA.isChecked();
		me.dashDataLabelA = editLabelA.getText().toString();
		String str = editTriggerA.getText().toString();
		double val;
		// Empty or non-numeric trigger text is stored as 0 rather than raising an error. For
		// example, "abc" or "" becomes 0.0, while "7000.0" becomes 7000.0.
		try {
			val = Double.parseDouble(str);
		} catch (Exception e) {
			val = 0;
		}
		me.dashDataTriggerA = val;

		me.dashDataDecimalB = checkDecimalB.isChecked();
		me.dashDataLabelB = editLabelB.getText().toString();
		str = editTriggerB.getText().toString();
		try {
			val = Double.parseDouble(str);
		} catch (Exception e) {
			val = 0;
		}
		me.dashDataTriggerB = val;

		me.dashDataDecimalC = checkDecimalC.isChecked();
		me.dashDataLabelC = editLabelC.getText().toString();
		str = editTriggerC.getText().toString();
		try {
			val = Double.parseDouble(str);
		} catch (Exception e) {
			val = 0;
		}
		me.dashDataTriggerC = val;

		// Triggers are persisted as floats, so a double trigger loses precision beyond float range
		// on the round trip.
		SharedPreferences prefs = this.getSharedPreferences("Prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putInt("DashTimerMode",me.dashTimerMode);
			editor.putBoolean("DashMapEnabled",me.dashMapEnabled);
			editor.putString("DashDataChanA",me.dashDataChanA);
			editor.putString("DashDataLabelA",me.dashDataLabelA);
			editor.putBoolean("DashDataDecimalA",me.dashDataDecimalA);
			editor.putFloat("DashDataTriggerA",(float)me.dashDataTriggerA);
			editor.putBoolean("DashDataTriggerHighA",me.dashDataTriggerHighA);
			editor.putString("DashDataChanB",me.dashDataChanB);
			editor.putString("DashDataLabelB",me.dashDataLabelB);
			editor.putBoolean("DashDataDecimalB",me.dashDataDecimalB);
			editor.putFloat("DashDataTriggerB",(float)me.dashDataTriggerB);
			editor.putBoolean("DashDataTriggerHighB",me.dashDataTriggerHighB);
			editor.putString("DashDataChanC",me.dashDataChanC);
			editor.putString("DashDataLabelC",me.dashDataLabelC);
			editor.putBoolean("DashDataDecimalC",me.dashDataDecimalC);
			editor.putFloat("DashDataTriggerC",(float)me.dashDataTriggerC);
			editor.putBoolean("DashDataTriggerHighC",me.dashDataTriggerHighC);
			// commit writes synchronously, so the preferences are on disk before onPause returns.
			editor.commit();
		}
	}

	/**
	 * Any slot number other than 0 to 2, including the -1 "none" value, does nothing.
	 */
	private void focusChannel(int slotNum)
	{
		View targ = null;
		switch (slotNum) {
			case 0: targ = layoutChanA; break;
			case 1: targ = layoutChanB; break;
			case 2: targ = layoutChanC; break;
		}
		if (targ == null)
			return;
		final View t = targ;
		ViewParent vp = targ.getParent();
		// Asking the parent to treat the slot container as the focused child propagates the
		// request up the view hierarchy, so an enclosing ScrollView can scroll that block into
		// view.
		vp.requestChildFocus(t,t);
	}
	/**
	 * A null or empty chanName turns the slot off; in that case the slot's text fields are
	 * refreshed and no defaults dialog is shown.
	 */
	private void chooseChannel(final String chanName, final int slotNum)
	{
		OurApp me = (OurApp)getApplicationContext();
		switch (slotNum) {
			case 2: me.dashDataChanC = chanName; break;
			case 1: me.dashDataChanB = chanName; break;
			default: me.dashDataChanA = chanName; break;
		}
		// This rewrites every slot's label and trigger field from OurApp, so savePrefs first
		// copies the typed text into OurApp.
		savePrefs();
		updateViews(false);

		if (chanName == null || chanName.length() == 0)
			return;

		// Clearing slot stops a later onResume from jumping back to the slot the activity was
		// opened for; focus moves to the slot just edited instead.
		slot = -1;
		focusChannel(slotNum);

		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
		builder.setTitle("Would you like to use the default settings for this channel?");
		builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// Runs only on "Yes". On "No", the slot keeps the settings it already had, with
				// only the channel name changed.
				applyChannelDefaults(chanName,slotNum);
			}
		});
		builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Matches lowercase substrings of the channel name in a fixed order, and the first branch that
	 * matches wins. For example, "Oil Temp (F)" misses every earlier test, hits the temperature
	 * branch with isF true and then the "oil" case, giving trigger 265.0, label "OIL F" and
	 * trigger-high. "Oil Pressure (psi)" reaches the pressure branch instead and gives 25.0, "OIL
	 * PSI" and trigger-below.
	 */
	private void applyChannelDefaults(String chanName, int slotNum)
	{
		OurApp me = (OurApp)getApplicationContext();

		// These are the fallback values. Branches that set no label leave it empty, and 9999.0 or
		// 99999.0 act as triggers that typical readings will not reach.
		double triggerVal = 99999.0;
		boolean triggerHigh = true;
		String label = "";
		boolean force1dec = false;

		String str = chanName.toLowerCase();
		// Any name containing "rpm" takes the RPM defaults ahead of every other pattern.
		boolean isRPM = str.contains("rpm");
		boolean isTemp = str.contains("temp");
		boolean isPress = str.contains("pressure");
		boolean isDist = str.contains("distance") || str.contains("dist");

		// Guess trigger value, trigger direction, label and decimal display from the channel name
		if (isRPM) {
			triggerVal = 7000.0;
			label = "RPM";
		} else if (str.contains("high/low")) {
			triggerVal = 9999.0;
			label = "HIGH/LOW";
		} else if (str.contains("speed vs")) {
			triggerVal = -9999.0;
			triggerHigh = false;
			label = "% vs BEST";
		} else if (str.contains("speed")) {
			triggerVal = 9999.0;
			// Without "mph" in the name, the speed is assumed to be metric.
			if (str.contains("mph"))
				label = "MPH";
			else
				label = "KM/H";
		} else if (str.contains("altitude")) {
			triggerVal = 99999.0;
			boolean isFt = false;
			if (str.contains("(ft)") || str.endsWith(" ft") || str.contains("feet"))
				isFt = true;
			if (!isFt)
				triggerVal = 9999.0;
			if (isFt)
				label = "ALT FT";
			else
				label = "ALT M";
		} else if (isDist) {
			triggerVal = 99999.0;
			// A distance name with none of these unit markers keeps an empty label.
			if (str.contains("(mi)") || str.endsWith(" mi") || str.contains("miles")) {
				label = "MILES";
				force1dec = true;
			} else if (str.contains("(km)") || str.endsWith(" km") || str.contains("kilo")) {
				label = "KM";
				force1dec = true;
			} else if (str.contains("(ft)") || str.endsWith(" ft") || str.contains("feet"))
				label = "FEET";
			else if (str.contains("(m)") || str.endsWith(" m") || str.contains("meter"))
				label = "METERS";
		} else if (str.contains("sector")) {
			triggerVal = 9999.0;
			label = "SECTOR";
		} else if (str.contains("throttle") || str.contains("accelerator")) {
			triggerVal = 9999.0;
			label = "THROTTLE";
		} else if (str.contains("accel ")) {
			triggerVal = 9999.0;
			force1dec = true;
			label = "G";
			if (str.contains("accel y"))
				label = "LAT " + label;
		} else if (str.contains("roll")) {
			triggerVal = 9999.0;
			label = "ROLL";
		} else if (str.contains("pitch")) {
			triggerVal = 9999.0;
			label = "PITCH";
		} else if (str.contains("yaw")) {
			triggerVal = 9999.0;
			label = "YAW";
		} else if (isTemp) {
			boolean isF = false;
			// Temperatures default to Celsius unless the name carries an F unit marker, and the
			// unit letter is appended to whatever prefix was chosen. An unrecognised temperature
			// therefore gets the label "C" alone, and intake air gets "IAT C".
			if (str.contains("(f)") || str.contains("(°f)") || str.endsWith(" f"))
				isF = true;
			if (str.contains("coolant")) {
				label = "ECT ";
				if (isF)
					triggerVal = 220.0;
				else
					triggerVal = 105.0;
			} else if (str.contains("oil")) {
				label = "OIL ";
				if (isF)
					triggerVal = 265.0;
				else
					triggerVal = 130.0;
			} else if (str.contains("trans")) {
				label = "TRANS ";
				if (isF)
					triggerVal = 230.0;
				else
					triggerVal = 110.0;
			} else {
				if (str.contains("intake air"))
					label = "IAT ";
				triggerVal = 9999.0;
			}
			if (isF)
				label += "F";
			else
				label += "C";
		} else if (isPress) {
			boolean isPsi = false;
			// Pressures default to kPa unless the name marks psi. Manifold pressure without "abs"
			// ends up labelled just "KPA" or "PSI".
			if (str.contains("(psi)") || str.endsWith(" psi"))
				isPsi = true;
			triggerHigh = true;
			if (str.contains("baro")) {
				label = "BARO ";
				triggerVal = 9999.0;
				force1dec = isPsi;
			} else if (str.contains("manifold")) {
				if (str.contains("abs"))
					label = "MAP ";
				triggerVal = 9999.0;
				force1dec = isPsi;
			} else if (str.contains("oil")) {
				// Oil pressure is the only pressure case that triggers when the value falls below
				// the limit: 25 psi or 175 kPa.
				triggerHigh = false;
				label = "OIL ";
				if (isPsi)
					triggerVal = 25.0;
				else
					triggerVal = 175.0;
			} else
				triggerVal = 9999.0;
			if (isPsi)
				label += "PSI";
			else
				label += "KPA";
		} else if (str.contains("fuel trim")) {
			label = "FT %";
			triggerVal = 9999.0;
			force1dec = true;
		} else if (str.contains("air/fuel")) {
			label = "AIR/FUEL";
			triggerVal = 9999.0;
			force1dec = true;
		} else if (str.contains("advance") || str.contains("retard")) {
			triggerVal = 9999.0;
			force1dec = true;
		} else if (str.contains("accuracy")) {
			boolean isFt = false;
			if (str.contains("(ft)") || str.endsWith(" ft") || str.contains("feet"))
				isFt = true;
			if (isFt) {
				triggerVal = 30.0;
				label = "ACC FT";
			} else {
				triggerVal = 10.0;
				label = "ACC M";
			}
			force1dec = true;
		} else if (str.endsWith("(v)")) {
			label = "V";
			triggerVal = 9999.0;
			force1dec = true;
		} else
			triggerVal = 9999.0;
		// Slot numbers other than 1 and 2 fall through to slot A, matching chooseChannel and
		// setTriggerHigh.
		if (slotNum == 2) {
			me.dashDataChanC = chanName;
			me.dashDataTriggerC = triggerVal;
			me.dashDataTriggerHighC = triggerHigh;
			me.dashDataLabelC = label;
			me.dashDataDecimalC = force1dec;
		} else if (slotNum == 1) {
			me.dashDataChanB = chanName;
			me.dashDataTriggerB = triggerVal;
			me.dashDataTriggerHighB = triggerHigh;
			me.dashDataLabelB = label;
			me.dashDataDecimalB = force1dec;
		} else {
			me.dashDataChanA = chanName;
			me.dashDataTriggerA = triggerVal;
			me.dashDataTriggerHighA = triggerHigh;
			me.dashDataLabelA = label;
			me.dashDataDecimalA = force1dec;
		}
		// The widgets are refreshed from OurApp, so the guessed values replace whatever the user
		// had typed in this slot. They are not written to preferences until the next savePrefs.
		updateViews(false);
	}

	/**
	 * With onSaveState true, only the channel button text and the visibility of each slot's
	 * widgets are refreshed. With false, every widget is also reloaded from OurApp, which
	 * overwrites any unsaved typing.
	 */
	private void updateViews(boolean onSaveState)
	{
		OurApp me = (OurApp)getApplicationContext();
		boolean vis = false;
		String chanName = me.dashDataChanA;
		if (chanName != null && chanName.length() > 0) {
			vis = true;
			buttonChanA.setText(chanName);
		} else
			buttonChanA.setText("- Tap to Select Channel -");
		// A slot with no channel hides its decimal, label and trigger widgets with GONE, so they
		// take no layout space.
		int newVis = vis ? View.VISIBLE : View.GONE;
		checkDecimalA.setVisibility(newVis);
		editLabelA.setVisibility(newVis);
		textTriggerA.setVisibility(newVis);
		buttonTriggerBelowA.setVisibility(newVis);
		buttonTriggerAboveA.setVisibility(newVis);
		editTriggerA.setVisibility(newVis);

		vis = false;
		chanName = me.dashDataChanB;
		if (chanName != null && chanName.length() > 0) {
			vis = true;
			buttonChanB.setText(chanName);
		} else
			buttonChanB.setText("- Tap to Select Channel -");
		newVis = vis ? View.VISIBLE : View.GONE;
		checkDecimalB.setVisibility(newVis);
		editLabelB.setVisibility(newVis);
		textTriggerB.setVisibility(newVis);
		buttonTriggerBelowB.setVisibility(newVis);
		buttonTriggerAboveB.setVisibility(newVis);
		editTriggerB.setVisibility(newVis);

		vis = false;
		chanName = me.dashDataChanC;
		if (chanName != null && chanName.length() > 0) {
			vis = true;
			buttonChanC.setText(chanName);
		} else
			buttonChanC.setText("- Tap to Select Channel -");
		newVis = vis ? View.VISIBLE : View.GONE;
		checkDecimalC.setVisibility(newVis);
		editLabelC.setVisibility(newVis);
		textTriggerC.setVisibility(newVis);
		buttonTriggerBelowC.setVisibility(newVis);
		buttonTriggerAboveC.setVisibility(newVis);
		editTriggerC.setVisibility(newVis);

		if (onSaveState)
			return;

		setTimerMode(me.dashTimerMode);
		setMapEnabled(me.dashMapEnabled);

		checkDecimalA.setChecked(me.dashDataDecimalA);
		editLabelA.setText(me.dashDataLabelA);
		// Locale.US keeps the decimal point as '.', which Double.parseDouble in savePrefs can read
		// back. For example, 105.0 is shown as "105.0" and 99999.0 as "99999.0".
		editTriggerA.setText(String.format(Locale.US,"%.01f",me.dashDataTriggerA));
		setTriggerHigh(0,me.dashDataTriggerHighA);

		checkDecimalB.setChecked(me.dashDataDecimalB);
		editLabelB.setText(me.dashDataLabelB);
		editTriggerB.setText(String.format(Locale.US,"%.01f",me.dashDataTriggerB));
		setTriggerHigh(1,me.dashDataTriggerHighB);

		checkDecimalC.setChecked(me.dashDataDecimalC);
		editLabelC.setText(me.dashDataLabelC);
		editTriggerC.setText(String.format(Locale.US,"%.01f",me.dashDataTriggerC));
		setTriggerHigh(2,me.dashDataTriggerHighC);
	}

	private void setMapEnabled(boolean newMapEnabled)
	{
		OurApp me = (OurApp)getApplicationContext();

		me.dashMapEnabled = newMapEnabled;
		OurApp.setButtonActive(this,buttonMapOff,!me.dashMapEnabled);
		OurApp.setButtonActive(this,buttonMapOn,me.dashMapEnabled);
	}

	/**
	 * Mode 0 is hidden, 1 is basic and 2 is predictive. Any other value is stored, but all three
	 * buttons are passed false.
	 */
	private void setTimerMode(int newTimerMode)
	{
		OurApp me = (OurApp)getApplicationContext();

		me.dashTimerMode = newTimerMode;
		OurApp.setButtonActive(this,buttonTimerHidden,me.dashTimerMode == 0);
		OurApp.setButtonActive(this,buttonTimerBasic,me.dashTimerMode == 1);
		OurApp.setButtonActive(this,buttonTimerPredict,me.dashTimerMode == 2);
	}

	/**
	 * Stores the direction in OurApp and updates the below/above button pair for that slot. True
	 * means the trigger is the "above" direction.
	 */
	private void setTriggerHigh(int slotNum, boolean trigHigh)
	{
		OurApp me = (OurApp)getApplicationContext();

		if (slotNum == 2) {
			me.dashDataTriggerHighC = trigHigh;
			OurApp.setButtonActive(this,buttonTriggerBelowC,!me.dashDataTriggerHighC);
			OurApp.setButtonActive(this,buttonTriggerAboveC,me.dashDataTriggerHighC);
		} else if (slotNum == 1) {
			me.dashDataTriggerHighB = trigHigh;
			OurApp.setButtonActive(this,buttonTriggerBelowB,!me.dashDataTriggerHighB);
			OurApp.setButtonActive(this,buttonTriggerAboveB,me.dashDataTriggerHighB);
		} else {
			me.dashDataTriggerHighA = trigHigh;
			OurApp.setButtonActive(this,buttonTriggerBelowA,!me.dashDataTriggerHighA);
			OurApp.setButtonActive(this,buttonTriggerAboveA,me.dashDataTriggerHighA);
		}
	}

	/**
	 * Builds the list as "- OFF -" at index 0, followed by the labels from the data hub in order.
	 * The list stops at the first null or empty label and holds at most 255 channels.
	 */
	private void showChannelPicker(final int slotNum)
	{
		OurApp me = (OurApp)getApplicationContext();

		final String[] items = new String[256];
		int selItem = -1;
		String curChan = null;
		switch (slotNum) {
			case 2: curChan = me.dashDataChanC; break;
			case 1: curChan = me.dashDataChanB; break;
			default: curChan = me.dashDataChanA; break;
		}
		// selItem stays -1, meaning no item is checked, when the current channel is set but is not
		// in the list, for example when it was filtered out or is no longer reported.
		if (curChan == null || curChan.length() == 0)
			selItem = 0;
		items[0] = "- OFF -";
		int nChans = 1;
		for (int ich = 0; ich < 256 && nChans < 256; ich++) {
			String chanName = me.dataHub.getDataChannelLabel(ich);
			if (chanName == null || chanName.isEmpty())
				break;
			String ischan = chanName.toLowerCase(Locale.US);
			// Timing, lap, prediction, GPS position and update-rate channels are left out of the
			// list. Lap distance is kept: "Lap Distance" survives the check, while "Lap Number" is
			// skipped.
			if (ischan.startsWith("time ") ||
				(ischan.startsWith("lap") && !ischan.startsWith("lap dist")) ||
				ischan.startsWith("predicted lap time") ||
				ischan.startsWith("predicted vs best lap") ||
				ischan.startsWith("gps_update") ||
				ischan.startsWith("gps_delay") ||
				ischan.startsWith("latitude") ||
				ischan.startsWith("longitude") ||
				ischan.startsWith("obd_update"))
			continue;
			if (curChan != null && chanName.compareTo(curChan) == 0)
				selItem = nChans;
			items[nChans++] = chanName;
		}
		final String[] finalItems = new String[nChans];
		for (int ich = 0; ich < nChans; ich++)
			finalItems[ich] = items[ich];

		final int chOffs = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_DARK);
		builder.setTitle("Select Data Channel to Display");
		builder.setSingleChoiceItems(finalItems,selItem,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Index 0, the OFF entry, maps to an empty channel name, which turns the slot off
				// in chooseChannel.
				if (which > chOffs && which < finalItems.length)
					chooseChannel(finalItems[which],slotNum);
				else
					chooseChannel("",slotNum);
			}

		});
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashsetup);

		slot = -1;
		if (savedInstanceState != null) {
			// A restored instance state takes priority over the intent. Bundle.getInt returns 0
			// when the "Slot" key is absent, so an intent with extras but no slot focuses slot A.
			slot = savedInstanceState.getInt("Slot");
		} else {
			Bundle callBundle = getIntent().getExtras();
			if (callBundle != null) {
				slot = callBundle.getInt("Slot");
			}
		}

		// Widgets are only looked up and wired here. Their contents are filled later by
		// updateViews in onResume, which runs after onCreate.
		layoutHeader = (RelativeLayout)findViewById(R.id.layout_header);
		//noinspection ConstantConditions
		textTitle = (TextView)layoutHeader.findViewById(R.id.text_title);
		textTitle.setText("SETUP");
		//noinspection ConstantConditions
		textTabTitle = (TextView)layoutHeader.findViewById(R.id.text_tab_title);
		textTabTitle.setText("DASHBOARD\nDISPLAY");

		ScrollView scrollMain = (ScrollView)findViewById(R.id.scroll_main);

		buttonTimerHidden = (Button)findViewById(R.id.button_timer_hidden);
		buttonTimerHidden.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTimerMode(0);
			}
		});
		buttonTimerBasic = (Button)findViewById(R.id.button_timer_basic);
		buttonTimerBasic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTimerMode(1);
			}
		});
		buttonTimerPredict = (Button)findViewById(R.id.button_timer_predict);
		buttonTimerPredict.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTimerMode(2);
			}
		});

		buttonMapOff = (Button)findViewById(R.id.button_map_off);
		buttonMapOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setMapEnabled(false);
			}
		});
		buttonMapOn = (Button)findViewById(R.id.button_map_on);
		buttonMapOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setMapEnabled(true);
			}
		});

		// Each channel button opens the picker for its own slot index. The below and above buttons
		// call setTriggerHigh with that same index.
		layoutChanA = (RelativeLayout)findViewById(R.id.layout_chan_a);
		buttonChanA = (Button)findViewById(R.id.button_chan_a);
		buttonChanA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				showChannelPicker(0);
			}
		});
		checkDecimalA = (CheckBox)findViewById(R.id.check_decimal_a);
		editLabelA = (EditText)findViewById(R.id.edit_label_a);
		textTriggerA = (TextView)findViewById(R.id.text_trigger_a);
		buttonTriggerBelowA = (Button)findViewById(R.id.button_trigger_below_a);
		buttonTriggerBelowA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTriggerHigh(0,false);
			}
		});
		buttonTriggerAboveA = (Button)findViewById(R.id.button_trigger_above_a);
		buttonTriggerAboveA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTriggerHigh(0,true);
			}
		});
		editTriggerA = (EditText)findViewById(R.id.edit_trigger_a);

		layoutChanB = (RelativeLayout)findViewById(R.id.layout_chan_b);
		buttonChanB = (Button)findViewById(R.id.button_chan_b);
		buttonChanB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				showChannelPicker(1);
			}
		});
		checkDecimalB = (CheckBox)findViewById(R.id.check_decimal_b);
		editLabelB = (EditText)findViewById(R.id.edit_label_b);
		textTriggerB = (TextView)findViewById(R.id.text_trigger_b);
		buttonTriggerBelowB = (Button)findViewById(R.id.button_trigger_below_b);
		buttonTriggerBelowB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTriggerHigh(1,false);
			}
		});
		buttonTriggerAboveB = (Button)findViewById(R.id.button_trigger_above_b);
		buttonTriggerAboveB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTriggerHigh(1,true);
			}
		});
		editTriggerB = (EditText)findViewById(R.id.edit_trigger_b);

		layoutChanC = (RelativeLayout)findViewById(R.id.layout_chan_c);
		buttonChanC = (Button)findViewById(R.id.button_chan_c);
		buttonChanC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				showChannelPicker(2);
			}
		});
		checkDecimalC = (CheckBox)findViewById(R.id.check_decimal_c);
		editLabelC = (EditText)findViewById(R.id.edit_label_c);
		textTriggerC = (TextView)findViewById(R.id.text_trigger_c);
		buttonTriggerBelowC = (Button)findViewById(R.id.button_trigger_below_c);
		buttonTriggerBelowC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTriggerHigh(2,false);
			}
		});
		buttonTriggerAboveC = (Button)findViewById(R.id.button_trigger_above_c);
		buttonTriggerAboveC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				setTriggerHigh(2,true);
			}
		});
		editTriggerC = (EditText)findViewById(R.id.edit_trigger_c);
	}

	@Override
	protected void onPause()
	{
		// Saving happens before super.onPause, so edits typed into the fields reach OurApp and
		// preferences whenever the screen is left.
		savePrefs();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		OurApp me = (OurApp)getApplicationContext();
		me.attachContext(this);
		me.applyServiceFlags(253);
		// OurApp may have been changed while the activity was paused, so every widget is reloaded
		// before the saved slot is brought into view.
		updateViews(false);
		focusChannel(slot);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Only the slot index is saved; the settings themselves live in OurApp and preferences. A
		// slot cleared by chooseChannel is saved as -1.
		savedInstanceState.putInt("Slot",slot);
		super.onSaveInstanceState(savedInstanceState);
	}

}
