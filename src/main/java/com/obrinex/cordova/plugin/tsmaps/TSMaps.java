/*
 * Opens a route in an external maps app, from a start coordinate pair to a destination address.
 * execute geocodes the address in args[2] to its first match and parses the start latitude and
 * longitude from args[0] and args[1]. It formats both points into a route URI and opens it with
 * ACTION_VIEW if an installed app can handle it. Failures come back as the numeric codes declared
 * below.
 */
package com.obrinex.cordova.plugin.tsmaps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.obrinex.core.util.Logger;

import java.io.IOException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TSMaps extends CordovaPlugin {
    /**
     * Codes sent through callbackContext.error: no geocoder match, a geocoder I/O failure, or no
     * installed app able to open the route URI.
     */
    public static final int ADDRESS_NOT_FOUND_ERR = 1;
    public static final int GEOCODER_SERVICE_RESPONSE_ERR = 2;
    public static final int YANDEX_MAPS_NOT_INSTALLED_ERR = 3;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if (action.equals("buildRoute")) {
                float endLatitude;
                float endLongitude;
                Activity activity = this.cordova.getActivity();

                Geocoder geocoder = new Geocoder(activity.getBaseContext(), Locale.getDefault());
                try {
                    // Asks for at most one match, and Geocoder.getFromLocationName blocks the
                    // calling thread while the lookup runs.
                    List<Address> addresses = geocoder.getFromLocationName(args.getString(2), 1);
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        // The coordinates are narrowed to float. For values between 32 and 64
                        // degrees the float step is 2^-18, so rounding can shift them by up to
                        // about 0.0000019 degrees.
                        endLatitude = (float) address.getLatitude();
                        endLongitude = (float) address.getLongitude();
                    } else {
                        callbackContext.error(ADDRESS_NOT_FOUND_ERR);
                        return false;
                    }
                } catch (IOException e) {
                    Logger.getInstance().error(e);
                    callbackContext.error(GEOCODER_SERVICE_RESPONSE_ERR);
                    return false;
                }

                // The start coordinates arrive as strings and are parsed only after geocoding has
                // succeeded.
                float startLatitude = Float.parseFloat(args.getString(0));
                float startLongitude = Float.parseFloat(args.getString(1));

                try(Formatter formatter = new Formatter()) {
                    // %s on a Float uses Float.toString, which ignores locale decimal separators.
                    // For a start of 1.5, 2.25 and an end of 3.0, 4.0 the text becomes
                    // rtext=1.5,2.25~3.0,4.0.
                    formatter.format("yandexmaps://maps.yandex.ru/?rtext=%s,%s~%s,%s",
                            startLatitude, startLongitude, endLatitude, endLongitude);
                    String url = formatter.toString();
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    // An empty list means no installed activity handles this URI, and
                    // startActivity would then throw ActivityNotFoundException.
                    List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
                    boolean isIntentSafe = list.size() > 0;
                    if (isIntentSafe) {
                        activity.startActivity(intent);
                        // Success sends no result through callbackContext, and only the true
                        // return marks it.
                        return true;
                    } else {
                        callbackContext.error(YANDEX_MAPS_NOT_INSTALLED_ERR);
                    }
                }
            }
            // Reached for unknown actions and after the not-installed error.
            return false;
        } catch (JSONException e) {
            Logger.getInstance().error(e);
            return false;
        }
    }
}
