package com.fensalor.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Utils {
    /**
     * Percent-decode a URI path as UTF-8; unlike form decoding, '+' stays.
     */
    public static String urlDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
