/*
 * Checks that TranscodeOutputStream decodes the bytes written to it with one charset and
 * re-encodes them with another into a ByteArrayOutputStream. A multi-byte sequence split across
 * writes is held back until its last byte arrives, and an unfinished one is decided at close. Each
 * test builds its stream through the stream helper, which pairs a fresh decoder and encoder over
 * the shared sink, and reads the sink only after close.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TranscodeOutputStreamTest {

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty sink.
     */
    private final ByteArrayOutputStream sink = new ByteArrayOutputStream();

    private TranscodeOutputStream stream(Charset in, Charset out) {
        return new TranscodeOutputStream(in.newDecoder(), out.newEncoder(), sink);
    }

    @Test
    public void transcodesUtf8ToLatin1ByteByByte() throws IOException {
        TranscodeOutputStream out = stream(StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1);
        for (byte b : "caf\u00e9 \u00fc".getBytes(StandardCharsets.UTF_8)) {
            out.write(b); // the two-byte sequences are split across writes
        }
        out.close();
        assertArrayEquals("caf\u00e9 \u00fc".getBytes(StandardCharsets.ISO_8859_1), sink.toByteArray());
    }

    @Test
    public void writeLargerThanBuffersWithSequenceOnChunkBoundary() throws IOException {
        StringBuilder text = new StringBuilder();
        // BB_SIZE - 1 ASCII bytes put the first byte of the three-byte euro sign last in the first
        // chunk; with 4096 it sits at index 4095 and its other two bytes open the next chunk.
        for (int i = 0; i < TranscodeOutputStream.BB_SIZE - 1; i++) {
            text.append('a');
        }
        text.append("\u20ac"); // three bytes: straddles the first 4096 byte chunk
        for (int i = 0; i < 3000; i++) {
            text.append("\u00e9x");
        }
        byte[] utf8 = text.toString().getBytes(StandardCharsets.UTF_8);
        // The data is copied to offset 2 of an array four bytes longer, so the write must honour a
        // non-zero offset and a length short of the array's end.
        byte[] padded = new byte[utf8.length + 4];
        System.arraycopy(utf8, 0, padded, 2, utf8.length);

        TranscodeOutputStream out = stream(StandardCharsets.UTF_8, StandardCharsets.UTF_16BE);
        out.write(padded, 2, utf8.length);
        out.close();
        assertEquals(text.toString(), new String(sink.toByteArray(), StandardCharsets.UTF_16BE));
    }

    @Test
    public void closeDecodesTailAndEndsTheStream() throws IOException {
        TranscodeOutputStream out = stream(StandardCharsets.UTF_16BE, StandardCharsets.UTF_8);
        byte[] bytes = "ok\ud83d\ude00".getBytes(StandardCharsets.UTF_16BE);
        // In UTF-16BE "ok" takes four bytes, so byte five is the first half of the high surrogate.
        out.write(bytes, 0, 5); // "ok" and half of the high surrogate
        out.write(bytes, 5, bytes.length - 5);
        out.close();
        assertEquals("ok\ud83d\ude00", new String(sink.toByteArray(), StandardCharsets.UTF_8));
        out.close(); // a second close does nothing
        try {
            out.write('x');
            fail("write after close");
        }
        catch (IOException expected) {
        }
    }

    @Test
    public void malformedInputFails() throws IOException {
        TranscodeOutputStream bad = stream(StandardCharsets.UTF_8, StandardCharsets.UTF_8);
        try {
            // 0xff never occurs in UTF-8, so the error comes from the write itself and does not
            // wait for close.
            bad.write(new byte[] {'a', (byte) 0xff}, 0, 2);
            fail("invalid byte");
        }
        catch (MalformedInputException expected) {
        }

        TranscodeOutputStream partial = stream(StandardCharsets.UTF_8, StandardCharsets.UTF_8);
        // 0xc3 opens a two-byte sequence, so the write keeps it pending and only close can find it
        // unfinished.
        partial.write(new byte[] {'a', (byte) 0xc3}, 0, 2); // incomplete at the end
        try {
            partial.close();
            fail("partial sequence at close");
        }
        catch (MalformedInputException expected) {
        }
        // The complete "a" before the pending byte still reached the sink.
        assertEquals("a", sink.toString("UTF-8"));
        try {
            // Even though close threw, the stream counts as closed.
            partial.write('b');
            fail("closed even though close failed");
        }
        catch (IOException expected) {
        }
        try {
            // Offset 1 plus length 2 runs past the two-byte array, and the bounds error is raised
            // although the stream is closed.
            partial.write(new byte[2], 1, 2);
            fail();
        }
        catch (IndexOutOfBoundsException expected) {
        }
    }
}
