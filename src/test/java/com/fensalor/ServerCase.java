package com.fensalor;

import com.fensalor.web.http.HttpServer;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the server on a free port with the test web application at /webapp and, at the
 * root, a plain one without error pages.
 */
public abstract class ServerCase {
    protected static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path root = Files.createDirectories(Files.createTempDirectory("apps").resolve("ROOT/WEB-INF"));
        Files.writeString(root.resolve("web.xml"), "<web-app><servlet><servlet-name>t</servlet-name>"
            + "<servlet-class>com.fensalor.TestServlet</servlet-class></servlet><servlet-mapping>"
            + "<servlet-name>t</servlet-name><url-pattern>/t/*</url-pattern></servlet-mapping></web-app>");
        System.setProperty("fensalor.http.port", "0");
        server = new HttpServer("src/test/webapp", root.getParent().toString());
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Send raw request bytes and read all that comes back until the server closes.
     */
    protected static String send(String request) throws IOException {
        try (Socket s = new Socket("localhost", server.getPort())) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    protected static String get(String path, String... headers) throws IOException {
        return send("GET " + path + " HTTP/1.0\r\nHost: localhost:" + server.getPort() + "\r\n"
            + String.join("", headers) + "\r\n");
    }

    protected static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }
}
