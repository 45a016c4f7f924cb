/*
 * Checks the access log written by HttpServer: one test runs a logging server for three requests
 * and reads back its dated file, the other expects construction to fail for a console handler.
 */
package com.fensalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.web.http.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AccessLogTest extends ServerCase {
    @After
    public void clearLogSettings() {
        // HttpServer reads these properties in its constructor, so clearing them keeps later
        // servers from logging.
        System.clearProperty("fensalor.http.log.file");
        System.clearProperty("fensalor.http.log.handler");
        System.clearProperty("com.fensalor.home");
    }

    @Test
    public void logsEachRequestToADatedFileUnderTheHome() throws Exception {
        Path home = Files.createTempDirectory("home");
        System.setProperty("com.fensalor.home", home.toString());
        System.setProperty("fensalor.http.log.file", "access.log");
        System.setProperty("fensalor.http.log.handler", "com.fensalor.logging.DateFileHandler");
        // The inherited server field is swapped so get reaches this logging server, and restored
        // in finally.
        HttpServer logged = server;
        server = new HttpServer("src/test/webapp");
        server.start();
        try {
            get("/webapp/t/hello");
            get("/webapp/none");
            get("/webapp/t/big");
        } finally {
            // stop joins the logger, so the file is complete before it is read.
            server.stop();
            server = logged;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The file name gets today's date appended and sits under the home directory.
        List<String> lines = Files.readAllLines(home.resolve("access.log." + today));
        assertEquals(3, lines.size());
        // Address, two dashes, bracketed time, request line, status and byte count; 6 is the body
        // length of hello.
        assertTrue(lines.get(0), lines.get(0).matches("127\\.0\\.0\\.1 - - \\[.+\\] \"GET /webapp/t/hello HTTP/1\\.0\" 201 6"));
        assertTrue(lines.get(1), lines.get(1).endsWith("\"GET /webapp/none HTTP/1.0\" 404 19"));
        assertTrue(lines.get(2), lines.get(2).endsWith(" 200 20000"));
    }

    @Test
    public void refusesOtherHandlers() throws Exception {
        System.setProperty("fensalor.http.log.file", new File(Files.createTempDirectory("log").toFile(), "a.log").getPath());
        System.setProperty("fensalor.http.log.handler", "java.util.logging.ConsoleHandler");
        try {
            new HttpServer("src/test/webapp");
            // Reached only if the constructor accepts the handler.
            throw new AssertionError("started");
        } catch (javax.resource.NotSupportedException ex) {
            assertTrue(ex.getMessage().startsWith("only support"));
        }
    }
}
