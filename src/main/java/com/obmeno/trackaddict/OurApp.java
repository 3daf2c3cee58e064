package com.obmeno.trackaddict;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

// The application: holds the settings, the devices and the native core that the screens share
public class OurApp extends Application implements LifecycleObserver
{
    @Override
    public void onCreate()
    {
        super.onCreate();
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
