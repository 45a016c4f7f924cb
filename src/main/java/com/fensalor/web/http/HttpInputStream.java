/*
 * Reads a servlet request body from a connection stream in one of three modes: HTTP chunked
 * decoding, a plain byte limit, or AJP13 body packets when the stream is an Ajp13InputStream. The
 * read, skip and available methods choose the path from the chunked flag and the limit. The
 * limited path reads from an in-memory buffer once fillBuffer has started filling it from
 * ByteBuffers, and from the stream otherwise. nextChunk and the read methods share the chunk state
 * in chunkSize, lookahead and eof, so setChunked or setLimit must be called before the first read.
 */
package com.fensalor.web.http;

import com.fensalor.web.http.ajp13.AJP13Protocol;
import com.fensalor.web.http.ajp13.Ajp13InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class HttpInputStream extends ServletInputStream {
    /**
     * Largest limit that fillBuffer will hold in memory; larger bodies are always read from the
     * stream.
     */
    public static final int MAX_BUFFER_SIZE = 8192;

    public InputStream in = null;
    /**
     * A value of -1 means no limit; otherwise bytesRead counts the body bytes consumed against it.
     */
    private long limit = -1;
    private long bytesRead = 0;
    /**
     * Running total of the AJP packet lengths read so far; it is compared with limit to spot the
     * final packet.
     */
    private long bytesAccepted = 0;
    private HttpProtocol http = null;
    private boolean chunked = false;
    private boolean chunkInited = false; // True if initial chunk has been
                                         // read.
    private boolean eof = false; // True if trailer reached.
    private int chunkSize = -1; // Next chunk size.
    /**
     * Holds the byte read past a lone CR that ends a chunk-size line; it is the first data byte of
     * that chunk and is returned before any further reads.
     */
    private int lookahead = -1; // Look ahead char.
    private byte[] buf; // Buffer.
    /**
     * Read position and fill level in buf; while buf is non-null, limited reads are served from it
     * instead of from in.
     */
    private int pos, count;

    public HttpInputStream(InputStream in, HttpProtocol http) {
        this.in = in;
        this.http = http;
        this.limit = -1;
        this.bytesRead = 0;
        this.chunked = false;
        this.chunkInited = false; // True if initial chunk has been read.
        this.eof = false; // True if trailer reached.
        this.chunkSize = -1; // Next chunk size.
        this.lookahead = -1; // Look ahead char.
    }

    /**
     * Drops the stream and buffer and resets all counters and chunk state, but keeps http.
     */
    void release() {
        this.in = null;
        this.buf = null;
        this.limit = -1;
        this.bytesRead = 0;
        this.bytesAccepted = 0;
        this.chunked = false;
        this.chunkInited = false; // True if initial chunk has been read.
        this.eof = false; // True if trailer reached.
        this.chunkSize = -1; // Next chunk size.
        this.lookahead = -1; // Look ahead char.
    }

    public long getLimit() {
        return this.limit;
    }

    /**
     * Resetting bytesRead makes the new limit count from the current position.
     */
    public void setLimit(long limit) {
        this.limit = limit;
        this.bytesRead = 0;
    }

    public boolean isChunked() {
        return chunked;
    }

    public void setChunked(boolean b) {
        chunked = b;
    }

    private void checkInitChunk() throws IOException {
        if (!chunkInited) {
            // The first size line has no CRLF from earlier chunk data in front of it, so nothing
            // is skipped.
            chunkSize = nextChunk(false);
            chunkInited = true;
        }
    }

    /**
     * Returns the size of the next chunk, or 0 at the end of the body; skipCRLF consumes the line
     * end that follows the previous chunk's data.
     */
    private int nextChunk(boolean skipCRLF) throws IOException {
        if (eof) {
            return 0;
        }
        if (in instanceof Ajp13InputStream) {
            if (limit > 0) {
                // Example with limit 10 and packets of 6 and 4: the third call finds 10 == 10,
                // sets eof, reads the empty packet's length and returns 0.
                if (bytesAccepted == limit) {
                    eof = true;
                }
                // The first body packet is read without a request, and each later packet is
                // requested first.
                if (bytesAccepted > 0) {
                    ((AJP13Protocol) http).sendGetBodyChunk();
                }
                // Skips four header bytes ahead of the packet's data length.
                in.skip(2);
                in.skip(2);
                // The web server answers the last request with an empty body packet, whose
                // length is read too.
                int ch = ((Ajp13InputStream)in).readInt();
                if (eof) {
                    ch = 0;
                }
                bytesAccepted += ch;
                return ch;
            }
            return 0;
        }

        int ch = in.read();
        if (skipCRLF) {
            // Accepts CRLF, a bare LF or end of stream after chunk data; any other byte is
            // rejected.
            switch (ch) {
                case -1: break;
                case '\r': if ((ch = in.read()) == '\n') ch = in.read(); break;
                case '\n': ch = in.read(); break;
                default: throw new IOException("Invalid chunked stream");
            }
        }
        boolean eol = false;
        StringBuffer buf = new StringBuffer();
        // Collects the size digits up to the end of the line; a CR that is not followed by LF
        // leaves the next byte in lookahead.
        LOOP:
        for (;;) {
            switch (ch) {
                case -1: throw new IOException("Premature end of chunked stream.");
                case '\r': if ((ch=in.read()) != '\n') lookahead = ch; break LOOP;
                case '\n': break LOOP;
                default: buf.append((char)ch); ch = in.read(); break;
            }
        }
        try {
            // Hex, so "1A" gives 26; a chunk extension such as ";x=y" stays in the text, fails to
            // parse and becomes an IOException.
            int len = Integer.parseInt(buf.toString(), 16);
            if (len < 0)
                throw new IOException("Invalid chunk stream.");
            eof = len == 0;
            eol = false;
            // After the zero-size chunk, consumes input up to the first LF or end of stream,
            // skipping CRs; any other byte, such as a trailer header line, throws.
            while (eof && !eol) {
                switch (ch=in.read()) {
                    case -1: eol = true; break;
                    case '\r': break;
                    case '\n': eol = true; break;
                    default: throw new IOException("Invalid chunked stream");
                }
            }
            return len;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid chunk stream.");
        }
    }

    /**
     * Returns true when buffering does not apply or the buffer holds limit bytes, and false while
     * more input is needed. With limit 100 and 60 bytes in bb it copies 60 and returns false; a
     * later bb of 50 gets 40 copied and returns true, leaving 10 in bb.
     */
    public boolean fillBuffer(ByteBuffer bb) {
        if (this.chunked || this.limit == -1 || this.limit > MAX_BUFFER_SIZE) {
            return true;
        }
        if (buf == null) {
            buf = new byte[(int)this.limit];
            count = pos = 0;
        }

        int n = Math.min(bb.remaining(), (int)limit - count);
        if (n > 0) {
            bb.get(buf, count, n);
            count += n;
        }
        return count == limit;
    }

    private int doRead() throws IOException {
        if (buf != null) {
            // Masking to 0-255 keeps a data byte from being mistaken for the -1 end marker.
            return pos < count ? buf[pos++] & 0xff : -1;
        } else {
            return in.read();
        }
    }

    private int doRead(byte[] b, int off, int len) throws IOException {
        if (buf != null) {
            if (pos < count) {
                int n = Math.min(count - pos, len);
                System.arraycopy(buf, pos, b, off, n);
                pos += n;
                return n;
            }
            return -1;
        } else {
            return in.read(b, off, len);
        }
    }

    @Override
    public int read() throws IOException {
        int ch;
        if (!chunked) {
            if (limit != -1) {
                if (bytesRead < limit) {
                    // bytesRead is counted before doRead, so it also grows when doRead returns -1.
                    bytesRead++;
                    return doRead();
                }
                return -1;
            }
            return in.read();
        }

        checkInitChunk();
        if (chunkSize == 0) {
            // The current chunk is used up, so the next size is read after skipping the CRLF that
            // ends its data.
            if (eof || (chunkSize = nextChunk(true)) == 0) {
                return -1;
            }
            if (lookahead != -1) {
                // The lookahead byte belongs to the new chunk and counts against chunkSize.
                ch=lookahead; lookahead = -1; chunkSize--; return ch;
            }
        }
        chunkSize--;
        return in.read();
    }

    /**
     * Reads up to b.length bytes. Returns -1 on EOF.
     */
    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (chunked) {
            checkInitChunk();
            if (eof) {
                return -1;
            }
            // The chunk holds more than len bytes, so a single read cannot cross into the next
            // chunk.
            if (chunkSize > len) {
                int copied = in.read(b, off, len);
                if (copied == -1) {
                    throw new IOException("Chunked stream read aborted");
                }
                chunkSize -= copied;
                return copied;
            } else {
                int copied = 0;
                // Crosses chunk boundaries until len is met or the final chunk is reached; short
                // reads from in just loop again.
                while (len > 0) {
                    if (chunkSize == 0) {
                        // Read more.
                        if ((chunkSize = nextChunk(true)) == 0) {
                            // End of body: returns what was already copied, and -1 only when
                            // nothing was copied.
                            return copied == 0 ? -1 : copied;
                        }
                        if (lookahead != -1) {
                            b[off++] = (byte) (lookahead&0xff);
                            copied++;
                            len--; chunkSize--; lookahead=-1;
                        }
                    }
                    int got = in.read(b, off, Math.min(chunkSize, len));
                    if (got == -1) {
                        throw new IOException("Chunked stream read aborted");
                    }
                    copied += got;
                    len -= got;
                    chunkSize -= got;
                    off += got;
                }
                return copied;
            }
        } else {
            if (limit != -1) {
                if (bytesRead == limit) {
                    return -1;
                }
                // Clamps to the rest of the body; with limit 100, 90 already read and len 50, only
                // 10 are requested.
                if (bytesRead + len > limit) {
                    len = (int)(limit - bytesRead);
                }
                int copied = doRead(b, off, len);
                if (copied > 0) {
                    bytesRead += copied;
                }
                return copied;
            }
            return in.read(b, off, len);
        }
    }

    /**
     * Returns the number of bytes that can be read from this input stream
     * without blocking.
     */
    @Override
    public int available() throws IOException {
        if (chunked) {
            // Actually this is the number of bytes left in the current chunk.
            // And we're not allowed to read into the next chunk.
            checkInitChunk();
            return chunkSize;
        }
        if (buf != null) {
            // With a buffered body, the count is simply what remains in buf.
            return count - pos;
        }
        int n = in.available();
        if (limit != -1 && bytesRead + n>limit) {
            n = (int) (limit - bytesRead);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (chunked) {
            // InputStream.skip reads through read(byte[], int, int), so chunk framing is decoded
            // as it skips.
            return super.skip(n);
        }
        if (limit != -1) {
            if (bytesRead == limit) {
                return 0;
            }
            if (bytesRead + n>limit) {
                n = limit - bytesRead;
            }
            long skipped;
            if (buf != null) {
                // n has already been clamped to the limit, and buf holds at most limit bytes.
                pos += (int)n;
                assert(pos <= count);
                skipped = n;
            } else {
                skipped = in.skip(n);
            }
            bytesRead += skipped;
            return skipped;
        }
        return in.skip(n);
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public boolean isFinished() {
        // A chunked body is finished only after its zero-size chunk; a limited body is finished
        // when limit bytes are consumed; an unlimited body never reports finished.
        return chunked ? eof : limit != -1 && bytesRead == limit;
    }

    @Override
    public boolean isReady() {
        // Reads block, so the stream always claims to be ready.
        return true;
    }

    @Override
    public void setReadListener(ReadListener listener) {
        // Non-blocking reads with a ReadListener are not supported.
        throw new UnsupportedOperationException();
    }
}
