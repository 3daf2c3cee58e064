package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import core.RRDV;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller for a consistent "nav bar" that appears at the bottom of
 * activities.  The nav bar is an element of the activity's layout; this
 * class wires up its tab icons and navigation.
 */

public class NavBarController {

    private Activity activity;
    /**
     * These parallel arrays are indexed by tab position: 0 settings, 1 camera, 2 record, 3
     * sessions, 4 upgrade.
     */
    private ImageView tabIcons[] = new ImageView[5];
    private Class tabActivities[] = new Class[5];
    private int tabIconRes[] = new int[5];
    private int tabActiveIconRes[] = new int[5];
    private int recordHighlightIcon;
    private int selectedIndex = -1;
    private Class currentActivity;
    private boolean autoOpenSession = false;
    private Timer refreshTimer = null;
    private boolean highlightToggle = false;

    public NavBarController(final Activity activity, LinearLayout parent) {

        final Activity finalActivity = activity;
        this.activity = activity;

        tabIcons[0] = (ImageView) parent.findViewById(R.id.image_settings_button);
        tabActivities[0] = SettingsActivity.class;
        tabIconRes[0] = R.drawable.button_navtab_settings;
        tabActiveIconRes[0] = R.drawable.button_navtab_settings_active;

        tabIcons[1] = (ImageView) parent.findViewById(R.id.image_camera_button);
        tabActivities[1] = CameraActivity.class;
        tabIconRes[1] = R.drawable.button_navtab_camera;
        tabActiveIconRes[1] = R.drawable.button_navtab_camera_active;

        tabIcons[2] = (ImageView) parent.findViewById(R.id.image_record_button);
        tabActivities[2] = RecordActivity.class;
        tabIconRes[2] = R.drawable.button_navtab_record;
        tabActiveIconRes[2] = R.drawable.button_navtab_record_active;
        recordHighlightIcon = R.drawable.button_navtab_record_active2;

        tabIcons[3] = (ImageView) parent.findViewById(R.id.image_sessions_button);
        tabActivities[3] = SessionsActivity.class;
        tabIconRes[3] = R.drawable.button_navtab_sessions;
        tabActiveIconRes[3] = R.drawable.button_navtab_sessions_active;

        tabIcons[4] = (ImageView) parent.findViewById(R.id.image_upgrade_button);
        tabActivities[4] = UpgradeActivity.class;
        tabIconRes[4] = R.drawable.button_navtab_upgrade;
        tabActiveIconRes[4] = R.drawable.button_navtab_upgrade_active;

        // Update the tabs based on the active page:
        highlightToggle = false;
        // This must run before the listeners are built, because it sets the selectedIndex they
        // capture.
        refreshIcons();

        // One-time setup for the tab selection actions:
        for (int i = 0; i < 5; i++) {
            // Captured once at construction, so clicking the current activity's tab never
            // navigates.
            final boolean isSelected = ((selectedIndex == i));
            final Class tabClass = tabActivities[i];
            tabIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing to do if it's us, otherwise launch the requested activity:
                    if (isSelected) {
                        return;
                    }
                    // The current tab's work (the timer, recording and camera) is stopped before
                    // the new activity starts.
                    leaveActivity(finalActivity);
                    // This handles everything, including creating the target Activity:
                    Intent intent = new Intent(finalActivity, tabClass);
                    // Clearing the task leaves the target activity as the only one in the stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // If this is the sessions tab then set the autoOpen option:
                    if (tabClass == SessionsActivity.class) {
                        intent.putExtra("AutoOpenSession", autoOpenSession);
                    }
                    // The flag is consumed on any tab switch, so it affects only the next switch
                    // and only the Sessions tab receives it.
                    autoOpenSession = false;
                    finalActivity.startActivity(intent);
                    // No transition animation:
                    finalActivity.overridePendingTransition(0, 0);
                }
            });
        }

    }

    /* ***** INTERNAL METHODS ***** */

    private void toggleHighlight() {
        // The timer fires on a background thread, so the icon change is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                highlightToggle = !highlightToggle;
                refreshIcons();
            }
        });
    }

    private int indexOfTab(Class theTab) {
        for (int i = 0; i < 5; i++) {
            if (tabActivities[i]==theTab) {
                return i;
            }
        }
        // Returns -1 for any class that is not one of the five tabs.
        return -1;
    }

    private void setRefreshing(boolean flag) {
        if (flag) {
            // The null check keeps a second timer from starting. The first toggle is immediate,
            // then every 500 ms, so the icon blinks with a 1 s cycle.
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        toggleHighlight();
                    }
                }, 0, 500);
            }
        } else {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                // A cancelled Timer cannot be rescheduled, so the next resume creates a new one.
                refreshTimer = null;
            }
        }
    }


    /**
     * Update the images to match with what is selected:
     */
    private void refreshIcons() {
        OurApp appContext = (OurApp) activity.getApplicationContext();
        Resources res = activity.getResources();
        currentActivity = activity.getClass();
        selectedIndex = -1;
        for (int i=0; i<5; i++) {
            int iconRes = 0;
            if (tabActivities[i] == currentActivity) {
                selectedIndex = i;
                iconRes = tabActiveIconRes[i];
                // The alternate record icon appears only on the Record screen while recording, on
                // every other toggle.
                if (highlightToggle && currentActivity == RecordActivity.class && appContext.recording) {
                    iconRes = recordHighlightIcon;
                }
            } else {
                iconRes = tabIconRes[i];
            }
            tabIcons[i].setImageDrawable(res.getDrawable(iconRes));
        }
    }

    /**
     * Select a tab programmatically by clicking on the tab.  Returns true
     * if the operation is a success.
     */
    public boolean selectTab(Class tabClass) {
        int tabIndex = indexOfTab(tabClass);
        if (tabIndex<0) {
            return false;
        }
        // On the current activity's tab, this runs either the no-op default or the listener set by
        // setSelectedTabListener.
        tabIcons[tabIndex].callOnClick();
        return true;
    }

    /**
     * Pause the refresh timer.  Should be called in onPause() to avoid issues with the timer after the activity is paused.
     */
    public void pauseRefresh() {
        setRefreshing(false);
    }

    /**
     * Resume the refresh timer.  Should be called in onResume() to make the "Record" tab refresh.
     */
    public void resumeRefresh() {
        // currentActivity is set by refreshIcons in the constructor, so only the Record screen
        // blinks.
        if (currentActivity == RecordActivity.class) {
            setRefreshing(true);
        }
    }

    /**
     * If set, causes the 'autoOpenSession' flag to be set when switching to the Sessions activity.
     */
    public void setAutoOpenSession(boolean flag) {
        autoOpenSession = flag;
    }

    /**
     * Set a tab listener replacement - when the tab of the current activity is selected.
     */
    public void setSelectedTabListener(View.OnClickListener tabListener) {

        int selectedIndex = indexOfTab(activity.getClass());
        if (selectedIndex<0) {
            return;
        }

        // This replaces the default listener, which ignores clicks on the current tab.
        tabIcons[selectedIndex].setOnClickListener(tabListener);

    }

    public void leaveActivity(Activity activity) {

        // The cast to RecordActivity below relies on the passed activity being the controller's
        // own when currentActivity is RecordActivity.
        OurApp appContext = (OurApp) activity.getApplicationContext();

        // Stop anything related to the current tab...
        if (currentActivity==RecordActivity.class) {
            ((RecordActivity) activity).setTimerRunning(false);
        }
        appContext.startRecordingWithVideo(false);
        RRDV.projectClose();

        // ...then release the camera:
        appContext.stopCameraPreview2();
    }

}
