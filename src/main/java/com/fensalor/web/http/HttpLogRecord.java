/*
 * Carries the fields of one finished request that HttpLogFormatter writes into an access-log line.
 */
package com.fensalor.web.http;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * What one finished request logs.
 */
public class HttpLogRecord extends LogRecord {
    final String client;
    final long time;
    final String requestLine;
    final int status;
    final long bytes;
    final long millis;

    /**
     * The shutdown sentinel.
     */
    public HttpLogRecord() {
        // All fields are null or zero, marking the sentinel.
        this(null, 0, null, 0, 0, 0);
    }

    public HttpLogRecord(String client, long time, String requestLine, int status,
                         long bytes, long millis) {
        // The request line doubles as the log message.
        super(Level.INFO, requestLine);
        this.client = client;
        this.time = time;
        this.requestLine = requestLine;
        this.status = status;
        this.bytes = bytes;
        this.millis = millis;
    }
}
