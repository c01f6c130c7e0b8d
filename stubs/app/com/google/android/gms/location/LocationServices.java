/*
 * Stand-in for Google Play services' LocationServices, which no registry serves; the device's
 * fused location is not here. FusedLocationApi hands on the locations of Android's
 * LocationManager (GPS and network providers for high accuracy, else network only), asking the
 * providers for the request's interval and dropping locations closer in time than its fastest
 * interval (by their elapsed realtime, as Android's providers count).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.List;

public class LocationServices {

    /** Token to pass to GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        /** Updates run until the client disconnects. Requires a location permission. */
        public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                           final LocationListener listener) {
            if (!client.hasConnectedApi(API)) {
                throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
            }
            final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            final android.location.LocationListener forwarder = new android.location.LocationListener() {
                private Location last;

                @Override
                public synchronized void onLocationChanged(Location location) {
                    if (last != null && location.getElapsedRealtimeNanos() - last.getElapsedRealtimeNanos()
                            < request.getFastestInterval() * 1000000L) {
                        return;
                    }
                    last = location;
                    listener.onLocationChanged(location);
                }
            };
            List<String> providers = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    : Arrays.asList(LocationManager.NETWORK_PROVIDER);
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            List<String> present = manager.getAllProviders();
            for (String provider : providers) {
                if (present.contains(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder, looper);
                }
            }
            client.addDisconnectAction(new Runnable() {
                @Override
                public void run() {
                    manager.removeUpdates(forwarder);
                }
            });
        }
    }
}
