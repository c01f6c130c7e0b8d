/*
 * Fetches Firebase Remote Config values with developer mode off and reports the outcome through a
 * callback: the activated config on success, null on failure.
 */
package com.obrinex.app.android;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class FirebaseRemoteConfigUtils {

    public interface RemoteConfigCallback {
        void onComplete(FirebaseRemoteConfig config);
    }

    /**
     * Passed to fetch as the cache expiration in seconds. Values fetched less than 86400 s (one
     * day) ago are served from cache instead of being fetched again.
     */
    private static final int CACHE_EXPIRATION = 86400;//sec, 24 hours

    public static void getRemoteConfig(RemoteConfigCallback callback) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);

        firebaseRemoteConfig.fetch(CACHE_EXPIRATION).addOnCompleteListener( task -> {
            if(task.isSuccessful()) {
                // Activating before the callback makes the just-fetched values visible to the
                // getters the callback uses.
                firebaseRemoteConfig.activateFetched();
                callback.onComplete(firebaseRemoteConfig);
            }
            else {
                callback.onComplete(null);
            }
        });
    }
}
