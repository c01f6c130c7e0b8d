/*
 * Turns an exception into a JSON object for the script side: a numeric errorType, the message, the
 * class name, the stack trace and, for some kinds, extra fields. The static convert entry point
 * builds a fresh converter. That converter tests the exception against known types in a fixed
 * order, sends server errors to a second classifier, and passes the chosen code to
 * getExceptionJSON. File-load errors add a code field and generic server errors add a data object.
 */
package com.obrinex.cordova.common;

import com.obrinex.app.LicenseException;
import com.obrinex.core.auth.AuthenticationException;
import com.obrinex.core.net.AbortRequestException;
import com.obrinex.core.net.ConnectionException;
import com.obrinex.core.net.Response;
import com.obrinex.core.net.ServerException;
import com.obrinex.core.net.UnauthorizedException;
import com.obrinex.core.service.FileLoadException;
import com.obrinex.core.util.ExceptionUtils;
import com.obrinex.core.util.Logger;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

import static com.obrinex.core.util.ExceptionUtils.causedBy;
import static com.obrinex.core.util.ExceptionUtils.getCaused;

public class ExceptionJSONConverter {
    private static final int ERROR_ABORT = 4;
    private static final int ERROR_AUTHENTICATION = 7;
    private static final int ERROR_CONNECT = 5;
    private static final int ERROR_FILE_LOAD = 9;
    private static final int ERROR_LICENSE = 8;
    private static final int ERROR_SERVER_REQUEST_FAILED = 2;
    private static final int ERROR_TIMEOUT = 3;
    private static final int ERROR_UNAUTHORIZED = 6;
    private static final int ERROR_UNKNOWN = 0;

    public static JSONObject convert(Exception e) {
        return new ExceptionJSONConverter().convertException(e);
    }

    /**
     * The checks run top to bottom and the first match wins, so an exception that matches both the
     * abort and the timeout tests is reported as ERROR_ABORT (4). Anything matching none of them
     * gets ERROR_UNKNOWN (0).
     */
    private JSONObject convertException(Exception exception) {
        if (causedBy(exception, AbortRequestException.class)) {
            return getExceptionJSON(exception, ERROR_ABORT);
        }
        if (causedBy(exception, SocketTimeoutException.class)) {
            return getExceptionJSON(exception, ERROR_TIMEOUT);
        }
        if (causedBy(exception, FileLoadException.class)) {
            // The matched FileLoadException itself, not the outer exception, is passed on so that
            // its own code can be read.
            return getFileLoadExceptionJSON(getCaused(exception, FileLoadException.class));
        }
        if (causedBy(exception, UnknownHostException.class) || causedBy(exception, ConnectionException.class)) {
            return getExceptionJSON(exception, ERROR_CONNECT);
        }
        if (causedBy(exception, ServerException.class)) {
            return convertServerException(getCaused(exception, ServerException.class));
        }
        return getExceptionJSON(exception, ERROR_UNKNOWN);
    }

    /**
     * Subtype checks come before the status test, so an authentication error is reported as 7
     * whatever its status. A plain server error with status 408 becomes ERROR_TIMEOUT (3), and
     * only the remaining ones carry the response details.
     */
    private JSONObject convertServerException(ServerException exception) {
        if (exception instanceof AuthenticationException) {
            return getExceptionJSON(exception, ERROR_AUTHENTICATION);
        }
        if (exception instanceof LicenseException) {
            return getExceptionJSON(exception, ERROR_LICENSE);
        }
        if (exception instanceof UnauthorizedException) {
            return getExceptionJSON(exception, ERROR_UNAUTHORIZED);
        }
        if (exception.getResponse().getStatusCode() == 408) {
            return getExceptionJSON(exception, ERROR_TIMEOUT);
        }
        return getExceptionJSON(exception, ERROR_SERVER_REQUEST_FAILED, getServerExceptionData(exception));
    }

    private JSONObject getExceptionJSON(Exception exception, int errorType) {
        return getExceptionJSON(exception, errorType, null);
    }

    /**
     * A JSONException while filling the object is logged, and the fields written so far are still
     * returned, so callers never get null.
     */
    private JSONObject getExceptionJSON(Exception exception, int errorType, JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorType", errorType);
            result.put("message", exception.getLocalizedMessage());
            result.put("className", exception.getClass().getName());
            if (data != null) {
                result.put("data", data);
            }
            result.put("stackTrace", ExceptionUtils.getStackTrace(exception));
        } catch (JSONException e) {
            Logger.getInstance().error(e);
        }
        return result;
    }

    private JSONObject getFileLoadExceptionJSON(FileLoadException exception) {
        JSONObject json = getExceptionJSON(exception, ERROR_FILE_LOAD);
        try {
            json.put("code", exception.getCode());
        } catch (JSONException e) {
            Logger.getInstance().error(e);
        }
        return json;
    }

    /**
     * Collects the response body read with the bounds 0 and 5000, the status code and the request
     * URL. A failure part way through is only logged as a warning, and the partly filled object is
     * returned.
     */
    private JSONObject getServerExceptionData(ServerException exception) {
        Response response = exception.getResponse();
        JSONObject data = new JSONObject();
        try {
            data.put("responseText", response.getBodyAsString(0, 5000));
            data.put("statusCode", response.getStatusCode());
            data.put("url", response.getRequestUrl());
        } catch (JSONException e) {
            Logger.getInstance().warn(e);
        }
        return data;
    }
}
