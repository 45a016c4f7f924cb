/*
 * Posts bodies to the echo servlet, which answers with parameter a and the body it read:
 * fixed-length, chunked, form-encoded and pipelined bodies and a malformed chunk.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BodyTest extends ServerCase {
    private static String post(String headers, String body) throws Exception {
        return body(send("POST /webapp/t/echo?a=q HTTP/1.0\r\n"
            + headers + "\r\n" + body));
    }

    @Test
    public void readsRequestBodiesAndKeepsTheConnection() throws Exception {
        String type = "Content-Type: application/octet-stream\r\n";
        assertEquals("a=q body=0123456789", post(type + "Content-Length: 10\r\n", "0123456789"));
        String big = "x".repeat(100000);
        // "a=q body=" is 9 characters before the 100000-byte body.
        assertEquals(9 + big.length(), post(type + "Content-Length: 100000\r\n", big).length());
        assertEquals("a=q body=abcdefg", post(type + "Transfer-Encoding: chunked\r\n",
            "3\r\nabc\r\n2\r\nde\r\n2\r\nfg\r\n0\r\n\r\n"));
        // The form body is parsed into parameters, so a is 1 and nothing is left for body.
        assertEquals("a=1 body=", body(send("POST /webapp/t/echo HTTP/1.0\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 7\r\n\r\na=1&b=2")));
        // Content-Length 3 ends the first body at "one", so the GET after it on the same
        // connection is read as the next request.
        String two = send("POST /webapp/t/echo HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\n" + type
            + "\r\none" + "GET /webapp/t/echo?a=2 HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        assertTrue(two, two.contains("a=null body=one") && two.endsWith("a=2 body="));
        // "zz" is no chunk size, so reading the body fails with 500.
        String bad = send("POST /t/echo HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n" + type
            + "\r\nzz\r\n");
        assertTrue(bad, bad.startsWith("HTTP/1.1 500 "));
    }
}
