package com.obmeno.trackaddict;

import static com.obmeno.trackaddict.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import core.NetTransferTest;

import telemetry.TelemetryServer;

// The network jobs from the start: a session sent over the LAN from the app to itself, the live-telemetry
// ID from the server stand-in
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {
    static final String DEMO = "Log-20190107-120000 Demo.csv";

    // Waits for the dialog whose message starts with text and taps its button
    static void answer(String text, int button) throws Exception {
        waitUntil(() -> dialog() != null && dialog().isShowing() && message().startsWith(text));
        press(button);
    }

    ActivityController<SessionsActivity> sessions;

    // The screens close; a receiver left listening (ReceiveActivity was started) would answer the next scan
    @After
    public void close() {
        closeAll();
        if (app().raceReceiver != null) app().raceReceiver.stop();
    }

    // From the start: Options sets external storage for new (and received) sessions, the Sessions tab
    // listens, the demo session is opened and shared over WiFi; the transfer screen finds the Sessions tab
    // and offers the session to it
    void offerDemoToSessionsTab(File received) throws Exception {
        OurApp app = app();
        Activity setup = start();
        tap(setup, R.id.button_options).findViewById(R.id.button_storage_external).performClick();
        setup.findViewById(R.id.image_sessions_button).performClick();
        sessions = next(setup);
        assertEquals(0, received.list().length);

        ListView list = sessions.get().findViewById(R.id.list_sessions);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity file = next(sessions.get()).get();
        assertTrue(file.getIntent().getStringExtra("FilePath").endsWith(DEMO));
        file.findViewById(R.id.button_share).performClick();
        ShadowAlertDialog share = shadowOf(dialog());
        share.clickOnItem(Arrays.asList(share.getItems()).indexOf("WiFi Transfer \nto TrackAddict or RaceRender"));

        Activity transfer = next(file).get();
        waitUntil(() -> text(transfer, R.id.text_peers).matches(" \\d+ DEVICES?"));
        ListView peers = transfer.findViewById(R.id.list_peers);
        // Other test runs on this machine may list their own Sessions tabs too: the one to tap is ours
        int peer = NetTransferTest.peer(app.raceSender, NetTransferTest.listeningPorts());
        assertTrue("our Sessions tab is listed", peer >= 0);
        assertTrue(peers.getAdapter().getItem(peer).toString().endsWith(" - TrackAddict"));
        peers.performItemClick(peers.getAdapter().getView(peer, null, peers), peer, peer);
    }

    @Test
    public void sessionSentFromTheShareMenuIsListedByTheSessionsTabThatAcceptsIt() throws Exception {
        OurApp app = app();
        File sent = new File(app.getDefaultDocsDir(), DEMO), received = new File(app.getExternalDocsDir());
        offerDemoToSessionsTab(received);
        answer("Receive session data from ", DialogInterface.BUTTON_POSITIVE);
        assertTrue(message().endsWith("?  Session: 20190107-120000 Demo"));

        // The copy lands in the receiving folder before ReceiveActivity gathers the session there
        waitUntil(() -> app.raceReceiver.getStatusLast() == 3);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(received, DEMO).toPath()));
        assertTrue(sent.exists());
        answer("Transfer Complete!", DialogInterface.BUTTON_POSITIVE);
        assertNull(app.raceSender);

        Activity receive = next(sessions.get()).get();
        assertTrue(text(receive, R.id.text_desc).startsWith("Receiving '20190107-120000 Demo' from "));
        waitUntil(receive::isFinishing);
        sessions.pause().resume();
        assertEquals(Arrays.asList(DEMO + ";e"), Arrays.asList(app.listAllFiles()));
        assertTrue(texts(sessions.get()).contains("SESSIONS (1)"));
        ListView list = sessions.get().findViewById(R.id.list_sessions);
        assertEquals("Demo", texts(list.getAdapter().getView(0, null, list), new ArrayList<String>()).get(0).trim());
    }

    @Test
    public void refusedSessionLeavesNothing() throws Exception {
        OurApp app = app();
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
        OurApp app = app();
        File received = new File(app.getExternalDocsDir());
        offerDemoToSessionsTab(received);
        assertTrue(received.delete());
        answer("Receive session data from ", DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> app.raceReceiver.getStatusLast() == 6);
        Activity receive = next(sessions.get()).get();
        answer("Failed to write data! Do you have enough free space available?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(receive.isFinishing());
        assertFalse(received.exists());
        assertEquals(Arrays.asList(DEMO + ";i"), Arrays.asList(app.listAllFiles()));
    }

    // The Options screen's row stops at the licence gate; the screen itself, started by its intent, gets
    // an ID from the server stand-in, shows it, changes it and deletes it
    @Test
    public void streamingScreenGetsChangesAndDeletesAnIdOnTheServer() throws Exception {
        Activity options = tap(start(), R.id.button_options);
        options.findViewById(R.id.button_telemetry).performClick();
        answer("The live telemetry feature requires an upgrade.", DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(options).getNextStartedActivity());

        OurApp app = app();
        TelemetryServer server = new TelemetryServer();
        System.setProperty("telemetry.server", server.address());
        try {
            Activity streaming = open(new Intent(options, StreamingActivity.class));
            waitUntil(() -> text(streaming, R.id.text_private_id).matches("\\d{9}"));
            assertEquals(server.ids.keySet(), Collections.singleton(app.streamId));
            assertEquals(String.format("%09d", app.streamId), text(streaming, R.id.text_private_id));
            assertEquals(String.format("%09d", server.ids.get(app.streamId)[1]), text(streaming, R.id.text_passcode_num));

            // A change replaces the ID on the server
            int first = app.streamId;
            streaming.findViewById(R.id.button_reset).performClick();
            answer("Change ID?", DialogInterface.BUTTON_POSITIVE);
            waitUntil(() -> text(streaming, R.id.text_private_id).matches("\\d{9}") && app.streamId != first);
            assertEquals(server.ids.keySet(), Collections.singleton(app.streamId));
            assertEquals(String.format("%09d", app.streamId), text(streaming, R.id.text_private_id));

            // A recording with live telemetry on streams its columns, then its samples, under the ID
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            app.streamMode = 1;
            app.startDataRecording(true);
            for (int i = 0; server.stream.size() < 2; i++) {
                assertTrue("streamed in 15 s", i < 150);
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(DevicesRecordingTest.fix(i));
                DevicesRecordingTest.idle(100);
            }
            app.startDataRecording(false);
            assertTrue(server.stream.get(0).startsWith("F\tTime\t"));
            assertTrue(server.stream.get(1).startsWith("S\t"));

            streaming.findViewById(R.id.button_delete).performClick();
            answer("Delete ID?", DialogInterface.BUTTON_POSITIVE);
            waitUntil(server.ids::isEmpty);
            assertEquals(0, app.streamId);
            assertTrue(streaming.isFinishing());
        } finally {
            System.clearProperty("telemetry.server");
            server.close();
        }
    }

    @Test
    public void streamingScreenWithoutServerSaysSoAndKeepsNoId() throws Exception {
        Activity streaming = open(new Intent(app(), StreamingActivity.class));
        answer("Failed to get new ID from server. Are you connected to the Internet?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Not Set", text(streaming, R.id.text_private_id));
        assertEquals(0, app().streamId);
    }
}
