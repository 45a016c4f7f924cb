/*
 * Serves the servlet request over a parsed HTTP exchange, reading headers, body, method and
 * addresses from the HttpProtocol. The constructor takes a session id from a path parameter or a
 * cookie, decodes the rest of the path and picks the web application for it. Dispatcher rewrites
 * the package-visible path fields during a forward. Parameters are parsed on first use and cached.
 * Sessions are found or created on demand, and their ids are passed back to the HttpProtocol.
 */
package com.fensalor.web.container;

import com.fensalor.util.Utils;
import com.fensalor.web.http.HttpHeaders;
import com.fensalor.web.http.HttpProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SessionTrackingMode;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The container's HttpServletRequest, over the HttpProtocol that read it.
 */
public class Request implements HttpServletRequest {
    private final HttpProtocol http;
    private final WebContainer context;
    private final DecodedURI decodedURI;
    /**
     * requestURI, queryString, servletName, servletPath and pathInfo are rewritten by
     * Dispatcher.forward and restored after it.
     */
    String requestURI;
    String queryString;
    String servletName;
    /**
     * Starts empty rather than null, so getRequestDispatcher can build a relative path before any
     * mapping has set it.
     */
    String servletPath = "";
    String pathInfo;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private String characterEncoding;
    /**
     * Null until parameters() first builds it.
     */
    private Map<String, String[]> parameters;
    private String requestedSessionId;
    private boolean sessionIdFromCookie;
    private boolean sessionIdFromURL;
    private Session session;
    private AsyncContextImpl asyncContext;
    /**
     * Built once by getReader and returned on later calls.
     */
    private BufferedReader reader;

    /**
     * The decoded request URI, without the session id.
     */
    public static class DecodedURI {
        private final String uri;

        DecodedURI(String uri) {
            this.uri = uri;
        }

        /**
         * The decoded path itself serves as the character sequence.
         */
        public CharSequence getCharChunk() {
            return uri;
        }
    }

    public Request(HttpProtocol http) {
        this.http = http;
        requestURI = http.requestURI();
        queryString = http.queryString;
        String path = requestURI;
        // Looks for a path parameter ";NAME=" where NAME is the session cookie name.
        String key = ";" + http.getSessionCookieName() + "=";
        int i = path.indexOf(key);
        if (i >= 0) {
            int end = i + key.length();
            // The id runs to the next '/' or ';' or the end: "/app;NAME=abc/x" gives id "abc" and
            // path "/app/x".
            while (end < path.length() && path.charAt(end) != '/' && path.charAt(end) != ';')
                end++;
            requestedSessionId = path.substring(i + key.length(), end);
            sessionIdFromURL = true;
            path = path.substring(0, i) + path.substring(end);
        }
        // A session cookie overrides an id taken from the URL; if several cookies carry the
        // session name, the last one wins.
        Cookie[] cookies = getCookies();
        for (int c = 0; cookies != null && c < cookies.length; c++) {
            if (cookies[c].getName().equals(http.getSessionCookieName())) {
                requestedSessionId = cookies[c].getValue();
                sessionIdFromCookie = true;
                sessionIdFromURL = false;
            }
        }
        // The path is decoded only after the id is removed, and '+' stays literal instead of
        // becoming a space.
        decodedURI = new DecodedURI(Utils.urlDecode(path));
        // The decoded path, not the raw URI, selects the web application.
        context = http.server.getContext(decodedURI.uri);
    }

    /**
     * The web application that serves this request, or null.
     */
    public WebContainer getContext() {
        return context;
    }

    public DecodedURI getDecodedRequestURI() {
        return decodedURI;
    }

    public String getServletName() {
        return servletName;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    public void setAttribute(String name, Object value) {
        // Setting null removes the attribute, which Dispatcher relies on when it restores include
        // attributes.
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public String getCharacterEncoding() {
        // An encoding set through setCharacterEncoding wins over any charset in Content-Type.
        if (characterEncoding != null)
            return characterEncoding;
        String type = getContentType();
        Matcher m = HttpProtocol.CHARSET.matcher(type == null ? "" : type);
        // Null when there is no Content-Type or HttpProtocol.CHARSET finds no match in it.
        return m.find() ? m.group(1).trim() : null;
    }

    public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
        characterEncoding = enc;
    }

    public int getContentLength() {
        // -1 when absent; a non-numeric or out-of-int-range value throws NumberFormatException.
        return getIntHeader("Content-Length");
    }

    public long getContentLengthLong() {
        String length = getHeader("Content-Length");
        // -1 when absent; the value is trimmed before parsing.
        return length == null ? -1 : Long.parseLong(length.trim());
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public ServletInputStream getInputStream() {
        return http.input;
    }

    public BufferedReader getReader() throws IOException {
        if (reader == null) {
            String enc = getCharacterEncoding();
            // Without a known charset the body is read as ISO-8859-1, and the encoding is fixed at
            // the first call.
            reader = new BufferedReader(new InputStreamReader(http.input, enc == null ? "ISO-8859-1" : enc));
        }
        return reader;
    }

    /**
     * The query string's parameters, then those of an application/x-www-form-urlencoded
     * POST body, decoded in the request's character encoding.
     */
    private Map<String, String[]> parameters() {
        // Built once, so an encoding set after the first parameter call does not change the cached
        // values.
        if (parameters == null) {
            Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
            String enc = getCharacterEncoding();
            if (enc == null)
                enc = "ISO-8859-1";
            String type = getContentType();
            try {
                // Query parameters go in first, so for a repeated name their values come before
                // those from the body.
                parseParameters(queryString, enc, map);
                // The body is read only for a form POST, and it is read to its end, which consumes
                // the input stream.
                if ("POST".equals(getMethod()) && type != null
                        && type.startsWith("application/x-www-form-urlencoded")) {
                    // ISO-8859-1 maps each byte to one char, so the %XX escapes reach URLDecoder
                    // unchanged and are decoded in enc.
                    parseParameters(new String(http.input.readAllBytes(), StandardCharsets.ISO_8859_1), enc, map);
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            parameters = new LinkedHashMap<String, String[]>();
            // Each value list becomes an array, and names keep the order in which they were first
            // seen.
            map.forEach((name, values) -> parameters.put(name, values.toArray(new String[0])));
        }
        return parameters;
    }

    private static void parseParameters(String s, String enc, Map<String, List<String>> map)
            throws UnsupportedEncodingException {
        if (s == null)
            return;
        // Empty pieces such as the one in "a=1&&b=2" are skipped; a pair without '=' gets value
        // "", and "a=1=2" gives value "1=2". Unlike the path, '+' here decodes to a space.
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), enc);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), enc);
            // A repeated name collects all its values in order.
            map.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
    }

    public String getParameter(String name) {
        String[] values = parameters().get(name);
        // For a repeated name, only its first value.
        return values == null ? null : values[0];
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters().keySet());
    }

    public String[] getParameterValues(String name) {
        return parameters().get(name);
    }

    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(parameters());
    }

    public String getProtocol() {
        return http.protocol;
    }

    public String getScheme() {
        return http.scheme();
    }

    public String getServerName() {
        return http.serverName();
    }

    public int getServerPort() {
        return http.serverPort;
    }

    public String getRemoteAddr() {
        return http.remoteAddr;
    }

    public String getRemoteHost() {
        // No host lookup is done: the remote address is returned as the host.
        return http.remoteAddr;
    }

    public int getRemotePort() {
        return -1;
    }

    public String getLocalName() {
        return http.serverName();
    }

    public String getLocalAddr() {
        return http.serverName();
    }

    public int getLocalPort() {
        return http.serverPort;
    }

    /**
     * The locales of Accept-Language in the order given, or the default locale.
     */
    public Enumeration<Locale> getLocales() {
        List<Locale> locales = new ArrayList<Locale>();
        String accept = getHeader("Accept-Language");
        if (accept != null) {
            // "fr-CH, fr;q=0.9, *;q=0.5" yields fr-CH then fr: quality values are ignored and "*"
            // is skipped.
            for (String s : accept.split(",")) {
                String tag = s.split(";")[0].trim();
                if (!tag.isEmpty() && !tag.equals("*"))
                    locales.add(Locale.forLanguageTag(tag));
            }
        }
        if (locales.isEmpty())
            locales.add(Locale.getDefault());
        return Collections.enumeration(locales);
    }

    public Locale getLocale() {
        return getLocales().nextElement();
    }

    public boolean isSecure() {
        return "https".equals(getScheme());
    }

    /**
     * A dispatcher for a path; a relative path resolves against the current servlet path.
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        if (context == null)
            return null;
        if (!path.startsWith("/")) {
            // A relative path joins the directory of servletPath plus pathInfo: servletPath
            // "/a/b.jsp" and path "c.jsp" give "/a/c.jsp".
            String current = servletPath + (pathInfo == null ? "" : pathInfo);
            path = current.substring(0, current.lastIndexOf('/') + 1) + path;
        }
        return context.getRequestDispatcher(path);
    }

    @Deprecated
    public String getRealPath(String path) {
        return context == null ? null : context.getRealPath(path);
    }

    public ServletContext getServletContext() {
        return context;
    }

    public AsyncContext startAsync() {
        return startAsync(this, http.response);
    }

    public AsyncContext startAsync(ServletRequest req, ServletResponse resp) {
        // Each call replaces any earlier async context.
        asyncContext = new AsyncContextImpl(req, resp);
        return asyncContext;
    }

    public boolean isAsyncStarted() {
        // True only while the response is still async, which complete() clears.
        return asyncContext != null && http.response.isAsync();
    }

    public boolean isAsyncSupported() {
        return true;
    }

    public AsyncContext getAsyncContext() {
        if (asyncContext == null)
            throw new IllegalStateException("Async not started.");
        return asyncContext;
    }

    public DispatcherType getDispatcherType() {
        return DispatcherType.REQUEST;
    }

    public String getAuthType() {
        return null;
    }

    public Cookie[] getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        Enumeration<String> headers = getHeaders("Cookie");
        while (headers.hasMoreElements()) {
            // Each piece splits at its first '='; a piece with no '=' or an empty name is dropped,
            // and names and values are trimmed.
            for (String c : headers.nextElement().split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0)
                    cookies.add(new Cookie(c.substring(0, eq).trim(), c.substring(eq + 1).trim()));
            }
        }
        // Null rather than an empty array when no cookie is found.
        return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
    }

    public long getDateHeader(String name) {
        String value = getHeader(name);
        // -1 when absent; otherwise the value is parsed with HttpHeaders.DATE_FORMAT into epoch
        // milliseconds, and unparseable text throws.
        return value == null ? -1 : Instant.from(HttpHeaders.DATE_FORMAT.parse(value)).toEpochMilli();
    }

    public String getHeader(String name) {
        return http.requestHeaders.getHeader(name);
    }

    public Enumeration<String> getHeaders(String name) {
        return http.requestHeaders.values(name);
    }

    public Enumeration<String> getHeaderNames() {
        return http.requestHeaders.names();
    }

    public int getIntHeader(String name) {
        String value = getHeader(name);
        // -1 when absent; a non-numeric value throws NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    public String getMethod() {
        return http.method;
    }

    public String getPathInfo() {
        return pathInfo;
    }

    public String getPathTranslated() {
        return pathInfo == null ? null : getRealPath(pathInfo);
    }

    public String getContextPath() {
        return context == null ? "" : context.getContextPath();
    }

    public String getQueryString() {
        return queryString;
    }

    public String getRemoteUser() {
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRequestedSessionId() {
        return requestedSessionId;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public StringBuffer getRequestURL() {
        // The port is left out when it is the scheme's default: 443 for https, 80 otherwise.
        StringBuffer url = new StringBuffer(getScheme()).append("://").append(getServerName());
        int port = getServerPort();
        if (port != (isSecure() ? 443 : 80))
            url.append(':').append(port);
        // Uses the current requestURI, which a forward rewrites.
        return url.append(getRequestURI());
    }

    public String getServletPath() {
        return servletPath;
    }

    /**
     * The session that the request names, or a new one when create is true. Its id goes into
     * the response; a new session sends its cookie when the context tracks by cookie.
     */
    public HttpSession getSession(boolean create) {
        // A cached session is reused only while findSession still returns this same object for its
        // id; otherwise the lookup starts over.
        if (session != null && context.findSession(session.getId()) == session)
            return session;
        session = null;
        if (context == null)
            return null;
        // The id the client sent is tried first; an unknown id falls through to creation when
        // create is true.
        if (requestedSessionId != null)
            session = context.findSession(requestedSessionId);
        if (session != null) {
            // A session found again stops being new and gets a fresh access time.
            session.access();
        } else if (create) {
            session = context.createSession();
            // A cookie goes out only for a newly created session in cookie mode, with the context
            // path as its path, or "/" for the root context.
            if (context.getEffectiveSessionTrackingModes().contains(SessionTrackingMode.COOKIE)) {
                Cookie cookie = new Cookie(http.getSessionCookieName(), session.getId());
                cookie.setPath(getContextPath().isEmpty() ? "/" : getContextPath());
                http.addResponseCookie(cookie);
            }
        }
        // The id of any session in use is recorded on the protocol object for the response.
        if (session != null)
            http.responseSessionId = session.getId();
        return session;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public String changeSessionId() {
        throw new UnsupportedOperationException();
    }

    public boolean isRequestedSessionIdValid() {
        // Valid only when the client sent an id and the context still holds a session under it.
        return requestedSessionId != null && context != null
            && context.findSession(requestedSessionId) != null;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return sessionIdFromCookie;
    }

    public boolean isRequestedSessionIdFromURL() {
        return sessionIdFromURL;
    }

    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        return sessionIdFromURL;
    }

    public boolean authenticate(HttpServletResponse response) {
        return false;
    }

    public void login(String username, String password) throws ServletException {
        throw new ServletException("Login is not supported.");
    }

    public void logout() {
    }

    public Collection<Part> getParts() throws ServletException {
        throw new ServletException("Multipart requests are not supported.");
    }

    public Part getPart(String name) throws ServletException {
        throw new ServletException("Multipart requests are not supported.");
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
        throw new UnsupportedOperationException();
    }
}
