/*
 * Base checked exception for client-side request failures; the constructor that takes only a
 * Throwable supplies a generic message.
 */
package com.obrinex.core.net;

public class RequestException extends Exception {

    public RequestException(String message){
        super(message);
    }

    public RequestException(Throwable exception){
        super("Could not complete request", exception);
    }

    public RequestException(String message, Throwable exception){
        super(message, exception);
    }
}
