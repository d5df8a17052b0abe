/*
 * Shows a one-shot explosion effect drawn by an ExplosionDrawer on a flat square placed in a
 * SceneLoader scene. GL objects are built only inside the renderer's surface-created callback, so
 * before that point mDrawer is null and every other method returns early or only stores its input.
 * Each frame onPreDrawFrame updates the drawer's values. trigger places the effect, adds the
 * square to the scene and schedules its removal two seconds later. Colour and surface size are
 * kept in fields and handed to the drawer once it exists.
 */
package com.mivoro.widgets;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaldalor.cpuinformation.utils.Utils;
import com.mivoro.opengl.ModelRenderer;
import com.mivoro.opengl.SceneLoader;

import java.nio.FloatBuffer;

import org.andresoviedo.android_3d_model_engine.model.Object3DData;
import org.andresoviedo.android_3d_model_engine.services.wavefront.WavefrontLoader;

public class ExplosionWidget extends BaseWidgetInterface
{
    /**
     * Scene that trigger adds mRing to and removes it from.
     */
    public SceneLoader mParent = null;
    public Object3DData mRing  = null;

    public ExplosionDrawer mDrawer = null;

    /**
     * ARGB main colour, converted to float components whenever the drawer or the square is
     * coloured.
     */
    public int mMainColor    = 0xFFA2C439;

    public float[] mGlobalPos = {0,1.5f,0};

    /**
     * Allows one retry with the built-in shader sources; once cleared, later build failures are
     * only printed.
     */
    public boolean mInitialShaderCreation = true;

    public ExplosionWidget(final SceneLoader parent)
    {
        mParent = parent;
        // All GL object creation is deferred to the renderer's surface-created callback, where a
        // GL context is current.
        parent.getGLView().getModelRenderer().setOnSurfaceCreated(new ModelRenderer.SurfaceListener()
        {
            @Override
            public void onSurfaceCreated()
            {
                String vertexShaderCode   = ExplosionDrawer.loadShaders(parent.getGLView().getContext(),"expl_vertex.txt",0);
                String fragmentShaderCode = ExplosionDrawer.loadShaders(parent.getGLView().getContext(),"expl_fragment.txt",1);

                createOpenGLObjects(vertexShaderCode,fragmentShaderCode);
            }

            @Override
            public void onSurfaceChanged(int width,int height)
            {
                // A size reported before the drawer is built is dropped here.
                if(mDrawer==null)
                    return;

                mDrawer.mResolution[0] = width;
                mDrawer.mResolution[1] = height;
            }
        });
    }

    /**
     * A RuntimeException while building is caught. On the first failure only, the method calls
     * itself with ExplosionDrawer's default sources. After a further failure the fields keep
     * whatever was assigned before the exception.
     */
    private void createOpenGLObjects(String vertexShaderCode,String fragmentShaderCode)
    {
        Log.v("PROGRAM","VERTEX   CODE : "+vertexShaderCode);
        Log.v("PROGRAM","FRAGMENT CODE : "+fragmentShaderCode);

        try
        {
            mDrawer   = new ExplosionDrawer(vertexShaderCode, fragmentShaderCode);
            // The square is built but not added to the scene here; trigger adds it.
            mRing     = generateRing(5.f, 0.50f, 12);

            float[] color = Utils.toFloatColor(mMainColor);
            mDrawer.setColor(color[0],color[1],color[2]);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();

            if ( mInitialShaderCreation )
            {
                mInitialShaderCreation = false;
                createOpenGLObjects( ExplosionDrawer.defaultVertexCode(), ExplosionDrawer.defaultFragmentCode());
            }
        }

    }

    /**
     * The colour is stored even when the drawer does not exist yet, so createOpenGLObjects applies
     * it once the surface is ready.
     */
    public void applySettings(int mainColor,boolean vRingEnabled)
    {
        mMainColor  = mainColor;

        if(mDrawer==null)
            return;

        float[] color       = Utils.toFloatColor(mainColor);
        mDrawer.setColor(color[0],color[1],color[2]);
    }

    /**
     * Two triangles cover a square from -r to r in x and y at z = thickness. For example, r 5 and
     * thickness 0.5 give a 10-by-10 square at z = 0.5.
     */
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
        // This needs mDrawer to be assigned already, which createOpenGLObjects ensures by building
        // the drawer first.
        mSp.setDrawer(mDrawer);
        mSp.setDrawMode(GLES20.GL_TRIANGLES);
        mSp.setColor(color[0],color[1],color[2],color[3]);
        mSp.setFaces(new WavefrontLoader.Faces(0));
        mSp.setLineWidth(6);
        mSp.setClickable(false);
        mSp.setVisible(true);
        // Places the square at mGlobalPos, which defaults to (0, 1.5, 0).
        mSp.setGlobalPosition(mGlobalPos[0],mGlobalPos[1],mGlobalPos[2]);

        return mSp;
    }

    public void onDestroy()
    {
        if(mDrawer==null)
            return;

        // onDestroy, onPause and onResume all put the drawer into the same state that trigger's
        // delayed reset uses.
        mDrawer.setData(4,0.0f,0.0f,0.0f);
    }

    public void onPause()
    {
        if(mDrawer==null)
            return;

        mDrawer.setData(4,0.0f,0.0f,0.0f);
    }

    @Override
    public void onPostDrawFrame(long timeDelta)
    {

    }

    @Override
    public void onPreDrawFrame(long timeDelta)
    {
        if(mDrawer==null)
            return;

        // Runs before each frame, so the drawer's values are current when the square is drawn.
        mDrawer.updateValues();
    }

    public void onResume()
    {
        if(mDrawer==null)
            return;

        mDrawer.setData(4,0.0f,0.0f,0.0f);
    }

    public void processRotate(float x,float y)
    {
        if(mDrawer==null)
            return;
    }

    /**
     * Sets the effect position to (x, y, z), calls setData with 1 as its second argument and adds
     * the square. After 2000 ms both steps are undone. Calling again within that window calls
     * addObject again with the same square and schedules a second reset.
     */
    public void trigger(float x,float y,float z)
    {
        if(mDrawer==null)
            return;

        // The reset is posted to the main looper, so it runs on the main thread whichever thread
        // calls trigger.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mDrawer.setData(  4,0.0f,0.0f,0.0f );
                mParent.delObject( mRing);
            }
        }, 2000);

        mDrawer.setPosition(x,y,z);
        mDrawer.setData(4,1.0f,0.0f,0.0f);
        mParent.addObject(mRing);
    }
}
