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
 * Setup options screen. Every setter follows one pattern: update the OurApp field, mark the
 * matching button, then commit to the "Prefs" file; commit() writes synchronously on the calling
 * thread. Every path casts getApplicationContext() to OurApp, so that must be the application
 * class.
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
  private CheckBox checkBtInsecure;
  private CheckBox checkBtLongTimeout;
  private ImageView imgObdMpvi2;
  private RelativeLayout layoutHeader;
  private LinearLayout layoutObdMpvi2LogButtons;
  private RelativeLayout layoutPermissions;
  private LinearLayout layoutObdMpvi2ModeButtons;
  private TextView textAlertPitSpeed;
  private TextView textObdMpvi2Log;
  private TextView textObdMpvi2Mode;
  private TextView textTabTitle;
  private TextView textTitle;
  /**
   * Both fields are non-null only between onResume and onPause.
   */
  private Timer statusTimer = null;
  private AlertPlayer.LapAnnouncer statusMonitor = null;
  
  /**
   * Pit speed is kept in metres per second. paramInt is the number of 5-unit steps to move: +1,
   * -1, or 0 to only snap, clamp, show and save the current value. Every call commits to prefs,
   * including the 0 calls from loadSettings and setUnits.
   */
  private void adjustPitSpeed(int paramInt)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    double d1;
    double dMin;
    double dMax;
    String str;
    if (localOurApp.units == 0)
    {
      // Metres per second in one MPH. The floor and ceiling are 5 and 60 MPH on the same scale:
      // 2.2352 = 5 × 0.44704 and 26.8224 = 60 × 0.44704.
      d1 = 0.44704D;
      dMin = 2.2352D;
      dMax = 26.8224D;
      str = "MPH";
    }
    else
    {
      // Metres per second in one km/h. The bounds are 5 and 100 km/h: 1.38889 = 5 × 0.277778 and
      // 27.7778 = 100 × 0.277778.
      d1 = 0.277778D;
      dMin = 1.3888900000000002D;
      dMax = 27.777800000000003D;
      str = "Km/h";
    }
    // Step by 5 display units and snap to the nearest multiple of 5
    double d2 = 5.0D * d1;
    // Rounding to a whole number of steps puts a value saved under the other unit system back on
    // this grid. In MPH, 45 MPH is 20.1168; +1 gives (20.1168 + 2.2352) / 2.2352 = 10 steps, so
    // 22.352, shown as 50 MPH. After a switch to km/h with paramInt 0, 20.1168 / 1.38889 ≈ 14.48
    // rounds to 14 steps, so 19.4444, shown as 70 km/h.
    double d4 = Math.round((localOurApp.alertPitSpeed + paramInt * d2) / d2) * d2;
    // The clamp runs after snapping. Both bounds are whole multiples of the step, so a clamped
    // value stays on the grid.
    if (d4 < dMin) {
      d4 = dMin;
    }
    if (d4 > dMax) {
      d4 = dMax;
    }
    localOurApp.alertPitSpeed = d4;
    // The label divides back by d1 and rounds, so it always shows a whole number of display units.
    textAlertPitSpeed.setText(String.format(Locale.US, "%d ", Integer.valueOf((int)Math.round(localOurApp.alertPitSpeed / d1))) + str);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putFloat("AlertPitSpeed", (float)localOurApp.alertPitSpeed);
      localEditor.commit();
    }
  }
  
  public static boolean ensureBluetooth(Context paramContext)
  {
    return ensureBluetoothMode(paramContext, false);
  }
  
  /**
   * Returns true only when no message was shown, and callers leave the mode unchanged on false.
   * paramBoolean asks for BLE, which also needs API 21 (Android 5.0) or newer.
   */
  public static boolean ensureBluetoothMode(Context paramContext, boolean paramBoolean)
  {
    String str = null;
    if (!((OurApp)paramContext.getApplicationContext()).hasBluetooth()) {
      str = "Sorry, your Android device does not support Bluetooth";
    } else if ((paramBoolean) && (Build.VERSION.SDK_INT < 21)) {
      str = "Sorry, this Bluetooth Low Energy (BLE) feature requires Android 5.0 or newer";
    }
    if (str != null) {
      AppUtils.showMessage(paramContext, str);
    }
    return str == null;
  }
  
  /**
   * str selects the target, "OBD" or "NBP"; any other value returns without showing anything. The
   * entry is trimmed and saved as is, so an empty entry clears the custom address.
   */
  private void showCustomAddressDialog(final String str)
  {
    final OurApp localOurApp = (OurApp)getApplicationContext();
    final String str2;
    String str1;
    if (str.contentEquals("OBD"))
    {
      str1 = localOurApp.obdCustomAddress;
      str2 = "ObdCustomAddress";
    }
    else if (str.contentEquals("NBP"))
    {
      str1 = localOurApp.nbpCustomAddress;
      str2 = "NbpCustomAddress";
    }
    else
    {
      return;
    }
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this, 2);
    localBuilder.setTitle("Enter Custom IP and Port");
    localBuilder.setMessage("This setting applies to WiFi mode. \nExample:  127.0.0.1:35000");
    final EditText localEditText = new EditText(this);
    localEditText.setInputType(1);
    localEditText.setHint(" IP:Port");
    localEditText.setHintTextColor(-7829368);
    localEditText.setText(str1);
    localEditText.setTextColor(-1);
    localEditText.setBackgroundColor(-12303292);
    localBuilder.setView(localEditText);
    localBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        String str3 = localEditText.getText().toString().trim();
        SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
        if (localEditor != null)
        {
          localEditor.putString(str2, str3);
          localEditor.commit();
        }
        // Must test the same kind that chose str2 above, so the in-memory field and the saved key
        // stay paired.
        if (str.contentEquals("OBD"))
        {
          localOurApp.obdCustomAddress = str3;
          localOurApp.obdSettingsChanged = true;
        }
        else if (str.contentEquals("NBP"))
        {
          localOurApp.nbpCustomAddress = str3;
          localOurApp.nbpSettingsChanged = true;
        }
        // Re-labels the WiFi buttons so NBP shows the new address, or its prompt text when the
        // address was cleared.
        MoreOptionsActivity.this.refreshDeviceLabels();
        paramAnonymousDialogInterface.dismiss();
      }
    });
    localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        paramAnonymousDialogInterface.cancel();
      }
    });
    localBuilder.show();
  }
  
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
   * Accepts "GPS", "OBD" or "NBP" and returns null for anything else.
   */
  private String getDeviceLabel(String paramString)
  {
    String str1 = null;
    String str2;
    if (paramString.contentEquals("GPS")) {
      str2 = "GpsBtDeviceName";
    } else if (paramString.contentEquals("OBD")) {
      str2 = "ObdBtDeviceName";
    } else if (paramString.contentEquals("NBP")) {
      str2 = "NbpBtDeviceName";
    } else {
      return null;
    }
    SharedPreferences localSharedPreferences = getSharedPreferences("Prefs", 0);
    if (localSharedPreferences != null) {
      str1 = localSharedPreferences.getString(str2, null);
    }
    // A missing or empty saved name falls back to the selection prompt.
    if ((str1 != null) && (str1.length() > 0)) {
      return paramString + " Device: " + str1;
    }
    return "Select " + paramString + " Bluetooth Device";
  }
  
  /**
   * The text is stored after trimming, with no hex check here. An empty string is what
   * showAdvancedGpsOptions treats as "no custom init".
   */
  private void showGpsInitStringDialog()
  {
    final OurApp localOurApp = (OurApp)getApplicationContext();
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this, 2);
    localBuilder.setTitle("Enter Custom GPS Init String in Hexadecimal");
    localBuilder.setMessage("This is an advanced feature that is not needed for most GPS devices. \n\nErase this string to use default settings.");
    final EditText localEditText = new EditText(this);
    localEditText.setInputType(1);
    localEditText.setHint(" hex string");
    localEditText.setHintTextColor(-7829368);
    localEditText.setText(localOurApp.gpsBtCustomInit);
    localEditText.setTextColor(-1);
    localEditText.setBackgroundColor(-12303292);
    localBuilder.setView(localEditText);
    localBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        localOurApp.gpsBtCustomInit = localEditText.getText().toString().trim();
        SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
        if (localEditor != null)
        {
          localEditor.putString("GpsBtCustomInit", localOurApp.gpsBtCustomInit);
          localEditor.commit();
        }
        // No service restart is done here; the change is signalled only through
        // gpsSettingsChanged.
        localOurApp.gpsSettingsChanged = true;
        paramAnonymousDialogInterface.dismiss();
      }
    });
    localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        paramAnonymousDialogInterface.cancel();
      }
    });
    localBuilder.show();
  }
  
  /**
   * The multi-choice list works as a menu. The first box is checked when a custom init string is
   * set. Any tap closes the dialog and acts on the item, ignoring the checked state passed in.
   */
  private void showAdvancedGpsOptions()
  {
    final OurApp localOurApp = (OurApp)getApplicationContext();
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this, 2);
    localBuilder.setTitle("Advanced GPS Options");
    CharSequence[] arrayOfCharSequence = new CharSequence[2];
    arrayOfCharSequence[0] = "Set Custom Init String";
    arrayOfCharSequence[1] = "Learn About Compatible GPS Devices";
    boolean bool1;
    if (localOurApp.gpsBtCustomInit.length() > 0) {
      bool1 = true;
    } else {
      bool1 = false;
    }
    boolean[] arrayOfBoolean = new boolean[2];
    arrayOfBoolean[0] = bool1;
    arrayOfBoolean[1] = false;
    localBuilder.setMultiChoiceItems(arrayOfCharSequence, arrayOfBoolean, new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt, boolean paramAnonymousBoolean)
      {
        paramAnonymousDialogInterface.dismiss();
        // Item indices follow the order of arrayOfCharSequence. Reordering the labels needs the
        // same change here.
        if (paramAnonymousInt == 0) {
          MoreOptionsActivity.this.showGpsInitStringDialog();
        } else if (paramAnonymousInt == 1) {
          // A failure to launch the link is caught and replaced by a message naming the site.
          try
          {
            MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/Interop.html#GPS")));
          }
          catch (Exception localException)
          {
            AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nTo view the User Guide, please visit: \ndocs.example/app");
          }
        }
      }
    });
    localBuilder.setNegativeButton("Done", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        paramAnonymousDialogInterface.cancel();
      }
    });
    localBuilder.setCancelable(true);
    localBuilder.show();
  }
  
  private void showAdvancedNbpOptions()
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this, 2);
    localBuilder.setTitle("Advanced NBP Options");
    CharSequence[] arrayOfCharSequence = new CharSequence[1];
    arrayOfCharSequence[0] = "Learn About Compatible Devices";
    boolean[] arrayOfBoolean = new boolean[1];
    arrayOfBoolean[0] = false;
    localBuilder.setMultiChoiceItems(arrayOfCharSequence, arrayOfBoolean, new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt, boolean paramAnonymousBoolean)
      {
        paramAnonymousDialogInterface.dismiss();
        if (paramAnonymousInt != 0) {
          return;
        }
        try
        {
          MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/Interop.html#NBP")));
        }
        catch (Exception localException)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nTo view the User Guide, please visit: \ndocs.example/app");
        }
      }
    });
    localBuilder.setNegativeButton("Done", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        paramAnonymousDialogInterface.cancel();
      }
    });
    localBuilder.setCancelable(true);
    localBuilder.show();
  }
  
  /**
   * Items 1 to 3 are real toggles saved to prefs; items 0, 4 and 5 are actions. Box 4 shows
   * whether a custom OBD address is set, but tapping it opens the address dialog instead of
   * toggling it.
   */
  private void showAdvancedObdOptions()
  {
    final OurApp localOurApp = (OurApp)getApplicationContext();
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this, 2);
    localBuilder.setTitle("Advanced OBD Options");
    CharSequence[] arrayOfCharSequence = new CharSequence[6];
    arrayOfCharSequence[0] = "Show Connection Info";
    arrayOfCharSequence[1] = "Disable Auto Protocol";
    arrayOfCharSequence[2] = "Disable Advanced Features";
    arrayOfCharSequence[3] = "Reduce Polling Rate";
    arrayOfCharSequence[4] = "Set Custom IP & Port (WiFi)";
    arrayOfCharSequence[5] = "Learn About Compatible OBD-II Devices";
    boolean[] arrayOfBoolean = new boolean[6];
    boolean bool;
    if (localOurApp.obdCustomAddress.length() > 0) {
      bool = true;
    } else {
      bool = false;
    }
    arrayOfBoolean[0] = false;
    arrayOfBoolean[1] = localOurApp.obdDisableAutoProto;
    arrayOfBoolean[2] = localOurApp.obdDisableAdvanced;
    arrayOfBoolean[3] = localOurApp.obdReducePollingRate;
    arrayOfBoolean[4] = bool;
    arrayOfBoolean[5] = false;
    localBuilder.setMultiChoiceItems(arrayOfCharSequence, arrayOfBoolean, new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt, boolean paramAnonymousBoolean)
      {
        paramAnonymousDialogInterface.dismiss();
        if (paramAnonymousInt != 0)
        {
          if (paramAnonymousInt != 1)
          {
            if (paramAnonymousInt != 2)
            {
              if (paramAnonymousInt != 3)
              {
                if (paramAnonymousInt == 4)
                {
                  MoreOptionsActivity.this.showCustomAddressDialog("OBD");
                  return;
                }
                if (paramAnonymousInt == 5)
                {
                  try
                  {
                    MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/Interop.html#OBD-Devices")));
                  }
                  catch (Exception localException)
                  {
                    AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nTo view the User Guide, please visit: \ndocs.example/app");
                  }
                  return;
                }
              }
              else {
                localOurApp.obdReducePollingRate = paramAnonymousBoolean;
              }
            }
            else {
              localOurApp.obdDisableAdvanced = paramAnonymousBoolean;
            }
          }
          else {
            localOurApp.obdDisableAutoProto = paramAnonymousBoolean;
          }
          // All three toggles are written together, so the saved set always matches the in-memory
          // fields whichever one changed.
          SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
          if (localEditor != null)
          {
            localEditor.putBoolean("ObdDisableAutoProto", localOurApp.obdDisableAutoProto);
            localEditor.putBoolean("ObdDisableAdvanced", localOurApp.obdDisableAdvanced);
            localEditor.putBoolean("ObdReducePollingRate", localOurApp.obdReducePollingRate);
            localEditor.commit();
          }
          // Reached only for items 1 to 3; item 0 takes the else branch, and items 4 and 5 return
          // before this point.
          localOurApp.obdSettingsChanged = true;
        }
        else
        {
          MoreOptionsActivity.this.showConnectionInfo();
        }
      }
    });
    localBuilder.setNegativeButton("Done", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        paramAnonymousDialogInterface.cancel();
      }
    });
    localBuilder.setCancelable(true);
    localBuilder.show();
  }
  
  /**
   * Shows up to two messages: the last connect error first on its own, then the connect info. The
   * list of apps that may be using the device is added only while the OBD status state is
   * negative.
   */
  private void showConnectionInfo()
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    String str1 = localOurApp.getObdConnectInfo();
    String str2 = localOurApp.getObdConnectError();
    if ((str2 != null) && (str2.length() > 0)) {
      AppUtils.showMessage(this, str2);
    }
    str2 = "Connect Info: ";
    if ((str1 != null) && (str1.length() > 0)) {
      str2 = str2 + str1;
    } else {
      str2 = str2 + "No info available";
    }
    str1 = str2;
    if (localOurApp.getObdStatus().state < 0)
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
   * Dash modes are 1 silent, 2 normal and 3 urgent. Any other value leaves no button marked but is
   * still saved.
   */
  private void setAlertDashMode(int paramInt)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.alertDashMode = paramInt;
    OurApp.setButtonSelected(this, btnAlertDashSilent, paramInt == 1);
    OurApp.setButtonSelected(this, btnAlertDashNormal, localOurApp.alertDashMode == 2);
    OurApp.setButtonSelected(this, btnAlertDashUrgent, localOurApp.alertDashMode == 3);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putInt("AlertDashMode", localOurApp.alertDashMode);
      localEditor.commit();
    }
  }
  
  /**
   * Lap modes are 1 silent, 2 chime and 256 voice. The voice code is not contiguous with the
   * others.
   */
  private void setAlertLapMode(int paramInt)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.alertLapMode = paramInt;
    OurApp.setButtonSelected(this, btnAlertLapSilent, paramInt == 1);
    OurApp.setButtonSelected(this, btnAlertLapChime, localOurApp.alertLapMode == 2);
    OurApp.setButtonSelected(this, btnAlertLapVoice, localOurApp.alertLapMode == 256);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putInt("AlertLapMode", localOurApp.alertLapMode);
      localEditor.commit();
    }
  }
  
  /**
   * Pit modes 0 to 3 are off, silent, normal and urgent.
   */
  private void setAlertPitMode(int paramInt)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.alertPitMode = paramInt;
    OurApp.setButtonSelected(this, btnAlertPitOff, paramInt == 0);
    OurApp.setButtonSelected(this, btnAlertPitSilent, localOurApp.alertPitMode == 1);
    OurApp.setButtonSelected(this, btnAlertPitNormal, localOurApp.alertPitMode == 2);
    OurApp.setButtonSelected(this, btnAlertPitUrgent, localOurApp.alertPitMode == 3);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putInt("AlertPitMode", localOurApp.alertPitMode);
      localEditor.commit();
    }
  }
  
  private void set4kEnabled(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.videoAllow4k = paramBoolean;
    OurApp.setButtonSelected(this, btn4kOff, !paramBoolean);
    OurApp.setButtonSelected(this, btn4kOn, localOurApp.videoAllow4k);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putBoolean("VideoAllow4k", localOurApp.videoAllow4k);
      localEditor.commit();
    }
  }
  
  private void setVideoAudioSource(int paramInt)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.videoAudioSource = paramInt;
    if (paramInt == 1)
    {
      OurApp.setButtonSelected(this, btnAudioSourceNormal, false);
      OurApp.setButtonSelected(this, btnAudioSourceAux, true);
    }
    else
    {
      OurApp.setButtonSelected(this, btnAudioSourceNormal, true);
      OurApp.setButtonSelected(this, btnAudioSourceAux, false);
    }
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putInt("VideoAudioSource", localOurApp.videoAudioSource);
      localEditor.commit();
    }
  }
  
  private void setAutoStartAccel(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.autoStartAccel = paramBoolean;
    if (paramBoolean)
    {
      OurApp.setButtonSelected(this, btnAutostartGps, false);
      OurApp.setButtonSelected(this, btnAutostartAccel, true);
    }
    else
    {
      OurApp.setButtonSelected(this, btnAutostartGps, true);
      OurApp.setButtonSelected(this, btnAutostartAccel, false);
    }
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putBoolean("AutoStartAccel", localOurApp.autoStartAccel);
      localEditor.commit();
    }
  }
  
  /**
   * A reconnect is flagged only when the value really changes and the affected link is classic
   * Bluetooth (GPS type 1, OBD type 2). The checkbox and prefs are always written, so loadSettings
   * can pass the current value without forcing a reconnect.
   */
  private void setBtAllowInsecure(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (localOurApp.btAllowInsecure != paramBoolean)
    {
      localOurApp.btAllowInsecure = paramBoolean;
      if (localOurApp.gpsType == 1) {
        localOurApp.gpsSettingsChanged = true;
      }
      if (localOurApp.obdType == 2) {
        localOurApp.obdSettingsChanged = true;
      }
    }
    checkBtInsecure.setChecked(localOurApp.btAllowInsecure);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putBoolean("BtAllowInsecure", localOurApp.btAllowInsecure);
      localEditor.commit();
    }
  }
  
  /**
   * Follows the same rules as setBtAllowInsecure: reconnect only on a real change over classic
   * Bluetooth; checkbox and prefs always written.
   */
  private void setBtLongTimeout(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (localOurApp.btLongTimeout != paramBoolean)
    {
      localOurApp.btLongTimeout = paramBoolean;
      if (localOurApp.gpsType == 1) {
        localOurApp.gpsSettingsChanged = true;
      }
      if (localOurApp.obdType == 2) {
        localOurApp.obdSettingsChanged = true;
      }
    }
    checkBtLongTimeout.setChecked(localOurApp.btLongTimeout);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putBoolean("BtLongTimeout", localOurApp.btLongTimeout);
      localEditor.commit();
    }
  }
  
  /**
   * GPS types are 0 internal, 1 classic Bluetooth, 2 USB and 3 BLE. Services restart only on a
   * real change, so re-applying the current type just refreshes the buttons. Visibility 0 is
   * VISIBLE and 8 is GONE.
   */
  private void setGpsType(int paramInt)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (paramInt != localOurApp.gpsType)
    {
      localOurApp.gpsType = paramInt;
      localOurApp.restartServices(97);
    }
    OurApp.setButtonSelected(this, btnGpsStd, localOurApp.gpsType == 0);
    OurApp.setButtonSelected(this, btnGpsUsb, localOurApp.gpsType == 2);
    OurApp.setButtonSelected(this, btnGpsBt, localOurApp.gpsType == 1);
    OurApp.setButtonSelected(this, btnGpsBle, localOurApp.gpsType == 3);
    int i1 = localOurApp.gpsType;
    if (i1 == 1)
    {
      btnGpsSetup.setVisibility(0);
      btnGpsConfigDevice.setText(getDeviceLabel("GPS"));
      btnGpsConfigDevice.setVisibility(0);
    }
    else if (i1 == 2)
    {
      btnGpsSetup.setVisibility(0);
      int i2 = localOurApp.gpsUsbBaud;
      String str;
      // A saved baud of 0 means automatic detection.
      if (i2 == 0) {
        str = "Automatic";
      } else {
        str = String.format(Locale.US, "%d", Integer.valueOf(i2));
      }
      btnGpsConfigDevice.setText("Serial Baud Rate: " + str);
      btnGpsConfigDevice.setVisibility(0);
    }
    else
    {
      // Internal and BLE GPS have nothing to configure here, so both extra buttons are hidden.
      btnGpsConfigDevice.setVisibility(8);
      btnGpsSetup.setVisibility(8);
    }
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putInt("GpsType", localOurApp.gpsType);
      localEditor.commit();
    }
  }
  
  private void setInfinityFocus(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.videoInfinityFocus = paramBoolean;
    OurApp.setButtonSelected(this, btnInfinityFocusOff, !paramBoolean);
    OurApp.setButtonSelected(this, btnInfinityFocusOn, localOurApp.videoInfinityFocus);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putBoolean("VideoInfinityFocus", localOurApp.videoInfinityFocus);
      localEditor.commit();
    }
  }
  
  /**
   * NBP types are 0 off, 1 WiFi, 2 classic Bluetooth and 3 USB; anything outside 0..3 becomes off.
   * On a real change, NBP state is reset before the services restart.
   */
  private void setNbpType(int paramInt)
  {
    if ((paramInt < 0) || (paramInt >= 4)) {
      paramInt = 0;
    }
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (paramInt != localOurApp.nbpType)
    {
      localOurApp.nbpType = paramInt;
      localOurApp.resetNbp();
      localOurApp.restartServices(97);
    }
    OurApp.setButtonSelected(this, btnNbpOff, localOurApp.nbpType == 0);
    OurApp.setButtonSelected(this, btnNbpUsb, localOurApp.nbpType == 3);
    OurApp.setButtonSelected(this, btnNbpWifi, localOurApp.nbpType == 1);
    OurApp.setButtonSelected(this, btnNbpBt, localOurApp.nbpType == 2);
    // Runs before the visibility block. For WiFi it sets the button text that the branch below
    // only makes visible.
    refreshDeviceLabels();
    if (localOurApp.nbpType != 0)
    {
      btnNbpInfo.setVisibility(0);
      int i1 = localOurApp.nbpType;
      if (i1 == 3)
      {
        int i2 = localOurApp.nbpUsbBaud;
        String str;
        if (i2 == 0) {
          str = "Automatic";
        } else {
          str = String.format(Locale.US, "%d", Integer.valueOf(i2));
        }
        btnNbpConfigDevice.setText("Serial Baud Rate: " + str);
        btnNbpConfigDevice.setVisibility(0);
      }
      else if (i1 == 1)
      {
        btnNbpConfigDevice.setVisibility(0);
      }
      else if (i1 == 2)
      {
        btnNbpConfigDevice.setText(getDeviceLabel("NBP"));
        btnNbpConfigDevice.setVisibility(0);
      }
      else
      {
        btnNbpConfigDevice.setVisibility(8);
      }
    }
    else
    {
      btnNbpConfigDevice.setVisibility(8);
      btnNbpInfo.setVisibility(8);
    }
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putInt("NbpType", localOurApp.nbpType);
      localEditor.commit();
    }
  }
  
  /**
   * MPVI2 modes 0 to 3 are legacy, motorsports, tuning and custom; out-of-range becomes legacy.
   * Nothing is saved or restarted when the mode is unchanged.
   */
  private void setObdHptMode(int paramInt)
  {
    int i1;
    if ((paramInt >= 0) && (paramInt < 4)) {
      i1 = paramInt;
    } else {
      i1 = 0;
    }
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (i1 != localOurApp.obdHptMode)
    {
      localOurApp.obdHptMode = i1;
      localOurApp.obdSettingsChanged = true;
      localOurApp.restartServices(97);
      SharedPreferences localSharedPreferences = getSharedPreferences("Prefs", 0);
      if (localSharedPreferences != null)
      {
        // The notice appears only on the first mode change. Its flag is set in the same commit, so
        // later changes skip it. Renaming the key would show it to everyone again.
        if (!localSharedPreferences.getBoolean("ObdHptModeShowedNotice20210105a", false)) {
          AppUtils.showMessage(this, "Enhanced Scanning requires your MPVI2 to have the latest firmware update, with Pro Feature Set active and one or more vehicle licenses. \n\nBefore first use, you will need to use VCM Scanner and go to Vehicle -> MPVI2 Data Logging -> Resync Interface Resources \n\nIf you do not have these requirements, you will need to use Legacy Mode.");
        }
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putInt("ObdHptMode", localOurApp.obdHptMode);
        localEditor.putBoolean("ObdHptModeShowedNotice20210105a", true);
        localEditor.commit();
      }
    }
    OurApp.setButtonSelected(this, btnObdMpvi2ModeLegacy, localOurApp.obdHptMode == 0);
    OurApp.setButtonSelected(this, btnObdMpvi2ModeMotorsports, localOurApp.obdHptMode == 1);
    OurApp.setButtonSelected(this, btnObdMpvi2ModeTuning, localOurApp.obdHptMode == 2);
    boolean bool;
    if (localOurApp.obdHptMode == 3) {
      bool = true;
    } else {
      bool = false;
    }
    OurApp.setButtonSelected(this, btnObdMpvi2ModeCustom, bool);
    // Re-applies the current OBD type only to refresh the OBD buttons, because whether btnObdInfo
    // shows depends on obdHptMode. With the type unchanged it neither resets nor restarts OBD.
    setObdType(localOurApp.obdType);
  }
  
  /**
   * Saves and restarts only on a change; the button pair is always refreshed.
   */
  private void setObdStoreLog(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (paramBoolean != localOurApp.obdHptStoreLog)
    {
      localOurApp.obdHptStoreLog = paramBoolean;
      localOurApp.obdSettingsChanged = true;
      localOurApp.restartServices(97);
      SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
      if (localEditor != null)
      {
        localEditor.putBoolean("ObdHptStoreLog", localOurApp.obdHptStoreLog);
        localEditor.commit();
      }
    }
    OurApp.setButtonSelected(this, btnObdMpvi2LogDisable, !localOurApp.obdHptStoreLog);
    OurApp.setButtonSelected(this, btnObdMpvi2LogEnable, localOurApp.obdHptStoreLog);
  }
  
  /**
   * OBD types are 0 off, 1 WiFi, 2 classic Bluetooth, 3 USB and 4 BLE; out-of-range becomes off. A
   * real change resets OBD and restarts services, and only then can the survey prompt appear.
   */
  private void setObdType(int paramInt)
  {
    if ((paramInt < 0) || (paramInt >= 5)) {
      paramInt = 0;
    }
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (paramInt != localOurApp.obdType)
    {
      localOurApp.obdType = paramInt;
      localOurApp.resetObd();
      localOurApp.restartServices(97);
      // The survey is offered at most once. The conditions are: OBD is being turned on, the survey
      // is off, and the prompt flag is unset. The flag is committed before the dialog shows, so
      // dismissing or declining never brings it back.
      if ((localOurApp.obdType != 0) && (!localOurApp.vehicleSurvey))
      {
        SharedPreferences localSharedPreferences = getSharedPreferences("Prefs", 0);
        if ((localSharedPreferences != null) && (!localSharedPreferences.getBoolean("VehicleSurveyPrompt", false)))
        {
          SharedPreferences.Editor localEditor = localSharedPreferences.edit();
          localEditor.putBoolean("VehicleSurveyPrompt", true);
          localEditor.commit();
          AlertDialog.Builder localBuilder = new AlertDialog.Builder(this, 2);
          localBuilder.setMessage("Would you like to help us improve our products by sharing vehicle and device information? You can turn this off at any time.");
          localBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
              paramAnonymousDialogInterface.dismiss();
              MoreOptionsActivity.this.setVehicleSurvey(true);
            }
          });
          localBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
              // Declining only closes the dialog; the flag saved above keeps it from returning.
              paramAnonymousDialogInterface.cancel();
            }
          });
          localBuilder.show();
        }
      }
    }
    OurApp.setButtonSelected(this, btnObdOff, localOurApp.obdType == 0);
    OurApp.setButtonSelected(this, btnObdUsb, localOurApp.obdType == 3);
    OurApp.setButtonSelected(this, btnObdWifi, localOurApp.obdType == 1);
    OurApp.setButtonSelected(this, btnObdBt, localOurApp.obdType == 2);
    OurApp.setButtonSelected(this, btnObdBle, localOurApp.obdType == 4);
    refreshDeviceLabels();
    // The result also decides whether the vehicle-only controls appear: diagnostics, resync and
    // the MPVI2 mode row.
    boolean hasVehicle = localOurApp.isMpvi2Bluetooth();
    // Enhanced MPVI2 scanning hides the advanced OBD options
    boolean enhanced = (hasVehicle) && (localOurApp.obdHptMode != 0);
    int i1 = localOurApp.obdType;
    if (i1 == 0)
    {
      btnObdConfigDevice.setVisibility(8);
      btnObdConfig.setVisibility(8);
      btnObdDiag.setVisibility(8);
      btnObdInfo.setVisibility(8);
    }
    else
    {
      if (i1 == 2)
      {
        btnObdConfigDevice.setText(getDeviceLabel("OBD"));
        btnObdConfigDevice.setVisibility(0);
      }
      else if (i1 == 1)
      {
        btnObdConfigDevice.setVisibility(0);
      }
      else if (i1 == 3)
      {
        int i2 = localOurApp.obdUsbBaud;
        String str;
        if (i2 == 0) {
          str = "Automatic";
        } else {
          str = String.format(Locale.US, "%d", Integer.valueOf(i2));
        }
        btnObdConfigDevice.setText("Serial Baud Rate: " + str);
        btnObdConfigDevice.setVisibility(0);
      }
      else
      {
        // BLE has no device config button here.
        btnObdConfigDevice.setVisibility(8);
      }
      if (hasVehicle) {
        btnObdConfig.setText("Select Data Channels");
      } else {
        btnObdConfig.setText("Select Data Channels / Scan Codes");
      }
      btnObdConfig.setVisibility(0);
      btnObdDiag.setVisibility(hasVehicle ? 0 : 8);
      // INVISIBLE (4) rather than GONE keeps the info button's layout space while it is hidden.
      btnObdInfo.setVisibility(!enhanced ? 0 : 4);
    }
    btnObdMpvi2Resync.setVisibility(hasVehicle ? 0 : 8);
    textObdMpvi2Mode.setVisibility(hasVehicle ? 0 : 8);
    layoutObdMpvi2ModeButtons.setVisibility(hasVehicle ? 0 : 8);
    textObdMpvi2Log.setVisibility(8);
    layoutObdMpvi2LogButtons.setVisibility(8);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putInt("ObdType", localOurApp.obdType);
      localEditor.commit();
    }
  }
  
  private void setSamsungOis(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.videoSamsungOis = paramBoolean;
    OurApp.setButtonSelected(this, btnSamsungOisOff, !paramBoolean);
    OurApp.setButtonSelected(this, btnSamsungOisOn, localOurApp.videoSamsungOis);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putBoolean("VideoSamsungOis", localOurApp.videoSamsungOis);
      localEditor.commit();
    }
  }
  
  private void setVideoStabilize(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.videoStabilize = paramBoolean;
    OurApp.setButtonSelected(this, btnStabilizeOff, !paramBoolean);
    OurApp.setButtonSelected(this, btnStabilizeOn, localOurApp.videoStabilize);
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putBoolean("VideoStabilize", localOurApp.videoStabilize);
      localEditor.commit();
    }
  }
  
  /**
   * Storage values are 0 internal, 1 external and 2 SD card; anything else is saved as 0. Free
   * space is recomputed only on a change.
   */
  private void setStorageLocation(int paramInt)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (paramInt != localOurApp.storageLocation)
    {
      localOurApp.storageLocation = paramInt;
      localOurApp.updateFreeSpace();
    }
    if (localOurApp.storageLocation == 1)
    {
      OurApp.setButtonSelected(this, btnStorageInternal, false);
      OurApp.setButtonSelected(this, btnStorageExternal, true);
      OurApp.setButtonSelected(this, btnStorageSdcard, false);
    }
    else if (localOurApp.storageLocation == 2)
    {
      OurApp.setButtonSelected(this, btnStorageInternal, false);
      OurApp.setButtonSelected(this, btnStorageExternal, false);
      OurApp.setButtonSelected(this, btnStorageSdcard, true);
    }
    else
    {
      localOurApp.storageLocation = 0;
      OurApp.setButtonSelected(this, btnStorageInternal, true);
      OurApp.setButtonSelected(this, btnStorageExternal, false);
      OurApp.setButtonSelected(this, btnStorageSdcard, false);
    }
    SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
    if (localEditor != null)
    {
      localEditor.putInt("StorageLoc", localOurApp.storageLocation);
      localEditor.commit();
    }
  }
  
  /**
   * Safe to call repeatedly with the same argument. The TimerTask runs on the Timer's own thread,
   * so it only posts the label refresh to the UI thread. The first run is immediate, then it
   * repeats every 5000 ms. A cancelled Timer cannot be rescheduled, so it is dropped and a new one
   * is built next time.
   */
  private void setStatusTimer(boolean paramBoolean)
  {
    if (paramBoolean)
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
   * 0 is imperial and any other value is saved as 1 (metric). Side effects run only when the value
   * changes, so re-applying the saved unit just marks the buttons.
   */
  private void setUnits(int paramInt)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    int i1 = 0;
    if (paramInt != localOurApp.units) {
      i1 = 1;
    }
    localOurApp.units = paramInt;
    if (paramInt == 0)
    {
      OurApp.setButtonSelected(this, btnUnitsImperial, true);
      OurApp.setButtonSelected(this, btnUnitsMetric, false);
    }
    else
    {
      localOurApp.units = 1;
      OurApp.setButtonSelected(this, btnUnitsImperial, false);
      OurApp.setButtonSelected(this, btnUnitsMetric, true);
    }
    if (i1 != 0)
    {
      SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
      if (localEditor != null)
      {
        localEditor.putInt("Units", localOurApp.units);
        localEditor.commit();
      }
      // units must already hold the new value here. adjustPitSpeed picks its conversion from it
      // and re-snaps the pit speed to a 5-unit step of the new system, so 45 MPH becomes 70 km/h.
      localOurApp.dataHub.setUnits(localOurApp.units != 0);
      adjustPitSpeed(0);
      AppUtils.showMessage(this, "Units changed. Your dashboard displays may need you to update their channel selections.");
    }
  }
  
  /**
   * Saves only on a change, and also marks the survey prompt as handled, so setObdType never
   * offers it once the user has chosen either way.
   */
  private void setVehicleSurvey(boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    int i1;
    if (paramBoolean != localOurApp.vehicleSurvey) {
      i1 = 1;
    } else {
      i1 = 0;
    }
    localOurApp.vehicleSurvey = paramBoolean;
    OurApp.setButtonSelected(this, btnVehicleSurveyEnable, paramBoolean);
    OurApp.setButtonSelected(this, btnVehicleSurveyDisable, !localOurApp.vehicleSurvey);
    if (i1 != 0)
    {
      SharedPreferences.Editor localEditor = getSharedPreferences("Prefs", 0).edit();
      if (localEditor != null)
      {
        localEditor.putBoolean("VehicleSurvey", localOurApp.vehicleSurvey);
        localEditor.putBoolean("VehicleSurveyPrompt", true);
        localEditor.commit();
      }
      if (localOurApp.vehicleSurvey) {
        AppUtils.showMessage(this, "Thank you for opting in for the Vehicle Survey. When you connect to vehicles via OBD, technical data will be sent to our servers to help us better understand and support the vehicles and devices you use.\n\nIf you no longer wish to send this data, please turn off the 'Vehicle Survey' option on the Setup options screen.");
      }
      localOurApp.obdSettingsChanged = true;
    }
  }
  
  /**
   * Static so other screens can start the Bluetooth GPS picker. If Bluetooth is unavailable
   * nothing changes. If GPS is not already type 1, it is switched and saved first, and the picker
   * opens only after the user closes the notice. Otherwise the picker opens at once.
   */
  public static void startGpsBluetoothSetup(final Context paramContext)
  {
    OurApp localOurApp = (OurApp)paramContext.getApplicationContext();
    Runnable localRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        Intent localIntent = new Intent(paramContext, BtSelectActivity.class);
        localIntent.putExtra("Type", 1);
        localIntent.putExtra("Title", "BLUETOOTH\nGPS");
        localIntent.putExtra("Subtitle", "This app can connect to an external NMEA-0183 GPS device, such as a Qstarz BT-Q818XT, Dual XGPS160, Dual XGPS150, or other options.");
        // These keys tell the picker where to save the chosen device. getDeviceLabel reads the
        // same name key, so the two must match.
        localIntent.putExtra("NameKey", "GpsBtDeviceName");
        localIntent.putExtra("AddrKey", "GpsBtDeviceAddr");
        paramContext.startActivity(localIntent);
      }
    };
    if (!ensureBluetooth(paramContext)) {
      return;
    }
    if (localOurApp.gpsType != 1)
    {
      localOurApp.gpsType = 1;
      SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("Prefs", 0).edit();
      if (localEditor != null)
      {
        localEditor.putInt("GpsType", localOurApp.gpsType);
        localEditor.commit();
      }
      int i1;
      // Exact class test. Only this screen gets the "return to this screen" wording; every other
      // caller, including a subclass, is told where to find the setting.
      if (paramContext.getClass() == MoreOptionsActivity.class) {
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
      AppUtils.showMessageThen(paramContext, str, localRunnable);
    }
    else
    {
      localRunnable.run();
    }
  }
  
  /**
   * Same flow as startGpsBluetoothSetup, for NBP type 2.
   */
  public static void startNbpBluetoothSetup(final Context paramContext)
  {
    OurApp localOurApp = (OurApp)paramContext.getApplicationContext();
    Runnable localRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        Intent localIntent = new Intent(paramContext, BtSelectActivity.class);
        localIntent.putExtra("Type", 3);
        localIntent.putExtra("Title", "NBP\nDEVICE");
        localIntent.putExtra("Subtitle", "This app can receive sensor data from an external device that supports Numeric Broadcast Protocol (NBP).");
        // Must match the key getDeviceLabel reads for "NBP".
        localIntent.putExtra("NameKey", "NbpBtDeviceName");
        localIntent.putExtra("AddrKey", "NbpBtDeviceAddr");
        paramContext.startActivity(localIntent);
      }
    };
    if (!ensureBluetooth(paramContext)) {
      return;
    }
    if (localOurApp.nbpType != 2)
    {
      localOurApp.nbpType = 2;
      SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("Prefs", 0).edit();
      if (localEditor != null)
      {
        localEditor.putInt("NbpType", localOurApp.nbpType);
        localEditor.commit();
      }
      int i1;
      if (paramContext.getClass() != MoreOptionsActivity.class) {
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
      AppUtils.showMessageThen(paramContext, str, localRunnable);
    }
    else
    {
      localRunnable.run();
    }
  }
  
  public static void startObdBluetoothSetup(Context paramContext)
  {
    startObdSetup(paramContext, false);
  }
  
  /**
   * paramBoolean asks for the MPVI2 setup flow, which needs API 19. Below that, or when false, the
   * generic Bluetooth OBD picker opens. In both cases Bluetooth must be available, and OBD is
   * switched to type 2 first.
   */
  public static void startObdSetup(final Context paramContext, final boolean paramBoolean)
  {
    OurApp localOurApp = (OurApp)paramContext.getApplicationContext();
    Runnable localRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        Intent localIntent;
        if ((paramBoolean) && (Build.VERSION.SDK_INT >= 19))
        {
          localIntent = new Intent(paramContext, DeviceSetupActivity.class);
          localIntent.putExtra("Device", 2);
        }
        else
        {
          localIntent = new Intent(paramContext, BtSelectActivity.class);
          localIntent.putExtra("Type", 2);
          localIntent.putExtra("Title", "BLUETOOTH\nOBD");
          localIntent.putExtra("Subtitle", "This app works with a Northwind MPVI2 / RTD, OBDLink LX / MX, PLX Kiwi 1 / 2, or a 100% ELM327-compatible device. Inexpensive clones or knock-offs are not recommended.");
          // Must match the key getDeviceLabel reads for "OBD".
          localIntent.putExtra("NameKey", "ObdBtDeviceName");
          localIntent.putExtra("AddrKey", "ObdBtDeviceAddr");
        }
        paramContext.startActivity(localIntent);
      }
    };
    if (!ensureBluetooth(paramContext)) {
      return;
    }
    if (localOurApp.obdType != 2)
    {
      localOurApp.obdType = 2;
      SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("Prefs", 0).edit();
      if (localEditor != null)
      {
        localEditor.putInt("ObdType", localOurApp.obdType);
        localEditor.commit();
      }
      int i1;
      if (paramContext.getClass() != MoreOptionsActivity.class) {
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
      AppUtils.showMessageThen(paramContext, str, localRunnable);
    }
    else
    {
      localRunnable.run();
    }
  }
  
  /**
   * paramString is "GPS", "OBD" or "NBP". Only the first six slots of the 16-entry arrays are
   * filled and offered. A saved rate that is not in the list, or any other kind, leaves nothing
   * preselected (index -1).
   */
  private void showBaudRateDialog(final String paramString)
  {
    final OurApp localOurApp = (OurApp)getApplicationContext();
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
    int i1 = 0;
    if (paramString.equals("GPS")) {
      i1 = localOurApp.gpsUsbBaud;
    } else if (paramString.equals("OBD")) {
      i1 = localOurApp.obdUsbBaud;
    } else if (paramString.equals("NBP")) {
      i1 = localOurApp.nbpUsbBaud;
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
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this, 2);
    localBuilder.setTitle("Select " + paramString + " Device Serial Baud Rate");
    localBuilder.setSingleChoiceItems(arrayOfItems, i3, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        paramAnonymousDialogInterface.dismiss();
        // Tapping an item closes the dialog and applies it at once; there is no OK button.
        if ((paramAnonymousInt >= 0) && (paramAnonymousInt < arrayOfInt.length))
        {
          int i4 = arrayOfInt[paramAnonymousInt];
          SharedPreferences.Editor localEditor = MoreOptionsActivity.this.getSharedPreferences("Prefs", 0).edit();
          if (paramString.equals("GPS"))
          {
            localOurApp.gpsUsbBaud = i4;
            if (localEditor != null)
            {
              // The type is written again next to the baud so both keys go out together in the
              // single commit below.
              localEditor.putInt("GpsType", localOurApp.gpsType);
              localEditor.putInt("GpsUsbBaud", localOurApp.gpsUsbBaud);
            }
            // This refreshes the baud label. The type is unchanged, so setGpsType does not restart
            // services; that is why the change flag is raised on the next line.
            MoreOptionsActivity.this.setGpsType(localOurApp.gpsType);
            localOurApp.gpsSettingsChanged = true;
          }
          else if (paramString.equals("OBD"))
          {
            localOurApp.obdUsbBaud = i4;
            if (localEditor != null)
            {
              localEditor.putInt("ObdType", localOurApp.obdType);
              localEditor.putInt("ObdUsbBaud", localOurApp.obdUsbBaud);
            }
            // Same as the GPS branch: with the type unchanged there is no reset or restart, so
            // only obdSettingsChanged signals the new rate.
            MoreOptionsActivity.this.setObdType(localOurApp.obdType);
            localOurApp.obdSettingsChanged = true;
          }
          else if (paramString.equals("NBP"))
          {
            localOurApp.nbpUsbBaud = i4;
            if (localEditor != null)
            {
              localEditor.putInt("NbpType", localOurApp.nbpType);
              localEditor.putInt("NbpUsbBaud", localOurApp.nbpUsbBaud);
            }
            MoreOptionsActivity.this.setNbpType(localOurApp.nbpType);
            localOurApp.nbpSettingsChanged = true;
          }
          // One commit covers every branch. For an unknown kind it commits an empty edit.
          if (localEditor != null) {
            localEditor.commit();
          }
        }
      }
    });
    localBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        paramAnonymousDialogInterface.cancel();
      }
    });
    localBuilder.setCancelable(true);
    localBuilder.show();
  }
  
  /**
   * Pushes every stored value through its setter so the buttons match app state. The setters with
   * change checks do no restart or reset here, because the values are equal. adjustPitSpeed(0)
   * still snaps, clamps and saves the pit speed.
   */
  private void loadSettings()
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    setStorageLocation(localOurApp.storageLocation);
    setAlertDashMode(localOurApp.alertDashMode);
    setAlertPitMode(localOurApp.alertPitMode);
    adjustPitSpeed(0);
    setAlertLapMode(localOurApp.alertLapMode);
    setBtAllowInsecure(localOurApp.btAllowInsecure);
    setBtLongTimeout(localOurApp.btLongTimeout);
    setObdType(localOurApp.obdType);
    // Runs after setObdType and calls it again, so the OBD buttons end up reflecting the final
    // MPVI2 mode.
    setObdHptMode(localOurApp.obdHptMode);
    setObdStoreLog(localOurApp.obdHptStoreLog);
    setGpsType(localOurApp.gpsType);
    setAutoStartAccel(localOurApp.autoStartAccel);
    setNbpType(localOurApp.nbpType);
    // Runs after adjustPitSpeed. With the unit unchanged, setUnits only marks the buttons and does
    // not re-snap.
    setUnits(localOurApp.units);
    setVehicleSurvey(localOurApp.vehicleSurvey);
    int i1 = localOurApp.extCameraMode;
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
    // Any telemetry mode other than 0 or 1 is shown as "Public".
    i1 = localOurApp.streamMode;
    if (i1 == 0) {
      str = "OFF";
    } else if (i1 == 1) {
      str = "Private";
    } else {
      str = "Public";
    }
    btnTelemetry.setText("Live Telemetry: " + str);
    setVideoStabilize(localOurApp.videoStabilize);
    setSamsungOis(localOurApp.videoSamsungOis);
    setInfinityFocus(localOurApp.videoInfinityFocus);
    set4kEnabled(localOurApp.videoAllow4k);
    setVideoAudioSource(localOurApp.videoAudioSource);
  }
  
  /**
   * Only WiFi modes have changing labels: OBD shows the current network, and NBP shows its custom
   * address or a prompt. The status timer calls this every 5 s on the UI thread.
   */
  private void refreshDeviceLabels()
  {
    OurApp localOurApp = (OurApp)getApplicationContext();
    if (localOurApp.obdType == 1)
    {
      btnObdConfigDevice.setText(WifiHelper.getNetworkLabel(this));
    }
    if (localOurApp.nbpType == 1)
    {
      String str = "Set IP Address & Port";
      if ((localOurApp.nbpCustomAddress != null) && (!localOurApp.nbpCustomAddress.isEmpty())) {
        str = localOurApp.nbpCustomAddress;
      }
      btnNbpConfigDevice.setText(str);
    }
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_moreoptions);
    layoutHeader = ((RelativeLayout)findViewById(R.id.layout_header));
    textTitle = ((TextView)layoutHeader.findViewById(R.id.text_title));
    textTitle.setText("SETUP");
    textTabTitle = ((TextView)layoutHeader.findViewById(R.id.text_tab_title));
    textTabTitle.setText("OPTIONS");
    btnStorageInternal = ((Button)findViewById(R.id.button_storage_internal));
    btnStorageInternal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "New recordings will be stored internally to this app, and may not be accessible to other apps, or via USB File Sharing. \n\nPlease use the 'External' storage option if you wish to make them accessible.");
        MoreOptionsActivity.this.setStorageLocation(0);
      }
    });
    btnStorageExternal = ((Button)findViewById(R.id.button_storage_external));
    btnStorageExternal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "New recordings will be stored on externally-accessible storage, so that they can be available to other apps, and via USB File Sharing. \n\nCaution: On some devices, this storage uses an SD Card. If that SD Card is not of sufficient performance (Class 10 / UHS-1 or better), or if other problems occur, recorded video or data may be corrupted or lost. \n\nPlease try 'Internal' storage and/or a lower video setting if you encounter problems.");
        MoreOptionsActivity.this.setStorageLocation(1);
      }
    });
    btnStorageSdcard = ((Button)findViewById(R.id.button_storage_sdcard));
    btnStorageSdcard.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // Without storage permission this only requests it and returns. The user must tap again
        // after granting it to select the SD card.
        if (!OurApp.hasStoragePermission(MoreOptionsActivity.this))
        {
          OurApp.requestPermissions(MoreOptionsActivity.this, false, false, true);
          return;
        }
        // The location stays unchanged when the SD path is not writable.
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertDashMode(1);
      }
    });
    btnAlertDashNormal = ((Button)findViewById(R.id.button_alert_dash_normal));
    btnAlertDashNormal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertDashMode(2);
        AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.Dash);
      }
    });
    btnAlertDashUrgent = ((Button)findViewById(R.id.button_alert_dash_urgent));
    btnAlertDashUrgent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertDashMode(3);
        AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.Dash);
      }
    });
    btnAlertPitOff = ((Button)findViewById(R.id.button_alert_pit_off));
    btnAlertPitOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertPitMode(0);
      }
    });
    btnAlertPitSilent = ((Button)findViewById(R.id.button_alert_pit_silent));
    btnAlertPitSilent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertPitMode(1);
      }
    });
    btnAlertPitNormal = ((Button)findViewById(R.id.button_alert_pit_normal));
    btnAlertPitNormal.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertPitMode(2);
        AlertPlayer.play(MoreOptionsActivity.this, AlertPlayer.AlertType.Speed);
      }
    });
    btnAlertPitUrgent = ((Button)findViewById(R.id.button_alert_pit_urgent));
    btnAlertPitUrgent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.adjustPitSpeed(1);
      }
    });
    btnAlertPitSpeedDec = ((Button)findViewById(R.id.button_alert_pit_speed_dec));
    btnAlertPitSpeedDec.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.adjustPitSpeed(-1);
      }
    });
    btnAlertLapSilent = ((Button)findViewById(R.id.button_alert_lap_silent));
    btnAlertLapSilent.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertLapMode(1);
      }
    });
    btnAlertLapChime = ((Button)findViewById(R.id.button_alert_lap_chime));
    btnAlertLapChime.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertLapMode(2);
        // This runs on its own thread because it sleeps between the two chimes; sleeping on the UI
        // thread would freeze the screen.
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
                catch (Exception localException) {}
              }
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAlertLapMode(256);
        // statusMonitor exists only between onResume and onPause. Outside that window the mode is
        // saved without a sample.
        if (statusMonitor != null) {
          statusMonitor.announceAsync(93.67D, false);
        }
      }
    });
    checkBtInsecure = ((CheckBox)findViewById(R.id.check_bt_insecure));
    checkBtInsecure.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // onClick fires after the box toggles, so isChecked gives the new value.
        MoreOptionsActivity.this.setBtAllowInsecure(checkBtInsecure.isChecked());
      }
    });
    checkBtLongTimeout = ((CheckBox)findViewById(R.id.check_bt_longtimeout));
    checkBtLongTimeout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // isChecked gives the new value here too.
        MoreOptionsActivity.this.setBtLongTimeout(checkBtLongTimeout.isChecked());
      }
    });
    btnObdOff = ((Button)findViewById(R.id.button_obd_off));
    btnObdOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setObdType(0);
      }
    });
    btnObdUsb = ((Button)findViewById(R.id.button_obd_usb));
    btnObdUsb.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // When the check fails, the OBD type stays unchanged.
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setObdType(1);
      }
    });
    btnObdBt = ((Button)findViewById(R.id.button_obd_bt));
    btnObdBt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // Checking Bluetooth before the mode change keeps the current OBD type on a device without
        // Bluetooth.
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
      public void onClick(View paramAnonymousView)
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.showAdvancedObdOptions();
      }
    });
    btnObdConfigDevice = ((Button)findViewById(R.id.button_obd_config_device));
    btnObdConfigDevice.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // Dispatches on the current type: Bluetooth picker, WiFi settings, or the baud dialog. BLE
        // and off do nothing.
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.startObdSetup(MoreOptionsActivity.this, true);
      }
    });
    btnObdMpvi2Resync = ((Button)findViewById(R.id.button_obd_mpvi2_resync));
    btnObdMpvi2Resync.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // Needs API 19. Services are restarted with 0 first, then the UI thread sleeps 500 ms
        // before the setup screen opens, so input is blocked for that time.
        if (Build.VERSION.SDK_INT < 19)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "This feature requires Android 4.4 (KitKat) or newer.\n\nAlternatively, you can connect the MPVI2 to your computer via a USB cable, launch VCM Editor or VCM Scanner, and then go to Help -> Resync Interface");
        }
        else
        {
          ((OurApp)MoreOptionsActivity.this.getApplicationContext()).restartServices(0);
          try
          {
            Thread.sleep(500L);
          }
          catch (Exception localException) {}
          Intent localIntent = new Intent(MoreOptionsActivity.this, DeviceSetupActivity.class);
          localIntent.putExtra("Device", 2);
          localIntent.putExtra("Step", 900);
          MoreOptionsActivity.this.startActivity(localIntent);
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setObdHptMode(0);
      }
    });
    btnObdMpvi2ModeMotorsports = ((Button)findViewById(R.id.button_obd_mpvi2_mode_motorsports));
    btnObdMpvi2ModeMotorsports.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setObdHptMode(1);
      }
    });
    btnObdMpvi2ModeTuning = ((Button)findViewById(R.id.button_obd_mpvi2_mode_tuning));
    btnObdMpvi2ModeTuning.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setObdHptMode(2);
      }
    });
    btnObdMpvi2ModeCustom = ((Button)findViewById(R.id.button_obd_mpvi2_mode_custom));
    btnObdMpvi2ModeCustom.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setObdStoreLog(false);
      }
    });
    btnObdMpvi2LogEnable = ((Button)findViewById(R.id.button_obd_mpvi2_log_enable));
    btnObdMpvi2LogEnable.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "Onboard data logging enabled. Data that your MPVI2 broadcasts to this app will also be saved in its own memory for easy viewing with VCM Scanner.");
        MoreOptionsActivity.this.setObdStoreLog(true);
      }
    });
    btnObdConfig = ((Button)findViewById(R.id.button_obd_config));
    btnObdConfig.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        Intent localIntent = new Intent(MoreOptionsActivity.this, ObdActivity.class);
        MoreOptionsActivity.this.startActivity(localIntent);
      }
    });
    btnObdDiag = ((Button)findViewById(R.id.button_obd_diag));
    btnObdDiag.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        Intent localIntent = new Intent(MoreOptionsActivity.this, ObdDtcActivity.class);
        MoreOptionsActivity.this.startActivity(localIntent);
      }
    });
    btnGpsStd = ((Button)findViewById(R.id.button_gps_std));
    btnGpsStd.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setGpsType(0);
      }
    });
    btnGpsUsb = ((Button)findViewById(R.id.button_gps_usb));
    btnGpsUsb.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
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
      public void onClick(View paramAnonymousView)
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
      public void onClick(View paramAnonymousView)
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
      public void onClick(View paramAnonymousView)
      {
        // Only Bluetooth and USB GPS have a device action; other types do nothing.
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.showAdvancedGpsOptions();
      }
    });
    btnAutostartGps = ((Button)findViewById(R.id.button_autostart_gps));
    btnAutostartGps.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAutoStartAccel(false);
      }
    });
    btnAutostartAccel = ((Button)findViewById(R.id.button_autostart_accel));
    btnAutostartAccel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setAutoStartAccel(true);
      }
    });
    btnNbpOff = ((Button)findViewById(R.id.button_nbp_off));
    btnNbpOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setNbpType(0);
      }
    });
    btnNbpUsb = ((Button)findViewById(R.id.button_nbp_usb));
    btnNbpUsb.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setNbpType(1);
      }
    });
    btnNbpBt = ((Button)findViewById(R.id.button_nbp_bt));
    btnNbpBt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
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
      public void onClick(View paramAnonymousView)
      {
        // USB opens the baud dialog, WiFi the address dialog, Bluetooth the picker; off does
        // nothing.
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.showAdvancedNbpOptions();
      }
    });
    btnUnitsImperial = ((Button)findViewById(R.id.button_units_imperial));
    btnUnitsImperial.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setUnits(0);
      }
    });
    btnUnitsMetric = ((Button)findViewById(R.id.button_units_metric));
    btnUnitsMetric.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setUnits(1);
      }
    });
    btnVehicleSurveyEnable = ((Button)findViewById(R.id.button_vehiclesurvey_enable));
    btnVehicleSurveyEnable.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setVehicleSurvey(true);
      }
    });
    btnVehicleSurveyDisable = ((Button)findViewById(R.id.button_vehiclesurvey_disable));
    btnVehicleSurveyDisable.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setVehicleSurvey(false);
      }
    });
    btnDashSetup = ((Button)findViewById(R.id.button_dashsetup));
    btnDashSetup.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        Intent localIntent = new Intent(MoreOptionsActivity.this, DashSetupActivity.class);
        MoreOptionsActivity.this.startActivity(localIntent);
      }
    });
    btnPermissions = ((Button)findViewById(R.id.button_permissions));
    btnPermissions.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        AppUtils.showPermissionSettings(MoreOptionsActivity.this);
      }
    });
    layoutPermissions = ((RelativeLayout)findViewById(R.id.layout_permissions));
    int i;
    // Runtime permissions exist from API 23 (Android 6.0), so the permissions row is shown only
    // there.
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
      public void onClick(View paramAnonymousView)
      {
        Intent localIntent = new Intent(MoreOptionsActivity.this, ExtCameraActivity.class);
        MoreOptionsActivity.this.startActivity(localIntent);
      }
    });
    btnTelemetry = ((Button)findViewById(R.id.button_telemetry));
    btnTelemetry.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (((OurApp)MoreOptionsActivity.this.getApplicationContext()).telemetryUnlocked)
        {
          Intent localIntent = new Intent(MoreOptionsActivity.this, StreamingActivity.class);
          MoreOptionsActivity.this.startActivity(localIntent);
        }
        else
        {
          AlertDialog.Builder localBuilder = new AlertDialog.Builder(MoreOptionsActivity.this, 2);
          localBuilder.setMessage("The live telemetry feature requires an upgrade. Would you like to view the Upgrades screen?");
          DialogInterface.OnClickListener local1 = new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              paramAnonymous2DialogInterface.dismiss();
              // -1 is DialogInterface.BUTTON_POSITIVE. Both buttons share this listener, so "No"
              // only dismisses.
              if (paramAnonymous2Int == -1)
              {
                Intent localIntent = new Intent(MoreOptionsActivity.this, UpgradeActivity.class);
                // New task, no animation
                localIntent.setFlags(268533760);
                MoreOptionsActivity.this.startActivity(localIntent);
                MoreOptionsActivity.this.overridePendingTransition(0, 0);
              }
            }
          };
          localBuilder.setCancelable(true);
          localBuilder.setPositiveButton("Yes", local1);
          localBuilder.setNegativeButton("No", local1);
          localBuilder.show();
        }
      }
    });
    btnLiveMonitor = ((Button)findViewById(R.id.button_livemonitor));
    btnLiveMonitor.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        Intent localIntent = new Intent(MoreOptionsActivity.this, ObdMonActivity.class);
        MoreOptionsActivity.this.startActivity(localIntent);
      }
    });
    btnStabilizeOff = ((Button)findViewById(R.id.button_stabilize_off));
    btnStabilizeOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setVideoStabilize(false);
      }
    });
    btnStabilizeOn = ((Button)findViewById(R.id.button_stabilize_on));
    btnStabilizeOn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "Video stabilization will take effect if your device supports it. \n\nPlease do a test run before relying on this, as results can vary depending on conditions and your device model. You might get better video with this turned off. A good sturdy mount for your device will also help reduce wobble in your video and g-force readings.");
        MoreOptionsActivity.this.setVideoStabilize(true);
      }
    });
    btnSamsungOisOff = ((Button)findViewById(R.id.button_samsung_ois_off));
    btnSamsungOisOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setSamsungOis(false);
      }
    });
    btnSamsungOisOn = ((Button)findViewById(R.id.button_samsung_ois_on));
    btnSamsungOisOn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "This is an experimental option that may change or be removed in the future. It only has an effect on certain devices. \n\nThis setting may impact the extreme wobble sometimes found in videos taken by Samsung Galaxy S7 / S8 and others. We suspect that the best results will be with this turned off, and have set that as our default.");
        MoreOptionsActivity.this.setSamsungOis(true);
      }
    });
    btnInfinityFocusOff = ((Button)findViewById(R.id.button_infinityfocus_off));
    btnInfinityFocusOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setInfinityFocus(false);
      }
    });
    btnInfinityFocusOn = ((Button)findViewById(R.id.button_infinityfocus_on));
    btnInfinityFocusOn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "Infinity Focus will take effect if your device supports it, and can help prevent the camera from focusing on something up close like a windshield. \n\nCaution: Some devices do not implement this properly and may continually re-focus in this mode, resulting in very poor video footage.");
        MoreOptionsActivity.this.setInfinityFocus(true);
      }
    });
    btn4kOff = ((Button)findViewById(R.id.button_4k_off));
    btn4kOff.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.set4kEnabled(false);
      }
    });
    btn4kOn = ((Button)findViewById(R.id.button_4k_on));
    btn4kOn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // Below API 21 this refuses before changing anything.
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
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.setVideoAudioSource(0);
      }
    });
    btnAudioSourceAux = ((Button)findViewById(R.id.button_audiosource_aux));
    btnAudioSourceAux.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        AppUtils.showMessage(MoreOptionsActivity.this, "This will try to use audio from an external microphone, when connected via the headphone/aux jack. Some devices may already do this either way. \n\nIt will use an internal microphone if nothing is connected, but this mode might not select the most optimal microphone, so the 'Normal' option is recommended for that case.");
        MoreOptionsActivity.this.setVideoAudioSource(1);
      }
    });
    btnAbout = ((Button)findViewById(R.id.button_about));
    btnAbout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        MoreOptionsActivity.this.startActivity(new Intent(MoreOptionsActivity.this, AboutActivity.class));
      }
    });
    btnPrivacy = ((Button)findViewById(R.id.button_privacy));
    btnPrivacy.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        try
        {
          MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/Privacy.html")));
        }
        catch (Exception localException)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nPlease visit: \ndocs.example/app");
        }
      }
    });
    btnQuickstart = ((Button)findViewById(R.id.button_quickstart));
    btnQuickstart.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        Intent localIntent = new Intent(MoreOptionsActivity.this, DeviceSetupActivity.class);
        localIntent.putExtra("Device", 1);
        MoreOptionsActivity.this.startActivity(localIntent);
      }
    });
    btnGuide = ((Button)findViewById(R.id.button_guide));
    btnGuide.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        try
        {
          MoreOptionsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://docs.example/app/docs/GettingStarted.html")));
        }
        catch (Exception localException)
        {
          AppUtils.showMessage(MoreOptionsActivity.this, "Unable to launch your web browser. \n\nPlease visit: \ndocs.example/app");
        }
      }
    });
    btnRate = ((Button)findViewById(R.id.button_rate));
    btnRate.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        ((OurApp)MoreOptionsActivity.this.getApplicationContext()).helpClient.showRatingPrompt(MoreOptionsActivity.this);
      }
    });
  }
  
  /**
   * Stops the timer and shuts down the announcer before super, so no refresh or announcement
   * outlives the visible screen. onResume builds both again.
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
  
  @Override
  protected void onResume()
  {
    super.onResume();
    OurApp localOurApp = (OurApp)getApplicationContext();
    localOurApp.attachContext(this);
    localOurApp.restartServices(97);
    btnObdMpvi2.setVisibility(0);
    imgObdMpvi2.setVisibility(0);
    // Re-read on every resume so changes made elsewhere, such as by the Bluetooth pickers or setup
    // flows, show up here.
    loadSettings();
    if (localOurApp.notifier.hasPluginPath()) {
      btnRate.setVisibility(8);
    } else {
      // The rate button shows only on API 28 or newer, and only when the notifier has not hidden
      // it.
      btnRate.setVisibility(Build.VERSION.SDK_INT < 28 ? 8 : 0);
    }
    // A new announcer is built on each resume, since onPause shuts down and drops the old one. The
    // timer's first run refreshes the labels at once.
    statusMonitor = new AlertPlayer.LapAnnouncer(this);
    setStatusTimer(true);
  }
}
