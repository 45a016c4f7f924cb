/*
 * Forwards or includes a request to the servlet mapped to a context-relative path and runs it
 * through a ServletInvocation. A forward rewrites the request's path fields for the call, then
 * restores them and closes the response. An include leaves those fields alone and exposes the
 * target through the include attributes instead.
 */
package com.fensalor.web.container;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;

/**
 * The container's RequestDispatcher for a context-relative path.
 */
class Dispatcher implements RequestDispatcher {
    /** The type of an error page dispatch. */
    static final int ERROR = 8;

    /**
     * Same order as the values arrays in forward and include, so index i pairs each name with its
     * value.
     */
    private static final String[] FORWARD_ATTRIBUTES = { FORWARD_REQUEST_URI,
        FORWARD_CONTEXT_PATH, FORWARD_SERVLET_PATH, FORWARD_PATH_INFO, FORWARD_QUERY_STRING };

    private static final String[] INCLUDE_ATTRIBUTES = { INCLUDE_REQUEST_URI,
        INCLUDE_CONTEXT_PATH, INCLUDE_SERVLET_PATH, INCLUDE_PATH_INFO, INCLUDE_QUERY_STRING };

    private final WebContainer context;
    /** The context-relative path, without its query string. */
    final String path;
    private final String query;
    private final int type;

    /**
     * Splits at the first '?': "/a/b?x=1" gives path "/a/b" and query "x=1"; with no '?' the query
     * is null.
     */
    Dispatcher(WebContainer context, String path, int type) {
        int q = path.indexOf('?');
        this.context = context;
        this.path = q < 0 ? path : path.substring(0, q);
        this.query = q < 0 ? null : path.substring(q + 1);
        this.type = type;
    }

    /**
     * Peels ServletRequestWrapper layers down to the innermost request, which must be the
     * container Request or the cast fails.
     */
    private static Request realRequest(ServletRequest req) {
        while (req instanceof ServletRequestWrapper)
            req = ((ServletRequestWrapper)req).getRequest();
        return (Request)req;
    }

    public void forward(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
        Response response = Response.getRealResponse(resp);
        Request request = realRequest(req);
        // Output the caller has already buffered is discarded before the target writes.
        response.resetBuffer();
        // The forward attributes keep the first caller's values: a nested forward finds them
        // already set and leaves them, and an error dispatch never sets them.
        if (type != ERROR && request.getAttribute(FORWARD_REQUEST_URI) == null) {
            String[] values = { request.getRequestURI(), request.getContextPath(),
                request.getServletPath(), request.getPathInfo(), request.getQueryString() };
            for (int i = 0; i < values.length; i++)
                request.setAttribute(FORWARD_ATTRIBUTES[i], values[i]);
        }
        String[] saved = { request.requestURI, request.queryString, request.servletName,
            request.servletPath, request.pathInfo };
        // m holds servlet name, servlet path and path info at indexes 0, 1 and 2.
        String[] m = context.map(path);
        request.requestURI = context.getContextPath() + path;
        // With no query in the dispatch path, the caller's query string stays in effect.
        if (query != null)
            request.queryString = query;
        request.servletName = m[0];
        request.servletPath = m[1];
        request.pathInfo = m[2];
        try {
            new ServletInvocation(response).invoke(context.loadServlet(m[0]), req, resp);
        } finally {
            // Restored even when the servlet throws, so the caller sees its own paths again.
            request.requestURI = saved[0];
            request.queryString = saved[1];
            request.servletName = saved[2];
            request.servletPath = saved[3];
            request.pathInfo = saved[4];
        }
        // Reached only after a normal return from the target.
        response.close();
    }

    public void include(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
        Response response = Response.getRealResponse(resp);
        Request request = realRequest(req);
        String[] m = context.map(path);
        // Target URI, context path, servlet path, path info and query; a null query removes that
        // attribute, because setAttribute treats null as removal.
        String[] values = { context.getContextPath() + path, context.getContextPath(), m[1], m[2], query };
        Object[] saved = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            saved[i] = request.getAttribute(INCLUDE_ATTRIBUTES[i]);
            request.setAttribute(INCLUDE_ATTRIBUTES[i], values[i]);
        }
        // Raised for the call and lowered in finally, so the depth stays balanced when the servlet
        // throws.
        response.incrIncludeDepth();
        try {
            new ServletInvocation(response).invoke(context.loadServlet(m[0]), req, resp);
        } finally {
            response.decrIncludeDepth();
            // Puts back an enclosing include's values, or removes the attributes when there were
            // none before.
            for (int i = 0; i < saved.length; i++)
                request.setAttribute(INCLUDE_ATTRIBUTES[i], saved[i]);
        }
    }
}
