package app.hpt;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

// Helper class for working with device's WiFi
public class WifiHelper
{
  // Enable the WiFi, if not already enabled. Return if it is enabled.
  public static boolean enableWifi(Context context)
  {
    // If using the hotspot, don't turn on WiFi
    if (isHotspotEnabled(context))
    {
      // Returns false while the hotspot is on, even if WiFi itself is enabled.
      Log.v("HptWifi", "Not enabling WiFi due to use of hotspot");
      return false;
    }

    // Get access to the Android WiFi manager
    try
    {
      // Do nothing if WiFi is already enabled
      WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (!wifiManager.isWifiEnabled())
      {
        // Enabling pushes back the two-minute throttle in startScan2, as if a scan had just been
        // done.
        lastScanTime = AppUtils.currentTimeSeconds();
        // The result only says whether the enable request was accepted, not that WiFi is already
        // on.
        return wifiManager.setWifiEnabled(true);
      }

      // We were already enabled then
      return true;
    }
    catch (Exception ex)
    {
      Log.w("HptWifi", "Exception when working with WiFi enabled state: " + ex.toString());
    }

    // Didn't work
    return false;
  }

  // Get current WiFi network's SSID (or null if not connected to a WiFi network)
  public static String getSsid(Context context)
  {
    try
    {
      // Ensure we're connected to a WiFi network before trying to query it for details
      if (!isWifiConnected(context)) return null;

      // Get WiFi's info from the device
      WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifiManager == null) return null;
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      if (wifiInfo == null) return null;

      // Get the connected WiFi's SSID
      String ssid = wifiInfo.getSSID();
      if (ssid == null) return null;

      // If enclosed in quotations, remove them
      int len = ssid.length();
      // Strips only a quoted name longer than two characters, e.g. "\"Home\"" becomes Home; a bare
      // pair of quotes is kept.
      if ((len > 2) && (ssid.charAt(0) == '\"') && (ssid.charAt(len - 1) == '\"'))
      {
        ssid = ssid.substring(1, len - 1);
      }

      // Got SSID
      return ssid;
    }
    catch (Exception ex)
    {
      Log.w("HptWifi", "Exception when getting WiFi SSID: " + ex.toString());
    }

    // Can't get SSID
    return null;
  }

  // Get the label to display for the WiFi settings menu item (i.e. show the current WiFi network's SSID if available)
  public static String getNetworkLabel(Context context)
  {
    String str = getSsid(context);
    // A null or empty SSID shows the prompt instead of a network name.
    if ((str == null) || (str.length() <= 0)) return "Connect to WiFi Network";
    return "WiFi Network: " + str;
  }

  // Thread used to scan for WiFi access points
  static private Thread scanThread = null;

  // Time the last WiFi scan was done, in seconds
  static private volatile double lastScanTime = 0;

  // Start scanning for access points
  // If skipIfConnected then no scan is done while connected to a WiFi network
  public static synchronized void startScan2(final Context context, final boolean skipIfConnected)
  {
    // Don't initiate a WiFi scan if done one lately
    double curTime = AppUtils.currentTimeSeconds();
    // Throttle to one scan per 120 seconds (2 × 60). The time is stamped before the thread check,
    // so a call skipped because a scan is still running also restarts the window.
    if (curTime < lastScanTime + 2.0 * 60.0) return;
    lastScanTime = curTime;

    // If already running a scan, don't start another
    if ((scanThread != null) && scanThread.isAlive()) return;

    // Do the scan in a separate thread so we don't hang the UI
    scanThread = new Thread(new Runnable()
    {
      // The hotspot and connection checks run on the worker thread because they call system
      // services.
      public void run()
      {
        // Don't do anything (like switch to or enable a WiFi network) if the hotspot is being used
        if (isHotspotEnabled(context)) return;

        // Skip the scan if already connected and asked to skip in that case
        if (skipIfConnected && isWifiConnected(context)) return;

        // Check if the device's WiFi is enabled, and if not, enable it
        enableWifi(context);

        // Start scanning for access points
        try
        {
          WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          wifiManager.startScan();
          // Restart the 120-second window from when the scan was actually issued.
          lastScanTime = AppUtils.currentTimeSeconds();
        }
        catch (Exception ex)
        {
          Log.w("HptWifi", "Exception when initiating WiFi scan: " + ex.toString());
        }
      }
    });

    // Start the scan thread
    scanThread.start();
  }

  // Determine if device is connected to WiFi
  public static boolean isWifiConnected(Context context)
  {
    // Check if device is connected to a wifi
    try
    {
      ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Without the connectivity service or WiFi network info, report not connected.
      if (connectManager == null) return false;
      NetworkInfo network = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (network == null) return false;
      return network.isConnected();
    }
    catch (Exception ex)
    {
      Log.w("HptWifi", "Exception when determining WiFi connection state: " + ex.toString());
    }

    // Can't determine and assume we aren't connected
    return false;
  }

  // Determine if WiFi is enabled, so that we know if we need to enable it to interact with it
  public static boolean isWifiEnabled2(Context context)
  {
    try
    {
      WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      // Any failure is treated as disabled, with no log.
      return wifiManager.isWifiEnabled();
    }
    catch (Exception ex)
    {
    }

    return false;
  }

  // Determine if hotspot is currently enabled. This is done via reflection.
  public static boolean isHotspotEnabled(Context context)
  {
    try
    {
      WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      // isWifiApEnabled is not public API. If the runtime class does not declare it, an exception
      // is thrown and the result is false.
      Method isWifiApEnabled = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
      isWifiApEnabled.setAccessible(true);
      return (Boolean) isWifiApEnabled.invoke(wifiManager);
    }
    catch (Exception ex)
    {
      Log.w("HptWifi", "Exception when checking WiFi hotspot mode: " + ex.toString());
    }

    return false;
  }

  // Open WiFi settings
  public static void openWifiSettings(Context context, boolean openDirectToPicker)
  {
    // Launch Android's WiFi Picker to popup WiFi settings in the OS
    if (openDirectToPicker)
    {
      try
      {
        // Each launcher is tried in turn, and the method returns after the first one that starts.
        // The message is shown only when all three fail.
        Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
        context.startActivity(intent);
        return;
      }
      catch (Exception ex)
      {
      }
    }

    // Launch full Android settings page for WiFi
    try
    {
      Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
      context.startActivity(intent);
      return;
    }
    catch (Exception ex)
    {
    }

    // Launch Android's Settings app
    try
    {
      Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
      context.startActivity(intent);
      return;
    }
    catch (Exception ex)
    {
    }

    // Inform user they need to do this in their Settings app
    AppUtils.showMessage(context, "Could not launch WiFi settings on this device. Please go into your device's Settings app to access it.");
  }
}
