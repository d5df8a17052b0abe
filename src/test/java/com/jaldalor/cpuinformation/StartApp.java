/*
 * Runs the app's launch path under Robolectric and reports what appears. The launcher intent opens
 * the splash screen, and the activity it starts next is then built and set up. If that activity is
 * the 3D dashboard, the renderer's surface callbacks and five frames are called by hand. After
 * three seconds of main-looper time, it prints every visible non-empty text and the count of
 * visible scene objects, and writes the window to target/start.png.
 */
package com.jaldalor.cpuinformation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldalor.cpuinformation.activity.Dashboard3DActivity;
import com.jaldalor.cpuinformation.activity.SplashActivity;
import com.mivoro.opengl.ModelRenderer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the app from its launcher under Robolectric, the way a user does, and shows what it shows.
 * Not a test (it asserts nothing): mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Robolectric records started activities instead of launching them, so the follow-up
        // screen is read back here and built below; if the splash started nothing, next is null
        // and the next line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Launcher started: " + next.getComponent().getClassName());

        // The class is loaded by name, so whatever activity the splash starts is built with that
        // same intent.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, next).setup().get();
        if (activity instanceof Dashboard3DActivity) {
            // stand in for the device's GL thread
            ModelRenderer renderer = ((Dashboard3DActivity) activity).gLView.getModelRenderer();
            renderer.onSurfaceCreated(null, null);
            // Portrait 1080×1920 viewport; the renderer gets no GL10 object.
            renderer.onSurfaceChanged(null, 1080, 1920);
            for (int i = 0; i < 5; i++) {
                renderer.onDrawFrame(null);
            }
        }
        // Runs the main-looper tasks due within three seconds, including delayed posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        View root = activity.getWindow().getDecorView();
        System.out.println("Visible texts:");
        printTexts(root);
        if (activity instanceof Dashboard3DActivity) {
            int visible = 0;
            java.util.List<Object3DData> objects = ((Dashboard3DActivity) activity).mScene.getObjects();
            for (Object3DData obj : objects) {
                if (obj.isVisible()) visible++;
            }
            System.out.println("3D scene: " + objects.size() + " objects, " + visible + " visible");
        }

        // The decor view's laid-out size sets the bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
