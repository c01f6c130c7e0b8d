/*
 * Runs requests either synchronously on the caller's thread or asynchronously on the application
 * thread pool, and keeps a shared map of pending items keyed by id for lookup and abort. Both
 * paths go through doExecuteRequest, which on failure asks retryExecuteRequest whether to run the
 * same item again. The registered RequestManagerHandler decides first; after that, an
 * authorization failure triggers auto-login when that is allowed. Retries happen only while the
 * feature flag is on and within REQUEST_RETRIES_COUNT. Async results go to the item's
 * RequestHandler, and the entry leaves the map when the work ends.
 */
package com.obrinex.core.net;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.auth.AuthEngine;
import com.obrinex.core.data.Features;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class RequestManager {

    /**
     * Compared with executed using <=, so an item runs at most six times: the first attempt plus
     * five retries.
     */
    private static final byte REQUEST_RETRIES_COUNT = 5;

    private static final RequestManager instance = new RequestManager();
    /**
     * Synchronized because async items are added on the caller's thread and removed on pool
     * threads; reusing an id replaces the earlier entry.
     */
    private Map<String, RequestItem> pendingRequests = Collections.synchronizedMap(new HashMap<>());

    private RequestManager(){

    }

    public static RequestManager getInstance(){
        return instance;
    }

    public boolean hasRequest(String id){
        return pendingRequests.containsKey(id);
    }

    /**
     * Sets the request's abort flag and disconnects; unknown ids are ignored, and the item stays
     * in the map until its own execution ends.
     */
    public void abort(String id){
        RequestItem item = pendingRequests.get(id);

        if(item != null){
            item.request.abort();
        }
    }

    // Post
    public void post(Request request, RequestHandler handler, String requestId){
        executeAsyncRequest(new AsyncRequestItem(request, handler, RequestMethod.POST, requestId));
    }

    public Response post(Request request) throws Exception {
        return post(request, null);
    }

    public Response post(Request request, String requestId) throws Exception {

        return executeRequest(new RequestItem(request, RequestMethod.POST, requestId));
    }

    public Response postLogin(Request request) throws Exception {
        RequestItem item = new RequestItem(request, RequestMethod.POST);
        // A login request never starts another auto-login when it fails authorization.
        item.isLoginRequest = true;
        return executeRequest(item);
    }

    // Get
    public void get(Request request, RequestHandler handler, String id) {
        executeAsyncRequest(new AsyncRequestItem(request, handler, RequestMethod.GET, id));
    }

    public void get(Request request, RequestHandler handler) {
        get(request, handler, null);
    }

    public Response get(Request request) throws Exception {
        return executeRequest(new RequestItem(request, RequestMethod.GET));
    }

    private RequestManagerHandler getHandler() {
        return (RequestManagerHandler)ApplicationContext.getInstance("REQUEST_MANAGER_HANDLER");
    }

    private ExecutorService getExecutorService() {
        return ApplicationContext.getThreadPool();
    }

    private void putPendingRequest(RequestItem requestItem){
        pendingRequests.put(requestItem.id, requestItem);

    }

    private void removePendingRequest(RequestItem requestItem){
        pendingRequests.remove(requestItem.id);
    }

    /**
     * The item is registered before submission so that hasRequest and abort see it at once; if the
     * pool rejects the task, the item is removed and onFailure runs on the calling thread.
     */
    private void executeAsyncRequest(AsyncRequestItem item){
        putPendingRequest(item);

        try {
            getExecutorService().execute(
                    () -> {
                try {
                    Response response = doExecuteRequest(item);
                    completeSuccessfulAsyncRequest(item, response);
                } catch (Exception e) {
                    completeFailedAsyncRequest(item, e);
                } finally {
                    removePendingRequest(item);
                }
            });
        } catch (Exception e) {
            removePendingRequest(item);
            completeFailedAsyncRequest(item, e);
        }
    }

    private Response executeRequest(RequestItem item) throws Exception {
        putPendingRequest(item);

        try {
            return doExecuteRequest(item);
        } finally {
            removePendingRequest(item);
        }
    }

    /**
     * Each retry re-enters here, so execute raises the attempt count that canRetryRequest checks.
     */
    private Response doExecuteRequest(RequestItem item) throws Exception {

        try {
            return item.execute();
        } catch (Exception e) {
            return retryExecuteRequest(item, e);
        }
    }

    private boolean shouldLogin(RequestItem item){
        return AuthEngine.canAutoLogin() && !item.isLoginRequest;
    }

    private boolean canRetryRequest(RequestItem item){
        return
            Features.isEnabled("UseMobileNativeRequestExceptionResolving") &&
                item.executed <= REQUEST_RETRIES_COUNT;
    }

    /**
     * Retries only if the handler accepted the error or an auto-login ran; otherwise, or past the
     * limit, the original exception is rethrown, and an exception from autoLogin itself propagates
     * instead.
     */
    private Response retryExecuteRequest(RequestItem item, Exception e) throws Exception {

        if (canRetryRequest(item)) {

            boolean processed = getHandler().onBeforeRetry(item, e);

            if(!processed  && isUnauthorized(e) && shouldLogin(item)){
                autoLogin();
                processed = true;
            }

            if (processed) {
                return doExecuteRequest(item);
            }
        }

        throw e;
    }

    private AuthEngine getAuthEngine() {
        return new AuthEngine();
    }

    private void autoLogin() throws Exception {
        getAuthEngine().autoLogin();
    }

    /**
     * UnauthorizedException, and any ServerException with status 403, counts as an authorization
     * failure.
     */
    private boolean isUnauthorized(Exception e){
        if(e instanceof UnauthorizedException){
            return true;
        }

        if(e instanceof  ServerException){
            return  ((ServerException)e).isForbidden();
        }

        return false;
    }

    private void completeFailedAsyncRequest(AsyncRequestItem item, Exception e) {
        item.handler.onFailure(e);
    }

    private void completeSuccessfulAsyncRequest(AsyncRequestItem item, Response response) {
        item.handler.onSuccess(response);
    }
}
