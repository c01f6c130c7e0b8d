/*
 * Holds the status code, raw body bytes, header map and request URL of a reply, which Request
 * fills in through package-private setters. It decodes the body as text, JSON or a boolean.
 * Decoding uses the charset named in the Content-Type header, or else the platform default.
 */
package com.obrinex.core.net;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    private int statusCode;
    private byte[] body = null;
    private String requestUrl = null;
    private Map<String, List<String>> headerFields = null;

    public Response(){

    }

    /**
     * Reads only the first Content-Type value; for example, "application/json; charset=ISO-8859-1"
     * becomes "application/json" and "charset=ISO-8859-1" after spaces are removed, which yields
     * "ISO-8859-1". Returns null when there are no headers or no charset parameter.
     */
    private String extractContentCharset(){
        String charset = null;

        if(this.headerFields == null){
            return charset;
        }

        List<String> contentTypes = this.headerFields.get("Content-Type");

        if(contentTypes != null) {
            String headerContentType = contentTypes.get(0);

            if (headerContentType != null) {

                // Charset extraction logic:
                // String contentType example: "text/plain;version=0.0.4;charset=UTF-8".

                String[] parts = headerContentType.replace(" ", "").split(";");

                for (String part : parts) {
                    if (part.startsWith("charset=")) {
                        charset = part.split("=", 2)[1];
                        break;
                    }
                }
            }
        }

        return charset;
    }

    private String getCharset(){
        if(this.body == null || this.body.length == 0){
            return "";
        }

        String charset = extractContentCharset();

        // Falls back to the platform default when the header names no charset.
        return charset == null ? Charset.defaultCharset().name() : charset;
    }

    void setStatusCode(int code){
        this.statusCode = code;
    }

    void setBody(byte[] body){
        this.body = body;
    }

    void setRequestUrl(String url){
        this.requestUrl = url;
    }

    void setHeaderFields(Map<String,List<String>> headers){
        this.headerFields = headers;
    }

    public int getStatusCode(){

        return this.statusCode;
    }

    public boolean isErrorStatusCode(){

        return getStatusCode() >= 400;
    }

    public byte[] getBody(){

        return this.body;
    }

    public String getBodyAsString() {

        return getBodyAsString(0, body.length);
    }

    /**
     * Clamps the range to the body: a start at or past the end gives an empty string, and an
     * overlong length is cut; for example, fromIndex 0 and length 5000 on a 120-byte body decodes
     * 120 bytes.
     */
    public String getBodyAsString(int fromIndex, int length) {

        if(fromIndex >= body.length){
            return "";
        }

        if(fromIndex + length > body.length){
            length = body.length - fromIndex;
        }

        try {

            return new String(this.body, fromIndex, length, getCharset());
        }
        catch (UnsupportedEncodingException ex) {

            // An unknown charset name from the header falls back to the platform default instead
            // of failing.
            return new String(this.body, fromIndex, length, Charset.defaultCharset());
        }
    }

    public JSONObject getBodyJSONObject() throws JSONException {

        return new JSONObject(getBodyAsString());
    }

    public boolean getBodyAsBoolean(){
        String body = getBodyAsString();

        // Only the exact strings "true" and "false" are accepted; surrounding whitespace or
        // different case throws.
        if(body.equals("true")){
            return true;
        } else if(body.equals("false")){
            return false;
        } else {
            throw new IllegalStateException("Response body cannot be converted to boolean value");
        }
    }

    public  Map<String, List<String>> getHeaderFields(){
        return this.headerFields;
    }

    public String getRequestUrl() {
        return requestUrl;
    }
}
