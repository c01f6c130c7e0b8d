/*
 * HTTP methods; toString yields the verb that is passed to setRequestMethod.
 */
package com.obrinex.core.net;

public enum RequestMethod {

    GET("GET"),
    POST("POST");

    String key;

    RequestMethod(String key){
        this.key = key;
    }

    @Override
    public String toString() {
        return this.key;
    }
}
