/*
 * Shows a battery level widget: a BatteryModel spins in the scene while a text label below it
 * shows the charge. Both are fed by a battery broadcast receiver registered at construction.
 * onPreDrawFrame advances the rotation and draws the label each frame unless showHide has hidden
 * the widget.
 */
package com.mivoro.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.Matrix;
import android.os.BatteryManager;

import com.jaldalor.cpuinformation.activity.Dashboard3DScene;
import com.mivoro.opengl.ModelRenderer;
import com.mivoro.opengl.SceneLoader;
import com.mivoro.opengl.program.GLText;

public class BatteryWidget extends BaseWidgetInterface {
    public float[] mGlobalPos = { 2.7f, -2.0f, 0.0f};
    public int   mMainColor = 0xFFA2C439;
    public boolean mShowWidget = true;

    public BatteryModel	mModel = null;
    public SceneLoader   mParent=null;

    public GLText		mText = null;
    public float[] 	mVPMatrix = new float[16];

    public String mStrBatteryLevel = "0%";

    public float fAdjX = 0.0f;
    public float fAdjY = 0.0f;

    public BatteryWidget(SceneLoader parent) {
        mParent = parent;
        mModel = new BatteryModel(mParent, mMainColor);

        // The battery-changed broadcast is sticky, so registering normally delivers the current
        // level at once.
        mParent.getActivity().registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }


    public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Level defaults to 0 when absent and is treated as a percentage: 73 becomes "73%" for
            // the label and 0.73 for the model.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            mStrBatteryLevel = String.valueOf(level)+"%";
            mModel.setPercentage((float)level/(float)100);
        }
    };

    private void displayText() {
        // The first call only fetches the shared GLText and returns, so the label appears from the
        // next frame.
        if ( mText == null ) {
            mText = ((Dashboard3DScene)mParent).getGLText();
            return;
        }
        ModelRenderer renderer = mParent.getGLView().getModelRenderer();
        if (renderer == null) return;
        // Projection times view places the label in the same world space as the model.
        Matrix.multiplyMM(mVPMatrix, 0, renderer.getModelProjectionMatrix(), 0, renderer.getModelViewMatrix(), 0);
        mText.begin(mVPMatrix);

        mText.drawC(mStrBatteryLevel, mGlobalPos[0]+0.2f, mGlobalPos[1]-1.2f,
                                            mGlobalPos[2], 0.0f, 2.5f, 0.0f);

        mText.end();
    }


    /**
     * A two-argument overload, not an override, so the inherited three-argument applySettings
     * stays empty.
     */
    public void applySettings(int MainColor, boolean debug) {
        mMainColor = MainColor;

        if ( mModel != null ) mModel.applySettings(mMainColor);
    }

    @Override
    public void onPreDrawFrame (long deltaMs) {
        if ( !mShowWidget ) return;

        // deltaMs is normalised to 15 ms units and the step is that times 100/160. For example, 30
        // ms gives 2 * 0.625 = 1.25.
        float fOriginalDelta = (float)deltaMs / 15.0f;

        if ( mModel != null ) {
            float angle = mModel.getRotateY() ;
            angle += ((fOriginalDelta*100.0f)/160.0f);
            mModel.rotate(angle);
        }

        displayText();
    }


    public void processRotate ( float Yaw, float Pitch ) {
    }

    public void showHide(boolean Visible) {
        // Hiding also stops rotation and label drawing in onPreDrawFrame.
        mShowWidget = Visible;
        mModel.setVisible(Visible);
    }
}
