/*
 * Checks the status, headers and bodies the server writes for plain servlets, and that an HTTP/1.1
 * body flushed early is sent chunked.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServeTest extends ServerCase {
    @Test
    public void servesWhatTheServletWrites() throws Exception {
        String r = get("/webapp/t/hello");
        assertTrue(r, r.startsWith("HTTP/1.1 201 Created\r\n"));
        assertTrue(r, r.contains("\r\nX-Two: a\r\nX-Two: b\r\n"));
        assertTrue(r, r.contains("\r\nContent-Type: text/plain;charset=UTF-8\r\n"));
        // "héllo" is 6 bytes in UTF-8 because é takes two.
        assertTrue(r, r.contains("\r\nContent-Length: 6\r\n"));
        assertEquals("h\u00c3\u00a9llo", body(r));
        assertTrue(get("/webapp/t/ja").contains("\r\nContent-Type: text/html;charset=Shift_JIS\r\n"));
        assertEquals(20000, body(get("/webapp/t/big")).length());
        // /nothing falls to the root context, which has no servlet for it.
        assertTrue(get("/nothing").startsWith("HTTP/1.1 404 "));
        assertTrue(get("/t/none").startsWith("HTTP/1.1 404 "));
    }

    @Test
    public void chunksABodyFlushedBeforeItsEndOnHttp11() throws Exception {
        String r = send("GET /webapp/t/big HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        assertTrue(r, r.contains("\r\nTransfer-Encoding: chunked\r\n"));
        // Hex 2000 is 8192, the size of the first chunk.
        assertTrue(r.contains("\r\n\r\n2000\r\nabc"));
        assertTrue(r.endsWith("\r\n0\r\n\r\n"));
    }
}
