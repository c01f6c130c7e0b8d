/*
 * Callbacks for asynchronous requests: onSuccess must be implemented, while onFailure logs the
 * exception unless it is overridden.
 */
package com.obrinex.core.net;

import com.obrinex.core.util.Logger;

import java.net.HttpURLConnection;

public abstract class RequestHandler {

    public void onStart(HttpURLConnection connection){

    }

    public void onFailure(Exception e){
        Logger.getInstance().error(e);
    }

    public abstract void onSuccess(Response response);
}
