/*
 * Request item for background execution that also carries the handler receiving the success or
 * failure callback.
 */
package com.obrinex.core.net;

public class AsyncRequestItem extends RequestItem {

    RequestHandler handler;

    AsyncRequestItem(Request request, RequestHandler handler, RequestMethod method, String id) {
        super(request, method, id);

        this.handler = handler;
    }
}
