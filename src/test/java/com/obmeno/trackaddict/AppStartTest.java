package com.obmeno.trackaddict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

// The start: the manifest's launcher activity with the real OurApp, followed to the screen it ends on,
// whose texts are printed and whose picture is written to target/start.png (robolectric.properties sets
// graphicsMode=NATIVE for every test, so all of them share one sandbox)
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    // Launches the launcher activity, then each activity the previous one started; returns the last
    static Activity start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = open(intent);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    // The activity that intent names, created and resumed
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return build(c, intent).setup().get();
    }

    // Screens the tests opened: closed after each test, so that their timers end with it
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> ActivityController<T> build(Class<T> c, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent);
        opened.add(controller);
        return controller;
    }

    static void closeAll() {
        for (ActivityController<?> c : opened)
            c.close();
        opened.clear();
    }

    @After
    public void closeScreens() {
        closeAll();
    }

    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void startEndsOnTheSetupScreen() throws Exception {
        Activity screen = start();
        assertTrue(screen instanceof SettingsActivity);

        List<String> shown = texts(screen.getWindow().getDecorView(), new ArrayList<String>());
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
        for (String t : shown) System.out.println("  " + t);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        assertTrue(shown.contains("CIRCUIT"));
        assertTrue(shown.contains("No Track Selected"));

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
