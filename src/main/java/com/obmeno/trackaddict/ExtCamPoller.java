/*
 * Fetches the external camera state off the UI thread for IoStatusFragment, posts an
 * ExtCamUiUpdate with it to the UI thread, then clears the fragment's extCamBusy flag so another
 * poll may start.
 */
package com.obmeno.trackaddict;

import android.app.Activity;

class ExtCamPoller implements Runnable {
    final IoStatusFragment fragment;
    final OurApp app;
    final boolean compact;

    ExtCamPoller(IoStatusFragment fragment, OurApp app, boolean compact) {
        this.fragment = fragment;
        this.app = app;
        this.compact = compact;
    }

    @Override
    public void run() {
        OurApp.ExtCamState extCamState = app.getCameraStatus(compact);

        Activity activity = fragment.getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new ExtCamUiUpdate(this, extCamState));

        synchronized (this) {
            fragment.extCamBusy = false;
        }
    }


}
