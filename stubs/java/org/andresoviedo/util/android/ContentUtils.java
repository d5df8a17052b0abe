// Stand-in for org.andresoviedo's android-3D-model-engine (util.android.ContentUtils), written from its callers.
package org.andresoviedo.util.android;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Opens model URIs with the activity that the loading thread was given. */
public class ContentUtils {

    private static final ThreadLocal<Activity> threadActivity = new ThreadLocal<>();

    public static void setThreadActivity(Activity activity) {
        if (activity == null) {
            threadActivity.remove();
        } else {
            threadActivity.set(activity);
        }
    }

    /** "assets://assets/&lt;file&gt;" opens &lt;file&gt; from the activity's assets; other URIs go to its content resolver. */
    public static InputStream getInputStream(Uri uri) throws IOException {
        Activity activity = threadActivity.get();
        if (activity == null) {
            throw new IOException("No activity set on this thread to open " + uri);
        }
        if ("assets".equals(uri.getScheme())) {
            return activity.getAssets().open(uri.getPath().substring(1));
        }
        return activity.getContentResolver().openInputStream(uri);
    }
}
