package com.obrinex.core.net;

import com.obrinex.core.util.ExceptionUtils;

import java.net.SocketTimeoutException;

public class RequestManagerHandler {

    /**
     * executed is 1 on the first attempt, so < 2 allows exactly one retry after a timeout.
     */
    private static final byte REQUEST_TIMEOUT_RETRIES_COUNT = 2;

    protected boolean onBeforeRetry(RequestItem item, Exception e){

        // Connection failures are always retried
        if (e instanceof ConnectionException) {
            return true;
        }

        // Timeouts are retried a limited number of times
        if(ExceptionUtils.causedBy(e, SocketTimeoutException.class) && item.executed < REQUEST_TIMEOUT_RETRIES_COUNT){
            return true;
        }

        return false;
    }
}
