/*
 * Wraps a socket error that broke off a request, with a fixed message.
 */
package com.obrinex.core.net;

public class ConnectionInterruptedException extends ConnectionException {

    public ConnectionInterruptedException(Throwable exception){
        super("Could not complete request due to some socket error", exception);
    }
}
