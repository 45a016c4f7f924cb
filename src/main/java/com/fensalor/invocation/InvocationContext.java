package com.fensalor.invocation;

/**
 * The invocation that the current thread is running.
 */
public class InvocationContext {
    private static final ThreadLocal<InvocationContext> current = new ThreadLocal<InvocationContext>();

    public static InvocationContext currentInvocation() {
        return current.get();
    }

    /**
     * Make inv the current invocation and return the one it replaces.
     */
    public static InvocationContext setCurrentInvocation(InvocationContext inv) {
        InvocationContext prev = current.get();
        current.set(inv);
        return prev;
    }
}
