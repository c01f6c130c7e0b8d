/*
 * A server exception for SQL errors. It carries the response, a message, and a Type of UNKNOWN,
 * FOREIGN_KEY, PRIMARY_KEY or UNIQUE_KEY.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.Response;
import com.obrinex.core.net.ServerException;

public class ServiceSqlException extends ServerException {

    public enum Type {
        UNKNOWN, FOREIGN_KEY, PRIMARY_KEY, UNIQUE_KEY
    }

    private Type type;

    /**
     * Package-private, so only classes in this package can create it.
     */
    ServiceSqlException(Response response, Type type, String message) {
        super(response, message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
