/*
 * Gathers stateless static helpers used across the app: process and device queries, display sizing
 * and orientation locking, hex parsing, lenient number parsing, file and raw-resource I/O, and
 * alert dialogs. Many methods absorb failures and report them through a null, false, empty or
 * default return rather than an exception. Messages flow from showMessage or
 * showPermissionSettings into showMessageThen, which moves to the main thread before
 * showAlertDialog builds a dialog whose OK button runs an optional callback. Resource copies chain
 * writeRawResourceToFile to copyRawResourceToFile to copyStreamToFile.
 */
package app.hpt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AppUtils
{
    // foreground is never backgrounded; importance 325 (top activity sleeping)
    // counts as backgrounded only when ignoreService is set
    public static boolean isBackgrounded(boolean ignoreService)
    {
        ActivityManager.RunningAppProcessInfo runningProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed info with the calling process's own state, so the
        // importance checked below describes this app.
        ActivityManager.getMyMemoryState(runningProcessInfo);
        if (runningProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            return false;
        else if ((runningProcessInfo.importance == 325) && !ignoreService)
            return false;
        else
            return true;
    }


    // converts Density-Independent-Pixels to Screen-Pixels
    public static int dpToPx(Context context, int dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by xdpi against the 160 baseline: with xdpi 320, 10 dp gives round(10 × 2.0) = 20
        // px.
        float dpi = (float)displayMetrics.xdpi;
        return Math.round((float)dp * (dpi / 160.0f));
    }


    public static String getAppName(Context context)
    {
        int labelRes = context.getApplicationInfo().labelRes;
        // Only a label given as a resource is read; when labelRes is 0 the result is an empty
        // string, never null, which showAlertDialog uses as the dialog title.
        String appName = (labelRes != 0) ? context.getString(labelRes) : null;
        return (appName != null) ? appName : "";
    }


    // returns a string identifying the current device
    // returns Settings.Secure.ANDROID_ID, or else Build.MODEL or Build.MANUFACTURER
    public static String getIdString(Context context)
    {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Each fallback runs only when the value before it is null, and the final constant means
        // the method never returns null.
        if (deviceId == null)
            deviceId = Build.MODEL;
        if (deviceId == null)
            deviceId = Build.MANUFACTURER;
        if (deviceId == null)
            deviceId = "12345";

        return deviceId;
    }


    public static String getBluetoothAdapterName()
    {
        String name = null;
        // Any exception from the adapter lookup or getName is swallowed so the fallback below
        // still applies.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            name = (adapter != null) ? adapter.getName() : null;
        } catch (Exception ex) {}

        // An empty adapter name is treated like a missing one; the result is then manufacturer and
        // model joined by a space.
        if ((name == null) || (name.length() <= 0))
            name = Build.MANUFACTURER + " " + Build.MODEL;

        return name;
    }


    public static byte hexCharToByte(char hC)
    {
        int value = 0;
        // Anything outside 0-9, A-F and a-f yields 0, so an invalid character becomes a zero
        // nibble rather than an error.
        if ((hC >= '0') && (hC <= '9')) value = (hC - '0');
        else if ((hC >= 'A') && (hC <= 'F')) value = (hC - 'A' + 10);
        else if ((hC >= 'a') && (hC <= 'f')) value = (hC - 'a' + 10);
        return (byte)value;
    }


    public static byte[] hexStringToBytes(String hexValues)
    {
        // Case is folded first so the prefix checks need only upper-case forms: '0x', '0X', '&h'
        // and '&H' drop two characters, a lone '&' or '$' drops one.
        hexValues = hexValues.trim().toUpperCase(Locale.US);
        if (hexValues.startsWith("0X")||hexValues.startsWith("&H"))
        {
            hexValues = hexValues.substring(2);
        }
        else if (hexValues.startsWith("&")||hexValues.startsWith("$"))
        {
            hexValues = hexValues.substring(1);
        }
        char[] hV = hexValues.toCharArray();

        // Output is capped at 256 bytes; the loop condition stops once the buffer is full and
        // ignores the rest of the input.
        byte[] tempBuffer = new byte[256];
        int bIndex = 0;
        int hDigitIndex = 0;
        // Requiring a following character means a trailing odd digit is dropped: 'ABC' yields only
        // 0xAB. Example: '0x1a 2b' becomes '1A 2B', giving 0x1A, skipping the space, then 0x2B.
        while (((hDigitIndex + 1) < hV.length) && (bIndex < tempBuffer.length))
        {
            char hC = hV[hDigitIndex++];
            // A separator is skipped only where a high nibble is expected; the character after a
            // high nibble is always read as the low nibble.
            if ((hC == ' ')||(hC == '.')||(hC == '-')||(hC == '\t')||(hC == '\r')||(hC == '\n')) continue;
            tempBuffer[bIndex++] = (byte)((hexCharToByte(hC) << 4) | hexCharToByte(hV[hDigitIndex++]));
        }

        // create new byte array of bytes extracted from string
        byte[] outBuffer = new byte[bIndex];
        for (int i = 0; i < bIndex; i++)
            outBuffer[i] = tempBuffer[i];

        return outBuffer;
    }


    // returns null if the file doesn't exist or can't be opened
    // use caution if reading especially large text files
    public static String readTextFile(File file)
    {
        String contents = null;
        try {
            // A missing file yields null, while an existing empty file yields an empty string.
            if (file.exists()) {
                FileReader fileReader = new FileReader(file);
                BufferedReader bufReader = new BufferedReader(fileReader);
                try {
                    contents = "";
                    String line;
                    // readLine strips line endings and each line gets a single '\n', so '\r\n'
                    // endings become '\n' and any non-empty result ends with '\n'.
                    while ((line = bufReader.readLine()) != null)
                        contents += (line + "\n");
                } finally {
                    bufReader.close();
                    fileReader.close();
                }
            }
        } catch (Exception ex) {}
        return contents;
    }
    /**
     * Adjust layout to match a given aspect ratio, centred within the target size.
     */
    public static void fitToAspect(RelativeLayout layoutContent, float targetAspectRatio, int targetWidth, int targetHeight)
    {
        // A zero target dimension leaves the layout untouched.
        if ((targetWidth != 0) && (targetHeight != 0))
        {
            int newWidth = targetWidth;
            // Width-first fit: for target 1000×1000 and ratio 2.0 the height is 500, so the view
            // is 1000×500 with a top offset of 250. With ratio 0.5 the height would be 2000, so
            // the branch below gives 500×1000 with a left offset of 250.
            int newHeight = Math.round((float)targetWidth / targetAspectRatio);
            // if new height is greater than target height, then resize both
            if (newHeight > targetHeight) {
                newHeight = targetHeight;
                newWidth = Math.round((float)targetHeight * targetAspectRatio);
                // be paranoid about padding/marging etc
                if (newWidth > targetWidth)
                    newWidth = targetWidth;
            }

            // center contentOutline within rootLayout
            float marginLeft = ((float)targetWidth - (float)newWidth) / 2.0f;
            float marginTop = ((float)targetHeight - (float)newHeight) / 2.0f;

            // resize image view & layout rect
            RelativeLayout.LayoutParams a = new RelativeLayout.LayoutParams(newWidth, newHeight);
            // Fresh LayoutParams replace any rules or margins the view had, so setX and setY alone
            // place it within the parent.
            layoutContent.setLayoutParams(a);
            layoutContent.setX(marginLeft);
            layoutContent.setY(marginTop);
        }
    }



    public static int getOrientationForRotation(Activity activity)
    {
        // Combines the display rotation with the configured orientation to pick the fixed
        // orientation matching how the device is held now.
        int rot = activity.getWindowManager().getDefaultDisplay().getRotation();
        int phoneOrientation = activity.getResources().getConfiguration().orientation;

        int orientationRequested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // In landscape, rotation 270 or 180 gives reverse landscape; in portrait, rotation 90 or
        // 180 gives reverse portrait; every other case gives the normal variant, so UNSPECIFIED is
        // never returned.
        if (phoneOrientation == Configuration.ORIENTATION_LANDSCAPE)
            orientationRequested = ((rot == Surface.ROTATION_270) || (rot == Surface.ROTATION_180)) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else
            orientationRequested = ((rot == Surface.ROTATION_90) || (rot == Surface.ROTATION_180)) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        return orientationRequested;
    }


    public static void setOrientation(Activity activity, int targetOrientation)
    {
        activity.setRequestedOrientation(targetOrientation);
    }


    /**
     * Locks the current orientation, so turning the device does not restart the activity during
     * its work (a recording, a file move). Returns the orientation requested before locking, so
     * the caller can restore it with setOrientation.
     */
    public static int configureActivity(Activity activity)
    {
        int orientation = activity.getRequestedOrientation();
        setOrientation(activity, getOrientationForRotation(activity));
        return orientation;
    }




    // Configuration.UI_MODE_TYPE_* of the device: 1 normal, 2 desk, 3 car, 4 television, ...
    public static int getDeviceType(Context context)
    {
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
    }


    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Using the decor view's window token hides the soft keyboard for the whole window,
        // whichever view has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }


    public static void keepAwake(Activity activity)
    {
        // The flag stays on the window until cleared; no method in this class clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    public static void freeMemory(Context context)
    {
        System.gc();
    }


    public static int[] yearRange(int value1, int value2)
    {
        int[] pair = new int[2];
        pair[0] = value1;
        pair[1] = value2;
        return pair;
    }



    // current time in seconds
    public static double currentTimeSeconds()
    {
        return (double)System.currentTimeMillis() / 1000.0;
    }


    public static void showMessage(Context context, String message)
    {
        // A null callback makes the dialog cancelable and nothing runs when OK is tapped.
        showMessageThen(context, message, null);
    }


    /**
     * Positive-button listener that runs the optional callback first and then cancels the dialog.
     */
    private static class AlertMyDialogOnClickListener implements DialogInterface.OnClickListener {

        Runnable callback;

        public AlertMyDialogOnClickListener(Runnable onOk)
        {
            this.callback = onOk;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (this.callback != null)
                this.callback.run();
            dialog.cancel();
        }
    }


    public static void showPermissionSettings(Context context)
    {
        // Runs only after the user taps OK on the explanation below, so the settings screen opens
        // once the message has been read.
        Runnable onOk = new Runnable() {
            @Override
            public void run()
            {
                // try starting the Settings activity that shows info about this app
                try {
                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    appSettingsIntent.setData(uri);
                    context.startActivity(appSettingsIntent);
                } catch (Exception ex) {
                    // If the app details screen can't be started, a second message tells the user
                    // how to reach it by hand; it has no callback, so it can be dismissed freely.
                    String msg = "Unable to automatically launch Settings. " +
                            "\n\n" +
                            "Please open the system Settings app, select 'Apps' or 'Application Manager', and then tap on this app in the list.";
                    AppUtils.showMessage(context, msg);
                }
            }
        };

        String msg = "Please tap on the 'Permissions' section and enable all requested access permissions to make the most of this app's capabilities. " +
                "\n" +
                "\n" +
                "Some functionality may not be available or may not work correctly if these are disabled.";

        AppUtils.showMessageThen(context, msg, onOk);
    }



    public static void showMessageThen(final Context context, final String message, final Runnable onOk)
    {
        // check that context is valid
        if (context == null) {
            // Without a context no dialog can be built, so the message only reaches the log.
            Log.e("HptCommon", "null context in showAlert(" + message + ")!");
            return;
        }

        // run on the ui thread
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            // we're already on the ui/main thread
            showAlertDialog(context, message, onOk);
        else
            ((Activity)context).runOnUiThread(new Runnable() {
                // Off the main thread the context must be an Activity, since it is cast to post
                // the dialog through runOnUiThread; the instance initializer copies the arguments
                // into fields the posted Runnable reads.
                Context alertContext;
                String alertMessage;
                Runnable callback;
                {
                    this.alertContext = context;
                    this.alertMessage = message;
                    this.callback = onOk;
                }
                public void run() {
                    showAlertDialog(this.alertContext, this.alertMessage, this.callback);
                }
            });
    }


    private static void showAlertDialog(Context context, String message, Runnable onOk)
    {
        Log.i("HptCommon", "showAlert: " + message);

        if (context == null)
            return;

        // Builds a Holo dark dialog titled with getAppName, with OK wired to the callback
        // listener, and shows it at once.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);

        dlgAlert.setMessage(message);
        dlgAlert.setTitle(AppUtils.getAppName(context));

        dlgAlert.setPositiveButton("OK", new AlertMyDialogOnClickListener(onOk));

        dlgAlert.setCancelable((onOk == null)); // only cancel by tapping OK when callback is specified
        dlgAlert.show();
    }


    public static double parseDouble(String valueString, double defaultValue)
    {
        try {
            // Null, empty or unparseable input returns defaultValue; commas become dots, so '3,5'
            // parses as 3.5.
            if ((valueString != null) && (valueString.length() > 0))
                return Double.parseDouble(valueString.replace(',', '.')); // always parse with a decimal '.' point
        } catch (Exception ex) {}
        return defaultValue;
    }


    public static float parseFloat(String valueString, float defaultValue)
    {
        try {
            // Same rules as parseDouble: '2,25' gives 2.25f, while null or 'abc' gives
            // defaultValue.
            if ((valueString != null) && (valueString.length() > 0))
                return Float.parseFloat(valueString.replace(',', '.')); // always parse with a decimal '.' point
        } catch (Exception ex) {}
        return defaultValue;
    }


    public static int parseInt(String valueString, int defaultValue)
    {
        try {
            // Same comma rule, but Integer.parseInt rejects a decimal point, so '12' gives 12
            // while '1,5' becomes '1.5' and returns defaultValue.
            if ((valueString != null) && (valueString.length() > 0))
                return Integer.parseInt(valueString.replace(',', '.')); // always parse with a decimal '.' point
        } catch (Exception ex) {}
        return defaultValue;
    }


    public static boolean writeRawResourceToFile(Context context, int resourceId, File fileTarget)
    {
        // Passing -1 tells copyRawResourceToFile to keep the modification time the write itself
        // sets.
        return AppUtils.copyRawResourceToFile(context, resourceId, fileTarget, -1);
    }

    public static boolean copyRawResourceToFile(Context context, int resourceId, File fileTarget, long assetFileModTime)
    {
        try {
            // read contents into a stream
            Resources resources = context.getResources();
            InputStream inputStream = resources.openRawResource(resourceId);
            // copy stream to file
            boolean copied = copyStreamToFile(inputStream, fileTarget);
            // close stream
            inputStream.close();
            // A failed copy returns false before the modification time is touched; the input
            // stream is closed either way because copyStreamToFile catches its own exceptions.
            if (!copied)
                return false;
            // set file modification time if necessary
            if (assetFileModTime >= 0) {
                fileTarget.setLastModified(assetFileModTime);
            }
            return true;
        } catch (Exception ex) {
            Log.i("HptCommon", "Exception when writing resource to file: "+ex.toString());
        }
        return false;
    }


    public static boolean copyStreamToFile(InputStream inputStream, File fileTarget)
    {
        try {
            // FileOutputStream truncates an existing target; the input stream is not closed here,
            // so the caller keeps ownership of it.
            OutputStream outputStream = new FileOutputStream(fileTarget);

            try {
                byte[] buffer = new byte[4096];
                int length;
                // Copies in 4096-byte chunks until read returns -1; a failure mid-copy returns
                // false and can leave a partly written file.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                outputStream.close();
            }
            return true;
        } catch (Exception ex) {
            Log.i("HptCommon", "Exception when writing stream to file: "+ex.toString());
        }
        return false;
    }


    public static boolean writeTextFile(String textContent, File targetFile)
    {
        boolean success = false;
        try {
            // FileWriter replaces any existing content using the platform default charset; any
            // exception, including one from a null textContent, yields false.
            FileWriter fileWriter = new FileWriter(targetFile);
            try {
                fileWriter.write(textContent);
            } finally {
                fileWriter.close();
            }
            success = true;
        } catch (Exception ex) {}
        return success;
    }

}
