/*
 * Tests the 3D dashboard screen end to end under Robolectric, calling the renderer's surface and
 * frame methods by hand. open builds a fresh activity and keeps its scene and renderer in fields
 * that every test and helper uses. tap projects a scene object's centre to screen pixels and sends
 * a down and an up touch there, and started reads the next screen launched for a result, skipping
 * permission requests. The tests check that the widgets reach the scene, frame updates to the CPU,
 * battery and date widgets, touch and sensor input, button actions with sounds, permissions and
 * interstitials, the menu and move buttons, the share prompt and the audio ring.
 */
package com.jaldalor.cpuinformation.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jaldalor.cpuinformation.R;
import com.mivoro.SoundPoolManager;
import com.mivoro.opengl.ModelRenderer;
import com.mivoro.opengl.program.GLText;
import com.mopub.mobileads.MoPubInterstitial;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

/** The 3D dashboard (Dashboard3DActivity + Dashboard3DScene), with the tests standing in for the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class Dashboard3DSceneTest {
    /**
     * Viewport size given to onSurfaceChanged and used by tap to turn normalised coordinates into
     * pixels; the two must match.
     */
    private static final int W = 1080, H = 1920;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Strings passed to drawC by the recording GLText of the first test.
     */
    private final List<String> drawn = new ArrayList<>();
    private Dashboard3DActivity d;
    private Dashboard3DScene s;
    private ModelRenderer r;

    /**
     * Each call builds a new activity and replaces d, s and r, which is how the tests model a
     * later launch; the renderer gets its surface here because no GL thread runs.
     */
    private void open() {
        d = Robolectric.buildActivity(Dashboard3DActivity.class).setup().get();
        s = d.mScene;
        r = d.gLView.getModelRenderer();
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, W, H);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with meta state 0, dispatched straight to the GL view.
        d.gLView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // a tap on the screen point where the object's centre is drawn
    private void tap(Object3DData obj) {
        float[] vp = new float[16], world = new float[4], clip = new float[4];
        // Clip position of the object's origin: the model matrix times (0,0,0,1), then projection
        // × view.
        Matrix.multiplyMM(vp, 0, r.getModelProjectionMatrix(), 0, r.getModelViewMatrix(), 0);
        Matrix.multiplyMV(world, 0, obj.getModelMatrix(), 0, new float[]{0, 0, 0, 1}, 0);
        Matrix.multiplyMV(clip, 0, vp, 0, world, 0);
        // The perspective divide gives normalised coordinates in -1..1, and y is flipped because
        // screen rows grow downward. Example: NDC (0, 0) gives (540, 960), and NDC x 0.5 gives
        // 810.
        float x = (clip[0] / clip[3] + 1) / 2 * W, y = (1 - clip[1] / clip[3]) / 2 * H;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    // the next screen started for a result, past the permission requests
    private ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult next;
        // Robolectric records permission requests as activities started for a result, with an
        // action ending in REQUEST_PERMISSIONS; those are dropped. Returns null once nothing else
        // was started.
        do next = shadowOf(d).getNextStartedActivityForResult();
        while (next != null && next.intent.getAction() != null && next.intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return next;
    }

    @Test
    public void dashboardBuildsEveryWidgetAndFramesUpdateCpuBatteryAndDate() throws Exception {
        // Added before open so the activity finds a rotation vector sensor, which becomes
        // d.mGyroscope for the events sent below.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(
                ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        open();
        List<Object3DData> objects = s.getObjects();
        assertTrue(objects.containsAll(Arrays.asList(s.mEarth.mButtons)));
        assertTrue(objects.containsAll(Arrays.asList(s.mEarth.mEarth, s.mEarth.mUserPos, s.mCPUGraph.mOuterRing1,
                s.mCPUGraph.mCoreIndicator, s.mCPUGraph.mOuterRing2,
                s.mBattery.mModel.mCasing, s.mDate.object3D(), s.mAudioRing.mVisual.mRing, s.mPlasmaRing.mRing,
                s.mContextMenu.mStar)));
        assertTrue(objects.containsAll(Arrays.asList(s.mAudioRing.mButtons)));
        assertTrue(objects.containsAll(Arrays.asList(s.mContextMenu.mButtons)));

        // the GL text the date makes is the one the battery draws with
        s.mDate.mText = new GLText(app.getAssets()) {
            @Override
            public void drawC(String text, float x, float y, float z, float ax, float ay, float az) {
                drawn.add(text);
            }
        };
        // The battery level of 57 is expected to be drawn as "57%"; idle runs the queued
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        shadowOf(getMainLooper()).idle();
        Object stats = s.mCPUGraph.mPrevStats;
        // Two frames 400 ms of wall-clock time apart; afterwards the CPU graph is expected to hold
        // a new stats object, one inserted sample and a non-zero first colour.
        r.onDrawFrame(null);
        Thread.sleep(400);
        r.onDrawFrame(null);
        assertNotSame(stats, s.mCPUGraph.mPrevStats);
        assertEquals(1, s.mCPUGraph.mCurrentInsert);
        assertNotEquals(0, s.mCPUGraph.colors[0]);
        assertTrue(drawn.contains("57%"));
        // The date text is expected to start with today's date in MMM dd yyyy form in the default
        // locale.
        String today = new SimpleDateFormat("MMM dd yyyy").format(new Date());
        assertTrue(drawn.toString(), drawn.stream().anyMatch(t -> t.startsWith(today)));
        assertTrue(s.mDate.object3D().isVisible());

        // a drag turns the earth, the device's tilt reaches the earth
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        // A 60-pixel downward drag is expected to set gyro[6] to -10.
        touch(MotionEvent.ACTION_MOVE, 500, 560);
        assertEquals(-10f, s.mEarth.gyro[6], 1e-3);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        // Two rotation events, (0,0,0) and then (0.3,0.3,0); gyro[3] is then expected near 0.6/π ≈
        // 0.191.
        for (float v : new float[]{0f, 0.3f}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(d.mGyroscope).setValues(new float[]{v, v, 0f}).setTimestamp(1).build());
        }
        assertEquals(0.6f / (float) Math.PI, s.mEarth.gyro[3], 1e-3);
    }

    @Test
    @Config(shadows = WifiInfoActivityTest.LastLocation.class)
    public void laterLaunchesTakeTheLastLocationOnceItIsAllowed() {
        // The location shadow reports this point as the last known location.
        WifiInfoActivityTest.LastLocation.at(48.85, 2.35);
        open();   // the first launch asks for the permission
        // Only a launch after the grant is expected to read the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        // Runs the main-looper work queued by the second launch before lat/lon are read.
        shadowOf(getMainLooper()).idle();
        assertEquals(48.85, d.getLat(), 1e-9);
        assertEquals(2.35, d.getLon(), 1e-9);
    }

    @Test
    public void earthButtonPlaysSoundExplodesAndOpensItsScreenThenTheInterstitial() throws Exception {
        open();
        SoundPoolManager sounds = SoundPoolManager.getInstance();
        ShadowSoundPool pool = shadowOf(sounds.mSoundPool);
        // Marks every sound loaded so that play calls are recorded by the shadow pool.
        for (int id : sounds.mSounds) pool.notifyResourceLoaded(id, true);

        // Button 0 is expected to play the explosion sound and add the explosion ring right away.
        tap(s.mEarth.mButtons[0]);
        assertTrue(pool.wasResourcePlayed(R.raw.explosion));
        assertTrue(s.getObjects().contains(s.mExplosion.mRing));
        // The screen opens between 2.9 s and 3.0 s after the tap: nothing is started at 2900 ms,
        // SystemInfoActivity is started with request code 1000 by 3000 ms, and the ring is gone by
        // then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(started());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult screen = started();
        assertEquals(SystemInfoActivity.class.getName(), screen.intent.getComponent().getClassName());
        assertEquals(1000, screen.requestCode);
        assertFalse(s.getObjects().contains(s.mExplosion.mRing));

        // coming back calls the interstitial (its stand-in never fills): each call ends as closed
        for (int i = 1; i <= 3; i++) {
            // Each returned result is expected to raise mInterstitialCounter by one and leave
            // mGoingToAd false.
            shadowOf(d).receiveResult(screen.intent, Activity.RESULT_OK, null);
            assertEquals(i, d.mInterstitialAds.mInterstitialCounter);
            assertFalse(d.mGoingToAd);
        }

        // a filled ad, with the ad config's show count one: shown each time
        int[] shown = {0};
        // An interstitial that always reports ready and counts its show calls; show returns true
        // because the counter is at least 1 after the increment.
        d.mInterstitialAds.moInterstitial = new MoPubInterstitial(d, "") {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public boolean show() {
                return ++shown[0] > 0;
            }
        };
        JSONObject week = new JSONObject();
        // The same setting for every weekday, so the result doesn't depend on the day the test
        // runs.
        for (String day : "mon tue wed thu fri sat sun".split(" ")) {
            week.put(day, new JSONObject().put("show", "true").put("show_count", "1"));
        }
        d.mInterstitialAds.m_strJSON = new JSONObject().put("CPUInformation", new JSONObject().put("Default", week)).toString();
        // With a ready ad and a show count of one, two calls are expected to display it twice.
        d.mInterstitialAds.show();
        d.mInterstitialAds.show();
        assertEquals(2, shown[0]);
    }

    @Test
    public void protectedScreensAskForTheirPermissionFirst() {
        open();
        // button, its permission, its screen and request code; the last one is refused
        Object[][] cases = {
                {4, Manifest.permission.CAMERA, CameraInfoActivity.class, 1004, true},
                {3, Manifest.permission.READ_PHONE_STATE, DeviceInfoActivity.class, 1003, true},
                {5, Manifest.permission.READ_PHONE_STATE, NetworkInfoActivity.class, 1005, false}};
        // Each case denies the permission, taps the button, and after 3 s expects a permission
        // request instead of a screen, then answers it. Example: button 4 needs CAMERA and, once
        // granted, opens CameraInfoActivity with request code 1004. The refused case expects no
        // screen at all.
        for (Object[] c : cases) {
            shadowOf(app).denyPermissions((String) c[1]);
            tap(s.mEarth.mButtons[(int) c[0]]);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(started());
            ShadowActivity.PermissionsRequest ask = shadowOf(d).getLastRequestedPermission();
            assertEquals(c[1], ask.requestedPermissions[0]);
            boolean grant = (boolean) c[4];
            if (grant) shadowOf(app).grantPermissions((String) c[1]);
            d.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            ShadowActivity.IntentForResult screen = started();
            if (!grant) {
                assertNull(screen);
                continue;
            }
            assertEquals(((Class<?>) c[2]).getName(), screen.intent.getComponent().getClassName());
            assertEquals(c[3], screen.requestCode);
        }
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) r.onDrawFrame(null);
    }

    @Test
    public void menuAndMoveButtonsShowAndHideTheMenuAndBattery() throws Exception {
        // Written before open so the scene reads 60 as its frame limit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("max_fps", 60).commit();
        open();
        assertEquals(60, s.getMaxFps());

        // the CPU graph (a tap on its ring) hides first, the menu comes 2 s later
        tap(s.mCPUGraph.mOuterRing1);
        assertTrue(s.mCPUGraph.isGraphShowing());
        View menu = d.findViewById(R.id.iv_menu);
        // The first click hides the graph at once; the menu is not shown yet.
        menu.performClick();
        assertFalse(s.mCPUGraph.isGraphShowing());
        assertFalse(s.mContextMenu.isShowing());
        // After 2 s the menu starts; 31 frames, one more than ShootingStar.FRAMES, let its
        // animation finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        frames(31);
        assertTrue(s.mContextMenu.mShowMenu && s.mContextMenu.mButtons[0].isVisible());
        menu.performClick();
        // A second click hides the menu over another 31 frames.
        frames(31);
        assertFalse(s.mContextMenu.isShowing() || s.mContextMenu.mButtons[0].isVisible());

        // move up: the battery hides and the two buttons slide to their upper place; down brings the battery back
        d.findViewById(R.id.iv_move_updown).performClick();
        assertFalse(s.mBattery.mShowWidget || s.mBattery.mModel.mCasing.isVisible());
        // Polls up to 100 × 20 ms = 2 s, idling the main looper each time so that the timer's
        // posted layout changes run, until the activity clears myTimer.
        for (int i = 0; i < 100 && d.myTimer != null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertNull(d.myTimer);
        // Afterwards the menu and setup buttons are expected at the upper margins
        // mMenuButtonPos[1] and mMenuButtonPos[3].
        assertEquals(d.mMenuButtonPos[1], ((RelativeLayout.LayoutParams) menu.getLayoutParams()).bottomMargin);
        assertEquals(d.mMenuButtonPos[3],
                ((RelativeLayout.LayoutParams) d.findViewById(R.id.iv_setup).getLayoutParams()).bottomMargin);
        d.findViewById(R.id.iv_move_updown).performClick();
        // A second click is expected to bring the battery back, visible.
        assertTrue(s.mBattery.mShowWidget && s.mBattery.mModel.mCasing.isVisible());
    }

    @Test
    public void sharePromptOnlyAfterTheConfiguredHours() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        open();
        assertNull(d.mShareMe);
        // The first launch stores a non-zero timestamp and shows no prompt.
        long first = prefs.getLong("last_share_me_request", 0);
        assertTrue(first > 0);
        // The configured wait is 24 × 3600; the stored time is then moved back 23 and 25 hours,
        // either side of a day.
        assertEquals(24 * 3600, Dashboard3DActivity.ASK_FOR_INVITES_AFTER);

        long hour = 3600 * 1000L;
        // 23 hours back is still within the wait, so no prompt is expected.
        prefs.edit().putLong("last_share_me_request", first - 23 * hour).commit();
        open();
        assertNull(d.mShareMe);
        // 25 hours back is past the wait: the dialog is expected to show and the stored time to be
        // renewed to no earlier than before.
        prefs.edit().putLong("last_share_me_request", first - 25 * hour).commit();
        open();
        assertTrue(d.mShareMe.mDialog.isShowing());
        assertTrue(prefs.getLong("last_share_me_request", 0) >= first);
    }

    @Test
    public void audioRingUsesFakeDataUntilTheMicrophoneIsAllowedAndPlaysPickedMusic() throws Exception {
        open();
        // Gives background work 200 ms before the ring's state is read.
        Thread.sleep(200);
        // Without the microphone permission, the ring is expected to use fake data with no
        // Visualizer.
        assertTrue(s.mAudioRing.mFakeData);
        assertNotNull(s.mAudioRing.mFakeDataBuffer);
        assertNull(s.mAudioRing.mVisualizer);

        // played again (settings, resume, its button): the earlier fake data timer ends
        Timer first = s.mAudioRing.mFakeTimer;
        s.mAudioRing.playMusic(true);
        // Timer.schedule throws IllegalStateException once a Timer is cancelled, so this shows
        // that playMusic ended the earlier timer.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));

        // mute, then stop: without the permission "play" asks for the microphone
        tap(s.mAudioRing.mButtons[1]);
        tap(s.mAudioRing.mButtons[2]);
        // The request is expected to be for RECORD_AUDIO; granting it is expected to switch the
        // ring to a Visualizer.
        ShadowActivity.PermissionsRequest ask = shadowOf(d).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        d.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(s.mAudioRing.mFakeData);
        assertNotNull(s.mAudioRing.mVisualizer);

        // a picked song reaches the scene
        Uri song = Uri.parse("content://media/external/audio/media/7");
        // Registers the song's media info (1000 ms long, no preparation delay) so that MediaPlayer
        // can open the URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        d.selectMusic();
        // The picker's result carries the song URI as its data.
        shadowOf(d).receiveResult(started().intent, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(song, s.mAudioRing.m_backgroundMusic);
    }
}
