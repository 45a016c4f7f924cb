/*
 * Keeps HTTP headers as name/value pairs in a list in insertion order, so a name may repeat. Every
 * lookup scans the list linearly with equalsIgnoreCase. setHeader removes every earlier entry of
 * the name and then appends, which moves the header to the end; addHeader only appends. The list
 * is package-visible so that HttpProtocol.writeHead can write the pairs in order, with each name
 * spelled as it was added.
 */
package com.fensalor.web.http;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * HTTP headers in the order they were added; names are case-insensitive.
 */
public class HttpHeaders {
    /** RFC 1123 date, as HTTP sends it. */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
        .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /**
     * Each entry is {name, value}.
     */
    final List<String[]> headers = new ArrayList<String[]>();

    public boolean containsHeader(String name) {
        return getHeader(name) != null;
    }

    /**
     * Returns the first value when the name repeats.
     */
    public String getHeader(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name))
                return h[1];
        }
        return null;
    }

    public void setHeader(String name, String value) {
        // After addHeader("Vary","a"), addHeader("vary","b") and setHeader("VARY","c"), only
        // "VARY: c" remains, at the end of the list.
        headers.removeIf(h -> h[0].equalsIgnoreCase(name));
        addHeader(name, value);
    }

    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    public void setDateHeader(String name, long date) {
        // Epoch milliseconds are formatted in UTC, so 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
        setHeader(name, DATE_FORMAT.format(Instant.ofEpochMilli(date)));
    }

    public void addDateHeader(String name, long date) {
        addHeader(name, DATE_FORMAT.format(Instant.ofEpochMilli(date)));
    }

    public Enumeration<String> values(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name))
                values.add(h[1]);
        }
        return Collections.enumeration(values);
    }

    public Enumeration<String> names() {
        // Deduplicates by exact spelling, since the LinkedHashSet is case-sensitive: "Accept" and
        // "accept" are both listed.
        Set<String> names = new LinkedHashSet<String>();
        for (String[] h : headers)
            names.add(h[0]);
        return Collections.enumeration(names);
    }

    public void clear() {
        headers.clear();
    }
}
