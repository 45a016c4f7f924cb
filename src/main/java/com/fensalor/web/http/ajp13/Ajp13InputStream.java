package com.fensalor.web.http.ajp13;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The input of an AJP13 connection, with its integers and strings.
 */
public class Ajp13InputStream extends InputStream {
    private final InputStream in;

    public Ajp13InputStream(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    /**
     * A two-byte integer, high byte first.
     */
    public int readInt() throws IOException {
        int hi = in.read();
        int lo = in.read();
        if ((hi | lo) < 0)
            throw new EOFException();
        return (hi << 8) | lo;
    }

    /**
     * A string: its length (0xFFFF for null), its bytes and a terminating 0.
     */
    public String readString() throws IOException {
        return readString(readInt());
    }

    /**
     * The rest of a string whose length has been read.
     */
    String readString(int length) throws IOException {
        if (length == 0xFFFF)
            return null;
        byte[] b = in.readNBytes(length);
        if (b.length < length || in.read() < 0)
            throw new EOFException();
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
