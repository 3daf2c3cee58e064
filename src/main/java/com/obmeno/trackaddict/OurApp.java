package com.obmeno.trackaddict;

import android.app.Application;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.hpt.AppUtils;
import core.Core;

// The application: holds the settings, the devices and the native core that the screens share
public class OurApp extends Application implements LifecycleObserver
{
    // The native core: created first, since loading it loads native-lib for every other native class
    private Core core;

    @Override
    public void onCreate()
    {
        super.onCreate();
        core = new Core();
        core.init(getFilesDir().getPath(), getCacheDir().getPath(), Build.VERSION.RELEASE, Build.MODEL, AppUtils.getIdString(this));
        AppUtils.writeRawResourceToFile(this, R.raw.tracks, new java.io.File(getFilesDir(), "tracks.txt"));
        // OurApp_LifecycleAdapter reports the whole app coming to and leaving the foreground
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveToForeground()
    {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onMoveToBackground()
    {
    }
}
