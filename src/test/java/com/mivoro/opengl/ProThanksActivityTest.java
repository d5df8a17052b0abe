/*
 * Starts ProThanksActivity and waits for its model to appear, then checks the model's size and its
 * place in the scene. It also checks a first rotation component fixed at 20 and a second one that
 * keeps growing. Finally it has the renderer draw one frame before tearing the activity down.
 */
package com.mivoro.opengl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jaldalor.cpuinformation.activity.ProThanksActivity;

import java.util.function.BooleanSupplier;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProThanksActivityTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), running the main looper's queued work
        // each time so posted results land, and fails if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void loadsTheAndroidModelAndSpinsIt() throws Exception {
        ActivityController<ProThanksActivity> controller = Robolectric.buildActivity(ProThanksActivity.class).setup();
        ProThanksActivity activity = controller.get();

        waitFor(() -> activity.mAndroid != null);
        Object3DData model = activity.mAndroid;
        // assets/android.obj: a pyramid of 6 triangles
        assertEquals(6 * 3 * 3, model.getVertexArrayBuffer().limit());
        assertTrue(activity.mScene.getObjects().contains(model));
        assertEquals(20, model.getRotation()[0], 0);

        float start = model.getRotation()[1];
        waitFor(() -> model.getRotation()[1] >= start + 2);

        // the GL thread's part: the renderer draws the scene
        ModelRenderer renderer = activity.gLView.getModelRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);

        controller.pause().stop().destroy();
    }
}
