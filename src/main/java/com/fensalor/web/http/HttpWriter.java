package com.fensalor.web.http;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Characters of the response, encoded into the HttpOutputStream.
 */
public class HttpWriter extends Writer {
    private final HttpOutputStream out;
    private final Charset charset;
    private final StringBuilder pending = new StringBuilder();

    public HttpWriter(HttpOutputStream out, String encoding) {
        this.out = out;
        this.charset = Charset.forName(encoding == null ? "ISO-8859-1" : encoding);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        pending.append(cbuf, off, len);
        if (pending.length() >= out.getBufferSize())
            flushBuffer();
    }

    /**
     * Move the pending characters into the stream, without committing.
     */
    public void flushBuffer() throws IOException {
        if (pending.length() > 0) {
            byte[] data = pending.toString().getBytes(charset);
            pending.setLength(0);
            out.write(data);
        }
    }

    /**
     * Drop the pending characters.
     */
    public void reset() {
        pending.setLength(0);
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flushBuffer();
    }

    /**
     * Pending characters are moved on when they reach the stream's buffer size, read as it is.
     */
    public void onSetBufferSize() {
    }
}
