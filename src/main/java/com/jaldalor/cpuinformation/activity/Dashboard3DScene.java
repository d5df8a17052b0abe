/*
 * Builds the dashboard's widgets in init and keeps them in mWidgets, which the frame and rotate
 * callbacks walk in insertion order. The date animation is not in that list: it is added as a
 * scene object and refreshed with setDateTime after the other widgets' post-draw step. The
 * remaining methods forward the activity's settings, touch, audio and lifecycle calls to the
 * widget concerned. Because those methods dereference the widget fields, init must run before any
 * of them.
 */
package com.jaldalor.cpuinformation.activity;

import android.hardware.SensorEvent;
import android.net.Uri;

import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.ModelSurfaceView;
import com.mivoro.opengl.SceneLoader;
import com.mivoro.opengl.program.GLText;
import com.mivoro.widgets.AudioRingWidget;
import com.mivoro.widgets.BatteryWidget;
import com.mivoro.widgets.CPUGraphWidget;
import com.mivoro.widgets.CenterEarthControl;
import com.mivoro.widgets.ContextMenu3D;
import com.mivoro.widgets.DateAnimation;
import com.mivoro.widgets.ExplosionWidget;
import com.mivoro.widgets.PlasmaRingWidget;
import com.mivoro.widgets.WidgetInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3D dashboard: builds the widgets, drives them every frame and hands the activity's calls on to them
 */
public class Dashboard3DScene extends SceneLoader {
    // position of the date lines (top left, under the date text)
    public static final float[] DATE_POS = {-2.5f, 5.45f, 0.0f};
    /**
     * These two values are passed with DATE_POS as the last two DateAnimation constructor
     * arguments in init.
     */
    public static final float DATE_INNER = 1.0f;
    public static final float DATE_OUTER = 2.3f;

    public CenterEarthControl mEarth = null;
    public CPUGraphWidget mCPUGraph = null;
    public BatteryWidget mBattery = null;
    public DateAnimation mDate = null;
    public AudioRingWidget mAudioRing = null;
    public ExplosionWidget mExplosion = null;
    public PlasmaRingWidget mPlasmaRing = null;
    public ContextMenu3D mContextMenu = null;

    // every widget, in the order they are driven each frame
    public List<WidgetInterface> mWidgets = new ArrayList<>();

    public Dashboard3DScene(ModelSurfaceView view) {
        super(view);
    }

    @Override
    public void init() {
        super.init();

        // The cast assumes the scene belongs to a Dashboard3DActivity; any other activity throws
        // ClassCastException here.
        Dashboard3DActivity activity = (Dashboard3DActivity) getActivity();

        mEarth = new CenterEarthControl(this);
        mWidgets.add(mEarth);

        mCPUGraph = new CPUGraphWidget(this);
        mWidgets.add(mCPUGraph);

        // the date's GLText is also used by the battery to draw its level
        mDate = new DateAnimation(this, activity.mCurrentColor, DATE_POS, DATE_INNER, DATE_OUTER);
        addObject(mDate.object3D());
        mDate.toggle();

        mBattery = new BatteryWidget(this);
        mWidgets.add(mBattery);

        mAudioRing = new AudioRingWidget(this);
        mWidgets.add(mAudioRing);

        mPlasmaRing = new PlasmaRingWidget(this);
        mWidgets.add(mPlasmaRing);

        mExplosion = new ExplosionWidget(this);
        mWidgets.add(mExplosion);

        mContextMenu = new ContextMenu3D(this);
        mWidgets.add(mContextMenu);
    }

    /**
     * settings from the settings dialog (or the stored preferences)
     */
    public void applySettings(int fps, int mainColor, boolean enableVRing, String backgroundMusic) {
        // The activity is read here only for mEnableAudio, which goes to the context menu.
        Dashboard3DActivity activity = (Dashboard3DActivity) getActivity();

        setMaxFps(fps);

        mEarth.applySettings(mainColor, enableVRing);
        // The CPU graph and the battery always get false as the second argument, while the earth,
        // plasma ring and explosion get enableVRing.
        mCPUGraph.applySettings(mainColor, false);
        mBattery.applySettings(mainColor, false);
        // The date takes a float color, so the int color is converted with Utils.toFloatColor
        // first.
        mDate.setColor(Utils.toFloatColor(mainColor));
        mAudioRing.applySettings(mainColor, backgroundMusic);
        mPlasmaRing.applySettings(mainColor, enableVRing);
        mExplosion.applySettings(mainColor, enableVRing);
        mContextMenu.applySettings(mainColor, activity.mEnableAudio);
    }

    public ContextMenu3D getContextMenu() {
        return mContextMenu;
    }

    public CPUGraphWidget getCPUGraph() {
        return mCPUGraph;
    }

    public GLText getGLText() {
        return mDate.getGLText();
    }

    public void fadeIn() {
        mEarth.fadeIn();
    }

    public void fadeOut() {
        mEarth.fadeOut();
    }

    public void showHideBattery(boolean show) {
        mBattery.showHide(show);
    }

    public void triggerExplosion(float x, float y, float z) {
        mExplosion.trigger(x, y, z);
    }

    /**
     * @return true when the default music is used instead of the given one
     */
    public boolean setBackgroundMusic(Uri music) {
        return mAudioRing.setBackgroundMusic(music);
    }

    public void responseFromAudioRequest(boolean accepted) {
        mAudioRing.responseFromAudioRequest(accepted);
    }

    public void sensorChanged(SensorEvent event) {
        mEarth.sensorChanged(event);
    }

    /**
     * Only the audio ring and the explosion receive the pause, resume and destroy calls.
     */
    public void onPause() {
        mAudioRing.onPause();
        mExplosion.onPause();
    }

    public void onResume() {
        mAudioRing.onResume();
        mExplosion.onResume();
    }

    public void onDestroy() {
        mAudioRing.onDestroy();
        mExplosion.onDestroy();
    }

    @Override
    public void onPreDrawFrame(long deltaMs) {
        // Every listed widget updates before the frame, in the order init added them: earth, CPU
        // graph, battery, audio ring, plasma ring, explosion, context menu.
        for (WidgetInterface widget : mWidgets) {
            widget.onPreDrawFrame(deltaMs);
        }
    }

    @Override
    public void onPostDrawFrame(long deltaMs) {
        for (WidgetInterface widget : mWidgets) {
            widget.onPostDrawFrame(deltaMs);
        }

        // the date is drawn over the objects
        mDate.setDateTime();
    }

    @Override
    public void processRotate(float dx, float dy) {
        // Rotation input reaches every widget in the list, so the date animation, which is not in
        // it, gets none.
        for (WidgetInterface widget : mWidgets) {
            widget.processRotate(dx, dy);
        }
    }
}
