/*
 * Checks include, forward and async dispatch through the test servlets, and that one servlet
 * cannot take the writer after the output stream.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DispatchTest extends ServerCase {
    @Test
    public void includesForwardsAndCompletesLater() throws Exception {
        String r = get("/webapp/t/include");
        assertEquals("ABC", body(r));
        // Headers set by the included servlet are dropped.
        assertFalse(r, r.contains("X-Inner"));
        assertEquals("target /webapp/t/forward", body(get("/webapp/t/forward")));
        assertEquals("late", body(get("/webapp/t/async")));
    }

    @Test
    public void refusesTheWriterAfterTheStreamInOneServlet() throws Exception {
        // The IllegalStateException reaches the error page with status 500.
        assertTrue(get("/webapp/t/both").endsWith(
            "error page 500 java.lang.IllegalStateException: getOutputStream() has already been called."));
    }
}
