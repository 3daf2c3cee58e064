package core;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telemetry.TelemetryServer;

@RunWith(RobolectricTestRunner.class)
public class NetTelemetryTest {
    @Test
    public void newIdFromTheServerAndDeleted() throws Exception {
        TelemetryServer server = new TelemetryServer();
        System.setProperty("telemetry.server", server.address());
        try {
            LiveTelemetry.NewID first = LiveTelemetry.getNewID(0, 0);
            assertNotNull(first);
            assertEquals(first.publicID, server.ids.get(first.id)[0]);
            assertEquals(first.passcode, server.ids.get(first.id)[1]);

            // A change replaces the ID; the old one is gone and can't be exchanged again
            LiveTelemetry.NewID second = LiveTelemetry.getNewID(first.id, first.passcode);
            assertNotNull(second);
            assertEquals(server.ids.keySet(), java.util.Collections.singleton(second.id));
            assertNull(LiveTelemetry.getNewID(first.id, first.passcode));

            LiveTelemetry.deleteID(second.id, second.passcode);
            assertTrue(server.ids.isEmpty());
        } finally {
            System.clearProperty("telemetry.server");
            server.close();
        }
        // No server set: no ID
        assertNull(LiveTelemetry.getNewID(0, 0));
    }
}
