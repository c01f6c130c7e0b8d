/*
 * A server exception for a missing item. It keeps the given response and always reports the fixed
 * message 'Service: Item was not found'.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.Response;
import com.obrinex.core.net.ServerException;

public class ServiceItemNotFoundException extends ServerException {

    public ServiceItemNotFoundException(Response response) {
        super(response);
    }

    @Override
    public String getMessage() {
        return "Service: Item was not found";
    }
}
