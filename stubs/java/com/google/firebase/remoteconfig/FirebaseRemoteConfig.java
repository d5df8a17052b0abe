// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config is not served), written from its callers
// in Dashboard3DActivity: the defaults come from the app's XML defaults resource
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>), parsed for real; no config server can be reached, so
// fetch() completes unsuccessfully and there is never a fetched config to activate.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String TAG = "FirebaseRemoteConfig";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;

    private static FirebaseRemoteConfig sInstance = null;

    private final Map<String, String> mDefaults = new HashMap<>();
    private FirebaseRemoteConfigSettings mConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseRemoteConfig();
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mConfigSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(mConfigSettings);
    }

    public void setDefaults(int resourceId) {
        Context context = applicationContext();
        if (context == null)
            return;

        mDefaults.clear();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag))
                        key = parser.getText().trim();
                    else if ("value".equals(tag))
                        value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null)
                            mDefaults.put(key, value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Cannot read the defaults resource", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Only the defaults resource is read; the real method first returns the value from the
     * activated fetched config.
     */
    public long getLong(String key) {
        String value = mDefaults.get(key);
        if (value == null)
            return DEFAULT_VALUE_FOR_LONG;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    /**
     * The cache expiration is ignored and the Task has already failed when returned; the real
     * method goes to the Remote Config backend unless a fetch younger than that expiration is
     * cached.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new Exception("No Remote Config server can be reached"));
    }

    public boolean activateFetched() {
        return false;
    }

    // the process's Application, as the real library gets it from its app registration
    private static Context applicationContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "No application context", e);
            return null;
        }
    }
}
