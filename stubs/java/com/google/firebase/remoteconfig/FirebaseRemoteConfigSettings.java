// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (firebase-config is not served), written from its
// callers in Dashboard3DActivity.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final boolean mDeveloperModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mDeveloperModeEnabled = builder.mDeveloperModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return mDeveloperModeEnabled;
    }

    public static class Builder {
        private boolean mDeveloperModeEnabled = false;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            mDeveloperModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
