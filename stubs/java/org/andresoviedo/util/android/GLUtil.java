// Stand-in for org.andresoviedo's android-3D-model-engine (util.android.GLUtil), written from its callers.
package org.andresoviedo.util.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

public class GLUtil {

    private static final String TAG = "GLUtil";

    /** Logs every pending GL error, naming the operation that came before. */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    /** Decodes a drawable resource at its own size. */
    public static Bitmap loadBitmap(Context context, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    }
}
