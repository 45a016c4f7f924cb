/*
 * Wraps a java.util.logging logger so an error message and its throwable are logged together at
 * SEVERE level.
 */
package com.fensalor.logging;

import java.util.logging.Level;

/**
 * A named logger over java.util.logging.
 */
public class Logger {
    private final java.util.logging.Logger log;

    private Logger(java.util.logging.Logger log) {
        this.log = log;
    }

    /**
     * Each call makes a new wrapper over the logger registered under that name.
     */
    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void error(String msg, Throwable t) {
        log.log(Level.SEVERE, msg, t);
    }
}
