/*
 * Acts as the test web application's only servlet. It picks one behaviour per path info, such as
 * status and headers, charsets, large bodies, request echo, errors and unavailability, redirects,
 * sessions, include, forward and async. The tests reach it under /webapp/t/... and read back the
 * raw response. The include and forward cases dispatch back into this same servlet, so the inner
 * case is chosen again by path.
 */
package com.fensalor;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.AsyncContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The test web application's servlet: what it does is chosen by its path info.
 */
public class TestServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // During an include, getPathInfo still reports the outer request. The included path info
        // attribute is therefore needed to reach the /inner case.
        Object included = req.getAttribute(RequestDispatcher.INCLUDE_PATH_INFO);
        String p = included != null ? (String)included : req.getPathInfo();
        switch (p) {
            case "/hello":
                // The non-default status and the two values of one header check that both values
                // are sent.
                resp.setStatus(201);
                resp.addHeader("X-Two", "a");
                resp.addHeader("X-Two", "b");
                resp.setContentType("text/plain;charset=UTF-8");
                // The UTF-8 charset makes é two bytes on the wire.
                resp.getWriter().write("h\u00e9llo");
                break;
            case "/ja":
                // No charset is given with the content type, so any charset comes from the locale
                // set just before.
                resp.setLocale(Locale.JAPANESE);
                resp.setContentType("text/html");
                resp.getWriter().write("ja");
                break;
            case "/big":
                // The bytes cycle through the alphabet: index 27 gives 'a' + 1 = 'b'.
                byte[] big = new byte[20000];
                for (int i = 0; i < big.length; i++)
                    big[i] = (byte)('a' + i % 26);
                resp.getOutputStream().write(big);
                break;
            case "/echo":
                String a = req.getParameter("a");
                byte[] body = req.getInputStream().readAllBytes();
                // ISO-8859-1 maps each byte to one char and back, so the body bytes are echoed
                // unchanged.
                resp.getOutputStream().write(("a=" + a + " body=" + new String(body, "ISO-8859-1")).getBytes("ISO-8859-1"));
                break;
            case "/send":
                int sc = Integer.parseInt(req.getParameter("sc"));
                // Without msg the container supplies the message, and with msg the given text is
                // used.
                if (req.getParameter("msg") == null)
                    resp.sendError(sc);
                else
                    resp.sendError(sc, req.getParameter("msg"));
                break;
            case "/throw":
                throw new RuntimeException("boom");
            case "/unavailable":
                String s = req.getParameter("s");
                // With a seconds value the exception is temporary, and without one it is
                // permanent.
                throw s == null ? new UnavailableException("x") : new UnavailableException("x", Integer.parseInt(s));
            case "/ise":
                throw new IllegalStateException("bad state");
            case "/errorpage":
                // These attributes are filled by the container when it dispatches an error to this
                // page.
                resp.getWriter().write("error page " + req.getAttribute("javax.servlet.error.status_code")
                    + " " + req.getAttribute("javax.servlet.error.exception"));
                break;
            case "/dir/page":
                // getParameter has already decoded the target, so next%3Fx%3D1 arrives as
                // next?x=1.
                resp.sendRedirect(req.getParameter("to"));
                break;
            case "/session":
                // Creates a session when the request carries no valid id.
                HttpSession session = req.getSession();
                if (req.getParameter("set") != null)
                    session.setAttribute("v", req.getParameter("set"));
                String r = req.getParameter("r");
                resp.getWriter().write(resp.encodeURL("/webapp/list?p=1") + " "
                    + session.getAttribute("v") + (r == null ? "" : " " + resp.encodeRedirectURL(r)));
                break;
            case "/include":
                resp.getWriter().write("A");
                // The inner call writes B through the output stream while the outer uses the
                // writer, and its X-Inner header is one an include may not set.
                req.getRequestDispatcher("/t/inner").include(req, resp);
                resp.getWriter().write("C");
                break;
            case "/inner":
                resp.setHeader("X-Inner", "1");
                resp.getOutputStream().write('B');
                break;
            case "/both":
                // The servlet API has getWriter throw IllegalStateException once getOutputStream
                // has been called.
                resp.getOutputStream();
                resp.getWriter();
                break;
            case "/forward":
                // Forward resets the uncommitted buffer, so this text must not reach the client.
                resp.getWriter().write("dropped");
                req.getRequestDispatcher("/t/target").forward(req, resp);
                break;
            case "/target":
                // Prints the original request URI that the forward recorded.
                resp.getWriter().write("target " + req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI));
                break;
            case "/async":
                // service returns at once. The started task writes after 200 ms, and complete ends
                // the response, so the client waits for it.
                AsyncContext ac = req.startAsync();
                ac.start(() -> {
                    try {
                        Thread.sleep(200);
                        ac.getResponse().getWriter().write("late");
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    ac.complete();
                });
                break;
            default:
                resp.sendError(404);
        }
    }
}
