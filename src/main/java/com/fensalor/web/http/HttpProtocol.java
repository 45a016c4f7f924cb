/*
 * Serves one HTTP connection. run loops through recycle, readRequest and service until the client
 * closes, keep-alive ends or a write fails. Socket bytes land in the 16 KB buffer bb: the head is
 * parsed from it, and whatever follows is the start of the body, which HttpInputStream reads
 * through connectionInput. The response head is written late: HttpOutputStream calls commitHead,
 * which adds length, type, cookies and Server. writeHead then chooses chunked coding or closing
 * the connection when no length is known. The public fields are per-request state shared with
 * Request and Response, reset by recycle.
 */
package com.fensalor.web.http;

import com.fensalor.server.VMOptions;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.Response;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.resources.Resources;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * One HTTP connection: parses each request head, runs the request and writes the response
 * head and body. Between HTTP/1.1 requests the connection stays open.
 */
public class HttpProtocol implements Runnable {
    /**
     * Ends each chunk of a chunked body.
     */
    private static final byte[] CRLF = { '\r', '\n' };

    /** The charset parameter of a content type. */
    public static final Pattern CHARSET =
        Pattern.compile(";\\s*charset=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);

    public Request request;
    public HttpHeaders responseHeaders = new HttpHeaders();
    /**
     * 200 until the servlet or an error sets another status.
     */
    public int responseStatus = HttpServletResponse.SC_OK;
    public Locale responseLocale;
    public List<Cookie> responseCookies;
    public String responseSessionId;
    public int serverPort;

    public final HttpHeaders requestHeaders = new HttpHeaders();
    public String method;
    public String protocol;
    public String queryString;
    public String remoteAddr;
    protected String uri;
    protected String scheme = "http";
    protected String serverName;
    protected String requestLine;
    protected boolean keepAlive;

    public final HttpServer server;
    protected final Socket socket;
    protected OutputStream output;
    /**
     * Created with no source; readRequest points it at connectionInput for each request.
     */
    public final HttpInputStream input = new HttpInputStream(null, this);
    private final HttpOutputStream out = new HttpOutputStream(this);
    public final Response response = new Response(this);
    private final Connection connection = new Connection();

    /**
     * Bytes between position and limit are unread; a request head must fit in its 16384 bytes.
     */
    private final ByteBuffer bb = ByteBuffer.allocate(16384);
    private InputStream raw;
    private String responseType;
    private String responseEncoding;
    /**
     * -1 means the length is unknown until commitHead.
     */
    private long responseLength = -1;
    private long responseTime;
    private boolean prepared;
    private boolean chunked;

    /**
     * The request body as the connection delivers it: the bytes already read first.
     */
    private final InputStream connectionInput = new InputStream() {
        public int read() throws IOException {
            // The mask turns a signed byte into 0 to 255, so only end of stream returns -1.
            return fill() ? bb.get() & 0xFF : -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (!fill())
                return -1;
            // Returns only what bb already holds, at most one socket read's worth.
            int n = Math.min(len, bb.remaining());
            bb.get(b, off, n);
            return n;
        }
    };

    public HttpProtocol(HttpServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
        // A limit of 0 starts bb empty in read mode.
        bb.limit(0);
    }

    public void run() {
        try {
            raw = socket.getInputStream();
            // Buffered, with writeBody and endBody flushing after each call.
            output = new BufferedOutputStream(socket.getOutputStream());
            remoteAddr = socket.getInetAddress().getHostAddress();
            while (true) {
                recycle();
                if (!readRequest())
                    break;
                service();
                // Also stops after a failed response write, since the client's state is then
                // unknown.
                if (!keepAlive || response.hasError())
                    break;
            }
        } catch (Exception ex) {
            // the connection is dropped
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void service() throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        // Each request gets a new Request, while the Response object is reused and recycled.
        request = new Request(this);
        response.setStartTimeMillis(start);
        try {
            WebContainer ctx = request.getContext();
            if (ctx == null)
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            else
                ctx.service(request, response);
        } catch (Throwable t) {
            // what is left of the body is unknown: the connection closes after the error
            keepAlive = false;
            response.sendError(t);
        }
        if (response.isAsync()) {
            // An async response holds this connection's thread until Connection.setAsync(false)
            // wakes it.
            connection.awaitCompletion();
        } else {
            response.close();
            setResponseTime(System.currentTimeMillis() - start);
        }
        // The byte count covers the body only, as counted by HttpOutputStream.
        if (server.accessLog != null)
            server.accessLog.log(new HttpLogRecord(remoteAddr, start, requestLine,
                responseStatus, out.getBytesWritten(), responseTime));
        // skip what the servlet left unread of the body
        byte[] skip = new byte[4096];
        // Reads until the input stream returns -1, so the next head is parsed from the right
        // place; skipped when the connection will close.
        while (keepAlive && input.read(skip) != -1)
            ;
    }

    /**
     * bb is left alone on purpose: it may already hold the start of a pipelined next request.
     */
    protected void recycle() {
        response.recycle();
        input.release();
        out.recycle();
        requestHeaders.clear();
        responseHeaders.clear();
        responseStatus = HttpServletResponse.SC_OK;
        responseLocale = null;
        responseCookies = null;
        responseSessionId = null;
        responseType = null;
        responseEncoding = null;
        responseLength = -1;
        prepared = false;
        chunked = false;
    }

    /**
     * True when bb has bytes, reading more from the socket when it is empty.
     */
    private boolean fill() throws IOException {
        // Reads from the socket only when bb is empty, refilling the whole array.
        if (bb.hasRemaining())
            return true;
        bb.clear();
        int n = raw.read(bb.array());
        // At end of stream n is -1, so the limit becomes 0 and bb stays empty.
        bb.limit(Math.max(n, 0));
        return n > 0;
    }

    private int headEnd() {
        byte[] a = bb.array();
        // Scans only unread bytes; i + 3 < limit keeps all four compared bytes inside them, and
        // the result is the index just past the blank line.
        for (int i = bb.position(); i + 3 < bb.limit(); i++) {
            if (a[i] == '\r' && a[i + 1] == '\n' && a[i + 2] == '\r' && a[i + 3] == '\n')
                return i + 4;
        }
        return -1;
    }

    /**
     * Read the next request head and set up its body. False at the end of the connection.
     */
    protected boolean readRequest() throws IOException {
        int end;
        while ((end = headEnd()) < 0) {
            // A full buffer of unread bytes with no blank line cannot grow, so the head is
            // rejected.
            if (bb.remaining() == bb.capacity())
                throw new IOException("Request head too large.");
            // compact moves the unread bytes to the front in write mode, the read appends after
            // them, and flip returns to read mode. For example, 100 unread bytes at position 500
            // move to 0 to 100 and new data lands from 100 on.
            bb.compact();
            int n = raw.read(bb.array(), bb.position(), bb.remaining());
            bb.position(bb.position() + Math.max(n, 0));
            bb.flip();
            // Checked after flip so bb stays in read mode; a partial head at end of stream ends
            // the connection.
            if (n < 0)
                return false;
        }
        // ISO-8859-1 maps each byte to one char; split drops the trailing empty strings left by
        // the blank line.
        String[] lines = new String(bb.array(), bb.position(), end - bb.position(),
            StandardCharsets.ISO_8859_1).split("\r\n");
        // Everything after the head stays in bb as the start of the body.
        bb.position(end);
        requestLine = lines[0];
        String[] parts = requestLine.split(" ");
        // A malformed request line ends the connection without a response.
        if (parts.length != 3)
            return false;
        method = parts[0];
        protocol = parts[2];
        int q = parts[1].indexOf('?');
        // "/shop/list?page=2" gives uri "/shop/list" and query "page=2".
        uri = q < 0 ? parts[1] : parts[1].substring(0, q);
        queryString = q < 0 ? null : parts[1].substring(q + 1);
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            // Lines without a colon, or starting with one, are skipped; repeated names are kept as
            // separate entries.
            if (c > 0)
                requestHeaders.addHeader(lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim());
        }
        serverName = socket.getLocalAddress().getHostAddress();
        serverPort = socket.getLocalPort();
        String host = requestHeaders.getHeader("Host");
        if (host != null) {
            int p = host.lastIndexOf(':');
            // Comparing against the last ']' keeps IPv6 colons in the name: "[::1]:8080" gives
            // "[::1]" and 8080, while "[::1]" and "example.org" have no port. A non-numeric port
            // throws and drops the connection.
            if (p > host.lastIndexOf(']')) {
                serverName = host.substring(0, p);
                serverPort = Integer.parseInt(host.substring(p + 1));
            } else {
                serverName = host;
            }
        }
        // Only HTTP/1.1 without "Connection: close" keeps the connection open; HTTP/1.0 always
        // closes.
        keepAlive = "HTTP/1.1".equals(protocol)
            && !"close".equalsIgnoreCase(requestHeaders.getHeader("Connection"));

        String length = requestHeaders.getHeader("Content-Length");
        input.in = connectionInput;
        input.setChunked("chunked".equalsIgnoreCase(requestHeaders.getHeader("Transfer-Encoding")));
        // The limit is 0 for chunked bodies and for requests without Content-Length.
        input.setLimit(length == null || input.isChunked() ? 0 : Long.parseLong(length.trim()));
        // Hands the bytes already in bb to the input, reading more from the socket until
        // fillBuffer returns true or fill finds nothing.
        while (!input.fillBuffer(bb) && fill())
            ;
        return true;
    }

    /**
     * Complete the response head and write it; length is the body's, or -1 when unknown.
     */
    void commitHead(long length) throws IOException {
        // Set before writing, so isResponsePrepared is true even if writing the head fails.
        prepared = true;
        // A length set earlier through setResponseLength wins over the one HttpOutputStream passes
        // in.
        if (responseLength < 0)
            responseLength = length;
        if (responseLength >= 0)
            responseHeaders.setHeader("Content-Length", String.valueOf(responseLength));
        if (responseType != null)
            responseHeaders.setHeader("Content-Type", getResponseType());
        if (responseCookies != null) {
            for (Cookie c : responseCookies)
                responseHeaders.addHeader("Set-Cookie", cookieHeader(c));
        }
        if (!VMOptions.isHideServerInfo())
            responseHeaders.setHeader("Server", HttpServer.SERVER_NAME);
        writeHead();
    }

    protected void writeHead() throws IOException {
        // Without a length, HTTP/1.1 marks the body's end with chunks; other protocols close the
        // connection instead.
        if (!responseHeaders.containsHeader("Content-Length")) {
            if ("HTTP/1.1".equals(protocol)) {
                chunked = true;
                responseHeaders.setHeader("Transfer-Encoding", "chunked");
            } else {
                keepAlive = false;
            }
        }
        if (!keepAlive)
            responseHeaders.setHeader("Connection", "close");
        // The status line always says HTTP/1.1, whatever protocol the request used.
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(responseStatus).append(' ')
            .append(statusPhrase(responseStatus)).append("\r\n");
        for (String[] h : responseHeaders.headers)
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        output.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    protected void writeBody(byte[] b, int off, int len) throws IOException {
        if (len > 0) {
            // The chunk size is written in hex, so 4096 bytes give "1000".
            if (chunked)
                output.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            output.write(b, off, len);
            if (chunked)
                output.write(CRLF);
        }
        // Flushed on every call so that each sent buffer reaches the client at once.
        output.flush();
    }

    protected void endBody() throws IOException {
        // A zero-size chunk followed by an empty trailer ends a chunked body.
        if (chunked)
            output.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }

    protected static String statusPhrase(int status) {
        try {
            // Looks up the phrase by key, such as HTTP_PHRASE_404, falling back to "Unknown
            // Status" when the key is missing.
            return Resources.getText("HTTP_PHRASE_" + status);
        } catch (MissingResourceException ex) {
            return "Unknown Status";
        }
    }

    protected static String cookieHeader(Cookie c) {
        // A null value is written as empty; name and value are not quoted or escaped.
        StringBuilder sb = new StringBuilder(c.getName()).append('=')
            .append(c.getValue() == null ? "" : c.getValue());
        // A negative max age leaves out Max-Age, making a browser-session cookie.
        if (c.getMaxAge() >= 0)
            sb.append("; Max-Age=").append(c.getMaxAge());
        if (c.getDomain() != null)
            sb.append("; Domain=").append(c.getDomain());
        if (c.getPath() != null)
            sb.append("; Path=").append(c.getPath());
        if (c.getSecure())
            sb.append("; Secure");
        if (c.isHttpOnly())
            sb.append("; HttpOnly");
        return sb.toString();
    }

    public HttpOutputStream getHttpOutputStream() {
        return out;
    }

    public HttpWriter getHttpWriter() {
        // A new writer on each call, using the encoding current at that moment.
        return new HttpWriter(out, responseEncoding);
    }

    public void setResponseStatus(int sc) {
        responseStatus = sc;
    }

    public void setResponseLength(long length) {
        responseLength = length;
    }

    public String getResponseEncoding() {
        return responseEncoding;
    }

    public void setResponseEncoding(String enc) {
        responseEncoding = enc;
    }

    /**
     * Set the type; its charset parameter becomes the encoding, and without one the encoding is
     * cleared.
     */
    public void setResponseType(String type) {
        // Cleared first, so a type without a charset also drops an encoding set earlier.
        responseEncoding = null;
        if (type != null) {
            Matcher m = CHARSET.matcher(type);
            if (m.find()) {
                responseEncoding = m.group(1).trim();
                // "text/html; charset=UTF-8" leaves type "text/html" with encoding "UTF-8".
                type = m.replaceFirst("");
            }
        }
        responseType = type;
    }

    /**
     * The type, with ";charset=" when an encoding is set.
     */
    public String getResponseType() {
        if (responseType == null || responseEncoding == null)
            return responseType;
        // Rebuilt as, for example, "text/html;charset=UTF-8".
        return responseType + ";charset=" + responseEncoding;
    }

    public void setResponseLocale(Locale loc) {
        responseLocale = loc;
    }

    public void addResponseCookie(Cookie cookie) {
        if (responseCookies == null)
            responseCookies = new ArrayList<Cookie>();
        responseCookies.add(cookie);
    }

    public String requestURI() {
        return uri;
    }

    public String scheme() {
        return scheme;
    }

    public String serverName() {
        return serverName;
    }

    public String getSessionCookieName() {
        return "JSESSIONID";
    }

    public Connection getConnection() {
        return connection;
    }

    public void setResponseTime(long millis) {
        responseTime = millis;
    }

    /**
     * True once the response head has been written.
     */
    public boolean isResponsePrepared() {
        return prepared;
    }
}
