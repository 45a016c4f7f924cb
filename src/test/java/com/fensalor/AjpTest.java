/*
 * Drives the AJP13 port as a front web server would, writing FORWARD_REQUEST and body packets by
 * hand and decoding the reply packets. forward and bodyChunk send; response reads until
 * END_RESPONSE and answers each GET_BODY_CHUNK from the body left over in rest.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;

import com.fensalor.web.http.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AjpTest {
    private static void string(DataOutputStream d, String s) throws IOException {
        // The length is the char count, which equals the byte count only because writeBytes keeps
        // one byte per char.
        d.writeShort(s.length());
        d.writeBytes(s);
        d.writeByte(0);
    }

    /** A FORWARD_REQUEST as a web server sends it, and the first body packet when there is a body. */
    private static void forward(DataOutputStream out, int method, String uri, String query, byte[] body)
            throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(2);
        d.writeByte(method);
        // Protocol, URI, remote address, remote host and server name, in the order readRequest
        // reads them.
        for (String s : new String[] { "HTTP/1.1", uri, "127.0.0.1", "localhost", "localhost" })
            string(d, s);
        d.writeShort(80);
        d.writeByte(0);
        // Host goes as a named header; a body adds Content-Length as the coded header 0xA008.
        d.writeShort(body == null ? 1 : 2);
        string(d, "Host");
        string(d, "localhost");
        if (body != null) {
            d.writeShort(0xA008);
            string(d, String.valueOf(body.length));
        }
        if (query != null) {
            d.writeByte(5);
            string(d, query);
        }
        d.writeByte(0xFF);
        // Packets to the server start with 0x1234, those from it with "AB".
        out.writeShort(0x1234);
        out.writeShort(b.size());
        b.writeTo(out);
        if (body != null)
            bodyChunk(out, new ByteArrayInputStream(body));
        out.flush();
    }

    private static InputStream rest;
    private static int asks;

    private static void bodyChunk(DataOutputStream out, InputStream body) throws IOException {
        rest = body;
        // Up to 8186 bytes, the size the server asks for; once rest is empty this sends a chunk of
        // length 0.
        byte[] b = body.readNBytes(8186);
        out.writeShort(0x1234);
        // The packet length also covers the inner two-byte length.
        out.writeShort(b.length + 2);
        out.writeShort(b.length);
        out.write(b);
        out.flush();
    }

    /** The status and body of the response, sending body packets when they are asked for. */
    private static String response(DataInputStream in, DataOutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            assertEquals(0x4142, in.readShort());
            byte[] p = new byte[in.readUnsignedShort()];
            in.readFully(p);
            // For SEND_HEADERS the two bytes after the type are the status, for SEND_BODY_CHUNK
            // the chunk length.
            int n = p.length < 3 ? 0 : (p[1] & 0xFF) << 8 | (p[2] & 0xFF);
            switch (p[0]) {
                case 4: sb.append(n).append(' '); break;
                case 3: sb.append(new String(p, 3, n, StandardCharsets.ISO_8859_1)); break;
                case 6: asks++; bodyChunk(out, rest); break;
                case 5: return sb.toString();
                default: throw new AssertionError("packet type " + p[0]);
            }
        }
    }

    @Test
    public void servesRequestsForwardedOverAjp13() throws Exception {
        // Port 0 lets both sockets take free ports.
        System.setProperty("fensalor.http.port", "0");
        System.setProperty("fensalor.ajp.port", "0");
        HttpServer server = new HttpServer("src/test/webapp");
        server.start();
        // Cleared at once so servers started later open no AJP port.
        System.clearProperty("fensalor.ajp.port");
        try (Socket s = new Socket("localhost", server.getAjpPort())) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            forward(out, 2, "/webapp/t/echo", "a=x", null);
            assertEquals("200 a=x body=", response(in, out));
            byte[] body = "y".repeat(20000).getBytes();
            forward(out, 4, "/webapp/t/echo", null, body);
            assertEquals("200 a=null body=" + new String(body), response(in, out));
            asks = 0;
            forward(out, 4, "/webapp/t/echo", null, "z".getBytes());
            assertEquals("200 a=null body=z", response(in, out));
            // One ask, even though the first packet held the whole one-byte body.
            assertEquals(1, asks);
            forward(out, 2, "/webapp/t/hello", null, null);
            // The UTF-8 bytes of "héllo", read back one char per byte.
            assertEquals("201 h\u00c3\u00a9llo", response(in, out));
        } finally {
            server.stop();
        }
    }
}
