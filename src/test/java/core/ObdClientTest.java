package core;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
     */
    static class Elm extends Thread {
        final ServerSocket server;
        final String[] statusLines;
        final StringBuffer received = new StringBuffer();
        volatile boolean codes = true;

        Elm(ServerSocket server, String... statusLines) {
            this.server = server;
            this.statusLines = statusLines;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            for (int n = 0; ; n++) {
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
                    return;
                }
            }
        }

        String answer(String cmd) {
            switch (cmd) {
                case "ATZ": return "\r\rELM327 v1.5";
                case "ATDPN": return "A6";
                case "ATDP": return "AUTO, ISO 15765-4 (CAN 11/500)";
                case "0100": return "SEARCHING...\r410008180001";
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

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void wifiAdapterReachesReadyPollsReadsAndClearsCodes() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Elm(server);
        List<float[]> updates = new CopyOnWriteArrayList<>();
        OBD obd = new OBD(updates::add, OBD.ObdDev_ElmWifi, new long[] {RPM, MAP}, true, true, true, true, true, false,
                "127.0.0.1:" + server.getLocalPort());
        try {
            waitFor(() -> obd.getStatus() >= OBD.ObdStat_Ready);
            long compat = obd.getVehicleCompat();
            // The supported PIDs from both bitmaps, as ObdActivity lists them
            assertTrue(obd.isSaePidSupported(0x0C));
            assertTrue(obd.isSaePidSupported(0x2F));
            assertFalse(obd.isSaePidSupported(0x0B));
            assertEquals("Engine RPM (RPM)", obd.getChannelLabel(RPM, compat, false, true));
            assertEquals("", obd.getChannelLabel(0x1000001L, compat, false, true));
            assertEquals("ISO 15765-4 (CAN 11/500)", obd.getProtocol());
            assertEquals(VIN, obd.getVehicleVIN());

            // Each round reaches the delegate; a channel the vehicle lacks keeps 0
            waitFor(() -> updates.size() >= 2);
            assertArrayEquals(new float[] {1726f, 0f}, updates.get(1), 0.01f);

            // Values come in the unit system of the last label/unit query
            assertEquals("°F", obd.getChannelUnit(COOLANT, compat, true));
            assertEquals(122f, obd.getData(COOLANT).value, 0.01f);
            assertEquals("Coolant Temp (°C)", obd.getChannelLabel(COOLANT, compat, false, true));
            OBD.DataReturn coolant = obd.getData(COOLANT);
            assertTrue(coolant.success);
            assertEquals(50f, coolant.value, 0.01f);
            assertFalse(obd.getData(MAP).success);

            OBD.DtcReturn dtc = obd.getDTC();
            assertEquals("P0301, P0420", dtc.codes);
            assertTrue(dtc.desc.contains("P0301: Cylinder 1 misfire detected"));
            assertTrue(obd.resetDTC());
            assertEquals("", obd.getDTC().codes);
        } finally {
            obd.release();
            server.close();
        }
        obd.release();
    }

    @Test
    public void withNoAdapterTheStatusStaysNotConnected() throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = free.getLocalPort();
        free.close();
        OBD obd = new OBD(null, OBD.ObdDev_ElmWifi, null, true, true, true, true, true, false, "127.0.0.1:" + port);
        try {
            waitFor(() -> obd.getLastAttemptInfo().contains("no connection"));
            Thread.sleep(300);
            assertTrue(obd.getStatus() < OBD.ObdStat_ConnDeviceA);
            assertNull(obd.getDTC());
            assertFalse(obd.resetDTC());
            assertFalse(obd.getData(RPM).success);
        } finally {
            obd.release();
        }
    }

    @Test
    public void proxyNotFoundIsRetriedUntilItConnectsAndClosedWithTheCloseSequence() throws Exception {
        ServerSocket server = null;
        for (int port = 60089; server == null && port < 60099; port++) {
            try { server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress()); } catch (IOException e) { }
        }
        Elm proxy = new Elm(server, "[BT NOT FOUND]\r\n", "[BT CONNECT: (00:11:22:33:44:55) \"OBDII\"]\r\n");
        OBD obd = new OBD(null, OBD.ObdDev_ElmBt, null, true, true, true, true, true, false, "");
        try {
            waitFor(() -> obd.getLastAttemptInfo().contains("adapter not found"));
            assertTrue(obd.getStatus() < OBD.ObdStat_ConnDeviceB);
            waitFor(() -> obd.getStatus() >= OBD.ObdStat_Ready);
            assertTrue(obd.getLastAttemptInfo().contains("\"OBDII\": ELM327 v1.5"));
        } finally {
            obd.release();
        }
        waitFor(() -> proxy.received.toString().endsWith("+++CLOSE###\0"));
        server.close();
    }
}
