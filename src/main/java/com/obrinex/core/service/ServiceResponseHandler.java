/*
 * Lets subclasses map a response to a service-specific exception first. handle returns that
 * exception when getExceptionFromResponse gives one. Only on null does it pass the same response
 * to a new DefaultResponseHandler and return its result.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.DefaultResponseHandler;
import com.obrinex.core.net.ResponseHandler;
import com.obrinex.core.net.ServerException;

public abstract class ServiceResponseHandler extends ResponseHandler {

    @Override
    public ServerException handle() {
        ServerException result = getExceptionFromResponse();
        if (result != null) {
            return result;
        }

        DefaultResponseHandler defaultResponseHandler = new DefaultResponseHandler();
        defaultResponseHandler.setResponse(response);
        return defaultResponseHandler.handle();
    }

    /**
     * Return null when the response matches no service-specific error.
     */
    protected abstract ServerException getExceptionFromResponse();
}
