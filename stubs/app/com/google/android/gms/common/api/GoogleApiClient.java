/*
 * Stand-in for Google Play services' GoogleApiClient, which no registry serves and whose
 * services are not here: connect succeeds at once, reporting through the callbacks, when the
 * device has Android's LocationManager (the only API this app adds), and fails otherwise.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final Set<Object> apis = new HashSet<Object>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** api is an API token such as LocationServices.API. */
        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Set<Object> apis;
    private final List<Runnable> disconnectActions = new ArrayList<Runnable>();
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
        apis = new HashSet<Object>(builder.apis);
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedApi(Object api) {
        return isConnected() && apis.contains(api);
    }

    /**
     * Callbacks and failure listeners run on the calling thread before connect returns, unlike
     * Play services, whose connect returns at once and reports the result later.
     */
    public void connect() {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = context.getSystemService(Context.LOCATION_SERVICE) != null;
        }
        if (connected) {
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING, "No location service on this device");
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }

    /** Ends the connection and drops what the APIs registered through it. */
    public void disconnect() {
        List<Runnable> actions;
        synchronized (this) {
            connected = false;
            actions = new ArrayList<Runnable>(disconnectActions);
            disconnectActions.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    /** Stand-in wiring: lets an API undo what it registered when the client disconnects. */
    public synchronized void addDisconnectAction(Runnable action) {
        disconnectActions.add(action);
    }
}
