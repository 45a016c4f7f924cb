/*
 * Reads server switches from JVM system properties on every call, so a changed property counts at
 * the next check.
 */
package com.fensalor.server;

/**
 * Server switches, each read from a system property at call time.
 */
public class VMOptions {
    public static boolean canIncludeAddHeader() {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case; unset
        // or any other text gives false.
        return Boolean.getBoolean("fensalor.http.include.addHeader");
    }

    public static boolean isForbiddenToNotFound() {
        return Boolean.getBoolean("fensalor.http.status.forbiddenToNotFound");
    }

    public static boolean strict() {
        return Boolean.getBoolean("fensalor.strict");
    }

    public static boolean isRelativeRedirects() {
        return Boolean.getBoolean("fensalor.http.relativeRedirects");
    }

    public static boolean isHideServerInfo() {
        return Boolean.getBoolean("fensalor.http.hideServerInfo");
    }

    public static boolean isForcedEncodeURL() {
        return Boolean.getBoolean("fensalor.http.forceEncodeURL");
    }

    /**
     * Null when the property is unset.
     */
    public static String getRouteName() {
        return System.getProperty("fensalor.http.routeName");
    }
}
