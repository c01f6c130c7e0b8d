/*
 * Classifies network exceptions on Android. An unknown host counts as no connection only when the
 * device reports no network. Socket and SSL errors always count as no connection. A
 * ProtocolException about too many redirects counts as an interrupted connection.
 */
package com.obrinex.core.android;

import android.content.Context;

import com.obrinex.core.Bootstrap;
import com.obrinex.core.util.ExceptionUtils;

import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class ExceptionUtilsImpl extends ExceptionUtils {

    private boolean isTooManyRedirectsException(Exception e) {
        // The message is checked for null first because getMessage may return null, and contains
        // would then throw.
        return e instanceof ProtocolException && e.getMessage() != null
                && e.getMessage().contains("Too many redirects:");
    }

    @Override
    public boolean isNoConnectException(Exception e) {
        if (e instanceof UnknownHostException) {
            // A DNS failure while the network is up is reported as not a connection loss.
            return !Utils.hasNetworkConnection((Context) Bootstrap.getContext());
        }
        return e instanceof SocketException || e instanceof SSLException;
    }

    @Override
    public boolean isConnectionInterrupted(Exception e) {
        return this.isTooManyRedirectsException(e);
    }
}
