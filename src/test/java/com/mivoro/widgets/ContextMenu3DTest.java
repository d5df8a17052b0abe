/*
 * Steps a ContextMenu3D through its show and hide animations frame by frame, as the scene would,
 * and checks the state each one leaves. Shown, the star is gone, the frame stays, and every button
 * is visible at full scale inside the frame's box. Hidden, frame, star and buttons are all
 * invisible. mShowMenu turns true only when the show animation ends.
 */
package com.mivoro.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivoro.opengl.ModelSurfaceView;
import com.mivoro.opengl.SceneLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextMenu3DTest {

    // the scene calls the widget once per frame; returns the frames it took
    private int runFrames(ContextMenu3D menu) {
        int frames = 0;
        // An animation ends when mAnimation drops to null, and the 1000-frame cap keeps one that
        // never ends from hanging the test.
        while (menu.mAnimation != null && frames < 1000) {
            menu.onPreDrawFrame(33);
            frames++;
        }
        return frames;
    }

    @Test
    public void shootingStarShowsThenHidesMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModelSurfaceView view = new ModelSurfaceView(activity, null);
        view.setActivity(activity);
        ContextMenu3D menu = new ContextMenu3D(new SceneLoader(view));

        menu.showMenu(true);
        menu.onPreDrawFrame(33);
        // under way: star and frame drawn, buttons still not clickable
        assertTrue(menu.mStar.isVisible() && menu.mFrame.isVisible());
        assertFalse(menu.mShowMenu);
        assertTrue(runFrames(menu) > 1);
        assertTrue(menu.mShowMenu);
        assertNull(menu.mAnimation);
        assertFalse(menu.mStar.isVisible());
        assertTrue(menu.mFrame.isVisible());
        // the whole frame encloses every button
        float[] box = menu.mFrame.getBoundingBox();
        for (int i = 0; i < menu.mButtons.length; i++) {
            float[] m = menu.mButtons[i].getModelMatrix();
            // Indices 12 and 13 hold the translation of the column-major model matrix. It is made
            // relative to the menu's position to compare with the box, which holds min x at 0, min
            // y at 1, max x at 3 and max y at 4. Each button must fit with a 0.34 margin on every
            // side.
            float x = m[12] - menu.mGlobalPos[0], y = m[13] - menu.mGlobalPos[1];
            assertTrue(x - 0.34f > box[0] && x + 0.34f < box[3] && y - 0.34f > box[1] && y + 0.34f < box[4]);
            assertTrue(menu.mButtons[i].isVisible());
            assertEquals(1.0f, menu.mButtons[i].getScale()[0], 0.0f);
        }

        menu.showMenu(false);
        assertTrue(runFrames(menu) > 1);
        assertFalse(menu.mShowMenu);
        assertFalse(menu.mFrame.isVisible() || menu.mStar.isVisible());
        for (int i = 0; i < menu.mButtons.length; i++)
            assertFalse(menu.mButtons[i].isVisible());
    }
}
