package com.fensalor.web.http;

/**
 * The state of a connection that outlives one call of the servlet: the async flag.
 */
public class Connection {
    private boolean async;

    public synchronized void setAsync(boolean async) {
        this.async = async;
        notifyAll();
    }

    public synchronized boolean isAsync() {
        return async;
    }

    /**
     * Wait until an async response has completed.
     */
    synchronized void awaitCompletion() throws InterruptedException {
        while (async)
            wait();
    }
}
