package com.jaldalor.cpuinformation.utils.gpuutils;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GPUOpenGLSurface extends GLSurfaceView {
    /**
     * Exposed so callers can reach the renderer after construction.
     */
    public final GPUOpenGLRenderer renderer;

    public GPUOpenGLSurface(Context context) {
        super(context);

        renderer = new GPUOpenGLRenderer(context);

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(renderer);

    }

    public GPUOpenGLSurface(Context context, AttributeSet attrs) {
        super(context, attrs);

        renderer = new GPUOpenGLRenderer(context);

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(renderer);

    }
}
