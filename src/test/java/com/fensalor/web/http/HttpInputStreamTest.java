/*
 * Tests the HTTP request body stream alone. Chunked bodies are fed through a byte-array stream.
 * Fixed-length bodies are handed over from connection buffers through fillBuffer with no
 * underlying stream.
 */
package com.fensalor.web.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class HttpInputStreamTest {
    /**
     * Wraps the string as a chunked body; the second constructor argument is unused by these
     * tests.
     */
    private static HttpInputStream chunked(String body) {
        HttpInputStream in = new HttpInputStream(new ByteArrayInputStream(body.getBytes()), null);
        in.setChunked(true);
        return in;
    }

    @Test
    public void decodesChunksUpToTheLastOne() throws IOException {
        // Sizes are hex, so a takes 10 bytes. Reading stops at the zero chunk and leaves NEXT
        // unread.
        HttpInputStream in = chunked("3\r\nabc\r\na\r\n0123456789\r\n0\r\n\r\nNEXT");
        assertEquals("abc0123456789", new String(in.readAllBytes()));
        assertTrue(in.isFinished());
        assertEquals(-1, in.read());
        assertEquals('a', chunked("1\r\na\r\n0\r\n\r\n").read());
    }

    @Test
    public void failsOnABadChunkSizeOrAnEarlyEnd() {
        // The cases are a non-hex size, a negative size and data ending before its declared 5
        // bytes; each must fail with a message mentioning chunk.
        for (String body : new String[] { "zz\r\nabc\r\n0\r\n\r\n", "-3\r\nabc\r\n0\r\n\r\n", "5\r\nab" }) {
            try {
                chunked(body).readAllBytes();
                fail(body);
            } catch (IOException ex) {
                assertTrue(ex.getMessage(), ex.getMessage().toLowerCase().contains("chunk"));
            }
        }
    }

    @Test
    public void takesAShortBodyFromTheConnectionBuffer() throws IOException {
        HttpInputStream in = new HttpInputStream(null, null);
        in.setLimit(5);
        // After 3 of 5 bytes the body is incomplete, so the result is false.
        assertFalse(in.fillBuffer(ByteBuffer.wrap("abc".getBytes())));
        ByteBuffer rest = ByteBuffer.wrap("deGET".getBytes());
        // Only the 2 missing bytes are taken, and GET stays in the buffer for the next request.
        assertTrue(in.fillBuffer(rest));
        assertEquals(3, rest.remaining());
        assertArrayEquals("abcde".getBytes(), in.readAllBytes());
        // Above MAX_BUFFER_SIZE, fillBuffer reports true at once even from an empty buffer.
        in.setLimit(HttpInputStream.MAX_BUFFER_SIZE + 1);
        assertTrue(in.fillBuffer(ByteBuffer.allocate(0)));
    }
}
