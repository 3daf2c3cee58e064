/*
 * Lists the paired Bluetooth devices of one kind and stores the one the user picks. onCreate reads
 * the title, subtitle, preference keys and device type from saved state or intent extras, then
 * wires the views. Each onResume calls loadDevices, which reads the stored choice, filters the
 * bonded devices into three parallel arrays, refreshes the list and scrolls to the stored device.
 * A tap writes that row's name and address under the given keys and finishes.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Set;

import app.hpt.AppUtils;
import app.hpt.BluetoothSocketHelper;
import app.hpt.BtGpsReceiver;
import app.hpt.ObdBtProxy;

/**
 * List of paired Bluetooth devices for user selection
 */
public class BtSelectActivity extends Activity
{
	private RelativeLayout headerLayout;
	private Button systemButton;
	private TextView devicesText;
	private ListView deviceList;
	private TextView titleView, tabTitleView;
	private TextView subtitleView;
	/**
	 * Row of the device matching the stored name and address, or -1 when none matches; set by
	 * loadDevices and read by scrollToSelection.
	 */
	private int selectedIndex = -1;
	private String title = null, subtitle = null;
	private String nameKey = null, addrKey = null;
	/**
	 * Compared with classifyDevice results, 1 or 2. It stays 0 when no extra supplies it, and then
	 * every recognised GPS or OBD device is filtered out, leaving only unrecognised names.
	 */
	private int deviceType = 0;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Parallel arrays indexed by list position. The names and addresses are null when nothing is
	 * listed, while the labels are then an empty array.
	 */
	private String[] deviceNames = null, deviceAddresses = null, deviceLabels = null;

	/**
	 * Classifies the passed device name by its known prefixes:
	 * 1 for a GPS device, 2 for an OBD device, 0 if unknown
	 */
	private int classifyDevice(String name)
	{
		// Matching is a case-insensitive prefix test, so a known entry of length 3 matches any
		// name of at least 3 characters whose first 3 match it. The GPS lists are checked first,
		// so a name on both kinds of list counts as GPS. The name must not be null; the caller
		// replaces null with "".
		for (String knownName : BtGpsReceiver.KNOWN_DEVICE_NAMES)
		{
			// Skipping null or empty entries keeps a zero-length prefix from matching every name.
			if (knownName == null || knownName.length() <= 0)
				continue;
			int len = knownName.length();
			if (name.length() < len)
				continue;
			if (name.substring(0, len).compareToIgnoreCase(knownName)==0)
				return 1;
		}
		for (String knownName : BtGpsReceiver.alternateDeviceNames)
		{
			if (knownName == null || knownName.length() <= 0)
				continue;
			int len = knownName.length();
			if (name.length() < len)
				continue;
			if (name.substring(0, len).compareToIgnoreCase(knownName)==0)
				return 1;
		}
		for (String knownName : ObdBtProxy.knownDeviceNames)
		{
			if (knownName == null || knownName.length() <= 0)
				continue;
			int len = knownName.length();
			if (name.length() < len)
				continue;
			if (name.substring(0, len).compareToIgnoreCase(knownName)==0)
				return 2;
		}
		for (String knownName : ObdBtProxy.alternateDeviceNames)
		{
			if (knownName == null || knownName.length() <= 0)
				continue;
			int len = knownName.length();
			if (name.length() < len)
				continue;
			if (name.substring(0, len).compareToIgnoreCase(knownName)==0)
				return 2;
		}
		return 0;
	}

	/**
	 * Updates the header text and the list adapter from the current device labels
	 */
	private void updateDeviceList()
	{
		if (bluetoothAdapter == null)
		{
			devicesText.setText("DEVICE DOES NOT SUPPORT BLUETOOTH!");
		}
		else
		{
			if (bluetoothAdapter.isEnabled())
			{
				// Falls back to 0 so a null label array still gives a valid count.
				int count = deviceLabels != null ? deviceLabels.length : 0;
				devicesText.setText(String.format("PAIRED DEVICES (%d)", count));	
			}
			else
			{
				devicesText.setText("BLUETOOTH IS NOT ENABLED!");
			}
		}

		// If building the adapter fails, the error is only logged and the list keeps its previous
		// adapter.
		try
		{
			TextListAdapter adapter;

			adapter = new TextListAdapter(this, deviceLabels, null, null);
			deviceList.setAdapter(adapter);

		}
		catch (Exception e)
		{
			Log.e("TrackAddict", "Exception when setting up TextListAdapter: " + e.toString());
		}
	}

	/**
	 * Loads a list of paired devices and updates the UI
	 */
	private void loadDevices()
	{
		// Clear the local list of found devices
		deviceNames = deviceAddresses = null;
		// Clearing first means an early return or the enable dialog leaves an empty list on screen
		// instead of stale rows.
		deviceLabels = new String[0];
		updateDeviceList();

		if (bluetoothAdapter == null)
			return; // too bad.

		// If Bluetooth is not enabled, request that the user enable it
		if (!bluetoothAdapter.isEnabled())
		{
			AlertDialog.Builder builder;
			DialogInterface.OnClickListener listener;

			// The dialog cannot be dismissed, so the user must choose. Yes asks the system to
			// enable Bluetooth, and the list is rebuilt by onResume when that screen returns. No
			// closes this activity.
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

			listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int choice)
				{
			        dialog.cancel();
			        switch (choice)
			        {
			        case DialogInterface.BUTTON_POSITIVE:
			        	Intent ei = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			        	startActivityForResult(ei, 1);
			        	break;

			        case DialogInterface.BUTTON_NEGATIVE:
						finish();
			        	break;
			        }					
				}
			};

			builder.setMessage("Bluetooth is required, but is not enabled. Do you want to enable it now?");
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", listener);
			builder.setNegativeButton("No", listener);
			builder.show();
			return;
		}

		// get the current setting before we update devices
		String currDeviceName = null, currDeviceAddr = null;

		SharedPreferences prefs;
		prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		if (prefs != null)
		{
			if (nameKey != null)
				currDeviceName = prefs.getString(nameKey, null);
			if (addrKey != null)
				currDeviceAddr = prefs.getString(addrKey, null);
		}
		
		// Bonded devices are read only once the adapter is present and enabled.
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		int count = pairedDevices != null ? pairedDevices.size() : 0;

		selectedIndex = -1;
		if (count > 0)
		{
			// These scratch arrays are sized to every bonded device because filtering may drop
			// some. For 4 bonded devices with 1 skipped, index ends at 3 and the final arrays hold
			// 3 entries.
			String[] deviceArray1 = new String[count];
			String[] deviceArray2 = new String[count];
			int index = 0;

			for (BluetoothDevice device : pairedDevices)
			{
				String name = device.getName();
				if (name == null)
					name = "";

				// Skip devices known to be of another type
				int type = classifyDevice(name);
				// Unrecognised names (type 0) are always kept, and recognised ones only if they
				// match the requested type.
				if (type != 0 && type != deviceType)
					continue;
	
				String addr = device.getAddress();
				if (addr == null)
					addr = "";

				deviceArray1[index] = name;
				deviceArray2[index] = addr;
				index++;
			}

			if (index > 0)
			{
				deviceNames = new String[index];
				deviceAddresses = new String[index];
				deviceLabels = new String[index];
				for (int i=0; i<index; i++)
				{
					String name = deviceArray1[i];
					String addr = deviceArray2[i];
					deviceNames[i] = name;
					deviceAddresses[i] = addr;

					// Both the name and the address must match the stored pair. If several rows
					// match, the last one wins.
					if (currDeviceName != null && name.compareTo(currDeviceName)==0)
					{
						if (currDeviceAddr != null && addr.compareTo(currDeviceAddr)==0)
							selectedIndex = i;
					}
					// Name and address go on separate lines in one list row.
					deviceLabels[i] = name + " \n" + addr;
				}
			}
		}

		updateDeviceList();

		// Scroll to the item we've currently got selected
		scrollToSelection();
	}

	/**
	 * Scrolls to the position of the device selected by the user
	 */
	public void scrollToSelection()
	{
		if (selectedIndex < 0)
			return;

		// The 250 ms delay gives the freshly set adapter time to lay out. selectedIndex is read
		// when the runnable runs, not when it is posted.
		deviceList.postDelayed(new Runnable()
		{
			ListView list = deviceList;

			public void run()
			{
				if (list == null)
					return;

				list.requestFocusFromTouch();
				list.setSelection(selectedIndex);
			}
		}, 250);
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_btselect);

		// The assignment inside the condition prefers saved state and falls back to the intent
		// extras. If neither exists, the fields keep their defaults.
		if (savedInstanceState != null || (savedInstanceState = getIntent().getExtras()) != null)
		{
			title = savedInstanceState.getString("Title");
			subtitle = savedInstanceState.getString("Subtitle");
			nameKey = savedInstanceState.getString("NameKey");
			addrKey = savedInstanceState.getString("AddrKey");
			deviceType = savedInstanceState.getInt("Type");
		}

		if (title == null)
			title = "";
		if (subtitle == null)
			subtitle = "";

		headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
		titleView = (TextView) headerLayout.findViewById(R.id.text_title);
		titleView.setText("SETUP");
		tabTitleView = (TextView) headerLayout.findViewById(R.id.text_tab_title);
		tabTitleView.setText(title);
		subtitleView = (TextView) findViewById(R.id.text_subtitle);
		subtitleView.setText(subtitle);

		systemButton = (Button) findViewById(R.id.button_system);
		systemButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!BluetoothSocketHelper.openBluetoothSettings(BtSelectActivity.this))
					AppUtils.showMessage(BtSelectActivity.this, "Unable to open system's Bluetooth settings. Please go into your Settings app and use that to pair with your Bluetooth device.");
			}
		});

		devicesText = (TextView) findViewById(R.id.text_devices);
		deviceList = (ListView) findViewById(R.id.list_devices);

		// handle the connect click
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Rejects positions outside the current labels, for example after a reload has
				// shrunk the list.
				if (position < 0 || position >= deviceLabels.length)
					return;

				String name = deviceNames[position];
				String addr = deviceAddresses[position];

				SharedPreferences.Editor editor;

				editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
				if (editor != null)
				{
					if (nameKey != null)
						editor.putString(nameKey, name);
					if (addrKey != null)
						editor.putString(addrKey, addr);
					// commit writes synchronously, so both values are stored before finish runs.
					editor.commit();
				}

				finish();
			}
		});

		// Grab a reference to the Bluetooth adapter
		bluetoothAdapter = null;
		try
		{
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		catch (Exception e)
		{
			Log.w("TrackAddict", "Exception getting BluetoothAdapter: " + e.toString());
		}
		if (bluetoothAdapter == null)
		{
			String msg = "Bluetooth is not available on this device!";

			Log.i("TrackAddict", "No Bluetooth adapter!");
			AppUtils.showMessageThen(this, msg, new Runnable()
			{
				public void run()
				{
					finish();
				}
			});
		}
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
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

		// Rebuilding on every resume picks up pairings made in system settings and Bluetooth that
		// was just enabled.
		loadDevices();
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Make sure we save our instance variables
		outState.putString("Title", title);
		outState.putString("Subtitle", subtitle);
		outState.putString("NameKey", nameKey);
		outState.putString("AddrKey", addrKey);
		outState.putInt("Type", deviceType);
		super.onSaveInstanceState(outState);
	}
}
