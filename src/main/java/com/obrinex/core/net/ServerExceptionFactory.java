/*
 * Maps a 401 response to UnauthorizedException, as DefaultResponseHandler does, and any other
 * status, successful or not, to a plain ServerException.
 */
package com.obrinex.core.net;

public class ServerExceptionFactory {

    public ServerException create(Response res){
        if(res.getStatusCode() == 401){
            return createUnauthorizedException(res);
        }

        return new ServerException(res);
    }

    public UnauthorizedException createUnauthorizedException(Response res){
        return new UnauthorizedException(res);
    }
}
