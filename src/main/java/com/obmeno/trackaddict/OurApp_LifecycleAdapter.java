/*
 * Forwards lifecycle events to OurApp: ON_START calls onMoveToForeground and ON_STOP calls
 * onMoveToBackground, and other events call nothing.
 */
package com.obmeno.trackaddict;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/** @noinspection ALL*/ public class OurApp_LifecycleAdapter implements GeneratedAdapter {

    final OurApp app;

    OurApp_LifecycleAdapter(OurApp app) {
        this.app = app;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean flag, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // When flag is true nothing is called; with a logger, each call runs only if approveCall
        // accepts that method name.
        if (flag) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                app.onMoveToForeground();
            }
        } else if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                app.onMoveToBackground();
            }
        }
    }
}
