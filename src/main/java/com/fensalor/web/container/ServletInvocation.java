/*
 * Runs one servlet call as the thread's current invocation, bracketed by the response's preInvoke
 * and postInvoke hooks.
 */
package com.fensalor.web.container;

import com.fensalor.invocation.InvocationContext;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * One call of a servlet, with the output mode it uses.
 */
public class ServletInvocation extends InvocationContext {
    int currentOutputState;
    int previousOutputState;
    private final Response response;

    public ServletInvocation(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    /**
     * Run the servlet as the thread's current invocation.
     */
    public void invoke(Servlet servlet, ServletRequest req, ServletResponse resp)
            throws ServletException, IOException {
        // The previous invocation is kept so that a nested call, such as a Dispatcher include,
        // puts the outer one back on return.
        InvocationContext previous = setCurrentInvocation(this);
        response.preInvoke(this);
        try {
            servlet.service(req, resp);
        } finally {
            // Both steps run even when the servlet throws; postInvoke comes first, while this call
            // is still current.
            response.postInvoke(this);
            setCurrentInvocation(previous);
        }
    }
}
