/*
 * Signals that a request was stopped through abort before it started.
 */
package com.obrinex.core.net;

public class AbortRequestException extends RequestException {

    public AbortRequestException() {
        super("The request was canceled");
    }
}
