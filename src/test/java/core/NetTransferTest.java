/*
 * Checks that a sender finds this JVM's receiver by scanning and sends it a session's files and
 * video, and that cancelled, missing or unanswered sends fail. Each test writes a source session
 * with session(), then startAndFind starts the receiver and scans. It picks the peer by the
 * listening ports that appeared during the start, read from /proc. After a send, finish waits for
 * the receiver to leave its Transfer status and returns the status it ended with. The receiver and
 * sender are stopped and released in finally blocks, so no listening port outlives a test.
 */
package core;

import static com.obmeno.trackaddict.AppStartTest.waitUntil;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Refusing and a receiving folder that can't be written are NetJobsTest's, through the screens
@RunWith(RobolectricTestRunner.class)
public class NetTransferTest {
    /**
     * Each test gets fresh folders that are deleted after it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The expected received names are built from this base, so the source names and the checks
     * stay in step.
     */
    private static final String BASE = "Log-20240101-120000 Test";

    /**
     * Writes a .csv, a 200000-byte .tad of the same base and an unrelated session .csv, and
     * returns the .csv path that sendSession takes; the received folder later holds exactly three
     * files, so the unrelated one must not travel.
     */
    private File session(File dir) throws Exception {
        Files.write(new File(dir, BASE + ".csv").toPath(), "# Title: Test\nTime,Lap\n0.0,0\n".getBytes());
        Files.write(new File(dir, BASE + ".tad").toPath(), new byte[200000]);
        Files.write(new File(dir, "Log-20240101-130000 Other.csv").toPath(), "x".getBytes());
        return new File(dir, BASE + ".csv");
    }

    // The TCP ports this JVM listens on: other test runs on this machine may have receivers listening too,
    // under the same device name, so the peer to use is the one whose port is ours
    public static Set<Integer> listeningPorts() throws IOException {
        // Links in /proc/self/fd name an open socket as "socket:[inode]", which is matched against
        // the inode column of /proc/net/tcp below.
        Set<String> sockets = new HashSet<String>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between listing and reading its link; it is skipped.
                sockets.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException gone) {
            }
        }
        Set<Integer> ports = new HashSet<Integer>();
        // Columns: 1 is the local hex address:port, 3 the state, where 0A is the Linux listen
        // state, and 9 the inode; the header row has "st" in column 3, so it never matches.
        for (String line : Files.readAllLines(Paths.get("/proc/net/tcp"))) {
            String[] f = line.trim().split("\\s+");
            // The port is the hex after the colon, so "0100007F:1F90" gives 8080.
            if (f[3].equals("0A") && sockets.contains("socket:[" + f[9] + "]"))
                ports.add(Integer.parseInt(f[1].substring(f[1].indexOf(':') + 1), 16));
        }
        return ports;
    }

    // The sender's peer whose port is one of ports, or -1
    public static int peer(RaceSender sender, Set<Integer> ports) {
        // Returns the first matching index.
        for (int i = 0; i < sender.getDeviceCount(); i++)
            if (ports.contains(sender.getDevicePort(i))) return i;
        return -1;
    }

    // Starts the receiver, scans, and returns "ip", "port" of the peer it is
    private static String[] startAndFind(RaceSender sender, RaceReceiver receiver, String docs) throws IOException {
        // Diffing the ports before and after the start leaves only the ports this receiver opened,
        // not listeners left in this JVM by earlier tests.
        Set<Integer> ours = listeningPorts();
        assertTrue(receiver.start(docs));
        Set<Integer> after = listeningPorts();
        after.removeAll(ours);
        sender.resetScan();
        sender.scan();
        // The scan must have finished by the time scan() returns.
        assertTrue(sender.isScanComplete());
        int i = peer(sender, after);
        assertTrue("the receiver answered the scan", i >= 0);
        return new String[] { sender.getDeviceIP(i), String.valueOf(sender.getDevicePort(i)) };
    }

    /**
     * Callers compare the result with Complete or Error.
     */
    private static int finish(RaceReceiver receiver) throws InterruptedException {
        waitUntil(() -> receiver.getStatus() != RaceReceiver.sRaceReceive_Transfer);
        return receiver.getStatusLast();
    }

    @Test
    public void senderFindsReceiverAndSendsTheSessionWithItsVideo() throws Exception {
        File docs = tmp.newFolder("docs");
        File csv = session(tmp.newFolder("src"));
        File video = new File(tmp.newFolder("video"), "20240101_120000.mp4");
        Files.write(video.toPath(), new byte[5000]);
        RaceReceiver receiver = new RaceReceiver((sender, name) -> name.equals("20240101-120000 Test"));
        RaceSender sender = new RaceSender();
        try {
            String[] peer = startAndFind(sender, receiver, docs.getPath());
            // The video goes in with the session and must arrive renamed to the session's base
            // with .mp4.
            assertEquals(RaceSender.Result_Success, sender.sendSession(peer[0], Integer.parseInt(peer[1]), csv.getPath(), true, video.getPath()));
            assertEquals(RaceReceiver.sRaceReceive_Complete, finish(receiver));
            String[] got = docs.list();
            // The listing order isn't fixed, so it is sorted before comparing.
            Arrays.sort(got);
            assertArrayEquals(new String[] { BASE + ".csv", BASE + ".mp4", BASE + ".tad" }, got);
            assertArrayEquals(Files.readAllBytes(csv.toPath()), Files.readAllBytes(new File(docs, BASE + ".csv").toPath()));
            assertEquals(200000, new File(docs, BASE + ".tad").length());
            assertEquals(5000, new File(docs, BASE + ".mp4").length());
            assertEquals(1.0f, sender.getProgress(), 0);
            assertEquals(1.0f, receiver.getProgress(), 0);
        } finally {
            receiver.stop();
            receiver.release();
            sender.release();
        }
    }

    @Test
    public void cancelledMissingOrUnansweredSendsFail() throws Exception {
        File docs = tmp.newFolder("docs");
        File csv = session(tmp.newFolder("src"));
        // asked tells the test the receiver's callback has been reached; answer holds the callback
        // until the test releases it, so the send stays pending while it is cancelled.
        final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        RaceReceiver receiver = new RaceReceiver((sender, name) -> {
            asked.countDown();
            // An interrupt ends the wait and the callback still accepts.
            try { answer.await(); } catch (InterruptedException e) { }
            return true;
        });
        final RaceSender sender = new RaceSender();
        try {
            String[] peer = startAndFind(sender, receiver, docs.getPath());
            int port = Integer.parseInt(peer[1]);

            // Cancelled while the receiving user still decides
            final AtomicInteger result = new AtomicInteger(99);
            // 99 is an initial value that the send's result must replace; sendSession blocks, so
            // it runs on its own thread.
            Thread t = new Thread(() -> result.set(sender.sendSession(peer[0], port, csv.getPath(), false, null)));
            t.start();
            // Cancels only once the receiver is asking, so the cancel lands mid-handshake.
            assertTrue(asked.await(15, TimeUnit.SECONDS));
            sender.cancel();
            t.join(15000);
            assertEquals(RaceSender.Result_Failure, result.get());
            // Releases the callback after the sender gave up; the receiver then ends in Error and
            // keeps no files.
            answer.countDown();
            assertEquals(RaceReceiver.sRaceReceive_Error, finish(receiver));
            assertEquals(0, docs.list().length);

            // No such session, nobody listening
            assertEquals(RaceSender.Result_Failure, sender.sendSession(peer[0], port, new File(csv.getParent(), "Log-none.csv").getPath(), false, null));
            // Before this, a .csv that doesn't exist fails to send; the test then waits for
            // Stopped so the port is closed before the last send, which fails because nobody
            // listens.
            receiver.stop();
            waitUntil(() -> receiver.getStatus() == RaceReceiver.sRaceReceive_Stopped);
            assertEquals(RaceSender.Result_Failure, sender.sendSession(peer[0], port, csv.getPath(), false, null));
        } finally {
            receiver.stop();
            receiver.release();
            sender.release();
        }
    }
}
