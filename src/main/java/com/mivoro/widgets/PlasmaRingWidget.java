/*
 * Shows the plasma ring, a flat square drawn with MyDrawer's shader. The shader sources are loaded
 * from ring2_vertex.txt and ring2_fragment.txt when the GL surface is created. The square is added
 * to the scene as soon as it is built. applySettings then only recolours it and toggles its
 * visibility. The surface size flows into the drawer's resolution array, and onPreDrawFrame
 * uploads time, colours and resolution before each frame.
 */
package com.mivoro.widgets;

import android.opengl.GLES20;
import android.util.Log;

import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.ModelRenderer;
import com.mivoro.opengl.SceneLoader;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

public class PlasmaRingWidget extends BaseWidgetInterface
{
    public SceneLoader mParent = null;
    public Object3DData mRing  = null;

    public MyDrawer mDrawer = null;

    /**
     * When true, the ring square is hidden.
     */
    public boolean mEnableVRing = false;
    public int mMainColor    = 0xFFA2C439;

    public float[] mGlobalPos = {0,1.5f,0};

    public boolean mInitialShaderCreation = true;

    public PlasmaRingWidget(final SceneLoader parent)
    {
        mParent = parent;
        // GL objects are created only from this callback, where a GL context is current.
        parent.getGLView().getModelRenderer().setOnSurfaceCreated(new ModelRenderer.SurfaceListener()
        {
            @Override
            public void onSurfaceCreated()
            {
                String vertexShaderCode   = MyDrawer.loadShaders(parent.getGLView().getContext(),"ring2_vertex.txt",0);
                String fragmentShaderCode = MyDrawer.loadShaders(parent.getGLView().getContext(),"ring2_fragment.txt",1);

                createOpenGLObjects(vertexShaderCode,fragmentShaderCode);
            }

            @Override
            public void onSurfaceChanged(int width,int height)
            {
                if(mDrawer==null)
                    return;

                mDrawer.mResolution[0] = width;
                mDrawer.mResolution[1] = height;
            }
        });
    }

    /**
     * On the first RuntimeException this retries once with MyDrawer's built-in sources.
     * mInitialShaderCreation then stays false, so any later failure is only printed.
     */
    private void createOpenGLObjects(String vertexShaderCode,String fragmentShaderCode)
    {
        Log.v("PROGRAM","VERTEX   CODE : "+vertexShaderCode);
        Log.v("PROGRAM","FRAGMENT CODE : "+fragmentShaderCode);

        try
        {
            mDrawer   = new MyDrawer(vertexShaderCode, fragmentShaderCode);
            // r 2.3 and thickness 1.0 give a 4.6-by-4.6 square at z = 1.0. The drawer must already
            // exist because generateRing attaches it.
            mRing     = generateRing(2.3f, 1.0f, 12);

            float[] color = Utils.toFloatColor(mMainColor);
            // Applies the same colour to all five shader sections.
            mDrawer.setColors(color[0],color[1],color[2]);

            // Visibility is set before the square is added, so a ring disabled by earlier settings
            // never shows.
            mRing.setVisible(!mEnableVRing);
            mParent.addObject(mRing);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();

            if ( mInitialShaderCreation )
            {
                mInitialShaderCreation = false;
                createOpenGLObjects( MyDrawer.defaultVertexCode(), MyDrawer.defaultFragmentCode());
            }
        }

    }

    public void applySettings(int mainColor,boolean vRingEnabled)
    {
        // Both settings are stored first, so createOpenGLObjects applies them if the surface is
        // created later.
        mMainColor  = mainColor;
        mEnableVRing = vRingEnabled;

        if(mDrawer==null)
            return;

        float[] color       = Utils.toFloatColor(mainColor);
        mDrawer.setColors(color[0],color[1],color[2]);


        mRing.setVisible(!mEnableVRing);
    }

    public Object3DData generateRing(float r, float thickness, int detail)
    {
        float[] RECTANGLE_COORDS = new float[] //Counter Clockwise Winding Order
        {
            -r,   r, thickness,
            -r,  -r, thickness,
             r,   r, thickness,
            -r,  -r, thickness,
            r, -r, thickness,
            r, r, thickness
        };

        float[] color = Utils.toFloatColor(mMainColor);

        FloatBuffer buffer = BaseWidgetInterface.makeFloatBuffer(RECTANGLE_COORDS);

        Object3DData mSp = new Object3DData(buffer);
        mSp.setDrawer(mDrawer);
        mSp.setDrawMode(GLES20.GL_TRIANGLES);
        mSp.setColor(color[0],color[1],color[2],color[3]);
        mSp.setFaces(new WavefrontLoader.Faces(0));
        mSp.setLineWidth(6);
        mSp.setClickable(false);

        mSp.setGlobalPosition(mGlobalPos[0],mGlobalPos[1],mGlobalPos[2]);

        return mSp;
    }

    @Override
    public void onPostDrawFrame(long timeDelta)
    {
        if(mRing==null) return;
    }

    @Override
    public void onPreDrawFrame(long timeDelta)
    {
        if(mDrawer==null)
            return;

        // Uploads time, colours and resolution before each frame is drawn.
        mDrawer.updateValues();
    }
}
