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
        threadActivity.set(activity);
    }

    /** "assets://assets/&lt;file&gt;" opens &lt;file&gt; from the activity's assets. */
    public static InputStream getInputStream(Uri uri) throws IOException {
        return threadActivity.get().getAssets().open(uri.getPath().substring(1));
    }
}
