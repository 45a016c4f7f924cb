package com.fensalor.util;

import java.nio.charset.StandardCharsets;

public class StringUtils {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Percent-encode, as UTF-8, what java.net.URI rejects: controls, spaces, non-ASCII and
     * "\"<>\\^`{|}", and a '%' that starts no %XX. Reserved characters stay.
     */
    public static String escapeURI(String uri) {
        byte[] data = uri.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(data.length);
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xFF;
            boolean escape = c == '%' && i + 2 < data.length
                && Character.digit(data[i + 1], 16) >= 0 && Character.digit(data[i + 2], 16) >= 0;
            if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0 && (c != '%' || escape)) {
                sb.append((char)c);
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
        return sb.toString();
    }
}
