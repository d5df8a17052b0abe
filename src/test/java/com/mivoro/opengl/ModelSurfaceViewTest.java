/*
 * Checks ModelSurfaceView's touch handling against a scene whose processRotate only records its
 * arguments. A tap picks the nearest visible, clickable object under it and passes the hit point
 * to its listener, and a tap beside every object clicks nothing. A drag reaches the scene as one
 * rotation by the finger's movement. A second test checks that every surface listener set on the
 * renderer is called, in the order set.
 */
package com.mivoro.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mivoro.widgets.BaseWidgetInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelSurfaceViewTest {

    /**
     * Shared records the listeners and the overridden scene fill; JUnit makes a new instance per
     * test, so each test starts with them empty.
     */
    private final List<Object3DData> clicked = new ArrayList<>();
    private final List<float[]> hits = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    private ModelSurfaceView newView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModelSurfaceView view = new ModelSurfaceView(activity, null);
        view.setActivity(activity);
        view.setScene(new SceneLoader(view) {
            @Override
            public void processRotate(float dx, float dy) {
                calls.add("rotate " + dx + "," + dy);
            }
        });
        return view;
    }

    // a 2x2 square around (x, 0, z)
    private Object3DData square(ModelSurfaceView view, float x, float z) {
        Object3DData obj = new Object3DData(BaseWidgetInterface.makeFloatBuffer(new float[]{-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0}));
        obj.setGlobalPosition(x, 0, z);
        obj.setOnClickListener((o, hit) -> { clicked.add(o); hits.add(hit); });
        view.getScene().addObject(obj);
        return obj;
    }

    private static void touch(ModelSurfaceView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void tapClicksNearestVisibleClickableObjectAndDragRotates() {
        ModelSurfaceView view = newView();
        // On a 200x400 surface, a tap at (100, 200) is its centre, and the hit point checked below
        // lands at x = 0, y = 0.
        view.getModelRenderer().onSurfaceChanged(null, 200, 400);

        square(view, 0, 0);
        Object3DData target = square(view, 0, 1);
        square(view, 0, 2).setVisible(false);
        square(view, 0, 3).setClickable(false);
        square(view, 3, 4);                      // nearest, but beside the tap

        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        touch(view, MotionEvent.ACTION_UP, 100, 200);
        // The squares at z 2 and 3 are hidden or not clickable, and the one at x 3 spans x 1..4,
        // so the tap at x 0 misses it. Of z 0 and 1, z 1 is expected, so a greater z counts as
        // nearer.
        assertEquals(Collections.singletonList(target), clicked);
        assertEquals(0, hits.get(0)[0], 1e-3);
        assertEquals(0, hits.get(0)[1], 1e-3);
        assertEquals(1, hits.get(0)[2], 1e-3);

        // a tap beside every object and a drag click nothing; the drag goes to the scene
        clicked.clear();
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        touch(view, MotionEvent.ACTION_MOVE, 160, 190);
        touch(view, MotionEvent.ACTION_UP, 160, 190);
        assertTrue(clicked.isEmpty());
        // Moving from (100, 200) to (160, 190) gives dx 60 and dy -10, in one call for the one
        // MOVE; the taps add no call.
        assertEquals(Collections.singletonList("rotate 60.0,-10.0"), calls);
    }

    @Test
    public void everySurfaceListenerIsCalled() {
        ModelRenderer renderer = newView().getModelRenderer();
        for (int i = 0; i < 2; i++) {
            final int n = i;
            renderer.setOnSurfaceCreated(new ModelRenderer.SurfaceListener() {
                @Override
                public void onSurfaceCreated() {
                    calls.add("created " + n);
                }

                @Override
                public void onSurfaceChanged(int width, int height) {
                    calls.add("changed " + n + " " + width + "x" + height);
                }
            });
        }
        // Both listeners are called for each event, so setOnSurfaceCreated adds a listener rather
        // than replacing one.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 480);
        assertEquals(Arrays.asList("created 0", "created 1", "changed 0 320x480", "changed 1 320x480"), calls);
    }
}
