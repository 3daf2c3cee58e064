package com.obmeno.trackaddict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import telemetry.TelemetryServer;

// The network jobs from the start: a session sent over the LAN from the app to itself, the live-telemetry
// ID from the server stand-in
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {
    static final String DEMO = "Log-20190107-120000 Demo.csv";

    // Runs the main looper until done holds, for at most 10 s
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Waits for the dialog whose message starts with text and taps its button
    static void answer(String text, int button) throws Exception {
        idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(text));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The TCP ports this JVM listens on: other test runs on this machine may have a Sessions tab open too,
    // under the same device name, so the peer to tap is the one whose port is ours
    static Set<Integer> listeningPorts() throws Exception {
        Set<String> sockets = new HashSet<String>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                sockets.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException gone) {
            }
        }
        Set<Integer> ports = new HashSet<Integer>();
        for (String line : Files.readAllLines(Paths.get("/proc/net/tcp"))) {
            String[] f = line.trim().split("\\s+");
            if (f[3].equals("0A") && sockets.contains("socket:[" + f[9] + "]"))
                ports.add(Integer.parseInt(f[1].substring(f[1].indexOf(':') + 1), 16));
        }
        return ports;
    }

    ActivityController<SessionsActivity> sessions;

    // The screens close; a receiver left listening (ReceiveActivity was started) would answer the next scan
    @After
    public void close() {
        AppStartTest.closeAll();
        OurApp app = (OurApp) RuntimeEnvironment.getApplication();
        if (app.raceReceiver != null) app.raceReceiver.stop();
    }

    // From the start: Options sets external storage for new (and received) sessions, the Sessions tab
    // listens, the demo session is opened and shared over WiFi; the transfer screen finds the Sessions tab
    // and offers the session to it
    void offerDemoToSessionsTab(File received) throws Exception {
        OurApp app = (OurApp) RuntimeEnvironment.getApplication();
        Activity setup = AppStartTest.start();
        setup.findViewById(R.id.button_options).performClick();
        AppStartTest.open(shadowOf(setup).getNextStartedActivity()).findViewById(R.id.button_storage_external).performClick();
        setup.findViewById(R.id.image_sessions_button).performClick();
        sessions = AppStartTest.build(SessionsActivity.class, shadowOf(setup).getNextStartedActivity()).setup();
        assertEquals(0, received.list().length);

        ListView list = sessions.get().findViewById(R.id.list_sessions);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity file = AppStartTest.open(shadowOf(sessions.get()).getNextStartedActivity());
        assertTrue(file.getIntent().getStringExtra("FilePath").endsWith(DEMO));
        file.findViewById(R.id.button_share).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(share).clickOnItem(Arrays.asList(shadowOf(share).getItems()).indexOf("WiFi Transfer \nto TrackAddict or RaceRender"));

        Activity transfer = AppStartTest.open(shadowOf(file).getNextStartedActivity());
        TextView status = transfer.findViewById(R.id.text_peers);
        idleUntil(() -> status.getText().toString().matches(" \\d+ DEVICES?"));
        ListView peers = transfer.findViewById(R.id.list_peers);
        Set<Integer> own = listeningPorts();
        int peer = 0;
        while (!own.contains(app.raceSender.getDevicePort(peer))) peer++;
        assertTrue(peers.getAdapter().getItem(peer).toString().endsWith(" - TrackAddict"));
        peers.performItemClick(peers.getAdapter().getView(peer, null, peers), peer, peer);
    }

    @Test
    public void sessionSentFromTheShareMenuIsListedByTheSessionsTabThatAcceptsIt() throws Exception {
        OurApp app = (OurApp) RuntimeEnvironment.getApplication();
        File sent = new File(app.getDefaultDocsDir(), DEMO), received = new File(app.getExternalDocsDir());
        offerDemoToSessionsTab(received);
        answer("Receive session data from ", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("?  Session: 20190107-120000 Demo"));

        // The copy lands in the receiving folder before ReceiveActivity gathers the session there
        idleUntil(() -> app.raceReceiver.getStatusLast() == 3);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(received, DEMO).toPath()));
        assertTrue(sent.exists());
        answer("Transfer Complete!", DialogInterface.BUTTON_POSITIVE);
        assertNull(app.raceSender);

        Intent next = shadowOf(sessions.get()).getNextStartedActivity();
        Activity receive = AppStartTest.open(next);
        assertTrue(((TextView) receive.findViewById(R.id.text_desc)).getText().toString().startsWith("Receiving '20190107-120000 Demo' from "));
        idleUntil(receive::isFinishing);
        sessions.pause().resume();
        assertEquals(Arrays.asList(DEMO + ";e"), Arrays.asList(app.listAllFiles()));
        assertTrue(AppStartTest.texts(sessions.get().getWindow().getDecorView(), new ArrayList<String>()).contains("SESSIONS (1)"));
        ListView list = sessions.get().findViewById(R.id.list_sessions);
        assertEquals("Demo", AppStartTest.texts(list.getAdapter().getView(0, null, list), new ArrayList<String>()).get(0).trim());
    }

    @Test
    public void refusedSessionLeavesNothing() throws Exception {
        OurApp app = (OurApp) RuntimeEnvironment.getApplication();
        File received = new File(app.getExternalDocsDir());
        offerDemoToSessionsTab(received);
        answer("Receive session data from ", DialogInterface.BUTTON_NEGATIVE);
        answer("Transfer Failed!", DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, received.list().length);
        assertNull(shadowOf(sessions.get()).getNextStartedActivity());
        assertEquals(Arrays.asList(DEMO + ";i"), Arrays.asList(app.listAllFiles()));
    }

    @Test
    public void receivingFolderThatCannotBeWrittenKeepsNothing() throws Exception {
        OurApp app = (OurApp) RuntimeEnvironment.getApplication();
        File received = new File(app.getExternalDocsDir());
        offerDemoToSessionsTab(received);
        assertTrue(received.delete());
        answer("Receive session data from ", DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> app.raceReceiver.getStatusLast() == 6);
        Activity receive = AppStartTest.open(shadowOf(sessions.get()).getNextStartedActivity());
        answer("Failed to write data! Do you have enough free space available?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(receive.isFinishing());
        assertFalse(received.exists());
        assertEquals(Arrays.asList(DEMO + ";i"), Arrays.asList(app.listAllFiles()));
    }

    // The Options screen's row stops at the licence gate; the screen itself, started by its intent, gets
    // an ID from the server stand-in, shows it and deletes it
    @Test
    public void streamingScreenGetsAnIdFromTheServerAndDeletesIt() throws Exception {
        Activity setup = AppStartTest.start();
        setup.findViewById(R.id.button_options).performClick();
        Activity options = AppStartTest.open(shadowOf(setup).getNextStartedActivity());
        options.findViewById(R.id.button_telemetry).performClick();
        answer("The live telemetry feature requires an upgrade.", DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(options).getNextStartedActivity());

        OurApp app = (OurApp) RuntimeEnvironment.getApplication();
        TelemetryServer server = new TelemetryServer();
        System.setProperty("telemetry.server", server.address());
        try {
            Activity streaming = AppStartTest.open(new Intent(options, StreamingActivity.class));
            TextView id = streaming.findViewById(R.id.text_private_id);
            idleUntil(() -> id.getText().toString().matches("\\d{9}"));
            assertEquals(server.ids.keySet(), Collections.singleton(app.streamId));
            assertEquals(String.format("%09d", app.streamId), id.getText().toString());
            assertEquals(String.format("%09d", server.ids.get(app.streamId)[1]),
                    ((TextView) streaming.findViewById(R.id.text_passcode_num)).getText().toString());

            streaming.findViewById(R.id.button_delete).performClick();
            answer("Delete ID?", DialogInterface.BUTTON_POSITIVE);
            assertTrue(server.ids.isEmpty());
            assertEquals(0, app.streamId);
            assertTrue(streaming.isFinishing());
        } finally {
            System.clearProperty("telemetry.server");
            server.close();
        }
    }

    @Test
    public void streamingScreenWithoutServerSaysSoAndKeepsNoId() throws Exception {
        Activity streaming = AppStartTest.open(new Intent(RuntimeEnvironment.getApplication(), StreamingActivity.class));
        answer("Failed to get new ID from server. Are you connected to the Internet?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Not Set", ((TextView) streaming.findViewById(R.id.text_private_id)).getText().toString());
        assertEquals(0, ((OurApp) streaming.getApplicationContext()).streamId);
    }
}
