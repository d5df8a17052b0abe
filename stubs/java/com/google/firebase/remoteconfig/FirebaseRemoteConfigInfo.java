// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (firebase-config is not served), written from its
// callers in Dashboard3DActivity: the settings in force.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final FirebaseRemoteConfigSettings mConfigSettings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
        mConfigSettings = configSettings;
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return mConfigSettings;
    }
}
