/*
 * Pairs a Request with its method and an id, so that RequestManager can track the request, run it
 * repeatedly and count each attempt against the retry limits.
 */
package com.obrinex.core.net;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

class RequestItem {

    Request request;
    RequestMethod method;
    String id;

    boolean isLoginRequest = false;

    int executed = 0;

    RequestItem(Request request, RequestMethod method, String id){
        this.request = request;
        this.method = method;
        // A null or empty id gets a random UUID, so anonymous requests get distinct keys in the
        // pending map.
        this.id = StringUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    RequestItem(Request request, RequestMethod method){
        this(request, method, null);
    }

    Response execute() throws ServerException, RequestException {
        // The counter is increased before the call, so the count includes the attempt that fails.
        executed++;
        switch (method){
            case POST:
                return request.post();
            case GET:
                return request.get();
            default:
                throw new IllegalArgumentException("Unsupported method: " + method);
        }
    }
}
