/*
 * Obtains a single location fix for a caller and reports it as JSON. getLocation registers one
 * LocationListener on each enabled provider and starts a timeout. The first fix or the timeout
 * ends the request through completeLocationUpdated, which unregisters updates, cancels the timeout
 * and passes the JSON to Listener.onSuccess. On timeout the result falls back to the last known
 * location when one was captured, and is null otherwise.
 */
package com.obrinex.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.obrinex.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationManagerHelper {

	private LocationManager locationManager;
	private Location lastKnownLocation = null;
	private Listener listener;
	private int timeout;
	private Context context;
	private LocationListener locationListener;
	private Handler timeoutHandler = null;
	private boolean useLastKnownLocation;
	
	public static final int SERVICES_UNAVAILABLE_ERR = 1;

	public LocationManagerHelper(LocationManager locationManager, Listener listener, int timeout, boolean useLastKnownLocation, Context context) {
		this.locationManager = locationManager;
		this.timeout = timeout;
		this.useLastKnownLocation = useLastKnownLocation;
		this.listener = listener;
		this.context = context;
	}

	@SuppressLint("NewApi")
	private boolean isFromMockProvider(Location location) {
	    return location.isFromMockProvider();
	}

	@SuppressWarnings("deprecation")
	private boolean checkIfProviderMocked(Location location) {
	    // API levels above 18 ask the Location itself. Older ones treat the device-wide
	    // mock-location setting as applying to every fix, so any value other than "0" counts as
	    // mocked.
	    if (Build.VERSION.SDK_INT > 18) {
	        return isFromMockProvider(location);
	    } else {
	        String secure = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
	        return !secure.equals("0");
	    }
	}

	private JSONObject getLocationResult(Location location) {
		boolean isLastKnownLocation = false;
		if (location == null) {
			location = lastKnownLocation;
			isLastKnownLocation = true;
		}
		
		JSONObject jsonObject = null;
		if (location != null) {
			String provider = location.getProvider();
			boolean isMocked = checkIfProviderMocked(location);
			// The fix time is reported only for a real GPS fix; a network or mocked fix gives 0.
			long gpsTime = "gps".equals(provider) && !isMocked ? location.getTime() : 0;
			jsonObject = new JSONObject();
			try {
				jsonObject.put("longitude", location.getLongitude());
				jsonObject.put("latitude", location.getLatitude());
				jsonObject.put("accuracy", location.getAccuracy());
				jsonObject.put("provider", provider);
				jsonObject.put("gpsTime", gpsTime);
				jsonObject.put("isFromMockProvider", isMocked);
				jsonObject.put("isLastKnownLocation", isLastKnownLocation);
			} catch (JSONException e) {
				Logger.getInstance().error(e);
			}
		}
		return jsonObject;
	}
	
	private void completeLocationUpdated(Location location) {
		locationManager.removeUpdates(locationListener);
		// Stops further callbacks and the pending timeout for this request.
		timeoutHandler.removeCallbacksAndMessages(null);
		JSONObject locationResult = getLocationResult(location);
		listener.onSuccess(locationResult);
	}

	private void onLocationTimeout() {
		completeLocationUpdated(null);
	}

	private LocationListener getLocationListener() {
		return new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
	
			}
			@Override
			public void onProviderEnabled(String provider) {
	
			}
			@Override
			public void onProviderDisabled(String provider) {
	
			}
			@Override
			public void onLocationChanged(Location location) {
				completeLocationUpdated(location);
			}
		};
	}

	private void requestLocationUpdates(String provider, LocationListener locationListener) {
		// Updates come at most every 1000 ms with no minimum distance; the null Looper delivers
		// callbacks on the calling thread's looper.
		locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, null);
		// Only the first provider that yields a cached fix fills this. GPS is asked first, so
		// network is used only when GPS has none.
		if (useLastKnownLocation && lastKnownLocation == null) {
			lastKnownLocation = locationManager.getLastKnownLocation(provider);
		}

	}

	public void getLocation() {
		try {
			boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	
			if (!gpsIsEnabled && !networkIsEnabled) {
				listener.onFailure(SERVICES_UNAVAILABLE_ERR);
			} else {
				locationListener = getLocationListener();

				if (gpsIsEnabled) {
					requestLocationUpdates(LocationManager.GPS_PROVIDER, locationListener);
				}
				if (networkIsEnabled) {
					requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationListener);
				}
	
				// The Handler binds to the calling thread's looper, so getLocation must run on a
				// thread that has one; after timeout ms the request ends without a fresh fix.
				timeoutHandler = new Handler();
				timeoutHandler.postDelayed(() -> {
					LocationManagerHelper.this.onLocationTimeout();
				}, this.timeout);
			}
		} catch (Exception e) {
			// Any exception, such as a missing location permission, is reported as a message
			// failure.
			listener.onFailure(e.getMessage());
		}
	}
	
	//region Interface
	
	public interface Listener {
		void onSuccess(JSONObject location);
		void onFailure(int errorCode);
		void onFailure(String message);
	}
	
	//endregion
	
}
