/*
 * Serves one web application rooted at a folder. The constructor builds a class loader over
 * WEB-INF/classes and the jars in WEB-INF/lib, and parses WEB-INF/web.xml into a WebModule whose
 * maps answer most lookups here. A request enters service, which strips the context path and picks
 * a servlet through map and rank. It records the servlet name, servlet path and path info on the
 * request, then runs the servlet; loadServlet creates and initialises each servlet once and caches
 * it. Sessions live in a concurrent map keyed by random hex ids. The dynamic-registration and
 * listener methods either throw UnsupportedOperationException or return null or empty results.
 */
package com.fensalor.web.container;

import com.fensalor.web.http.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * One web application: its folder, web.xml, class loader, servlets and sessions.
 */
public class WebContainer implements ServletContext {
    /**
     * Shared by every context; createSession draws 128 random bits from it for each new session
     * id.
     */
    private static final SecureRandom random = new SecureRandom();

    private final File dir;
    private final String contextPath;
    private final WebModule module;
    private final ClassLoader loader;
    /**
     * A plain HashMap, because the shown code reads and writes it only inside the synchronized
     * loadServlet.
     */
    private final Map<String, Servlet> servlets = new HashMap<String, Servlet>();
    /**
     * ConcurrentHashMap rejects null values, which is why setAttribute turns a null value into a
     * removal.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    /**
     * Keyed by the bare id; findSession strips any ".route" suffix before looking up.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Logger log;

    public WebContainer(File dir, String contextPath) throws Exception {
        this.dir = dir;
        this.contextPath = contextPath;
        // The logger name carries the context path, so "/shop" logs under "web.context/shop".
        this.log = Logger.getLogger("web.context" + contextPath);
        List<URL> urls = new ArrayList<URL>();
        // The trailing slash matters: URLClassLoader treats a URL ending in "/" as a directory of
        // class files, and anything else as a jar.
        urls.add(new File(dir, "WEB-INF/classes/").toURI().toURL());
        // listFiles returns null when WEB-INF/lib is missing or unreadable, hence the null check
        // below.
        File[] jars = new File(dir, "WEB-INF/lib").listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars)
                urls.add(jar.toURI().toURL());
        }
        // The server's own loader is the parent, and URLClassLoader asks the parent first, so
        // classes the server can see win over the application's copies.
        loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
        // WebModule leaves all its maps empty when web.xml is absent, so the context still starts
        // but maps nothing.
        module = new WebModule(new File(dir, "WEB-INF/web.xml"));
    }

    /**
     * Run the servlet that the request maps to, or answer 404.
     */
    public void service(Request req, Response resp) throws ServletException, IOException {
        // Assumes the decoded URI starts with the context path: "/shop/cart/add" under "/shop" is
        // mapped as "/cart/add".
        String[] m = map(req.getDecodedRequestURI().getCharChunk().toString()
            .substring(contextPath.length()));
        // Null means no pattern matched at all, which happens only when web.xml declares no "/"
        // default mapping.
        if (m == null) {
            resp.sendError(Response.SC_NOT_FOUND);
            return;
        }
        req.servletName = m[0];
        req.servletPath = m[1];
        req.pathInfo = m[2];
        // A new ServletInvocation wraps each call, while the servlet instance from loadServlet is
        // shared by all requests.
        new ServletInvocation(resp).invoke(loadServlet(m[0]), req, resp);
    }

    /**
     * {servlet name, servlet path, path info} of the mapping that serves a context-relative
     * path, or null.
     */
    String[] map(String path) {
        // A request for the bare context path, such as "/shop", is mapped as "/".
        if (path.isEmpty())
            path = "/";
        String[] best = null;
        int bestRank = -1;
        for (String[] m : module.mappings) {
            int rank = rank(m[0], path);
            // Strictly greater, so among equal ranks the mapping declared first in web.xml wins.
            if (rank > bestRank) {
                bestRank = rank;
                best = m;
            }
        }
        if (best == null)
            return null;
        if (best[0].endsWith("/*") && bestRank != Integer.MAX_VALUE) {
            String sp = best[0].substring(0, best[0].length() - 2);
            return new String[] { best[1], sp, path.length() > sp.length() ? path.substring(sp.length()) : null };
        }
        // Exact, extension and default matches use the whole path as servlet path with no path
        // info.
        return new String[] { best[1], path, null };
    }

    /**
     * How well a url-pattern matches a path: -1 not at all; an exact match beats the longest
     * "/prefix/*", which beats "*.ext", which beats "/".
     */
    static int rank(String pattern, String path) {
        // An exact match outranks any prefix length, since prefix ranks are 2 plus a string
        // length.
        if (pattern.equals(path))
            return Integer.MAX_VALUE;
        if (pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            return path.equals(prefix) || path.startsWith(prefix + "/") ? 2 + prefix.length() : -1;
        }
        if (pattern.startsWith("*."))
            return path.endsWith(pattern.substring(1)) ? 1 : -1;
        // Any other pattern matches only by exact equality, already tested above.
        return pattern.equals("/") ? 0 : -1;
    }

    /**
     * Synchronized so that two first requests cannot create two instances, and init finishes
     * before any other thread receives the servlet.
     */
    synchronized Servlet loadServlet(String name) throws ServletException {
        Servlet servlet = servlets.get(name);
        if (servlet == null) {
            try {
                // A missing servlet class, a failed constructor or a runtime failure in loading
                // all surface as ServletException naming the servlet.
                servlet = (Servlet)loader.loadClass(module.servletClasses.get(name))
                    .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException ex) {
                throw new ServletException("Cannot load servlet " + name, ex);
            }
            // The config exposes no init parameters: servlet init-params from web.xml are not
            // passed to the servlet.
            servlet.init(new ServletConfig() {
                public String getServletName() {
                    return name;
                }

                public ServletContext getServletContext() {
                    return WebContainer.this;
                }

                public String getInitParameter(String param) {
                    return null;
                }

                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            });
            // Cached only after init returns; if init throws, nothing is stored and the next
            // request tries again.
            servlets.put(name, servlet);
        }
        return servlet;
    }

    /**
     * True when the uri matches a url-pattern of the context-param com.fensalor.cache.
     */
    public boolean isCache(String uri) {
        String patterns = getInitParameter("com.fensalor.cache");
        if (patterns == null)
            return false;
        // The context path is stripped only when present, so a context-relative uri also works.
        String path = uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
        for (String p : patterns.split(",")) {
            // Any match counts, so a "/" pattern (rank 0) marks every uri as cacheable.
            if (rank(p.trim(), path) >= 0)
                return true;
        }
        return false;
    }

    /**
     * The charset that the locale-encoding-mapping-list gives the locale or its language.
     */
    public String getCharsetFromLocale(Locale loc) {
        // Tries the full locale first, such as "ja_JP", then its language alone, "ja".
        String enc = module.localeEncodings.get(loc.toString());
        return enc != null ? enc : module.localeEncodings.get(loc.getLanguage());
    }

    public WebModule getWebModule() {
        return module;
    }

    /**
     * The error page for the exception's class or its nearest superclass, or null.
     */
    public String getErrorPageLocation(Throwable t) {
        // Walks up the class chain, so a FileNotFoundException falls back to pages for IOException
        // and then Exception.
        for (Class<?> c = t.getClass(); c != null; c = c.getSuperclass()) {
            String location = module.exceptionPages.get(c.getName());
            if (location != null)
                return location;
        }
        return null;
    }

    public String getErrorPageLocation(int status) {
        // The status is autoboxed to the Integer key; null when no error-code page was declared.
        return module.errorCodePages.get(status);
    }

    /**
     * A dispatcher for a context-relative path, or null when no servlet maps it; type 8 is an
     * error page dispatch.
     */
    public RequestDispatcher getRequestDispatcher(String path, int type) {
        // Mapping is tested on the Dispatcher's own path field, so the dispatcher is built first
        // even when null is returned.
        Dispatcher dispatcher = new Dispatcher(this, path, type);
        return map(dispatcher.path) == null ? null : dispatcher;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        // 0: forward or include, as the call decides
        return getRequestDispatcher(path, 0);
    }

    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        // Any tracking-mode in web.xml replaces the defaults entirely; an empty set means COOKIE
        // and URL.
        return module.trackingModes.isEmpty() ? getDefaultSessionTrackingModes() : module.trackingModes;
    }

    public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        // A fresh set on each call, so a caller that changes it cannot alter the default for
        // others.
        return EnumSet.of(SessionTrackingMode.COOKIE, SessionTrackingMode.URL);
    }

    /**
     * The session of this id; a ".route" suffix is not part of the id.
     */
    Session findSession(String id) {
        // "ABC123.node1" looks up "ABC123"; the hex ids from createSession never contain a dot.
        int dot = id.indexOf('.');
        return sessions.get(dot < 0 ? id : id.substring(0, dot));
    }

    Session createSession() {
        // The 128-bit non-negative number in hex has up to 32 digits; leading zeros are dropped,
        // so some ids are shorter. The map put replaces any existing session with the same id.
        Session session = new Session(new BigInteger(128, random).toString(16).toUpperCase(), this);
        sessions.put(session.getId(), session);
        return session;
    }

    void removeSession(String id) {
        sessions.remove(id);
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getInitParameter(String name) {
        return module.contextParams.get(name);
    }

    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(module.contextParams.keySet());
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    /**
     * Null means removal, matching the ServletContext rule and avoiding ConcurrentHashMap's
     * rejection of null values.
     */
    public void setAttribute(String name, Object value) {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public String getRealPath(String path) {
        // Joins the path onto the application folder whether or not the file exists: "/index.html"
        // becomes the folder path plus "/index.html".
        return new File(dir, path).getPath();
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public String getServerInfo() {
        return HttpServer.SERVER_NAME;
    }

    public void log(String msg) {
        log.info(msg);
    }

    public void log(Exception ex, String msg) {
        log.log(Level.SEVERE, msg, ex);
    }

    public void log(String msg, Throwable t) {
        log.log(Level.SEVERE, msg, t);
    }

    public String getMimeType(String file) {
        // Looks up the JDK's file name map by extension and returns null for extensions it does
        // not know.
        return URLConnection.getFileNameMap().getContentTypeFor(file);
    }

    public ServletContext getContext(String uripath) {
        return null;
    }

    /**
     * The context reports Servlet 3.1 both here and as its effective version.
     */
    public int getMajorVersion() {
        return 3;
    }

    public int getMinorVersion() {
        return 1;
    }

    public int getEffectiveMajorVersion() {
        return 3;
    }

    public int getEffectiveMinorVersion() {
        return 1;
    }

    public Set<String> getResourcePaths(String path) {
        return null;
    }

    public URL getResource(String path) {
        return null;
    }

    public InputStream getResourceAsStream(String path) {
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    @Deprecated
    public Servlet getServlet(String name) {
        return null;
    }

    @Deprecated
    public Enumeration<Servlet> getServlets() {
        return Collections.emptyEnumeration();
    }

    @Deprecated
    public Enumeration<String> getServletNames() {
        return Collections.emptyEnumeration();
    }

    public boolean setInitParameter(String name, String value) {
        return false;
    }

    public String getServletContextName() {
        return null;
    }

    public ServletRegistration.Dynamic addServlet(String name, String className) {
        throw new UnsupportedOperationException();
    }

    public ServletRegistration.Dynamic addServlet(String name, Servlet servlet) {
        throw new UnsupportedOperationException();
    }

    public ServletRegistration.Dynamic addServlet(String name, Class<? extends Servlet> clazz) {
        throw new UnsupportedOperationException();
    }

    public <T extends Servlet> T createServlet(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    public ServletRegistration getServletRegistration(String name) {
        return null;
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        return Collections.emptyMap();
    }

    public FilterRegistration.Dynamic addFilter(String name, String className) {
        throw new UnsupportedOperationException();
    }

    public FilterRegistration.Dynamic addFilter(String name, Filter filter) {
        throw new UnsupportedOperationException();
    }

    public FilterRegistration.Dynamic addFilter(String name, Class<? extends Filter> clazz) {
        throw new UnsupportedOperationException();
    }

    public <T extends Filter> T createFilter(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    public FilterRegistration getFilterRegistration(String name) {
        return null;
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        return Collections.emptyMap();
    }

    public SessionCookieConfig getSessionCookieConfig() {
        return null;
    }

    public void setSessionTrackingModes(Set<SessionTrackingMode> modes) {
        throw new UnsupportedOperationException();
    }

    public void addListener(String className) {
        throw new UnsupportedOperationException();
    }

    public <T extends EventListener> void addListener(T listener) {
        throw new UnsupportedOperationException();
    }

    public void addListener(Class<? extends EventListener> clazz) {
        throw new UnsupportedOperationException();
    }

    public <T extends EventListener> T createListener(Class<T> clazz) {
        throw new UnsupportedOperationException();
    }

    public JspConfigDescriptor getJspConfigDescriptor() {
        return null;
    }

    public void declareRoles(String... roles) {
        throw new UnsupportedOperationException();
    }

    public String getVirtualServerName() {
        return null;
    }
}
