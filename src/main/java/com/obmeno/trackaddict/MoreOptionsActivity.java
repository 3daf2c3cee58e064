/*
 * Runs the setup options screen. onCreate finds every control and gives it a click handler, and
 * onResume calls loadSettings, which passes each current setting from the OurApp application
 * object through its setter so the highlighted buttons and visible sections match it. Each setter
 * writes the value into an OurApp field, highlights buttons with OurApp.setButtonSelected and
 * commits the value to the "Prefs" shared preferences; the GPS, OBD and NBP setters also restart
 * services or raise a *SettingsChanged flag when the value really changes. Dialogs for baud rates,
 * custom addresses, advanced options and connection info feed back into the same setters and
 * fields. Public static helpers check Bluetooth support and open device pickers from any Context.
 * Between onResume and onPause a Timer refreshes the Wi-Fi device labels every five seconds and a
 * LapAnnouncer is held for the voice preview.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.ConflictDetector;
import app.hpt.StorageUtils;
import app.hpt.WifiHelper;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings live in OurApp and the "Prefs" file, not here; the fields hold view references plus the
 * timer and announcer that exist only while the screen is resumed.
 */
public class MoreOptionsActivity extends Activity
{
  private Button btnAbout;
  private Button btnAlertDashNormal;
  private Button btnAlertDashSilent;
  private Button btnAlertDashUrgent;
  private Button btnAlertLapChime;
  private Button btnAlertLapSilent;
  private Button btnAlertLapVoice;
  private Button btnAlertPitNormal;
  private Button btnAlertPitOff;
  private Button btnAlertPitSilent;
  private Button btnAlertPitSpeedDec;
  private Button btnAlertPitSpeedInc;
  private Button btnAlertPitUrgent;
  private Button btnAudioSourceAux;
  private Button btnAudioSourceNormal;
  private Button btnAutostartAccel;
  private Button btnAutostartGps;
  private Button btnCameraControl;
  private Button btnDashSetup;
  private Button btnGpsBle;
  private Button btnGpsBt;
  private Button btnGpsConfigDevice;
  private Button btnGpsSetup;
  private Button btnGpsStd;
  private Button btnGpsUsb;
  private Button btnGuide;
  private Button btnInfinityFocusOff;
  private Button btnInfinityFocusOn;
  private Button btnLiveMonitor;
  private Button btnNbpBt;
  private Button btnNbpConfigDevice;
  private Button btnNbpInfo;
  private Button btnNbpOff;
  private Button btnNbpUsb;
  private Button btnNbpWifi;
  private Button btnObdBle;
  private Button btnObdBt;
  private Button btnObdConfig;
  private Button btnObdConfigDevice;
  private Button btnObdDiag;
  private Button btnObdInfo;
  private Button btnObdMpvi2;
  private Button btnObdMpvi2LogDisable;
  private Button btnObdMpvi2LogEnable;
  private Button btnObdMpvi2ModeCustom;
  private Button btnObdMpvi2ModeLegacy;
  private Button btnObdMpvi2ModeMotorsports;
  private Button btnObdMpvi2ModeTuning;
  private Button btnObdMpvi2Resync;
  private Button btnObdOff;
  private Button btnObdUsb;
  private Button btnObdWifi;
  private Button btnPermissions;
  private Button btnPrivacy;
  private Button btnQuickstart;
  private Button btnRate;
  private Button btnSamsungOisOff;
  private Button btnSamsungOisOn;
  private Button btnStabilizeOff;
  private Button btnStabilizeOn;
  private Button btnStorageExternal;
  private Button btnStorageInternal;
  private Button btnStorageSdcard;
  private Button btnTelemetry;
  private Button btnUnitsImperial;
  private Button btnUnitsMetric;
  private Button btnVehicleSurveyDisable;
  private Button btnVehicleSurveyEnable;
  private Button btn4kOff;
  private Button btn4kOn;
  /**
   * These checkboxes are reset from OurApp by setBtAllowInsecure and setBtLongTimeout, so after
   * each click they show the stored flag rather than only the user's tap.
   */
  private CheckBox checkBtInsecure;
  private CheckBox checkBtLongTimeout;
  private ImageView imgObdMpvi2;
  private RelativeLayout layoutHeader;
  /**
   * This row and its label are shown or hidden only by setObdType, which hides them on every call.
   */
  private LinearLayout layoutObdMpvi2LogButtons;
  private RelativeLayout layoutPermissions;
  /**
   * Shown only when setObdType finds isMpvi2Bluetooth true; the four buttons inside are
   * highlighted by setObdHptMode.
   */
  private LinearLayout layoutObdMpvi2ModeButtons;
  /**
   * Written only by adjustPitSpeed, as a whole number of display units followed by the unit name.
   */
  private TextView textAlertPitSpeed;
  private TextView textObdMpvi2Log;
  private TextView textObdMpvi2Mode;
  private TextView textTabTitle;
  private TextView textTitle;
  /**
   * Non-null only between setStatusTimer(true) and setStatusTimer(false); the null check there
   * keeps a second onResume from scheduling a duplicate timer.
   */
  private Timer statusTimer = null;
  /**
   * Created in onResume and shut down and cleared in onPause, so the lap voice button's null check
   * skips the preview whenever none is held.
   */
  private AlertPlayer.LapAnnouncer statusMonitor = null;
  
  /**
   * Pit speed is kept in metres per second. steps is the number of 5-unit steps to move: +1,
   * -1, or 0 to only snap, clamp, show and save the current value. Every call commits to prefs,
   * including the 0 calls from loadSettings and setUnits.
   */
  private void adjustPitSpeed(int steps)
  {
    OurApp app = (OurApp)getApplicationContext();
    double d1;
    double dMin;
    double dMax;
    String str;
    // units 0 is imperial; any other value uses the metric branch, matching setUnits, which stores
    // every non-zero choice as 1.
    if (app.units == 0)
    {
      // d1 is metres per second in one display unit, since 1 MPH is 0.44704 m/s. The limits are 5
      // and 60 MPH: 2.2352 / 0.44704 = 5 and 26.8224 / 0.44704 = 60.
      d1 = 0.44704D;
      dMin = 2.2352D;
      dMax = 26.8224D;
      str = "MPH";
    }
    else
    {
      // 1 km/h is about 0.277778 m/s, so the limits are 5 and 100 km/h: 1.38889 / 0.277778 ≈ 5 and
      // 27.7778 / 0.277778 ≈ 100.
      d1 = 0.277778D;
      dMin = 1.3888900000000002D;
      dMax = 27.777800000000003D;
      str = "Km/h";
    }
    // Step by 5 display units and snap to the nearest multiple of 5
    double d2 = 5.0D * d1;
    // Rounding to a whole number of steps puts a value saved under the other unit system back on
    // this grid. In MPH, 45 MPH is 20.1168; +1 gives (20.1168 + 2.2352) / 2.2352 = 10 steps, so
    // 22.352, shown as 50 MPH. After a switch to km/h with steps 0, 20.1168 / 1.38889 ≈ 14.48
    // rounds to 14 steps, so 19.4444, shown as 70 km/h.
    double d4 = Math.round((app.alertPitSpeed + steps * d2) / d2) * d2;
    // Clamping comes after the snap, and both limits are multiples of the 5-unit step, so the
    // result stays on the grid. Example: a stored 0 snaps to 0 and is raised to 2.2352 m/s, shown
    // as 5 MPH.
    if (d4 < dMin) {
      d4 = dMin;
    }
    if (d4 > dMax) {
      d4 = dMax;
    }
    app.alertPitSpeed = d4;
    // The label is recomputed from the stored metres per second, e.g. 22.352 / 0.44704 = 50 gives
    // "50 MPH". Locale.US keeps the number format fixed whatever the device locale.
    textAlertPitSpeed.setText(String.format(Locale.US, "%d ", Integer.valueOf((int)Math.round(app.alertPitSpeed / d1))) + str);
    // Stored as a float; the small rounding error this adds is removed by the next snap to the
    // 5-unit grid.
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putFloat("AlertPitSpeed", (float)app.alertPitSpeed);
      editor.commit();
    }
  }
  
  /**
   * Check for classic Bluetooth modes: it shows a message and returns false only when the device
   * has no Bluetooth, with no API-level requirement.
   */
  public static boolean ensureBluetooth(Context context)
  {
    return ensureBluetoothMode(context, false);
  }
  
  /**
   * Returns true only when no message was shown, and callers leave the mode unchanged on false.
   * ble asks for BLE, which also needs API 21 (Android 5.0) or newer.
   */
  public static boolean ensureBluetoothMode(Context context, boolean ble)
  {
    // str doubles as the result. It is set only when a requirement fails, and the Bluetooth check
    // comes first, so a device without Bluetooth never gets the BLE message.
    String str = null;
    if (!((OurApp)context.getApplicationContext()).hasBluetooth()) {
      str = "Sorry, your Android device does not support Bluetooth";
    } else if ((ble) && (Build.VERSION.SDK_INT < 21)) {
      str = "Sorry, this Bluetooth Low Energy (BLE) feature requires Android 5.0 or newer";
    }
    if (str != null) {
      AppUtils.showMessage(context, str);
    }
    return str == null;
  }
  
  /**
   * Edits the Wi-Fi IP:port for "OBD" or "NBP" in a text dialog; any other kind returns before a
   * dialog is built. OK stores the trimmed text, even when unchanged or empty, in prefs and in
   * OurApp, marks that device's settings changed and refreshes the labels. Cancel changes nothing.
   */
  private void showCustomAddressDialog(final String str)
  {
    final OurApp app = (OurApp)getApplicationContext();
    final String str2;
    String str1;
    if (str.contentEquals("OBD"))
    {
      str1 = app.obdCustomAddress;
      // str2 is the prefs key the OK handler writes; it is final so the anonymous listener can
      // read it.
      str2 = "ObdCustomAddress";
    }
    else if (str.contentEquals("NBP"))
    {
      str1 = app.nbpCustomAddress;
      str2 = "NbpCustomAddress";
    }
    else
    {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    builder.setTitle("Enter Custom IP and Port");
    builder.setMessage("This setting applies to WiFi mode. \nExample:  127.0.0.1:35000");
    final EditText editText = new EditText(this);
    editText.setInputType(1);
    editText.setHint(" IP:Port");
    editText.setHintTextColor(-7829368);
    // Prefilled with the current address, so OK without edits writes the same value back.
    editText.setText(str1);
    editText.setTextColor(-1);
    editText.setBackgroundColor(-12303292);
    builder.setView(editText);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Trimming means input of only spaces saves an empty address, which refreshDeviceLabels
        // treats as unset and replaces with the "Set IP Address & Port" prompt for NBP.
        String str3 = editText.getText().toString().trim();
        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
          editor.putString(str2, str3);
          editor.commit();
        }
        // The kind is tested again because the listener updates one of two OurApp fields, which
        // must match the prefs key chosen above.
        if (str.contentEquals("OBD"))
        {
          app.obdCustomAddress = str3;
          app.obdSettingsChanged = true;
        }
        else if (str.contentEquals("NBP"))
        {
          app.nbpCustomAddress = str3;
          app.nbpSettingsChanged = true;
        }
        // Refreshes right away so the NBP button shows the new address without waiting up to five
        // seconds for the status timer.
        MoreOptionsActivity.this.refreshDeviceLabels();
        dialog.dismiss();
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    });
    builder.show();
  }
  
  /**
   * TimerTask.run executes on the Timer's own thread, and Android views may only be touched on the
   * UI thread, so the refresh is posted there.
   */
  private void refreshStatusOnUiThread()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        MoreOptionsActivity.this.refreshDeviceLabels();
      }
    });
  }
  
  /**
   * Builds a Bluetooth device button's text from the name saved under the key that the
   * start*BluetoothSetup methods pass to BtSelectActivity as NameKey. A missing or empty name
   * gives "Select <kind> Bluetooth Device"; any kind other than GPS, OBD or NBP returns null.
   * Example: kind "OBD" with saved name "LX" gives "OBD Device: LX".
   */
  private String getDeviceLabel(String kind)
  {
    String str1 = null;
    String str2;
    if (kind.contentEquals("GPS")) {
      str2 = "GpsBtDeviceName";
    } else if (kind.contentEquals("OBD")) {
      str2 = "ObdBtDeviceName";
    } else if (kind.contentEquals("NBP")) {
      str2 = "NbpBtDeviceName";
    } else {
      return null;
    }
    SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
    if (prefs != null) {
      str1 = prefs.getString(str2, null);
    }
    if ((str1 != null) && (str1.length() > 0)) {
      return kind + " Device: " + str1;
    }
    return "Select " + kind + " Bluetooth Device";
  }
  
  /**
   * Edits app.gpsBtCustomInit from the advanced GPS menu. OK saves the trimmed text to OurApp and
   * under "GpsBtCustomInit" and sets gpsSettingsChanged even when the text is unchanged. An empty
   * string is what makes item 0 of the advanced menu show unchecked.
   */
  private void showGpsInitStringDialog()
  {
    final OurApp app = (OurApp)getApplicationContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    builder.setTitle("Enter Custom GPS Init String in Hexadecimal");
    builder.setMessage("This is an advanced feature that is not needed for most GPS devices. \n\nErase this string to use default settings.");
    final EditText editText = new EditText(this);
    editText.setInputType(1);
    editText.setHint(" hex string");
    editText.setHintTextColor(-7829368);
    editText.setText(app.gpsBtCustomInit);
    editText.setTextColor(-1);
    editText.setBackgroundColor(-12303292);
    builder.setView(editText);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        app.gpsBtCustomInit = editText.getText().toString().trim();
        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
          editor.putString("GpsBtCustomInit", app.gpsBtCustomInit);
          editor.commit();
        }
        app.gpsSettingsChanged = true;
        dialog.dismiss();
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    });
    builder.show();
  }
  
  /**
   * Uses a multi-choice list as a menu: any tap dismisses the dialog and acts on the index, so the
   * tick marks only show state. Item 0 opens the init-string editor and item 1 opens the GPS
   * section of the online guide in a browser.
   */
  private void showAdvancedGpsOptions()
  {
    final OurApp app = (OurApp)getApplicationContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    builder.setTitle("Advanced GPS Options");
    CharSequence[] arrayOfCharSequence = new CharSequence[2];
    arrayOfCharSequence[0] = "Set Custom Init String";
    arrayOfCharSequence[1] = "Learn About Compatible GPS Devices";
    boolean bool1;
    // Item 0 is ticked while a custom init string is set. Unticking it does not clear the string;
    // it only opens the editor, where erasing the text clears it.
    if (app.gpsBtCustomInit.length() > 0) {
      bool1 = true;
    } else {
      bool1 = false;
    }
    boolean[] arrayOfBoolean = new boolean[2];
    arrayOfBoolean[0] = bool1;
    arrayOfBoolean[1] = false;
    builder.setMultiChoiceItems(arrayOfCharSequence, arrayOfBoolean, new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked)
      {
        // Dismissing first means the editor dialog or browser replaces this menu instead of
        // stacking on top of it.
        dialog.dismiss();
        if (which == 0) {
          MoreOptionsActivity.this.showGpsInitStringDialog();
        } else if (which == 1) {
          // startActivity throws when no app can handle the VIEW intent; the catch turns that into
          // a message instead of a crash.
          try
          {
            MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/Interop.html#GPS")));
          }
          catch (Exception ex)
          {
            AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nTo view the User Guide, please visit: \ndocs.example/app");
          }
        }
      }
    });
    builder.setNegativeButton("Done", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    });
    builder.setCancelable(true);
    builder.show();
  }
  
  /**
   * Same menu pattern as the GPS options, with one item that opens the NBP section of the online
   * guide.
   */
  private void showAdvancedNbpOptions()
  {
    OurApp app = (OurApp)getApplicationContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    builder.setTitle("Advanced NBP Options");
    CharSequence[] arrayOfCharSequence = new CharSequence[1];
    arrayOfCharSequence[0] = "Learn About Compatible Devices";
    boolean[] arrayOfBoolean = new boolean[1];
    arrayOfBoolean[0] = false;
    builder.setMultiChoiceItems(arrayOfCharSequence, arrayOfBoolean, new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked)
      {
        dialog.dismiss();
        // Index 0 is the only item, so this guard ignores any other index.
        if (which != 0) {
          return;
        }
        try
        {
          MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/Interop.html#NBP")));
        }
        catch (Exception ex)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nTo view the User Guide, please visit: \ndocs.example/app");
        }
      }
    });
    builder.setNegativeButton("Done", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    });
    builder.setCancelable(true);
    builder.show();
  }
  
  /**
   * Six-item menu in which every tap dismisses the dialog. Items 1 to 3 toggle
   * obdDisableAutoProto, obdDisableAdvanced and obdReducePollingRate and are saved at once; item 0
   * shows connection info, item 4 opens the OBD custom address editor and item 5 opens the OBD
   * device guide.
   */
  private void showAdvancedObdOptions()
  {
    final OurApp app = (OurApp)getApplicationContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    builder.setTitle("Advanced OBD Options");
    CharSequence[] arrayOfCharSequence = new CharSequence[6];
    arrayOfCharSequence[0] = "Show Connection Info";
    arrayOfCharSequence[1] = "Disable Auto Protocol";
    arrayOfCharSequence[2] = "Disable Advanced Features";
    arrayOfCharSequence[3] = "Reduce Polling Rate";
    arrayOfCharSequence[4] = "Set Custom IP & Port (WiFi)";
    arrayOfCharSequence[5] = "Learn About Compatible OBD-II Devices";
    boolean[] arrayOfBoolean = new boolean[6];
    boolean bool;
    // Item 4 is ticked while an OBD custom address is set; tapping it opens the editor rather than
    // clearing the address.
    if (app.obdCustomAddress.length() > 0) {
      bool = true;
    } else {
      bool = false;
    }
    // Items 0 and 5 are actions, so they always start unticked.
    arrayOfBoolean[0] = false;
    arrayOfBoolean[1] = app.obdDisableAutoProto;
    arrayOfBoolean[2] = app.obdDisableAdvanced;
    arrayOfBoolean[3] = app.obdReducePollingRate;
    arrayOfBoolean[4] = bool;
    arrayOfBoolean[5] = false;
    builder.setMultiChoiceItems(arrayOfCharSequence, arrayOfBoolean, new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked)
      {
        // The nested ifs route by index. Items 4 and 5 return early, items 1 to 3 each set one
        // flag and fall through to the shared save below, and item 0 takes the outer else branch.
        dialog.dismiss();
        if (which != 0)
        {
          if (which != 1)
          {
            if (which != 2)
            {
              if (which != 3)
              {
                if (which == 4)
                {
                  MoreOptionsActivity.this.showCustomAddressDialog("OBD");
                  return;
                }
                if (which == 5)
                {
                  try
                  {
                    MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/Interop.html#OBD-Devices")));
                  }
                  catch (Exception ex)
                  {
                    AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nTo view the User Guide, please visit: \ndocs.example/app");
                  }
                  return;
                }
              }
              else {
                app.obdReducePollingRate = isChecked;
              }
            }
            else {
              app.obdDisableAdvanced = isChecked;
            }
          }
          else {
            app.obdDisableAutoProto = isChecked;
          }
          // All three flags are written on each toggle, not just the changed one, so prefs match
          // OurApp afterwards.
          SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
          if (editor != null)
          {
            editor.putBoolean("ObdDisableAutoProto", app.obdDisableAutoProto);
            editor.putBoolean("ObdDisableAdvanced", app.obdDisableAdvanced);
            editor.putBoolean("ObdReducePollingRate", app.obdReducePollingRate);
            editor.commit();
          }
          // This flag lets the OBD side pick up the new options; no service restart is requested
          // from this menu.
          app.obdSettingsChanged = true;
        }
        else
        {
          MoreOptionsActivity.this.showConnectionInfo();
        }
      }
    });
    builder.setNegativeButton("Done", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    });
    builder.setCancelable(true);
    builder.show();
  }
  
  /**
   * Shows up to two messages: the last OBD connect error if it is non-empty, then a summary of the
   * connect info. When the OBD status state is negative, names from ConflictDetector are appended.
   * Example: empty info, state -1 and a detector result "X" give "Connect Info: No info available"
   * followed by the line naming X.
   */
  private void showConnectionInfo()
  {
    OurApp app = (OurApp)getApplicationContext();
    String str1 = app.getObdConnectInfo();
    String str2 = app.getObdConnectError();
    if ((str2 != null) && (str2.length() > 0)) {
      AppUtils.showMessage(this, str2);
    }
    // str2 is reused for the summary once any error has been shown.
    str2 = "Connect Info: ";
    if ((str1 != null) && (str1.length() > 0)) {
      str2 = str2 + str1;
    } else {
      str2 = str2 + "No info available";
    }
    str1 = str2;
    // Only a negative state triggers the conflict lookup, and a null result from the detector
    // leaves the summary unchanged.
    if (app.getObdStatus().state < 0)
    {
      String str3 = ConflictDetector.getConflictingApps(this, 1);
      str1 = str2;
      if (str3 != null) {
        str1 = str2 + " \n\nThe following apps *may* be using the device: " + str3;
      }
    }
    AppUtils.showMessage(this, str1);
  }
  
  /**
   * Modes 1, 2 and 3 highlight the silent, normal and urgent buttons; any other value highlights
   * none but is still stored and committed. The normal and urgent click handlers call this first
   * and then play a sample.
   */
  private void setAlertDashMode(int mode)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.alertDashMode = mode;
    OurApp.setButtonSelected(this, btnAlertDashSilent, mode == 1);
    OurApp.setButtonSelected(this, btnAlertDashNormal, app.alertDashMode == 2);
    OurApp.setButtonSelected(this, btnAlertDashUrgent, app.alertDashMode == 3);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putInt("AlertDashMode", app.alertDashMode);
      editor.commit();
    }
  }
  
  /**
   * Lap modes are 1 silent, 2 chime and 256 voice, so checks must compare these exact values. Any
   * other value highlights no button but is still saved.
   */
  private void setAlertLapMode(int mode)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.alertLapMode = mode;
    OurApp.setButtonSelected(this, btnAlertLapSilent, mode == 1);
    OurApp.setButtonSelected(this, btnAlertLapChime, app.alertLapMode == 2);
    OurApp.setButtonSelected(this, btnAlertLapVoice, app.alertLapMode == 256);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putInt("AlertLapMode", app.alertLapMode);
      editor.commit();
    }
  }
  
  /**
   * Pit alert modes 0 to 3 are off, silent, normal and urgent, in button order; the speed
   * threshold is kept separately by adjustPitSpeed.
   */
  private void setAlertPitMode(int mode)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.alertPitMode = mode;
    OurApp.setButtonSelected(this, btnAlertPitOff, mode == 0);
    OurApp.setButtonSelected(this, btnAlertPitSilent, app.alertPitMode == 1);
    OurApp.setButtonSelected(this, btnAlertPitNormal, app.alertPitMode == 2);
    OurApp.setButtonSelected(this, btnAlertPitUrgent, app.alertPitMode == 3);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putInt("AlertPitMode", app.alertPitMode);
      editor.commit();
    }
  }
  
  /**
   * Stores the 4K flag and highlights one of the two buttons. The API 21 check is only in the On
   * button's handler, so loadSettings reapplies a saved true on any API level.
   */
  private void set4kEnabled(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.videoAllow4k = enabled;
    OurApp.setButtonSelected(this, btn4kOff, !enabled);
    OurApp.setButtonSelected(this, btn4kOn, app.videoAllow4k);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putBoolean("VideoAllow4k", app.videoAllow4k);
      editor.commit();
    }
  }
  
  /**
   * Source 1 is the aux input and selects the Aux button. Every other value selects Normal but is
   * stored as given, not rewritten to 0.
   */
  private void setVideoAudioSource(int source)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.videoAudioSource = source;
    if (source == 1)
    {
      OurApp.setButtonSelected(this, btnAudioSourceNormal, false);
      OurApp.setButtonSelected(this, btnAudioSourceAux, true);
    }
    else
    {
      OurApp.setButtonSelected(this, btnAudioSourceNormal, true);
      OurApp.setButtonSelected(this, btnAudioSourceAux, false);
    }
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putInt("VideoAudioSource", app.videoAudioSource);
      editor.commit();
    }
  }
  
  /**
   * Stores the autostart choice; exactly one of the two buttons is highlighted for either value.
   */
  private void setAutoStartAccel(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.autoStartAccel = enabled;
    if (enabled)
    {
      OurApp.setButtonSelected(this, btnAutostartGps, false);
      OurApp.setButtonSelected(this, btnAutostartAccel, true);
    }
    else
    {
      OurApp.setButtonSelected(this, btnAutostartGps, true);
      OurApp.setButtonSelected(this, btnAutostartAccel, false);
    }
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putBoolean("AutoStartAccel", app.autoStartAccel);
      editor.commit();
    }
  }
  
  /**
   * Only a real change marks the Bluetooth links: GPS type 1 and OBD type 2 are the classic
   * Bluetooth modes, and only they are flagged to pick up the setting. The checkbox is then set
   * from the stored flag and the flag is committed even when nothing changed, as happens on each
   * loadSettings call.
   */
  private void setBtAllowInsecure(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    if (app.btAllowInsecure != enabled)
    {
      app.btAllowInsecure = enabled;
      if (app.gpsType == 1) {
        app.gpsSettingsChanged = true;
      }
      if (app.obdType == 2) {
        app.obdSettingsChanged = true;
      }
    }
    checkBtInsecure.setChecked(app.btAllowInsecure);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putBoolean("BtAllowInsecure", app.btAllowInsecure);
      editor.commit();
    }
  }
  
  /**
   * Same pattern as setBtAllowInsecure for the long-timeout flag: a change flags GPS type 1 and
   * OBD type 2 settings, and other modes are left alone.
   */
  private void setBtLongTimeout(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    if (app.btLongTimeout != enabled)
    {
      app.btLongTimeout = enabled;
      if (app.gpsType == 1) {
        app.gpsSettingsChanged = true;
      }
      if (app.obdType == 2) {
        app.obdSettingsChanged = true;
      }
    }
    checkBtLongTimeout.setChecked(app.btLongTimeout);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putBoolean("BtLongTimeout", app.btLongTimeout);
      editor.commit();
    }
  }
  
  /**
   * GPS types are 0 internal, 1 classic Bluetooth, 2 USB and 3 BLE. Services restart only on a
   * real change, so re-applying the current type just refreshes the buttons.
   */
  private void setGpsType(int type)
  {
    OurApp app = (OurApp)getApplicationContext();
    if (type != app.gpsType)
    {
      app.gpsType = type;
      app.restartServices(97);
    }
    OurApp.setButtonSelected(this, btnGpsStd, app.gpsType == 0);
    OurApp.setButtonSelected(this, btnGpsUsb, app.gpsType == 2);
    OurApp.setButtonSelected(this, btnGpsBt, app.gpsType == 1);
    OurApp.setButtonSelected(this, btnGpsBle, app.gpsType == 3);
    // Classic Bluetooth shows the device button with the saved device name, USB shows the baud
    // rate, and internal or BLE hide both the device button and the advanced-options button. No
    // range check is applied, so an unknown type highlights no button and hides both.
    int i1 = app.gpsType;
    if (i1 == 1)
    {
      btnGpsSetup.setVisibility(View.VISIBLE);
      btnGpsConfigDevice.setText(getDeviceLabel("GPS"));
      btnGpsConfigDevice.setVisibility(View.VISIBLE);
    }
    else if (i1 == 2)
    {
      btnGpsSetup.setVisibility(View.VISIBLE);
      // A baud of 0 shows as "Automatic"; e.g. 9600 shows "Serial Baud Rate: 9600".
      int i2 = app.gpsUsbBaud;
      String str;
      if (i2 == 0) {
        str = "Automatic";
      } else {
        str = String.format(Locale.US, "%d", Integer.valueOf(i2));
      }
      btnGpsConfigDevice.setText("Serial Baud Rate: " + str);
      btnGpsConfigDevice.setVisibility(View.VISIBLE);
    }
    else
    {
      btnGpsConfigDevice.setVisibility(View.GONE);
      btnGpsSetup.setVisibility(View.GONE);
    }
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putInt("GpsType", app.gpsType);
      editor.commit();
    }
  }
  
  /**
   * Stores the focus flag and highlights one of two buttons; the warning text comes only from the
   * On click handler, not when loadSettings reapplies a saved true.
   */
  private void setInfinityFocus(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.videoInfinityFocus = enabled;
    OurApp.setButtonSelected(this, btnInfinityFocusOff, !enabled);
    OurApp.setButtonSelected(this, btnInfinityFocusOn, app.videoInfinityFocus);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putBoolean("VideoInfinityFocus", app.videoInfinityFocus);
      editor.commit();
    }
  }
  
  /**
   * NBP types are 0 off, 1 Wi-Fi, 2 classic Bluetooth and 3 USB, as wired to the buttons in
   * onCreate; anything outside 0 to 3 becomes 0. Only a real change resets NBP and restarts
   * services, so reapplying the current type just refreshes the section and commits.
   */
  private void setNbpType(int type)
  {
    if ((type < 0) || (type >= 4)) {
      type = 0;
    }
    OurApp app = (OurApp)getApplicationContext();
    if (type != app.nbpType)
    {
      app.nbpType = type;
      app.resetNbp();
      app.restartServices(97);
    }
    OurApp.setButtonSelected(this, btnNbpOff, app.nbpType == 0);
    OurApp.setButtonSelected(this, btnNbpUsb, app.nbpType == 3);
    OurApp.setButtonSelected(this, btnNbpWifi, app.nbpType == 1);
    OurApp.setButtonSelected(this, btnNbpBt, app.nbpType == 2);
    // refreshDeviceLabels sets the Wi-Fi label text before the branch below makes the button
    // visible; for other types it leaves the text for that branch to set.
    refreshDeviceLabels();
    if (app.nbpType != 0)
    {
      btnNbpInfo.setVisibility(View.VISIBLE);
      int i1 = app.nbpType;
      // USB shows the baud rate, Wi-Fi keeps the address label set above, and Bluetooth shows the
      // saved device name; the device button's click handler picks the matching dialog from the
      // same type.
      if (i1 == 3)
      {
        int i2 = app.nbpUsbBaud;
        String str;
        if (i2 == 0) {
          str = "Automatic";
        } else {
          str = String.format(Locale.US, "%d", Integer.valueOf(i2));
        }
        btnNbpConfigDevice.setText("Serial Baud Rate: " + str);
        btnNbpConfigDevice.setVisibility(View.VISIBLE);
      }
      else if (i1 == 1)
      {
        btnNbpConfigDevice.setVisibility(View.VISIBLE);
      }
      else if (i1 == 2)
      {
        btnNbpConfigDevice.setText(getDeviceLabel("NBP"));
        btnNbpConfigDevice.setVisibility(View.VISIBLE);
      }
      else
      {
        btnNbpConfigDevice.setVisibility(View.GONE);
      }
    }
    else
    {
      btnNbpConfigDevice.setVisibility(View.GONE);
      btnNbpInfo.setVisibility(View.GONE);
    }
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putInt("NbpType", app.nbpType);
      editor.commit();
    }
  }
  
  /**
   * Mode values 0 to 3 match the legacy, motorsports, tuning and custom buttons; anything else
   * becomes 0. On a change it flags OBD settings, restarts services, shows the notice once and
   * saves the mode, which is written only on a change. It then calls setObdType with the current
   * type, because btnObdInfo's visibility there depends on obdHptMode.
   */
  private void setObdHptMode(int mode)
  {
    int i1;
    if ((mode >= 0) && (mode < 4)) {
      i1 = mode;
    } else {
      i1 = 0;
    }
    OurApp app = (OurApp)getApplicationContext();
    if (i1 != app.obdHptMode)
    {
      app.obdHptMode = i1;
      app.obdSettingsChanged = true;
      app.restartServices(97);
      // The notice flag is committed together with the mode, so the notice appears on the first
      // mode change and not on later ones.
      SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
      if (prefs != null)
      {
        if (!prefs.getBoolean("ObdHptModeShowedNotice20210105a", false)) {
          AppUtils.showMessage(this, "Enhanced Scanning requires your MPVI2 to have the latest firmware update, with Pro Feature Set active and one or more vehicle licenses. \n\nBefore first use, you will need to use VCM Scanner and go to Vehicle -> MPVI2 Data Logging -> Resync Interface Resources \n\nIf you do not have these requirements, you will need to use Legacy Mode.");
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ObdHptMode", app.obdHptMode);
        editor.putBoolean("ObdHptModeShowedNotice20210105a", true);
        editor.commit();
      }
    }
    OurApp.setButtonSelected(this, btnObdMpvi2ModeLegacy, app.obdHptMode == 0);
    OurApp.setButtonSelected(this, btnObdMpvi2ModeMotorsports, app.obdHptMode == 1);
    OurApp.setButtonSelected(this, btnObdMpvi2ModeTuning, app.obdHptMode == 2);
    boolean bool;
    if (app.obdHptMode == 3) {
      bool = true;
    } else {
      bool = false;
    }
    OurApp.setButtonSelected(this, btnObdMpvi2ModeCustom, bool);
    // With the type unchanged, setObdType only rebuilds the OBD section; it does not reset OBD or
    // restart services.
    setObdType(app.obdType);
  }
  
  /**
   * Changes the onboard log flag only when it differs, which then flags OBD settings, restarts
   * services and saves the flag. The two buttons are refreshed either way, though setObdType keeps
   * their row hidden.
   */
  private void setObdStoreLog(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    if (enabled != app.obdHptStoreLog)
    {
      app.obdHptStoreLog = enabled;
      app.obdSettingsChanged = true;
      app.restartServices(97);
      SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
      if (editor != null)
      {
        editor.putBoolean("ObdHptStoreLog", app.obdHptStoreLog);
        editor.commit();
      }
    }
    OurApp.setButtonSelected(this, btnObdMpvi2LogDisable, !app.obdHptStoreLog);
    OurApp.setButtonSelected(this, btnObdMpvi2LogEnable, app.obdHptStoreLog);
  }
  
  /**
   * OBD types are 0 off, 1 Wi-Fi, 2 classic Bluetooth, 3 USB and 4 BLE, as wired to the buttons;
   * anything outside 0 to 4 becomes 0. A real change resets OBD, restarts services and may ask
   * once about the vehicle survey. The rest rebuilds the section's highlights and visibility from
   * OurApp and commits the type.
   */
  private void setObdType(int type)
  {
    if ((type < 0) || (type >= 5)) {
      type = 0;
    }
    OurApp app = (OurApp)getApplicationContext();
    if (type != app.obdType)
    {
      app.obdType = type;
      app.resetObd();
      app.restartServices(97);
      if ((app.obdType != 0) && (!app.vehicleSurvey))
      {
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        // VehicleSurveyPrompt is committed before the dialog is shown, so "No", Back or leaving
        // the screen all count as asked; setVehicleSurvey also sets it when the survey changes.
        if ((prefs != null) && (!prefs.getBoolean("VehicleSurveyPrompt", false)))
        {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("VehicleSurveyPrompt", true);
          editor.commit();
          AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
          builder.setMessage("Would you like to help us improve our products by sharing vehicle and device information? You can turn this off at any time.");
          builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
              MoreOptionsActivity.this.setVehicleSurvey(true);
            }
          });
          builder.setNegativeButton("No", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.cancel();
            }
          });
          builder.show();
        }
      }
    }
    OurApp.setButtonSelected(this, btnObdOff, app.obdType == 0);
    OurApp.setButtonSelected(this, btnObdUsb, app.obdType == 3);
    OurApp.setButtonSelected(this, btnObdWifi, app.obdType == 1);
    OurApp.setButtonSelected(this, btnObdBt, app.obdType == 2);
    OurApp.setButtonSelected(this, btnObdBle, app.obdType == 4);
    refreshDeviceLabels();
    // When isMpvi2Bluetooth returns true, the diagnostics, resync and mode controls are shown and
    // the data channel button drops "/ Scan Codes" from its text.
    boolean hasVehicle = app.isMpvi2Bluetooth();
    // Enhanced MPVI2 scanning hides the advanced OBD options
    boolean enhanced = (hasVehicle) && (app.obdHptMode != 0);
    int i1 = app.obdType;
    if (i1 == 0)
    {
      btnObdConfigDevice.setVisibility(View.GONE);
      btnObdConfig.setVisibility(View.GONE);
      btnObdDiag.setVisibility(View.GONE);
      btnObdInfo.setVisibility(View.GONE);
    }
    else
    {
      if (i1 == 2)
      {
        btnObdConfigDevice.setText(getDeviceLabel("OBD"));
        btnObdConfigDevice.setVisibility(View.VISIBLE);
      }
      else if (i1 == 1)
      {
        btnObdConfigDevice.setVisibility(View.VISIBLE);
      }
      else if (i1 == 3)
      {
        int i2 = app.obdUsbBaud;
        String str;
        if (i2 == 0) {
          str = "Automatic";
        } else {
          str = String.format(Locale.US, "%d", Integer.valueOf(i2));
        }
        btnObdConfigDevice.setText("Serial Baud Rate: " + str);
        btnObdConfigDevice.setVisibility(View.VISIBLE);
      }
      else
      {
        btnObdConfigDevice.setVisibility(View.GONE);
      }
      if (hasVehicle) {
        btnObdConfig.setText("Select Data Channels");
      } else {
        btnObdConfig.setText("Select Data Channels / Scan Codes");
      }
      btnObdConfig.setVisibility(View.VISIBLE);
      // The numbers are View constants: 0 VISIBLE, 8 GONE and 4 INVISIBLE. btnObdInfo uses
      // INVISIBLE, so it keeps its place in the layout when enhanced mode hides it.
      btnObdDiag.setVisibility(hasVehicle ? 0 : 8);
      btnObdInfo.setVisibility(!enhanced ? 0 : 4);
    }
    // These three follow hasVehicle even when OBD is off, unlike the buttons in the branch above.
    btnObdMpvi2Resync.setVisibility(hasVehicle ? 0 : 8);
    textObdMpvi2Mode.setVisibility(hasVehicle ? 0 : 8);
    layoutObdMpvi2ModeButtons.setVisibility(hasVehicle ? 0 : 8);
    // The log label and buttons are hidden on every call, whatever the type or mode.
    textObdMpvi2Log.setVisibility(View.GONE);
    layoutObdMpvi2LogButtons.setVisibility(View.GONE);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putInt("ObdType", app.obdType);
      editor.commit();
    }
  }
  
  /**
   * Stores the flag and highlights one of the two buttons; the explanation is shown by the On
   * click handler only.
   */
  private void setSamsungOis(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.videoSamsungOis = enabled;
    OurApp.setButtonSelected(this, btnSamsungOisOff, !enabled);
    OurApp.setButtonSelected(this, btnSamsungOisOn, app.videoSamsungOis);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putBoolean("VideoSamsungOis", app.videoSamsungOis);
      editor.commit();
    }
  }
  
  /**
   * Same shape as setSamsungOis: it sets the OurApp field, highlights one button and commits under
   * "VideoStabilize", which loadSettings repeats on every resume.
   */
  private void setVideoStabilize(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    app.videoStabilize = enabled;
    OurApp.setButtonSelected(this, btnStabilizeOff, !enabled);
    OurApp.setButtonSelected(this, btnStabilizeOn, app.videoStabilize);
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putBoolean("VideoStabilize", app.videoStabilize);
      editor.commit();
    }
  }
  
  /**
   * Locations are 0 internal, 1 external and 2 SD card. updateFreeSpace runs only when the raw
   * request differs from the stored value. Example: a stored 0 with request 5 runs
   * updateFreeSpace, then falls into the else branch and is stored and committed as 0.
   */
  private void setStorageLocation(int location)
  {
    OurApp app = (OurApp)getApplicationContext();
    if (location != app.storageLocation)
    {
      app.storageLocation = location;
      app.updateFreeSpace();
    }
    if (app.storageLocation == 1)
    {
      OurApp.setButtonSelected(this, btnStorageInternal, false);
      OurApp.setButtonSelected(this, btnStorageExternal, true);
      OurApp.setButtonSelected(this, btnStorageSdcard, false);
    }
    else if (app.storageLocation == 2)
    {
      OurApp.setButtonSelected(this, btnStorageInternal, false);
      OurApp.setButtonSelected(this, btnStorageExternal, false);
      OurApp.setButtonSelected(this, btnStorageSdcard, true);
    }
    else
    {
      // Any value other than 1 or 2 is normalised to internal here, so an out-of-range location is
      // not committed.
      app.storageLocation = 0;
      OurApp.setButtonSelected(this, btnStorageInternal, true);
      OurApp.setButtonSelected(this, btnStorageExternal, false);
      OurApp.setButtonSelected(this, btnStorageSdcard, false);
    }
    SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
    if (editor != null)
    {
      editor.putInt("StorageLoc", app.storageLocation);
      editor.commit();
    }
  }
  
  /**
   * Starting does nothing when a timer exists, and stopping cancels and drops the Timer so the
   * next start builds a new one; a cancelled Timer cannot be scheduled again. The first refresh
   * runs at once (delay 0) and then every 5000 ms.
   */
  private void setStatusTimer(boolean enabled)
  {
    if (enabled)
    {
      if (statusTimer == null)
      {
        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask()
        {
          @Override
          public void run()
          {
            MoreOptionsActivity.this.refreshStatusOnUiThread();
          }
        }, 0L, 5000L);
      }
    }
    else if (statusTimer != null)
    {
      statusTimer.cancel();
      statusTimer = null;
    }
  }
  
  /**
   * units 0 is imperial, and any other value is treated as metric and stored as 1. The change test
   * uses the raw argument, so only a real change saves the value, tells dataHub (true for metric),
   * re-snaps the pit speed and shows the dashboard notice. The loadSettings call with the current
   * value only refreshes the buttons.
   */
  private void setUnits(int units)
  {
    OurApp app = (OurApp)getApplicationContext();
    int i1 = 0;
    if (units != app.units) {
      i1 = 1;
    }
    app.units = units;
    if (units == 0)
    {
      OurApp.setButtonSelected(this, btnUnitsImperial, true);
      OurApp.setButtonSelected(this, btnUnitsMetric, false);
    }
    else
    {
      app.units = 1;
      OurApp.setButtonSelected(this, btnUnitsImperial, false);
      OurApp.setButtonSelected(this, btnUnitsMetric, true);
    }
    if (i1 != 0)
    {
      SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
      if (editor != null)
      {
        editor.putInt("Units", app.units);
        editor.commit();
      }
      app.dataHub.setUnits(app.units != 0);
      // app.units is already updated, so adjustPitSpeed(0) re-rounds the stored speed on the new
      // unit's 5-unit grid.
      adjustPitSpeed(0);
      AppUtils.showMessage(this, "Units changed. Your dashboard displays may need you to update their channel selections.");
    }
  }
  
  /**
   * Stores the survey choice and highlights one button on every call. Only a change commits it,
   * marks the prompt as answered so setObdType will not ask, shows the thank-you when turning it
   * on, and flags OBD settings.
   */
  private void setVehicleSurvey(boolean enabled)
  {
    OurApp app = (OurApp)getApplicationContext();
    int i1;
    if (enabled != app.vehicleSurvey) {
      i1 = 1;
    } else {
      i1 = 0;
    }
    app.vehicleSurvey = enabled;
    OurApp.setButtonSelected(this, btnVehicleSurveyEnable, enabled);
    OurApp.setButtonSelected(this, btnVehicleSurveyDisable, !app.vehicleSurvey);
    if (i1 != 0)
    {
      SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
      if (editor != null)
      {
        editor.putBoolean("VehicleSurvey", app.vehicleSurvey);
        editor.putBoolean("VehicleSurveyPrompt", true);
        editor.commit();
      }
      if (app.vehicleSurvey) {
        AppUtils.showMessage(this, "Thank you for opting in for the Vehicle Survey. When you connect to vehicles via OBD, technical data will be sent to our servers to help us better understand and support the vehicles and devices you use.\n\nIf you no longer wish to send this data, please turn off the 'Vehicle Survey' option on the Setup options screen.");
      }
      app.obdSettingsChanged = true;
    }
  }
  
  /**
   * Static so other screens can open the Bluetooth GPS picker with any Context. Without Bluetooth
   * it stops after ensureBluetooth's message. If GPS was not type 1 it switches to 1, commits it
   * and hands the picker to showMessageThen with a notice; otherwise the picker opens at once.
   * setGpsType is not used here, so restartServices is not called.
   */
  public static void startGpsBluetoothSetup(final Context context)
  {
    OurApp app = (OurApp)context.getApplicationContext();
    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        // The picker gets the prefs keys for the device name and address; getDeviceLabel reads the
        // same name key back.
        Intent intent = new Intent(context, BtSelectActivity.class);
        intent.putExtra("Type", 1);
        intent.putExtra("Title", "BLUETOOTH\nGPS");
        intent.putExtra("Subtitle", "This app can connect to an external NMEA-0183 GPS device, such as a Qstarz BT-Q818XT, Dual XGPS160, Dual XGPS150, or other options.");
        intent.putExtra("NameKey", "GpsBtDeviceName");
        intent.putExtra("AddrKey", "GpsBtDeviceAddr");
        context.startActivity(intent);
      }
    };
    if (!ensureBluetooth(context)) {
      return;
    }
    if (app.gpsType != 1)
    {
      app.gpsType = 1;
      SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
      if (editor != null)
      {
        editor.putInt("GpsType", app.gpsType);
        editor.commit();
      }
      int i1;
      // The notice depends on the caller: from this screen it says to come back here, from any
      // other Context it explains how to reach this screen. getClass is compared exactly, so a
      // subclass of this activity counts as another Context.
      if (context.getClass() == MoreOptionsActivity.class) {
        i1 = 0;
      } else {
        i1 = 1;
      }
      String str;
      if (i1 != 0) {
        str = "GPS mode is now set to Bluetooth." + " To change this, tap on the 'i' gear icon near the top left of the main Settings screen.";
      } else {
        str = "GPS mode is now set to Bluetooth." + " Return to this screen if you wish to change it.";
      }
      AppUtils.showMessageThen(context, str, runnable);
    }
    else
    {
      runnable.run();
    }
  }
  
  /**
   * NBP counterpart of startGpsBluetoothSetup: picker type 3, NBP type 2 for classic Bluetooth,
   * and the NbpBtDeviceName and NbpBtDeviceAddr keys. The type is committed directly instead of
   * through setNbpType.
   */
  public static void startNbpBluetoothSetup(final Context context)
  {
    OurApp app = (OurApp)context.getApplicationContext();
    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        Intent intent = new Intent(context, BtSelectActivity.class);
        intent.putExtra("Type", 3);
        intent.putExtra("Title", "NBP\nDEVICE");
        intent.putExtra("Subtitle", "This app can receive sensor data from an external device that supports Numeric Broadcast Protocol (NBP).");
        intent.putExtra("NameKey", "NbpBtDeviceName");
        intent.putExtra("AddrKey", "NbpBtDeviceAddr");
        context.startActivity(intent);
      }
    };
    if (!ensureBluetooth(context)) {
      return;
    }
    if (app.nbpType != 2)
    {
      app.nbpType = 2;
      SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
      if (editor != null)
      {
        editor.putInt("NbpType", app.nbpType);
        editor.commit();
      }
      int i1;
      // The test is written the other way round from startGpsBluetoothSetup but gives the same
      // result: i1 is 1 for any caller other than this activity.
      if (context.getClass() != MoreOptionsActivity.class) {
        i1 = 1;
      } else {
        i1 = 0;
      }
      String str;
      if (i1 != 0) {
        str = "NBP mode is now set to Bluetooth. To change this, tap on the 'i' gear icon near the top left of the main Settings screen.";
      } else {
        str = "NBP mode is now set to Bluetooth. Return to this screen if you wish to change it.";
      }
      AppUtils.showMessageThen(context, str, runnable);
    }
    else
    {
      runnable.run();
    }
  }
  
  /**
   * Opens the generic Bluetooth OBD picker; startObdSetup with true opens the mpvi2 flow instead.
   */
  public static void startObdBluetoothSetup(Context context)
  {
    startObdSetup(context, false);
  }
  
  /**
   * mpvi2 asks for the MPVI2 setup flow, which needs API 19. Below that, or when false, the
   * generic Bluetooth OBD picker opens. In both cases Bluetooth must be available, and OBD is
   * switched to type 2 first.
   */
  public static void startObdSetup(final Context context, final boolean mpvi2)
  {
    OurApp app = (OurApp)context.getApplicationContext();
    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        Intent intent;
        // The choice is made when the Runnable runs, which may be after the mode notice has been
        // shown.
        if ((mpvi2) && (Build.VERSION.SDK_INT >= 19))
        {
          intent = new Intent(context, DeviceSetupActivity.class);
          intent.putExtra("Device", 2);
        }
        else
        {
          intent = new Intent(context, BtSelectActivity.class);
          intent.putExtra("Type", 2);
          intent.putExtra("Title", "BLUETOOTH\nOBD");
          intent.putExtra("Subtitle", "This app works with a Northwind MPVI2 / RTD, OBDLink LX / MX, PLX Kiwi 1 / 2, or a 100% ELM327-compatible device. Inexpensive clones or knock-offs are not recommended.");
          intent.putExtra("NameKey", "ObdBtDeviceName");
          intent.putExtra("AddrKey", "ObdBtDeviceAddr");
        }
        context.startActivity(intent);
      }
    };
    if (!ensureBluetooth(context)) {
      return;
    }
    // Only a switch from another OBD type is committed and announced. setObdType is not called, so
    // resetObd and the survey prompt do not run from here.
    if (app.obdType != 2)
    {
      app.obdType = 2;
      SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
      if (editor != null)
      {
        editor.putInt("ObdType", app.obdType);
        editor.commit();
      }
      int i1;
      if (context.getClass() != MoreOptionsActivity.class) {
        i1 = 1;
      } else {
        i1 = 0;
      }
      String str;
      if (i1 != 0) {
        str = "OBD mode is now set to Bluetooth. To change this, tap on the 'i' gear icon near the top left of the main Settings screen.";
      } else {
        str = "OBD mode is now set to Bluetooth. Return to this screen if you wish to change it.";
      }
      AppUtils.showMessageThen(context, str, runnable);
    }
    else
    {
      runnable.run();
    }
  }
  
  /**
   * kind is "GPS", "OBD" or "NBP". Only the first six slots of the 16-entry arrays are
   * filled and offered. A saved rate that is not in the list, or any other kind, leaves nothing
   * preselected (index -1).
   */
  private void showBaudRateDialog(final String kind)
  {
    final OurApp app = (OurApp)getApplicationContext();
    String[] arrayOfString = new String[16];
    final int[] arrayOfInt = new int[16];
    arrayOfString[0] = "Automatic";
    arrayOfInt[0] = 0;
    arrayOfString[1] = "115200";
    arrayOfInt[1] = 115200;
    arrayOfString[2] = "57600";
    arrayOfInt[2] = 57600;
    arrayOfString[3] = "38400";
    arrayOfInt[3] = 38400;
    arrayOfString[4] = "19200";
    arrayOfInt[4] = 19200;
    arrayOfString[5] = "9600";
    arrayOfInt[5] = 9600;
    // i1 is the current baud for the kind, 0 meaning automatic; e.g. obdUsbBaud 38400 matches
    // index 3 and is preselected.
    int i1 = 0;
    if (kind.equals("GPS")) {
      i1 = app.gpsUsbBaud;
    } else if (kind.equals("OBD")) {
      i1 = app.obdUsbBaud;
    } else if (kind.equals("NBP")) {
      i1 = app.nbpUsbBaud;
    }
    String[] arrayOfItems = new String[6];
    int i3 = -1;
    int i2 = 0;
    while (i2 < 6)
    {
      arrayOfItems[i2] = arrayOfString[i2];
      if (arrayOfInt[i2] == i1) {
        i3 = i2;
      }
      i2 += 1;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
    builder.setTitle("Select " + kind + " Device Serial Baud Rate");
    // Taps act at once: the dialog closes, the tapped index is mapped back through arrayOfInt to a
    // baud, and the kind's setter relabels the device button.
    builder.setSingleChoiceItems(arrayOfItems, i3, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        if ((which >= 0) && (which < arrayOfInt.length))
        {
          // Example: choosing "19200" (index 4) sets obdUsbBaud to 19200. setObdType then relabels
          // the button "Serial Baud Rate: 19200" without a restart, because the type is unchanged,
          // and obdSettingsChanged tells the OBD side to use the new rate.
          int i4 = arrayOfInt[which];
          SharedPreferences.Editor editor = MoreOptionsActivity.this.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
          if (kind.equals("GPS"))
          {
            app.gpsUsbBaud = i4;
            if (editor != null)
            {
              // The type is written alongside the baud. setGpsType commits its own editor first,
              // and this editor's commit below follows with the same values.
              editor.putInt("GpsType", app.gpsType);
              editor.putInt("GpsUsbBaud", app.gpsUsbBaud);
            }
            MoreOptionsActivity.this.setGpsType(app.gpsType);
            app.gpsSettingsChanged = true;
          }
          else if (kind.equals("OBD"))
          {
            app.obdUsbBaud = i4;
            if (editor != null)
            {
              editor.putInt("ObdType", app.obdType);
              editor.putInt("ObdUsbBaud", app.obdUsbBaud);
            }
            MoreOptionsActivity.this.setObdType(app.obdType);
            app.obdSettingsChanged = true;
          }
          else if (kind.equals("NBP"))
          {
            app.nbpUsbBaud = i4;
            if (editor != null)
            {
              editor.putInt("NbpType", app.nbpType);
              editor.putInt("NbpUsbBaud", app.nbpUsbBaud);
            }
            MoreOptionsActivity.this.setNbpType(app.nbpType);
            app.nbpSettingsChanged = true;
          }
          // One commit covers whichever kind was handled; for an unknown kind nothing was put, so
          // it adds nothing.
          if (editor != null) {
            editor.commit();
          }
        }
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.cancel();
      }
    });
    builder.setCancelable(true);
    builder.show();
  }
  
  /**
   * Passes every setting from OurApp through its setter so each control matches the stored state;
   * since the setters commit, every resume rewrites those prefs. setObdType runs before
   * setObdHptMode, which calls it again once the mode is final. adjustPitSpeed runs before
   * setUnits, which with unchanged units does not re-snap it.
   */
  private void loadSettings()
  {
    OurApp app = (OurApp)getApplicationContext();
    setStorageLocation(app.storageLocation);
    setAlertDashMode(app.alertDashMode);
    setAlertPitMode(app.alertPitMode);
    adjustPitSpeed(0);
    setAlertLapMode(app.alertLapMode);
    setBtAllowInsecure(app.btAllowInsecure);
    setBtLongTimeout(app.btLongTimeout);
    setObdType(app.obdType);
    setObdHptMode(app.obdHptMode);
    setObdStoreLog(app.obdHptStoreLog);
    setGpsType(app.gpsType);
    setAutoStartAccel(app.autoStartAccel);
    setNbpType(app.nbpType);
    setUnits(app.units);
    setVehicleSurvey(app.vehicleSurvey);
    // Camera control label: modes 1 to 4 map to fixed camera names, and any other value, including
    // 0, shows OFF.
    int i1 = app.extCameraMode;
    String str;
    if (i1 == 1) {
      str = "GoPro";
    } else if (i1 == 2) {
      str = "Garmin VIRB";
    } else if (i1 == 3) {
      str = "360fly";
    } else if (i1 == 4) {
      str = "SJCAM";
    } else {
      str = "OFF";
    }
    btnCameraControl.setText("Camera Control: " + str);
    // Stream mode 0 shows OFF and 1 Private; every other value, negative ones included, shows
    // Public.
    i1 = app.streamMode;
    if (i1 == 0) {
      str = "OFF";
    } else if (i1 == 1) {
      str = "Private";
    } else {
      str = "Public";
    }
    btnTelemetry.setText("Live Telemetry: " + str);
    setVideoStabilize(app.videoStabilize);
    setSamsungOis(app.videoSamsungOis);
    setInfinityFocus(app.videoInfinityFocus);
    set4kEnabled(app.videoAllow4k);
    setVideoAudioSource(app.videoAudioSource);
  }
  
  /**
   * Updates only the Wi-Fi mode labels: the OBD device button gets the text from
   * WifiHelper.getNetworkLabel, and the NBP device button gets the custom address or a prompt when
   * none is set. Called by the status timer every five seconds, after a custom address edit, and
   * from setNbpType and setObdType.
   */
  private void refreshDeviceLabels()
  {
    OurApp app = (OurApp)getApplicationContext();
    if (app.obdType == 1)
    {
      btnObdConfigDevice.setText(WifiHelper.getNetworkLabel(this));
    }
    if (app.nbpType == 1)
    {
      String str = "Set IP Address & Port";
      if ((app.nbpCustomAddress != null) && (!app.nbpCustomAddress.isEmpty())) {
        str = app.nbpCustomAddress;
      }
      btnNbpConfigDevice.setText(str);
    }
  }
  
  /**
   * Inflates the layout and wires every control; no settings are applied here. onResume runs after
   * this and calls loadSettings, and by then every field the setters touch has been assigned.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_moreoptions);
    // The title views are looked up inside the header layout rather than in the whole view tree.
    layoutHeader = ((RelativeLayout)findViewById(R.id.layout_header));
    textTitle = ((TextView)layoutHeader.findViewById(R.id.text_title));
    textTitle.setText("SETUP");
    textTabTitle = ((TextView)layoutHeader.findViewById(R.id.text_tab_title));
    textTabTitle.setText("OPTIONS");
    btnStorageInternal = ((Button)findViewById(R.id.button_storage_internal));
    btnStorageInternal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The message and the setting change happen on every tap, even when internal storage is
        // already selected.
        AppUtils.showMessage(MoreOptionsActivity.this, "New recordings will be stored internally to this app, and may not be accessible to other apps, or via USB File Sharing. \n\nPlease use the 'External' storage option if you wish to make them accessible.");
        MoreOptionsActivity.this.setStorageLocation(0);
      }
    });
    btnStorageExternal = ((Button)findViewById(R.id.button_storage_external));
    btnStorageExternal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "New recordings will be stored on externally-accessible storage, so that they can be available to other apps, and via USB File Sharing. \n\nCaution: On some devices, this storage uses an SD Card. If that SD Card is not of sufficient performance (Class 10 / UHS-1 or better), or if other problems occur, recorded video or data may be corrupted or lost. \n\nPlease try 'Internal' storage and/or a lower video setting if you encounter problems.");
        MoreOptionsActivity.this.setStorageLocation(1);
      }
    });
    btnStorageSdcard = ((Button)findViewById(R.id.button_storage_sdcard));
    btnStorageSdcard.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Without storage permission the request is made and the tap is dropped, so the user must
        // tap again after granting it.
        if (!OurApp.hasStoragePermission(MoreOptionsActivity.this))
        {
          OurApp.requestPermissions(MoreOptionsActivity.this, false, false, true);
          return;
        }
        // SD card storage is chosen only when the directory from getFourthDocsDir is writable;
        // otherwise the location stays as it was.
        if (!StorageUtils.isWritableDirectory(((OurApp)MoreOptionsActivity.this.getApplicationContext()).getFourthDocsDir()))
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "Sorry, either SD Card access is not supported for your device, or the SD Card is not formatted, not mounted, or otherwise unavailable at this time.");
          return;
        }
        AppUtils.showMessage(MoreOptionsActivity.this, "SD Card storage will be used for new recordings, if available. \n\nCaution: If the SD Card is not of sufficient performance (Class 10 / UHS-1 or better), or if other problems occur, recorded video or data may be corrupted or lost. \n\nPlease try 'Internal' storage and/or a lower video setting if you encounter problems.");
        MoreOptionsActivity.this.setStorageLocation(2);
      }
    });
    btnAlertDashSilent = ((Button)findViewById(R.id.button_alert_dash_silent));
    btnAlertDashSilent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertDashMode(1);
      }
    });
    btnAlertDashNormal = ((Button)findViewById(R.id.button_alert_dash_normal));
    btnAlertDashNormal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertDashMode(2);
        // The mode is set before the sample plays; the silent button plays nothing.
        AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.Dash);
      }
    });
    btnAlertDashUrgent = ((Button)findViewById(R.id.button_alert_dash_urgent));
    btnAlertDashUrgent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertDashMode(3);
        AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.Dash);
      }
    });
    btnAlertPitOff = ((Button)findViewById(R.id.button_alert_pit_off));
    btnAlertPitOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertPitMode(0);
      }
    });
    btnAlertPitSilent = ((Button)findViewById(R.id.button_alert_pit_silent));
    btnAlertPitSilent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertPitMode(1);
      }
    });
    btnAlertPitNormal = ((Button)findViewById(R.id.button_alert_pit_normal));
    btnAlertPitNormal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertPitMode(2);
        // Normal and urgent pit modes preview the Speed alert type.
        AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.Speed);
      }
    });
    btnAlertPitUrgent = ((Button)findViewById(R.id.button_alert_pit_urgent));
    btnAlertPitUrgent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertPitMode(3);
        AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.Speed);
      }
    });
    textAlertPitSpeed = ((TextView)findViewById(R.id.text_alert_pit_speed));
    btnAlertPitSpeedInc = ((Button)findViewById(R.id.button_alert_pit_speed_inc));
    btnAlertPitSpeedInc.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Each tap moves the threshold one 5-unit step; adjustPitSpeed clamps at the ends, so
        // repeated taps stop at 5 and 60 MPH or 5 and 100 km/h.
        MoreOptionsActivity.this.adjustPitSpeed(1);
      }
    });
    btnAlertPitSpeedDec = ((Button)findViewById(R.id.button_alert_pit_speed_dec));
    btnAlertPitSpeedDec.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.adjustPitSpeed(-1);
      }
    });
    btnAlertLapSilent = ((Button)findViewById(R.id.button_alert_lap_silent));
    btnAlertLapSilent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertLapMode(1);
      }
    });
    btnAlertLapChime = ((Button)findViewById(R.id.button_alert_lap_chime));
    btnAlertLapChime.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertLapMode(2);
        // A separate thread is used because the second chime waits with Thread.sleep, which would
        // otherwise block the UI thread.
        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            double d = AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.Lap);
            // play returns the time the chime ends, in seconds on the AppUtils.currentTimeSeconds() clock. A
            // value of 0 or less skips the second chime. Example: an end 1.5 s from now gives a
            // sleep of 1500 + 200 = 1700 ms.
            if (d > 0.0D)
            {
              // Wait until the first chime has finished before playing the second
              long l = (long)((d - AppUtils.currentTimeSeconds()) * 1000.0D) + 200L;
              if (l > 0L)
              {
                try
                {
                  Thread.sleep(l);
                }
                catch (Exception ex) {}
              }
              // LapBest plays only when the first play returned a positive end time.
              AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.LapBest);
            }
          }
        }).start();
      }
    });
    btnAlertLapVoice = ((Button)findViewById(R.id.button_alert_lap_voice));
    btnAlertLapVoice.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAlertLapMode(256);
        if (statusMonitor != null) {
          // The voice preview needs the LapAnnouncer created in onResume; it announces a fixed
          // sample value asynchronously and is skipped while none is held.
          statusMonitor.announceAsync(93.67D, false);
        }
      }
    });
    checkBtInsecure = ((CheckBox)findViewById(R.id.check_bt_insecure));
    checkBtInsecure.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The checkbox has already toggled when the click arrives, so isChecked is the requested
        // state.
        MoreOptionsActivity.this.setBtAllowInsecure(checkBtInsecure.isChecked());
      }
    });
    checkBtLongTimeout = ((CheckBox)findViewById(R.id.check_bt_longtimeout));
    checkBtLongTimeout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setBtLongTimeout(checkBtLongTimeout.isChecked());
      }
    });
    btnObdOff = ((Button)findViewById(R.id.button_obd_off));
    btnObdOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setObdType(0);
      }
    });
    btnObdUsb = ((Button)findViewById(R.id.button_obd_usb));
    btnObdUsb.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // USB OBD is taken only when UsbProxyServer.checkOtgSupport returns true; on false the
        // type stays unchanged.
        if (!UsbProxyServer.checkOtgSupport(MoreOptionsActivity.this)) {
          return;
        }
        AppUtils.showMessage(MoreOptionsActivity.this, "USB OBD mode selected.\n\nPlease note that USB performance and reliability can vary between phones and tablets, so some may work better than others. Not all OBD devices are compatible.");
        MoreOptionsActivity.this.setObdType(3);
      }
    });
    btnObdWifi = ((Button)findViewById(R.id.button_obd_wifi));
    btnObdWifi.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setObdType(1);
      }
    });
    btnObdBt = ((Button)findViewById(R.id.button_obd_bt));
    btnObdBt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Classic Bluetooth needs only Bluetooth support; the BLE button below also requires API
        // 21 through ensureBluetoothMode.
        if (!MoreOptionsActivity.ensureBluetooth(MoreOptionsActivity.this)) {
          return;
        }
        MoreOptionsActivity.this.setObdType(2);
      }
    });
    btnObdBle = ((Button)findViewById(R.id.button_obd_ble));
    btnObdBle.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (!MoreOptionsActivity.ensureBluetoothMode(MoreOptionsActivity.this, true)) {
          return;
        }
        AppUtils.showMessage(MoreOptionsActivity.this, "This mode is for certain OBD devices that use Bluetooth Low Energy (BLE), such as PLX Kiwi 3. Other devices may not be compatible with this mode. Classic Bluetooth mode is recommended when possible. \n\nPlease make sure that you have Bluetooth turned on.");
        MoreOptionsActivity.this.setObdType(4);
      }
    });
    btnObdInfo = ((Button)findViewById(R.id.button_obd_info));
    btnObdInfo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.showAdvancedObdOptions();
      }
    });
    btnObdConfigDevice = ((Button)findViewById(R.id.button_obd_config_device));
    btnObdConfigDevice.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The device button acts per OBD type: Bluetooth opens the picker, Wi-Fi the system Wi-Fi
        // settings and USB the baud dialog; BLE and off do nothing.
        int i = ((OurApp)MoreOptionsActivity.this.getApplicationContext()).obdType;
        if (i == 2) {
          MoreOptionsActivity.startObdBluetoothSetup(MoreOptionsActivity.this);
        } else if (i == 1) {
          WifiHelper.openWifiSettings(MoreOptionsActivity.this, true);
        } else if (i == 3) {
          MoreOptionsActivity.this.showBaudRateDialog("OBD");
        }
      }
    });
    btnObdMpvi2 = ((Button)findViewById(R.id.button_obd_mpvi2));
    btnObdMpvi2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Opens the mpvi2 setup flow; like the other Bluetooth paths, this first switches OBD to
        // type 2 when needed.
        MoreOptionsActivity.startObdSetup(MoreOptionsActivity.this, true);
      }
    });
    btnObdMpvi2Resync = ((Button)findViewById(R.id.button_obd_mpvi2_resync));
    btnObdMpvi2Resync.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Resync opens DeviceSetupActivity, which is offered from API 19; older devices get a
        // message only.
        if (Build.VERSION.SDK_INT < 19)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "This feature requires Android 4.4 (KitKat) or newer.\n\nAlternatively, you can connect the MPVI2 to your computer via a USB cable, launch VCM Editor or VCM Scanner, and then go to Help -> Resync Interface");
        }
        else
        {
          ((OurApp)MoreOptionsActivity.this.getApplicationContext()).restartServices(0);
          try
          {
            // restartServices(0) runs first, then the UI thread sleeps 500 ms, so the screen does
            // not respond for that time before DeviceSetupActivity opens at step 900.
            Thread.sleep(500L);
          }
          catch (Exception ex) {}
          Intent intent = new Intent(MoreOptionsActivity.this, DeviceSetupActivity.class);
          intent.putExtra("Device", 2);
          intent.putExtra("Step", 900);
          MoreOptionsActivity.this.startActivity(intent);
        }
      }
    });
    imgObdMpvi2 = ((ImageView)findViewById(R.id.image_obd_mpvi2));
    textObdMpvi2Mode = ((TextView)findViewById(R.id.text_obd_mpvi2_mode));
    layoutObdMpvi2ModeButtons = ((LinearLayout)findViewById(R.id.layout_obd_mpvi2_mode_buttons));
    btnObdMpvi2ModeLegacy = ((Button)findViewById(R.id.button_obd_mpvi2_mode_legacy));
    btnObdMpvi2ModeLegacy.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setObdHptMode(0);
      }
    });
    btnObdMpvi2ModeMotorsports = ((Button)findViewById(R.id.button_obd_mpvi2_mode_motorsports));
    btnObdMpvi2ModeMotorsports.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setObdHptMode(1);
      }
    });
    btnObdMpvi2ModeTuning = ((Button)findViewById(R.id.button_obd_mpvi2_mode_tuning));
    btnObdMpvi2ModeTuning.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setObdHptMode(2);
      }
    });
    btnObdMpvi2ModeCustom = ((Button)findViewById(R.id.button_obd_mpvi2_mode_custom));
    btnObdMpvi2ModeCustom.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The explanation is shown before setObdHptMode, whose notice for the first mode change
        // may follow.
        AppUtils.showMessage(MoreOptionsActivity.this, "Custom mode selected. This will use the standalone data logging channel configuration that you have applied to this MPVI2 with VCM Scanner.");
        MoreOptionsActivity.this.setObdHptMode(3);
      }
    });
    textObdMpvi2Log = ((TextView)findViewById(R.id.text_obd_mpvi2_log));
    layoutObdMpvi2LogButtons = ((LinearLayout)findViewById(R.id.layout_obd_mpvi2_log_buttons));
    btnObdMpvi2LogDisable = ((Button)findViewById(R.id.button_obd_mpvi2_log_disable));
    btnObdMpvi2LogDisable.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setObdStoreLog(false);
      }
    });
    btnObdMpvi2LogEnable = ((Button)findViewById(R.id.button_obd_mpvi2_log_enable));
    btnObdMpvi2LogEnable.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "Onboard data logging enabled. Data that your MPVI2 broadcasts to this app will also be saved in its own memory for easy viewing with VCM Scanner.");
        MoreOptionsActivity.this.setObdStoreLog(true);
      }
    });
    btnObdConfig = ((Button)findViewById(R.id.button_obd_config));
    btnObdConfig.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(MoreOptionsActivity.this, ObdActivity.class);
        MoreOptionsActivity.this.startActivity(intent);
      }
    });
    btnObdDiag = ((Button)findViewById(R.id.button_obd_diag));
    btnObdDiag.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(MoreOptionsActivity.this, ObdDtcActivity.class);
        MoreOptionsActivity.this.startActivity(intent);
      }
    });
    btnGpsStd = ((Button)findViewById(R.id.button_gps_std));
    btnGpsStd.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setGpsType(0);
      }
    });
    btnGpsUsb = ((Button)findViewById(R.id.button_gps_usb));
    btnGpsUsb.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // UsbGpsReader.checkOsVersion gates USB GPS; on false the GPS type is not changed.
        if (!UsbGpsReader.checkOsVersion(MoreOptionsActivity.this)) {
          return;
        }
        AppUtils.showMessage(MoreOptionsActivity.this, "USB GPS mode selected. When a device is not connected, your internal GPS will automatically be used.\n\nPlease note that USB performance and reliability can vary between phones and tablets, so some may work better than others. Not all GPS devices are compatible.");
        MoreOptionsActivity.this.setGpsType(2);
      }
    });
    btnGpsBt = ((Button)findViewById(R.id.button_gps_bt));
    btnGpsBt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (!MoreOptionsActivity.ensureBluetooth(MoreOptionsActivity.this)) {
          return;
        }
        AppUtils.showMessage(MoreOptionsActivity.this, "Classic Bluetooth GPS mode. When a device is not connected, your internal GPS will automatically be used.\n\nPlease make sure that you have Bluetooth turned on and use the button below to select your GPS device.");
        MoreOptionsActivity.this.setGpsType(1);
      }
    });
    btnGpsBle = ((Button)findViewById(R.id.button_gps_ble));
    btnGpsBle.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (!MoreOptionsActivity.ensureBluetoothMode(MoreOptionsActivity.this, true)) {
          return;
        }
        AppUtils.showMessage(MoreOptionsActivity.this, "This mode is for certain compatible BLE GPS units, such as Racebox BTLE. When a device is not connected, your internal GPS will automatically be used. For other devices, you may need to use classic Bluetooth mode.\n\nPlease make sure that you have Bluetooth turned on.");
        MoreOptionsActivity.this.setGpsType(3);
      }
    });
    btnGpsConfigDevice = ((Button)findViewById(R.id.button_gps_config_device));
    btnGpsConfigDevice.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // GPS device button: Bluetooth opens the picker and USB the baud dialog; for other types
        // setGpsType hides the button.
        int i = ((OurApp)MoreOptionsActivity.this.getApplicationContext()).gpsType;
        if (i == 1) {
          MoreOptionsActivity.startGpsBluetoothSetup(MoreOptionsActivity.this);
        } else if (i == 2) {
          MoreOptionsActivity.this.showBaudRateDialog("GPS");
        }
      }
    });
    btnGpsSetup = ((Button)findViewById(R.id.button_gps_setup));
    btnGpsSetup.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.showAdvancedGpsOptions();
      }
    });
    btnAutostartGps = ((Button)findViewById(R.id.button_autostart_gps));
    btnAutostartGps.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAutoStartAccel(false);
      }
    });
    btnAutostartAccel = ((Button)findViewById(R.id.button_autostart_accel));
    btnAutostartAccel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setAutoStartAccel(true);
      }
    });
    btnNbpOff = ((Button)findViewById(R.id.button_nbp_off));
    btnNbpOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setNbpType(0);
      }
    });
    btnNbpUsb = ((Button)findViewById(R.id.button_nbp_usb));
    btnNbpUsb.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // NbpUsbConnection.isSupported gates USB NBP the same way; on false the type is unchanged.
        if (!NbpUsbConnection.isSupported(MoreOptionsActivity.this)) {
          return;
        }
        AppUtils.showMessage(MoreOptionsActivity.this, "USB NBP mode selected.\n\nPlease note that USB performance and reliability can vary between phones and tablets, so some may work better than others.");
        MoreOptionsActivity.this.setNbpType(3);
      }
    });
    btnNbpWifi = ((Button)findViewById(R.id.button_nbp_wifi));
    btnNbpWifi.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setNbpType(1);
      }
    });
    btnNbpBt = ((Button)findViewById(R.id.button_nbp_bt));
    btnNbpBt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (!MoreOptionsActivity.ensureBluetooth(MoreOptionsActivity.this)) {
          return;
        }
        MoreOptionsActivity.this.setNbpType(2);
      }
    });
    btnNbpConfigDevice = ((Button)findViewById(R.id.button_nbp_config_device));
    btnNbpConfigDevice.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // NBP device button: USB opens the baud dialog, Wi-Fi the custom address dialog and
        // Bluetooth the picker.
        int i = ((OurApp)MoreOptionsActivity.this.getApplicationContext()).nbpType;
        if (i == 3) {
          MoreOptionsActivity.this.showBaudRateDialog("NBP");
        } else if (i == 1) {
          MoreOptionsActivity.this.showCustomAddressDialog("NBP");
        } else if (i == 2) {
          MoreOptionsActivity.startNbpBluetoothSetup(MoreOptionsActivity.this);
        }
      }
    });
    btnNbpInfo = ((Button)findViewById(R.id.button_nbp_info));
    btnNbpInfo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.showAdvancedNbpOptions();
      }
    });
    btnUnitsImperial = ((Button)findViewById(R.id.button_units_imperial));
    btnUnitsImperial.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setUnits(0);
      }
    });
    btnUnitsMetric = ((Button)findViewById(R.id.button_units_metric));
    btnUnitsMetric.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setUnits(1);
      }
    });
    btnVehicleSurveyEnable = ((Button)findViewById(R.id.button_vehiclesurvey_enable));
    btnVehicleSurveyEnable.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setVehicleSurvey(true);
      }
    });
    btnVehicleSurveyDisable = ((Button)findViewById(R.id.button_vehiclesurvey_disable));
    btnVehicleSurveyDisable.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setVehicleSurvey(false);
      }
    });
    btnDashSetup = ((Button)findViewById(R.id.button_dashsetup));
    btnDashSetup.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(MoreOptionsActivity.this, DashSetupActivity.class);
        MoreOptionsActivity.this.startActivity(intent);
      }
    });
    btnPermissions = ((Button)findViewById(R.id.button_permissions));
    btnPermissions.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppUtils.showPermissionSettings(MoreOptionsActivity.this);
      }
    });
    layoutPermissions = ((RelativeLayout)findViewById(R.id.layout_permissions));
    int i;
    // The permissions row is shown only on API 23 and newer, where Android grants permissions at
    // runtime (0 is VISIBLE, 8 GONE).
    if (Build.VERSION.SDK_INT >= 23) {
      i = 0;
    } else {
      i = 8;
    }
    layoutPermissions.setVisibility(i);
    btnCameraControl = ((Button)findViewById(R.id.button_extcamera));
    btnCameraControl.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(MoreOptionsActivity.this, ExtCameraActivity.class);
        MoreOptionsActivity.this.startActivity(intent);
      }
    });
    btnTelemetry = ((Button)findViewById(R.id.button_telemetry));
    btnTelemetry.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Telemetry opens only when telemetryUnlocked is set; otherwise the user is offered the
        // upgrade screen.
        if (((OurApp)MoreOptionsActivity.this.getApplicationContext()).telemetryUnlocked)
        {
          Intent intent = new Intent(MoreOptionsActivity.this, StreamingActivity.class);
          MoreOptionsActivity.this.startActivity(intent);
        }
        else
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(MoreOptionsActivity.this, AlertDialog.THEME_HOLO_DARK);
          builder.setMessage("The live telemetry feature requires an upgrade. Would you like to view the Upgrades screen?");
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
              // Both buttons share this listener, so "No" only dismisses.
              if (which == DialogInterface.BUTTON_POSITIVE)
              {
                Intent intent = new Intent(MoreOptionsActivity.this, UpgradeActivity.class);
                // New task, no animation
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // NEW_TASK with CLEAR_TASK clears the current task, so this screen is removed and
                // Back from the upgrade screen does not return here; overridePendingTransition(0,
                // 0) suppresses the switch animation.
                MoreOptionsActivity.this.startActivity(intent);
                MoreOptionsActivity.this.overridePendingTransition(0, 0);
              }
            }
          };
          builder.setCancelable(true);
          builder.setPositiveButton("Yes", listener);
          builder.setNegativeButton("No", listener);
          builder.show();
        }
      }
    });
    btnLiveMonitor = ((Button)findViewById(R.id.button_livemonitor));
    btnLiveMonitor.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent(MoreOptionsActivity.this, ObdMonActivity.class);
        MoreOptionsActivity.this.startActivity(intent);
      }
    });
    btnStabilizeOff = ((Button)findViewById(R.id.button_stabilize_off));
    btnStabilizeOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setVideoStabilize(false);
      }
    });
    btnStabilizeOn = ((Button)findViewById(R.id.button_stabilize_on));
    btnStabilizeOn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "Video stabilization will take effect if your device supports it. \n\nPlease do a test run before relying on this, as results can vary depending on conditions and your device model. You might get better video with this turned off. A good sturdy mount for your device will also help reduce wobble in your video and g-force readings.");
        MoreOptionsActivity.this.setVideoStabilize(true);
      }
    });
    btnSamsungOisOff = ((Button)findViewById(R.id.button_samsung_ois_off));
    btnSamsungOisOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setSamsungOis(false);
      }
    });
    btnSamsungOisOn = ((Button)findViewById(R.id.button_samsung_ois_on));
    btnSamsungOisOn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "This is an experimental option that may change or be removed in the future. It only has an effect on certain devices. \n\nThis setting may impact the extreme wobble sometimes found in videos taken by Samsung Galaxy S7 / S8 and others. We suspect that the best results will be with this turned off, and have set that as our default.");
        MoreOptionsActivity.this.setSamsungOis(true);
      }
    });
    btnInfinityFocusOff = ((Button)findViewById(R.id.button_infinityfocus_off));
    btnInfinityFocusOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setInfinityFocus(false);
      }
    });
    btnInfinityFocusOn = ((Button)findViewById(R.id.button_infinityfocus_on));
    btnInfinityFocusOn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "Infinity Focus will take effect if your device supports it, and can help prevent the camera from focusing on something up close like a windshield. \n\nCaution: Some devices do not implement this properly and may continually re-focus in this mode, resulting in very poor video footage.");
        MoreOptionsActivity.this.setInfinityFocus(true);
      }
    });
    btn4kOff = ((Button)findViewById(R.id.button_4k_off));
    btn4kOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.set4kEnabled(false);
      }
    });
    btn4kOn = ((Button)findViewById(R.id.button_4k_on));
    btn4kOn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // 4K needs API 21; below it the setting is left unchanged.
        if (Build.VERSION.SDK_INT < 21)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "Sorry, this feature requires Android 5.0 or newer");
          return;
        }
        AppUtils.showMessage(MoreOptionsActivity.this, "4K video recording will now be offered on the Setup screen, for supported devices and cameras. \n\n- 4K support differs greatly between Android devices. Many may record at a lower resolution, fail entirely, or not offer 4K at all. Test it before relying on it. \n\n- Due to Android's 4 GB file limit, 4K is not recommended for recording more than 10 minutes. \n\n- Recording 4K can make your device run hotter and it may overheat or lag. \n\n- We warned you. Please don't make us regret offering this option.");
        MoreOptionsActivity.this.set4kEnabled(true);
      }
    });
    btnAudioSourceNormal = ((Button)findViewById(R.id.button_audiosource_normal));
    btnAudioSourceNormal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.setVideoAudioSource(0);
      }
    });
    btnAudioSourceAux = ((Button)findViewById(R.id.button_audiosource_aux));
    btnAudioSourceAux.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "This will try to use audio from an external microphone, when connected via the headphone/aux jack. Some devices may already do this either way. \n\nIt will use an internal microphone if nothing is connected, but this mode might not select the most optimal microphone, so the 'Normal' option is recommended for that case.");
        MoreOptionsActivity.this.setVideoAudioSource(1);
      }
    });
    btnAbout = ((Button)findViewById(R.id.button_about));
    btnAbout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MoreOptionsActivity.this.startActivity(new Intent(MoreOptionsActivity.this, AboutActivity.class));
      }
    });
    btnPrivacy = ((Button)findViewById(R.id.button_privacy));
    btnPrivacy.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        try
        {
          // The catch covers a device with no browser, as in the advanced option menus.
          MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/Privacy.html")));
        }
        catch (Exception ex)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nPlease visit: \ndocs.example/app");
        }
      }
    });
    btnQuickstart = ((Button)findViewById(R.id.button_quickstart));
    btnQuickstart.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // DeviceSetupActivity with Device 1 opens the quick start flow; the resync and mpvi2 paths
        // pass Device 2.
        Intent intent = new Intent(MoreOptionsActivity.this, DeviceSetupActivity.class);
        intent.putExtra("Device", 1);
        MoreOptionsActivity.this.startActivity(intent);
      }
    });
    btnGuide = ((Button)findViewById(R.id.button_guide));
    btnGuide.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        try
        {
          MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/GettingStarted.html")));
        }
        catch (Exception ex)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nPlease visit: \ndocs.example/app");
        }
      }
    });
    btnRate = ((Button)findViewById(R.id.button_rate));
    btnRate.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ((OurApp)MoreOptionsActivity.this.getApplicationContext()).helpClient.showRatingPrompt(MoreOptionsActivity.this);
      }
    });
  }
  
  /**
   * Stops the five-second refresh and releases the announcer as the activity leaves the
   * foreground, so no timer thread keeps posting refreshes to a paused screen.
   */
  @Override
  protected void onPause()
  {
    setStatusTimer(false);
    if (statusMonitor != null)
    {
      statusMonitor.shutdown();
      statusMonitor = null;
    }
    super.onPause();
  }
  
  /**
   * Re-attaches this activity to OurApp and restarts services, then loadSettings rebuilds the
   * whole screen, which also picks up changes made in pickers or setup screens opened from here.
   * The rate button is hidden when notifier.hasPluginPath is true and otherwise shown only on API
   * 28 and newer. The announcer and timer are created last, in step with onPause.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    OurApp app = (OurApp)getApplicationContext();
    app.attachContext(this);
    app.restartServices(97);
    // These two are made visible on every resume; nothing in this class hides them.
    btnObdMpvi2.setVisibility(View.VISIBLE);
    imgObdMpvi2.setVisibility(View.VISIBLE);
    loadSettings();
    if (app.notifier.hasPluginPath()) {
      btnRate.setVisibility(View.GONE);
    } else {
      btnRate.setVisibility(Build.VERSION.SDK_INT < 28 ? 8 : 0);
    }
    statusMonitor = new AlertPlayer.LapAnnouncer(this);
    setStatusTimer(true);
  }
}
