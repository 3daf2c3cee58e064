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
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
        return launch(intent).get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        return build((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    // The screen that from started last, created and resumed
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return launch(intent);
    }

    // Taps the view with that id, then opens the screen it started
    static Activity tap(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return next(from).get();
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

    static OurApp app() {
        return (OurApp) RuntimeEnvironment.getApplication();
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView(), new ArrayList<String>());
    }

    // The text the view with that id shows ("" when hidden)
    static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    // The latest dialog, once what the UI thread was given has run
    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    // Presses that button of the latest dialog
    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Runs the main looper until done holds; fails after 15 s
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    // Taps a status tile until the message it opens holds want (a tile tells what its last refresh saw)
    static String tile(Activity screen, int id, String want) throws Exception {
        View tile = screen.findViewById(id);
        String shown = "";
        for (long end = System.currentTimeMillis() + 15000; !shown.contains(want); Thread.sleep(20)) {
            assertTrue(shown, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            if (tile.getVisibility() == View.VISIBLE && tile.performClick()) shown = message();
        }
        return shown;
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

        List<String> shown = texts(screen);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
        for (String t : shown) System.out.println("  " + t);
        if (dialog() != null && dialog().isShowing())
            System.out.println("Dialog: " + message());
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
