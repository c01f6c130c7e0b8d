/*
 * Stand-in for Firebase Remote Config's settings, which no registry serves.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static class Builder {
        private boolean developerModeEnabled;

        /** In developer mode every fetch reads the source, ignoring the cache. */
        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerModeEnabled);
        }
    }
}
