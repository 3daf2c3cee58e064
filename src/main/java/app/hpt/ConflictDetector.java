/*
 * Finds other running apps that may conflict with this one. It reads the running tasks and then
 * the running services from ActivityManager, and maps each package name through getAppName, a
 * fixed case-insensitive table filtered by bits of phoneType. The distinct display names are
 * joined into one comma-separated string in the order they were first seen. The result is null
 * when nothing matched or the service is unavailable.
 */
package app.hpt;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ConflictDetector {
	/**
	 * Each of the two scans has its own try block, so a failure in the task scan still lets the
	 * service scan add names. For example, tasks yielding "A" and services yielding "A" and "B"
	 * give "A, B".
	 */
	public static String getConflictingApps(Context cx, int phoneType) {
		ActivityManager am = (ActivityManager)cx.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return null;
		List<ActivityManager.RunningTaskInfo> taskList =null;
		List<ActivityManager.RunningServiceInfo> serviceList = null;
		List<String> apps = new ArrayList<String>();
		
		try {
			// Both queries are capped at 256 entries. Any exception, including iterating a null
			// list, is caught and logged instead of aborting.
			taskList = am.getRunningTasks(256);
			for (ActivityManager.RunningTaskInfo task: taskList) {
				if (task == null) continue;
				if (task.topActivity == null) continue;
				String pkg = task.topActivity.getPackageName();
				String name = getAppName(pkg, phoneType);
				if (name == null) continue;
				// Duplicates are dropped by display name, not package, so two packages mapped to
				// the same name appear once.
				if (apps.contains(name)) continue;
				apps.add(name);
			}		
		} catch(Exception e) {
			Log.i("HptConflictDetect", "Exception getting running tasks: " + e.toString());
		}
		
		try {
			serviceList = am.getRunningServices(256);
			for (ActivityManager.RunningServiceInfo service: serviceList) {
				if (service == null) continue;
				if (service.service == null) continue;
				String pkg = service.service.getPackageName();
				String name = getAppName(pkg, phoneType);
				if (name == null) continue;
				if (apps.contains(name)) continue;
				apps.add(name);
			}		
		} catch(Exception e) {
			Log.i("HptConflictDetect", "Exception getting running services: " + e.toString());
		}
		
		String appList = "";
		if (apps.size() > 0) {
			//show list of apps
			for (String app: apps) {
				if (appList.length() > 0) appList += ", ";
				appList += app;
			}
		}

		// An empty join becomes null, so callers test for null rather than an empty string.
		if (appList.length() <= 0) return null;
		return appList;
	}
	
	/**
	 * Bit 1 of phoneType sets isGPS and bit 2 sets isBT, and every match also needs the right bit.
	 * With phoneType 0 this always returns null, while phoneType 3 accepts every listed package.
	 * Package names must match exactly apart from case.
	 */
	public static String getAppName(String pkg, int phoneType) {
		boolean isGPS = (phoneType & 1) != 0;
		boolean isBT = (phoneType & 2) != 0;
		
		// A null package returns before any comparison, which would otherwise throw.
		if (pkg == null) return null;
		if (pkg.compareToIgnoreCase("net.adyno.alaprecorder") == 0) {
			if (isGPS || isBT) return "aLapRecorder";
		}
		if (pkg.compareToIgnoreCase("net.adyno.alaprecorderhd") == 0) {
			if (isGPS || isBT) return "aLapRecorder HD";
		}
		if (pkg.compareToIgnoreCase("com.palmerperformance.DashCommand") == 0) {
			if (isGPS || isBT) return "DashCommand";
		}
		if (pkg.compareToIgnoreCase("com.racechrono.app") == 0) {
			if (isGPS || isBT) return "RaceChrono";
		}
		if (pkg.compareToIgnoreCase("com.harrys.laptimer") == 0) {
			if (isGPS || isBT) return "Harry's Lap Timer";
		}
		if (pkg.compareToIgnoreCase("com.harrys.laptimerpro") == 0) {
			if (isGPS || isBT) return "Harry's Lap Timer";
		}
		if (pkg.compareToIgnoreCase("OCTech.Mobile.Applications.OBDLink") == 0) {
			// This is the only entry that requires isGPS alone, so phoneType 2 does not report it.
			if (isGPS) return "OBDLink";
		}
		if (pkg.compareToIgnoreCase("org.prowl.torque") == 0) {
			if (isGPS || isBT) return "Torque";
		}
		if (pkg.compareToIgnoreCase("org.prowl.torquefree") == 0) {
			if (isGPS || isBT) return "Torque";
		}
		
		// From here on, entries match only when isBT is set.
		if (pkg.compareToIgnoreCase("com.studios9104.trackattack") == 0) {
			if (isBT) return "TrackAttack";
		}
		if (pkg.compareToIgnoreCase("com.trackaroo.apps.mobile.android.Trackmaster") == 0) {
			if (isBT) return "TrackMaster";
		}
		if (pkg.compareToIgnoreCase("com.trackaroo.apps.mobile.android.addon.bluetooth.GPS") == 0) {
			if (isBT) return "TrackMaster Bluetooth GPS";
		}
		
		if (pkg.compareToIgnoreCase("googoo.android.btgps") == 0) {
			if (isBT) return "Bluetooth GPS utility";
		}
		if (pkg.compareToIgnoreCase("cn.bluedrum.gps.bt") == 0) {
			if (isBT) return "Bluetooth GPS utility";
		}

		if (pkg.compareToIgnoreCase("org.broeuschmeul.umrysh.android.gps.bluetooth.provider") == 0) {
			if (isBT) return "Bluetooth GPS utility";
		}
		if (pkg.compareToIgnoreCase("com.globalsat.android.gps.bt.provider") == 0) {
			if (isBT) return "Bluetooth GPS Info utility";
		}
		if (pkg.compareToIgnoreCase("de.mobilej.btgps") == 0) {
			if (isBT) return "Bluetooth GPS Provider utility";
		}
		if (pkg.compareToIgnoreCase("com.turboirc.bgp.v1") == 0) {
			if (isBT) return "Bluetooth GPS Provider utility";
		}
		if (pkg.compareToIgnoreCase("com.Argotronic") == 0) {
			if (isBT) return "Bluetooth GPS Mouse utility";
		}
		if (pkg.compareToIgnoreCase("com.namsung.xgps150") == 0) {
			if (isBT) return "Bluetooth GPS Status utility";
		}
		if (pkg.compareToIgnoreCase("com.namsung.xgps160") == 0) {
			if (isBT) return "Bluetooth GPS Status utility";
		}
		if (pkg.compareToIgnoreCase("de.esolutions4you.mlprovider") == 0) {
			if (isBT) return "Mock Location Provider utility";
		}
		if (pkg.compareToIgnoreCase("de.esolutions4you.mlproviderdemo") == 0) {
			if (isBT) return "Mock Location Provider utility";
		}
		// Unlisted packages, or listed ones whose flag bit is missing, give null.
		return null;
	}
}
