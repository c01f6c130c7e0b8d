/*
 * Stand-in for Google Play services' ConnectionResult, which no registry serves: why a
 * GoogleApiClient stand-in could not connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    /** The service the client needs is not on the device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
