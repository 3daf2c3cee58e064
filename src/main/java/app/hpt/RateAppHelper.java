package app.hpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

@SuppressWarnings({"FieldCanBeLocal", "unused", "BooleanMethodIsAlwaysInverted"})
public class RateAppHelper {
    private int promptThreshold;
    private int minSdkVersion;
    private String packageName = null;
    private boolean disabled = false;

    private String appLabel = null;

    // Create an instance of this helper
    public RateAppHelper(Context context, String activityName, int launchCount, boolean resetOnUpgrade, int minApiNum) {
        promptThreshold = launchCount;
        minSdkVersion = minApiNum;

        if (context == null) {
            Log.e("HptRateApp", "NULL Context!");
            return;
        }
        packageName = context.getPackageName();

        // Get the current auto-disable state, and most recently recorded app version code
        disabled = false;
        int prevVerCode = 0;
        SharedPreferences prefs = context.getSharedPreferences("HptRateApp", Context.MODE_PRIVATE);
        if (prefs != null) {
            disabled = prefs.getBoolean("AutoDisable", disabled);
            prevVerCode = prefs.getInt("AutoCountVersion", prevVerCode);
        }

        // Get the application's name, if possible
        appLabel = null;
        ApplicationInfo itemInfo = context.getApplicationInfo();
        if (itemInfo != null && itemInfo.labelRes != 0) appLabel = context.getString(itemInfo.labelRes);
        if (appLabel == null || appLabel.isEmpty()) appLabel = "this app";

        // If an app update has occurred since the last recorded version code, reset the auto count
        int curVerCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            curVerCode = (packageInfo != null) ? packageInfo.versionCode : 0;
        } catch(Exception ex) { }
        if (resetOnUpgrade && curVerCode > 0 && curVerCode != prevVerCode) {
            // Update occurred, see if any auto count is present
            int count = getLaunchCount(context);
            if (count >= promptThreshold) {
                // Reset the launch count, allowing auto-prompt count to restart if needed
                setLaunchCount(context, 0);
            }
        }

        // Save the current app version code, to prevent having to reset again until the next update
        prefs = context.getSharedPreferences("HptRateApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        if (edt != null) {
            edt.putInt("AutoCountVersion", curVerCode);
            edt.commit();
        }
    }

    private int getLaunchCount(Context context) {
        int count = 0;
        SharedPreferences prefs = context.getSharedPreferences("HptRateApp", Context.MODE_PRIVATE);
        if (prefs != null) count = prefs.getInt("AutoCount", count);
        return count;
    }

    private void setLaunchCount(Context context, int count) {
        SharedPreferences prefs = context.getSharedPreferences("HptRateApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        if (edt != null) {
            edt.putInt("AutoCount", count);
            edt.commit();
        }
    }

    private void markDisabled(Context context, boolean save) {
        disabled = true;
        if (save) {
            SharedPreferences prefs = context.getSharedPreferences("HptRateApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor edt = prefs.edit();
            if (edt != null) {
                edt.putBoolean("AutoDisable", disabled);
                edt.commit();
            }
        }
    }

    // Shows a prompt to ask the user for an in-app review
    private void requestReview(Activity activity, boolean autoPrompt) {
        setLaunchCount(activity, 9999);     // Prevent re-prompting
        try {
            final ReviewManager reviewManager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    try {
                        if (task.isSuccessful()) {
                            // Successfully got a token to prompt for a review
                            ReviewInfo token = task.getResult();
                            reviewManager.launchReviewFlow(activity, token);
                        } else if (!autoPrompt) {
                            // Something went wrong, fall back to the user opening Google Play
                            Intent gPlayIntent = new Intent(Intent.ACTION_VIEW);
                            gPlayIntent.setData(Uri.parse("market://details?id=" + packageName));
                            activity.startActivity(gPlayIntent);
                        }
                    } catch (Exception ex) {
                        Log.e("HptRateApp", "Exception in review onComplete(): " + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("HptRateApp", "Exception related to ReviewManager: " + ex.toString());
        }
    }

    // For use during the Activity.onResume() method (or similar)
    // Returns TRUE if it thinks it's time to prompt the user to review the app
    public boolean onActivityCreate(Activity activity, boolean doAutoPrompt) {
        if (Build.VERSION.SDK_INT < minSdkVersion) return false;

        int count = getLaunchCount(activity);
        if (!disabled && count < 9999) {    // 9999 indicates that review already prompted
            if (count >= promptThreshold) {
                // It's been long enough
                if (doAutoPrompt) maybePrompt(activity); // Prompt user to review the app
                return true;
            }
            setLaunchCount(activity, count + 1);
        }
        return false;
    }

    // Disables auto-prompting for this instance only (not saved)
    public void disableAutoPrompt() {
        markDisabled(null, false);
    }

    // Like requestReview(), but checks the threshold
    public void maybePrompt(Activity activity) {
        int count = getLaunchCount(activity);
        if (!disabled && count < 9999) {
            if (count >= promptThreshold) {
                requestReview(activity, true);
            }
        }
    }

    // Shows a prompt to ask the user for an in-app review *immediately*
    public void showRatingPrompt(Activity activity) {
        requestReview(activity, false);
    }
}
