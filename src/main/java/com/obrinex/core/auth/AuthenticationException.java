package com.obrinex.core.auth;

import com.obrinex.core.net.Response;
import com.obrinex.core.net.ServerException;

/**
 * An error that occurs during authorization.
 */
public class AuthenticationException extends ServerException {

    /**
     * Keeps the server response that caused the authentication failure.
     */
    public AuthenticationException(Response response) {
        super(response);
    }

}
