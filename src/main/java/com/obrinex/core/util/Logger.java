/*
 * Wraps java.util.logging. getInstance creates a wrapper over the JDK logger of the given name,
 * GLOBAL by default. error logs at SEVERE and warn logs at WARNING. Exceptions are logged as their
 * message followed by the stack trace from ExceptionUtils.getAsString.
 */
package com.obrinex.core.util;

import java.util.logging.Level;

public class Logger {

    private static final String DEFAULT_NAME = "GLOBAL";

    private java.util.logging.Logger logger;

    private Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public void error(Exception e) {
        log(Level.SEVERE, e);
    }

    public void warn(Exception e) {
        log(Level.WARNING, e);
    }

    public void warn(String message) {
        log(Level.WARNING, message);
    }

    public static Logger getInstance(String name) {
        // Each call makes a new wrapper, while the JDK hands back its existing logger for a name
        // that is already registered.
        return new Logger(name);
    }

    public static Logger getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    private void log(Level level, Exception e) {
        log(level, ExceptionUtils.getAsString(e));
    }

    private void log(Level level, String message) {
        logger.log(level, message);
    }
}
