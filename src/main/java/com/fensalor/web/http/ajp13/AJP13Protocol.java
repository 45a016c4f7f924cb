/*
 * Speaks AJP13 on a connection accepted by HttpServer, filling the request fields of HttpProtocol
 * from a FORWARD_REQUEST packet and framing the response as packets instead of HTTP text. Each
 * outgoing packet is built in data, which writes into packet, and send then prefixes it with "AB"
 * and its length and clears the buffer, so one packet must be complete before the next is started.
 * Request bodies are asked for with sendGetBodyChunk and arrive as packets on the same stream.
 */
package com.fensalor.web.http.ajp13;

import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An AJP13 connection from a front web server: FORWARD_REQUEST packets in, SEND_HEADERS,
 * SEND_BODY_CHUNK and END_RESPONSE packets out.
 */
public class AJP13Protocol extends HttpProtocol {
    private static final int FORWARD_REQUEST = 2;
    private static final int SEND_BODY_CHUNK = 3;
    private static final int SEND_HEADERS = 4;
    private static final int END_RESPONSE = 5;
    private static final int GET_BODY_CHUNK = 6;
    /** The most body bytes in one 8192-byte packet. */
    private static final int MAX_CHUNK = 8184;

    private static final String[] METHODS = {
        "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE" };

    private static final String[] HEADERS = {
        "Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language", "Authorization",
        "Connection", "Content-Type", "Content-Length", "Cookie", "Cookie2", "Host", "Pragma",
        "Referer", "User-Agent" };

    private Ajp13InputStream in;
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
    private final DataOutputStream data = new DataOutputStream(packet);

    public AJP13Protocol(HttpServer server, Socket socket) {
        super(server, socket);
    }

    @Override
    protected boolean readRequest() throws IOException {
        if (in == null)
            in = new Ajp13InputStream(socket.getInputStream());
        // End of stream where a packet should begin returns false, so no request is read.
        if (in.read() < 0)
            return false;
        // Skips the second magic byte and the packet length; the fields are read in order instead.
        in.read();
        in.readInt();
        int type = in.read();
        if (type != FORWARD_REQUEST)
            throw new IOException("Unexpected AJP13 packet type " + type);
        int m = in.read();
        // The method code is 1-based, so 2 is GET and 4 is POST; codes outside the table become
        // "UNKNOWN".
        method = m > 0 && m <= METHODS.length ? METHODS[m - 1] : "UNKNOWN";
        protocol = in.readString();
        uri = in.readString();
        remoteAddr = in.readString();
        // Skips the string between the remote address and the server name.
        in.readString();
        serverName = in.readString();
        serverPort = in.readInt();
        scheme = in.read() == 1 ? "https" : "http";
        for (int n = in.readInt(); n > 0; n--) {
            int code = in.readInt();
            // A code of 0xA0nn names a common header by its 1-based index, so 0xA008 is
            // Content-Length; any other code is the length of a header name string that follows.
            String name = (code & 0xFF00) == 0xA000 ? HEADERS[(code & 0xFF) - 1] : in.readString(code);
            requestHeaders.addHeader(name, in.readString());
        }
        queryString = null;
        // Attributes run until 0xFF; 0x0A carries a name before its value, 0x05 is the query
        // string, and 0x0B is a bare integer with no string.
        for (int code = in.read(); code != 0xFF; code = in.read()) {
            if (code == 0x0B) {
                // ssl_key_size is an integer
                in.readInt();
                continue;
            }
            if (code == 0x0A)
                in.readString();
            String value = in.readString();
            if (code == 0x05)
                queryString = value;
        }
        requestLine = method + " " + uri + (queryString == null ? "" : "?" + queryString) + " " + protocol;
        // The connection stays open for further forwarded requests.
        keepAlive = true;
        String length = requestHeaders.getHeader("Content-Length");
        input.in = in;
        input.setChunked(true);
        // Without Content-Length the limit is -1.
        input.setLimit(length == null ? -1 : Long.parseLong(length.trim()));
        return true;
    }

    /**
     * Ask the web server for the next body packet.
     */
    public void sendGetBodyChunk() throws IOException {
        data.writeByte(GET_BODY_CHUNK);
        // The requested size is MAX_CHUNK + 2 = 8186 bytes.
        data.writeShort(MAX_CHUNK + 2);
        send();
        output.flush();
    }

    @Override
    protected void writeHead() throws IOException {
        List<String[]> headers = new ArrayList<String[]>();
        for (String name : Collections.list(responseHeaders.names())) {
            for (String value : Collections.list(responseHeaders.values(name)))
                headers.add(new String[] { name, value });
        }
        data.writeByte(SEND_HEADERS);
        data.writeShort(responseStatus);
        writeString(statusPhrase(responseStatus));
        data.writeShort(headers.size());
        for (String[] h : headers) {
            writeString(h[0]);
            writeString(h[1]);
        }
        send();
    }

    @Override
    protected void writeBody(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // A 20000-byte body goes out as packets of 8184, 8184 and 3632 bytes.
            int n = Math.min(len, MAX_CHUNK);
            data.writeByte(SEND_BODY_CHUNK);
            data.writeShort(n);
            data.write(b, off, n);
            data.writeByte(0);
            send();
            off += n;
            len -= n;
        }
        output.flush();
    }

    @Override
    protected void endBody() throws IOException {
        data.writeByte(END_RESPONSE);
        // The 1 tells the front server it may reuse the connection.
        data.writeByte(1);
        send();
        output.flush();
    }

    private void writeString(String s) throws IOException {
        // Same layout Ajp13InputStream.readString reads: two-byte length, ISO-8859-1 bytes, then
        // 0.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        data.writeShort(b.length);
        data.write(b);
        data.writeByte(0);
    }

    /**
     * Write the packet built in data, behind its "AB" and length.
     */
    private void send() throws IOException {
        // The length counts only the payload, high byte first.
        output.write(new byte[] { 'A', 'B', (byte)(packet.size() >> 8), (byte)packet.size() });
        packet.writeTo(output);
        packet.reset();
    }
}
