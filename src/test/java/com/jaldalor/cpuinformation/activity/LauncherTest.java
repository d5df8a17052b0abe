/*
 * Checks where the splash screen leads when the app is launched. launch() builds the splash with a
 * given intent, requires it to finish at once and returns the activity it started, or null. With
 * no stored "start_3d" it opens the 3D dashboard, and with false it opens the 2D main screen. An
 * "EXIT" extra makes it finish without starting anything.
 */
package com.jaldalor.cpuinformation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Intent launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The splash must finish in every case, including the exit case where it starts nothing.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherOpensDashboardOr2DAndFinishesOnExit() {
        Application app = RuntimeEnvironment.getApplication();
        // as the home screen opens the app
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), home.getComponent().getClassName());

        assertEquals(Dashboard3DActivity.class.getName(), launch(home).getComponent().getClassName());

        // commit() writes synchronously, so the next launch already sees the false flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_3d", false).commit();
        assertEquals(MainActivity.class.getName(), launch(home).getComponent().getClassName());

        assertNull(launch(new Intent(app, SplashActivity.class).putExtra("EXIT", true)));
    }
}
