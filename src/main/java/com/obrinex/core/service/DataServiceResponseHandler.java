/*
 * Turns data-service responses into exceptions according to the DataService.Method fixed at
 * construction, reading the inherited response. Insert checks only for status 500. Update and
 * delete also treat status 200 with rowsAffected of 0 as ServiceItemNotFoundException, and every
 * other method, status or unrecognised body yields null. A 500 body is read through
 * responseStatus.ErrorCode, which selects a security, required-columns, SQL or generic
 * ServerException; SQL errors are further classified by searching the message text. Any exception
 * raised while inspecting is logged and turned into null.
 */
package com.obrinex.core.service;

import com.obrinex.core.net.ServerException;
import com.obrinex.core.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ServiceResponseHandler} extension which contains logic for exception creation from data service response.<br/>
 * Supports insert, update, delete requests error handling.
 */
public class DataServiceResponseHandler extends ServiceResponseHandler {

    /**
     * Set only in the constructor, so one handler instance serves a single operation type.
     */
    private DataService.Method method;

    DataServiceResponseHandler(DataService.Method method) {
        this.method = method;
    }

    /**
     * Returns exception from insert request error response.
     *
     * @return {@link ServerException}
     */
    private ServerException getExceptionFromInsertResponse() {
        int statusCode = response.getStatusCode();
        if (statusCode == 500) {
            return getExceptionFromErrorResponse();
        }

        return null;
    }

    /**
     * Returns exception from update request error response.
     *
     * @return {@link ServerException}
     * @throws JSONException
     */
    private ServerException getExceptionFromUpdateResponse() throws JSONException {

        int statusCode = response.getStatusCode();
        // A 200 reply can still mean failure, so the body's rowsAffected is checked for zero.
        if (statusCode == 200) {
            return tryGetServiceItemNotFoundException();
        } else if (statusCode == 500) {
            return getExceptionFromErrorResponse();
        }

        return null;
    }

    /**
     * Returns exception from delete request error response.
     *
     * @return {@link ServerException}
     * @throws JSONException
     */
    private ServerException getExceptionFromDeleteResponse() throws JSONException {

        int statusCode = response.getStatusCode();
        if (statusCode == 200) {
            return tryGetServiceItemNotFoundException();
        } else if (statusCode == 500) {
            return getExceptionFromErrorResponse();
        }

        return null;
    }

    /**
     * Returns exception from error response.
     *
     * @return {@link ServerException}
     */
    private ServerException getExceptionFromErrorResponse() {
        try {
            JSONObject json = response.getBodyJSONObject();
            JSONObject responseStatusJson = json.optJSONObject("responseStatus");
            // Bodies without responseStatus, or with an empty ErrorCode, give null, so the caller
            // sees no exception.
            if (responseStatusJson == null) {
                return null;
            }

            String errorCode = responseStatusJson.optString("ErrorCode");
            if (StringUtils.isEmpty(errorCode)) {
                return null;
            }

            // optString yields an empty string when Message is absent; the key-pattern searches
            // then all miss, and SQL errors become UNKNOWN.
            String errorMessage = responseStatusJson.optString("Message");

            final int sqlServerException = 1;
            final int postgresqlServerException = 2;
            final int oracleServerException = 3;
            final int securityException = 4;
            final int requiredColumnsEmptyValuesException = 5;

            // The string code is first mapped to one of these local constants and then switched on
            // again; -1 marks an unlisted code.
            final int dbOperationException = 0;

            int type;
            switch (errorCode) {
                case "SqlException":
                    type = sqlServerException;
                    break;
                case "PostgresException":
                    type = postgresqlServerException;
                    break;
                case "OracleException":
                    type = oracleServerException;
                    break;
                case "SecurityException":
                    type = securityException;
                    break;
                case "RequiredColumnsEmptyValuesException":
                    type = requiredColumnsEmptyValuesException;
                    break;
                case "DbOperationException":
                    type = dbOperationException;
                    break;
                default:
                    type = -1;
            }

            // Example: ErrorCode SecurityException gives ServiceSecurityException with the
            // message, while an unlisted code such as FooException falls to default and gives a
            // plain ServerException with the message.
            switch (type) {
                case sqlServerException:
                case postgresqlServerException:
                case oracleServerException:
                // The database-specific codes and DbOperationException share one path, so the
                // classification depends only on the message text.
                case dbOperationException:
                    return getSqlExceptionFromErrorResponse(errorMessage);

                case securityException:
                    return new ServiceSecurityException(response, errorMessage);

                case requiredColumnsEmptyValuesException:
                    return new ServiceRequiredColumnsEmptyValuesException(response, errorMessage);

                default:
                    return new ServerException(response, errorMessage);
            }

        } catch (JSONException exception) {
            Logger.getInstance().error(exception);
        }

        return null;
    }

    /**
     * Creates exception from error response.
     * Is used for sql requests.
     *
     * @param errorMessage error message.
     * @return {@link ServiceSqlException}
     */
    private ServiceSqlException getSqlExceptionFromErrorResponse(String errorMessage) {
        // The checks run in the order foreign, primary, unique, and the first match wins; a
        // message containing both FOREIGN KEY and UNIQUE KEY is reported as FOREIGN_KEY.
        if (isForeignKeyError(errorMessage)) {
            return new ServiceSqlException(response, ServiceSqlException.Type.FOREIGN_KEY, errorMessage);
        }

        if (isPrimaryKeyError(errorMessage)) {
            return new ServiceSqlException(response, ServiceSqlException.Type.PRIMARY_KEY, errorMessage);
        }

        if (isUniqueKeyError(errorMessage)) {
            return new ServiceSqlException(response, ServiceSqlException.Type.UNIQUE_KEY, errorMessage);
        }

        return new ServiceSqlException(response, ServiceSqlException.Type.UNKNOWN, errorMessage);
    }

    /**
     * Returns exception from update/delete response when no rows were affected.
     *
     * @return {@link ServerException}
     * @throws JSONException
     */
    private ServerException tryGetServiceItemNotFoundException() throws JSONException {

        JSONObject json = response.getBodyJSONObject();
        // getInt throws when rowsAffected is missing or not numeric; getExceptionFromResponse
        // catches that, logs it and returns null.
        if (json.getInt("rowsAffected") == 0) {
            return new ServiceItemNotFoundException(response);
        }

        return null;
    }

    private boolean isForeignKeyError(String errorMessage) {
        // Patterns are compiled on every call and match case-sensitively anywhere in the message.
        Pattern pattern = Pattern.compile("FOREIGN KEY|ORA-02291|23503: insert or update");
        Matcher matcher = pattern.matcher(errorMessage);
        return matcher.find();
    }

    private boolean isPrimaryKeyError(String errorMessage) {
        // The phrase with unique index lands in PRIMARY_KEY, not UNIQUE_KEY, because this check
        // runs before the UNIQUE KEY one.
        Pattern pattern = Pattern.compile("PRIMARY KEY|ClusteredPrimaryKeyIndex|with unique index|ORA-00001|23505");
        Matcher matcher = pattern.matcher(errorMessage);
        return matcher.find();
    }

    private boolean isUniqueKeyError(String errorMessage) {
        // Only the exact uppercase phrase UNIQUE KEY matches here.
        Pattern pattern = Pattern.compile("UNIQUE KEY");
        Matcher matcher = pattern.matcher(errorMessage);
        return matcher.find();
    }

    @Override
    protected ServerException getExceptionFromResponse() {
        // handle insert, update, delete requests error responses
        try {
            // SELECT, BATCH, PROFILE and SYS_SETTINGS take the default branch and never produce an
            // exception here.
            switch (method) {
                case INSERT:
                    return getExceptionFromInsertResponse();

                case UPDATE:
                    return getExceptionFromUpdateResponse();

                case DELETE:
                    return getExceptionFromDeleteResponse();

                default:
                    return null;
            }
        }
        catch (Exception exception) {
            // Catches JSONException and any runtime error from parsing, so a malformed body yields
            // null instead of propagating.
            Logger.getInstance().error(exception);
        }

        return null;
    }
}
