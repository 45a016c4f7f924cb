package com.fensalor.web.container;

/**
 * The application a web module belongs to.
 */
public class Application {
    /**
     * The virtual host it is served under: fensalor.http.virtualHost, or null.
     */
    public String getVirtualHost() {
        return System.getProperty("fensalor.http.virtualHost");
    }
}
