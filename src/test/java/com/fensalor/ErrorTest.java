/*
 * Checks how the server answers sendError, thrown exceptions and unavailable servlets, both in the
 * root context and in the webapp context with its error page.
 */
package com.fensalor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorTest extends ServerCase {
    @Test
    public void answersErrorsWithPagesOrErrorPages() throws Exception {
        String r = get("/t/send?sc=404");
        // The built-in page escapes "/" as &#x2F;.
        assertTrue(r, r.startsWith("HTTP/1.1 404 ") && r.contains("&#x2F;t&#x2F;send was not found"));
        r = get("/t/send?sc=418&msg=%3Cb%3E");
        // A status with no known phrase gets "Unknown Status", and the message is escaped.
        assertTrue(r, r.startsWith("HTTP/1.1 418 Unknown Status") && r.contains("<p>&lt;b&gt;</p>"));
        r = get("/webapp/t/throw");
        assertTrue(r, r.startsWith("HTTP/1.1 500 ") && r.contains("java.lang.RuntimeException: boom"));
        r = get("/t/throw");
        // In the root context the 500 page does not show the exception text.
        assertTrue(r, r.startsWith("HTTP/1.1 500 ") && !r.contains("boom"));
        r = get("/t/unavailable?s=7");
        assertTrue(r, r.startsWith("HTTP/1.1 503 ") && r.contains("\r\nRetry-After: 7\r\n"));
        assertTrue(get("/webapp/none").endsWith("error page 404 null"));
        assertTrue(get("/webapp/t/ise").endsWith("error page 500 java.lang.IllegalStateException: bad state"));
        // Takes effect while the server is already running; with it, 403 is answered as 404.
        System.setProperty("fensalor.http.status.forbiddenToNotFound", "true");
        try {
            assertTrue(get("/t/send?sc=403").startsWith("HTTP/1.1 404 "));
        } finally {
            System.clearProperty("fensalor.http.status.forbiddenToNotFound");
        }
        assertTrue(get("/t/send?sc=403").startsWith("HTTP/1.1 403 "));
    }

    @Test
    public void mapsUnavailableExceptionsToTheirStatus() throws Exception {
        assertTrue(get("/t/unavailable").startsWith("HTTP/1.1 404 "));
        String r = get("/t/unavailable?s=0");
        // A zero wait still yields Retry-After 60.
        assertTrue(r, r.startsWith("HTTP/1.1 503 ") && r.contains("\r\nRetry-After: 60\r\n"));
        assertFalse(r.contains("Content-Length: 0"));
    }
}
