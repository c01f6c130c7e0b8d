/*
 * Base for network-level failures, keeping the underlying cause alongside a message.
 */
package com.obrinex.core.net;

public class ConnectionException extends RequestException {

    public ConnectionException(String message, Throwable exception){
        super(message, exception);
    }
}
