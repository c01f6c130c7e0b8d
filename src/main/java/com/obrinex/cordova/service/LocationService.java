/*
 * Records the device position into the LocationHistory table at a fixed interval. onCreate
 * bootstraps the app, builds the Google API client and registers a receiver that logs provider
 * mode changes. onStartCommand picks the interval, stops the service when it is zero, and connects
 * the client. onConnected then requests fused location updates, and each update is written to the
 * database on a new thread.
 */
package com.obrinex.cordova.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.obrinex.app.android.AppBootstrapImpl;
import com.obrinex.cordova.DatabaseHelper;
import com.obrinex.cordova.FileLogger;
import com.obrinex.cordova.NotificationUtils;
import com.obrinex.cordova.Utils;
import com.obrinex.cordova.common.CordovaAppPackageDependencies;
import com.obrinex.core.data.query.InsertQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import org.slf4j.Logger;

public class LocationService extends Service
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Notification id for startForeground, distinct from the sync service's id 1.
     */
    private static int NOTIFICATION_ID = 2;

    protected final static String TAG = LocationService.class.getSimpleName();

    protected GoogleApiClient googleApiClient;
    protected LocationRequest locationRequest;
    protected Location currentLocation;
    /**
     * Registered in onCreate on the application context and unregistered in onDestroy.
     */
    private LocationServiceReceiver receiver = null;
    private Notification notification = null;

    /**
     * Nothing in this class changes it, so onConnected starts updates on every connection.
     */
    protected Boolean requestingLocationUpdates = true;

    private Logger getLogger() {
        return FileLogger.getInstance("gpslog");
    }

    private void registerReceiver() {
        receiver = new LocationServiceReceiver();
        IntentFilter intentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        getApplicationContext().registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
        }
    }

    private void showForegroundNotification(Intent intent) {
        // Needs extras on the intent; the NotificationCaption extra is passed to
        // NotificationUtils.
        String notificationCaption = intent.getExtras().getString("NotificationCaption");
        notification = NotificationUtils.getNotification(this, notificationCaption, null, null);
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onCreate() {
        AppBootstrapImpl appBootstrap = new AppBootstrapImpl();
        appBootstrap.initialize(getApplicationContext(), new CordovaAppPackageDependencies());

        buildGoogleApiClient();
        registerReceiver();

        getLogger().info("Start location service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long updateInterval = 0;
        // An explicit start supplies the interval in milliseconds. A null intent means the system
        // restarted the sticky service, so the interval comes from the
        // MobileTrackLocationFrequency system setting instead.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            updateInterval = bundle.getLong("UpdateInterval");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a started service must go foreground; the notification field
                // keeps repeated starts from posting it again.
                if (notification == null) {
                    showForegroundNotification(intent);
                }
            }
        } else {
            try {
                String valueTrackingLocation = Utils
                        .getSysSettingValue(getApplicationContext(), "MobileTrackLocationFrequency", null);
                updateInterval = valueTrackingLocation != null
                        ? Long.parseLong(valueTrackingLocation)
                        : 0;

                // The setting is in minutes, e.g. 5 becomes 5 * 1000 * 60 = 300000 ms; a missing
                // or unparsable value leaves 0.
                updateInterval = updateInterval * 1000 * 60;
            } catch (Exception e) {
                getLogger().error(e.getMessage());
            }
        }

        // Zero means tracking is off, so the service stops and asks not to be restarted.
        if (updateInterval == 0) {
            stopSelf();
            return START_NOT_STICKY;
        }

        createLocationRequest(updateInterval);

        // Connecting leads to onConnected, which starts updates with the request built just above.
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        // START_STICKY lets the system restart the service with a null intent, which the else
        // branch above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        unregisterReceiver();

        getLogger().info("Stop location service");
    }

    protected synchronized void buildGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        }
    }

    /**
     * The normal and the fastest interval both equal the chosen interval, at high accuracy
     * priority.
     */
    protected void createLocationRequest(long updateInterval) {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(updateInterval);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (requestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    protected void startLocationUpdates() {
        // Either fine or coarse permission is enough; without both, the service keeps running but
        // records nothing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                googleApiClient, locationRequest, this);
        } else {
            getLogger().info("Location permissions not granted");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        logLocation(this.getApplicationContext());
    }

    private void logLocation(Context context) {
        // The database insert runs on its own thread so the location callback is not blocked.
        Runnable runnable = () -> {
            Logger logger = getLogger();
            try {
                double longitude = currentLocation.getLongitude();
                double latitude = currentLocation.getLatitude();
                float accuracy = currentLocation.getAccuracy();
                // Accuracy is a radius in metres; 0 (no accuracy known) or above 10 marks the
                // point approximate, e.g. 8 gives "0" and 25 gives "1".
                boolean isApproximate = accuracy == 0 || accuracy > 10;

                DatabaseHelper databaseHelper = new DatabaseHelper();
                InsertQuery traceLocationQuery = new InsertQuery("LocationHistory");
                traceLocationQuery
                    .putParameterValue("Date", databaseHelper.formatDatetime(new Date(currentLocation.getTime())))
                    .putParameterValue("Longitude", longitude)
                    .putParameterValue("Latitude", latitude)
                    .putParameterValue("IsApproximate", isApproximate ? "1" : "0");

                databaseHelper.insert(traceLocationQuery, true);

                logger.info("Latitude: " + latitude + ", Longitude: " + longitude + ", Accuracy: " + accuracy);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                logger.error("Write to database failed. Exception: " + e.getMessage());
            }
        };

        new Thread(runnable).start();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        getLogger().info("Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        getLogger().error("Connection to GoogleApiClient failed (code: " + result.getErrorCode() +
            ", message: " + result.getErrorMessage() + ")");
    }
}
