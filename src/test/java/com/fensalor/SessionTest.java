/*
 * Drives the test servlet through the running server to check redirect Location resolution and
 * session tracking by cookie and by ;JSESSIONID path parameter. Each check sends one request and
 * parses the raw response text. System properties that change redirect or route behaviour are set
 * only around the assertion that needs them and cleared in finally, since they are JVM-wide and
 * would leak into later requests.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.util.FileUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SessionTest extends ServerCase {
    /**
     * Asks /t/dir/page to redirect to the given still-encoded target and returns the Location
     * header value, or null when the response has none.
     */
    private static String location(String to) throws Exception {
        Matcher m = Pattern.compile("\r\nLocation: (.*)\r\n").matcher(get("/webapp/t/dir/page?to=" + to));
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void redirectsAndKeepsSessionsWithoutCookies() throws Exception {
        // The target decodes to next?x=1 and resolves against /webapp/t/dir/. The body must show
        // the absolute URL with its slashes HTML-escaped.
        String r = get("/webapp/t/dir/page?to=next%3Fx%3D1");
        String base = "http://localhost:" + server.getPort();
        assertTrue(r, r.startsWith("HTTP/1.1 302 ") && r.contains("moved to http:&#x2F;&#x2F;localhost:"));
        assertEquals(base + "/webapp/t/dir/next?x=1", location("next%3Fx%3D1"));
        // From /webapp/t/dir/page, ../up climbs one directory to /webapp/t/up.
        assertEquals(base + "/webapp/t/up", location("../up"));
        System.setProperty("fensalor.http.relativeRedirects", "true");
        try {
            assertEquals("next?x=1", location("next%3Fx%3D1"));
        } finally {
            System.clearProperty("fensalor.http.relativeRedirects");
        }

        // The first session request returns a cookie scoped to the context path; its id is reused
        // below.
        Matcher m = Pattern.compile("JSESSIONID=(\\w+); Path=/webapp").matcher(get("/webapp/t/session?set=v1"));
        assertTrue(m.find());
        String id = m.group(1);
        // With the id in the path, encodeURL puts ;JSESSIONID before the query. The redirect to
        // host other stays unencoded.
        assertEquals("/webapp/list;JSESSIONID=" + id + "?p=1 v1 http://other/webapp/x",
            body(get("/webapp/t/session;JSESSIONID=" + id + "?r=http://other/webapp/x")));
        // When the id comes by cookie, the URL is left as is.
        assertEquals("/webapp/list?p=1 v1", body(get("/webapp/t/session", "Cookie: JSESSIONID=" + id + "\r\n")));
        System.setProperty("fensalor.http.routeName", "r1");
        try {
            // A route name is appended to the encoded id after a dot.
            assertTrue(body(get("/webapp/t/session;JSESSIONID=" + id)).startsWith("/webapp/list;JSESSIONID=" + id + ".r1?p=1 v1"));
        } finally {
            System.clearProperty("fensalor.http.routeName");
        }
    }

    @Test
    public void encodesOnlyUrlsOfThisServerAndContext() throws Exception {
        String session = get("/webapp/t/session");
        // Takes the id from Set-Cookie: 11 skips "JSESSIONID=", and the id ends at the next
        // semicolon.
        String id = session.substring(session.indexOf("JSESSIONID=") + 11, session.indexOf(';', session.indexOf("JSESSIONID=")));
        String port = ":" + server.getPort();
        String[][] cases = {
            { "/webapp/a#f?x", "/webapp/a;JSESSIONID=" + id + "#f?x" },
            { "http://localhost" + port + "/webapp/b?y", "http://localhost" + port + "/webapp/b;JSESSIONID=" + id + "?y" },
            { "http://localhost:1/webapp/b", "http://localhost:1/webapp/b" },
            { "/other/c", "/other/c" },
            { "?q", "?q" } };
        for (String[] c : cases) {
            // The target is URL-encoded so its ? and # reach the servlet inside parameter r. The
            // last space-separated word of the body is encodeRedirectURL's result.
            String r = body(get("/webapp/t/session;JSESSIONID=" + id + "?r=" + java.net.URLEncoder.encode(c[0], "UTF-8")));
            assertEquals(c[1], r.substring(r.lastIndexOf(' ') + 1));
        }
        // Empty and . segments are dropped, .. removes b, the trailing slash stays, and .. at the
        // root is ignored.
        assertEquals("/a/c/", FileUtil.normalize("/a//b/../c/./"));
        assertEquals("/x", FileUtil.normalize("/../x"));
    }
}
