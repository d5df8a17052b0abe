/*
 * A renderer used only to learn the GPU's renderer and vendor names. Once a GL surface exists it
 * reads both and broadcasts them locally; otherwise it just sets the viewport and clears each
 * frame. Receivers register with LocalBroadcastManager for the action "OpenGL" and read a
 * two-element String array, renderer first, from the "OpenGLString" extra.
 */
package com.jaldalor.cpuinformation.utils.gpuutils;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaldalor.cpuinformation.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUOpenGLRenderer implements GLSurfaceView.Renderer {
    public Context mContext;

    public GPUOpenGLRenderer(Context context) {
        mContext = context;
    }

    /**
     * glGetString returns null when the query fails; the unknow text stands in then.
     */
    private String glString(int name) {
        String value = GLES20.glGetString(name);
        return value != null ? value : mContext.getString(R.string.unknow);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Tell whoever waits for them (the report, the chipset screen) the GL renderer and vendor
        String[] strings = new String[]{glString(GLES20.GL_RENDERER), glString(GLES20.GL_VENDOR)};
        Intent intent = new Intent("OpenGL");
        intent.putExtra("OpenGLString", strings);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
