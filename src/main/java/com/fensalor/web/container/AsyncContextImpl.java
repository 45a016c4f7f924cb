/*
 * Keeps a response open after the servlet returns and closes it when complete() is called. The
 * constructor marks the container Response async and registers its close as the completion
 * callback; complete() fires that callback through asyncCompleted() and clears the async flag even
 * if it fails. start() runs the task on a new thread.
 */
package com.fensalor.web.container;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The AsyncContext of Request.startAsync: the response stays open until complete().
 */
class AsyncContextImpl implements AsyncContext {
    private final ServletRequest request;
    private final ServletResponse response;
    private final Response realResponse;

    AsyncContextImpl(ServletRequest request, ServletResponse response) {
        this.request = request;
        this.response = response;
        // The Response that getRealResponse returns is the one that holds the async flag and the
        // close callback.
        realResponse = Response.getRealResponse(response);
        realResponse.setAsync(true);
        realResponse.setAsyncResponseCompletionCallback(realResponse::close);
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public boolean hasOriginalRequestAndResponse() {
        // True only when both arguments given to startAsync are the container's own Request and
        // Response types rather than wrappers.
        return request instanceof Request && response instanceof Response;
    }

    public void complete() {
        try {
            realResponse.asyncCompleted();
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as IllegalStateException, because
            // complete() declares no checked exceptions.
            throw new IllegalStateException(t);
        } finally {
            realResponse.setAsync(false);
        }
    }

    public void start(Runnable run) {
        // Each call starts a fresh thread, and its ThreadLocal current invocation starts out
        // unset.
        new Thread(run, "AsyncTask").start();
    }

    public void dispatch() {
        throw new UnsupportedOperationException();
    }

    public void dispatch(String path) {
        throw new UnsupportedOperationException();
    }

    public void dispatch(ServletContext context, String path) {
        throw new UnsupportedOperationException();
    }

    public void addListener(AsyncListener listener) {
        throw new UnsupportedOperationException();
    }

    public void addListener(AsyncListener listener, ServletRequest req, ServletResponse resp) {
        throw new UnsupportedOperationException();
    }

    public <T extends AsyncListener> T createListener(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    public void setTimeout(long timeout) {
    }

    public long getTimeout() {
        return 0;
    }
}
