/*
 * Applies one fetched external camera state to IoStatusFragment's label on the UI thread and
 * rebuilds the detail text its tap handler shows.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.view.View;

import java.util.Locale;

class ExtCamUiUpdate implements Runnable {
    final ExtCamPoller poller;
    final OurApp.ExtCamState state;
    ExtCamUiUpdate(ExtCamPoller poller, OurApp.ExtCamState state) {
        this.poller = poller;
        this.state = state;
    }
    @Override
    public void run() {
        Activity activity = poller.fragment.getActivity();
        // The activity may have finished since the poll, so nothing is touched then.
        if (activity == null || activity.isFinishing()) return;
        String statusText = state.statusText;
        int colorRes = state.colorRes;
        if (poller.fragment.blinkOn && (state.statusLevel < 0)) colorRes = R.color.black;

        String statusString = "EXT CAM";
        // Compact mode shows only "EXT CAM"; otherwise the upper-cased status follows.
        if (!poller.compact) statusString += " " + statusText.toUpperCase(Locale.US);
        poller.fragment.extCamText.setText(statusString);
        poller.fragment.extCamText.setBackgroundColor(activity.getResources().getColor(colorRes));
        poller.fragment.extCamSpacer.setVisibility(View.VISIBLE);
        poller.fragment.extCamText.setVisibility(View.VISIBLE);

        poller.fragment.extCamInfo = "External Camera: " + state.statusText + "\n" + state.detailText;
        // Trim drops the trailing newline when detailText is empty, leaving just the "External
        // Camera: " line before any hint.
        poller.fragment.extCamInfo = poller.fragment.extCamInfo.trim();
        if (state.hintText.length() > 0) {
            poller.fragment.extCamInfo += "\n\n" + state.hintText;
        }

    }
}
