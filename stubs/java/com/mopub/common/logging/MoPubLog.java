// Stand-in for the MoPub ad SDK's MoPubLog (an ad service, discontinued), written from its callers: logs to logcat.
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {
    public static final String TAG = "MoPub";

    public enum LogLevel {
        DEBUG
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
