package core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTransferTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String BASE = "Log-20240101-120000 Test";

    private File session(File dir) throws Exception {
        Files.write(new File(dir, BASE + ".csv").toPath(), "# Title: Test\nTime,Lap\n0.0,0\n".getBytes());
        Files.write(new File(dir, BASE + ".tad").toPath(), new byte[200000]);
        Files.write(new File(dir, "Log-20240101-130000 Other.csv").toPath(), "x".getBytes());
        return new File(dir, BASE + ".csv");
    }

    private static Set<String> scan(RaceSender sender) {
        sender.resetScan();
        sender.scan();
        assertTrue(sender.isScanComplete());
        Set<String> peers = new HashSet<>();
        for (int i = 0; i < sender.getDeviceCount(); i++)
            peers.add(sender.getDeviceIP(i) + " " + sender.getDevicePort(i));
        return peers;
    }

    // Starts the receiver and returns "ip port" of the one peer that appeared with it
    private static String[] startAndFind(RaceSender sender, RaceReceiver receiver, String docs) {
        Set<String> before = scan(sender);
        assertTrue(receiver.start(docs));
        Set<String> after = scan(sender);
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.iterator().next().split(" ");
    }

    private static int finish(RaceReceiver receiver) throws InterruptedException {
        while (receiver.getStatus() == RaceReceiver.sRaceReceive_Transfer) Thread.sleep(20);
        return receiver.getStatusLast();
    }

    @Test
    public void senderFindsReceiverAndSendsTheSessionOnlyWhenAccepted() throws Exception {
        File src = tmp.newFolder("src"), docs = tmp.newFolder("docs");
        File csv = session(src);
        File video = new File(tmp.newFolder("video"), "20240101_120000.mp4");
        Files.write(video.toPath(), new byte[5000]);
        final List<String> offers = new ArrayList<>();
        final AtomicInteger answers = new AtomicInteger(0);   // first call refuses, the next accept
        RaceReceiver receiver = new RaceReceiver((sender, name) -> {
            offers.add(name);
            return answers.getAndIncrement() > 0;
        });
        RaceSender sender = new RaceSender();
        try {
            String[] peer = startAndFind(sender, receiver, docs.getPath());
            int port = Integer.parseInt(peer[1]);

            assertEquals(RaceSender.Result_Failure, sender.sendSession(peer[0], port, csv.getPath(), true, video.getPath()));
            assertEquals(RaceReceiver.sRaceReceive_Cancel, finish(receiver));
            assertEquals(0, docs.list().length);

            assertEquals(RaceSender.Result_Success, sender.sendSession(peer[0], port, csv.getPath(), true, video.getPath()));
            assertEquals(RaceReceiver.sRaceReceive_Complete, finish(receiver));
            assertEquals(Arrays.asList("20240101-120000 Test", "20240101-120000 Test"), offers);
            String[] got = docs.list();
            Arrays.sort(got);
            assertArrayEquals(new String[] { BASE + ".csv", BASE + ".mp4", BASE + ".tad" }, got);
            assertArrayEquals(Files.readAllBytes(csv.toPath()), Files.readAllBytes(new File(docs, BASE + ".csv").toPath()));
            assertEquals(200000, new File(docs, BASE + ".tad").length());
            assertEquals(1.0f, sender.getProgress(), 0);
            assertEquals(1.0f, receiver.getProgress(), 0);
        } finally {
            receiver.stop();
            receiver.release();
            receiver.release();
            sender.release();
            sender.release();
        }
    }

    @Test
    public void cancelAndWriteFailureLeaveNothing() throws Exception {
        File src = tmp.newFolder("src");
        File csv = session(src);
        File notADir = tmp.newFile("docs");
        final CountDownLatch answer = new CountDownLatch(1);
        RaceReceiver receiver = new RaceReceiver((sender, name) -> {
            try { answer.await(); } catch (InterruptedException e) { }
            return true;
        });
        final RaceSender sender = new RaceSender();
        try {
            String[] peer = startAndFind(sender, receiver, notADir.getPath());
            int port = Integer.parseInt(peer[1]);

            // Cancelled while the receiving user still decides
            final AtomicInteger result = new AtomicInteger(99);
            Thread t = new Thread(() -> result.set(sender.sendSession(peer[0], port, csv.getPath(), false, null)));
            t.start();
            Thread.sleep(300);
            sender.cancel();
            t.join(2000);
            assertEquals(RaceSender.Result_Failure, result.get());
            answer.countDown();
            assertEquals(RaceReceiver.sRaceReceive_Error, finish(receiver));

            // Accepted into a documents folder that can't be written
            assertEquals(RaceSender.Result_Failure, sender.sendSession(peer[0], port, csv.getPath(), false, null));
            assertEquals(RaceReceiver.sRaceReceive_ErrorWrite, finish(receiver));

            // No such session, nobody listening
            assertEquals(RaceSender.Result_Failure, sender.sendSession(peer[0], port, new File(src, "Log-none.csv").getPath(), false, null));
            receiver.stop();
            Thread.sleep(300);
            assertEquals(RaceReceiver.sRaceReceive_Stopped, receiver.getStatus());
            assertEquals(RaceSender.Result_Failure, sender.sendSession(peer[0], port, csv.getPath(), false, null));
        } finally {
            receiver.stop();
            receiver.release();
            sender.release();
        }
    }
}
