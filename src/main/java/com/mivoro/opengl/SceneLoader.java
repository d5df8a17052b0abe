package com.mivoro.opengl;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;

/**
 * The scene that a {@link ModelSurfaceView} draws: its activity, its GL view and the objects in draw order.
 * The UI thread adds and removes objects while the GL thread draws them, so the list is copy-on-write.
 * Subclasses animate the scene through the per-frame hooks that {@link ModelRenderer} calls on the GL thread
 * ({@link #onPreDrawFrame}, {@link #onPostDrawFrame}) and the drag hook that the view calls ({@link #processRotate}).
 */
public class SceneLoader {

    private final ModelSurfaceView parent;
    private final Activity activity;

    private final List<Object3DData> objects = new CopyOnWriteArrayList<>();

    // frames per second the renderer keeps to; 0 draws as fast as the display lets it
    private volatile int maxFps = 0;

    public SceneLoader(ModelSurfaceView main) {
        parent = main;
        activity = main.getActivity();
    }

    // builds the scene: the plain scene starts empty and gets its objects from addObject/addObjects
    public void init() {
    }

    public Activity getActivity() {
        return activity;
    }

    public ModelSurfaceView getGLView() {
        return parent;
    }

    public void addObject(Object3DData obj) {
        objects.add(obj);
    }

    public void addObjects(List<Object3DData> list) {
        objects.addAll(list);
    }

    // puts the object first in draw order
    public void preObject(Object3DData obj) {
        objects.add(0, obj);
    }

    public void delObject(Object3DData obj) {
        objects.remove(obj);
    }

    public List<Object3DData> getObjects() {
        return objects;
    }

    public int getMaxFps() {
        return maxFps;
    }

    public void setMaxFps(int fps) {
        maxFps = fps;
    }

    // GL thread, every frame after the clear and before the objects are drawn; deltaMs since the last frame
    public void onPreDrawFrame(long deltaMs) {
    }

    // GL thread, every frame after the objects are drawn
    public void onPostDrawFrame(long deltaMs) {
    }

    // UI thread, a drag on the GL view moved by (dx, dy) pixels
    public void processRotate(float dx, float dy) {
    }
}
