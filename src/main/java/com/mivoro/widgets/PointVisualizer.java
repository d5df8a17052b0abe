/*
 * Draws the visualizer ring as points. createRing wraps mBuffer in one point-mode object placed
 * first in the scene's draw order. updateRing rewrites each point's x and y from the latest
 * values, recolours the ring by their average and uploads a fresh vertex buffer.
 */
package com.mivoro.widgets;

import android.opengl.GLES20;

import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.SceneLoader;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

/**
 * audio visual drawn as a ring of points, each pushed out by its value
 */
public class PointVisualizer extends AudioVisualizer
{
    public PointVisualizer(SceneLoader parent)
    {
        super(parent);
    }

    @Override
    public void createRing()
    {
        FloatBuffer buffer = BaseWidgetInterface.makeFloatBuffer( mBuffer );

        if(mRing==null)
        {
            mRing = new Object3DData(buffer);
            mRing.setDrawMode(GLES20.GL_POINTS);
            mRing.setFaces(new WavefrontLoader.Faces(0));
            mRing.setColor(mCLR[0],mCLR[1],mCLR[2],mCLR[3]);
            mRing.setPointSize( Utils.getLineWidth(mParent.getActivity(),6));
            mRing.setClickable (false);
            mRing.setGlobalPosition(mGlobalPos[0],mGlobalPos[1],mGlobalPos[2]);
            // Added at the front, so it draws before the objects already in the scene.
            mParent.preObject(mRing);
        }
    }

    @Override
    public void updateRing(float _r0, float _r1, int realSize)
    {
        if(mValues==null)
            generateRing(_r0,_r1,realSize);

        float brightness = 0;
        int colorIndex;

        synchronized (mValues)
        {
            // Only the first realSize values are placed, capped at the array length.
            if (realSize >= mValues.length) realSize = mValues.length;
            float r = _r1 - _r0;

            for (int i = 0; i < realSize; i++)
            {
                // Each value sets a radius between _r0 and _r1; for example, _r0 = 1, _r1 = 2 and
                // a value of 0.5 give 1.5. That radius scales the point's two factors from
                // mAngles, and the z entries are left unchanged.
                float _r = r * mValues[i] + _r0;

                mBuffer[i * 3]     = mAngles[i * 2 + 0] * _r;
                mBuffer[i * 3 + 1] = mAngles[i * 2 + 1] * _r;

                brightness += mValues[i];
            }

            // The colour comes from the average over all values, not only realSize. For example,
            // an average of 0.5 with 8 colours gives index 4.
            colorIndex = (int) ((brightness / mValues.length) * colors.length);
        }

        FloatBuffer buffer = BaseWidgetInterface.makeFloatBuffer(mBuffer);

        // A full average of 1.0 would give colors.length, which wraps to the first colour.
        if (colorIndex >= colors.length) colorIndex = 0;
        if(mRing==null)
            createRing();

        final float[] clr   = Utils.toFloatColor(colors[colorIndex]);
        mRing.setColor(clr[0],clr[1],clr[2],clr[3]);
        mRing.setVertexArrayBuffer(buffer);
    }
}
