/*
 * Exception for error responses that keeps the Response: getMessage appends the status, the URL
 * and up to 5000 bytes of body, while getLocalizedMessage gives only the base message.
 */
package com.obrinex.core.net;

public class ServerException extends Exception {

    private final Response response;

    public ServerException(Response response){
        this.response = response;
    }

    public ServerException(Response response, String message){
        super(message);
        this.response = response;
    }

    public Response getResponse(){

        return this.response;
    }

    @Override
    public String getMessage() {
        // With the one-argument constructor, the base message is null, so the text starts with
        // "Message: null".
        String message = "Message: " + super.getMessage();

        // Any exception while adding details, such as from a null response, leaves the text built
        // up to that point.
        try {
            message = message + "\nStatus code: " + this.response.getStatusCode();
            message = message + "\nURL: " + this.response.getRequestUrl();
            message = message + "\nResponse body: " + this.response.getBodyAsString(0, 5000);
        }
        catch (Exception e) {
            // Do nothing to prevent run-time errors
        }

        return message;
    }

    @Override
    public String getLocalizedMessage() {

        return super.getMessage();
    }

    public boolean isForbidden(){
        return getResponse().getStatusCode() == 403;
    }
}
