/*
 * Wraps a failure that ExceptionUtils classes as having no connection at all.
 */
package com.obrinex.core.net;

public class NoConnectionException extends ConnectionException {

    public NoConnectionException(Throwable exception){
        super("No internet connection", exception);
    }
}
