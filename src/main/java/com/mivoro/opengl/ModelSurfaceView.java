/*
 * Hosts a ModelRenderer on a translucent GL surface and turns touches into scene input. A press
 * followed by movement beyond the system touch slop becomes a drag, and each move's pixel delta
 * goes to the scene. A release without that movement is a tap, handled by picking. Picking turns
 * the tap into a world-space segment, tests it against each object's bounding box in that object's
 * own space, and calls the listener of the closest hit. The scene must be set before touches
 * arrive.
 */
package com.mivoro.opengl;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;

/**
 * The GL view of a scene. A tap calls the click listener of the nearest visible, clickable object under it;
 * a drag hands its movement to the scene's {@link SceneLoader#processRotate}.
 */
public class ModelSurfaceView extends GLSurfaceView {

    private ModelRenderer mRenderer;
    private Activity mActivity;
    private SceneLoader mScene;
    private float[] mBackgroundColor = {0, 0, 0, 1};

    /**
     * The press point decides between tap and drag, and the last reported point gives each drag
     * delta.
     */
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public ModelSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(2);
        // alpha in the surface so a transparent clear colour shows what lies behind the view
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // The translucent holder format pairs with the alpha channel chosen above.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        mRenderer = new ModelRenderer(this);
        setRenderer(mRenderer);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setScene(SceneLoader scene) {
        mScene = scene;
    }

    public SceneLoader getScene() {
        return mScene;
    }

    public ModelRenderer getModelRenderer() {
        return mRenderer;
    }

    public void setBackgroundColor(float[] rgba) {
        // The colour is stored as a copy, so later changes to the caller's array do not reach the
        // view; the getter below returns the stored array itself.
        mBackgroundColor = rgba.clone();
    }

    public float[] getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Returning true on down keeps the following move and up events coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Distance is measured from the press point, so small jitter never starts a drag,
                // and once a drag starts it lasts for the rest of the gesture.
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > slop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Deltas are taken from the previous move, not from the press point, so the
                    // scene receives incremental motion.
                    mScene.processRotate(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    pick(x, y);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // casts a ray through the tapped pixel and clicks the nearest visible, clickable object it hits
    private void pick(float x, float y) {
        int width = mRenderer.getWidth();
        int height = mRenderer.getHeight();
        // A tap is ignored until the renderer knows its size, which also avoids dividing by zero
        // below.
        if (width == 0 || height == 0) return;

        float[] vp = new float[16];
        float[] inverseVp = new float[16];
        // vp = projection × view maps world space to clip space, and its inverse maps back; a
        // singular matrix ends the pick.
        Matrix.multiplyMM(vp, 0, mRenderer.getModelProjectionMatrix(), 0, mRenderer.getModelViewMatrix(), 0);
        if (!Matrix.invertM(inverseVp, 0, vp, 0)) return;

        // Converts pixels to normalized device coordinates, flipping y because screen y grows
        // downward. For example, a tap at (540, 0) on a 1080 x 1920 surface gives (0, 1), the top
        // centre.
        float ndcX = 2 * x / width - 1;
        float ndcY = 1 - 2 * y / height;
        // Depths -1 and 1 are the near and far planes, so the two points bound everything visible
        // under the tap.
        float[] near = unproject(inverseVp, ndcX, ndcY, -1);
        float[] far = unproject(inverseVp, ndcX, ndcY, 1);

        Object3DData nearest = null;
        float nearestT = Float.MAX_VALUE;
        for (Object3DData obj : mScene.getObjects()) {
            if (!obj.isVisible() || !obj.isClickable()) continue;
            float t = intersect(obj, near, far);
            // Keeps the object whose box the segment enters earliest; on a tie, the first object
            // in list order wins.
            if (t >= 0 && t < nearestT) {
                nearestT = t;
                nearest = obj;
            }
        }
        // If the nearest hit has no listener, nothing is called, even when an object behind it has
        // one.
        if (nearest == null || nearest.getOnClickListener() == null) return;

        float[] hitPoint = {
                near[0] + nearestT * (far[0] - near[0]),
                near[1] + nearestT * (far[1] - near[1]),
                near[2] + nearestT * (far[2] - near[2])};
        nearest.getOnClickListener().onClickListener(nearest, hitPoint);
    }

    private static float[] unproject(float[] inverseVp, float ndcX, float ndcY, float ndcZ) {
        float[] world = new float[4];
        Matrix.multiplyMV(world, 0, inverseVp, 0, new float[]{ndcX, ndcY, ndcZ, 1}, 0);
        return new float[]{world[0] / world[3], world[1] / world[3], world[2] / world[3]};
    }

    /**
     * Where the segment near..far (t from 0 to 1) first enters the object's bounding box, taken in the
     * object's own coordinates; -1 when it misses.
     */
    private static float intersect(Object3DData obj, float[] near, float[] far) {
        // The box is read as minimum x, y, z in entries 0 to 2 and maximum x, y, z in entries 3 to
        // 5.
        float[] box = obj.getBoundingBox();
        float[] inverseModel = new float[16];
        if (box == null || !Matrix.invertM(inverseModel, 0, obj.getModelMatrix(), 0)) return -1;

        float[] from = new float[4];
        float[] to = new float[4];
        Matrix.multiplyMV(from, 0, inverseModel, 0, new float[]{near[0], near[1], near[2], 1}, 0);
        Matrix.multiplyMV(to, 0, inverseModel, 0, new float[]{far[0], far[1], far[2], 1}, 0);

        // Each axis narrows the range of t in which the segment lies between that axis's two box
        // planes; the segment hits only if the range stays non-empty.
        float tMin = 0;
        float tMax = 1;
        for (int i = 0; i < 3; i++) {
            float d = to[i] - from[i];
            // A segment parallel to this axis keeps one coordinate, so it hits only if that
            // coordinate lies inside the box.
            if (d == 0) {
                if (from[i] < box[i] || from[i] > box[i + 3]) return -1;
                continue;
            }
            // For example, from x = 0, to x = 10 and a box from 2 to 4 give t1 = 0.2 and t2 = 0.4.
            // The min and max calls handle a reversed direction.
            float t1 = (box[i] - from[i]) / d;
            float t2 = (box[i + 3] - from[i]) / d;
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return -1;
        }
        // Returns 0 when the near point already lies inside the box.
        return tMin;
    }
}
