/*
 * On a change of location providers, reads the secure LOCATION_MODE setting and logs its name to
 * the "gpslog" file.
 */
package com.obrinex.cordova.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.obrinex.cordova.FileLogger;

public class LocationServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // matches treats the text as a regular expression, so its dots match any character.
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            String mode = "OFF";
            // A missing setting reads as 0; that value and any value not matched below are logged
            // as "OFF".
            int retrievedMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
            switch (retrievedMode) {
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    mode = "HIGH_ACCURACY";
                    break;
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    mode = "BATTERY_SAVING";
                    break;
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    mode = "SENSORS_ONLY";
            }
            
            FileLogger.getInstance("gpslog").info("Location provider mode changed: " + mode);
        }
    }
}
