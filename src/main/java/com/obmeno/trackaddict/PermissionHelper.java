/*
 * Handles the settings screen's Bluetooth permission flow with two request codes: 0 for the
 * BLUETOOTH/BLUETOOTH_ADMIN pair and 1 for the CONNECT/SCAN pair. Each request method continues to
 * device setup when the set is already granted, shows a rationale whose callback sends the
 * request, or asks directly. onRequestPermissionsResult then maps the code back to its set and
 * chooses the activity notice. The codes passed to requestPermissions must match the switch cases,
 * or results fall to the default branch and are dropped.
 */
package com.obmeno.trackaddict;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.util.PermissionRequest;
import permissions.util.PermissionUtils;

final class PermissionHelper
{
	private static final String[] BLUETOOTH_PERMISSIONS = new String[]
		{
			"android.permission.BLUETOOTH",
			"android.permission.BLUETOOTH_ADMIN"
		};

	private static final String[] BLUETOOTH_SCAN_PERMISSIONS = new String[]
		{
			"android.permission.BLUETOOTH_CONNECT",
			"android.permission.BLUETOOTH_SCAN"
		};

	static void onRequestPermissionsResult(SettingsActivity activity, int requestCode, int[] grantResults)
	{
		switch (requestCode)
		{
			case 0:
			{
				// BLUETOOTH

				if (PermissionUtils.allGranted(grantResults) == true)
				{
					// The permissions were granted

					activity.openDeviceSetupFromMenu();
				}

				else
				{
					// After a denial, having no rationale to show is treated as a permanent
					// refusal and gets the "forever" notice; otherwise the activity gets the
					// ordinary denied notice.
					if (PermissionUtils.shouldShowRationale(activity, BLUETOOTH_PERMISSIONS) == false)
					{
						activity.notifyBluetoothDeniedForever();
					}

					else
					{
						activity.notifyBluetoothDenied();
					}
				}

				break;
			}

			case 1:
			{
				// BLUETOOTH CONNECT / SCAN

				if (PermissionUtils.allGranted(grantResults) == true)
				{
					// The permissions were granted

					activity.openDeviceSetupAgain();
				}

				else
				{
					// Same decision as case 0, but against the CONNECT/SCAN set and with the retry
					// variants of the notices.
					if (PermissionUtils.shouldShowRationale(activity, BLUETOOTH_SCAN_PERMISSIONS) == false)
					{
						activity.notifyBluetoothDeniedForeverRetry();
					}

					else
					{
						activity.notifyBluetoothDeniedRetry();
					}
				}

				break;
			}

			default:
			{
				break;
			}
		}
	}

	static void requestBluetoothPermissions(SettingsActivity activity)
	{
		// On SDK levels above 31, for example 33, the older pair is never requested and setup
		// opens at once; on 31 and below the checks below run.
		if (Build.VERSION.SDK_INT > 31)
		{
			// No need to request these permissions here

			activity.openDeviceSetupFromMenu();
			return;
		}

		String[] permissions = BLUETOOTH_PERMISSIONS;

		if (PermissionUtils.hasPermissions(activity, permissions) == true)
		{
			// Permission has already been granted; standard flow

			activity.openDeviceSetupFromMenu();
		}

		else if (PermissionUtils.shouldShowRationale(activity, permissions) == true)
		{
			// Show the rationale first; the request is sent if the user proceeds

			activity.showBluetoothRationale(new BluetoothPermissionCallback(activity));
		}

		else
		{
			// Send the permission request

			ActivityCompat.requestPermissions(activity, permissions, 0);
		}
	}

	/**
	 * Unlike the older request, this has no SDK check, and an already-granted set leads to
	 * openDeviceSetupAgain instead.
	 */
	static void requestBluetoothScanPermissions(SettingsActivity activity)
	{
		String[] permissions = BLUETOOTH_SCAN_PERMISSIONS;

		if (PermissionUtils.hasPermissions(activity, permissions) == true)
		{
			// Permission has already been granted; standard flow

			activity.openDeviceSetupAgain();
		}

		else if (PermissionUtils.shouldShowRationale(activity, permissions) == true)
		{
			// Show the rationale first; the request is sent if the user proceeds

			activity.showBluetoothRationaleAgain(new BluetoothScanPermissionCallback(activity));
		}

		else
		{
			// Send the permission request

			ActivityCompat.requestPermissions(activity, permissions, 1);
		}
	}

	/**
	 * Holds the activity only weakly, so a pending rationale dialog doesn't keep it alive; proceed
	 * sends request code 0 and cancel reports an ordinary denial.
	 */
	private static final class BluetoothPermissionCallback implements PermissionRequest
	{
		private final WeakReference<SettingsActivity> activityRef;

		private BluetoothPermissionCallback(SettingsActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed()
		{
			SettingsActivity activity = activityRef.get();
			// The activity may already be gone when the user answers; then the answer is ignored.
			if (activity == null)
			{
				return;
			}
			ActivityCompat.requestPermissions(activity, BLUETOOTH_PERMISSIONS, 0);
		}

		@Override
		public void cancel()
		{
			SettingsActivity activity = activityRef.get();
			if (activity == null)
			{
				return;
			}
			activity.notifyBluetoothDenied();
		}
	}

	/**
	 * Same pattern for the CONNECT/SCAN set under request code 1, with cancel reporting the retry
	 * denial.
	 */
	private static final class BluetoothScanPermissionCallback implements PermissionRequest
	{
		private final WeakReference<SettingsActivity> activityRef;

		private BluetoothScanPermissionCallback(SettingsActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed()
		{
			SettingsActivity activity = activityRef.get();
			if (activity == null)
			{
				return;
			}
			ActivityCompat.requestPermissions(activity, BLUETOOTH_SCAN_PERMISSIONS, 1);
		}

		@Override
		public void cancel()
		{
			SettingsActivity activity = activityRef.get();
			if (activity == null)
			{
				return;
			}
			activity.notifyBluetoothDeniedRetry();
		}
	}
}
