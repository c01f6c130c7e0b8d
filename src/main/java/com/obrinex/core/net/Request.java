/*
 * Performs one HTTP GET or POST over HttpURLConnection and returns a Response built from the
 * status, the headers and the body bytes. A call to get or post checks the abort flag and opens a
 * fresh connection with timeouts and headers. For POST it then sets the CSRF header and writes the
 * body. After that, connect reads the success or error stream, runs the response handler and
 * disconnects. On a 307 or 308 with a Location header, the URL is replaced and the same method
 * runs again, up to MAX_REDIRECTS times. Exceptions other than ServerException are mapped to
 * RequestException subclasses, and subclasses hook in by overriding how the body is written and
 * how the reply is read.
 */
package com.obrinex.core.net;

import com.obrinex.core.ApplicationContext;
import com.obrinex.core.util.ExceptionUtils;
import com.obrinex.core.util.Logger;
import com.obrinex.core.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class Request {

    public final static int HTTP_PERM_REDIRECT = 308;
    public final static int HTTP_TEMP_REDIRECT = 307;
    public final static int MAX_REDIRECTS = 20;

    /**
     * Timeouts in milliseconds: 2 * 60 * 1000 is 120000, two minutes, and both are applied to each
     * new connection.
     */
    private int connectionTimeout = 2 * 60 * 1000;
    private int readTimeout = 2 * 60 * 1000;
    /**
     * Set by abort and checked only at the start of get and post, so a request that is already
     * running is stopped by the disconnect instead.
     */
    private boolean aborted = false;

    private ResponseHandler responseHandler = null;
    /**
     * Request body kept for redirects and retries; it is rewound with mark and reset when the
     * stream supports that.
     */
    private InputStream body = null;
    /**
     * Counts redirects over all calls on this object; it is only ever incremented.
     */
    private int redirectionCount = 0;

    protected HttpURLConnection connection = null;
    private URL url;
    private RequestProperties requestProperties;

    public Request(URL url) {
        this.url = url;
        this.requestProperties = getRequestPropertiesInstance();
    }

    /**
     * Guard used by getUrl, so that it fails with a clear message before the first get or post.
     */
    private HttpURLConnection getConnection(){
        if(this.connection == null){
            throw new IllegalStateException("The connection is not opened");
        }

        return this.connection;
    }

    private void checkIsAborted() throws AbortRequestException {
        if(this.aborted){
            throw new AbortRequestException();
        }
    }

    /**
     * The stream is chosen by status, because getInputStream throws for error codes while
     * getErrorStream may return null, which yields an empty body. An OutOfMemoryError while
     * reading becomes a RequestException. The handler may turn the response into a
     * ServerException. The disconnect in finally frees the connection on every path.
     */
    private Response connect() throws ServerException, IOException, RequestException {
        try {
            Response response;
            connection.connect();
            InputStream inStream = isSuccessful() ?  connection.getInputStream() : connection.getErrorStream();

            if (inStream == null) {
                response = createResponse(new byte[]{});
            } else {
                try {
                    response = readResponseInputStream(inStream);
                } catch(OutOfMemoryError e){
                    throw new RequestException("Response is too large");
                } finally {
                    inStream.close();
                }
            }

            ResponseHandler responseHandler = getResponseHandler();
            responseHandler.setResponse(response);

            ServerException e = responseHandler.handle();
            if(e != null){
                throw e;
            }

            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the store's BPMCSRF cookie for the current URL into a header of the same name; only
     * post calls this.
     */
    private void setCSRFToken() {
        CookieStore store = ApplicationContext.getCookieFactory().getStore();
        connection.setRequestProperty("BPMCSRF", store.getCSRF(url.toString()));
    }

    private ResponseHandler getResponseHandler(){

        return responseHandler == null ? new DefaultResponseHandler() : responseHandler;
    }

    /**
     * Returns true for a 307 or 308 that has a Location header, after resolving that header
     * against the current URL; for example, "next" against a path ending in /a/b gives /a/next. A
     * redirect without Location is returned as the final response.
     */
    private boolean processResponse(Response response) throws IOException {
        // Handle any other 308 as temporary redirect (307)
        int code = response.getStatusCode();
        if (code == HTTP_TEMP_REDIRECT || code == HTTP_PERM_REDIRECT) {
            redirectionCount++;

            // The check is count > 20, so the 21st redirect throws.
            if (redirectionCount > MAX_REDIRECTS) {
                throw new ProtocolException("Too many redirects: " + redirectionCount);
            }

            String location = connection.getHeaderField("Location");

            if (location != null) {
                this.url = new URL(this.url, location);
                return true;
            }
        }

        return false;
    }

    RequestProperties getRequestPropertiesInstance(){
        return ApplicationContext.getRequestPropertiesInstance();
    }

    /**
     * Any code below 400, redirects included, counts as success, and this decides whether connect
     * reads the input stream or the error stream.
     */
    protected Boolean isSuccessful() throws IOException {
        return this.connection.getResponseCode() < 400;
    }

    // Override this function in subclasses to change the behavior of writing request body to output stream
    protected void writeBodyToOutputStream(InputStream body) throws IOException {
        // Output has to be enabled before getOutputStream is called, or that call will not open a
        // stream.
        connection.setDoOutput(true);

        // A value of -1 skips the call and leaves the streaming mode unset.
        int fixedLengthStreamingMode = getFixedLengthStreamingMode();
        if (fixedLengthStreamingMode != -1) {
            connection.setFixedLengthStreamingMode(fixedLengthStreamingMode);
        }

        try(
                OutputStream outStream = connection.getOutputStream()
        ){
            StreamUtils.writeToOutputStream(body, outStream);
        }
    }

    // Override this function in subclasses to change length of request body stream.
    // Return -1 to use chunked streaming mode (when size is undefined)
    protected int getFixedLengthStreamingMode() throws IOException {
        // The length is available() on the stored body; for a ByteArrayInputStream that is the
        // count of unread bytes.
        return body.available();
    }

    // Override this function in subclasses to change the behavior of reading response input stream
    // Useful when required a response object of some specific type for deserialization.
    protected Response readResponseInputStream(InputStream inputStream) throws IOException {
        return readResponseInputStreamAsByteArray(inputStream);
    }

    /**
     * Copies the whole stream into memory, which is where a large body can raise the
     * OutOfMemoryError that connect converts.
     */
    protected Response readResponseInputStreamAsByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            StreamUtils.writeToOutputStream(inputStream, os);
            return createResponse(os.toByteArray());
        } finally {
            try {
                os.close();
            }catch(Throwable ignore){

            }
        }
    }

    /**
     * The read limit of Integer.MAX_VALUE lets reset rewind even after the whole body has been
     * sent.
     */
    protected void markBodyInputStreamIfSupported(){
        if(body.markSupported()){
            body.mark(Integer.MAX_VALUE);
        }

    }

    /**
     * Rewinds to the mark so that a redirect resends the full body; a failed reset is only logged,
     * and the stream then stays where it is.
     */
    protected void resetBodyInputStreamIfSupported(){
        if(body.markSupported()){
            try {
                body.reset();
            } catch (IOException e) {
                Logger.getInstance().error(e);
            }
        }
    }

    /**
     * Reads the status and headers from the current connection; the recorded URL is this.url,
     * which has changed if a redirect was followed.
     */
    protected Response createResponse(byte[] body) throws IOException {
        Response response = new Response();
        response.setRequestUrl(url.toString());
        response.setStatusCode(connection.getResponseCode());
        response.setHeaderFields(connection.getHeaderFields());
        response.setBody(body);

        return response;
    }

    protected HttpURLConnection createConnection(RequestMethod method) throws IOException {
        // A new connection is opened on each call, so each redirect hop gets fresh state with
        // caches turned off.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(this.connectionTimeout);
        connection.setReadTimeout(this.readTimeout);
        connection.setUseCaches(false);
        connection.setRequestMethod(method.toString());
        connection.setDoInput(true);

        // Apply default headers (User Agent, etc)
        // with ability to override them in Request object
        this.requestProperties.addToConnection(connection);

        return connection;
    }

    /**
     * Headers set here reach only connections created afterwards, because createConnection copies
     * them at that point.
     */
    public void setHeader(String key, String value){
        this.requestProperties.put(key, value);
    }
    public String getHeader(String key){

        return this.requestProperties.get(key);
    }

    public void setContentType(String type){
        this.requestProperties.put("Content-Type", type);
    }

    public void removeHeader(String key){
        this.requestProperties.remove(key);
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    // Status code and response body could be customized by overriding this methods
    // Default is response status code >=  400
    public void setResponseHandler(ResponseHandler responseHandler){
        this.responseHandler = responseHandler;
    }

    /**
     * Reads the URL from the connection, so it throws IllegalStateException until get or post has
     * created one.
     */
    public URL getUrl(){
        return this.getConnection().getURL();
    }

    /**
     * Returns this.url, which processResponse replaces on each followed redirect, so after a
     * redirect it holds the target URL.
     */
    public URL getOriginalUrl(){
        return this.url;
    }

    public Response get() throws RequestException, ServerException {
        checkIsAborted();

        try {
            this.connection = createConnection(RequestMethod.GET);
            Response result = connect();

            // Recursion follows redirects: each hop opens a new connection and calls get again,
            // bounded by MAX_REDIRECTS.
            return processResponse(result) ? get() : result;

        } catch(ServerException e){
            throw e;
        } catch(Exception e){
            // Any exception other than ServerException, IOException included, is mapped to a
            // RequestException subclass here.
            throw getRequestException(e);
        }
    }

    public Response post() throws RequestException, ServerException {
        checkIsAborted();

        Response result;

        try {
            this.connection = createConnection(RequestMethod.POST);
            // The CSRF header must be set before the body is written, because request properties
            // cannot change once the connection has begun sending.
            setCSRFToken();

            InputStream body = null;
            try {
                // getBody rewinds the stored stream, so a redirected POST resends the body from
                // its mark when mark is supported.
                body = getBody();
                if(body != null) {
                    writeBodyToOutputStream(body);
                }

                result = connect();
            } finally {
                if(body != null){
                    // Runs whether or not connect succeeded; the stream is not closed, so it can
                    // be reused.
                    finalizeBody(body);
                }
            }

            return processResponse(result) ? post() : result;

        } catch(ServerException e){
            throw e;
        } catch(Exception e){
            throw getRequestException(e);
        }

    }

    // Clients shouldn't close body stream, it might be reused for retries
    // Method finalizeBody is called instead of closing stream
    public void setBody(InputStream body){
        this.body = body;
        // Marks the stream at its current position, so every later getBody rewinds to this point.
        markBodyInputStreamIfSupported();
    }

    public InputStream getBody(){
        if(this.body == null){
            return null;
        }

        resetBodyInputStreamIfSupported();

        return body;
    }

    // Intended to clear temporary resources associated with body stream
    protected void finalizeBody(InputStream body){
        // Stub
    }

    /**
     * Disconnecting interrupts a request in progress, and any later call to get or post throws
     * AbortRequestException.
     */
    public void abort(){
        this.aborted = true;
        if(this.connection != null) {
            this.connection.disconnect();
        }
    }

    /**
     * RequestExceptions pass through unchanged. Otherwise, no-connection is tested before
     * interrupted-connection, so an exception that matches both becomes NoConnectionException.
     * Anything else is wrapped with the generic message.
     */
    private RequestException getRequestException(Exception e) {
        if(e instanceof RequestException){
            return (RequestException)e;
        }

        ExceptionUtils utils = ApplicationContext.createExceptionUtils();

        if(utils.isNoConnectException(e)){
            return new NoConnectionException(e);
        }

        if(utils.isConnectionInterrupted(e)){
            return new ConnectionInterruptedException(e);
        }

        return new RequestException(e);
    }
}
