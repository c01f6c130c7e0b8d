/*
 * Stand-in for Firebase Remote Config, which no registry serves and whose service is not here:
 * fetch reads the values of a local source that a run or test sets with setStandInSource, and
 * fails while none is set. Fetched values are read only after activateFetched.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private Map<String, String> source;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> fetched;
    private long fetchedAtMillis;
    private boolean fetchedPending;
    private Map<String, String> active = new HashMap<String, String>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Stand-in only: the parameter values that the next fetch reads, or null to make fetches
     * fail. Drops the fetch cache; activated values stay until the next activation.
     */
    public static void setStandInSource(Map<String, String> values) {
        synchronized (INSTANCE) {
            INSTANCE.source = values == null ? null : new HashMap<String, String>(values);
            INSTANCE.fetched = null;
            INSTANCE.fetchedPending = false;
        }
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Values fetched less than cacheExpirationSeconds ago are served again without a fetch. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (fetched != null && !settings.developerModeEnabled
                && now - fetchedAtMillis < cacheExpirationSeconds * 1000) {
            return new Task<Void>(null);
        }
        if (source == null) {
            return new Task<Void>(new Exception("Remote config fetch failed: no source is set"));
        }
        fetched = new HashMap<String, String>(source);
        fetchedAtMillis = now;
        fetchedPending = true;
        return new Task<Void>(null);
    }

    /** Makes the last fetched values the active ones; false if there were none not yet active. */
    public synchronized boolean activateFetched() {
        if (!fetchedPending) {
            return false;
        }
        active = fetched;
        fetchedPending = false;
        return true;
    }

    /** The active value as a number; 0 when it is missing or not a number. */
    public synchronized long getLong(String key) {
        String value = active.get(key);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The active value; an empty string when it is missing. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
