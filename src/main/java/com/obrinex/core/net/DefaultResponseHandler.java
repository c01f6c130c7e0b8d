/*
 * Turns error responses, status 400 or above, into exceptions: 401 gives UnauthorizedException,
 * any other error gives ServerException, and anything else returns null.
 */
package com.obrinex.core.net;

public class DefaultResponseHandler extends ResponseHandler{

    @Override
    public ServerException handle() {

        if(!response.isErrorStatusCode()){
            return null;
        }

        if(response.getStatusCode() == 401){
            return new UnauthorizedException(response);
        }

        return new ServerException(response);
    }
}
