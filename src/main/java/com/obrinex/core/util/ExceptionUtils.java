/*
 * Helpers for inspecting exceptions: rendering a stack trace as text, walking the cause chain to
 * its root or to the first throwable of a given type, and joining message and stack trace for
 * logging. Subclasses must supply the two connection checks.
 */
package com.obrinex.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ExceptionUtils {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer, true);
        throwable.printStackTrace(printWriter);
        return writer.getBuffer().toString();
    }

    public static Throwable getCaused(Throwable e) {
        Throwable caused = e;
        // Follows getCause until a throwable has none. When e has no cause, e itself is returned.
        while (caused.getCause() != null) {
            caused = caused.getCause();
        }
        return caused;
    }

    public static Exception getCausedException(Exception e) {
        Throwable caused = getCaused(e);
        // Returns null when the root cause is an Error or another Throwable that is not an
        // Exception.
        return (caused instanceof Exception) ? (Exception) caused : null;
    }

    public static <T extends Throwable> T getCaused(Throwable e, Class<T> cls) {
        // e is checked before its causes, and subclasses match. Asking for IOException therefore
        // finds a FileNotFoundException anywhere in the chain.
        if (cls.isAssignableFrom(e.getClass())) {
            return (T) e;
        }
        Throwable caused = e.getCause();
        while (caused != null) {
            if (cls.isAssignableFrom(caused.getClass())) {
                return (T) caused;
            }
            caused = caused.getCause();
        }
        return null;
    }

    public abstract boolean isConnectionInterrupted(Exception e);

    public abstract boolean isNoConnectException(Exception e);

    public static <T extends Throwable> boolean causedBy(Throwable e, Class<T> cls) {
        return getCaused(e, cls) != null;
    }

    public static String getAsString(Throwable e) {
        // A null message is written as the text 'null' by string concatenation.
        return e.getMessage() + "\n" + "StackTrace: " + getStackTrace(e);
    }
}
