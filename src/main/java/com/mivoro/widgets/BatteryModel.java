/*
 * Builds a battery-shaped group of five cylinders (terminal cap, top and bottom bands, translucent
 * casing, inner level indicator) and moves them as one: every rotation and visibility change is
 * applied to all five. The indicator's height scale and colour follow mPercentage, while rotate
 * also pulses its width. Vertex data comes from createCylinderBuffer as one triangle strip per
 * cylinder, and the constructor adds each shape to the SceneLoader.
 */
package com.mivoro.widgets;

import android.opengl.GLES20;

import com.jaldalor.cpuinformation.R;
import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.SceneLoader;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

public class BatteryModel {
    public Object3DData mTop = null;
    public Object3DData mFullTop = null;
    public Object3DData mFullBottom = null;
    public Object3DData mCasing = null;
    public Object3DData mIndicator = null;

    public SceneLoader   mParent=null;
    public int mMainColor = 0xFFA2C439;

    /**
     * Shared scene anchor for all five shapes. Per-shape offsets are set as local positions in
     * createCylinder.
     */
    public float[] mGlobalPos = { 2.7f, -2.0f , 0.0f};
    public float   mPercentage = 0.0f;

    /**
     * Moves by mBreathingDelta per rotate call and bounces near ±0.2, driving the indicator's
     * pulse.
     */
    public float mBreathing = 0.0f;
    public float mBreathingDelta = .025f;

    public BatteryModel(SceneLoader parent, int MainColor) {
        mParent = parent;
        mMainColor = MainColor;

        float[] fCLR = Utils.toFloatColor(mMainColor);

        // Shapes are stacked along y by yOffset: the cap at 0.52, the bands at 0.4 and -0.5, and
        // the casing and indicator centred at -0.05. The indicator's 0.14 radius sits inside the
        // casing's 0.2.
        mTop = createCylinder(0.08f, 0.14f, 20, 0.52f, fCLR);
        mFullTop = createCylinder(0.2f, 0.1f, 20, 0.4f, fCLR);
        mFullBottom = createCylinder(0.2f, 0.1f, 20, -0.5f, fCLR);
        mCasing = createCylinder(0.2f, 0.8f, 20, -0.05f, fCLR);
        mIndicator = createCylinder(0.14f, 0.8f, 20, -0.05f, fCLR);

        // Only the casing takes taps, and each tap plays the battery sound.
        mCasing.setClickable(true);

        mCasing.setOnClickListener(new Object3DData.OnClickListener() {
            @Override
            public void onClickListener(Object3DData obj, float[] xyz) {
                Utils.playSound(mParent.getActivity(), R.raw.battery,80);
            }
        });

        mParent.addObject(mTop);
        mParent.addObject(mFullTop);
        mParent.addObject(mFullBottom);
        mParent.addObject(mCasing);
        mParent.addObject(mIndicator);

        // Re-applies colours so the casing gets its translucent alpha and the indicator its level
        // colour.
        applySettings(mMainColor);
    }

    public void applySettings(int MainColor ) {
        mMainColor = MainColor;

        float[] fCLR = Utils.toFloatColor(MainColor);
        // Alpha is forced opaque for the solid parts, then set to 0.2 for the casing so the
        // indicator stays visible through it.
        fCLR[3] = 1.0f;

        mTop.setColor(fCLR[0], fCLR[1], fCLR[2], fCLR[3]);
        mFullTop.setColor(fCLR[0], fCLR[1], fCLR[2], fCLR[3]);
        mFullBottom.setColor(fCLR[0], fCLR[1], fCLR[2], fCLR[3]);
        fCLR[3] = 0.2f;
        mCasing.setColor(fCLR[0], fCLR[1], fCLR[2], fCLR[3]);
        // Red fades and green rises with the level: 0 gives (1, 0, 0.5) and 1 gives (0, 1, 0.5).
        mIndicator.setColor(1.0f - mPercentage, mPercentage, 0.5f, 1.0f);
    }

    public Object3DData createCylinder(float radius, float height, int LOD, float yOffset, float[] CLR) {

        float[] mBuffer = createCylinderBuffer(radius, height, LOD);

        FloatBuffer tempBuffer = BaseWidgetInterface.makeFloatBuffer(mBuffer);
        Object3DData shape = new Object3DData(tempBuffer);
        shape.setFaces(new WavefrontLoader.Faces(0));
        shape.setDrawMode(GLES20.GL_TRIANGLE_STRIP);
        shape.setColor(CLR[0], CLR[1], CLR[2], CLR[3]);
        // Base scale 1.3 and a 15 degree Z tilt are shared by every part. rotate later replaces
        // the indicator's scale.
        shape.setScale(1.3f, 1.3f, 1.3f);
        shape.setRotationZ(15.0f);
        shape.setClickable(false);
        shape.setPosition(0.0f, yOffset, 0.0f);
        shape.setGlobalPosition(mGlobalPos[0], mGlobalPos[1], mGlobalPos[2]);

        return shape;
    }

    public float[] createCylinderBuffer(float radius, float height, int LOD) {
        // LOD*9 covers LOD vertices each for the top rim, the side strip and the bottom rim. The
        // middle term covers one centre vertex per three rim steps on each cap, and the last 6
        // floats hold the side strip's two extra vertices. Example LOD 20: 180 + 7*6 + 6 = 228
        // floats, exactly what the loops write for 27 + 22 + 27 vertices.
        int NumBytes = (LOD * 3 * 3) + ((int) ((float) (LOD) / 3.0f + 1) * 3 * 2) + (3 * 2);
        float[] mBuffer = new float[NumBytes];
        // The step divides by LOD-1 so vertex LOD-1 lands on 360 degrees and closes the ring. LOD
        // must exceed 1.
        float angle = 360.0f / (LOD - 1);
        // count starts at 2 so the first rim vertex is preceded by a centre vertex. It is not
        // reset before the bottom cap, which continues the same three-step rhythm. For LOD 20, top
        // centres come before i = 0, 3, ..., 18 and bottom centres before i = 1, 4, ..., 19.
        int count = 2, buffCount = 0;
        float FaceforwardZAxis = 0.0f;
        float FaceupYAxis = height / 2.0f;
        float FaceupXAxis = 0.0f;

        for (int i = 0; i < LOD; i++) {
            // Multiplying by pi/180 converts degrees to radians.
            float _x = (float) (radius * Math.cos((float) (i * 0.017453292519943295 * angle)));
            float _y = (float) (radius * Math.sin((float) (i * 0.017453292519943295 * angle)));

            // a centre vertex every third step
            if (count >= 2) {
                count = 0;
                mBuffer[buffCount++] = FaceupXAxis;
                mBuffer[buffCount++] = FaceupYAxis;
                mBuffer[buffCount++] = FaceforwardZAxis;
            } else {
                count++;
            }

            mBuffer[buffCount++] = _x;
            mBuffer[buffCount++] = FaceupYAxis;
            mBuffer[buffCount++] = _y;
        }

        float _yi = FaceupYAxis;
        // The side wall is a zigzag: y flips between top and bottom on each vertex. The two extra
        // steps run past 360 degrees, so the strip overlaps its start.
        for (int i = 0; i < LOD + 2; ++i) {
            float _x = (float) (radius * Math.cos((float) (i * 0.017453292519943295 * angle)));
            float _z = (float) (radius * Math.sin((float) (i * 0.017453292519943295 * angle)));

            mBuffer[buffCount++] = _x;
            mBuffer[buffCount++] = _yi;
            mBuffer[buffCount++] = -_z;

            _yi *= -1.0f;
        }

        for (int i = 0; i < LOD; i++) {
            float _x = (float) (radius * Math.cos((float) (i * 0.017453292519943295 * angle)));
            float _y = (float) (radius * Math.sin((float) (i * 0.017453292519943295 * angle)));

            if (count >= 2) {
                count = 0;
                mBuffer[buffCount++] = FaceupXAxis;
                mBuffer[buffCount++] = -FaceupYAxis;
                mBuffer[buffCount++] = FaceforwardZAxis;
            } else {
                count++;
            }

            // x is mirrored on the bottom cap.
            mBuffer[buffCount++] = -_x;
            mBuffer[buffCount++] = -FaceupYAxis;
            mBuffer[buffCount++] = _y;
        }

        return mBuffer;
    }


    public float getRotateY() {
        return mTop.getRotationY();
    }

    /**
     * amount is an absolute Y angle, not a delta; callers read getRotateY and add to it.
     */
    public void rotate( float amount ) {
        mTop.setRotationY(amount);
        mFullTop.setRotationY(amount);
        mFullBottom.setRotationY(amount);
        mCasing.setRotationY(amount);
        mIndicator.setRotationY(amount);

        // Width uses the value from before this step's update. Reversal happens only after passing
        // ±0.2, so the value can overshoot by one delta (up to 0.225), giving widths from about
        // 1.0 to 1.6.
        float xy = 1.3f + (1.3f * mBreathing);
        mBreathing += mBreathingDelta;
        if ( mBreathing > 0.2f ) mBreathingDelta = mBreathingDelta * -1.0f;
        if ( mBreathing < -0.2f ) mBreathingDelta = mBreathingDelta * -1.0f;

        // Height scale is the raw fraction, so 0% collapses the indicator and 100% gives 1.0
        // rather than the 1.3 the other parts use.
        mIndicator.setScale(xy,mPercentage,xy);
    }

    public void rotateAll( float m, float t ) {
        float[] fRot = mFullTop.getRotation();
        // Example: m = 50 adds 0.5 to the x rotation taken from mFullTop, and the result is
        // applied to every part.
        float dVal = m / 100.0f;
        fRot[0] += dVal;
        dVal = t / 100.0f;
        fRot[1] += dVal;

        mTop.setRotation(fRot);
        mFullTop.setRotation(fRot);
        mFullBottom.setRotation(fRot);
        mCasing.setRotation(fRot);
        mIndicator.setRotation(fRot);
    }

    public void setPercentage (float x) {
        mPercentage = x;
        // Expects a 0..1 fraction; at 0.5 the colour is (0.5, 0.5, 0.45).
        mIndicator.setColor(1.0f - mPercentage, mPercentage, 0.7f - (mPercentage * 0.5f), 1.0f);
    }

    public void setVisible(boolean Visible) {
        mTop.setVisible(Visible);
        mFullTop.setVisible(Visible);
        mFullBottom.setVisible(Visible);
        mCasing.setVisible(Visible);
        mIndicator.setVisible(Visible);
    }
}
