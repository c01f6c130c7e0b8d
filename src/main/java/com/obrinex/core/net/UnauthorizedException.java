package com.obrinex.core.net;

/**
 * {@link ServerException} extension which indicates that the request was not authorized.
 */
public class UnauthorizedException extends ServerException {

    /**
     * Carries the server response that was rejected as not authorized.
     */
    public UnauthorizedException(Response response) {
        super(response);
    }
}
