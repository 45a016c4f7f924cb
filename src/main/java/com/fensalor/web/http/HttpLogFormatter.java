/*
 * Expands an access-log format string one character at a time, replacing each %-directive with a
 * field of the HttpLogRecord and ending the line with the platform line separator.
 */
package com.fensalor.web.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats an HttpLogRecord: %h client, %t time, %r request line, %s status, %b bytes,
 * %D milliseconds. Without a format, the common log format.
 */
public class HttpLogFormatter extends Formatter {
    public static final String COMMON = "%h - - [%t] \"%r\" %s %b";

    private final String format;

    public HttpLogFormatter(String format) {
        // A null or empty format falls back to the common log format.
        this.format = (format == null || format.isEmpty()) ? COMMON : format;
    }

    @Override
    public String format(LogRecord record) {
        // Accepts only HttpLogRecord; any other LogRecord fails with ClassCastException.
        HttpLogRecord r = (HttpLogRecord)record;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // A '%' as the very last character is printed as is.
            if (c != '%' || i + 1 == format.length()) {
                sb.append(c);
                continue;
            }
            switch (format.charAt(++i)) {
                case 'h': sb.append(r.client); break;
                // A new SimpleDateFormat per record, in the JVM's default time zone with its
                // offset.
                case 't': sb.append(new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US)
                              .format(new Date(r.time))); break;
                case 'r': sb.append(r.requestLine); break;
                case 's': sb.append(r.status); break;
                case 'b': sb.append(r.bytes); break;
                case 'D': sb.append(r.millis); break;
                // Unknown directives are kept as written, so "%x" stays "%x".
                default: sb.append('%').append(format.charAt(i)); break;
            }
        }
        return sb.append(System.lineSeparator()).toString();
    }
}
