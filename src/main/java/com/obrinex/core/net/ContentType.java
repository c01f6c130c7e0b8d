/*
 * Constant MIME type strings for the Content-Type header of a request.
 */
package com.obrinex.core.net;

public class ContentType {

    public static final String APPLICATION_STREAM = "application/octet-stream";
    public static final String APPLICATION_JSON = "application/json";
}
