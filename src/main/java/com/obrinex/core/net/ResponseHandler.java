/*
 * Inspects a Response set beforehand and returns the exception to throw, or null to accept the
 * response.
 */
package com.obrinex.core.net;

public abstract class ResponseHandler {

    protected Response response;

    public void setResponse(Response response){
        this.response = response;
    }
    public abstract ServerException handle();
}
