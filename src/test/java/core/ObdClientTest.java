package core;

import static com.obmeno.trackaddict.AppStartTest.waitUntil;
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObdClientTest {
    static final String VIN = "1G1JC5444R7252367";
    static final long RPM = 0x100000CL, COOLANT = 0x1000005L, MAP = 0x100000BL;

    /**
     * An ELM327-style adapter on a loopback server (CAN 11/500, no headers): PIDs 05, 0C, 0D and 2F,
     * codes P0301 and P0420 until mode 04, the VIN as a multi-frame answer. Each accepted client gets
     * the next proxy status line first, if any; after one without CONNECT the client must hang up.
     * DevicesInputsTest's adapter too.
     */
    public static class Elm extends Thread {
        public final ServerSocket server;
        final String[] statusLines;
        public final StringBuffer received = new StringBuffer();
        volatile boolean codes = true;
        public volatile String supported = "410008180001";     // the answer to 0100: PIDs 05, 0C, 0D and 20

        public Elm(ServerSocket server, String... statusLines) {
            this.server = server;
            this.statusLines = statusLines;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            for (int n = 0; !server.isClosed(); n++) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    boolean linked = n >= statusLines.length || statusLines[n].contains("CONNECT");
                    if (n < statusLines.length) out.write(statusLines[n].getBytes("ISO-8859-1"));
                    StringBuilder cmd = new StringBuilder();
                    for (int c; (c = in.read()) >= 0; ) {
                        received.append((char) c);
                        if (!linked) continue;
                        if (c != '\r') { cmd.append((char) c); continue; }
                        out.write((answer(cmd.toString()) + "\r\r>").getBytes("ISO-8859-1"));
                        cmd.setLength(0);
                    }
                } catch (IOException e) {
                }
            }
        }

        // How often the client has sent cmd
        public int asked(String cmd) {
            return received.toString().split(cmd + "\r", -1).length - 1;
        }

        String answer(String cmd) {
            switch (cmd) {
                case "ATZ": return "\r\rELM327 v1.5";
                case "ATDPN": return "A6";
                case "ATDP": return "AUTO, ISO 15765-4 (CAN 11/500)";
                case "0100": return "SEARCHING...\r" + supported;
                case "0120": return "412000020000";
                case "0105": return "41055A";
                case "010C": return "410C1AF8";
                case "03": return codes ? "430203010420" : "4300";
                case "04": codes = false; return "44";
                case "0902":
                    StringBuilder hex = new StringBuilder("490201");
                    for (char ch : VIN.toCharArray()) hex.append(String.format("%02X", (int) ch));
                    return "014\r0:" + hex.substring(0, 12) + "\r1:" + hex.substring(12, 26) + "\r2:" + hex.substring(26);
            }
            return cmd.startsWith("AT") ? "OK" : "NO DATA";
        }
    }

    // Reaching the adapter, the channel list, polling, the protocol and the codes are DevicesInputsTest's,
    // through the screens
    @Test
    public void wifiAdapterGivesTheVinPolledValuesInEitherUnitAndTheCodesTexts() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Elm(server);
        List<float[]> updates = new CopyOnWriteArrayList<>();
        OBD obd = new OBD(updates::add, OBD.ObdDev_ElmWifi, new long[] {RPM, MAP}, true, true, true, true, true, false,
                "127.0.0.1:" + server.getLocalPort());
        try {
            waitUntil(() -> obd.getStatus() >= OBD.ObdStat_Ready);
            long compat = obd.getVehicleCompat();
            assertEquals("", obd.getChannelLabel(0x1000001L, compat, false, true));
            assertEquals(VIN, obd.getVehicleVIN());

            // Each round reaches the delegate; a channel the vehicle lacks keeps 0
            waitUntil(() -> updates.size() >= 2);
            assertArrayEquals(new float[] {1726f, 0f}, updates.get(1), 0.01f);

            // Values come in the unit system of the last label/unit query
            assertEquals("°F", obd.getChannelUnit(COOLANT, compat, true));
            assertEquals(122f, obd.getData(COOLANT).value, 0.01f);
            assertEquals("Coolant Temp (°C)", obd.getChannelLabel(COOLANT, compat, false, true));
            OBD.DataReturn coolant = obd.getData(COOLANT);
            assertTrue(coolant.success);
            assertEquals(50f, coolant.value, 0.01f);
            assertFalse(obd.getData(MAP).success);
        } finally {
            server.close();
        }
        // Not released: the test run's JVM exits with this client still running, as the app's Close Plug-in
        // does, and must end normally
    }

    @Test
    public void proxyNotFoundIsRetriedUntilItConnectsAndClosedWithTheCloseSequence() throws Exception {
        ServerSocket server = null;
        for (int port = 60089; server == null && port < 60099; port++) {
            try { server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress()); } catch (IOException e) { }
        }
        assertNotNull("no free proxy port", server);
        Elm proxy = new Elm(server, "[BT NOT FOUND]\r\n", "[BT CONNECT: (00:11:22:33:44:55) \"OBDII\"]\r\n");
        OBD obd = new OBD(null, OBD.ObdDev_ElmBt, null, true, true, true, true, true, false, "");
        try {
            waitUntil(() -> obd.getLastAttemptInfo().contains("adapter not found"));
            assertTrue(obd.getStatus() < OBD.ObdStat_ConnDeviceB);
            waitUntil(() -> obd.getStatus() >= OBD.ObdStat_Ready);
            assertTrue(obd.getLastAttemptInfo().contains("\"OBDII\": ELM327 v1.5"));
        } finally {
            obd.release();
        }
        waitUntil(() -> proxy.received.toString().endsWith("+++CLOSE###\0"));
        server.close();
    }
}
