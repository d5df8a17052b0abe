/*
 * Draws a SceneLoader's objects for a ModelSurfaceView on the GL thread, with a fixed camera
 * looking down the z axis. onSurfaceCreated sets depth testing and alpha blending, builds a
 * default shader drawer and notifies registered listeners. onSurfaceChanged rebuilds the
 * perspective projection and passes the size on. Each frame sleeps to hold the scene's frame cap,
 * clears to the view's background colour, runs the scene's pre-draw hook, draws every visible
 * object with its own drawer or the default one, then runs the post-draw hook.
 */
package com.mivoro.opengl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.andresoviedo.android_3d_model_engine.drawer.Object3DImpl;
import org.andresoviedo.android_3d_model_engine.model.Object3DData;

public class ModelRenderer implements GLSurfaceView.Renderer {

    public interface SurfaceListener {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);
    }

    // fixed camera on the z axis looking at the origin
    private static final float CAMERA_DISTANCE = 14.0f;
    private static final float NEAR = 2.0f;
    private static final float FAR = 100.0f;

    // draws objects that have no drawer of their own: plain colour, or the sprite's texture tinted by it
    private static final String DEFAULT_VERTEX_SHADER =
            "uniform mat4 u_MVPMatrix;\n" +
            "uniform float u_PointSize;\n" +
            "attribute vec4 a_Position;\n" +
            "attribute vec2 a_TexCoord;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "  v_TexCoord = a_TexCoord;\n" +
            "  gl_PointSize = u_PointSize;\n" +
            "  gl_Position = u_MVPMatrix * a_Position;\n" +
            "}";
    private static final String DEFAULT_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform vec4 u_Color;\n" +
            "uniform float u_Textured;\n" +
            "uniform sampler2D u_Texture;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "  if (u_Textured > 0.5) {\n" +
            "    gl_FragColor = texture2D(u_Texture, v_TexCoord) * u_Color;\n" +
            "  } else {\n" +
            "    gl_FragColor = u_Color;\n" +
            "  }\n" +
            "}";

    private final ModelSurfaceView main;
    private final List<SurfaceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The projection stays identity until the first onSurfaceChanged. vpMatrix and mvpMatrix are
     * scratch space, rewritten every frame.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] vpMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private int width;
    private int height;
    private Object3DImpl defaultDrawer;
    /**
     * nanoTime of the previous frame. 0 means no frame yet, which skips the frame-rate wait and
     * gives a delta of 0.
     */
    private long lastFrameNanos;

    public ModelRenderer(ModelSurfaceView modelSurfaceView) {
        main = modelSurfaceView;
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, CAMERA_DISTANCE, 0, 0, 0, 0, 1, 0);
    }

    /**
     * Adds rather than replaces, so several listeners can be registered; the copy-on-write list
     * lets one thread add while another iterates.
     */
    public void setOnSurfaceCreated(SurfaceListener listener) {
        listeners.add(listener);
    }

    public float[] getModelProjectionMatrix() {
        return projectionMatrix;
    }

    public float[] getModelViewMatrix() {
        return viewMatrix;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Rebuilt each time the surface is created, since a new GL context does not keep the old
        // one's shader programs.
        defaultDrawer = new Object3DImpl("default", DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER, "a_Position", "a_TexCoord");
        lastFrameNanos = 0;

        for (SurfaceListener listener : listeners) {
            listener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);

        // Example: 1080 by 1920 gives a ratio of 0.5625. The near plane then spans x from -0.5625
        // to 0.5625 and y from -1 to 1, so objects are not stretched.
        float ratio = (float) width / height;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, NEAR, FAR);

        for (SurfaceListener listener : listeners) {
            listener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        SceneLoader scene = main.getScene();

        // keep to the scene's frames per second
        long now = System.nanoTime();
        int fps = scene.getMaxFps();
        if (fps > 0 && lastFrameNanos != 0) {
            // Example: at 30 fps a frame lasts 33333333 ns. If the last frame began 10 ms ago, the
            // wait is 23 ms, with the division dropping fractions of a millisecond.
            long waitMs = (lastFrameNanos + 1000000000L / fps - now) / 1000000L;
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching cleared, so code on the GL thread
                    // can still see it.
                    Thread.currentThread().interrupt();
                }
                now = System.nanoTime();
            }
        }
        long deltaMs = lastFrameNanos == 0 ? 0 : (now - lastFrameNanos) / 1000000L;
        lastFrameNanos = now;

        float[] color = main.getBackgroundColor();
        GLES20.glClearColor(color[0], color[1], color[2], color[3]);
        // The depth buffer must be cleared too, or depth testing would compare against the
        // previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        scene.onPreDrawFrame(deltaMs);

        // Projection times view is computed once per frame. Each object then gets P·V·M in
        // mvpMatrix, which its drawer uses before the next object overwrites it.
        Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        for (Object3DData obj : scene.getObjects()) {
            if (!obj.isVisible()) continue;
            Object3DImpl drawer = obj.getDrawer() != null ? obj.getDrawer() : defaultDrawer;
            Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, obj.getModelMatrix(), 0);
            drawer.draw(obj, mvpMatrix);
        }

        scene.onPostDrawFrame(deltaMs);
    }
}
