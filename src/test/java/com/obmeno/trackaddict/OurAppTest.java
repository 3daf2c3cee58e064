package com.obmeno.trackaddict;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import core.Core;
import core.RRDV;

// OurApp from the manifest: settings across a restart, session files
@RunWith(RobolectricTestRunner.class)
public class OurAppTest {
    @After
    public void closeScreens() {
        AppStartTest.closeAll();
    }

    // The app started again: a new OurApp on the same storage, as after the process ended
    static OurApp restart() {
        OurApp again = new OurApp();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, again, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        again.onCreate();
        return again;
    }

    @Test
    public void optionChosenOnTheOptionsScreenIsThereAfterARestart() throws Exception {
        Activity options = AppStartTest.tap(AppStartTest.start(), R.id.button_options);
        assertTrue(options instanceof MoreOptionsActivity);
        options.findViewById(R.id.button_storage_external).performClick();

        OurApp again = restart();
        assertEquals(1, again.storageLocation);
        assertEquals(again.getExternalDocsDir(), again.getActiveDocsDir());

        // The one setting without a screen key: the OBD channel selection, kept by saveSettings
        OurApp app = (OurApp) options.getApplicationContext();
        assertArrayEquals(new long[8], again.obdChannels);
        app.obdChannels = new long[] { 12, 0, 13 };
        app.saveSettings();
        assertArrayEquals(new long[] { 12, 0, 13 }, restart().obdChannels);
    }

    @Test
    public void sessionFilesAreListedRenamedMovedAndDeletedTogether() throws Exception {
        OurApp app = AppStartTest.app();
        File dir = new File(app.getDefaultDocsDir()), ext = new File(app.getExternalDocsDir());
        String demo = "Log-20190107-120000 Demo", mine = "Log-20190107-120000 Mine";
        app.installDemoData();
        // The demo is a session the core reads: named by its title, two laps of samples
        assertEquals("Demo", Core.getSessionInfo(demo + ".csv").title);
        assertTrue(RRDV.inputHandlerOpen(0, new File(dir, demo + ".csv").getPath()) >= 0);
        assertEquals(51, RRDV.inputHandlerGetLength(0), 1);
        RRDV.inputHandlerClose(0);
        for (String s : new String[] { ".tad", ".txt", ".mp4", "-01.mp4", " 2.csv", " 2.mp4" })
            assertTrue(new File(dir, demo + s).createNewFile());
        assertTrue(new File(ext, "Log-20200101-100000 Ext.csv").createNewFile());
        assertEquals(new HashSet<String>(Arrays.asList(demo + ".csv;i", demo + " 2.csv;i", "Log-20200101-100000 Ext.csv;e")),
                new HashSet<String>(Arrays.asList(app.listAllFiles())));

        // Renamed with all its parts; the session whose name only starts alike is left alone
        app.renameRecordingFiles(dir.getPath(), demo + ".csv", mine + ".csv");
        for (String s : new String[] { ".csv", ".tad", ".txt", ".mp4", "-01.mp4" })
            assertTrue(s, new File(dir, mine + s).exists());
        assertTrue(new File(dir, demo + " 2.mp4").exists());

        assertTrue(app.validateRecordingFiles(new File(dir, mine + ".csv").getPath(), true));
        assertFalse(new File(dir, mine + ".mp4").exists() || new File(dir, mine + "-01.mp4").exists());
        assertTrue(new File(dir, mine + ".csv").exists());
        assertTrue(app.validateRecordingFiles(new File(dir, mine + ".csv").getPath(), false));
        assertFalse(new File(dir, mine + ".csv").exists() || new File(dir, mine + ".tad").exists());
        assertTrue(new File(dir, demo + " 2.csv").exists());

        // Received files are gathered in the folder given
        app.moveMatchingFiles(ext.getPath(), demo);
        assertTrue(new File(ext, demo + " 2.csv").exists() && new File(ext, demo + " 2.mp4").exists());
        assertFalse(new File(dir, demo + " 2.csv").exists());
    }
}
