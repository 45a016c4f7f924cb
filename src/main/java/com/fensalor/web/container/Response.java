package com.fensalor.web.container;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringUtils;
import com.fensalor.util.Utils;
import com.fensalor.web.http.HttpOutputStream;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.HttpWriter;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.SessionTrackingMode;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Response implements HttpServletResponse.
 */
public class Response implements HttpServletResponse {
    public static final String TEXT_HTML = "text/html";

    /**
     * Used for Retry-After when a temporary UnavailableException gives no positive wait.
     */
    public static final int DEFAULT_UNAVAILABLE_SECONDS = 60;

    private static final Pattern SCRIPT_PATTERN =
        Pattern.compile("<\\s*script\\s*>.*<\\s*/\\s*script\\s*>");

    private static final Pattern JAVASCRIPT_PATTERN =
        Pattern.compile("<\\s*javascript\\s*>.*<\\s*/\\s*javascript\\s*>");

    /**
     * The current http request.
     */
    protected HttpProtocol http;

    /**
     * The count of inclusions that are currently active. For include and jsp:include.
     */
    protected int includeDepth;

    private static final int NOTHING = 0; // No outputstream and writer is used

    private static final int STREAM = 1;  // outputstream is used

    private static final int WRITER = 2;  // writer is used

    /**
     * The current outputstream/writer state.
     */
    private int outputState = NOTHING;

    /**
     * OutputStream for the response.
     */
    protected HttpOutputStream out;

    /**
     * Writer for the response.
     */
    private HttpWriter writer;

    private ResetWriterAblePrintWriter pw;

    /**
     * The start time of the last request.
     */
    private long startTimeMillis = -1;

    /**
     * The completion callback is invoked when the servlet's or filter's
     * asyncCompleted method is invoked.
     */
    private AsyncResponseCompletionCallback completion;

    /**
     * True if the character encoding has been setup in the headers.
     */
    private boolean encodingFixed;

    /**
     * True once an error page dispatch has begun for this response, until recycle.
     */
    private boolean errorPageIsSend;

    private static Logger log = Logger.getLogger("web.response");

    /**
     * Return the real response instance wrapped by the argument 'resp'.
     */
    public static Response getRealResponse(ServletResponse resp) {
        if (resp instanceof Response) {
            return (Response)resp;
        }
        // Wrappers may be nested, so they are unwrapped until the container's own Response or a
        // null inner response is reached. Null falls back to the response of the current
        // invocation.
        while (resp instanceof ServletResponseWrapper) {
            // ServletResponseWrapper may wraps ServletResponseWrapper
            if (resp instanceof Response)
                break;
            resp = ((ServletResponseWrapper)resp).getResponse();
        }
        if (resp != null) {
            return (Response)resp;
        } else {
            ServletInvocation inv = (ServletInvocation)InvocationContext.currentInvocation();
            if (inv == null)
                throw new IllegalStateException("Illegal ServletResponse object.");
            return inv.getResponse();
        }
    }

    /**
     * Construct a Response object associated with the specified HttpProtocol.
     */
    public Response(HttpProtocol http) {
        this.http = http;
        out = http.getHttpOutputStream();
    }

    public HttpProtocol getHttpProtocol() {
        return http;
    }

    synchronized void incrIncludeDepth() {
        includeDepth++;
    }

    synchronized void decrIncludeDepth() {
        includeDepth--;
    }

    public int getIncludeDepth() {
        return includeDepth;
    }

    /**
     * Return true if we are in a RequestDispatcher include request.
     */
    public boolean isIncluded() {
        return includeDepth > 0;
    }

    /**
     * Return true if we can change response headers.
     */
    public boolean canChangeHeaders() {
        // Included servlets may not touch headers unless the server option allows it, and a
        // committed response never allows it.
        return (!isIncluded() || VMOptions.canIncludeAddHeader()) &&
               !isCommitted();
    }

    /**
     * Set http status.
     * @see HttpServletResponse#setStatus(int)
     */
    public void setStatus(int sc) {
        if (canChangeHeaders()) {
            http.setResponseStatus(sc);
        }
    }

    /**
     * Set http status. The status message is ignored.
     * @see HttpServletResponse#setStatus(int, java.lang.String)
     */
    public void setStatus(int sc, String sm) {
        setStatus(sc);
    }

    /**
     * Return the http status of the response.
     */
    public int getStatus() {
        return http.responseStatus;
    }

    /**
     * Set the content length.
     * @see HttpServletResponse#setContentLength(int)
     */
    public void setContentLength(int len) {
        if (canChangeHeaders()) {
            http.setResponseLength(len);
            http.responseHeaders.setHeader("Content-Length", "" + len);
        }
    }

    /**
     * Set the content type.
     * @see HttpServletResponse#setContentType(java.lang.String)
     */
    public void setContentType(String type) {
        if (canChangeHeaders()) {
            // The encoding is read before setResponseType because a charset in the new type
            // replaces it.
            String curEnc = http.getResponseEncoding();
            try {
                http.setResponseType(type);
            } catch (Throwable ex) {
                // invalid argument, don't throw, log and ignore.
                log.error("Error content type: " + type, ex);
            }
            String newEnc = http.getResponseEncoding();
            
            if (outputState == WRITER) {
                // The encoding can't change once the writer is in use,
                // so restore the previous encoding.
                http.setResponseEncoding(curEnc);
            } else if (newEnc != null) {
                // Don't allow subsequent content types to change
                // the encoding as in "text/xml;charset=UTF-8".
                encodingFixed = true;
            } else if (curEnc != null) {
                // Keep the encoding set before if the content type
                // does not set the encoding.
                http.setResponseEncoding(curEnc);
            }
        }
    }

    /**
     * Return the response content type.
     * @see HttpServletResponse#getContentType()
     */
    public String getContentType() {
        String ct = http.getResponseType();
        if(ct == null)
            return null;
        if (http.getResponseEncoding() == null) 
            ct +=";charset=ISO-8859-1";
        return ct;
    }

    /**
     * Set character encoding. If no character encoding is set before Servlet
     * calling this method, this method will be treated as silent response
     * state change: {@link #setContentType(String)} and {@link #setLocale(Locale)} 
     * method can still work properly.
     * @see HttpServletResponse#setCharacterEncoding(String)
     */
    public void setCharacterEncoding(String enc) {
        if (canChangeHeaders()) {
            // The encoding cannot change after getWriter. Passing null clears it and unfixes it,
            // so setLocale may choose one again.
            if (outputState != WRITER) {
                http.setResponseEncoding(enc);
                encodingFixed = (enc != null);
            }
        }
    }

    /**
     * Return the response character encoding. The default value is 'ISO-8859-1'.
     * @see HttpServletResponse#getCharacterEncoding()
     */
    public String getCharacterEncoding() {
        String enc = http.getResponseEncoding();
        // Always return an explicit character encoding.
        return (enc != null) ? enc : "ISO-8859-1";
    }

    /**
     * Set response locale. If no character encoding is set before Servlet
     * calling this method, correspond character encoding will be setup
     * based on the specified locale: {@link #setCharacterEncoding(String)} and
     * {@link #setContentType(String)} method can still work properly.
     * @see HttpServletResponse#setLocale(Locale)
     */
    public void setLocale(Locale loc) {
        if (canChangeHeaders()) {
            http.setResponseLocale(loc);
            // The locale only decides the encoding when no encoding was set explicitly and the
            // writer has not been taken.
            if (loc != null && !encodingFixed && outputState != WRITER) {
                WebContainer ctx = http.request.getContext();
                if (ctx != null) {
                    // setup correspond character encoding.
                    String enc = ctx.getCharsetFromLocale(loc);
                    http.setResponseEncoding(enc);
                } else {
                    // use platform default character encoding setting.
                    http.setResponseEncoding(
                        System.getProperty("file.encoding")
                    );
                }
            }
        }
    }

    /**
     * Return the response locale.
     * @see HttpServletResponse#getLocale()
     */
    public Locale getLocale() {
        return (http.responseLocale != null ? http.responseLocale :
               Locale.getDefault());
    }

    /**
     * If no locale is set before, we should choice preferred locale based on
     * previous response character encoding value or request locale value.
     */
    public Locale getPreferredLocale() {
        // first, return previous response Locale directly.
        Locale loc = http.responseLocale;
        if (loc != null) {
            return loc;
        }

        // second, use previous response encoding and response
        // context setting to get preferred locale.
        String enc = http.getResponseEncoding();
        if (enc != null) {
            // try to get corresponding locale.
            WebContainer ctx = http.request.getContext();
            if (ctx != null) {
                loc = ctx.getWebModule().getLocaleFromCharset(enc);
                if (loc != null) {
                    return loc;
                }
            }
        }

        // last, use request locale.
        loc = http.request.getLocale();
        if (loc != null) {
            return loc;
        }

        // finally, use default locale
        return Locale.getDefault();
    }

    /**
     * Return true if the name' header is set.
     * @see HttpServletResponse#containsHeader(String)
     */
    public boolean containsHeader(String name) {
        return http.responseHeaders.containsHeader(name);
    }

    /**
     * Set the header name with value.
     * @see HttpServletResponse#setHeader(String, String)
     */
    public void setHeader(String name, String value) {
        if (canChangeHeaders()) { 
        	if (checkSpecialHeader(name, value)) {
				return;
			}
			// These cache headers are added, not replaced, and only when the context's isCache
			// check is false for the decoded request URI.
			if ("Cache-Control".equalsIgnoreCase(name) || "Pragma".equals(name)) {
				String uri = http.request.getDecodedRequestURI().getCharChunk()
						.toString();
				if (!http.request.getContext().isCache(uri))
					http.responseHeaders.addHeader(name, value);
			} else {
				http.responseHeaders.setHeader(name, value);
			}
		}
    }

    /**
     * Check setHeader on "Content-Type" or "Content-Length" header.
     */
    private boolean checkSpecialHeader(String name, String value) {
        // Content-Type and Content-Length are routed to their setters so the protocol's type,
        // encoding and length stay in step with the header. A non-numeric Content-Length falls
        // through and is stored as a plain header.
        if ("Content-Type".equalsIgnoreCase(name.trim())) {
            setContentType(value);
            return true;
        } else if ("Content-Length".equalsIgnoreCase(name)) {
            try {
                int len = Integer.parseInt(value);
                setContentLength(len);
                return true;
            } catch (NumberFormatException ex) {
                // Nothing to do
                return false;
            }
        }
        return false; 
    }

    /**
     * Add the name' header with value.
     * @see HttpServletResponse#addHeader(String, String)
     */
    public void addHeader(String name, String value) {
        if (canChangeHeaders()) { 
		    // Same cache-header rule as setHeader. getContext is dereferenced here without a null
		    // check, so these names need a request mapped to a context.
		    if ("Cache-Control".equalsIgnoreCase(name) || "Pragma".equals(name)) {
				String uri = http.request.getDecodedRequestURI().getCharChunk()
						.toString();
				if (!http.request.getContext().isCache(uri))
					http.responseHeaders.addHeader(name, value);
			} else {
				http.responseHeaders.addHeader(name, value);
			}
        }
    }

    /**
     * Set the 'int' type name' header with value.
     * @see HttpServletResponse#setIntHeader(String, int)
     */
    public void setIntHeader(String name, int value) {
        if (canChangeHeaders()) {
            http.responseHeaders.setIntHeader(name, value);
        }
    }

    /**
     * Add the 'int' type name' header with value.
     * @see HttpServletResponse#addIntHeader(String, int)
     */
    public void addIntHeader(String name, int value) {
        if (canChangeHeaders()) {
            http.responseHeaders.addIntHeader(name, value);
        }
    }

    /**
     * Set the 'data' type name' header with value.
     * @see HttpServletResponse#setDateHeader(String, long)
     */
    public void setDateHeader(String name, long value) {
        if (canChangeHeaders()) {
            http.responseHeaders.setDateHeader(name, value);
        }
    }

    /**
     * Add the 'data' type name' header with value.
     * @see HttpServletResponse#addDateHeader(String, long)
     */
    public void addDateHeader(String name, long value) {
        if (canChangeHeaders()) {
            http.responseHeaders.addDateHeader(name, value);
        }
    }
 
    /**
     * Add response cookie.
     * @see HttpServletResponse#addCookie(Cookie)
     */
    public void addCookie(Cookie cookie) {
        if (cookie == null)
            throw new NullPointerException();
        http.addResponseCookie(cookie);
    }

    /**
     * Get the OutputStream.
     * @see HttpServletResponse#getOutputStream()
     */
    public ServletOutputStream getOutputStream() throws IOException {
        ServletInvocation inv = (ServletInvocation)InvocationContext.currentInvocation();
        // The check uses the per-invocation state, which preInvoke resets to NOTHING. A forwarded
        // or included servlet may therefore take the stream even though the outer servlet used the
        // writer. The writer's buffered text is flushed first so it stays ahead of the new bytes.
        int state = (inv!=null?inv.currentOutputState:outputState);
        if(state == WRITER)
            throw new IllegalStateException(
                "getWriter() has already been called."
            );
        if(outputState == WRITER && writer !=null) {
            writer.flushBuffer();
        }
        outputState = STREAM;
        if(inv!=null)inv.currentOutputState=STREAM;
        return out;
    }

    /**
     * Get the PrintWriter.
     * @see HttpServletResponse#getWriter()
     */
    public PrintWriter getWriter() throws IOException {
        ServletInvocation inv = (ServletInvocation)InvocationContext.currentInvocation();
        int state = (inv!=null?inv.currentOutputState:outputState);
        if(state == STREAM)
            throw new IllegalStateException(
                "getOutputStream() has already been called."
            );
        // The PrintWriter instance survives recycle, which clears only writer. A new HttpWriter is
        // swapped in underneath it rather than allocating a new PrintWriter.
        if (writer == null) {
            writer = http.getHttpWriter();
            if (pw != null)
                pw.resetWriter(writer);
            else
                pw = new ResetWriterAblePrintWriter(writer);
        } 
        outputState = WRITER;
        if(inv!=null)inv.currentOutputState=WRITER;
        return pw;
    }

    void preInvoke(ServletInvocation inv) {
        // Saves the caller's mode so postInvoke can restore it, and starts the new invocation with
        // no mode chosen.
        inv.previousOutputState = outputState;
        inv.currentOutputState = NOTHING;
    }

    void postInvoke(ServletInvocation inv)
            throws IOException {
        // On return, the outer invocation's output mode is restored. If the inner call switched
        // modes and the response is left in writer mode, the writer is flushed first so its
        // characters reach the stream before the outer servlet continues writing.
        if (inv.previousOutputState != outputState) { 
            if (inv.previousOutputState != NOTHING) {
                if (outputState == WRITER)
                   writer.flushBuffer();
            }
            // restore state
            outputState = inv.previousOutputState;
        }
    }

    public boolean isUsingOutputStream() {
        return outputState == STREAM;
    }

    public boolean isUsingWriter() {
        return outputState == WRITER;
    }

    /**
     * Return true if the response is committed.
     * @see HttpServletResponse#isCommitted()
     */
    public boolean isCommitted() {
        return out.isCommitted();
    }

    /**
     * Return true if the response has error.
     */
    public boolean hasError() {
        return out.hasError();
    }

    /**
     * Set response buffer size.
     * @see HttpServletResponse#setBufferSize(int)
     */
    public void setBufferSize(int size) {
        out.setBufferSize(size);
        if(writer!=null)writer.onSetBufferSize();
    }

    /**
     * Return current response buffer size.
     * @see HttpServletResponse#getBufferSize()
     */
    public int getBufferSize() {
        return out.getBufferSize();
    }

    /**
     * Flush buffer.
     * @see HttpServletResponse#flushBuffer()
     */
    public void flushBuffer() throws IOException {
        // The writer goes first so its buffered characters reach the stream before the stream
        // flushes.
        if (writer != null) {
            writer.flushBuffer();
        }
        out.flushBuffer();
    }

    /**
     * Close the writer, if any, and finish the output stream.
     */
    public void close() throws IOException {
        // The writer is closed before the stream finishes, so its last characters are included.
        if(writer!=null)writer.close();
        out.finish();
    }

    /**
     * Reset the output buffer content. <b>call this method after committed will
     * get an IllegalStateException.</b>
     * @see HttpServletResponse#resetBuffer()
     */
    public void resetBuffer() {
        if (isCommitted())
            throw new IllegalStateException(
                Resources._T("ERR_RESPONSE_COMMITTED")
            );
        // The writer's pending characters are dropped too, or they would be written after the
        // stream is reset.
        if(writer != null)
            writer.reset();
        out.reset();
    }

    /**
     * Reset all the state of the response.
     * @see HttpServletResponse#reset()
     */
    public void reset() {
        // Inside an include, reset does nothing at all. resetBuffer runs first, so a committed
        // response throws before any header state is cleared.
        if (!isIncluded()) {
            resetBuffer();
            http.setResponseStatus(SC_OK);
            http.setResponseLength(-1);
            http.setResponseType(null);
            http.setResponseEncoding(null);
            http.setResponseLocale(null);
            http.responseCookies = null;
            http.responseHeaders.clear();
        }
    }

    /**
     * Send an error response with the given status code and its localized
     * detail message. Status 403 may be reported as 404, and status codes
     * within the configured hidden range are reported as 404.
     *
     * @see HttpServletResponse#sendError(int)
     */
    public void sendError(int sc) throws IOException {
        if((sc == SC_FORBIDDEN) && 
                (VMOptions.isForbiddenToNotFound())) {
            sc = SC_NOT_FOUND;
        }

        // With both defaults at 1000, only status 1000 is remapped unless the system properties
        // widen the range. The range is inclusive.
        int min = Integer.getInteger("fensalor.http.status.hidden.min", 1000).intValue();
        int max = Integer.getInteger("fensalor.http.status.hidden.max", 1000).intValue();
        if (sc >= min && sc <= max) {
            sc = SC_NOT_FOUND;
        }

        String message = null;
        if (sc == SC_NOT_FOUND) {
            String resUri = http.requestURI().toString();
            // URLEncoder also turns spaces into '+', so "/a b/c" becomes "/a+b/c" once slashes are
            // restored.
            resUri = URLEncoder.encode(resUri, "UTF-8");
            resUri = resUri.replaceAll("%2F", "/");
            message = Resources.getText("ERR_RESOURCE_NOT_FOUND", 
                new Object[] { resUri });
        } else {
            message = getLocalizedStatusDetail(sc);
        }
        sendError(sc, message);
    }

    /**
     * Send an error response with the given status code and message. A
     * registered error page is used if one exists, otherwise a generated
     * html message is sent. The response is closed unless it is async.
     * @see javax.servlet.http.HttpServletResponse#sendError(int, String)
     */
    public void sendError(int sc, String message)
            throws IOException {
        // Committed output cannot be discarded, so it is flushed. Otherwise the buffered body is
        // dropped before the error is written.
        if(isCommitted()) {
            flushBuffer();
        } else {
            resetBuffer();
        }
        // look for registered error pages
        Throwable ex = (Throwable)http.request.getAttribute("javax.servlet.error.exception");
        boolean ok =sendErrorPage(sc,message,ex);
        if(!ok) {
            // error page not exist, last sendMessage and set encoding
            sendMessage(sc, message);
        }
        // An async response is left open for completion through asyncCompleted.
        if(!isAsync())
            close();
    }

    /**
     * Send an error response to the client for the given exception, using
     * status 500 unless it is an UnavailableException. If the response has
     * already been committed and strict mode is on, this method throws an
     * IllegalStateException.
     */
    public void sendError(Throwable t) throws IOException {
        if(t == null) 
            throw new NullPointerException();
        // A committed response cannot be reset, so pending output is flushed and the error text
        // follows it.
        if (isCommitted()) {
            if (VMOptions.strict()) {
                throw new IllegalStateException(
                    Resources._T("ERR_RESPONSE_COMMITTED"));
            } else {
                flushBuffer();
            }
        } else {
            resetBuffer();
        }
        int status = SC_INTERNAL_SERVER_ERROR;
        String detail = null;
        // A permanent UnavailableException is reported as 404. A temporary one is reported as 503
        // with Retry-After, and a non-positive wait becomes DEFAULT_UNAVAILABLE_SECONDS.
        if (t instanceof UnavailableException) {
            UnavailableException uex = (UnavailableException)t;
            if (uex.isPermanent()) {
                status = SC_NOT_FOUND;
            } else {
                status = SC_SERVICE_UNAVAILABLE;
                int seconds = uex.getUnavailableSeconds();
                if (seconds <= 0) {
                    seconds = DEFAULT_UNAVAILABLE_SECONDS;
                }
                // Goes through canChangeHeaders, so on a committed response Retry-After is
                // silently skipped.
                setIntHeader("Retry-After", seconds);
            }
            detail = uex.getMessage();
        } else {
            detail = getLocalizedStatusDetail(status);
        }
        if (sendErrorPage(status, detail,t)) {
            close();
        } else {
            boolean sendTraceback = false;
            WebContainer ctx = http.request.getContext();
            if (ctx != null) {
                String param = ctx.getInitParameter("sendErrorToClient");
                if (param != null) {
                    // Boolean.valueOf accepts "true" in any case. Any other value, or no
                    // parameter, keeps the trace out of the response.
                    sendTraceback = Boolean.valueOf(param).booleanValue();
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append(detail).append("<P>");
            if (sendTraceback) {
                buf.append(prettyStackTrace(t));
            }
            sendMessage(status, buf.toString());
            close();
        }
    }
    
    /**
     * Return the stacktrace with hierarchical indentation.
     */
    private String prettyStackTrace(Throwable t) {
        StringBuffer buf = new StringBuffer();
        buf.append("<PRE>\n");
        buf.append("<b>").append(encodeHTML(t.toString())).append("</b>\n");
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < st.length; i++) {
            formatStackTraceElement(buf, st[i]);
        }
        Throwable cause = t.getCause();
        if (cause != null) {
            // Each cause is printed against its enclosing throwable's frames, so shared frames are
            // collapsed at every level.
            prettyStackTrace(buf, cause, st);
        }
        buf.append("</PRE>\n");
        return buf.toString();
    }
    
    private void prettyStackTrace(StringBuffer buf, Throwable t,
                                  StackTraceElement[] st0) {
        StackTraceElement[] st = t.getStackTrace();
        // Frames are matched from the bottom up against the enclosing trace. Example: a cause with
        // 10 frames whose last 6 equal the outer trace's last frames prints 4 frames and "... 6
        // more".
        int m = st.length - 1, n = st0.length - 1;
        while (m >= 0 && n >= 0 && st[m].equals(st0[n])) {
            m--;
            n--;
        }
        int framesInCommon = st.length - 1 - m;
        buf.append("<b>Caused by: ").append(encodeHTML(t.toString())).append("</b>\n");
        for (int i = 0; i <= m; i++)
            formatStackTraceElement(buf, st[i]);
        if(framesInCommon != 0)
        buf.append("\t ...")
           .append(framesInCommon)
           .append(" more\n");
        Throwable ex = t.getCause();
        if (ex != null) {
            prettyStackTrace(buf, ex, st);
        }
    }
    
    private void formatStackTraceElement(StringBuffer buf, StackTraceElement e) {
        String filename = e.getFileName();
        int linenum = e.getLineNumber();
        buf.append("\tat ");
        buf.append(e.getClassName()).append(".")
           .append(e.getMethodName());
        if (e.isNativeMethod()) {
            buf.append("(Native Method)");
        } else if (filename != null && linenum >= 0) {
            // Frames from .java files are shown in blue and other source files in red. Native
            // frames and frames without a file name get no color.
            String color = filename.endsWith(".java") ? "blue" : "red";
            buf.append("(<FONT color=").append(color).append(">").append(filename)
               .append(":").append(linenum).append("</FONT>)");
        } else if (filename != null) {
            buf.append("(").append(filename).append(")");
        } else {
            buf.append("(Unknown Source)");
        }
        buf.append("\n");
    }
    
    private boolean sendErrorPage(int status, String message,Throwable ex)throws IOException {
    	Request request = http.request;
        WebContainer ctx = http.request.getContext();
        if(ctx == null)return false;
        String url = null;
        // A page mapped to the exception type takes precedence. The page for the status code is
        // only looked up when no exception page is found or no exception is given.
        if(ex!=null) {
            //check exception error page
            url = ctx.getErrorPageLocation(ex);
        }
        if(url==null || url.length()==0)
            url = ctx.getErrorPageLocation(status);
        if(url == null || url.length() == 0)
            return false;
        // errorPageIsSend is set before the dispatch starts. An error raised while the error page
        // itself is rendering therefore gets the generated message instead of a second dispatch.
        // The flag is cleared only by recycle.
        if(errorPageIsSend)return false;
        if (ex != null) {
        	request.setAttribute("javax.servlet.error.status_code", new Integer(status));
            request.setAttribute("javax.servlet.error.message", ex.getMessage());
            request.setAttribute("javax.servlet.error.exception", ex);
            request.setAttribute("javax.servlet.error.exception_type",ex.getClass());
        }else {
        	request.setAttribute("javax.servlet.error.status_code", new Integer(status));
            request.setAttribute("javax.servlet.error.message", message);
        }

		request.setAttribute("javax.servlet.error.request_uri",Utils.urlDecode(request.getRequestURI()));
        request.setAttribute("javax.servlet.error.servlet_name",request.getServletName());

        try {
            setStatus(status);
            errorPageIsSend = true;
            RequestDispatcher requestDispatcher;
            // Look up the error page through the container with the error dispatch type.
            requestDispatcher = ctx.getRequestDispatcher(url, Dispatcher.ERROR);
            // A forward needs an uncommitted response, so once bytes have gone out the error page
            // can only be included after them.
            if (isCommitted()) {
                requestDispatcher.include(request, this);
            } else {
                requestDispatcher.forward(request, this);
            }
            // A ServletException from the dispatch makes this return false, so the caller writes
            // the generated message instead. An IOException is not caught and reaches the caller.
            return true;
        } catch(ServletException ignored){}
    	
    	return false;
   	
    }
    
    /**
     * URL encoding
     */
    private String encodingURL(String url,String enc) {
        // Percent-encode bytes outside the printable ASCII range.
        try {
            byte[] data = url.getBytes(enc);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                // Bytes are signed, so anything outside ASCII arrives negative and is masked to
                // 0..255 before being split into two hex digits.
                int c = data[i];
                if (c >= 32 && c <= 127) {
                    buffer.append((char)c);
                }
                else {
                        // convert negative to positive
                    c = c & 0xFF;
                    int first = (0xF0 & c) >> 4;
                    int second = 0x0F & c;
                    buffer.append('%');
                    buffer.append((char)(first >= 10 ? 'a' + (first - 10) : '0' + first));
                    buffer.append((char)(second >= 10 ? 'a' + (second - 10) : '0' + second));
                }
            }
            return buffer.toString();
        } catch (Exception e) {
            // On any failure the URL is returned unencoded.
            return url;
        }
    }
    
    /**
     * Send redirect message back to client. The buffer is reset first, the
     * Location header is set (absolute unless relative redirects are enabled)
     * and a redirect html message is sent before the response is closed.
     * @see HttpServletResponse#sendRedirect(java.lang.String)
     */
    public void sendRedirect(String loc) throws IOException {
        // resetBuffer throws IllegalStateException if the response is already committed, so a
        // redirect cannot follow written output.
        resetBuffer();
        // The response encoding is preferred, then the request encoding, then ISO-8859-1. This is
        // the charset used to percent-encode the location.
        String enc =(http.getResponseEncoding() == null ?
                http.request.getCharacterEncoding() :
                http.getResponseEncoding());
        enc = (enc == null) ? "ISO-8859-1" : enc;
        boolean relativeRedirects = VMOptions.isRelativeRedirects();
        // The context init parameter can only switch relative redirects on or off when the server
        // option already enables them.
        if(relativeRedirects){
            String contextValue = http.request.
                    getContext().getInitParameter("com.fensalor.relative.redirects");
            if(null != contextValue){
                relativeRedirects = "true".equalsIgnoreCase(contextValue);
            }
        }
        if (!relativeRedirects) {
            loc = makeAbsoluteURI(loc, enc);
        } else {
            loc = encodingURL(loc,enc);
        }
        setHeader("Location", loc);
        sendMessage(SC_FOUND, Resources.getText("MSG_SEND_REDIRECT_RESPONSE", 
            new Object[] { loc }));
        close();
    }

    public String makeAbsoluteURI(String url,String enc) {
        // A null or blank encoding falls back to UTF-8.
        if((enc==null)||(enc.trim().length() ==0))
            enc ="utf-8";
        // check URL to see if its context relative or its an absolute URL
        if (!FileUtil.isAbsoluteURI(url)) {
            String scheme = http.scheme().toString();
            String host = http.serverName().toString();
            int port = http.serverPort;
            String queryStr = "";
            // Use the default server name when no virtual host is set.
            if(http.request.getContext().getWebModule().getApplication().getVirtualHost() == null) {
                String sname = System.getProperty("com.fensalor.defaultServerName");
                if(sname != null) {
                    host = sname;
                }
            }
            String relLoc;
            if(http.request.getAttribute(RequestDispatcher
                    .FORWARD_REQUEST_URI) != null) {
                relLoc = (String)http.request.getAttribute(
                        RequestDispatcher.FORWARD_REQUEST_URI);
            } else {
                relLoc = http.requestURI().toString();
            }

            // return absolute uri
            if (!url.startsWith("/")) {
                // A relative location resolves against the directory of the original request URI
                // when forwarded, otherwise the current one. Example: relLoc "/app/dir/page.jsp"
                // with url "next.jsp?a=1" gives "/app/dir/next.jsp?a=1".
                url = relLoc.substring(0,relLoc.lastIndexOf('/')+1) + url;
            }
            // normalize path, keeping the query string apart
            int qindex = url.indexOf("?");
            if (qindex != -1) {
                queryStr = url.substring(qindex);
                url = url.substring(0,qindex);
            }
            url = FileUtil.normalize(url);
            url += queryStr;

            StringBuffer sb = new StringBuffer();
            sb.append(scheme);
            sb.append("://");
            sb.append(host);
            if( (scheme.equals("http") && port!=80)
                  || (scheme.equals("https") && port!=443) ) {
                sb.append(':').append(port);
            }
            sb.append(url);
            url = sb.toString();
        }
        // Percent-encode bytes outside the printable ASCII range.
        try {
            // Absolute URLs skip resolution but still get this encoding. Java bytes are signed, so
            // non-ASCII bytes are negative and fall into the else branch. For example, UTF-8 "é"
            // (0xC3 0xA9) becomes "%c3%a9" in lowercase hex.
            byte[] data = url.getBytes(enc);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                int c = data[i];
                if (c >= 32 && c <= 127) {
                    buffer.append((char)c);
                }
                else {
                        // convert negative to positive
                    c = c & 0xFF;
                    int first = (0xF0 & c) >> 4;
                    int second = 0x0F & c;
                    buffer.append('%');
                    buffer.append((char)(first >= 10 ? 'a' + (first - 10) : '0' + first));
                    buffer.append((char)(second >= 10 ? 'a' + (second - 10) : '0' + second));
                }
            }
            url= buffer.toString();
        } catch (Exception e) {
            // If enc names an unsupported charset, getBytes throws and the URL is returned without
            // percent-encoding.
            return url;
        }
        return url;
    }
    
    public String makeAbsoluteURI(String url) {
        return makeAbsoluteURI(url,"utf-8");
    }

    /**
     * Send a generated html message for the given status. The message is
     * html-escaped; if the response is not yet committed, the status, content
     * type and content length are set before the body is written.
     */
    private void sendMessage(int sc, String message) throws IOException {
        if (message != null) {
            message = message.replace('\0', ' ')	// Filter out intentional NULL character
                    .replace("&", "&amp;")	// Should be first in this list to avoid re-transformation.
					.replace("<", "&lt;")
	                .replace(">", "&gt;")
            	    .replace("\"", "&quot;")
                    .replace("'", "&#x27;")
                    .replace("/", "&#x2F;");
        }
        String phrase = getLocalizedStatusPhrase(sc);
        String msg;
        // Once committed, the status line cannot change, so the partial template without a status
        // code is used. Status, type and length are also set only in the uncommitted case.
        if (!isCommitted()) {
            msg = Resources.getText("HTML_RESPONSE_ERROR", new Object[] {
                new Integer(sc), phrase, message,
                VMOptions.isHideServerInfo() ? "" : 
                    HttpServer.SERVER_NAME});
        } else {
            msg = Resources.getText("HTML_PARTIAL_RESPONSE_ERROR", new Object[] {
                phrase, message,
                VMOptions.isHideServerInfo() ? "" : 
                    HttpServer.SERVER_NAME});
        }
        // if not commited, choise character encoding based on request locale
        if (!isCommitted() && http.getResponseEncoding() == null) {
            setLocale(getPreferredLocale());
        }

        // send http body
        byte[] data = msg.getBytes(getCharacterEncoding());
        // These setters are ignored when headers cannot change, so the order relative to the
        // commit check matters.
        if (!isCommitted()) {
            setStatus(sc);
            // TEXT_HTML carries no charset, so setContentType keeps the encoding chosen above.
            setContentType(TEXT_HTML);
            setContentLength(data.length);
        }
        this.out.write(data);
    }
    
    /**
     * Escape '&', '<' and '>' for html output. Double quotes are not encoded.
     */
    private static String encodeHTML(String message) {
        // Used for the stack trace text, where markup in exception messages would otherwise be
        // rendered.
        StringBuffer buf = new StringBuffer(message.length() + 100);
        for (int i = 0; i < message.length(); i++) {
            char ch = message.charAt(i);
            switch (ch) {
                case '<' : buf.append("&lt;"); break;
                case '>' : buf.append("&gt;"); break;
                case '&' : buf.append("&amp;"); break;
                default  : buf.append(ch); break;
            }
        }
        return buf.toString();
    }

    /**
     * Adds session identification to the given URL to permit cookie-less
     * session tracking.
     * @see HttpServletResponse#encodeURL(String)
     */
    public String encodeURL(String url) {
        // Unless encoding is forced, the id is left out when the session id arrived in a cookie,
        // or when the context does not enable URL session tracking.
        if ( !VMOptions.isForcedEncodeURL()) {
             if (http.request.isRequestedSessionIdFromCookie())
                  return url;
             WebContainer ctx = http.request.getContext();
             if (!ctx.getEffectiveSessionTrackingModes().contains(SessionTrackingMode.URL))
                  return url;
        }
        // With no session id for this response, the URL is returned as given.
        return http.responseSessionId == null ? url
            : encodeURL(url, http.responseSessionId);
    }

    private String makeSimpleAbsoluteURI(String uri) {
        // check URL to see if its context relative
        if (!FileUtil.isAbsoluteURI(uri)) {
            // return absolute uri
            try {
                if (!uri.startsWith("/")) {
                    URI url;
                    if(http.request.getAttribute(RequestDispatcher
                            .FORWARD_REQUEST_URI) != null) {
                        url = new URI((String)http.request
                                .getAttribute(RequestDispatcher
                                        .FORWARD_REQUEST_URI));
                    } else {
                    	String u = Utils.urlDecode(http.request.
                    			getRequestURL().toString());
                    	url = new URI(u);
                    }
                    // Only the path of the base URI is used, so the result stays host-relative. It
                    // is not a full absolute URL like the one makeAbsoluteURI returns.
                    String path = url.getPath();
                    uri = path.substring(0, path.lastIndexOf('/')+1) + uri;
                }
                uri = FileUtil.normalize(uri);
            } catch (URISyntaxException ex) {
                // An unparsable base URI surfaces as IllegalArgumentException.
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
        return uri;
    }

    /**
     * Adds session identification to the given URL to permit cookie-less
     * session tracking, if the URL points to the same server and context.
     * @see HttpServletResponse#encodeRedirectURL(String)
     */
    public String encodeRedirectURL(String url) {
        if (!VMOptions.isForcedEncodeURL() &&
                http.request.isRequestedSessionIdFromCookie()) {
            return url;
        }
        if (http.responseSessionId == null)
            return url;
        try {
            // complete uri
            String _url = makeSimpleAbsoluteURI(url);
            // The URL is escaped before parsing so characters that URI rejects, such as spaces, do
            // not raise URISyntaxException.
            URI uri = new URI(StringUtils.escapeURI(_url));

            // same host ?
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            // A URL that names a different scheme, host or port is returned without the session id.
            if ((scheme != null) && !scheme.equals(http.scheme().toString())) {
                return url;
            }
            if ((host != null) && !host.equals(http.serverName().toString())) {
                return url;
            }
            // With no explicit port in the URL, no scheme means this server's port, http means 80
            // and https means 443. Any other scheme gives -1, which never equals the server port,
            // so such URLs are not encoded.
            if (port == -1) {
                port = (scheme == null) ? http.serverPort : scheme.equals("http") ? 80 :
                    scheme.equals("https") ? 443 : -1;
            }
            if (port != http.serverPort)
                return url;

            // same context?
            String ctx = http.request.getContextPath();
            // The id is added only when the path starts with the current context path.
            if (ctx != null) {
                String path = uri.getPath();
                if (path == null || !path.startsWith(ctx))
                    return url;
            }

            return encodeURL(url, http.responseSessionId);

        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
    }

    private String encodeURL(String url, String sessionId) {
        int sharp = url.indexOf('#');
        int ques = url.indexOf('?');
        // A URL that begins with '#' or '?' is returned unchanged, because there is no path to
        // attach the id to.
        if (sharp == 0 || ques == 0)
            return url;

        int idx;
        // The id goes before whichever of '#' or '?' comes first, or at the end when neither is
        // present.
        if ((sharp > 0) && (ques == -1 || sharp < ques)) {
            idx = sharp;
        } else if ((ques > 0) && (sharp == -1 || ques < sharp)) {
            idx = ques;
        } else {
            idx = url.length();
        }
        String routeName = VMOptions.getRouteName();
        // With a route name "r1", id "abc" becomes "abc.r1". An id that already contains a dot is
        // left as it is.
        if (routeName != null && sessionId.indexOf(".") == -1) {
            sessionId += ("." + routeName);
        }
        StringBuffer sb = new StringBuffer(url);
        sb.insert(idx, ";");
        String cookieName = http.getSessionCookieName();
        // The inserts advance idx past what was just inserted. For "/app/p?x=1", idx starts at 6
        // and the result is "/app/p;NAME=ID?x=1", where NAME is the session cookie name and ID the
        // session id.
        sb.insert(++idx, cookieName);
        sb.insert(idx += cookieName.length(), "=");
        sb.insert(++idx, sessionId);
        return sb.toString();
    }

    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    /**
     * Convenience method to get localized status messages.
     */
    private String getLocalizedStatusPhrase(int status) {
        try {
            return Resources.getText("HTTP_PHRASE_" + status);
        } catch (MissingResourceException ex) {
            return UNKNOWN_STATUS;
        }
    }

    private String getLocalizedStatusDetail(int status) {
        try {
            return Resources.getText("HTTP_DETAIL_" + status);
        } catch (MissingResourceException ex) {
            return UNKNOWN_STATUS;
        }
    }

    private static final String UNKNOWN_STATUS = "Unknown Status";

    /**
     * Get response header's value.
     */
    public String getHeader(String name) {
        return http.responseHeaders.getHeader(name);
    }

    /**
     * Get response header's response header's all values.
     */
    public Collection<String> getHeaders(String name) {
        // A set keeps first-seen order but drops repeated values, so two identical header values
        // come back once.
        LinkedHashSet<String> heads = new LinkedHashSet<String>();
        Enumeration<String> ns = http.responseHeaders.values(name);
        while(ns.hasMoreElements()) {
            heads.add(ns.nextElement());
        }
        return heads;
    }

    /**
     * Get all response headers.
     */
    public Collection<String> getHeaderNames() {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        Enumeration<String> ns = http.responseHeaders.names();
        while(ns.hasMoreElements()) {
            names.add(ns.nextElement());
        }
        return names;
    }
    
    /**
     * @see ServletResponse#setContentLengthLong(long)
     */
    public void setContentLengthLong(long len) {
        // Lengths below Integer.MAX_VALUE go through setContentLength. Larger ones are only added
        // as header text, and the protocol's response length is not updated.
        if(canChangeHeaders()) {
            // is len > Integer.MAX_VALUE, no any exception thrown.
            if(len < Integer.MAX_VALUE) {
                setContentLength((int)len);
            } else {
                addHeader("Content-Length", "" + len);
            }
        }
    }
    
    void setAsync(boolean async) {
        http.getConnection().setAsync(async);
    }
    
    public boolean isAsync() {
        return http.getConnection().isAsync();
    }
    
    public void asyncCompleted() throws Throwable {
        if(completion!=null)completion.closeResponse();
        // If setStartTimeMillis was never called, the start is still -1 and the recorded time is
        // not meaningful.
        long end = System.currentTimeMillis();
        http.setResponseTime(end-startTimeMillis);
    }
    
    public void setStartTimeMillis(long startTime){
        this.startTimeMillis = startTime;
    }

    public void setAsyncResponseCompletionCallback(
            AsyncResponseCompletionCallback callback) {
        this.completion = callback;
    }
    
    public boolean isPrepared() {
        return http.isResponsePrepared();
    }
    
    public void recycle() {
        // pw is kept for reuse, while http and out stay bound to the same protocol.
        outputState = NOTHING;
        writer = null;
        includeDepth = 0;
        completion = null;
        encodingFixed = false;
        errorPageIsSend = false;
        startTimeMillis = -1;
    }

    static class ResetWriterAblePrintWriter extends PrintWriter {
        public ResetWriterAblePrintWriter(Writer out) {
            super(out);
        }

        /**
         * Lets one PrintWriter be reused over successive HttpWriters.
         */
        public void resetWriter(Writer out) {
            this.out = out;
        }
    }
}
