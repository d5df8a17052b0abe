package com.mivoro.widgets;

import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.SceneLoader;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;

/**
 * base audio visual: keeps the angles of the ring points and their values
 */
public class AudioVisualizer {
    // the main parent, that gives us a reference to the object list
    public SceneLoader mParent = null;

    // our visual object
    public Object3DData mRing = null;

    // main color of the visual
    public int mMainColor = 0xFFA2C439;
    /**
     * Ten shades running from the main color toward white, built in createColors; alpha is
     * dropped.
     */
    public int[] colors = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public float []mCLR = { 1, 1, 1, 1 };

    // some position
    public float mGlobalPos[] = { 2.8f, 5.1f, 0.0f };

    // store the cos and sin of the angle
    public float[] mAngles = null;

    // point coordinates and point values
    public float[] mBuffer = null;
    /**
     * Shared between capture threads and the render thread. It is guarded by locking this array,
     * which is never replaced once created.
     */
    public float[] mValues = null;

    /**
     * constructor
     *
     * @param scene
     */
    public AudioVisualizer(SceneLoader scene) {
        mParent = scene;
    }

    /**
     * prepare the line colors for the current visual
     *
     * @param mainColor color given from the main widget
     */
    private void createColors(int mainColor) {
        // create color for the visual
        mCLR = Utils.toFloatColor(mainColor);

        // extract the color components
        int r = ((mainColor & 0xFF0000) >> 16) & 0xFF;
        int g = ((mainColor & 0x00FF00) >> 8) & 0xFF;
        int b = (mainColor & 0x0000FF) & 0xFF;
        int rr = 255, gg = 255, bb = 255;

        // create the colors fading to white
        float fR = (rr - r), fG = (gg - g), fB = (bb - b);
        // Each step is 1.5 times a tenth of the gap to 255, clamped, so white is reached before
        // the end. For 0xA2C439, red starts at 162, steps by 13.95 and clamps from index 7 on.
        float incR = fR / colors.length, incG = fG / colors.length, incB = fB / colors.length;

        incR *= 1.5f;
        incG *= 1.5f;
        incB *= 1.5f;

        for( int i = 0; i < colors.length; ++i ) {
            int nR = (int)(r + incR * (float)i);
            if ( nR > 255 )
                nR = 255;

            int nG = (int)(g + incG * (float)i);
            if ( nG > 255 )
                nG = 255;

            int nB = (int)(b + incB * (float)i);
            if ( nB > 255 )
                nB = 255;

            colors[i] = ((nR << 16) | (nG << 8) | nB) & 0x00FFFFFF;
        }
    }

    /**
     * set settings
     *
     * @param mainColor
     */
    public void applySettings(int mainColor) {
        // store
        mMainColor = mainColor;

        // set colors
        createColors(mainColor);

        // set the color of the lines
        if(mRing != null)
            mRing.setColor(mCLR);
    }

    /**
     * create the ring
     */
    public void createRing() {
        // override to implement
    }

    /**
     * builds the angles of the ring points and fills the point buffer
     *
     * @param scale     point scale
     * @param radius    ring radius
     * @param count     number of points on the ring
     */
    public void generateRing( float scale, float radius, int count) {
        // create angles and initial values perimiter
        float stepDegree = 360.0f/count;
        // Arrays are sized on the first call only. Later calls must not pass a larger count, or
        // indexing throws.
        if( mValues == null) {
            mValues = new float[count];
            mAngles = new float[count*2];
            mBuffer = new float[count*3];

            // set the start
            int xyIndex = 0;
            for( int i = 0; i < count; i++) {
                mValues[i] = 1;
                // The constant is π/180. With 128 points, each step is 2.8125 degrees.
                float angle = (float)(i*0.0174532925199432957 * stepDegree) + 0;
                mAngles[xyIndex++] = (float)Math.cos(angle);
                mAngles[xyIndex++] = (float)Math.sin(angle);
            }

            // create empty buffer
            for( int i = 0; i < mBuffer.length; i++)
                mBuffer[i] = 0;
        }

        // calculate x and y of all the points
        for( int i = 0; i < count; i++) {
            int index = i * 3;
            // Only x and y are written and z stays 0, so the ring lies flat at radius scale.
            mBuffer[index] = mAngles[ i*2 + 0] * scale;
            mBuffer[index + 1] = mAngles[ i*2 + 1] * scale;
        }

        // create the model
        createRing();
    }

    /**
     * this function is used to reset the data
     */
    public void resetData() {
        // generateRing must have run first; mValues is null before that.
        synchronized (mValues) {
            // update parameters to draw volume data
            for(int i=0; i<mValues.length; i++) {
                mValues[i] = 0.5f;
            }
        }
    }

    /**
     * add data
     *
     * @param byteModel
     * @param samplingRate
     */
    public void updateData(byte[] byteModel, int samplingRate) {
        if(mValues == null)
            return;

        synchronized (mValues) {
            // update parameters to draw volume data
            int count = 0;
            // Input bytes beyond the point count are ignored. Shorter input updates only the
            // leading points.
            for(int i=0; i<byteModel.length; i++) {
                if(count >= mValues.length)
                    return;

                // Signed byte -128 maps to 0, 0 maps to 0.5, and 127 maps to about 0.996.
                float flLevel = (byteModel[i] + 128)/256f;
                flLevel = Math.abs(flLevel);

                // set value, average with current value
                mValues[ count ] = (mValues[ count ] + flLevel) / 2;

                count++;
            }
        }
    }

    /**
     * based on audio set location of ring points
     *
     * @param scale
     * @param radius
     * @param count
     */
    public void updateRing(float scale, float radius, int count) {
        // override to implement
    }

    /**
     * visual type
     * @return visual type, -1 for the base class
     */
    public int visualTYpe() {
        return -1;
    }
}
