/*
 * Drives the SoundPoolManager singleton through the activities' start-up sequence and checks when
 * Utils' sound helpers go through its SoundPool. Until every sound it was given reports loaded,
 * clicks fall back to a MediaPlayer each, and the load callback and initialized() turn true only
 * after the last load. It also checks the global sound switch and that a manager recreated after
 * DestroyInstance behaves the same.
 */
package com.mivoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.view.View;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.Utils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array lets the load lambda set it; initPool resets it so each start begins
     * unloaded.
     */
    private final boolean[] loaded = {false};

    // what the activities do on start: destroy, set the sounds, load them
    private ShadowSoundPool initPool() {
        loaded[0] = false;
        SoundPoolManager.DestroyInstance();
        SoundPoolManager.getInstance().setSounds(Arrays.asList(R.raw.click, R.raw.gear));
        SoundPoolManager.getInstance().InitializeSoundPool(app, () -> loaded[0] = true);
        // Each init gives a new pool, so callers must use the shadow returned here, not an earlier
        // one.
        return shadowOf(SoundPoolManager.getInstance().mSoundPool);
    }

    @Test
    public void soundPlaysOnceLoadedAndAgainAfterDestroy() {
        ShadowSoundPool pool = initPool();

        // not loaded yet: the click does not go through the pool, each one a player of its own
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Utils.clickSound(new View(app));
        assertFalse(pool.wasResourcePlayed(R.raw.click));
        MediaPlayer first = Utils.mPlayer;
        Utils.clickSound(new View(app));
        // The second click releases the first click's player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        pool.notifyResourceLoaded(R.raw.click, true);
        // One of the two sounds loaded is not enough.
        assertFalse(loaded[0] || SoundPoolManager.getInstance().initialized());

        pool.notifyResourceLoaded(R.raw.gear, true);
        assertTrue(loaded[0] && SoundPoolManager.getInstance().initialized());
        Utils.clickSound(new View(app));
        assertTrue(pool.wasResourcePlayed(R.raw.click));

        // the global switch off: nothing plays
        SoundPoolManager.getInstance().setPlaySound(false);
        Utils.playSound(app, R.raw.gear, 50);
        SoundPoolManager.getInstance().setPlaySound(true);
        assertFalse(pool.wasResourcePlayed(R.raw.gear));

        // after DestroyInstance the manager is created again and works the same way
        SoundPoolManager.DestroyInstance();
        Utils.stopSound();
        assertFalse(SoundPoolManager.getInstance().initialized());
        pool = initPool();
        pool.notifyResourceLoaded(R.raw.click, true);
        pool.notifyResourceLoaded(R.raw.gear, true);
        Utils.playSound(app, R.raw.gear, 50);
        assertTrue(loaded[0] && pool.wasResourcePlayed(R.raw.gear));
    }
}
