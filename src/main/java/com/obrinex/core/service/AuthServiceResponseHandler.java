/*
 * Maps the Code field of a login response body to an exception. Code 4 gives LicenseException with
 * the Message field, 0 gives none, and any other code gives AuthenticationException. A body
 * without Code returns null silently, and a parse failure is logged and also returns null.
 */
package com.obrinex.core.service;

import com.obrinex.app.LicenseException;
import com.obrinex.core.auth.AuthenticationException;
import com.obrinex.core.net.ServerException;
import com.obrinex.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ServiceResponseHandler} extension which contains logic for exception creation from Auth service response.
 */
public class AuthServiceResponseHandler extends ServiceResponseHandler {

    // List of error codes which are responded by AuthService
    private static final int RESPONSE_CODE_SUCCESS = 0;
    private static final int RESPONSE_CODE_NO_LICENSE = 4;

    @Override
    protected ServerException getExceptionFromResponse() {

        try {

            JSONObject json = response.getBodyJSONObject();

            if (json.has("Code")) {
                int responseCode = json.getInt("Code");

                switch (responseCode) {
                    case RESPONSE_CODE_NO_LICENSE:
                        // A code-4 body with no Message makes getString throw; the catch below
                        // logs that and null is returned instead of the license exception.
                        return new LicenseException(response, json.getString("Message"));
                    case RESPONSE_CODE_SUCCESS:
                        return null;
                    default:
                        return new AuthenticationException(response);
                }
            }
        } catch (JSONException exception) {
            Logger.getInstance().error(exception);
        }

        return null;
    }
}
