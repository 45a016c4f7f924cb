/*
 * Deploys one web application per folder given, listens for HTTP and, when fensalor.ajp.port is
 * set, AJP13, and hands each accepted connection to a protocol handler on a shared thread pool.
 * The constructor builds the contexts and the optional access log, start opens the sockets, and
 * stop closes them, interrupts the pool and drains the log, so start must run before getPort,
 * getAjpPort or stop. The handlers call getContext to pick the application for a request path.
 */
package com.fensalor.web.http;

import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.ajp13.AJP13Protocol;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server: listens for HTTP (fensalor.http.port, default 8080) and, when fensalor.ajp.port
 * is set, for AJP13, and runs the web applications whose folders are given.
 */
public class HttpServer {
    public static final String SERVER_NAME = "Fensalor/1.0";

    /**
     * Kept sorted longest context path first, so getContext finds the most specific match before
     * the "" root.
     */
    private final List<WebContainer> contexts = new ArrayList<WebContainer>();
    /**
     * Stays null unless fensalor.http.log.file is set; every use checks for that.
     */
    HttpLogger accessLog;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private ServerSocket httpSocket;
    private ServerSocket ajpSocket;

    /**
     * Deploy each web application folder; its context path is its name, "" for ROOT.
     */
    public HttpServer(String... webapps) throws Exception {
        for (String app : webapps) {
            File dir = new File(app).getCanonicalFile();
            String name = dir.getName();
            contexts.add(new WebContainer(dir, name.equals("ROOT") ? "" : "/" + name));
        }
        // Descending length puts "/webapp" ahead of "", so "/webapp/t/hello" is not caught by the
        // root.
        contexts.sort((a, b) -> b.getContextPath().length() - a.getContextPath().length());
        String logFile = System.getProperty("fensalor.http.log.file");
        if (logFile != null) {
            // The size limit defaults to 0 and the file count to 1 when their properties are
            // absent.
            accessLog = new HttpLogger(System.getProperty("fensalor.http.log.handler"),
                System.getProperty("fensalor.http.log.format"), logFile,
                Integer.getInteger("fensalor.http.log.limit", 0),
                Integer.getInteger("fensalor.http.log.count", 1));
        }
    }

    public void start() throws IOException {
        if (accessLog != null)
            accessLog.startup();
        // A port of 0 binds a free port, and getPort then reports the one chosen.
        httpSocket = listen(Integer.getInteger("fensalor.http.port", 8080), false);
        Integer ajpPort = Integer.getInteger("fensalor.ajp.port");
        if (ajpPort != null)
            ajpSocket = listen(ajpPort, true);
    }

    private ServerSocket listen(int port, boolean ajp) throws IOException {
        ServerSocket ss = new ServerSocket(port);
        // Each socket gets its own accept thread; closing the socket in stop makes accept throw,
        // which ends the loop.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    pool.execute(ajp ? new AJP13Protocol(this, s) : new HttpProtocol(this, s));
                }
            } catch (IOException ex) {
                // closed by stop
            }
        }, ajp ? "AJP13Listener" : "HttpListener");
        t.start();
        return ss;
    }

    public int getPort() {
        return httpSocket.getLocalPort();
    }

    public int getAjpPort() {
        return ajpSocket.getLocalPort();
    }

    /**
     * Stop listening, end the connections, and write and close the access log.
     */
    public void stop() {
        try {
            httpSocket.close();
            if (ajpSocket != null)
                ajpSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        if (accessLog != null) {
            accessLog.shutdown();
            try {
                // Waits for the logger, so its lines are written before stop returns.
                accessLog.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The web application whose context path starts the decoded path, or null.
     */
    public WebContainer getContext(String path) {
        for (WebContainer ctx : contexts) {
            String cp = ctx.getContextPath();
            // The trailing "/" keeps "/webappx" from matching "/webapp", while the root "" matches
            // every path that starts with "/".
            if (path.equals(cp) || path.startsWith(cp + "/"))
                return ctx;
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = new HttpServer(args);
        server.start();
        // The hook runs stop when the JVM exits; main itself returns once the listener threads are
        // running.
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }
}
