package com.obrinex.core.service;

import com.obrinex.core.net.Response;
import com.obrinex.core.net.ServerException;

public class ServiceRequiredColumnsEmptyValuesException extends ServerException {

    /**
     * The response and message go to ServerException unchanged. This class adds no state.
     */
    public ServiceRequiredColumnsEmptyValuesException(Response response, String message) {
        super(response, message);
    }
}
