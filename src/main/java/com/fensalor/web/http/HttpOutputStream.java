/*
 * Buffers the response body in buf and passes it on to HttpProtocol. When the buffer fills, or on
 * flush, the head is committed with an unknown length and the bytes are sent. finish commits with
 * the buffered count as the length when nothing was sent yet, then ends the body; writes after
 * that are dropped. Write failures set the error flag, and recycle resets everything for the next
 * request on the connection.
 */
package com.fensalor.web.http;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * The response body. It is buffered until the buffer fills or is flushed; the first flush
 * commits the head.
 */
public class HttpOutputStream extends ServletOutputStream {
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    private final HttpProtocol http;
    private byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
    private int count;
    private boolean committed;
    private boolean finished;
    private boolean error;
    private long bytesWritten;

    public HttpOutputStream(HttpProtocol http) {
        this.http = http;
    }

    @Override
    public void write(int b) throws IOException {
        // Flushes only when the buffer is full, so up to buf.length bytes wait for the next flush.
        if (count == buf.length)
            flushBuffer();
        buf[count++] = (byte)b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // With 8192 bytes of buffer, 8000 used and 500 written, 192 bytes are copied, the buffer
        // is sent, and the remaining 308 start a new buffer.
        while (len > 0) {
            if (count == buf.length)
                flushBuffer();
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
    }

    /**
     * Commit the head if it is not yet, and send the buffered body.
     */
    public void flushBuffer() throws IOException {
        if (!committed) {
            committed = true;
            // A length of -1 makes HttpProtocol use chunked coding for HTTP/1.1, or close the
            // connection otherwise.
            http.commitHead(-1);
        }
        send();
    }

    /**
     * End the response: with Content-Length when nothing was committed yet.
     */
    public void finish() throws IOException {
        if (finished)
            return;
        if (!committed) {
            committed = true;
            // A servlet that writes 120 bytes and never flushes gets "Content-Length: 120".
            http.commitHead(count);
        }
        send();
        // Set only after the last send, so the final bytes still go out; any later send discards
        // its data.
        finished = true;
        try {
            http.endBody();
        } catch (IOException ex) {
            error = true;
            throw ex;
        }
    }

    private void send() throws IOException {
        if (finished) {
            count = 0;
            return;
        }
        try {
            http.writeBody(buf, 0, count);
        } catch (IOException ex) {
            error = true;
            throw ex;
        } finally {
            // In the finally block, so the count includes bytes of a failed write.
            bytesWritten += count;
            count = 0;
        }
    }

    public boolean isCommitted() {
        return committed;
    }

    public boolean hasError() {
        return error;
    }

    public void setBufferSize(int size) {
        // The size is fixed once bytes are buffered; a size below 1 becomes 1.
        if (count > 0)
            throw new IllegalStateException("Content has been written.");
        buf = new byte[Math.max(size, 1)];
    }

    public int getBufferSize() {
        return buf.length;
    }

    /**
     * Drop the buffered body.
     */
    public void reset() {
        // Discards only unsent bytes; a head already committed stays sent.
        count = 0;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    void recycle() {
        count = 0;
        committed = finished = error = false;
        bytesWritten = 0;
        // Restores the default buffer if a servlet resized it.
        if (buf.length != DEFAULT_BUFFER_SIZE)
            buf = new byte[DEFAULT_BUFFER_SIZE];
    }

    public boolean isReady() {
        return true;
    }

    public void setWriteListener(WriteListener listener) {
        throw new UnsupportedOperationException();
    }
}
