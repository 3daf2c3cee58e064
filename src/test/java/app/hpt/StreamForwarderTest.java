/*
 * Checks that a StreamForwarder reading input that contains its terminate sequence copies the
 * bytes before that sequence to the output and drops the rest, then reports itself terminated and
 * as having written.
 */
package app.hpt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamForwarderTest {
    @Test
    public void forwardsUntilTheCloseSequenceSplitAcrossReads() {
        // The OBD proxies end a link with the close sequence; bytes before it are forwarded.
        byte[] data = ("ATZ\rELM327\r" + StreamForwarder.terminateSequence + "after").getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamForwarder forwarder = new StreamForwarder(5, new ByteArrayInputStream(data), out, "test", 0);
        // Calling run() directly keeps the forwarding on the test thread, so the assertions below
        // see its finished state.
        forwarder.run();
        assertTrue(forwarder.terminated);
        assertTrue(forwarder.hasWritten());
        assertTrue(out.toString().startsWith("ATZ\rELM327\r"));
        // Text after the terminate sequence must never reach the output.
        assertFalse(out.toString().contains("after"));
    }
}
